package com.renlerex.sae.cad;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;

import javax.vecmath.Tuple3d;

/**
 * Class to store core data of an intersection. Each intersection is based on pairs of
 * intersecting entities, the remaining members may be set by subclasses:
 * volume: the volume of the intersection. width: the width of the intersection.
 * height: the height of the intersection. depth: the depth of the intersection.
 * intersectionGeometry: a geometric representation of the intersection.
 */
@ExtensionInterface
public abstract class IntersectionInformation
{
    /**
     * Volume algorithm based on the convex hull.
     */
    public final static int VOLUME_CONVEX_HULL_TUBE = 1;

    /**
     * Volume algorithm based on a polyhedron representation of the intersection geometry.
     */
    public final static int VOLUME_POLYHEDRON = 2;

    /**
     * Identity pairs in insertion order, where the first pair is the main one. getIntersecting(),
     * getIntersected(), calculateOriginOffsetFromLower() and a non-null setConvexHullPoints()
     * throw IndexOutOfBoundsException until a pair is added.
     */
    private ArrayList<GEntity[]> pairs = new ArrayList<GEntity[]>(2);

    /**
     * A value of -1 marks a dimension not yet known; clearWhenComplete() waits for values of zero
     * or more.
     */
    protected double volume = -1;

    protected double depth = -1;

    protected double height = -1;

    protected double width = -1;

    /**
     * Weak reference to the intersection geometry.
     */
    private Reference<PolygonBrep> intersectionGeometryRef;
    /**
     * Set by set(double), which may release the geometry, or by setConcaveVolume(), which never
     * does.
     */
    private double concaveVolume = -1;
    private boolean duplicate = false;
    
    /**
     * Distance of origin from the lower of the intersecting pair.
     */
    private double originOffsetFromLower;
    /**
     * Coordinates of the convex hull of the footprint polygon, in the local coordinate system of
     * the first intersecting geometry.
     */
    private Point[] convexHullPoints;

    /**
     * @return true if the intersection is a duplicate geometry
     */
    public boolean isDuplicate()
    {
        return duplicate;
    }

    /**
     * Sets the intersection duplicate state.
     */
    public void setIsDuplicate(boolean d)
    {
        duplicate = d;
    }
    
    /**
     * Set the polygonal representation of the intersection.
     * @param intersectionGeometry the PolygonBrep to use.
     */
    protected void setIntersectionGeometry(PolygonBrep intersectionGeometry)
    {
        if (intersectionGeometry != null)
        {
            // Weakly held, so the geometry can be collected once nothing else references it.
            // getIntersectionGeometry() may return null even after a non-null set.
            intersectionGeometryRef =
                new WeakReference<PolygonBrep>(intersectionGeometry);
        }
        else
        {
            intersectionGeometryRef = null;
        }
    }

    /**
     * Set the dimensions of the intersection.
     *
     * @param volume intersection volume
     * @param height height of the intersection.
     * @param width width of the intersection.
     * @param depth depth of the intersection.
     */
    protected void set(double volume, double height, double width, double depth)
    {
        this.volume = volume;
        this.height = height;
        this.width = width;
        this.depth = depth;
        // Whichever set method supplies the last missing value releases the geometry.
        clearWhenComplete();
    }

    /**
     * Releases the intersection geometry once the dimensions and the concave volume are known.
     */
    private void clearWhenComplete()
    {
        if (volume >= 0 && height >= 0 && width >= 0 && depth >= 0
                && concaveVolume >= 0)
        {
            clear();
        }
    }

    /**
     * Sets the known concave volume.
     * @param volume the known concave volume.
     */
    public void set(double volume)
    {
        this.concaveVolume = volume;
        clearWhenComplete();
    }

    /**
     * Gets the volume of the Intersection.
     *
     * @param algorithm
     * @return volume of the intersection.
     */
    public double getVolume(int algorithm)
    {
        return volume;
    }

    /**
     * Gets the width of the Intersection.
     *
     * @return width.
     */
    public double getWidth()
    {
        return width;
    }

    /**
     * Gets the height of the Intersection.
     *
     * @return height.
     */
    public double getHeight()
    {
        return height;
    }

    /**
     * Gets the depth of the Intersection.
     *
     * @return depth.
     */
    public double getDepth()
    {
        return depth;
    }

    /**
     * @return polygonal representation of the intersection.
     */
    protected PolygonBrep getIntersectionGeometry()
    {
        return intersectionGeometryRef != null
                ? intersectionGeometryRef.get()
                : null;
    }

    /**
     * Add intersecting pair. The first added pair is considered to be the main pair.
     *
     * @param first intersecting first
     * @param second intersecting second
     */
    public void addIntersectionPair(GEntity first, GEntity second)
    {
        pairs.add(new GEntity[] {first, second});
    }

    /**
     * Returns all intersection partners from intersection record of this class. If the entity has
     * no geometry, recursively picks intersection partners of the direct subobjects.
     *
     * @param entity checked {@link SEntity} object
     * @return all intersection partners from intersection record of the geometry of the entity or
     *         of its direct subobjects.
     */
    public GEntity[] getIntersected(SEntity entity)
    {
        GEntity geometry = entity.getGeometry();
        if (geometry != null)
        {
            // When the entity has geometry, only that geometry's partners are returned and its
            // children are not consulted.
            return getIntersected(geometry);
        }
        SortedSet<SEntity> decomposedEntities =
            entity.getRelated(SDecomposes.class, true,
                SEntity.class,
                1);
        ArrayList<GEntity> intersectors =
            (decomposedEntities.isEmpty() ? null : new ArrayList<GEntity>());

        for (SEntity sEntity : decomposedEntities)
        {
            // Children without geometry recurse in turn.
            GEntity[] subIntersected = getIntersected(sEntity);
            for (int i = 0; i < subIntersected.length; i++)
            {
                intersectors.add(subIntersected[i]);
            }
        }

        // Never null: an entity with no geometry and no children gives an empty array.
        return intersectors != null
                ? intersectors.toArray(new GEntity[intersectors.size()])
                : new GEntity[0];
    }

    /**
     * Returns all intersection partners for the provided geometry parameter.
     *
     * @param geom checked geometry
     * @return all intersection partners from intersection record of geometry parameter
     */
    public GEntity[] getIntersected(GEntity geom)
    {
        ArrayList<GEntity> intersected = new ArrayList<GEntity>(pairs.size());
        for (GEntity[] pair : pairs)
        {
            // Compared by identity. A geometry in several pairs yields several partners, and one
            // paired with itself is listed twice.
            if (pair[0] == geom)
            {
                intersected.add(pair[1]);
            }
            if (pair[1] == geom)
            {
                intersected.add(pair[0]);
            }
        }
        return intersected.toArray(new GEntity[intersected.size()]);
    }

    /**
     * Returns an intersecting geometry pair from a provided SEntity. It tries to get a geometry
     * from the parameter SEntity and if it is null, tries the method for the related component
     * entities that have geometries.
     *
     * @param entity checked {@link SEntity}
     * @return an intersecting pair related to the parameter entity
     */
    public GEntity[] getIntersectingPair(SEntity entity)
    {
        GEntity geom = entity.getGeometry();
        if (geom != null)
        {
            return findPair(geom);
        }
        Iterator<SEntity> iter =
            entity.getRelated(SDecomposes.class, true,
                SEntity.class).iterator();
        while (iter.hasNext())
        {
            SEntity sEntity = iter.next();

            // Depth-first, so the first child with a pair wins. Returns null if none has one.
            GEntity[] interPair = getIntersectingPair(sEntity);
            if (interPair != null)
            {
                return interPair;
            }
        }
        return null;
    }

    /**
     * @param geom geometry we are looking for the intersection pair for.
     * @return the intersecting pair which has the geom given as parameter
     */
    private GEntity[] findPair(GEntity geom)
    {
        for (GEntity[] pair : pairs)
        {
            if (pair[0] == geom || pair[1] == geom)
            {
                return pair;
            }
        }
        return null;
    }

    /**
     * @return the first entity of the first intersecting pair
     */
    public GEntity getIntersecting()
    {
        return pairs.get(0)[0];
    }

    /**
     * @return the second entity of the first intersecting pair
     */
    public GEntity getIntersected()
    {
        return pairs.get(0)[1];
    }

    /**
     * Release the intersection geometry for garbage collection.
     */
    public void clear()
    {
        setIntersectionGeometry(null);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Intersection of ");
        for (Iterator<GEntity[]> it = pairs.iterator(); it.hasNext();)
        {
            GEntity[] g = it.next();
            sb.append(Arrays.toString(g));
            if (it.hasNext())
            {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * @return the concaveVolume
     */
    protected double getConcaveVolume()
    {
        return concaveVolume;
    }

    /**
     * @param concaveVolume the concaveVolume to set
     */
    protected void setConcaveVolume(double concaveVolume)
    {
        this.concaveVolume = concaveVolume;
    }

    /**
     * Calculates and stores the z offset of the origin of the intersecting entity from the given
     * bottom elevation.
     * @param bottom elevation of the bottom of the lower entity
     */
    protected void calculateOriginOffsetFromLower(double bottom)
            {
        Point pos = new Point(0d,0d,0d);
        // Example: the intersecting element's origin is at z 3.2 and the lower entity's bottom at
        // 3.0, giving an offset of 0.2. This must run before getBottomElevation(), which otherwise
        // uses 0.
        IComponent parent = (IComponent)getIntersecting().getParent();
        // Transforming the point (0,0,0) gives the parent's origin in world coordinates.
        Java3dPlugin.getInstance().getSceneModel().getTransform(parent).transform(pos);
        originOffsetFromLower = pos.z - bottom;
            }

    /**
     * The bottom of the intersection can be calculated if the intersecting entity is known.
     * @param intersecting one of the participants of the intersection. Must be the same passed to
     * {@link #addIntersectionPair(GEntity, GEntity)}
     * @return the bottom elevation of the intersection box.
     */
    public double getBottomElevation(SEntity intersecting)
    {
        // The entity must belong to a pair, or pair is null and this throws. With an offset of 0.2
        // and the origin now at z 5.2, the bottom is 5.0, so the box follows the element.
        GEntity[] pair = getIntersectingPair(intersecting);
        Point pos = new Point(0d,0d,0d);
        IComponent parent = (IComponent)pair[0].getParent();
        Java3dPlugin.getInstance().getSceneModel().getTransform(parent).transform(pos);
        return pos.z - originOffsetFromLower;
    }

    /**
     * @return the originOffsetFromLower
     */
    public double getOriginOffsetFromLower()
    {
        return originOffsetFromLower;
    }

    /**
     * Convex hull coordinates must be set in world coordinates, but are stored in pairs[0]
     * local coordinate system.
     * @param points coordinates of points contained in the convex hull
     */
    protected void setConvexHullPoints(Tuple3d[] points)
    {
        if (points == null)
        {
            this.convexHullPoints = null;
            return;
        }
        // Points arrive in world coordinates and are stored relative to the main pair's first
        // geometry, so they move with it. For example, with a global translation of (10,0,0),
        // world point (12,3,0) is stored as (2,3,0).
        TransformationMatrix matrix = pairs.get(0)[0].getGlobalTransformation();
        matrix.invert();
        this.convexHullPoints = new Point[points.length];
        for (int i = 0; i < points.length; i++)
        {
            Point tPoint = new Point(points[i]);
            matrix.transform(tPoint);
            this.convexHullPoints[i] = tPoint;
        }
    }

    /**
     * Computes convex hull for the intersection and stores it for later use, unless it has
     * already been set.
     *
     * @return convex hull
     */
    private Point[] computeConvexHullPoints()
    {
        // Compute convex hull only if it is not preprocessed
        if (convexHullPoints == null)
        {
            // Computed once. A stored hull is reused until setConvexHullPoints(null) clears it.
            Point[] footprint;
            // A duplicate uses only the intersecting object's footprint. Otherwise the two layout
            // areas are intersected and reduced to their convex hull.
            if (duplicate)
            {
                // Use the footprint of the intersecting object.
                footprint = LayoutPlugin.getFootprint((IComponent)getIntersecting().getParent());
            }
            else
            {
                // Take the intersection of two layout objects
                Area intersectionArea =
                    LayoutPlugin.getAreaCopy((IComponent)getIntersecting().getParent());
                intersectionArea.intersect(LayoutPlugin.getAreaCopy((IComponent)getIntersected().getParent()));

                footprint = LayoutPlugin.areaToConvexHull(intersectionArea);
            }
            this.setConvexHullPoints(footprint);
        }
        return this.convexHullPoints;
    }
    
    /**
     * Convex Hull is calculated for the intersection. The polygon points are transformed to the
     * global coordinate system.
     * @param pair the member of the pair for which the convex hull points will be calculated.
     *
     * @return the convex hull coordinates
     */ 
    public Point[] getConvexHullPoints(SEntity pair)
    {
        // Stored points go back to world coordinates through the global transformation of pair[0]
        // of the pair holding the given entity. Continuing the example, a translation of (20,0,0)
        // returns (22,3,0).
        TransformationMatrix matrix =
            getIntersectingPair(pair)[0].getGlobalTransformation();
        Point[] localPoints = computeConvexHullPoints();
        // Transforms a deep copy so the cached local points are not overwritten.
        Point[] globalPoints = GeomUtils.deepCopy(localPoints);
        for (int i = 0; i < localPoints.length; i++)
        {
            matrix.transform(globalPoints[i]);
        }
        return globalPoints;
    }

    /**
     * Gets the global bounding box of this intersection. The z range runs from the bottom
     * elevation of the intersection up by the height of the intersection.
     *
     * @param intersecting member of the intersection pair used to receive the transformation matrix.
     * @param minPoint output parameter for the minimum point of a bounding box.
     * @param maxPoint output parameter for the maximum point of a bounding box.
     */
    public void getBoundingBox(SEntity intersecting, Point minPoint, Point maxPoint)
    {
        GeomUtils.getBoundingBox(getConvexHullPoints(intersecting), minPoint, maxPoint);
        // Only x and y come from the hull. The z range is replaced by the bottom elevation and the
        // height, so bottom 5.0 and height 0.3 give 5.0 to 5.3.
        minPoint.z = getBottomElevation(intersecting); 
        maxPoint.z = minPoint.z + getHeight();
    }
    
    /**
     * Checks if two geometries are the intersection pair of this intersection.
     * 
     * @param first one of the geometries.
     * @param second the other geometry.
     * @return true if the geometries are the intersection pair of this intersection.
     */
    public boolean isInterSectingPair(GEntity first, GEntity second)
    {
        for (GEntity[] pair : pairs)
        {
            // Order-independent identity check over all pairs, not just the main one.
            if ((pair[0] == first && pair [1] == second ) || (pair[1] == first && pair [0] == second))
            {    return true;
            }                
        }
        return false;
    }

}
