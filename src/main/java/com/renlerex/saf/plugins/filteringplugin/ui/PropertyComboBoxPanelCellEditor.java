/*
 * Table cell editor for property columns, where subclasses supply the entity class of each cell.
 * At each edit start it refills the combo model with that class's properties, keeps any
 * property-set references already in the list, selects the cell value, and primes the chooser
 * dialog with the class and a preselection.
 */
package com.renlerex.saf.plugins.filteringplugin.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

@ExtensionInterface
public abstract class PropertyComboBoxPanelCellEditor
	extends ComboBoxPanelCellEditor
{
	private static final long serialVersionUID = 1L;

	/**
	 * Set at each edit start and read by stopCellEditing, so editing must start before it can be
	 * stopped.
	 */
	private transient JTable table;

	public PropertyComboBoxPanelCellEditor()
	{
		super(new PropertyComboBoxPanel());
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
	        int row, int column)
	{
		this.table = table;
		JComboBox comboBox = (JComboBox) getComponent();

		Class entityClass = getEntityClass(table, row, column);

		PropertyReference[] props = FilteringPlugin.getInstance().getPropertiesForClass(entityClass);
		// Keep existing property Set references
		ArrayList<PropertySetPropertyReference> propSet =
			new ArrayList<PropertySetPropertyReference>();

		DefaultComboBoxModel model = (DefaultComboBoxModel) comboBox.getModel();
		// Walks backwards, so the kept property-set items are re-added in reverse: a list A, P1,
		// B, P2 yields P2, P1 after the class properties.
		for (int i = model.getSize() - 1; i >= 0; i--)
		{
		    if (model.getElementAt(i) instanceof PropertySetPropertyReference)
		    {
		        propSet.add((PropertySetPropertyReference) model.getElementAt(i));
		    }
		}
		model.removeAllElements();
		for (PropertyReference reference : props)
		{
			model.addElement(reference);
		}
		for (PropertySetPropertyReference reference : propSet)
		{
		    model.addElement(reference);
		}
		model.setSelectedItem(value);

		PropertyReference preSelect = null;
		// A bare IdentificationType value is wrapped into a reference; any other value that is not
		// a reference leaves preSelect null.
		if (value instanceof IdentificationType)
		{
			preSelect = new IdentificationPropertyReference((IdentificationType) value);
		}
        else if (value instanceof PropertyReference)
        {
            preSelect = (PropertyReference) value;
        }

		((PropertyComboBoxPanel) getComboBoxPanel()).setEntityClass(entityClass, preSelect);

		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	protected abstract Class<? extends Entity> getEntityClass(JTable table, int row, int column);

	@Override
	public boolean stopCellEditing()
	{
		boolean result = super.stopCellEditing();
		// Repaints the table stored at the last edit start.
		table.repaint();
		return result;
	}
}
