package com.renlerex.saf.plugins.externaldataplugin;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Date;

/**
  * This class is used for getting the desired data conversion: from string to
  * a certain format or vice versa, for example if you have numeric data, you
  * can use the NUMBER to convert it into Double object.
  */
@ExtensionInterface
public class ColumnDataTypes implements Serializable
{
    /**
     * The unique id of this class. Change it only if writeObject
     * and readObject are correctly implemented.
     */
    private static final long serialVersionUID = -3515496325990190530L;

    /**
     * The constants get indices 0 to 8 in declaration order from nextOrdinal. The values array
     * below lists them in the same order so that readResolve maps a stored index back to the same
     * constant. Reordering either list changes what deserialized data resolves to.
     */
    public static final ColumnDataTypes LENGTH = new ColumnDataTypes(true);
    public static final ColumnDataTypes AREA = new ColumnDataTypes(true);
    public static final ColumnDataTypes VOLUME = new ColumnDataTypes(true);
    public static final ColumnDataTypes BOOLEAN = new ColumnDataTypes(false);
    public static final ColumnDataTypes INTEGER = new ColumnDataTypes(false);
    public static final ColumnDataTypes STRING = new ColumnDataTypes(false);
    public static final ColumnDataTypes PERCENTAGE = new ColumnDataTypes(false);
    public static final ColumnDataTypes NUMBER = new ColumnDataTypes(false);
    public static final ColumnDataTypes COLOR = new ColumnDataTypes(false);

    /**
     * There is one shared format per measure kind. Each string conversion sets its unit type just
     * before parsing, so the format keeps the unit of the last call.
     */
    private static final LengthFormat lengthFormat = new LengthFormat(null, false);
    private static final AreaFormat areaFormat = new AreaFormat(null, false);
    private static final VolumeFormat volumeFormat = new VolumeFormat(null, false);
    /**The values of ColumnDataTypes*/
    private static final ColumnDataTypes[] values = {LENGTH, AREA, VOLUME, BOOLEAN,
        INTEGER, STRING, PERCENTAGE, NUMBER, COLOR};

    /** Indicates if the Data Type has an unit. */
    private boolean hasUnit;

    /** The index of ColumnDataType. Used also for de-serialization*/
    private int index = 0;
    /** Next ordinal. Used for de-serialization*/
    private static int nextOrdinal = 0;

    /**
     * The index is taken from a running counter, so it depends only on construction order.
     */
    protected ColumnDataTypes(boolean hasUnit)
    {
        index = nextOrdinal++;
        this.hasUnit = hasUnit;
    }

    public boolean hasUnit()
    {
        return this.hasUnit;
    }

    /**
     * Use this method to convert the value into the data value specified by
     * this{@code ColumnDataTypes}.
     *
     * @param value the value which has to be converted.
     * @param unitType the unit type of this <code>ColumnDataTypes</code>. It has to be null
     *        if the unit type is not supported.
     * @return the converted value.
     * @throws Exception The exception is thrown if the conversion fails.
     */
    public Object convert(final Object value, final UnitType unitType) throws Exception
    {
        // A null value gives null for every type, and unitType is not examined.
        if (value == null) {
            return null;
        }
        // This stays null when the value's class has no branch for this type. For example, a
        // Boolean given to LENGTH returns null rather than throwing.
        Object convertedValue = null;

        if (this == STRING) {
            convertedValue = value.toString();
        } else if (this == LENGTH) {
            if (value instanceof Number) {
                double doubleValue = ((Number) value).doubleValue();
                // Numeric input is taken to be in the external unit and turned into the internal
                // value. unitType must not be null here.
                convertedValue = new Double(unitType.getInternalValue(doubleValue));
            } else if (value instanceof String) {
                // unitType must be a LengthUnitType, or the cast throws ClassCastException. The
                // same rule holds for the area and volume branches below.
                lengthFormat.setUnitType((LengthUnitType) unitType);
                convertedValue = lengthFormat.parse((String) value);
            }
        } else if (this == AREA) {
            if (value instanceof Number) {
                double doubleValue = ((Number) value).doubleValue();
                convertedValue = new Double(unitType.getInternalValue(doubleValue));
            } else if (value instanceof String) {
                areaFormat.setUnitType((AreaUnitType) unitType);
                convertedValue = areaFormat.parse((String) value);
            }
        } else if (this == VOLUME) {
            if (value instanceof Number) {
                double doubleValue = ((Number) value).doubleValue();
                convertedValue = new Double(unitType.getInternalValue(doubleValue));
            } else if (value instanceof String) {
                volumeFormat.setUnitType((VolumeUnitType) unitType);
                convertedValue = volumeFormat.parse((String) value);
            }
        } else if (this == INTEGER) {
            if (value instanceof Number) {
                int intValue = ((Number) value).intValue();
                // Non-integer numbers are truncated toward zero, so 2.9 becomes 2 and -2.9 becomes
                // -2.
                convertedValue = new Integer(intValue);
            } else if (value instanceof String) {
                // Strings such as "2.5" or " 3" throw NumberFormatException, which reaches the
                // caller.
                int intValue = Integer.parseInt((String) value);
                convertedValue = new Integer(intValue);
            }
        } else if (this == PERCENTAGE || this == NUMBER) {
            // Only NUMBER accepts a Date, as milliseconds since the epoch. PERCENTAGE given a Date
            // returns null.
            if (value instanceof Date && this == NUMBER) {
                Date date = (Date) value;
                convertedValue = new Double(date.getTime());
            } else if (value instanceof Number) {
                convertedValue = new Double(((Number) value).doubleValue());
            } else if (value instanceof String) {
                // This follows Double.valueOf parsing: surrounding whitespace is accepted and
                // malformed text throws NumberFormatException.
                convertedValue = new Double((String) value);
            }
        } else if (this == BOOLEAN) {
            if (value instanceof Boolean) {
                convertedValue = value;
            } else if (value != null) {
                // Only a String exactly equal to the localized true text becomes TRUE. Any other
                // value, including a different letter case or a non-String, becomes FALSE.
                String trueString = ExternalDataPlugin.getInstance().getString("ColumnDataTypes.BOOLEAN.TRUE");
                if (trueString.equals(value)) {
                    convertedValue = Boolean.TRUE;
                } else {
                    convertedValue = Boolean.FALSE;
                }
            }
        } else if (this == COLOR) {
            // Colours are passed through only as MaterialInfo. Anything else returns null.
            if (value instanceof MaterialInfo) {
                convertedValue = value;
            }
        }
        return convertedValue;
    }

    /**
     * Provides the object instance that is usually deserialized from serialized stream.
     * @return the serialized instance
     */
    private Object readResolve()
    {
        // Deserialization would otherwise create a new instance, and the identity comparisons in
        // convert would then match none of the branches. An index outside the array falls back to
        // LENGTH.
        return index < values.length ? values[index] : LENGTH;
    }
}
