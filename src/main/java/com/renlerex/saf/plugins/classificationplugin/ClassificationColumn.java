package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.classificationplugin.listmodels.InfoClassGetter;
import com.renlerex.saf.plugins.externaldataplugin.ColumnDataTypes;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DefaultColumnReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Objects;

import javax.swing.table.TableCellEditor;

/**
 * A column of a classification's rule table: each rule row holds a value for it, which the
 * component's own value must match for the row to classify the component.
 */
@ExtensionInterface
public abstract class ClassificationColumn implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the editor of the rule values of this column
     */
    public abstract TableCellEditor getCellEditor(Classification classification, InfoClassGetter infoClassGetter);

    /**
     * Tells whether a component's value matches a rule value of this column.
     *
     * @param object the component's value
     * @param value the rule value
     */
    public abstract boolean matchesValue(Object object, Object value);

    /**
     * @return the rule value that matches every component
     */
    abstract Object getWildcardValue();

    /**
     * @return the class of the rule values
     */
    public abstract Class<?> getColumnClass();

    /**
     * @return the property the column reads, or null
     */
    public PropertyReference getPropertyReference()
    {
        return null;
    }

    /**
     * Returns the value of a component that the rule values are matched with. Columns that
     * read a property get it through {@link #getPropertyReference()}.
     */
    public Object getValue(SEntity entity)
    {
        return null;
    }

    /**
     * @return true if the column reads a date property
     */
    public boolean isDateProperty()
    {
        Class<?> type = getPropertyReference() != null ? getPropertyReference().getQuantityType() : null;
        return type != null && (Date.class.isAssignableFrom(type) || DateFormat.class.isAssignableFrom(type));
    }

    /**
     * @return true if the column reads a numeric property
     */
    public boolean isNumericProperty()
    {
        Class<?> type = getPropertyReference() != null ? getPropertyReference().getQuantityType() : null;
        return type != null && (Number.class.isAssignableFrom(type) || UnitFormat.class.isAssignableFrom(type)
            || NumberFormat.class.isAssignableFrom(type));
    }

    /**
     * Returns how specific a rule value is: the best matching rule is the most specific one.
     * Wildcards count nothing.
     */
    public int getComplexity(Object value)
    {
        if (value == null || "*".equals(value) || "".equals(value)) {
            return 0;
        }
        if (value instanceof String) {
            return ClassificationUtils.getComplexity((String) value);
        }
        return 1;
    }

    /**
     * @return the column as required from an Excel data source
     */
    public ColumnReference getColumnReference(int index)
    {
        ColumnDataTypes type = isNumericProperty() ? ColumnDataTypes.NUMBER : ColumnDataTypes.STRING;
        return new DefaultColumnReference(type, getName(), getName(), index, null);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(name, ((ClassificationColumn) obj).name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
