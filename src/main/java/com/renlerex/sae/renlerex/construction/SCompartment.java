/*
 * Computes the floor area, volume, height and perimeter of a space bounded by a corner-point
 * profile with optional holes, and relates the space to the elements around it. Height comes from
 * the building storey that contains the space, and volume multiplies the area by that height. A
 * shared comparator orders compartments by storey, then bounding walls, then area. Geometric
 * overlap tests through the layout plugin decide which components of the containing storey lie
 * inside the space.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.PointListProperty;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;

@ExtensionInterface
public class SCompartment extends SSpatialElement
{
    final static long serialVersionUID = 6191760114235090324L;

    /**
     * Corner points of the compartment profile.
     */
    public PointListProperty profile = new PointListProperty( this );

    /***
     * Corner points for compartment profile holes.
     */
    public ObjectProperty profileHoles = new ObjectProperty( this );


    /**
     * Area is the outer profile polygon's area minus each hole polygon's area, clamped at zero and
     * then converted from square millimetres to internal units. If the outer curve is missing or
     * has fewer than three corners, the result is 0.
     */
    @Override
    protected double areaGetValue()
    {
        double area = 0;
        Point[] corners = profile.getOuterCurve();
        if( corners != null && corners.length > 2 )
        {
            area = GeomUtils2D.polygonArea( corners );
            // Holes are stored untyped in an ObjectProperty, so the value is cast to a collection
            // of corner arrays here. A null or empty collection simply skips subtraction.
            Collection<Point[]> holes = (Collection<Point[]>)profileHoles.getValue();
            if( holes != null && holes.isEmpty() == false )
            {
                for( Point[] hole : holes )
                {
                    // Null holes and holes with fewer than three corners are ignored, so one
                    // degenerate hole does not stop the rest being subtracted. For example, an
                    // outer area of 100 with holes of 30 and 20 leaves 50.
                    if( hole != null && hole.length > 2 )
                    {
                        area -= GeomUtils2D.polygonArea( hole );
                    }
                }
            }
            // Holes larger than the outline would give a negative area, for example 100 - 130 =
            // -30, which is clamped to 0 here.
            area = area < 0 ? 0 : area;
            area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue( area );
        }
        return area;
    }


    /**
     * The height is converted to metres with the external value of LengthUnitType.METER before it
     * is multiplied by the area.
     */
    @Override
    protected double volumeGetValue()
    {
        double height = LengthUnitType.METER.getExternalValue( heightGetValue() );
        return areaGetValue() * height;
    }


    @Override
    protected double heightGetValue()
    {
        double height = 0;
        // Looks up the storeys that contain this space and takes the height of the first one in
        // sort order. A space that no storey contains has height 0.
        SortedSet<SBuildingStorey> buildingStoreys = getRelated( SContains.class, false, SBuildingStorey.class );
        if( buildingStoreys.isEmpty() == false )
        {
            height = buildingStoreys.first().height.getDoubleValue();
        }
        return height;
    }


    @Override
    protected double perimeterGetValue()
    {
        return GeomUtils2D.perimeter( profile.getOuterCurve() );
    }

    /**
     * Get a comparator capable of comparing two SCompartments. The compartments are compared based
     * on their related {@link SBuildingStorey}s and then their areas.
     * 
     * @return a comparator for SCompartments
     */
    public static Comparator getCompartmentComparator()
    {
        // The comparator is built on the first call and cached in the static field, so later calls
        // return the same instance.
        if( compartmentComparator == null )
        {

            compartmentComparator = new Comparator()
            {
                @Override
                public int compare( Object _o1, Object _o2 )
                {
                    if( _o1 instanceof SCompartment && _o2 instanceof SCompartment )
                    {
                        SCompartment space1 = (SCompartment)_o1;
                        SCompartment space2 = (SCompartment)_o2;

                        // Compartments of different runtime classes, such as a plain SCompartment
                        // and an SFireCompartment, skip every test below and fall through to
                        // return 1.
                        if( space1.getClass() == space2.getClass() )
                        {
                            SortedSet<SBuildingStorey> buildingStoreys1 = space1.getRelated(
                                    SContains.class, false, SBuildingStorey.class );
                            SortedSet<SBuildingStorey> buildingStoreys2 = space2.getRelated(
                                    SContains.class, false, SBuildingStorey.class );

                            // With equal storey sets, including two empty ones, compartments
                            // bounded by the same set of walls compare as 0. Only when the wall
                            // sets differ does the comparison go to area.
                            if( sameElements( buildingStoreys1, buildingStoreys2 ) )
                            {
                                if( sameElements(
                                        space1.getRelated( SBoundedBy.class, true, SWall.class ),
                                        space2.getRelated( SBoundedBy.class, true, SWall.class ) ) )
                                {
                                    return 0;
                                }
                                else
                                {
                                    double area1 = space1.area.getDoubleValue();
                                    double area2 = space2.area.getDoubleValue();
                                    // For example, areas 12.5 and 20 give -1, the reverse order
                                    // gives 1, and equal areas give 0.
                                    return area1 == area2 ? 0 : (area1 < area2 ? -1 : 1);
                                }
                            }
                            else if( buildingStoreys1.isEmpty() == false && buildingStoreys2.isEmpty() == false )
                            {
                                return SBuildingStorey.getBuildingStoreyComparator().compare(
                                        buildingStoreys1.first(), buildingStoreys2.first() );
                            }
                        }
                    }
                    // This line is also reached when the storey sets differ and either one is
                    // empty. It returns 1 whichever argument comes first.
                    return 1; // never return 0 if one of them is not a compartment.
                }


                private boolean sameElements( Set<?> _elements1, Set<?> _elements2 )
                {
                    // Two sets count as the same when their sizes match and every element of the
                    // first is contained in the second.
                    if( _elements1.size() != _elements2.size() )
                    {
                        return false;
                    }
                    else
                    {
                        for( Object obj : _elements1 )
                        {
                            if( _elements2.contains( obj ) == false )
                            {
                                return false;
                            }
                        }
                    }
                    return true;
                }
            };
        }
        return compartmentComparator;
    }

    /**
     * Check whether an element is at least partially inside the space.
     * 
     * @param _element
     * @param _minOverlap
     * @return true if the geometry of _element is inside the geometry of the space
     */
    public boolean isInside( IComponent _element, double _minOverlap )
    {
        // The element's area is intersected in place with the space's area, so afterwards
        // entityArea holds only the overlap region that is measured below.
        ImmutableArea spaceArea = LayoutPlugin.getArea( this );
        Area entityArea = LayoutPlugin.getAreaCopy( _element );

        entityArea.intersect( spaceArea );
        boolean isInside = !entityArea.isEmpty();

        // A _minOverlap of zero or less accepts any non-empty overlap. Above zero, the overlap
        // must exceed that fraction of the component's own area.
        if( isInside && _minOverlap > 0 )
        {
            ImmutableArea componentArea = LayoutPlugin.getArea( _element );
            double componentAreaValue = LayoutPlugin.getArea( componentArea );
            double overlapAreaValue = LayoutPlugin.getArea( entityArea );

            // For example, a component area of 10 with an overlap of 4 gives 0.4. That passes a
            // _minOverlap of 0.3 but fails 0.4 or 0.5, because the test is strictly greater. A
            // component with zero area always fails.
            isInside = componentAreaValue > 0 && overlapAreaValue / componentAreaValue > _minOverlap;
        }
        return isInside;
    }

    /**
     * Get the components inside this space.
     * 
     * @param _filter
     * @param _elements
     * @param _minOverlap
     */
    public void getComponentsInside( EntityFilterInterface _filter, Collection<IComponent> _elements, double _minOverlap )
    {
        Class source = SContains.class;
        Class target = SBuildingStorey.class;
        // Only the first storey that contains this space is searched, and each entity that storey
        // contains is tested. Nothing is added when no storey contains the space.
        SortedSet<SBuildingStorey> buildingStorey = getRelated( source, false, target );
        if( buildingStorey.isEmpty() == false )
        {
            for( SEntity entity : buildingStorey.first().getRelated( SContains.class, true, SEntity.class ) )
            {
                // The filter runs before the costlier geometric test. Accepted entities are added
                // to the caller's collection, which is never cleared here.
                if( _filter.accept( entity ) && isInside( entity, _minOverlap ) )
                {
                    _elements.add( entity );
                }
            }
        }
    }

    /** Comparator for the compartments sharing the same building storey */
    private static Comparator compartmentComparator = null;
}
