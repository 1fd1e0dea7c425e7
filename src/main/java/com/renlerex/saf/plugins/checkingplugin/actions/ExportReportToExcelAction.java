/*
 * Exports every tab of the checking report panel to Excel through the external data plugin,
 * passing one table model and one tab name per tab. The action starts disabled. reactToPluginEvent
 * enables it when the selected result changes and the report panel then has at least one tab.
 * performAction resolves the window from the event and passes it to exportToFile as the parent
 * component. The default path comes from the "checking_report_directory" application path and is
 * set once, in the constructor.
 */
package com.renlerex.saf.plugins.checkingplugin.actions;

import com.renlerex.saf.core.ApplicationPaths;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateChangedEvent;
import com.renlerex.saf.plugins.checkingplugin.CheckingPluginStateEventTypes;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintReportPanel;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.actions.ExportToExcelAction;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.table.TableModel;

@ExtensionInterface
public final class ExportReportToExcelAction extends ExportToExcelAction
{

	private static final long serialVersionUID = 5684138356666349847L;


	public ExportReportToExcelAction()
	{
		// The export itself is delegated to the external data plugin's singleton, which is also
		// this action's owning plugin.
		super(ExternalDataPlugin.getInstance());
		// The action stays disabled until reactToPluginEvent sees a selected result that has tabs.
		this.setEnabled(false);
		this.setDefaultPath(ApplicationPaths.getPath("checking_report_directory", null));
	}


	@Override
	public void performAction(ActionEvent event)
	{
		this.exportToFile(getWindowComponentFromEvent(event));
	}


	protected void exportToFile(final Component component)
	{
		CheckingPlugin plugin = CheckingPlugin.getInstance();
		// The report view's panel is cast to ConstraintReportPanel, so any other panel type fails
		// here with a ClassCastException.
		ConstraintReportPanel panel = (ConstraintReportPanel) plugin.getReportView().getViewPanel();
		int tabCount = panel.getTabCount();

		// With zero tabs nothing is exported and no dialog is shown.
		if (tabCount > 0)
		{
			TableModel[] tableModels = new TableModel[tabCount];
			String[] tabNames = new String[tabCount];

			// Names and models are filled at the same index, so the export receives parallel
			// arrays: three tabs give two length-3 arrays in which element i of each belongs to
			// tab i.
			for (int i = 0; i < tabCount; i++)
			{
				tabNames[i] = panel.getTabName(i);
				tableModels[i] = panel.getTableModel(i);

			}

			ExternalDataPlugin.getInstance().exportTableToExcel(component,
																tableModels,
																tabNames,
																getDefaultPath());
		}
	}


	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		// enable menu only when result panel is active and has something to export
		if (event instanceof CheckingPluginStateChangedEvent)
		{
			CheckingPluginStateChangedEvent cpse = (CheckingPluginStateChangedEvent) event;
			// Other checking-plugin event types, and events from other plugins, leave the enabled
			// state as it was.
			if (CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED.equals(cpse.getType()))
			{
				ConstraintReportPanel panel = (ConstraintReportPanel) CheckingPlugin.getInstance()
					.getReportView().getViewPanel();

				setEnabled(panel.getTabCount() > 0);
			}
		}
	}
}
