/*
 * Classifies the unguarded edges of a horizontal component. resolve groups the uncovered edge
 * segments into stretches of touching segments. For each stretch it looks for marked barriers
 * within the clearance and marked landings within the side margin, taken from the
 * DimensionRequirementSettingPanel. It then picks the guard type from their recorded heights, gaps
 * and box sizes. Because heights are read from the panel, the components must have been marked
 * with bounds before resolve runs.
 */
package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tells what is wrong at the unguarded edges of a horizontal component. The edges are joined into
 * connected stretches, and each stretch gets one lacking guard:
 * <ul>
 * <li>with barriers next to it: too low (because of a climbable object next to it when there is
 * one), or a hole in the barrier when they are high enough;</li>
 * <li>else with landings next to it: too low, too far away, too small, or not enough;</li>
 * <li>else a missing barrier.</li>
 * </ul>
 * The last barrier height (or fall height for a low landing) and landing width measured are kept
 * as the top and bottom offsets. Lengths are in millimetres.
 */
final class GuardResolver
{
    /**
     * Points closer than this count as one shared end point, and near uses this value as its
     * smallest margin.
     */
    private static final double POINT_TOLERANCE = 1.0;

    private final CoverageChecker coverageChecker;
    private final DimensionRequirementSettingPanel edges;
    private final Map<UUID, List<NearbyComponent>> nearby;
    /**
     * Neither offset is reset per call or per stretch, and each is written only by the cases that
     * measure it.
     */
    private double topOffset = 0;
    private double bottomOffset = 0;

    GuardResolver(CoverageChecker coverageChecker, DimensionRequirementSettingPanel edges,
        Map<UUID, List<NearbyComponent>> nearby)
    {
        this.coverageChecker = coverageChecker;
        this.edges = edges;
        this.nearby = nearby;
    }

    List<LackingGuard> resolve(SEntity horizontal, Bintree<PolygonBrep.Polygon> bintree,
        Set<Point[]> uncovered, GuardThresholds thresholds, List<Entity> related)
    {
        List<LackingGuard> guards = new ArrayList<>();
        // Each stretch yields exactly one LackingGuard.
        for (List<Point[]> stretch : stretches(uncovered))
        {
            // Barriers are matched using the clearance and landings using the side margin, each
            // against the stretch's end points and midpoints.
            List<SEntity> barriers = near(edges.upperComponents, stretch, thresholds.clearance);
            List<SEntity> landings = near(edges.lowerComponents, stretch, thresholds.sideMargin);
            // Takes the horizontal component out of its own landings, removing its first
            // occurrence.
            landings.remove(horizontal);
            LackingGuard.Type type;
            List<SEntity> found;
            if (!barriers.isEmpty())
            {
                found = barriers;
                double barrierTop = Double.NEGATIVE_INFINITY;
                boolean climbable = false;
                for (SEntity barrier : barriers)
                {
                    // Every barrier needs recorded heights here, because the top is read from the
                    // array that heightsOf returns.
                    barrierTop = Math.max(barrierTop, edges.heightsOf(barrier)[1]);
                    // A barrier counts as climbable when the nearby map lists any object under its
                    // UUID; a missing entry counts as none.
                    climbable |= !nearby.getOrDefault(barrier.getUUID(), new ArrayList<>()).isEmpty();
                }
                // This is the height of the highest barrier above the horizontal top. For example,
                // a top of 1000 and a barrier top of 1900 give 900, which is BarrierTooLow with a
                // height threshold of 1000.
                topOffset = barrierTop - edges.getTop();
                if (topOffset < thresholds.height)
                {
                    type = LackingGuard.Type.BarrierTooLow;
                }
                else if (climbable)
                {
                    type = LackingGuard.Type.BarrierTooLowDueToClimbableObject;
                }
                else
                {
                    type = LackingGuard.Type.HoleInBarrier;
                }
            }
            else if (!landings.isEmpty())
            {
                found = landings;
                type = resolveLanding(stretch, landings, thresholds);
            }
            else
            {
                // A missing barrier carries no components.
                found = new ArrayList<>();
                type = LackingGuard.Type.MissingBarrier;
            }
            guards.add(new LackingGuard(type, stretch, found));
            // related gathers the found components of every stretch, with no check for repeats.
            related.addAll(found);
        }
        return guards;
    }

    /**
     * The tests run in the order fall depth, gap, then width, and the first one that fails decides
     * the type.
     */
    private LackingGuard.Type resolveLanding(List<Point[]> stretch, List<SEntity> landings,
        GuardThresholds thresholds)
    {
        double landingTop = Double.NEGATIVE_INFINITY;
        // width becomes the shortest side of any landing's minimum-area box. gap becomes the least
        // plan distance from a stretch end point to any landing footprint; midpoints are not used
        // here.
        double width = Double.POSITIVE_INFINITY;
        double gap = Double.POSITIVE_INFINITY;
        for (SEntity landing : landings)
        {
            landingTop = Math.max(landingTop, edges.heightsOf(landing)[1]);
            Point[] footprint = LayoutPlugin.getFootprint(landing);
            Point[] box = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
            // A box with fewer than three corners leaves width unchanged.
            if (box != null && box.length >= 3)
            {
                width = Math.min(width, Math.min(box[0].distance(box[1]), box[1].distance(box[2])));
            }
            for (Point[] segment : stretch)
            {
                gap = Math.min(gap, Math.sqrt(GeomUtils2D.pointPolygonDistanceSqr(flat(segment[0]), footprint)));
                gap = Math.min(gap, Math.sqrt(GeomUtils2D.pointPolygonDistanceSqr(flat(segment[1]), footprint)));
            }
        }
        // This is the fall from the horizontal top to the highest landing top. For example, 3000
        // minus 2200 gives 800, which is not too low when the depth threshold is 1000.
        double fall = edges.getTop() - landingTop;
        if (fall > thresholds.depth)
        {
            topOffset = fall;
            return LackingGuard.Type.LandingTooLow;
        }
        if (gap > thresholds.sideMargin)
        {
            return LackingGuard.Type.LandingTooFarAway;
        }
        // If no box was usable, width stays infinite, and this case is never chosen.
        if (width < thresholds.horizontalTolerance)
        {
            bottomOffset = width;
            return LackingGuard.Type.LandingsTooSmall;
        }
        // This is reached when the landings are high enough, close enough and wide enough.
        return LackingGuard.Type.InsufficientLandings;
    }

    /**
     * @return the components whose footprint comes within the margin of a point of the stretch
     */
    private static List<SEntity> near(Collection<SEntity> components, List<Point[]> stretch, double margin)
    {
        // A margin below the tolerance is raised to 1. The margin is squared because
        // pointPolygonDistanceSqr returns squared distances.
        double marginSqr = Math.max(margin, POINT_TOLERANCE) * Math.max(margin, POINT_TOLERANCE);
        List<SEntity> result = new ArrayList<>();
        for (SEntity component : components)
        {
            Point[] footprint = LayoutPlugin.getFootprint(component);
            for (Point[] segment : stretch)
            {
                // The midpoint is built at z 0, like the flattened end points, so the test is made
                // in plan.
                Point middle = new Point(0.5 * (segment[0].x + segment[1].x), 0.5 * (segment[0].y + segment[1].y), 0);
                if (GeomUtils2D.pointPolygonDistanceSqr(flat(segment[0]), footprint) <= marginSqr
                    || GeomUtils2D.pointPolygonDistanceSqr(flat(segment[1]), footprint) <= marginSqr
                    || GeomUtils2D.pointPolygonDistanceSqr(middle, footprint) <= marginSqr)
                {
                    result.add(component);
                    // One matching segment is enough, and the break stops the component from being
                    // added twice.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Joins segments that share end points into stretches.
     */
    private static List<List<Point[]>> stretches(Collection<Point[]> segments)
    {
        // Seeds each stretch with the first remaining segment and sweeps the rest until a sweep
        // adds nothing. For example, starting from AB, a backward sweep over [CD, BC] takes BC and
        // then CD, which gives one stretch.
        List<List<Point[]>> stretches = new ArrayList<>();
        List<Point[]> left = new ArrayList<>(segments);
        while (!left.isEmpty())
        {
            List<Point[]> stretch = new ArrayList<>();
            stretch.add(left.remove(0));
            boolean grown = true;
            while (grown)
            {
                grown = false;
                // The loop runs backwards so that removing index i does not shift the entries
                // still to be visited.
                for (int i = left.size() - 1; i >= 0; i--)
                {
                    if (touches(stretch, left.get(i)))
                    {
                        stretch.add(left.remove(i));
                        grown = true;
                    }
                }
            }
            stretches.add(stretch);
        }
        return stretches;
    }

    private static boolean touches(List<Point[]> stretch, Point[] segment)
    {
        for (Point[] other : stretch)
        {
            for (Point a : other)
            {
                for (Point b : segment)
                {
                    // End points within the point tolerance count as shared, which joins the two
                    // segments.
                    if (a.epsilonEquals(b, POINT_TOLERANCE))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Point flat(Point p)
    {
        // Drops z so that distances to footprints are measured in plan.
        return new Point(p.x, p.y, 0.0);
    }

    double getTopOffset()
    {
        return topOffset;
    }

    double getBottomOffset()
    {
        return bottomOffset;
    }
}
