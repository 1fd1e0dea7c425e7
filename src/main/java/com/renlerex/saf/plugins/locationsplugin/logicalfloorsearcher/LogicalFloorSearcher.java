package com.renlerex.saf.plugins.locationsplugin.logicalfloorsearcher;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.WithClassFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Utility for finding logical floor objects given entities or floors.
 */
@ExtensionInterface
public class LogicalFloorSearcher
{

    /** The leading floors on the model. */
    private List<LeadingFloor> leadingFloors = null;

    /** Lazy floor cache. */
    private HashMap<SBuildingStorey, LeadingFloor> floorCache = new HashMap<SBuildingStorey, LeadingFloor>();

    /**
     * Maps a non-leading storey to its nearest leading storey. A null result reads back as null,
     * so such storeys are searched again on every call.
     */
    private HashMap<SBuildingStorey, SBuildingStorey> logicalFloorCache = new HashMap<SBuildingStorey, SBuildingStorey>();

    /**
     * Maximum elevation gap from a group's first floor within one elevation group, in the same
     * units as bottomElevation.
     */
    private final double tolerance;

    public LogicalFloorSearcher( double tolerance )
    {
        this.tolerance = tolerance;
    }

    /**
     * A storey that is itself leading maps to itself, matched by identity. Any other storey maps
     * to its nearest leading floor, which is then cached.
     */
    public SBuildingStorey getLogicalFloor( SBuildingStorey floor )
    {
        List<LeadingFloor> leadingFloors = getLeadingFloors();
        for ( LeadingFloor diffF : leadingFloors )
        {
            if ( diffF.getFloor() == floor )
            {
                return floor;
            }
        }
        SBuildingStorey logicalFloor = logicalFloorCache.get( floor );
        if ( logicalFloor == null )
        {
            logicalFloor = findNearestFloor( floor, leadingFloors );
            logicalFloorCache.put( floor, logicalFloor );
        }
        return logicalFloor;
    }

    /**
     * Candidates are visited in bounding-box order, and the loop stops at the first zero distance.
     * Among several zero-distance floors, the earliest in that order wins. Returns null when there
     * are no leading floors.
     */
    private SBuildingStorey findNearestFloor( SBuildingStorey floor, List<LeadingFloor> leadingFloors )
    {
        double nearestDistance = Double.MAX_VALUE;
        LeadingFloor nearestFloor = null;

        // precalculated data caching pattern
        LeadingFloor leadingFloor = getOrCreateLeadingFloor( floor );

        // Sort by bounding box elevation distance
        LeadingFloor[] floors = getSortedFloors( leadingFloor, leadingFloors );

        for ( LeadingFloor curFloor : floors )
        {
            double distance = curFloor.getDistance( leadingFloor );
            if ( distance < nearestDistance )
            {
                nearestDistance = distance;
                nearestFloor = curFloor;
            }
            if ( distance == 0 )
            {
                break;
            }
        }
        return nearestFloor != null ? nearestFloor.getFloor() : null;
    }

    /**
     * Gets the sorted floors.
     * 
     * @param floor
     *            Leading floor data for closest floor is searched for
     * @return Leading floors in distance order
     */
    public LeadingFloor[] getSortedFloors( final LeadingFloor floor, List<LeadingFloor> leadingFloors )
    {
        // Sorts a copy, so the unmodifiable list from getLeadingFloors is untouched.
        LeadingFloor[] floors = leadingFloors.toArray( new LeadingFloor[leadingFloors.size()] );
        Arrays.sort( floors, new Comparator<LeadingFloor>()
        {
            private int compareByBoxDistance( LeadingFloor o1, LeadingFloor o2 )
            {
                return Double.compare( floor.getBoundingBoxDistance( o1 ), floor.getBoundingBoxDistance( o2 ) );
            }

            @Override
            public int compare( LeadingFloor o1, LeadingFloor o2 )
            {
                return compareByBoxDistance( o1, o2 );
            }
        } );
        return floors;
    }

    /**
     * Collects at most ten floors which are close vertically to the given entity, sorted by
     * bounding box distance.
     */
    LeadingFloor[] getNearbyFloors( final SEntity entity, List<LeadingFloor> leadingFloors )
    {
        // At most ten slots. When fewer floors pass the filter, trailing slots stay null and only
        // the first count are sorted.
        LeadingFloor[] nearbyLeadingFloors = new LeadingFloor[Math.min( 10, leadingFloors.size() )];
        int count = 0;
        for ( LeadingFloor floor : leadingFloors )
        {
            // The distance is signed, so every floor at or below the entity's bottom passes this
            // test.
            if ( floor.getElevationDistance( entity ) < 15000d * 15000d )
            {
                nearbyLeadingFloors[count++] = floor;
            }
            // Stops once the array is full, so only the first matches in list order, lowest
            // elevation first, are kept.
            if ( count >= nearbyLeadingFloors.length )
            {
                break;
            }
        }
        // Sort the nearby floors by bounding box distance
        Arrays.sort( nearbyLeadingFloors, 0, count, new Comparator<LeadingFloor>()
        {
            private int compareByFloorDistance( LeadingFloor o1, LeadingFloor o2 )
            {
                return Double.compare( o1.getEntityBoundingBoxDistance( entity ), o2.getEntityBoundingBoxDistance( entity ) );
            }

            @Override
            public int compare( LeadingFloor o1, LeadingFloor o2 )
            {
                return compareByFloorDistance( o1, o2 );
            }
        } );
        return nearbyLeadingFloors;
    }

    /**
     * One LeadingFloor per storey for this searcher's lifetime, so cached and merged footprints
     * persist across calls.
     */
    private LeadingFloor getOrCreateLeadingFloor( SBuildingStorey floor )
    {
        LeadingFloor leadingFloor = floorCache.get( floor );
        if ( leadingFloor == null )
        {
            leadingFloor = new LeadingFloor( floor );
            floorCache.put( floor, leadingFloor );
        }
        return leadingFloor;
    }

    /**
     * Gets the nearest logical floor to given entity. First checks if the entity has an
     * IfcBuildingStorey as its SEntity instance, and returns it. If not, finds nearest leading
     * floor from currently considered leading floors.
     * 
     * @param entity
     *            entity for which the nearest logical floor is searched
     * @return nearest logical floor object to entity
     */
    public SBuildingStorey getLogicalFloor( SEntity entity )
    {
        // An entity that already resolves to a storey is mapped through that storey rather than by
        // geometry.
        SEntity storeyObject = ConstructionUtils.getStoreyObject( entity );
        if ( storeyObject instanceof SBuildingStorey )
        {
            return getLogicalFloor( (SBuildingStorey)storeyObject );
        }

        List<LeadingFloor> leadingFloors = getLeadingFloors();
        double shortestDistance = Double.MAX_VALUE;
        LeadingFloor shortestDistFloor = null;
        LeadingFloor[] nearbyLeadingFloors = getNearbyFloors( entity, leadingFloors );

        // Deal with overlapping floors
        for ( int i = 0; i < Math.min( nearbyLeadingFloors.length, 10 ); i++ )
        {
            LeadingFloor floor = nearbyLeadingFloors[i];
            if ( floor == null )
            {
                break;
            }
            double distance = floor.getDistance( entity );

            // Zero requires both zero elevation distance and a box corner inside the footprint.
            // The first such floor is taken.
            if ( distance == 0.0 )
            { // dist 0 can be returned on several floors when inside
                shortestDistFloor = floor;
                shortestDistance = 0.0;
                break;
            }
            // The first candidate is always accepted, whatever its distance.
            if ( shortestDistFloor == null )
            {
                shortestDistance = distance;
                shortestDistFloor = floor;
            }
            else if ( distance < shortestDistance )
            {
                shortestDistance = distance;
                shortestDistFloor = floor;
            }
        }
        return shortestDistFloor != null ? shortestDistFloor.getFloor() : null;
    }

    /**
     * Returns a storey from the first architecture model whose closest storey lies within 1000 of
     * the given floor's bottom elevation. Later models are not examined after a match. On equal
     * distance, the first storey seen is kept. Returns null if nothing matches.
     */
    public SBuildingStorey getBestMatchingArchitecturalStorey( SBuildingStorey floor )
    {
        Enumeration<?> e = ProductModelHandlingPlugin.getInstance().getCurrentModel().getEntities( SModel.class,
                                                                                                               null,
                                                                                                               false );
        while ( e.hasMoreElements() )
        {
            SModel model = (SModel)e.nextElement();
            if ( BuildingIndustryDomains.ARCHITECTURE.equals( model.getDomain() ) )
            {
                double elevation = Double.MAX_VALUE;
                SBuildingStorey matchingFloor = null;
                Enumeration<?> storeys = model.getEntities( SBuildingStorey.class, null, false );
                while ( storeys.hasMoreElements() )
                {
                    SBuildingStorey storey = (SBuildingStorey)storeys.nextElement();
                    double distance =
                        Math.abs( storey.bottomElevation.getDoubleValue() - floor.bottomElevation.getDoubleValue() );
                    if ( distance < elevation )
                    {
                        elevation = distance;
                        matchingFloor = storey;
                    }
                }
                if ( matchingFloor != null && elevation < 1000 )
                {
                    return matchingFloor;
                }
            }
        }
        return null;
    }

    /**
     * Return the leading floors on the loaded model, lazy evaluated
     * 
     * @return the leading floors
     */
    public List<LeadingFloor> getLeadingFloors()
    {
        // Without a loaded model, the empty list is not cached, so a later call after loading
        // computes the floors. Once computed, they are kept for the life of this searcher.
        if ( leadingFloors == null )
        {
            if ( !ProductModelHandlingPlugin.getInstance().isModel() )
            {
                return Collections.emptyList();
            }
            leadingFloors = collectLeadingFloors();
            regroupFloors( leadingFloors );
        }
        return Collections.unmodifiableList( leadingFloors );
    }

    /**
     * Returns all leading floors of whole model, Actual layer structure.
     * 
     * @return leading floor list (ordered by floor bottom elevations ). The order of elements is
     *         whatever determined in <code>Collections.sort(infoList)</code>
     */
    public List<LeadingFloor> collectLeadingFloors()
    {
        // Domain tiers are tried in order, and the first tier that yields any storey is used. ANY
        // accepts every model, so the last tier is a catch-all.
        BuildingIndustryDomains[][] domains =
            {
                { BuildingIndustryDomains.ARCHITECTURE, BuildingIndustryDomains.INVENTORY },
                { BuildingIndustryDomains.STRUCTURAL_ELEMENTS, BuildingIndustryDomains.STEEL_STRUCTURE,
                    BuildingIndustryDomains.PREFAB_CONCRETE },
                { BuildingIndustryDomains.ANY } };

        ArrayList<LeadingFloor> floors = new ArrayList<LeadingFloor>();

        for ( BuildingIndustryDomains[] ds : domains )
        {
            SModel[] models = findModelsInDomains( ds );
            for ( SModel model : models )
            {
                collectStoreyFloors( model, floors );
            }
            if ( !floors.isEmpty() )
            {
                break;
            }
        }

        // Federated floors are added after tier selection. Sorting comes last because
        // regroupFloors relies on elevation order.
        markFederatedFloors( floors );
        Collections.sort( floors );
        return floors;
    }

    /**
     * Creates or marks a LeadingFloor for every storey in the current model. Only those with
     * FederatedFloors relations are added, and only if not already present; contains compares by
     * storey.
     */
    private void markFederatedFloors( ArrayList<LeadingFloor> floors )
    {
        // get the explicitly defined floors, but make sure they are in the result set
        if ( ProductModelHandlingPlugin.getInstance().isModel() )
        {
            Enumeration<?> storeys =
                ProductModelHandlingPlugin.getInstance().getCurrentModel().getEntities( SBuildingStorey.class );
            while ( storeys.hasMoreElements() )
            {
                SBuildingStorey storey = (SBuildingStorey)storeys.nextElement();
                LeadingFloor queryFloor = getOrCreateLeadingFloor( storey );
                boolean userRelated = !storey.getUserRelated( UserDefinedRelations.FederatedFloors ).isEmpty();
                if ( userRelated )
                {
                    queryFloor.setUserRelated( true );
                }
                if ( !floors.contains( queryFloor ) && userRelated )
                {
                    floors.add( queryFloor );
                }
            }
        }
    }

    /**
     * In most cases the layers do not align fully, i.e. some floors are missing from part of
     * model. This method detects them by drawing rectangles around floors and expanding them by
     * intersection. Finally the intersecting floors are considered as single floor having
     * area=initial area + intersection area. Since this way multiple layers may merge to single
     * area, an elevation distance limit is applied here, too.
     * 
     * @param floors
     *            list of floors, not pruned or regrouped
     */
    private void regroupFloors( List<LeadingFloor> floors )
    {
        // Nothing to group for fewer than two floors. This also keeps getFloorElevationGroups from
        // reading index 0 of an empty list.
        if ( floors.size() <= 1 )
        {
            return;
        }
        // The groups are separate lists, so clearing floors afterwards does not empty them.
        List<List<LeadingFloor>> floorElevations = getFloorElevationGroups( floors );
        floors.clear();
        for ( List<LeadingFloor> fl : floorElevations )
        {
            if ( fl.size() > 1 )
            {
                // Detect intersecting floors
                retainRelevantFloors( fl );
                floors.addAll( fl );
            }
            else
            {
                // No intersection
                floors.addAll( fl );
            }
        }
    }

    /**
     * Partition the floor set fl to sublists so that empty sets are removed unless there are no
     * other sets, and then prune out the floors that are not overlapping to any floor with no
     * empty floors.
     * 
     * @param fl
     *            sublist of floors based on elevation
     */
    public void retainRelevantFloors( List<LeadingFloor> fl )
    {
        ArrayList<LeadingFloor> nonEmpty = new ArrayList<LeadingFloor>();
        for ( LeadingFloor f : fl )
        {
            if ( !f.isEmpty() )
            {
                nonEmpty.add( f );
            }
        }
        // When every floor in the group is empty, only the first in sorted order is kept, so the
        // group contributes exactly one floor.
        if ( nonEmpty.isEmpty() )
        { // everything is empty
          // only one to the list, removing the
            LeadingFloor first = fl.get( 0 ); // others messes up elevations
            fl.clear();
            fl.add( first );
            return;
        }

        ArrayList<LeadingFloor> toRemoveList = new ArrayList<LeadingFloor>();

        // Find intersecting polygons and replace the first one
        // with convex hull of the total intersected region
        for ( LeadingFloor f1 : nonEmpty )
        {
            if ( toRemoveList.contains( f1 ) || f1.isEmpty() )
            {
                /*
                 * Object.contains uses Object.equals that uses SEntity.equals that's true for
                 * different objects for when they are same instance of some IFC entity
                 */
                continue;
            }
            Area wholeFootprintArea = LayoutPlugin.polygonToArea( f1.getFootprint() );
            boolean intersectionFound = true;
            // Repeat passes until nothing more is absorbed. The growing area can reach floors that
            // were checked and skipped earlier in the same pass.
            while ( intersectionFound )
            {
                intersectionFound = false;
                for ( LeadingFloor f2 : nonEmpty )
                {
                    if ( f1 == f2 || toRemoveList.contains( f2 ) || f2.isEmpty() )
                    {
                        continue;
                    }
                    Area footprintArea = LayoutPlugin.polygonToArea( f2.getFootprint() );

                    if ( GeomUtils2D.areasIntersect( footprintArea, wholeFootprintArea, 100.0 ) )
                    {
                        toRemoveList.add( f2 );
                        wholeFootprintArea.add( footprintArea );
                        // Mutates the cached LeadingFloor, so later getFootprint calls for this
                        // storey return the merged shape.
                        f1.setFootprint( areaToFootprint( wholeFootprintArea ) );
                        intersectionFound = true;
                    }
                }
            }
        }
        // Drops absorbed floors first, then any empty floor still in the group.
        fl.removeAll( toRemoveList );
        for ( Iterator<LeadingFloor> iter = fl.iterator(); iter.hasNext(); )
        {
            if ( !nonEmpty.contains( iter.next() ) )
            {
                iter.remove();
            }
        }
    }

    /**
     * @param wholeFloorArea
     *            grouped floor area
     * @return convex hull or actual unmodified footprint
     */
    private Point[] areaToFootprint( Area wholeFloorArea )
    {
        ArrayList<Point[]> pss = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons( wholeFloorArea, pss, null );
        // A single polygon is returned as is. Disjoint pieces are replaced by their convex hull so
        // the footprint stays one polygon.
        if ( pss.size() == 1 )
        {
            return pss.get( 0 );
        }
        else
        {
            return LayoutPlugin.areaToConvexHull( wholeFloorArea );
        }
    }

    /**
     * Partitions given floors by elevation. Returns a list of lists. Each sublist contains the
     * floors belonging to that partition.
     * 
     * @param floors
     * @return the list of partitioned floor lists.
     */
    public List<List<LeadingFloor>> getFloorElevationGroups( List<LeadingFloor> floors )
    {
        // Expects a non-empty list sorted by elevation. A new group starts when a floor is
        // user-related or lies more than tolerance away from the current group's first floor.
        // Example with tolerance 500: 0, 300, 700, 900 give [0,300] and [700,900]. A user-related
        // floor opens its own group, but later floors can still join it.
        List<List<LeadingFloor>> floorElevations = new ArrayList<List<LeadingFloor>>();
        ArrayList<LeadingFloor> pfloors = new ArrayList<LeadingFloor>();
        floorElevations.add( pfloors );
        LeadingFloor floor = floors.get( 0 );
        pfloors.add( floor );
        double lastElevation = floor.getElevation();
        for ( ListIterator<LeadingFloor> fi = floors.listIterator( 1 ); fi.hasNext(); )
        {
            // Note that the list is ordered by elevation already
            floor = fi.next();
            double newElevation = floor.getElevation();
            if ( floor.isUserRelated() || Math.abs( newElevation - lastElevation ) > tolerance )
            {
                pfloors = new ArrayList<LeadingFloor>();
                lastElevation = newElevation;
                floorElevations.add( pfloors );
            }
            pfloors.add( floor );
        }
        return floorElevations;
    }

    /**
     * Appends the floors of IfcModel to given list of floors.
     * 
     * @param model
     *            current IfcModel
     * @param floors
     *            target list for floors, model storeys are appended to this list
     */
    private void collectStoreyFloors( SModel model, ArrayList<LeadingFloor> floors )
    {
        Enumeration<?> storeys = model.getEntities( SBuildingStorey.class );
        while ( storeys.hasMoreElements() )
        {
            SBuildingStorey storey = (SBuildingStorey)storeys.nextElement();
            floors.add( getOrCreateLeadingFloor( storey ) );
        }
    }

    private SModel[] findModelsInDomains( final BuildingIndustryDomains[] domains )
    {
        // If ANY appears in the requested domains, every model is accepted.
        WithClassFilter<SModel> filter = new WithClassFilter<SModel>( SModel.class )
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept( Entity input )
            {
                BuildingIndustryDomains modelDomain = ( (SModel)input ).getDomain();
                for ( BuildingIndustryDomains domain : domains )
                {
                    if ( domain.equals( modelDomain ) || BuildingIndustryDomains.ANY.equals( domain ) )
                    {
                        return true;
                    }
                }
                return false;
            }
        };
        return ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll( SModel.class, filter );
    }

    /**
     * Check if given floor is one with defined elevation value.
     * 
     * @param floor
     *            the floor to check
     * @return true if this floor is base of some leading floor
     */
    public boolean isLeadingFloor( SBuildingStorey floor )
    {
        List<LeadingFloor> leadingFloors = getLeadingFloors();
        for ( LeadingFloor fdata : leadingFloors )
        {
            if ( fdata.getFloor() == floor )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the associated building storeys for all products of the Renlerex model. Also adds the
     * federated floor to product relation to Renlerex model, if the federated floor is not yet set.
     */
    public void fillFloors()
    {
        // Relations are computed for all products first, and only then is each storey flagged as
        // populated.
        EntityFilterInterface filter = new EntityFilterInterface()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean accept( Entity input )
            {
                return FilteringPlugin.isSupportedClass( input.getClass() );
            }
        };
        Enumeration<?> products =
            ProductModelHandlingPlugin.getInstance().getCurrentModel().getEntities( SProduct.class,
                                                                                                filter );

        while ( products.hasMoreElements() )
        {
            SProduct product = (SProduct)products.nextElement();
            // This will cause the calculation of the floor relation, even if all the elements are
            // not yet known.
            product.getRelated( UserDefinedRelations.FederatedFloors, false );
        }
        for ( SBuildingStorey storey : ProductModelHandlingPlugin.getInstance().getCurrentModel().findAll( SBuildingStorey.class ) )
        {
            storey.setFederatedFloorPopulated( true );

        }
    }

}
