package com.renlerex.saf.core.util.reporting;

import com.renlerex.sae.util.BrowserLauncher;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

/**
 * A base class for implementing reporters/saves.
 */
@ExtensionInterface
public abstract class AbstractReport
{
    /**
     * Enumeration for the size of the images in the reports. Should be
     * used to for the reporters that support quality settings for the report
     * images.
     */
    public enum ImageQuality
    {
        /**
         * getQuality matches these constant names, so renaming a constant changes which stored
         * names resolve to it. The strings are resource keys, not display text.
         */
        HIGH("AbstractReport.ImageQuality.High"),
        MEDIUM("AbstractReport.ImageQuality.Medium"),
        LOW("AbstractReport.ImageQuality.Low");

        // Resource key for the name.
        private final String m_key;

        ImageQuality(String key)
        {
            m_key = key;
        }

        /**
         * Method which returns the name of the image quality setting.
         */
        @Override
        public String toString()
        {
            // The key is looked up on every call, so the name follows the current resource bundle.
            // A missing key makes ResourceBundle.getString throw MissingResourceException.
            return Application.getResources().getString(m_key);
        }

        /**
         * Returns an ImageQuality based on its name. If the given name does not
         * match any ImageQuality in this enum, ImageQuality.HIGH is returned.
         *
         * @param name of the wanted image quality
         * @return ImageQuality representing the given name
         */
        public static ImageQuality getQuality(String name)
        {
            for (ImageQuality quality : values()) {
                // Matches the constant name rather than the localized toString, ignoring case, so
                // "medium" gives MEDIUM. A null name matches nothing.
                if (quality.name().equalsIgnoreCase(name)) {
                    return quality;
                }
            }

            // Any unknown or null name falls back to HIGH, which is the same as the field default.
            return ImageQuality.HIGH;
        }
    }

    /** Sets the images quality to be used when saving the result as a report. */
    private ImageQuality imageQuality = ImageQuality.HIGH;

    /** Title of the reports. */
    private String reportTitle = "";

    /** Sets the image quality */
    public void setImageQuality(ImageQuality imageQuality)
    {
        // The value is stored as given, including null.
        this.imageQuality = imageQuality;
    }

    /** Gets the image quality */
    public ImageQuality getImageQuality()
    {
        return imageQuality;
    }

    /**
     * Returns the title of the report.
     *
     * @return report title
     */
    public String getReportTitle()
    {
        return reportTitle;
    }

    /**
     * Sets the report title.
     *
     * @param reportTitle report title
     */
    public void setReportTitle(String reportTitle)
    {
        this.reportTitle = reportTitle;
    }

    /**
     * Saves the report.
     *
     * @param requester requesting component
     * @param file output file
     * @return whether saving was successful
     */
    public abstract boolean save(Component requester, File file);

    /**
     * Shows an error message with formatted html.
     *
     * @param requester requesting component
     */
    private static void showHtmlMessage(Component requester, String title, String content)
    {
        // The text is rendered as HTML at a fixed preferred size of 400 by 100. The dialog is
        // parented on the application's main frame.
        HtmlEditorPanel htmlEditorPanel = new HtmlEditorPanel(false);
        htmlEditorPanel.setText(content);
        htmlEditorPanel.setPreferredSize(new Dimension(400, 100));
        JOptionPane.showMessageDialog(Application.getApplication().getFrame(),
                                      htmlEditorPanel,
                                      title,
                                      JOptionPane.ERROR_MESSAGE);
    }


    /**
     * Shows a error message in case the report to be created is in an invalid format.
     *
     * @param requester requesting component
     * @param file the file which will contain the report.
     * @param exception from which the message is generated.
     */
    public static void showInvalidFormatMessage(Component requester,
                                                File file,
                                                InvalidFormatException exception)
    {
        ResourceBundle resources = Application.getResources();
        String title = resources.getString("AbstractReporter.IOException.TITLE");
        String message = resources.getString("AbstractReporter.IOException.MESSAGE");
        // Uses the same resource keys as the IOException message, so both dialogs show the same
        // title and text apart from the exception detail.
        showHtmlMessage(requester, title, message + "<br>" + exception.getMessage());
    }

    /**
     * Shows a error message in case saving the report produces an IOException.
     *
     * @param requester requesting component
     * @param file the file which will contain the report.
     * @param exception from which the message is generated.
     */
    public static void showIOExceptionMessage(Component requester,
                                              File file,
                                              IOException exception)
    {
        ResourceBundle resources = Application.getResources();
        String title = resources.getString("AbstractReporter.IOException.TITLE");
        String message = resources.getString("AbstractReporter.IOException.MESSAGE");
        // The exception detail follows a line break. A null getMessage is concatenated as the text
        // "null".
        showHtmlMessage(requester, title, message + "<br>" + exception.getMessage());
    }


    /**
     * Shows a error message in case the report file is not found when saving.
     *
     * @param requester requesting component
     * @param file the file which will contain the report.
     * @param exception from which the message is generated.
     */
    public static void showFileNotFoundMessage(Component requester,
                                               File file,
                                               FileNotFoundException exception)
    {
        ResourceBundle resources = Application.getResources();
        String title = resources.getString("AbstractReporter.FileNotFound.TITLE");
        String message = resources.getString("AbstractReporter.FileNotFound.MESSAGE");
        // The FileNotFound keys give this message its own title and text.
        showHtmlMessage(requester, title, message + "<br>" + exception.getMessage());
    }

    /**
     * Shows a error message in case launching the browser produces an caught IOException.
     *
     * @param requester requesting component
     * @param file the file which is supposed to have been opened with the browser.
     * @param exception from which the message is generated.
     */
    public static void showLaunchBrowserFailedMessage(Component requester,
                                                      File file,
                                                      IOException exception)
    {
        ResourceBundle resources = Application.getResources();
        String title = resources.getString("AbstractReporter.LaunchBrowserFailed.TITLE");
        String message = resources.getString("AbstractReporter.LaunchBrowserFailed.MESSAGE");
        showHtmlMessage(requester, title, message + "<br>" + exception.getMessage());
    }

    /**
     * Launches an external application to view a report. Failures are shown to the user.
     *
     * @param requester requesting component
     * @param file file to be opened
     */
    public static void launchReportInBrowser(Component requester, File file)
    {
        try {
            // Only IOException is caught and shown to the user. Any other exception propagates to
            // the caller.
            BrowserLauncher.openURL(file);
        } catch (IOException exception) {
            showLaunchBrowserFailedMessage(requester, file, exception);
        }
    }

    /**
     * Saves the report and optionally launches it in an external application.
     *
     * @param requester requesting component
     * @param file output file
     * @param openAfterSave whether to open the report after saving
     * @return whether saving was successful
     */
    public boolean save(Component requester, File file, boolean openAfterSave)
    {
        // Saving runs first so the file is written before the viewer opens it. The viewer is
        // launched only when openAfterSave is set and the save succeeded. The returned flag
        // reflects only the save, because launch failures end in a dialog.
        boolean success = save(requester, file);
        if (success && openAfterSave) {
            launchReportInBrowser(requester, file);
        }
        return success;
    }
}
