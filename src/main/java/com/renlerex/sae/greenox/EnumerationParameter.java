package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Parameter of an enumeration value.
 */
@ExtensionInterface
public class EnumerationParameter
    extends ConstraintParameter
{
    /**
     * Instances are serialized, so this value has to stay fixed for stored parameters to load.
     */
    private static final long serialVersionUID = -7544124614703199524L;

    private boolean multiSelection = false;
    /**
     * Used only in multi-selection mode; it is serialized, so a multi-selection state comes back
     * through it on load.
     */
    private int[] selectedIndices = null;
    /**
     * Transient like the models; readObject rebuilds the renderer together with the model for the
     * current mode.
     */
    protected transient Object renderer = null;

    /** Used as combo box's model if multi-selection is not enabled. */
    protected transient DefaultComboBoxModel comboModel = null;

    /** Used as table model if multi-selection is enabled. */
    protected transient DefaultTableModel tableModel = null;

    /** Used as the renderer's 'owner' to generate proper values for the user. */
    private static final JList placeholderList = new JList();

    /**
     * Constructor for EnumerationParameter.
     *
     * @param that Constraint that owns the parameter
     * @param name Name of the parameter
     * @param values Array of enumerations
     * @param multiselect True, if multiselection is to be used
     */
    public EnumerationParameter(Constraint that, String name, Object[] values, boolean multiselect)
    {
        super(that, name);
        this.multiSelection = multiselect;

        // Store values
        Vector enumData = new Vector(values.length);
        // values must be non-null; their order becomes the index order used by selections and the
        // default index.
        Collections.addAll(enumData, values);
        // Both models are still null here, so setValue only stores the vector; the models are then
        // built from it.
        setValue(enumData);

        // Create models for GUI components
        if (multiselect) {
            // Has to follow setValue, because the table rows are read from getValue().
            switchToTableModel();
            
            // Select the default value, if any; else the first value, as the combo model does.
            Object defaultValue = getDefaultValue();
            Vector<Object> defaultValues = new Vector<>();
            if (defaultValue != null) {
                defaultValues.add(defaultValue);
            }
            updateSelectedIndices(defaultValues);
        } else {
            comboModel = new DefaultComboBoxModel(enumData);
            
            // Set default selection, if any.
            Object defaultValue = getDefaultValue();
            // Has to follow the creation of comboModel, which getDefaultValue reads; without a
            // default, the combo model's own initial selection stays.
            if (defaultValue != null) {
                comboModel.setSelectedItem(defaultValue);
            }
        }
    }

    /**
     * Constructor for single-selection EnumerationParameter.
     *
     * @param that Constraint that owns the parameter
     * @param name Name of the parameter
     * @param values Array of enumerations
     */
    public EnumerationParameter(Constraint that, String name, Object[] values)
    {
        this(that, name, values, false);
    }

    /**
     * Constructor for EnumerationParameter.
     *
     * @param name Parameter name
     * @param description Parameter description
     * @param help Parameter help text
     * @param enumerationValues Enumeration values of the parameter
     * @param multiselect True, if multiselection is to be used
     */
    public EnumerationParameter(
        String name,
        LocalizedString description,
        LocalizedString help,
        Vector enumerationValues,
        boolean multiselect)
    {
        // Unlike the other main constructor, this one does not apply the default value.
        super(name, description, help, enumerationValues);
        multiSelection = multiselect;

        if (multiselect) {
            switchToTableModel();
            updateSelectedIndices(null);
        } else {
            comboModel = new DefaultComboBoxModel(enumerationValues);
        }
    }
    
    /**
     * Constructor for a single-selection parameter.
     *
     * @param name Parameter name
     * @param description Parameter description
     * @param help Parameter help text
     * @param enumerationValues Enumeration values of the parameter
     */
    public EnumerationParameter(
        String name,
        LocalizedString description,
        LocalizedString help,
        Vector enumerationValues)
    {
        this(name, description, help, enumerationValues, false);
    }

    /**
     * Set look and feel for enumeration.
     *
     * @param look Look and feel
     */
    public void setRenderer(Object look)
    {
        // A null renderer is ignored and the previous one kept.
        if (look != null) {
            renderer = look;
            // The panel only gets the renderer once it exists; getSettingParameterPanel pushes the
            // current renderer on every call anyway.
            if (settingPanel != null) {
                ((EnumerationParameterSettingPanel) getSettingParameterPanel()).setRenderer(look);
            }
        }
    }

    /**
     * Returns the renderer.
     *
     * @return Renderer used for combos
     */
    public Object getRenderer()
    {
        return renderer;
    }

    /** {@inheritDoc} */
    @Override
    public String getValueAsString()
    {
        StringBuffer value = new StringBuffer();

        // Use renderer to set the actual value
        EnumerationParameterSettingPanel p =
            (EnumerationParameterSettingPanel) getSettingParameterPanel();
        // Creates the settings panel if none exists yet.
        Object r = p.getRenderer();

        if (isMultiSelectEnabled()) {
            // In multi-selection mode text is produced only for a table cell renderer; any other
            // renderer yields an empty string.
            if (r instanceof TableCellRenderer) {
                TableCellRenderer tcr = (TableCellRenderer) r;
                
                try {
                    // Use the same renderer that is used in the settings panel.
                    int[] selectedIndices = getSelectedIndices();
                    for (int i = 0; i < selectedIndices.length; i++) {
                        int index = selectedIndices[i];
                        // The value index doubles as the table row, so the rendered text matches
                        // the row shown in the panel.
                        Component c =
                            tcr.getTableCellRendererComponent(p.enumerationTable,
                                                              tableModel.getValueAt(index, 0),
                                                              false, false, index, 0);
                        
                        appendComponentText(c, value);
                        // Items are comma-separated with no spaces, e.g. "A,B,C".
                        if (i != selectedIndices.length - 1) {
                            value.append(','); // add comma between selected items
                        }
                    }
                } catch (Exception exception) {
                    // Do nothing, just continue
                }

                // Also reached when the rendered component is neither a text component nor a
                // label.
                if (value.length() == 0) {
                    // Something went wrong, just use the plain values.
                    Vector selectedValues = getSelectedItems();
                    for (int i = 0; i < selectedValues.size(); i++) {
                        Object sValue = selectedValues.get(i);
                        value.append(sValue.toString());
                        if (i != selectedValues.size() - 1) {
                            value.append(','); // add comma between selected items
                        }
                    }
                }
            }
        } else {
            // In single-selection mode the plain toString() fallback applies whatever the renderer
            // type.
            Object object = getEnumValue().getSelectedItem();

            try {
                if (r instanceof ListCellRenderer) {
                    // Use the same renderer that is used in the settings panel.
                    ListCellRenderer lr = (ListCellRenderer) r;
                    int index = getEnumValue().getIndexOf(object);
                    // The shared placeholder list stands in as the owning list, because the
                    // renderer needs one to produce its component.
                    Component c = lr.getListCellRendererComponent(placeholderList, object, index, 
                                                                  false, false);
                    appendComponentText(c, value);
                }
            } catch (Exception exception) {
                // Do nothing, just continue
            }
            
            if ((value.length() == 0) && (object != null)) {
                // Something went wrong, just use the plain value.
                value.append(object.toString());
            }
        }

        return value.toString();
    }

    /** 
     * Appends component's text value to the string buffer if possible.
     * 
     * @param component Component.
     * @param value String buffer.
     */
    private static void appendComponentText(Component component, StringBuffer value)
    {
        // Other component types append nothing, which leaves the buffer empty and triggers the
        // plain-value fallback.
        if (component instanceof JTextComponent) {
            value.append(((JTextComponent) component).getText());
        } else if (component instanceof JLabel) {
            value.append(((JLabel) component).getText());
        }
    }

    /**
     * Returns the parameter settings panel.
     *
     * @return Parameter's settings panel.
     */
    @Override
    public ConstraintParameterSettingPanel<EnumerationParameter> getSettingParameterPanel()
    {
        if (settingPanel == null) {
            settingPanel = new EnumerationParameterSettingPanel(this);
        }
        // Update renderer
        ((EnumerationParameterSettingPanel) settingPanel).setRenderer(renderer);

        return settingPanel;
    }

    /**
     * Sets the parameter settings panel.
     *
     * @param settingPanel Setting panel to be used
     */
    public void setSettingParameterPanel(EnumerationParameterSettingPanel settingPanel)
    {
        this.settingPanel = settingPanel;
    }

    /** {@inheritDoc} */
    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.ENUMERATION;
    }

    /**
     * Returns the selected indices of a multi-selection parameter.
     *
     * @return Selected indices.
     */
    int[] getSelectedIndices()
    {
        return selectedIndices;
    }

    /**
     * Sets the selected indices of a multi-selection parameter. An empty array selects the first index.
     *
     * @param indices Multiselected indices
     */
    void setSelectedIndices(int[] indices)
    {
        // An empty array becomes {0}, so at least the first value stays selected. The given array
        // is kept as is, not copied.
        selectedIndices = (indices.length == 0 ? new int[] { 0 } : indices);
    }

    /**
     * Sets the selected input array of values.
     *
     * @param values Multiselected values
     */
    public void setSelectedItems(Vector<?> values)
    {
        // Make sure that parameter currently allows multiselection.
        if (isMultiSelectEnabled() == true) {
            ArrayList<Integer> indices = new ArrayList<Integer>(values.size());
            // Note: Parameter's value always has all possible values.
            Vector availableValues = getTableValues();
            for (int i = 0; i < values.size(); i++) {
                // Matching uses equals(); values not in the table are dropped, and duplicates give
                // duplicate indices.
                int index = availableValues.indexOf(values.get(i));
                if (index != -1) {
                    indices.add(index);
                }
            }

            // Store selected indices
            int[] selectedIndices = new int[indices.size()];
            for (int i = 0; i < selectedIndices.length; i++) {
                selectedIndices[i] = indices.get(i).intValue();
            }
            // If nothing matched, this ends up selecting index 0.
            setSelectedIndices(selectedIndices);

            // Force parameter panel to update itself.
            ((EnumerationParameterSettingPanel) getSettingParameterPanel()).updateSelection(this.selectedIndices);
        } else if (!values.isEmpty()) {
            // If multiselect is not enabled, only use the first item..
            setSelectedItem(values.get(0));
        }
    }

    /**
     * Returns the selected input array of values.
     *
     * @return Multiselected values
     */
    public Vector<Object> getSelectedItems()
    {
        Vector<Object> selectedValues = new Vector<>();

        // Requires selectedIndices to be set, and each index to be below the table's row count.
        if (isMultiSelectEnabled()) {
            Vector tableValues = getTableValues();
            for (int index : selectedIndices) {
                selectedValues.add(tableValues.get(index));
            }
        } else {
            // May hold null when the combo model has no selection.
            selectedValues.add(getSelectedValue());
        }

        return selectedValues;
    }

    /**
     * Returns current values in the table.
     *
     * @return Values in the table.
     */
    private Vector<Object> getTableValues()
    {
        // Only column 0 is read; the table model must exist, so this is valid in multi-selection
        // mode only.
        Vector<Object> values = new Vector<>(tableModel.getRowCount());
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            values.addElement(tableModel.getValueAt(i, 0));
        }

        return values;
    }

    /**
     * Sets the selected value.
     * WARNING: This method should not be used if multi-select is enabled!
     * 
     * @param obj Object to be set
     */
    public void setSelectedItem(Object obj)
    {
        getEnumValue().setSelectedItem(obj);
    }

    /**
     * Returns the selected value.
     * WARNING: This method should not be used if multi-select is enabled!
     *
     * @return Selected value.
     */
    Object getSelectedValue()
    {
        return getEnumValue().getSelectedItem();
    }

    /**
     * Returns comboBoxModel of parameter.
     * 
     * @return JComboBox's model
     */
    public DefaultComboBoxModel getEnumValue()
    {
        return comboModel;
    }

    /**
     * Returns table model of parameter.
     * 
     * @return JTable's model
     */
    public DefaultTableModel getEnumValues()
    {
        return tableModel;
    }

    /**
     * Returns true, if parameter type is multiselect. If not, returns false.
     *
     * @return True, if parameter type is multiselect
     */
    public boolean isMultiSelectEnabled()
    {
        return multiSelection;
    }

    /**
     * Sets multiselection on/off.
     *
     * @param enable True, if multiselection is to be enabled
     */
    public void setMultiselectEnabled(boolean enable)
    {
        // The selection is read from the old model first, because the switch below replaces that
        // model.
        if (enable) {
            // Get selected items to be able to move them to the new model.
            Vector<Object> selectedValues = new Vector<>();
            if (isMultiSelectEnabled()) {
                // Was already in multiselection parameter type, get selected values
                selectedValues = getSelectedItems();
            } else if (comboModel != null) {
                // Was not in multiselection parameter type earlier, get values from 
                // combobox model
                Object selectedValue = comboModel.getSelectedItem();
                if (selectedValue != null) {
                    selectedValues.add(selectedValue);
                }
            }

            switchToTableModel();
            // Values missing from the list are skipped; if none remain, index 0 is selected.
            updateSelectedIndices(selectedValues);
        } else {
            // Changing to drop-down -type parameter, get first selected 
            // value.
            Object selectedValue = null;
            // multiSelection still reflects the old mode here; it is changed only at the end.
            if (isMultiSelectEnabled()) {
                // Was in multiselection parameter type, get selected values
                Vector<?> selectedValues = getSelectedItems();
                if (!selectedValues.isEmpty()) {
                    selectedValue = selectedValues.get(0);
                }
            } else {
                // Was already in single selection parameter type, get selected value
                selectedValue = getSelectedValue();
            }
            
            // Move selected value to the new model
            switchToComboModel();
            // A null selection leaves the new combo box with nothing selected.
            setSelectedItem(selectedValue);
        }

        // Set last, because both branches above test the previous mode.
        multiSelection = enable;
    }

    /**
     * Switches model used for JTable.
     */
    private void switchToTableModel()
    {
        // Create a table model to be used by JTable 
        Vector enumValues = (Vector) getValue();
        // One single-column row per value, e.g. [A, B] becomes {{A}, {B}}.
        Object[][] values = new Object[enumValues.size()][1];
        for (int i = 0; i < enumValues.size(); i++) {
            values[i][0] = enumValues.get(i);
        }

        tableModel = new EnumerationTableModel(values);
        // Any renderer set earlier is replaced. selectedIndices is kept and still refers to the
        // old positions.
        setRenderer(new DefaultTableCellRenderer());

        // Clean single-selection model
        comboModel = null;
    }

    /**
     * Switches model used for JComboBox.
     */
    private void switchToComboModel()
    {
        comboModel = new DefaultComboBoxModel((Vector) getValue());
        setRenderer(new DefaultListCellRenderer());
        
        // Clean multiple-selection model
        tableModel = null;
        // Cleared, so stale multi-selection indices cannot outlive the mode switch.
        selectedIndices = null;
    }


    /** {@inheritDoc} */
    @Override
    public Object cloneValue()
    {
        // The values are copied into the ClonedValue; the selection is a freshly built vector, and
        // the renderer is shared by reference.
        Vector selected = getSelectedItems();
        return new ClonedValue((Vector) getValue(), selected, renderer);
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(Object obj)
    {
        // Remove listeners from the models while they are being changed.
        // Listeners added outside javax.swing are removed to avoid duplicates;
        // Java listeners (from package javax.swing.*) must not be removed.
        EventListener[] tmpListeners = null;

        // Non-Swing listeners are detached during the rebuild and re-attached at the end, so they
        // miss every event the rebuild fires.
        if (isMultiSelectEnabled() && (tableModel != null)) {
            tmpListeners = tableModel.getTableModelListeners();
            for (int i = 0; i < tmpListeners.length; i++) {
                if (!tmpListeners[i].getClass().getPackage().getName().contains("javax.swing")) {
                    tableModel.removeTableModelListener((TableModelListener) tmpListeners[i]);
                }
            }
        } else if (comboModel != null) {
            tmpListeners = comboModel.getListDataListeners();
            for (int i = 0; i < tmpListeners.length; i++) {
                if (!tmpListeners[i].getClass().getPackage().getName().contains("javax.swing")) {
                    comboModel.removeListDataListener((ListDataListener) tmpListeners[i]);
                }
            }
        }

        // If received value is clone, copy values to model
        if (obj instanceof ClonedValue) {
            ClonedValue clonedObj = (ClonedValue) obj;
            Vector newList = clonedObj.values;
            Vector newSelected = (Vector) clonedObj.selected;

            // Clearing the data vector directly fires no event; each addRow below does.
            if (isMultiSelectEnabled() && (tableModel != null)) {
                // Clear table
                tableModel.getDataVector().clear();
                for (Object value : newList) {
                    Vector<Object> rowValue = new Vector<>(1);
                    rowValue.add(value);
                    tableModel.addRow(rowValue);
                }
                // Set selected items after all items have been added to the table.
                setSelectedItems(newSelected);
            } else if (comboModel != null) {
                // Clear the combo box.
                comboModel.removeAllElements();
                for (Object value : newList) {
                    comboModel.addElement(value);
                }

                // Set selected item after all the list items have been added.
                if (!newSelected.isEmpty()) {
                    // In single-selection mode only the first cloned selection is applied.
                    comboModel.setSelectedItem(newSelected.get(0));
                }
            }
            // The stored value is the copy made by ClonedValue, not the caller's vector.
            super.setValue(clonedObj.values);
            // A null cloned renderer leaves the current renderer in place.
            setRenderer(clonedObj.renderer);

        } else if (obj instanceof Vector) {
            // Copy values to model
            Vector newList = (Vector) obj;

            // The selection is kept by value: items selected before the rebuild stay selected if
            // they are still present in the new rows.
            if (isMultiSelectEnabled() && (tableModel != null)) {
                Vector<Object> oldSelected = getSelectedItems();
                // Clear the JTable.
                tableModel.getDataVector().clear();
                for (Object value : newList) {
                    Vector<Object> newRowValue = new Vector<>();
                    newRowValue.add(value);
                    tableModel.addRow(newRowValue);
                }
                
                // Set selected items after all items have been added to the table.
                setSelectedItems(oldSelected);
            } else if (comboModel != null) {
                // Store old selected value and clear the combo box.
                Object selectedValue = comboModel.getSelectedItem();
                boolean found = false;
                comboModel.removeAllElements();

                for (int i = 0; i < newList.size(); i++) {
                    Object listValue = newList.get(i);
                    // Matches by identity or equals(), so a null selection is found when the list
                    // contains null.
                    found |= ((listValue == selectedValue) || ((listValue != null) &&
                                         listValue.equals(selectedValue)));
                    comboModel.addElement(listValue);
                }

                // The old selection survives only if it is still present; an empty list leaves the
                // selection as it was after clearing.
                if (found) {
                    comboModel.setSelectedItem(selectedValue);
                } else if (!newList.isEmpty()) {
                    // Previously selected value didn't exist on the new list, use the first value.
                    comboModel.setSelectedItem(newList.get(0));
                }
            }
            // Here the caller's vector itself is stored.
            super.setValue(obj);
        } else {
            // Values that are not vectors are stored without touching either model.
            super.setValue(obj);
        }

        // Add listener again
        if (isMultiSelectEnabled() && (tableModel != null)) {
            // Uses the same conditions as the removal above, so tmpListeners is non-null whenever
            // these loops run.
            for (int i = 0; i < tmpListeners.length; i++) {
                if (!tmpListeners[i].getClass().getPackage().getName().contains("javax.swing")) {
                    tableModel.addTableModelListener((TableModelListener) tmpListeners[i]);
                }
            }
        } else if (comboModel != null) {
            for (int i = 0; i < tmpListeners.length; i++) {
                if (!tmpListeners[i].getClass().getPackage().getName().contains("javax.swing")) {
                    comboModel.addListDataListener((ListDataListener) tmpListeners[i]);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Object getDefaultValue()
    {
        Object defaultValue = null;
        
        // Try to recover the default value.
        String defaultValueStr = getDefaultValueString();
        if (defaultValueStr != null) {
            // The default string must be a decimal index; anything else throws
            // NumberFormatException here, outside the try blocks.
            int defaultValueIndex =  Integer.parseInt(defaultValueStr);

            // Only one model is normally non-null. An out-of-range index gives null; e.g. "2" with
            // three values gives the third value.
            if (comboModel != null) {
                // Get a combo box value
                try {
                    if ((defaultValueIndex >= 0) &&
                        (defaultValueIndex < comboModel.getSize())) {
                        defaultValue = comboModel.getElementAt(defaultValueIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (tableModel != null) {
                // Get table model value
                try {
                    if ((defaultValueIndex >= 0) && 
                        (defaultValueIndex < tableModel.getRowCount())) {
                        defaultValue = tableModel.getValueAt(defaultValueIndex, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return defaultValue;
    }

    /** 
     * Custom deserialization method.
     * 
     * @param in Object input stream.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        // Transient models and the renderer are null at this point and must be rebuilt from the
        // restored value.
        in.defaultReadObject();

        if (this.isMultiSelectEnabled()) {
            // Switch to JTable model.
            switchToTableModel();
        } else {
            // Switch to combobox model.
            renderer = new DefaultListCellRenderer();
            setRenderer(renderer);
            comboModel = new DefaultComboBoxModel((Vector) getValue());

            // Must be read after defaultReadObject, because writeObject writes this object after
            // the default fields.
            getEnumValue().setSelectedItem(in.readObject());
        }
    }

    /** 
     * Custom serialization method.
     * 
     * @param out Object output stream.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.defaultWriteObject();

        Object selectedValue = null;
        // In multi-selection mode the first selected value is written, but readObject reads it
        // back only in single-selection mode.
        if (isMultiSelectEnabled()) {
            // JTable model; store the first selected value.
            Vector<Object> selectedValues = getSelectedItems();
            if (!selectedValues.isEmpty()) {
                selectedValue = selectedValues.get(0);
            }
        } else if (getEnumValue() != null) {
            // ComboBox model.
            selectedValue = getEnumValue().getSelectedItem();
        }
        
        // Always exactly one extra object after the default fields, null when nothing is selected.
        out.writeObject(selectedValue);
    }

    /**
     * Updates selected indices based on given values.
     * 
     * @param values Selected values.
     */
    private void updateSelectedIndices(Vector<Object> values)
    {
        // Create a vector containing indices based on given values.
        if ((values != null) && !values.isEmpty()) {
            // Note: already existing values!
            Vector availableValues = (Vector) getValue();

            // Looked up in the stored value, not in the table rows; e.g. values [C, X] against [A,
            // B, C] give {2}.
            List<Integer> indices = new ArrayList<>(values.size());
            for (Object value : values) {
                int index = availableValues.indexOf(value);
                if (index != -1) {
                    indices.add(index);
                }
            }
            
            // Create selected indices array based on previous selections.
            int i = 0;
            selectedIndices = new int[indices.size()];
            for (Integer index : indices) {
                selectedIndices[i++] = index.intValue();
            }
        }

        // Make sure that at least one value is selected.
        if ((selectedIndices == null) || (selectedIndices.length == 0)) {
            // Null or empty values keep the existing indices, and only fall back to {0} if there
            // are none.
            selectedIndices = new int[] { 0 };
        }
    }

    /**
     * An internal class to store parameter's possible values, selection and renderer. Read-only.
     */
    private static final class ClonedValue
    {
        private final Vector<?> values;
        private final Collection<Object> selected;
        private final Object renderer;

        /** 
         * Constructor for ClonedValue.
         * 
         * @param vector Vector to be cloned.
         * @param selected Selected items.
         * @param renderer Renderer used.
         */
        private ClonedValue(Vector<?> vector, Collection<Object> selected, Object renderer)
        {
            // The values are copied; the selection and renderer are held by reference.
            this.values = new Vector<>(vector);
            this.selected = selected;
            this.renderer = renderer;
        }
    }
    
    /**
     * An internal class to store multi-selection enumeration values in a table model.
     */
    private final class EnumerationTableModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;

        /** 
         * Constructor for EnumerationTableModel.
         * 
         * @param values Enumeration values.
         */
        private EnumerationTableModel(Object[][] values)
        {
            // One column with an empty header, matching the single-column rows built in
            // switchToTableModel.
            super(values, new String[] { "" });
        }

        /** {@inheritDoc} */
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Disable cell editing
            return false;
        }
    }
}
