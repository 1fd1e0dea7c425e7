package com.renlerex.sae.ui;

import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.AbstractListModel;

/**
 * Helper class for a combo box list model that gets its values from component instances of some
 * type in the active model
 */
@ExtensionInterface
public abstract class AbstractComboBoxPanelModel extends AbstractListModel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /** The values in the combo box. */
    protected ArrayList values = new ArrayList();

    /** The set of values in the combo box. */
    protected HashSet valueSet = new HashSet();

    /**
     * Returns the number of components in this list.
     *
     * @see javax.swing.ListModel#getSize
     */
    @Override
    public int getSize()
    {
        return this.values.size();
    }

    /**
     * Returns the value at the specified index.
     *
     * @see javax.swing.ListModel#getElementAt
     */
    @Override
    public Object getElementAt(int index)
    {
        return this.values.get(index);
    }

    /**
     * Returns the class of the component that this model holds the values for
     *
     * @return  The class of the components that are used to find the component values for this
     *          model
     */
    protected abstract Class getInfoClass();

    /**
     * Returns the filter used to list the components for this model
     *
     * @return  The filter for listing the components from the model
     */
    protected EntityFilterInterface getFilter()
    {
        return Model.ACCEPT_ALL_FILTER;
    }

    /**
     * Returns the value held in a component instance
     *
     * @param entity    The component instance
     * @return  The value, as an Object
     */
    protected abstract Object getInfoValue(Object entity);

    /**
     * Sorts the values in this model
     */
    protected void sortValues()
    {
        // Collections.sort needs values that are mutually Comparable, or it throws
        // ClassCastException. A list of 0 or 1 entries is left untouched.
        if (this.values.size() > 1)
        {
            // Sort the values
            Collections.sort(this.values);
        }
    }

    /**
     * Hook for adding default values before the model values are listed
     */
    protected void initDefaultValues()
    {
    }

    /**
     * Reacts to the selected model change
     *
     * @param event The active model change event
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Remove existing value listings
        int size = getSize();
        // The size is read before clearing because getSize() reports 0 afterwards. The removal
        // event is fired only for a non-empty list, since an empty list would give the range
        // 0..-1.
        if (size > 0)
        {
            this.values.clear();
            this.valueSet.clear();
            this.fireIntervalRemoved(this, 0, size - 1);
        }

        // Subclasses may put fixed entries into values here. They sit ahead of the model values
        // until sortValues() runs.
        initDefaultValues();

        // Get the active model
        Model model = ProductModelFactory.getInstance().getModel();
        // With no active model, the list keeps only the default entries.
        if (model != null)
        {
            // If there is an active model, list the values of the components

            // Get the info class for the component selection
            Class infoClass = this.getInfoClass();
            // A null info class lists no model values, leaving only the defaults.
            if (infoClass != null)
            {
                // Get the component instances from the model
                Enumeration componentEnum = model.getEntities(infoClass, this.getFilter());

                // Null values are skipped, and duplicates are dropped by equals/hashCode through
                // valueSet. The list keeps first-seen order until sortValues() runs.
                while (componentEnum.hasMoreElements())
                {
                    // Get the value from the component
                    Object value = this.getInfoValue(componentEnum.nextElement());

                    // New value found
                    if ((value != null) && !this.valueSet.contains(value))
                    {
                        // Store the value and add it to the list
                        this.valueSet.add(value);
                        this.values.add(value);
                    }
                }
            }
        }

        // Sort the values by default
        sortValues();

        // Get the size
        size = getSize();
        // A single added event covers the whole rebuilt list, for example 0..4 for five values.
        if (size > 0)
        {
            // Fire the interval change event
            this.fireIntervalAdded(this, 0, size - 1);
        }
    }
}
