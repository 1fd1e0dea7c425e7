/*
 * Converts IFC2x property sets, element quantities and some element attributes into the
 * application's PropertySet objects, and attaches them to imported entities and types. Each raw
 * IFC value is looked up by its runtime class in a map of ValueConverter objects. The converter
 * gives a plain Java value plus the Property subclass to hold it, and addPropertyValue and
 * setPropertyValue write that into a PropertySet. Every finished set passes through
 * getCanonicalPropertySet, which keeps one instance per distinct content and deletes duplicates,
 * so several entities often share one set instance. mergeTypeAndInstancePropertySets later folds
 * the sets held by a type into each entity that type defines, and the instance values win.
 */
package com.renlerex.sae.step;

import com.renlerex.ifc.ifc.ENUMERATION;
import com.renlerex.ifc.ifc.INTEGER;
import com.renlerex.ifc.ifc.NUMBER;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DateProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.step.ifc2x.IFCAMOUNTOFSUBSTANCEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCAREAMEASURE;
import com.renlerex.sae.step.ifc2x.IFCBOOLEAN;
import com.renlerex.sae.step.ifc2x.IFCCALENDARDATE;
import com.renlerex.sae.step.ifc2x.IFCCOMPLEXNUMBER;
import com.renlerex.sae.step.ifc2x.IFCCOMPLEXPROPERTY;
import com.renlerex.sae.step.ifc2x.IFCCONTEXTDEPENDENTMEASURE;
import com.renlerex.sae.step.ifc2x.IFCCOUNTMEASURE;
import com.renlerex.sae.step.ifc2x.IFCDERIVEDMEASUREVALUE;
import com.renlerex.sae.step.ifc2x.IFCDESCRIPTIVEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCDOORLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCDOORPANELPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCELECTRICCURRENTMEASURE;
import com.renlerex.sae.step.ifc2x.IFCELEMENTQUANTITY;
import com.renlerex.sae.step.ifc2x.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc2x.IFCIDENTIFIER;
import com.renlerex.sae.step.ifc2x.IFCINTEGER;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCLOGICAL;
import com.renlerex.sae.step.ifc2x.IFCLUMINOUSINTENSITYMEASURE;
import com.renlerex.sae.step.ifc2x.IFCMASSMEASURE;
import com.renlerex.sae.step.ifc2x.IFCNORMALISEDRATIOMEASURE;
import com.renlerex.sae.step.ifc2x.IFCNUMERICMEASURE;
import com.renlerex.sae.step.ifc2x.IFCOBJECT;
import com.renlerex.sae.step.ifc2x.IFCOBJECTREFERENCESELECT;
import com.renlerex.sae.step.ifc2x.IFCOBJECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPARAMETERVALUE;
import com.renlerex.sae.step.ifc2x.IFCPHYSICALCOMPLEXQUANTITY;
import com.renlerex.sae.step.ifc2x.IFCPHYSICALQUANTITY;
import com.renlerex.sae.step.ifc2x.IFCPHYSICALQUANTITY_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPHYSICALSIMPLEQUANTITY;
import com.renlerex.sae.step.ifc2x.IFCPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVEPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVERATIOMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPROPERTY;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYBOUNDEDVALUE;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYENUMERATEDVALUE;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYLISTVALUE;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYREFERENCEVALUE;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSETDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSETDEFINITION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc2x.IFCPROPERTY_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCQUANTITYAREA;
import com.renlerex.sae.step.ifc2x.IFCQUANTITYCOUNT;
import com.renlerex.sae.step.ifc2x.IFCQUANTITYLENGTH;
import com.renlerex.sae.step.ifc2x.IFCQUANTITYTIME;
import com.renlerex.sae.step.ifc2x.IFCQUANTITYVOLUME;
import com.renlerex.sae.step.ifc2x.IFCQUANTITYWEIGHT;
import com.renlerex.sae.step.ifc2x.IFCRATIOMEASURE;
import com.renlerex.sae.step.ifc2x.IFCREAL;
import com.renlerex.sae.step.ifc2x.IFCREINFORCINGBAR;
import com.renlerex.sae.step.ifc2x.IFCREINFORCINGMESH;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSIMPLEPROPERTY;
import com.renlerex.sae.step.ifc2x.IFCSOLIDANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCTENDON;
import com.renlerex.sae.step.ifc2x.IFCTEXT;
import com.renlerex.sae.step.ifc2x.IFCTHERMODYNAMICTEMPERATUREMEASURE;
import com.renlerex.sae.step.ifc2x.IFCTIMEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCTIMESTAMP;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc2x.IFCVALUE;
import com.renlerex.sae.step.ifc2x.IFCVALUE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCVOLUMEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCWINDOW;
import com.renlerex.sae.step.ifc2x.IFCWINDOWLININGPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCWINDOWPANELPROPERTIES;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds both the converter map and the canonical-set cache, so sets built through all
 * calls on the same instance are deduplicated against each other.
 */
public class Ifc2xPropertySetUtils
{
private static final Logger logger = LoggerFactory.getLogger(Ifc2xPropertySetUtils.class);

	/**
	 * Keys are exact runtime classes of IFC values; values are converters or null. The null
	 * entries are for solid angle, amount of substance and complex number, and they make those
	 * types read as unsupported, just like a missing key.
	 */
	private final HashMap converterMap = new HashMap();

    /**
     * Shared by identifier, text, label and descriptive-measure values; the text is stored
     * unchanged in a StringProperty.
     */
    private final ValueConverter stringConverter = new ValueConverter(StringProperty.class)
    	{ protected Object convert(Object value)
    		{
    			if (value == null)
    				return null;
    			else
    				return ((STRING)value).getStringValue();
			}
    	};

    /**
     * Reads the REAL value with no unit scaling. Measures registered directly against it (time,
     * mass, temperature, ratio and others) keep their file values, and ratioConverter calls it on
     * unwrapped inner values.
     */
    final ValueConverter doubleConverter = new ValueConverter(DoubleProperty.class)
    	{ protected Object convert(Object value)
    		{ 
    			if (value == null)
    				return null;
    			else
    				return new Double(((REAL)value).getValue());
			}
    	};

    /**
     * Unwraps the IFC boolean into the value stored in a BooleanProperty.
     */
    private final ValueConverter booleanConverter = new ValueConverter(BooleanProperty.class)
    	{ protected Object convert(Object value)
    		{ 
    			if (value == null)
    				return null;
    			else
    				return ((IFCBOOLEAN)value).getBooleanValue(); 
			}
    	};

    /**
     * Boxes the IFC integer for an IntegerProperty; no scaling applies.
     */
    private final ValueConverter integerConverter = new ValueConverter(IntegerProperty.class)
    	{ protected Object convert(Object value)
    		{ 
    			if (value == null)
    				return null;
    			else
    				return new Integer(((IFCINTEGER)value).getValue()); 
			}
    	};

    /**
     * Logical values keep their string form and go into a StringProperty, not a BooleanProperty.
     */
    private final ValueConverter logicalConverter = new ValueConverter(StringProperty.class)
    	{ protected Object convert(Object value)
    		{ 
    			if (value == null)
    				return null;
    			else
    				return ((IFCLOGICAL)value).getStringValue(); 
    		}
    	};


    /**
     * Scales through ifc2xInterface.toLengthValue, which is read when convert runs rather than
     * when the converter is built; that matters because field initializers run before the
     * constructor assigns ifc2xInterface. configure marks the created property with quantity type
     * 1.
     */
    final ValueConverter lengthConverter = new ValueConverter(DoubleProperty.class)
    	{ protected Object convert(Object value)
			{ 
				if (value == null)
					return null;
				else
					return new Double(ifc2xInterface.toLengthValue((REAL)value)); 
			}

    		public void configure(Property property)
    		{
    			((DoubleProperty)property).setQuantityType(1); 
    		}
    	};

    /**
     * Same pattern as lengthConverter, using area scaling and quantity type 2.
     */
    private final ValueConverter areaConverter = new ValueConverter(DoubleProperty.class)
    	{ protected Object convert(Object value)
			{ 
    			if (value == null)
    				return null;
    			else
    				return new Double(ifc2xInterface.toAreaValue((REAL)value)); 
			}

    		public void configure(Property property)
    		{
    			((DoubleProperty)property).setQuantityType(2); 
    		}
    	};

	/**
	 * Same pattern as lengthConverter, using volume scaling and quantity type 3.
	 */
	private final ValueConverter volumeConverter = new ValueConverter(DoubleProperty.class)
		{ protected Object convert(Object value)
			{ 
				if (value == null)
					return null;
				else
					return new Double(ifc2xInterface.toVolumeValue((REAL)value)); 
			}

			public void configure(Property property)
			{
				((DoubleProperty)property).setQuantityType(3); 
			}
		};

	/**
	 * Unwraps the inner value and hands it to lengthConverter, so the same scaling applies.
	 * configure is repeated here because setPropertyValue calls configure on the converter that
	 * was selected, which is this one and not lengthConverter.
	 */
	private final ValueConverter positiveLengthConverter = new ValueConverter(DoubleProperty.class)
    	{ protected Object convert(Object value)
			{ 
				return lengthConverter.convert(((IFCPOSITIVELENGTHMEASURE)value).getValue());
			}

    		public void configure(Property property)
    		{
    			((DoubleProperty)property).setQuantityType(1); 
    		}
    	};

	/**
	 * Used for numeric and count measures: the NUMBER value becomes a Double with no scaling and
	 * no quantity type.
	 */
	private final ValueConverter numberConverter = new ValueConverter(DoubleProperty.class)
		{ protected Object convert(Object value)
			{ 
				if (value == null)
					return null;
				else
					return new Double(((NUMBER)value).getValue()); 
			}
		};


    /**
     * Scales through toPlaneAngleValue and marks the property with quantity type 5.
     */
    final ValueConverter planeAngleConverter = new ValueConverter(DoubleProperty.class)
    	{ protected Object convert(Object value)
			{ 
    			if (value == null)
    				return null;
    			else
    				return new Double(ifc2xInterface.toPlaneAngleValue((REAL)value)); 
			}

    		public void configure(Property property)
    		{
    			((DoubleProperty)property).setQuantityType(5); 
    		}
    	};

	/**
	 * Unwraps the inner value and delegates to planeAngleConverter, repeating its quantity type
	 * for the same reason as positiveLengthConverter.
	 */
	private final ValueConverter positivePlaneAngleConverter = new ValueConverter(DoubleProperty.class)
    	{ protected Object convert(Object value)
			{ 
				return planeAngleConverter.convert(((IFCPOSITIVEPLANEANGLEMEASURE)value).getValue());
			}

    		public void configure(Property property)
    		{
    			((DoubleProperty)property).setQuantityType(5); 
    		}
    	};

	/**
	 * Registered for both positive and normalised ratios. Each case unwraps the inner value and
	 * reuses doubleConverter, and any other input gives null.
	 */
	private final ValueConverter ratioConverter = new ValueConverter(DoubleProperty.class)
		{ protected Object convert(Object value)
			{ 
				if (value instanceof IFCPOSITIVERATIOMEASURE)
					return doubleConverter.convert(((IFCPOSITIVERATIOMEASURE)value).getValue());
				else if (value instanceof IFCNORMALISEDRATIOMEASURE)
					return doubleConverter.convert(((IFCNORMALISEDRATIOMEASURE)value).getValue());
				else
					return null;
			}
		};

	/**
	 * Handles list, enumerated and bounded values. Each element is converted with the converter
	 * matched to its own class, so mixed element types are allowed.
	 */
	private final ValueConverter vectorConverter = new ValueConverter(ObjectProperty.class)
		{ protected Object convert(Object value)
			{ 
				if (value == null)
					return null;
				else
				{
					IFCVALUE_VECTOR ifcVector = (IFCVALUE_VECTOR)value;
					Vector vector = new Vector(ifcVector.size());

					int index = 0;
					for (Iterator iterator = ifcVector.iterator(); iterator.hasNext(); ++index)
					{
						IFCVALUE item = (IFCVALUE)iterator.next();
						// Null elements, and elements with no converter, are dropped, so the
						// result can be shorter than the input. A conversion that returns null is
						// still added.
						if (item != null)
						{
							ValueConverter converter = findConverter(item.getClass());
							if (converter != null)
								vector.add(converter.convert(item));
						}
					}

					// The result collapses by size. For example, a bounded value with only an
					// upper bound of 5.0 leaves one element after nulls are skipped, so the Double
					// itself is returned rather than a one-element Vector. No elements gives null.
					if (vector.size() == 0)
						return null;
					else if (vector.size() == 1)
						return vector.get(0);
					else
						return vector;
				}
			}
		};

	/**
	 * Reached through the fallback in findConverter for any subclass of IFCDERIVEDMEASUREVALUE.
	 * REAL and INTEGER content both become Double, so integer-valued derived measures still land
	 * in a DoubleProperty. Anything else gives null.
	 */
	private final ValueConverter derivedMeasureConverter = new ValueConverter(DoubleProperty.class)
		{ protected Object convert(Object value)
			{ 
				Double doubleValue;
				if (value instanceof REAL)
				{
					REAL real = (REAL)value;
					doubleValue = new Double(real.getValue());
				}
				else if (value instanceof INTEGER)
				{
					INTEGER integer = (INTEGER)value;
					doubleValue = new Double(integer.getValue());
				}
				else
					doubleValue = null;

				return doubleValue;
			}
		};

	/**
	 * Stores the enumeration's key text. It is reached for ENUMERATION subclasses through the
	 * fallback in findConverter.
	 */
	private final ValueConverter enumerationConverter = new ValueConverter(StringProperty.class)
		{ protected Object convert(Object value)
			{ 
				if (value instanceof ENUMERATION)
					return ((ENUMERATION)value).getKey();
				else
					return null;
			}
		};

	/**
	 * IFC timestamps count seconds, while Date counts milliseconds since the epoch. For example,
	 * 86400 becomes 86400000 ms, one day after the epoch.
	 */
	private final ValueConverter timestampConverter = new ValueConverter(DateProperty.class)
		{ protected Object convert(Object value)
			{
				if (value instanceof IFCTIMESTAMP)
				{
					long seconds = ((IFCTIMESTAMP)value).getValue();
					return new Date(seconds * 1000L);
				}
				else
					return null;
			}
		};

	/**
	 * Used only for property reference values that point at a calendar date (see
	 * findReferenceConverter).
	 */
	private final ValueConverter dateConverter = new ValueConverter(DateProperty.class)
		{ protected Object convert(Object value)
			{
				if (value instanceof IFCCALENDARDATE)
				{
					IFCCALENDARDATE ifcCalendarDate = (IFCCALENDARDATE)value;

					int dayOfMonth = ifcCalendarDate.getDayComponent().getValue();
					int month = ifcCalendarDate.getMonthComponent().getValue();
					int year = ifcCalendarDate.getYearComponent().getValue();

					// The clamps bound the day to 1..31 and move the 1-based IFC month to
					// Calendar's 0-based range. Month 12 becomes 11 and month 0 becomes 0, but the
					// day is not checked against the length of the month.
					dayOfMonth = Math.min(31, Math.max(1, dayOfMonth));
					month = Math.min(11, Math.max(0, month - 1));

					// getInstance uses the default time zone, so the result is local midnight. The
					// millisecond reset is needed because the six-argument set leaves the
					// milliseconds of the current time in place.
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.set(year, month, dayOfMonth, 0, 0, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					return calendar.getTime();
				}
				else
					return null;
			}
		};

	/**
	 * Supplies the model, its imported-object lookup and its unit conversions; converters and
	 * helpers read it only after construction.
	 */
	final Ifc2xInterface ifc2xInterface;

	/**
	 * setValue creates or updates the named property as an instance of valueClass. If it throws,
	 * the stack trace is printed and no property is configured. configure runs only when a
	 * converter chose the class, so untyped ObjectProperty fallbacks get no quantity type.
	 */
	private void setPropertyValue(PropertySet propertySet, String name, Class valueClass, Object valueObject, ValueConverter valueConverter)
	{
		Property property = null;
		try
		{
			property = propertySet.setValue(name, valueClass, valueObject, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (valueConverter != null && property != null)
			valueConverter.configure(property);
	}

	/**
	 * Inner (non-static) so the anonymous subclasses can reach ifc2xInterface, findConverter and
	 * the other converters. convert produces a value fitting valueClass, or null; configure
	 * adjusts the property after setValue creates it.
	 */
	@ExtensionInterface
	abstract class ValueConverter
	{
		/**
		 * The Property subclass that addPropertyValue passes to setValue for values this converter
		 * produced.
		 */
		private final Class valueClass;

		ValueConverter(Class valueClass)
		{
			this.valueClass = valueClass;
		}

		protected Class getValueClass()
		{
			return valueClass;
		}

		/**
		 * Does nothing by default; converters whose values carry units override it to set a
		 * quantity type.
		 */
		public void configure(Property property)
		{
		}

		/**
		 * Most implementations return null for null or unexpected input instead of throwing.
		 */
		protected abstract Object convert(Object value);
	}

	/**
	 * The converters already exist as field initializers when this body runs, so registration only
	 * needs the interface assigned first for later conversions to work.
	 */
	public Ifc2xPropertySetUtils(Ifc2xInterface ifc2xInterface)
	{
		this.ifc2xInterface = ifc2xInterface;

		converterMap.put(IFCINTEGER.class, integerConverter);
		converterMap.put(IFCREAL.class, doubleConverter);
		converterMap.put(IFCBOOLEAN.class, booleanConverter);
		converterMap.put(IFCIDENTIFIER.class, stringConverter);
		converterMap.put(IFCTEXT.class, stringConverter);
		converterMap.put(IFCLABEL.class, stringConverter);
		converterMap.put(IFCLOGICAL.class, logicalConverter);
		converterMap.put(IFCVOLUMEMEASURE.class, volumeConverter);
		converterMap.put(IFCTIMEMEASURE.class, doubleConverter);
		converterMap.put(IFCTIMESTAMP.class, timestampConverter);
		converterMap.put(IFCTHERMODYNAMICTEMPERATUREMEASURE.class, doubleConverter);
		// Registered as null on purpose: convertValue and findConverter treat these types as
		// having no converter.
		converterMap.put(IFCSOLIDANGLEMEASURE.class, null);
		converterMap.put(IFCPOSITIVERATIOMEASURE.class, ratioConverter);
		converterMap.put(IFCRATIOMEASURE.class, doubleConverter);
		converterMap.put(IFCPOSITIVEPLANEANGLEMEASURE.class, positivePlaneAngleConverter);
		converterMap.put(IFCPLANEANGLEMEASURE.class, planeAngleConverter);
		converterMap.put(IFCPARAMETERVALUE.class, doubleConverter);
		converterMap.put(IFCNUMERICMEASURE.class, numberConverter);
		converterMap.put(IFCMASSMEASURE.class, doubleConverter);
		converterMap.put(IFCPOSITIVELENGTHMEASURE.class, positiveLengthConverter);
		converterMap.put(IFCLENGTHMEASURE.class, lengthConverter);
		converterMap.put(IFCELECTRICCURRENTMEASURE.class, doubleConverter);
		converterMap.put(IFCDESCRIPTIVEMEASURE.class, stringConverter);
		converterMap.put(IFCCOUNTMEASURE.class, numberConverter);
		converterMap.put(IFCCONTEXTDEPENDENTMEASURE.class, doubleConverter);
		converterMap.put(IFCAREAMEASURE.class, areaConverter);
		converterMap.put(IFCAMOUNTOFSUBSTANCEMEASURE.class, null);
		converterMap.put(IFCLUMINOUSINTENSITYMEASURE.class, doubleConverter);
		converterMap.put(IFCNORMALISEDRATIOMEASURE.class, ratioConverter);
		converterMap.put(IFCCOMPLEXNUMBER.class, null);
		converterMap.put(IFCVALUE_VECTOR.class, vectorConverter);

		// These two keys are never exact runtime classes of concrete values. findConverter uses
		// them as fallbacks for subclasses.
		converterMap.put(IFCDERIVEDMEASUREVALUE.class, derivedMeasureConverter);
		converterMap.put(ENUMERATION.class, enumerationConverter);
	}

	/**
	 * Gives the string form of convertValue's result, or null when there is no converter or the
	 * conversion yields null.
	 */
	String valueToString(IFCVALUE value)
	{
		String string = null;
		Object object = convertValue(value);
		if (object != null)
			string = object.toString();

		return string;
	}

	/**
	 * Looks up only the exact runtime class, with no subclass fallback and no message. A
	 * derived-measure or enumeration subclass therefore gives null here, even though findConverter
	 * would handle it.
	 */
	Object convertValue(IFCVALUE value)
	{
		Object object = null;

		if (value != null)
		{
			ValueConverter converter = (ValueConverter)converterMap.get(value.getClass());

			if (converter != null)
				object = converter.convert(value);
		}

		return object;
	}

	/**
	 * Tries an exact-class match first, then the derived-measure and enumeration fallbacks. If
	 * nothing matches, it reports the class on standard error and returns null.
	 */
	private ValueConverter findConverter(Class valueClass)
	{
		ValueConverter converter = (ValueConverter)converterMap.get(valueClass);
		if (converter == null)
		{
			if (IFCDERIVEDMEASUREVALUE.class.isAssignableFrom(valueClass))
				converter = (ValueConverter)converterMap.get(IFCDERIVEDMEASUREVALUE.class);
			else if (ENUMERATION.class.isAssignableFrom(valueClass))
				converter = (ValueConverter)converterMap.get(ENUMERATION.class);
		}

		if (converter == null)
			System.err.println("Unsupported property set property value: " + valueClass.getName());

		return converter;
	}

	/**
	 * Removes the extension properties imported from IFC.
	 */
	void removeIfcExtensionProperties(Entity entity)
	{
		// "IFC" is the source tag set on each PropertySet this class builds, so this clears the
		// imported sets while leaving sets from other sources.
		entity.removeExtensionPropertiesWithSource("IFC");
	}

	/**
	 * Builds each property set held by a type object and attaches it to the resolved SType. It
	 * stops early if the type has no sets or no defining relations.
	 */
	void addTypePropertySets(IFCTYPEOBJECT type)
	{
		IFCPROPERTYSETDEFINITION_VECTOR propertySets = type.getHasPropertySets();
		if (propertySets == null || propertySets.isEmpty())
			return;

		IFCRELDEFINESBYTYPE_VECTOR defines = type.getObjectTypeOf();
		if (defines == null)
			return;

		// stype may be null; the sets are still built and canonicalized, but nothing is attached.
		SType stype = ifc2xInterface.resolveType(type);

		for (Iterator iterator = defines.iterator(); iterator.hasNext();)
		{
			IFCRELDEFINESBYTYPE relation = (IFCRELDEFINESBYTYPE)iterator.next();
			IFCOBJECT_VECTOR objects = relation.getRelatedObjects();
			ArrayList importedObjects = getImportedEntities(objects);

			// The sets are rebuilt once for every defining relation. Canonicalization collapses
			// the rebuilt copies to one instance and deletes the extras.
			for (Iterator iterator2 = propertySets.iterator(); iterator2.hasNext();)
			{
				IFCPROPERTYSETDEFINITION propertySetDefinition = (IFCPROPERTYSETDEFINITION)iterator2.next();
				PropertySet propertySet = new PropertySet(null);
				propertySet.setSource("IFC");
				populatePropertySet(propertySet, propertySetDefinition);

				propertySet = getCanonicalPropertySet(propertySet);
				// The emptiness check runs after canonicalization. A set left empty by the ignore
				// list, or by unnamed properties, is never attached but can still enter the cache.
				if (propertySet.getProperties().hasNext() && stype != null)
					stype.addExtensionProperty(propertySet.getName(), propertySet);
			}
		}
	}

	/**
	 * Builds one set from the relation's definition and attaches that same instance to every
	 * related object that was imported.
	 */
	void addRelatedPropertySets(IFCRELDEFINESBYPROPERTIES relation)
	{
		IFCOBJECT_VECTOR objects = relation.getRelatedObjects();
		IFCPROPERTYSETDEFINITION propertySetDefinition = relation.getRelatingPropertyDefinition();
		PropertySet propertySet = new PropertySet(null);
		propertySet.setSource("IFC");
		populatePropertySet(propertySet, propertySetDefinition);

		Iterator iterator = propertySet.getProperties();
		// Empty sets return before canonicalization, so they never enter the cache.
		if (!iterator.hasNext())
			return;
	
		propertySet = getCanonicalPropertySet(propertySet);
		ArrayList importedObjects = getImportedEntities(objects);

		for (Iterator iterator2 = importedObjects.iterator(); iterator2.hasNext();)
		{
			Entity importedObject = (Entity)iterator2.next();
			// All related entities share this instance, so later changes to it would show on each
			// of them.
			importedObject.addExtensionProperty(propertySet.getName(), propertySet);
		}
	}

	void setWindowDimensions(IFCWINDOW window)
	{
		// Entities are found by IFC GlobalId among imported objects. Windows that were not
		// imported are skipped.
		String globalId = window.getGlobalId().getStringValue();
		SEntity entity = ifc2xInterface.getModel().getImportedObjects().get(globalId);
		if (entity == null)
			return;

		setOverallDimensions(entity, window.getOverallWidth(), window.getOverallHeight());
	}

	void setDoorDimensions(IFCDOOR door)
	{
		// Same lookup as setWindowDimensions; only the overall width and height are recorded.
		String globalId = door.getGlobalId().getStringValue();
		SEntity entity = ifc2xInterface.getModel().getImportedObjects().get(globalId);
		if (entity == null)
			return;

		setOverallDimensions(entity, door.getOverallWidth(), door.getOverallHeight());
	}

	/**
	 * Walks each SType in the model and merges its extension sets into every entity related
	 * through DEFINES_BY_TYPE_RELATION. It acts only on the sets attached when it runs.
	 */
	public void mergeTypeAndInstancePropertySets(SModel model)
	{
		Enumeration typeEntities = model.getEntities(SType.class);
		while (typeEntities.hasMoreElements())
		{
			SType type = (SType)typeEntities.nextElement();
			for (Iterator iterator = type.getRelated(SType.DEFINES_BY_TYPE_RELATION, true, SEntity.class).iterator(); iterator.hasNext();)
			{
				SEntity entity = (SEntity)iterator.next();
				mergeTypeProperties(entity, type);
			}
		}
	}

	/**
	 * Merges type sets into an instance by name, and instance values win. For example, instance
	 * Pset {FireRating=60} and type Pset {FireRating=30, IsExternal=true} become {FireRating=60,
	 * IsExternal=true}. Non-set type properties are ignored.
	 */
	private void mergeTypeProperties(SEntity entity, SType type)
	{
		Iterator typeProperties = type.getExtensionProperties();
		if (!typeProperties.hasNext())
			return;

		// Removals and additions are collected first and applied after the loops, so the entity's
		// extension properties are not changed while they are being iterated.
		ArrayList removeProperties = new ArrayList();
		ArrayList addProperties = new ArrayList();

		for (Iterator iterator = typeProperties; iterator.hasNext();)
		{
			Property property = (Property)iterator.next();

			if (property instanceof PropertySet)
			{
				PropertySet newSet = (PropertySet)property;
				boolean merged = false;

				for (Iterator iterator2 = entity.getExtensionProperties(); iterator2.hasNext();)
				{
					IProperty iprop = (IProperty)iterator2.next();
					if (iprop instanceof PropertySet)
					{
						PropertySet oldSet = (PropertySet)iprop;
						if (oldSet.getName().equals(newSet.getName()))
						{
							// The merge builds a new set, which is canonicalized, instead of
							// editing oldSet, because oldSet may be a shared canonical instance.
							PropertySet mergedSet = mergePropertySets(oldSet, newSet);
							mergedSet = getCanonicalPropertySet(mergedSet);
							removeProperties.add(oldSet);
							addProperties.add(mergedSet);
							merged = true;
						}
					}
				}

				// A type set with no same-named instance set is attached as the type's own
				// instance, not as a copy.
				if (!merged)
					addProperties.add(newSet);
			}
		}

		for (Iterator iterator = removeProperties.iterator(); iterator.hasNext();)
		{
			PropertySet property = (PropertySet)iterator.next();
			entity.removeExtensionProperty(property);
		}

		for (Iterator iterator = addProperties.iterator(); iterator.hasNext();)
		{
			PropertySet property = (PropertySet)iterator.next();
			entity.addExtensionProperty(property.getName(), property);
		}
	}

	private static void copyProperty(PropertySet propertySet, Property property)
	{
		// Recreates the property with its class, value and status-derived flag. setValue receives
		// no quantity type, so it is copied separately for doubles.
		Property newProperty = propertySet.setValue(property.getName(), property.getClass(), property.getValue(), property.getStatus() == 4);
		if (newProperty instanceof DoubleProperty && property instanceof DoubleProperty)
		{
			DoubleProperty source = (DoubleProperty)property;
			DoubleProperty target = (DoubleProperty)newProperty;

			target.setQuantityType(source.getQuantityType());
		}
	}

	/**
	 * set1's properties are copied first; set2 adds only names that set1 lacks. The result takes
	 * set1's name and source and has no owner.
	 */
	private PropertySet mergePropertySets(PropertySet set1, PropertySet set2)
	{
		PropertySet mergedSet = new PropertySet(null);
		mergedSet.setName(set1.getName());
		mergedSet.setSource(set1.getSource());

		for (Iterator iterator = set1.getProperties(); iterator.hasNext();)
		{
			Property property = (Property)iterator.next();
			copyProperty(mergedSet, property);
		}

		for (Iterator iterator = set2.getProperties(); iterator.hasNext();)
		{
			Property property = (Property)iterator.next();
			if (mergedSet.getProperty(property.getName()) == null)
				copyProperty(mergedSet, property);
		}

		return mergedSet;
	}

	/**
	 * An existing "Ifc Dimensions" set on the entity is copied into a new set that replaces it;
	 * otherwise a new one is created. The third constructor argument is the same quantity type
	 * that lengthConverter sets.
	 */
	private void setOverallDimensions(SEntity entity, IFCPOSITIVELENGTHMEASURE width, IFCPOSITIVELENGTHMEASURE height)
	{
		String name = "Ifc Dimensions";
		PropertySet existingSet = (PropertySet)entity.getExtensionProperty(name);
		// A new set replaces the existing one instead of editing it, because a set returned by
		// getCanonicalPropertySet can be shared by other entities, and editing it in place would
		// change them too.
		PropertySet propertySet = new PropertySet(entity);
		propertySet.setSource("IFC");
		propertySet.setName(name);
		if (existingSet != null)
		{
			for (Iterator iterator = existingSet.getProperties(); iterator.hasNext();)
				copyProperty(propertySet, (Property)iterator.next());
			entity.removeExtensionProperty(existingSet);
		}

		// Width and height are scaled with the same length conversion as lengthConverter. Existing
		// values of the same name are overwritten rather than duplicated.
		double doubleValue = ifc2xInterface.toLengthValue(width);
		name = "Overall Width";
		DoubleProperty doubleProperty = (DoubleProperty)propertySet.getProperty(name);
		if (doubleProperty == null)
		{
			doubleProperty = new DoubleProperty(entity, doubleValue, 1);
			propertySet.addProperty(name, doubleProperty);
		}
		else
		{
			doubleProperty.setValue(doubleValue, true);
		}

		doubleValue = ifc2xInterface.toLengthValue(height);
		name = "Overall Height";
		doubleProperty = (DoubleProperty)propertySet.getProperty(name);
		if (doubleProperty == null)
		{
			doubleProperty = new DoubleProperty(entity, doubleValue, 1);
			propertySet.addProperty(name, doubleProperty);
		}
		else
		{
			doubleProperty.setValue(doubleValue, true);
		}

		// remove duplicate property sets

		propertySet = getCanonicalPropertySet(propertySet);
		// The returned instance may be an older, equal set rather than the one built here, which
		// has then been deleted.
		entity.addExtensionProperty(propertySet.getName(), propertySet);
	}

	/**
	 * Maps content keys to canonical sets. It is created on first use and filled from the model's
	 * cached sets.
	 */
	private HashMap propertySetCache = null;

	/**
	 * Counts the sets discarded because an equal set was already cached.
	 */
	int reusedCount = 0;

	/**
	 * Returns the cached set equal in content to the argument, or caches the argument. Callers
	 * must continue with the returned set, because a duplicate argument is deleted. Keys hash the
	 * set's contents, so a set must not change after it is cached, or it can no longer be found.
	 */
	private PropertySet getCanonicalPropertySet(PropertySet propertySet)
	{
		if (propertySetCache == null)
		{
			propertySetCache = new HashMap(1001);

			// Seeding from the model lets sets built in this session reuse equal sets the model
			// already caches.
			Collection cached = ifc2xInterface.getModel().getCachedPropertySets();
			for (Iterator iterator = cached.iterator(); iterator.hasNext();)
			{
				PropertySet ps = (PropertySet)iterator.next();
				PropertySetKey key = new PropertySetKey(ps);
				propertySetCache.put(key, ps);
			}
		}

		PropertySetKey key = new PropertySetKey(propertySet);
		PropertySet setA = (PropertySet)propertySetCache.get(key);
		if (setA == null)
		{
			propertySetCache.put(key, propertySet);
			setA = propertySet;
		}
		else
		{
			propertySet.delete();	// reused
			++reusedCount;
		}

		return setA;
	}

	/**
	 * Returns a snapshot of the canonical sets, or the immutable empty list if nothing has been
	 * canonicalized.
	 */
	Collection getCanonicalPropertySets()
	{
		List list = Collections.EMPTY_LIST;
		if (propertySetCache != null)
			list = new ArrayList(propertySetCache.values());

		return list;
	}

	private ArrayList getImportedEntities(IFCOBJECT_VECTOR ifcObjects)
	{
		// Related entities may include non-imported entities - leave them out of the list
		ArrayList objects = new ArrayList();
		if (ifcObjects != null)
		{
			// Only IFCOBJECT elements with a GlobalId found among imported objects are kept. Null
			// elements are skipped silently, and other element types are reported.
			objects.ensureCapacity(ifcObjects.size());
			for (Iterator i = ifcObjects.iterator(); i.hasNext();)
			{
				Object object = i.next();
				if (object instanceof IFCOBJECT)
				{
					IFCGLOBALLYUNIQUEID id = ((IFCOBJECT)object).getGlobalId();
					if (id != null)
					{
						String globalId = id.getStringValue();
						SEntity entity = ifc2xInterface.getModel().getImportedObjects().get(globalId);
						if (entity != null)
							objects.add(entity);
					}
				}
				else if (object != null)
				{
					Class clazz = object.getClass();
					System.err.println("Invalid IFCOBJECT_VECTOR element " + clazz);
				}
			}
		}

		return objects;
	}

	private void populatePropertySet(PropertySet propertySet, IFCPROPERTYSETDEFINITION definition)
	{
		// A null definition leaves the set unnamed and empty, which the callers' emptiness checks
		// then drop.
		if (definition == null)
			return;

		IFCLABEL name = definition.getName();
		String propsName = null;
		if (name != null)
			propsName = name.getStringValue();

		if (definition instanceof IFCPROPERTYSET)
		{
			if (propsName == null)
				propsName = "IfcPropertySet";

			// The name is set before the ignore check, so an ignored set keeps its name but gets
			// no properties.
			propertySet.setName(propsName);
			if (IfcPlugin.getInstance().isPropertySetIgnored(propsName))
				return;

			IFCPROPERTY_VECTOR properties = ((IFCPROPERTYSET)definition).getHasProperties();
			if (properties != null && !properties.isEmpty())
			{
				for (Iterator propIter = properties.iterator(); propIter.hasNext(); )
				{
					IFCPROPERTY property = (IFCPROPERTY)propIter.next();
					addProperty(propertySet, null, property);
				}
			}
		}
		else if (definition instanceof IFCELEMENTQUANTITY)
		{
			IFCPHYSICALQUANTITY_VECTOR quantities = ((IFCELEMENTQUANTITY)definition).getQuantities();
			// An element quantity with no quantities returns before naming the set.
			if (quantities == null || quantities.isEmpty())
				return;

			if (propsName == null)
				propsName = "IfcElementQuantity";

			propertySet.setName(propsName);
			if (IfcPlugin.getInstance().isPropertySetIgnored(propsName))
				return;

			for (Iterator qIter = quantities.iterator(); qIter.hasNext(); )
			{
				IFCPHYSICALQUANTITY item = (IFCPHYSICALQUANTITY) qIter.next();
				addQuantity(propertySet, null, item);
			}
		}
		else if (definition instanceof IFCDOORLININGPROPERTIES)
		{
			IFCDOORLININGPROPERTIES dlp = (IFCDOORLININGPROPERTIES)definition;
			// The lining and panel definitions get fixed names and skip the ignore list. Their
			// attributes go through findConverter like any other value.
			propertySet.setName("IfcDoorLiningProperties");
			addPropertyIfNotNull(propertySet, "LiningDepth", dlp.getLiningDepth());
			addPropertyIfNotNull(propertySet, "LiningThickness", dlp.getLiningThickness());
			addPropertyIfNotNull(propertySet, "ThresholdDepth", dlp.getThresholdDepth());
			addPropertyIfNotNull(propertySet, "ThresholdThickness", dlp.getThresholdThickness());
			addPropertyIfNotNull(propertySet, "TransomThickness", dlp.getTransomThickness());
			addPropertyIfNotNull(propertySet, "TransomOffset", dlp.getTransomOffset());
			addPropertyIfNotNull(propertySet, "LiningOffset", dlp.getLiningOffset());
			addPropertyIfNotNull(propertySet, "ThresholdOffset", dlp.getThresholdOffset());
			addPropertyIfNotNull(propertySet, "CasingThickness", dlp.getCasingThickness());
			addPropertyIfNotNull(propertySet, "CasingDepth", dlp.getCasingDepth());
		}
		else if (definition instanceof IFCDOORPANELPROPERTIES)
		{
			IFCDOORPANELPROPERTIES dlp = (IFCDOORPANELPROPERTIES)definition;
			propertySet.setName("IfcDoorPanelProperties");
			addPropertyIfNotNull(propertySet, "PanelDepth", dlp.getPanelDepth());
			addPropertyIfNotNull(propertySet, "PanelOperation", dlp.getPanelOperation());
			addPropertyIfNotNull(propertySet, "PanelWidth", dlp.getPanelWidth());
			addPropertyIfNotNull(propertySet, "PanelPosition", dlp.getPanelPosition());
		}
		else if (definition instanceof IFCWINDOWLININGPROPERTIES)
		{
			IFCWINDOWLININGPROPERTIES dlp = (IFCWINDOWLININGPROPERTIES)definition;
			propertySet.setName("IfcWindowLiningProperties");
			addPropertyIfNotNull(propertySet, "LiningDepth", dlp.getLiningDepth());
			addPropertyIfNotNull(propertySet, "LiningThickness", dlp.getLiningThickness());
			addPropertyIfNotNull(propertySet, "TransomThickness", dlp.getTransomThickness());
			addPropertyIfNotNull(propertySet, "MullionThickness", dlp.getMullionThickness());
			addPropertyIfNotNull(propertySet, "FirstTransomOffset", dlp.getFirstTransomOffset());
			addPropertyIfNotNull(propertySet, "SecondTransomOffset", dlp.getSecondTransomOffset());
			addPropertyIfNotNull(propertySet, "FirstMullionOffset", dlp.getFirstMullionOffset());
			addPropertyIfNotNull(propertySet, "SecondMullionOffset", dlp.getSecondMullionOffset());
		}
		else if (definition instanceof IFCWINDOWPANELPROPERTIES)
		{
			IFCWINDOWPANELPROPERTIES dlp = (IFCWINDOWPANELPROPERTIES)definition;
			propertySet.setName("IfcWindowPanelProperties");
			addPropertyIfNotNull(propertySet, "OperationType", dlp.getOperationType());
			addPropertyIfNotNull(propertySet, "PanelPosition", dlp.getPanelPosition());
			addPropertyIfNotNull(propertySet, "FrameDepth", dlp.getFrameDepth());
			addPropertyIfNotNull(propertySet, "FrameThickness", dlp.getFrameThickness());
		}
	}

	/**
	 * Quantities without a name are skipped, including complex ones together with all their
	 * children. Nested complex quantities flatten into dotted names: "Layer" containing
	 * "Thickness" becomes "Layer.Thickness".
	 */
	private void addQuantity(PropertySet propertySet, String prefix, IFCPHYSICALQUANTITY item)
	{
		IFCLABEL quantityName = item.getName();
		if (quantityName == null)
			return;

		String propName = quantityName.getStringValue();
		if (prefix != null)
			propName = prefix + "." + propName;

		if (item instanceof IFCPHYSICALSIMPLEQUANTITY)
		{
			IFCPHYSICALSIMPLEQUANTITY sq = (IFCPHYSICALSIMPLEQUANTITY)item;
			Object propValue = null;

			if (sq instanceof IFCQUANTITYLENGTH)
				propValue = ((IFCQUANTITYLENGTH)sq).getLengthValue();
			else if (sq instanceof IFCQUANTITYAREA)
				propValue = ((IFCQUANTITYAREA)sq).getAreaValue();
			else if (sq instanceof IFCQUANTITYVOLUME)
				propValue = ((IFCQUANTITYVOLUME)sq).getVolumeValue();
			else if (sq instanceof IFCQUANTITYCOUNT)
				propValue = ((IFCQUANTITYCOUNT)sq).getCountValue();
			else if (sq instanceof IFCQUANTITYWEIGHT)
				propValue = ((IFCQUANTITYWEIGHT)sq).getWeightValue();
			else if (sq instanceof IFCQUANTITYTIME)
				propValue = ((IFCQUANTITYTIME)sq).getTimeValue();

			if (sq.getUnit() != null)
			{
			}
			// A simple quantity of a subtype not listed above reaches here with a null value, and
			// becomes an ObjectProperty holding null.
			addPropertyValue(propertySet, propName, propValue, null);
		}
		else if (item instanceof IFCPHYSICALCOMPLEXQUANTITY)
		{
			IFCPHYSICALCOMPLEXQUANTITY cq = (IFCPHYSICALCOMPLEXQUANTITY)item;
			IFCPHYSICALQUANTITY_VECTOR children = cq.getHasQuantities();
			if (children == null || children.isEmpty())
				return;

			for (Iterator iterator = children.iterator(); iterator.hasNext(); )
			{
				IFCPHYSICALQUANTITY child = (IFCPHYSICALQUANTITY) iterator.next();
				addQuantity(propertySet, propName, child);
			}
		}
	}

	/**
	 * Properties without a name are skipped, including complex ones and their children. Complex
	 * properties flatten into dotted names as in addQuantity.
	 */
	private void addProperty(PropertySet propertySet, String prefix, IFCPROPERTY property)
	{
		IFCIDENTIFIER propertyName = property.getName();
		if (propertyName == null)
			return;

		String propName = propertyName.getStringValue();
		if (prefix != null)
			propName = prefix + "." + propName;

		if (property instanceof IFCSIMPLEPROPERTY)
		{
			IFCSIMPLEPROPERTY item = (IFCSIMPLEPROPERTY)property;

			if (item instanceof IFCPROPERTYSINGLEVALUE)
			{
				IFCPROPERTYSINGLEVALUE sv = (IFCPROPERTYSINGLEVALUE)item;
				IFCVALUE nominalValue = sv.getNominalValue();
				addPropertyValue(propertySet, propName, nominalValue, null);
			}
			else if (item instanceof IFCPROPERTYLISTVALUE)
			{
				IFCPROPERTYLISTVALUE sv = (IFCPROPERTYLISTVALUE)item;
				IFCVALUE_VECTOR listValues = sv.getListValues();
				addPropertyValue(propertySet, propName, listValues, vectorConverter);
			}
			else if (item instanceof IFCPROPERTYENUMERATEDVALUE)
			{
				IFCPROPERTYENUMERATEDVALUE ev = (IFCPROPERTYENUMERATEDVALUE)item;
				IFCVALUE_VECTOR enumerationValues = ev.getEnumerationValues();
				// A single enumeration value is converted directly rather than wrapped in a
				// one-element list. An empty list goes through vectorConverter, which returns
				// null.
				if (enumerationValues == null)
					addPropertyValue(propertySet, propName, null, null);
				else if (enumerationValues.size() == 1)
					addPropertyValue(propertySet, propName, enumerationValues.get(0), null);
				else
					addPropertyValue(propertySet, propName, enumerationValues, vectorConverter);
			}
			else if (item instanceof IFCPROPERTYBOUNDEDVALUE)
			{
				IFCPROPERTYBOUNDEDVALUE bv = (IFCPROPERTYBOUNDEDVALUE)item;

				// Both bounds are added even when null. vectorConverter drops the nulls, so a
				// one-sided bound yields a single value.
				IFCVALUE_VECTOR boundedValues = new IFCVALUE_VECTOR();
				boundedValues.add(bv.getLowerBoundValue());
				boundedValues.add(bv.getUpperBoundValue());
				addPropertyValue(propertySet, propName, boundedValues, vectorConverter);
			}
			else if (item instanceof IFCPROPERTYREFERENCEVALUE)
			{
				IFCPROPERTYREFERENCEVALUE bv = (IFCPROPERTYREFERENCEVALUE)item;
				IFCOBJECTREFERENCESELECT reference = bv.getPropertyReference();
				// Only calendar-date references have a converter; other reference targets are
				// logged and produce no property.
				ValueConverter referenceConverter = findReferenceConverter(reference);
				if (referenceConverter != null)
					addPropertyValue(propertySet, propName, reference, referenceConverter);
				else
					logger.error("Unsupported property set property: {}", item.getClass().getName());
			}
			else
				logger.error("Unsupported property set property: {}", item.getClass().getName());
		}
		else if (property instanceof IFCCOMPLEXPROPERTY)
		{
			IFCCOMPLEXPROPERTY item = (IFCCOMPLEXPROPERTY)property;
			IFCPROPERTY_VECTOR children = item.getHasProperties();
			if (children == null || children.isEmpty())
				return;

			for (Iterator iterator = children.iterator(); iterator.hasNext(); )
			{
				IFCPROPERTY child = (IFCPROPERTY) iterator.next();
				addProperty(propertySet, propName, child);
			}
		}
	}

	/**
	 * Returns dateConverter for calendar dates and null for every other reference kind.
	 */
	private ValueConverter findReferenceConverter(IFCOBJECTREFERENCESELECT reference)
	{
		ValueConverter converter = null;

		if (reference instanceof IFCCALENDARDATE)
			converter = dateConverter;

		return converter;
	}

	private void addPropertyIfNotNull(PropertySet set, String name, Object value)
	{
		// Only null is filtered out here; each other value goes through findConverter by its exact
		// runtime class.
		if (value != null)
			addPropertyValue(set, name, value, null);
	}

	private void addPropertyValue(PropertySet propertySet, String propName, Object object, ValueConverter converter)
	{
		// A converter passed in explicitly is used even for a null object. When none is passed,
		// one is looked up from the object's class.
		if (converter == null && object != null)
			converter = findConverter(object.getClass());

		// Without a converter use an untyped ObjectProperty.
		Class clazz = ObjectProperty.class;
		Object propertyValue = null;
		if (converter != null)
		{
			propertyValue = converter.convert(object);
			clazz = converter.getValueClass();
		}

		// With no converter the value stays null, so an unsupported value is still recorded as an
		// empty ObjectProperty under its name.
		setPropertyValue(propertySet, propName, clazz, propertyValue, converter);
	}

	void addTendonDimensions(IFCTENDON tendon)
	{
		// Builds a fresh "Ifc Dimensions" set from the tendon's attributes and does not read any
		// existing set of that name on the entity.
		String globalId = tendon.getGlobalId().getStringValue();
		SEntity entity = ifc2xInterface.getModel().getImportedObjects().get(globalId);
		if (entity == null)
			return;

		PropertySet propertySet = new PropertySet(entity);
		propertySet.setSource("IFC");
		propertySet.setName("Ifc Dimensions");

		addPropertyIfNotNull(propertySet, "SteelGrade", tendon.getSteelGrade());
		addPropertyIfNotNull(propertySet, "PredefinedType", tendon.getPredefinedType());
		addPropertyIfNotNull(propertySet, "NominalDiameter", tendon.getNominalDiameter());
		addPropertyIfNotNull(propertySet, "CrossSectionArea", tendon.getCrossSectionArea());
		addPropertyIfNotNull(propertySet, "TensionForce", tendon.getTensionForce());
		addPropertyIfNotNull(propertySet, "PreStress", tendon.getPreStress());
		addPropertyIfNotNull(propertySet, "FrictionCoefficient", tendon.getFrictionCoefficient());
		addPropertyIfNotNull(propertySet, "AnchorageSlip", tendon.getAnchorageSlip());
		addPropertyIfNotNull(propertySet, "MinCurvatureRadius", tendon.getMinCurvatureRadius());

		propertySet = getCanonicalPropertySet(propertySet);
		entity.addExtensionProperty(propertySet.getName(), propertySet);
	}

	void addReinforcingBarDimensions(IFCREINFORCINGBAR bar)
	{
		// Same approach as addTendonDimensions, using the reinforcing bar's attributes.
		String globalId = bar.getGlobalId().getStringValue();
		SEntity entity = ifc2xInterface.getModel().getImportedObjects().get(globalId);
		if (entity == null)
			return;

		PropertySet propertySet = new PropertySet(entity);
		propertySet.setSource("IFC");
		propertySet.setName("Ifc Dimensions");

		addPropertyIfNotNull(propertySet, "SteelGrade", bar.getSteelGrade());
		addPropertyIfNotNull(propertySet, "NominalDiameter", bar.getNominalDiameter());
		addPropertyIfNotNull(propertySet, "CrossSectionArea", bar.getCrossSectionArea());
		addPropertyIfNotNull(propertySet, "BarLength", bar.getBarLength());
		addPropertyIfNotNull(propertySet, "BarRole", bar.getBarRole());
		addPropertyIfNotNull(propertySet, "BarSurface", bar.getBarSurface());

		propertySet = getCanonicalPropertySet(propertySet);
		entity.addExtensionProperty(propertySet.getName(), propertySet);
	}

	void addReinforcingMeshDimensions(IFCREINFORCINGMESH mesh)
	{
		// Same approach as addTendonDimensions, using the mesh's attributes.
		String globalId = mesh.getGlobalId().getStringValue();
		SEntity entity = ifc2xInterface.getModel().getImportedObjects().get(globalId);
		if (entity == null)
			return;

		PropertySet propertySet = new PropertySet(entity);
		propertySet.setSource("IFC");
		propertySet.setName("Ifc Dimensions");

		addPropertyIfNotNull(propertySet, "SteelGrade", mesh.getSteelGrade());
		addPropertyIfNotNull(propertySet, "MeshLength", mesh.getMeshLength());
		addPropertyIfNotNull(propertySet, "MeshWidth", mesh.getMeshWidth());
		addPropertyIfNotNull(propertySet, "LongitudinalBarNominalDiameter", mesh.getLongitudinalBarNominalDiameter());
		addPropertyIfNotNull(propertySet, "TransverseBarNominalDiameter", mesh.getTransverseBarNominalDiameter());
		addPropertyIfNotNull(propertySet, "LongitudinalBarCrossSectionArea", mesh.getLongitudinalBarCrossSectionArea());
		addPropertyIfNotNull(propertySet, "TransverseBarCrossSectionArea", mesh.getTransverseBarCrossSectionArea());
		addPropertyIfNotNull(propertySet, "LongitudinalBarSpacing", mesh.getLongitudinalBarSpacing());
		addPropertyIfNotNull(propertySet, "TransverseBarSpacing", mesh.getTransverseBarSpacing());

		propertySet = getCanonicalPropertySet(propertySet);
		entity.addExtensionProperty(propertySet.getName(), propertySet);
	}

	/**
	 * Wraps a PropertySet so that the cache compares sets by content through mappingHashCode and
	 * mappingEquals rather than by identity.
	 */
	private class PropertySetKey
	{
		private final PropertySet propertySet;
		private boolean hashComputed = false;
		private int cachedHash = 0;

		PropertySetKey(PropertySet set)
		{
			propertySet = set;
		}

		public String toString()
		{
			return propertySet.getName();
		}

		/**
		 * The hash comes from the set's mapping content, matching equals, so sets with equal
		 * content fall into the same cache bucket.
		 */
		public int hashCode()
		{
			if (!hashComputed)
				cachedHash = propertySet.mappingHashCode();

			return cachedHash;
		}

		/**
		 * Two keys are equal when both wrap null or their sets are equal under mappingEquals; keys
		 * of other classes never match.
		 */
		public boolean equals(Object obj)
		{
		    if (this == obj)
		        return true;
		    if (obj == null)
			return false;
		    if (getClass() != obj.getClass())
			return false;
		    PropertySetKey other = (PropertySetKey)obj;
		    if (propertySet == null)
		    {
		    	if (other.propertySet != null)
			    return false;
		    }
		    else if (!propertySet.mappingEquals(other.propertySet))
			return false;

		    return true;
		}
	}
}
