package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.util.DateUtils;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.properties.ClassificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DiscretePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters elements based on the class of the element and the value of one of its properties.
 * <p>
 * An example for a class-and-property filter is: <i>"Discard all instances of IfcDoor for which the
 * IfcPropertySingleValue named 'Thickness' is equal to '50 mm'"</i>.
 */
@SuppressWarnings("rawtypes")
@ExtensionInterface
public class ClassAndPropertyFilter implements EntityFilterInterface
{
	private static final long serialVersionUID = -6029753371350969395L;

	private static final Logger logger = LoggerFactory.getLogger(ClassAndPropertyFilter.class);

	/**
	 * Defines the class of the entity to filter.
	 */
	private Class<? extends Entity> clazz = Entity.class;

	/**
	 * The filtering plugin.
	 */
	private static FilteringPlugin plugin = FilteringPlugin.getInstance();

	/**
	 * The filter state. Include/Exclude/Ignore
	 */
	private FilterState filterState = FilterState.include;

	/**
	 * The filter property value to match with the filter. Use getTargetValue for getting potentially
	 * deserialized value.
	 */
	private transient Object targetValue = null;

	/**
	 * The operator that defines the relation between the property value and the target value in the
	 * filter.
	 */
	private OperatorInterface operator = Operators.CONTAINS;

	/**
	 * The property reference that defines the filter property.
	 */
	private PropertyReference propertyReference = new IdentificationPropertyReference(IdentificationType.GUID);

	/**
	 * Flag for whether the target value has been previously loaded
	 */
	private transient boolean targetValueLoaded = false;

	/**
	 * The filter state.
	 */
	public enum FilterState
	{
		/**
		 * Include filter state. elements that comply with this state are not filtered out if none of the filters
		 * with other filter states filters them out.
		 */
		include
		{
			@Override
			public String toString()
			{
				return plugin.getString("ClassAndPropertyFilter.include.Name");
			}

			@Override
			public Icon getIcon()
			{
				return null;
			}

			@Override
			public String getTooltipText()
			{
				return plugin.getString("ClassAndPropertyFilter.include.Tooltip");
			}
		},
		/**
		 * Exclude filter state. elements that comply with this state are filtered out.
		 */
		exclude
		{
			@Override
			public String toString()
			{
				return plugin.getString("ClassAndPropertyFilter.exclude.Name");
			}

			@Override
			public Icon getIcon()
			{
				return null;
			}

			@Override
			public String getTooltipText()
			{
				return plugin.getString("ClassAndPropertyFilter.exclude.Tooltip");
			}
		},
		/** Ignore filter state. The filter is regarded to not exist. */
		ignore
		{
			@Override
			public String toString()
			{
				return plugin.getString("ClassAndPropertyFilter.ignore.Name");
			}

			@Override
			public Icon getIcon()
			{
				return null;
			}

			@Override
			public String getTooltipText()
			{
				return plugin.getString("ClassAndPropertyFilter.ignore.Tooltip");
			}
		};

		/**
		 * @return The name of the filter state.
		 */
		public abstract String toString();

		/**
		 * @return The icon displayed for the specific filter state.
		 */
		public abstract Icon getIcon();

		/**
		 * @return The tool tip text displayed for the filter state.
		 */
		public abstract String getTooltipText();
	}

	/**
	 * Constructor.
	 */
	public ClassAndPropertyFilter()
	{

	}

	/**
	 * Copy constructor. Does not clone common objects like {@link Operators}.
	 *
	 * @param aFilter
	 *            The filter to copy
	 */
	public ClassAndPropertyFilter(ClassAndPropertyFilter aFilter)
	{
		// References are shared with the source. A target collection is the same object in both
		// filters, so in-place changes such as retainAll affect both.
		this.clazz = aFilter.clazz;
		// Goes through the setter, so a null state keeps the default include and logs a warning.
		this.setFilterState(aFilter.filterState);
		this.operator = aFilter.operator;
		this.propertyReference = aFilter.propertyReference;
		this.targetValue = aFilter.targetValue;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (clazz == null ? 0 : clazz.hashCode());
		result = prime * result + (filterState == null ? 0 : filterState.hashCode());
		result = prime * result + (operator == null ? 0 : operator.hashCode());
		result = prime * result + (propertyReference == null ? 0 : propertyReference.hashCode());
		// Uses the raw field, which may still be in serialized form.
		result = prime * result + (targetValue == null ? 0 : targetValue.hashCode());
		return result;
	}

	@Override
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
		ClassAndPropertyFilter other = (ClassAndPropertyFilter) obj;
		// Class, state and operator compare by identity. Operators are shared instances.
		if (clazz != other.clazz)
		{
			return false;
		}
		if (filterState != other.filterState)
		{
			return false;
		}
		if (operator != other.operator)
		{
			return false;
		}
		if (propertyReference == null)
		{
			if (other.propertyReference != null)
			{
				return false;
			}
		}
		else if (!propertyReference.equals(other.propertyReference))
		{
			return false;
		}
		if (targetValue == null)
		{
			if (other.targetValue != null)
			{
				return false;
			}
		}
		else
		{
			if (other.targetValue == null)
			{
				return false;
			}
			if (targetValue.getClass() != other.targetValue.getClass())
			{
				// Different types
				return false;
			}
			if (!targetValue.equals(other.targetValue))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean accept(Entity anEntity)
	{
		if (getFilterState() != FilterState.ignore)
		{
			boolean isClass = isClass(anEntity);

			boolean isMatching = true;
			// Unary operators need no target. For any other operator a null target skips the
			// property test, so isMatching stays true and only the class check decides.
			boolean hasTarget = operator != null && operator.isUnary() ? true : targetValue != null;
			if (isClass && hasTarget && propertyReference != null && operator != null)
			{
				Object pValue = propertyReference.getValue(anEntity);
				Object targetValue = getTargetValue();

				// See if we need to convert the value and target value to internal string
				if (pValue instanceof String || !(targetValue instanceof String)
					&& !needsStringConversion(operator, pValue, targetValue))
				{
					// Doubles are rounded as defined by the property reference. Dates are cut to
					// the start of day, so the time of day never affects a match.
					if (pValue instanceof Double)
					{
						pValue = DoublePropertyReference.getRoundedInternalValue(propertyReference, (Double) pValue);
					}
					else if (pValue instanceof Date)
					{
						pValue = DateUtils.startOfDay((Date) pValue);
					}
				}
				else
				{
					// The property value is not a String while the target is a String or a String
					// collection, so both sides are compared as strings.
					pValue = propertyReference.getStringValue(anEntity);
				}

				isMatching = operator.accept(pValue, targetValue);
			}

			// A class mismatch rejects the entity whatever the property value.
			return isClass && isMatching;
		}
		// An ignored filter accepts every entity.
		return true;
	}

	/**
	 * @param operator
	 *            The operator.
	 * @param pValue
	 *            The property value.
	 * @param targetValue
	 *            The target value.
	 * @return Whether we need to convert the property value and target value to strings.
	 */
	private boolean needsStringConversion(OperatorInterface operator, Object pValue, Object targetValue)
	{
		if ((operator == Operators.ONE_OF || operator == Operators.NONE_OF) && !(pValue instanceof Collection<?>)
			&& isStringCollection(targetValue))
		{
			// Target value is a String collection but property value is not a collection. We need to convert the
			// property value to String
			return true;
		}
		return false;
	}

	/**
	 * @param targetValue
	 *            The target value.
	 * @return Whether the given targetValue is a Collection of type String.
	 */
	private boolean isStringCollection(Object targetValue)
	{
		// Only the first element is inspected. An empty collection never counts as a String
		// collection.
		return targetValue instanceof Collection<?> && !((Collection) targetValue).isEmpty()
			&& ((Collection) targetValue).iterator().next() instanceof String;
	}

	/**
	 * @param anEntity
	 *            The entity to check.
	 * @return Whether this filter is designed for filtering that type of entity.
	 */
	protected boolean isClass(Entity anEntity)
	{
		if (clazz == Entity.class)
		{
			// Entity.class means "any supported class", which covers SElement and SSpace subtypes.
			return FilteringPlugin.isSupportedClass(anEntity.getClass());
		}
		else
		{
			// Other classes must match exactly, so subclasses do not count. SType is the
			// exception: any SType instance matches.
			return clazz != null && clazz.equals(anEntity.getClass())
				|| clazz == SType.class && SType.class.isInstance(anEntity);
		}
	}

	/**
	 * @return The Entity class that this filter is designed for.
	 */
	public Class<? extends Entity> getClazz()
	{
		return clazz;
	}

	/**
	 * @param aClass
	 *            Set the Entity class for which this filter is designed for.
	 */
	@SuppressWarnings("unchecked")
	public void setClazz(Class<?> aClass)
	{
		if (clazz != aClass)
		{
			clazz = (Class<? extends Entity>) aClass;
			// Clearing the property reference also clears the target value and the operator.
			setPropertyReference(null);
		}
	}

	/**
	 * @return The operator for this filter.
	 */
	public OperatorInterface getOperator()
	{
		return operator;
	}

	/**
	 * @param anOperator
	 *            The operator for this filter.
	 */
	public void setOperator(OperatorInterface anOperator)
	{
		operator = anOperator;
		if (anOperator != null)
		{
			// getTargetValue returns local dates and setTargetValue converts them back to UTC, so
			// the stored value stays in UTC after tuning.
			setTargetValue(anOperator.tuneValue(getTargetValue()));
		}
	}

	/**
	 * @return The PropertyReference for this filter.
	 */
	public PropertyReference getPropertyReference()
	{
		return propertyReference;
	}

	/**
	 * @param aPropertyReference
	 *            Set the PropertyReference for this filter.
	 */
	public void setPropertyReference(PropertyReference aPropertyReference)
	{
		if (propertyReference != aPropertyReference)
		{
			propertyReference = aPropertyReference;
			// Any change of reference drops the target. The operator survives only if the new
			// reference offers it.
			targetValue = null;
			if (operator != null && (aPropertyReference == null
				|| !Arrays.asList(aPropertyReference.getOperators()).contains(operator)))
			{
				operator = null;
			}
		}
	}

	/**
	 * @return The target value for this filter.
	 */
	public synchronized Object getTargetValue()
	{
		// The stored target is in serialized form until first read. It is deserialized once per
		// instance, and collections are rewritten in place, so the collection object itself is
		// kept.
		if (!targetValueLoaded && propertyReference != null)
		{
			if (targetValue instanceof Collection)
			{
				deserializeCollection((Collection) targetValue, propertyReference);
			}
			else
			{
				targetValue = propertyReference.deserializeValue(targetValue);
			}
			targetValueLoaded = true;
		}
		if (targetValue instanceof Date)
		{
			// Dates are stored as UTC and returned converted from UTC.
			return DateUtils.convertDateFromUTCDate((Date) targetValue);
		}
		else
		{
			return targetValue;
		}
	}

	/**
	 * @param aValue
	 *            Set the target value for this filter.
	 */
	public void setTargetValue(Object aValue)
	{
		if (aValue instanceof Date)
		{
			// Stored as UTC. getTargetValue converts it back.
			aValue = DateUtils.convertDateToUTCDate((Date) aValue);
		}
		targetValue = aValue;
	}

	@Override
	public String toString()
	{
		return filterState + ", " + clazz + ", " + propertyReference + ", " + operator + ", " + targetValue;
	}

	/**
	 * @return The filter state.
	 */
	public FilterState getFilterState()
	{
		return filterState;
	}

	/**
	 * @param aFilterState
	 *            Set the filter state.
	 */
	public final void setFilterState(FilterState aFilterState)
	{
		if (aFilterState != null)
		{
			filterState = aFilterState;
		}
		else
		{
			// A null state leaves the previous state unchanged.
			logger.warn("Trying to set Filter State to: null. Converted Filter State to: {}", filterState.toString());
		}
	}

	/**
	 * Refresh the target values of this filter. This may be needed if something has been changed in
	 * the filter.
	 */
	public void refreshTargetValue()
	{
		// Brings the stored target into deserialized form before it is compared.
		getTargetValue();
		if (targetValue != null)
		{
			if (propertyReference != null)
			{
				// A free text of contains or matches is typed, not one of the listed values, and so is
				// the number of a numeric identification or the date of a date classification's
				// comparison, whose editors are a number field and a date picker.
				if (propertyReference instanceof DiscretePropertyReference && operator != Operators.CONTAINS
					&& operator != Operators.MATCHES && operator != Operators.MATCHES_CASE
					&& !(propertyReference instanceof IdentificationPropertyReference
						&& ((IdentificationPropertyReference) propertyReference).getType().isNumber())
					&& !(propertyReference instanceof ClassificationPropertyReference
						&& Arrays.asList(Operators.getNumberOperators()).contains(operator)))
				{
					// Target values no longer offered for this class are dropped. A collection is
					// pruned in place, and a single value becomes null when it is absent.
					Collection targetVals = ((DiscretePropertyReference) propertyReference).getTargetValues(getClazz());

					if (targetValue instanceof Collection)
					{
						((Collection) targetValue).retainAll(targetVals);
					}
					else
					{
						if (!targetVals.contains(targetValue))
						{
							targetValue = null;
						}
					}
				}
			}
			else
			{
				// Without a property reference, no target can be interpreted.
				targetValue = null;
			}
		}
	}

	/**
	 * @param aValues
	 *            The values to serialize.
	 * @param aPropertyReference
	 *            The associated PropertyReference.
	 * @return The serialized collection of property values.
	 */
	@SuppressWarnings("unchecked")
	private Collection serializeCollection(Collection aValues, PropertyReference aPropertyReference)
	{
		// Keeps the set-versus-list shape. Every non-HashSet collection becomes an ArrayList.
		Collection<Object> serializedValues = aValues instanceof HashSet ? new HashSet<Object>() : new ArrayList<>();

		for (Object value : aValues)
		{
			serializedValues.add(aPropertyReference.serializeValue(value));
		}

		return serializedValues;
	}

	/**
	 * @param aValues
	 *            The values to deserialize.
	 * @param aPropertyReference
	 *            The associated PropertyReference.
	 */
	@SuppressWarnings({ "unchecked" })
	private void deserializeCollection(Collection aValues, PropertyReference aPropertyReference)
	{
		Collection<Object> deserializedValues = new ArrayList<>(aValues.size());

		for (Object value : aValues)
		{
			deserializedValues.add(aPropertyReference.deserializeValue(value));
		}

		// Refilling the given collection keeps its type, so it must be modifiable.
		aValues.clear();
		aValues.addAll(deserializedValues);
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		// targetValue is transient, so it is written separately after the default fields, in the
		// form produced by the property reference. Null is written when either the reference or
		// the target is missing.
		s.defaultWriteObject();

		Object value = null;
		if (propertyReference != null && targetValue != null)
		{
			if (targetValue instanceof Collection)
			{
				value = serializeCollection((Collection) targetValue, propertyReference);
			}
			else
			{
				value = propertyReference.serializeValue(targetValue);
			}
		}
		s.writeObject(value);
	}

	@SuppressWarnings({ "unchecked", "boxing" })
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField fields = input.readFields();
		clazz = (Class<? extends Entity>) fields.get("clazz", null);
		operator = (OperatorInterface) fields.get("operator", null);
		propertyReference = (PropertyReference) fields.get("propertyReference", null);
		// Must come right after readFields, matching writeObject: default fields first, then the
		// serialized target value. targetValueLoaded is transient and false here, so the next
		// getTargetValue deserializes it.
		targetValue = input.readObject();
		filterState = (FilterState) fields.get("filterState", null);

		// filterState needs converting from Boolean enabled variable
		if (filterState == null)
		{
			// Older streams have no filterState, only a boolean "enabled". A missing "enabled"
			// counts as true, which maps to include.
			filterState = fields.get("enabled", true) ? FilterState.include : FilterState.ignore;
		}

		// Convert old Domain and Geometry data to the new format
		PropertyReference type = getPropertyReference();
		// Migration works on the raw serialized target, before any deserialization.
		if (type instanceof IdentificationPropertyReference)
		{
			IdentificationType pType = ((IdentificationPropertyReference) type).getType();

			if (pType == IdentificationType.DOMAIN)
			{
				// Only equality and list operators are migrated. Equality becomes the list form
				// before the domain values are converted.
				if (operator == Operators.ONE_OF || operator == Operators.NONE_OF || operator == Operators.EQUALS
					|| operator == Operators.NOT_EQUALS)
				{
					convertEqualsToOneOf();
					convertDomainValues();
				}
			}
			else if (pType == IdentificationType.GEOMETRY)
			{
				migrateLegacyState();
			}
		}
		// Convert old Classification data to the new format
		else if (type instanceof ClassificationPropertyReference)
		{
			migrateLegacyState();
		}
	}

	/**
	 * Migrates the legacy state of the filter to the new format
	 */
	private void migrateLegacyState()
	{
		convertEqualsToOneOf();
		wrapTargetValueInList();
	}

	/**
	 * Converts operator Equals and Not Equals to OneOf and NoneOf respectably
	 */
	private void convertEqualsToOneOf()
	{
		if (operator == Operators.EQUALS)
		{
			operator = Operators.ONE_OF;
		}
		else if (operator == Operators.NOT_EQUALS)
		{
			operator = Operators.NONE_OF;
		}
	}

	/**
	 * Wraps target value in a list in used with operator OneOf or NoneOf
	 */
	private void wrapTargetValueInList()
	{
		// Wraps only single values, and only for ONE_OF or NONE_OF. Arrays and collections are
		// left as they are.
		if ((targetValue != null && !(targetValue instanceof Collection<?>) && !(targetValue instanceof Object[]))
			&& (operator == Operators.ONE_OF || operator == Operators.NONE_OF))
		{
			List<Object> targetVals = new ArrayList<>();
			targetVals.add(targetValue);
			targetValue = targetVals;
		}
	}

	/**
	 * Converts old domain filter values to the new format of target value
	 */
	private void convertDomainValues()
	{
		Collection<?> values = BuildingIndustryDomains.convert(targetValue);

		// Only collections and arrays take the converted values.
		if (targetValue instanceof Collection<?>)
		{
			targetValue = values;
		}
		else if (targetValue instanceof Object[])
		{
			targetValue = values.toArray(new Object[values.size()]);
		}
		else
		{
			wrapTargetValueInList();
		}
	}

	/**
	 * Adds the data for this {@link ClassAndPropertyFilter} to the given list: filter state, class, property,
	 * operator and target value.
	 *
	 * @param filterData
	 *            The list the data entries are added to.
	 */
	public void addFilterDataToList(List<String> filterData)
	{
		// Always adds five entries, with an empty string for any null. Reading the target may
		// trigger its one-time deserialization.
		filterData.add(getFilterState() == null ? "" : getFilterState().name());
		filterData.add(getClazz() == null ? "" : getClazz().getSimpleName());
		filterData.add(Objects.toString(getPropertyReference(), ""));
		filterData.add(Objects.toString(getOperator(), ""));
		filterData.add(Objects.toString(getTargetValue(), ""));
	}
}
