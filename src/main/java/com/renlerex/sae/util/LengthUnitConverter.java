package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * This class represents a length unit converter utility.
 */
@ExtensionInterface
public class LengthUnitConverter extends UnitConverter implements Serializable {

    @SuppressWarnings( { "UnusedDeclaration", "FieldCanBeLocal" })
    static final long serialVersionUID = -1491383116567441145L;
    private static int nextOrdinal = 0;
    /**
     * Each instance takes the next number at construction, from 0 for MILLIMETERS to 4 for FEET,
     * in declaration order.
     */
    private int ordinal = nextOrdinal++;

    /**
     * Millimeters to millimeters converter.
     */
    public static final LengthUnitConverter MILLIMETERS = new LengthUnitConverter(1, 0, "mm");
    /**
     * Millimeters to centimeters converter.
     */
    public static final LengthUnitConverter CENTIMETERS = new LengthUnitConverter(1.0 / 10.0, 0, "cm");
    /**
     * Millimeters to meters converter.
     */
    public static final LengthUnitConverter METERS = new LengthUnitConverter(1.0 / 1000.0, 0, "m");
    /**
     * Millimeters to inches converter.
     */
    public static final LengthUnitConverter INCHES =
            new LengthUnitConverter(0.03937007874015748, 0, "in");
    /**
     * Millimeters to feet converter.
     */
    public static final LengthUnitConverter FEET =
            new LengthUnitConverter(0.0032808398950131233, 0, "ft");


    /**
     * Array of possible length converters.
     */
    private static final LengthUnitConverter[] converterOptions =
            {METERS, MILLIMETERS, CENTIMETERS, INCHES, FEET};


    /**
     * @param conversionFactor Conversion multiplier.
     * @param conversionOffset Conversion offset.
     * @param abbreviation Unit converter abbreviation.
     */
    private LengthUnitConverter(double conversionFactor, double conversionOffset, String abbreviation) {
        super(conversionFactor, conversionOffset, abbreviation);
    }

    public static LengthUnitConverter[] getConverterOptions() {
        // Callers get the shared array itself, so it must not be modified.
        return converterOptions;
    }

    // Called on deserialization of the object.
    private Object readResolve() {
        // Returns the shared instance of converterOptions that has the stored ordinal. An unknown
        // ordinal gives METERS.
        for (LengthUnitConverter converter : converterOptions) {
            if (converter.ordinal == ordinal) {
                return converter;
            }
        }
        return METERS;
    }

    @Override
    public UnitConverter getConverterByUnitName(String name) {
        // Compares the name with each option's string form. The first match in array order wins,
        // and null is returned when nothing matches.
        for (int i = 0; i < converterOptions.length; i++) {
            if (converterOptions[i].toString().equals(name)) {
                return converterOptions[i];
            }
        }
        return null;
    }

}
