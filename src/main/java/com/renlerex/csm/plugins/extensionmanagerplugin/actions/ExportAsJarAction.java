/*
 * Runs the plugin's exportAsJar. The action is enabled only while the event's SRE has no missing
 * files and holds resources, and except on CurrentSREChanged the plugin's SRE count must also
 * allow it.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.actions;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SREPluginStateChangedEvent;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

@ExtensionInterface
public final class ExportAsJarAction extends AbstractPluginAction<ExtensionManagerPlugin> {

	private static final long serialVersionUID = 1L;
	
	public ExportAsJarAction(ExtensionManagerPlugin plugin) {
		super(plugin, "ExportAsJarAction", 1);
	}

	@Override
	public void performAction(ActionEvent event) {
		getPlugin().exportAsJar();
	}

	/**
	 * Events with a null SRE leave the enabled state as it is, unlike CloseAction, which disables
	 * on null.
	 */
	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event) {
		if (event instanceof SREPluginStateChangedEvent) {
			SREPluginStateChangedEvent sreEvent = (SREPluginStateChangedEvent) event;
			SRE sre = sreEvent.getSre();
			SREPluginStateChangedEvent.Type type = sreEvent.getType();
			if (sre != null) {
				switch (type) {
				case CurrentSREChanged: 
					setEnabled(!sre.hasMissingFiles() && sre.isSreHasResources());
					break;
				default:
					setEnabled(plugin.getNumberOfSres() && !sre.hasMissingFiles() && sre.isSreHasResources());
					break;
				}
			}
		}
	}
}
