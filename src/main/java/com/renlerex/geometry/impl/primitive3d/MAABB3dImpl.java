/*
 * Models a mutable axis-aligned 3D box as two owned corner vectors, lower and upper. Containment,
 * intersection, distance, extension and corner generation go to AABB3dUtils with those two
 * vectors, while sizes, volume, resize, translate and the degenerate check read or write the
 * coordinates directly. The getters return the backing vectors themselves. set accepts any pair of
 * corners and does not reorder them; isDegenerate reports a box whose lower bound exceeds its
 * upper bound on some axis.
 */
package com.renlerex.geometry.impl.primitive3d;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.MSegment3d;
import com.renlerex.geometry.primitive3d.Segment3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

@ExtensionInterface
public final class MAABB3dImpl
        implements AABB3d, MAABB3d
{
    /**
     * Both bounds are created at declaration so they already exist when a constructor writes into
     * them.
     */
    private final MVector3d upperBound = MVector3d.create();
    private final MVector3d lowerBound = MVector3d.create();

    public MAABB3dImpl(Vector3d lowerBound, Vector3d upperBound)
    {
        set(lowerBound, upperBound);
    }

    public MAABB3dImpl(Collection<Vector3d> vertices)
    {
        // The point collection decides both bounds; the box is not built from any given corner.
        AABB3dUtils.setBoundsFromPoints(vertices, this.lowerBound, this.upperBound);
    }

    @Override
    public void extend(Vector3d pointToIncludeBetweenBounds)
    {
        AABB3dUtils.extendBounds(lowerBound, upperBound, pointToIncludeBetweenBounds);
    }

    /**
     * Extends this bounding box such that it contains all the given vertices and the previous
     * representation of it.
     *
     * @param vertices The vertices that should be inside this bounding box.
     */
    public void extend(Collection<Vector3d> vertices)
    {
        // Each vertex widens the box in turn; an empty collection leaves it unchanged.
        for (Vector3d vertex : vertices)
        {
            AABB3dUtils.extendBounds(lowerBound, upperBound, vertex);
        }
    }

    @Override
    public boolean contains(Vector3d point)
    {
        return AABB3dUtils.containsPoint(point, getLowerBound(), upperBound, 0.0);
    }

    @Override
    public boolean contains(AABB3d other)
    {
        // Because the box is axis-aligned, having both corners of the other box inside means every
        // point of it is inside.
        return contains(other.getLowerBound()) && contains(other.getUpperBound());
    }

    public MVector3d getCentroid()
    {
        // A copy of the lower bound is interpolated with factor 0.5 toward the upper bound, so
        // neither bound is changed.
        MVector3d centroid = MVector3d.create(getLowerBound());
        centroid.interpolate(getUpperBound(), 0.5);
        return centroid;
    }

    public Collection<Segment3d> getEdges()
    {
        Collection<Segment3d> edges = new ArrayList<>();
        MVector3d[] corners = AABB3dUtils.getCorners(getLowerBound(), getUpperBound());

        // Corner index bits 0, 1 and 2 select the upper x, y and z. Each of the 12 edges joins a
        // corner to the one that differs in a single bit.
        for (int i = 0; i < corners.length; i++)
        {
            // The bit takes the values 1, 2 and 4, which needs exactly 8 corners. Each edge is
            // added once, from the end whose bit is clear: 8 corners with 3 bits each, halved,
            // gives 12. For i = 5 (binary 101) only bit 2 is clear, so only the edge to corner 7
            // is added.
            for (int bit = 1; bit < corners.length; bit <<= 1)
            {
                if ((i & bit) == 0)
                {
                    edges.add(MSegment3d.create(corners[i], corners[i | bit]));
                }
            }
        }

        return edges;
    }

    @Override
    public Vector3d getLowerBound()
    {
        return lowerBound;
    }

    public double getDistance(AABB3d other)
    {
        // Takes the square root of the squared distance that AABB3dUtils computes.
        return Math.sqrt(getDistanceSquared(other));
    }

    @Override
    public double getDistanceSquared(AABB3d other)
    {
        return AABB3dUtils.distanceSquared(getLowerBound(), getUpperBound(), other.getLowerBound(), other.getUpperBound());
    }

    @Override
    public double getSizeX()
    {
        // The result is negative when the lower bound is above the upper bound on this axis.
        return upperBound.getX() - lowerBound.getX();
    }

    @Override
    public double getSizeY()
    {
        return upperBound.getY() - lowerBound.getY();
    }

    @Override
    public double getSizeZ()
    {
        return upperBound.getZ() - lowerBound.getZ();
    }

    @Override
    public Vector3d getUpperBound()
    {
        return upperBound;
    }

    public double getVolume()
    {
        // The sign follows the sizes: inverted bounds on one axis give a negative volume, on two
        // axes a positive one.
        return getSizeX() * getSizeY() * getSizeZ();
    }

    @Override
    public boolean intersects(AABB3d other)
    {
        return AABB3dUtils.intersects(getLowerBound(), upperBound, other.getLowerBound(), other.getUpperBound());
    }

    @Override
    public void resize(double amount)
    {
        // Each side moves outward by amount, so every size grows by twice the amount; a size of 2
        // with amount 1 becomes 4. A negative amount shrinks the box.
        lowerBound.setX(getLowerBound().getX() - amount);
        lowerBound.setY(getLowerBound().getY() - amount);
        lowerBound.setZ(getLowerBound().getZ() - amount);
        upperBound.setX(upperBound.getX() + amount);
        upperBound.setY(upperBound.getY() + amount);
        upperBound.setZ(upperBound.getZ() + amount);
    }

    @Override
    public final void set(Vector3d lowerBound, Vector3d upperBound)
    {
        this.lowerBound.set(lowerBound);
        this.upperBound.set(upperBound);
    }

    public void setUpperBound(Vector3d vertex)
    {
        this.upperBound.set(vertex);
    }

    public final void setLowerBound(Vector3d vertex)
    {
        this.lowerBound.set(vertex);
    }

    public void translate(Vector3d translation)
    {
        // Both bounds move by the same vector, so the sizes stay the same.
        lowerBound.add(translation);
        upperBound.add(translation);
    }

    public boolean isDegenerate()
    {
        // A box that is flat on one or two axes, such as lower (0,0,0) and upper (1,1,0), is not
        // reported as degenerate; only equal bounds or inverted bounds are.
        boolean isDegenerate = false;

        // Bounds are equal.
        if (lowerBound.equals(upperBound))
        {
            isDegenerate = true;
        }
        // Lower bound above upper bound on X.
        else if (lowerBound.getX() > upperBound.getX())
        {
            isDegenerate = true;
        }
        // Lower bound above upper bound on Y.
        else if (lowerBound.getY() > upperBound.getY())
        {
            isDegenerate = true;
        }
        // Lower bound above upper bound on Z.
        else if (lowerBound.getZ() > upperBound.getZ())
        {
            isDegenerate = true;
        }

        return isDegenerate;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Combines the same two bounds that equals compares, so equal boxes hash alike.
        result = prime * result + ((lowerBound == null) ? 0 : lowerBound.hashCode());
        result = prime * result + ((upperBound == null) ? 0 : upperBound.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // instanceof also rejects null.
        if (!(obj instanceof MAABB3dImpl))
        {
            return false;
        }
        MAABB3dImpl other = (MAABB3dImpl)obj;
        if (lowerBound == null)
        {
            if (other.lowerBound != null)
            {
                return false;
            }
        }
        else if (!lowerBound.equals(other.lowerBound))
        {
            return false;
        }
        if (upperBound == null)
        {
            if (other.upperBound != null)
            {
                return false;
            }
        }
        else if (!upperBound.equals(other.upperBound))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return lowerBound + " - " + upperBound;
    }
}
