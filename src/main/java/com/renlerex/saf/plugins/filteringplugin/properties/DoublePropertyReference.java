/*
 * Property reference for reflected double-valued fields, tied to the unit-setting plugin for
 * editing, rendering and rounding. A quantity type is either given at construction or looked up
 * lazily from the field name. That type selects the format used by the editor, the renderer,
 * string output and rounding. Values are rounded on read and are not converted by the serialize
 * and deserialize methods.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.lang.reflect.Field;
import java.text.Format;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A property reference for reflected properties with values of type double.
 */
@ExtensionInterface
public class DoublePropertyReference
    extends FieldPropertyReference {

    private static final long serialVersionUID = 3544955463125842227L;

    /**
     * A value of -1 means "not yet known"; getDoublePropertyQuantityType resolves it from the
     * field name on first use.
     */
    private int quantityType = -1;

    @Override
    public TableCellEditor getTableCellEditor(Class<?> valueType, OperatorInterface operator) {
        // The same rounding editor is used whatever the operator or value type.
        return UnitSettingUtils.getRoundingCellEditor(getQuantityType());
    }

    @Override
    public TableCellRenderer getRendererDelegate() {
        return UnitSettingUtils.getTableCellRenderer(getQuantityType());
    }

    @Override
    public Object getValue(Entity reference) {
        // The raw field value is cast to Double and rounded to the quantity's internal precision.
        return UnitSettingUtils.getRoundedInternalValue((Double) super.getValue(reference),
                                                        getQuantityType());
    }

    @Override
    public String getStringValue(Object obj) {
        Object value;
        if (obj instanceof Entity) {
            value = getValue((Entity) obj);
        } else {
            value = obj;
        }
        if (value != null) {
            TableCellRenderer rendererDelegate = getRendererDelegate();
            // If the renderer exposes a Format, strings match what the table shows; otherwise
            // toString is used.
            if (rendererDelegate instanceof FormattedTableCellRenderer) {
                Format format = ((FormattedTableCellRenderer) rendererDelegate).getFormat();
                return format.format(value);
            }
        }
        // A null value gives an empty string.
        return value != null ? value.toString() : "";
    }

    @Override
    public Class<?> getQuantityType() {
        // Maps the integer quantity type to the format class used by the unit-setting helpers.
        return DoubleProperty.getQuantityFormat(getDoublePropertyQuantityType());
    }

    public int getDoublePropertyQuantityType() {
        // Resolved once and cached; any non-negative value, whether computed or given to the
        // constructor, is used as is.
        if (quantityType < 0) {
            quantityType = DoubleProperty.getQuantityType(getFieldName());
        }
        return quantityType;
    }

    /**
     * Constructor allowing to set a different quantity type for a property reference involving a
     * double value.
     * @param field the field this property reference refers to.
     * @param quantityType the alternative quantityType
     */
    public DoublePropertyReference(Field field, int quantityType) {
        this(field);
        // Set after the field constructor, so the lazy lookup by field name is never done for this
        // instance.
        this.quantityType = quantityType;
    }

    public DoublePropertyReference(Field field) {
        super(field);
    }

    public DoublePropertyReference(String fieldName, Class<?> targetClass) {
        super(fieldName, targetClass);
    }

    @Override
    public OperatorInterface[] getOperators() {
        // Numeric comparisons are offered instead of the discrete operators.
        return Operators.getNumberOperators();
    }

    @Override
    public Object serializeValue(Object value) {
        return value;
    }

    @Override
    public Object deserializeValue(Object value) {
        return value;
    }

    /**
     * Rounds an arbitrary value using another reference's quantity type.
     */
    public static Double getRoundedInternalValue(PropertyReference propertyReference, Double value) {
        return UnitSettingUtils.getRoundedInternalValue(value, propertyReference.getQuantityType());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The parent's field-based equality must hold first; the quantity type is compared only
        // after that.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DoublePropertyReference other =
            (DoublePropertyReference) obj;
        // Compares the stored field, so one reference whose type is still -1 and another with the
        // type already resolved are unequal.
        if (quantityType != other.quantityType) {
            return false;
        }
        return true;
    }

    @Override
    public Object getValues(Entity reference) {
        Object value = getValue(reference);
        // A null value gives an empty array; otherwise the single rounded value is wrapped.
        return value == null ? new Object[0] : new Object[] {value};
    }
}
