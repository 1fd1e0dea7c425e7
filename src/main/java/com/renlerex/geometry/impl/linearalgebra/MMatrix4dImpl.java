/*
 * Wraps a javax.vecmath Matrix4d and exposes its sixteen row-major elements through getters and
 * setters that delegate to it. The higher-level operations, such as translation, rotation from
 * axes, Euler angles, array import and export, normal transformation and column normalization, are
 * built from those element accessors, while invert, transpose, the axis rotations, scale and
 * multiply go straight to vecmath. Methods that take another geometry Matrix4d, and the copy
 * constructor, cast it to MMatrix4dImpl to reach its backing matrix, so any other implementation
 * causes a ClassCastException. Every method works on the single backing matrix in place, apart
 * from the getters and the transform methods, which return new values.
 */
package com.renlerex.geometry.impl.linearalgebra;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

@ExtensionInterface
public class MMatrix4dImpl implements MMatrix4d
{
    /**
     * The backing matrix that every method reads and writes; each constructor assigns a fresh
     * instance.
     */
    private Matrix4d matrix;

    public MMatrix4dImpl()
    {
        matrix = new Matrix4d();
        // The vecmath default constructor gives an all-zero matrix, so setIdentity is needed to
        // start from the identity.
        setIdentity();
    }

    public MMatrix4dImpl( com.renlerex.geometry.linearalgebra.Matrix4d aMatrix4d )
    {
        // Copies the values of the other object's backing matrix, so later changes to either
        // object don't affect the other.
        matrix = new Matrix4d( ( (MMatrix4dImpl)aMatrix4d ).getMatrix() );
    }

    public MMatrix4dImpl( double[] aArray )
    {
        matrix = new Matrix4d();
        // The identity is set first so that a 12-element array leaves the bottom row as 0, 0, 0,
        // 1.
        setIdentity();
        setByDoubleArray( aArray );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTranslation( Vector3d aTranslation )
    {
        // Writes the translation into column 3 and forces M33 to 1; the 3x3 rotation part is left
        // as it is.
        setColumn( 3, aTranslation.getX(), aTranslation.getY(), aTranslation.getZ(), 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRotation( Vector3d aXAxis, Vector3d aYAxis, Vector3d aZAxis )
    {
        // Each axis becomes a column: aXAxis fills column 0, aYAxis column 1 and aZAxis column 2.
        // Translation and the bottom row are untouched.
        setM00( aXAxis.getX() );
        setM01( aYAxis.getX() );
        setM02( aZAxis.getX() );

        setM10( aXAxis.getY() );
        setM11( aYAxis.getY() );
        setM12( aZAxis.getY() );

        setM20( aXAxis.getZ() );
        setM21( aYAxis.getZ() );
        setM22( aZAxis.getZ() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MVector3d getTranslation()
    {
        // The translation is read back from rows 0 to 2 of column 3, the same cells that
        // setTranslation writes.
        return MVector3d.create(getM03(), getM13(), getM23());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] getAsDoubleArray12()
    {
        // Holds the top three rows in row-major order, so index 4*row+col holds Mrc; for example,
        // index 3 is M03, the x translation.
        double[] array12 = { getM00(), getM01(), getM02(), getM03(), getM10(), getM11(), getM12(), getM13(), getM20(), getM21(), getM22(), getM23() };
        return array12;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] getAsDoubleArray16()
    {
        double[] array16 = { getM00(), getM01(), getM02(), getM03(), getM10(), getM11(), getM12(), getM13(), getM20(), getM21(), getM22(), getM23(),
            getM30(), getM31(), getM32(), getM33() };
        return array16;
    }

    /**
     * The layout is row-major, with index 4*row+col; for example, aArray[7] goes to M13. With 12
     * elements the bottom row keeps its current values, which is the identity row only when the
     * method is called from the array constructor.
     */
    @SuppressFBWarnings( value = "CLI_CONSTANT_LIST_INDEX" )
    public final void setByDoubleArray( double[] aArray )
    {
        if ( aArray.length != 12 && aArray.length != 16 )
        {
            throw new IllegalArgumentException( "The array must have 12 or 16 elements. Array size: " + aArray.length );
        }
        else
        {
            setM00( aArray[0] );
            setM01( aArray[1] );
            setM02( aArray[2] );
            setM03( aArray[3] );

            setM10( aArray[4] );
            setM11( aArray[5] );
            setM12( aArray[6] );
            setM13( aArray[7] );

            setM20( aArray[8] );
            setM21( aArray[9] );
            setM22( aArray[10] );
            setM23( aArray[11] );

            if ( aArray.length == 16 )
            {
                setM30( aArray[12] );
                setM31( aArray[13] );
                setM32( aArray[14] );
                setM33( aArray[15] );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEuler( Vector3d aEulerAngles )
    {
        // Math.sin and Math.cos take radians. The matrix built below equals Rz(z)·Ry(y)·Rx(x), so
        // a column vector is rotated about X first, then Y, then Z, and translation is reset to
        // zero with the bottom row set to 0, 0, 0, 1.
        double sx = Math.sin( aEulerAngles.getX() );
        double sy = Math.sin( aEulerAngles.getY() );
        double sz = Math.sin( aEulerAngles.getZ() );
        double cx = Math.cos( aEulerAngles.getX() );
        double cy = Math.cos( aEulerAngles.getY() );
        double cz = Math.cos( aEulerAngles.getZ() );

        setM00( cy * cz );
        setM01( -( cx * sz ) + ( sx * sy * cz ) );
        setM02( ( sx * sz ) + ( cx * sy * cz ) );
        setM03( 0 );

        setM10( cy * sz );
        setM11( ( cx * cz ) + ( sx * sy * sz ) );
        setM12( -( sx * cz ) + ( cx * sy * sz ) );
        setM13( 0 );

        setM20( -sy );
        setM21( sx * cy );
        setM22( cx * cy );
        setM23( 0 );

        setM30( 0 );
        setM31( 0 );
        setM32( 0 );
        setM33( 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MVector3d getTransformedNormal( Vector3d aVector )
    {
        // The result starts with aVector's coordinates and is overwritten component by component
        // below.
        MVector3d result = MVector3d.create( aVector );
        double x, y;

        // Only the upper-left 3x3 part is applied; translation is ignored.

        x = ( getM00() * result.getX() ) + ( getM01() * result.getY() ) + ( getM02() * result.getZ() );
        y = ( getM10() * result.getX() ) + ( getM11() * result.getY() ) + ( getM12() * result.getZ() );
        result.setZ( ( getM20() * result.getX() ) + ( getM21() * result.getY() ) + ( getM22() * result.getZ() ) );

        // X and Y are written only now, because the Y and Z sums above still need the original X
        // and Y; Z could be stored at once, since no later line reads it.
        result.setX( x );
        result.setY( y );

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColumn( int aColumn, Vector3d aVector )
    {
        // Row 3 of the target column keeps its current value; for column 3 this means M33 is
        // preserved while the translation is replaced.
        setColumn( aColumn, aVector.getX(), aVector.getY(), aVector.getZ(), getElement( 3, aColumn ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isIdentityMatrix()
    {
        // Uses exact == comparisons with no tolerance, so a matrix that differs from the identity
        // by rounding, such as an M00 of 1 + 1e-16, is reported as not the identity.
        return getM00() == 1.0d && getM01() == 0 && getM02() == 0 && getM03() == 0
                && getM10() == 0 && getM11() == 1.0d && getM12() == 0 && getM13() == 0
                && getM20() == 0 && getM21() == 0 && getM22() == 1.0d && getM23() == 0
                && getM30() == 0 && getM31() == 0 && getM32() == 0 && getM33() == 1.0d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<MVector3d> getTransformed( Collection<? extends Vector3d> aPoints )
    {
        // The ArrayList keeps the iteration order of aPoints, and each point goes through
        // getTransformed(Vector3d), which applies translation as well.
        List<MVector3d> callsResult = new ArrayList<>( aPoints.size() );

        for ( Vector3d point : aPoints )
        {
            callsResult.add( getTransformed( point ) );
        }

        return callsResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void normalize()
    {
        // Scales each of the first three columns of the 3x3 part to unit length; for example, the
        // column (3, 0, 4) becomes (0.6, 0, 0.8). A column equal to Vector3d.ZERO is skipped and
        // left as it is, and the translation column and bottom row are never changed.
        MVector3d scratch = MVector3d.create();

        scratch.set( getM00(), getM10(), getM20() );
        if ( !( (Object)scratch ).equals( Vector3d.ZERO ) )
        {
            scratch.normalize();
            setM00( scratch.getX() );
            setM10( scratch.getY() );
            setM20( scratch.getZ() );
        }

        scratch.set( getM01(), getM11(), getM21() );
        if ( !( (Object)scratch ).equals( Vector3d.ZERO ) )
        {
            scratch.normalize();
            setM01( scratch.getX() );
            setM11( scratch.getY() );
            setM21( scratch.getZ() );
        }

        scratch.set( getM02(), getM12(), getM22() );
        if ( !( (Object)scratch ).equals( Vector3d.ZERO ) )
        {
            scratch.normalize();
            setM02( scratch.getX() );
            setM12( scratch.getY() );
            setM22( scratch.getZ() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MVector3d getTransformed( Vector3d aVector )
    {
        MVector3d result = MVector3d.create( aVector );
        // vecmath's transform(Point3d) treats its argument as a point, so translation is applied,
        // unlike in getTransformedNormal.
        matrix.transform( MVector3dImpl.toPoint3d( result ) );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void multiply( com.renlerex.geometry.linearalgebra.Matrix4d aMatrix )
    {
        // vecmath mul(m1) sets this = this · m1, so when the product is applied to a vector,
        // aMatrix acts first and the old value of this matrix acts second.
        matrix.mul( ( (MMatrix4dImpl)aMatrix ).getMatrix() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set( com.renlerex.geometry.linearalgebra.Matrix4d aMatrix )
    {
        // Copies the element values, so the two objects stay independent afterwards.
        matrix.set( ( (MMatrix4dImpl)aMatrix ).getMatrix() );
    }

    private Matrix4d getMatrix()
    {
        return matrix;
    }

    private double getElement( int aRow, int aColumn )
    {
        return matrix.getElement( aRow, aColumn );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash comes only from the backing matrix, which matches equals below, since that also
        // compares only the backing matrices.
        result = prime * result + ( matrix == null ? 0 : matrix.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        // Compares exact classes, so a subclass instance is never equal to an MMatrix4dImpl.
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        MMatrix4dImpl other = (MMatrix4dImpl)obj;
        if ( matrix == null )
        {
            return other.matrix == null;
        }
        // vecmath equals compares all sixteen elements exactly, with no tolerance.
        return matrix.equals( other.matrix );
    }

    @Override
    public double getM00()
    {
        return matrix.getM00();
    }

    @Override
    public double getM01()
    {
        return matrix.getM01();
    }

    @Override
    public double getM02()
    {
        return matrix.getM02();
    }

    @Override
    public double getM03()
    {
        return matrix.getM03();
    }

    @Override
    public double getM10()
    {
        return matrix.getM10();
    }

    @Override
    public double getM11()
    {
        return matrix.getM11();
    }

    @Override
    public double getM12()
    {
        return matrix.getM12();
    }

    @Override
    public double getM13()
    {
        return matrix.getM13();
    }

    @Override
    public double getM20()
    {
        return matrix.getM20();
    }

    @Override
    public double getM21()
    {
        return matrix.getM21();
    }

    @Override
    public double getM22()
    {
        return matrix.getM22();
    }

    @Override
    public double getM23()
    {
        return matrix.getM23();
    }

    @Override
    public double getM30()
    {
        return matrix.getM30();
    }

    @Override
    public double getM31()
    {
        return matrix.getM31();
    }

    @Override
    public double getM32()
    {
        return matrix.getM32();
    }

    @Override
    public double getM33()
    {
        return matrix.getM33();
    }

    @Override
    public void add( double aScalar )
    {
        // Adds the scalar to each of the sixteen elements, including the bottom row.
        matrix.add( aScalar );
    }

    @Override
    public void invert()
    {
        // Inverts in place; vecmath signals a singular matrix with a SingularMatrixException.
        matrix.invert();
    }

    @Override
    public void transpose()
    {
        matrix.transpose();
    }

    @Override
    public void setRotationX( double aAngle )
    {
        // vecmath rotX replaces the whole matrix with a rotation about X, so any earlier
        // translation or scale is lost; the Y and Z versions below behave the same way.
        matrix.rotX( aAngle );
    }

    @Override
    public void setRotationY( double aAngle )
    {
        matrix.rotY( aAngle );
    }

    @Override
    public void setRotationZ( double aAngle )
    {
        matrix.rotZ( aAngle );
    }

    @Override
    public void setColumn( int aColumn, double aX, double aY, double aZ, double aR )
    {
        // The fourth value goes to row 3 of the column.
        matrix.setColumn( aColumn, aX, aY, aZ, aR );
    }

    @Override
    public final void setIdentity()
    {
        matrix.setIdentity();
    }

    @Override
    public void setM00( double aValue )
    {
        matrix.setM00( aValue );
    }

    @Override
    public void setM01( double aValue )
    {
        matrix.setM01( aValue );
    }

    @Override
    public void setM02( double aValue )
    {
        matrix.setM02( aValue );
    }

    @Override
    public void setM03( double aValue )
    {
        matrix.setM03( aValue );
    }

    @Override
    public void setM10( double aValue )
    {
        matrix.setM10( aValue );
    }

    @Override
    public void setM11( double aValue )
    {
        matrix.setM11( aValue );
    }

    @Override
    public void setM12( double aValue )
    {
        matrix.setM12( aValue );
    }

    @Override
    public void setM13( double aValue )
    {
        matrix.setM13( aValue );
    }

    @Override
    public void setM20( double aValue )
    {
        matrix.setM20( aValue );
    }

    @Override
    public void setM21( double aValue )
    {
        matrix.setM21( aValue );
    }

    @Override
    public void setM22( double aValue )
    {
        matrix.setM22( aValue );
    }

    @Override
    public void setM23( double aValue )
    {
        matrix.setM23( aValue );
    }

    @Override
    public void setM30( double aValue )
    {
        matrix.setM30( aValue );
    }

    @Override
    public void setM31( double aValue )
    {
        matrix.setM31( aValue );
    }

    @Override
    public void setM32( double aValue )
    {
        matrix.setM32( aValue );
    }

    @Override
    public void setM33( double aValue )
    {
        matrix.setM33( aValue );
    }

    @Override
    public void setScale( double aValue )
    {
        // vecmath factors the current scale out of the upper-left 3x3 part and applies the new
        // uniform scale, keeping the rotation.
        matrix.setScale( aValue );
    }

    @Override
    public String toString()
    {
        // Uses vecmath's text form, which lists the elements row by row.
        return matrix.toString();
    }
}
