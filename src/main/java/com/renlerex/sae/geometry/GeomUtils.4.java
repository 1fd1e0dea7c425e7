package com.renlerex.sae.geometry;
import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class GeomUtils
{
    /**
     * This is the upward direction used for the corner rays in the triangle/box test.
     */
    private static final Vector3d rayUp = new Vector3d(0.0, 0.0, 1.0);
    private static final Vector3d zAxis = new Vector3d(0.0, 0.0, 1.0);
    private static final Vector3d xAxis = new Vector3d(1.0, 0.0, 0.0);
    private static Vector3d unitX = new Vector3d(1.0, 0.0, 0.0);
    private static final Point[][] emptyPolylines = new Point[0][0];
    /**
     * These scratch vectors are shared by every caller of rayTriangleIntersection, which is why
     * that method is synchronized. Any other method that uses them must hold the same class lock,
     * or concurrent calls will overwrite each other's intermediate values.
     */
    private static Vector3d edge1 = new Vector3d();
    private static Vector3d edge2 = new Vector3d();
    private static Vector3d triP = new Vector3d();
    private static Vector3d offset = new Vector3d();
    private static Vector3d crossTemp = new Vector3d();

    private static class WeightedDirection
    {
        private final Vector3d vector;
        private double weight = 0;

        private WeightedDirection(Vector3d vector)
        {
            // The vector is copied, so later changes to the caller's vector do not affect this
            // direction.
            this.vector = new Vector3d(vector);
        }
    }
    
    /**
     * Try to make a deep copy (e.g. of a polyline). Returns an array of new
     * Points with the same values as the input polyline.
     *
     * @param points the given points
     * @return deep copied points
     */
    public static Point[] deepCopy(Point[] points)
    {
        Point[] back = new Point[points.length];
        for (int i = 0; i < points.length; i++)
        {
            back[i] = new Point(points[i]);
        }
        return back;
    }

    /**
     * Try to make a deep copy of a set of polygon or polylines. Returns an array of arrays of new
     * Points with the same values as the input polygon or polyline.
     *
     * @param points the given points
     *
     * @return the deeply copied points
     */
    public static Point[][] deepCopy(Point[][] points)
    {
        Point[][] back = new Point[points.length][];
        for (int i = 0; i < points.length; i++)
        {
            // Null rows are kept as null instead of being copied.
            back[i] = points[i] != null ? deepCopy(points[i]) : null;
        }
        return back;
    }

    /**
     * Try to make a deep copy of a set of 3D points (e.g. of a polyline).
     * Returns a deep copy of an array of new 3D Points
     *
     * @param points the given points
     * @return deep copied points
     */
    public static Point3d[] deepCopy3d(Point3d[] points)
    {
        Point3d[] back = new Point3d[points.length];
        for (int i = 0; i < points.length; i++)
        {
            back[i] = new Point3d(points[i]);
        }
        return back;
    }

    /**
     * Try to make a deep copy (e.g. of a polygon or polylines) of a 2D set of 3D points.
     * Returns an array of arrays of new 3D Points with the same values as the input polygon
     * or polyline.
     *
     * @param points the given points
     * @return deep copied points
     */
    public static Point3d[][] deepCopy3d(Point3d[][] points)
    {
        Point3d[][] back = new Point3d[points.length][];
        
        for (int i = 0; i < points.length; i++)
        {
            // Every row must be non-null, because deepCopy3d reads its length. This differs from
            // deepCopy(Point[][]), which keeps null rows.
            back[i] = deepCopy3d(points[i]);
        }
        
        return back;
    }

    /**
     * Checks if the given circular polyline is covered by one of the given circles.
     *
     * @param polyline the given polyline
     * @param inputPolygon the center of the circle formed by the polyline
     * @param circles the given circles
     * @param pointTolerance the given point tolerance
     * @param lineTolerance the given line tolerance
     * @return test result
     */
    private static boolean isCoveredByCircles(Point[] polyline, Point inputPolygon,
        Point[][] circles, double pointTolerance, double lineTolerance)
    {
        // length is the radius of the polyline's circle, measured from its first point.
        double length = polyline[0].distance(inputPolygon);
        Point center = new Point();
        for (int i = 0; i < circles.length; i++)
        {
            // A circle covers the polyline when the difference in radius plus the distance between
            // the centers is below pointTolerance. For example, radii 5 and 5.02 with centers 0.01
            // apart give 0.03, which covers at a tolerance of 0.05. The center object is reused,
            // and it is read only after isCircle has been given the same circle.
            if (isCircle(circles[i], center) && Math.abs(center.distance(circles[i][0]) - length)
                + center.distance(inputPolygon) < pointTolerance)
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Returns a collection of the shared line segments of two polygons.
     *
     * @param targetPoly the target polygon
     * @param testPoly the test polygon
     * @param result the resulting polylines (a collection of arrays of points, each pair define
     *               a line segment)
     * @param pointTolerance the given point tolerance
     * @param lineTolerance the given line tolerance
     *
     * @return the total length of the shared segments
     */
    public static double getSharedSegments(Point[] targetPoly, Point[] testPoly, Collection result,
        double pointTolerance, double lineTolerance)
    {    	
    	// The collection is cleared first, so it holds only this call's segments.
    	result.clear();
    	double resultLength = 0.0;
    	
        // Only consecutive point pairs are walked. The closing edge is included only if the
        // polygon repeats its first point at the end.
        for (int i = 0; i < targetPoly.length - 1; i++)
        {
            Point aa = targetPoly[i];
            Point bb = targetPoly[i + 1];

            Point[][] dropLines = dropPolylineOnSegment(testPoly, aa, bb, pointTolerance,
            	lineTolerance);
        	
            if (dropLines != null)
            {
            	for (int q=0; q<dropLines.length; q++)
                {
            		Point[][] intersection = boolean1d(dropLines[q][0], dropLines[q][1], aa, bb, 
                            'i');
            		if (intersection != null)
            		{
            			// Only the first piece of each 'i' result is used.
            			Point p1 = intersection[0][0];
            			Point p2 = intersection[0][1];
            			// Pieces whose ends are within 1.0 of each other are skipped, whatever
            			// pointTolerance and lineTolerance are.
            			if (!p1.epsilonEquals(p2, 1.0))
            			{
            				Point[] newIntersection = {p1, p2};
            				result.add(newIntersection);
            				resultLength += p1.distance(p2);
            			}
        			}
                }
            }
        }

    	return resultLength;
    }

    /**
     * Compute a collection of shared line segments between pairs of polygons.
     *
     * @param targetPolys the target polygons
     * @param testPolys the test polygons
     * @param results the results
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return the total length of the shared segments
     */
    public static double getSharedSegments(List<Point[]> targetPolys,
    	List<Point[]> testPolys, Collection results, double pointTolerance,
    	double lineTolerance)
    {    	
    	// The collection is cleared first. Each target entry is one segment, and only its first
    	// two points are read.
    	results.clear();
    	double resultLength = 0.0;
    	
        for (int i = 0; i < targetPolys.size(); i++)
        {
            Point[][] dropLines = dropSegmentsOnSegment(testPolys, 
            	targetPolys.get(i)[0], targetPolys.get(i)[1], pointTolerance,
            	lineTolerance, false);
            if (dropLines != null)
            {
            	for (int q=0; q<dropLines.length; q++)
                {
            		Point[][] intersection = boolean1d(dropLines[q][0], dropLines[q][1], targetPolys.get(i)[0], targetPolys.get(i)[1], 
            			'i');
            		if (intersection != null)
            		{
            			Point p1 = intersection[0][0];
            			Point p2 = intersection[0][1];
            			if (!p1.epsilonEquals(p2, 1.0))
            			{
            				Point[] newIntersection = {p1, p2};
            				results.add(newIntersection);
            				resultLength += p1.distance(p2);
            			}
        			}
                }
            }
        }

    	return resultLength;
    }    


    /**
     * Lift a polygon off (raycast it up towards a bintree).
     *
     * @param polygons the list of polygons
     * @param bintree the given bintree
     * @param tolerance the given tolerance
     *
     * @return the points of lifted polygons
     */
    public static ArrayList<Point[]> liftPolygons(ArrayList<Point[]> polygons,
            Bintree<PolygonBrep.Polygon> bintree, double tolerance)
    {
        ArrayList<Point[]> liftedPolygons = new ArrayList<Point[]>();
        
        for(Point[] polygon : polygons)
        {
            liftedPolygons.add(liftPolygon(polygon, bintree, tolerance));
        }
        
        return liftedPolygons;
    }

    /**
     * Lift a polygon off (raycast it up towards a bintree).
     *
     * @param polygon the polygon
     * @param bintree the given bintree
     * @param tolerance the given tolerance
     *
     * @return the lifted polygon points
     */
    public static Point[] liftPolygon(Point[] polygon, Bintree<PolygonBrep.Polygon> bintree,
        double tolerance)
    {
        Point[] newPolygon = new Point[polygon.length];
        
        for(int i = 0; i < polygon.length; i++)
        {
            newPolygon[i] = liftPoint(bintree, polygon[i], tolerance);
        }
        
        return newPolygon;
    }
    
    /**
     * Lift a point upwards. Raycast intersection is done with 4 rays slightly offset from the 
     * center point.
     *
     * @param bintree the given bintree
     * @param point the given point
     * @param tolerance the given tolerance
     *
     * @return the lifted point
     */
    public static Point liftPoint(Bintree<PolygonBrep.Polygon> bintree, Point point,
        double tolerance)
    {
        Point collisionPoint;
        
        // The box keeps the bintree's full z extent, so every polygon above or below the point is
        // a candidate. In x and y it shrinks to a square of side tolerance around the point. For
        // example, with tolerance 0.2 and point (3,4), the square spans x 2.9–3.1 and y 3.9–4.1.
        Point3d min = new Point3d(bintree.getMin());
        Point3d max = new Point3d(bintree.getMax());
        min.x = point.x - 0.5 * tolerance;
        min.y = point.y - 0.5 * tolerance;
        max.x = point.x + 0.5 * tolerance;
        max.y = point.y + 0.5 * tolerance;
        ArrayList intersectingObjects = new ArrayList();
        bintree.searchBox(min, max, intersectingObjects);
        
        Point3d liftZ = null;
        
        ArrayList<Point3d> pnts = new ArrayList<Point3d>();
        
        for (PolygonBrep.Polygon p : (ArrayList<PolygonBrep.Polygon>) intersectingObjects)
        {
            // Only the first three points of each polygon are used, so the polygons in the bintree
            // are treated as triangles.
            pnts.addAll(triangleBoxIntersections(new Point3d(p.getPoints()[0]),
                new Point3d(p.getPoints()[1]),
                new Point3d(p.getPoints()[2]), min, max));
        }

        // The highest z among all triangle/box contact points becomes the lifted height.
        for (Point3d curSegEnd : pnts)
        {
            if ((liftZ == null) || (liftZ.z < curSegEnd.z))
            {
                liftZ = curSegEnd;
            }
        }
        
        if (liftZ != null)
        {
            collisionPoint = new Point(point.x, point.y, liftZ.z);
        }
        else
        {
            // When nothing is hit, the same Point instance is returned, not a copy. Callers that
            // mutate the result will change the input polygon.
            collisionPoint = point;
        }

        return collisionPoint;
    }

    /** 
     * Lift points upwards, works in place. Adds the given value to the z of every point.
     *
     * @param points the points of the polgyon or polyline
     * @param zvalue the given z-value.
     */
    public static void liftPoints(Point[] points, double zvalue)
    {
        for (Point p : points)
        {
            // This changes the given points in place. Any other array sharing these Point
            // instances will see the new z.
            p.z += zvalue;
        }
    }
    
    /**
     * Find the intersetcions between a triangle and a box.
     *
     * @param p1 the first point of the triangle
     * @param p2 the second point of the triangle
     * @param p3 the third point of the triangle
     * @param min the minimum point of the box
     * @param max the maximum point of the box
     *
     * @return an array list of all point intersections
     */
    private static ArrayList<Point3d> triangleBoxIntersections(Point3d p1, Point3d p2, Point3d p3,
        Point3d min, Point3d max)
    {
        ArrayList<Point3d> pnts = new ArrayList<Point3d>();
        
        if (pointBoxIntersects(p1, min, max, 1.0)) pnts.add(p1);
        if (pointBoxIntersects(p2, min, max, 1.0)) pnts.add(p2);
        if (pointBoxIntersects(p3, min, max, 1.0)) pnts.add(p3);
        addEdgeBoxIntersections(p1, p2, min, max, pnts);
        addEdgeBoxIntersections(p2, p3, min, max, pnts);
        addEdgeBoxIntersections(p3, p1, min, max, pnts);

        // Must also check if the box intersects polygon plane inside the box, though not edge.
        Point[] boxCorners = {
            new Point(min.x, min.y, min.z),
            new Point(max.x, min.y, min.z),
            new Point(max.x, max.y, min.z),
            new Point(min.x, max.y, min.z)};
        for (Point bCorner : boxCorners)
        {
            Point rayIntersection = new Point();
            // Rays go up from the four bottom corners of the box. They catch a triangle that
            // crosses the box interior without any vertex inside it or any edge passing through a
            // box face. frontFace is false, so the z range check below is the only filter on where
            // a hit may lie.
            if (rayTriangleIntersection(bCorner, rayUp, p1, p2, p3, rayIntersection, false) == 'i'
                && rayIntersection.z <= max.z
                && rayIntersection.z >= min.z)
            {
                pnts.add(rayIntersection);
            }
        }
        
        return pnts;
    }

    /**
     * Add edge box intersections.
     *
     * @param a the first point
     * @param b the second point
     * @param min the min point
     * @param max the max point
     * @param pnts the list the points should be added to
     */
    private static void addEdgeBoxIntersections(Point3d a, Point3d b, Point3d min, Point3d max,
        ArrayList<Point3d> pnts)
    {
        addEdgeSliceIntersection(a, b, min.x, 'x', min, max, pnts);
        addEdgeSliceIntersection(a, b, max.x, 'x', min, max, pnts);
        addEdgeSliceIntersection(a, b, min.y, 'y', min, max, pnts);
        addEdgeSliceIntersection(a, b, max.y, 'y', min, max, pnts);
        addEdgeSliceIntersection(a, b, min.z, 'z', min, max, pnts);
        addEdgeSliceIntersection(a, b, max.z, 'z', min, max, pnts);
    }

    /**
     * Add edge slice intersections.
     *
     * @param a the first vertex of the edge
     * @param b the second vertex of the edge
     * @param x the coordinate of the slice plane
     * @param plane the plane of the slice
     * @param min the min point
     * @param max the max point
     * @param pnts the list the points should be added to
     */
    private static void addEdgeSliceIntersection(Point3d a, Point3d b, double x, char plane,
        Point3d min, Point3d max, ArrayList<Point3d> pnts)
    {
        double ax = plane == 'x' ? a.x : plane == 'y' ? a.y : a.z;
        double bx = plane == 'x' ? b.x : plane == 'y' ? b.y : b.z;
        // The strict sign test skips edges that only touch the plane or lie in it. It also
        // guarantees that bx != ax, so the divisions below cannot be by zero.
        if ((bx - x) * (ax - x) < 0)
        {
            // urx is the weight on a and ury the weight on b, and they always sum to 1. For
            // example, with ax=0, bx=4 and x=1: urx=0.75, ury=0.25, so rp lands on the plane at 1.
            double urx = Math.abs((bx - x) / (bx - ax));
            double ury = Math.abs((ax - x) / (bx - ax));
            Point3d rp = new Point3d(a);
            rp.scale(urx);
            Point3d rp2 = new Point3d(b);
            rp2.scale(ury);
            rp.add(rp2);
            
            // These pick the two coordinates lying in the slice plane. For 'x' they are y and z,
            // for 'y' they are x and z, and for 'z' they are x and y. The crossing point is kept
            // only if both fall inside the box.
            double rpPlaneX = plane == 'x' ? rp.y : rp.x;
            double rpPlaneY = plane == 'z' ? rp.y : rp.z;
            double minPlaneX = plane == 'x' ? min.y : min.x;
            double maxPlaneX = plane == 'x' ? max.y : max.x;
            double minPlaneY = plane == 'z' ? min.y : min.z;
            double maxPlaneY = plane == 'z' ? max.y : max.z;
            
            if (rpPlaneX <= maxPlaneX && rpPlaneX >= minPlaneX && rpPlaneY <= maxPlaneY
                && rpPlaneY >= minPlaneY)
            {
                pnts.add(rp);
            }
        }
    }

    /**
     * Returns a collection of line segments defining the parts of the given polyline that
     * is not touching the intersection of given segments.
     *
     * @param polyline defining a series of line segments
     * @param segments the segments supposed to cover the polyline
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return a collection of line segments defining the parts of the given polyline that
     *         are not covered
     */
    public static Point[][] findSegmentsNotCoveredBySegments(Point[] polyline,
                                                                             Point[][] segments,
                                                                             double pointTolerance,
                                                                             double lineTolerance)
    {
    	return findSegmentsNotCoveredBySegments(polyline, segments, pointTolerance, lineTolerance, false);
    }
    
    /**
     * Returns a collection of line segments defining the parts of the given polyline that
     * is not touching the intersection of given segments.
     *
     * @param polyline defining a series of line segments
     * @param segments the segments supposed to cover the polyline
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     * @param requireSegmentOverlap flag deciding if the intersection of polyline
     *                              and segments is required to cover them both,
     *                              or just one of them
     *
     * @return a collection of line segments defining the parts of the given segment that is
     *         not touching the intersection of the given segments
     */
    public static Point[][] findSegmentsNotCoveredBySegments(Point[] polyline,
        Point[][] segments, double pointTolerance, double lineTolerance, 
        boolean requireSegmentOverlap)
    {
        // The work is done on copies, so the returned pieces start from fresh Point instances and
        // not from the caller's objects.
        Point[] shape = deepCopy(polyline);
        Point[][] sides = deepCopy(segments);
        Point center = new Point();
        // A circular shape whose radius and center match one of the covering circles within
        // pointTolerance counts as fully covered. In that case no segment-by-segment cutting is
        // done.
        if (isCircle(shape, center) && isCoveredByCircles(shape, center, sides, pointTolerance,
                                                          lineTolerance))
        {
            return emptyPolylines;
        }

        ArrayList<Point[]> polylines = new ArrayList<Point[]>(shape.length);
        Collection gulps = new ArrayList<Point[]>(3);
        // distanceSquared is compared against this, so pieces shorter than lineTolerance itself
        // are dropped. For example, lineTolerance 0.01 gives a threshold of 0.0001.
        double shortestSegment = lineTolerance * lineTolerance; // A tolerance, segments shorter
                                                                // won't be reported.
        boolean isClosed = GeomUtils2D.isClosedPolygon(shape);
        // A closed shape repeats its first point at the end, so its last edge is already in the
        // array. An open shape gets the edge from its last point back to its first through the
        // modulo below. For example, 4 open points give 4 edges, including 3→0.
        int shapeEdges = isClosed ? shape.length - 1 : shape.length; // Considerable edges
                                    // without closing edge, if shape forms a closed area.
        for (int i = 0; i < shapeEdges; i++)
        {
            gulps.clear();
            Point aa = shape[i];
            Point bb = shape[(i + 1) % shape.length];
            Point[] temp = {aa, bb};
            gulps.add(temp);
            // Take the shape-segment:
            for (int q = 0; q < sides.length; q++)
            {
                // Drop line on "gulp" of area which is not opaque yet:
                Point[][] dropLines = dropPolylineOnSegment(sides[q], aa, bb, pointTolerance,
                	lineTolerance, requireSegmentOverlap);

                if (dropLines != null)
                {
                    for (int h = 0; h < dropLines.length; h++)
                    {
                        Point[] newLine = dropLines[h];

                        // Each covering piece is cut out of the remaining uncovered pieces, so
                        // gulps is replaced by a new collection on every pass.
                        gulps = boolean1d(gulps, newLine[0], newLine[1], 'c');
                    }
                }
            }
            for (Iterator e = gulps.iterator(); e.hasNext();)
            { // All the clear apertures on this line segment.
                Point[] gulp = (Point[]) e.next();
                if (gulp[0].distanceSquared(gulp[1]) >= shortestSegment)
                { // Register "gulp" as clear.
                    polylines.add(gulp);
                }
            }
        }
        if (polylines.isEmpty())
        {
            return emptyPolylines;
        }
        return polylines.toArray(new Point[polylines.size()][]);
    }

    public static List<Point[]> findSegmentsNotCoveredBySegments(List<Point[]> polylines,
        List<Point[]> segments, double pointTolerance, double lineTolerance, 
        boolean requireSegmentOverlap)
    {
        ArrayList<Point[]> result = new ArrayList<Point[]>(polylines.size());
        Collection gulps = new ArrayList<Point[]>(3);
        double shortestSegment = lineTolerance * lineTolerance; // A tolerance, segments shorter
                                                                // won't be reported.
        for (int i = 0; i < polylines.size(); i++)
        {
            gulps.clear();
            // Only the first two points of each entry are read, so each entry is treated as a
            // single segment.
            Point aa = new Point(polylines.get(i)[0]);
            Point bb = new Point(polylines.get(i)[1]);
            gulps.add(new Point[] {aa,bb});

            // Take the shape-segment:
            for (int q = 0; q < segments.size(); q++)
            {
                Point[][] dropLines = dropPolylineOnSegment(segments.get(q), aa, bb,
                    pointTolerance, 1.0, requireSegmentOverlap);

                if (dropLines != null)
                {
                    for (int h = 0; h < dropLines.length; h++)
                    {
                        Point[] newLine = dropLines[h];

                        gulps = boolean1d(gulps, newLine[0], newLine[1], 'c');
                    }
                }

            }

            for (Iterator e = gulps.iterator(); e.hasNext();)
            {
                // All the clear apertures on this line segment.
                Point[] gulp = (Point[]) e.next();
                if (gulp[0].distanceSquared(gulp[1]) >= shortestSegment)
                { // Register "gulp" as clear.
                    result.add(gulp);
                }
            }
        }

        if (result.isEmpty())
        {
            // The empty result is a fixed-size list, so callers cannot add to it. A non-empty
            // result is a mutable ArrayList.
            return Arrays.asList(emptyPolylines);
        }
        return result;
    }
    
    /**
     * Return the parts of the footprint of the component which are not covered by the
     * footprints (and footprint holes) of the avoided components.
     *
     * @param component a given component
     * @param avoid a collection of to be avoided components
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return the uncovered segments of the component footprint
     */
    public static Point[][] findSegmentsNotCoveredByComponents(SEntity component,
        Collection avoid, double pointTolerance, double lineTolerance)
    {
        Point[] polygon = LayoutPlugin.getFootprint(component);
        ArrayList<Point[]> holes = new ArrayList<Point[]>(avoid.size());
        for (Iterator e = avoid.iterator(); e.hasNext();)
        {
            SEntity c = (SEntity) e.next();
            holes.add(LayoutPlugin.getFootprint(c));

            // Add the holes of component which are to be avoided.
            Point[][] h = LayoutPlugin.getFootprintHoles(c);
            for (int i = 0; i < h.length; i++)
            {
                holes.add(h[i]);
            }
        }

        return findSegmentsNotCoveredBySegments(polygon,
            holes.toArray(new Point[holes.size()][]), pointTolerance, lineTolerance);
    }

    /**
     * Takes a component as an input and returns the segments of its footprint holes that
     * don't intersect with components in avoid.
     *
     * @param component a component
     * @param avoid a collection of to be avoided components
     * @param pointTolerance the point epsilon
     * @param lineTolerance the linear epsilon
     *
     * @return the segments that don't intersect with components in avoid
     */
    public static Point[][] findHoleSegmentsNotCoveredByComponents(SEntity component,
        Collection avoid, double pointTolerance, double lineTolerance)
    {
        // Only the footprints of avoided components are used here, not their holes. A component
        // without holes yields nothing.
        Point[][] holes = LayoutPlugin.getFootprintHoles(component);
        if (holes.length == 0)
        {
            return emptyPolylines;
        }
        Point[][] avoids = new Point[avoid.size()][];
        int a = 0;
        for (Iterator e = avoid.iterator(); e.hasNext();)
        {
            SEntity c = (SEntity) e.next();
            avoids[a++] = LayoutPlugin.getFootprint(c);
        }

        ArrayList<Point[]> result = new ArrayList<Point[]>();
        for (int i = 0; i < holes.length; i++)
        {
            Point[][] uncovered = findSegmentsNotCoveredBySegments(holes[i], avoids,
                pointTolerance, lineTolerance);
            for (int j = 0; j < uncovered.length; j++)
            {
                result.add(uncovered[j]);
            }
        }

        if (result.isEmpty())
        {
            return emptyPolylines;
        }
        return result.toArray(new Point[result.size()][]);
    }

    /**
     * Return the parts of this polygon, which lie inside of the polygon.
     * Polygons and holes of the intersection are returned together.
     *
     * @param component a given component
     * @param avoid a collection of to be avoided components
     *
     * @return the parts of this polygon, which lie inside of the polygon
     */
    public static Point[][] findIntersectingPolygons(SEntity component, SEntity avoid)
    {
        // A copy is taken because Area.intersect changes the receiving area in place. The avoid
        // area is only read.
        Area intersect = LayoutPlugin.getAreaCopy(component);
        intersect.intersect(LayoutPlugin.getArea(avoid));
        if (intersect.isEmpty())
        {
            return emptyPolylines;
        }

        ArrayList<Point[]> polygons = new ArrayList<Point[]>();
        // Outlines and holes go into the same list, so the result mixes them without marking which
        // is which.
        LayoutPlugin.areaToPolygons(intersect, polygons, polygons);
        return polygons.toArray(new Point[polygons.size()][]);
    }
    
    /**
     * Cross a but avoid the error thrown by vecmath if the vectors are parallel.
     *
     * @param a the first vector
     * @param b the second vector
     * @param target the result vector
     */
    private static void safeCross(
        Vector3d a, Vector3d b, Vector3d target)
    {
        // The 0.9995 threshold on the dot product assumes unit vectors. Near-parallel inputs are
        // crossed with the z axis instead, or with the x axis when a itself is close to z. This
        // keeps the result away from a zero vector. The result is not normalized.
        if (Math.abs(a.dot(b)) > 0.9995)
        {  // Don't cross if vectors parallel
            if (Math.abs(a.dot(zAxis)) < 0.9995)
            {
                target.cross(a, zAxis);
            }
            else
            {
                target.cross(a, xAxis);
            }
        }
        else
        {
            target.cross(a, b);
        }
    }
    
    public static void slerp(Vector3d v0, Vector3d v1, double t,
        Vector3d target)
    {
        // The exact values 0 and 1 return an endpoint directly, with no trigonometry.
        if (t == 0)
        {
            target.set(v0);
        }
        else if (t == 1)
        {
            target.set(v1);
        }
        else
        {
            // Calc cosine.
            double cosom = v0.dot(v1);
            // Nearly equal directions use linear interpolation followed by normalization. This
            // avoids dividing by a tiny sine.
            if (cosom > 0.9995)
            { // Close enough, linear interpolation
                target.interpolate(v0, v1, t);
                target.normalize();
            }
            else
            {             
                // Opposite vectors do not define a unique rotation plane. The turn is split into
                // two quarter turns through a vector perpendicular to v0, and t is rescaled to
                // 0..1 within each half.
                if (cosom < -0.9995)
                { // Opposite vectors
                    Vector3d orth = new Vector3d();
                    safeCross(v0, v1, orth);
                    if (t < 0.5)
                    { // First half of rotation
                        v1 = orth;
                        t *= 2;
                    }
                    else
                    { // Second half of rotation
                        v0 = orth;
                        t = (t - 0.5) * 2;
                    }
                    // The new end vector is perpendicular to the start, so their cosine is 0.
                    cosom = 0.0; // Rotation margin is now pi/2
                }
                
                // Calc angle.  
                double omega = v0.angle(v1) * t;
                
                // Calc orthonormal base
                Vector3d res = new Vector3d(v0);
                // res becomes the part of v1 orthogonal to v0, assuming v0 is unit length.
                // Together the two form the plane of rotation. For example, with v0=(1,0,0),
                // v1=(0,1,0) and t=0.5: omega=π/4, res=(0,1,0), so the target is (0.707,0.707,0).
                res.scale(cosom);
                res.sub(v1, res);
                res.normalize();
                
                double sinom = Math.sin(omega);
                cosom = Math.cos(omega);
                
                target.x = v0.x * cosom + res.x * sinom;
                target.y = v0.y * cosom + res.y * sinom;
                target.z = v0.z * cosom + res.z * sinom;
            }
        }        
    }

    /**
     * Test if two boxes are in intersecting position.
     *
     * @param min1 minimum point of box1
     * @param max1 maximum point of box1
     * @param min2 minimum point of box2
     * @param max2 maximum point of box2
     * @return the test result
     */
    public static boolean boxBoxIntersection(Tuple3d min1, Tuple3d max1,
                                             Tuple3d min2, Tuple3d max2) 
    {
        // if out both sides of any axis, no collision detected
        if ( min1.x > max2.x || min2.x > max1.x )
            return false;       
        // The comparisons are strict, so boxes that only share a face, edge or corner still count
        // as intersecting.
        if ( min1.y > max2.y || min2.y > max1.y )
            return false;
        if ( min1.z > max2.z || min2.z > max1.z )
            return false;        
        return true;
    }
    
   
    public static boolean rayBoxIntersection(Tuple3d startPoint, Vector3d rayVector,
        Tuple3d minBox, Tuple3d maxBox, boolean checkBackFace)
    {
        // This is a slab test. tNear collects the largest entry distance and tFar the smallest
        // exit distance over all axes. The ray misses once tNear exceeds tFar.
        double tFar = Double.MAX_VALUE;
        double tNear = -Double.MAX_VALUE;
        
        // A direction component under 1e-6 in magnitude is treated as parallel to that slab. The
        // start point must then already lie within it.
        if (rayVector.x > -1e-6 && rayVector.x < 1e-6)
        {
            if ((startPoint.x < minBox.x) || (startPoint.x > maxBox.x))
            {
                return false;
            }
        }
        else
        {
            // Compute intersection distance to plane normal to x-axis
            double t1 = (minBox.x - startPoint.x)/rayVector.x;
            double t2 = (maxBox.x - startPoint.x)/rayVector.x;
            double tmp;
            
            // Find the one closest to (and in front of) ray
            if(t1 > t2)
            {
               tmp = t1;
               t1 = t2;
               t2 = tmp;
            }
            // tNear is maximum distance to any normal-plane we have encountered
            if(t1 > tNear)
            {
                tNear = t1;
            }
            // tFar is minumum distance to any normal-plane we have encountered
            if(t2 < tFar)
            {
                tFar = t2;
            }
            // If we are past the farthest normal-plane, or before the nearest normal plane,
            // we can stop
            if ((tNear > tFar) || (checkBackFace && tFar < 0))
            {
                return false;
            }
        }
        // Check Y-axis
        if (rayVector.y > -1e-6 && rayVector.y < 1e-6)
        {
            if ((startPoint.y < minBox.y) || (startPoint.y > maxBox.y))
            {
                return false;
            }
        }
        else
        {
            // Compute intersection distance to plane normal to y-axis
            double t1 = (minBox.y - startPoint.y)/rayVector.y;
            double t2 = (maxBox.y - startPoint.y)/rayVector.y;
            double tmp;
            // Find the one closest to (and in front of) ray
            if(t1 > t2)
            {
               tmp = t1;
               t1 = t2;
               t2 = tmp;
            }
            // tNear is maximum distance to any normal-plane we have encountered
            if(t1 > tNear)
            {
                tNear = t1;
            }
            // tFar is minumum distance to any normal-plane we have encountered
            if(t2 < tFar)
            {
                tFar = t2;
            }
            // If we are past the farthest normal-plane, or before the nearest normal plane,
            // we can stop
            if ((tNear > tFar) || (checkBackFace && tFar < 0))
            {
                return false;
            }
        }
        // Check Z-axis
        if (rayVector.z > -1e-6 && rayVector.z < 1e-6)
        {
            if ((startPoint.z < minBox.z) || (startPoint.z > maxBox.z))
            {
                return false;
            }
        }
        else
        {
            // Compute intersection distance to plane normal to z-axis
            double t1 = (minBox.z - startPoint.z)/rayVector.z;
            double t2 = (maxBox.z - startPoint.z)/rayVector.z;
            
            double tmp;
            // Find the one closest to (and in front of) ray
            if(t1 > t2)
            {
                tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            // tNear is maximum distance to any normal-plane we have encountered
            if(t1 > tNear)
            {
                tNear = t1;
            }
            // tFar is minumum distance to any normal-plane we have encountered
            if(t2 < tFar)
            {
                tFar = t2;
            }
            if ((tNear > tFar) || (checkBackFace && tFar < 0))
            {
                return false;
            }
        }
        // Everything intersects
        return true;
    }
    
    /**
     * Test if a ray intersects with a triangle.
     *
     * @param startPoint the origin of the ray
     * @param rayVector the direction of the ray
     * @param tp1 the first point of the triangle
     * @param tp2 the second point of the triangle
     * @param tp3 the third point of the triangle
     * @param intersectionPoint the found intersection point
     * @return 'i' (intersects), 'o' (outside), 'p' (parallel)
     */
    @Deprecated
    public static char rayTriangleIntersection(Tuple3d startPoint, Vector3d rayVector,
        Tuple3d tp1, Tuple3d tp2, Tuple3d tp3, Tuple3d intersectionPoint)
    {
    	return rayTriangleIntersection(startPoint, rayVector, tp1, tp2, tp3, intersectionPoint, true);
    }
    
    /**
     * Test if a ray intersects with a triangle.
     *
     * @param startPoint the origin of the ray
     * @param rayVector the direction of the ray
     * @param tp1 the first point of the triangle
     * @param tp2 the second point of the triangle
     * @param tp3 the third point of the triangle
     * @param intersectionPoint the found intersection point
     * @param frontFace if true, intersections not in front of the start point count as outside
     * @return 'i' (intersects), 'o' (outside), 'p' (parallel)
     */
    public static synchronized char rayTriangleIntersection(Tuple3d startPoint, Vector3d rayVector,
    	Tuple3d tp1, Tuple3d tp2, Tuple3d tp3, Tuple3d intersectionPoint, boolean frontFace)
    {
        
    	// This is the Möller–Trumbore ray/triangle test. It returns 'p' when the ray is parallel
    	// to the triangle's plane, 'o' when the hit falls outside the barycentric range and 'i'
    	// otherwise. It runs under the class lock because edge1, edge2, triP, offset and crossTemp
    	// are static.
    	edge1.sub(tp2, tp1);
    	edge2.sub(tp3, tp1);
    	triP.cross(rayVector, edge2);
        double det = edge1.dot(triP);
        // This tolerance is absolute, so it does not scale with the input. The determinant grows
        // with the edge lengths and the ray length, so a small triangle or a short ray vector can
        // be reported as parallel even when it is not.
        double tolerance = 0.001; // Test if ray is parallel to plane of the triangle.
        if (det > -tolerance && det < tolerance)
        {
            return 'p';
        }

        double invDet = 1.0 / det;
        offset.sub(startPoint, tp1);
        double u = offset.dot(triP) * invDet;
        if (u < 0.0 || u > 1.0)
        {
            return 'o';
        }
        crossTemp.cross(offset, edge1);
        double v = rayVector.dot(crossTemp) * invDet;
        // The extra 1e-8 of slack lets hits that land exactly on the edge opposite tp1 still count
        // as inside, despite rounding.
        if (v < 0.0 || u + v > 1.00000001)
        {
            return 'o';
        }

        // intersectionPoint is written before the front-face test. When that test then returns
        // 'o', the point still holds the plane hit. When 'p' or an earlier 'o' is returned, the
        // point is left untouched.
        intersectionPoint.x = tp1.x + edge1.x * u + edge2.x * v;
        intersectionPoint.y = tp1.y + edge1.y * u + edge2.y * v;
        intersectionPoint.z = tp1.z + edge1.z * u + edge2.z * v;
        
        if (frontFace)
        {
	        offset.sub(intersectionPoint, startPoint);
	        double angle = rayVector.dot(offset);
	        // Hits behind the start point are rejected. So are hits so close to it that
	        // rayVector·offset stays under 0.01.
	        if (angle < 0.01)
	        {
	            return 'o';
	        }
        }
        
        return 'i';     
    }
}
