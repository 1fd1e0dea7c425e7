package com.renlerex.smc.services.units;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.primitive2d.MSegment2d;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MAABB3d;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converter can be used to convert lengths, areas and volumes between millimetre and metre based units.
 *
 *
 */
public enum Converter {

	/**
	 * Each coefficient is the factor from the source unit to the target unit. Area factors are the
	 * square and volume factors the cube of the length factor, for example 0.001 squared is
	 * 0.000001 and 0.001 cubed is 0.000000001.
	 */
	MM_TO_M(0.001),
	M_TO_MM(1000d),
	MM2_TO_M2(0.000001d),
	M2_TO_MM2(1000000d),
	MM3_TO_M3(0.000000001d),
	M3_TO_MM3(1000000000d),

	/**
	 * The lone semicolon ends the constant list so that fields and methods can follow.
	 */
	;

	private final double coefficient;

	/**
	 * @return the coefficient.
	 */
	public double getCoefficient() {
		return coefficient;
	}

	private Converter(double coefficient) {
		this.coefficient = coefficient;
	}

	/**
	 * Converts the given value by multiplying it with the enums coefficient.
	 */
	public double convert(double coordinate) {
		// For example MM_TO_M.convert(2500) gives 2.5, and M3_TO_MM3.convert(0.002) gives 2000000.
		return coefficient * coordinate;
	}

	/**
	 * Converts the given array of values by multiplying each element with the enums coefficient.
	 */
	public double[] convert(double[] coordinates) {
		// A new array of the same length is returned and the input array is left as it is. An
		// empty input gives an empty result.
		double[] result = new double[coordinates.length];
		int i = 0;
		for (double c : coordinates) {
			result[i++] = convert(c);
		}
		return result;
	}


	/**
	 * Converts the given value by multiplying it with the enums coefficient.
	 */
	public float convert(float coordinate) {
		// The product is computed in double and then narrowed to float, so the result has float
		// precision.
		return (float) (coefficient * coordinate);
	}

	/**
	 * Converts a vector without modifying the given vector.
	 */
	public MVector3d convert(Vector3d vector) {
		return MVector3d.create(convert(vector.getX()),
								convert(vector.getY()),
								convert(vector.getZ()));
	}

	/**
	 * Converts a vector without modifying the given vector.
	 */
	public MVector2d convert(Vector2d vector) {
		return MVector2d.create(convert(vector.getX()),
								convert(vector.getY()));
	}

	/**
	 * Converts an array of vectors without modifying the given vectors.
	 */
	public MVector3d[] convert(Vector3d[] vectors) {
		// Elements keep their order, and each one is converted separately.
		return Arrays.stream(vectors).map(v -> convert(v)).collect(Collectors.toList()).toArray(new MVector3d[vectors.length]);
	}

	/**
	 * Converts an array of vectors without modifying the given vectors.
	 */
	public MVector2d[] convert(Vector2d[] vectors) {
		return Arrays.stream(vectors).map(v -> convert(v)).collect(Collectors.toList()).toArray(new MVector2d[vectors.length]);
	}

	/**
	 * Converts an AABB3d without modifying the object in question.
	 */
	public MAABB3d convert(AABB3d aabb) {
		// All coefficients are positive, so the converted lower bound stays below the converted
		// upper bound on every axis.
		return MAABB3d.create(convert(aabb.getLowerBound()), convert(aabb.getUpperBound()));
	}

	/**
	 * Converts the translation of a matrix without modifying the given matrix.
	 */
	public MMatrix4d convert(Matrix4d matrix) {
		// Only the translation is scaled. The other entries stay as they were in the given matrix,
		// because rotation does not depend on the length unit.
		MMatrix4d converted = MMatrix4d.create(matrix);
		converted.setTranslation(convert(converted.getTranslation()));
		return converted;
	}

	/**
	 * Converts the given array of values by multiplying each element with the enums coefficient.
	 */
	public float[] convert(float[] coordinates) {
		float[] result = new float[coordinates.length];
		int i = 0;
		for (float c : coordinates) {
			result[i++] = (float)convert((double) c);
		}
		return result;
	}

	/**
	 * Converts a segment without modifying the given segment.
	 */
	public Segment2d convert(Segment2d segment) {
		return MSegment2d.create(convert(segment.getStartPoint()), convert(segment.getEndPoint()));
	}

	/**
	 * Converts a polygon without modifying the given polygon.
	 */
	public MPolygon2d convert(Polygon2d polygon) {
		// Vertices keep their order and are scaled by a positive factor, so the polygon keeps its
		// winding.
		return MPolygon2d.create((List) polygon.getVertices()
										.stream()
									    .map(v -> convert(v))
									    .collect(Collectors.toList()));
	}

}
