package com.renlerex.smc.api.buildingelement;

import com.renlerex.geometry.primitive2d.MPolygon2d;

/**
 * A step of a stair flight.
 */
public interface StairStepInfo
{
    MPolygon2d getFootprint();

    /**
     * @return the part of the footprint that the step above does not cover
     */
    MPolygon2d getNotCoveredFootprintPolygon();

    double getElevation();

    double getLength();

    /**
     * @param v the distance from the flight's side at which the step is measured
     * @return the step length at that distance
     */
    double getLength(double v);

    double getAngle();

    boolean isWinder();
}
