/*
 * Exercises three GeomUtils helpers with small inputs that can be checked by hand: a segment
 * against a square, a float bounding box grown over two arrays, and the orientation of an open and
 * a closed polygon.
 */
package com.renlerex.sae.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class GeomUtilsTest
{
    @Test
    public void segmentThroughAndAlongASquare()
    {
        Point3d[] square = { new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 4, 0), new Point3d(0, 4, 0) };
        Vector3d up = new Vector3d(0, 0, 1);
        Point3d hit = new Point3d();

        assertEquals('f', GeomUtils.segmentPolygonIntersect3d(new Point3d(1, 2, -1), new Point3d(1, 2, 3), square, up, hit));
        // The segment runs in z from -1 to 3, so it meets z=0 a quarter of the way along, at
        // (1,2,0), which lies inside the square.
        assertEquals(new Point3d(1, 2, 0), hit);

        // A segment lying in the square's plane has no single crossing point.
        assertEquals('o', GeomUtils.segmentPolygonIntersect3d(new Point3d(1, 1, 0), new Point3d(3, 2, 0), square, up, hit));
        // The point is unchanged from the previous hit, so the 'o' case leaves hit as it was.
        assertEquals(new Point3d(1, 2, 0), hit);
    }

    @Test
    public void floatBoundingBoxGrowsOverSeveralArrays()
    {
        Point3f min = new Point3f();
        Point3f max = new Point3f();
        GeomUtils.getBoundingBox(new Point3f[] { new Point3f(0, 0, 0), new Point3f(1, 2, 3) }, min, max);
        GeomUtils.addToBoundingBox(new Point3f[] { new Point3f(5, 1, 1) }, min, max);

        assertEquals(new Point3f(0, 0, 0), min);
        // The first array gives min (0,0,0) and max (1,2,3), and the added (5,1,1) raises only the
        // x of max.
        assertEquals(new Point3f(5, 2, 3), max);
    }

    /** The rightmost vertex is the first; the next rightmost, (8,1), is a reflex corner. */
    @Test
    public void orientationIsReadAtTheRightmostVertexEvenWhenItIsTheFirst()
    {
        Point[] open = { new Point(10, 0, 0), new Point(4, 10, 0), new Point(0, 0, 0), new Point(8, 1, 0), new Point(9, -5, 0) };
        // The shoelace sum over the five edges is 100+0+0-49+50 = 101, which is positive, so the
        // polygon is counterclockwise.
        assertTrue(GeomUtils.isCounterclockwise(open));

        // Closed, the last vertex repeating the first, as footprints are.
        Point[] closed = { open[0], open[1], open[2], open[3], open[4], new Point(open[0]) };
        assertTrue(GeomUtils.isCounterclockwise(closed));
        assertFalse(GeomUtils.isCounterclockwise(GeomUtils.reversePolyline(closed)));
    }
}
