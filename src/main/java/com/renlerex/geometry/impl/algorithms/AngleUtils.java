package com.renlerex.geometry.impl.algorithms;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Angle computations in radians.
 */
@ExtensionInterface
public final class AngleUtils {

    private static final double TWO_PI = 2.0 * Math.PI;

    private AngleUtils() {
    }

    /**
     * Returns the angle of the vector (x, y) measured clockwise from the positive x axis.
     *
     * @return The angle in [0, 2π); 0 for the zero vector
     */
    public static double get2DClockwiseAngle(double x, double y) {
        double angle = -Math.atan2(y, x);
        return angle < 0 ? angle + TWO_PI : angle;
    }

    /**
     * Returns the signed difference to - from of two angles, taken the short way round.
     *
     * @return The difference in (-π, π]
     */
    public static double getAngleDiff(double to, double from) {
        double diff = Math.IEEEremainder(to - from, TWO_PI);
        return diff <= -Math.PI ? diff + TWO_PI : diff;
    }

    /**
     * Returns the largest angle step for which a chord of a circle stays within the given distance
     * of the arc (the sagitta).
     *
     * @param radius Radius of the circle, positive
     * @param maxDist Maximum distance between the arc and its chord
     * @return The angle in radians, at most 2π
     */
    public static double getSagittaAngle(double radius, double maxDist) {
        double cos = (radius - maxDist) / radius;
        return 2.0 * Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
    }
}
