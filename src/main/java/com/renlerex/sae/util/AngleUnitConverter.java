package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * This class represents an angle unit converter utility
 */
@ExtensionInterface
public class AngleUnitConverter extends UnitConverter implements Serializable {

    @SuppressWarnings( { "UnusedDeclaration", "FieldCanBeLocal" })
    static final long serialVersionUID = -6479023611408031988L;

    /**
     * Each instance takes the next number at construction, so RADIANS gets 0 and DEGREES 1.
     * readResolve depends on this, so constants must stay declared in the same order as
     * converterOptions.
     */
    private static int nextOrdinal = 0;
    private int ordinal = nextOrdinal++;


    /**
     *  radians to radians converter.
     */
    public static final AngleUnitConverter RADIANS = new AngleUnitConverter(1, 0, "rad");
    /**
     * Radians to degrees converter.
     */
    public static final AngleUnitConverter DEGREES = new AngleUnitConverter(57.29577951308232, 0, "degrees");

    /**
     * Array of possible angle converters.
     */
    private static final AngleUnitConverter[] converterOptions = {RADIANS, DEGREES};


    /**
     * @param conversionFactor Conversion multiplier.
     * @param conversionOffset Conversion offset.
     * @param abbreviation Unit converter abbreviation
     */
    private AngleUnitConverter(double conversionFactor, double conversionOffset, String abbreviation) {
        super(conversionFactor, conversionOffset, abbreviation);
    }

    /**
     * @return array of possible angle converters
     */
    public static AngleUnitConverter[] getConverterOptions() {
        // Callers get the shared array itself, so it must not be modified.
        return converterOptions;
    }

    // Called on deserialization of the object.
    private Object readResolve() {
        // Replaces a deserialized copy with the shared constant at the stored ordinal, so ==
        // comparisons keep working. An ordinal past the end of the array falls back to DEGREES.
        return ordinal < converterOptions.length ? converterOptions[ordinal] : DEGREES;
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
