/*
 * Closes the SRE selected in the account extensions table. If the SRE is modified, the user is
 * first asked whether to save it, and cancelling or a failed save keeps it open. Once closed, its
 * data is cleared, it is removed from the table and from the plugin's opened SREs, and a
 * neighbouring row is selected as the new current SRE. The action then fires SREIsClosed, carrying
 * that SRE or null. reactToPluginEvent enables the action from the plugin's SRE count.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin.actions;

import com.renlerex.csm.plugins.extensionmanagerplugin.AccountExtensionTableModel;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.SREPluginStateChangedEvent;
import com.renlerex.csm.plugins.extensionmanagerplugin.ui.AccountExtensionsViewPanel;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractPluginAction;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class CloseAction extends AbstractPluginAction<ExtensionManagerPlugin> {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(CloseAction.class);

	public CloseAction(ExtensionManagerPlugin plugin) {
		super(plugin, "CloseAction", 1);
	}

	@Override
	public void performAction(ActionEvent event) {
		AccountExtensionsViewPanel panel = AccountExtensionsView.getInstance().getPanel();
		SafTable controlsTable = panel.getExtensionsTable();
		int row = controlsTable.getSelectedRow();
		AccountExtensionTableModel tableModel = (AccountExtensionTableModel) controlsTable.getModel();
		SRE sre = (SRE) tableModel.getSelectedObject(row);
		
		if (sre != null) {
			// closeSreIfConfirmed removes a row only when the close goes ahead, so an unchanged
			// row count means the user cancelled or saving failed, and nothing more is done.
			int rowCount = tableModel.getRowCount();
			row = closeSreIfConfirmed(row, tableModel, sre);
			if (tableModel.getRowCount() == rowCount) {
				return;
			}
			getPlugin().getOpenedSres().remove(sre.getFile());
			plugin.setSre(null);
			// Row comes from removeSRE. If it points past the end, it steps back one place.
			// Example: closing the only SRE with 0 returned and 0 rows left gives row -1, so no
			// row is selected and anotherSre stays null.
			if (row >= tableModel.getRowCount()) {
				row--;
			}
			SRE anotherSre = null;
			if (row > -1) {
				anotherSre = (SRE) tableModel.getSelectedObject(row);
				controlsTable.setRowSelectionInterval(row, row);
				plugin.setSre(anotherSre);
			}
			// Listeners get the new current SRE, or null when the table is now empty. This
			// action's own reactToPluginEvent disables itself on null.
			SREPluginStateChangedEvent stateChange = new SREPluginStateChangedEvent(this, 
					plugin, SREPluginStateChangedEvent.Type.SREIsClosed, anotherSre);
			plugin.firePlugInStateChangedEvent(stateChange);
			logger.info("SRE is closed: {}", sre.getSreName());
		}

	}

	/**
	 * Returns the row unchanged when the user cancels, closes the dialog or the save fails,
	 * otherwise the row that removeSre returns. An unmodified SRE is closed without any prompt.
	 */
	private int closeSreIfConfirmed(int row, AccountExtensionTableModel tableModel, SRE sre) {
		boolean closeSRE = true;
		if (sre.isModified()) {
			int optionType = JOptionPane.YES_NO_CANCEL_OPTION;
			String rawSreName = sre.getSreName();
			int maximumLength = 50;
			// The name is cut to at most 50 characters so a long name cannot stretch the dialog
			// message.
			String sreName = Utils.shortenStringToMaxLength(rawSreName, maximumLength);
			String message = plugin.getString("CloseAction.SRE_IS_MODIFIED_SAVE", new Object[] { sreName });
			Window parentWindow = SwingUtilities.getWindowAncestor(AccountExtensionsView.getInstance().getPanel());
			int confirmDialog = JOptionPane.showConfirmDialog(parentWindow, message,
					plugin.getString("CloseAction.MODIFIED_SRE_TITLE"), optionType);
			closeSRE = confirmDialog != JOptionPane.CANCEL_OPTION && confirmDialog != JOptionPane.CLOSED_OPTION;
			if (closeSRE && confirmDialog == JOptionPane.YES_OPTION) {
				boolean success = false;
				int persistMask = 0;
				// A file that still exists is overwritten in place. An SRE that was never saved,
				// or whose file is gone, goes through saveSreAs instead.
				if (sre.getFile() != null && sre.getFile().exists()) {
					success = plugin.saveSre(sre, sre.getFile());
				} else {
					success = plugin.saveSreAs(sre);
				}

				// A failed save keeps the SRE in the table, which performAction detects from the
				// unchanged row count.
				if (!success) {
					return row;
				}
			} else if (!closeSRE && confirmDialog == JOptionPane.YES_OPTION || confirmDialog == JOptionPane.CANCEL_OPTION
					|| confirmDialog == JOptionPane.CLOSED_OPTION) {
				return row;
			}
		}

		return removeSre(tableModel, sre);
	}

	private int removeSre(AccountExtensionTableModel tableModel, SRE sre) {
		// The SRE's resource lists are emptied before it leaves the table model.
		clearSreData(sre);
		return tableModel.removeSRE(sre);
	}

	private void clearSreData(SRE sre) {
		sre.clearClassifications();
		sre.clearCoordinationTemplates();
		sre.clearItos();
		sre.clearItoTemplates();
		sre.clearRulesets();
		sre.clearSreResources();
		sre.clearSummaryReportTemplates();
		sre.clearRoles();
	}

	/**
	 * An event with a null SRE disables the action. The four listed types enable it from
	 * getNumberOfSres, and any other type leaves it as it is.
	 */
	@Override
	public void reactToPluginEvent(PluginStateChangedEvent event) {
		if (event instanceof SREPluginStateChangedEvent) {
			SREPluginStateChangedEvent sreEvent = (SREPluginStateChangedEvent) event;
			SREPluginStateChangedEvent.Type type = sreEvent.getType();
			SRE sre = sreEvent.getSre();
			if (sre == null) {
				setEnabled(false);
			} else {
				switch (type) {
				case SREIsNew:
				case SREIsOpened:
				case SREIsClosed:
				case CurrentSREChanged:
					setEnabled(plugin.getNumberOfSres());
					break;
				default:
					break;
				}
			}
		}
	}
}
