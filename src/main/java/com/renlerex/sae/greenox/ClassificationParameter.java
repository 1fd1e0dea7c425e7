package com.renlerex.sae.greenox;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationSource;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.AbstractListModel;
import javax.swing.table.TableCellEditor;

/**
 * Classification parameter representing one Classification.
 */
@ExtensionInterface
public class ClassificationParameter 
extends ConstraintParameter 
implements ClassificationSource 
{
    private static final long serialVersionUID = 3462145554801400449L;
    private boolean isOptional = false;
    /**
     * This empty array is shared, so a parameter with no classifications does not allocate a new
     * array.
     */
    private static final String[] NO_CLASSIFICATIONS = {};
    
    public ClassificationParameter(Constraint parent, String id)
    {
        this(parent, id, false);
    }
    
    public ClassificationParameter(Constraint parent, String id, boolean isOptional)
    {
        super(parent, id);
        // An optional parameter starts with the "not required" placeholder instead of null.
        if (isOptional)
        {
            setValue(NotRequiredClassification.INSTANCE);
            this.isOptional = true;
        }
    }

    @Override
    public Object cloneValue() 
    {
        // The value is either a classification name or the singleton placeholder, so the instance
        // is shared rather than copied.
        return getValue();
    }
    
    /**
     * Gets the selected {@link Classification}, or null if the "not required" value is set.
     *
     * @return A Classification
     */
    public Classification getClassificationValue() 
    {
        Object value = getValue();
        // Comparing by identity works because readResolve keeps the placeholder a single instance,
        // even after deserialization.
        if (value == NotRequiredClassification.INSTANCE)
        {
            return null;
        }
        return ClassificationPlugin.getInstance().getClassification((String) value);
    }

    @Override
    public Classification getClassification()
    {
        return getClassificationValue();
    }
    
    /**
     * Gets the name of the selected {@link Classification}, or the string form of the value
     * if it is not a name.
     *
     * @return a String containing the classification's name.
     */
    public String getClassificationName() 
    {
        Object value = getValue();
        if (value instanceof String)
        {
            return (String) value;
        }
        // Any value that is not a name, such as the placeholder, falls back to its toString text;
        // a null value yields null.
        return value != null ? value.toString() : null;
    }
    
    /**
     * @return true if the "not required" setting is used
     */
    public boolean isNotRequiredValue()
    {
        // Both null and the placeholder count as "not required".
        return (getValue() == null || getValue() == NotRequiredClassification.INSTANCE); 
    }
    
    @Override
    public ConstraintParameterSettingPanel<ClassificationParameter> getSettingParameterPanel() 
    {
        if (settingPanel == null) 
        {
            settingPanel = new ClassificationParameterSettingPanel(this);
        }
        return settingPanel;
    }

    @Override
    public ConstraintParameterTypeEnumeration getType()
    {
        return ConstraintParameterTypeEnumeration.CLASSIFICATION;
    }

    @Override
    public String getValueAsString() 
    {
        Classification cls = null;
        Object value = getValue();
        if (value != null)
        {
            cls = getClassificationValue();
        }
        // A name that is not a loaded classification shows its raw value. The placeholder shows
        // its localized text, and null shows an empty string.
        return cls != null ? cls.getLocalizedName() : 
            value != null ? value.toString() : "";
    }
    
    /**
     * Getter for optional property
     * 
     * @return True if the parameter is optional, otherwise false
     */
    public boolean isOptional()
    {
        return isOptional;
    }
    
    /**
     * Set the parameter's optional status.
     * 
     * @param isOptional New optional status.
     */
    public void setOptional(boolean isOptional)
    {
        this.isOptional = isOptional;
    }
    
    @Override
    public Object getDefaultValue()
    {
        // A localized default exists only while the parameter belongs to a rule; otherwise the
        // default is null.
        return (this.rule != null) ? getString("DEFAULT_VALUE") : null;
    }
    
    public TableCellEditor getClassificationTableCellEditor()
    {
        // The model starts empty and loads its entries only when it receives an action event.
        ClassificationListModel listModel = new ClassificationListModel();
        return new ComboBoxPanelCellEditor(listModel, listModel, true);
    }
    
    /**
     * List model offering all classifications of the currently selected classification.
     */
    private class ClassificationListModel extends AbstractListModel implements ActionListener
    {
        private static final long serialVersionUID = 1L;
        
        /** Currently displayed values. */
        private String[] currect = NO_CLASSIFICATIONS;
        
        /**
         * Returns the new content.
         * 
         * @return The new content
         */
        private String[] fetchClassifications()
        {
            Classification classification = getClassificationValue();
            // When the value is "not required", the list has no entries.
            return classification == null ? NO_CLASSIFICATIONS : classification.getAllClassifications();
        }
        
        @Override
        public int getSize() 
        {
            return currect.length;
        }

        @Override
        public Object getElementAt(int index)
        {
            return currect[index];
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The contents are swapped first, then the old range is reported as removed and the
            // new range as added. For example, 5 old entries are reported as removed 0..4. Empty ranges
            // are skipped because they have no valid end index.
            int oldLength = currect.length;
            currect = fetchClassifications();
            if (oldLength > 0)
            {
                fireIntervalRemoved(this, 0, oldLength - 1);
            }
            if (currect.length > 0)
            {
                fireIntervalAdded(this, 0, currect.length - 1);
            }
        }
    }
    
    /**
     * The placeholder for representing a not required classification value.
     */
    static class NotRequiredClassification implements Serializable
    {
        private static final long serialVersionUID = 100080603047838924L;

        /**
         * readResolve returns this instance, so it must stay the only one.
         */
        static NotRequiredClassification INSTANCE = new NotRequiredClassification();

        /** Hidden constructor */
        private NotRequiredClassification()
        {
        }

        @Override
        public String toString()
        {
            return SaeRes.getString("ClassificationParameter.NotRequiredClassification");
        }

        /**
         * Serialization logic. Makes sure that we have only one instance of 
         * this class (singleton). 
         * @return A {@link Serializable} object representing an instance of this class.
         */
        private Object readResolve() 
        {
            // Replacing the deserialized copy with INSTANCE keeps the == comparisons elsewhere
            // valid.
            return INSTANCE;
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Null and whitespace-only names become the placeholder even when the parameter is not
        // optional.
        in.defaultReadObject();
        // Missing or blank values are replaced by the "not required" placeholder
        if (this.getValue() == null ||
                (this.getValue() instanceof String && "".equals(this.getValue().toString().trim())))
        {
            setValue(NotRequiredClassification.INSTANCE);
        }
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
