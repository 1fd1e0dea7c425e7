package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingVolume;
import com.ardor3d.math.Ray3;
import com.ardor3d.math.Vector3;
import com.ardor3d.math.type.ReadOnlyVector3;
import com.ardor3d.renderer.IndexMode;
import com.ardor3d.scenegraph.Mesh;
import com.ardor3d.scenegraph.MeshData;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.Spatial;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sai.pmi.IComponent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The hits of a pick ray in a part of the scene, nearest first. The mode tells what is hit: 2 the
 * triangles of meshes, 16 the lines, within the angle (perspective) or distance (orthogonal)
 * tolerance given to pickSpatial; 1 asks for the closest hit only, 4 and 8 for its location and
 * normal, which are always computed. Hits are kept within the squared distance range along the
 * ray.
 */
final class PickResults
{
    static final int TRIANGLES = 2;
    static final int LINES = 16;

    private final int mode;
    private final double minSquaredDistance;
    private final double maxSquaredDistance;
    private EntityFilterInterface filter = null;
    private final ArrayList<PickIntersection> intersections = new ArrayList<PickIntersection>();
    private boolean sorted = true;

    PickResults(int mode)
    {
        this(mode, 0.0, Double.MAX_VALUE);
    }

    PickResults(int mode, double minSquaredDistance, double maxSquaredDistance)
    {
        this.mode = mode;
        this.minSquaredDistance = minSquaredDistance;
        this.maxSquaredDistance = maxSquaredDistance;
    }

    /**
     * Only the components of entity meshes that the filter accepts are hit.
     */
    void setFilter(EntityFilterInterface filter)
    {
        this.filter = filter;
    }

    void pickSpatial(Spatial root, Ray3 ray)
    {
        pickSpatial(root, ray, 0.0, 0.0);
    }

    /**
     * @param minAngleFactor tan² of the largest angle between the ray and a line hit
     *            (perspective)
     * @param minDistance the largest squared distance between the ray and a line hit (orthogonal)
     */
    void pickSpatial(Spatial root, Ray3 ray, double minAngleFactor, double minDistance)
    {
        if (root == null || root.getSceneHints().getCullHint() == CullHint.Always
            || !root.getSceneHints().isPickingHintEnabled(PickingHint.Pickable))
        {
            return;
        }
        BoundingVolume bound = root.getWorldBound();
        // Lines are hit within a tolerance, so their bounds may miss the ray.
        if ((mode & LINES) == 0 && bound != null && !bound.intersects(ray))
        {
            return;
        }
        if (root instanceof Node)
        {
            for (Spatial child : ((Node) root).getChildren())
            {
                pickSpatial(child, ray, minAngleFactor, minDistance);
            }
        }
        else if (root instanceof Mesh && accepts((Mesh) root))
        {
            pickMesh((Mesh) root, ray, minAngleFactor, minDistance);
        }
    }

    private boolean accepts(Mesh mesh)
    {
        if (filter != null && mesh instanceof EntityMesh)
        {
            IComponent component = ((EntityMesh) mesh).getComponent();
            return component instanceof Entity && filter.accept((Entity) component);
        }
        return true;
    }

    private void pickMesh(Mesh mesh, Ray3 ray, double minAngleFactor, double minDistance)
    {
        MeshData data = mesh.getMeshData();
        if (data == null || data.getVertexBuffer() == null)
        {
            return;
        }
        for (int section = 0; section < data.getSectionCount(); section++)
        {
            IndexMode indexMode = data.getIndexMode(section);
            boolean lines = indexMode == IndexMode.Lines || indexMode == IndexMode.LineStrip
                || indexMode == IndexMode.LineLoop;
            if (lines ? (mode & LINES) == 0 || (minAngleFactor <= 0 && minDistance <= 0)
                : (mode & TRIANGLES) == 0 || indexMode.getVertexCount() < 3)
            {
                continue;
            }
            Vector3[] vertices = null;
            for (int i = 0; i < data.getPrimitiveCount(section); i++)
            {
                vertices = data.getPrimitiveVertices(i, section, vertices);
                for (Vector3 v : vertices)
                {
                    mesh.getWorldTransform().applyForward(v);
                }
                if (lines)
                {
                    pickLine(mesh, ray, vertices[0], vertices[1], minAngleFactor, minDistance);
                }
                else
                {
                    for (int j = 1; j + 1 < vertices.length; j++)
                    {
                        pickTriangle(mesh, ray, vertices[0], vertices[j], vertices[j + 1]);
                    }
                }
            }
        }
    }

    private void pickTriangle(Mesh mesh, Ray3 ray, Vector3 a, Vector3 b, Vector3 c)
    {
        Vector3 location = new Vector3();
        if (ray.intersectsTriangle(a, b, c, location))
        {
            double squaredDistance = location.distanceSquared(ray.getOrigin());
            if (inRange(squaredDistance))
            {
                Vector3 normal = b.subtract(a, null).crossLocal(c.subtract(a, null));
                add(new PickIntersection(mesh, location, normal, squaredDistance));
            }
        }
    }

    /**
     * Hits the segment where it passes closest to the ray, if that is within the tolerance.
     */
    private void pickLine(Mesh mesh, Ray3 ray, Vector3 a, Vector3 b, double minAngleFactor, double minDistance)
    {
        ReadOnlyVector3 origin = ray.getOrigin();
        ReadOnlyVector3 direction = ray.getDirection();
        Vector3 segment = b.subtract(a, null);
        Vector3 w = a.subtract(origin, null);
        double dd = direction.dot(direction);
        double ds = direction.dot(segment);
        double ss = segment.dot(segment);
        double dw = direction.dot(w);
        double sw = segment.dot(w);
        double denominator = dd * ss - ds * ds;
        // The parameter of the closest point on the segment, from 0 at a to 1 at b.
        double s = denominator > 1e-12 ? (ds * dw - dd * sw) / denominator : 0.0;
        s = Math.max(0.0, Math.min(1.0, s));
        Vector3 point = segment.multiply(s, null).addLocal(a);
        Vector3 toPoint = point.subtract(origin, null);
        double along = toPoint.dot(direction) / Math.sqrt(dd);
        if (along <= 0)
        {
            return;
        }
        double squaredDistance = toPoint.lengthSquared();
        double squaredPerpendicular = squaredDistance - along * along;
        boolean hit = minAngleFactor > 0 ? squaredPerpendicular <= minAngleFactor * along * along
            : squaredPerpendicular <= minDistance;
        if (hit && inRange(squaredDistance))
        {
            add(new PickIntersection(mesh, point, new Vector3(a), new Vector3(b), squaredDistance));
        }
    }

    private boolean inRange(double squaredDistance)
    {
        return squaredDistance >= minSquaredDistance && squaredDistance <= maxSquaredDistance;
    }

    private void add(PickIntersection intersection)
    {
        intersections.add(intersection);
        sorted = false;
    }

    private void sort()
    {
        if (!sorted)
        {
            Collections.sort(intersections);
            sorted = true;
        }
    }

    int getNumber()
    {
        return intersections.size();
    }

    /**
     * @return the hit of the index, nearest first
     */
    PickIntersection getIntersection(int index)
    {
        sort();
        return intersections.get(index);
    }

    /**
     * @return the nearest hit, or null
     */
    PickIntersection getClosest()
    {
        sort();
        return intersections.isEmpty() ? null : intersections.get(0);
    }

    PickIntersection getClosestIntersection()
    {
        return getClosest();
    }
}
