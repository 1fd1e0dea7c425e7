package com.renlerex.geometry.extrusion;

/**
 * The types of solid extrusion
 */
public enum ExtrusionType
{
    /**
     * A simple solid extrusion along a vector
     */
    Simple,
    /**
     * An extrusion along a path
     */
    Route
}
