/*
 * Lets the user edit a table of software-to-domain mappings, where each row holds an application
 * name, a file name and a building industry domain. The table model builds a new mapping object
 * from each of the plugin's current mappings, and edits stay in those row objects until commit()
 * ends any open cell edit and hands all rows back to the plugin as an array. The toolbar's insert
 * action adds a blank row after the selected one. The delete action and the Delete key both remove
 * every selected row, and a selection listener enables the delete action only while a row is
 * selected. The application column is edited through a combo box of the names from the default
 * mappings, and the domain column through a combo box of all domains.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.SoftwareToDomainMapping;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

/**
 * The settings panel for application profiles.
 */
@ExtensionInterface
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DomainAndMaterialSchemaSettingsPanel
		extends PluginSettingsPanel {

	private static final long serialVersionUID = 1L;

	// This must stay above the two action fields, since field initializers run in order and both
	// action constructors read res for their descriptions.
	private ResourceBundle res =
			ProductModelHandlingPlugin.getInstance().getResources();

	private SafTable applicationAndDomainTable = null;
	private DefaultViewToolBar toolbar = null;

	// Both actions are created with the panel so that the toolbar and updateDeleteRowState can use
	// them from the constructor on.
	private final InsertRowAction insertRowAction = new InsertRowAction();
	private final DeleteRowAction deleteRowAction = new DeleteRowAction();

	public DomainAndMaterialSchemaSettingsPanel() {
		setName(
				res.getString(
				"DomainAndMaterialSchemaSettingsPanel.Name")); //$NON-NLS-1$
		// This has to run before updateDeleteRowState, which reads the table's selection; with
		// nothing selected yet, the delete action starts disabled.
		this.buildLayout();
		this.updateDeleteRowState();
	}

	private void buildLayout() {
		setLayout(new BorderLayout());
		add(this.getToolbar(), BorderLayout.NORTH);
		add(Ui.createScrollPane(this.getApplicationAndDomainTable(),
				15), BorderLayout.CENTER);
	}

	// Builds the toolbar on the first call only, and later calls return the same instance.
	private DefaultViewToolBar getToolbar() {

		if (toolbar == null) {
			this.toolbar = new DefaultViewToolBar(""); //$NON-NLS-1$

			toolbar.add(insertRowAction);
			toolbar.add(deleteRowAction);
		}

		return toolbar;
	}

	// Builds the table, its model, listeners, editors and renderers on the first call only; every
	// other method reaches the table through this accessor.
	private SafTable getApplicationAndDomainTable() {
		if (applicationAndDomainTable == null) {
			this.applicationAndDomainTable = new SafTable(
					new DomainAndMaterialTableModel());

			TableColumnModel model =
					applicationAndDomainTable.getColumnModel();

			// Set the preferred width for the application column
			model.getColumn(0).setPreferredWidth(200);

			// Set the preferred width for the domain column
			model.getColumn(2).setPreferredWidth(150);

			// Change height of the table
			Dimension size = applicationAndDomainTable.getPreferredScrollableViewportSize();
			// The preferred height fits exactly the rows loaded from the plugin, for example 4
			// mappings at a 16-pixel row height give 64 pixels, and no mappings give 0.
			size.height = applicationAndDomainTable.getRowCount()
					* applicationAndDomainTable.getRowHeight();
			applicationAndDomainTable.setPreferredScrollableViewportSize(size);

			// The Delete key runs the same removal path as the toolbar's delete action.
			applicationAndDomainTable.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_DELETE) {
						deleteSelectedRows();
					}
				}
			});

			// Each selection change re-evaluates whether the delete action is enabled.
			applicationAndDomainTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {

						@Override
						public void valueChanged(ListSelectionEvent event) {
							updateDeleteRowState();
						}
					});

			// Because only column 0 reports String as its class, this combo editor applies only to
			// the application column; column 1 reports Object and keeps the table's default
			// editor.
			SoftwareNameListModel namesModel = new SoftwareNameListModel();
			ComboBoxPanelCellEditor comboBoxPanelCellEditor =
					new ComboBoxPanelCellEditor(namesModel, true);
			applicationAndDomainTable.setDefaultEditor(String.class, comboBoxPanelCellEditor);

			// Registering the domain renderer on both the combo list and the table keeps the
			// dropdown and the cells drawn the same way for column 2, which reports
			// BuildingIndustryDomains as its class.
			JComboBox comboBox =
					new JComboBox(BuildingIndustryDomains.getAllDomains());
			DefaultCellEditor cellEditor = new DefaultCellEditor(comboBox);
			comboBox.setRenderer(Ui.getDomainListCellRenderer());
			applicationAndDomainTable.setDefaultRenderer(
					BuildingIndustryDomains.class,
					Ui.getDomainTableCellRenderer());
			applicationAndDomainTable.setDefaultEditor(BuildingIndustryDomains.class,
					cellEditor);
		}

		return applicationAndDomainTable;
	}

	/*
	 * (non-Javadoc)
	 * @see com.renlerex.saf.core.PluginSettingsPanel#commit()
	 */
	@Override
	public boolean commit() {

		// Ending the edit first pushes a value still held in an editor into the model through
		// setValueAt; without it, the last typed value would be missing from the mappings.
		this.stopCellEditing();

		DomainAndMaterialTableModel model =
				(DomainAndMaterialTableModel) this.getApplicationAndDomainTable().getModel();

		// The plugin receives the model's row objects in table order.
		ProductModelHandlingPlugin.getInstance().setSoftwareToDisciplineAndMaterialSchemaMappings(
				model.getMappings());
		return true;
	}

	private void updateDeleteRowState() {
		int[] selectedRows = this.getApplicationAndDomainTable().getSelectedRows();
		// With no rows selected, getSelectedRows returns an empty array, so the action is
		// disabled.
		this.deleteRowAction.setEnabled(selectedRows.length > 0);
	}

	private void stopCellEditing() {
		// This reads the field directly, so it relies on the table having been created by the
		// constructor.
		if (applicationAndDomainTable.isEditing()) {
			TableCellEditor tableCellEditor = applicationAndDomainTable.getCellEditor();
			if (tableCellEditor != null) {
				tableCellEditor.stopCellEditing();
			}
		}
	}

	private void deleteSelectedRows() {
		// Any open edit is ended before rows are removed, so it is not written into a row whose
		// index is about to shift or disappear.
		this.stopCellEditing();
		((DomainAndMaterialTableModel) this.getApplicationAndDomainTable().getModel()).removeRows(
				this.getApplicationAndDomainTable().getSelectedRows());
		this.updateDeleteRowState();
	}

	private class DomainAndMaterialTableModel
			extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Holds one SoftwareToDomainMapping per table row, in display order.
		 */
		private final Vector rows = new Vector();

		private final String[] column_names = new String[] {
				res.getString(
						"DomainAndMaterialSchemaSettingsPanel.Column.Application"), //$NON-NLS-1$
				res.getString(
						"DomainAndMaterialSchemaSettingsPanel.Column.FileName"), //$NON-NLS-1$
				res.getString(
						"DomainAndMaterialSchemaSettingsPanel.Column.Domain")}; //$NON-NLS-1$

		DomainAndMaterialTableModel() {
			super();

			SoftwareToDomainMapping[] mappings =
					ProductModelHandlingPlugin.getInstance().getSoftwareToDomainMappings();
			for (int i = 0; i < mappings.length; i++) {
				// Each row gets its own new mapping object rather than the one the plugin
				// returned.
				rows.add(new SoftwareToDomainMapping(mappings[i]));
			}
		}

		SoftwareToDomainMapping[] getMappings() {
			return (SoftwareToDomainMapping[]) rows.toArray(
					new SoftwareToDomainMapping[rows.size()]);
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class getColumnClass(int columnIndex) {
			// JTable picks its default editor and renderer by these classes: String selects the
			// name combo editor, BuildingIndustryDomains selects the domain combo and renderer,
			// and Object falls back to the defaults.
			switch (columnIndex) {
				case 0:
					return String.class;
				case 1:
					return Object.class;
				case 2:
					return BuildingIndustryDomains.class;
				default:
					return Object.class;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			return rows.size();
		}

		/**
		 * With no selection the index is -1 and the row is appended. With 3 rows and row 1
		 * selected, the new row goes to index 2. With row 2 selected, it goes to index 3, which is
		 * the end of the list.
		 */
		private void insertRow(int after_row_index) {

			SoftwareToDomainMapping mapping = new SoftwareToDomainMapping();

			int insertedRowIndex;
			// The bound check keeps insertElementAt within 0..size; any index past the last row
			// also falls back to appending.
			if (after_row_index < 0 || after_row_index + 1 > rows.size()) {
				// If invalid index, attach to end of table
				rows.add(mapping);

				// Initialize the inserted row index
				insertedRowIndex = rows.size() - 1;// (since it is zero based)
			} else {
				rows.insertElementAt(mapping, after_row_index + 1);

				// Initialize the inserted row index
				// since the new row is the next one after the selected row
				insertedRowIndex = after_row_index + 1;
			}

			// The table is told about exactly one new row at its final index.
			fireTableRowsInserted(insertedRowIndex, insertedRowIndex);
		}

		public void removeRows(int[] rows_to_remove) {
			if (rows_to_remove.length > 0) {
				// Removing from the last index down keeps the earlier indexes valid, which relies
				// on the indexes being ascending, as JTable.getSelectedRows returns them. For
				// example, with 4 rows and selection [1, 3], row 3 goes first, then row 1; a
				// forward loop would remove row 1 and then find index 3 out of range.
				for (int row = rows_to_remove.length - 1; row >= 0; row--) {
					int row_to_remove = rows_to_remove[row];
					rows.remove(row_to_remove);
					// One delete event is fired per removed row, each with the index as it was at
					// the time of that removal.
					fireTableRowsDeleted(row_to_remove, row_to_remove);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int column) {
			return this.column_names[column];
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return this.column_names.length;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int row, int column) {
			SoftwareToDomainMapping mapping =
					(SoftwareToDomainMapping) rows.get(row);

			Object obj = null;
			// Any column other than 0 to 2 yields null.
			switch (column) {
				case 0:
					obj = mapping.getSoftware();
					break;

				case 1:
					obj = mapping.getFileName();
					break;

				case 2:
					obj = mapping.getDomain();
					break;
			}

			return obj;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#setValueAt(
		 * java.lang.Object, int, int)
		 */
		@Override
		public void setValueAt(Object value, int row, int column) {
			SoftwareToDomainMapping mapping =
					(SoftwareToDomainMapping) rows.get(row);

			// Columns 0 and 1 store the string form of the edited value, while column 2 casts it
			// to a domain, as supplied by the domain combo editor.
			switch (column) {
				case 0:
					mapping.setSoftware(value.toString());
					break;

				case 1:
					mapping.setFileName(value.toString());
					break;

				case 2:
					mapping.setDomain((BuildingIndustryDomains) value);
					break;
			}
		}
	}

	// Supplies the fixed list of application names from the default mappings to the application
	// column's editor. The listener methods do nothing because the list never changes after
	// construction.
	private class SoftwareNameListModel
			implements ListModel {

		private final ArrayList names = new ArrayList();

		private SoftwareNameListModel() {
			SoftwareToDomainMapping[] mappings =
					SoftwareToDomainMapping.getDefaultMappings();

			for (int i = 0; i < mappings.length; i++) {
				names.add(mappings[i].getSoftware());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#getSize()
		 */
		@Override
		public int getSize() {
			return names.size();
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#getElementAt(int)
		 */
		@Override
		public Object getElementAt(int index) {
			return names.get(index);
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#addListDataListener(
		 * javax.swing.event.ListDataListener)
		 */
		@Override
		public void addListDataListener(ListDataListener l) {
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.ListModel#removeListDataListener(
		 * javax.swing.event.ListDataListener)
		 */
		@Override
		public void removeListDataListener(ListDataListener l) {
		}
	}

	private class DeleteRowAction
			extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private DeleteRowAction() {
			super.putValue(
					AbstractAction.SHORT_DESCRIPTION,
					res.getString(
							"DomainAndMaterialSchemaSettingsPanel.DeleteRowAction.DESCRIPTION")); //$NON-NLS-1$
			super.putValue(AbstractAction.SMALL_ICON,
					Icons.getIcon("/icons/table_controls/row_delete_16x16.png"));
		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// Uses the same removal path as the Delete key.
			deleteSelectedRows();
		}
	}

	private class InsertRowAction
			extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private InsertRowAction() {
			super.putValue(
					AbstractAction.SHORT_DESCRIPTION,
					res.getString(
							"DomainAndMaterialSchemaSettingsPanel.InsertRowAction.DESCRIPTION")); //$NON-NLS-1$
			super.putValue(AbstractAction.SMALL_ICON,
					Icons.getIcon("/icons/table_controls/row_insert_before_16x16.png"));
		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// An open edit is ended first so its value lands in its current row before the rows
			// shift. getSelectedRow returns -1 when nothing is selected, and insertRow then
			// appends at the end.
			stopCellEditing();
			((DomainAndMaterialTableModel) getApplicationAndDomainTable().getModel()).insertRow(
					getApplicationAndDomainTable().getSelectedRow());
		}
	}
}
