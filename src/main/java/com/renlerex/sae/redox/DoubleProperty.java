package com.renlerex.sae.redox;

import com.renlerex.saf.plugins.unitsettingplugin.AngleFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IDoubleProperty;
import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.DecimalFormat;

/**
 * A double valued property of an entity.
 */
@ExtensionInterface
public class DoubleProperty
    extends Property<Double>
    implements IDoubleProperty
{
    static final long serialVersionUID = -3549706623080027764L;

    /**
     * One shared instance stands for every zero value. Since -0.0 == 0.0 holds, a -0.0 input is
     * also stored as this +0.0.
     */
    private static final Double ZERO = new Double(0.0d);


    private int quantityType;

    /**
     * Creates a new property of the specified parent entity with the value 0.
     *
     * @param parent entity that the property belongs to
     */
    public DoubleProperty(Entity parent)
    {
        this(parent, 0.0);
    }

    /**
     * Creates a new property of the specified parent entity with the specified value.
     *
     * @param parent entity that the property belongs to.
     * @param defaultValue value for the property
     */
    public DoubleProperty(Entity parent, double defaultValue)
    {
        super(parent, defaultValue == 0.0 ? ZERO : new Double(defaultValue));
        // New properties are discrete until a quantity type is set.
        quantityType = QUANTITY_TYPE_DISCRETE;
    }


    /**
     * Creates a new property of the specified parent entity with the specified value.
     *
     * @param parent entity that the property belongs to.
     * @param defaultValue value for the property
     * @param quantityType quantity type of the property
     * @see DoubleProperty#getQuantityType()
     */
    public DoubleProperty(Entity parent, double defaultValue, int quantityType)
    {
        this(parent, defaultValue);
        // An unsupported type throws here, after the property has already been built with the
        // value.
        setQuantityType(quantityType);
    }


    /**
     * Gets the double value of this property.
     *
     * @return the double value of this property
     */
    @Override
    public double getDoubleValue()
    {
        double ret = 0.0d;
        Double value = getValue();
        // A null value is reported on stderr and read as 0.0 instead of throwing.
        if (value == null) {
            System.err.println("Value for property " + getName() + " of " +
                getParent().toString() + " is null.");
        } else {
            ret = value.doubleValue();
        }
        return ret;
    }


    /**
     * Sets the value for this property.
     *
     * @param value the value to set;
     *  given <code>String</code> will be parsed to <code>double</code>
     */
    public void setValue(String value)
    {
        // Double.parseDouble throws NumberFormatException for non-numeric text. It accepts forms
        // such as " 1e3 ", which gives 1000.0.
        setValue(Double.parseDouble(value));
    }

    /**
     * Sets the value for this property.
     *
     * @param value the value to set
     */
    public void setValue(double value)
    {
        setValue(value, false);
    }

    public void setValue(Double val)
    {
        setValue(val, false);
    }

    public void setValue(String value, boolean customized)
    {
        setValue(Double.parseDouble(value), customized);
    }

    public void setValue(int value, boolean customized)
    {
        // This path bypasses the ZERO sharing, so an int 0 is stored as a new Double.
        setValue(new Double(value), customized);
    }

    public void setValue(double value, boolean customized)
    {
        // Both 0.0 and -0.0 map to the shared ZERO. Any other value gets a new Double.
        setValue(value == 0.0 ? ZERO : new Double(value), customized);
    }

    @Override
    public void setValue(Double value, boolean customized)
    {
        setValuePrimitive(value, customized);
    }

    /**
     * Returns the quantity type that specifies the type of values allowed for the other properties
     * with the same quantity or the quantity type that is used for formatting the value.
     *
     * @return Quantity type that was set for the property using setQuantityType method
     */
    @Override
    public int getQuantityType()
    {
        return quantityType;
    }

    @Override
    public void setQuantityType(int type)
    {
        // Only these six types are accepted. Any other value throws and keeps the previous type.
        switch (type) {
            case QUANTITY_TYPE_LENGTH:
            case QUANTITY_TYPE_AREA:
            case QUANTITY_TYPE_VOLUME:
            case QUANTITY_TYPE_DISCRETE:
            case QUANTITY_TYPE_PERCENT:
            case QUANTITY_TYPE_ANGLE:
                quantityType = type;
                break;
            default:
                throw new IllegalArgumentException("Given quantity type: " + type + " is not allowed");
        }
    }


    /**
     * Helper method to get the format class for the quantity type
     * resolved from the given property name.
     *
     * @param property for that the format class should be fetched.
     * @return Class object that can be used get a number formatter object for the correct format
     */
    public static Class<?> getQuantityFormat(String property)
    {
        return getQuantityFormat(getQuantityType(property));
    }

    /**
     * Helper method to get the format class for the given quantity type.
     *
     * @return Class object that can be used get a number formatter object for the correct format
     */
    public static Class<?> getQuantityFormat(int quantityType)
    {
        // Discrete and unknown types both format with DecimalFormat.
        Class<?> cls;
        switch (quantityType) {
            case IDoubleProperty.QUANTITY_TYPE_LENGTH:
                cls = LengthFormat.class;
                break;
            case IDoubleProperty.QUANTITY_TYPE_AREA:
                cls = AreaFormat.class;
                break;
            case IDoubleProperty.QUANTITY_TYPE_VOLUME:
                cls = VolumeFormat.class;
                break;
            case IDoubleProperty.QUANTITY_TYPE_PERCENT:
                cls = PercentFormat.class;
                break;
            case IDoubleProperty.QUANTITY_TYPE_ANGLE:
                cls = AngleFormat.class;
                break;
            case IDoubleProperty.QUANTITY_TYPE_DISCRETE:
            default:
                cls = DecimalFormat.class;
        }
        return cls;
    }


    /**
     * Helper method to resolve, how the property values should be interpreted
     * based on the property name. For example property 'Length' will be interpreted
     * to present length values and 'Area' is interpreted to be area property.
     *
     * @param property for that the type of values are be fetched.
     */
    public static int getQuantityType(String property)
    {
        int format;
        // Matching is case-sensitive. Only the exact name "volume" is a volume. "areaNet",
        // "grossArea" and "Area" are areas, while "Volume" or "netVolume" fall through to length.
        // A null name is discrete.
        if (property == null) {
            format = QUANTITY_TYPE_DISCRETE;

        } else if ("volume".equals(property)) {
            format = IDoubleProperty.QUANTITY_TYPE_VOLUME;

        } else if (property.startsWith("area") || property.endsWith("Area")) {
            format = IDoubleProperty.QUANTITY_TYPE_AREA;

        } else {
            // Hardcoded heuristic: any other name is treated as length.
            format = IDoubleProperty.QUANTITY_TYPE_LENGTH;
        }
        return format;
    }

    public Class<?> getQuantityFormat()
    {
        return getQuantityFormat(quantityType);
    }

    @Override
    protected Double calculateValue(IValueCalculator theCalculator)
    {
        // The calculated value is always a new Double, even for 0.0.
        double val = ((IDoubleCalculator) theCalculator).calculateValue((IComponent) getParent());
        return new Double(val);
    }


    @Override
    public void setDoubleCalculator(IDoubleCalculator calculator)
    {
        super.setCalculator(calculator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDoubleValue(double defaultValue)
    {
        // Marks the value customized, unlike setDefaultValue.
        setValue(defaultValue, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(double defaultValue)
    {
        setValue(defaultValue, false);
    }


    @Override
    public IDoubleCalculator getDoubleCalculator()
    {
        // Returns null unless the calculator set is a double calculator.
        IDoubleCalculator ret = null;
        IValueCalculator calculator = super.getCalculator();
        if (calculator instanceof IDoubleCalculator) {
            ret = (IDoubleCalculator) calculator;
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getPropertyType()
    {
        // Discrete quantities have no PropertyType, so callers get null for them.
        PropertyType type = null;
        switch (getQuantityType()) {
            case QUANTITY_TYPE_DISCRETE:
                type = null;
                break;
            case QUANTITY_TYPE_LENGTH:
                type = PropertyType.Length;
                break;
            case QUANTITY_TYPE_AREA:
                type = PropertyType.Area;
                break;
            case QUANTITY_TYPE_VOLUME:
                type = PropertyType.Volume;
                break;
            case QUANTITY_TYPE_PERCENT:
                type = PropertyType.Percentage;
                break;
            case QUANTITY_TYPE_ANGLE:
                type = PropertyType.PlaneAngle;
                break;
        }
        return type;
    }

}
