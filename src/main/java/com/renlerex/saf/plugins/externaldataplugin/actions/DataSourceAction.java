package com.renlerex.saf.plugins.externaldataplugin.actions;

import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Abstract base action for operating on the selected data source requirement
 * of a DataSourceRequirementSolutionMap. Plugin state events are passed on to
 * {@link #plugInChanged(PluginStateChangedEvent)}.
 */
@ExtensionInterface
public abstract class DataSourceAction extends AbstractPluginAction<ExternalDataPlugin> implements
														PlugInStateChangedListener {
	
	/**
	 * Plugin state events reach subclasses only through plugInChanged, which each concrete action
	 * must implement.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The related mapping
	 */
	private DataSourceRequirementSolutionMap reqMap = null;




	/**
	 * Constructor
	 * 
	 * @param plugin
	 * @param reqMap	The related mapping
	 * @param name		String key for the action name
	 */
	protected DataSourceAction(final ExternalDataPlugin plugin, final DataSourceRequirementSolutionMap reqMap,
								final String name) {
		// The third argument is passed through unchanged and this constructor sets no description
		// or icon key.
		super(plugin, name, 1);
		this.reqMap = reqMap;
	}


	/**
	 * Constructor
	 * 
	 * @param plugin
	 * @param reqMap	The related mapping
	 * @param name		String key for the action name
	 * @param description			String key for description
	 * @param smallIcon				String key for smallIcon
	 */
	protected DataSourceAction(final ExternalDataPlugin plugin, final DataSourceRequirementSolutionMap reqMap,
			final String name, final String description, final String smallIcon) {
		super(plugin, name, description, smallIcon, 1);
		this.reqMap = reqMap;
	}

	
	/**
	 * Returns the mapping given at construction; it is never reassigned here and may be null if
	 * null was passed.
	 */
	protected DataSourceRequirementSolutionMap getRequirementSolutionMap() {
		return reqMap;
	}

	
	/**
	 * Reacts to PluginEvent. Implements from PlugInStateChangedListener.
	 * 
	 * @param event	Plugin event
	 */
	@Override
	public void reactToPluginEvent(final PluginStateChangedEvent event) {
		// Pass event forward:
		plugInChanged(event);
	}

}
