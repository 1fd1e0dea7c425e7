/*
 * Turns IFC4 property sets, element quantities and selected element attributes into PropertySet
 * extension properties on entities that the import has already created, finding each entity by its
 * IFC global id. Each IFC value goes through a ValueConverter, chosen by the value's runtime
 * class, that yields a boxed value and the Property subclass to store it in. Before a set is
 * attached, internPropertySet replaces it with an equal cached set where one exists, so entities
 * with identical sets share a single instance. propagateTypeProperties is meant to run after the
 * type sets have been attached: it merges each type's sets into the same-named sets of the
 * entities defined by that type, and getInternedSets reports every set held in the cache.
 */
package com.renlerex.sae.step.ifc4import;

import com.renlerex.ifc.ifc.ENUMERATION;
import com.renlerex.ifc.ifc.INTEGER;
import com.renlerex.ifc.ifc.NUMBER;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DateProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.step.ifc4.IFCAMOUNTOFSUBSTANCEMEASURE;
import com.renlerex.sae.step.ifc4.IFCAREAMEASURE;
import com.renlerex.sae.step.ifc4.IFCBOOLEAN;
import com.renlerex.sae.step.ifc4.IFCCOMPLEXNUMBER;
import com.renlerex.sae.step.ifc4.IFCCOMPLEXPROPERTY;
import com.renlerex.sae.step.ifc4.IFCCONTEXTDEPENDENTMEASURE;
import com.renlerex.sae.step.ifc4.IFCCOUNTMEASURE;
import com.renlerex.sae.step.ifc4.IFCDATETIME;
import com.renlerex.sae.step.ifc4.IFCDERIVEDMEASUREVALUE;
import com.renlerex.sae.step.ifc4.IFCDESCRIPTIVEMEASURE;
import com.renlerex.sae.step.ifc4.IFCDOOR;
import com.renlerex.sae.step.ifc4.IFCDOORLININGPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCDOORPANELPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCELECTRICCURRENTMEASURE;
import com.renlerex.sae.step.ifc4.IFCELEMENTQUANTITY;
import com.renlerex.sae.step.ifc4.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc4.IFCIDENTIFIER;
import com.renlerex.sae.step.ifc4.IFCINTEGER;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCLOGICAL;
import com.renlerex.sae.step.ifc4.IFCLUMINOUSINTENSITYMEASURE;
import com.renlerex.sae.step.ifc4.IFCMASSMEASURE;
import com.renlerex.sae.step.ifc4.IFCNORMALISEDRATIOMEASURE;
import com.renlerex.sae.step.ifc4.IFCNUMERICMEASURE;
import com.renlerex.sae.step.ifc4.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc4.IFCOBJECTREFERENCESELECT;
import com.renlerex.sae.step.ifc4.IFCPARAMETERVALUE;
import com.renlerex.sae.step.ifc4.IFCPHYSICALCOMPLEXQUANTITY;
import com.renlerex.sae.step.ifc4.IFCPHYSICALQUANTITY;
import com.renlerex.sae.step.ifc4.IFCPHYSICALSIMPLEQUANTITY;
import com.renlerex.sae.step.ifc4.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc4.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCPOSITIVEPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc4.IFCPOSITIVERATIOMEASURE;
import com.renlerex.sae.step.ifc4.IFCPROPERTY;
import com.renlerex.sae.step.ifc4.IFCPROPERTYBOUNDEDVALUE;
import com.renlerex.sae.step.ifc4.IFCPROPERTYENUMERATEDVALUE;
import com.renlerex.sae.step.ifc4.IFCPROPERTYLISTVALUE;
import com.renlerex.sae.step.ifc4.IFCPROPERTYREFERENCEVALUE;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSETDEFINITION;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc4.IFCQUANTITYAREA;
import com.renlerex.sae.step.ifc4.IFCQUANTITYCOUNT;
import com.renlerex.sae.step.ifc4.IFCQUANTITYLENGTH;
import com.renlerex.sae.step.ifc4.IFCQUANTITYTIME;
import com.renlerex.sae.step.ifc4.IFCQUANTITYVOLUME;
import com.renlerex.sae.step.ifc4.IFCQUANTITYWEIGHT;
import com.renlerex.sae.step.ifc4.IFCRATIOMEASURE;
import com.renlerex.sae.step.ifc4.IFCREAL;
import com.renlerex.sae.step.ifc4.IFCREINFORCINGBAR;
import com.renlerex.sae.step.ifc4.IFCREINFORCINGMESH;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCROOT;
import com.renlerex.sae.step.ifc4.IFCSIMPLEPROPERTY;
import com.renlerex.sae.step.ifc4.IFCSOLIDANGLEMEASURE;
import com.renlerex.sae.step.ifc4.IFCTENDON;
import com.renlerex.sae.step.ifc4.IFCTEXT;
import com.renlerex.sae.step.ifc4.IFCTHERMODYNAMICTEMPERATUREMEASURE;
import com.renlerex.sae.step.ifc4.IFCTIMEMEASURE;
import com.renlerex.sae.step.ifc4.IFCTIMESTAMP;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc4.IFCVALUE;
import com.renlerex.sae.step.ifc4.IFCVOLUMEMEASURE;
import com.renlerex.sae.step.ifc4.IFCWINDOW;
import com.renlerex.sae.step.ifc4.IFCWINDOWLININGPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCWINDOWPANELPROPERTIES;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class Ifc4PropertyImporter
{
    /**
     * Supplies unit scaling for lengths, areas, volumes and plane angles, resolves IFC types to
     * STypes, and gives access to the model whose imported-objects map, keyed by global id, links
     * IFC objects to entities.
     */
    final Ifc4Interface ifc4Interface;

    /**
     * Maps an exact IFC value class to its converter, filled in the constructor. Some classes are
     * mapped to null: convertValue then returns null for them, and converterFor logs them as
     * unsupported.
     */
    private final HashMap converters = new HashMap();

    /**
     * Returns the raw string of any STRING value. Used for identifiers, texts, labels and
     * descriptive measures.
     */
    private final ValueConverter stringConverter = new ValueConverter(StringProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : ((STRING)value).getStringValue();
        }
    };

    /**
     * Boxes the REAL value without unit scaling. Used for measures such as time, mass, temperature
     * and plain ratios, and also by ratioConverter.
     */
    final ValueConverter realConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : new Double(((REAL)value).getValue());
        }
    };

    private final ValueConverter booleanConverter = new ValueConverter(BooleanProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            // The IFC boolean's own boolean value is stored directly in a BooleanProperty.
            return value == null ? null : ((IFCBOOLEAN)value).getBooleanValue();
        }
    };

    private final ValueConverter integerConverter = new ValueConverter(IntegerProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : new Integer(((IFCINTEGER)value).getValue());
        }
    };

    /**
     * Keeps a logical value in its string form in a StringProperty rather than turning it into a
     * boolean.
     */
    private final ValueConverter logicalConverter = new ValueConverter(StringProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : ((IFCLOGICAL)value).getStringValue();
        }
    };

    /**
     * Scales the value through ifc4Interface.lengthValue, and tags the created property with
     * quantity type 1, the same type positiveLengthConverter and the overall-dimension properties
     * use.
     */
    final ValueConverter lengthConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : new Double(ifc4Interface.lengthValue((REAL)value));
        }

        @Override
        public void configureProperty(Property property)
        {
            ((DoubleProperty)property).setQuantityType(1);
        }
    };

    /**
     * Area values are scaled by ifc4Interface.areaValue and the property is tagged with quantity
     * type 2.
     */
    private final ValueConverter areaConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : new Double(ifc4Interface.areaValue((REAL)value));
        }

        @Override
        public void configureProperty(Property property)
        {
            ((DoubleProperty)property).setQuantityType(2);
        }
    };

    /**
     * Volume values are scaled by ifc4Interface.volumeValue and the property is tagged with
     * quantity type 3.
     */
    private final ValueConverter volumeConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : new Double(ifc4Interface.volumeValue((REAL)value));
        }

        @Override
        public void configureProperty(Property property)
        {
            ((DoubleProperty)property).setQuantityType(3);
        }
    };

    private final ValueConverter positiveLengthConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            // Casting null succeeds, so a null value reaches lengthConverter and comes back as
            // null. A non-null value gets the same scaling as a plain length.
            return lengthConverter.convert((IFCPOSITIVELENGTHMEASURE)value);
        }

        @Override
        public void configureProperty(Property property)
        {
            ((DoubleProperty)property).setQuantityType(1);
        }
    };

    /**
     * Reads the value as NUMBER with no unit scaling. Registered for numeric measures and also for
     * count measures, so counts are stored as doubles.
     */
    private final ValueConverter numericConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : new Double(((NUMBER)value).getValue());
        }
    };

    /**
     * Plane angles are scaled by ifc4Interface.planeAngleValue and tagged with quantity type 5.
     */
    final ValueConverter planeAngleConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            return value == null ? null : new Double(ifc4Interface.planeAngleValue((REAL)value));
        }

        @Override
        public void configureProperty(Property property)
        {
            ((DoubleProperty)property).setQuantityType(5);
        }
    };

    /**
     * Gets the same scaling and quantity type as plane angles.
     */
    private final ValueConverter positivePlaneAngleConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            // A null value passes through the cast and returns null from planeAngleConverter.
            return planeAngleConverter.convert((IFCPOSITIVEPLANEANGLEMEASURE)value);
        }

        @Override
        public void configureProperty(Property property)
        {
            ((DoubleProperty)property).setQuantityType(5);
        }
    };

    /**
     * Only positive and normalised ratios are recognised, and both are passed on unscaled to
     * realConverter. Any other class, and null, give null.
     */
    private final ValueConverter ratioConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            if (value instanceof IFCPOSITIVERATIOMEASURE)
            {
                return realConverter.convert((IFCPOSITIVERATIOMEASURE)value);
            }

            if (value instanceof IFCNORMALISEDRATIOMEASURE)
            {
                return realConverter.convert((IFCNORMALISEDRATIOMEASURE)value);
            }

            return null;
        }
    };

    /**
     * Converts a Vector of IFC values, coming from list, enumerated and bounded properties,
     * element by element, using converterFor on each element's class. The result collapses by
     * size: no converted values gives null, one gives that value alone, and more give a Vector.
     * For example, a bounded value with only a lower bound of 2.0 turns into the single Double
     * 2.0.
     */
    private final ValueConverter listConverter = new ValueConverter(ObjectProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            // Any empty List equals Collections.emptyList(), so an empty list of any List class
            // returns null here before the cast to Vector.
            if (value == null || value.equals(Collections.emptyList()))
            {
                return null;
            }

            Vector values = (Vector)value;
            Vector propertyValues = new Vector(values.size());
            int index = 0;
            for (IFCVALUE ifc : (Vector<IFCVALUE>)values)
            {
                if (ifc != null)
                {
                    Class valueClass = ifc.getClass();
                    ValueConverter converter = converterFor(valueClass);
                    // Null elements, and elements without a converter, are dropped, so the result
                    // can be shorter than the input. converterFor has already logged the
                    // unsupported ones.
                    if (converter != null)
                    {
                        propertyValues.add(converter.convert(ifc));
                    }
                }

                ++index;
            }

            if (propertyValues.size() == 0)
            {
                return null;
            }
            else if (propertyValues.size() == 1)
            {
                return propertyValues.get(0);
            }
            else
            {
                return propertyValues;
            }
        }
    };

    /**
     * Accepts a REAL or an INTEGER and widens either to Double without unit scaling. Any other
     * class gives null.
     */
    private final ValueConverter derivedMeasureConverter = new ValueConverter(DoubleProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            Double dValue;

            if (value instanceof REAL)
            {
                REAL realValue = (REAL)value;
                dValue = new Double(realValue.getValue());
            }
            else if (value instanceof INTEGER)
            {
                INTEGER intValue = (INTEGER)value;
                dValue = new Double(intValue.getValue());
            }
            else
            {
                dValue = null;
            }

            return dValue;
        }
    };
    private final ValueConverter enumerationConverter = new ValueConverter(StringProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            if (value instanceof ENUMERATION)
            {
                // The enumeration's key becomes the string value. Non-enumeration input gives
                // null.
                return ((ENUMERATION)value).getKey();
            }
            else
            {
                return null;
            }
        }
    };
    private final ValueConverter timestampConverter = new ValueConverter(DateProperty.class) {
        @Override
        protected Object convert(Object value)
        {
            if (value instanceof IFCTIMESTAMP)
            {
                // The timestamp counts seconds, while Date counts milliseconds. A value of 60
                // therefore becomes 60000 ms after the epoch.
                long longValue = ((IFCTIMESTAMP)value).getValue();
                return new Date(longValue * 1000L);
            }
            else
            {
                return null;
            }
        }
    };
    private final ValueConverter dateTimeConverter = new ValueConverter(DateProperty.class) {
        // The pattern has no time zone and no fractional seconds, so the string is read in the
        // format's default zone.
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        @Override
        protected Object convert(Object value)
        {
            if (value instanceof IFCDATETIME)
            {
                Calendar calander =
                        Utils.getCalander(((IFCDATETIME)value).getStringValue(), dateFormat);
                // When Utils.getCalander returns null, the method falls through and returns null,
                // and the property is stored with no date.
                if (calander != null)
                {
                    // Clears any millisecond field so the resulting Date holds whole seconds only.
                    calander.set(Calendar.MILLISECOND, 0);

                    return calander.getTime();
                }
            }

            return null;
        }
    };
    /**
     * Cache used for interning, mapping a PropertySetKey (equal set contents) to the single set
     * kept for that content. It stays null until internPropertySet first runs, and is then seeded
     * from the model's cached property sets.
     */
    private HashMap cachedSets = null;
    /**
     * Counts the sets that internPropertySet deleted because an equal set was already cached.
     */
    int duplicateCount = 0;

    /**
     * Writes one value into the set and lets the converter adjust the resulting property. An
     * exception from setValue is printed and swallowed, so the property is missing and
     * configureProperty is skipped. configureProperty is also skipped when no converter was found,
     * so such properties get no quantity type.
     */
    private void putProperty(PropertySet propertySet, String key, Class propertyType, Object value,
            ValueConverter converter)
    {
        Property prop = null;

        try
        {
            prop = propertySet.setValue(key, propertyType, value, true);

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        if (converter != null && prop != null)
        {
            converter.configureProperty(prop);
        }
    }

    /**
     * Converter lookup is by exact class, so each concrete IFC value class the import can produce
     * needs its own entry here. Classes that only inherit from IFCDERIVEDMEASUREVALUE or
     * ENUMERATION are found through converterFor's fallback.
     */
    Ifc4PropertyImporter(Ifc4Interface ifc4Interface)
    {
        this.ifc4Interface = ifc4Interface;

        converters.put(IFCINTEGER.class, integerConverter);
        converters.put(IFCREAL.class, realConverter);
        converters.put(IFCBOOLEAN.class, booleanConverter);
        converters.put(IFCIDENTIFIER.class, stringConverter);
        converters.put(IFCTEXT.class, stringConverter);
        converters.put(IFCLABEL.class, stringConverter);
        converters.put(IFCLOGICAL.class, logicalConverter);
        converters.put(IFCVOLUMEMEASURE.class, volumeConverter);
        converters.put(IFCTIMEMEASURE.class, realConverter);
        converters.put(IFCTIMESTAMP.class, timestampConverter);
        converters.put(IFCTHERMODYNAMICTEMPERATUREMEASURE.class, realConverter);
        // Registered with a null converter: such values get no converter and are stored as an
        // empty ObjectProperty.
        converters.put(IFCSOLIDANGLEMEASURE.class, null);
        converters.put(IFCPOSITIVERATIOMEASURE.class, ratioConverter);
        converters.put(IFCRATIOMEASURE.class, realConverter);
        converters.put(IFCPOSITIVEPLANEANGLEMEASURE.class, positivePlaneAngleConverter);
        converters.put(IFCPLANEANGLEMEASURE.class, planeAngleConverter);
        converters.put(IFCPARAMETERVALUE.class, realConverter);
        converters.put(IFCNUMERICMEASURE.class, numericConverter);
        converters.put(IFCMASSMEASURE.class, realConverter);
        converters.put(IFCPOSITIVELENGTHMEASURE.class, positiveLengthConverter);
        converters.put(IFCLENGTHMEASURE.class, lengthConverter);
        converters.put(IFCELECTRICCURRENTMEASURE.class, realConverter);
        converters.put(IFCDESCRIPTIVEMEASURE.class, stringConverter);
        converters.put(IFCCOUNTMEASURE.class, numericConverter);
        converters.put(IFCCONTEXTDEPENDENTMEASURE.class, realConverter);
        converters.put(IFCAREAMEASURE.class, areaConverter);
        converters.put(IFCAMOUNTOFSUBSTANCEMEASURE.class, null);
        converters.put(IFCLUMINOUSINTENSITYMEASURE.class, realConverter);
        converters.put(IFCNORMALISEDRATIOMEASURE.class, ratioConverter);
        converters.put(IFCCOMPLEXNUMBER.class, null);
        // Lets a Vector that reaches converterFor, for example an enumerated value list, be
        // handled as a list.
        converters.put(Vector.class, listConverter);
        converters.put(IFCDERIVEDMEASUREVALUE.class, derivedMeasureConverter);
        converters.put(ENUMERATION.class, enumerationConverter);
        converters.put(IFCDATETIME.class, dateTimeConverter);
    }

    /**
     * Gives the toString of the converted value, or null when the input is null or its class has
     * no converter here.
     */
    String toStringValue(IFCVALUE ifc4Value)
    {
        String value = null;
        Object valueObj = convertValue(ifc4Value);
        if (valueObj != null)
        {
            value = valueObj.toString();
        }
        return value;
    }

    /**
     * Looks up the exact runtime class only. Unlike converterFor, it has no fallback to a
     * superclass and does not log, so unsupported values quietly become null.
     */
    Object convertValue(IFCVALUE ifc4Value)
    {
        Object value = null;
        if (ifc4Value != null)
        {
            Class ifcClass = ifc4Value.getClass();
            ValueConverter converter = (ValueConverter)converters.get(ifcClass);
            if (converter != null)
            {
                value = converter.convert(ifc4Value);
            }
        }
        return value;
    }

    /**
     * First tries the exact class, then falls back to the derived-measure or enumeration converter
     * when the class is a subclass of those bases. It logs to stderr whenever nothing is found,
     * including classes registered with a null converter.
     */
    private ValueConverter converterFor(Class<?> ifcClass)
    {
        ValueConverter converter = (ValueConverter)converters.get(ifcClass);
        if (converter == null)
        {
            if (IFCDERIVEDMEASUREVALUE.class.isAssignableFrom(ifcClass))
            {
                converter = (ValueConverter)converters.get(IFCDERIVEDMEASUREVALUE.class);
            }
            else if (ENUMERATION.class.isAssignableFrom(ifcClass))
            {
                converter = (ValueConverter)converters.get(ENUMERATION.class);
            }
        }

        if (converter == null)
        {
            System.err.println("Unsupported property set property value: " + ifcClass.getName());
        }

        return converter;
    }

    void removeIfcProperties(SEntity entity)
    {
        // Every set built in this class is marked with source "IFC", so this removes everything
        // this importer attached to the entity.
        entity.removeExtensionPropertiesWithSource("IFC");
    }

    /**
     * For every defines-by-type relation of the IFC type, builds one PropertySet per set
     * definition, then attaches the interned result to the resolved SType and to each related
     * entity that was imported. Types without property sets or without relations are skipped.
     * Because the sets are rebuilt for each relation, a type with 2 sets and 3 relations builds 6
     * sets; interning folds equal ones into a single shared instance and deletes the extras.
     */
    void addTypePropertySets(IFCTYPEOBJECT ifcType)
    {
        List propertySets = ifcType.getHasPropertySets();
        if (propertySets == null || propertySets.isEmpty())
        {
            return;
        }
        List<IFCRELDEFINESBYTYPE> definesByTypes = ifcType.getTypes();
        if (definesByTypes == null)
        {
            return;
        }

        SType sType = ifc4Interface.resolveType(ifcType);

        for (IFCRELDEFINESBYTYPE definesByType : definesByTypes)
        {
            List<IFCOBJECTDEFINITION> objects = definesByType.getRelatedObjects();
            ArrayList<SEntity> entities = toEntities(new ArrayList<>(objects));
            for (IFCPROPERTYSETDEFINITION propertySet : (List<IFCPROPERTYSETDEFINITION>)propertySets)
            {
                // A fresh set is built each time and handed to interning. The caller then uses the
                // returned set, because the new one is deleted when it is a duplicate.
                PropertySet newSet = new PropertySet(null);
                newSet.setSource("IFC");
                populateSet(newSet, propertySet);
                PropertySet interned = internPropertySet(newSet);
                // Do not add empty sets
                if (interned.getProperties().hasNext())
                {
                    // resolveType may return null.
                    if (sType != null)
                    {
                        sType.addExtensionProperty(interned.getName(), interned);
                    }

                    for (SEntity entity : entities)
                    {
                        entity.addExtensionProperty(interned.getName(), interned);
                    }
                }
            }
        }
    }

    /**
     * Builds one set from the relating definition and attaches it to every imported related
     * object. The relating definition is cast to a property set definition; a null definition
     * leaves the set empty, and populateSet returns at once.
     */
    void addPropertySets(IFCRELDEFINESBYPROPERTIES definesByProperties)
    {
        List<IFCOBJECTDEFINITION> ifcObjects = definesByProperties.getRelatedObjects();
        IFCPROPERTYSETDEFINITION ifcPropertySet =
                (IFCPROPERTYSETDEFINITION)definesByProperties.getRelatingPropertyDefinition();
        PropertySet propertySet = new PropertySet(null);
        propertySet.setSource("IFC");
        populateSet(propertySet, ifcPropertySet);

        // Don't create "dangling" propertysets without properties.
        if (propertySet.getProperties().hasNext())
        {
            // Interning happens only for non-empty sets, so empty sets never enter the cache and
            // are simply left unattached.
            propertySet = internPropertySet(propertySet);

            for (SEntity entity : toEntities(ifcObjects))
            {
                entity.addExtensionProperty(propertySet.getName(), propertySet);
            }
        }
    }

    /**
     * Only windows that were imported get dimensions; an unknown global id is ignored. The width
     * and height are then written into the window's "Ifc Dimensions" set.
     */
    void addWindowDimensions(IFCWINDOW ifcWindow)
    {
        String ifcId = ifcWindow.getGlobalId().getStringValue();
        SEntity window = ifc4Interface.getModel().getImportedObjects().get(ifcId);
        if (window != null)
        {
            addOverallDimensions(window, ifcWindow.getOverallWidth(), ifcWindow.getOverallHeight());
        }
    }

    /**
     * Same as addWindowDimensions, applied to doors.
     */
    void addDoorDimensions(IFCDOOR ifcDoor)
    {
        String ifcId = ifcDoor.getGlobalId().getStringValue();
        SEntity door = ifc4Interface.getModel().getImportedObjects().get(ifcId);
        if (door != null)
        {
            addOverallDimensions(door, ifcDoor.getOverallWidth(), ifcDoor.getOverallHeight());
        }
    }


    /**
     * Visits every SType in the model and merges its sets into each entity related to it through
     * DEFINES_BY_TYPE_RELATION. It only finds sets to merge after addTypePropertySets has attached
     * them to the types.
     */
    void propagateTypeProperties(SModel sModel)
    {
        Enumeration elements = sModel.getEntities(SType.class);
        while (elements.hasMoreElements())
        {
            SType sType = (SType)elements.nextElement();
            Collection<SEntity> related =
                    sType.getRelated(SType.DEFINES_BY_TYPE_RELATION, true, SEntity.class);
            for (SEntity sEntity : related)
            {
                mergeTypeProperties(sEntity, sType);
            }
        }
    }

    /**
     * For each type set, looks for entity sets with the same name that are not the same instance,
     * and replaces both with a merged and interned set in which the entity's values win. An entity
     * that holds only the type's own instance is left unchanged. For example, an entity holding
     * the type set T and its own set E, both named "Pset_A", ends up with one merged "Pset_A" and
     * neither T nor E.
     */
    private void mergeTypeProperties(SEntity entity, SType sType)
    {
        Iterator typeExtProperties = sType.getExtensionProperties();
        if (typeExtProperties.hasNext())
        {
            ArrayList<PropertySet> toDispose = new ArrayList<PropertySet>();
            ArrayList<PropertySet> toAdd = new ArrayList<PropertySet>();

            while (typeExtProperties.hasNext())
            {
                Property typeProperty = (Property)typeExtProperties.next();
                if (typeProperty instanceof PropertySet)
                {
                    PropertySet propertySet = (PropertySet)typeProperty;
                    // Scans all of the entity's extension properties again for every type set, so
                    // the cost grows with the number of type sets times the number of entity
                    // properties.
                    Iterator entityExtProperties = entity.getExtensionProperties();
                    while (entityExtProperties.hasNext())
                    {
                        IProperty entityProperty = (IProperty)entityExtProperties.next();
                        if (entityProperty instanceof PropertySet && entityProperty != propertySet)
                        {
                            PropertySet targetSet = (PropertySet)entityProperty;
                            if (targetSet.getName().equals(propertySet.getName()))
                            {
                                // The type set is removed too, because addTypePropertySets
                                // attached it to the entity directly and the merged set now
                                // carries its values.
                                toDispose.add(propertySet);
                                PropertySet merged = internPropertySet(mergeSets(targetSet,
                                        propertySet));
                                toDispose.add(targetSet);
                                toAdd.add(merged);
                            }
                        }
                    }
                }
            }
            // Removals and additions are collected first and applied after the loops, so the
            // entity's extension properties are not changed while their iterator is in use. The
            // same set may be listed for removal more than once.
            for (PropertySet property : toDispose)
            {
                entity.removeExtensionProperty(property);
            }
            for (PropertySet property : toAdd)
            {
                entity.addExtensionProperty(property.getName(), property);
            }
        }
    }

    /**
     * Recreates the property in the target set with the same name, class and value, passing true
     * for the last argument exactly when the old status is 4. A DoubleProperty also keeps its
     * quantity type, which setValue alone would not carry over.
     */
    private static void copyProperty(PropertySet set, Property<?> property)
    {
        Property<?> newProperty =
                set.setValue(property.getName(), property.getClass(), property.getValue(),
                        property.getStatus() == 4);
        if (newProperty instanceof DoubleProperty && property instanceof DoubleProperty)
        {
            DoubleProperty newDProperty = (DoubleProperty)newProperty;
            DoubleProperty oldDProperty = (DoubleProperty)property;
            newDProperty.setQuantityType(oldDProperty.getQuantityType());
        }
    }

    /**
     * Returns a new set with the target's name and source. It holds all of the target's properties
     * plus those of the source whose names the target lacks, so the target wins on conflicts. For
     * example, target {Width=1} and source {Width=2, Height=3} give {Width=1, Height=3}. Passing
     * the same set twice yields a plain copy.
     */
    private PropertySet mergeSets(PropertySet targetSet, PropertySet source)
    {
        PropertySet newSet = new PropertySet(null);
        newSet.setName(targetSet.getName());
        newSet.setSource(targetSet.getSource());

        Iterator properties = targetSet.getProperties();
        while (properties.hasNext())
        {
            Property property = (Property)properties.next();
            copyProperty(newSet, property);
        }
        Iterator sourceProperties = source.getProperties();
        while (sourceProperties.hasNext())
        {
            Property property = (Property)sourceProperties.next();
            if (newSet.getProperty(property.getName()) == null)
            {
                copyProperty(newSet, property);
            }
        }
        return newSet;
    }

    /**
     * Copies the entity's existing "Ifc Dimensions" set and overwrites width and height in the
     * copy, or creates the set when none exists. The set is then interned and attached again.
     */
    private void addOverallDimensions(SEntity window, IFCPOSITIVELENGTHMEASURE overallWidth,
            IFCPOSITIVELENGTHMEASURE overallHeight)
    {

        String QSETNAME = "Ifc Dimensions";
        PropertySet qSet = (PropertySet)window.getExtensionProperty(QSETNAME);
        if (qSet == null)
        {

            qSet = new PropertySet(window);
            qSet.setSource("IFC");
            qSet.setName(QSETNAME);
        }
        else
        {
            // The existing set may be an interned instance shared with other entities, so it is
            // detached and copied. Writing into the copy leaves those other entities unchanged.
            window.removeExtensionProperty(qSet);
            qSet = mergeSets(qSet, qSet);
        }

        // Width is scaled through lengthOrZero. When the property is missing it is created with 1
        // as the third constructor argument; otherwise the value is overwritten in place in the
        // copy.
        double value = ifc4Interface.lengthOrZero(overallWidth);
        String key = "Overall Width";

        DoubleProperty currentProperty = (DoubleProperty)qSet.getProperty(key);
        if (currentProperty == null)
        {
            qSet.addProperty(key, new DoubleProperty(window, value, 1));
        }
        else
        {
            currentProperty.setValue(value, true);
        }

        // Height follows the same create-or-overwrite steps as width.
        value = ifc4Interface.lengthOrZero(overallHeight);
        key = "Overall Height";

        currentProperty = (DoubleProperty)qSet.getProperty(key);
        if (currentProperty == null)
        {
            qSet.addProperty(key,
                    new DoubleProperty(window, value, 1));
        }
        else
        {
            currentProperty.setValue(value, true);
        }

        // Interning may return an equal cached set and delete this copy, which is why the returned
        // set is the one attached.
        qSet = internPropertySet(qSet);

        window.addExtensionProperty(qSet.getName(), qSet);

    }

    // Returns an equal cached set if there is one, otherwise caches and returns the given set.
    private PropertySet internPropertySet(PropertySet propertySet)
    {
        // Built lazily on first use and seeded with the model's already cached sets, so sets from
        // the model are reused before new ones are kept. The initial capacity of 1001 only sizes
        // the table.
        if (cachedSets == null)
        {
            cachedSets = new HashMap(1001);
            Collection<PropertySet> cachedPropertySets =
                    (Collection<PropertySet>)ifc4Interface.getModel().getCachedPropertySets();
            for (PropertySet cachedPropertySet : cachedPropertySets)
            {
                PropertySetKey propertySetKey = new PropertySetKey(cachedPropertySet);
                cachedSets.put(propertySetKey, cachedPropertySet);
            }
        }

        PropertySetKey propertySetKey = new PropertySetKey(propertySet);
        // Lookup is by contents through PropertySetKey, not by identity.
        PropertySet interned = (PropertySet)cachedSets.get(propertySetKey);
        if (interned == null)
        {
            cachedSets.put(propertySetKey, propertySet);
            interned = propertySet;
        }
        else
        {
            // The duplicate is deleted, so callers must stop using the argument and use the
            // returned set.
            propertySet.delete();
            ++duplicateCount;
        }
        return interned;
    }

    /**
     * Returns a snapshot list of the cache's values, including sets seeded from the model, or the
     * shared immutable empty list when nothing has been interned yet.
     */
    Collection getInternedSets()
    {
        List sets = Collections.EMPTY_LIST;
        if (cachedSets != null)
        {
            sets = new ArrayList(cachedSets.values());
        }
        return sets;
    }

    /**
     * HashMap key that compares PropertySets by their mappings, through mappingHashCode and
     * mappingEquals, instead of by identity, so that two sets with equal contents find the same
     * cache entry.
     */
    private class PropertySetKey
    {
        private final PropertySet propertySet;
        private boolean hashed = false;
        private int cachedHash = 0;

        PropertySetKey(PropertySet propertySet)
        {
            this.propertySet = propertySet;
        }

        public String toString()
        {
            return propertySet.getName();
        }

        /**
         * Delegates to mappingHashCode, so keys of sets with equal mappings land in the same
         * bucket, and the value is kept in cachedHash.
         */
        public int hashCode()
        {
            if (!hashed)
            {
                this.cachedHash = propertySet.mappingHashCode();
            }
            return cachedHash;
        }

        /**
         * Two keys are equal when both wrap null or when mappingEquals holds. The class check
         * means only another PropertySetKey can match.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            PropertySetKey other = (PropertySetKey)obj;
            if (propertySet == null)
            {
                if (other.propertySet != null)
                {
                    return false;
                }
            }
            else if (!propertySet.mappingEquals(other.propertySet))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Maps IFC objects to the entities imported for them by global id, keeping input order.
     * Non-root objects are logged and skipped, while null entries, missing ids and objects that
     * were never imported are skipped silently, so the result may be shorter than the input.
     */
    private ArrayList<SEntity> toEntities(final List<IFCOBJECTDEFINITION> ifcEntities)
    {
        ArrayList<SEntity> selection = new ArrayList();
        selection.ensureCapacity(ifcEntities.size());
        for (Object object : ifcEntities)
        {
            if (object instanceof IFCROOT)
            {
                IFCROOT ifcRoot = (IFCROOT)object;
                IFCGLOBALLYUNIQUEID globalId = ifcRoot.getGlobalId();
                if (globalId != null)
                {
                    String ifcGlobalID = globalId.getStringValue();
                    SEntity sbjEntity =
                            ifc4Interface.getModel().getImportedObjects().get(ifcGlobalID);
                    if (sbjEntity != null)
                    {
                        selection.add(sbjEntity);
                    }
                }
            }
            else if (object != null)
            {
                Class<?> objectClass = object.getClass();
                System.err.println("Invalid Vector<IFCOBJECT> element " + objectClass);
            }
        }
        return selection;
    }

    /**
     * Names the set and fills it according to the kind of definition. A null definition, or an
     * element quantity with no quantities, leaves the set unnamed and empty, and callers then drop
     * it. The lining and panel definitions get fixed names and add only their non-null attributes.
     */
    private void populateSet(PropertySet propertySet, IFCPROPERTYSETDEFINITION ifcsetDefinition)
    {
        if (ifcsetDefinition == null)
        {
            return;
        }

        IFCLABEL ifcLabel = ifcsetDefinition.getName();
        String propertyName = null;
        if (ifcLabel != null)
        {
            propertyName = ifcLabel.getStringValue();
        }

        if (ifcsetDefinition instanceof IFCPROPERTYSET)
        {
            // An unnamed property set falls back to a generic name, so it still has a key when
            // attached to entities.
            if (propertyName == null)
            {
                propertyName = "IfcPropertySet";
            }

            propertySet.setName(propertyName);

            // An ignored set is named but stays empty, so addPropertySets and addTypePropertySets
            // drop it.
            if (!IfcPlugin.getInstance().isPropertySetIgnored(propertyName))
            {
                IFCPROPERTYSET ifcPropertySet = (IFCPROPERTYSET)ifcsetDefinition;
                List<IFCPROPERTY> ifcProperties = (List<IFCPROPERTY>)(List)ifcPropertySet.getHasProperties();

                for (IFCPROPERTY ifcProperty : ifcProperties)
                {
                    addProperty(propertySet, null, ifcProperty);
                }
            }
        }
        else if (ifcsetDefinition instanceof IFCELEMENTQUANTITY)
        {
            IFCELEMENTQUANTITY elementQuantity = (IFCELEMENTQUANTITY)ifcsetDefinition;
            List<IFCPHYSICALQUANTITY> quantities = elementQuantity.getQuantities();
            if (!quantities.isEmpty())
            {
                if (propertyName == null)
                {
                    propertyName = "IfcElementQuantity";
                }
                propertySet.setName(propertyName);

                if (!IfcPlugin.getInstance().isPropertySetIgnored(propertyName))
                {
                    for (IFCPHYSICALQUANTITY quantity : quantities)
                    {
                        addQuantity(propertySet, null, quantity);
                    }
                }
            }
        }
        else if (ifcsetDefinition instanceof IFCDOORLININGPROPERTIES)
        {
            IFCDOORLININGPROPERTIES lining = (IFCDOORLININGPROPERTIES)ifcsetDefinition;

            propertyName = "IfcDoorLiningProperties";
            propertySet.setName(propertyName);
            addValue(propertySet, "LiningDepth", lining.getLiningDepth());
            addValue(propertySet, "LiningThickness", lining.getLiningThickness());
            addValue(propertySet, "ThresholdDepth", lining.getThresholdDepth());
            addValue(propertySet, "ThresholdThickness", lining.getThresholdThickness());
            addValue(propertySet, "TransomThickness", lining.getTransomThickness());
            addValue(propertySet, "TransomOffset", lining.getTransomOffset());
            addValue(propertySet, "LiningOffset", lining.getLiningOffset());
            addValue(propertySet, "ThresholdOffset", lining.getThresholdOffset());
            addValue(propertySet, "CasingThickness", lining.getCasingThickness());
            addValue(propertySet, "CasingDepth", lining.getCasingDepth());
        }
        else if (ifcsetDefinition instanceof IFCDOORPANELPROPERTIES)
        {
            IFCDOORPANELPROPERTIES panel = (IFCDOORPANELPROPERTIES)ifcsetDefinition;

            propertyName = "IfcDoorPanelProperties";
            propertySet.setName(propertyName);
            addValue(propertySet, "PanelDepth", panel.getPanelDepth());
            addValue(propertySet, "PanelOperation", panel.getPanelOperation());
            addValue(propertySet, "PanelWidth", panel.getPanelWidth());
            addValue(propertySet, "PanelPosition", panel.getPanelPosition());
        }
        else if (ifcsetDefinition instanceof IFCWINDOWLININGPROPERTIES)
        {
            IFCWINDOWLININGPROPERTIES lining = (IFCWINDOWLININGPROPERTIES)ifcsetDefinition;

            propertyName = "IfcWindowLiningProperties";
            propertySet.setName(propertyName);
            addValue(propertySet, "LiningDepth", lining.getLiningDepth());
            addValue(propertySet, "LiningThickness", lining.getLiningThickness());
            addValue(propertySet, "TransomThickness", lining.getTransomThickness());
            addValue(propertySet, "MullionThickness", lining.getMullionThickness());
            addValue(propertySet, "FirstTransomOffset", lining.getFirstTransomOffset());
            addValue(propertySet, "SecondTransomOffset", lining.getSecondTransomOffset());
            addValue(propertySet, "FirstMullionOffset", lining.getFirstMullionOffset());
            addValue(propertySet, "SecondMullionOffset", lining.getSecondMullionOffset());
        }
        else if (ifcsetDefinition instanceof IFCWINDOWPANELPROPERTIES)
        {
            IFCWINDOWPANELPROPERTIES panel = (IFCWINDOWPANELPROPERTIES)ifcsetDefinition;

            propertyName = "IfcWindowPanelProperties";
            propertySet.setName(propertyName);
            addValue(propertySet, "OperationType", panel.getOperationType());
            addValue(propertySet, "PanelPosition", panel.getPanelPosition());
            addValue(propertySet, "FrameDepth", panel.getFrameDepth());
            addValue(propertySet, "FrameThickness", panel.getFrameThickness());
        }
    }

    /**
     * Adds one quantity, and for complex quantities recurses with the parent's name as a dotted
     * prefix. For example, a complex quantity "Outer" holding "Width" yields the key
     * "Outer.Width". Quantities without a name are skipped together with any children.
     */
    private void addQuantity(PropertySet parentPropertySet, String currentPrefix,
            IFCPHYSICALQUANTITY quantity)
    {
        IFCLABEL nameLabel = quantity.getName();
        if (nameLabel == null)
        {
            return;
        }
        else
        {
            String name = nameLabel.getStringValue();

            if (currentPrefix != null)
            {
                name = currentPrefix + "." + name;
            }

            if (quantity instanceof IFCPHYSICALSIMPLEQUANTITY)
            {
                IFCPHYSICALSIMPLEQUANTITY simpleQuantity = (IFCPHYSICALSIMPLEQUANTITY)quantity;
                Object value = null;

                // The raw quantity value is taken without unit scaling here. An unknown simple
                // quantity class leaves the value null, which is then stored as an empty
                // ObjectProperty.
                if (simpleQuantity instanceof IFCQUANTITYLENGTH)
                {
                    value = ((IFCQUANTITYLENGTH)simpleQuantity).getLengthValue();
                }
                else if (simpleQuantity instanceof IFCQUANTITYAREA)
                {
                    value = ((IFCQUANTITYAREA)simpleQuantity).getAreaValue();
                }
                else if (simpleQuantity instanceof IFCQUANTITYVOLUME)
                {
                    value = ((IFCQUANTITYVOLUME)simpleQuantity).getVolumeValue();
                }
                else if (simpleQuantity instanceof IFCQUANTITYCOUNT)
                {
                    value = ((IFCQUANTITYCOUNT)simpleQuantity).getCountValue();
                }
                else if (simpleQuantity instanceof IFCQUANTITYWEIGHT)
                {
                    value = ((IFCQUANTITYWEIGHT)simpleQuantity).getWeightValue();
                }
                else if (simpleQuantity instanceof IFCQUANTITYTIME)
                {
                    value = ((IFCQUANTITYTIME)simpleQuantity).getTimeValue();
                }

                if (simpleQuantity.getUnit() != null)
                {
                }

                // Passing no converter makes addConvertedValue choose one from the value's runtime
                // class.
                addConvertedValue(parentPropertySet, name, value, null);
            }
            else if (quantity instanceof IFCPHYSICALCOMPLEXQUANTITY)
            {
                IFCPHYSICALCOMPLEXQUANTITY complexQuantity = (IFCPHYSICALCOMPLEXQUANTITY)quantity;
                Iterator subQuantities = complexQuantity.getHasQuantities().iterator();

                while (subQuantities.hasNext())
                {
                    IFCPHYSICALQUANTITY subQuantity = (IFCPHYSICALQUANTITY)subQuantities.next();
                    addQuantity(parentPropertySet, name, subQuantity);
                }
            }
        }
    }

    /**
     * Adds one property; complex properties recurse with dotted names the same way as addQuantity.
     * Null properties and properties without a name are skipped, together with any sub-properties.
     * A property that is neither simple nor complex adds nothing.
     */
    private void addProperty(PropertySet parentPropertySet, String currentPrefix,
            IFCPROPERTY property)
    {
        if (property == null)
        {
            return;
        }
        else
        {
            IFCIDENTIFIER nameIdentifier = property.getName();
            if (nameIdentifier == null)
            {
                return;
            }
            else
            {
                String name = nameIdentifier.getStringValue();

                if (currentPrefix != null)
                {
                    name = currentPrefix + "." + name;
                }

                if (property instanceof IFCSIMPLEPROPERTY)
                {
                    IFCSIMPLEPROPERTY simpleProperty = (IFCSIMPLEPROPERTY)property;

                    if (simpleProperty instanceof IFCPROPERTYSINGLEVALUE)
                    {
                        IFCPROPERTYSINGLEVALUE singleListProperty =
                                (IFCPROPERTYSINGLEVALUE)simpleProperty;
                        addConvertedValue(parentPropertySet, name,
                                singleListProperty.getNominalValue(), null);
                    }
                    else if (simpleProperty instanceof IFCPROPERTYLISTVALUE)
                    {
                        IFCPROPERTYLISTVALUE multiListProperty =
                                (IFCPROPERTYLISTVALUE)simpleProperty;
                        List listValues = multiListProperty.getListValues();

                        addConvertedValue(parentPropertySet, name, listValues, listConverter);
                    }
                    else if (simpleProperty instanceof IFCPROPERTYENUMERATEDVALUE)
                    {
                        IFCPROPERTYENUMERATEDVALUE enumerationProperty =
                                (IFCPROPERTYENUMERATEDVALUE)simpleProperty;
                        List enumValues = enumerationProperty.getEnumerationValues();

                        // A null list still adds an empty ObjectProperty under the name. A single
                        // value is converted on its own so it keeps its own property type, while
                        // several values go through listConverter.
                        if (enumValues == null)
                        {
                            addConvertedValue(parentPropertySet, name, null, null);
                        }
                        else if (enumValues.size() == 1)
                        {
                            addConvertedValue(parentPropertySet, name, enumValues.get(0), null);
                        }
                        else
                        {
                            addConvertedValue(parentPropertySet, name, enumValues, listConverter);
                        }
                    }
                    else if (simpleProperty instanceof IFCPROPERTYBOUNDEDVALUE)
                    {
                        IFCPROPERTYBOUNDEDVALUE boundedProperty =
                                (IFCPROPERTYBOUNDEDVALUE)simpleProperty;

                        // Both bounds are put in the Vector even when null, and listConverter
                        // drops the nulls. One bound therefore becomes a plain value, two become a
                        // two-element Vector, and none gives null.
                        Vector limitValues = new Vector();
                        limitValues.add(boundedProperty.getLowerBoundValue());
                        limitValues.add(boundedProperty.getUpperBoundValue());

                        addConvertedValue(parentPropertySet, name, limitValues, listConverter);
                    }
                    else if (simpleProperty instanceof IFCPROPERTYREFERENCEVALUE)
                    {
                        IFCPROPERTYREFERENCEVALUE referenceProperty =
                                (IFCPROPERTYREFERENCEVALUE)simpleProperty;
                        IFCOBJECTREFERENCESELECT ifcReference = referenceProperty.getPropertyReference();

                        // findReferenceConverter returns null for any reference, so reference
                        // properties reach the unsupported log.
                        ValueConverter converter = findReferenceConverter(ifcReference);
                        if (converter != null)
                        {
                            addConvertedValue(parentPropertySet, name, ifcReference, converter);
                        }
                        else
                        {
                            System.err.println("Unsupported property set property: "
                                    + simpleProperty.getClass().getName());
                        }
                    }
                    else if (simpleProperty != null)
                    {
                        System.err.println("Unsupported property set property: "
                                + simpleProperty.getClass().getName());
                    }
                }
                else if (property instanceof IFCCOMPLEXPROPERTY)
                {
                    IFCCOMPLEXPROPERTY complexProperty = (IFCCOMPLEXPROPERTY)property;
                    Iterator subProperties = complexProperty.getHasProperties().iterator();

                    while (subProperties.hasNext())
                    {
                        IFCPROPERTY subProperty = (IFCPROPERTY)subProperties.next();
                        addProperty(parentPropertySet, name, subProperty);
                    }

                }
            }
        }
    }

    /**
     * Its only caller is addProperty, for reference values; a null result makes addProperty log
     * the property as unsupported.
     */
    private ValueConverter findReferenceConverter(IFCOBJECTREFERENCESELECT ifcReference)
    {
        // Property references are not supported.
        return null;
    }


    /**
     * Unlike addConvertedValue, a null value adds nothing at all, so missing attributes leave no
     * property behind.
     */
    private void addValue(PropertySet proptertySet, String label, Object value)
    {
        if (value != null)
        {
            addConvertedValue(proptertySet, label, value, null);
        }
    }

    /**
     * When no converter is given and the value is non-null, one is chosen from the value's runtime
     * class. When none is found, an ObjectProperty with a null value is stored, not the raw value.
     * For example, a solid angle measure is logged as unsupported and stored as an empty
     * ObjectProperty.
     */
    private void addConvertedValue(PropertySet propertySet, String name, Object value,
            ValueConverter converter)
    {
        if (converter == null && value != null)
        {
            converter = converterFor(value.getClass());
        }

        Object renlerexValue = null;
        Class renlerexClass = ObjectProperty.class;

        if (converter != null)
        {
            renlerexValue = converter.convert(value);
            renlerexClass = converter.getValueClass();
        }

        putProperty(propertySet, name, renlerexClass, renlerexValue, converter);
    }

    /**
     * Pairs a conversion with the Property class that receives its result. configureProperty is a
     * hook that runs after putProperty creates the property. The class is an inner class, so the
     * anonymous converters can reach ifc4Interface and the other converters.
     */
    @ExtensionInterface
    abstract class ValueConverter
    {
        private final Class valueClass;

        ValueConverter(Class valueClass)
        {
            this.valueClass = valueClass;
        }

        public void configureProperty(Property property)
        {
        }

        protected Class getValueClass()
        {
            return valueClass;
        }

        protected abstract Object convert(Object value);
    }

    /**
     * Builds a fresh "Ifc Dimensions" set owned by the tendon from its non-null attributes, each
     * converted by its class, then interns and attaches it. Unlike addOverallDimensions, it does
     * not merge with a set of that name the entity may already have.
     */
    void addTendonDimensions(IFCTENDON ifcTendon)
    {
        String ifcId = ifcTendon.getGlobalId().getStringValue();
        SEntity tendon = ifc4Interface.getModel().getImportedObjects().get(ifcId);
        if (tendon != null)
        {
            PropertySet qSet = new PropertySet(tendon);
            qSet.setSource("IFC");
            qSet.setName("Ifc Dimensions");

            addValue(qSet, "SteelGrade", ifcTendon.getSteelGrade());
            addValue(qSet, "PredefinedType", ifcTendon.getPredefinedType());
            addValue(qSet, "NominalDiameter", ifcTendon.getNominalDiameter());
            addValue(qSet, "CrossSectionArea", ifcTendon.getCrossSectionArea());
            addValue(qSet, "TensionForce", ifcTendon.getTensionForce());
            addValue(qSet, "PreStress", ifcTendon.getPreStress());
            addValue(qSet, "FrictionCoefficient", ifcTendon.getFrictionCoefficient());
            addValue(qSet, "AnchorageSlip", ifcTendon.getAnchorageSlip());
            addValue(qSet, "MinCurvatureRadius", ifcTendon.getMinCurvatureRadius());

            qSet = internPropertySet(qSet);
            tendon.addExtensionProperty(qSet.getName(), qSet);
        }
    }

    /**
     * Same steps as addTendonDimensions, using the reinforcing bar's grade, diameter, area, length
     * and surface.
     */
    void addRebarDimensions(IFCREINFORCINGBAR ifcRebar)
    {
        String ifcId = ifcRebar.getGlobalId().getStringValue();
        SEntity rebar = ifc4Interface.getModel().getImportedObjects().get(ifcId);
        if (rebar != null)
        {
            PropertySet qSet = new PropertySet(rebar);
            qSet.setSource("IFC");
            qSet.setName("Ifc Dimensions");

            addValue(qSet, "SteelGrade", ifcRebar.getSteelGrade());
            addValue(qSet, "NominalDiameter", ifcRebar.getNominalDiameter());
            addValue(qSet, "CrossSectionArea", ifcRebar.getCrossSectionArea());
            addValue(qSet, "BarLength", ifcRebar.getBarLength());
            addValue(qSet, "BarSurface", ifcRebar.getBarSurface());

            qSet = internPropertySet(qSet);
            rebar.addExtensionProperty(qSet.getName(), qSet);
        }
    }

    /**
     * Same steps as addTendonDimensions, using the mesh's grade, sizes, bar diameters, bar areas
     * and bar spacings.
     */
    void addMeshDimensions(IFCREINFORCINGMESH ifcMesh)
    {
        String ifcId = ifcMesh.getGlobalId().getStringValue();
        SEntity mesh = ifc4Interface.getModel().getImportedObjects().get(ifcId);
        if (mesh != null)
        {
            PropertySet qSet = new PropertySet(mesh);
            qSet.setSource("IFC");
            qSet.setName("Ifc Dimensions");

            addValue(qSet, "SteelGrade", ifcMesh.getSteelGrade());
            addValue(qSet, "MeshLength", ifcMesh.getMeshLength());
            addValue(qSet, "MeshWidth", ifcMesh.getMeshWidth());
            addValue(qSet, "LongitudinalBarNominalDiameter",
                    ifcMesh.getLongitudinalBarNominalDiameter());
            addValue(qSet, "TransverseBarNominalDiameter",
                    ifcMesh.getTransverseBarNominalDiameter());
            addValue(qSet, "LongitudinalBarCrossSectionArea",
                    ifcMesh.getLongitudinalBarCrossSectionArea());
            addValue(qSet, "TransverseBarCrossSectionArea",
                    ifcMesh.getTransverseBarCrossSectionArea());
            addValue(qSet, "LongitudinalBarSpacing", ifcMesh.getLongitudinalBarSpacing());
            addValue(qSet, "TransverseBarSpacing", ifcMesh.getTransverseBarSpacing());

            // The interned set is attached, because an equal cached set replaces this one, which
            // is then deleted.
            qSet = internPropertySet(qSet);
            mesh.addExtensionProperty(qSet.getName(), qSet);
        }
    }

}
