package com.renlerex.smc.api.intersection;

/**
 * Represents the geometric intersection of entities.
 */
public interface Intersection {

    /**
     * Gets the x-axis size of this intersection in model units (typically in meters).
     * @return the x-axis size of this {@code Intersection} in model units
     */
    double getSizeX();

    /**
     * Gets the y-axis size of this intersection in model units (typically in meters).
     * @return the y-axis size of this {@code Intersection} in model units
     */
    double getSizeY();

    /**
     * Gets the z-axis size of this intersection in model units (typically in meters).
     * @return the z-axis size of this {@code Intersection} in model units
     */
    double getSizeZ();

    /**
     * Gets the volume of this intersection in cubic model units (typically in cubic meters).
     * @return the volume of this {@code Intersection} in cubic model units
     */
    double getVolume();

    /**
     * Checks if this intersection represents no geometric intersection.
     * @return true if this {@code Intersection} is empty, false if not
     */
    boolean isEmpty();
}
