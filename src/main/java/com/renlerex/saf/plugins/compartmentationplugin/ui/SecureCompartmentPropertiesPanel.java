/*
 * Edits the type text of a set of secure compartments through one editable combo box.
 * setProperties collects the string property of each compartment. init fills the box with their
 * trimmed values and selects the longest one. commit writes the chosen text back to every
 * collected property and then drops the collection. The box's list is seeded with three localized
 * type names and grows with property values and typed text, so calls are expected in the order
 * setProperties, init, commit.
 */
package com.renlerex.saf.plugins.compartmentationplugin.ui;

import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.construction.SSecureCompartment;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

@ExtensionInterface
public class SecureCompartmentPropertiesPanel
    extends PropertiesPanel
{
    private static final long serialVersionUID = 1L;

    private JComboBox typeComboBox = null;
    /**
     * Backing list of the combo box model, seeded with the three localized names; later values are
     * appended, skipping nulls and duplicates.
     */
    private final Vector<Object> comboBoxValues;
    private Collection typeProperties = null;

    public SecureCompartmentPropertiesPanel()
    {
        ResourceBundle resources = CompartmentationPlugin.getInstance().getResources();

        comboBoxValues = new Vector<Object>();
        comboBoxValues.add(resources.getString("SecureCompartmentPropertiesPanel.PUBLIC"));
        comboBoxValues.add(resources.getString("SecureCompartmentPropertiesPanel.RESTRICTED"));
        comboBoxValues.add(resources.getString("SecureCompartmentPropertiesPanel.SECURE"));

        // The label sits in column 0 with no horizontal weight; the same constraints are then
        // moved to column 1 with full weight and a 5-pixel left gap, so the combo box takes the
        // spare width.
        GridBagConstraints constraints =
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                0.0,
                1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0),
                0,
                0);
        add(new JLabel(resources.getString("SecureCompartmentPropertiesPanel.TYPE")), constraints);
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.insets.left = 5;

        add(getTypeComboBox(), constraints);
    }

    private JComboBox getTypeComboBox()
    {
        if (typeComboBox == null) {
            // The model wraps comboBoxValues itself, so this addItem appends straight to the list
            // the box shows, ignoring null and items already present by equals.
            typeComboBox = new JComboBox(new DefaultComboBoxModel(comboBoxValues)) {
                private static final long serialVersionUID = 1L;

                @Override
                public void addItem(Object x)
                {
                    if (x != null && !comboBoxValues.contains(x)) {
                        comboBoxValues.add(x);
                    }
                }
            };

            // Typed text becomes the selected item of the editable box; re-adding it on selection
            // keeps it in the list for later picks.
            typeComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e)
                {
                    // Add possible changed item to menu
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        Object item = typeComboBox.getSelectedItem();
                        typeComboBox.addItem(item);
                    }
                }
            });
            typeComboBox.setEditable(true);
        }
        return typeComboBox;
    }

    public void init()
    {
        // With no properties nothing is added. A null value counts as an empty string, and each
        // value is trimmed. The strictly longest value is selected and ties keep the first, so the
        // values "A", "Secure" and "Public" select "Secure".
        if (typeProperties != null && !typeProperties.isEmpty()) {
            String longestProperty = null;
            for (Iterator iter = typeProperties.iterator(); iter.hasNext();) {
                StringProperty property = (StringProperty) iter.next();
                String propertyValue = property.getStringValue();
                if (propertyValue == null) {
                    propertyValue = "";
                }
                propertyValue = propertyValue.trim();
                if (longestProperty == null || longestProperty.length() < propertyValue.length()) {
                    longestProperty = propertyValue;
                }
                getTypeComboBox().addItem(propertyValue);
            }
            if (longestProperty != null) {
                getTypeComboBox().setSelectedItem(longestProperty);
            }
        }
    }

    public void commit()
    {
        // Each property gets the same selected text, with null written as "". The collection is
        // then cleared and set to null, so a repeated commit without a new setProperties changes
        // nothing.
        if (typeProperties != null && !typeProperties.isEmpty()) {
            String compartmentType = (String) getTypeComboBox().getSelectedItem();
            if (compartmentType == null) {
                compartmentType = "";
            }
            for (Iterator iter = typeProperties.iterator(); iter.hasNext();) {
                StringProperty property = (StringProperty) iter.next();
                property.setValue(compartmentType);
            }
        }
        if (typeProperties != null) {
            typeProperties.clear();
            typeProperties = null;
        }
    }

    public void setProperties(Collection compartments)
    {
        // Replaces any earlier collection; every element must be an SSecureCompartment or the cast
        // fails.
        typeProperties = new ArrayList(compartments.size());
        for (Iterator iter = compartments.iterator(); iter.hasNext();) {
            SSecureCompartment compartment = (SSecureCompartment) iter.next();
            typeProperties.add(compartment.getStringProperty());
        }
    }
}
