package com.renlerex.saf.plugins.routeplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * An abstract class for basic vertical access element functionality.
 */
@ExtensionInterface
public abstract class VerticalAccessElement
{
    /**
     * Searches the slabs near the given elevation next to the given segment.
     * 
     * @param endPoints The segment end points.
     * @param segmentNormal The normal vector of the segment.
     * @param bottomElevation The elevation around which slabs are searched.
     * @return Slab element(s) found next to the segment.
     */
    protected static IComponent[] searchSlab(Point[] endPoints, Vector3d segmentNormal,
        double bottomElevation)
    {
        // Searches 500 units upwards and downwards from the elevation at the segment midpoint
        // moved 500 units along the normal.

        // Bounding box points for slab search, Z is up.
        Point midPoint = new Point();
        // The midpoint is moved 500 units along the normal, so the normal is expected to have unit
        // length. For example, the segment (0,0)-(1000,0) with normal (0,-1) gives the point
        // (500,-500).
        midPoint.interpolate(endPoints[0], endPoints[1], 0.5);
        midPoint.scaleAdd(500, segmentNormal, midPoint);

        Point minPoint = new Point(midPoint);
        Point maxPoint = new Point(midPoint);
        // The search box has a single XY point and extends 500 units below and above
        // bottomElevation.
        minPoint.z = bottomElevation - 500.0;
        maxPoint.z = bottomElevation + 500.0;

        // Search for slabs
        ModelSearchTreePlugin tree = ModelSearchTreePlugin.getInstance();
        IComponent slabs[] = tree.search(minPoint, maxPoint, SSlab.class, 100.0);
        Point boundMin = new Point();
        Point boundMax = new Point();
        ArrayList<IComponent> searchedSlabs = new ArrayList<IComponent>(slabs.length);

        for (int i = 0; i < slabs.length; i++) {
            IComponent slab = slabs[i];
            // Validate the slab top Z value
            tree.getBounds(slab, boundMin, boundMax);
            double topLevel = (boundMax).z;
            // The bounds are strict, so a slab whose top lies exactly 500 units away is excluded.
            // The footprint test uses only X and Y.
            if (topLevel > minPoint.z && topLevel < maxPoint.z) {
                if (isPointInFootprint(midPoint, slab)) {
                    searchedSlabs.add(slab);
                }
            }
        }
        // The tree's own array is returned when every candidate passed; otherwise a new, shorter
        // array is returned.
        if (searchedSlabs.size() < slabs.length)
            slabs = searchedSlabs.toArray(new IComponent[searchedSlabs.size()]);

        return slabs;
    }

    /**
     * Tests if point is inside footprint of element.
     * 
     * @param projectedPoint Point which is projected to XY plane.
     * @param element Element which footprint is used.
     * @return True if point is inside element footprint.
     */
    private static boolean isPointInFootprint(Point projectedPoint, IComponent element)
    {
        // Test if point is inside slab polygon.
        Area area = LayoutPlugin.getAreaCopy(element);
        Point[][] holes = LayoutPlugin.getFootprintHoles(element);
        for (Point[] hole : holes) {
            area.subtract(LayoutPlugin.polygonToArea(hole));
        }
        return area.contains(projectedPoint.x, projectedPoint.y);
    }

    /**
     * Returns top elevation of given elements.
     * 
     * @param elements Elements from which top elevation is calculated.
     * @return Top elevation of given elements.
     */
    protected static double getTopElevation(IComponent[] elements)
    {
        // An empty array yields -Double.MAX_VALUE.
        double maxZ = -Double.MAX_VALUE;
        Point maxPoint = new Point();
        ModelSearchTreePlugin tree = ModelSearchTreePlugin.getInstance();

        for (int i = 0; i < elements.length; i++) {
            tree.getBounds(elements[i], null, maxPoint);
            if (maxPoint.z > maxZ) maxZ = maxPoint.z;
        }
        return maxZ;
    }

    /**
     * Constructs the normalized normal vector of a segment, oriented away from the inside point.
     * 
     * @param endPoints The line segment end points.
     * @param insidePoint The point the normal is oriented away from.
     * @param normal Receives the normal vector.
     */
    protected static void getSegmentNormal(Point[] endPoints, Point insidePoint, Vector3d normal)
    {
        // Rotate segment vector to new one.
        normal.sub(endPoints[0], endPoints[1]);
        // Rotates (x,y) to (y,-x). For example, the segment (0,0)->(10,0) gives the difference
        // (-10,0), which rotates to (0,10). The Z difference is kept as it is.
        double temp = normal.x;
        normal.x = normal.y;
        normal.y = -temp;

        // Use inside point to get orientation right.
        Vector3d insideVector = new Vector3d();
        insideVector.interpolate(endPoints[0], endPoints[1], 0.5);
        insideVector.sub(insidePoint);
        // The normal is flipped to point the same way as the vector from insidePoint to the
        // segment midpoint, that is, away from the inside. A zero-length segment cannot be
        // normalised.
        if (insideVector.dot(normal) < 0) normal.negate();
        normal.normalize();
    }

    // Railing context relative points.
    private List<HandrailElement> handrailElements = Collections.emptyList();

    public List<HandrailElement> getHandrailElements()
    {
        return handrailElements;
    }

    public void setHandrailElements(List<HandrailElement> railingPoints)
    {
        this.handrailElements = railingPoints;
    }
}
