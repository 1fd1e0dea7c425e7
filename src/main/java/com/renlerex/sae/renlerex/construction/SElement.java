/*
 * Base for physical building elements, holding material, manufacture information and a volume
 * quantity computed by QtoUtils. Custom serialization omits properties that shouldWriteProperty
 * rejects and restores missing ones as fresh properties on reading. setCalculators also recreates
 * any null property before binding the volume calculator. A selected volume is drawn as two text
 * labels at the element's centre, oriented from its footprint bounding box.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;

import javax.vecmath.Vector3d;

@ExtensionInterface
public class SElement extends SProduct
{
    final static long serialVersionUID = -7748096875550016858L;

    private static final IDoubleCalculator volumeCalculator = new IDoubleCalculator() {
        @Override
        public double calculateValue( IComponent _component )
        {
            return QtoUtils.getVolume( (SEntity)_component );
        }
    };

    public ObjectProperty<List<SMaterial>> material = new ObjectProperty( this );

    public ObjectProperty manufactureInformation = new ObjectProperty( this );

    public DoubleProperty volume = new DoubleProperty( this );


    public SElement()
    {
        initQuantityTypes();
    }

    @Override
    public void setCalculators()
    {
        super.setCalculators();

        // Any property still null, for example after a write that omitted it, is recreated first
        // so the calculator can be attached to volume.
        if( manufactureInformation == null )
        {
            manufactureInformation = new ObjectProperty( this );
        }
        if( material == null )
        {
            material = new ObjectProperty( this );
        }
        if( volume == null )
        {
            volume = new DoubleProperty( this );
        }

        volume.setDoubleCalculator( volumeCalculator );
    }


    private void initQuantityTypes()
    {
        volume.setQuantityType( 3 );
    }


    private void writeObject( ObjectOutputStream _stream ) throws IOException
    {
        // Properties that shouldWriteProperty rejects are set to null for the duration of the
        // write, so defaultWriteObject stores null in their place.
        ObjectProperty tempMaterial = material;
        ObjectProperty tempManufactureInformation = manufactureInformation;
        DoubleProperty tempVolume = volume;
        if( shouldWriteProperty( material ) == false )
        {
            material = null;
        }
        if( shouldWriteProperty( manufactureInformation ) == false )
        {
            manufactureInformation = null;
        }
        if( shouldWriteProperty( volume ) == false )
        {
            volume = null;
        }
        // The finally block puts the original property objects back even when writing throws, so
        // the live object is never left with null properties.
        try
        {
            _stream.defaultWriteObject();
        }
        finally
        {
            material = tempMaterial;
            manufactureInformation = tempManufactureInformation;
            volume = tempVolume;
        }
    }


    private void readObject( ObjectInputStream _stream ) throws IOException, ClassNotFoundException
    {
        // Fields are read by name through readFields. A field missing from the stream, or written
        // as null by writeObject, comes back null and is replaced with a new property.
        ObjectInputStream.GetField fieldGetter = _stream.readFields();

        material = (ObjectProperty<List<SMaterial>>)fieldGetter.get( "material", null );
        if( material == null )
        {
            // null material property, initializing it
            material = new ObjectProperty( this );
        }
        manufactureInformation = (ObjectProperty)fieldGetter.get( "manufactureInformation", null );
        if( manufactureInformation == null )
        {
            // null manufacture information, initializing it
            manufactureInformation = new ObjectProperty( this );
        }
        volume = (DoubleProperty)fieldGetter.get( "volume", volume );
        if( volume == null )
        {
            volume = new DoubleProperty( this );
        }

        initQuantityTypes();
    }

    @Override
    public boolean isVisualizableProperty( Property<?> _property )
    {
        return super.isVisualizableProperty( _property ) || _property == volume;
    }

    @Override
    public void visualizeProperties( Set<Property<?>> _set, String _userData )
    {
        super.visualizeProperties( _set, _userData );
        // Text size, position and orientation all come from the element's scene bounds together
        // with the minimum-area bounding box of its layout footprint.
        if( _set.contains( volume ) )
        {
            // Get the bounds
            Point minPoint = new Point();
            Point maxPoint = new Point();
            Java3dPlugin.getInstance().getSceneModel().getBounds( this, minPoint, maxPoint );

            // Figure out which axis corresponds to the footprint width and length
            Point[] bounds = GeomUtils.minimumAreaBoundingBox2d( LayoutPlugin.getFootprint( this ) );
            // Assumes elements have horizontal footprint
            Vector3d upVector = new Vector3d( 0, 0, 1 );
            Vector3d alongWidth = new Vector3d();
            // This copies the still-zero vector. It is overwritten by the negate call once
            // alongWidth is final.
            Vector3d oppositeDir = new Vector3d( alongWidth );

            double width = GeomUtils2D.length( bounds[0], bounds[1] );
            double length = GeomUtils2D.length( bounds[1], bounds[2] );
            double height = maxPoint.z - minPoint.z;

            // Width is edge 0-1 and length is edge 1-2, so alongWidth follows the shorter edge, or
            // edge 1-2 when they are equal.
            if( width < length )
            {
                alongWidth.sub( bounds[0], bounds[1] );
            }
            else
            {
                alongWidth.sub( bounds[1], bounds[2] );
            }
            // A degenerate box gives a zero edge vector, which cannot be normalized, so the x axis
            // is used instead.
            if( alongWidth.lengthSquared() == 0.0f )
            {
                alongWidth.set( 1, 0, 0 );
            }
            alongWidth.normalize();

            // Rotate the axes around the element if it is horizontal
            if( height < width && height < length )
            {
                upVector.set( alongWidth );
                alongWidth.set( 0, 0, 1 );
            }

            // The two labels share text and position but point in opposite directions.
            oppositeDir.negate( alongWidth );
            // Label will be drawn at the centroid
            Vector3d centroid = new Vector3d();
            GeomUtils2D.polygonCentroid( bounds, centroid );
            centroid.z = 0.5 * (maxPoint.z + minPoint.z);

            // Text size is a tenth of the box's width plus length. For example, 200 and 800 give
            // 100.
            float textSize = (float) (width + length) / 10f;
            String labelText = UnitSettingPlugin.getInstance().getVolumeFormat().format( volume.getDoubleValue() );
            // Create the labels
            TextEntity tempLabelOne = new TextEntity( labelText, textSize, alongWidth, upVector, centroid );
            TextEntity tempLabelTwo = new TextEntity( labelText, textSize, oppositeDir, upVector, centroid );
            // Visualize
            tempLabelOne.setUserData( _userData );
            tempLabelTwo.setUserData( _userData );
            VisualizationPlugin.getInstance().visualize( tempLabelOne );
            VisualizationPlugin.getInstance().visualize( tempLabelTwo );
        }
    }
}
