package com.renlerex.geometry.utils;

import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;

/**
 * Hash code generation for geometry. The hash code can be used as a hash code in hash collections.
 */
@ExtensionInterface
public class GeometryHash
{
    //-------------------------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------------------------

    public static final  long INITIAL_HASH_VALUE = 5381L;

    //-------------------------------------------------------------------------------------------
    // Public static methods
    //-------------------------------------------------------------------------------------------

    /**
     * Creates hash value for point3d
     *
     * @param   p   Vector3d for hash calculation
     * @param   seed value for hash calculation chain
     * @return      Hash value
     */
    public static long getHashValue(Vector3d p, long seed)
    {
        // Default scale 10000 rounds coordinates to 4 decimals.
        return getHashValue(p, seed, 10000);
    }

    /**
     * Creates hash value for point3d
     *
     * @param   p   Vector3d for hash calculation
     * @param   seed      Initial value, or previous hash value
     * @param   scale     Scale to use in hash code calculation, 10000 means 4 decimals. Hash
     * codes are calculated from rounded coordinates (gives same number for homogenous values).
     * @return            Hash value
     */
    public static long getHashValue(Vector3d p, long seed, double scale)
    {
        // seed * 33 (seed << 5 plus seed) plus the weighted rounded coordinates. Example: x =
        // 1.23456 at scale 10000 gives 12345.6 + 0.5, which truncates to 12346. The cast truncates
        // toward zero, so scaled values from -1.5 to 0.5 all give 0. The arithmetic wraps silently
        // on overflow.
        return ((seed << 5) + seed
            + (long) (p.getX() * scale + 0.5) * 673
            + (long) (p.getY() * scale + 0.5) * 1373
            + (long) (p.getZ() * scale + 0.5) * 1973);
    }

    /**
     Creates hash value for 3d double vector.
     */
    public static long getHashValue(Tuple3d p, long seed)
    {
        // Fixed scale 10, which rounds to one decimal.
        return ((seed << 5) + seed
            + (long) (p.x * 10 + 0.5) * 673
            + (long) (p.y * 10 + 0.5) * 1373
            + (long) (p.z * 10 + 0.5) * 1973);
    }

    /**
     Creates hash value for 3d float vector.
     */
    public static long getHashValue(Tuple3f p, long seed)
    {
        // The y term is computed in double while x and z stay in float.
        return ((seed << 5) + seed
            + (long) (p.x * 10 + 0.5f) * 673
            + (long) (p.y * 10.0 + 0.5) * 1373
            + (long) (p.z * 10 + 0.5f) * 1973);
    }

    /**
     * Creates hash value for 3d double vector.
     * Hash code is calculated from rounded coordinates (gives same number for homogenous values).
     */
    public static long getHashValue(Tuple3d p, double scale, long seed)
    {
        // Unlike the Vector3d overload, scale comes before seed here.
        return ((seed << 5) + seed + (long) (p.x * scale + 0.5) * 673 + (long) (p.y * scale + 0.5)
            * 1373 + (long) (p.z * scale + 0.5) * 1973);
    }

    /**
     * Creates hash value for floating point number.
     * Hash code is calculated from rounded value (gives same number for homogenous values).
     */
    public static long getHashValue(float p, long seed)
    {
        // Rounds to one decimal before weighting.
        return ((seed << 5) + seed + (long) (p * 10.0 + 0.5) * 1973);
    }

    /**
     * Creates hash value for double point number.
     * Hash code is calculated from rounded value (gives same number for homogenous values).
     */
    public static long getHashValue(double p, long seed)
    {
        return ((seed << 5) + seed + (long) (p * 10 + 0.5) * 1973);
    }

    /**
     * Creates hash value for integer number.
     */
    public static long getHashValue(int p, long seed)
    {
        // Same chaining as the other overloads, with the value added unscaled.
        return ((seed << 5) + seed + p);
    }

    /**
     * Creates hash value for long integer number.
     */
    public static long getHashValue(long p, long seed)
    {
        return ((seed << 5) + seed + p);
    }

    /**
     Creates hash value for 4x4d matrix. The rotation part is scaled by 10000 and the
     translation part of the matrix is divided by 0.0001 before rounding.
     */
    public static long getHashValue(Matrix4d matrix, long seed)
    {
        // Dividing by 0.0001 is the same as multiplying by 10000, so translation and rotation both
        // keep 4 decimals.
        return getHashValue(matrix, seed, 0.0001);
    }

    /**
     Creates hash value for 4x4d matrix. The translation part of the matrix is rounded
     version of original value divided by translationScale.
     */
    public static long getHashValue(Matrix4d matrix, long seed, double translationScale)
    {
        // Chained in a fixed order: rotation rows first, then translation. The bottom matrix row
        // does not contribute.
        long value = ((seed << 5) + seed + (long)(matrix.getM00() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM01() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM02() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM10() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM11() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM12() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM20() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM21() * 10000 + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM22()  * 10000 + 0.5));
        // Translation is divided by translationScale; a translationScale of 1.0 rounds to whole
        // units.
        value = ((value << 5) + value + (long)(matrix.getM03() / translationScale + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM13() / translationScale + 0.5));
        value = ((value << 5) + value + (long)(matrix.getM23() / translationScale + 0.5));
        return value;
    }

    /**
     * Creates hash value for array of point3d.
     *
     * @param   aPointArray Vertices to use in hash calculation
     * @param   aValue      Initial value, or previous hash value
     * @return              Hash value
     */
    public static long getHashValue(Vector3d[] aPointArray, long aValue)
    {
        // Every point is hashed with the same seed, not chained, so the points stay independent of
        // each other.
        long[] hashValues = new long[aPointArray.length];
        for (int i = 0; i < aPointArray.length; i++)
        {
            hashValues[i] = getHashValue(aPointArray[i], aValue);
        }

        // Sorting makes the result independent of point order, so a rotated vertex list gives the
        // same value. Arrays.hashCode returns an int, which is widened to long.
        Arrays.sort(hashValues);
        return Arrays.hashCode(hashValues);
    }

    /**
     * Creates hash value for list of point3d.
     *
     * @param   aPointList  Vertices to use in hash calculation
     * @param   aSeed      Initial value, or previous hash value
     * @return              Hash value
     */
    public static long getHashValue(List<? extends Vector3d> aPointList, long aSeed)
    {
        // Same scheme as the array overload: the same seed for each point, then sort and hash.
        long[] hashValues = new long[aPointList.size()];
        for (int i = 0; i < aPointList.size(); i++)
        {
            hashValues[i] = getHashValue(aPointList.get(i), aSeed);
        }

        Arrays.sort(hashValues);
        return Arrays.hashCode(hashValues);
    }

}
