package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * This class represents an area unit converter utility.
 */
@ExtensionInterface
public class AreaUnitConverter extends UnitConverter implements Serializable {

    @SuppressWarnings( { "UnusedDeclaration", "FieldCanBeLocal" })
    static final long serialVersionUID = 7892919278081168876L;

    /**
     * Each instance takes the next number at construction, so SQUAREMETERS gets 0 and SQUAREFEET
     * 1. readResolve depends on this, so constants must stay declared in the same order as
     * converterOptions.
     */
    private static int nextOrdinal = 0;
    private int ordinal = nextOrdinal++;

    /**
     * Square meters converter.
     */
    public static final AreaUnitConverter SQUAREMETERS = new AreaUnitConverter(1, 0, "m2");
    /**
     * Square feet converter.
     */
    public static final AreaUnitConverter SQUAREFEET = new AreaUnitConverter(10.763910416709722, 0, "sqft");


    /**
     * Array of possible area converters.
     */
    private static final AreaUnitConverter[] converterOptions = {SQUAREMETERS, SQUAREFEET};


    /**
     * @param conversionFactor Conversion multiplier.
     * @param conversionOffset Conversion offset.
     * @param abbreviation Unit converter abbreviation.
     */
    private AreaUnitConverter(double conversionFactor, double conversionOffset, String abbreviation) {
        super(conversionFactor, conversionOffset, abbreviation);
    }

    /**
     * @return array of possible area converters. 
     */
    public static AreaUnitConverter[] getConverterOptions() {
        // Callers get the shared array itself, so it must not be modified.
        return converterOptions;
    }

    // Called on deserialization of the object.
    private Object readResolve() {
        // Replaces a deserialized copy with the shared constant at the stored ordinal, so ==
        // comparisons keep working. An ordinal past the end of the array falls back to
        // SQUAREMETERS.
        return ordinal < converterOptions.length ? converterOptions[ordinal] : SQUAREMETERS;
    }

    @Override
    public UnitConverter getConverterByUnitName(String name) {
        // Compares the name with each option's string form and returns null when nothing matches.
        for (int i = 0; i < converterOptions.length; i++) {
            if (converterOptions[i].toString().equals(name)) {
                return converterOptions[i];
            }
        }
        return null;
    }

}
