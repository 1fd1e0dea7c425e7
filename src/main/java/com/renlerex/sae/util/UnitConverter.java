package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for all unit converters.
 *
 *
 */
@ExtensionInterface
public abstract class UnitConverter {
    /** Offset */
    private double offset = 0;

    /** Coefficient */
    private double coefficient = 1;

    /**
     * Human-readable name of the unit.
     */
    String unitName;

    /**
     * Class constructor.
     */
    protected UnitConverter() {
        super();
    }

    /**
     * Initializes the converter with offset, coefficient and unit name.
     * <p>
     * Converting from internal to external value is done by multiplying by
     * coefficient and adding the offset.
     * <p>
     * Converting from external to internal value is done by subtracting the
     * offset and dividing by the coefficient.
     */
    public UnitConverter(double coefficient, double offset, String unitName) {
        this.coefficient = coefficient;
        this.offset = offset;
        this.unitName = unitName;
    }

    /**
     * Get the external value based on an internal value.
     *
     * @return the external value
     */
    public final double getExternalValue(double internalValue) {
        return offset + internalValue * coefficient;
    }

    /**
     * Get the internal value based on an external value.
     *
     * @return the internal value
     */
    public final double getInternalValue(double externalValue) {
        return (externalValue - offset) / coefficient;
    }

    /**
     * Get the string representation of the unit converter.
     *
     * @return the unit name
     */
    @Override
    public String toString() {
        return unitName;
    }

    /**
     * Special casing for quick comparison of equality
     * @param o object to compare to
     * @return <code>true</code> if o is equal to this, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof UnitConverter) {
            UnitConverter other = (UnitConverter) o;
            return other.coefficient == coefficient
                && other.offset == offset
                && StringUtils.equals(other.unitName, unitName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = Double.valueOf(coefficient + 0.0).hashCode();
        result = 31 * result + Double.valueOf(offset + 0.0).hashCode();
        return 31 * result + (unitName == null ? 0 : unitName.hashCode());
    }

    /**
     * Returns a UnitConverter instance with specified unitName
     * @param unitName unit name of the implementation
     * @return Requested unit converter
     */
    abstract public UnitConverter getConverterByUnitName(String unitName);
}
