package com.renlerex.geometry.impl.algorithms;

import com.renlerex.geometry.brep.CollectionPointIterator;
import com.renlerex.geometry.brep.PointIterator;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility functions for making statistical calculations with data.
 */
@ExtensionInterface
public class StatisticsUtils {

    /**
     * Fits a plane to given point cloud using least squares method.
     */
    public static void fitPlaneToPointCloud(MVector3d[] points, MVector3d centroidOut,
                                            MVector3d normalOut) {
        // Arrays.asList wraps the array without copying, so the caller's points are read in place.
        fitPlaneToPointCloud(Arrays.asList(points), centroidOut, normalOut);
    }

    /**
     * Fits a plane to given point cloud using least squares method.
     */
    public static void fitPlaneToPointCloud(List<MVector3d> points, MVector3d centroidOut,
                                            MVector3d normalOut) {
        fitPlaneToPointCloud(new CollectionPointIterator(points), centroidOut, normalOut);
    }

    /**
     * Fits a plane to given point cloud using least squares method.
     */
    public static void fitPlaneToPointCloud(PointIterator points, MVector3d centroidOut,
                                            MVector3d normalOut) {
        // Calculate centroid
        Collection<Vector3d> tempPoints = new ArrayList<>();
        // tmp is only a read buffer; each point is stored as a fresh copy because every list entry
        // must keep its own coordinates.
        MVector3d tmp = MVector3d.create();
        while (points.hasNext()) {
            points.next(tmp);
            tempPoints.add(MVector3d.create(tmp));
        }
        MVector3d centroid = Vector3d.getCentroid(tempPoints);
        // Variables for matrix elements
        double a = 0.0;
        double b = 0.0;
        double c = 0.0;
        double d = 0.0;
        double e = 0.0;
        // The second pass needs the iterator rewound. Sums are taken on centered points, so the
        // fit does not depend on how far the cloud sits from the origin.
        points.reset();
        while (points.hasNext()) {
            MVector3d temp = MVector3d.create();
            points.next(temp);
            temp.subtract(centroid);
            // a=Σx², b=Σy², c=Σxy, d=Σyz and e=Σxz over centered points: the entries of the
            // least-squares system for z = p·x + q·y.
            a += temp.getX() * temp.getX();
            b += temp.getY() * temp.getY();
            c += temp.getX() * temp.getY();
            d += temp.getY() * temp.getZ();
            e += temp.getX() * temp.getZ();
        }
        // Rewound again so the caller gets the iterator back at its start.
        points.reset();
        // The system is [a c; c b]·(p, q) = (e, d) and norm is its determinant. Solving gives
        // p=(e·b−c·d)/norm and q=(a·d−c·e)/norm, and the plane normal (−p, −q, 1) is what normX
        // and normY hold. Example: points on z=2x give p=2, q=0 and normal (−2, 0, 1) before
        // normalizing. If the centered x and y are linearly dependent (one point, or all points on
        // a line in XY), norm is 0 and the components become infinite or NaN.
        double norm = a * b - c * c;
        double normX = (d * c - e * b) / norm;
        double normY = (c * e - a * d) / norm;
        // With z fixed to 1 the normal always points to +z, and a plane parallel to the z axis
        // cannot be represented.
        MVector3d normal = MVector3d.create(normX, normY, 1.0);
        normal.normalize();
        // Either output may be null to skip it.
        if (normalOut != null) {
            normalOut.set(normal);
        }
        if (centroidOut != null) {
            centroidOut.set(centroid);
        }
    }

    /**
     * Calculates the population variance of given data.
     */
    public static double variance(double[] data) {
        // Population variance divides by n, not n−1. Example: {1, 3} has mean 2 and gives (1+1)/2
        // = 1. An empty array gives NaN.
        double sumOfSquares = 0.0;
        double mean = mean(data);
        for (double d : data) {
            double differenceFromMean = mean - d;
            sumOfSquares += differenceFromMean * differenceFromMean;
        }
        return sumOfSquares / data.length;
    }

    /**
     * Calculates the population standard deviation of given data.
     */
    public static double stdDev(double[] data) {
        return Math.sqrt(variance(data));
    }

    /**
     * Calculates the mean of given data.
     */
    public static double mean(double[] data) {
        // An empty array gives 0.0/0, which is NaN.
        return sum(data) / data.length;
    }

    /**
     * Calculates the mean of given data.
     */
    public static double mean(Collection<Double> data) {
        // An empty collection gives NaN; a null element fails when unboxed in sum.
        return sum(data) / data.size();
    }

    /**
     * Calculates the sum of given data.
     */
    public static double sum(double[] data) {
        double sum = 0.0;
        for (double d : data) {
            sum += d;
        }
        return sum;
    }

    /**
     * Calculates the sum of given data.
     */
    public static double sum(Collection<Double> data) {
        double sum = 0.0;
        for (double d : data) {
            sum += d;
        }
        return sum;
    }

    /**
     * Calculates the mode of the given bin, i.e. the most commonly occurring value,
     * meaning the value with the highest frequency in the data group.
     *
     * @param data Value or group of values
     * @param bin Resolution bin for finding the mode, i.e. the rounding resolution
     * @return Most common value in the data, if multiple values are as common as each other,
     *         the first value is returned. Returns 0 if the data is empty.
     */
    public static double mode(double[] data, double bin) {
        // Stays 0.0 for empty data, since no bin count can beat the starting count of 0.
        double mode = 0.0;
        Map<Bin, Bin> modeBins = new LinkedHashMap<>(); // Preserve insertion order of bins
        for (double value : data) {
            // Only the first Bin made for a rounded value is stored, so it keeps that first raw
            // value; later matches just raise its count.
            Bin temp = new Bin(value, bin);
            Bin current = modeBins.get(temp);
            if (current == null) {
                modeBins.put(temp, temp);
            }
            else {
                current.count++;
            }
        }
        int highestBickeringCount = 0;
        for (Bin b : modeBins.values()) {
            int count = b.count;
            // Strict > keeps the earliest bin in insertion order on a tie. The result is the bin's
            // first raw value, not its rounded value.
            if (count > highestBickeringCount) {
                highestBickeringCount = count;
                mode = b.value;
            }
        }
        return mode;
    }

    /**
     * Utility class for mode calculations, used to keep a record of how commonly different values
     * occur in the provided data, according to the defined bin width. Also keeps track of
     * the first original value that ended up falling to the bin.
     */
    private static final class Bin {

        private final double value;
        private int count;
        private final double roundedValue;

        /**
         * Creates a bin with a representative value for the bickering bin.
         *
         * @param value Original raw value
         * @param bin Bin size
         */
        private Bin(double value, double bin) {
            this.count = 1;
            this.value = value;
            // Rounds to the nearest multiple of 1/bin. Example: bin=10 maps 2.34 to round(23.4)/10
            // = 2.3; bin=0.5 maps 2.34 to round(1.17)/0.5 = 2.0.
            this.roundedValue = Math.round(value * bin) / bin;
        }

        @Override
        public int hashCode() {
            // Hash and equality use only roundedValue, so all values in one bin are the same key;
            // count and value take no part.
            return Double.hashCode(this.roundedValue);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Bin) {
                Bin other = (Bin) o;
                // Comparing bit patterns matches Double.hashCode, treats NaN as equal to NaN and
                // keeps 0.0 and -0.0 as separate bins.
                return Double.doubleToLongBits(this.roundedValue)
                        == Double.doubleToLongBits(other.roundedValue);
            }
            return false;
        }
    }
}
