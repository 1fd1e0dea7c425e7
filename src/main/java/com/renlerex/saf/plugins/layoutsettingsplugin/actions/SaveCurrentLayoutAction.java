package com.renlerex.saf.plugins.layoutsettingsplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.settings.ui.SettingsDialog;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPanel;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Action to save the current layout as a new layout.
 */
@ExtensionInterface
public final class SaveCurrentLayoutAction
    extends AbstractPluginAction<LayoutSettingsPlugin>
{
    private static final long serialVersionUID = 1L;
    /**
     * May be null; then a successful save touches no dialog or panel.
     */
    private LayoutSettingsPanel layoutSettingsPanel;

    /**
     * Constructs SaveCurrentLayoutAction.
     *
     * @param plugin Plugin
     */
    public SaveCurrentLayoutAction(LayoutSettingsPlugin plugin)
    {
        super(plugin, "SaveCurrentLayoutAction", 1);
        setEnabled(true);
    }

    /**
     * Saves the current layout. On success, hides the enclosing settings dialog and
     * commits the layout settings panel, if a panel is set.
     *
     * @param e ActionEvent
     */
    @Override
    public void performAction(ActionEvent e)
    {
        // A false result leaves the dialog and the panel unchanged.
        if (getPlugin().saveAsLayout())
        {
            if (layoutSettingsPanel != null)
            {
                Window win = SwingUtilities.getWindowAncestor(layoutSettingsPanel);
                // The window is hidden only when the panel sits in a SettingsDialog; the panel is
                // committed either way.
                if (win instanceof SettingsDialog)
                {
                    win.setVisible(false);
                }

                layoutSettingsPanel.commit();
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

    /**
     * @param panel layout settings panel
     */
    public void setPanel(LayoutSettingsPanel panel)
    {
        this.layoutSettingsPanel = panel;
    }
}
