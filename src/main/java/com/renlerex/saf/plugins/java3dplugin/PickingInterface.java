package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Finds what the canvas shows at a point or in a rectangle, and what lies along a line in the
 * scene.
 */
@ExtensionInterface
public interface PickingInterface
{
    /**
     * Adds the visible components in the rectangle between the two canvas points to the
     * collection.
     *
     * @param partialPick true to accept components partly inside the rectangle too
     */
    void getPickedComponents(int pointX1, int pointY1, int pointX2, int pointY2, boolean partialPick,
                             Collection<IComponent> found);

    /**
     * @return the first point where the segment from start to end hits a component, or null
     */
    Point3d getPickedPoint(Point3d start, Point3d end);

    /**
     * @return the first component the segment from start to end hits, or null
     */
    IComponent getPickedComponent(Point3d start, Point3d end);

    /**
     * @return the first point of an accepted component within the radius of the segment from
     *         start to end, or null
     */
    Point3d pickCylinder(Point3d start, Point3d end, double radius, EntityFilterInterface filter);

    /**
     * @return the component shown at the canvas point, or null
     */
    IComponent getPickedComponent(int x, int y);

    /**
     * @return the component, clip plane or visualization entity shown at the canvas point, or null
     */
    Object getPickedObject(int x, int y);

    /**
     * @return the nearest accepted component at the canvas point, or null
     */
    IComponent getPickedComponent(int x, int y, EntityFilterInterface filter);

    /**
     * @return the accepted components at the canvas point, nearest first
     */
    IComponent[] getPickedComponents(int x, int y, EntityFilterInterface filter);

    /**
     * Sets the point and the normal of the surface shown at the canvas point.
     *
     * @return false when nothing is shown there
     */
    boolean getPickIntersection(int x, int y, Point3d result, Vector3d normal);

    /**
     * Sets the point and the direction of the clip plane shown at the canvas point.
     *
     * @return false when no clip plane is shown there
     */
    boolean getPickedClipPlane(int x, int y, Point3d result, Vector3d normal);

    /**
     * Sets the point on the line (footprint or visualization line) shown near the canvas point,
     * with the ends of that line's segment.
     *
     * @return false when no line is shown there
     */
    boolean getPickedLine(int x, int y, Point3d intersection, Point3d edge1, Point3d edge2);
}
