/*
 * Creates a new SRE stamped with the current user, organization and time, and makes it the
 * plugin's current SRE. When a role is current, one of two dialogs runs first. For an unsaved or
 * modified role, a prompt can cancel the whole creation. For a saved role that has resources or a
 * layout file, a dialog lets the user include those resources through
 * SreUtils.populateResourcesFromRole. The inner dialogs write the enclosing action's sre and
 * addSreToTable fields, and performAction reads the flag right after setVisible returns. That read
 * reflects the user's choice only if the dialog blocks until closed.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.actions;

import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SREPluginStateChangedEvent;
import com.renlerex.csm.plugins.extensionmanagerplugin.SreUtils;
import com.renlerex.csm.plugins.extensionmanagerplugin.ui.AccountExtensionsViewPanel;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.roleplugin.Role;
import com.renlerex.saf.plugins.roleplugin.RolePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public final class NewAction extends AbstractPluginAction<ExtensionManagerPlugin> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so all NewAction instances share one numbering that never resets. It is incremented
	 * only in registerNewSre, so a cancelled creation does not use up a number.
	 */
	private static int sreCounter = 1;
	/**
	 * The SRE built by the current run. The inner dialogs fill it before it is registered.
	 */
	private SRE sre;
	/**
	 * Each run resets this flag to true, then the dialog buttons write it, and cancelling
	 * AskForSavingRole is the only path that sets it false.
	 */
	private boolean addSreToTable = true;
	
	private static final Logger logger = LoggerFactory.getLogger(NewAction.class);
	
	public NewAction(ExtensionManagerPlugin plugin) {
		super(plugin, "NewAction", 1);
		setEnabled(true);
	}
	
	@Override
	public void performAction(ActionEvent event) {
		ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();
		// A viewer session has no role plug-in (RolePlugin.getInstance() is null), so no role.
		RolePlugin rolePlugin = RolePlugin.getInstance();
		Role currentRole = rolePlugin == null ? null : rolePlugin.getCurrentRole();
		AccountExtensionsViewPanel viewPanel = AccountExtensionsView.getInstance().getPanel();
		
		// A cancelled run leaves the flag false, so it must be reset before any dialog can run.
		addSreToTable = true;
		sre = new SRE();
		sre.setSreAuthor(Utils.getCurrentUser());
		sre.setSreOrganisation(Session.getOrganizationName());
		sre.setSreDate(new Date(System.currentTimeMillis()));
		
		if (currentRole != null) {
			// A role with no resource has never been saved, so it is treated like a modified role.
			if (currentRole.getRoleResource() == null || currentRole.isModified()) {
				AskForSavingRole askForSavingRole = new AskForSavingRole(plugin, currentRole);
				Ui.centerInContainer(askForSavingRole, viewPanel);
				askForSavingRole.setVisible(true);
			} else {
				// If the role has neither resources nor a layout file, no dialog is shown and an
				// empty SRE is registered.
				if (currentRole.hasResources(false) || currentRole.getLayoutFile() != null) {
					NewExtensionDialog newExtensionDialog = new NewExtensionDialog(plugin, currentRole);
					Ui.centerInContainer(newExtensionDialog, viewPanel);
					newExtensionDialog.setVisible(true);
				}
			}
		}
		
		if (addSreToTable) {
			registerNewSre();
		}
	}
	
	private void registerNewSre() {
		// Example: if the FileName string resolves to "X", successive new SREs are named "X-1",
		// "X-2" and so on.
		String sreName = plugin.getString("NewAccountExtension.FileName") + "-" + sreCounter++;
		sre.setSreName(sreName);
		sre.setSreType("-");
		// The SRE becomes current before the event fires, so listeners see it. It is then marked
		// modified, so closing it through CloseAction asks whether to save.
		plugin.setSre(sre);
		SREPluginStateChangedEvent stateChangeEvent = new SREPluginStateChangedEvent(this, 
				plugin, SREPluginStateChangedEvent.Type.SREIsNew, sre);
		plugin.firePlugInStateChangedEvent(stateChangeEvent);
		sre.setModified(true);
		logger.info("SRE is created. {}", sre.getSreName());
	}

	/**
	 * No reaction is needed, since the constructor enables the action for good.
	 */
	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event) {
	}
	
	/**
	 * Shown for a saved role with content. Both buttons keep creation going: Include copies the
	 * role's resources into sre, and Discard leaves sre empty.
	 */
	private class NewExtensionDialog extends OkCancelDialog {
		private static final long serialVersionUID = 1L;
		private ExtensionManagerPlugin plugin;
		private Role currentRole;
		private JButton includeButton;
		private JButton discardButton;
		
		public NewExtensionDialog(ExtensionManagerPlugin plugin, Role currentRole) {
			super(SwingUtilities.getWindowAncestor(AccountExtensionsView.getInstance().getPanel()), plugin
					.getString("NewExtensionDialog.Title"));
			this.plugin = plugin;
			this.currentRole = currentRole;
			includeButton = getOkButton();
			includeButton.setText(plugin.getString("NewExtensionDialog.Include.Name"));
			includeButton.setToolTipText(plugin.getString("NewExtensionDialog.Include.Tooltip"));
			discardButton = getCancelButton();
			discardButton.setText(plugin.getString("NewExtensionDialog.Discard.Name"));
			discardButton.setToolTipText(plugin.getString("NewExtensionDialog.Discard.Tooltip"));
			initialize();
		}
		
		@Override
		protected JComponent getCustomComponent() {
			final int padding = 5;
			JPanel mainPanel = new JPanel(new GridBagLayout());
			GridBagConstraints firstLabelConstraint = new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, 
					GridBagConstraints.BOTH, new Insets(padding, padding, padding, padding), 0, 0);
			mainPanel.add(new JLabel(plugin.getString("NewExtensionDialog.Text", new Object[] { currentRole.getName() })),
					firstLabelConstraint);
			return mainPanel;
		}
		
		/**
		 * This runs while performAction is still waiting in setVisible, so the SRE is already
		 * filled when it is registered.
		 */
		protected void okPressed() {
			super.okPressed();
			SreUtils.populateResourcesFromRole(currentRole, sre);
			addSreToTable = true;
		}
		
		@Override
		protected void cancelPressed() {
			super.cancelPressed();
			addSreToTable = true;
		}
	}
	
	/**
	 * Shown when the current role is unsaved or modified. OK lets an empty SRE be registered, and
	 * no resources from the role are copied on this path.
	 */
	private class AskForSavingRole extends OkCancelDialog {
		private static final long serialVersionUID = 1L;
		private ExtensionManagerPlugin plugin;
		private Role currentRole;
		
		public AskForSavingRole(ExtensionManagerPlugin plugin, Role currentRole) {
			super(SwingUtilities.getWindowAncestor(AccountExtensionsView.getInstance().getPanel()), plugin
					.getString("AskForSavingRole.Title"));
			this.plugin = plugin;
			this.currentRole = currentRole;
			initialize();
		}
		
		@Override
		protected JComponent getCustomComponent() {
			final int labelPadding = 5;
			JPanel mainPanel = new JPanel(new GridBagLayout());
			GridBagConstraints firstLabelConstraint = new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(labelPadding, labelPadding,
							labelPadding, labelPadding), 0, 0);
			mainPanel.add(new JLabel(plugin.getString("AskForSavingRole.Text", new Object[] { currentRole.getName() })),
					firstLabelConstraint);
			return mainPanel;
		}
		
		protected void okPressed() {
			super.okPressed();
			addSreToTable = true;
		}
		
		/**
		 * Cancelling makes performAction skip registration. The SRE it built is dropped, and
		 * sreCounter is not incremented.
		 */
		protected void cancelPressed() {
			super.cancelPressed();
			addSreToTable = false;
		}
	}

}
