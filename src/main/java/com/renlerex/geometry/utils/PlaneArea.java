package com.renlerex.geometry.utils;

import com.renlerex.geometry.brep.PolygonBrep;
import com.renlerex.geometry.brep.PolygonBrepIterator;
import com.renlerex.geometry.brep.TriangleIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import javax.vecmath.Point4i;

/**
 * This class is used to indicate a planar area, which has a plane and a nonzero area. Typically,
 * an instance of this class represents planar area of a planar polygon.
 */
@ExtensionInterface
public class PlaneArea implements Comparable<PlaneArea>
{
    //------------------------------------------------------------------------------------------
    // Constants.
    //------------------------------------------------------------------------------------------

    // Default tolerance used for creating the plane equation.
    public static final double PLANE_TOLERANCE = 1e-9;

    /**
     * Both constructors overwrite these initial values.
     */
    double scale = 1e9;
    double planeTolerance = 1.0 / scale;

    private final Vector3d point;

    private final Vector3d normal;

    private final double[] planeEquation;

    private int hash;

    private double area = 0.0;

    /**
     * A single static instance that every constructor call reuses to compute the hash.
     */
    private static final Point4i scratchPoint = new Point4i();

    private static final Vector3d origin = MVector3d.create(0.0, 0.0, 0.0);
    //------------------------------------------------------------------------------------------
    // Constructors.
    //------------------------------------------------------------------------------------------

    public PlaneArea(Vector3d p, Vector3d n)
    {
        // The same computation as the three-argument constructor, using PLANE_TOLERANCE.
        planeTolerance = PLANE_TOLERANCE;
        scale = 1.0 / planeTolerance;

        point = p;
        normal = n;

        // d is the plane offset n·p.
        double d = p.getX() * n.getX() + p.getY() * n.getY() + p.getZ() * n.getZ();
        // Planes through the origin within the tolerance keep d = 0 and are not normalized below.
        if (Math.abs(d) < planeTolerance)
        {
            d = 0.0;
        }

        planeEquation = new double[]{n.getX(), n.getY(), n.getZ(), -d};

        // Dividing by d scales the equation so the last coefficient is -1, which makes n and -n
        // give the same result. Example: p = (0,0,2) with n = (0,0,1) or n = (0,0,-1) both give
        // (0, 0, 0.5, -1).
        if (d != 0.0)
        {
            for (int i = 0; i < 4; i++)
            {
                planeEquation[i] *= 1.0 / d;
            }
        }

        // The coefficients are scaled and truncated to int. The offset term gets an extra factor
        // of 1000.
        scratchPoint.set(
            (int) (planeEquation[0] * scale),
            (int) (planeEquation[1] * scale),
            (int) (planeEquation[2] * scale),
            (int) (planeEquation[3] * scale * 1000));

        hash = scratchPoint.hashCode();
    }

    /**
     * Constructs a plane area from given point and normal.
     * @param p                 Point Vector3d.
     * @param n                 Normal Vector3d.
     * @param planeTolerance    Tolerance used for plane equation.
     */
    public PlaneArea(Vector3d p, Vector3d n, double planeTolerance)
    {
        this.planeTolerance = planeTolerance;
        scale = 1.0 / planeTolerance;

        point = p;
        normal = n;

        double d = p.getX() * n.getX() + p.getY() * n.getY() + p.getZ() * n.getZ();
        if (Math.abs(d) < this.planeTolerance)
        {
            d = 0.0;
        }

        planeEquation = new double[]{n.getX(), n.getY(), n.getZ(), -d};

        if (d != 0.0)
        {
            for (int i = 0; i < 4; i++)
            {
                planeEquation[i] *= 1.0 / d;
            }
        }

        scratchPoint.set(
            (int) (planeEquation[0] * scale),
            (int) (planeEquation[1] * scale),
            (int) (planeEquation[2] * scale),
            (int) (planeEquation[3] * scale * 1000));

        hash = scratchPoint.hashCode();
    }

    //------------------------------------------------------------------------------------------
    // Getters & setters.
    //------------------------------------------------------------------------------------------

    /**
     * Return area.
     *
     */
    public double getArea()
    {
        return area;
    }

    /**
     * Set area.
     * @param area Area.
     */
    public void setArea(double area)
    {
        this.area = area;
    }

    /**
     * Returns normal.
     *
     */
    public Vector3d getNormal()
    {
        return normal;
    }

    /**
     * Returns point.
     *
     */
    public Vector3d getPoint()
    {
        return point;
    }

    //------------------------------------------------------------------------------------------
    // Public methods.
    //------------------------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        return hash;
    }

    /**
     * Returns plane tolerance.
     */
    public double getPlaneTolerance()
    {
        return planeTolerance;
    }

    /**
     * Equality compares only the plane coefficients, within this instance's tolerance. Point,
     * normal and area are ignored, so triangles on the same plane collapse to one map key.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        PlaneArea other = (PlaneArea) obj;

        if (planeEquation == null)
        {
            if (other.planeEquation != null)
            {
                return false;
            }
        }
        else if (!coefficientsEqual(planeEquation, other.planeEquation, planeTolerance))
        {
            return false;
        }

        return true;
    }

    /**
     * Compares the given plane area with this area by area, larger areas first.
     * @param   pa PlaneArea to compare with.
     * @return     0 if equal area, -1 if this has larger area, 1 if other has larger area.
     */
    @Override
    public int compareTo(PlaneArea pa)
    {
        // Sorts in descending order of area. A null argument compares as equal.
        if (pa != null)
        {
            if (area > pa.area)
            {
                return -1;
            }
            else if (area < pa.area)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Compares the coefficients element by element. Equal means no difference is greater than the
     * tolerance.
     */
    private static boolean coefficientsEqual(double[] a, double[] b, double planeTolerance)
    {
        if (a.length == b.length)
        {
            for (int i = 0; i < a.length; i++)
            {
                if (Math.abs(a[i] - b[i]) > planeTolerance)
                {
                    return false; //Not equal.
                }
            }
            return true; // equal
        }

        return false; // length not equal
    }

    /**
     * Calculates all the different plane areas for given Brep.
     *
        @param   brep   Brep to be handled.
     * @return  Plane areas for this Brep, largest first.
     */
    public static PlaneArea[] getPlaneAreas(PolygonBrep brep)
    {
        return getPlaneAreas(brep, origin, true);
    }

    /**
     * Calculates all the different plane areas for given Brep.
     *
        @param   brep   Brep to be handled.
     * @return  Plane areas for this Brep, largest first.
     */
    public static PlaneArea[] getPlaneAreas(PolygonBrep brep, Vector3d offset, boolean upOnly)
    {
        return getPlaneAreas(new PolygonBrepIterator(brep), offset, upOnly);
    }

    /**
     * Calculates all the different plane areas for given Brep.
     *
     * @param   trirator  Iterator to handle the faces.
     * @return  Plane areas for this Brep, largest first.
     */
    public static PlaneArea[] getPlaneAreas(TriangleIterator trirator, Vector3d offset,
                                            boolean upOnly)
    {
        return getPlaneAreas(trirator, offset, upOnly, null);
    }

    /**
     * Calculates all the different plane areas for given Brep with specific plane tolerance.
     *
     * @param   trirator    Iterator to handle the faces.
     * @param   offset      Offset to subtract from coordinates.
     * @param   upOnly      Should these be upwards facing only.
     * @param   planeTolereance     Plane tolerance for locating near planer faces to same plane
     *                              area.
     * @return  Plane areas for this Brep, largest first.
     */
    public static PlaneArea[] getPlaneAreas(TriangleIterator trirator, Vector3d offset,
                                            boolean upOnly, Double planeTolereance)
    {
        // Returns an empty array when trirator.size() is below 4.
        if (trirator.size() < 4)
        {
            return new PlaneArea[0];
        }

        // Scratch vectors reused on every iteration; PlaneArea gets fresh copies because a and nn
        // change.
        MVector3d ab = MVector3d.create();
        MVector3d ac = MVector3d.create();
        MVector3d nn = MVector3d.create();

        MVector3d a = MVector3d.create();
        MVector3d b = MVector3d.create();
        MVector3d c = MVector3d.create();

        HashMap<PlaneArea, PlaneArea> collector = new HashMap<PlaneArea, PlaneArea>(31);

        trirator.reset();
        while (trirator.hasNext())
        {
            trirator.next(a, b, c);

            ab.set(b);
            ab.subtract(a);

            ac.set(c);
            ac.subtract(a);

            nn.set(ab);
            nn.cross(ac);

            // |ab × ac|² equals (2 × area)², so triangles with an area of 5e-9 or less are
            // skipped. The negated test also skips NaN.
            double asAre2 = nn.getLengthSquared();
            if (!(asAre2 > 1e-16)) // Skip degenerate triangles.
            {
                continue;
            }

            nn.normalize();

            // Flipping the normal to z ≥ 0 lets opposite-facing triangles on the same plane merge.
            if (nn.getZ() < 0.0)
            {
                nn.negate();
            }

            if (upOnly)
            {
                // Drops vertical and near-vertical faces, whose normal z is 1e-6 or less.
                if (!(nn.getZ() > 1e-6))
                {
                    continue;
                }
            }

            // Shifting by offset changes d, and with it the plane equation used as the key.
            a.subtract(offset);
            PlaneArea pla = planeTolereance != null ?
                new PlaneArea(MVector3d.create(a), MVector3d.create(nn), planeTolereance) :
                new PlaneArea(MVector3d.create(a), MVector3d.create(nn));
            // The first PlaneArea found for a plane stays as the key and keeps that triangle's
            // point.
            PlaneArea pl = null;
            for (PlaneArea existing : collector.values())
            {
                if (existing.equals(pla))
                {
                    pl = existing;
                    break;
                }
            }
            if (pl != null)
            {
                pla = pl;
            }
            else
            {
                collector.put(pla, pla);
            }

            // Triangle area is |cross| / 2. A right triangle with legs 3 and 4 has a cross length
            // of 12 and adds 6.
            pla.area += Math.sqrt(asAre2) * 0.5;
        }

        Collection<PlaneArea> pas = collector.values();
        PlaneArea[] result = pas.toArray(new PlaneArea[pas.size()]);
        // Uses compareTo, so the largest areas come first.
        Arrays.sort(result);
        return result;
    }
}
