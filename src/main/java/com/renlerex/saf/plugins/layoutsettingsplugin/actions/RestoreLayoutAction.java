/*
 * Restores the window layout after the user confirms in a dialog. When the current role has a
 * layout file, it opens that file's resource through RoleUtils and reports a failure through the
 * plugin; otherwise it resets every perspective to its default layouts. The action's name key is
 * picked at construction by the same role check, and the dialog title reuses that name.
 */
package com.renlerex.saf.plugins.layoutsettingsplugin.actions;

import com.renlerex.resource.Resource;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.Perspective;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.PerspectivePanel;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.saf.plugins.roleplugin.RoleUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.slf4j.LoggerFactory;

/**
 * Restore Layout Action class.
 */
@ExtensionInterface
public final class RestoreLayoutAction extends AbstractPluginAction<LayoutSettingsPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the plugin passed to the constructor; it supplies the confirmation message text and
     * the failure message dialog.
     */
    private LayoutSettingsPlugin plugin;

    /**
     * Constructs a new <code>RestoreLayoutAction</code>.
     *
     * @param plugin Plugin to call when the action is performed
     */
    public RestoreLayoutAction(LayoutSettingsPlugin plugin)
    {
        // The resource key, and so the displayed name, depends on whether a role with a layout
        // file is current when the action is built; it does not change later, because
        // reactToPluginEvent does nothing.
        super(plugin,
            RolePlugin.getInstance().getCurrentRole() != null
            && RolePlugin.getInstance().getCurrentRole().getLayoutFile() != null ?
                    "RestoreLayoutRoleAction" : "RestoreLayoutAction",
            1);
        this.plugin = plugin;
        setEnabled(true);
    }

    /**
     * Shows a restore layout confirmation dialog. If accepted, opens the layout resource
     * of the current role, or restores the default layouts of all perspectives when the
     * role has no layout file.
     *
     * @param e Action Event
     */
    @Override
    public void performAction(ActionEvent e)
    {
        PerspectivePanel perspectivePanel =
            Application.getApplication().getPerspective().getPerspectivePanel();
        // The action's own name serves as the dialog title, so the title matches the label chosen
        // in the constructor.
        Object title = getValue(Action.NAME);
        Role currentRole = RolePlugin.getInstance().getCurrentRole();
        if (currentRole != null && currentRole.getLayoutFile() != null)
        {
            Resource resource = currentRole.getLayoutFile().getResource();
            // The message argument is the resource name, shortened to at most 50 characters and
            // placed on a new line, or an empty string when the layout file has no resource.
            Object[] messageArgs = new Object[] {
                resource != null ?
                    "\n" + Utils.shortenStringToMaxLength(resource.getName(), 50) :
                    ""};
            int res = JOptionPane.showConfirmDialog(perspectivePanel,
                plugin.getString("RestoreLayoutRoleAction.ARE_YOU_SURE", messageArgs),
                (String) title, JOptionPane.OK_CANCEL_OPTION);
            if (res == JOptionPane.OK_OPTION)
            {
                // If the user confirms but the layout file has no resource, nothing is opened.
                if (resource != null)
                {
                    boolean success = RoleUtils.openLayoutResource(
                        resource,
                        LoggerFactory.getLogger(RestoreLayoutAction.class));

                    // openLayoutResource reports a failure by returning false; the plugin then
                    // shows its message for the open operation, with the resource.
                    if (!success)
                    {
                        this.plugin.showMessageDialog("open", null, resource);
                    }
                }
            }
        }
        else
        {
            int res =
                JOptionPane.showConfirmDialog(perspectivePanel,
                    Application.getResources().getString(
                        "RestoreDefaultLayoutsAction.ARE_YOU_SURE"),
                (String) title, JOptionPane.OK_CANCEL_OPTION);
            if (res == JOptionPane.OK_OPTION)
            {
                // Every perspective is reset, not only the one currently shown.
                for (Perspective p : Application.getApplication().getPerspectives())
                {
                    PerspectivePanel.restoreToDefaultLayouts(p);
                }
            }
        }
    }

    /**
     * Does nothing for this action.
     *
     * @param evt PluginStateChangedEvent
     */
    @Override
    public void reactToPluginEvent(PluginStateChangedEvent evt)
    {
        // Nothing to do
    }
}
