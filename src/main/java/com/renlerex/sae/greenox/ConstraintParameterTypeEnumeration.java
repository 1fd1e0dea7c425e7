package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Enumeration class defining the supported modification types for <code>ConstraintParameter</code>.
 *
 * @see ConstraintParameter
 */
@ExtensionInterface
public class ConstraintParameterTypeEnumeration implements Serializable
{
    /** Serial version UID for serialization. */
    static final long serialVersionUID = -3882806204047225047L;


    /** Counter used to assign the ordinal of each created value. */
    private static int nextOrdinal = 0;

    /**
     * Each constant takes the next counter value at construction. nextOrdinal is declared before
     * the constants and is 0 when STRING is created, so STRING gets 0 and CLASSIFICATION gets 19.
     * The ordinal is the only state that is serialized.
     */
    private int ordinal = nextOrdinal++;


    /** String parameter type. */
    public static final ConstraintParameterTypeEnumeration STRING = new ConstraintParameterTypeEnumeration();

    /** Integer parameter type. */
    public static final ConstraintParameterTypeEnumeration INTEGER = new ConstraintParameterTypeEnumeration();

    /** Real number parameter type. */
    public static final ConstraintParameterTypeEnumeration REAL = new ConstraintParameterTypeEnumeration();

    /** Boolean parameter type. */
    public static final ConstraintParameterTypeEnumeration BOOLEAN = new ConstraintParameterTypeEnumeration();

    /** Value with unit parameter type. */
    public static final ConstraintParameterTypeEnumeration VALUE_WITH_UNIT = new ConstraintParameterTypeEnumeration();

    /** Length measure parameter type. */
    public static final ConstraintParameterTypeEnumeration LENGTH_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Area measure parameter type. */
    public static final ConstraintParameterTypeEnumeration AREA_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Volume measure parameter type. */
    public static final ConstraintParameterTypeEnumeration VOLUME_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Ratio measure parameter type. */
    public static final ConstraintParameterTypeEnumeration RATIO_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Percentage measure parameter type. */
    public static final ConstraintParameterTypeEnumeration PERCENTAGE_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Count measure parameter type. */
    public static final ConstraintParameterTypeEnumeration COUNT_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Time measure parameter type. */
    public static final ConstraintParameterTypeEnumeration TIME_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Mass measure parameter type. */
    public static final ConstraintParameterTypeEnumeration MASS_MEASURE = new ConstraintParameterTypeEnumeration();

    /** Angle measure parameter type. */
    public static final ConstraintParameterTypeEnumeration ANGLE_MEASURE = new ConstraintParameterTypeEnumeration();

    /** List parameter type. */
    public static final ConstraintParameterTypeEnumeration LIST = new ConstraintParameterTypeEnumeration();

    /** Table parameter type. */
    public static final ConstraintParameterTypeEnumeration TABLE = new ConstraintParameterTypeEnumeration();

    /** Entity class parameter type. */
    public static final ConstraintParameterTypeEnumeration ENTITY_CLASS = new ConstraintParameterTypeEnumeration();

    /** Enumeration parameter type. */
    public static final ConstraintParameterTypeEnumeration ENUMERATION = new ConstraintParameterTypeEnumeration();

    /** Color parameter type. */
    public static final ConstraintParameterTypeEnumeration COLOR = new ConstraintParameterTypeEnumeration();

    /** Classification parameter type. */
    public static final ConstraintParameterTypeEnumeration CLASSIFICATION = new ConstraintParameterTypeEnumeration();

    /**
     * Array of all the values of this ConstraintParameterTypeEnumeration.
     */
    private static final ConstraintParameterTypeEnumeration[] values = {
        STRING, INTEGER, REAL, BOOLEAN, VALUE_WITH_UNIT,
        LENGTH_MEASURE, AREA_MEASURE, VOLUME_MEASURE, RATIO_MEASURE,
        PERCENTAGE_MEASURE, COUNT_MEASURE, TIME_MEASURE, MASS_MEASURE, ANGLE_MEASURE,
        LIST, TABLE, ENTITY_CLASS, ENUMERATION, COLOR, CLASSIFICATION
    };


    /** Creates a new <code>ConstraintParameterTypeEnumeration</code>. */
    private ConstraintParameterTypeEnumeration()
    {
    }

    /**
     * A deserialized instance is replaced by the shared constant, so identity comparison with ==
     * keeps working.
     */
    private Object readResolve()
    {
        // values[ordinal] works only while the array lists the constants in declaration order. New
        // constants must be appended at the end of both, or stored ordinals resolve to other
        // types. An unknown ordinal, such as 25, resolves to BOOLEAN.
        ConstraintParameterTypeEnumeration valueResolved =
            (ordinal < values.length ? values[ordinal] : BOOLEAN);
        return valueResolved;
    }
}
