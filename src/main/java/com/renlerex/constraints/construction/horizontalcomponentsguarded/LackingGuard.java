package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A stretch of the edge of a horizontal component from which one can fall, what is wrong with
 * it, and the barriers or landings found there.
 */
final class LackingGuard
{
    enum Type
    {
        MissingBarrier,
        InsufficientLandings,
        HoleInBarrier,
        LandingTooFarAway,
        LandingTooLow,
        LandingsTooSmall,
        BarrierTooLow,
        BarrierTooLowDueToClimbableObject,
        BarrierTooLowDueToCurb
    }

    private final Type type;
    private final List<Point[]> segments;
    private final Collection<SEntity> related;

    LackingGuard(Type type, List<Point[]> segments, Collection<SEntity> related)
    {
        this.type = type;
        this.segments = segments;
        this.related = related;
    }

    Type getType()
    {
        return type;
    }

    /**
     * @return the barriers or landings found at the edge
     */
    Collection<SEntity> getRelated()
    {
        return related;
    }

    List<Point[]> getSegments()
    {
        return segments;
    }

    /**
     * @return the end points of the edge segments, two per line
     */
    List<Point> getVisualizationPoints()
    {
        List<Point> points = new ArrayList<>();
        for (Point[] segment : segments)
        {
            points.add(segment[0]);
            points.add(segment[1]);
        }
        return points;
    }
}
