package com.renlerex.geometry.algorithms;

import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.primitive2d.ImmutableArea;
import com.renlerex.geometry.primitive2d.Rectangle;
import com.renlerex.geometry.triangulation.Triangulation;
import com.renlerex.geometry.utils.GeometryHash;
import com.renlerex.geometry.vectorcalculus.Mat4;
import com.renlerex.geometry.vectorcalculus.Vec2Utils;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static utility methods for java.awt.geom.Area objects.
 *
 */
public class Area2dUtils
{
    /**
     * Vertices closer than this are merged before segment bands are built.
     */
    private static final double POLYLINE_FILTERING_PRECISION = 0.0001;

    /**
     * Grow-then-shrink distance used to close gaps between projected triangles.
     */
    private static final double AREA_ON_PLANE_RESIZE_AMOUNT = 0.001;

    /**
     * Collects the outer polygons and the holes of an Area.
     *
     * @param awtArea awtArea.
     * @param polygons receives the clockwise outer polygons
     * @param holes receives the counter-clockwise holes, may be null
     */
    public static final void areaToPolygons(final Area awtArea,
                                            final Collection<Vec3[]> polygons,
                                            final Collection<Vec3[]> holes)
    {
        areaToPolygons(awtArea, polygons, holes, 0.005);
    }

    /**
     * Collects the outer polygons and the holes of an Area.
     *
     * @param awtArea   awtArea.
     * @param polygons  receives the clockwise outer polygons
     * @param holes     receives the counter-clockwise holes, may be null
     * @param tolerance distance tolerance for continuous vertices
     */
    public static final void areaToPolygons(final Area awtArea, final Collection<Vec3[]> polygons,
                                      final Collection<Vec3[]> holes, final double tolerance)
    {
        final ArrayList<Vec3> profile = new ArrayList<>();
        final PathIterator pi = awtArea.getPathIterator(null);

        final double[] points = new double[6];

        // MAX_VALUE makes the first vertex of every ring differ from "last", so it is always kept.
        double lastX = Double.MAX_VALUE;
        double lastY = Double.MAX_VALUE;
        double diffX = 0;
        double diffY = 0;

        while (!pi.isDone()) {
            final int type = pi.currentSegment(points);
            // Quad and cubic segments are skipped entirely, so only straight-segment vertices
            // reach the rings.
            if ((type == PathIterator.SEG_LINETO) || (type == PathIterator.SEG_MOVETO)) {
                final double x = points[0];
                final double y = points[1];

                // Each point is compared with the previous raw point, not with the last kept one.
                // A run of small steps can therefore all be dropped: with tolerance 0.005, the x
                // values 0, 0.004 and 0.008 keep only 0.
                diffX = x - lastX;
                diffY = y - lastY;

                if (diffX < -tolerance || diffX > tolerance || diffY < -tolerance || diffY > tolerance) {
                    profile.add(new Vec3(x, y, 0.0));
                }
                lastX = x;
                lastY = y;
            }
            else if ((type == PathIterator.SEG_CLOSE) && (profile.size() > 0)) {
                // This check rounds up points that are within an overlapping distance
                // to the first and last point so that they become the same point.
                if (Vec2Utils.epsilonEquals(profile.get(0), profile.get(profile.size() - 1),
                        1.0e-6)) {
                    profile.remove(profile.size() - 1);
                }

                // Rings left with fewer than 3 vertices after filtering are dropped.
                if (profile.size() > 2) {
                    final Vec3[] profileArray = profile.toArray(new Vec3[profile.size()]);
                    // Rings that are not counter-clockwise are treated as outer polygons. Callers
                    // may pass the same collection for polygons and holes to collect every ring.
                    if (!Polygon2dUtils.isCounterClockWise(profileArray)) {
                        polygons.add(profileArray);
                    } else if (holes != null) {
                        holes.add(profileArray);
                    }
                }
                // Reset so that the first vertex of the next ring is never filtered against the
                // previous ring.
                lastX = Double.MAX_VALUE;
                lastY = Double.MAX_VALUE;
                profile.clear();
            }
            pi.next();
        }
    }

    /**
     * Writes the first vertex into point with z set to 0. An area with no segments returns false
     * and leaves point unchanged.
     */
    public static final boolean getFirstPoint(final Area awtArea, final Vec3 point)
    {
        final double[] points = new double[6];
        final PathIterator pi = awtArea.getPathIterator(null);
        while (!pi.isDone()) {
            final int type = pi.currentSegment(points);
            if ((type == PathIterator.SEG_MOVETO) || type == PathIterator.SEG_LINETO) {
                point.set(points[0], points[1], 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates the total area of the given area.
     *
     * @param area the area
     * @return area
     */
    public static final double getArea(final Area area)
    {
        double result = 0;

        if (!area.isEmpty()) {
            final ArrayList<Vec3[]> profiles = new ArrayList<>();
            final ArrayList<Vec3[]> holes = new ArrayList<>();
            // A finer vertex tolerance than the default is used so that small edges still count
            // toward the area.
            areaToPolygons(area, profiles, holes, 0.0001);

            // With no outer polygons, the result is 0 and holes are ignored. abs keeps the result
            // non-negative whatever sign polygonArea uses.
            if (!profiles.isEmpty()) {
                for (int i = 0; i < profiles.size(); i++) {
                    result += Polygon2dUtils.polygonArea(profiles.get(i));
                }
                for (int i = 0; i < holes.size(); i++) {
                    result -= Polygon2dUtils.polygonArea(holes.get(i));
                }
            }
        }
        return Math.abs(result);
    }

    /**
     * Performs the union of given areas.
     *
     * @param result the area to union at
     * @param areas  areas to union
     */
    public static void areaUnion(final Area result, final Collection<Area> areas)
    {
        areaUnion(result, areas, Long.MAX_VALUE);
    }

    /**
     * Performs the union of given areas.
     *
     * @param result the result area
     * @param areas  areas to union
     * @param timeLimit  maximum calculation time in milliseconds
     * @return true if the area union was calculated, false if timeout occurred
     */
    static boolean areaUnion(final Area result, final Collection<Area> areas, final long timeLimit)
    {
        if (result instanceof ImmutableArea) {
            throw new IllegalArgumentException("Immutable area cannot be added to");
        }

        final int size = areas.size();

        // Nothing or only 1 to union
        if (size == 1) {
            result.add(areas.iterator().next());
        }
        else if (size > 1) {
            // Long.MAX_VALUE maps to 0, and a deadline of 0 disables the check in the loop.
            long time = timeLimit == Long.MAX_VALUE ? 0 : timeLimit + System.currentTimeMillis();

            // Negative timelimit results in no time at all
            time = Math.max(0, time);

            final Area[] array = areas.toArray(new Area[size]);

            // Pairwise merging with doubling step sizes, the result ends up in array[0]
            for (int step = 1; step < size; step *= 2) {
                // Each pass merges array[i + step] into array[i], so after the pass with step s
                // every index that is a multiple of 2s holds the union of its block. An index with
                // no partner on the right is merged back into the previous pair's target instead,
                // so no input is left out. For example, with 5 areas, step 1 merges 1→0, 3→2 and
                // 4→2; step 2 merges 2→0 and 4→0; step 4 merges 4→0. Merging an area twice is
                // allowed because union is idempotent.
                for (int i = 0; i < size; i += step + step) {
                    // The deadline is checked only between merges, so a single add can run past
                    // it. On timeout, result is returned unchanged, because it is added to only at
                    // the end.
                    if (time > 0 && System.currentTimeMillis() > time) {
                        return false;
                    }

                    int to = i;
                    int from = i + step;
                    if (from >= size) {
                        to = i - step - step;
                        from = i;
                    }
                    if (array[to] instanceof ImmutableArea) {
                        // An immutable area is copied before it becomes a merge target, because
                        // adding to it is not allowed.
                        array[to] = new Area(array[to]);
                    }
                    // Input areas that are not immutable are merged into in place, so this call
                    // can change the Area objects held in the caller's collection.
                    array[to].add(array[from]);
                }
            }
            result.add(array[0]);
        }
        return true;
    }

    /**
     * Tries to convert a polygon into a java.awt.geom.Area object by converting
     * the polygon to an Area and then resizing the Area's outer and inner
     * axes by a given amount.
     *
     * @param polygon canonical vertices of polygon.
     * @param resize  resizing of the axes.
     * @return java.awt.Area object resized by given amount.
     */
    public static final Area polygonToArea(final Vec3[] polygon, final double resize)
    {
        final Area area = polygonToArea(polygon);

        if (resize != 0.0) {
            final Area polygonSegmentsArea = polygonSegmentsToArea(polygon, resize);

            // Negative values cut a band along the edges away; positive values add it.
            if (resize < 0.0) {
                area.subtract(polygonSegmentsArea);
            }
            else { // resize > 0.0
                area.add(polygonSegmentsArea);
            }
        }
        return area;
    }

    /**
     * Cleans the polygons and holes of an area with the given tolerance and
     * rebuilds the area if anything was cleaned.
     *
     * @param area area to be cleaned
     * @param tolerance polygon tolerance
     * @return true if something was cleaned, false if nothing was done
     */
    public static final boolean cleanArea(final Area area, final double tolerance)
    {
        final ArrayList<Vec3[]> polygons = new ArrayList<>();
        final ArrayList<Vec3[]> holes = new ArrayList<>();
        areaToPolygons(area, polygons, holes);

        boolean isCleaned = false;

        for (int i = 0; i < polygons.size(); i++) {
            final Vec3[] poly = polygons.get(i);
            final Vec3[] cleaned = Polygon2dUtils.cleanPolygon(poly, tolerance);

            // Cleaning is detected only by a drop in vertex count. Moved vertices with an
            // unchanged count leave the area untouched.
            if (poly.length > cleaned.length) {
                polygons.set(i, cleaned);
                isCleaned = true;
            }
        }

        for (int i = 0; i < holes.size(); i++) {
            final Vec3[] poly = holes.get(i);
            final Vec3[] cleaned = Polygon2dUtils.cleanPolygon(poly, tolerance);

            if (poly.length > cleaned.length) {
                holes.set(i, cleaned);
                isCleaned = true;
            }
        }

        if (isCleaned) {
            area.reset();

            for (final Vec3[] polygon : polygons) {
                // the cleaning might cause coincident vertices at convex vertices
                // resulting area.polygonToArea to return empty area
                area.add(polygonToArea(polygon));
            }

            for (final Vec3[] hole : holes) {
                // Holes no larger than tolerance squared are not cut back in; with tolerance 0.01,
                // holes under 0.0001 disappear. Holes are subtracted only after all outer polygons
                // are added, so a later polygon cannot refill them.
                if (Polygon2dUtils.polygonArea(hole) > tolerance * tolerance) {
                    area.subtract(polygonToArea(hole));
                }
            }
        }

        return isCleaned;
    }

    /**
     * Resizes the given Area by adding rectangles and corners along segments
     * and trimming away rectangles and corners along inward pointing corners.
     * Multiple abutting rectangles resulting from the previous operation are
     * united.
     *
     * @param area   Area to resize
     * @param resize amount of resize, negative trims, positive pads.
     */
    public static final void resizeArea(final Area area, final double resize)
    {
        resizeArea(area, resize, false);
    }

    /**
     * Resizes the given Area by adding rectangles and corners along segments
     * and trimming away rectangles and corners along inward pointing corners.
     * Multiple abutting rectangles resulting from the previous operation are
     * united.
     *
     * @param area   Area to resize
     * @param resize amount of resize, negative trims, positive pads.
     * @param roundCorners should corners be rounded
     */
    public static final void resizeArea(final Area area, final double resize, final boolean roundCorners)
    {
        if (resize == 0.0 || area.isEmpty()) {
            return;
        }

        final ArrayList<Vec3[]> polygons = new ArrayList<>();
        // The same list receives outer polygons and holes, so bands are built along every ring,
        // including hole boundaries.
        areaToPolygons(area, polygons, polygons, 0.0001);

        final ArrayList<Area> areas = new ArrayList<>(polygons.size());
        for (int i = 0; i < polygons.size(); i++) {
            // Double.MAX_VALUE as tolerance always selects corner quads rather than fans.
            Area polygonArea = polygonSegmentsToArea(polygons.get(i), resize, roundCorners, Double.MAX_VALUE);
            areas.add(polygonArea);
        }

        final Area sum = new Area();
        Area2dUtils.areaUnion(sum, areas);

        if (resize < 0.0) {
            area.subtract(sum);
        }
        else if (resize > 0.0) {
            area.add(sum);
        }
    }

    public static final void resizeArea(final Area area, final double resize, final double tolerance) 
    {   
        if (resize == 0.0 || area.isEmpty()) {
            return;
        }

        final ArrayList<Vec3[]> polygons = new ArrayList<>();
        areaToPolygons(area, polygons, polygons);

        final ArrayList<Area> areas = new ArrayList<>();
        for (int i = 0; i < polygons.size(); ++i) {
            // Rounded corners are always used here, and a tolerance not larger than the width
            // makes the corners fans.
            areas.add(polygonSegmentsToArea(polygons.get(i), resize, true, tolerance));
        }

        final Area deltaArea = new Area();
        Area2dUtils.areaUnion(deltaArea, areas);

        if (resize < 0.0) {
            area.subtract(deltaArea);
        }
        else if (resize > 0.0) {
            area.add(deltaArea);
        }
    }

    /**
     * Take segments of a polygon, resize them and represent them as an Area.
     * This function does not consider the area inside the polygon itself,
     * only the segments. This is to be used for resizing operations.
     *
     * @param polygon Polygon
     * @param amount  resize amount, that is, width of the resulting polygon
     * @return Area covered by the resized segments
     */
    public static final Area polygonSegmentsToArea(final Vec3[] polygon, double amount)
    {
        return polygonSegmentsToArea(polygon, amount, false, Double.MAX_VALUE);
    }

    /**
     * Take segments of a polygon, resize them and represent them as an Area.
     * This function does not consider the area inside the polygon itself,
     * only the segments. This is to be used for resizing operations.
     *
     * @param polygon Polygon
     * @param amount  resize amount, that is, width of the resulting polygon
     * @param roundCorners should corners be rounded
     * @param tolerance for corner division  
     * @return Area covered by the resized segments
     */
    public static final Area polygonSegmentsToArea(Vec3[] polygon,
                                                   double amount,
                                                   final boolean roundCorners,
                                                   final double tolerance)
    {
        // Near-duplicate vertices are removed first so that zero-length edges do not produce
        // degenerate normals or pieces. After filtering, fewer than 3 vertices give an empty area.
        polygon = Polygon3dUtils.filterPolyline(polygon, POLYLINE_FILTERING_PRECISION, false);
        final Area resultArea = new Area();

        int n = polygon.length;
        if (n > 2) {

            // A closing vertex equal to the first is excluded so that the wrap-around indexing
            // does not create a zero-length edge.
            if (Vec2Utils.epsilonEquals(polygon[0], polygon[n - 1], 1.0e-6)) {
                n--;
            }

            // Only the magnitude matters here; callers decide whether the band is added or
            // subtracted.
            amount = Math.abs(amount);
            final Vec3 currentBisector = new Vec3();
            final Vec3 lastBisector = new Vec3();
            final Vec3 ab = new Vec3();
            final Vec3 cb = new Vec3();

            final Vec3[] fourPoints = {new Vec3(), new Vec3(), new Vec3(), new Vec3()};
            final Vec3[] sixPoints = {new Vec3(), new Vec3(), new Vec3(), new Vec3(), new Vec3(), new Vec3()};

            final ArrayList<Area> areas = new ArrayList<>(2*n + 5);
            final ArrayList<Vec3> tmp = new ArrayList<>();

            // Runs n + 1 times. The pass with i == 0 only computes the bisector at polygon[1],
            // which the segment built in the last pass (polygon[0] to polygon[1]) needs as its
            // start bisector. Passes 1..n build all n segments.
            for (int i = 0; i <= n; i++) {
                final Vec3 a = polygon[i % n];
                final Vec3 b = polygon[(i + 1) % n];
                final Vec3 c = polygon[(i + 2) % n];

                ab.sub(b, a);
                cb.sub(b, c);

                ab.normalize();
                cb.normalize();

                currentBisector.add(ab, cb);

                // Without rounding, a corner piece is added only when the edges meeting at b are
                // not perpendicular.
                if (roundCorners || Math.abs(Vec2Utils.dot(ab, cb)) > 1.0e-6) {

                    // and corners
                    if (tolerance > amount) {
                        Polygon2dFactory.getCornerQuad(a, b, c, ab, cb,
                                                       amount, fourPoints);
                        areas.add(polygonToArea(fourPoints));
                    } else {
                        tmp.clear();
                        Polygon2dFactory.getCornerFan(a, b, c, ab, cb,
                                                      amount, tolerance, tmp);
                        if (tmp.size() > 2) {
                            areas.add(polygonToArea(tmp.toArray(new Vec3[tmp.size()])));
                        }
                    }
                }

                if (i > 0) {
                    // Create rectangle for the segment
                    if (roundCorners) {
                        Polygon2dFactory.getSegmentRectangle(a, b, ab, amount, sixPoints);
                    } else {
                        Polygon2dFactory.getSegmentTrapezoid(a, b, ab, lastBisector,
                                                             currentBisector, amount, sixPoints);
                    }

                    areas.add(polygonToArea(sixPoints));
                }
                lastBisector.set(currentBisector);
            }

            Area2dUtils.areaUnion(resultArea, areas);
        }

        return resultArea;
    }

    /**
     * Get a java.awt.geom.Area object representing the canonical polygon.
     *
     * @param polygon vertices.
     * @return java.awt.geom.Area object representing the canonical polygon.
     */
    public static final Area polygonToArea(final Vec3[] polygon)
    {
        return polygonToArea(Arrays.asList(polygon));
    }

    /**
     * Get a java.awt.geom.Area object representing the polygon.
     *
     * @param polygon the polygon vertices
     * @return the area of the polygon, empty if it has less than 3 vertices
     */
    public static final Area polygonToArea(final List<Vec3> polygon)
    {
        int length = polygon.size();

        if (length < 3) { // Less than 3 points is not a polygon
            return new Area();
        }

        boolean isDouble = false;

        for (int i = 0; i < polygon.size(); i++) {
            final double x = polygon.get(i).x;
            final double y = polygon.get(i).y;

            // Any coordinate that float cannot hold exactly, such as 0.1, needs double.
            if ((float) x != x || (float) y != y) {
                isDouble = true;
                break;
            }
        }

        // Under the non-zero winding rule, self-overlapping loops are filled once rather than
        // cancelling out.
        final Path2D path = isDouble ? new Path2D.Double(Path2D.WIND_NON_ZERO, length)
                                     : new Path2D.Float(Path2D.WIND_NON_ZERO, length);

        path.moveTo(polygon.get(0).x, polygon.get(0).y);

        // A last element equal to the first one is ignored here
        if (Vec2Utils.epsilonEquals(polygon.get(0), polygon.get(length - 1),
                                    1.0e-6)) {
            length--;
        }

        for (int i = 1; i < length; i++) {
            final double x = polygon.get(i).x;
            final double y = polygon.get(i).y;

            path.lineTo(x, y);
        }
        // Closing adds the edge back to the first vertex, so an explicit duplicate is never
        // needed.
        path.closePath();

        return new Area(path);
    }

    /**
     * Removes from a polygon list the polygons that are congruent with a square that has the given
     * area.
     *
     * @param polygons collection of polygons, changed on output if input <code>minPolygonAreaMM2
     *     </code> has a positive value.
     * @param minPolygonAreaMM2 the area of the checked square, all polygons in the collection that
     *     are congruent with a square of area less than this number are deleted
     * @return <code>true</code> if some polygons were removed, <code>false</code> otherwise
     */
    public static final boolean removePolygons(final ArrayList<Vec3[]> polygons,
                                               final double minPolygonAreaMM2)
    {
        boolean removed = false;
        if (!polygons.isEmpty() && (minPolygonAreaMM2 > 0)) {
            // Double.MAX_VALUE removes every polygon without computing areas. A minimum of zero or
            // less keeps them all.
            if (minPolygonAreaMM2 == Double.MAX_VALUE) {
                polygons.clear();
                removed = true;
            }
            else {
                final Iterator<Vec3[]> iter = polygons.iterator();
                while (iter.hasNext()) {
                    final Vec3[] polygon = iter.next();
                    final double a = Polygon2dUtils.polygonArea(polygon);
                    // Each polygon's area is compared directly with the minimum; a polygon equal
                    // to it is kept.
                    if (a < minPolygonAreaMM2) {
                        iter.remove();
                        removed = true;
                    }
                }
            }
        }
        return removed;
    }

    /**
     * Remove holes whose area is less than the given area in square mm.
     *
     * @param area the area from which holes are removed
     * @param minHoleAreaMM2 the area of a square equivalent the smallest holes that are allowed,
     *     smaller holes are removed
     */
    public static final void removeHoles(final Area area, final double minHoleAreaMM2)
    {
        removePolygons(area, 0, minHoleAreaMM2);
    }

    /**
     * Remove polygons whose area is less than the given area in square mm.
     *
     * @param area the area from which polygons are removed
     * @param minProfileAreaMM2 the area of a square equivalent the smallest profiles that are
     *     allowed, smaller profiles are removed
     * @param minHoleAreaMM2 the area of a square equivalent the smallest holes that are allowed,
     *     smaller holes are removed
     */
    public static final void removePolygons(final Area area,
                                            final double minProfileAreaMM2,
                                            final double minHoleAreaMM2)
    {
        // A single outline with no holes is left as is, even when it is smaller than the minimum.
        if (!area.isEmpty() && !area.isSingular()) {
            if (minProfileAreaMM2 > 0 || minHoleAreaMM2 > 0) {
                final ArrayList<Vec3[]> profiles = new ArrayList<>();
                final ArrayList<Vec3[]> holes = new ArrayList<>();
                areaToPolygons(area, profiles, holes);
                boolean removed = removePolygons(profiles, minProfileAreaMM2);
                removed |= removePolygons(holes, minHoleAreaMM2);
                if (removed) {
                    // Some polygons were removed, recreate the area
                    final ArrayList<Area> outer = new ArrayList<>(profiles.size());
                    for (int i = 0; i < profiles.size(); i++) {
                        outer.add(polygonToArea(profiles.get(i)));
                    }
                    area.reset();
                    // Outer polygons are rebuilt first and the united holes are subtracted
                    // afterwards. Subtracting before adding would let an outer polygon cover a
                    // hole.
                    areaUnion(area, outer);

                    if (holes.size() == 1) {
                        area.subtract(polygonToArea(holes.get(0)));
                    }
                    else if (holes.size() > 1) {
                        final ArrayList<Area> holeAreas = new ArrayList<>(holes.size());
                        for (int i = 0; i < holes.size(); i++) {
                            holeAreas.add(polygonToArea(holes.get(i)));
                        }
                        Area holeArea = new Area();
                        areaUnion(holeArea, holeAreas);
                        area.subtract(holeArea);
                    }
                }
            }
        }
    }

    /**
     * Number of outer areas.
     *
     * @param awtArea awtArea.
     * @return number of outer polygons.
     */
    public static final int getNrOuterPaths(final Area awtArea)
    {
        final ArrayList<Vec3> profile = new ArrayList<Vec3>();
        int nrPolygons = 0;

        final PathIterator pi = awtArea.getPathIterator(null);
        final double[] points = new double[6];

        while (!pi.isDone()) {
            final int type = pi.currentSegment(points);

            if ((type == PathIterator.SEG_LINETO) || (type == PathIterator.SEG_MOVETO)) {
                profile.add(new Vec3(points[0], points[1], 0.0));
            }
            else if ((type == PathIterator.SEG_CLOSE) && (profile.size() > 0)) {
                // Remove duplicate point
                if (Vec2Utils.epsilonEquals(profile.get(0), profile.get(profile.size() - 1),
                                            1.0e-6)) {
                    profile.remove(profile.size() - 1);
                }

                if (profile.size() > 2) {
                    // Lets try not to add that implicit last point by extracting to array
                    final Vec3[] profileArray = profile.toArray(new Vec3[profile.size()]);
                    // Counts clockwise rings of at least 3 vertices, with no distance filtering of
                    // vertices.
                    if (!Polygon2dUtils.isCounterClockWise(profileArray)) {
                        nrPolygons++;
                    }
                }

                profile.clear();
            }
            pi.next();
        }
        return nrPolygons;
    }

    /**
     * Computes the bounds (min and max corner) of the area.
     * @param awtArea the area to be calculated with
     * @param lower the vector to store lower values of bundle, null allowed if not needed
     * @param upper the vector to store upper values of bundle, null allowed if not needed
     * @return true if area is not empty, false if bounds were not got
     */
    public static boolean getBounds(Area awtArea, Vec3 lower, Vec3 upper)
    {
        if (!awtArea.isEmpty()) {
            final Rectangle2D bounds2D = awtArea.getBounds2D();
            if (lower != null) {
                lower.x = bounds2D.getMinX();
                lower.y = bounds2D.getMinY();
                lower.z = 0;
            }
            if (upper != null) {
                upper.x = bounds2D.getMaxX();
                upper.y = bounds2D.getMaxY();
                upper.z = 0;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Computes the bounds center of the area.
     * @param awtArea the area to be calculated with
     * @param center the vector to store center of bundle
     * @return true if area is not empty, false otherwise
     */
    public static boolean getBoundsCenter(Area awtArea, Vec3 center)
    {
        if (!awtArea.isEmpty()) {
            final Rectangle2D bounds2d = awtArea.getBounds2D();
            center.x = bounds2d.getCenterX();
            center.y = bounds2d.getCenterY();
            center.z = 0;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gets the minimum area of all bounding rectangles.
     * The compared bounding rectangle does not need to be
     * aligned with any major axes.
     *
     * @param awtArea a java.awt.geom.Area object.
     * @return array of four vectors defining the rectangle.
     */
    public static Vec3[] getMinimumAreaBoundingRectangle(Area awtArea)
    {
        ArrayList<Vec3> allPoints = new ArrayList<>();
        double[] points = new double[6];

        final PathIterator pi = awtArea.getPathIterator(null);

        while (!pi.isDone()) {
            pi.currentSegment(points);

            allPoints.add(new Vec3(points[0],  points[1] , 0));

            pi.next();
        }
        return RotatingCalipers.minimumAreaRectangle(allPoints);
    }

    /**
     * Get an array of the vertices of the convex hull of a java.awt.geom.Area object.
     *
     * @param awtArea a java.awt.geom.Area object.
     * @return the convex hull vertices on the xy-plane.
     */
    public static final Vec3[] areaToConvexHull(final Area awtArea)
    {
        ArrayList<Vec3> allPoints = new ArrayList<Vec3>();
        double[] points = new double[6];

        final PathIterator pi = awtArea.getPathIterator(null);

        while (!pi.isDone()) {
            pi.currentSegment(points);

            allPoints.add(new Vec3(points[0],  points[1] , 0));

            pi.next();
        }

        final Collection<Vec3> hull = ConvexHull2d.convexHull2d(allPoints);
        return hull.toArray(new Vec3[hull.size()]);
    }

    /**
     * Returns a hash value for the given area that does not depend on the
     * order of its polygons.
     *
     * @param area the area
     * @return the hash code
     */
    public static int getHashCode(final Area area)
    {
        final ArrayList<Vec3[]> polygons = new ArrayList<>();
        areaToPolygons(area, polygons, polygons);
        final long[] longs = new long[polygons.size()];
        for (int i = 0; i < longs.length; ++i) {
            longs[i] = GeometryHash.getHashValue(polygons.get(i), 31L);
        }
        // Sorting the per-polygon hashes makes the result independent of the order of the
        // polygons. Outer polygons and holes share one list, so the way rings are classified does
        // not affect the hash.
        Arrays.sort(longs);
        return Arrays.hashCode(longs);
    }

    public static Vec3[] getLargestPolygon(final Area area, double minArea)
    {
        Vec3[] largest = null;
        double largestArea = minArea;

        final ArrayList<Vec3[]> tmp = new ArrayList<>();
        areaToPolygons(area, tmp, null);
        for (int j = 0; j < tmp.size(); j++) {
            final Vec3[] current = tmp.get(j);
            final double currentArea = Polygon2dUtils.polygonArea(current);
            // The comparison is strict, so ties keep the first polygon. If no outer polygon
            // exceeds minArea, the result is null.
            if (currentArea > largestArea) {
                largestArea = currentArea;
                largest = current;
            }
        }
        return largest;
    }

    /**
     * tests if one area is inside another area
     * @param areaIn the area to be inside
     * @param areaOut the area to be outside
     * @param tolerance the absolute value expands the outer area before the check and
     *        is also used as the side of the square area that may stay outside
     * @return true if inside else false
     */
    public static boolean areaInArea(Area areaIn, Area areaOut, double tolerance)
    {
        tolerance = Math.abs(tolerance);

        boolean inside = false;

        final Rectangle2D bounds1 = areaIn.getBounds2D();
        final Rectangle2D bounds2 = areaOut.getBounds2D();

        // Check if bounds are even intersecting before proceeding.
        if (bounds1.intersects(bounds2)) {
            final Area area1Copy = new Area(areaIn);

            if (tolerance > 0) {
                final Area area2Copy = new Area(areaOut);
                // Both areas are copied, so neither input is changed.
                resizeArea(area2Copy, tolerance);
                area1Copy.subtract(area2Copy);
            }
            else {
                area1Copy.subtract(areaOut);
            }

            inside = area1Copy.isEmpty();
            if (!inside) {
                final double area = getArea(area1Copy);
                // Leftover area below tolerance squared still counts as inside; for example,
                // tolerance 0.01 allows up to 0.0001.
                inside = area < tolerance * tolerance;
            }
        }

        return inside;
    }

    // Removes holes from area given as parameter
    public static Area removeHoles(final Area area)
    {
        if (area != null) {
            final ArrayList<Vec3[]> polygons = new ArrayList<>();
            final ArrayList<Vec3[]> holes = new ArrayList<>();
            areaToPolygons(area, polygons, holes);
            if (holes.isEmpty()) { // no holes, nothing to be done
                // The same instance is returned when there is nothing to remove; otherwise a new
                // Area is built.
                return area; 
            }
            final Area areaWithoutHoles = new Area();
            for (final Vec3[] polygon : polygons) {
                // Every outer ring is re-added, including islands lying inside removed holes; the
                // enclosing outline already covers them.
                areaWithoutHoles.add(polygonToArea(polygon));
            }
            return areaWithoutHoles;
        }
        else {
            return null;
        }
    }

    /**
     * Calculates the total area that the triangles cover when projected to a plane
     * defined by planeTransform.
     *
     * @param iter           triangle soup or triangle brep
     * @param planeTransform from triangle coordinate system to 2d plane coordinate system
     * @return the area on the plane
     */
    public static Area getAreaOnPlane(TriangleIterator iter, Mat4 planeTransform)
    {
        return getAreaOnPlane(iter, planeTransform, false);
    }

    /**
     * Calculates the total area that the triangles cover when projected to a plane
     * defined by planeTransform.
     *
     * @param iter           triangle soup or triangle brep
     * @param planeTransform from triangle coordinate system to 2d plane coordinate system
     * @param includeOneSideOnly include only the triangles whose normal points towards
     *                           non-negative z on the plane
     * @return the area on the plane
     */
    public static Area getAreaOnPlane(TriangleIterator iter, Mat4 planeTransform, boolean includeOneSideOnly)
    {
        Vec3 p1 = new Vec3();
        Vec3 p2 = new Vec3();
        Vec3 p3 = new Vec3();
        Vec3 n = new Vec3();

        final Vec3[] triangle = {p1, p2, p3};
        final ArrayList<Area> areas = new ArrayList<>();

        iter.reset();
        while (iter.hasNext()) {
            iter.next(p1, p2, p3);
            planeTransform.transform(p1);
            planeTransform.transform(p2);
            planeTransform.transform(p3);

            // z is zeroed after the transform so that each triangle lies flat on the plane.
            p1.z = 0;
            p2.z = 0;
            p3.z = 0;

            // Must check if normal is right or we get annoying excess
            if (includeOneSideOnly) {
                // The normal is taken after projection, so its z sign reflects the triangle's
                // orientation on the plane.
                TriangleUtils.triangleCrossProduct(p1, p2, p3, n);
                if (n.z >= 0) {
                    areas.add(polygonToArea(triangle));
                }
            }
            else {
                areas.add(polygonToArea(triangle));
            }
        }
        // The iterator is reset on both ends, so it is left at its start for the caller.
        iter.reset();
        Area area = new Area();
        areaUnion(area, areas);

        // Smooth edges as the triangles are unlikely connected two-dimensionally and
        // the area actually covers something
        resizeArea(area, AREA_ON_PLANE_RESIZE_AMOUNT);
        resizeArea(area, -AREA_ON_PLANE_RESIZE_AMOUNT);

        return area;
    }

    /**
     * Triangulates an area into triangles which are returned as a list of vec3 triplets. This
     * method produces triangles and does not modify the boundary of the area. It is effectively the
     * opposite method of <code>polygonToArea()</code>.
     *
     * @param area to be triangulated
     * @return list of vec3 triplets
     */
    public static ArrayList<Vec3[]> triangulateArea(Area area)
    {
        final ArrayList<Vec3[]> triangles = new ArrayList<>();

        final ArrayList<Vec3[]> polygons = new ArrayList<>();
        final ArrayList<Vec3[]> holes = new ArrayList<>();
        areaToPolygons(area, polygons, holes);

        for (final Vec3[] outer : polygons) {
            final ArrayList<List<Vec3>> currentHoles = new ArrayList<>();
            for (final Vec3[] hole : holes) {
                // A hole is given to every outer polygon that reports it inside. A hole reported
                // inside no outer polygon is not used.
                if (Polygon2dUtils.polygonInsidePolygon(hole, outer) == 'i') {
                    currentHoles.add(Arrays.asList(hole));
                }
            }
            final List<Vec3[]> subAreaTriangles = new ArrayList<>();
            Triangulation.triangulate(Arrays.asList(outer), currentHoles, subAreaTriangles);
            triangles.addAll(subAreaTriangles);
        }
        return triangles;
    }

    /**
     * Finds the largest axis aligned rectangle with the given proportions inscribed to the area,
     * using a grid of 100 cells along the longer relative side of the bounds.
     *
     * @param area area to be checked
     * @param relWidth relative width of the returned rectangle
     * @param relHeight relative height of the returned rectangle
     * @param horizontalAlignment preferred horizontal position of the rectangle among equally large
     *     candidates, 0.5 prefers the center
     * @param verticalAlignment preferred vertical position (see above parameter)
     * @return rectangle as requested when a fit is found, or null when no fit is found
     */
    public static Rectangle findLargestInscribedRectangle(
            Area area,
            double relWidth,
            double relHeight,
            double horizontalAlignment,
            double verticalAlignment)
    {
        if (area.isEmpty() || relWidth <= 0 || relHeight <= 0) {
            return null;
        }

        final Rectangle2D bounds = area.getBounds2D();
        int xCells;
        int yCells;
        double xStep;
        double yStep;

        // The longer side relative to the requested proportions gets 100 cells. Each cell is
        // shaped relWidth:relHeight, so an s×s block of cells has the requested proportions. For
        // example, bounds 200×50 with proportions 2:1 give xStep 2, yStep 1, 100×50 cells.
        if (bounds.getWidth() / relWidth > bounds.getHeight() / relHeight) {
            xCells = 100;
            xStep = bounds.getWidth() / xCells;
            yStep = xStep / relWidth * relHeight;
            // Truncation drops a partial last row, so the strip of the bounds past the last whole
            // cell is never tested. A zero cell count yields null.
            yCells = (int) (bounds.getHeight() / yStep);
        }
        else {
            yCells = 100;
            yStep = bounds.getHeight() / yCells;
            xStep = yStep / relHeight * relWidth;
            xCells = (int) (bounds.getWidth() / xStep);
        }

        final boolean[][] in = new boolean[xCells][yCells];

        for (int x = 0; x < xCells; x++) {
            for (int y = 0; y < yCells; y++) {
                // a cell counts only if it lies entirely inside the area
                in[x][y] = area.contains(
                    bounds.getMinX() + x * xStep,
                    bounds.getMinY() + y * yStep,
                    xStep,
                    yStep);
            }
        }

        // max is maximum size (in grid cells) found so far
        // bestX and bestY are the top right corner cell of the best rectangle with maximum size
        int max = 0;
        int bestX = -1;
        int bestY = -1;
        double bestCenterDist = Double.MAX_VALUE;
        // The alignment point in cell units; for example, 0.5 with 100 cells gives 50.
        final double alignX = Math.round(xCells * horizontalAlignment);
        final double alignY = Math.round(yCells * verticalAlignment);

        final int[][] size = new int[xCells][yCells];
        for (int x = 0; x < xCells; x++) {
            for (int y = 0; y < yCells; y++) {

                int s = 0; // size of rectangle found so far
                if (in[x][y]) { // top right corner of the rectangle found so far
                    // first row and first column
                    if (x == 0 || y == 0) {
                        s = 1;
                    }
                    else {
                        // size is smallest (top right corner) of two neighbors (that is
                        // left and bottom)
                        s = Math.min(size[x - 1][y], size[x][y - 1]);

                        // increase size if currently examined cell is connected diagonally to this
                        // corner
                        if (in[x - s][y - s]) {
                            s++;
                        }
                    }
                }
                size[x][y] = s;
                // Among squares of equal size, the one closest to the alignment point wins,
                // measured by the rounded sum of x and y distances in cells.
                if (s >= max) {
                    final double dx = Math.abs(x - (horizontalAlignment * s) - alignX);
                    final double dy = Math.abs(y - (verticalAlignment * s) - alignY);
                    final double alignDist = Math.round(dx + dy);
                    if ((s > max) || (alignDist < bestCenterDist)) {
                        bestX = x;
                        bestY = y;
                        bestCenterDist = alignDist;
                        max = s;
                    }
                }
            }
        }
        if (max > 0) {
            // The best cell is the maximum corner, so the square starts max - 1 cells back in both
            // directions.
            final double x = bounds.getMinX() + xStep * (bestX - max + 1);
            final double y = bounds.getMinY() + yStep * (bestY - max + 1);
            final double w = max * xStep;
            final double h = max * yStep;
            return new Rectangle(new Rectangle2D.Double(x, y, w, h));
        }

        return null;
    }

}
