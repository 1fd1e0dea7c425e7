/*
 * Exercises the geometry library on small fixed shapes. Axis-aligned boxes are built from factory
 * polygons, triangulated face by face and assembled into a PolygonBrep, whose volume, bounding
 * box, polygon bintree, union, distances and transform are then checked. Plane squares made by the
 * factory test containment, overlap and distance, and the area and hole tests compare sizes with
 * hand-computed values. The static FACTORY is the one shared state; the helpers boxFaces, boxSolid
 * and square all build through it.
 */
package com.renlerex.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.geometry.algorithms.DistanceUtils;
import com.renlerex.geometry.algorithms.DistanceUtils.DistanceType;
import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.factory.GeometryFactory;
import com.renlerex.geometry.impl.brep.PolygonBrepIterator;
import com.renlerex.geometry.impl.brep.SolidOperation;
import com.renlerex.geometry.impl.factory.GeometryFactoryImpl;
import com.renlerex.geometry.impl.triangulation.Triangulation;
import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive3d.MRectangle3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GeometryLibraryTest
{
    /**
     * One GeometryFactoryImpl serves every helper and test; it creates the vectors and the 2D and
     * 3D polygons.
     */
    private static final GeometryFactory FACTORY = new GeometryFactoryImpl();

    /**
     * The six faces of an axis-aligned box, each counter-clockwise seen from outside.
     */
    private static List<Polygon3d> boxFaces(double x0, double y0, double z0, double x1, double y1, double z1)
    {
        // Rows in order are the planes z = z0, z = z1, y = y0, y = y1, x = x0 and x = x1; the z0
        // row runs (x0,y0), (x0,y1), (x1,y1), (x1,y0), clockwise seen from above and so
        // counter-clockwise seen from below the box.
        double[][][] faces = {
            { { x0, y0, z0 }, { x0, y1, z0 }, { x1, y1, z0 }, { x1, y0, z0 } },
            { { x0, y0, z1 }, { x1, y0, z1 }, { x1, y1, z1 }, { x0, y1, z1 } },
            { { x0, y0, z0 }, { x1, y0, z0 }, { x1, y0, z1 }, { x0, y0, z1 } },
            { { x0, y1, z0 }, { x0, y1, z1 }, { x1, y1, z1 }, { x1, y1, z0 } },
            { { x0, y0, z0 }, { x0, y0, z1 }, { x0, y1, z1 }, { x0, y1, z0 } },
            { { x1, y0, z0 }, { x1, y1, z0 }, { x1, y1, z1 }, { x1, y0, z1 } } };
        List<Polygon3d> result = new ArrayList<>();
        for (double[][] face : faces)
        {
            List<Vector3d> corners = new ArrayList<>();
            for (double[] corner : face)
            {
                corners.add(FACTORY.createVector3d(corner[0], corner[1], corner[2]));
            }
            result.add(FACTORY.createMPolygon3d(corners));
        }
        return result;
    }

    private static PolygonBrep boxSolid(double x0, double y0, double z0, double x1, double y1, double z1)
    {
        // The triangles of all faces go into one flat list, three corners per array; the tests
        // expect 12 polygons for a box, two per quad face.
        List<MVector3d[]> triangles = new ArrayList<>();
        for (Polygon3d face : boxFaces(x0, y0, z0, x1, y1, z1))
        {
            // The empty list means the face has no holes.
            for (MTriangle3d triangle : Triangulation.INSTANCE.triangulate(face, Collections.emptyList()))
            {
                triangles.add(new MVector3d[] { MVector3d.create(triangle.getFirstPoint()),
                    MVector3d.create(triangle.getSecondPoint()), MVector3d.create(triangle.getThirdPoint()) });
            }
        }
        return new PolygonBrep(triangles);
    }

    @Test
    public void boxSolidFromFactoryFacesHasTwelveTrianglesAndItsVolume()
    {
        // Corners (1,1,1) and (3,4,5) give edges 2, 3 and 4, so volume 24 and a lower bound at x =
        // 1.
        PolygonBrep box = boxSolid(1, 1, 1, 3, 4, 5);

        assertEquals(12, box.getNumberOfPolygons());
        assertEquals(2 * 3 * 4, box.getVolume(), 1e-9);
        assertEquals(1.0, box.getBoundingBox().getLowerBound().getX(), 0.0);
    }

    @Test
    public void rectangleFromCornersOutOfOrder()
    {
        // The corners are not in walking order: (2,1,0) is at index 1, opposite (0,0,0), and
        // create is expected to move it to index 2 so the vertices go round the rectangle.
        MRectangle3d rectangle = MRectangle3d.create(Arrays.asList(MVector3d.create(0, 0, 0), MVector3d.create(2, 1, 0),
            MVector3d.create(2, 0, 0), MVector3d.create(0, 1, 0)));
        assertEquals(MVector3d.create(2, 1, 0), rectangle.getVertices().get(2));
    }

    @Test
    public void distanceBetweenTwoPolygons()
    {
        Polygon2d square = FACTORY.createMPolygon2d(Arrays.asList(FACTORY.createVector2d(0, 0),
            FACTORY.createVector2d(1, 0), FACTORY.createVector2d(1, 1), FACTORY.createVector2d(0, 1)));
        // farSquare spans x 4..5 and y 5..6, so the gap is 3 in x and 4 in y, and sqrt(3² + 4²) =
        // 5.
        Polygon2d farSquare = FACTORY.createMPolygon2d(Arrays.asList(FACTORY.createVector2d(4, 5),
            FACTORY.createVector2d(5, 5), FACTORY.createVector2d(5, 6), FACTORY.createVector2d(4, 6)));

        // Closest corners (1, 1) and (4, 5).
        assertEquals(5.0, square.distance(farSquare), 1e-9);
    }

    @Test
    public void polygonContainmentAndOverlap()
    {
        // big covers 0..10 in both axes, inner 2..5, crossing 8..12 (partly outside big) and apart
        // 20..21.
        Polygon2d big = square(0, 0, 10);
        Polygon2d inner = square(2, 2, 3);
        Polygon2d crossing = square(8, 8, 4);
        Polygon2d apart = square(20, 20, 1);

        assertTrue(big.contains(inner));
        assertFalse(big.contains(crossing));
        assertTrue(big.intersects(crossing));
        assertTrue(inner.intersects(big));
        assertFalse(big.intersects(apart));
        // Zero although the two outlines are 2 apart, because inner lies inside big.
        assertEquals(0.0, big.distance(inner), 0.0);
    }

    private static Polygon2d square(double x, double y, double size)
    {
        List<Vector2d> corners = Arrays.asList(FACTORY.createVector2d(x, y), FACTORY.createVector2d(x + size, y),
            FACTORY.createVector2d(x + size, y + size), FACTORY.createVector2d(x, y + size));
        return FACTORY.createMPolygon2d(corners);
    }

    @Test
    public void areaFarFromTheOriginKeepsItsSize()
    {
        // A 2300.3 x 1000 room (millimetres) about 5 km from the origin, where float spacing is 0.5.
        List<Vector2d> corners = Arrays.asList(FACTORY.createVector2d(5001234.6, 0),
            FACTORY.createVector2d(5003534.9, 0), FACTORY.createVector2d(5003534.9, 1000),
            FACTORY.createVector2d(5001234.6, 1000));

        // Expected 2300.3 × 1000 = 2,300,300 within 1.0, both from the bare corner list and from a
        // polygon built on the same corners.
        assertEquals(2300.3 * 1000, MArea.create(corners).getSize(), 1.0);
        assertEquals(2300.3 * 1000, MArea.create(FACTORY.createMPolygon2d(corners), 0.0).getSize(), 1.0);
    }

    @Test
    public void triangulationLeavesTheHoleOut()
    {
        // The outline is 4 × 4 = 16 and runs counter-clockwise; the hole from (1,1) to (3,3) is 2
        // × 2 = 4 and runs the other way, so the triangles must sum to 12.
        List<MVector3d> outline = Arrays.asList(MVector3d.create(0, 0, 0), MVector3d.create(4, 0, 0),
            MVector3d.create(4, 4, 0), MVector3d.create(0, 4, 0));
        List<MVector3d> hole = Arrays.asList(MVector3d.create(1, 1, 0), MVector3d.create(1, 3, 0),
            MVector3d.create(3, 3, 0), MVector3d.create(3, 1, 0));

        double area = 0;
        for (MTriangle3d triangle : Triangulation.INSTANCE.triangulate(outline, Arrays.asList(hole)))
        {
            area += triangle.getArea();
        }

        assertEquals(16 - 4, area, 1e-9);
    }

    @Test
    public void unionOfOverlappingBoxesCountsTheSharedPartOnce()
    {
        // The first pair shares x 1..2, so 8 + 8 - 4 = 12; the disjoint unit cubes keep both
        // volumes (2) and all 12 + 12 triangles.
        PolygonBrep union = SolidOperation.union(Arrays.asList(boxSolid(0, 0, 0, 2, 2, 2), boxSolid(1, 0, 0, 3, 2, 2)));
        PolygonBrep apart = SolidOperation.union(Arrays.asList(boxSolid(0, 0, 0, 1, 1, 1), boxSolid(5, 5, 5, 6, 6, 6)));

        assertEquals(3 * 2 * 2, union.getVolume(), 1e-6);
        assertEquals(2.0, apart.getVolume(), 1e-9);
        assertEquals(24, apart.getNumberOfPolygons());
    }

    @Test
    public void distancesBetweenStackedBoxes()
    {
        // The boxes overlap in x and y over 1..2, and the top of lower (z = 1) lies 2 below the
        // bottom of upper (z = 3), so the free and the above distance are both 2.
        PolygonBrepIterator lower = new PolygonBrepIterator(boxSolid(0, 0, 0, 2, 2, 1));
        PolygonBrepIterator upper = new PolygonBrepIterator(boxSolid(1, 1, 3, 3, 3, 4));
        // Each distance call writes its closest points into first and second, which is why they
        // are read right after the Above call.
        MVector3d first = MVector3d.create();
        MVector3d second = MVector3d.create();

        assertEquals(2.0, DistanceUtils.distance(lower, upper, first, second, DistanceType.Free), 1e-9);
        assertEquals(2.0, DistanceUtils.distance(lower, upper, first, second, DistanceType.Above), 1e-9);
        assertEquals(1.0, first.getZ(), 1e-9);
        assertEquals(3.0, second.getZ(), 1e-9);
        assertEquals(Double.MAX_VALUE, DistanceUtils.distance(lower, upper, first, second, DistanceType.Below), 0.0);
    }

    @Test
    public void turnedAndScaledBoxHasNewVolumeAndPolygonTree()
    {
        PolygonBrep box = boxSolid(0, 0, 0, 1, 2, 3);
        List<PolygonBrep.Polygon> found = new ArrayList<>();
        box.getPolygonBintree().searchBox(MVector3d.create(0, 0, 0), MVector3d.create(1, 2, 3), found);
        assertEquals(12, found.size());
        assertEquals(6.0, box.getVolume(), 1e-9);

        // A quarter turn about z maps (x, y) to (-y, x), so y 0..2 becomes x -2..0 and x 0..1
        // becomes y 0..1; doubling gives the extents named below and multiplies the volume 6 by 2³
        // = 8.
        MMatrix4d turnAndDouble = MMatrix4d.create();
        turnAndDouble.setRotationZ(Math.PI / 2);
        turnAndDouble.setScale(2);
        box.transform(turnAndDouble);

        // Now x -4..0, y 0..2, z 0..6: all but the two triangles at x = 0 reach below x = -1.
        assertEquals(6.0 * 8, box.getVolume(), 1e-9);
        // found is reused, so it is emptied to count only the second search's hits.
        found.clear();
        box.getPolygonBintree().searchBox(MVector3d.create(-4, 0, 0), MVector3d.create(-1, 2, 6), found);
        assertEquals(10, found.size());
    }
}
