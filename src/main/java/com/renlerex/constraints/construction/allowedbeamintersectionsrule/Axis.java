package com.renlerex.constraints.construction.allowedbeamintersectionsrule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;

import java.util.List;

import javax.vecmath.Vector3d;

/**
 * The frame of a beam: X runs along the beam (rising with an inclined beam), Y across it
 * horizontally and Z upwards, perpendicular to both. The frame's origin is the corner of the
 * beam's bounding box in that frame at its start, bottom and -Y side, so the beam spans
 * [0, length] on X, [0, thickness] on Y and [0, height] on Z. Lengths are in millimetres.
 */
final class Axis
{
    private final SEntity entity;
    private final Vector3d x;
    private final Vector3d y;
    private final Vector3d z;
    private final Point origin;
    private final double length;
    private final double thickness;
    private final double height;

    private Axis(SEntity entity, Vector3d x, Vector3d y, Vector3d z, Point origin, double length,
        double thickness, double height)
    {
        this.entity = entity;
        this.x = x;
        this.y = y;
        this.z = z;
        this.origin = origin;
        this.length = length;
        this.thickness = thickness;
        this.height = height;
    }

    /**
     * @return the frame of the beam's geometry, or null when the beam has no geometry or no
     *         length
     */
    static Axis createAxis(SEntity beam)
    {
        List<Point> points = Java3dPlugin.getInstance().getSceneModel().getPoints(beam, null);
        if (points == null || points.size() < 2)
        {
            return null;
        }
        Point[] box = RotatingCalipers.minimumAreaBoundingBox2D(points);
        Point[] longSide = box == null ? null : RotatingCalipers.getLongerBoundingBoxSegment(box);
        if (longSide == null)
        {
            return null;
        }
        Vector3d direction = new Vector3d(longSide[1].x - longSide[0].x, longSide[1].y - longSide[0].y, 0.0);
        if (direction.length() == 0.0)
        {
            return null;
        }
        direction.normalize();

        // The rise along the beam is the mean height at its end less the mean height at its
        // start, each taken over the points within 1% of the length from that end.
        double sMin = Double.POSITIVE_INFINITY;
        double sMax = Double.NEGATIVE_INFINITY;
        for (Point p : points)
        {
            double s = p.x * direction.x + p.y * direction.y;
            sMin = Math.min(sMin, s);
            sMax = Math.max(sMax, s);
        }
        double run = sMax - sMin;
        double tolerance = 0.01 * run;
        double zStart = 0.0;
        double zEnd = 0.0;
        int nStart = 0;
        int nEnd = 0;
        for (Point p : points)
        {
            double s = p.x * direction.x + p.y * direction.y;
            if (s <= sMin + tolerance)
            {
                zStart += p.z;
                nStart++;
            }
            if (s >= sMax - tolerance)
            {
                zEnd += p.z;
                nEnd++;
            }
        }
        double rise = zEnd / nEnd - zStart / nStart;

        Vector3d x = new Vector3d(direction.x * run, direction.y * run, rise);
        x.normalize();
        Vector3d y = new Vector3d();
        y.cross(new Vector3d(0.0, 0.0, 1.0), x);
        y.normalize();
        Vector3d z = new Vector3d();
        z.cross(x, y);

        double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        Vector3d[] axes = { x, y, z };
        for (Point p : points)
        {
            for (int i = 0; i < 3; i++)
            {
                double d = axes[i].x * p.x + axes[i].y * p.y + axes[i].z * p.z;
                min[i] = Math.min(min[i], d);
                max[i] = Math.max(max[i], d);
            }
        }
        if (max[0] - min[0] <= 0.0)
        {
            return null;
        }
        Point origin = new Point(0.0, 0.0, 0.0);
        for (int i = 0; i < 3; i++)
        {
            origin.scaleAdd(min[i], axes[i], origin);
        }
        return new Axis(beam, x, y, z, origin, max[0] - min[0], max[1] - min[1], max[2] - min[2]);
    }

    SEntity getEntity()
    {
        return entity;
    }

    Vector3d getX()
    {
        return x;
    }

    Vector3d getY()
    {
        return y;
    }

    Vector3d getZ()
    {
        return z;
    }

    /**
     * @return the beam's horizontal extent across it, along Y
     */
    double getThickness()
    {
        return thickness;
    }

    /**
     * @return the beam's extent along Z
     */
    double getHeight()
    {
        return height;
    }

    /**
     * @return the start of the beam's centre line
     */
    Point getOrigin()
    {
        Point p = new Point(origin);
        p.scaleAdd(0.5 * thickness, y, p);
        p.scaleAdd(0.5 * height, z, p);
        return p;
    }

    /**
     * @return the end of the beam's centre line
     */
    Point getEnd()
    {
        Point p = getOrigin();
        p.scaleAdd(length, x, p);
        return p;
    }

    /**
     * @param positiveSide true for the +Y side face, false for the -Y one
     * @return a point of that side face
     */
    Vector3d getFacePoint(boolean positiveSide)
    {
        Vector3d p = new Vector3d(origin);
        if (positiveSide)
        {
            p.scaleAdd(thickness, y, p);
        }
        return p;
    }

    /**
     * @param positiveSide true for the +Y side face, false for the -Y one
     * @return the outward normal of that side face
     */
    Vector3d getFaceNormal(boolean positiveSide)
    {
        Vector3d n = new Vector3d(y);
        if (!positiveSide)
        {
            n.negate();
        }
        return n;
    }

    /**
     * @return the transformation from the beam's frame (X, Y, Z at the origin) to world
     *         coordinates
     */
    TransformationMatrix getWorldTransformation()
    {
        TransformationMatrix m = new TransformationMatrix(x, y, z);
        m.setTranslation(new Vector3d(origin));
        return m;
    }

    /**
     * @return the transformation from world coordinates to the beam's side view: x along the
     *         beam, y upwards (Z) and z across it (Y), from the origin
     */
    TransformationMatrix getLocalTransformation()
    {
        TransformationMatrix m = new TransformationMatrix(x, z, y);
        m.setTranslation(new Vector3d(origin));
        m.invert();
        return m;
    }
}
