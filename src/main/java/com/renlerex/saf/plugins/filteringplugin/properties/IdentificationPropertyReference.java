/*
 * Turns an IdentificationType into a filter property: the type decides which operators apply,
 * which editor and renderer show a value, what quantity class the value has, and how an entity's
 * value is read, printed and serialized. getTargetValues gathers the distinct values found across
 * all entities of a class in the current model, caches them per entity class on this instance and
 * sorts them with the type as comparator; resetTargetValues drops that cache. equals and hashCode
 * rest on the type alone.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

@ExtensionInterface
public final class IdentificationPropertyReference extends DiscretePropertyReference {

    private static final long serialVersionUID = 3257009864814637362L;
    /**
     * Scratch set shared by every instance and used only inside a lock on itself, to deduplicate
     * values while getTargetValues scans a model; it is cleared before and after each use.
     */
    private static final HashSet sharedValues = new HashSet();
    /**
     * Operator list for DOMAIN and GEOMETRY, which offer only membership and defined-or-undefined
     * tests.
     */
    private static final Operators[] discreteOperators = {Operators.ONE_OF, Operators.NONE_OF, Operators.IS_UNDEFINED, Operators.IS_DEFINED};

    /**
     * One text editor shared by all instances for the matches and contains operators.
     */
    private static final TableCellEditor textCellEditor = new DefaultCellEditor(new JTextField());

    /**
     * Maps entity class to its sorted Vector of values; transient and created lazily, so it starts
     * empty after deserialization.
     */
    private transient HashMap targetValueCache = null;
    private final IdentificationType type;

    public IdentificationPropertyReference(IdentificationType type) {
        this.type = type;
    }

    private HashMap getTargetValueCache() {
        if (targetValueCache == null) {
            this.targetValueCache = new HashMap();
        }
        return targetValueCache;
    }

    public IdentificationType getType() {
        return type;
    }

    @Override
    public OperatorInterface[] getOperators() {
        // The string tests come first, so a string type never reaches the number or boolean
        // branches; area and plain numbers share the number operators.
        if (type.isString() && !type.isDiscrete()) {
            return Operators.getStringOperators();
        } else if (type.isString() && type.isDiscrete()) {
            return Operators.getDiscreteAndStringOperators();
        } else if (type.isArea()) {
            return Operators.getNumberOperators();
        } else if (type.isNumber()) {
            return Operators.getNumberOperators();
        } else if (type.isBoolean()) {
            return Operators.getBooleanOperators();
        } else if (type == IdentificationType.DOMAIN || type == IdentificationType.GEOMETRY) {
            return discreteOperators;
        } else {
            return super.getOperators();
        }
    }

    @Override
    public TableCellEditor getTableCellEditor(Class entityClass, OperatorInterface operator) {
        // Integer is tested before area and number, so a type that passes several tests gets the
        // first matching editor; the text editor is used only for non-numeric types with a
        // matching operator.
        if (type.isInteger()) {
            return UnitSettingUtils.getTableCellEditor(Integer.class);
        } else if (type.isArea()) {
            return UnitSettingUtils.getRoundingCellEditor(AreaFormat.class);
        } else if (type.isNumber()) {
            return UnitSettingUtils.getRoundingCellEditor(LengthFormat.class);
        } else if (operator == Operators.MATCHES
                || operator == Operators.MATCHES_CASE
                || operator == Operators.CONTAINS) {
            return textCellEditor;
        } else {
            return super.getTableCellEditor(entityClass, operator);
        }
    }

    @Override
    public TableCellRenderer getRendererDelegate() {
        if (type.isInteger()) {
            return UnitSettingUtils.getTableCellRenderer(Integer.class);
        } else if (type.isArea()) {
            return UnitSettingUtils.getTableCellRenderer(AreaFormat.class);
        } else if (type.isNumber()) {
            return UnitSettingUtils.getTableCellRenderer(LengthFormat.class);
        } else {
            return super.getRendererDelegate();
        }
    }

    @Override
    public Vector getTargetValues(Class entityClass) {
        // Domains come from the domain list rather than the model and are rebuilt on every call,
        // bypassing the cache.
        if (type == IdentificationType.DOMAIN) {
            Vector result = new Vector();
            for (BuildingIndustryDomains domain : BuildingIndustryDomains.getAllDomains(false)) {
                result.add(domain);
            }
            return result;
        }

        Vector values = (Vector) getTargetValueCache().get(entityClass);
        if (values == null) {
            // Each entity's value is flattened if it is a Collection, and is otherwise kept unless
            // it is null or an empty string. Example: the values "A", ["A", "B"], "" and null give
            // the set {A, B}.
            synchronized (sharedValues) {
                sharedValues.clear();
                // With no current model the result is an empty Vector, and it stays cached until
                // resetTargetValues.
                Model activeModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                if (activeModel != null) {
                    Enumeration entities = activeModel.getEntities(entityClass);
                    while (entities.hasMoreElements()) {
                        Entity model = (Entity) entities.nextElement();
                        Object value = getValue(model);
                        if (value instanceof Collection) {
                            sharedValues.addAll((Collection) value);
                        } else if (value != null && (!(value instanceof String) || !value.toString().isEmpty())) {
                            sharedValues.add(value);
                        }
                    }
                }
                values = new Vector(sharedValues);
                sharedValues.clear();
            }
            getTargetValueCache().put(entityClass, values);
            // Sorting after the put is enough because the cache holds the same Vector object.
            Collections.sort(values, type);
        }

        return values;
    }

    @Override
    public Object getValue(Entity model) {
        Object result = null;
        // The instanceof test also turns a null entity into a null result.
        if (model instanceof Entity) {
            if (type.isEntity()) {
                result = type.getValue(model);
            } else if (type.isString()) {
                result = type.getStringValue(model);
            } else {
                result = type.getValue(model);
            }
        }
        return result;
    }

    @Override
    public String getStringValue(Object value) {
        // Entities print through the type; other values use the renderer's format when the
        // renderer is a FormattedTableCellRenderer, and null prints as an empty string.
        if (value instanceof Entity) {
            value = type.getStringValue((Entity) value);
        } else {
            final TableCellRenderer ren = getRendererDelegate();
            if (ren instanceof FormattedTableCellRenderer && value != null) {
                return ((FormattedTableCellRenderer) ren).getFormat().format(value);
            }
        }
        return value != null ? value.toString() : "";
    }

    @Override
    public String toString() {
        return type.getName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        IdentificationPropertyReference other = (IdentificationPropertyReference) obj;
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        return true;
    }

    @Override
    public void resetTargetValues() {
        getTargetValueCache().clear();
    }

    @Override
    public Object serializeValue(Object value) {
        return type.serializeValue(value);
    }

    @Override
    public Object deserializeValue(Object value) {
        return type.deserializeValue(value);
    }

    @Override
    public Class<?> getQuantityType() {
        // Checked in this order, so a string type reports String even if a later test would also
        // match.
        if (type.isString()) {
            return String.class;
        } else if (type.isArea()) {
            return AreaFormat.class;
        } else if (type.isBoolean()) {
            return Boolean.class;
        } else if (type.isInteger()) {
            return Integer.class;
        } else if (type.isNumber()) {
            return LengthFormat.class;
        } else if (type.isEntity()) {
            return Entity.class;
        } else if (type.isCollection()) {
            return Collection.class;
        } else {
            return Object.class;
        }
    }

    @Override
    public Object getValues(Entity model) {
        // Wraps the single value as a one-element array; a null value gives an empty array.
        Object value = getValue(model);
        return value == null ? new Object[0] : new Object[] {value};
    }
}
