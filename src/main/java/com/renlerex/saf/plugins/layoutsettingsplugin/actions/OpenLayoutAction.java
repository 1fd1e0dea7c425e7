package com.renlerex.saf.plugins.layoutsettingsplugin.actions;

import com.renlerex.resource.Resource;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * Action to open a layout.
 */
@ExtensionInterface
public class OpenLayoutAction extends AbstractPluginAction<LayoutSettingsPlugin>
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor for creating an OpenLayoutAction instance.
     *
     * @param inPlugin Plugin instance.
     */
    public OpenLayoutAction(LayoutSettingsPlugin inPlugin)
    {
        super(inPlugin, "OpenLayoutAction", 1);
        setEnabled(true);
    }

    /**
     * Performs the action. If the current role has a layout file, asks for confirmation
     * before opening a layout.
     *
     * @param e ActionEvent
     */
    @Override
    public void performAction(ActionEvent e)
    {
        // Whether the current role has a layout file decides if the user must confirm first;
        // without one the layout opens straight away.
        StatefulResource sr = RolePlugin.getInstance().getCurrentRole().getLayoutFile();

        if (sr == null)
        {
            getPlugin().openLayout();
        }
        else
        {
            String title =
                plugin.getString("OpenLayoutAction.OpenLayoutDialog.TITLE");
            Resource resource = sr.getResource();

            // A layout file with no resource gives an empty argument, so the message shows no name
            // line; names over 50 characters are shortened.
            Object[] messageArgs = new Object[] {
                resource != null ?
                    "\n" + Utils.shortenStringToMaxLength(resource.getName(), 50) :
                    ""};
            String message = plugin.getString(
                "OpenLayoutAction.OpenLayoutDialog.MESSAGE",
                messageArgs);

            int ret = JOptionPane.showConfirmDialog(
                Application.getApplication().getFrame(), message, title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Choosing No or closing the dialog leaves the current layout as it is.
            if (ret == JOptionPane.YES_OPTION)
            {
                getPlugin().openLayout();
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
