package com.renlerex.saf.plugins.externaldataplugin.actions;

import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.FileChooserExtension;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateEventTypes;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.saf.plugins.externaldataplugin.excel.ui.ExcelWizardDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Action class to run the wizard dialog for the data source
 * 
 *
 */
@ExtensionInterface
public class RunDataSourceWizardAction extends DataSourceAction {
	
	/**
	 * Opens the Excel wizard for the selected requirement, editing its Excel solution or creating
	 * a new one from a chosen file.
	 */
	private static final long serialVersionUID = 1L;
	

	/**
	 * Default path for file chooser.
	 */
	private String defaultPath = null;

	/**
	 * Constructor
	 * 
	 * @param plugin  Plugin to which this action is attached
	 * @param reqMap  Element of the requirement map, which this action handles
	 */
	public RunDataSourceWizardAction(final ExternalDataPlugin plugin, 
								final DataSourceRequirementSolutionMap reqMap) {
		super(plugin, reqMap, "RunDataSourceWizardAction");
		this.setEnabled(true);
		
	}
	
	/**
	 * Sets default path, for file chooser.
	 * @param path
	 */
	public void setDefaultPath(String path){
		// Null or empty falls back to the plugin's default folder when the chooser opens.
		defaultPath = path;
	}


	/**
	 * The logic to be executed when the action is performed
	 * 
	 * @param event	The action event
	 */
	@Override
	public void performAction(final ActionEvent event) {
		// a reference for the excel data source
		ExcelDataSource dataSource = null;

		// get selected data source requirement and solution from the mapping:
		final DataSourceRequirementSolutionMap reqMap = getRequirementSolutionMap();
		final DataSourceSolution solution = reqMap.getSelectedDataSourceSolution();
		final DataSourceRequirement requirement = reqMap.getSelectedDataSourceRequirement();
		
		// locate the window calling the event
		Window parent = getWindowComponentFromEvent(event);
		
		// Only an existing Excel solution is edited in place; any other or missing solution leads
		// to choosing a new file, whose data source then replaces it.
		if (solution != null && solution instanceof ExcelDataSource) {
			// an existing solution of excel found, let's modify it then
			dataSource = (ExcelDataSource)solution;
			
		} else {
			
			File startingDirectory = getPlugin().getDefaultFolder();
			// An empty path counts as unset, so the plugin's default folder is used.
			if(defaultPath != null && defaultPath.length() > 0){
				startingDirectory = new File(defaultPath);
			}
			
			// data source doesn't exist, we need to create a new solution for it:
			FileChooserExtension fileChooser = new FileChooserExtension((String) getValue(Action.NAME),
					startingDirectory, FileTypeFilter.getExcelFileFiltersForOpening());
			// if an excel file is selected, data is returned and data source created
			if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
				final File excelFile = fileChooser.getSelectedFile();
				if (excelFile != null) {
				
				    File selectedFolder = excelFile.getParentFile();
				    
				    // A file with no parent folder is dropped: no data source is created and the
				    // wizard is not opened.
				    if(selectedFolder != null){
				    	// The folder is remembered as soon as a file is chosen, even if the wizard
				    	// is later cancelled.
				    	getPlugin().setDefaultFolder(selectedFolder);
				    	// create datasource for the found data:
				    	dataSource = new ExcelDataSource(requirement, excelFile);
				    }
				    
				    
				}
			}
			
			
		}
		
		// if we have a datasource, we could proceed with the wizard
		if (dataSource != null) {
			
			// create workbook from the file, to be given to Wizard for further processing
			final Workbook workbook = dataSource.importWorkbook();
			
			// the workbook is required for the wizard dialog:
			if (workbook != null) {
				// Cancelling the file chooser or failing to read the workbook ends the action
				// before this point without changing the map.
				final ExcelWizardDialog wizard = new ExcelWizardDialog(parent, dataSource, workbook);
				int state = wizard.runWizard();
				// add the data source solution only when the wizard returns 1
				if (state == 1) {
					// Only a wizard state of 1 stores the solution; a reused solution is the same
					// object already in the map.
					reqMap.put(requirement, dataSource);
					final ExternalDataPluginStateChangedEvent pevent = 
							new ExternalDataPluginStateChangedEvent(this, reqMap,
							ExternalDataPluginStateEventTypes.DATA_SOURCE_SOLUTION_CREATED);
					// Fired only after the put, so listeners see the new solution when they query
					// the map.
					reqMap.fireExternalDataPluginStateChangedEvent(pevent);
				}
			}
	
		}
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void plugInChanged(final PluginStateChangedEvent event) {
	}
}
