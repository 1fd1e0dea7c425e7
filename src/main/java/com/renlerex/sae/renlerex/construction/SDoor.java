/*
 * Door element whose width, height, area and frame length are derived quantities supplied by
 * calculators. Height and width are measured from opening and footprint points found by SWindow
 * helpers, and area and frame length are computed from those two values. Selected dimensions can
 * be drawn in the view, and lining thickness and panel width are read from named extension
 * property sets.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.smc.api.model.entities.Door;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

@ExtensionInterface
public class SDoor extends SElement implements Door
{
    final static long serialVersionUID = 364923510249616361L;

    /**
     * Area goes through calculateArea, which multiplies the current width and height
     * values.
     */
    private static final IDoubleCalculator areaCalculator = new IDoubleCalculator() {
        @Override
        public double calculateValue( IComponent _component )
        {
            return ((SDoor)_component).calculateArea();
        }
    };

    /**
     * Height is the distance between the two opening bound points. It is 0.0 when no bounds can be
     * found.
     */
    private static final IDoubleCalculator heightCalculator = new IDoubleCalculator() {
        @Override
        public double calculateValue( IComponent _component )
        {
            Point[] bounds = SWindow.getOpeningBounds( (SElement)_component );
            return bounds != null ? bounds[0].distance( bounds[1] ) : 0.0;
        }
    };

    /**
     * Width is the length of the footprint edge returned by SWindow, and it is 0.0 when there is
     * no edge.
     */
    private static final IDoubleCalculator widthCalculator = new IDoubleCalculator() {
        @Override
        public double calculateValue( IComponent _component )
        {
            Point[] bounds = SWindow.getFootprintEdge( (SElement)_component );
            return bounds != null ? bounds[0].distance( bounds[1] ) : 0.0;
        }
    };

    private static final IDoubleCalculator frameLengthCalculator = new IDoubleCalculator() {
        @Override
        public double calculateValue( IComponent _component )
        {
            return ((SDoor)_component).computeFrameLength();
        }
    };

    public DoubleProperty width = new DoubleProperty( this );

    public DoubleProperty height = new DoubleProperty( this );

    public DoubleProperty area = new DoubleProperty( this );

    public ObjectProperty<String> hardwareGroup = new ObjectProperty<String>( this );

    public ObjectProperty<DoorOperationType> operation = new ObjectProperty<DoorOperationType>( this );

    public DoubleProperty frameLength = new DoubleProperty( this );

    /**
     * Quantity types are applied in the constructor, and again in readObject because constructors
     * are skipped during deserialization.
     */
    public SDoor()
    {
        initQuantityTypes();
    }


    private void initQuantityTypes()
    {
        area.setQuantityType( 2 );
        height.setQuantityType( 1 );
        width.setQuantityType( 1 );
        frameLength.setQuantityType( 1 );
    }


    private void readObject( ObjectInputStream _stream ) throws IOException, ClassNotFoundException
    {
        _stream.defaultReadObject();
        // Field initializers do not run during deserialization, so a property absent from the
        // stream is null. Each null property is replaced with a fresh one before the quantity
        // types are set.
        if( hardwareGroup == null )
        {
            // null hardware group property, initialize it
            hardwareGroup = new ObjectProperty<String>( this );
        }
        if( operation == null )
        {
            // null operation property, initialize it
            operation = new ObjectProperty<DoorOperationType>( this );
        }
        if( frameLength == null )
        {
            frameLength = new DoubleProperty( this );
        }
        initQuantityTypes();
    }


    @Override
    public void setCalculators()
    {
        super.setCalculators();

        width.setDoubleCalculator( widthCalculator );

        area.setDoubleCalculator( areaCalculator );

        height.setDoubleCalculator( heightCalculator );

        frameLength.setDoubleCalculator( frameLengthCalculator );
    }


    /**
     * Area is the product of the current width and height values divided by 1E06. For example, 900
     * and 2100 give 1,890,000 / 1E06 = 1.89.
     */
    private double calculateArea()
    {
        // Area = width, in internal units and height, in internal units
        double w = width.getDoubleValue();
        double h = height.getDoubleValue();

        return w * h / 1E06;
    }


    /**
     * Frame length counts the top once and each side once. For example, width 900 and height 2100
     * give 900 + 2 * 2100 = 5100.
     */
    private double computeFrameLength()
    {
        return width.getDoubleValue() + 2 * height.getDoubleValue();
    }


    @Override
    public void visualizeProperties( Set<Property<?>> _set, String _userData )
    {
        super.visualizeProperties( _set, _userData );

        // Each selected dimension is drawn between the same points its calculator measures,
        // opening bounds for height and the footprint edge for width.
        if( _set.contains( height ) )
        {
            Point[] bounds = SWindow.getOpeningBounds( this );
            SWindow.visualizeDimension( bounds, _userData );
        }
        if( _set.contains( width ) )
        {
            Point[] footprintEdge = SWindow.getFootprintEdge( this );
            SWindow.visualizeDimension( footprintEdge, _userData );
        }
    }

    @Override
    public boolean isVisualizableProperty( Property<?> _property )
    {
        // Height and width are visualizable here in addition to whatever the superclass accepts,
        // and visualizeProperties draws them.
        return super.isVisualizableProperty( _property ) || _property == height || _property == width;
    }

    /**
     * Returns the thickness of the door lining or {@code 0.0} if no lining thickness is found.
     * 
     * @return the thickness of the door lining or {@code 0.0}
     */
    public double getLiningThickness()
    {
        Object result = getPropertyValue( "IfcDoorLiningProperties", "LiningThickness" );
        if( result instanceof Number )
        {
            double value = Math.abs( ((Number)result).doubleValue() );
            // The absolute value is accepted only if it is below 0.35 of the door width. For
            // example, width 900 gives a limit of 315, so 50 returns 50 and 400 returns 0.0.
            if( value < 0.35 * width.getDoubleValue() )
            {
                return value;
            }
        }
        return 0.0;
    }

    /**
     * Returns the door panel width relative to the door own width.
     * 
     * @return the door panel width relative to the door own width
     */
    public Optional<Double> getPanelWidthRatio( DoorOperationType.IfcPanelPosition _position )
    {
        if( _position == null )
        {
            return Optional.empty();
        }

        // The extension properties are scanned for a property set named IfcDoorPanelProperties
        // whose PanelPosition value equals the enum constant's name.
        for( Iterator i = getExtensionProperties(); i.hasNext(); )
        {
            Property property = (Property)i.next();
            if( property instanceof PropertySet )
            {
                final PropertySet propertySet = (PropertySet)property;
                if( "IfcDoorPanelProperties".equals( propertySet.getName() ) )
                {
                    final Property panelPositionProperty = propertySet.getProperty( "PanelPosition" );
                    if( panelPositionProperty != null
                            && _position.name().equals( panelPositionProperty.getValue() ) )
                    {
                        final Property panelWidthProperty = propertySet.getProperty( "PanelWidth" );
                        // A matching set without PanelWidth does not end the search, and later
                        // sets are still checked. A matching set whose PanelWidth is not a Double
                        // ends it with an empty result.
                        if( panelWidthProperty != null )
                        {
                            final Object value = panelWidthProperty.getValue();
                            if( value instanceof Double )
                            {
                                return Optional.of( (Double)value );
                            }
                            else
                            {
                                // Panel width value is not a number.
                                return Optional.empty();
                            }
                        }
                    }
                }
            }
        }
        // No matching door panel property found.
        return Optional.empty();
    }
}
