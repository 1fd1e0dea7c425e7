/*
 * Models a beam element whose quantity properties are filled on demand by calculators that
 * setCalculators registers after the inherited ones. Each calculator is a stateless static
 * instance shared by all beams; it casts the component to SBeam and calls a private method.
 * Depending on which geometry is present, that method measures the Extrusion profile, the
 * minimum-area bounding box of the layout footprint, the elevations, or QtoUtils. Both the
 * constructor and readObject set the quantity types, since deserialization does not run the
 * constructor.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IDoubleCalculator;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

@ExtensionInterface
public class SBeam extends SElement
{
    static final long serialVersionUID = 3928738678039434550L;

    /**
     * Casting throws ClassCastException if this calculator is handed a component that is not an
     * SBeam; the same holds for the other calculators here.
     */
    private static final IDoubleCalculator widthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SBeam sBeam = (SBeam) component;
            return sBeam.calculateWidth();
        }
    };

    private static final IDoubleCalculator lengthCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SBeam sBeam = (SBeam) component;
            return sBeam.calculateLength();
        }
    };

    private static final IDoubleCalculator heightCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            SBeam sBeam = (SBeam) component;
            return sBeam.calculateHeight();
        }
    };

    /**
     * Length of the beam.
     */
    public DoubleProperty length = new DoubleProperty( this );

    /**
     * Bottom area of the beam.
     */
    public DoubleProperty bottomArea = new DoubleProperty( this );

    /**
     * Height of the profile.
     */
    public DoubleProperty profHeight = new DoubleProperty( this );

    /**
     * Width of the profile.
     */
    public DoubleProperty profWidth = new DoubleProperty( this );

    /**
     * Type of the profile.
     */
    public ObjectProperty profileType = new ObjectProperty<>( this );

    private static final IDoubleCalculator bottomAreaCalculator = new IDoubleCalculator()
    {
        @Override
        public double calculateValue( IComponent component )
        {
            return bottomAreaOf( component );
        }
    };

    public SBeam()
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
        // The profile type calculator is the one SColumn defines, so beams and columns derive it
        // the same way.
        profileType.setObjectCalculator( SColumn.profileTypeCalculator );
        profHeight.setDoubleCalculator( widthCalculator );
        length.setDoubleCalculator( lengthCalculator );
        profWidth.setDoubleCalculator( heightCalculator );
        bottomArea.setDoubleCalculator( bottomAreaCalculator );
    }

    // Sets the quantity types of the beam's quantity properties
    private void initQuantityTypes()
    {
        // bottomArea gets quantity type 2 and the other three properties type 1. readObject calls
        // this again so that deserialized beams carry the same types.
        bottomArea.setQuantityType( 2 );
        profHeight.setQuantityType( 1 );
        length.setQuantityType( 1 );
        profWidth.setQuantityType( 1 );
    }

    private void readObject( ObjectInputStream s ) throws IOException, ClassNotFoundException
    {
        // Fields are read by name rather than through defaultReadObject, so streams written with
        // other field names can still be mapped onto the current ones.
        ObjectInputStream.GetField fields = s.readFields();
        length = (DoubleProperty) fields.get( "length", null );
        bottomArea = (DoubleProperty) fields.get( "bottomArea", null );
        // A stream that has a height field stores the profile sizes as height and width; these
        // values are moved into profHeight and profWidth.
        if ( fields.getObjectStreamClass().getField( "height" ) != null ) {
            profHeight = (DoubleProperty) fields.get( "height", null );
            profWidth = (DoubleProperty) fields.get( "width", null );
        } else {
            profHeight = (DoubleProperty) fields.get( "profHeight", null );
            profWidth = (DoubleProperty) fields.get( "profWidth", null );
        }
        if ( readRenamedFields( fields ) ) {
            int status = bottomElevation.getStatus();
            if ( status == 3 || status == 4 ) {
                bottomElevation.removeValue();
            }
        }
        ObjectStreamClass streamDescription = fields.getObjectStreamClass();
        // volume is only overwritten when the stream has that field; otherwise it keeps the value
        // it held before this point.
        if ( streamDescription.getField( "volume" ) != null ) {
            volume = (DoubleProperty) fields.get( "volume", null );
        }
        if ( streamDescription.getField( "profileType" ) != null ) {
            profileType = (ObjectProperty) fields.get( "profileType", null );
        } else {
            profileType = new ObjectProperty<>( this );
        }
        initQuantityTypes();
    }

    // Extent of the profile along y, or the shorter side of the footprint's bounding box
    private double calculateHeight()
    {
        double value = 0;
        Extrusion extrusion = getGeometry( Extrusion.class );
        if ( extrusion != null ) {
            Point[] curve = extrusion.profile.getOuterCurve();
            double maxZ = -Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE;
            for ( int i = 0; i < curve.length; i++ ) {
                Point p = curve[i];
                if ( p.y > maxZ ) {
                    maxZ = p.y;
                }
                if ( p.y < minZ ) {
                    minZ = p.y;
                }
            }
            // For example, profile points with y of -0.15, 0.0 and 0.15 give 0.3. An empty outer
            // curve leaves the extremes at their start values, so the result is negative infinity.
            value = (maxZ - minZ);
        } else {
            Point[] boxPoints = RotatingCalipers
                    .getShorterBoundingBoxSegment( RotatingCalipers.minimumAreaBoundingBox2D(
                            LayoutPlugin.getFootprint( this ) ) );
            value = boxPoints[0].distance( boxPoints[1] );
        }
        return value;
    }

    private double calculateWidth()
    {
        double value = 0;

        Extrusion extrusion = getGeometry( Extrusion.class );
        if ( extrusion != null ) {
            Point[] curve = extrusion.profile.getOuterCurve();
            double maxX = -Double.MAX_VALUE;
            double minX = Double.MAX_VALUE;
            for ( int i = 0; i < curve.length; i++ ) {
                Point p = curve[i];
                if ( p.x > maxX ) {
                    maxX = p.x;
                }
                if ( p.x < minX ) {
                    minX = p.x;
                }
            }
            // For example, outer curve x values from -0.1 to 0.2 give a width of 0.3.
            value = (maxX - minX);
        } else {
            // Without an extrusion, the width is the difference of the elevations; for example,
            // top 3.0 and bottom 0.5 give 2.5.
            value = topElevation.getDoubleValue() - bottomElevation.getDoubleValue();
        }

        return value;
    }

    private double calculateLength()
    {
        double value = 0;

        // A CSGSolid takes precedence: if one is present, the longer side of the footprint's
        // minimum-area bounding box is used even when an Extrusion also exists. QtoUtils is asked
        // only for a beam with an Extrusion and no CSGSolid.
        if ( getGeometry( CSGSolid.class ) != null || getGeometry( Extrusion.class ) == null ) {
            Point[] boxPoints = RotatingCalipers
                    .getLongerBoundingBoxSegment( RotatingCalipers.minimumAreaBoundingBox2D(
                            LayoutPlugin.getFootprint( this ) ) );
            value = boxPoints[0].distance( boxPoints[1] );
        } else {
            value = QtoUtils.getLength( this );
        }

        return value;
    }

    private static double bottomAreaOf( IComponent component )
    {
        SBeam beam = (SBeam) component;
        return QtoUtils.getBottomArea( beam );
    }
}
