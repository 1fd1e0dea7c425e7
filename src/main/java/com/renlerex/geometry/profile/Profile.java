package com.renlerex.geometry.profile;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive3d.MPolygon3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * This class represents a profile. A profile is a "spatially-small object" that has a constant
 * cross-section. A profile has characteristics that describe its shape, e.g. area.
 */
@ExtensionInterface
public class Profile
{
    /**
     * Both curves are stored in this class's own MPolygon3d instances, so later edits to the
     * polygon passed in do not reach them.
     */
    private final MPolygon3d outerCurve;
    /**
     * Starts as an empty array rather than null, so getInnerCurves and getArea see zero holes when
     * a profile is built without inner curves.
     */
    private MPolygon3d[] innerCurves = new MPolygon3d[0];

    protected final MMatrix4d transform = MMatrix4d.create();

    public Profile()
    {
        outerCurve = MPolygon3d.create(new ArrayList<MVector3d>());
    }

    public Profile(Profile profile)
    {
        outerCurve = MPolygon3d.create(profile.outerCurve);
        innerCurves = Stream.of(profile.innerCurves).map(c -> MPolygon3d.create(c)).toArray(MPolygon3d[]::new);
        transform.set(profile.transform);
    }

    public Profile(String profileName, Matrix4d transform)
    {
        outerCurve = MPolygon3d.create(new ArrayList<MVector3d>());
        // A null transform keeps the matrix exactly as MMatrix4d.create() made it.
        if (transform != null) {
            this.transform.set(transform);
        }
    }

    public Profile(Polygon3d outerCurve)
    {
        this.outerCurve = MPolygon3d.create(outerCurve);
    }

    public Profile(Polygon3d outerCurve, Polygon3d[] innerCurves)
    {
        this.outerCurve = MPolygon3d.create(outerCurve);
        // Each inner curve gets its own MPolygon3d. Stream.of on a null array throws, so callers
        // without holes should use the one-argument constructor.
        this.innerCurves = Stream.of(innerCurves).map(c -> MPolygon3d.create(c)).toArray(MPolygon3d[]::new);
    }

    /**
     * @return the vertices of the outer curve
     */
    public MVector3d[] getOuterCurve()
    {
        // The array is sized to the vertex count, so toArray fills it rather than allocating
        // another one.
        MVector3d[] out = new MVector3d[this.outerCurve.getVertexCount()];
        return this.outerCurve.getVertices().toArray(out);
    }

    /**
     * @return Width of the bounding box
     */
    public double getWidth()
    {
        return 0;
    }

    /**
     * @return Height of the bounding box
     */
    public double getHeight()
    {
        return 0;
    }

    /**
     * @return the vertices of each inner curve, or an empty array if there are no inner curves
     */
    public MVector3d[][] getInnerCurves()
    {
        MVector3d[][] out = new MVector3d[this.innerCurves.length][];
        for (int i = 0; i < this.innerCurves.length; i++) {
            MPolygon3d innerCurve = this.innerCurves[i];
            out[i] = innerCurve.getVertices().toArray(new MVector3d[innerCurve.getVertices().size()]);
        }
        return out;
    }

    /**
     * @return copy of the curve vertices, transformed with the given matrix if it is not null
     */
    protected MVector3d[] getTransformedCopy(Vector3d[] curve, Matrix4d matrix)
    {
        MVector3d[] tmp = new MVector3d[curve.length];
        for (int i = 0; i < curve.length; i++) {
            MVector3d vertex = MVector3d.create(curve[i]);
            // With a null matrix the vertices keep their given positions.
            if (matrix != null) {
                vertex.set(matrix.getTransformed(vertex));
            }
            tmp[i] = vertex;
        }
        return tmp;
    }

    /**
     * Returns the area of the outer curve minus the areas of the inner curves, both taken from
     * their 2d vectors. The result is never negative.
     */
    public double getArea()
    {
        double area = 0;
        MVector3d[] outerCurve = getOuterCurve();
        // Fewer than three vertices enclose no area, so such a profile reports 0 and its holes are
        // not looked at.
        if (outerCurve != null && outerCurve.length > 2) {
            area = MPolygon2d.create(Vector2d.to2dVectors(Arrays.asList(outerCurve))).getArea();
            MVector3d[][] innerCurves = getInnerCurves();
            if (innerCurves != null) {
                for (int i = 0; i < innerCurves.length; i++) {
                    MVector3d[] innerCurve = innerCurves[i];
                    // Holes with fewer than three vertices are skipped and do not reduce the area.
                    if (innerCurve != null && innerCurve.length > 2) {
                        area -= MPolygon2d.create(Vector2d.to2dVectors(Arrays.asList(innerCurve))).getArea();
                    }
                }
            }
            // Holes larger than the outer curve would give a negative area. For example, an outer
            // area of 10 minus holes of 4 and 7 gives -1, which is reported as 0.
            if (area < 0) {
                area = 0;
            }
        }
        return area;
    }

    /**
     * The transformation applied to profile in relation to origo.
     */
    public Matrix4d getTransformation()
    {
        // This is the field itself, not a copy.
        return this.transform;
    }
}
