/*
 * Yields every point of a polygon brep one at a time, using a polygon counter plus a point counter
 * within that polygon. next reads the current point and rolls over to the next polygon once the
 * current one is used up.
 */
package com.renlerex.geometry.impl.brep;

import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public final class PolygonBrepPointIterator extends PointIterator
{
    /**
     * Keeps its own position and never touches the brep cursor. Every point of every polygon is
     * visited in storage order.
     */
    private final PolygonBrep brep;
    private int polygonIndex = 0;
    private int pointIndex = 0;

    public PolygonBrepPointIterator (PolygonBrep aBrep)
    {
        brep = aBrep;
        reset ();
    }

    @Override
    public boolean hasNext ()
    {
        if (brep != null)
        {
            return polygonIndex < brep.getNumberOfPolygons ();
        }
        else
        {
            return false;
        }
    }

    @Override
    public void next (MVector3d aPoint)
    {
        // Does nothing once exhausted, leaving aPoint unchanged.
        if (hasNext ())
        {
            final MVector3d [] polygon = brep.getPolygon (polygonIndex);
            aPoint.set (polygon [ pointIndex++]);
            // For a triangle, the third call reads index 2 and bumps pointIndex to 3, which equals
            // the length, so the counters move to the first point of the next polygon.
            if (pointIndex == polygon.length)
            {
                pointIndex = 0;
                polygonIndex++;
            }
        }
    }

    @Override
    public void reset ()
    {
        polygonIndex = 0;
        pointIndex = 0;
    }

    @Override
    public int size ()
    {
        // Counts points rather than polygons, unlike the bound that hasNext checks.
        return brep != null ? brep.getNumberOfPoints () : 0;
    }
}
