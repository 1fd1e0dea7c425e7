/*
 * Builds the geometry of a flight from its steps. It sorts the steps by elevation, takes the mean
 * rise between them as the riser height, and takes the outer footprint edge of the lowest and
 * highest steps as the bottom and top segments. Centres, outward directions and a left-to-right
 * point order are then derived from those segments, in that order. The elevations start one riser
 * outside the steps and can be replaced through the package-private setters; height and slab
 * searches read the current values. Most getters return the internal arrays, points and vectors
 * themselves.
 */
package com.renlerex.saf.plugins.routeplugin.stair;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementFlight;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.smc.api.buildingelement.StairFlightInfo;
import com.renlerex.smc.api.buildingelement.StairStepInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * A run of steps between two landings or ends of a stair. The bottom segment is the front edge of
 * the lowest step, the top segment the back edge of the highest one; both directions point out of
 * the flight. The elevations are those of the floors the flight leads from and to: one riser
 * below the lowest step and one riser above the highest, unless a landing sets them.
 */
@ExtensionInterface
public class StairFlight
    extends VerticalAccessElement
    implements VerticalAccessElementFlight, StairFlightInfo
{
    /**
     * Ascending by elevation once the constructor has run.
     */
    private final StairStep[] steps;
    private final Point[] bottomSegmentPoints;
    private final Point[] topSegmentPoints;
    private final Point bottomCenter = new Point();
    private final Point topCenter = new Point();
    private final Vector3d bottomDir = new Vector3d();
    private final Vector3d topDir = new Vector3d();
    private final double riserHeight;
    private double bottomElevation;
    private double topElevation;

    /**
     * @param steps the steps of the flight; the list is copied
     * @param stair the stair the flight belongs to
     */
    StairFlight(List<StairStep> steps, SElement stair)
    {
        // Sorting a copy leaves the caller's list unchanged; the list must hold at least one step,
        // since steps[0] is read next.
        ArrayList<StairStep> sorted = new ArrayList<>(steps);
        Collections.sort(sorted, Comparator.comparingDouble(StairStep::getElevation));
        this.steps = sorted.toArray(new StairStep[sorted.size()]);

        StairStep first = this.steps[0];
        StairStep last = this.steps[this.steps.length - 1];
        int count = this.steps.length;
        // For example, steps at 0.17, 0.34 and 0.51 give (0.51 - 0.17) / 2 = 0.17, so the bottom
        // elevation is 0.0 and the top is 0.68. A single step gives a riser of 0, and both
        // elevations equal that step's elevation.
        riserHeight = count > 1 ? (last.getElevation() - first.getElevation()) / (count - 1) : 0.0;
        bottomElevation = first.getElevation() - riserHeight;
        topElevation = last.getElevation() + riserHeight;

        // The neighbour is the adjacent step inside the flight; with one step it is the step
        // itself, which makes outerEdge pick the longest edge.
        StairStep second = count > 1 ? this.steps[1] : first;
        StairStep beforeLast = count > 1 ? this.steps[count - 2] : last;
        bottomSegmentPoints = outerEdge(first, second);
        topSegmentPoints = outerEdge(last, beforeLast);
        // Both centres must exist before the normals and the ordering below, because both of them
        // use the opposite end's centre.
        bottomCenter.interpolate(bottomSegmentPoints[0], bottomSegmentPoints[1], 0.5);
        topCenter.interpolate(topSegmentPoints[0], topSegmentPoints[1], 0.5);
        // Each end's normal is computed with the other end's centre as the reference point.
        getSegmentNormal(bottomSegmentPoints, topCenter, bottomDir);
        getSegmentNormal(topSegmentPoints, bottomCenter, topDir);
        // Swapping the two points does not move the centres already computed, so ordering can
        // safely come last.
        orderLeftToRight(bottomSegmentPoints);
        orderLeftToRight(topSegmentPoints);
    }

    /**
     * Returns a copy of the footprint edge of the step that faces away from its neighbour: the
     * edge whose midpoint lies farthest along the direction from the neighbour to the step.
     */
    private static Point[] outerEdge(StairStep step, StairStep neighbour)
    {
        // Each edge is scored by projecting its midpoint, taken relative to the step's centroid,
        // onto the vector from the neighbour's centroid to the step's. For example, a centroid at
        // (0, 0.15) and a neighbour at (0, 0.45) give away = (0, -0.3). An edge with its midpoint
        // at y = 0 then scores -0.15 * -0.3 = 0.045, the highest, so the front edge wins.
        Point[] polygon = step.getFootprintPoints();
        Point center = new Point();
        GeomUtils2D.polygonCentroid(polygon, center);
        Vector3d away = new Vector3d();
        if (neighbour != step) {
            Point other = new Point();
            GeomUtils2D.polygonCentroid(neighbour.getFootprintPoints(), other);
            away.set(center.x - other.x, center.y - other.y, 0.0);
        }
        int best = 0;
        // Starting at the lowest double means the first edge is taken unless a later one scores
        // higher; on ties the earlier edge stays.
        double bestValue = -Double.MAX_VALUE;
        for (int i = 0; i < polygon.length; i++) {
            Point a = polygon[i];
            // The modulo closes the polygon with the edge from the last vertex back to the first.
            Point b = polygon[(i + 1) % polygon.length];
            double midX = 0.5 * (a.x + b.x) - center.x;
            double midY = 0.5 * (a.y + b.y) - center.y;
            // Without a neighbour the longest edge is taken.
            double value = away.lengthSquared() > 0.0 ? midX * away.x + midY * away.y : a.distance(b);
            if (value > bestValue) {
                bestValue = value;
                best = i;
            }
        }
        // New Point objects are made, so later swaps and uses do not touch the step's footprint
        // array.
        return new Point[] { new Point(polygon[best]), new Point(polygon[(best + 1) % polygon.length]) };
    }

    private void orderLeftToRight(Point[] segment)
    {
        // Only the first point is tested; if it is not on the left of the line from the bottom
        // centre to the top centre, the two points are swapped.
        if (!GeomUtils2D.isLeftSide(bottomCenter, topCenter, segment[0])) {
            Point temp = segment[0];
            segment[0] = segment[1];
            segment[1] = temp;
        }
    }

    public StairStep[] getStepsAsArray()
    {
        return steps;
    }

    @Override
    public List<StairStepInfo> getSteps()
    {
        // A new list is built on each call, holding the step objects themselves.
        List<StairStepInfo> list = new ArrayList<>(steps.length);
        Collections.addAll(list, steps);
        return list;
    }

    @Override
    public double getRiserHeight()
    {
        return riserHeight;
    }

    /** @return the mean tread length measured between the midpoints of the step edges */
    @Override
    public double getTreadLength()
    {
        // A negative distance selects the centre measurement in meanTreadLength.
        return meanTreadLength(-1.0);
    }

    /** @return the mean tread length measured on the walking line at the given distance */
    @Override
    public double getTreadLength(double distance)
    {
        return meanTreadLength(distance);
    }

    private double meanTreadLength(double distance)
    {
        double sum = 0.0;
        int count = 0;
        for (StairStep step : steps) {
            // Zero lengths come from degenerate edges or from a distance beyond an edge's length;
            // they are left out so they do not pull the mean down.
            double length = distance < 0.0 ? step.getLength() : step.getLength(distance);
            if (length > 0.0) {
                sum += length;
                count++;
            }
        }
        // For example, lengths of 0.28, 0.30 and 0 give 0.58 / 2 = 0.29; if no step yields a
        // length, the result is 0.
        return count > 0 ? sum / count : 0.0;
    }

    /**
     * Only the stored value changes; getHeight and getBottomSlabs read it at call time.
     */
    void setBottomElevation(double bottomElevation)
    {
        this.bottomElevation = bottomElevation;
    }

    void setTopElevation(double topElevation)
    {
        this.topElevation = topElevation;
    }

    @Override
    public Point getBottomCenter()
    {
        return bottomCenter;
    }

    @Override
    public Point getTopCenter()
    {
        return topCenter;
    }

    @Override
    public Vector3d getBottomDir()
    {
        return bottomDir;
    }

    @Override
    public Vector3d getTopDir()
    {
        return topDir;
    }

    @Override
    public Point[] getBottomSegmentPoints()
    {
        return bottomSegmentPoints;
    }

    @Override
    public Point[] getTopSegmentPoints()
    {
        return topSegmentPoints;
    }

    @Override
    public double getBottomElevation()
    {
        return bottomElevation;
    }

    @Override
    public double getTopElevation()
    {
        return topElevation;
    }

    @Override
    public double getHeight()
    {
        // With the defaults this is the step span plus two risers, e.g. 0.68 - 0.0 = 0.68.
        return topElevation - bottomElevation;
    }

    @Override
    public double getBottomWidth()
    {
        // The width is the length of the outer edge chosen for the lowest step.
        return bottomSegmentPoints[0].distance(bottomSegmentPoints[1]);
    }

    @Override
    public double getTopWidth()
    {
        return topSegmentPoints[0].distance(topSegmentPoints[1]);
    }

    @Override
    public IComponent[] getBottomSlabs()
    {
        // Searches with this end's segment, outward direction and current elevation.
        return searchSlab(bottomSegmentPoints, bottomDir, bottomElevation);
    }

    @Override
    public IComponent[] getTopSlabs()
    {
        return searchSlab(topSegmentPoints, topDir, topElevation);
    }

    @Override
    public com.renlerex.geometry.linearalgebra.Vector3d getBottomCenterPoint()
    {
        return bottomCenter.to3dVector();
    }

    @Override
    public com.renlerex.geometry.linearalgebra.Vector3d getTopCenterPoint()
    {
        return topCenter.to3dVector();
    }

    @Override
    public com.renlerex.geometry.linearalgebra.Vector3d getBottomDirection()
    {
        // z is set to 0 so only the plan direction is returned, as a new vector each call.
        return MVector3d.create(bottomDir.getX(), bottomDir.getY(), 0);
    }

    @Override
    public com.renlerex.geometry.linearalgebra.Vector3d getTopDirection()
    {
        return MVector3d.create(topDir.getX(), topDir.getY(), 0);
    }

    @Override
    public Segment2d getBottomSegment()
    {
        return MSegment2d.create(bottomSegmentPoints[0].to2dVector(), bottomSegmentPoints[1].to2dVector());
    }

    @Override
    public Segment2d getTopSegment()
    {
        return MSegment2d.create(topSegmentPoints[0].to2dVector(), topSegmentPoints[1].to2dVector());
    }

    @Override
    public List<HandrailInfo> getHandrails()
    {
        // A read-only view over the handrail list inherited from the superclass.
        return Collections.unmodifiableList(getHandrailElements());
    }
}
