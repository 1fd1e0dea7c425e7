/*
 * Walks a PolygonBrep's polygons as triangles using the brep's own cursor. Each next reads the
 * polygon at that cursor, then advances it along with a local count that hasNext compares with the
 * polygon count. reset, which the constructor also runs, sets both back to zero. Because the
 * cursor lives in the brep, all iterators over one brep move the same position. A null brep
 * behaves as an empty sequence.
 */
package com.renlerex.geometry.impl.brep;

import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class PolygonBrepIterator extends TriangleIterator
{
    private final PolygonBrep brep;
    private int index = 0;

    public PolygonBrepIterator (PolygonBrep aBrep)
    {
        brep = aBrep;
        reset ();
    }

    @Override
    public boolean hasNext ()
    {
        if (brep != null)
        {
            return index < brep.getNumberOfPolygons ();
        }
        else
        {
            return false;
        }
    }

    @Override
    public void next (MVector3d aPoint0, MVector3d aPoint1, MVector3d aPoint2)
    {
        if (brep != null)
        {
            // Only the first three points are read, so a larger polygon yields its first triangle.
            Vector3d [] polygon = brep.getPolygon ();
            aPoint0.set (polygon [ 0]);
            aPoint1.set (polygon [ 1]);
            aPoint2.set (polygon [ 2]);
            index++;
            brep.advance ();
        }
    }

    @Override
    public double next (MVector3d aNormal)
    {
        if (brep != null)
        {
            Vector3d [] tribleArray = brep.getPolygon ();
            Vector3d v0 = tribleArray [ 0];
            Vector3d v1 = tribleArray [ 1];
            Vector3d v2 = tribleArray [ 2];
            // Copies the polygon's stored normal, which is computed from its first three points
            // and cached if it was absent; the area comes from the same three points.
            aNormal.set (brep.getNormal ());
            index++;
            brep.advance ();
            MTriangle3d tri = MTriangle3d.create (v0, v1, v2);
            return tri.getArea ();
        }
        return 0;
    }

    @Override
    public final void reset ()
    {
        index = 0;
        if (brep != null)
        {
            brep.resetIter ();
        }
    }

    @Override
    public int size ()
    {
        if (brep != null)
        {
            return brep.getNumberOfPolygons ();
        }
        else
        {
            return 0;
        }
    }
}
