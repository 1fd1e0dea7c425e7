package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Represents a stair.
 */
@ExtensionInterface
public class SStair
    extends SElement 
{
    private static final long serialVersionUID = -2297515876719417123L;
    
    /**
     * Shared by every stair. It casts the component to SStair, so attach it only to an SStair
     * property.
     */
    private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            return QtoUtils.getBottomArea( (SStair) component );
        }
    };

    
    /**
     * The total horizontal area occupied by the stair (i.e. total area of the projection of the
     * stair onto the horizontal plane).
     */
    public DoubleProperty bottomArea = new DoubleProperty( this );
    
    /**
     * The height of the stair.
     */
    public DoubleProperty height = new DoubleProperty( this );
    
    /**
     * The depth of the stair.
     */
    public DoubleProperty depth = new DoubleProperty( this );

    /**
     * The width of the stair.
     */
    public DoubleProperty width = new DoubleProperty( this );

    
    /**
     * Creates a new stair element.
     */
    public SStair()
    {
        // The quantity types are set here and again at the end of readObject, because
        // deserialization replaces the property objects.
        initQuantityTypes();
    }


    @Override
    public void setCalculators()
    {
        // The base calculators are installed first, and this class only adds its own on top.
        super.setCalculators();

        bottomArea.setDoubleCalculator( bottomAreaCalculator );
    }


    private void initQuantityTypes()
    {
        bottomArea.setQuantityType( 2 );
        height.setQuantityType( 1 );
        depth.setQuantityType( 1 );
        width.setQuantityType( 1 );
    }


    private void readObject( final ObjectInputStream in ) 
        throws IOException, ClassNotFoundException
    {
        // Get the serialized fields.
        ObjectInputStream.GetField f = in.readFields();
        
        // A field missing from the stream comes back as null, so a fresh property is used instead.
        bottomArea = (DoubleProperty) f.get( "bottomArea", null );
        if ( bottomArea == null )
            bottomArea = new DoubleProperty( this );
        height = (DoubleProperty) f.get( "height", null );
        if ( height == null )
            height = new DoubleProperty( this );
        width = (DoubleProperty) f.get( "width", null );
        if ( width == null )
            width = new DoubleProperty( this );

        // Depth field, stored as thickness in older versions.
        if ( f.getObjectStreamClass().getField("thickness") != null )
            depth = (DoubleProperty) f.get( "thickness", null );
        else
            depth = (DoubleProperty) f.get( "depth", null );
        // Neither "thickness" nor "depth" was stored, so a fresh property is used instead of null.
        if ( depth == null )
            depth = new DoubleProperty( this );

        // If the stream has no "volume" field, volume is left as it is.
        if ( f.getObjectStreamClass().getField("volume") != null )
            volume = (DoubleProperty) f.get( "volume", null );

        readRenamedFields( f );

        // This has to run last, after every property has been reassigned from the stream.
        initQuantityTypes();
    }
  
}
