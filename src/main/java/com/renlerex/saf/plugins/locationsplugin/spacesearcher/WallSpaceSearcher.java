package com.renlerex.saf.plugins.locationsplugin.spacesearcher;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A space searcher targeted at walls.
 */
@ExtensionInterface
public class WallSpaceSearcher
        extends SpaceSearcher
{
    /**
     * Walls search beside themselves, not above or below.
     */
    protected WallSpaceSearcher(SProduct product)
    {
        super(product, SearchDirection.SearchBeside);
    }

    @Override
    protected double getVerticalTolerance(Point3d productLow, Point3d productHigh)
    {
        // The tolerance is a third of the wall height, capped at 500. A wall 3000 high gives 500,
        // and one 900 high gives 300.
        return Math.min(500.0, (productHigh.z - productLow.z) / 3);
    }

    @Override
    protected boolean acceptSpaceHorizontally(SSpace space,
                                              double horizontalTolerance,
                                              Point[]footprint)
    {
        // Intersected spaces are accepted at any distance. Other spaces within the tolerance are
        // accepted if the wall is narrow and irregular, or if none of the isSpaceOnWallSide tests
        // holds.
        boolean accepted = false;
        if (isIntersectedSpace(space))
        {
            accepted = true;
        }
        else
        {
            double horizontalDistance = getHorizontalDistance(space, footprint);
            accepted = horizontalDistance <= horizontalTolerance;
            if (accepted)
            {
                /* Special case for narrow walls */
                accepted = isNarrowIrregularFootprint();
                if (!accepted)
                {
                    accepted = !isSpaceOnWallSide(space);
                }
            }
        }
        return accepted;
    }

    /**
     * Returns true, if the footprint of this wall is irregular and the wall is narrow.
     * @return true, if this wall is narrow and the footprint is not rectangular.
     */
    private boolean isNarrowIrregularFootprint()
    {
        Point[] footprint = LayoutPlugin.getFootprint(getProduct());
        if (!isRectangular(footprint, false))
        {
            Point[] bb = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
            double longDim = RotatingCalipers.getLongerBoundingBoxSegmentLength(bb);
            // Only non-rectangular footprints whose longer bounding box side is under 300 count as
            // narrow.
            return longDim < 300.0;
        }
        return false;
    }

    /**
     * Tests if the baseline of the wall is intersecting the space, if the space lies beyond one
     * of the wall's end surfaces, or if the space is clear of the wall's end surfaces. The wall
     * end surfaces are determined from the wall footprint using a bounding box if the footprint
     * is a rectangle. For other footprints, the baseline is used to try and find the wall ends.
     * If there is no usable baseline, {@link PolygonEndSegmentSearcher} is used.
     * @param space The space to test.
     * @return true, if any of the tests succeeds.
     */
    private boolean isSpaceOnWallSide(SSpace space)
    {
        // Baseline intersection.
        if (isBaselineIntersectingSpace(space))
        {
            return true;
        }

        // Space on end surface.
        final double surfaceTolerance = 30.0;
        // A null result skips both end checks, so only the baseline test can return true.
        Point[][] endSegments = findEndSegments((SWall) getProduct());
        if (endSegments != null)
        {
            // This shifts a copy of each end segment 30 along its left normal (-dy, dx). The
            // clearance test below also receives these shifted segments.
            endSegments = offsetSegments(surfaceTolerance, endSegments);

            Point[] spaceFootprint = LayoutPlugin.getFootprint(space);
            for (Point[] endSegment : endSegments)
            {
                // Some walls might fail segment searches. Skip those.
                if (endSegment == null) continue;
                if (GeomUtils2D.isRightSide(endSegment[0], endSegment[1], spaceFootprint))
                {
                    return true;
                }
            }

            // Check if the space is not near any segment.
            double tol = getHorizontalTolerance();
            // The segments passed here are the shifted ones, and the wall's own horizontal
            // tolerance is used.
            if (isFootprintClearOfSegments(spaceFootprint, LayoutPlugin.getFootprint(getProduct()), endSegments, tol))
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Checks if the footprint is not near any of the segments. This check is performed by
     * subtracting the offset segment areas from the footprint. If any part that is left is too
     * close to the wall footprint, the footprint is not clear of the segments.
     */
    static boolean isFootprintClearOfSegments(Point[] footprint,
                                              Point[] wallFootprint,
                                              Point[][] segments,
                                              double tolerance)
    {
        // A non-rectangular wall footprint is never treated as clear.
        if (!isRectangularFootprint(wallFootprint))
        {
            return false;
        }
        Area testFootprint = LayoutPlugin.polygonToArea(footprint);
        boolean anyChange = false;
        for (Point[] segment : segments)
        {
            if (segment == null)
            {
                // Occurs if some of the wall's end are not found.
                continue;
            }
            Point[] offsetSegment = offsetSegmentRectangle(segment, tolerance);
            // The 30 here matches the end surface offset. With a tolerance of 100, a segment area
            // is cut away only when the footprint is closer than 70.
            if (GeomUtils2D.polygonPolygonDistance(footprint,
                                                   offsetSegment) < tolerance - 30.0)
            {
                anyChange = true;
                Area segmentArea = LayoutPlugin.polygonToArea(offsetSegment);
                testFootprint.subtract(segmentArea);
            }
        }
        if (anyChange)
        {
            Collection<Point[]> result = new ArrayList<>();
            LayoutPlugin.areaToPolygons(testFootprint, result, null);
            boolean allFarEnough = true;
            for (Point[] polygon : result)
            {
                double dist =
                        GeomUtils2D.polygonPolygonDistance(polygon, wallFootprint) - tolerance + 30.0;
                if (dist < -0.5)
                {
                    allFarEnough = false;
                    break;
                }
            }
            return allFarEnough;
        }
        // If no segment was close enough to cut, the footprint does not count as clear.
        return false;
    }

    /*
     * Offset a segment to a rectangle that contains the segment and extends tolerance perpendicular
     * to the segment.
     */
    static Point[] offsetSegmentRectangle(Point[] segment, double tolerance)
    {
        // Segment (0,0)-(10,0) with tolerance 5 gives (-5,0), (15,0), (15,-5), (-5,-5). The
        // rectangle reaches past both ends and only to the right of the segment direction.
        Vector3d endShift = new Vector3d();
        endShift.sub(segment[1], segment[0]);
        endShift.normalize();
        endShift.scale(tolerance);
        Vector3d shift = getSegmentNormal(segment);
        shift.scale(tolerance);

        Point topStart = new Point(segment[0]);
        topStart.sub(endShift);
        Point topEnd = new Point(segment[1]);
        topEnd.add(endShift);
        Point bottomEnd = new Point(topEnd);
        bottomEnd.sub(shift);
        Point bottomStart = new Point(topStart);
        bottomStart.sub(shift);

        return new Point[] { topStart, topEnd, bottomEnd, bottomStart};
    }

    /**
     * Tries to determine if the baseline of the wall is intersecting the space.
     * @param space The space to check against.
     * @return True, if the baseline is intersecting the space.
     */
    private boolean isBaselineIntersectingSpace(SSpace space)
    {
        SWall wall = (SWall) getProduct();

        Point[] baseline = wall.baseline.getPointListValue(wall.getGlobalTransformation());
        if (baseline == null || baseline.length <= 1)
        {
            return false;
        }
        else
        {
            Point[] footprint = LayoutPlugin.getFootprint(space);
            return allPointsInside(footprint, baseline);
        }
    }

    /*
     * This method tries to determine if the wall is positioned inside the space or not. Checking
     * the wall baseline against the space footprint should give the correct result.
     */
    static boolean allPointsInside(Point[] footprint, Point[] baseline)
    {
        // These are copies because extendSegment moves its points in place. The first segment is
        // reversed, so both tests look outward from a wall end after stepping 30 back inside the
        // wall.
        Point[] w = { new Point(baseline[1]), new Point(baseline[0])};
        extendSegment(w[0], w[1], -30.0);
        if (isSegmentFacingFootprint(w, footprint))
        {
            return true;
        }
        else
        {
            w = new Point[] { baseline[baseline.length - 2], baseline[baseline.length - 1]};
            extendSegment(w[0], w[1], -30.0);
            if (isSegmentFacingFootprint(w, footprint))
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Moves both points of the segment along the segment direction by the given distance.
     */
    static void extendSegment(Point s, Point e, double skew)
    {
        // A negative skew moves both points from e back toward s.
        Vector3d shift = new Vector3d();
        shift.sub(e, s);
        shift.normalize();
        shift.scale(skew);
        s.add(shift);
        e.add(shift);
    }

    /*
     * Checks if the segment's side points towards the footprint.
     */
    static boolean isSegmentFacingFootprint(Point[] segment, Point[] footprint)
    {
        // This builds a line of length 2 through segment[1] along the left normal. Its right side
        // is the side the segment points toward, so the test asks whether the footprint lies past
        // that end.
        Vector3d dir = getSegmentNormal(segment);
        Point sCenter = new Point(segment[1]);
        sCenter.sub(dir);

        Point eCenter = new Point(segment[1]);
        eCenter.add(dir);

        return GeomUtils2D.isRightSide(sCenter, eCenter, footprint);
    }

    /*
     * Returns a unit vector that is perpendicular to the segment.
     */
    private static Vector3d getSegmentNormal(Point[] segment)
    {
        double dx = segment[1].x - segment[0].x;
        double dy = segment[1].y - segment[0].y;
        // (-dy, dx) is the left-hand normal. A zero-length segment cannot be normalized and gives
        // NaN components.
        Vector3d dir = new Vector3d(-dy, dx, 0);
        dir.normalize();
        return dir;
    }

    static Point[][] offsetSegments(final double offset, Point[][] fromSegments)
    {
        // The caller's segments are left unchanged, and null entries stay in place.
        Point[][] segments = GeomUtils.deepCopy(fromSegments);
        Vector3d shift = new Vector3d();
        for (Point[] segment : segments)
        {
            if (segment == null)
            {
                continue;
            }
            double dx = segment[1].x - segment[0].x;
            double dy = segment[1].y - segment[0].y;
            shift.set(-dy, dx, 0);
            shift.normalize();
            // Negating the offset and then subtracting moves every point +offset along the left
            // normal (-dy, dx).
            shift.scale(-offset);
            for (Point point : segment)
            {
                point.sub(shift);
            }
        }
        return segments;
    }

    /*
     * Finds the end segments of the wall footprint. Rectangular footprints use the short sides of
     * the bounding box, other footprints use the baseline ends. Without a usable baseline,
     * PolygonEndSegmentSearcher is used.
     */
    private Point[][] findEndSegments(SWall wall)
    {
        Point[] footprint = LayoutPlugin.getFootprint(wall);
        Point[] baseline = wall.baseline.getPointListValue(wall.getGlobalTransformation());

        // For rectangular footprints the baseline is ignored, and the short bounding box sides are
        // the ends.
        if (isRectangularFootprint(footprint))
        {
            final Point[] boundingBox = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
            return RotatingCalipers.getShortSegmentsFromBoundingBox(boundingBox);
        }

        if (baseline == null || baseline.length <= 1)
        {
            // Entries of this result may be null, so callers skip null segments.
            return new PolygonEndSegmentSearcher(footprint).getEndSegments();
        }

        // If baseline is found, use it.
        Point[] startEnd = createCenteredSegment(baseline[0], baseline[1]);
        Point[] endEnd = createCenteredSegment(baseline[baseline.length - 1],
                                               baseline[baseline.length - 2]);
        Point[] startSeg, endSeg;
        startSeg = findParallelIntersectingEdge(footprint, startEnd[0], startEnd[1]);
        endSeg = findParallelIntersectingEdge(footprint, endEnd[0], endEnd[1]);
        // Both ends must be found, otherwise no end segments are returned.
        if (startSeg != null && endSeg != null)
        {
            return new Point[][] { startSeg, endSeg};
        }
        else
        {
            return null;
        }
    }

    /*
     * Creates a segment centered on the first point, with the direction and length of the
     * segment between the two points.
     */
    static Point[] createCenteredSegment(Point intersection, Point connection)
    {
        Vector3d direction = new Vector3d();
        direction.sub(intersection, connection);
        double length = direction.length();
        direction.normalize();
        direction.scale(length / 2);
        Point dirS = new Point(intersection);
        dirS.add(direction);
        Point dirE = new Point(intersection);
        dirE.sub(direction);
        return new Point[] { dirS, dirE};
    }

    /*
     * Checks if the footprint is rectangular in the rough sense that its area is at least 99% of
     * its minimum area bounding box.
     */
    static boolean isRectangularFootprint(Point[] footprint)
    {
        return isRectangular(footprint, true);
    }

    /**
     * Checks if the footprint is rectangular in the rough sense that its area is at least 99% of
     * its minimum area bounding box. If acceptEdgeless is true, then footprints where some of the
     * bounding box edges are without corners may still be handled as rectangular.
     *
     * @param footprint The footprint to check if rectangular
     * @param acceptEdgeless Specifies if footprints with bounding box edges without corners can
     * still be rectangular, with a lower area limit
     *
     * @return True when footprint is rectangular, otherwise false
     */
    public static boolean isRectangular(Point[] footprint, boolean acceptEdgeless)
    {
        // boundingbox 2d find the best orientation, so this should be rough rectangle
        Point[] boundingBox = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
        double shortSeg = RotatingCalipers.getShorterBoundingBoxSegmentLength(boundingBox);
        double longSeg = RotatingCalipers.getLongerBoundingBoxSegmentLength(boundingBox);
        double area = GeomUtils2D.polygonArea(footprint);
        double bbArea = GeomUtils2D.polygonArea(boundingBox);
        // Degenerate footprints or boxes with zero area are never rectangular.
        if (area == 0 || bbArea == 0)
            return false;

        // However sometimes that 99% is not right, so it is dependent on bounding box orientation
        if (acceptEdgeless && hasFewUncoveredEdges(footprint, boundingBox))
        {
            // Reduce the limit of acceptable area if short segment is a smaller portion of the longer segment
            // With these numbers: 0.99 - 0.5 / 5 = 0.89 (minimum acceptable area)
            return ((area / bbArea) >= (0.99 - ( shortSeg / longSeg) / 5 ));
        }
        return area / bbArea >= 0.99;
    }

    /**
     * Determines if one or two of the bounding box edges seem to lack a corner of the footprint.
     * This often happens in X-shaped footprints where the bounding box is like a square and the
     * footprint like a cross with no corners.
     * Only footprints with three or four distinct edge directions are examined.
     *
     * @param footprint The footprint of the wall to check rectangularity
     * @param boundingBox Calculated bounding box for the footprint
     *
     * @return True if one or two of the bounding box edges seem to lack a corner, otherwise false.
     */
    static boolean hasFewUncoveredEdges(Point[] footprint, Point[] boundingBox)
    {
        // Only three or four distinct edge directions are examined
        int footprintEdges = countDistinctEdgeAngles(footprint);
        if (footprintEdges <= 2 || footprintEdges >= 5)
            return false;

        // Areas of the bounding box not covered by the footprint
        Area objArea = LayoutPlugin.polygonToArea(boundingBox);
        objArea.subtract(LayoutPlugin.polygonToArea(footprint));
        Collection<Point[]> uncoveredAreas = new ArrayList<>(2);
        LayoutPlugin.areaToPolygons(objArea, uncoveredAreas, null);

        // Iterate through bounding box segments and check if footprint seems correct
        int uncoveredCorners = 0;
        for (int i = 0; i < boundingBox.length; ++i)
        {
            Point s = boundingBox[i];
            // The modulo adds the closing edge from the last point back to the first.
            Point e = boundingBox[(i+1) % boundingBox.length];

            int numOfUncoveredEdges = 0;
            double bSegLen = s.distance(e);
            // Drop uncovered areas on the bbox segment and examine the resulting parts
            for(Point[] segPolygon : uncoveredAreas)
            {
                Point[][] separated = GeomUtils.dropPolylineOnSegment(segPolygon, s, e, 0.001, 1.0);
                if (separated != null)
                {
                    // Count parts that cover at least 99% of the bbox segment
                    for (Point[] seg : separated)
                    {
                        double dist = seg[0].distance(seg[1]);
                        if (dist > bSegLen * 0.99)
                            numOfUncoveredEdges++;
                    }
                }
            }
            // That is: when a bounding box segment is completely uncovered there should be only one
            // edge in the uncovered areas that is as long as our bounding box segment
            if (numOfUncoveredEdges == 1)
                uncoveredCorners++;
        }

        // Only one or two uncovered bounding box edges qualify. None, or three and more, do not.
        return uncoveredCorners > 0 && uncoveredCorners < 3;
    }

    private static int countDistinctEdgeAngles(Point[] polygon)
    {
        // For every edge of polygon calculate angle between it and start position unit vector
        // Add every angle to Set so that only different values are stored
        // This makes it possible to check quickly how many different edge directions we have
        Vector3d start = new Vector3d(1.0, 0.0, 0.0);
        Vector3d dir = new Vector3d();
        HashSet<Double> distinctAngles = new HashSet<>();

        for (int i = 0; i < polygon.length; ++i)
        {
            Point l = polygon[i];
            Point g = polygon[(i+1) % polygon.length];
            dir.sub(g, l);
            // The angle is unsigned and measured from +x, so edges mirrored about the x axis share
            // a value. Values are also compared by exact equality, so nearly parallel edges still
            // count as distinct.
            double rad = start.angle(dir);
            if (rad < 0)
                rad += Math.PI * 2;
            distinctAngles.add(rad);
        }
        return distinctAngles.size();
    }

    /*
     * Finds a footprint edge that is nearly perpendicular to the input segment and intersects it.
     */
    static Point[] findParallelIntersectingEdge(Point[] footprint,
                                                Point elStart,
                                                Point elEnd)
    {
        Vector3d edgeDir = new Vector3d();
        Vector3d dir = new Vector3d();
        for (int i = 0; i < footprint.length; ++i)
        {
            Point l = footprint[i];
            Point g = footprint[(i + 1) % footprint.length];

            edgeDir.sub(l, g);
            edgeDir.normalize();
            dir.sub(elStart, elEnd);
            dir.normalize();
            // Both vectors are unit length, so this is the cosine. Below 0.1 means the edge is
            // within about 84.3 to 95.7 degrees of the segment.
            double dotProduct = edgeDir.dot(dir);
            final double toleranceRad = 0.1;
            if (Math.abs(dotProduct) < toleranceRad &&
                GeomUtils2D.segmentSegmentIntersection(l, g, elStart, elEnd, null))
            {
                // intersecting edge found
                return new Point[] { l, g};
            }
        }
        // A null result here makes findEndSegments return null.
        return null;
    }
}
