package com.renlerex.geometry.vectorcalculus;

import com.renlerex.geometry.brep.PointIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility class for Vec3.
 *
 * @see Vec3
 */
public class Vec3Utils
{

	private final static Vec3 X_VEC = new Vec3(1.0, 0.0, 0.0);

	private final static Vec3 Y_VEC = new Vec3(0.0, 1.0, 0.0);

	private final static Vec3 Z_VEC = new Vec3(0.0, 0.0, 1.0);
	
	
	/**
	 * Squared cosine of 1 degree (<code>cos^2(1 degree)</code>).
	 * Two vectors are parallel within one degree angle if
	 * <code>dot(dir1, dir2)^2 / (dot(dir1, dir1) * dot(dir2, dir2)) > cos^2(1 degree)</code>.
	 */
	private final static double COS_SQR_1DEG = Math.cos(Math.toRadians(1.0)) * Math.cos(Math.toRadians(1.0));

	/**
	 * Returns the dot product of two vectors.
	 *
	 * @param v1
	 *            the first vector.
	 * @param v2
	 *            the second vector.
	 * @return the dot product.
	 */
	final public static double dot(final Vec3 v1, final Vec3 v2)
	{
		return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
	}

	/**
	 * Returns the dot product of two vectors.
	 *
	 * @param v1
	 *            the first vector.
	 * @param v2
	 *            the second vector.
	 * @return the dot product.
	 */
	final public static double dot(final double[] v1, final double[] v2)
	{
		return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
	}

	/**
	 * Returns the dot product of two vectors.
	 *
	 * @param x1
	 *            x-coordinate of the first vector.
	 * @param y1
	 *            y-coordinate of the first vector.
	 * @param z1
	 *            z-coordinate of the first vector.
	 * @param x2
	 *            x-coordinate of the second vector.
	 * @param y2
	 *            y-coordinate of the second vector.
	 * @param z2
	 *            z-coordinate of the second vector.
	 * @return the dot product.
	 */
	final public static double dot(final double x1, double y1, double z1, final double x2,
			double y2, double z2)
	{
		return x1 * x2 + y1 * y2 + z1 * z2;
	}

	/**
	 * Computes the dot product of a vector a and vector b2 - b1.
	 *
	 * @param a
	 *            vector.
	 * @param b1
	 *            first point.
	 * @param b2
	 *            second point.
	 * @return the dot product as double.
	 */
	public static double dot(final Vec3 a, final Vec3 b1, final Vec3 b2)
	{
		return a.x * (b2.x - b1.x) + a.y * (b2.y - b1.y) + a.z * (b2.z - b1.z);
	}

	/**
	 * Computes the dot product of two vectors a2 - a1 and b2 - b1.
	 *
	 * @param a1
	 *            first point of the first vector.
	 * @param a2
	 *            second point of the first vector.
	 * @param b1
	 *            first point of the second vector.
	 * @param b2
	 *            second point of the second vector.
	 * @return the dot product as double.
	 */
	public static double dot(final Vec3 a1, final Vec3 a2, final Vec3 b1, final Vec3 b2)
	{
		return (a2.x - a1.x) * (b2.x - b1.x) + (a2.y - a1.y) * (b2.y - b1.y)
				+ (a2.z - a1.z) * (b2.z - b1.z);
	}

	/**
	 * Returns a cross product of two vectors.
	 *
	 * @param v1
	 *            the first vector.
	 * @param v2
	 *            the second vector.
	 * @return the cross product.
	 */
	final public static Vec3 cross(final Vec3 v1, final Vec3 v2)
	{
		double x = v1.y * v2.z - v1.z * v2.y;
		double y = v2.x * v1.z - v2.z * v1.x;
		Vec3 v = new Vec3();
		v.z = v1.x * v2.y - v1.y * v2.x;
		v.x = x;
		v.y = y;
		return v;
	}

	/**
	 * Check if two arrays contain mathematically similar vectors by a given tolerance.
	 *
	 * @param array1
	 *            first array.
	 * @param array2
	 *            second array.
	 * @param epsilon
	 *            tolerance
	 *
	 * @return true if arrays are similar
	 *
	 * @see {@link Vec3#epsilonEquals(Vec3, double)}
	 */
	public static boolean equals(Vec3[] array1, Vec3[] array2, double epsilon)
	{
		if (array1 == array2)
		{
			return true;
		}
		if (array1 == null || array2 == null)
		{
			return false;
		}
		int length = array1.length;
		if (array2.length != length)
		{
			return false;
		}

		for (int i = 0; i < length; i++)
		{
			Vec3 o1 = array1[i];
			Vec3 o2 = array2[i];
			// Entries are compared pairwise by index, so order matters. A null entry matches only
			// a null at the same index.
			if (o1 == null ? o2 != null : !o1.epsilonEquals(o2, epsilon))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the sum of two vectors.
	 *
	 * @param vec0
	 *            first vector.
	 * @param vec1
	 *            second vector.
	 * @return the sum of vector 0 and vector 1.
	 */
	final static Vec3 addVectors(Vec3 vec0, Vec3 vec1)
	{
		Vec3 finalVector = new Vec3();
		finalVector.x = vec0.x + vec1.x;
		finalVector.y = vec0.y + vec1.y;
		finalVector.z = vec0.z + vec1.z;

		return finalVector;
	}

	/**
	 * Returns the distance between two vectors.
	 *
	 * @param p1
	 *            the first vector.
	 * @param p2
	 *            the second vector.
	 * @return the distance between vectors.
	 */
	public static double distance(Vec3 p1, Vec3 p2)
	{
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		double dz = p1.z - p2.z;

		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Returns the squared distance between two vectors.
	 *
	 * @param p1
	 *            the first vector.
	 * @param p2
	 *            the second vector.
	 * @return the squared distance between vectors.
	 */
	public static double distanceSquared(Vec3 p1, Vec3 p2)
	{
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		double dz = p1.z - p2.z;

		return dx * dx + dy * dy + dz * dz;
	}

	public static boolean safeNormalize(Vec3 v)
	{
		double lengthSqr = v.x * v.x + v.y * v.y + v.z * v.z;
		// A zero vector, or one with NaN components, fails this test and is left unchanged with
		// false returned.
		if (lengthSqr > 0.0)
		{
			double invLength = 1.0 / Math.sqrt(lengthSqr);
			v.scale(invLength);
			return true;
		}
		return false;
	}

	public final static List<Vec3> deepCopy(List<Vec3> list)
	{
		ArrayList<Vec3> copy = new ArrayList<Vec3>();
		for (Vec3 v : list)
		{
			copy.add(new Vec3(v));
		}
		return copy;
	}

	public final static Vec3[] deepCopy(Vec3[] array)
	{
		Vec3[] copy = new Vec3[array.length];
		for (int i = 0; i < array.length; i++)
		{
			copy[i] = new Vec3(array[i]);
		}
		return copy;
	}

	public final static Vec3[][] deepCopy(Vec3[][] array)
	{
		Vec3[][] result = new Vec3[array.length][];
		for (int i = 0; i < array.length; i++)
		{
			// Null rows stay null, and every non-null row gets fresh Vec3 instances.
			result[i] = array[i] != null ? deepCopy(array[i]) : null;
		}
		return result;
	}

	public static double[] toDoubleArray(Vec3[] array)
	{
		// Output is interleaved x, y, z per point, so n points give 3n values.
		double[] result = new double[array.length * 3];
		int i = 0;
		for (Vec3 p : array)
		{
			result[i++] = p.x;
			result[i++] = p.y;
			result[i++] = p.z;
		}
		return result;
	}

	public static float[] toFloatArray(Vec3[] array)
	{
		float[] result = new float[array.length * 3];
		int i = 0;
		for (Vec3 p : array)
		{
			// A float keeps 24 significant bits. Near 1e7 the spacing between floats is 1.0, so
			// sub-unit detail of distant coordinates is lost.
			result[i++] = (float) p.x;
			result[i++] = (float) p.y;
			result[i++] = (float) p.z;
		}
		return result;
	}

	public static double[] toDoubleArray(List<Vec3> list)
	{
		double[] result = new double[list.size() * 3];
		int i = 0;
		for (Vec3 p : list)
		{
			result[i++] = p.x;
			result[i++] = p.y;
			result[i++] = p.z;
		}
		return result;
	}

	public static float[] toFloatArray(List<Vec3> list)
	{
		float[] result = new float[list.size() * 3];
		int i = 0;
		for (Vec3 p : list)
		{
			result[i++] = (float) p.x;
			result[i++] = (float) p.y;
			result[i++] = (float) p.z;
		}
		return result;
	}

	public static Vec3[] toVectorArray(double[] array)
	{
		Vec3[] result = new Vec3[array.length / 3];
		int j = 0;
		for (int i = 0; i < result.length; i++)
		{
			// Java evaluates arguments left to right, so the three j++ read x, y, z in order.
			// length / 3 rounds down: a 7-element array gives 2 vectors and ignores the last
			// value.
			result[i] = new Vec3(array[j++], array[j++], array[j++]);
		}
		return result;
	}

	public static Vec3[] toVectorArray(float[] array)
	{
		Vec3[] result = new Vec3[array.length / 3];
		int j = 0;
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new Vec3(array[j++], array[j++], array[j++]);
		}
		return result;
	}
	
	public static ArrayList<Vec3> toVectorList(double[] array)
	{
		ArrayList<Vec3> result = new ArrayList<>(array.length / 3);
		
		int i = 0;
		while (i < array.length)
		{
			// Java evaluates arguments left to right, so the three i++ read x, y, z in order.
			result.add(new Vec3(array[i++], array[i++], array[i++]));
		}
		return result;
	}
	
	/**
	 * @return Vec3 containing maximum values for coordinates representing points.
	 */
	public static Vec3 createMaximum()
	{
		return new Vec3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
	}

	/**
	 * @return Vec3 containing minimum values for coordinates representing points.
	 */
	public static Vec3 createMinimum()
	{
		// Uses -Double.MAX_VALUE rather than Double.MIN_VALUE, because Double.MIN_VALUE is the
		// smallest positive double.
		return new Vec3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	/**
	 * Finds axes, which are orthonormal to given axis.
	 *
	 * @param axisIn
	 *            axis for which orthonormal axes are searched. The vector will be normalized, if it
	 *            is not.
	 * @param orthoNormalOut1
	 *            set to a vector orthogonal to axisIn
	 * @param orthoNormalOut2
	 *            set to a vector other orthogonal to axisIn and orthoNormal1
	 */
	public static void findOrthonormalCoordinates(Vec3 axisIn, Vec3 orthoNormalOut1,
			Vec3 orthoNormalOut2)
	{
		// The caller's vector is normalized in place and stays changed.
		axisIn.normalize();

		double dotX = Math.abs(X_VEC.dot(axisIn));
		double dotY = Math.abs(Y_VEC.dot(axisIn));
		double dotZ = Math.abs(Z_VEC.dot(axisIn));

		// X vector is closest to axisIn
		if (dotX >= dotY && dotX >= dotZ)
		{
			// Crossing with an axis other than the most aligned one keeps the result well away
			// from zero. That axis has |dot| of at most sqrt(1/2), so the cross length is at least
			// about 0.707.
			orthoNormalOut1.cross(Z_VEC, axisIn);
		}
		// Y vector is closest to axisIn
		else if (dotY >= dotX && dotY >= dotZ)
		{
			orthoNormalOut1.cross(X_VEC, axisIn);
		}
		// Z vector is closest to axisIn
		else
		{
			orthoNormalOut1.cross(Y_VEC, axisIn);
		}
		orthoNormalOut1.normalize();
		// axisIn and orthoNormalOut1 are unit length and perpendicular, so their cross product is
		// already unit length and completes a right-handed frame.
		orthoNormalOut2.cross(axisIn, orthoNormalOut1); // There is no need to normalize.
	}

	/**
	 * Finds coordinates, which are orthonormal to given axis.
	 *
	 * @param zAxis
	 *            z axis for new coordinates. axis for which orthonormal axes are searched. The
	 *            vector will be normalized, if it is not.
	 * @param origin
	 *            origin of the new coordinate system
	 *
	 * @return Mat4 representing new coordinates
	 */
	public static Mat4 findOrthonormalCoordinates(Vec3 zAxis, Vec3 origin)
	{
		Vec3 xVec = new Vec3();
		Vec3 yVec = new Vec3();

		findOrthonormalCoordinates(zAxis, xVec, yVec);

		// zAxis has been normalized in place by the call above, so the caller's vector is changed.
		Mat4 result = Mat4FromVec3s(origin, xVec, yVec, zAxis);

		return result;
	}

	/**
	 * Computes average point of the points of the iterator.
	 *
	 * @param points
	 *            the points.
	 * @return Average.
	 */
	public static Vec3 average(PointIterator points)
	{
		Vec3 average = new Vec3();
		Vec3 p = new Vec3();
		// Empty input returns the zero vector instead of dividing by zero.
		if (points.size() > 0)
		{
			// Rewinding before summing keeps earlier consumption from skipping points. Rewinding
			// after hands the iterator back at its start. p is one scratch vector refilled by each
			// next(p).
			points.reset();
			while (points.hasNext())
			{
				points.next(p);
				average.add(p);
			}
			points.reset();
			average.scale(1.0 / points.size());
		}
		return average;
	}

	/**
	 * Computes average point from array of coordinates.
	 *
	 * @param points
	 *            the array of coordinates.
	 * @return Average.
	 */
	public static Vec3 average(Vec3... points)
	{
		Vec3 average = new Vec3();
		if (points.length > 0)
		{
			for (Vec3 p : points)
			{
				average.add(p);
			}
			average.scale(1.0 / points.length);
		}
		return average;
	}

	/**
	 * Computes average point from a collection of coordinates.
	 *
	 * @param points
	 *            the collection of coordinates.
	 * @return Average.
	 */
	public static Vec3 average(Collection<Vec3> points)
	{
		Vec3 average = new Vec3();
		if (points.size() > 0)
		{
			for (Vec3 p : points)
			{
				average.add(p);
			}
			average.scale(1.0 / points.size());
		}
		return average;
	}

	public static boolean isFinite(Vec3 vec)
	{
		return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
	}

	/**
	 * Check if two directional vectors are parallel.
	 *
	 * @return boolean result
	 */
	public static boolean areParallel(Vec3 dir1, Vec3 dir2)
	{
		// COS_SQR_1DEG is about 0.99970, the square of cos 1 degree (about 0.99985). A tolerance
		// closer to 1 demands tighter alignment.
		return areParallel(dir1, dir2, COS_SQR_1DEG);
	}

	/**
	 * Check if two directional vectors are parallel
	 *
	 * @param tolerance
	 *            The tolerance is given as an (angle cosine)^2.
	 */
	public static boolean areParallel(Vec3 dir1, Vec3 dir2, double tolerance)
	{
		double len1sqr = dir1.lengthSquared();
		double len2sqr = dir2.lengthSquared();
		// Taking the absolute value makes opposite directions count as parallel.
		double dot = Math.abs(dir1.dot(dir2));
		// Comparing squared values avoids square roots. A zero-length vector gives 0/0 = NaN, and
		// the comparison then returns false.
		return dot * dot / (len1sqr * len2sqr) > tolerance;
	}

	/**
	 * Returns the minimum values from the given vertices.
	 *
	 * @param vertices
	 * @return the minimum corner
	 */
	public static Vec3 getMinimum(Vec3... vertices)
	{
		// Starts from +MAX_VALUE in every coordinate, so with no vertices the result stays at
		// createMaximum(). NaN coordinates never win a comparison.
		Vec3 result = createMaximum();

		for (Vec3 vertex : vertices)
		{
			if (vertex.x < result.x)
			{
				result.setX(vertex.x);
			}

			if (vertex.y < result.y)
			{
				result.setY(vertex.y);
			}

			if (vertex.z < result.z)
			{
				result.setZ(vertex.z);
			}
		}
		return result;
	}

	/**
	 * Returns maximum corner values from the given vertices.
	 *
	 * @param vertices
	 * @return the maximum corner
	 */
	public static Vec3 getMaximum(Vec3... vertices)
	{
		// Starts from -MAX_VALUE in every coordinate, so with no vertices the result stays at
		// createMinimum(). NaN coordinates never win a comparison.
		Vec3 result = createMinimum();

		for (Vec3 vertex : vertices)
		{
			if (vertex.x > result.x)
			{
				result.setX(vertex.x);
			}

			if (vertex.y > result.y)
			{
				result.setY(vertex.y);
			}

			if (vertex.z > result.z)
			{
				result.setZ(vertex.z);
			}
		}
		return result;
	}

	/**
	 * Computes a cross product of two vectors a2 - a1 and b2 - b1 without allocating the vectors
	 * themselves
	 */
	public static void cross(Vec3 a1, Vec3 a2, Vec3 b1, Vec3 b2, Vec3 cross)
	{
		final double ax = a2.x - a1.x;
		final double ay = a2.y - a1.y;
		final double az = a2.z - a1.z;

		final double bx = b2.x - b1.x;
		final double by = b2.y - b1.y;
		final double bz = b2.z - b1.z;

		// All inputs are read into locals before any write, so cross may be the same object as a1,
		// a2, b1 or b2.
		cross.x = ay * bz - az * by;
		cross.y = bx * az - bz * ax;
		cross.z = ax * by - ay * bx;
	}

	/**
	 * Computes a dot product of a cross product of two vectors a2 - a1 and b2 - b1 and a vector c
	 * without allocating the vectors themselves
	 */
	public static double crossDot(Vec3 a1, Vec3 a2, Vec3 b1, Vec3 b2, Vec3 c)
	{
		final double ax = a2.x - a1.x;
		final double ay = a2.y - a1.y;
		final double az = a2.z - a1.z;

		final double bx = b2.x - b1.x;
		final double by = b2.y - b1.y;
		final double bz = b2.z - b1.z;

		final double crossX = ay * bz - az * by;
		final double crossY = bx * az - bz * ax;
		final double crossZ = ax * by - ay * bx;

		return crossX * c.x + crossY * c.y + crossZ * c.z;
	}

	/**
	 * Fully creates a coordinate system where the selected directions become X and Y axis. The
	 * origin will be the given origin point. If the calculation cannot be completed due to any
	 * reason, returns an identity matrix.
	 *
	 * @param dir1
	 * @param dir2
	 * @param origin
	 * @return Mat4
	 */
	public static Mat4 getOrthonormalCoordinates(Vec3 dir1, Vec3 dir2, Vec3 origin)
	{
		// Copies keep dir1 and dir2 unchanged, because safeNormalize and
		// findOrthonormalCoordinates write into their arguments.
		Vec3 d1 = new Vec3(dir1);
		Vec3 d2 = new Vec3(dir2);
		Vec3 d3 = new Vec3();

		// The && skips normalizing d2 when d1 is zero. So the fallbacks below see d1 already
		// normalized when only d2 was zero, but see d2 still unnormalized when d1 was zero.
		if (d1.safeNormalize() && d2.safeNormalize())
		{
			d3.cross(d1, d2);
			double lenSq = d3.lengthSquared();
			// For unit d1 and d2, lenSq is the squared sine of their angle. Above 0.99 means
			// within about 5.7 degrees of perpendicular, and below 0.01 means within about 5.7
			// degrees of parallel.
			if (lenSq > 0.99)
			{
				// d1 and d2 were nearly orthogonal, make d2 exactly orthogonal
				d3.safeNormalize();
				d2.cross(d3, d1);
			}
			else if (lenSq > 0.01)
			{
				// Fix d2 to be orthogonal
				d3.safeNormalize();
				// Rebuilding d2 as d3 x d1 keeps it in the plane of the original two directions
				// and makes (d1, d2, d3) right-handed.
				d2.cross(d3, d1);
			}
			else
			{
				// Replace both d2 and d3
				findOrthonormalCoordinates(d1, d2, d3);
			}
		}
		else if (d1.lengthSquared() > 0.99)
		{
			// d1 was a unit vector, replace both d2 and d3
			findOrthonormalCoordinates(d1, d2, d3);
		}
		else if (d2.safeNormalize())
		{
			// d2 is now a unit vector, replace both d3 and d1
			findOrthonormalCoordinates(d2, d3, d1);
		}
		else
		{
			return new Mat4();
		}
		// At this point we have coordinateAxes normalized and orthonormal.
		return Mat4FromVec3s(origin, d1, d2, d3);
	}

	public static Mat4 Mat4FromVec3s(Vec3 origin, Vec3 xAxis, Vec3 yAxis, Vec3 zAxis)
	{
		Mat4 result = new Mat4();

		// Axes get w = 0 and the origin w = 1, so local points map to origin + x*xAxis + y*yAxis +
		// z*zAxis while directions are not translated.
		result.setColumn(0, xAxis.x, xAxis.y, xAxis.z, 0.0);

		result.setColumn(1, yAxis.x, yAxis.y, yAxis.z, 0.0);

		result.setColumn(2, zAxis.x, zAxis.y, zAxis.z, 0.0);

		result.setColumn(3, origin.x, origin.y, origin.z, 1.0);

		return result;
	}

}
