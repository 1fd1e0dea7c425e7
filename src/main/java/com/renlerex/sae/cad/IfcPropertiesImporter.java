/*
 * Imports IFC property rows into property sets on an entity. importProperties reads a list of
 * rows, each giving a set name, a property name, a cardinality and its values, and dispatches on
 * the cardinality. Single and enumerated values become typed properties. List and bounded values
 * become one ObjectProperty holding a vector. Every path goes through getPropertySet, which relies
 * on the shared entity field that importProperties sets first.
 */
package com.renlerex.sae.cad;

import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Adds IFC properties to a SPF model entity.
 * 
 *
 */
@ExtensionInterface
public class IfcPropertiesImporter
{

    /**
     * IFC type names absent from this map give null, so their values always fall back to
     * ObjectProperty.
     */
    private static HashMap<String, Class<?>> typeClasses = new HashMap<String, Class<?>>();
    /**
     * Length measures map to 1, area to 2 and volume to 3; addTypedProperty passes these to
     * setQuantityType.
     */
    private static HashMap<String, Integer> quantityTypes = new HashMap<String, Integer>();

    static
    {
        // simple types
        typeClasses.put("IfcInteger", Integer.class);
        typeClasses.put("IfcReal", Double.class);
        typeClasses.put("IfcBoolean", Boolean.class);
        typeClasses.put("IfcIdentifier", String.class);
        typeClasses.put("IfcText", String.class);
        typeClasses.put("IfcLabel", String.class);
        typeClasses.put("IfcLogical", Boolean.class);
        typeClasses.put("IfcPositiveLengthMeasure", Double.class);
        typeClasses.put("IfcLengthMeasure", Double.class);
        typeClasses.put("IfcVolumeMeasure", Double.class);
        typeClasses.put("IfcAreaMeasure", Double.class);

        // quantity types
        quantityTypes.put("IfcPositiveLengthMeasure", 1);
        quantityTypes.put("IfcLengthMeasure", 1);
        quantityTypes.put("IfcVolumeMeasure", 3);
        quantityTypes.put("IfcAreaMeasure", 2);
    }

    /**
     * Set by importProperties and read by getPropertySet, so the add methods only work after
     * importProperties has assigned it.
     */
    SEntity entity = null;

    private class PropertyValue
    {
        Object value; /* value or wrapped object */
        String type; /* full name of the IFC type */

        PropertyValue(Object value, String type)
        {
            this.value = value;
            this.type = type;
        }
    }

    void addTypedProperty(PropertySet pset, String name, PropertyValue pv)
    {
        Object value = pv.value;
        String type = pv.type;
        Property prop = null;

        // the declared IFC type and the received object type may not match,
        // so the property class is chosen only when both agree
        Class<?> classOfType = typeClasses.get(type);
        // A property class is chosen only when the declared type and the Java value agree. For
        // example, type "IfcReal" with an Integer value keeps ObjectProperty, because Double.class
        // is expected but the value is not a Double.
        Class<?> createAs = ObjectProperty.class; // default

        // simple cases
        if (classOfType == String.class && value instanceof String)
        {
            createAs = StringProperty.class;
        }
        else if (classOfType == Double.class && value instanceof Double)
        {
            createAs = DoubleProperty.class;
        }
        else if (classOfType == Boolean.class && value instanceof Boolean)
        {
            createAs = BooleanProperty.class;
        }
        else if (classOfType == Integer.class && value instanceof Integer)
        {
            createAs = IntegerProperty.class;
        }
        // The returned property is checked next, so the quantity step only runs when a
        // DoubleProperty was actually created.
        prop = pset.setValue(name, createAs, value, true);

        // set quantity type for measure types
        if (quantityTypes.containsKey(type) && prop instanceof DoubleProperty)
        {
            ((DoubleProperty) prop).setQuantityType(quantityTypes.get(type));

            // IfcLengthMeasure, IfcPositiveLengthMeasure need a unit conversion
            if ("IfcPositiveLengthMeasure".equals(type) || "IfcLengthMeasure".equals(type))
            {
                // Length values are scaled by 1000, so 2.5 is stored as 2500.0. Area and volume
                // values get a quantity type but are not scaled.
                double orig = ((DoubleProperty) prop).getDoubleValue();
                ((DoubleProperty) prop).setDoubleValue(orig * 1000);
            }
        }
    }

    void importProperties(Object[] properties, SEntity e)
    {
        entity = e;
        // Only element 1 is read, and it must be a List of row lists.
        List<List> sets = (List<List>) properties[1];
        for (List prop : sets)
        {
            // Fields are read in order: set name, property name, cardinality, then either a value
            // and its type name or a single list.
            int index = 0;
            String setName = (String) prop.get(index++);
            String name = (String) prop.get(index++); // name of the property
            String cardinality = (String) prop.get(index++);
            if ("SINGLE_VALUE".equals(cardinality))
            {
                Object value = prop.get(index++);
                String type = (String) prop.get(index++);
                addSingleValue(setName, name, new PropertyValue(value, type));
            }
            else if ("LIST_VALUE".equals(cardinality))
            {
                List<Object> values = (List<Object>) prop.get(index++);
                addListValue(setName, name, values);
            }
            else if ("BOUNDED_VALUE".equals(cardinality))
            {
                List<Object> values = (List<Object>) prop.get(index++);
                addBoundedValue(setName, name, values);
            }
            else if ("ENUMERATED_VALUE".equals(cardinality))
            {
                Object value = prop.get(index++);
                String type = (String) prop.get(index++);
                addEnumeratedValue(setName, name, new PropertyValue(value, type));
            }
            else if ("TABLE_VALUE".equals(cardinality))
            {
                // table values are ignored
            }
            else
            {
                // Unknown cardinalities are reported and skipped, and the loop goes on to the next
                // row.
                System.err.println(cardinality + " not supported!");
            }
        }
    }

    private void addEnumeratedValue(String propertySetName, String name, PropertyValue pv)
    {
        // Enumerated values go through the same typed-property path as single values.
        addSingleValue(propertySetName, name, pv);
    }

    private void addBoundedValue(String propertySetName, String name, List<Object> values)
    {
        // The bounds are stored like a list, as one ObjectProperty vector.
        addListValue(propertySetName, name, values);
    }

    private void addListValue(String setName, String name, List<Object> values)
    {
        int index = 0;
        Object value = null;
        String type = null;
        // The list alternates value and type name, and only the values are kept. For example,
        // [3.0, "IfcReal", 4.0, "IfcReal"] gives [3.0, 4.0]. An odd-length list ends with get
        // reading past the end.
        Vector<Object> wrapped = new Vector<Object>(values.size() / 2);
        while (index < values.size())
        {
            value = values.get(index++);
            type = (String) values.get(index++);
            wrapped.add(value);
        }
        // object properties should work for any input type in this case
        getPropertySet(setName).setValue(name, ObjectProperty.class, wrapped, true);
    }

    private void addSingleValue(String setName, String name, PropertyValue pv)
    {
        addTypedProperty(getPropertySet(setName), name, pv);
    }

    private PropertySet getPropertySet(String setName)
    {
        PropertySet pset = (PropertySet) entity.getExtensionProperty(setName);
        // The first row of a set creates a PropertySet with source "IFC" and registers it under
        // setName, so later rows for that set reuse it.
        if (pset == null)
        {
            pset = new PropertySet(entity);
            pset.setSource("IFC");
            entity.addExtensionProperty(setName, pset);
        }
        return pset;
    }
}
