/*
 * Clears the solution mapped to the selected requirement of its requirement-solution map and
 * announces this with a DATA_SOURCE_SOLUTION_REMOVED event fired through that map. Plugin state
 * events arrive through the base class's reactToPluginEvent and go to plugInChanged, which enables
 * the action only while its own map has a selected solution.
 */
package com.renlerex.saf.plugins.externaldataplugin.actions;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateChangedEvent;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPluginStateEventTypes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * Action to remove data source solution from the selected data source requirement in
 * DataSourceRequirementSolutionMap
 * 
 */
@ExtensionInterface
public final class RemoveDataSourceAction extends DataSourceAction {

	private static final long serialVersionUID = 1L;




	/**
	 * Default Constructor
	 * 
	 * @param plugin
	 * @param reqMap   			Related requirement-solution mapping data structure
	 */
	public RemoveDataSourceAction(final ExternalDataPlugin plugin, final DataSourceRequirementSolutionMap reqMap) {
		// The name key is null, so the action is set up from its description and icon keys only.
		super(plugin, reqMap, null/*name*/, "RemoveDataSourceAction.SHORT_DESCRIPTION",
				"RemoveDataSourceAction.SMALL_ICON");
	}

	
	/**
	 * Removes the solution of the selected requirement and notifies the listeners.
	 */
	@Override
	public void performAction(final ActionEvent event) {
		final DataSourceRequirementSolutionMap reqMap = getRequirementSolutionMap();
		// The selected requirement is mapped to null rather than to a new solution, which clears
		// its current solution.
		reqMap.put(reqMap.getSelectedDataSourceRequirement(), null);
		final ExternalDataPluginStateChangedEvent pevent = 
				new ExternalDataPluginStateChangedEvent(this, reqMap,
				ExternalDataPluginStateEventTypes.DATA_SOURCE_SOLUTION_REMOVED);
		// Fired after the put, so listeners reading the map already see the cleared solution.
		reqMap.fireExternalDataPluginStateChangedEvent(pevent);
	}

	
	@Override
	public void plugInChanged(final PluginStateChangedEvent event) {
		if (event instanceof ExternalDataPluginStateChangedEvent) {
			final ExternalDataPluginStateChangedEvent ppvent = (ExternalDataPluginStateChangedEvent)event;
			final DataSourceRequirementSolutionMap reqMap = getRequirementSolutionMap();
			// Identity comparison: events carrying any other map, even an equal one, leave this
			// action's enabled state unchanged.
			if (ppvent.getRequirementSolutionMap() == reqMap) {
				this.setEnabled(reqMap.getSelectedDataSourceSolution() != null);
			}
		}
	}
}
