/*
 * Shows a checklist dialog of category names, one row per entry of a map from name to checked
 * state that the caller supplies, and lets the user check all, uncheck all or add a category. A
 * table model listener writes every checkbox change back into that same map, so the map stays in
 * step with the table while the dialog is open. Adding a new name puts it into the map and
 * rebuilds all rows from it. Pressing OK sorts the non-blank row names into a selected list and an
 * unselected list, hides the dialog and sets a flag that callers read through the getters.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

@ExtensionInterface
public final class CategorySelectionDialog
	extends OkCancelDialog
{
	/**
	 * The Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only by okPressed and never reset, so it stays false unless OK was pressed in this
	 * dialog instance.
	 */
	private boolean isOkPressed = false;
	
	/**
	 * Holds the caller's map itself, not a copy: checkbox edits and added categories are written
	 * straight into it, and its iteration order sets the row order.
	 */
	private Map<String, Boolean> stringToBooleanTreeMap;
	/**
	 * Both lists are filled only by okPressed, which appends to them; each row with a non-blank
	 * name goes into exactly one of them.
	 */
	private List<String> unselectedCategories = new ArrayList<String>();
	private List<String> selectedCategories = new ArrayList<String>();	

	/**
	 * Returns the live list, which stays empty until OK has been pressed.
	 */
	public List<String> getSelectedCategories() {
		return selectedCategories;
	}
	
	public List<String> getUnselectedCategories(){
		return unselectedCategories;
	}
	
	private Map<String, Boolean> getStringToBooleanTreeMap() {
		return stringToBooleanTreeMap;
	}
	
	private void setStringToBooleanTreeMap(Map<String, Boolean> stringToBooleanTreeMap) {
		this.stringToBooleanTreeMap = stringToBooleanTreeMap;
	}
	
	
	
	/**
	 * False means the two category lists hold nothing from this dialog.
	 */
	public boolean getOkButtonPressedCondition() {
		return isOkPressed;
	}
	
	/**
	 * Constructor.
	 */
	public CategorySelectionDialog(final Map<String, Boolean> stringToBooleanTreeMap)
	{
		super(SelectionPlugin.getInstance().getResources().getString("CategorySelectionTitle.NAME"));
		
		// getCustomComponent fills the table from this map, so the map has to be stored before the
		// dialog contents are built.
		setStringToBooleanTreeMap(stringToBooleanTreeMap);
		// Makes Enter in the dialog trigger the OK button.
		getRootPane().setDefaultButton(getOkButton());
		initialize();
		getOkButton().setEnabled(true);
		
		// Positions the dialog over the application's main frame.
		Ui.centerInContainer(this, Application.getApplication().getFrame());
	}
	
	/**
	 * Both are reassigned each time getCustomComponent runs; the actions, addCategory and
	 * okPressed all work on the most recently built table and model.
	 */
	private SafTable table;
	private DefaultTableModel model;
	
	/**
	 * @see com.renlerex.sae.ui.OkCancelDialog#getCustomComponent()
	 */
	@Override
	protected JComponent getCustomComponent()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 10));
		
		final JLabel helpLabel = new JLabel();
		
		helpLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		
		helpLabel.setText(SelectionPlugin.getInstance().getResources().getString(
			"CategorySelectionLabel.NAME"));
		// Column classes steer JTable's choice of renderer and editor: column 0 reports Boolean,
		// so it is shown and edited as a checkbox, while the name column and any other index
		// report String.
		model = new DefaultTableModel()
		{
			/**
			 * The Serial Version UID.
			 */
			private static final long serialVersionUID = 1L;
			
			public Class<?> getColumnClass(int columnIndex)
			{
				switch (columnIndex)
				{
				case (0):
					return Boolean.class;
				case (1):
					return String.class;
				default:
					return String.class;
				}
			}	
		};
		
		table = new SafTable(model);
		table.setModel(model);
		table.setTableHeader(null);
		// The columns must be added before the column model is read below, because JTable builds
		// its columns from the model and getColumn(0) fails on an empty column model.
		model.addColumn("Selection");
		model.addColumn("Categories");
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		TableColumn column;
		// JTable has no default renderer for String, so the name column falls back to this Object
		// renderer and gets its padding, while the Boolean column keeps JTable's checkbox
		// renderer.
		table.setDefaultRenderer(Object.class, new BoardTableCellRenderer());
		// The listener is attached before fillRows runs, so filling fires it too; it then writes
		// each row's existing value back into the map.
		table.getModel().addTableModelListener(new TableModelChangeListener());
		column = table.getColumnModel().getColumn(0);

	
		TableColumn column2;
		column2 = table.getColumnModel().getColumn(1);
		// The checkbox column is fixed at 30 pixels (equal minimum, maximum and preferred width)
		// and the name column needs at least 266, so with AUTO_RESIZE_LAST_COLUMN any spare width
		// goes to the names.
		column.setMaxWidth(30);
		column.setMinWidth(30);
		column.setPreferredWidth(30);
		column2.setPreferredWidth(266);
		column2.setMinWidth(266);
		

		

		// Ensure selection unit.
		table.setRowSelectionAllowed(true);
		table.setShowGrid(false);

		fillRows(getStringToBooleanTreeMap());
		final JScrollPane scrollPane = Ui.createScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(300, 200));
		
		// Row 0 holds the help label across both grid columns, row 1 the table and the button
		// column, and row 2 the panel from getButtonPanel.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(15, 5, 0, 0);
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		panel.add(helpLabel, gridBagConstraints);
		
		// Reusing one constraints object is fine because GridBagLayout stores a copy of the
		// constraints, insets included, on each add; the scroll pane's weights of 1.0 give it all
		// extra space.
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets.left = 15;
		panel.add(scrollPane, gridBagConstraints);
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets.left = 0;
		panel.add(getCheckAndAddButtonPanel(), gridBagConstraints);
		
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets.top = 20;
		
		panel.add(getButtonPanel(), gridBagConstraints);
		
		
		return panel;
	}
	
	
	/**
	 * Stacks the uncheck-all and check-all buttons at the top and the add button at the bottom,
	 * with an empty panel between them.
	 */
	protected JPanel getCheckAndAddButtonPanel() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridheight = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets.left = 10;
		gridBagConstraints.insets.bottom = 10;
		
		JButton uncheckAllCategoriesButton = new JButton(new UncheckAllCategoriesAction());
		buttonPanel.add(uncheckAllCategoriesButton, gridBagConstraints);
		
		JButton checkAllCategoriesButton = new JButton(new CheckAllCategoriesAction());
		gridBagConstraints.gridy = 1;
		buttonPanel.add(checkAllCategoriesButton, gridBagConstraints);
		
		// The empty filler is the only cell here with vertical weight, so it takes up all extra
		// height and pushes the add button to the bottom.
		gridBagConstraints.gridy = 2;
		gridBagConstraints.weighty = 1.0;
		JPanel padSpace = new JPanel();
		buttonPanel.add(padSpace, gridBagConstraints);
		
		gridBagConstraints.gridy = 3;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.insets.bottom = 0;
		final JButton addButton = new JButton(new AddCategoryAction());
		buttonPanel.add(addButton, gridBagConstraints);
		
		return buttonPanel;
	}
	
	/**
	 * CheckAllCategoriesAction
	 */
	private class CheckAllCategoriesAction
		extends
			AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		
		public CheckAllCategoriesAction()
		{
			super("CheckAllCategoriesAction", SelectionPlugin.getInstance().getResources(),
				1);
			setEnabled(true);
		}
		
		/**
		 * @see com.renlerex.saf.core.AbstractSafAction#performAction
		 *      (java.awt.event.ActionEvent)
		 */
		public void performAction(ActionEvent e)
		{
			// Each table.setValueAt fires a cell update for column 0, so the listener also marks
			// every category as checked in the map.
			for (int i = 0; i < table.getRowCount(); i++) {
				table.setValueAt(true, i, 0 );
			}
		}
	}
	
	/**
	 * UncheckAllCategoriesAction
	 */
	private class UncheckAllCategoriesAction
		extends
			AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		
		public UncheckAllCategoriesAction()
		{
			super("UncheckAllCategoriesAction", SelectionPlugin.getInstance().getResources(),
				1);
			setEnabled(true);
		}
		
		/**
		 * @see com.renlerex.saf.core.AbstractSafAction#performAction
		 *      (java.awt.event.ActionEvent)
		 */
		public void performAction(ActionEvent e)
		{
			// Works like check-all but with false, so every map entry ends up unchecked.
			for (int i = 0; i < table.getRowCount(); i++) {
				table.setValueAt(false, i, 0 );
			}
		}
	}
	
	/**
	 * AddCategoryAction
	 */
	private class AddCategoryAction
		extends
			AbstractSafAction
	{
		private static final long serialVersionUID = 1L;
		
		public AddCategoryAction()
		{
			super("AddCategoryAction", SelectionPlugin.getInstance().getResources(),
				1);
			setEnabled(true);
		}
		
		/**
		 * @see com.renlerex.saf.core.AbstractSafAction#performAction
		 *      (java.awt.event.ActionEvent)
		 */
		public void performAction(ActionEvent e)
		{
			// The add dialog is read after setVisible returns; its text is used only if OK was
			// pressed there and the text is not blank.
			final AddCategoryDialog addCategoryDialog = new AddCategoryDialog();
			addCategoryDialog.setVisible(true);
			if (addCategoryDialog.getOkButtonPressedCondition()) {
				final String categoryToAdd = addCategoryDialog.getCategoryInputText();
				// The blank test trims, but the untrimmed text is what gets passed on, so leading
				// or trailing spaces stay part of the category name.
				if (!categoryToAdd.trim().isEmpty()) {
					addCategory(categoryToAdd);
				}
			}
			
		}
	}
	
	private class TableModelChangeListener
		implements
			TableModelListener
	{
		@Override
		public void tableChanged(TableModelEvent e)
		{
			// Row inserts and deletes report column ALL_COLUMNS (-1), so only single-cell updates
			// of the checkbox column reach the map write below.
			final int row = e.getFirstRow();
			final int column = e.getColumn();
			
			if (column == 0) {
				final TableModel model = (TableModel)e.getSource();
				final Boolean columnData = (Boolean)model.getValueAt(row, column);
				// The name is read from column 1 of the same row, so column 1 must already hold it
				// when column 0 changes; fillRows sets the name first for this reason.
				final String selectedCategory = (String)model.getValueAt(row, 1);
				getStringToBooleanTreeMap().put(selectedCategory, columnData);
			}
		}
	}
	
	/**
	 * A new name is stored as checked and all rows are rebuilt from the map, so it appears in map
	 * order; for a name already present, only its row is checked here, and the listener copies
	 * that change into the map.
	 */
	private void addCategory(final String categoryToAdd) {
		Map<String, Boolean> tempMap = getStringToBooleanTreeMap();
		
		if (!tempMap.keySet().contains(categoryToAdd)) {
			tempMap.put(categoryToAdd, true);
			clearRows();
			fillRows(tempMap);
		}else {
			//kategoria on jo, ja se halutaan vain valita
			for (int i = 0; i < table.getRowCount(); i++) {
				// Matches rows by exact equality with the stored name.
				if (model.getValueAt(i, 1).equals(categoryToAdd)) {
					model.setValueAt(true, i, 0);
				}
			}
		}
	}
	
	private class BoardTableCellRenderer
		extends
			DefaultTableCellRenderer
	{
		/**
		 * The Serial Version UID.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * Adds only a 5-pixel empty border around what the default renderer produced; text and
		 * colours come from the superclass call.
		 */
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));			
			return this;
		}
	}
	
	private void clearRows()
	{
		// Removes rows from last to first so the indices still to be removed stay valid.
		for (int i = model.getRowCount() - 1; i >= 0; i--)
		{
			model.removeRow(i);
		}
	}
	
	/**
	 * Appends one row per map entry in iteration order and sets the name before the checkbox
	 * value, so the listener sees the name when column 0 changes.
	 */
	private void fillRows(Map<String, Boolean> map)
	{
		int i = 0;
		for (Map.Entry<String, Boolean> entry : map.entrySet()) {
			// An empty array is enough, because DefaultTableModel pads each inserted row to the
			// column count, so both cells exist for the setValueAt calls.
			model.addRow(new Object[0]);
			model.setValueAt(entry.getKey(), i, 1);
			model.setValueAt(entry.getValue(), i, 0);
			i++;		
		}
	}
	
	
	/**
	 * @see com.renlerex.sae.ui.OkCancelDialog#okPressed()
	 */
	@Override
	protected void okPressed()
	{
		 // Rows with a null or blank name are skipped; any other row goes to selectedCategories
		 // only when its cell equals Boolean.TRUE, and to unselectedCategories otherwise. Example:
		 // rows (true, "A"), (false, "B") and (true, " ") give selected [A] and unselected [B].
		 for (int i = 0; i < table.getRowCount(); i++){
			Object check = model.getValueAt(i, 0);
			String name = (String)model.getValueAt(i, 1);
			
			if (name == null || name.trim().isEmpty()) {
				continue;
			}
			if (check.equals((Object)Boolean.TRUE)) {
				//valittu
				selectedCategories.add(name);
			}else {
				//panematon
				unselectedCategories.add(name);
			}
		 }
		// The lists are already filled when the dialog is hidden, and the flag is set last.
		setVisible(false);
		isOkPressed = true;
	}
	
	/**
	 * @see com.renlerex.sae.ui.OkCancelDialog#getContentPanel()
	 */
	@Override
	protected JPanel getContentPanel()
	{
		// Builds a new panel on every call and replaces the table and model fields.
		return (JPanel)getCustomComponent();
	}

}
