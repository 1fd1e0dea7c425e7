/*
 * Saves the SRE shown in the extensions view under a new name through the plugin's saveSreAs, and
 * keeps its enabled state in step with how many SREs the plugin holds.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.actions;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SREPluginStateChangedEvent;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

@ExtensionInterface
public final class SaveAsExtensionAction extends AbstractPluginAction<ExtensionManagerPlugin> {

	private static final long serialVersionUID = 1L;
	private ExtensionManagerPlugin plugin;

	public SaveAsExtensionAction(final ExtensionManagerPlugin plugin) {
		super(plugin, "SaveAsExtensionAction", 1);
		this.plugin = plugin;
	}

	@Override
	public void performAction(final ActionEvent e) {
		// Saving proceeds only when isEnoughModules() returns true. The SRE comes from the view
		// panel, not from the plugin's own current SRE.
		if (isEnoughModules()) {
			SRE sre = AccountExtensionsView.getInstance().getPanel().getCurrentSre();
			getPlugin().saveSreAs(sre);
		}
	}

	@Override
	public void reactToPluginEvent(PluginStateChangedEvent evt) {
		// Any SRE event, including opening, closing and saving, refreshes the enabled state from
		// the plugin's SRE count.
		if (evt instanceof SREPluginStateChangedEvent) {
			setEnabled(plugin.getNumberOfSres());
		}
	}

}
