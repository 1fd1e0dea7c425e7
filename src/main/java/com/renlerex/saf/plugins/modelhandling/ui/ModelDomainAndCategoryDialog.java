package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.dwgplugin.DwgPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.saf.plugins.selectionplugin.ModelView;
import com.renlerex.saf.plugins.selectionplugin.ui.AddCategoryDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A dialog for choosing the models' building industry domain and category.
 */
@ExtensionInterface
public class ModelDomainAndCategoryDialog
		extends DuplicateShortNameDialog {
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The shared instance of the plugin listener, which holds the currently
	 * shown dialog.
	 */
	private static DialogPluginListener listener = null;

	/**
	 * The table containing the model information.
	 */
	private SafTable mappingTable = null;
	/**
	 * The mapping table model.
	 */
	private MappingTableModel mappingTableModel = null;
	/**
	 * Add category button.
	 */
	private JButton addCategoryButton;
	/**
	 * Category list.
	 */
	private ArrayList<String> categoryList = new ArrayList<>();
	/**
	 * Category combo box model.
	 */
	private final DefaultComboBoxModel<String> categoryComboBoxModel = new DefaultComboBoxModel();

	/**
	 * Initializes the instance.
	 */
	public static void initInstance() {
		// The static field is assigned only after the listener is registered with all four
		// plugins, so a second call is a no-op and one listener serves every dialog.
		if (listener == null) {
			DialogPluginListener listener = new DialogPluginListener();
			IfcPlugin.getInstance().addPlugInStateChangedListener(listener);
			DwgPlugin.getInstance().addPlugInStateChangedListener(listener);
			ProductModelHandlingPlugin.getInstance().addPlugInStateChangedListener(
					listener);
			PdfPlugin.getInstance().addPlugInStateChangedListener(listener);
			ModelDomainAndCategoryDialog.listener = listener;
		}
	}

	/**
	 * Creates a new dialog.
	 */
	public ModelDomainAndCategoryDialog() {
		super(ProductModelHandlingPlugin.getInstance().getString(
				"ModelDomainAndCategoryDialog.TITLE"));
		// The dialog is non-modal so that later import events can keep adding rows while it is
		// shown.
		setModal(false);
		initialize();
		// OK stays disabled until an IMPORT_ENDED event or enableOKButton turns it on.
		getOkButton().setEnabled(false);
	}

	/**
	 * Returns the mapping table wrapped in a scroll pane.
	 *
	 * @return a scroll pane containing the table.
	 */
	@Override
	protected JComponent getCustomComponent() {
		return Ui.createScrollPane(getMappingTable());
	}

	/**
	 * Returns the mapping table.
	 *
	 * @return the mapping table.
	 */
	private SafTable getMappingTable() {
		if (mappingTable == null) {
			mappingTable = new SafTable(getMappingTableModel());
			mappingTable.setDefaultRenderer(
					SModel.class, new ModelTableCellRenderer <>(ProductModelHandlingPlugin.getInstance()));
			mappingTable.setDefaultRenderer(BuildingIndustryDomains.class,
					Ui.getDomainTableCellRenderer());
			mappingTable.setDefaultRenderer(String.class, new ShortNameRenderer());
			// Every domain from BuildingIndustryDomains is offered in the domain column's editor.
			JComboBox comboBox = new JComboBox(BuildingIndustryDomains.getAllDomains());
			comboBox.setRenderer(Ui.getDomainListCellRenderer());
			DefaultCellEditor ce = new DefaultCellEditor(comboBox);
			mappingTable.setDefaultEditor(BuildingIndustryDomains.class, ce);
			JComboBox catComboBox = new JComboBox(categoryComboBoxModel);
			// Fills the shared combo box model before the editor is registered.
			loadCategories(catComboBox);
			catComboBox.setRenderer(Ui.getDomainListCellRenderer());
			// Column 3 reports ModelView.class, so this category editor applies to it even though
			// its values are Strings.
			mappingTable.setDefaultEditor(ModelView.class, new DefaultCellEditor(
					catComboBox));
			mappingTable.setPreferredScrollableViewportSize(new Dimension(500, 150));
			mappingTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						@Override
						public void valueChanged(ListSelectionEvent evt) {
							// The button state is updated only after the selection settles.
							if (evt.getValueIsAdjusting() ==  false) {
								// The button is enabled only while a row is selected.
								addCategoryButton.setEnabled(mappingTable.getSelectedRow() >= 0);
							}
						}
					});
		}
		return mappingTable;
	}

    /**
     * Loads categories from model.
     */
    private void loadCategories(JComboBox<String> catComboBox) {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        Set<String> tempCategoryList = new HashSet<>();
        // With no current model, only the no-category entry ends up in the combo box.
        if (model != null) {
        	Enumeration smodels = model.getEntities(SModel.class);
        	while (smodels.hasMoreElements()) {
        		SModel sm = (SModel) smodels.nextElement();
		        String[] categories = sm.getCategories();
		        // The set merges categories repeated across submodels into one entry each.
		        Collections.addAll(tempCategoryList, categories);
	        }
        }
        categoryList.clear();
        categoryList.addAll(tempCategoryList);
        refreshCategoryComboBox();
    }

	/**
	 * Adds the models to add to the list.
	 */
	public void addAllModels() {
		// Rebuilds the table from scratch with every SModel found in the current model.
		getMappingTableModel().clearRows();
		SModel baseModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		if (baseModel != null) {
			for (SModel sm : baseModel.findAll(SModel.class)) {
				getMappingTableModel().addModel(sm);
			}
		}
	}

	/**
	 * Enables or disables the OK button.
	 *
	 * @param enable if <code>true</code> the button will be enabled
	 */
	public void enableOKButton(boolean enable) {
		getOkButton().setEnabled(enable);
	}

	/**
	 * Returns the mapping table model.
	 *
	 * @return the mapping table model.
	 */
	private MappingTableModel getMappingTableModel() {
		if (mappingTableModel == null) {
			mappingTableModel = new MappingTableModel();
		}
		return mappingTableModel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void cancelPressed() {
		super.cancelPressed();
		// Clearing the listener's reference makes the next import build a new dialog. initInstance
		// must have run first, or listener is null here.
		listener.dialog = null;
	}

	/**
	 * Applies user changes and closes the dialog.
	 */
	@Override
	protected void okPressed() {
		// Changes are applied only when showMessage returns true for the current set of duplicate
		// short names.
		TableCellEditor cellEditor = getMappingTable().getCellEditor();
		if (cellEditor != null) {
			// Commits any value still being edited into the table model so the duplicate check
			// and applyChanges read it.
			cellEditor.stopCellEditing();
		}
		if (showMessage(getDuplicateShortNames())) {
			getMappingTableModel().applyChanges();
			super.okPressed();
			listener.dialog = null;
		}
	}

	/**
	 * Returns the component of the dialog, which is used as the parent of the
	 * popup message, if there are duplicate short names in use.
	 */
	@Override
	protected JComponent getParentComponent() {
		return getMappingTable();
	}

	/**
	 * Fills the given <code>Map</code> with all short names in use and maps each
	 * name to all models, that use it.
	 */
	private void fillShortNameMap(HashMap<String, ArrayList<SModel>> shortNamesInUse) {
		MappingTableModel model = getMappingTableModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			// Column 1 holds the short name and column 0 holds the model of each row.
			putToShortNameMap(shortNamesInUse, (String) model.getValueAt(row, 1),
					(SModel) model.getValueAt(row, 0));
		}
	}

	/**
	 * Returns all duplicate short names in the dialog.
	 *
	 * @return set of all duplicate short names
	 */
	@Override
	protected Set<String> getDuplicateShortNames() {
		HashSet<String> duplicates = new HashSet<String>();
		HashMap<String, ArrayList<SModel>> shortNamesInUse = getShortNamesInUse();
		HashMap<String, ArrayList<SModel>> shortNames2Models = new HashMap<String, ArrayList<SModel>>();
		fillShortNameMap(shortNames2Models);
		// A name counts as a duplicate if two rows share it. It also counts if one row uses it and
		// getShortNamesInUse maps it to other models, at least one of which is not in the table or
		// still has that name in the table. For example, with rows A="X" and B="Y" and in-use
		// "X"→[A, C], C has no row, so "X" is a duplicate.
		for (String shortName : shortNames2Models.keySet()) {
			ArrayList<SModel> models = shortNames2Models.get(shortName);
			if (models.size() > 1) {
				duplicates.add(shortName);
			}
			else if (models.size() == 1) {
				ArrayList<SModel> dialogModels = shortNamesInUse.get(shortName);
				// The list equality check compares elements in order, so a name used only by this
				// row's model is not a duplicate.
				if (dialogModels != null && !dialogModels.equals(models)) {
					//these models have the same short name, but some of them are
					//not in this dialog. Check that the short names of other models
					//haven't been changed to another short name
					for (SModel sm : dialogModels) {
						String modelShortName = getShortNameForModel(sm);
						if (!models.contains(sm) && (modelShortName == null || modelShortName.equals(
								shortName))) {
							duplicates.add(shortName);
							break;
						}
					}
				}
			}
		}
		return duplicates;
	}

	/**
	 * Returns the current short name for the given model in this dialog.
	 *
	 * @param sm the model, whose short name is wanted
	 * @return current short name in this dialog for the given model
	 */
	private String getShortNameForModel(SModel sm) {
		String modelShortName = null;
		int row = findRowOfModel(sm);
		// A model with no row yields null, which the caller treats as still holding the name.
		if (row != -1) {
			modelShortName = (String) getMappingTableModel().getValueAt(row, 1);
		}
		return modelShortName;
	}

	/**
	 * Finds the row where the given model is located.
	 *
	 * @param sm the model to find
	 * @return row number, or -1 if the given model is not present in the table
	 */
	private int findRowOfModel(SModel sm) {
		MappingTableModel mtModel = getMappingTableModel();
		int row = -1;
		for (int i = 0; i < mtModel.getRowCount(); i++) {
			// The first matching row wins.
			if (sm.equals(mtModel.getValueAt(i, 0))) {
				row = i;
				break;
			}
		}
		return row;
	}

    /**
     * Returns the button panel with the OK-button, the Cancel-button and the
     * add category button.
     *
     * @return the panel containing the buttons.
     */
    @Override
    protected JPanel getButtonPanel() {
        JPanel panel = super.getButtonPanel();
        panel.add(getAddCategoryButton(), BorderLayout.WEST);
        return panel;
    }

    /**
     * Refresh category ComboBox menu.
     */
    private void refreshCategoryComboBox() {
		ResourceBundle resourceBundle = ProductModelHandlingPlugin.getInstance().getResources();
		// Sorting ignores case, so "abc" and "ABC" stay separate entries but sit next to each
		// other.
		Collections.sort(categoryList, String.CASE_INSENSITIVE_ORDER);
		categoryComboBoxModel.removeAllElements();
	    // The no-category entry is always first. applyChanges compares against the same resource
	    // string to skip it.
	    categoryComboBoxModel.addElement(resourceBundle.getString("ModelDomainAndCategoryDialog.NO-CATEGORY"));
	    for (String category : categoryList) {
			categoryComboBoxModel.addElement(category);
		}
    }

	/**
	 * Returns category add button.
	 *
	 * @return category add button
	 */
	private JButton getAddCategoryButton() {
		if (addCategoryButton == null) {
			addCategoryButton = new JButton(new AddCategoryAction());
			addCategoryButton.setEnabled(false);
		}
		return addCategoryButton;
	}


    /**
     * Add Category Action.
     */
    private class AddCategoryAction extends AbstractSafAction {

	    private static final long serialVersionUID = 1L;

	    /**
         * Constructor.
         */
        protected AddCategoryAction() {
            super("ModelDomainAndCategoryDialog.ADD-CATEGORY",
                    ProductModelHandlingPlugin.getInstance().getResources(),
                    1);
            setEnabled(true);
        }

	    /**
         * Performs action.
         *
         * @param e action event.
         */
        @Override
        public void performAction(ActionEvent e) {
            int selectedRow = getMappingTable().getSelectedRow();
            if (selectedRow != -1) { // model selected
                //show add category dialog
                AddCategoryDialog dialog = new AddCategoryDialog();
                dialog.setVisible(true);
                if (dialog.getOkButtonPressedCondition()) {
                    String newCategory = dialog.getCategoryInputText();
                    // An empty or already listed category is not added again, but the cell is
                    // still set below.
                    if (!newCategory.isEmpty() && !categoryList.contains(newCategory)) {
                        //add category to lists
                        categoryComboBoxModel.addElement(newCategory);
                        categoryList.add(newCategory);
                    }
                    //select created category
                    getMappingTableModel().setValueAt(newCategory, selectedRow, 3);
                    // Rebuilding the combo box re-sorts the list, including the category just
                    // appended.
                    refreshCategoryComboBox();
                }
            }
        }
    }


	/**
	 * Table cell renderer for displaying the model short name.
	 */
	private final class ShortNameRenderer
			extends JPanel
			implements TableCellRenderer {
		/**
		 * The version UID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The label used in the rendering.
		 */
		private final JLabel label = new JLabel();


		/**
		 * Creates a new instance.
		 */
		private ShortNameRenderer() {
			super(new BorderLayout());
			add(label, BorderLayout.CENTER);
		}

		/**
		 * Returns the component used for rendering the cell.
		 *
		 * @return the rendering component.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Only the short name column uses String.class, so other columns return the panel
			// unchanged.
			if (column == 1) {
				setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				Color color = Color.BLACK;
				String shortName = (String) value;
				// Duplicate short names are drawn in red.
				if (isDuplicateShortName(shortName)) {
					color = Color.RED;
				}
				label.setForeground(color);
				label.setText(shortName);
			}
			return this;
		}
	}

	/**
	 * Table model for the mapping table.
	 */
	private final class MappingTableModel
			extends DefaultTableModel {
		/**
		 * The version UID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new instance.
		 */
		private MappingTableModel() {
			ResourceBundle rb = ProductModelHandlingPlugin.getInstance().getResources();
			// Column order is model (0), short name (1), domain (2) and category (3). All
			// index-based access in this file relies on it.
			setColumnIdentifiers(
					new String[] {
							rb.getString(
									"ModelDomainAndCategoryDialog.TableModel.ModelColumn.NAME"),
							rb.getString(
									"ModelDomainAndCategoryDialog.TableModel.ShortNameColumn.NAME"),
							rb.getString(
									"ModelDomainAndCategoryDialog.TableModel.DomainColumn.NAME"),
							rb.getString("ModelDomainAndCategoryDialog.TableModel.CategoryColumn.NAME")});

		}

		/**
		 * Clears all rows from the table.
		 */
		private void clearRows() {
			// Rows are removed directly from dataVector, so the table has to be told the whole
			// content changed.
			dataVector.clear();
			fireTableStructureChanged();
		}

		/**
		 * Applies user changes to the models.
		 */
		private void applyChanges() {
			boolean modified = false;
			for (int i = 0; i < getRowCount(); i++) {
				SModel model = (SModel) getValueAt(i, 0);
				BuildingIndustryDomains domain = (BuildingIndustryDomains) getValueAt(i, 2);
				String shortName = (String) getValueAt(i, 1);
				String category = (String) getValueAt(i, 3);
				ResourceBundle resourceBundle = ProductModelHandlingPlugin.getInstance().getResources();
				//ModelHandlingPlugin is notified always when domain or shortName is different,
				//even if user made only invalid changes, for example share the same name with another model
				modified |= (domain != model.getDomain()) || (shortName == null
						|| !shortName.equals(model.getShortName())) || category != null;
				// Domain and short name are written back even when unchanged.
				model.setDomain(domain);
				model.setShortName(shortName);
				// Categories are only ever added to the model, never removed.
				if (category != null && !category.equals(resourceBundle.
						getString("ModelDomainAndCategoryDialog.NO-CATEGORY"))) {
					model.addCategories(category);
				}
				Application.getApplication().getFrame().repaint();
			}
			if (modified) {
				ProductModelHandlingPlugin.getInstance().setModelModified(true);
			}
		}

		/**
		 * Sets the given value to the given cell.
		 *
		 * @param object the new value.
		 * @param row    the row of the edited cell.
		 * @param column the column of the edited cell.
		 */
		@Override
		public void setValueAt(Object object, int row, int column) {
			// Edits to columns 1 to 3 spread to all selected rows. This also applies when
			// refreshRows, addModel or AddCategoryAction call this method.
			super.setValueAt(object, row, column);
			if ((column == 1) || (column == 2) || (column == 3)) {
				//set value also to all selected rows
				for (int selectedRow : getMappingTable().getSelectedRows()) {
					if (selectedRow != row) {
						super.setValueAt(object, selectedRow, column);
					}
				}
			}
			getMappingTable().repaint();
		}


		/**
		 * Adds the given model to the table.
		 *
		 * @param sm the sub model to add.
		 */
		private void addModel(SModel sm) {
			// Before a second row is added, an empty short name in the single existing row is
			// filled from its model.
			if (getRowCount() == 1 && getValueAt(0, 1).toString().length() == 0) {
				//if we have only one model in table then set that models short name to short name
				//column by default
				setValueAt(((Model) getValueAt(0, 0)).getShortName(), 0, 1);
			}
			// Only three values are supplied. DefaultTableModel pads the row to the column count,
			// so the category starts as null, and applyChanges skips null categories.
			Vector<Object> row = new Vector<>(getColumnCount());
			row.add(sm);
			BuildingIndustryDomains domainName = sm.getDomain();
			row.add(sm.getShortName());
			row.add(domainName);
			addRow(row);
		}

		/**
		 * Returns the class of value in the given column index.
		 *
		 * @param columnIndex the index of the column.
		 * @return the class of the values in the column .
		 */
		@Override
		public Class <?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case 0:
					return SModel.class;
				case 1:
					return String.class;
				case 2:
					return BuildingIndustryDomains.class;
				case 3:
					return ModelView.class;
				default:
					return super.getColumnClass(columnIndex);
			}
		}

		/**
		 * Returns <code>true</code> if and only if the cell is editable.
		 *
		 * @param row    the row index of the edited cell.
		 * @param column the column index of the edited cell.
		 * @return <code>true</code> if and only if the cell is editable.
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			// The model column is read-only. Short name, domain and category can be edited.
			return column != 0;
		}

		/**
		 * Removes all deleted rows.
		 */
		private void removeDeletedRows() {
			// Iterating from the end keeps the indices of rows not yet visited valid after
			// removeRow.
			for (int i = getRowCount() - 1; i >= 0; i--) {
				Model model = (Model) getValueAt(i, 0);
				if (model.isDeleted()) {
					removeRow(i);
				}
			}
		}

		/**
		 * Refresh models' rows and their short names and domains.
		 */
		private void refreshRows() {
			// Reloads short name and domain from each model but leaves the category column as it
			// is.
			for (int i = 0; i < getRowCount(); i++) {
				SModel model = (SModel) getValueAt(i, 0);
				BuildingIndustryDomains domain = model.getDomain();
				setValueAt(model.getShortName(), i, 1);
				setValueAt(domain, i, 2);
			}
		}
	}

	/**
	 * A simple listener linking the dialog to changing plug-ins.
	 */
	private static class DialogPluginListener
			implements PlugInStateChangedListener {
		/**
		 * The dialog to pass the events to.
		 */
		private ModelDomainAndCategoryDialog dialog;

		/**
		 * Creates a new listener.
		 */
		private DialogPluginListener() {
			super();
		}

		/**
		 * Passes the plugin events to the dialog.
		 *
		 * @param event the plugin state change event.
		 */
		@Override
		public void plugInChanged(PluginStateChangedEvent event) {
			// Import events are handled only while modal popup dialogs are allowed. Model-handling
			// events are still processed otherwise.
			if (Application.getApplication().showModalPopupDialogs() && event instanceof CadPluginStateChangedEvent) {
				CadPluginStateChangedEvent cadEvent = (CadPluginStateChangedEvent) event;
				CadPluginStateEventTypes type = cadEvent.getType();
				if (type == CadPluginStateEventTypes.IMPORT_STARTED) {
					if (dialog == null) {
						dialog = new ModelDomainAndCategoryDialog();
					}
					//disable the OK button until the import is finished
					dialog.getOkButton().setEnabled(false);
				}
				else if (type == CadPluginStateEventTypes.SUB_IMPORT_ENDED) {
					if (dialog == null) {
						dialog = new ModelDomainAndCategoryDialog();
					}
					// The dialog is positioned and shown on the first sub-import only. Existing
					// rows are reloaded from their models before it appears.
					if (!dialog.isVisible()) {
						Ui.setLocationRelativeToComponent(dialog,
								Application.getApplication().getFrame(), 0.1, 0.1, false);
						dialog.getMappingTableModel().refreshRows();
						dialog.setVisible(true);
					}
					// The event's first parameter is the SModel just imported.
					dialog.getMappingTableModel().addModel((SModel) cadEvent.getParams()[0]);
				}
				else if (type == CadPluginStateEventTypes.IMPORT_ENDED) {
					if (dialog != null) {
						//enable the dismissing of the dialog
						dialog.getOkButton().setEnabled(true);
					}
				}
			}
			else if (event instanceof ModelHandlingPluginStateChangedEvent) {
				// Only events from the product model handling plugin prune rows whose models were
				// deleted.
				if (event.getPlugin() == ProductModelHandlingPlugin.getInstance() && dialog != null) {
					dialog.getMappingTableModel().removeDeletedRows();
				}
			}
			// Runs after every event. cancelPressed also clears dialog, so an emptied table both
			// closes and releases the dialog.
			if (dialog != null && dialog.getMappingTableModel().getRowCount() == 0) {
				//the list of models is empty -> close the dialog
				dialog.cancelPressed();
			}
		}
	}
}
