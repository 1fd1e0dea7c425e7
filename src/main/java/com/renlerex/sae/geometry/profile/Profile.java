package com.renlerex.sae.geometry.profile;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.ProfileType;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.media.j3d.Transform3D;

/**
 * A base class for various cross-section profiles. The curve description of the profile can be
 * retrieved from methods getOuterCurve and getInnerCurves. All other data is provided by specific
 * subclasses.
 * 
 * <p>Curves describing the profile are defined in a local coordinate system. The optional
 * transformation matrix places the profile in model space; a matrix equal to the identity
 * is stored as null.
 * 
 * <p>Profiles are created through {@link ProfileFactory}.
 * 
 * <p>Two profiles are equal if they have the same name and their transformations coincide
 * within a tolerance.
 */
@ExtensionInterface
public abstract class Profile implements Serializable
{
    /**
     * Fixed so that serialized profiles stay readable. Changing it makes streams written with the
     * old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 87324294841816760L;

    /**
     * Loaded on the first getResources call and then kept for the life of the class. The default
     * locale at that first call therefore decides the bundle from then on.
     */
    private static ResourceBundle resourceBundle = null;

    private final String name;
    protected final TransformationMatrix transform;

    /**
     * Reference matrix for the identity test in the constructor. It is shared by all instances and
     * must not be modified.
     */
    private static final TransformationMatrix identityMatrix = new TransformationMatrix();

    public static ResourceBundle getResources()
    {
        if (resourceBundle == null)
        {
            resourceBundle =
                ResourceBundle.getBundle(
                    "com.renlerex.sae.geometry.profile.res.Profile",
                    Locale.getDefault());
        }
        return resourceBundle;
    }

    /**
     * Constructs a Profile.
     *
     * @param nameToSet The name of the instance.
     * @param transform Placement of the profile instance inside a main geometry.
     */
    protected Profile(String nameToSet, TransformationMatrix transform)
    {
        // A transform within the same 0.001 and 0.1 tolerances that equals uses is stored as null.
        // A near-identity placement then compares and hashes like no placement at all, so keep
        // both tolerance pairs in step.
        if (transform != null &&
            identityMatrix.epsilonEquals(transform, 0.001, 0.1))
        {
            this.transform = null;
        }
        else
        {
            this.transform = transform;
        }
        // A null name becomes the empty string, so getName never returns null.
        if (nameToSet == null)
        {
            nameToSet = "";
        }
        name = nameToSet;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the outside curve of the profile.
     *
     * @return the outside points of the profile.
     */
    public abstract Point[] getOuterCurve();

    /**
     * Returns profiles inner curves/holes.
     *
     * @return the inner curves of the profile, or null if there are none.
     */
    public abstract Point[][] getInnerCurves();

    /**
     * Returns the outside curve of the profile with the given transformation matrix applied to the
     * profile.
     *
     * @return the outside points of the profile.
     */
    public final Point[] getOuterCurve(TransformationMatrix transformToApply)
    {
        // Each point is copied before it is transformed, so the stored curve of the subclass is
        // never changed. With a null transform the result is a plain copy. A null or empty curve
        // is returned as is, not copied.
        Point[] curve = getOuterCurve();
        if (curve != null && curve.length > 0)
        {
            Point[] outerCurve = new Point[curve.length];
            for (int i = 0; i < outerCurve.length; i++)
            {
                outerCurve[i] = new Point(curve[i]);
                if (transformToApply != null)
                {
                    transformToApply.transform(outerCurve[i]);
                }
            }
            curve = outerCurve;
        }
        return curve;
    }

    /**
     * Returns profiles inner curves/holes with the given transformation matrix applied to the
     * profile.
     *
     * @return the inner curves of the profile, or null if there are none.
     */
    public final Point[][] getInnerCurves(TransformationMatrix transformToApply)
    {
        // Points are copied as for the outer curve. Each inner curve must be non-null here,
        // because its length is read directly.
        Point[][] curves = getInnerCurves();

        if (curves != null && curves.length > 0)
        {
            Point[][] innerCurves = new Point[curves.length][];
            for (int i = 0; i < innerCurves.length; i++)
            {
                innerCurves[i] = new Point[curves[i].length];
                for (int j = 0; j < innerCurves[i].length; j++)
                {
                    Point p = new Point(curves[i][j]);
                    innerCurves[i][j] = p;

                    if (transformToApply != null)
                    {
                        transformToApply.transform(p);
                    }
                }
            }
            curves = innerCurves;
        }

        return curves;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Transforms are compared within a tolerance, so only their presence is hashed. A
        // null transform contributes 0.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result =
            prime
                * result
                + ((transform == null) ? 0 : 1);
        return result;
    }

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
        // The classes must match exactly, so two different subclasses are never equal, even with
        // the same name and transform.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Profile other = (Profile)obj;
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        // Transforms match within tolerance. A null on only one side never matches, since
        // identity-like transforms were already turned into null at construction.
        if (transform != null)
        {
            if (other.transform == null ||
                !transform.epsilonEquals(other.transform, 0.001, 0.1))
            {
                return false;
            }
        }
        else if (other.transform != null)
        {
            return false;
        }
        return true;
    }

    /**
     * The area of the profile.
     *
     * @return the area of the profile, converted from mm^2 to internal area units.
     */
    public double getArea()
    {
        // Works on the local, untransformed curves. An outer curve with fewer than three points
        // gives 0. Each hole with three or more points is subtracted; e.g. a 100 x 50 outline with
        // a 20 x 10 hole gives 5000 - 200 = 4800 mm² before conversion.
        double area = 0.0;
        Point[] outerCurve = getOuterCurve();
        if (outerCurve != null && outerCurve.length > 2)
        {
            area = GeomUtils2D.polygonArea(outerCurve);

            Point[][] innerCurves = getInnerCurves();

            if (innerCurves != null)
            {
                for (int i = 0; i < innerCurves.length; i++)
                {
                    final Point[] innerCurve = innerCurves[i];
                    if (innerCurve != null && innerCurve.length > 2)
                    {
                        area -= GeomUtils2D.polygonArea(innerCurve);
                    }
                }
            }

            /*
             * If the area turned out to be negative, return zero area. The area will be negative if
             * the inner curves are invalid, for example self-intersecting or conflicting with the
             * contours.
             */
            if (area < 0.0)
            {
                area = 0.0;
            }

            // Reached only with a valid outer curve. The early 0 is returned without conversion.
            area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);
        }
        return area;
    }

    /**
     * The area of the profile computed from the curves as 3D polygons.
     *
     * @return the area of the profile, converted from mm^2 to internal area units.
     */
    public double getArea3D()
    {
        // Same rules as getArea: fewer than three outer points gives 0, short holes are skipped,
        // and a negative result is clamped. Areas are measured as 3D polygons rather than through
        // the 2D routine.
        double area = 0.0;
        Point[] outerCurve = getOuterCurve();
        if (outerCurve != null && outerCurve.length > 2)
        {
            area = GeomUtils.polygonArea3D(outerCurve);

            Point[][] innerCurves = getInnerCurves();

            if (innerCurves != null)
            {
                for (int i = 0; i < innerCurves.length; i++)
                {
                    final Point[] innerCurve = innerCurves[i];
                    if (innerCurve != null && innerCurve.length > 2)
                    {
                        area -= GeomUtils.polygonArea3D(innerCurve);
                    }
                }
            }

            /*
             * If the area turned out to be negative, return zero area. The area will be negative if
             * the inner curves are invalid, for example self-intersecting or conflicting with the
             * contours.
             */
            if (area < 0.0)
            {
                area = 0.0;
            }

            area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);
        }
        return area;
    }

    /**
     * Returns the classification of the profile as defined by enum ProfileType.
     *
     * @return the profile type.
     */
    public abstract ProfileType getProfileType();

    /**
     * Returns a new point array which contains the transformation applied to every point in the set
     * of input points.
     * 
     * @param pointsToTransform Points to be transform.
     * @param transformToApply Transformation to apply to the points.
     * @return An transformed point array.
     */
    protected Point[] getTransformedCopy(Point[] pointsToTransform,
        Transform3D transformToApply)
    {
        // Every point is copied first, so the input array and its points are left unchanged. A
        // null transform yields a plain copy, and a null array throws NullPointerException.
        Point[] transformedCopy = new Point[pointsToTransform.length];

        for (int i = 0; i < pointsToTransform.length; i++)
        {
            Point point = new Point(pointsToTransform[i]);
            if (transformToApply != null)
            {
                transformToApply.transform(point);
            }
                
            transformedCopy[i] = point;
        }
        return transformedCopy;
    }

    /**
     * Returns the profile's width. The width is the larger of the side lengths of the minimal
     * area rectangle surrounding the outer curve of the profile.
     *
     * @return the profile width.
     */
    public double getWidth()
    {
        // Needs at least two outer points. Corners 0-1 and 1-2 are two adjacent sides of the box,
        // and the longer one is the width. E.g. sides of 100 and 40 give a width of 100 and a
        // height of 40. Unlike the area, no unit conversion is applied.
        Point[] outerCurve = getOuterCurve();
        if (outerCurve != null && outerCurve.length > 1)
        {
            Point[] boundingBox = GeomUtils.minimumAreaBoundingBox2d(outerCurve);
            double dist1 = GeomUtils2D.length(boundingBox[0], boundingBox[1]);
            double dist2 = GeomUtils2D.length(boundingBox[1], boundingBox[2]);
            return dist1 > dist2 ? dist1 : dist2;
        }
        return 0;
    }

    /**
     * Returns the profile's height. The height is the smaller of the side lengths of the minimal
     * area rectangle surrounding the outer curve of the profile.
     *
     * @return the profile height.
     */
    public double getHeight()
    {
        // Uses the same box as getWidth but returns the shorter side. Each of the two methods
        // computes the box anew.
        Point[] outerCurve = getOuterCurve();
        if (outerCurve != null && outerCurve.length > 1)
        {
            Point[] boundingBox = GeomUtils.minimumAreaBoundingBox2d(outerCurve);
            double dist1 = GeomUtils2D.length(boundingBox[0], boundingBox[1]);
            double dist2 = GeomUtils2D.length(boundingBox[1], boundingBox[2]);
            return dist1 < dist2 ? dist1 : dist2;
        }
        return 0;
    }

}
