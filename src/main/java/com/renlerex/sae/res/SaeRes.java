/*
 * Loads the application's string bundle lazily on the first lookup and serves keyed strings from
 * it. initSwingStringsFromResources copies those strings into the Swing UI defaults. Option panes,
 * file and color choosers, the progress monitor, the date picker and the search dialog then show
 * the application's localized labels instead of Swing's built-in ones. getRes returns null until
 * getString has loaded the bundle, and initSwingStringsFromResources triggers that load itself.
 */
package com.renlerex.sae.res;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Handles strings from resources
 */
@ExtensionInterface
public final class SaeRes
{

    /** ResourceBundle */
    private static ResourceBundle bundle;

    /**
     * Returns a ResourceBundle from which you can fetch string objects in current active
     * locale, or null if no string has been fetched yet.
     * 
     * @return the string resource of the application
     */
    public static ResourceBundle getRes()
    {
        // Stays null until getString has run once, because loading happens only there; calling
        // this method alone never loads the bundle.
        return bundle;
    }

    /**
     * Returns the string by using key specified.
     * 
     * @param resourceKey the key related to resource object
     * @return the string specified by the key
     */
    public static String getString(String resourceKey)
    {
        // The bundle is loaded with the default locale at the time of the first lookup and then
        // cached, so a later change of Locale.getDefault() does not change the strings returned.
        // Using this class's own class loader resolves the base name from the same place this
        // class was loaded.
        if (bundle == null) {
            bundle =
                    ResourceBundle.getBundle("com.renlerex.sae.res.SAE", Locale.getDefault(), SaeRes.class.getClassLoader());
        }
        // ResourceBundle.getString throws MissingResourceException for an unknown key. One missing
        // key therefore aborts initSwingStringsFromResources partway and leaves all later Swing
        // defaults unset.
        return bundle.getString(resourceKey);
    }

    /**
     * Writes into the UIManager defaults shared by the whole application. It must therefore run
     * before the affected dialogs and choosers are built, since components read these labels when
     * they install their UI.
     */
    public static void initSwingStringsFromResources()
    {
        // Add some missing language specific resources
        UIDefaults defaults = UIManager.getDefaults();
        // Swing resource names, and their corresponding application resource keys
        defaults.put("OptionPane.cancelButtonText", SaeRes.getString("CANCEL"));
        // One resource key can feed several Swing keys; CANCEL labels both the option pane cancel
        // button and the color chooser cancel button.
        defaults.put("ColorChooser.cancelText", SaeRes.getString("CANCEL"));

        // The message dialog title is set to an empty string directly rather than taken from the
        // bundle.
        defaults.put("OptionPane.messageDialogTitle", "");
        defaults.put("OptionPane.noButtonText", SaeRes.getString("NO"));
        defaults.put("OptionPane.okButtonText", SaeRes.getString("OK"));
        defaults.put("ColorChooser.okText", SaeRes.getString("OK"));
        defaults.put("OptionPane.cancelButtonText", SaeRes.getString("CANCEL"));
        defaults.put("OptionPane.yesButtonText", SaeRes.getString("YES"));

        // File chooser labels and tooltips follow; some Swing keys share one resource, such as the
        // accessible name and tooltip of the details, home and list buttons.
        defaults.put("FileChooser.acceptAllFileFilterText", SaeRes.getString("FILECHOOSER_ALLFILES"));
        defaults.put("FileChooser.cancelButtonText", SaeRes.getString("FILECHOOSER_CANCEL"));
        defaults.put("FileChooser.cancelButtonToolTipText", SaeRes.getString("FILECHOOSER_ABORTDLG"));
        defaults.put("FileChooser.detailsViewButtonAccessibleName", SaeRes.getString("FILECHOOSER_DETAILS"));
        defaults.put("FileChooser.detailsViewButtonToolTipText", SaeRes.getString("FILECHOOSER_DETAILS"));
        defaults.put("FileChooser.directoryOpenButtonText", SaeRes.getString("FILECHOOSER_DIRECTORYOPEN"));
        defaults.put("FileChooser.directoryOpenButtonToolTipText", SaeRes.getString("FILECHOOSER_DIRECTORYOPEN_OPENSELEC"));
        defaults.put("FileChooser.directoryDescriptionText", SaeRes.getString("FILECHOOSER_DIRECTORY"));
        defaults.put("FileChooser.fileDescriptionText", SaeRes.getString("FILECHOOSER_GENEFILE"));
        defaults.put("FileChooser.fileNameLabelText", SaeRes.getString("FILECHOOSER_FILENAME"));
        defaults.put("FileChooser.filesOfTypeLabelText", SaeRes.getString("FILECHOOSER_FILESOFTYPE"));
        defaults.put("FileChooser.helpButtonText", SaeRes.getString("FILECHOOSER_HELP"));
        defaults.put("FileChooser.helpButtonToolTipText", SaeRes.getString("FILECHOOSER_FCHELP"));
        defaults.put("FileChooser.homeFolderAccessibleName", SaeRes.getString("FILECHOOSER_HOME"));
        defaults.put("FileChooser.homeFolderToolTipText", SaeRes.getString("FILECHOOSER_HOME"));
        defaults.put("FileChooser.listViewButtonAccessibleName", SaeRes.getString("FILECHOOSER_LIST"));
        defaults.put("FileChooser.listViewButtonToolTipText", SaeRes.getString("FILECHOOSER_LIST"));
        defaults.put("FileChooser.lookInLabelText", SaeRes.getString("FILECHOOSER_LOOKIN"));
        defaults.put("FileChooser.newFolderAccessibleName", SaeRes.getString("FILECHOOSER_NEWFOLDER"));
        defaults.put("FileChooser.newFolderErrorText", SaeRes.getString("FILECHOOSER_ERROR"));
        defaults.put("FileChooser.newFolderToolTipText", SaeRes.getString("FILECHOOSER_CREATENFOLDER"));
        // Open and save button texts reuse the general OPEN and SAVE keys, while their tooltips
        // use FILECHOOSER_ keys.
        defaults.put("FileChooser.openButtonText", SaeRes.getString("OPEN"));
        defaults.put("FileChooser.openButtonToolTipText", SaeRes.getString("FILECHOOSER_OPENSELEC"));
        defaults.put("FileChooser.saveButtonText", SaeRes.getString("SAVE"));
        defaults.put("FileChooser.saveButtonToolTipText", SaeRes.getString("FILECHOOSER_SAVESELEC"));
        defaults.put("FileChooser.saveInLabelText", SaeRes.getString("FILECHOOSER_SAVE_IN"));
        defaults.put("FileChooser.upFolderAccessibleName", SaeRes.getString("FILECHOOSER_UP"));
        defaults.put("FileChooser.upFolderToolTipText", SaeRes.getString("FILECHOOSER_UPONELEV"));
        defaults.put("FileChooser.updateButtonText", SaeRes.getString("FILECHOOSER_UPDATE"));
        defaults.put("FileChooser.updateButtonToolTipText", SaeRes.getString("FILECHOOSER_UPDATELIST"));

        // The HSB and RGB panel labels of the color chooser come from upper-case COLORCHOOSER_
        // keys.
        defaults.put("ColorChooser.hsbBlueText", SaeRes.getString("COLORCHOOSER_HSBBLUETEXT"));
        defaults.put("ColorChooser.rgbGreenText", SaeRes.getString("COLORCHOOSER_RGBGREENTEXT"));
        defaults.put("ColorChooser.swatchesRecentText", SaeRes.getString("COLORCHOOSER_SWATCHESRECENTTEXT"));
        defaults.put("ColorChooser.hsbHueText", SaeRes.getString("COLORCHOOSER_HSBHUETEXT"));
        defaults.put("ColorChooser.hsbGreenText", SaeRes.getString("COLORCHOOSER_HSBGREENTEXT"));
        defaults.put("ColorChooser.previewText", SaeRes.getString("COLORCHOOSER_PREVIEWTEXT"));
        defaults.put("ColorChooser.swatchesNameText", SaeRes.getString("COLORCHOOSER_SWATCHESNAMETEXT"));
        defaults.put("ColorChooser.hsbSaturationText", SaeRes.getString("COLORCHOOSER_HSBSATURATIONTEXT"));
        defaults.put("ColorChooser.rgbRedText", SaeRes.getString("COLORCHOOSER_RGBREDTEXT"));
        defaults.put("ColorChooser.hsbBrightnessText", SaeRes.getString("COLORCHOOSER_HSBBRIGHTNESSTEXT"));
        defaults.put("ColorChooser.resetText", SaeRes.getString("COLORCHOOSER_RESETTEXT"));
        defaults.put("ColorChooser.rgbNameText", SaeRes.getString("COLORCHOOSER_RGBNAMETEXT"));
        defaults.put("ColorChooser.hsbRedText", SaeRes.getString("COLORCHOOSER_HSBREDTEXT"));
        defaults.put("ColorChooser.hsbNameText", SaeRes.getString("COLORCHOOSER_HSBNAMETEXT"));
        defaults.put("ColorChooser.rgbBlueText", SaeRes.getString("COLORCHOOSER_RGBBLUETEXT"));
        // From here the HSL and HSV labels use resource keys spelled exactly like the Swing key
        // names.
        defaults.put("ColorChooser.hslHueText", SaeRes.getString("ColorChooser.hslHueText"));
        defaults.put("ColorChooser.hslLightnessText", SaeRes.getString("ColorChooser.hslLightnessText"));
        defaults.put("ColorChooser.hslSaturationText", SaeRes.getString("ColorChooser.hslSaturationText"));
        defaults.put("ColorChooser.hslTransparencyText", SaeRes.getString("ColorChooser.hslTransparencyText"));
        defaults.put("ColorChooser.hsvHueText", SaeRes.getString("ColorChooser.hsvHueText"));
        defaults.put("ColorChooser.hsvSaturationText", SaeRes.getString("ColorChooser.hsvSaturationText"));
        defaults.put("ColorChooser.hsvTransparencyText", SaeRes.getString("ColorChooser.hsvTransparencyText"));
        defaults.put("ColorChooser.hsvValueText", SaeRes.getString("ColorChooser.hsvValueText"));
        // Each color chooser panel gets the same mnemonic value -1, boxed as an Integer because
        // UIDefaults stores objects.
        defaults.put("ColorChooser.swatchesMnemonic", new Integer(-1));
        defaults.put("ColorChooser.rgbMnemonic", new Integer(-1));
        defaults.put("ColorChooser.hslMnemonic", new Integer(-1));
        defaults.put("ColorChooser.hsvMnemonic", new Integer(-1));
        defaults.put("ColorChooser.hsbMnemonic", new Integer(-1));
        defaults.put("ColorChooser.rgbHexCodeText", SaeRes.getString("ColorChooser.rgbHexCodeText"));

        // The progress monitor text is taken as a plain string.
        defaults.put("ProgressMonitor.progressText", SaeRes.getString("PROGRESSMONITOR_PROGRESSTEXT"));

        // The date picker link format is passed on as the bundle holds it, so its placeholders
        // depend on that resource.
        defaults.put("JXDatePicker.linkFormat", SaeRes.getString("JXDatePicker.linkFormat"));

        // Resources for XDialog and the search keys
        defaults.put("XDialog.close", SaeRes.getString("FindDialog.Close"));
        // FindDialog.Find serves as the search field label, the search title and the match text
        // alike, so editing that one resource changes all three.
        defaults.put("Search.searchFieldLabel", SaeRes.getString("FindDialog.Find"));
        defaults.put("Search.wrapSearch", SaeRes.getString("FindDialog.WrapSearch"));
        defaults.put("Search.matchCase", SaeRes.getString("FindDialog.CaseSensitive"));
        defaults.put("Search.backwardsSearch", SaeRes.getString("FindDialog.Backward"));
        defaults.put("Search.searchTitle", SaeRes.getString("FindDialog.Find"));
        defaults.put("Search.match", SaeRes.getString("FindDialog.Find"));
        defaults.put("Search.notFound", SaeRes.getString("FindDialog.ValueNotFound"));

    }
}
