package com.renlerex.saf.plugins.dwgplugin.data;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Point3f;

/**
 * Converts DWG drawing values into model values: lengths from drawing units into millimetres by
 * the unit rate of the file being imported.
 */
@ExtensionInterface
public final class DataUtils
{
    /**
     * Millimetres per drawing unit of the file being imported.
     */
    private static double unitRate = 1.0;

    private DataUtils()
    {
    }

    /**
     * Set by the integration of each file before its data objects are created.
     */
    public static void setUnitRate(double rate)
    {
        unitRate = rate;
    }

    public static double convertLength(double length)
    {
        return length * unitRate;
    }

    /**
     * @return new points scaled into millimetres
     */
    public static Point[] preparePoints(Point[] points)
    {
        Point[] prepared = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            prepared[i] = new Point(points[i]);
            prepared[i].scale(unitRate);
        }
        return prepared;
    }

    /**
     * @return new points scaled into millimetres
     */
    public static Point3f[] preparePoint3fs(Point3f[] points)
    {
        Point3f[] prepared = new Point3f[points.length];
        for (int i = 0; i < points.length; i++) {
            prepared[i] = new Point3f(points[i]);
            prepared[i].scale((float) unitRate);
        }
        return prepared;
    }

    /**
     * @param matrixValues 4x4 matrix in row-major order, translation in drawing units
     * @return the transformation with its translation in millimetres
     */
    public static TransformationMatrix createTransformation(double[] matrixValues)
    {
        double[] values = matrixValues.clone();
        values[3] *= unitRate;
        values[7] *= unitRate;
        values[11] *= unitRate;
        return new TransformationMatrix(values);
    }
}
