package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;

import java.util.List;

/**
 * The way down from a point on the edge of a horizontal component, seen against one candidate
 * component: the candidate's bounding box point nearest to the edge point (pointA), the edge point
 * itself (pointB), whether the box lies across the fall horizontally, and whether the candidate
 * is blocked from stopping the fall. A barrier is blocked when a climbable object next to it
 * leaves less than the required height above the object's top; a landing is blocked when it is
 * the horizontal component itself or rises above the edge. Lengths are in millimetres.
 */
final class FallDirection
{
    /** Tops within this of the edge do not rise above it. */
    private static final double TOLERANCE = 1.0;

    final Point pointA;
    final Point pointB;
    private final boolean overlaps;
    private final boolean blocked;

    FallDirection(FallingGuardFinder finder, SamplePoint point, double fenceHeight,
        GuardThresholds thresholds, boolean upper, Point boxMin, Point boxMax, SEntity candidate,
        double verticalDistance, SEntity horizontal, DimensionRequirementSettingPanel edges,
        List<NearbyComponent> nearby)
    {
        pointB = new Point(point);
        pointA = new Point(clamp(point.x, boxMin.x, boxMax.x), clamp(point.y, boxMin.y, boxMax.y),
            clamp(point.z, boxMin.z, boxMax.z));
        double margin = upper ? thresholds.clearance : thresholds.sideMargin;
        overlaps = point.x >= boxMin.x - margin && point.x <= boxMax.x + margin
            && point.y >= boxMin.y - margin && point.y <= boxMax.y + margin;
        if (upper)
        {
            double climbTop = point.z;
            if (nearby != null)
            {
                for (NearbyComponent object : nearby)
                {
                    climbTop = Math.max(climbTop, point.z + object.getDistance());
                }
            }
            blocked = boxMax.z - climbTop < thresholds.height;
        }
        else
        {
            blocked = candidate == horizontal || boxMax.z > point.z + TOLERANCE;
        }
    }

    boolean isBlocked()
    {
        return blocked;
    }

    boolean overlapsHorizontally()
    {
        return overlaps;
    }

    private static double clamp(double value, double min, double max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
