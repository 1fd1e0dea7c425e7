/*
 * Axis-aligned 3D box held as six public bounds, grown by points or by other boxes, and queried
 * for overlap, center, sizes and octant. A new box starts empty, with its lower bounds at
 * Double.MAX_VALUE and its upper bounds at -Double.MAX_VALUE, so the first combine sets both
 * corners to the added value. Conversions to and from Java 3D BoundingBox and BoundingSphere pass
 * through two static scratch points that every instance shares.
 */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * A 3D box implementation.
 */
@ExtensionInterface
public final class Box {

    /**
     * Shared by set(BoundingBox) and get(BoundingSphere), and overwritten by each call, so their
     * contents only matter during that call.
     */
    private static final Point3d scratchLower = new Point3d();
    private static final Point3d scratchUpper = new Point3d();

    /**
     * The inverted start makes every size negative until something is combined; for example,
     * combine((1,2,3)) on a fresh box sets both lower and upper to (1,2,3).
     */
    public double lower_x = Double.MAX_VALUE;
    public double lower_y = Double.MAX_VALUE;
    public double lower_z = Double.MAX_VALUE;
    public double upper_x = -Double.MAX_VALUE;
    public double upper_y = -Double.MAX_VALUE;
    public double upper_z = -Double.MAX_VALUE;

    public Box() {
    }

    public Box(BoundingBox b) {
        if (b != null) {
            set(b);
        }
    }

    public Box(Box b) {
        set(b);
    }

    public Box(Tuple3d lower, Tuple3d upper) {
        set(lower, upper);
    }

    public void set(BoundingBox b) {
        b.getLower(scratchLower);
        b.getUpper(scratchUpper);
        set(scratchLower, scratchUpper);
    }

    public void set(Tuple3d lower, Tuple3d upper) {
        // If either corner is null, nothing changes, including the other corner.
        if (lower != null && upper != null) {
            lower_x = lower.x;
            lower_y = lower.y;
            lower_z = lower.z;
            upper_x = upper.x;
            upper_y = upper.y;
            upper_z = upper.z;
        }
    }

    public void set(Box b) {
        if (b != null) {
            lower_x = b.lower_x;
            lower_y = b.lower_y;
            lower_z = b.lower_z;
            upper_x = b.upper_x;
            upper_y = b.upper_y;
            upper_z = b.upper_z;
        }
    }

    /**
     * The horizontal value widens x and y, and the vertical value widens z; a negative value
     * shrinks the box and can invert it.
     */
    public void addTolerance(double horizontal, double vertical) {
        lower_x -= horizontal;
        lower_y -= horizontal;
        lower_z -= vertical;
        upper_x += horizontal;
        upper_y += horizontal;
        upper_z += vertical;
    }

    public void addTolerance(double xyz) {
        lower_x -= xyz;
        lower_y -= xyz;
        lower_z -= xyz;

        upper_x += xyz;
        upper_y += xyz;
        upper_z += xyz;
    }

    public void combine(Tuple3d p) {
        lower_x = Math.min(lower_x, p.x);
        lower_y = Math.min(lower_y, p.y);
        lower_z = Math.min(lower_z, p.z);

        upper_x = Math.max(upper_x, p.x);
        upper_y = Math.max(upper_y, p.y);
        upper_z = Math.max(upper_z, p.z);
    }

    public void combine(Box b) {
        lower_x = Math.min(lower_x, b.lower_x);
        lower_y = Math.min(lower_y, b.lower_y);
        lower_z = Math.min(lower_z, b.lower_z);

        upper_x = Math.max(upper_x, b.upper_x);
        upper_y = Math.max(upper_y, b.upper_y);
        upper_z = Math.max(upper_z, b.upper_z);
    }

    public boolean intersect(Box b) {
        // Bounds are inclusive, so boxes that only share a face still intersect.
        if (lower_x > b.upper_x || b.lower_x > upper_x) {
            return false;
        }
        if (lower_y > b.upper_y || b.lower_y > upper_y) {
            return false;
        }
        if (lower_z > b.upper_z || b.lower_z > upper_z) {
            return false;
        }
        return true;
    }

    public boolean intersect(Tuple3d p) {
        return p.x <= upper_x && p.x >= lower_x && p.y <= upper_y && p.y >= lower_y
            && p.z <= upper_z
            && p.z >= lower_z;
    }

    public void getCenter(Tuple3d d) {
        d.x = (lower_x + upper_x) * 0.5;
        d.y = (lower_y + upper_y) * 0.5;
        d.z = (lower_z + upper_z) * 0.5;
    }

    /**
     * Returns the sum of the three extents, for example 6 for a 1 by 2 by 3 box.
     */
    public double sizeLinf() {
        return upper_x - lower_x + (upper_y - lower_y) + (upper_z - lower_z);
    }

    public double getDiameter() {
        double dx = upper_x - lower_x;
        double dy = upper_y - lower_y;
        double dz = upper_z - lower_z;
        // On a fresh empty box each extent is -Double.MAX_VALUE minus Double.MAX_VALUE, which
        // overflows to negative infinity, so this returns infinity.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public void get(Tuple3d lower, Tuple3d upper) {
        if (lower != null) {
            lower.x = lower_x;
            lower.y = lower_y;
            lower.z = lower_z;
        }

        if (upper != null) {
            upper.x = upper_x;
            upper.y = upper_y;
            upper.z = upper_z;
        }
    }

    public void get(MVector3d lower, MVector3d upper) {
        if (lower != null) {
            lower.setX(lower_x);
            lower.setY(lower_y);
            lower.setZ(lower_z);
        }

        if (upper != null) {
            upper.setX(upper_x);
            upper.setY(upper_y);
            upper.setZ(upper_z);
        }
    }

    public void get(BoundingSphere s) {
        // The center is handed to setCenter before get reuses scratchLower for the lower corner,
        // and the radius is half the diagonal, the same as getDiameter() / 2.
        getCenter(scratchLower);
        s.setCenter(scratchLower);
        get(scratchLower, scratchUpper);
        s.setRadius(scratchLower.distance(scratchUpper) / 2);
    }

    public double getMinSize() {
        return Math.min(Math.min(upper_x - lower_x, upper_y - lower_y), upper_z - lower_z);
    }

    public double getMaxSize() {
        return Math.max(Math.max(upper_x - lower_x, upper_y - lower_y), upper_z - lower_z);
    }

    public double getSizeRatio() {
        double minSize = getMinSize();
        double maxSize = getMaxSize();
        // A box with no positive extent returns 0 instead of dividing by zero; a 2 by 4 by 8 box
        // gives 0.25.
        return maxSize > 0.0 ? minSize / maxSize : 0.0;
    }

    /**
     * Returns the volume of the bounding box.
     * 
     * @return The volume of the bounding box.
     */
    public double getVolume() {
        return (upper_x - lower_x) * (upper_y - lower_y) * (upper_z - lower_z);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("(").append(lower_x).append(", ").append(lower_y).append(", ")
            .append(lower_z).append("), ");
        builder.append("(").append(upper_x).append(", ").append(upper_y).append(", ")
            .append(upper_z).append("), ");

        return builder.toString();
    }

    /**
     * Adds 4, 2 and 1 when the box lies wholly above c on x, y and z, and returns -1 when the box
     * reaches c on any axis, even by touching it. For example, lower (5,-3,1), upper (6,-1,2) and
     * c at the origin give 4 + 0 + 1 = 5.
     */
    public int getOctreeIndex(Tuple3d c) {
        int n = 0;

        if (lower_x > c.x) {
            n += 4;
        } else if (!(upper_x < c.x)) {
            return -1;
        }

        if (lower_y > c.y) {
            n += 2;
        } else if (!(upper_y < c.y)) {
            return -1;
        }

        if (lower_z > c.z) {
            n += 1;
        } else if (!(upper_z < c.z)) {
            return -1;
        }

        return n;
    }

    public double distanceSquared(Box b) {
        if (intersect(b)) {
            return 0;
        }

        // Each axis gap is the distance between the nearer bounds, clamped at 0 where the ranges
        // overlap; [0,1] on every axis against x in [3,4] and y, z in [0,1] gives gaps 2, 0 and 0,
        // so the result is 4.
        double x = Math.max(0, Math.max(lower_x, b.lower_x) - Math.min(upper_x, b.upper_x));
        double y = Math.max(0, Math.max(lower_y, b.lower_y) - Math.min(upper_y, b.upper_y));
        double z = Math.max(0, Math.max(lower_z, b.lower_z) - Math.min(upper_z, b.upper_z));

        return x * x + y * y + z * z;
    }
}
