package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps data source requirements to their solutions (null when a requirement has none). The
 * requirement put last is the selected one, which the data source actions work on. Listeners are
 * told of changes through {@link #fireExternalDataPluginStateChangedEvent}.
 */
@ExtensionInterface
public class DataSourceRequirementSolutionMap extends java.util.HashMap<DataSourceRequirement, DataSourceSolution> {

	private static final long serialVersionUID = 1L;

	private DataSourceRequirement selectedRequirement = null;

	private transient List<PlugInStateChangedListener> listeners;

	@Override
	public DataSourceSolution put(DataSourceRequirement requirement, DataSourceSolution solution) {
		selectedRequirement = requirement;
		return super.put(requirement, solution);
	}

	@Override
	public void putAll(Map<? extends DataSourceRequirement, ? extends DataSourceSolution> map) {
		for (Map.Entry<? extends DataSourceRequirement, ? extends DataSourceSolution> e : map.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public DataSourceSolution remove(Object requirement) {
		if (requirement != null && requirement.equals(selectedRequirement)) {
			selectedRequirement = null;
		}
		return super.remove(requirement);
	}

	@Override
	public void clear() {
		selectedRequirement = null;
		super.clear();
	}

	/**
	 * @return the selected requirement, or null
	 */
	public DataSourceRequirement getSelectedDataSourceRequirement() {
		return selectedRequirement;
	}

	/**
	 * @return the solution of the selected requirement, or null
	 */
	public DataSourceSolution getSelectedDataSourceSolution() {
		return selectedRequirement == null ? null : get(selectedRequirement);
	}

	private List<PlugInStateChangedListener> listeners() {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<>();
		}
		return listeners;
	}

	public void addPluginListener(PlugInStateChangedListener listener) {
		if (!listeners().contains(listener)) {
			listeners().add(listener);
		}
	}

	public void removePluginListener(PlugInStateChangedListener listener) {
		listeners().remove(listener);
	}

	/**
	 * Tells the listeners of this mapping of a change.
	 *
	 * @param event the event
	 */
	public void fireExternalDataPluginStateChangedEvent(ExternalDataPluginStateChangedEvent event) {
		for (PlugInStateChangedListener listener : new ArrayList<>(listeners())) {
			listener.plugInChanged(event);
		}
	}
}
