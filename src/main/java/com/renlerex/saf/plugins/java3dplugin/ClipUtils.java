package com.renlerex.saf.plugins.java3dplugin;

import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.nio.FloatBuffer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Contains clipping utilities.
 */
@ExtensionInterface
public final class ClipUtils
{
    /**
     * Shared output buffer for getClipState. It is reassigned with whatever calculateClipLines
     * returns, so a grown buffer is kept for later calls.
     */
    private static FloatBuffer clipLines = FloatBuffer.allocate(3 * 1024);

    /**
     * Scratch points reused for every triangle so no objects are allocated per triangle. They are
     * written only under the clipPlaneCache lock.
     */
    private static final Point3d triangleP0 = new Point3d();
    private static final Point3d triangleP1 = new Point3d();
    private static final Point3d triangleP2 = new Point3d();

    /**
     * Endpoints of the current clip segment. addClipLineSegment reads and trims these in place.
     */
    private static final Point3d intersectA = new Point3d();
    private static final Point3d intersectB = new Point3d();

    private static final Point3d localPlanePoint = new Point3d();
    private static final Vector3d localPlaneNormal = new Vector3d();

    private static final Transform3D inverseTransform = new Transform3D();

    /**
     * Number of leading clipPlaneCache entries that hold local-space copies of the enabled planes
     * for the current collection pass.
     */
    private static int enabledPlaneCount = 0;
    /**
     * Holds at most ten planes, so more than ten enabled planes would index past this array in
     * collectClipLines.
     */
    private static final ClipPlane[] clipPlaneCache = new ClipPlane[10];

    static
    {
        // Filled once up front so collectClipLines can copy planes into existing objects instead
        // of allocating them.
        for (int index = 0; index < clipPlaneCache.length; ++index)
        {
            clipPlaneCache[index] = new ClipPlane("Plane " + index, new Point());
        }
    }

    /**
     * Checks if the given component is inside the set of enabled clip planes.
     * 
     * @param component The component to check
     * @param clipPlanes The clip planes
     * @return True if the component is inside, and false otherwise
     */
    public static boolean isInside(IComponent component, ClipPlane[] clipPlanes)
    {
        boolean hasEnabledPlanes = false;
        // Stops at the first enabled plane. With none enabled, the component counts as Inside
        // without a bounds lookup.
        for (int index = 0; index < clipPlanes.length && hasEnabledPlanes == false; ++index)
        {
            hasEnabledPlanes = clipPlanes[index].isEnabled();
        }

        ClipPlane.Side clipState = ClipPlane.Side.Inside;
        if (hasEnabledPlanes)
        {
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            // If no bounds are available, the state stays Inside.
            if (Java3dPlugin.getInstance().getSceneModel().getBounds(component, lower, upper))
            {
                clipState = getBoundingBoxClippedState(lower, upper, clipPlanes);
                // The box test is only conservative. A box that straddles a plane is refined with
                // the actual points before deciding.
                if (clipState == ClipPlane.Side.PartiallyInside)
                {
                    clipState = getPointClippedState(component, clipPlanes);
                }
            }
        }

        // A PartiallyInside result makes this return false, just like Outside.
        return clipState == ClipPlane.Side.Inside;
    }

    /**
     * Returns the clip state of the given component.
     * 
     * @param component The component to check
     * @param clipPlanes The clip planes
     * @return The clip state of the given component
     */
    public static ClipPlane.Side getClipState(IComponent component, ClipPlane[] clipPlanes)
    {
        boolean hasEnabledPlanes = false;
        for (int index = 0; index < clipPlanes.length && hasEnabledPlanes == false; ++index)
        {
            hasEnabledPlanes = clipPlanes[index].isEnabled();
        }

        ClipPlane.Side clipState = ClipPlane.Side.Inside;
        if (hasEnabledPlanes)
        {
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            if (Java3dPlugin.getInstance().getSceneModel().getBounds(component, lower, upper))
            {
                clipState = getBoundingBoxClippedState(lower, upper, clipPlanes);
                if (clipState == ClipPlane.Side.PartiallyInside)
                {
                    clipState = getPointClippedState(component, clipPlanes);
                    // Points lie on both sides of some plane, but the clipped surface may still be
                    // empty. No segment left after trimming means Outside.
                    if (clipState == ClipPlane.Side.PartiallyInside)
                    {
                        clipLines = calculateClipLines(component, clipPlanes, clipLines);
                        // calculateClipLines sets the limit to the number of floats written, so
                        // zero means no segment survived.
                        if (clipLines.limit() > 0)
                        {
                            clipState = ClipPlane.Side.PartiallyInside;
                        }
                        else
                        {
                            clipState = ClipPlane.Side.Outside;
                        }
                    }
                }
            }
        }

        return clipState;
    }

    /**
     * Returns the clippedness of the given bounding box.
     * 
     * @param lower The lower coordinate of the bounding box
     * @param upper The upper coordinate of the bounding box
     * @param clipPlanes The clip planes
     * @return The clippedness of the bounding box
     */
    public static ClipPlane.Side getBoundingBoxClippedState(Point3d lower,
                                                            Point3d upper,
                                                            ClipPlane[] clipPlanes)
    {
        boolean isInside = true;
        Vector4d plane;
        for (int index = 0; index < clipPlanes.length; ++index)
        {
            if (clipPlanes[index].isEnabled())
            {
                int outsidePoints = 0;
                plane = clipPlanes[index].getPlane();
                double u = upper.x * plane.x;
                double v = upper.y * plane.y;
                double w = upper.z * plane.z;
                // A corner is outside when plane.x*x + plane.y*y + plane.z*z + plane.w > 0. A
                // corner exactly on the plane counts as inside. Each product is computed once and
                // shared among the eight corners. u, v and w use the upper x, y and z, while z, x
                // and y use the lower ones.
                if (u + v + w + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                double x = lower.y * plane.y;
                if (u + x + w + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                double y = lower.z * plane.z;
                if (u + x + y + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                if (u + v + y + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                double z = lower.x * plane.x;
                if (z + v + w + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                if (z + x + w + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                if (z + x + y + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                if (z + v + y + plane.w > 0.0)
                {
                    ++outsidePoints;
                }
                // All eight corners beyond a single plane put the whole box outside it, whatever
                // the other planes say.
                if (outsidePoints == 8)
                {
                    return ClipPlane.Side.Outside;
                }
                else if (outsidePoints > 0)
                {
                    isInside = false;
                }
            }
        }

        return isInside ? ClipPlane.Side.Inside : ClipPlane.Side.PartiallyInside;
    }

    /**
     * Returns the clippedness of the component's enclosed points.
     * 
     * @param component The component to get the points from
     * @param clipPlanes The clip planes
     * @return The clippedness of the component's enclosed points
     */
    public static ClipPlane.Side getPointClippedState(IComponent component, ClipPlane[] clipPlanes)
    {
        boolean isInside = true;
        Point3d point = new Point3d();
        SceneModel model = Java3dPlugin.getInstance().getSceneModel();
        for (int index = 0; index < clipPlanes.length; ++index)
        {
            if (clipPlanes[index].isEnabled())
            {
                PointIterator pointIterator = model.getPointIterator(component);
                int removedPointCounter = 0;
                while (pointIterator.hasNext())
                {
                    pointIterator.next(point);
                    if (clipPlanes[index].isClipped(point))
                    {
                        removedPointCounter++;
                    }
                }
                // Every point beyond one plane means Outside. An iterator reporting size zero also
                // lands here, since zero removed equals zero.
                if (removedPointCounter == pointIterator.size())
                {
                    return ClipPlane.Side.Outside;
                }
                else if (removedPointCounter > 0)
                {
                    isInside = false;
                }
            }
        }

        return isInside ? ClipPlane.Side.Inside : ClipPlane.Side.PartiallyInside;
    }

    /**
     * Calculates clip lines for the given component and clip planes.
     * 
     * @param component The component of interest
     * @param clipPlanes The clip planes
     * @param verticesStore The buffer for storing the calculated lines
     * @return The buffer containing the line vertices
     */
    public static FloatBuffer calculateClipLines(IComponent component,
                                                 ClipPlane[] clipPlanes,
                                                 FloatBuffer verticesStore)
    {
        FloatBuffer clipLines;
        // Writing restarts at position 0. Earlier content of the store is overwritten.
        verticesStore.clear();
        // collectClipLines and addClipLineSegment write the static scratch fields and plane cache.
        // They are reached only from here, under this lock.
        synchronized (clipPlaneCache)
        {
            clipLines = collectClipLines(component, clipPlanes, verticesStore);
        }
        // Flips the buffer so the caller reads exactly the floats written, six per segment (two
        // xyz vertices).
        clipLines.limit(clipLines.position());
        clipLines.rewind();
        return clipLines;
    }

    private static FloatBuffer collectClipLines(IComponent component,
                                                ClipPlane[] clipPlanes,
                                                FloatBuffer verticesStore)
    {
        FloatBuffer clipLines = verticesStore;
        SceneModel model = Java3dPlugin.getInstance().getSceneModel();
        // Planes are moved into the component's local space instead of transforming every triangle
        // vertex into world space.
        inverseTransform.invert(((SEntity) component).getGlobalTransformation());

        enabledPlaneCount = 0;
        // Convert clip planes to local space.
        for (int index = 0; index < clipPlanes.length; ++index)
        {
            if (clipPlanes[index].isEnabled())
            {
                clipPlaneCache[enabledPlaneCount].set(clipPlanes[index]);
                clipPlaneCache[enabledPlaneCount].get(localPlanePoint, localPlaneNormal);
                inverseTransform.transform(localPlanePoint);
                inverseTransform.transform(localPlaneNormal);
                clipPlaneCache[enabledPlaneCount].set(localPlanePoint, localPlaneNormal);
                ++enabledPlaneCount;
            }
        }

        // Find all triangle edges that intersect with any of the clip planes.
        TriangleIterator iterator = model.getTriangleIterator(component);
        // Triangles are read without any transform, so their coordinates match the local-space
        // planes in clipPlaneCache.
        iterator.setTransform(null);
        while (iterator.hasNext())
        {
            iterator.next(triangleP0, triangleP1, triangleP2);
            for (int index = 0; index < enabledPlaneCount; ++index)
            {
                ClipPlane plane = clipPlaneCache[index];
                double distance0 = plane.getSignedDistance(triangleP0);
                double distance1 = plane.getSignedDistance(triangleP1);
                double distance2 = plane.getSignedDistance(triangleP2);

                boolean foundFirstIntersection = false;
                boolean foundSecondIntersection = false;
                // An edge counts as crossing only when the distance product is below zero, i.e.
                // its endpoints lie strictly on opposite sides of the plane.
                // The interpolation weight d0/(d0-d1) puts the point on the plane: d0=2, d1=-1
                // gives 2/3 of the way from P0 to P1.
                if (distance0 * distance1 < 0.0)
                {
                    intersectA.interpolate(triangleP0, triangleP1, distance0 / (distance0 - distance1));
                    foundFirstIntersection = true;
                }
                if (distance1 * distance2 < 0.0)
                {
                    intersectB.interpolate(triangleP1, triangleP2, distance1 / (distance1 - distance2));
                    foundSecondIntersection = true;
                }
                if (distance2 * distance0 < 0.0)
                {
                    // A plane crosses at most two edges. If edge 1-2 already filled B, edge 2-0
                    // supplies A. Otherwise edge 0-1 supplied A and this fills B.
                    if (foundSecondIntersection)
                    {
                        intersectA.interpolate(triangleP2, triangleP0, distance2 / (distance2 - distance0));
                        foundFirstIntersection = true;
                    }
                    else
                    {
                        intersectB.interpolate(triangleP2, triangleP0, distance2 / (distance2 - distance0));
                        foundSecondIntersection = true;
                    }
                }

                if (foundFirstIntersection && foundSecondIntersection)
                {
                    clipLines = addClipLineSegment(index, clipLines);
                }
            }
        }
        return clipLines;
    }

    private static FloatBuffer addClipLineSegment(int clipPlaneIndex, FloatBuffer clipLines)
    {
        // Prune line segments that are completely outside model. Also clip line segment
        // to model boundaries, i.e. the line might start outside the model.
        for (int index = 0; index < enabledPlaneCount; ++index)
        {
            ClipPlane plane = clipPlaneCache[index];
            // The segment's own plane is skipped because both endpoints lie on it. Trimming
            // against it would be meaningless.
            if (index != clipPlaneIndex)
            {
                double d0 = plane.getSignedDistance(intersectA);
                double d1 = plane.getSignedDistance(intersectB);
                if (d0 > 0.0 && d1 > 0.0)
                {
                    // Line is completely outside of model.
                    return clipLines;
                }
                else if (d0 > 0.0)
                {
                    // Moves A onto this plane, keeping only the part with distance <= 0. With d0=1
                    // and d1=-3 the weight is 0.25, a quarter of the way toward B. Each plane
                    // trims the result of the previous ones.
                    intersectA.interpolate(intersectA, intersectB, d0 / (d0 - d1));
                }
                else if (d1 > 0.0)
                {
                    intersectB.interpolate(intersectB, intersectA, d1 / (d1 - d0));
                }
            }
        }

        // Segments trimmed to a single point add nothing.
        if (!intersectA.equals(intersectB))
        {
            // Each segment needs six floats. The existing contents are copied from position 0 up
            // to the old limit, so later puts continue after them.
            if (clipLines.remaining() < 6)
            {
                // Grow clip lines vertex buffer.
                FloatBuffer allocatedClipLines = clipLines;
                allocatedClipLines.rewind();
                clipLines = BufferUtils.createVector3Buffer(2 * clipLines.capacity());
                clipLines.put(allocatedClipLines);
            }

            clipLines.put((float) intersectA.x);
            clipLines.put((float) intersectA.y);
            clipLines.put((float) intersectA.z);
            clipLines.put((float) intersectB.x);
            clipLines.put((float) intersectB.y);
            clipLines.put((float) intersectB.z);
        }
        return clipLines;
    }
}
