/*
 * Builds dimensions between two snapped features, or between two components, and keeps their
 * measured end points. createDimension turns each snapping object and its lock into a Feature
 * (point, line, plane or component). It orders the pair by Kind so that measure only handles a
 * lower kind first. measure finds the closest points by plane projection, by solving for two
 * lines, or through scene-model geometry queries. Each new Dimension copies its end points and
 * takes a key from a shared, synchronized counter.
 */
package com.renlerex.saf.plugins.java3dplugin.dimensioning;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.PointIterator;
import com.renlerex.saf.plugins.java3dplugin.SingleTriangleIterator;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A measured distance between two points, shown as a dimension line. Each dimension has its own
 * key starting with "Dimension", so it can be removed alone or with all the others.
 */
@ExtensionInterface
public class Dimension
    extends DimensionVisualizationTask
{
    /**
     * The direction in which the distance is measured.
     */
    public enum Direction
    {
        /** The shortest distance, in any direction. */
        Free
    }

    /**
     * Compared with the squared length of the cross product of two unit vectors (the squared sine
     * of their angle), and with the absolute dot product of a line direction and a unit plane
     * normal.
     */
    private static final double PARALLEL_EPSILON = 1e-9;

    /**
     * Shared by all dimensions and advanced only inside the synchronized newKey, so no two
     * dimensions get the same number.
     */
    private static long nextKey = 0;

    /**
     * Copies of the constructor arguments; the getters hand out these objects themselves, so
     * changing one changes getDistance.
     */
    private final Point3d start;
    private final Point3d end;

    public Dimension(Tuple3d start, Tuple3d end)
    {
        super(start, end);
        this.start = new Point3d(start);
        this.end = new Point3d(end);
        setKey(newKey());
    }

    private static synchronized String newKey()
    {
        // The counter goes up after it is read: the first dimension gets the suffix .0, the next
        // .1.
        return DEFAULT_VISUALIZATION_KEY + "." + nextKey++;
    }

    public Point3d getStart()
    {
        return start;
    }

    public Point3d getEnd()
    {
        return end;
    }

    public double getDistance()
    {
        return start.distance(end);
    }

    public double getDistanceSquared()
    {
        return start.distanceSquared(end);
    }

    /**
     * Creates the dimension between two snapping objects, each locked as given.
     *
     * @return the dimension, or null when the two cannot be measured (an edge lock on an object
     *         without an edge, or intersecting edges and planes)
     */
    public static Dimension createDimension(SnappingObject snap1, SnappingObject snap2, SnappingType lock1,
                                            SnappingType lock2, Direction direction)
    {
        Feature f1 = Feature.of(snap1, lock1);
        Feature f2 = Feature.of(snap2, lock2);
        // A null feature means the lock could not be applied, such as an Edge lock on an object
        // without edge points or a Plane lock without a normal.
        if (f1 == null || f2 == null)
        {
            return null;
        }
        Point3d start = new Point3d();
        Point3d end = new Point3d();
        boolean found;
        // measure only takes pairs whose first kind is not higher in the order POINT, LINE, PLANE,
        // COMPONENT, so the pair is swapped when needed and the output points are swapped with it,
        // keeping start on snap1. For a plane snap1 and a point snap2, measure(point, plane, end,
        // start) puts the point in end and its projection in start.
        if (f1.kind.ordinal() <= f2.kind.ordinal())
        {
            found = measure(f1, f2, start, end);
        }
        else
        {
            found = measure(f2, f1, end, start);
        }
        return found ? new Dimension(start, end) : null;
    }

    /**
     * Creates the dimension of the shortest distance between the surfaces of two components.
     */
    public static Dimension createComponentComponentDimension(SEntity component1, SEntity component2,
                                                              Direction direction)
    {
        Point3d start = new Point3d();
        Point3d end = new Point3d();
        double distance = GeomUtils.distance(component1, component2, start, end);
        // A distance that is NaN or Double.MAX_VALUE is taken as no closest pair found.
        if (Double.isNaN(distance) || distance == Double.MAX_VALUE)
        {
            return null;
        }
        return new Dimension(start, end);
    }

    /**
     * Measures from the first feature to the second, whose kind is not lower; the closest points
     * go to start and end.
     */
    private static boolean measure(Feature f1, Feature f2, Point3d start, Point3d end)
    {
        switch (f1.kind)
        {
        case POINT:
            start.set(f1.point);
            return closestTo(f1.point, f2, end);
        case LINE:
            if (f2.kind == Kind.LINE)
            {
                Vector3d d1 = direction(f1);
                Vector3d d2 = direction(f2);
                Vector3d cross = new Vector3d();
                cross.cross(d1, d2);
                // Both directions are unit vectors, so this is the squared sine of their angle.
                // Below the epsilon the lines count as parallel, every point of the first is
                // equally far from the second, and its first end point is used.
                if (cross.lengthSquared() < PARALLEL_EPSILON)
                {
                    start.set(f1.point);
                    GeomUtils.pointLineDistance(f1.point, f2.point, f2.point2, end);
                    return true;
                }
                closestOnLines(f1, d1, f2, d2, start, end);
                return true;
            }
            if (f2.kind == Kind.PLANE)
            {
                // A line direction that is not perpendicular to the plane normal means the line
                // crosses the plane, so there is no distance. Otherwise every point of the line is
                // equally far, and its first end point is projected.
                if (Math.abs(direction(f1).dot(f2.normal)) > PARALLEL_EPSILON)
                {
                    return false;
                }
                start.set(f1.point);
                projectOnPlane(f1.point, f2, end);
                return true;
            }
            // The remaining case is a line against a component, with the edge passed as the
            // segment from point to point2.
            return closestToComponent(new SingleTriangleIterator(), f1.point, f1.point2, f2, start, end);
        case PLANE:
            if (f2.kind == Kind.PLANE)
            {
                Vector3d cross = new Vector3d();
                cross.cross(f1.normal, f2.normal);
                // Planes whose normals are not parallel intersect, giving no distance; parallel
                // ones are measured from f1's point to its projection on f2.
                if (cross.lengthSquared() > PARALLEL_EPSILON)
                {
                    return false;
                }
                start.set(f1.point);
                projectOnPlane(f1.point, f2, end);
                return true;
            }
            // Plane against component: the component vertex goes to end and its projection to
            // start, since f1 is the plane.
            return closestVertexToPlane(f2.component, f1, end, start);
        default:
            // Only COMPONENT against COMPONENT reaches here, because the kinds are ordered.
            return GeomUtils.distance(f1.component, f2.component, start, end) < Double.MAX_VALUE;
        }
    }

    private static boolean closestTo(Point3d point, Feature feature, Point3d result)
    {
        switch (feature.kind)
        {
        case POINT:
            result.set(feature.point);
            return true;
        case LINE:
            GeomUtils.pointLineDistance(point, feature.point, feature.point2, result);
            return true;
        case PLANE:
            projectOnPlane(point, feature, result);
            return true;
        default:
            Point3d onPoint = new Point3d();
            // The point is passed as a segment with both ends equal; the closest point found on it
            // is discarded.
            return closestToComponent(new SingleTriangleIterator(), point, point, feature, onPoint, result);
        }
    }

    /**
     * The closest points between a segment (a point when both ends are equal) and the surface of
     * a component.
     */
    private static boolean closestToComponent(SingleTriangleIterator segment, Point3d a, Point3d b,
                                              Feature component, Point3d onSegment, Point3d onComponent)
    {
        // The triangle has two equal corners, so it degenerates to the segment from a to b, or to
        // a single point when a equals b.
        segment.set(a, b, b);
        double distance = GeomUtils.distance(segment,
            Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(component.component), onSegment,
            onComponent);
        return distance < Double.MAX_VALUE;
    }

    /**
     * The vertex of the component closest to the plane, and its projection on the plane.
     */
    private static boolean closestVertexToPlane(SEntity component, Feature plane, Point3d onComponent,
                                                Point3d onPlane)
    {
        PointIterator points = Java3dPlugin.getInstance().getSceneModel().getPointIterator(component);
        Point3d p = new Point3d();
        double best = Double.MAX_VALUE;
        while (points.hasNext())
        {
            points.next(p);
            // The absolute value lets vertices on either side of the plane compete.
            double d = Math.abs(GeomUtils.pointPlaneDistance(p, plane.point, plane.normal));
            if (d < best)
            {
                best = d;
                onComponent.set(p);
            }
        }
        // best is still Double.MAX_VALUE only when the iterator gave no points.
        if (best == Double.MAX_VALUE)
        {
            return false;
        }
        projectOnPlane(onComponent, plane, onPlane);
        return true;
    }

    private static void projectOnPlane(Point3d point, Feature plane, Point3d result)
    {
        Vector3d v = new Vector3d();
        v.sub(point, plane.point);
        // Needs a unit normal, which Feature.of makes. For plane point (0,0,0), normal (0,0,1) and
        // point (1,2,5), v·n is 5 and the result is (1,2,0).
        result.scaleAdd(-v.dot(plane.normal), plane.normal, point);
    }

    private static Vector3d direction(Feature line)
    {
        Vector3d d = new Vector3d();
        d.sub(line.point2, line.point);
        // Feature.of rejects lines whose two points are equal, so the vector has a length to
        // normalize.
        d.normalize();
        return d;
    }

    /**
     * The closest points of two non-parallel lines.
     */
    private static void closestOnLines(Feature l1, Vector3d d1, Feature l2, Vector3d d2, Point3d c1,
                                       Point3d c2)
    {
        Vector3d w = new Vector3d();
        w.sub(l1.point, l2.point);
        double b = d1.dot(d2);
        double d = d1.dot(w);
        double e = d2.dot(w);
        // With unit directions this equals the squared length of their cross product, which
        // measure checks against PARALLEL_EPSILON first. s and t are not clamped, so the points
        // lie on the infinite lines and may fall outside the edges. For a line through (0,0,0)
        // along (1,0,0) and one through (0,1,1) along (0,1,0), w=(0,-1,-1), b=0, d=0 and e=-1, so
        // s=0 and t=-1, giving (0,0,0) and (0,0,1).
        double denominator = 1 - b * b;
        double s = (b * e - d) / denominator;
        double t = (e - b * d) / denominator;
        c1.scaleAdd(s, d1, l1.point);
        c2.scaleAdd(t, d2, l2.point);
    }

    /**
     * createDimension and measure depend on this declaration order through ordinal().
     */
    private enum Kind
    {
        POINT,
        LINE,
        PLANE,
        COMPONENT
    }

    /**
     * The geometry a snapping object stands for under a locking type.
     */
    private static final class Feature
    {
        private Kind kind;
        private Point3d point;
        private Point3d point2;
        private Vector3d normal;
        private SEntity component;

        private static Feature of(SnappingObject snap, SnappingType lock)
        {
            Feature f = new Feature();
            switch (lock)
            {
            case FreePoint:
                f.kind = Kind.POINT;
                f.point = snap.getPoint();
                break;
            case Point:
                f.kind = Kind.POINT;
                f.point = snap.getSnappingPoint();
                break;
            case Edge:
                f.kind = Kind.LINE;
                // Only the two edge snapping types give edge points; for any other object the
                // points stay null and the feature is rejected.
                if (snap instanceof SnappingEdge)
                {
                    f.point = ((SnappingEdge) snap).getEdgePoint1();
                    f.point2 = ((SnappingEdge) snap).getEdgePoint2();
                }
                else if (snap instanceof SnappingPointOnEdge)
                {
                    f.point = ((SnappingPointOnEdge) snap).getEdgePoint1();
                    f.point2 = ((SnappingPointOnEdge) snap).getEdgePoint2();
                }
                if (f.point == null || f.point2 == null || f.point.epsilonEquals(f.point2, 0.0))
                {
                    return null;
                }
                break;
            case Plane:
                f.kind = Kind.PLANE;
                f.point = snap.getPoint();
                if (snap.getNormal() == null || snap.getNormal().lengthSquared() == 0)
                {
                    return null;
                }
                f.normal = new Vector3d(snap.getNormal());
                f.normal.normalize();
                break;
            default:
                f.kind = Kind.COMPONENT;
                f.component = snap.getComponent();
                if (f.component == null)
                {
                    return null;
                }
                break;
            }
            // A Plane or point lock whose object returns no point also ends here with null.
            return f.point != null || f.component != null ? f : null;
        }
    }
}
