package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Class for global coordinate settings.
 */
@ExtensionInterface
public class GlobalCoordinateSettings
{

    private final Point3d offset = new Point3d();

    private double angle = 0;

    private final Point2d pivot = new Point2d();

    private boolean useGlobal = false;

    /**
     * @param offset the global offset of the project
     */
    public void setOffset( Point3d offset )
    {
        this.offset.set( offset );
    }

    /**
     * @return the global offset of the project
     */
    public Point3d getOffset()
    {
        return offset;
    }

    /**
     * @param angle the global angle of the project
     */
    public void setAngle( double angle )
    {
        this.angle = angle;
    }

    /**
     * @return the global angle of the project
     */
    public double getAngle()
    {
        return angle;
    }

    /**
     * @param pivot the global pivot of the project
     */
    public void setPivot( Point2d pivot )
    {
        this.pivot.set( pivot );
    }

    /**
     * @return the global pivot of the project
     */
    public Point2d getPivot()
    {
        return pivot;
    }

    /**
     * @param useGlobal true if global settings are used.
     */
    public void setUseGlobal( boolean useGlobal )
    {
        this.useGlobal = useGlobal;
    }

    /**
     * @return true if global settings are used.
     */
    public boolean isUseGlobal()
    {
        return useGlobal;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits( angle );
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + (offset == null ? 0 : offset.hashCode());
        result = prime * result + (pivot == null ? 0 : pivot.hashCode());
        result = prime * result + (useGlobal ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        GlobalCoordinateSettings other = (GlobalCoordinateSettings) obj;

        if ( Double.doubleToLongBits( angle ) != Double.doubleToLongBits( other.angle ) ) {
            return false;
        }
        if ( offset == null ) {
            if ( other.offset != null ) {
                return false;
            }
        } else if ( !offset.equals( other.offset ) ) {
            return false;
        }
        if ( pivot == null ) {
            if ( other.pivot != null ) {
                return false;
            }
        } else if ( !pivot.equals( other.pivot ) ) {
            return false;
        }
        if ( useGlobal != other.useGlobal ) {
            return false;
        }
        return true;
    }

    /**
     * Sets values of this object to be the same as the values of the given input. If <code>null
     * </code> is given, this object is <code>reset</code>.
     */
    public void set( GlobalCoordinateSettings value )
    {
        reset();
        if ( value != null ) {
            setAngle( value.getAngle() );
            setOffset( value.getOffset() );
            setPivot( value.getPivot() );
            setUseGlobal( value.isUseGlobal() );
        }
    }

    /**
     * Reset the all values
     */
    public void reset()
    {
        setAngle( 0.0 );
        setOffset( new Point3d() );
        setPivot( new Point2d() );
        setUseGlobal( false );
    }

    /**
     * Creates transformation for applying the global settings.
     */
    public TransformationMatrix getTransformation()
    {
        TransformationMatrix down = new TransformationMatrix();
        TransformationMatrix up = new TransformationMatrix();
        TransformationMatrix result = new TransformationMatrix();
        up.setTranslation( new Vector3d( offset ) );

        applyAngleAboutPivot( down, getAngle(), getPivot().x, getPivot().y );

        result.mul( up, down );
        return result;
    }

    private static void applyAngleAboutPivot( TransformationMatrix mat, double angle, double pivotX,
            double pivotY )
    {
        if ( angle != 0 ) {
            if ( pivotX == 0 && pivotY == 0 ) {
                mat.rotZ( angle );
            } else {
                TransformationMatrix tmp = new TransformationMatrix();

                // translate to pivotpoint
                tmp.set( new Vector3d( -pivotX, -pivotY, 0 ) );
                mat.mul( tmp, mat );

                // rotate about pivotpoint
                tmp.rotZ( angle );
                mat.mul( tmp, mat );

                // translate back from pivotpoint
                tmp.set( new Vector3d( pivotX, pivotY, 0 ) );
                mat.mul( tmp, mat );
            }
        }
    }

    /**
     * Serializes this GlobalCoordinateSettings.
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING",
            justification = "Keep default encoding system dependent")
    public String serialize()
    {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        XMLEncoder coder = new XMLEncoder( bas );
        coder.writeObject( this );
        coder.close();
        return new String( bas.toByteArray() );
    }

    /**
     * Deserializes GlobalCoordinateSettings from the given String.
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING",
            justification = "Keep default encoding system dependent")
    public static GlobalCoordinateSettings deserialize( String str )
    {
        ByteArrayInputStream bas = new ByteArrayInputStream( str.getBytes() );
        XMLDecoder coder = new XMLDecoder( bas );
        GlobalCoordinateSettings myGlobals = (GlobalCoordinateSettings) coder.readObject();
        coder.close();
        return myGlobals;
    }

}
