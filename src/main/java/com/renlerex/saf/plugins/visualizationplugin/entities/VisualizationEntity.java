package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A temporary object shown in the 3D view: lines, points, polygons, breps or texts with a colour,
 * a transparency and a line thickness. The coordinates are kept relative to an offset (the first
 * point, or the text location) so that the renderer works with small numbers; the transform with
 * offset places them. The user data identifies the entity when it is removed again.
 */
@ExtensionInterface
public abstract class VisualizationEntity
    implements Serializable, Cloneable
{
    private static final long serialVersionUID = 2271963473406520457L;

    private Color3f color;
    private float transparency;
    private float lineThickness;
    private Object userData = null;
    private boolean noZBufferTest = false;
    private boolean useClipping = true;
    /** Row-major 4x4 matrix, or null for none. Transform3D itself is not serializable. */
    private double[] transform = null;
    private Point3d translation = null;
    /** The point the local coordinates are relative to. */
    protected final Point3d offset = new Point3d();

    protected VisualizationEntity(Color3f color, float transparency, float lineThickness)
    {
        this.color = color != null ? new Color3f(color) : new Color3f();
        this.transparency = transparency;
        this.lineThickness = lineThickness;
    }

    public Color3f getColor()
    {
        return color;
    }

    public void setColor(Color3f color)
    {
        this.color = new Color3f(color);
    }

    public float getTransparency()
    {
        return transparency;
    }

    public void setTransparency(float transparency)
    {
        this.transparency = transparency;
    }

    public float getLineThickness()
    {
        return lineThickness;
    }

    public void setLineThickness(float lineThickness)
    {
        this.lineThickness = lineThickness;
    }

    public Object getUserData()
    {
        return userData;
    }

    public void setUserData(Object userData)
    {
        this.userData = userData;
    }

    /**
     * @return true when the entity is drawn on top of everything, without the depth test
     */
    public boolean isNoZBufferTest()
    {
        return noZBufferTest;
    }

    public void setNoZBufferTest(boolean noZBufferTest)
    {
        this.noZBufferTest = noZBufferTest;
    }

    /**
     * @return true when the clip planes of the view cut this entity
     */
    public boolean useClipping()
    {
        return useClipping;
    }

    public void setUseClipping(boolean useClipping)
    {
        this.useClipping = useClipping;
    }

    public Point3d getTranslation()
    {
        return translation;
    }

    /**
     * Moves the entity by the given vector, after its transform.
     */
    public void setTranslation(Tuple3d translation)
    {
        this.translation = translation != null ? new Point3d(translation) : null;
    }

    /**
     * Sets the transform from the entity's coordinates to the scene; null for none.
     */
    public void setTransform(Transform3D transform)
    {
        if (transform == null)
        {
            this.transform = null;
        }
        else
        {
            this.transform = new double[16];
            transform.get(this.transform);
        }
    }

    /**
     * Applies the given transform after the current one.
     */
    public void transform(Transform3D t)
    {
        Transform3D result = new Transform3D(t);
        if (transform != null)
        {
            result.mul(new Transform3D(transform));
        }
        setTransform(result);
    }

    /**
     * @return a copy of the entity with the transform applied after its own
     */
    public VisualizationEntity copy(Transform3D t)
    {
        try
        {
            VisualizationEntity result = (VisualizationEntity) clone();
            result.transform(t);
            return result;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the transform of the entity's coordinates including its translation, or null when
     *         the coordinates are used as they are
     */
    public Transform3D getTransform()
    {
        if (transform == null && translation == null)
        {
            return null;
        }
        Transform3D result = new Transform3D();
        if (translation != null)
        {
            result.setTranslation(new Vector3d(translation));
        }
        if (transform != null)
        {
            result.mul(new Transform3D(transform));
        }
        return result;
    }

    /**
     * @return the transform that places the local coordinates in the scene
     */
    public Transform3D getTransformWithOffset()
    {
        Transform3D result = getTransform();
        if (result == null)
        {
            result = new Transform3D();
        }
        Transform3D toOffset = new Transform3D();
        toOffset.setTranslation(new Vector3d(offset));
        result.mul(toOffset);
        return result;
    }

    /**
     * @return the points of the entity in the scene, after its transform; null when it has none
     */
    protected Point3d[] getScenePoints()
    {
        return null;
    }

    /**
     * Applies the transform of the entity to copies of the points.
     */
    protected final Point3d[] toScene(Point3d[] points)
    {
        Transform3D t = getTransform();
        Point3d[] result = copyPoints(points);
        if (t != null && result != null)
        {
            for (Point3d p : result)
            {
                t.transform(p);
            }
        }
        return result;
    }

    /**
     * Sets the axes of the plane the entity lies in: the side (horizontal) and up directions in
     * the plane, and the view direction, its normal, with side = up × view.
     *
     * @return false when the entity does not span a plane
     */
    public boolean getAxes(Vector3d side, Vector3d up, Vector3d view)
    {
        Point3d[] points = getScenePoints();
        if (points == null || points.length < 3)
        {
            return false;
        }
        // The normal of the first corner with non-collinear neighbours.
        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();
        view.set(0, 0, 0);
        for (int i = 2; i < points.length && view.lengthSquared() < 1e-12; i++)
        {
            a.sub(points[1], points[0]);
            b.sub(points[i], points[0]);
            view.cross(a, b);
        }
        if (view.lengthSquared() < 1e-12)
        {
            return false;
        }
        view.normalize();
        // Up is the world Z axis in the plane, or the Y axis for a horizontal plane.
        up.set(0, 0, 1);
        if (Math.abs(view.z) > 0.99)
        {
            up.set(0, 1, 0);
        }
        up.scaleAdd(-up.dot(view), view, up);
        up.normalize();
        side.cross(up, view);
        return true;
    }

    /**
     * @return the corners of the rectangle that bounds the entity in its plane: the lower side
     *         corner first, then along the side axis, then up, so corners 0 to 1 give the width
     *         and 0 to 3 the height; null when the entity does not span a plane
     */
    public Point3d[] getBoundingRectangle()
    {
        Vector3d side = new Vector3d();
        Vector3d up = new Vector3d();
        Vector3d view = new Vector3d();
        Point3d[] points = getScenePoints();
        if (points == null || !getAxes(side, up, view))
        {
            return null;
        }
        Vector3d v = new Vector3d();
        double minS = Double.MAX_VALUE, maxS = -Double.MAX_VALUE, minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE;
        for (Point3d p : points)
        {
            v.sub(p, points[0]);
            minS = Math.min(minS, v.dot(side));
            maxS = Math.max(maxS, v.dot(side));
            minU = Math.min(minU, v.dot(up));
            maxU = Math.max(maxU, v.dot(up));
        }
        double[][] corners = {{minS, minU}, {maxS, minU}, {maxS, maxU}, {minS, maxU}};
        Point3d[] result = new Point3d[4];
        for (int i = 0; i < 4; i++)
        {
            result[i] = new Point3d(points[0]);
            result[i].scaleAdd(corners[i][0], side, result[i]);
            result[i].scaleAdd(corners[i][1], up, result[i]);
        }
        return result;
    }

    /**
     * Sets a point of the plane the entity lies in and the plane's normal.
     *
     * @return false when the entity does not span a plane
     */
    public boolean getPlane(Point3d point, Vector3d normal)
    {
        Vector3d side = new Vector3d();
        Vector3d up = new Vector3d();
        Point3d[] points = getScenePoints();
        if (points == null || points.length == 0 || !getAxes(side, up, normal))
        {
            return false;
        }
        point.set(points[0]);
        return true;
    }

    /**
     * Returns the points relative to the offset.
     */
    protected final Point3d[] toLocal(Point3d[] points)
    {
        if (points == null)
        {
            return null;
        }
        Point3d[] local = new Point3d[points.length];
        for (int i = 0; i < points.length; i++)
        {
            local[i] = new Point3d(points[i]);
            local[i].sub(offset);
        }
        return local;
    }

    /**
     * Copies the points, so that later changes to the caller's arrays do not move the entity.
     */
    protected static Point3d[] copyPoints(Tuple3d[] points)
    {
        if (points == null)
        {
            return null;
        }
        Point3d[] result = new Point3d[points.length];
        for (int i = 0; i < points.length; i++)
        {
            result[i] = new Point3d(points[i]);
        }
        return result;
    }
}
