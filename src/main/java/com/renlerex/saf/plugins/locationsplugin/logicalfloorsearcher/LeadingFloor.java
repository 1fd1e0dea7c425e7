package com.renlerex.saf.plugins.locationsplugin.logicalfloorsearcher;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

/**
 * Wraps one storey with its lazily cached elevation, footprint and bounding box. Equality and hash
 * go by the storey alone, so two instances for the same storey are equal even when one has had its
 * footprint replaced through setFootprint. Natural order is by elevation, then by storey id.
 */
@ExtensionInterface
public class LeadingFloor implements Comparable<LeadingFloor>
{
    /** The floor object */
    private SBuildingStorey floor;
    /** The footprint of the floor calculated from the <code>SContains</code> relation. */
    private Point[] footprint = null;

    /** Dummy bounding box for floors without entity in them. */
    private static final BoundingBox EMPTY_BOUNDING_BOX = new BoundingBox();

    /**
     * The bounding box of the floor calculated from the <code>SContains</code> relation points.
     */
    private BoundingBox boundingBox = null;

    /**
     * -Double.MAX_VALUE marks "not read yet". A storey whose bottom elevation really is that value
     * is reread on every call.
     */
    private double elevation = -Double.MAX_VALUE;

    /** Temporary geometries used for finding out distances from entities to leading floors. */
    private static Point[] scratchFootprint = {new Point(), new Point(), new Point(), new Point()};
    /**
     * If true, the order of this floor is related to the model somehow. The floor should not be
     * combined with other floors.
     */
    private boolean userRelated;

    public LeadingFloor( SBuildingStorey floor )
    {
        this.floor = floor;
    }

    /**
     * Gets the squared distance from this floor to given entity.
     * 
     * @param nearEntity
     *            the entity that is the distance to.
     * @return the squared distance.
     */
    public double getDistance( SEntity nearEntity )
    {
        // Both terms are squared, so the result is a squared distance and should only be compared
        // with other squared values.
        double elevationDistance = getElevationDistance( nearEntity );
        double horizontalDistance = getHorizontalDistance( nearEntity );
        return elevationDistance * elevationDistance + horizontalDistance * horizontalDistance;
    }

    /**
     * Gets the leading floor, plain actual instance of Storey.
     * 
     * @return the leading floor object
     */
    public SBuildingStorey getFloor()
    {
        return floor;
    }

    public boolean isEmpty()
    {
        return floor.getRelated( SContains.class ).isEmpty();
    }

    /**
     * Computes the distance between given entity and the footprint of the floor.
     * 
     * @param nearEntity
     *            Near entity
     */
    public double getHorizontalDistance( SEntity nearEntity )
    {
        synchronized ( scratchFootprint )
        {
            computeBoxCorners( nearEntity, scratchFootprint );
            // Besides supplying the hull, this call makes sure the footprint field is filled,
            // because the distance call below reads the field directly.
            Point[] floorFootprint = getFootprint();
            for ( Point p : scratchFootprint )
            {
                // If any corner of the entity's box lies inside the floor hull, the horizontal
                // distance is zero. The same holds when a hull vertex lies inside the entity's
                // box. Otherwise the polygon-to-polygon distance is used.
                if ( GeomUtils2D.pointInPolygon( p, floorFootprint ) )
                {
                    return 0.0;
                }
            }
            if ( hasVertexInside( floorFootprint, scratchFootprint ) )
            {
                return 0.0;
            }
            return GeomUtils2D.polygonPolygonDistance( scratchFootprint, footprint );
        }
    }

    /**
     * Computes the elevation distance.
     * 
     * @param nearEntity
     *            Near entity
     */
    public double getElevationDistance( SEntity nearEntity )
    {
        double bottom;
        if ( nearEntity instanceof SProduct )
        {
            // Products use their own bottom elevation. Other entities read the global bottom
            // elevation, which is unboxed from Double and so must not be null.
            bottom = ( (SProduct)nearEntity ).bottomElevation.getDoubleValue();
        }
        else
        {
            bottom = ( (Double)IdentificationType.GLOBAL_BOTTOM_ELEVATION.getValue( nearEntity ) );
        }
        // Signed: positive when the floor lies above the entity's bottom. Callers that square it
        // lose the sign.
        double distance = getElevation() - bottom;
        return distance;
    }

    /**
     * Gets the elevation level for this leading floor.
     * 
     * @return the Elevation level
     */
    public double getElevation()
    {
        if ( elevation == -Double.MAX_VALUE )
        {
            elevation = floor.bottomElevation.getDoubleValue();
        }
        return elevation;
    }

    /**
     * Gets the bounding box of this floor calculated from the SContains relation entities. Computes
     * the bounding box if not already done for this object, and then stores the box.
     */
    BoundingBox getBoundingBox()
    {
        if ( this.boundingBox == null )
        {
            // Starts inverted, with min at +MAX and max at -MAX, so the first combine sets both
            // corners to a real point.
            this.boundingBox = new BoundingBox(
                    new Point( Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE ),
                    new Point( -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE ) );
            SortedSet<SEntity> floorEntities =
                floor.getRelated( SContains.class, true, SEntity.class );
            if ( !floorEntities.isEmpty() )
            {
                Point3d lowerBound = new Point3d();
                Point3d upperBound = new Point3d();
                for ( SEntity floorEntity : floorEntities )
                {
                    // lowerBound and upperBound are reused for each entity; combine reads their
                    // values, so reuse is fine.
                    ModelSearchTreePlugin.getInstance()
                        .getBounds( floorEntity, lowerBound, upperBound );
                    this.boundingBox.combine( lowerBound );
                    this.boundingBox.combine( upperBound );
                }
            }
            else
            {
                // Every empty floor shares this one static instance. getBoundingBoxDistance
                // recognises it by identity (==), so a fresh empty box here would no longer be
                // treated as "no horizontal distance".
                this.boundingBox = EMPTY_BOUNDING_BOX;
            }
        }
        return boundingBox;
    }

    /**
     * Gets the footprint of this floor as the convex hull of the contained entities' corner
     * points. Computed lazily.
     */
    public Point[] getFootprint()
    {
        // Computed only while null. After setFootprint has stored a merged shape, that shape is
        // returned instead of the contained entities' hull.
        if ( this.footprint == null )
        {
            SortedSet<SEntity> floorEntities =
                floor.getRelated( SContains.class, true, SEntity.class );
            ArrayList<Point> p2Bounds = new ArrayList();
            for ( SEntity entity : floorEntities )
            {
                collectFootprintPoints( entity, p2Bounds );
            }
            List<Point> convexHull = GeomUtils.convexHull2d( p2Bounds );
            footprint = convexHull.toArray( new Point[convexHull.size()] );
        }
        return footprint;
    }

    void setFootprint( Point[] footprint )
    {
        this.footprint = footprint;
    }

    /**
     * Recurses through SDecomposes. Only leaf entities contribute corners, so an aggregate's own
     * box is never added next to its parts.
     */
    private void collectFootprintPoints( SEntity entity, ArrayList<Point> collector )
    {
        SortedSet<SEntity> children = entity.getRelated( SDecomposes.class, true, SEntity.class );
        if ( !children.isEmpty() )
        {
            for ( SEntity child : children )
            {
                collectFootprintPoints( child, collector );
            }
        }
        else
        {
            addEntityCorners( entity, collector );
        }
    }

    /**
     * Adds the bounding box as a rectangle corner points onto the given ArrayList.
     * 
     * @param entity
     *            the entity to calculate bounding box points for
     * @param p2Bounds
     *            the arraylist to append the corners to, x and y only
     */
    private void addEntityCorners( SEntity entity, ArrayList<Point> p2Bounds )
    {
        // A fresh array is needed per entity because the points are kept in the collector; reusing
        // scratch points would alias every entry.
        Point[] bounds = {new Point(), new Point(), new Point(), new Point()};
        computeBoxCorners( entity, bounds );
        p2Bounds.addAll( Arrays.asList( bounds ) );
    }

    /**
     * Fills bounds with the entity's box as a flat rectangle in the order lower-left, lower-right,
     * upper-right, upper-left, all with z = 0. Example: lower (0,0), upper (4,3) gives (0,0),
     * (4,0), (4,3), (0,3). Slots 0 and 2 receive getBounds output, and the other two corners are
     * derived from them.
     */
    private void computeBoxCorners( SEntity entity, Point[] bounds )
    {
        Point lowerPoint = bounds[0];
        Point upperPoint = bounds[2];
        ModelSearchTreePlugin.getInstance().getBounds( entity, lowerPoint, upperPoint );

        /*
         * Because we are using two-dimensional polygon we need only two extreme points in
         * horizontal plane diagonal to each other and need to form second diagonal in plane.
         */
        Point p4 = bounds[3];
        p4.set( lowerPoint );
        p4.y += upperPoint.y - lowerPoint.y;

        Point lowerPointRight = bounds[1];
        lowerPointRight.set( upperPoint );
        lowerPointRight.y -= upperPoint.y - lowerPoint.y;

        // Canonicalization of footprint list
        // Actually only points on the same plane
        // p4 should be on the same plane

        p4.z = 0;
        lowerPoint.z = 0;
        upperPoint.z = 0;
        lowerPointRight.z = 0;
    }

    /**
     * Must stay consistent with equals, which compares only the storey.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( floor == null ? 0 : floor.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        LeadingFloor other = (LeadingFloor)obj;
        if ( floor == null )
        {
            if ( other.floor != null )
                return false;
        }
        else if ( !floor.equals( other.floor ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Ordering leading floors in ascending elevation order (lowest first). LeadingFloors at the
     * same elevation are ordered using their storey ID so that the set/sorted list will/can
     * contain several floors with same elevation level.
     */
    @Override
    public int compareTo( LeadingFloor otherFloor )
    {
        // Lower elevation sorts first. Equal elevations fall back to storey id, so sorted sets
        // keep distinct storeys at the same level.
        double difference = getElevation() - otherFloor.getElevation();
        return difference == 0 ? getFloor().getId() - otherFloor.getFloor().getId()
            : ( difference < 0 ? -1 : 1 );
    }

    /**
     * Gets the distance between this floor bounding box (combined from SContains relationed
     * entities) and given floor.
     */
    public double getBoundingBoxDistance( LeadingFloor otherFloor )
    {
        double elevationDistance = getElevation() - otherFloor.getElevation();
        BoundingBox thisBox = getBoundingBox();
        BoundingBox otherBox = otherFloor.getBoundingBox();
        // An empty floor has no meaningful extent, so a box on either side counts as overlapping
        // and only elevation contributes.
        if ( ( thisBox == EMPTY_BOUNDING_BOX ) || ( otherBox == EMPTY_BOUNDING_BOX )
            || thisBox.intersect( otherBox ) )
        {
            // Intersection, no horizontal distance
            return elevationDistance * elevationDistance;
        }
        return elevationDistance * elevationDistance + boxDistanceSquared( thisBox, otherBox );
    }

    /**
     * Only x and y are compared. z is ignored because elevation is handled separately by the
     * callers. The result is squared.
     */
    private double boxDistanceSquared( BoundingBox thisBox, BoundingBox otherBox )
    {
        Point3d lower1 = new Point3d();
        Point3d upper1 = new Point3d();
        Point3d lower2 = new Point3d();
        Point3d upper2 = new Point3d();
        thisBox.getLower( lower1 );
        thisBox.getUpper( upper1 );
        otherBox.getLower( lower2 );
        otherBox.getUpper( upper2 );
        double xdist = getAxisDistance( lower1.x, upper1.x, lower2.x, upper2.x );
        double ydist = getAxisDistance( lower1.y, upper1.y, lower2.y, upper2.y );
        return xdist * xdist + ydist * ydist;
    }

    /**
     * Gets the (squared) bounding box distance between this leading floor and an IFC entity
     * bounding box.
     * 
     * @param entity
     *            The IFC entity
     * @return the squared distance.
     */
    double getEntityBoundingBoxDistance( SEntity entity )
    {
        double elevationDistance = getElevationDistance( entity );
        Point3d lower = new Point3d();
        Point3d upper = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds( entity, lower, upper );
        BoundingBox entityBox = new BoundingBox( lower, upper );
        if ( getBoundingBox() == EMPTY_BOUNDING_BOX )
        {
            return elevationDistance * elevationDistance;
        }
        return elevationDistance * elevationDistance + boxDistanceSquared( getBoundingBox(), entityBox );
    }

    /**
     * Gap between two intervals on one axis, zero when they overlap or touch. Example: [0,5] and
     * [8,10] give max(0,8) - min(5,10) = 3. [0,5] and [3,9] give 3 - 5 = -2, which becomes 0.
     */
    public static double getAxisDistance( double min1, double max1, double min2, double max2 )
    {
        double dist = Math.max( min1, min2 ) - Math.min( max1, max2 );
        return dist > 0 ? dist : 0;
    }

    /**
     * Computes the squared distance between this floor and given floor.
     * 
     * @param otherFloor
     *            other leading floor
     * @return distance squared
     */
    public double getDistance( LeadingFloor otherFloor )
    {
        // Squared distance between floors. The horizontal part is zero when any vertex of either
        // hull lies inside the other.
        double elevationDistance = getElevation() - otherFloor.getElevation();
        double horizontalDistance = 0;
        {
            // Ugly way to see if we are inside another.
            boolean intersecting =
                hasVertexInside( getFootprint(), otherFloor.getFootprint() )
                    || hasVertexInside( otherFloor.getFootprint(), getFootprint() );
            if ( !intersecting )
            {
                horizontalDistance =
                    GeomUtils2D.polygonPolygonDistance( getFootprint(),
                                                        otherFloor.getFootprint() );
            }
        }
        return elevationDistance * elevationDistance + horizontalDistance * horizontalDistance;
    }

    /**
     * True when at least one vertex of polygon lies inside polygonOuter.
     */
    private boolean hasVertexInside( Point[] polygon, Point[] polygonOuter )
    {
        for ( Point point : polygon )
        {
            if ( GeomUtils2D.pointInPolygon( point, polygonOuter ) )
            {
                return true;
            }
        }
        return false;
    }

    void setUserRelated( boolean userRelated )
    {
        this.userRelated = userRelated;
    }

    /**
     * Checks if this object has known relation to model.
     * 
     * @return TRUE i.e. has known relation to model
     */
    public boolean isUserRelated()
    {
        return this.userRelated;
    }
}
