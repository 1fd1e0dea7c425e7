package com.renlerex.geometry.primitive3d;

import com.renlerex.geometry.algorithms.Polygon3dUtils;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a 3d polygon. The polygon is not required to
 * be a valid polygon definition, i.e. it does not have to satisfy
 * requirements such as being non-intersecting.
 *
 */
public class Polygon
{
    /**
     * Public and mutable. The constructors copy the list, not the points, so a copied polygon
     * shares its Vec3 instances with the source.
     */
    public final List<Vec3> points = new ArrayList<>();

    public Polygon() { }

    /**
     * Creates a new polygon from the given one.
     * @param poly  the polygon to be copied
     */
    public Polygon(Polygon poly)
    {
        this.points.addAll(poly.points);
    }

    /**
     * Creates a new polygon from the given list of points.
     * @param pts   the points of the polygon
     */
    public Polygon(List<Vec3> pts)
    {
        // Inserting at index 0 into the new, empty list keeps the order of pts, the same as
        // appending.
        this.points.addAll(0, pts);
    }

    /**
     * Filters the points of this polygon as a polyline.
     *
     * @param distancePower the filtering tolerance
     * @param cosValuePower whether angles are also filtered
     * @return the filtered polygon
     */
    public Vec3[] filterPolyline(double distancePower,
                                 boolean cosValuePower)
    {
        Vec3[] polyline = new Vec3[this.points.size()];
        // The array is sized to the list, so toArray fills it in list order.
        polyline = this.points.toArray(polyline);
        return Polygon3dUtils.filterPolyline(
                polyline, distancePower, cosValuePower);
    }
}
