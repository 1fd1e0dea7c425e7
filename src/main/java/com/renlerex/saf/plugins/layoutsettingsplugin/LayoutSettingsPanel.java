package com.renlerex.saf.plugins.layoutsettingsplugin;

import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.plugins.layoutsettingsplugin.actions.OpenLayoutAction;
import com.renlerex.saf.plugins.layoutsettingsplugin.actions.RemoveDefaultLayoutSetAction;
import com.renlerex.saf.plugins.layoutsettingsplugin.actions.RestoreLayoutAction;
import com.renlerex.saf.plugins.layoutsettingsplugin.actions.SaveCurrentLayoutAction;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The settings panel of the view layouts: shows the layout file in use and offers opening a
 * layout, saving the current layout, restoring the default layout and, with a role, removing
 * the role's default layout set.
 */
@ExtensionInterface
public class LayoutSettingsPanel extends PluginSettingsPanel
{
    private static final long serialVersionUID = 1L;

    private final JLabel layoutFileLabel = new JLabel();

    public LayoutSettingsPanel()
    {
        LayoutSettingsPlugin plugin = LayoutSettingsPlugin.getInstance();
        setName(plugin.getString("LayoutSettingsPanel.NAME"));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filePanel.add(new JLabel(plugin.getString("LayoutSettingsPanel.CurrentLayout")));
        filePanel.add(layoutFileLabel);
        add(filePanel);

        SaveCurrentLayoutAction saveAction = new SaveCurrentLayoutAction(plugin);
        saveAction.setPanel(this);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 4, 4));
        buttons.add(new JButton(new OpenLayoutAction(plugin)));
        buttons.add(new JButton(saveAction));
        buttons.add(new JButton(new RestoreLayoutAction(plugin)));
        // Only a role has a default layout set to remove.
        if (RolePlugin.getInstance().getCurrentRole() != null)
        {
            buttons.add(new JButton(new RemoveDefaultLayoutSetAction(plugin)));
        }
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(buttons);
        add(buttonPanel);
        showLayoutFile();
    }

    private void showLayoutFile()
    {
        LayoutSettingsPlugin plugin = LayoutSettingsPlugin.getInstance();
        layoutFileLabel.setText(plugin.getLayoutFile() != null ? plugin.getLayoutFile().getName()
            : plugin.getString("LayoutSettingsPanel.NoLayout"));
    }

    /**
     * Shows the layout file in use; the panel changes no settings itself.
     */
    @Override
    public boolean commit()
    {
        showLayoutFile();
        return false;
    }
}
