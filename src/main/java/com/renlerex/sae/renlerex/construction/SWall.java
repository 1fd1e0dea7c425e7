/*
 * SWall is a wall element whose quantities are filled in on demand by static calculators that
 * setCalculators attaches to its properties. Ten of them, the length, height, thickness, area and
 * gross area values with their minimum counterparts, all go through calculateQuantities. That
 * method computes all ten values in one pass from the wall's footprint, writes every one into its
 * property and returns only the one that was asked for. Door, window and empty-opening areas are
 * summed by following SVoids relations to openings and SFills relations to their fillers.
 * visualizeProperties draws the geometry behind selected quantities, and readObject restores
 * serialized fields under both older and current field names.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.BooleanProperty;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.PointListProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SConnectsPathElements;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.layoutplugin.AreaInfo;
import com.renlerex.saf.plugins.layoutplugin.FootprintInfo;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.sai.pmi.IBooleanCalculator;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.sai.pmi.IProperty;
import com.renlerex.smc.api.model.entities.Wall;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Color3f;

@ExtensionInterface
public class SWall
    extends SElement
    implements Wall
{
    static final long serialVersionUID = 3704234900238282295L;
    
    /** Property set name for wall properties.  */
    public static final String PSET_WALL_COMMON = "Pset_WallCommon";     
    
    /** Property set name for curtain wall properties.  */
    public static final String PSET_CURTAIN_WALL_COMMON = "Pset_CurtainWallCommon";
    
    /** Wall property for compartmentation. */
    public static final String PSET_WALL_COMMON_COMPARTMENTATION = "Compartmentation";
    
    
    /**
     * Asking for the net area runs the full calculateQuantities pass. That pass also overwrites
     * the other nine footprint quantities as a side effect, and only the value for area is
     * returned here.
     */
    private static final IDoubleCalculator areaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return  wall.calculateQuantities( wall.area );
        }
    };

    /**
     * Same shared pass as areaCalculator, returning the gross-area value that calculateQuantities
     * stores in the grossArea property.
     */
    private static final IDoubleCalculator grossAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return  wall.calculateQuantities( wall.grossArea );
        }
    };
    
    /**
     * Unlike the footprint quantities, bottom area is taken straight from QtoUtils and does not
     * trigger or depend on calculateQuantities.
     */
    private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            return QtoUtils.getBottomArea( (SWall) component );
        }
    };
    
    /**
     * Delegates to areaOfDoorsGetValue, which sums the areas of doors filling this wall's
     * openings.
     */
    private static final IDoubleCalculator doorAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            return ( (SWall) component ).areaOfDoorsGetValue();
        }
    };
    
    /**
     * Delegates to areaOfWindowsGetValue, which works like the door sum but collects SWindow
     * fillers instead.
     */
    private static final IDoubleCalculator windowAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            return ( (SWall) component ).areaOfWindowsGetValue();
        }
    };
    
    /**
     * calculateOpeningArea returns the summed area of openings that nothing fills.
     */
    private static final IDoubleCalculator openingAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            return ( (SWall) component ).calculateOpeningArea();
        }
    };
    
    /**
     * Height, length and thickness each re-enter calculateQuantities with their own property, so
     * one request refreshes all ten footprint values.
     */
    private static final IDoubleCalculator heightCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.height );
        }
    };
    
    private static final IDoubleCalculator lengthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.length );
        }
    };
    
    private static final IDoubleCalculator thicknessCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.thickness );
        }
    };
    
    /**
     * The minimum quantities share the same pass. For COMPLEX or ARC footprints each one is set
     * equal to its maximum counterpart, because that branch computes only one value per quantity.
     */
    private static final IDoubleCalculator minLengthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.minLength );
        }
    };
    
    private static final IDoubleCalculator minHeightCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.minHeight );
        }
    };
    
    private static final IDoubleCalculator minThicknessCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.minThickness );
        }
    };
    
    private static final IDoubleCalculator minAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.minArea );
        }
    };
    
    private static final IDoubleCalculator minGrossAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SWall wall = (SWall) component;
            return wall.calculateQuantities( wall.minGrossArea );
        }
    };
    
    /**
     * The thickness of the wall. 
     */
    public DoubleProperty thickness = new DoubleProperty( this );

    /**
     * The length of the wall. 
     */
    public DoubleProperty length = new DoubleProperty( this );

    /**
     * The height of the wall. 
     */
    public DoubleProperty height = new DoubleProperty( this );
    
    /**
     * The net area of the wall.
     */
    public DoubleProperty area = new DoubleProperty( this );
    
    /**
     * The gross area of the wall, including its openings.
     */
    public DoubleProperty grossArea = new DoubleProperty( this );
    
    /**
     * The area occupied by windows in the wall. 
     */
    public DoubleProperty areaOfWindows = new DoubleProperty( this );
    
    /**
     * The area occupied by doors in the wall. 
     */
    public DoubleProperty areaOfDoors = new DoubleProperty( this );
    
    /**
     * The total area of the openings in the wall that have no element filling them.
     */
    public DoubleProperty areaOfOpenings = new DoubleProperty( this );
    
    /**
     * The total horizontal area occupied by the wall (i.e. total area of the projection of the wall
     * onto the horizontal plane). 
     */
    public DoubleProperty bottomArea = new DoubleProperty( this );

    /**
     * The baseline of the wall. 
     */
    public PointListProperty baseline = new PointListProperty( this );

    /**
     * The minimum length of the wall.
     */
    public DoubleProperty minLength = new DoubleProperty( this );

    /**
     * The minimum height of the wall.
     */
    public DoubleProperty minHeight = new DoubleProperty( this );

    /**
     * The minimum thickness of the wall.
     */
    public DoubleProperty minThickness = new DoubleProperty( this );

    /**
     * The minimum net area of the wall.
     */
    public DoubleProperty minArea = new DoubleProperty( this );
    
    /**
     * The minimum gross area of the wall.
     */
    public DoubleProperty minGrossArea = new DoubleProperty( this );

    
    /**
     * Casts only to SElement, so columns and curtain walls can be passed in as well as walls.
     * SColumn is tested before SCurtainWall, and any other element reads the wall property set.
     */
    static final IBooleanCalculator isExternalCalculator = new IBooleanCalculator()
    {

        @Override
        public boolean calculateValue( IComponent component )
        {
            final SElement wall = (SElement) component;
            String psetName = PSET_WALL_COMMON;
            if ( wall instanceof SColumn )
            {
                psetName = "Pset_ColumnCommon";
            }
            else if ( wall instanceof SCurtainWall )
            {
                psetName = PSET_CURTAIN_WALL_COMMON;
            }
            // The instanceof test also rejects a null result, so a missing property set falls
            // through to the false default.
            final IProperty ipSet = wall.getExtensionProperty( psetName );
            if ( ipSet instanceof PropertySet )
            {
                final PropertySet wallCommon = (PropertySet) ipSet;
                final Property prop = wallCommon.getProperty( "IsExternal" );
                // IsExternal counts only when it exists and is a BooleanProperty; any other
                // property type under that name is ignored.
                if ( prop instanceof BooleanProperty )
                {
                    final BooleanProperty externalProp = (BooleanProperty) prop;
                    return externalProp.getBooleanValue();
                }
            }
            // Reached when the property set or its IsExternal entry is absent or has an unexpected
            // type.
            return false;
        }

    };

    /**
     * Indicates whether the wall is external. 
     */
    public BooleanProperty isExternal = new BooleanProperty( this, false );
    
    
    /**
     * Quantity types are set here for new walls. Deserialization does not run this constructor, so
     * readObject calls initQuantityTypes again.
     */
    public SWall()
    {
        initQuantityTypes();
    }
    

    @Override
    public void setCalculators()
    {
        // Base-class calculators are installed first, so the wall-specific ones below are added on
        // top of them.
        super.setCalculators();
        
        area.setDoubleCalculator( areaCalculator );
        grossArea.setDoubleCalculator( grossAreaCalculator );
        bottomArea.setDoubleCalculator( bottomAreaCalculator );
        areaOfDoors.setDoubleCalculator( doorAreaCalculator );
        areaOfWindows.setDoubleCalculator( windowAreaCalculator );
        areaOfOpenings.setDoubleCalculator( openingAreaCalculator );
        thickness.setDoubleCalculator( thicknessCalculator );
        height.setDoubleCalculator( heightCalculator );
        length.setDoubleCalculator( lengthCalculator );
        
        // isExternal is computed from the element's property sets rather than from geometry.
        isExternal.setBooleanCalculator( isExternalCalculator );
        
        minLength.setDoubleCalculator( minLengthCalculator );
        minHeight.setDoubleCalculator( minHeightCalculator );
        minThickness.setDoubleCalculator( minThicknessCalculator );
        minArea.setDoubleCalculator( minAreaCalculator );
        minGrossArea.setDoubleCalculator( minGrossAreaCalculator );
    }
    
    
    /**
     * Combines walls related through SConnects with the two SConnectsPathElements lookups. The
     * results of all three lookups are merged element by element, and the set removes
     * duplicates.
     */
    public HashSet connectedWalls()
    {
        // Raw set: it collects elements from one SConnects lookup and two SConnectsPathElements
        // lookups, one with true and one with false, and any element found more than once appears
        // only once.
        HashSet walls = new HashSet();
        walls.addAll( this.getRelated( SConnects.class ) );
        walls.addAll( this.getRelated( SConnectsPathElements.class, true ) );
        walls.addAll( this.getRelated( SConnectsPathElements.class, false ) );
        return walls;
    }
    
    
    /**
     * Calculates and stores all quantities of the wall and returns the value of the given property.
     */
    private double calculateQuantities( DoubleProperty newProp )
    {
        // The local grossArea shadows the field of the same name, so the field must be written as
        // this.grossArea below.
        double maxL;
        double minL;
        double maxW;
        double minW;
        double grossMaxH;
        double grossMinH;
        double netArea;
        double grossArea;
        // Stays 0.0 when newProp is none of the ten updated properties, for example bottomArea.
        double newValue = 0.0;
        
        // The footprint type chooses between a volume-based estimate and direct measurement of the
        // footprint points.
        FootprintInfo info = FootprintInfo.createFootprintInfo( this );
        FootprintInfo.FootprintType fType = info.getType();
        
        if ( fType == FootprintInfo.FootprintType.COMPLEX || fType == FootprintInfo.FootprintType.ARC )
        {
            double volume = this.volume.getDoubleValue();
            // These locals shadow the height and thickness fields, which is why this branch writes
            // to this.height and this.thickness.
            double height = QtoUtils.getHeight( this );
            double thickness = QtoUtils.getThicknessFromMaterial( material );
            // A material thickness below 2.0 is replaced by a geometric estimate. Walls that
            // QtoUtils judges upright use the straight-wall thickness, and all others use an
            // estimate from a polygon brep of the wall.
            if ( thickness < 2.0 )
            {
                if ( QtoUtils.wallIsUpright( this, volume, height ) )
                {
                    thickness = QtoUtils.getStraightWallThickness( this );
                }
                else
                {
                    thickness = GeomUtils.calculateThicknessEstimate( GeomUtils.createPolygonBrep( this ) );
                }
            }

            // Negative estimates are clamped to zero, so the division guard below sees them as
            // unusable.
            thickness = Math.max( 0.0, thickness );
            double doorArea = areaOfDoors.getDoubleValue();
            double windowArea = areaOfWindows.getDoubleValue();
            double empHoleArea = areaOfOpenings.getDoubleValue();
            // Both values must be positive; otherwise the net area is 0 rather than a division by
            // zero or a negative area.
            if ( thickness > 0 && volume > 0 )
            {
                // For example, volume 6 and thickness 200 give 6 / 200 * 1000 = 30.
                netArea = volume / thickness * 1000;
            }
            else
            {
                netArea = 0;
            }
            // Gross area adds back the filled and empty openings. For example, net 30 with windows
            // 2, doors 1.5 and empty openings 0.5 gives 34.
            grossArea = netArea + windowArea + doorArea + empHoleArea;

            // The maximum length is also stored as the minimum length below.
            maxL = QtoUtils.getLenght( this );

            // Each call writes its property and carries newValue along the chain, so the order of
            // these calls does not change the returned value.
            newValue = updateQuantity( this.height, height, newProp, newValue );
            newValue = updateQuantity( length, maxL, newProp, newValue );
            newValue = updateQuantity( this.thickness, thickness, newProp, newValue );
            newValue = updateQuantity( area, netArea, newProp, newValue );
            newValue = updateQuantity( this.grossArea, grossArea, newProp, newValue );
            newValue = updateQuantity( minHeight, height, newProp, newValue );
            newValue = updateQuantity( minLength, maxL, newProp, newValue );
            newValue = updateQuantity( minThickness, thickness, newProp, newValue );
            newValue = updateQuantity( minArea, netArea, newProp, newValue );
            newValue = updateQuantity( minGrossArea, grossArea, newProp, newValue );
        }
        else
        {
            // Net and gross areas are measured along both the maximum-length and the
            // minimum-length point sets. The maximum-length results feed area and grossArea, and
            // the minimum-length results feed minArea and minGrossArea.
            AreaInfo aInfoMax = AreaInfo.createNetArea( this, info.getMaxLengthPoints() );
            AreaInfo aInfoMin = AreaInfo.createNetArea( this, info.getMinLengthPoints() );
            AreaInfo gInfoMax = AreaInfo.createGrossArea( this, info.getMaxLengthPoints() );
            AreaInfo gInfoMin = AreaInfo.createGrossArea( this, info.getMinLengthPoints() );

            maxL = info.getMaxLength();
            minL = info.getMinLength();
            maxW = info.getMaxThickness();
            minW = info.getMinThickness();
            // The height reported is the greater of the two gross maximum heights, and the minimum
            // height is the smaller of the two gross minimum heights. For example, maxima 3.0 and
            // 2.8 give 3.0, and minima 2.5 and 2.4 give 2.4.
            grossMaxH = Math.max( gInfoMax.getMaxHeight(), gInfoMin.getMaxHeight() );
            grossMinH = Math.min( gInfoMax.getMinHeight(), gInfoMin.getMinHeight() );

            netArea = aInfoMax.getArea();
            grossArea = gInfoMax.getArea();

            // height here is the field, because this branch declares no local of that name.
            newValue = updateQuantity( height, grossMaxH, newProp, newValue );
            newValue = updateQuantity( length, maxL, newProp, newValue );
            newValue = updateQuantity( thickness, maxW, newProp, newValue );
            newValue = updateQuantity( area, netArea, newProp, newValue );
            newValue = updateQuantity( this.grossArea, grossArea, newProp, newValue );
            newValue = updateQuantity( minHeight, grossMinH, newProp, newValue );
            newValue = updateQuantity( minLength, minL, newProp, newValue );
            newValue = updateQuantity( minThickness, minW, newProp, newValue );
            newValue = updateQuantity( minArea, aInfoMin.getArea(), newProp, newValue );
            newValue = updateQuantity( minGrossArea, gInfoMin.getArea(), newProp, newValue );
        }
        
        return newValue;
    }
    
    
    /**
     * Writes v and status 3 to prop every time. It returns v only when prop is the very same
     * object as newProp (reference comparison), and otherwise passes the incoming newValue through
     * unchanged. For example, with newProp set to length, the length call returns maxL and later
     * calls keep returning it.
     */
    private double updateQuantity( DoubleProperty prop, double v, DoubleProperty newProp, double newValue )
    {
        prop.setValue( v );
        prop.setStatus( 3 );
        if ( prop == newProp )
        {
            newValue = v;
        }
        return newValue;
    }

    
    @Override
    public boolean isVisualizableProperty( Property prop )
    {
        // Adds the ten footprint quantities to the set the base class can show. bottomArea and the
        // opening areas are not included.
        return super.isVisualizableProperty( prop ) || prop == area || prop == minArea ||
               prop == grossArea || prop == minGrossArea ||
               prop == length  || prop == minLength  ||
               prop == thickness || prop == minThickness  ||
               prop == height || prop == minHeight;
    }


    @Override
    public void visualizeProperties( Set<Property<?>> props, String visualizationKey )
    {
        // The base class draws its own properties first, and then the wall adds footprint
        // geometry.
        super.visualizeProperties( props, visualizationKey );

        AreaInfo infoMax;
        
        FootprintInfo info = FootprintInfo.createFootprintInfo( this );
        FootprintInfo.FootprintType fType = info.getType();
        // COMPLEX and ARC footprints get no extra drawing, which matches calculateQuantities
        // measuring them without footprint points.
        if ( fType == FootprintInfo.FootprintType.COMPLEX || fType == FootprintInfo.FootprintType.ARC )
        {
            return;
        }

        // infoMax is reused for all four area cases, and each result is tagged with the key before
        // it is sent to the plugin.
        if ( props.contains( area ) )
        {
            infoMax = AreaInfo.createNetArea( this, info.getMaxLengthPoints() );
            infoMax.setVisualizationKey( visualizationKey );
            VisualizationPlugin.getInstance().visualize( infoMax );
        }

        if ( props.contains( minArea ) )
        {
            infoMax = AreaInfo.createNetArea( this, info.getMinLengthPoints() );
            infoMax.setVisualizationKey( visualizationKey );
            VisualizationPlugin.getInstance().visualize( infoMax );
        }

        if ( props.contains( grossArea ) )
        {
            infoMax = AreaInfo.createGrossArea( this, info.getMaxLengthPoints() );
            infoMax.setVisualizationKey( visualizationKey );
            VisualizationPlugin.getInstance().visualize( infoMax );
        }

        if ( props.contains( minGrossArea ) )
        {
            infoMax = AreaInfo.createGrossArea( this, info.getMinLengthPoints() );
            infoMax.setVisualizationKey( visualizationKey );
            VisualizationPlugin.getInstance().visualize( infoMax );
        }

        Point[] points;

        // Length and thickness are drawn from the matching footprint point sets through
        // visualizePolyline.
        if ( props.contains( length ) )
        {
            points = info.getMaxLengthPoints();
            visualizePolyline( visualizationKey, points );
        }

        if ( props.contains( minLength ) )
        {
            points = info.getMinLengthPoints();
            visualizePolyline( visualizationKey, points );
        }

        if ( props.contains( thickness ) )
        {
            points = info.getMaxThicknessPoints();
            visualizePolyline( visualizationKey, points );
        }

        if ( props.contains( minThickness ) )
        {
            points = info.getMinThicknessPoints();
            visualizePolyline( visualizationKey, points );
        }

        AreaInfo gInfoNetHeightMax = null;
        AreaInfo gInfoNetHeightMin = null;
        
        // Both gross infos are built only when a height is requested; otherwise they stay null,
        // and the two blocks below never read them.
        if ( props.contains( height ) || props.contains( minHeight ) )
        {
            gInfoNetHeightMax = AreaInfo.createGrossArea( SWall.this, info.getMaxLengthPoints() );
            gInfoNetHeightMin = AreaInfo.createGrossArea( SWall.this, info.getMinLengthPoints() );
        }
        
        if ( props.contains( height ) )
        {
            // Draws the height line from whichever gross info has the larger maximum height,
            // preferring the maximum-length info on a tie. This mirrors grossMaxH in
            // calculateQuantities.
            if ( gInfoNetHeightMax.getMaxHeight() >= gInfoNetHeightMin.getMaxHeight() )
            {
                points = gInfoNetHeightMax.getMaxHeightPoints();
            }
            else
            {
                points = gInfoNetHeightMin.getMaxHeightPoints();
            }
            visualizePolyline( visualizationKey, points );
        }

        if ( props.contains( minHeight ) )
        {
            // Draws from the info with the smaller minimum height, again preferring the
            // maximum-length info on a tie.
            if ( gInfoNetHeightMax.getMinHeight() <= gInfoNetHeightMin.getMinHeight() )
            {
                points = gInfoNetHeightMax.getMinHeightPoints();
            }
            else
            {
                points = gInfoNetHeightMin.getMinHeightPoints();
            }
            visualizePolyline( visualizationKey, points );
        }
    }

    
    private void visualizePolyline( String visualizationKey, Point[] points )
    {
        Point[] points2;
        
        // Sized to hold one start/end pair for each consecutive pair of points.
        points2 = new Point[ ( points.length - 1 ) * 2 ];
        // With more than two points the path becomes separate line segments. For example, points
        // A, B, C, D fill six entries: AB, BC and CD.
        if ( points.length > 2 )
        {
            int index = 0;
            for ( int i = 0; i < points.length - 1; ++i )
            {
                points2[index++] = points[i];
                points2[index++] = points[( i + 1 ) % points.length];
            }
            Color3f color = LineArrayEntity.DEFAULT_COLOR;
            LineArrayEntity pv = new LineArrayEntity( points2, color, 0f, 2f );

            pv.setUserData( visualizationKey );
            VisualizationPlugin.getInstance().visualize( pv );
        }
        else if ( points.length == 2 )
        {
            // Two distinct points get a dimension annotation instead of a line. A zero-length pair
            // is skipped, and fewer than two points draw nothing.
            if ( points[0].distanceSquared( points[1] ) > 0.0 )
            {
                DimensionVisualizationTask dimensionTask = new DimensionVisualizationTask( 
                        points[0], points[1] );
                dimensionTask.setKey( visualizationKey );
                VisualizationPlugin.getInstance().visualize( dimensionTask );
            }
        }
    }

    
    protected double areaOfDoorsGetValue()
    {
        // Only doors filling the wall's own openings are counted.
        
        double area = 0.0;
        
        // Only openings related to this wall through SVoids are visited, and each door filling one
        // of them adds its own area value.
        Iterator i = getRelated( SVoids.class, false, SOpening.class ).iterator();
        while ( i.hasNext() )
        {
            SOpening opening = (SOpening) i.next();
            Iterator j = opening.getRelated( SFills.class, false, SDoor.class ).iterator();
            while ( j.hasNext() )
            {
                SDoor door = (SDoor) j.next();
                area += door.area.getDoubleValue();
            }
        }  
        
        return area;
    }

    
    protected double areaOfWindowsGetValue()
    {
        // Only windows filling the wall's own openings are counted.
        
        double area = 0.0;
        
        // Same walk as areaOfDoorsGetValue, but each opening's SFills relation is filtered to
        // SWindow.
        Iterator i = getRelated( SVoids.class, false, SOpening.class ).iterator();
        while ( i.hasNext() )
        {
            SOpening opening = (SOpening) i.next();
            Iterator j = opening.getRelated( SFills.class, false, SWindow.class ).iterator();
            while ( j.hasNext() )
            {
                SWindow window = (SWindow) j.next();
                area += window.area.getDoubleValue();
            }
        }  
        
        return area;
    }

    
    private double calculateOpeningArea()
    {
        double area = 0.0;
        
        // Visits the same openings as the door and window sums, so a filled opening is counted
        // there through its filler instead of here.
        Iterator i = getRelated( SVoids.class, false, SOpening.class ).iterator();
        while ( i.hasNext() )
        {
            SOpening opening = (SOpening) i.next();
            // count only openings that have no element filling them.
            if ( opening.getRelated( SFills.class, false ).size() == 0 )
            {
                // Any filler, of whatever type, excludes the opening, so its area never appears in
                // both this sum and the door or window sums.
                area += opening.area.getDoubleValue();
            }
        }  
        
        return area;
    }
    
    
    private void initQuantityTypes()
    {
        // Area quantities get type 2 and length-like quantities get type 1, the same split used in
        // SStair and STransportElement.
        area.setQuantityType( 2 );
        areaOfDoors.setQuantityType( 2 );
        areaOfOpenings.setQuantityType( 2 );
        areaOfWindows.setQuantityType( 2 );
        grossArea.setQuantityType( 2 );
        bottomArea.setQuantityType( 2 );
        height.setQuantityType( 1 );
        length.setQuantityType( 1 );
        thickness.setQuantityType( 1 );
        
        minLength.setQuantityType( 1 );
        minHeight.setQuantityType( 1 );
        minThickness.setQuantityType( 1 );
        minArea.setQuantityType( 2 );
        minGrossArea.setQuantityType( 2 );
    }
    
    /**
     * Fields are read by name through readFields, so stream versions whose field names differ from
     * the current ones can still be loaded.
     */
    private void readObject( final ObjectInputStream in ) 
        throws IOException, ClassNotFoundException
    {
        // Get the serialized fields.
        ObjectInputStream.GetField f = in.readFields();
        
        // A name that is not in the stream yields the null default; only some of these fields are
        // replaced afterwards.
        thickness = (DoubleProperty) f.get( "thickness", null );
        length = (DoubleProperty) f.get( "length", null );
        height = (DoubleProperty) f.get( "height", null );
        area = (DoubleProperty) f.get( "area", null );
        areaOfWindows = (DoubleProperty) f.get( "areaOfWindows", null );
        areaOfDoors = (DoubleProperty) f.get( "areaOfDoors", null );
        bottomArea = (DoubleProperty) f.get( "bottomArea", null );
        minLength = (DoubleProperty) f.get( "minLength", null );
        minHeight = (DoubleProperty) f.get( "minHeight", null );
        minThickness = (DoubleProperty) f.get( "minThickness", null );
        minArea = (DoubleProperty) f.get( "minArea", null );
        minGrossArea = (DoubleProperty) f.get( "minGrossArea", null );
        
        // The stream's class descriptor shows which field names were written, which is how older
        // names are told apart from current ones.
        ObjectStreamClass osc = f.getObjectStreamClass();
        // When the stream has areaWithoutHoles, grossArea starts as a new property instead of
        // being read.
        if ( osc.getField("areaWithoutHoles") != null )
        {
            grossArea = new DoubleProperty( this );
        }
        else
        {
            grossArea = (DoubleProperty) f.get( "grossArea", null );
        }
        if ( grossArea == null )
        {
            grossArea = new DoubleProperty( this );
        }

        // Area of openings field.
        if ( osc.getField("areaOfEmptyHoles") != null )
        {
            areaOfOpenings = (DoubleProperty) f.get( "areaOfEmptyHoles", null );
        }
        else
        {
            areaOfOpenings = (DoubleProperty) f.get( "areaOfOpenings", null );
        }
        if ( areaOfOpenings == null )
        {
            areaOfOpenings = new DoubleProperty( this );
        }

        // Baseline field.
        if ( osc.getField("plinePoints") != null )
        {
            baseline = (PointListProperty) f.get( "plinePoints", null );
        }
        else
        {
            baseline = (PointListProperty) f.get( "baseline", null );
        }
        if ( baseline == null )
        {
            baseline = new PointListProperty( this );
        }
        
        
        // Other fields.
        if ( osc.getField("volume") != null )
            volume = (DoubleProperty) f.get( "volume", null );
        
        // isExternal falls back to false when the stream lacks it, which is the same default the
        // field initializer uses.
        if ( osc.getField("isExternal") != null )
            isExternal = (BooleanProperty) f.get( "isExternal", null );
        else 
            isExternal = new BooleanProperty( this, false );

        // When a minimum property is missing from the stream, its maximum counterpart gets status
        // 2 and a new empty minimum property is created. For example, a stream without minLength
        // sets length's status to 2.
        if ( minLength == null ) 
        {
            this.length.setStatus( 2 );
            minLength = new DoubleProperty( this );
        }
        if ( minHeight == null ) 
        {
            this.height.setStatus( 2 );
            minHeight = new DoubleProperty( this );
        }
        if ( minThickness == null ) 
        {
            this.thickness.setStatus( 2 );
            minThickness = new DoubleProperty( this );
        }
        if ( minArea == null ) 
        {
            this.area.setStatus( 2 );
            minArea = new DoubleProperty( this );
        }
        if ( minGrossArea == null ) 
        {
            this.grossArea.setStatus( 2 );
            minGrossArea = new DoubleProperty( this );
        }
        // Renamed fields are handled by the inherited helper before the quantity types are
        // restored. Field initializers and the constructor do not run during deserialization, so
        // the types must be set again here.
        readRenamedFields( f );
        
        initQuantityTypes();
    }

}
