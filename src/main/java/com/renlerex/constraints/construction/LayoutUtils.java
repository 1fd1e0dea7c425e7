package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.Polyline;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * Static helpers for 2D footprint geometry. Most methods take polygons as point arrays whose last
 * point repeats the first, because their edge loops stop at length - 1. dropBoundingBoxOnSegment
 * instead closes its input itself.
 */
@ExtensionInterface
public class LayoutUtils
{
    private LayoutUtils()
    {}

    /**
     * Creates segments with minimum lenght out of the bounding box passed as input parameter.
     * 
     * @param boundingBox
     * @return
     */
    public static Point[][] getShortSegmentsFromBoundingBox(Point[] boundingBox)
    {
        Point[][] result = null;
        // Needs at least four corners in order around the box. When edge 0-1 is longer than edge
        // 1-2, the short edges are 1-2 and 3-0; otherwise they are 0-1 and 2-3, so a square takes
        // the else branch. For (0,0),(10,0),(10,2),(0,2) the result is {(10,0),(10,2)} and
        // {(0,2),(0,0)}.
        if (boundingBox[0].distance(boundingBox[1]) > boundingBox[1].distance(boundingBox[2]))
        {
            result = new Point[][] {{boundingBox[1],boundingBox[2]},
                {boundingBox[3],boundingBox[0]}};

        }
        else
        {
            result = new Point[][] {{boundingBox[0],boundingBox[1]},
                {boundingBox[2],boundingBox[3]}};
        }

        return result;
    }

    //reusable structure
    private static final Vector3d rayOrigin = new Vector3d();
    //reusable structure
    private static final Vector3d rayDirection = new Vector3d();

    /**
     * Returns the crossing whose dot product with direction is largest, counting
     * only values above zero. Returns null when no edges cross or no dot product is positive.
     */
    private static Point findNearestIntersection(Point[] polygon1, Point[] polygon2, Vector3d direction)
    {
        Point nearestPoint = null;
        double maxDot = 0;

        //first polygon
        for (int i = 0; i < polygon1.length - 1; i++)
        {
            //second polygon
            for (int j = 0; j < polygon2.length - 1; j++)
            {
                //get intersection of the two line segments
                Point intersection = GeomUtils.segmentSegmentIntersection(
                    polygon1[i],  polygon1[i+1],
                    polygon2[j],  polygon2[j+1]
                );

                if (intersection != null)
                {
                    //calculate point location and intersection distance
                    Vector3d intersectionPoint = new Vector3d(intersection);

                    //project the point on the given direction
                    double dot = direction.dot(intersectionPoint);

                    if (dot > maxDot)
                    {
                        maxDot = dot;
                        nearestPoint = intersection;
                    }
                }
            }
        }
        return nearestPoint;
    }

    /**
     * Writes into the five existing points of rect in place: a rectangle from startPoint along
     * longVec and then shortVec. rect[4] repeats rect[0] so edge loops cover all four sides.
     */
    private static void placeRectangleCorners(Point[] rect, Point startPoint, Vector3d longVec, Vector3d shortVec)
    {
        rect[0].set(startPoint);
        rect[1].add(rect[0], longVec);
        rect[2].add(rect[1], shortVec);
        rect[3].sub(rect[2], longVec);
        rect[4].set(rect[0]); //  start again
    }

    /**
     * Try place rectangle in every corner of polygon
     * and retruns true if a free localization is found.
     * Localization make use of the long and short distance and depends by initial 
     * and final vector.
     * 
     * @param polygon2d the polygon to test
     * @param lenght the reference length
     * @param width the reference height
     * @return true if a rectangle can be placed into polygon
     */
    public static boolean rectangleFitsIntoPolygon(Point[] polygon2d, double lenght, double width)
    {
        // Area early-out: a 2 by 3 rectangle needs a polygon area of at least 6. Passing this
        // check does not mean the rectangle fits.
        if (GeomUtils2D.polygonArea(polygon2d) < lenght * width)
        {
            return false;
        }

        // Five points so the rectangle is closed like the polygon; the same array is reused for
        // every placement.
        Point[] cornerRect = { new Point(), new Point(), new Point(), new Point(), new Point() };
        Vector3d longVec = new Vector3d();
        Vector3d shortVec = new Vector3d();

        // polygon2d must be closed. Each edge i to i + 1 is tried as the rectangle's base,
        // starting at vertex i.
        for (int i = 0; i < polygon2d.length - 1; i++) //find if the rectangle fits
        {
            double segL = polygon2d[i].distance(polygon2d[i + 1]);

            longVec.sub(polygon2d[i + 1], polygon2d[i]); // the long vector is polygons current segment vector
            // Quarter-turn clockwise in the XY plane, with z dropped. Which side of the edge this
            // points to depends on the polygon's winding.
            shortVec.set(longVec.y, -longVec.x, 0); //  calculate the perpendicular vector (short vector)

            // j = 0 lays lenght along the edge and j = 1 lays width along it. An edge shorter than
            // the side laid on it is skipped.
            for (int j = 0; j < 2; j++) //test rectangle in both directions
            {
                double lengthSide = (j == 0) ? lenght : width;
                double widthSide = (j == 0) ? width : lenght;
                if (lengthSide > segL)
                {
                    continue;
                }

                // Normalizing again is needed because the previous pass scaled these same vectors.
                longVec.normalize();
                longVec.scale(lengthSide);
                shortVec.normalize();
                shortVec.scale(widthSide);

                placeRectangleCorners(cornerRect, polygon2d[i], longVec, shortVec);

                // No crossing between the rectangle and the polygon edges counts as a fit.
                Point intersectionPoint = findNearestIntersection(polygon2d, cornerRect, longVec);
                if (intersectionPoint == null)
                {
                    return true;
                }

                // Moves the crossing onto the base edge in place; the second placement below
                // starts from there.
                GeomUtils.projectPointOnLine(intersectionPoint, polygon2d[i], polygon2d[i + 1], intersectionPoint, true);
                if (lengthSide <= intersectionPoint.distance(polygon2d[i + 1])) //if enough room remains before the next segment
                {
                    placeRectangleCorners(cornerRect, intersectionPoint, longVec, shortVec);
                    intersectionPoint = findNearestIntersection(polygon2d, cornerRect, longVec);
                    if (intersectionPoint == null)
                    {
                        return true;
                    }
                }

            }
        }

        // Reached only after both orientations failed on every edge.
        return false;
    }

    /**
     * Return the nearest distance between two polygon
     * 
     * @param poly1
     * @param poly2
     * @return
     */
    public static double distance2d(Point[] poly1, Point[] poly2)
    {
        // Exactly one crossing point counts as touching and gives 0; otherwise the minimum over
        // all edge pairs is returned. If either array has fewer than two points, the result is
        // Double.MAX_VALUE.
        if (Polyline.intersect(poly1, poly2).length == 1)
        {
            return 0;
        }
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < poly1.length - 1; i++)
        {
            for (int j = 0; j < poly2.length - 1; j++)
            {
                distance = Math.min(distance,
                    GeomUtils.distance(
                        poly1[i], poly1[i + 1],
                        poly2[j], poly2[j + 1]));
            }
        }
        return distance;
    }

    /**
     * Returns the parts of the polyline segments covered by the given polygons
     *
     * @param segment the polyline whose segments are tested
     * @param arrayOfPolygons the array of polygons that will be merged into segments
     * @param tolerance the tolerance value
     * @return array of segments, each defined by two points
     */
    public static Point[][] findSegmentsCoveredByComponents(Point[] segment, Point[][] arrayOfPolygons, double tolerance)
    {
        // Capacity hints only; the result can be empty.
        List<Point[]> coveredSegments = new ArrayList<Point[]>(segment.length);

        //covered parts of the current segment
        Collection<Point[]> pointsOnBoundingBox = new ArrayList<Point[]>(3);

        // test every segment of polyline
        for (int i = 0; i < segment.length - 1; i++)
        {
            // Becomes true when any polygon overlaps segment i, even if clipping to the segment
            // gave no piece.
            boolean alreadyAdded = false;
            pointsOnBoundingBox.clear();
            for (int j = 0; j < arrayOfPolygons.length; j++)
            {   // test every polygon
                Point[] pointsToAdd = LayoutUtils.dropBoundingBoxOnSegment(arrayOfPolygons[j], segment[i], segment[i+1], tolerance);
                if (pointsToAdd != null)
                {
                    // 'i' keeps the part of the dropped span lying within segment i; only its
                    // first piece is kept.
                    Point[][] segmentLine = GeomUtils.boolean1d(segment[i], segment[i + 1], pointsToAdd[0], pointsToAdd[1], 'i');
                    if (segmentLine != null && segmentLine.length > 0)
                    {
                        pointsOnBoundingBox.add(segmentLine[0]);
                    }

                    alreadyAdded = true;
                }
            }
            if (alreadyAdded)
            {
                // put each new segment in the list
                for (Object objArray : pointsOnBoundingBox)
                {
                    // List.contains uses equals, which for arrays is identity. Pieces with equal
                    // points in different arrays are all kept, and overlapping pieces are not
                    // merged.
                    if (!coveredSegments.contains((Point[])objArray))
                    {
                        coveredSegments.add((Point[]) objArray);
                    }
                }
            }
        }

        // remove all segments whose end points coincide
        Iterator<Point[]> it = coveredSegments.iterator();
        while (it.hasNext())
        {
            Point[] pointsCoincedental = it.next();
            // Drops pieces shorter than GeomUtils.epsilon; comparing squares avoids a square root.
            if (pointsCoincedental[0].distanceSquared(pointsCoincedental[1]) <= (GeomUtils.epsilon * GeomUtils.epsilon))
            {
                it.remove();
            }
        }
        Point[][] segmentsCost = new Point[coveredSegments.size()][];
        coveredSegments.toArray(segmentsCost);
        return segmentsCost;
    }

    /**
     * Return collection of SEntities referenced to origin SEntity
     * 
     * @param origin the origin object
     * @param classToSearch the type of entities to search.
     * @param tolerance the tolerance applied in comparison.
     * @return the collection of entities referenced to origin SEntity
     */
    public static Collection getReferencedComponents(SEntity origin, Class classToSearch, double tolerance)
    {
        // Candidates are the entities of type classToSearch related through SContains to the
        // storey of origin.
        return getReferencedComponents(origin,
            ConstructionUtils.getStoreyObject(origin).getRelated(SContains.class, true, classToSearch), tolerance);
    }

    /**
     * Return collection of SEntities referenced to origin SEntity
     * 
     * @param origin the origin object
     * @param arrayOfContains the entities that will be checked in 2D collision
     * @param tolerance the tolerance applied in comparison.
     * @return the collection of entities referenced to origin SEntity
     */
    @SuppressWarnings("rawtypes")
    public static Collection getReferencedComponents(SEntity origin, Collection arrayOfContains, double tolerance)
    {
        // The result keeps the order of arrayOfContains.
        Collection<SEntity> referencedEntities = new ArrayList<SEntity>();

        //get envelope
        Point[] originXYfootprint = null;
        try
        {
            // If origin has no footprint, the error is printed and an empty collection returned.
            // Callers therefore see the same result as for no matches.
            originXYfootprint = LayoutPlugin.getFootprint(origin);
        }
        catch (Exception e)
        {
            System.out.println("Problems in getting XY footprint of " + origin.getDisplayName());
            return referencedEntities;
        }

        for (Object otherObj : arrayOfContains)
        {
            // Every element must be an SEntity, or this cast throws ClassCastException.
            SEntity other = (SEntity) otherObj;
            Point[] otherFootprint = LayoutPlugin.getFootprint(other);

            // Crossing or overlapping footprints match directly; otherwise the gap must be
            // strictly below tolerance.
            if (Polyline.intersect(originXYfootprint, otherFootprint).length > 0)
            {
                referencedEntities.add(other);
            }
            else if (LayoutUtils.distance2d(originXYfootprint, otherFootprint) < tolerance)
            {
                referencedEntities.add(other);
            }

        }

        return referencedEntities;
    }

    /**
     * The input bounding box is extended with a defined length. The extension is
     * made on the short side or on the longside of the BB.
     * 
     * @param incomingBB
     * @param extension the extension of bounding box
     * @param mode the method to extent BBox, Short, Long or Area.
     * @return
     */
    public static Point[] extendBoundingBox(Point[] incomingBB, double extension, char mode)
    {
        // incomingBB needs four corners in order. The output takes its corners from the two short
        // edges in the order getShortSegmentsFromBoundingBox returns them, so it can start at
        // incomingBB[1].
        Point[][] shortSegment = LayoutUtils.getShortSegmentsFromBoundingBox(incomingBB);

        Vector3d shortDifference = new Vector3d();
        Vector3d endPointTransposition[] = { new Vector3d(), new Vector3d() };
        // points for extended bounding
        Point[] extendedBBPoints = { new Point(), new Point(), new Point(), new Point() };

        for (int i = 0; i < shortSegment.length; i++)
        {
            // Unit vector along short edge i, scaled to extension; the mode decides where the
            // edge's endpoints move.
            shortDifference.sub(shortSegment[i][1], shortSegment[i][0]);
            shortDifference.normalize();

            shortDifference.scale(extension);

            switch (mode)
            {
                // 'a' moves each endpoint diagonally. For the box (0,0),(10,0),(10,2),(0,2) with
                // extension 1, the result is (11,-1),(11,3),(-1,3),(-1,-1), growing both sides by
                // 2. Outward here assumes counterclockwise corners.
                case 'a' : //plus length plus width
                {
                    shortDifference.set(shortDifference.x + shortDifference.y, shortDifference.y - shortDifference.x, 0);
                    endPointTransposition[0].set(shortDifference.y, -shortDifference.x, 0);
                    endPointTransposition[1].set(shortDifference.x, shortDifference.y, 0);
                }
                break;

                // 'l' moves both endpoints of a short edge along the long axis. The same box with
                // extension 1 gives (11,0),(11,2),(-1,2),(-1,0), so the long side grows by 2; this
                // also assumes counterclockwise corners.
                case 'l' ://  plus width
                {
                    shortDifference.set(shortDifference.y, -shortDifference.x, 0);
                    endPointTransposition[0].set(shortDifference.x, shortDifference.y, 0);
                    endPointTransposition[1].set(shortDifference.x, shortDifference.y, 0);
                }
                break;
                // 's' pushes the endpoints apart along the short edge. The same box gives
                // (10,-1),(10,3),(0,3),(0,-1), growing the short side by 2 whatever the winding.
                case 's' ://  plus length
                {
                    endPointTransposition[0].negate(shortDifference);
                    endPointTransposition[1].set(shortDifference);
                }
                break;
                // Modes are case sensitive, so 'A' throws too.
                default:
                    throw new IllegalArgumentException("Wrong argument " + mode + " as case");

            }
            if (i == 0)
            {
                extendedBBPoints[0].add(shortSegment[i][0], endPointTransposition[0]);
                extendedBBPoints[1].add(shortSegment[i][1], endPointTransposition[1]);
            }
            if (i == 1)
            {
                extendedBBPoints[2].add(shortSegment[i][0], endPointTransposition[0]);
                extendedBBPoints[3].add(shortSegment[i][1], endPointTransposition[1]);
            }
        }

        return extendedBBPoints;
    }

    /**
     * Drop a polygon on a segment, sweeping the polygon along the segment
     *
     * @param boundingBoxPoints
     * @param p1
     * @param p2
     * @param tolerance
     * @return the segment intersected by the polygon
     */
    public static Point[] dropBoundingBoxOnSegment (Point[] boundingBoxPoints, Point p1, Point p2, double tolerance)
    {
        Point[] pointsToAdd = null;
        // A degenerate segment yields null. This also keeps the direction normalized in
        // intersectRayWithSegment non-zero.
        if (p1.epsilonEquals(p2, GeomUtils.epsilon)) // skip to the next one
            return pointsToAdd;

        // close the polygon
        Point[] closedPolygon = new Point[boundingBoxPoints.length + 1];
        // boundingBoxPoints is expected open; the copy appends its first point so the edge loops
        // close.
        System.arraycopy(boundingBoxPoints, 0, closedPolygon, 0, boundingBoxPoints.length);
        closedPolygon[closedPolygon.length - 1] = boundingBoxPoints[0];

        // case segment is inside the polygon
        if (GeomUtils.pointIsInsidePolygon2d(p1, closedPolygon) && GeomUtils.pointIsInsidePolygon2d(p2, closedPolygon))
            return new Point[] { p1, p2 };

        // Distances are compared squared, so a tolerance of 0.01 is checked as 0.0001.
        double toleranceSq = tolerance * tolerance;
        double maxDistSq = 0;
        Point ep1 = null;
        Point ep2 = null;

        // create array to keep all point projected on the original segment
        Point[] arrayOfProjectedPoint = new Point[boundingBoxPoints.length];
        // One projection per vertex onto the line through p1 and p2.
        for (int i = 0; i < closedPolygon.length - 1; i++)
        {
            arrayOfProjectedPoint[i] = new Point();
            GeomUtils.projectPointOnLine(closedPolygon[i], p1, p2, arrayOfProjectedPoint[i], true);
        }

        // Picks the two projections farthest apart among vertices lying within tolerance of that
        // line. This gives the span ep1 to ep2 where the polygon sits on the segment's line.
        for (int i = 0; i < arrayOfProjectedPoint.length; i++)
        {
            for (int j = 0; j < i; j++)
            {
                double distSq = arrayOfProjectedPoint[i].distanceSquared(arrayOfProjectedPoint[j]);
                if (distSq > maxDistSq // is the biggest so far
                    && (arrayOfProjectedPoint[i].distanceSquared(boundingBoxPoints[i]) < toleranceSq)
                    && (arrayOfProjectedPoint[j].distanceSquared(boundingBoxPoints[j]) < toleranceSq))
                {
                    ep1 = arrayOfProjectedPoint[i];
                    ep2 = arrayOfProjectedPoint[j];
                    maxDistSq = distSq;
                }
            }
        }

        // now we have segment ep1,ep2 , make sure it's a good distance (otherwise BB was really small)
        if (ep1 != null && ep2 != null && maxDistSq >= toleranceSq)
        {
            boolean ep1Inside = GeomUtils.isPointBetweenPoints(ep1, ep2, p1);
            boolean ep2Inside = GeomUtils.isPointBetweenPoints(ep1, ep2, p2);

            boolean otherP1Inside = GeomUtils.isPointBetweenPoints(p1, p2, ep1);
            boolean otherP2Inside = GeomUtils.isPointBetweenPoints(p1, p2, ep2);

            if ((ep1Inside && ep2Inside)
                || (otherP1Inside || otherP2Inside))
            {
                // The span is returned only if some polygon edge lies within tolerance of the line
                // or crosses the segment. The result is the span clipped to p1-p2.
                for (int i = 0; i < closedPolygon.length -1; i++)
                {
                    double maxDistance = Math.max(GeomUtils.linePointDistance(p1, p2, closedPolygon[i]), GeomUtils.linePointDistance(p1, p2, closedPolygon[i+1]));
                    // check intersection with original points
                    if (maxDistance < tolerance 
                        || LayoutUtils.intersectRayWithSegment(p1, p2, closedPolygon[i], closedPolygon[i+1]) != null)
                    {
                        Point[][] segmentLine1 = GeomUtils.boolean1d(p1, p2, ep1, ep2, 'i');
                        if (segmentLine1 != null && segmentLine1.length > 0)
                        {
                            pointsToAdd = segmentLine1[0];
                            return pointsToAdd;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Point intersectRayWithSegment(Point rayStart, Point rayEnd, Point p1, Point p2)
    {
        //ray from rayStart towards rayEnd, kept in the shared structures
        rayOrigin.set(rayStart);
        // Overwrites the static rayOrigin and rayDirection, shared by every caller and thread.
        // A hit counts only if it lies on both segments.
        rayDirection.set(rayEnd);
        rayDirection.sub(rayStart);
        rayDirection.normalize();

        Vector3d intersection = GeomUtils.intersect2d(rayOrigin, rayDirection, p1, p2);
        if (intersection != null)
        {
            Point result = new Point(intersection);
            if (GeomUtils.isPointBetweenPoints(result, rayStart, rayEnd) && GeomUtils.isPointBetweenPoints(result, p1, p2))
                return result;
        }
        return null;
    }

}
