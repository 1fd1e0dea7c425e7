/*
 * Models a mutable 3D polygon that owns copies of its vertices in their given order. translate and
 * transform change those copies in place. The bounding box is computed here, while area, centroid,
 * mean, normal, convexity, containment and intersection queries pass the vertex list, or an array
 * made from it, to Polygon3dUtils. getVertices returns a read-only view of the backing list, so
 * changes made in place show through every view already handed out.
 */
package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MPolygon3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.primitive3d.Segment3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MPolygon3dImpl
        implements MPolygon3d

{
    /**
     * Vertices are added only in the constructors, so the count stays fixed for the life of the
     * object; subclasses read and change elements through this field.
     */
    protected final List<MVector3d> vertices;

    /**
     * Creates a new polygon from the vertices of the given <code>polygon</code>.
     *
     * @param polygon The original polygon.
     */
    public MPolygon3dImpl(Polygon3d polygon)
    {
        vertices = new ArrayList<>(polygon.getVertexCount());
        // Each vertex is copied into a new mutable vector, so the new polygon shares no vertex
        // objects with the source.
        polygon.forEach(v -> vertices.add(MVector3d.create(v)));
    }

    public MPolygon3dImpl(List<? extends Vector3d> vertices)
    {
        this.vertices = new ArrayList<>(vertices.size());
        vertices.forEach(v -> this.vertices.add(MVector3d.create(v)));
    }

    public Iterator<Vector3d> iterator()
    {
        // The iterator comes from the unmodifiable view, so calling its remove throws
        // UnsupportedOperationException.
        return getVertices().iterator();
    }

    @Override
    public List<Vector3d> getVertices()
    {
        return Collections.unmodifiableList(vertices);
    }

    public void translate(Vector3d translation)
    {
        vertices.forEach(vertex -> vertex.add(translation));
    }

    public void transform(Matrix4d matrix)
    {
        // The transformed result is written back into the same vertex object.
        vertices.forEach(vertex -> vertex.set(matrix.getTransformed(vertex)));
    }

    public AABB3d getBoundingBox()
    {
        AABB3d boundingBox;
        if (vertices.size() > 0)
        {
            boundingBox = computeBoundingBox();
        }
        else
        {
            // An empty polygon yields a zero-size box at the origin.
            boundingBox = MAABB3d.create(MVector3d.create(0.0, 0.0, 0.0), MVector3d.create(0.0, 0.0, 0.0));
        }
        return boundingBox;
    }

    private AABB3d computeBoundingBox()
    {
        // Both corners start at the first vertex, so the else-if tests below are enough: a value
        // cannot be above the maximum and below the minimum at once. For x values 3, 1 and 5: min
        // and max start at 3, then 1 lowers min, then 5 raises max. A NaN coordinate compares
        // false both ways and is skipped, unless it comes from the first vertex.
        Vector3d vertex = vertices.get(0);
        double x = vertex.getX();
        double y = vertex.getY();
        double z = vertex.getZ();
        MVector3d minPoint = MVector3d.create(x, y, z);
        MVector3d maxPoint = MVector3d.create(x, y, z);

        if (vertices.size() > 1)
        {
            for (int i = 1; i < vertices.size(); i++)
            {
                vertex = vertices.get(i);
                x = vertex.getX();
                y = vertex.getY();
                z = vertex.getZ();

                if (x > maxPoint.getX())
                {
                    maxPoint.setX(x);
                }
                else if (x < minPoint.getX())
                {
                    minPoint.setX(x);
                }
                if (y > maxPoint.getY())
                {
                    maxPoint.setY(y);
                }
                else if (y < minPoint.getY())
                {
                    minPoint.setY(y);
                }
                if (z > maxPoint.getZ())
                {
                    maxPoint.setZ(z);
                }
                else if (z < minPoint.getZ())
                {
                    minPoint.setZ(z);
                }
            }
        }
        return MAABB3d.create(minPoint, maxPoint);
    }

    @Override
    public String toString()
    {
        return vertices.toString();
    }

    @Override
    public boolean contains(Polygon3d polygon)
    {
        // The other polygon's vertices go first and this polygon's second.
        return Polygon3dUtils.containsPolygon(polygon.getVertices(), getVertices());
    }

    public boolean contains(Vector3d point)
    {
        return Polygon3dUtils.containsPoint(point, getVertices());
    }

    public boolean edgesIntersect(Polygon3d other)
    {
        return Polygon3dUtils.edgesIntersect(this.getVertices(), other.getVertices());
    }

    public double getArea()
    {
        // The array is sized to the vertex count, so toArray fills it without making a new one.
        return Polygon3dUtils.computeArea(getVertices().toArray(new Vector3d[getVertexCount()]));
    }

    public MVector3d getCentroid()
    {
        MVector3d centroid = MVector3d.create();
        Polygon3dUtils.computeCentroid(getVertices().toArray(new Vector3d[getVertexCount()]), centroid);
        return centroid;
    }

    public MVector3d getIntersectionPoint(Segment3d segment)
    {
        return Polygon3dUtils.getIntersectionPoint(segment.getStartPoint(), segment.getEndPoint(), getVertices().toArray(new Vector3d[getVertexCount()]));
    }

    public MVector3d getMean()
    {
        MVector3d mean = MVector3d.create();
        Polygon3dUtils.computeMean(getVertices().toArray(new Vector3d[getVertexCount()]), mean);
        return mean;
    }

    @Override
    public MVector3d getNormal()
    {
        MVector3d normalVector = MVector3d.create();
        // Returns null when computeNormal reports that no normal was found; callers must check for
        // it.
        return Polygon3dUtils.computeNormal(getVertices(), true, normalVector) ? normalVector : null;
    }

    @Override
    public boolean isConvex()
    {
        return Polygon3dUtils.isConvex(this.getVertices());
    }
}
