package com.renlerex.saf.plugins.about.actions;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.smp.Licensing;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.about.AboutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for borrowing or returning a floating license, depending on whether the license is currently borrowed.
 */
@ExtensionInterface
public final class BorrowOrReturnLicenseAction extends AbstractPluginAction<AboutPlugin>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of this action.
	 * 
	 * @param plugin The plugin that owns this action.
	 */
	public BorrowOrReturnLicenseAction(AboutPlugin plugin)
	{
		// These borrow keys are only initial values. updateNameAndTooltip replaces them at once to
		// match the current license state.
		super(plugin, "BorrowLicenseAction.NAME", "BorrowLicenseAction.TOOLTIP", 
			null, 1);
		setEnabled(true);
		updateNameAndTooltip();
	}

	/**
	 * Updates the action name and tooltip to reflect if the license is already borrowed.
	 */
	private void updateNameAndTooltip()
	{
		boolean licenseIsBorrowed = Session.getLicensing().isLicenseBorrowed();
		String returnOrBorrow = licenseIsBorrowed ? "ReturnLicenseAction.NAME" : "BorrowLicenseAction.NAME";
		String returnOrBorrowTooltip = licenseIsBorrowed ? "ReturnLicenseAction.TOOLTIP" : "BorrowLicenseAction.TOOLTIP";
		String name = getPlugin().getString(returnOrBorrow);
		String tooltip = getPlugin().getString(returnOrBorrowTooltip);
		putValue(Action.NAME, name);
		putValue(Action.SHORT_DESCRIPTION, tooltip);
	}

	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event)
	{
		// The action stays disabled while the plugin is busy.
		setEnabled(!getPlugin().isBusy());
	}

	@Override
	public void performAction(ActionEvent event)
	{
		if (isEnabled() && canBeEnabled()) {
			// Disabled while the licensing call runs, then relabelled so the name reflects the new
			// borrowed state before it is re-enabled.
			setEnabled(false);

			Licensing license = Session.getLicensing();
			if (license.isLicenseBorrowed()) {
				license.returnLicense();
			} else {
				license.borrowLicense();
			}
			updateNameAndTooltip();
			setEnabled(true);
		}
	}
}
