package com.renlerex.saf.plugins.externaldataplugin.actions;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateEventTypes;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.saf.plugins.externaldataplugin.excel.ui.ExcelDataPanel;
import com.renlerex.saf.plugins.externaldataplugin.excel.ui.SheetTableModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Action class to update data source solution if it exists in DataSourceRequirementSolutionMap
 * 
 */
@ExtensionInterface
public final class UpdateDataSourceAction extends DataSourceAction {

	/**
	 * Enabled when any solution is selected, but the action only updates Excel solutions and does
	 * nothing for others.
	 */
	private static final long serialVersionUID = 1L;




	/**
	 * Default Constructor
	 * 
	 * @param plugin  Plugin to which this action is attached
	 * @param reqMap  Element of the requirement map, which this action handles
	 */
	public UpdateDataSourceAction(final ExternalDataPlugin plugin, final DataSourceRequirementSolutionMap reqMap) {
		super(plugin, reqMap, null/*name*/, "UpdateDataSourceAction.SHORT_DESCRIPTION",
				"UpdateDataSourceAction.SMALL_ICON");
	}


	/**
	 * Re-reads the selected Excel solution's file and updates its table model.
	 * 
	 * @param event  The action event
	 */
	@Override
	public void performAction(final ActionEvent event) {
		// get selected data source solution from the mapping:
		final DataSourceRequirementSolutionMap reqMap = getRequirementSolutionMap();
		// With no selection or a non-Excel solution the method returns without firing any event.
		final DataSourceSolution selectedSolution = reqMap.getSelectedDataSourceSolution();
		// only Excel solutions are updated
		if (selectedSolution instanceof ExcelDataSource) {
			final ExcelDataSource solution = (ExcelDataSource)selectedSolution;
			// convert the excel file to workbook
			final Workbook workbook = solution.importWorkbook();
			// if exists, create the data panel & table model from the workbook for the solution
			if (workbook != null) {
				// create the panel
				ExcelDataPanel excelPanel = new ExcelDataPanel(solution, workbook);
				// table model of the solution's sheet, may be null
				SheetTableModel sheetTableModel = excelPanel.getSelectedTableModel(solution.getSheet());
				// If the stored sheet yields no table model, the solution keeps its old model and
				// no event is fired.
				if (sheetTableModel != null) {
					// update the table model for the existing solution
					solution.setTableModel(sheetTableModel.convert(solution));
					final ExternalDataPluginStateChangedEvent pevent = 
							new ExternalDataPluginStateChangedEvent(this, reqMap,
							ExternalDataPluginStateEventTypes.DATA_SOURCE_SOLUTION_UPDATED);
					// Listeners are notified only after the new table model is set on the
					// solution.
					reqMap.fireExternalDataPluginStateChangedEvent(pevent);
				}
			}

		}

	}

	@Override
	public void plugInChanged(final PluginStateChangedEvent event) {
		if (event instanceof ExternalDataPluginStateChangedEvent) {
			final ExternalDataPluginStateChangedEvent ppvent = (ExternalDataPluginStateChangedEvent)event;
			final DataSourceRequirementSolutionMap reqMap = getRequirementSolutionMap();
			if (ppvent.getRequirementSolutionMap() == reqMap) {
				// Compared by identity; events from other mappings are ignored.
				this.setEnabled(reqMap.getSelectedDataSourceSolution() != null);
			}
		}
	}
}
