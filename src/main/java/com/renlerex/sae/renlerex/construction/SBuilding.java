/*
 * Represents a building whose gross area is computed on demand, as the sum of the areas of its
 * contained storeys, by a calculator registered after the inherited ones. The display name is
 * built from the label and cached. readObject rebuilds fireRating and elevation when the stream
 * lacks them, then sets the quantity types again.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Class for building model objects.
 */
@ExtensionInterface
public class SBuilding extends SProduct
{
    static final long serialVersionUID = -508877943081167827L;

    private static final IDoubleCalculator grossAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SBuilding building = (SBuilding) component;
            return building.calculateGrossArea();
        }
    };

    public DoubleProperty grossArea = new DoubleProperty( this, 0.0 );

    public DoubleProperty volume = new DoubleProperty( this );

    public StringProperty fireRating = new StringProperty( this );

    public DoubleProperty elevation = new DoubleProperty( this, 0.0, 1 );

    public SBuilding()
    {
        initQuantityTypes();
    }

    /**
     * Initialize the properties of this element.
     */
    @Override
    public void setCalculators()
    {
        super.setCalculators();
        grossArea.setDoubleCalculator( grossAreaCalculator );
    }

    public String geometryGetLevel()
    {
        return "1";
    }

    // Sum of the areas of the contained building storeys
    private double calculateGrossArea()
    {
        // getRelated returns the storeys linked by SContains. An empty set gives 0.0, and areas of
        // 120.0 and 80.5 give 200.5.
        SortedSet storeys = getRelated( SContains.class, SBuildingStorey.class );
        double area = 0.0;
        for ( Iterator si = storeys.iterator(); si.hasNext(); ) {
            SBuildingStorey storey = (SBuildingStorey) si.next();
            area += storey.area.getDoubleValue();
        }
        return area;
    }

    @Override
    public String getDisplayName()
    {
        // A deleted building gets a marker text that is rebuilt on each call and never cached.
        if ( isDeleted() ) {
            return "Deleted! :" + toString();
        } else if ( displayName != null ) {
            return displayName;
        } else {

            String name = getLabel();
            // A null, empty or "Undefined" label falls back to the inherited name without caching,
            // so a later label is still picked up. A real label is cached with the submodel
            // indicator prefix and returned on later calls without rereading the label.
            if ( ( name == null ) || ( "".equals( name ) ) || "Undefined".equals( name ) ) {
                return super.getDisplayName();
            } else {
                displayName = getSubModelIndicator() + name;
                return displayName;
            }
        }
    }

    /**
     * Returns the name of the building.
     *
     * @return the label of the building, or a deleted marker if the building is deleted
     */
    public String getBuildingName()
    {
        if ( isDeleted() ) {
            return "Deleted! :" + toString();
        } else {
            return getLabel();
        }
    }

    // Sets the quantity types of the building's quantity properties
    private void initQuantityTypes()
    {
        // grossArea gets quantity type 2 and volume type 3; readObject repeats this because
        // deserialization skips the constructor.
        grossArea.setQuantityType( 2 );
        volume.setQuantityType( 3 );
    }

    private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
    {
        ObjectInputStream.GetField fields = s.readFields();
        // grossArea and volume are taken as stored, with no fallback. fireRating and elevation are
        // recreated with their constructor defaults when absent from the stream.
        grossArea = (DoubleProperty) fields.get( "grossArea", null );

        volume = (DoubleProperty) fields.get( "volume", null );
        fireRating = (StringProperty) fields.get( "fireRating", null );
        if ( fireRating == null ) {
            fireRating = new StringProperty( this );
        }
        elevation = (DoubleProperty) fields.get( "elevation", null );
        if ( elevation == null ) {
            elevation = new DoubleProperty( this, 0.0, 1 );
        }
        initQuantityTypes();
    }
}
