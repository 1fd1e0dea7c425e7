/*
 * Lets a filter read values stored in an entity's extension property sets, addressed by a set name
 * pattern and a property name pattern. Operators.MATCHES compares these patterns against each set
 * name and each property name. getValues walks getMatchingPropertySets, then
 * getMatchingProperties, and collects every matching value; getValue and getStringValue build on
 * that list. The quantity type decides which operators, cell editors and renderers are offered,
 * with String, Boolean and all other types handled as separate cases. Equality and hashing use
 * only the two name patterns.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.google.common.base.Joiner;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.EntityCellRenderer;
import com.renlerex.sae.ui.EntityListCellRenderer;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

@ExtensionInterface
public class PropertySetPropertyReference extends AbstractPropertyReference {
    private static final long serialVersionUID = -1426034093843699428L;
    private final String propertySet;
    private final String property;
    /**
     * The only mutable field, changed through setQuantityType, and left out of equals and
     * hashCode, so changing it keeps an instance's hash and equality unchanged.
     */
    private Class<?> quantityType;
    /**
     * Shared by all instances: a combo box offering FALSE then TRUE, used for Boolean values under
     * operators other than ONE_OF and NONE_OF.
     */
    private static final DefaultCellEditor checkBoxEditor;
    private static final EntityCellRenderer entityRenderer = new EntityCellRenderer();

    static {
        JComboBox comboBox = new JComboBox(new Boolean[]{Boolean.FALSE, Boolean.TRUE});
        comboBox.setRenderer(new EntityListCellRenderer());
        checkBoxEditor = new DefaultCellEditor(comboBox);
    }

    public PropertySetPropertyReference(String propertySet, String property, Class<?> quantityType) {
        this.propertySet = propertySet;
        this.property = property;
        this.quantityType = quantityType;
    }

    public String getPropertySet() {
        return propertySet;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public Class<?> getQuantityType() {
        return quantityType;
    }

    public void setQuantityType(Class<?> quantityType) {
        this.quantityType = quantityType;
    }

    @Override
    public OperatorInterface[] getOperators() {
        // String gets discrete and string operators, Boolean gets boolean operators, and any other
        // type, null included, gets number operators.
        if (String.class == quantityType) {
            return Operators.getDiscreteAndStringOperators();
        } else if (Boolean.class == quantityType) {
            return Operators.getBooleanOperators();
        } else {
            return Operators.getNumberOperators();
        }
    }

    @Override
    public TableCellEditor getTableCellEditor(Class entityType, OperatorInterface operator) {

        // A rounding editor from the unit settings takes precedence over every type-based choice
        // below.
        TableCellEditor cellEditor = UnitSettingUtils.getRoundingCellEditor(quantityType);
        if (cellEditor != null) {
            return cellEditor;

        } else if (String.class == quantityType) {
            if (operator == Operators.ONE_OF || operator == Operators.NONE_OF) {
                // listCellEditor is a static editor owned by DiscretePropertyReference, so setting
                // its values here replaces whatever list the previous caller left in it.
                Vector<Object> distinctValues = getDistinctValues(entityType);
                DiscretePropertyReference.listCellEditor.setValues(distinctValues);
                return DiscretePropertyReference.listCellEditor;

            } else {
                return super.getEditorDelegate();
            }

        } else if (Boolean.class == quantityType) {
            if (operator == Operators.ONE_OF || operator == Operators.NONE_OF) {
                // For Booleans the list is always TRUE then FALSE, not values taken from the
                // model.
                Vector<Object> values = new Vector<Object>();
                values.add(Boolean.TRUE);
                values.add(Boolean.FALSE);
                DiscretePropertyReference.listCellEditor.setValues(values);
                return DiscretePropertyReference.listCellEditor;
            } else {
                return checkBoxEditor;
            }

        } else {
            return super.getEditorDelegate();
        }

    }

    @SuppressWarnings("unchecked")
    private Vector<Object> getDistinctValues(Class entityType) {
        HashSet values = new HashSet();
        Model model = null;
        model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model != null) {
            Enumeration<?> enumeration = model.getEntities(entityType);
            while (enumeration.hasMoreElements()) {
                Entity e = (Entity) enumeration.nextElement();
                Object value = getValue(e);
                if (value != null) {
                    values.add(value);
                }
            }
        }
        return new Vector<>(values);
    }

    @Override
    public TableCellRenderer getRendererDelegate() {

        // Strings use the default renderer, Booleans the shared entity renderer, and other types
        // the unit-setting renderer for their quantity type when one exists, else the default.
        if (String.class == quantityType) {
            return super.getRendererDelegate();

        } else if (Boolean.class == quantityType) {
            return entityRenderer;

        } else {

            TableCellRenderer cellRenderer = UnitSettingUtils.getTableCellRenderer(quantityType);
            if (cellRenderer != null) {
                return cellRenderer;
            } else {
                return super.getRendererDelegate();
            }
        }
    }

    @Override
    public Object getValue(Entity entity) {
        // Returns the first element of getValues, which is the first matching property of the
        // first matching set, or null when nothing matches. A stored null is returned as is, so a
        // null result does not distinguish an absent property from a null value.
        Collection<Object> values = getValues(entity);
        if (values.size() == 0) {
            return null;
        } else {
            return values.iterator().next();
        }
    }

    @Override
    public ArrayList<Object> getValues(Entity entity) {
        ArrayList<Object> list = new ArrayList<Object>();
        ArrayList<PropertySet> matchingPropertySets = getMatchingPropertySets(entity);

        // Values are gathered set by set, then property by property, so a set in which several
        // properties match the pattern contributes several values in its property iteration order.
        for (PropertySet ps : matchingPropertySets) {
            ArrayList<Property<?>> matchingProperties = getMatchingProperties(ps, property);

            for (Property<?> prop : matchingProperties) {
                list.add(entity.getPropertyValue(ps.getName(), prop.getName()));
            }
        }

        return list;
    }

    public ArrayList<PropertySet> getMatchingPropertySets(Entity entity) {
        ArrayList<PropertySet> list = new ArrayList<PropertySet>();
        // Extension properties that are not PropertySet instances are ignored; only sets whose
        // name matches the stored pattern are kept, in iteration order.
        Iterator<?> props = entity.getExtensionProperties();

        while (props.hasNext()) {
            Object prop = props.next();

            if (prop instanceof PropertySet) {
                String name = ((PropertySet) prop).getName();

                if (Operators.MATCHES.accept(name, propertySet)) {
                    list.add((PropertySet) prop);
                }
            }
        }

        return list;
    }

    public ArrayList<Property<?>> getMatchingProperties(PropertySet ps, String propertyName) {
        ArrayList<Property<?>> list = new ArrayList<Property<?>>();
        Iterator<?> i = ps.getProperties();

        while (i.hasNext()) {
            Property property = (Property) i.next();
            String name = property.getName();

            if (Operators.MATCHES.accept(name, propertyName)) {
                list.add(property);
            }
        }

        return list;
    }

    @Override
    public String getStringValue(Object obj) {
        // Inputs that are not entities, null included, skip formatting; they are returned through
        // toString, or as an empty string for null.
        ArrayList<Object> values = null;
        if (obj instanceof Entity) {
            values = getValues((Entity) obj);
        }

        if (values != null) {
            TableCellRenderer cellRenderer = getRendererDelegate();

            if (cellRenderer instanceof FormattedTableCellRenderer) {
                FormattedTableCellRenderer formattedRenderer =
                        (FormattedTableCellRenderer) cellRenderer;
                Format format = formattedRenderer.getFormat();

                // Each value is replaced in place by its formatted text; a value the format
                // rejects keeps its raw object, and the join later uses its toString.
                for (int index = 0; index < values.size(); index++) {
                    try {
                        values.set(index, format.format(values.get(index)));
                    } catch (Exception ex) {
                        // NOP
                    }
                }

            } else {
                for (int index = 0; index < values.size(); index++) {
                    if (values.get(index) instanceof Boolean) {
                        // Booleans become localized text through the resource key TRUE or FALSE,
                        // taken from the upper-cased toString.
                        values.set(index, SaeRes.getString(values.get(index).toString().toUpperCase()));
                    }
                }
            }

            // Nulls are dropped, so an entity whose matching values are all null yields an empty
            // string. With a two-decimal format, the values 2.5 and 3 become "2.50" and "3.00" and
            // join as "2.50, 3.00".
            obj = Joiner.on(", ").skipNulls().join(values);
        }

        return obj != null ? obj.toString() : "";
    }

    /**
     * Values pass through unchanged in both directions.
     */
    @Override
    public Object serializeValue(Object value) {
        return value;
    }

    @Override
    public Object deserializeValue(Object value) {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-based combination of the two patterns, matching equals, which also compares
        // only property and propertySet.
        result = prime * result + ((property == null) ? 0 : property.hashCode());
        result = prime * result + ((propertySet == null) ? 0 : propertySet.hashCode());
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
        PropertySetPropertyReference other = (PropertySetPropertyReference) obj;
        if (property == null) {
            if (other.property != null) {
                return false;
            }
        } else if (!property.equals(other.property)) {
            return false;
        }
        if (propertySet == null) {
            if (other.propertySet != null) {
                return false;
            }
        } else if (!propertySet.equals(other.propertySet)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Joins the two patterns with a dot: for example, set "Dimensions" and property "Width"
        // give "Dimensions.Width"; a null pattern prints as "null".
        return propertySet + '.' + property;
    }
}
