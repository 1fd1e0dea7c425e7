package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of a change in a requirement-solution mapping.
 */
@ExtensionInterface
public class ExternalDataPluginStateChangedEvent extends PluginStateChangedEvent<ExternalDataPlugin> {

	private static final long serialVersionUID = 1L;

	private final transient DataSourceRequirementSolutionMap requirementSolutionMap;

	private final ExternalDataPluginStateEventTypes eventType;

	/**
	 * Constructor
	 *
	 * @param source	the source of the event
	 * @param map		the mapping that changed
	 * @param eventType	the type of the change
	 */
	public ExternalDataPluginStateChangedEvent(Object source, DataSourceRequirementSolutionMap map,
			ExternalDataPluginStateEventTypes eventType) {
		super(source, ExternalDataPlugin.getInstance());
		this.requirementSolutionMap = map;
		this.eventType = eventType;
	}

	public DataSourceRequirementSolutionMap getRequirementSolutionMap() {
		return requirementSolutionMap;
	}

	public ExternalDataPluginStateEventTypes getEventType() {
		return eventType;
	}
}
