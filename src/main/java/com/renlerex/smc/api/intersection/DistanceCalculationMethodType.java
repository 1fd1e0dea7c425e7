package com.renlerex.smc.api.intersection;

/**
 * How a distance between two entities is measured.
 */
public enum DistanceCalculationMethodType
{
    /** The vertical distance up from the first entity to the second. */
    Above,
    /** The vertical distance down from the first entity to the second. */
    Below,
    /** The horizontal distance. */
    Horizontal,
    /** The shortest distance in 3D. */
    Minimum3D,
    /** The shortest distance between the footprints. */
    Minimum2D
}
