/*
 * Property reference that reads an entity's value from a named classification, which it looks up
 * by name through the classification plugin on every use. The classification can therefore be
 * missing, and each method falls back when it is: no values, an empty target list, a "not loaded"
 * label. Dates-as-names classifications get comparison operators and the classification's own
 * editor, while pattern operators get a plain text field. Identity rests on the name alone, which
 * drives both equals and hashCode.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.util.ArrayUtils;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

@ExtensionInterface
public final class ClassificationPropertyReference
    extends DiscretePropertyReference {

    private static final long serialVersionUID = 2267418752651766315L;

    /**
     * Operators offered for ordinary classifications, including the pattern operators that get a
     * text-field editor.
     */
    private static final OperatorInterface[] stringOperators = new OperatorInterface[] {Operators.ONE_OF,
        Operators.NONE_OF, Operators.CONTAINS, Operators.MATCHES, Operators.MATCHES_CASE,
        Operators.IS_UNDEFINED, Operators.IS_DEFINED};

    /**
     * Operators offered when classification names are dates, adding ordered comparisons.
     */
    private static final OperatorInterface[] dateOperators = new OperatorInterface[] {Operators.EQUALS,
        Operators.GREATER, Operators.SMALLER, Operators.AT_LEAST, Operators.AT_MOST, Operators.NOT_EQUALS,
        Operators.ONE_OF, Operators.NONE_OF, Operators.IS_UNDEFINED, Operators.IS_DEFINED};

    /**
     * One static text-field editor shared by all instances for the pattern operators.
     */
    private static final TableCellEditor textFieldEditor = new DefaultCellEditor(new JTextField());

    /**
     * The only stored state. It is the key for lookup, equality and hashing, so two references
     * with the same name are interchangeable.
     */
    private final String name;

    public ClassificationPropertyReference(Classification classification) {
        // Only the name is kept, not the classification object, so later lookups see whatever the
        // plugin currently holds under that name.
        name = classification.getName();
    }

    public ClassificationPropertyReference(String name) {
        this.name = name;
    }

    @Override
    public OperatorInterface[] getOperators() {
        Classification cls = getClassification();
        // A missing classification falls back to the string operators.
        return cls != null && cls.isDatesAsClassificationNames() ? dateOperators : stringOperators;
    }

    @Override
    public TableCellEditor getTableCellEditor(Class<?> valueType, OperatorInterface operator) {
        Classification classification = getClassification();
        // The classification's own editor is used only when names are dates and the operator is
        // among the number operators, such as GREATER.
        if (classification != null
            && classification.isDatesAsClassificationNames()
            && ArrayUtils.contains(Operators.getNumberOperators(), operator)) {
            return classification.getTableCellEditor();
        } else if (operator == Operators.MATCHES || operator == Operators.MATCHES_CASE
            || operator == Operators.CONTAINS) {
            return textFieldEditor;
        } else {
            // Anything else gets the discrete editors: the list dialog for ONE_OF/NONE_OF, a
            // read-only field for unary operators, otherwise a combo box of target values.
            return super.getTableCellEditor(valueType, operator);
        }
    }

    @Override
    public Object getValue(Entity reference) {
        // Stays null when the classification is missing, or when a multi-name classification
        // returns no array.
        Object value = null;
        Classification cls = getClassification();
        if (cls != null) {
            if (cls.isMultiName()) {
                String[] classifications = cls.getClassifications(reference);
                if (classifications != null) {
                    // Multi-name classifications yield a fixed-size list view of the returned
                    // array.
                    value = Arrays.asList(classifications);
                }
            } else {
                // Single-name classifications yield whatever getClassification returns for the
                // entity.
                value = cls.getClassification(reference);
            }
        }
        return value;
    }

    @Override
    public Object serializeValue(Object value) {
        // Values are stored as they are; no conversion either way.
        return value;
    }

    @Override
    public Object deserializeValue(Object value) {
        return value;
    }

    /**
     * Gets the classification for this reference. If the classification is removed or has not been
     * added yet at this point, returns null.
     *
     * @return Classification for the reference. null if does not exist.
     */
    public Classification getClassification() {
        return ClassificationPlugin.getInstance().getClassification(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String getStringValue(Object obj) {
        Object value;
        // Accepts either an entity, whose value is read first, or an already extracted value.
        if (obj instanceof Entity) {
            value = getValue((Entity) obj);
        } else {
            value = obj;
        }
        if (value instanceof String) {
            // Plain strings have their separators rewritten through the classification reference
            // helper before display.
            value = ClassificationReference
                .changeSeparators(value.toString(), true);
        }
        // Multi-name values are joined with semicolons, for example the list [a, b] becomes "a;b".
        if (value instanceof Collection) {
            List<?> list = (List<?>) value;
            StringBuilder sb = new StringBuilder();
            for (Iterator<?> iter = list.iterator(); iter.hasNext(); ) {
                sb.append(iter.next());
                if (iter.hasNext()) {
                    sb.append(';');
                }
            }
            value = sb.toString();
        }
        // A null value renders as an empty string.
        return value != null ? value.toString() : "";
    }

    @Override
    public String toString() {
        Classification cls = getClassification();
        // With no loaded classification the label is the localized "not loaded" text followed by
        // the name.
        return cls != null ? cls.getDisplayName()
                           : FilteringPlugin.getInstance().getString(
                               "ClassificationPropertyReference.NotLoaded") + " " + name;
    }

    @Override
    public Vector getTargetValues(Class<?> valueType) {
        Classification classification = getClassification();
        if (classification != null) {
            // Target values are copied fresh from the classification on every call.
            String[] classes = classification.getAllClassifications();
            Vector<String> targetValues = new Vector<String>(classes.length);
            for (String aClass : classes) {
                targetValues.add(aClass);
            }
            return targetValues;
        } else {
            // A missing classification yields an empty vector.
            return new Vector<Object>(3);
        }
    }

    @Override
    public void resetTargetValues() {
        // nothing to do
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash depends only on name, consistent with equals.
        result =
            prime * result
                + ((name == null) ? 0 : name.hashCode());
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
        // Requires the exact same class, not a subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ClassificationPropertyReference other =
            (ClassificationPropertyReference) obj;
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public Class<?> getQuantityType() {
        return String.class;
    }

    @Override
    public Object getValues(Entity reference) {
        Object value = getValue(reference);
        // A multi-name list is wrapped as one element, not spread out; null gives an empty array.
        return value == null ? new Object[0] : new Object[] {value};
    }
}
