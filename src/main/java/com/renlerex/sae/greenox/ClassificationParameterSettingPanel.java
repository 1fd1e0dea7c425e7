package com.renlerex.sae.greenox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Default {@link ConstraintParameterSettingPanel} for {@link ClassificationParameter}s.
 */
@ExtensionInterface
public class ClassificationParameterSettingPanel 
extends ConstraintParameterSettingPanel<ClassificationParameter> 
{
    /** The classification combo-box */
    protected final JComboBox classificationComboBox;
    
    /** Model for the value-combo box. */
    private final ClassificationComboBoxModel comboBoxModel = new ClassificationComboBoxModel();
    
    /**
     * Constructor for {@link ClassificationParameterSettingPanel}.
     * 
     * @param parameter {@link ClassificationParameter} this panel is for.
     */
    public ClassificationParameterSettingPanel(ClassificationParameter parameter) 
    {
        super(parameter);
        this.classificationComboBox = new JComboBox(comboBoxModel);
        this.classificationComboBox.setRenderer(ClassificationListCellRenderer.getSharedInstance());
        // Refreshing on hover lets classifications loaded after the panel was built appear before
        // the list opens.
        this.classificationComboBox.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                // Refresh in case classifications have been added.
                comboBoxModel.refreshContents();
            }
        });
    }


    @Override
    protected Component createValueComponent()
    {
        return classificationComboBox;
    }

    /**
     * Called when a classification has been selected in the combo box.
     * Stores the selected classification in the parameter.
     * 
     * @param e an event.
     */
    public void itemStateChanged(ItemEvent e) 
    {
        // DESELECTED events are ignored, so one selection produces one update.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            Object newValue = e.getItem();
            // Any item other than a name or the placeholder is stored as null.
            if (!(newValue instanceof String) && 
                    !newValue.equals(ClassificationParameter.NotRequiredClassification.INSTANCE))
            {
                newValue = null;
            }
            Object existingValue = getParameter().getValue();
            // This null-safe test notifies listeners only when the value actually changes.
            boolean notify = (existingValue == null) ? (newValue != existingValue) : !existingValue.equals(newValue);
            if (notify)
            {
                getParameter().setValue(newValue);
                notifyParameterChange();
            }
        }
    }

    /**
     * Nothing needs to be pushed here, because the combo box reads the value straight from the
     * parameter through getSelectedItem.
     */
    @Override
    protected void updateValue(Object obj)
    {
    }

    /**
     * Model for the classification combo box.
     */
    private final class ClassificationComboBoxModel
    extends AbstractListModel 
    implements ComboBoxModel 
    {

        private static final long serialVersionUID = 1L;

        @Override
        public int getSize() 
        {
            // One extra slot is added for the placeholder when the parameter is optional.
            int size = ClassificationPlugin.getInstance().getClassifications().size();
            if (getParameter().isOptional())
            {
                size++;
            }
            return size;
        }

        @Override
        public Object getElementAt(int index) 
        {
            // Retrieve new list each time because an option could have been added.
            Collection availableClassifications = ClassificationPlugin.getInstance().getClassifications();
            int availableClassificationsSize = availableClassifications.size();
            // In this method, required holds isOptional(). When it is true, index 0 is the
            // placeholder.
            boolean required = getParameter().isOptional();
            if (required) 
            {
                availableClassificationsSize++;
            }
            // An index out of range yields null rather than an exception.
            if (index < 0 || index >= availableClassificationsSize)
            {
                return null;
            }
            else
            {
                int i = 0;
                // The array is rebuilt and sorted on every call. Indexes stay consistent with
                // getSize only while the set of classifications does not change between calls.
                Object[] classificationNames = new Object[availableClassificationsSize];
                if (required)
                {
                    classificationNames[i++] = ClassificationParameter.NotRequiredClassification.INSTANCE;
                }
                Iterator<Classification> iter = availableClassifications.iterator();
                while (iter.hasNext())
                {
                    Classification classification = iter.next();
                    classificationNames[i++] = classification.getName();
                }
                // When the placeholder is present, sorting starts at 1, so the placeholder stays
                // first. For example, names C, A, B become [placeholder, A, B, C].
                if (classificationNames.length > 1) 
                {
                    Arrays.sort(classificationNames,
                        required ? 1 : 0, classificationNames.length, 
                        StringUtils.getToStringComparator());
                }
                return classificationNames[index];
            }
        }

        /**
         * {@inheritDoc}
         * This method will take care of notifying the parameter of the new value,
         * unless the new value is the same as previously.
         */
        @Override
        public void setSelectedItem(Object anItem) 
        {
            Object existingValue = getParameter().getValue();
            // This uses the same change test as itemStateChanged, so setting an equal value fires
            // no notification.
            boolean notify = (existingValue == null) ? (anItem != existingValue) : !existingValue.equals(anItem);
            if (notify)
            {
                getParameter().setValue(anItem);
                notifyParameterChange();
            }
        }

        @Override
        public Object getSelectedItem() {
            // The model has no selection state of its own; the selection is always the parameter's
            // value.
            return getParameter().getValue();
        }
        
        /**
         * Refreshes the list contents by notifying the list it has changed if there is content.
         * If the contained classifications are changed this list is told to refresh so that the
         * changes will appear also here. 
         */
        private void refreshContents()
        {
            int elements = getSize();
            // An empty list fires nothing, because a range 0..-1 is not valid.
            if (elements > 0)
            {
                fireContentsChanged(this, 0, elements  - 1);
            }
        }
    }
    
    /**
     * Renderer that shows the classification name + custom text if the classification has been 
     * removed.
     */
    private static final class ClassificationListCellRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        /** Shared instance */
        private static ClassificationListCellRenderer sharedInstance = null;
        
        /**
         * @return The shared instance of {@link ClassificationListCellRenderer}
         */
        private static ClassificationListCellRenderer getSharedInstance()
        {
            // A single renderer is shared by every panel.
            if (sharedInstance == null)
            {
                sharedInstance = new ClassificationListCellRenderer();
            }
            return sharedInstance;
        }
        
        
        /**
         * @param list {@link JList}
         * @param value The classification
         * @param index Index of the cell in the menu
         * @param isSelected True if cell is selected
         * @param cellHasFocus True if cell has focus
         * @return The component
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, 
            boolean isSelected, boolean cellHasFocus)
        {
            // Null and the placeholder are rendered with their default text.
            if (value != null && value != ClassificationParameter.NotRequiredClassification.INSTANCE) 
            {
                // Get the classification name
                Classification classification = ClassificationPlugin.getInstance().
                    getClassification(value.toString());
                // A name that is no longer among the loaded classifications still appears, with
                // its localized name and a "not loaded" note.
                if (classification == null)
                {
                    String localizedName = Classification.getLocalizedName(value.toString());
                    value = localizedName + " " + SaeRes.getString("ClassificationParameter.ClassificationNotLoaded");
                }
                else
                {
                    value = classification.toString();
                }
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }  
}
