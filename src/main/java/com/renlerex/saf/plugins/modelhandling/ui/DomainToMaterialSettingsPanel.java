/*
 * Shows one row for each building industry domain with its material schema and its use-IFC-colors
 * flag, read from the plugin when the table model is built. Only the schema and flag columns can
 * be edited. The schema column uses a combo box of all material schemas and a renderer that shows
 * the schema's file name. commit() ends any open cell edit and then writes every row's schema and
 * flag back to the plugin, keyed by the row's domain. The toolbar holds a single action that opens
 * the material schema editor dialog.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginSettingsPanel;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A settings panel to add and modify material schemas.
 */
@ExtensionInterface
public final class DomainToMaterialSettingsPanel
		extends PluginSettingsPanel {

	private static final long serialVersionUID = 1L;

	private ResourceBundle res =
			ProductModelHandlingPlugin.getInstance().getResources();

	private SafTable domainToSchemaTable = null;

	private DefaultViewToolBar toolbar;

	public DomainToMaterialSettingsPanel() {
		// The table is created inside buildLayout, and stopCellEditing reads the table field
		// directly, so it needs this call to have run.
		buildLayout();
		setName(res.getString("DomainToMaterialSettingsPanel.Name"));
	}

	@Override
	public boolean commit() {
		// Ending the edit first moves a pending value from the editor into the model, so that
		// saveSettings sees it.
		stopCellEditing();
		((DomainToSchemaTableModel) getDomainToSchemaTable().getModel()).saveSettings();
		return true;
	}

	private void buildLayout() {
		this.setLayout(new BorderLayout());
		this.add(Ui.createScrollPane(getDomainToSchemaTable(),
				15), BorderLayout.CENTER);
		this.add(getToolbar(), BorderLayout.NORTH);
	}

	private DefaultViewToolBar getToolbar() {
		if (toolbar == null) {
			this.toolbar = new DefaultViewToolBar(""); //$NON-NLS-1$
			toolbar.add(new MaterialSchemaEditorAction());
		}

		return toolbar;
	}

	private SafTable getDomainToSchemaTable() {
		// Built on the first call only, and the same table is returned afterwards.
		if (domainToSchemaTable == null) {
			this.domainToSchemaTable = new SafTable(new DomainToSchemaTableModel());
			Dimension size = this.domainToSchemaTable.getPreferredScrollableViewportSize();
			// The preferred height fits one row per domain, so all domains are visible at the
			// preferred size without scrolling.
			size.height = this.domainToSchemaTable.getRowCount()
					* this.domainToSchemaTable.getRowHeight();
			this.domainToSchemaTable.setPreferredScrollableViewportSize(size);

			// Set domains renderer.
			this.domainToSchemaTable.setDefaultRenderer(
					BuildingIndustryDomains.class,
					Ui.getDomainTableCellRenderer());

			// Set material schema renderer and editor.
			this.domainToSchemaTable.setDefaultRenderer(
					MaterialSchema.class, MaterialSchemaRenderer.sharedRenderer);
			JComboBox comboBox =
					new JComboBox(MaterialSchema.getMaterialSchemas());
			// The combo box's items come from MaterialSchema.getMaterialSchemas() at the moment
			// the table is first built.
			DefaultCellEditor cellEditor = new DefaultCellEditor(comboBox);
			this.domainToSchemaTable.setDefaultEditor(MaterialSchema.class,
					cellEditor);
		}
		return domainToSchemaTable;
	}

	private void stopCellEditing() {
		if (domainToSchemaTable.isEditing()) {
			TableCellEditor tableCellEditor =
					domainToSchemaTable.getCellEditor();
			if (tableCellEditor != null) {
				tableCellEditor.stopCellEditing();
			}
		}
	}

	private class DomainToSchemaTableModel
			extends DefaultTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Creates the table model based on the Domain and MaterialSchema mapping.
		 */
		DomainToSchemaTableModel() {

			ProductModelHandlingPlugin plugin =
					ProductModelHandlingPlugin.getInstance();

			/* Set the data. */
			BuildingIndustryDomains[] domains =
					BuildingIndustryDomains.getAllDomains();
			// Each row vector holds the domain, its schema and a Boolean flag, in the order the
			// column classes declare.
			Vector data = new Vector();

			for (int i = 0; i < domains.length; i++) {
				Vector row = new Vector();
				row.add(domains[i]);
				row.add(plugin.getMaterialSchema(domains[i]));
				// Storing a Boolean lets JTable's checkbox renderer and editor handle column 2,
				// and matches the cast in saveSettings.
				row.add(plugin.isUseIfcColors(domains[i]) ? Boolean.TRUE : Boolean.FALSE);
				data.add(row);
			}

			/* Set the column names. */
			Vector columnNames = new Vector();
			columnNames.add(
					res.getString(
							"DomainAndMaterialSchemaSettingsPanel.Column.Domain"));
			columnNames.add(
					res.getString(
							"DomainAndMaterialSchemaSettingsPanel.Column.Schema"));
			columnNames.add(
					res.getString(
							"DomainAndMaterialSchemaSettingsPanel.Column.UseIfcColors"));

			// Replaces the model's data and column identifiers in one step.
			setDataVector(data, columnNames);
		}

		/**
		 * Saves the mapping to the plugin.
		 */
		public void saveSettings() {
			ProductModelHandlingPlugin instance =
					ProductModelHandlingPlugin.getInstance();
			// Every row is written back, whether it was edited or not, using the domain in column
			// 0 as the key.
			for (int i = 0; i < getRowCount(); i++) {
				BuildingIndustryDomains domain =
						(BuildingIndustryDomains) getValueAt(i, 0);
				instance.setMaterialSchema(
						domain,
						(MaterialSchema) getValueAt(i, 1));
				instance.setUseIfcColors(
						domain,
						(Boolean) getValueAt(i, 2));
			}
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			// Any other column index falls back to the superclass's class.
			switch (columnIndex) {
				case 0:
					return BuildingIndustryDomains.class;
				case 1:
					return MaterialSchema.class;
				case 2:
					return Boolean.class;
			}
			return super.getColumnClass(columnIndex);
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Column 0 stays read-only, so each row keeps the domain it was loaded with, which
			// saveSettings relies on as its key.
			return columnIndex == 1 || columnIndex == 2;
		}
	}

	/**
	 * Renders material schemas in a domain to material schema mapping table.
	 */
	private static class MaterialSchemaRenderer
			extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * A single static instance serves every table this renderer is registered on.
		 */
		private static final TableCellRenderer sharedRenderer =
				new MaterialSchemaRenderer();

		/*
		 * (non-Javadoc)
		 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(
		 * javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {

			// A schema that has a file is shown by the file's name, and one without a file by
			// toString(); any other value is passed through unchanged.
			if (value instanceof MaterialSchema) {
				MaterialSchema schema = (MaterialSchema) value;
				File schemaFile = schema.getFile();
				value = schemaFile != null
						? schemaFile.getName()
						: schema.toString();
			}

			return super.
					getTableCellRendererComponent(
							table,
							value,
							isSelected,
							hasFocus,
							row,
							column);
		}
	}

	/**
	 * The action for launching the Material Schema Editor.
	 */
	private class MaterialSchemaEditorAction
			extends AbstractAction {

		private static final long serialVersionUID = 1L;

		/**
		 * Default constructor.
		 */
		MaterialSchemaEditorAction() {
			ResourceBundle resources = ProductModelHandlingPlugin.getInstance().getResources();

			super.putValue(
					AbstractAction.SHORT_DESCRIPTION,
					resources.getString("MaterialSchemaEditorAction.SHORT_DESCRIPTION"));

			super.putValue(
					AbstractAction.SMALL_ICON,
					Icons.getIcon(resources.getString("MaterialSchemaEditorAction.ICON")));
		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			MaterialSchemaEditorDialog d = new MaterialSchemaEditorDialog();
			// The dialog is opened with an empty model array and centred on the window that holds
			// the event's source.
			d.setModels(new SModel[0]);
			Ui.centerInContainer(d, AbstractSafAction.getWindowComponentFromEvent(event));
			d.setVisible(true);
		}
	}
}
