/*
 * Saves the plugin's current SRE, writing back to its own file when that file exists and otherwise
 * falling back to save-as. It enables itself only while the SRE events it receives show there is
 * something to save.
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
import java.io.File;

@ExtensionInterface
public final class SaveExtensionAction extends AbstractPluginAction<ExtensionManagerPlugin> {

	private static final long serialVersionUID = 1L;

	public SaveExtensionAction(final ExtensionManagerPlugin plugin) {
		super(plugin, "SaveExtensionAction", 1);
	}

	@Override
	public void performAction(final ActionEvent e) {
		if (isEnoughModules()) {
			SRE sre = getPlugin().getSre();
			if (sre != null) {
				File file = sre.getFile();
				// An SRE that was never saved, or whose file was deleted, is routed to saveSreAs
				// so the user picks a location.
				if (file != null && file.exists()) {
					getPlugin().saveSre(sre, file);
				} else {
					getPlugin().saveSreAs(sre);
				}
			}
		}
	}

	@Override
	public void reactToPluginEvent(PluginStateChangedEvent evt) {
		if (evt instanceof SREPluginStateChangedEvent) {
			SREPluginStateChangedEvent sreEvent = (SREPluginStateChangedEvent) evt;
			SREPluginStateChangedEvent.Type type = sreEvent.getType();
			SRE sre = sreEvent.getSre();

			// Events carrying no SRE leave the enabled state as it was.
			if (sre != null) {
				switch (type) {
				case SREIsClosed:
					// On close, the state follows the SRE now shown in the view: enabled when it
					// is modified or has no file yet, and disabled when no SRE is shown.
					SRE currentSre = AccountExtensionsView.getInstance().getPanel().getCurrentSre();
					setEnabled(currentSre != null && (currentSre.isModified() || (currentSre.getFile() == null)));
					break;
				case SREIsNew:
					setEnabled(sre != null);
					break;
				case SREDescriptionChanged:
					setEnabled(true);
					break;
				case SRENameChanged:
					setEnabled(true);
					break;
				case SRESaved:
					setEnabled(false);
					break;
				case CurrentSREChanged:
					setEnabled(sre.isModified() || (sre.getFile() == null));
					break;
				// Other types, including SREIsOpened fired by OpenAction, disable the action, so a
				// freshly opened SRE starts with save unavailable.
				default:
					setEnabled(false);
					break;
				}
			}
		}
	}
}
