/*
 * Swing action that opens a modal-style settings dialog built from one plugin's settings panels.
 * The public constructor derives the action's name and short description from the plugin's
 * resources, falling back to the first panel's name and then to the plugin's class name. When
 * triggered, it checks that enough modules are loaded, optionally switches to a layout showing a
 * target view, and then shows and centres a SettingsDialog. The setters change how the dialog is
 * built on later invocations.
 */
package com.renlerex.saf.core.settings.ui;

import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

@ExtensionInterface
public class ShowSettingsAction
    extends AbstractSafAction
{
    private static final long serialVersionUID = 1L;

    private String targetViewId;
    private final PlugInInterface targetPlugin;

    private boolean useTabbedPaneInDialog = true;
    private boolean forceGroupNames = false;

    /**
     * Falls back to the display name when the resource lookup fails in any way, then strips a
     * trailing ellipsis added for the menu label.
     */
    private static String getShortDescription(PlugInInterface pii)
    {
        String shortDescription;
        try
        {
            shortDescription = pii.getResources().getString("SettingPanel.SHORT_DESCRIPTION");
        }
        catch (Exception e)
        {
            shortDescription = getDisplayName(pii);
        }

        if (shortDescription == null)
        {
            shortDescription = pii.getClass().getName();
        }

        // trim the ellipsis next to Settings Action
        if (shortDescription.endsWith("..."))
        {
            // "Settings..." becomes "Settings".
            int newEnd = shortDescription.length() - 3;
            shortDescription = shortDescription.substring(0, newEnd);
        }

        return shortDescription;
    }

    /**
     * Tries the resource entry, then the first settings panel's name, then keeps "Settings"; a
     * null result is replaced by the plugin's class name.
     */
    private static String getDisplayName(PlugInInterface pii)
    {
        String name = "Settings";

        try
        {
            name = pii.getResources().getString("SettingPanel.NAME");
        }
        catch (Exception e)
        {
            // Any exception from the lookup, not only a missing entry, leads to this fallback.
            PluginSettingsPanel[] panels = pii.getSettingsPanels();

            // get the name of the first panel
            if (panels.length > 0)
            {
                name = panels[0].getName();
            }
        }

        if (name == null)
        {
            name = pii.getClass().getName();
        }

        // presume that display name is ellipsed since action shows dialog
        if (!name.endsWith("..."))
        {
            // "Settings" becomes "Settings...", while a name that already ends in "..." is left as
            // it is.
            name += "...";
        }

        return name;
    }

    public ShowSettingsAction(PlugInInterface pii)
    {
        this(pii, null);
    }

    public ShowSettingsAction(PlugInInterface pii, String targetViewId)
    {
        // The name and description are computed before the fields are set, so they rely only on
        // the plugin passed in.
        super(getDisplayName(pii),
              getShortDescription(pii),
              pii.getIcon(),
              KeyEvent.VK_UNDEFINED);
        this.targetPlugin = pii;
        this.targetViewId = targetViewId;
        setEnabled(true);
    }

    public ShowSettingsAction(PlugInInterface pii,
                              String name,
                              ResourceBundle resources,
                              int keyCode,
                              String targetViewId)
    {
        super(name, resources, keyCode);
        this.targetPlugin = pii;
        this.targetViewId = targetViewId;
        setEnabled(true);
    }

    @Override
    public void performAction(ActionEvent e)
    {
        showSettingsDialog();
    }

    public void setTargetViewId(String viewId)
    {
        this.targetViewId = viewId;
    }

    public void setUseTabbedPaneInDialog(boolean useTabbedPaneInDialog)
    {
        this.useTabbedPaneInDialog = useTabbedPaneInDialog;
    }

    public void setForceGroupNames(boolean forceGroupNames)
    {
        this.forceGroupNames = forceGroupNames;
    }

    public void showSettingsDialog()
    {
        // Nothing is shown while too few modules are loaded.
        if (isEnoughModules() == false)
        {
            // if not enough modules are loaded to use this function, then do not show
            return;
        }

        if (targetViewId != null)
        {
            // switch layouts if the view is not visible in the current layout
            Application.getApplication().getPerspective()
                       .getPerspectivePanel().switchToLayoutContainingView(targetViewId, true);
        }

        // The title is the action's "Name" value, the key Swing uses for an action's name, with
        // the menu ellipsis removed.
        String dialogTitle = (String)getValue("Name");

        // trim the ellipsis next to Settings Action
        if (dialogTitle.endsWith("..."))
        {
            int newEnd = dialogTitle.length() - 3;
            dialogTitle = dialogTitle.substring(0, newEnd);
        }

        // The panels are fetched from the plugin at each invocation, and the current tab and
        // group-name options are used.
        SettingsDialog dialog = new SettingsDialog(dialogTitle, getSettingsPanels(),
                                                   useTabbedPaneInDialog, forceGroupNames);
        Ui.centerInContainer(dialog, Application.getApplication().getFrame());
        dialog.setVisible(true);
    }

    public PluginSettingsPanel[] getSettingsPanels()
    {
        return targetPlugin.getSettingsPanels();
    }
}
