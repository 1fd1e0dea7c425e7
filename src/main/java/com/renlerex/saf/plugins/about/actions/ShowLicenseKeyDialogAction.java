/*
 * Action that asks the session's licensing object to show the license information, and is enabled
 * only while the owning AboutPlugin is not busy.
 */
package com.renlerex.saf.plugins.about.actions;

import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * An action for displaying the license information.
 */
@ExtensionInterface
public final class ShowLicenseKeyDialogAction extends AbstractPluginAction<AboutPlugin>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new action.
	 * 
	 * @param plugin The plugin that owns this action.
	 */
	public ShowLicenseKeyDialogAction(AboutPlugin plugin)
	{
		super(plugin, "ShowLicenseKeyDialogAction.LICENSE_KEY", "ShowLicenseKeyDialogAction.SHOW_LICENSE_KEY",
			"ShowLicenseKeyDialogAction.SMALL_ICON", 0);
		setEnabled(true);
	}

	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		// Runs on each plugin state change, so the action is disabled while the plugin reports
		// itself busy and enabled again afterwards.
		setEnabled(!getPlugin().isBusy());
	}

	@Override
	public void performAction(ActionEvent event)
	{
		Session.getLicensing().showLicenseInfo();
	}
}
