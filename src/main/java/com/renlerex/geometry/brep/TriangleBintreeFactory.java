/*
 * Builds a spatial search tree over every triangle that a TriangleIterator yields. Each triangle
 * becomes a BoundedTriangle before the whole list goes to Bintree.createBintree.
 */
package com.renlerex.geometry.brep;

import com.renlerex.geometry.primitive3d.BoundedTriangle;
import com.renlerex.geometry.search.Bintree;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.ArrayList;

public class TriangleBintreeFactory
{
    /**
     * The iterator fills three vectors that are reused on every call. It is reset before reading
     * and again after, so the caller gets it back at the start.
     */
    public static Bintree<BoundedTriangle> calculateTriangleBintree(TriangleIterator iter)
    {
        ArrayList<BoundedTriangle> triangles = new ArrayList<>(iter.size());
        Vec3 vertex0 = new Vec3();
        Vec3 vertex1 = new Vec3();
        Vec3 vertex2 = new Vec3();

        iter.reset();
        while (iter.hasNext()) {
            iter.next(vertex0, vertex1, vertex2);
            triangles.add(new BoundedTriangle(vertex0, vertex1, vertex2));
        }
        iter.reset();

        return Bintree.createBintree(triangles);
    }
}
