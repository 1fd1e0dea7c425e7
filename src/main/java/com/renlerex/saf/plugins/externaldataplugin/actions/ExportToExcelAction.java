package com.renlerex.saf.plugins.externaldataplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Abstract holder of the export action's default path; it is enabled from construction and never
 * disables itself.
 */
@ExtensionInterface
public abstract class ExportToExcelAction extends AbstractPluginAction<ExternalDataPlugin>	{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 *  Default path for file chooser.
	 */
	private String defaultPath = null;

	/**
	 * Constructor
	 * 
	 * @param plugin
	 */
	public ExportToExcelAction(final ExternalDataPlugin plugin) {
		super(plugin, "ExportToExcelAction.NAME",
				"ExportToExcelAction.DESCRIPTION",
				"ExportToExcelAction.SMALL_ICON",
				1);

		this.setEnabled(true);
	}
	
	/**
	 * Sets default path, for file chooser.
	 * @param path
	 */
	public void setDefaultPath(String path){
		// Null or empty values are stored as given; nothing here checks them.
		defaultPath = path;
	}
	
	/**
	 * Returns the default path.
	 * @return the default path, or null if none is set
	 */
	public String getDefaultPath(){
		return defaultPath;
	}


}
