/*
 * Finds what a mouse position should snap to in the 3D view. getSnappingObject picks an SEntity
 * (not a PDF one) under the cursor and tests snap targets on it in a fixed order: vertex, edge
 * midpoint, edge, then plane. It also picks footprint lines when that node is visible. When both
 * candidates have a point, it keeps the one nearer the camera. Edge outlines come from
 * getOutlines, which shares a small static cache across all callers.
 */
package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingEdge;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingObject;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingPlane;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingPoint;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A class containing useful Java3D specific utility functions.
 */
@ExtensionInterface
public class J3DUtils {
    /**
     * Insertion-ordered, so the first key is always the oldest entry; keys are the display name, a
     * dot and the id, and each put is followed by trimming back to ten entries.
     */
    public static final LinkedHashMap<String, Point3d[]> outlineMap =
        new LinkedHashMap<String, Point3d[]>();

    /**
     * Used by picking so that only SEntity instances that PdfUtils does not classify as PDF
     * entities can be hit.
     */
    private static final EntityFilterInterface sEntityFilter = new EntityFilterInterface() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean accept(Entity entity) {
            return entity instanceof SEntity && !PdfUtils.isPdfEntity(entity);
        }
    };

    /**
     * Compares squared distances so only one square root is taken; closest changes only on a
     * strict improvement, so the first of tied points wins, and an entity with no points leaves
     * closest untouched.
     */
    public static double getClosestPoint(SEntity entity, Point3d point, Point3d closest) {
        double distance = Double.MAX_VALUE;
        PointIterator iterator =
            Java3dPlugin.getInstance().getSceneModel().getPointIterator(entity);
        Point3d p = new Point3d();

        while (iterator.hasNext()) {
            iterator.next(p);

            double d = point.distanceSquared(p);
            if (d < distance) {
                distance = d;
                closest.set(p);
            }
        }
        // With no points this returns the square root of Double.MAX_VALUE rather than infinity.
        distance = Math.sqrt(distance);

        return distance;
    }

    /**
     * The returned array holds segment endpoints in consecutive pairs, which is how getClosestEdge
     * reads it.
     */
    public static Point3d[] getOutlines(SEntity entity) {
        String id = entity.getDisplayName() + "." + entity.getId();
        Point3d[] outline = outlineMap.get(id);
        if (outline == null) {
            outline =
                GeometryFactory.findOutlines(Java3dPlugin.getInstance().getSceneModel()
                    .getTriangleIterator(entity));
            // A null result is cached as an empty array so the outline search is not repeated for
            // that entity.
            if (outline == null) {
                outline = new Point3d[0];
            }
            outlineMap.put(id, outline);
            // The map now holds at most eleven entries, and one is removed. A get does not reorder
            // a LinkedHashMap in insertion order, so eviction follows first insertion, not recent
            // use.
            if (outlineMap.size() > 10) {
                // Remove the eldest entry.
                outlineMap.remove(outlineMap.keySet().iterator().next());
            }
        }
        return outline;
    }

    /**
     * Writes the nearest segment's endpoints to start and end and the nearest point on it to
     * closest. With fewer than two outline points, all outputs stay untouched.
     */
    public static double getClosestEdge(SEntity entity, Point3d point, Point3d closest,
        Point3d start, Point3d end) {
        Point3d[] outlines = getOutlines(entity);

        double distance = Double.MAX_VALUE;

        if (outlines != null && outlines.length > 1) {
            Point3d tmp = new Point3d();

            for (int i = 0; i < outlines.length; i += 2) {
                Point3d a = outlines[i];
                Point3d b = outlines[i + 1];

                double d = GeomUtils.pointSegmentDistanceSqr(point, a, b, tmp);

                if (d < distance) {
                    distance = d;
                    start.set(a);
                    end.set(b);
                    closest.set(tmp);
                }
            }
        }
        distance = Math.sqrt(distance);

        return distance;
    }

    /**
     * All screen tests use a 10 pixel radius around the cursor.
     */
    public static SnappingObject getSnappingObject(MouseEvent event, ThreeDView view) {
        Object foundObject = null;
        int screenX = event.getX();
        int screenY = event.getY();

        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        Camera camera = Java3dPlugin.getInstance().getCamera();

        IComponent pickedComponent =
            sceneModel.getPickedComponent(screenX, screenY, sEntityFilter);

        if (pickedComponent instanceof SEntity) {
            SEntity entity = (SEntity) pickedComponent;
            Point3d a = new Point3d();
            Vector3d b = new Vector3d();

            // a receives the picked 3D point and b the pick direction; the boolean result is not
            // checked.
            getPickedPoint(view, event, a, b);

            Point3d bw = new Point3d();
            getClosestPoint(entity, a, bw);

            java.awt.Point c = camera.convertScreenCoordinates(bw);

            if (c.distance(screenX, screenY) < 10) {
                foundObject = new SnappingPoint(a, b, entity, bw);
            }

            if (foundObject == null) {
                Point3d e = new Point3d();
                Point3d f = new Point3d();

                getClosestEdge(entity, a, bw, e, f);

                // bw now holds the nearest point on the edge. For an edge from (0,0,0) to (2,0,0),
                // the midpoint (1,0,0) is tested next, and it wins as a point snap if it also
                // projects within 10 pixels.
                if (camera.convertScreenCoordinates(bw).distance(screenX, screenY) < 10) {
                    Point3d bs = new Point3d();
                    bs.interpolate(e, f, 0.5);

                    if (camera.convertScreenCoordinates(bs).distance(screenX, screenY) < 10) {
                        foundObject = new SnappingPoint(a, b, entity, bs);
                    } else {
                        foundObject = new SnappingEdge(a, b, entity, e, f);
                    }
                }
            }

            if (foundObject == null) {
                // Fall back to snapping to the picked plane.
                foundObject = new SnappingPlane(a, b, entity);
            }
        }

        SnappingObject firstObject = (SnappingObject) foundObject;
        SnappingObject secondObject = null;

        // Footprint snaps carry no entity and use the camera direction as their vector; a and b
        // are the line ends, tested before the whole line.
        if (sceneModel.getFootPrintNode().isVisible()) {
            // Pick against the footprint lines.
            Point3d a = new Point3d();
            Point3d b = new Point3d();
            Point3d c = new Point3d();

            if (sceneModel.getPickedLine(screenX, screenY, c, a, b)) {
                Vector3d d = new Vector3d();
                Java3dPlugin.getInstance().getCamera().getDirection(d);
                if (camera.convertScreenCoordinates(a).distance(screenX, screenY) < 10) {
                    secondObject = new SnappingPoint(c, d, null, a);
                } else if (camera.convertScreenCoordinates(b).distance(screenX, screenY) < 10) {
                    secondObject = new SnappingPoint(c, d, null, b);
                } else {
                    secondObject = new SnappingEdge(c, d, null, a, b);
                }
            }
        }

        // A tie in squared distance to the camera keeps firstObject, because the comparison is
        // strict.
        if (secondObject != null && secondObject.getPoint() != null && firstObject != null
            && firstObject.getPoint() != null) {
            Point3d r = new Point3d();
            camera.getPosition(r);

            return r.distanceSquared(secondObject.getPoint()) < r.distanceSquared(
                firstObject.getPoint()) ? secondObject : firstObject;
        }

        if (secondObject != null) {
            return secondObject;
        }

        if (firstObject != null) {
            return firstObject;
        }

        return null;
    }

    public static boolean getPickedPoint(ThreeDView view, MouseEvent event, Point3d pickedPoint,
        Vector3d vout) {
        return getPickedPoint(view, event.getX(), event.getY(), pickedPoint, vout);
    }

    /**
     * Falls back to line picking only when vout is null; with a non-null vout, a missed surface
     * pick returns false.
     */
    public static boolean getPickedPoint(ThreeDView view, int mousex, int mousey,
        Point3d pickedPoint, Vector3d vout) {
        boolean found =
            Java3dPlugin.getInstance().getSceneModel().getPickIntersection(mousex, mousey,
                pickedPoint, vout);

        if (!found && vout == null) {
            found =
                Java3dPlugin.getInstance().getSceneModel().getPickedLine(mousex, mousey,
                    pickedPoint, null, null);
        }

        return found;
    }
}
