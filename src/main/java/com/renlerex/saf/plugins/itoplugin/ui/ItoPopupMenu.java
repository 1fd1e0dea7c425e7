/*
 * Context menu for the columns of an ItoTable: the constructor adds the column editing, ordering,
 * model and copy items only when the session is not a viewer, while the visualize and zoom items
 * are always added. showColumnMenu stores the clicked column in pressedColumnIndex, enables each
 * action from the column count, row count, row selection and the column's scripting state, then
 * pops the menu up. Every column action reads pressedColumnIndex when it fires, so the last
 * showColumnMenu call decides which column it changes. The actions hand the work to ItoTable or
 * ItoSettings, and the direct ItoSettings edits are followed by setModelModified(false) on the
 * plugin.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.sae.redox.Session;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.javascript.JavaScriptUtils;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
final class ItoPopupMenu extends SafPopupMenu {
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = LoggerFactory.getLogger(ItoPopupMenu.class);
	/**
	 * Table whose settings the actions edit and whose row selection decides whether copy, zoom and
	 * visualize are offered.
	 */
	private final ItoTable table;
	
	/**
	 * One instance per action is kept so showColumnMenu toggles the same objects that were added
	 * to the menu; in viewer sessions the editing ones are still enabled or disabled but never
	 * shown.
	 */
	private final MoveColumnLeftAction moveColumnLeftAction = new MoveColumnLeftAction();
	private final MoveColumnRightAction moveColumnRightAction = new MoveColumnRightAction();
	private final RenameColumnAction renameColumnAction = new RenameColumnAction();
	private final RemoveColumnAction removeColumnAction = new RemoveColumnAction();
	private final NewColumnAction newColumnAction = new NewColumnAction();
	private final EditColumnAction editColumnAction = new EditColumnAction();
	private final SetAscendingAction setAscendingAction = new SetAscendingAction();
	private final SetDescendingAction setDescendingAction = new SetDescendingAction();
	private final CopyAction copyAction = new CopyAction();
	private final CopyWithFormatAction copyWithFormatAction = new CopyWithFormatAction();
	private final VisualizeEqualAction visualizeEqualAction = new VisualizeEqualAction();
	private final VisualizeSelectedAction visualizeSelectedAction = new VisualizeSelectedAction();
	private final ZoomAction zoomAction = new ZoomAction();
	
	/**
	 * Column index under the last popup click; it stays 0 until showColumnMenu first runs, so a
	 * column action fired before that targets the first column.
	 */
	private int pressedColumnIndex = 0;
	
	ItoPopupMenu(ItoTable table) {
		this.table = table;
		
		// Viewer sessions get only the three visualize and zoom items, so no item that changes
		// settings, opens the model submenu or copies is offered.
		if (!Session.isViewer()) {
			add(newColumnAction);
			add(editColumnAction);
			add(renameColumnAction);
			add(removeColumnAction);
			addSeparator();
			add(moveColumnLeftAction);
			add(moveColumnRightAction);
			add(setAscendingAction);
			add(setDescendingAction);
			addSeparator();

			// Submenu titled with the current model's name when the menu is built; its items are
			// actions owned by the plugin and its view, not by this menu.
			ItoPlugin instance = ItoPlugin.getInstance();
			ItoSettings currentModel = instance.getCurrentModel();
			JMenu modelMenu = new JMenu(currentModel.getName());
			modelMenu.setText(currentModel.getName());
			ItoView view = instance.getView();
			
			modelMenu.add(view.getEditSettingsAction());
			modelMenu.add(instance.getSaveAction());
			modelMenu.add(instance.getSaveAsAction());
			modelMenu.add(instance.getCloseAction());
			modelMenu.add(view.getReportTableAction());
			
			add(modelMenu);
			addSeparator();
			
			add(copyAction);
			add(copyWithFormatAction);
			addSeparator();
		}

		add(visualizeEqualAction);
		add(visualizeSelectedAction);
		add(zoomAction);
	}
	
	/**
	 * Maps the event point through table.columnAtPoint to the index every action later uses,
	 * enables the items, then shows the menu at the click position on the event's component.
	 */
	public void showColumnMenu(MouseEvent evt) {
		pressedColumnIndex = table.columnAtPoint(evt.getPoint());
		
		int colCount = table.getColumnCount();
		int rowCount = table.getRowCount();
		
		// If the settings hold no column for that index, the menu is not shown and only an error
		// is logged.
		ItoColumn column = table.getSettings().getColumn(pressedColumnIndex);
		if (column != null) {
			boolean scripted = column.isScripted();
			// Columns may be created, renamed or edited from a scripted column only when
			// JavaScript editing is enabled; plain columns always allow it, and removing ignores
			// this flag.
			boolean enabled = !scripted || JavaScriptUtils.isJavaScriptEditingEnabled();
			
			newColumnAction.setEnabled(enabled);
			renameColumnAction.setEnabled(colCount > 0 && enabled);
			editColumnAction.setEnabled(colCount > 0 && enabled);
			removeColumnAction.setEnabled(colCount > 0);
			// With three columns, index 0 disables move left and index 2 disables move right (2 <
			// 3 - 1 is false); a single column disables both.
			moveColumnLeftAction.setEnabled(pressedColumnIndex > 0);
			moveColumnRightAction.setEnabled(pressedColumnIndex < colCount - 1);
			// Only the direction the column does not already have is offered, and neither
			// direction when the table has no rows.
			setAscendingAction.setEnabled(rowCount > 0 && !column.isAscending());
			setDescendingAction.setEnabled(rowCount > 0 && column.isAscending());
			// Copy, zoom and visualize need a selected row index of 0 or more.
			copyAction.setEnabled(table.getSelectedRow() >= 0);
			copyWithFormatAction.setEnabled(table.getSelectedRow() >= 0);
			zoomAction.setEnabled(table.getSelectedRow() >= 0);
			visualizeEqualAction.setEnabled(table.getSelectedRow() >= 0);
			visualizeSelectedAction.setEnabled(table.getSelectedRow() >= 0);
			
			show(evt.getComponent(), evt.getX(), evt.getY());
		} else {
			LOG.error("Column not found");
		}
	}

	/**
	 * Base for every item in this menu: binds the resource name to the plugin's resources with a
	 * modules value of 1 unless one is given, and each subclass does its work only when
	 * isEnoughModules() allows it.
	 */
	private abstract class ColumnAction extends AbstractSafAction {
		private static final long serialVersionUID = 1L;
		
		ColumnAction(String resourceName) {
			super(resourceName, ItoPlugin.getInstance().getResources(), 1);
		}

		ColumnAction(String resourceName, int modulesSet) {
			super(resourceName, ItoPlugin.getInstance().getResources(), modulesSet);
		}
		
		/**
		 * Marks the current model modified; false only leaves out the modified event.
		 */
		protected void markModelUnmodified() {
			ItoPlugin.getInstance().setModelModified(false);
		}
	}
	
	private final class MoveColumnLeftAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected MoveColumnLeftAction() {
			super("MoveColumnLeftAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				ItoSettings settings = table.getSettings();
				// The enable check in showColumnMenu keeps index 0 from reaching this call through
				// the menu.
				settings.moveColumnLeft(pressedColumnIndex);
				markModelUnmodified();
			}
		}
	}
	
	private final class MoveColumnRightAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected MoveColumnRightAction() {
			super("MoveColumnRightAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				ItoSettings settings = table.getSettings();
				// The enable check in showColumnMenu keeps the last index from reaching this call
				// through the menu.
				settings.moveColumnRight(pressedColumnIndex);
				markModelUnmodified();
			}
		}
	}

	private final class RemoveColumnAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected RemoveColumnAction() {
			super("RemoveColumnAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				ItoSettings settings = table.getSettings();
				// Removal goes by the stored index, so it acts on the column clicked when the menu
				// was last shown.
				settings.removeColumn(pressedColumnIndex);
				markModelUnmodified();
			}
		}
	}
	
	private final class RenameColumnAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected RenameColumnAction() {
			super("RenameColumnAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				ItoSettings settings = table.getSettings();
				ItoColumn column = settings.getColumn(pressedColumnIndex);
				if (column != null) {
					ItoPlugin instance = ItoPlugin.getInstance();
					String title = instance.getString("RenameColumnAction.InputDialog.TITLE");
					String columnName = column.getName();
		    		// The dialog is prefilled with the current name and returns null when the user
		    		// cancels.
		    		String newName = (String) JOptionPane.showInputDialog(table.getTableHeader(), 
		    				"", 
		    				title, 
		    				JOptionPane.QUESTION_MESSAGE, 
		    				null, 
		    				null, 
		    				columnName);
		    		
		    		// Blank or cancelled input changes nothing; otherwise the name is trimmed, so
		    		// "  Area " is stored as "Area".
		    		if (newName != null && newName.trim().length() > 0) {
						table.getSettings().setColumnName(pressedColumnIndex, newName.trim());
						markModelUnmodified();
		    		}
				}
			}
		}
	}
	
	private final class NewColumnAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected NewColumnAction() {
			super("NewColumnAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				// Adding a column goes through the table rather than ItoSettings and, unlike the
				// direct settings edits, is not followed by markModelUnmodified.
				table.addColumn();
			}
		}
	}
	
	private final class EditColumnAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected EditColumnAction() {
			super("EditColumnAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				// Editing is handed to the table with the pressed index and, like adding, skips
				// markModelUnmodified.
				table.editColumn(pressedColumnIndex);
			}
		}
	}
	
	private final class SetAscendingAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected SetAscendingAction() {
			super("SetAscendingAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				ItoSettings settings = table.getSettings();
				ItoColumn col = settings.getColumn(pressedColumnIndex);
				if (col != null) {
					// The direction is set on the column before sortRows runs, so the sort sees
					// the new value.
					col.setAscending(true);
					ItoRow[] rows = settings.getRows();
					// The direction is stored and the flag is set even when there are no rows;
					// sorting is skipped only for null or empty rows.
					if (rows != null && rows.length > 0) {
						settings.sortRows();
					}
					markModelUnmodified();
				}
			}
		}
	}
	
	private final class SetDescendingAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected SetDescendingAction() {
			super("SetDescendingAction");
		}
		
		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				ItoSettings settings = table.getSettings();
				ItoColumn col = settings.getColumn(pressedColumnIndex);
				if (col != null) {
					// Mirrors the ascending action with false; rows are re-sorted only when there
					// are any.
					col.setAscending(false);
					ItoRow[] rows = settings.getRows();
					if (rows != null && rows.length > 0) {
						settings.sortRows();
					}
					markModelUnmodified();
				}
			}
		}
	}
	
	private final class CopyAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected CopyAction() {
			// Passes a modules value of 1 explicitly; the accelerator is Ctrl+C, and the true
			// argument makes the keystroke fire on key release.
			super("CopyAction", 1);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, true));
		}

		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				table.copyRawSelection();
			}
		}
	}
	
	private final class CopyWithFormatAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected CopyWithFormatAction() {
			super("CopyWithFormatAction", 1);
		}

		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				table.copyFormattedSelection();
			}
		}
	}
	
	private final class VisualizeEqualAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected VisualizeEqualAction() {
			// Visualize and zoom pass a modules value of 0, unlike the editing actions' 1, and
			// they are the only items added in viewer sessions.
			super("VisualizeEqualAction", 0);
		}

		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				table.selectRowsWithEqualValues();
			}
		}
	}
	
	private final class VisualizeSelectedAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected VisualizeSelectedAction() {
			super("VisualizeSelectedAction", 0);
		}

		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				table.visualizeSelectedEntities();
			}
		}
	}
	
	private final class ZoomAction extends ColumnAction {
		private static final long serialVersionUID = 1L;

		protected ZoomAction() {
			super("ZoomAction", 0);
		}

		@Override
		public void performAction(ActionEvent evt) {
			if (isEnoughModules()) {
				table.zoomToSelectedRows();
			}
		}
	}
}
