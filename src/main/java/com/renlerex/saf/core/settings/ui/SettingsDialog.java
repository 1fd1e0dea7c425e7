/*
 * Builds a settings dialog from an array of plugin panels and lays them out in one of three ways.
 * A lone panel, when group names are not forced, sits in a borderless scroll pane; otherwise the
 * panels become tabs or a column of titled boxes, and a null or empty array gives an empty panel.
 * OK commits the panels in order and closes the dialog only if all succeed; otherwise it shows a
 * message and, in tabbed mode, selects the tab that failed. Cancel calls cancel on every panel
 * before the base handling.
 */
package com.renlerex.saf.core.settings.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

@ExtensionInterface
public class SettingsDialog extends OkCancelDialog
{
	private static final long serialVersionUID = 1L;
	
    private final PluginSettingsPanel[] settingsPanels;
    private final JTabbedPane	        tabbedPane	= new JTabbedPane();

    private final boolean useTabbedPane;
    /**
     * Set from the forceTitleBorders argument; when true, even a single panel goes through the
     * tabbed or titled layout.
     */
    private final boolean forceGroupNames;

	public SettingsDialog(String title, PluginSettingsPanel[] settingsPanels, 
			boolean useTabbedPane, boolean forceTitleBorders)
	{
		super(title);
        
        this.settingsPanels = settingsPanels;
        this.useTabbedPane = useTabbedPane;
        this.forceGroupNames = forceTitleBorders;
        
		initialize();
        // Widens the dialog to at least 350 pixels while keeping its height.
        if ((this.getWidth()) < 350)
        {
            this.setSize(350, getHeight());
        }
	}

    @Override
	protected JComponent getCustomComponent()
	{
		JComponent customComponent = null;
		
		if (settingsPanels != null && settingsPanels.length > 0)
        {
            if (!forceGroupNames && settingsPanels.length == 1)
            {
                // The panel's own border is removed so that a single panel shows no frame.
                JScrollPane scrollPane = new JScrollPane(settingsPanels[0]);
                scrollPane.setBorder(null);
                settingsPanels[0].setBorder(null);
                customComponent = scrollPane;
            }
            else if (useTabbedPane)
            {
                for (final PluginSettingsPanel plugin : settingsPanels)
                {
                    final JScrollPane scrollPane = new JScrollPane(plugin);
                    scrollPane.setBorder(null);
    				// The tab title is the panel's name.
    				tabbedPane.add(plugin.getName(), scrollPane);
    				customComponent = tabbedPane;
                }
            }
            else
            {
            	final JPanel scrollPanel = new JPanel(new GridBagLayout());
                // Column 0, row 0, full horizontal weight, no vertical weight, and a 5-pixel gap
                // below each panel.
                GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                		GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0);
            	for (PluginSettingsPanel settingsPanel : settingsPanels)
            	{
    				settingsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(settingsPanel.getName()),
                        BorderFactory.createEmptyBorder(10, 10, 0, 10)));
                    // The last panel gets no bottom gap: with 3 panels, gridy reaches 2, which
                    // equals length - 1.
                    if (constraints.gridy == settingsPanels.length - 1)
                    {
                        constraints.insets.bottom = 0;
                    }
    				scrollPanel.add(settingsPanel,constraints);
                    constraints.gridy++;
            	}
                
                // A filler row with all the vertical weight takes up the spare height, which keeps
                // the panels packed at the top; it reuses the shared insets, whose bottom gap is
                // already 0.
                constraints.weighty = 1.0;
                scrollPanel.add(new JPanel(), constraints);
                
            	final JScrollPane scrollPane = new JScrollPane(scrollPanel);
            	scrollPane.setBorder(null);
				customComponent = scrollPane;
            }
        }
        else
        {
        	customComponent = new JPanel();
        }
    	return customComponent;
	}
	
	@Override
	protected void okPressed()
	{
		if (commitSettings())
		{
			// The dialog closes only after every panel has committed.
			this.setVisible(false);
			this.dispose();
		}
		else
		{
			final ResourceBundle resources = Application.getResources();
			JOptionPane.showMessageDialog(
					this, 
					resources.getString("SettingsDialog.YOU_ENTERED_INVALID_VALUES"), //$NON-NLS-1$
					resources.getString("SettingsDialog.INVALID_ENTRY"), //$NON-NLS-1$
					JOptionPane.INFORMATION_MESSAGE);
		}
		// Runs on both success and failure, after the dialog has closed or the message has been
		// shown.
		super.okPressed();
	}

	@Override
	protected void cancelPressed()
	{
        // The null check sits in the loop condition, so a null array makes the loop a no-op.
        for (int i = 0; settingsPanels != null && i < settingsPanels.length; i++)
        {
            settingsPanels[i].cancel();
        }
		super.cancelPressed();
	}
	
    protected boolean commitSettings()
    {
        boolean result = true;

        for (int i = 0; settingsPanels != null && i < settingsPanels.length; i++)
        {
            // Stops at the first panel that fails, so the panels after it are not committed.
            result &= settingsPanels[i].commit();
            if (!result)
            {
                // The tabbed pane only has tabs in tabbed mode
                if (tabbedPane.getTabCount() > i)
                {
                    tabbedPane.setSelectedIndex(i);
                }
                break;
            }
        }
        return result;
    }
}
