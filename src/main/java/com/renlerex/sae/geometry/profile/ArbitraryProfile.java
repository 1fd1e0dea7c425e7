/*
 * Holds a polygonal profile as one outer point curve and any number of inner point curves, and
 * places their points with the given transform once, at construction. The getters then return the
 * already placed arrays. getProfileType classifies the outline: it first tests whether the outline
 * is circular, and otherwise compares the profile's area with the area of a minimum-area bounding
 * box. hashCode and equals combine the superclass result with the curve contents, and equals casts
 * the other object only after super.equals has returned true.
 */
package com.renlerex.sae.geometry.profile;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.ProfileType;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.vecmath.Point3d;

/**
 * Profile in any shape.
 * 
 * @see Profile
 */
@ExtensionInterface
public class ArbitraryProfile extends Profile
{
	private static final long serialVersionUID = 2287912450549617035L;

	private final Point[] outerCurve;
	private final Point[][] innerCurves;

	/* Constructor is package protected */
	ArbitraryProfile(String name, TransformationMatrix transform, Point[] outerCurve, Point[][] innerCurves)
	{
		super(name, transform);
		
		// A null outer curve becomes an empty array, and a null inner-curve array does the same on
		// the next line, so later loops and the getters never meet a null field.
		this.outerCurve = (outerCurve != null) ? outerCurve : new Point[0];

		this.innerCurves = (innerCurves != null) ? innerCurves : new Point[0][];
		
		// The arrays are kept as given, not copied, so the transform is applied to the caller's
		// own Point objects. Those points stay shared with this profile. A point object that
		// appears more than once is transformed only once.
		if (transform != null) {
			// The set compares by identity, not by Point.equals. Two distinct points with equal
			// coordinates are both transformed, while the same object listed twice, such as a
			// repeated closing point, is transformed only once.
			Set<Point> transformed = Collections.newSetFromMap(new IdentityHashMap<Point, Boolean>());
			for (int i = 0; i < this.outerCurve.length; i++)
				if (transformed.add(this.outerCurve[i]))
					transform.transform(this.outerCurve[i]);
			
			for (int i = 0; i < this.innerCurves.length; i++)
				for (int j = 0; j < this.innerCurves[i].length; j++)
					if (transformed.add(this.innerCurves[i][j]))
						transform.transform(this.innerCurves[i][j]);
		}
	}
	
	@Override
	public Point[][] getInnerCurves() {
		return innerCurves;
	}

	@Override
	public Point[] getOuterCurve() {
		return outerCurve;
	}
	
	@Override
	public ProfileType getProfileType() {
		ProfileType type = ProfileType.ARBITRARY;

		Point[] outerCurve = getOuterCurve();

		if (GeomUtils.isCircular(outerCurve, null)) {
			type = ProfileType.CIRCULAR;
		} else if (outerCurve.length > 3) {
			Point[] bbox2D = GeomUtils.minimumAreaBoundingBox2d(outerCurve);
			// The box area is passed through the square-millimetre unit conversion before it is
			// compared with getArea().
			double bBoxArea = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(GeomUtils2D.polygonArea(bbox2D));

			double minBBoxRatio = 0.95;
			// For example, an area of 96 in a box of 100 gives 0.96, which is above 0.95, so the
			// result is RECTANGULAR; 90 in 100 gives 0.90 and stays ARBITRARY.
			double bBoxRatio = getArea() / bBoxArea;
			if (bBoxRatio > minBBoxRatio)
				type = ProfileType.RECTANGULAR;
		}

		return type;
	}
	
	/**
	 * Folds the per-curve hashes with multiplier 31 in array order, so reordering the holes
	 * changes the hash. A null array gives 0.
	 */
	private static int hashInnerCurves(Point3d[][] innerCurves) {
		if (innerCurves == null)
			return 0;
		
		int prime = 31;
		int hash = 1;
		for (int i = 0; i < innerCurves.length; i++)
			hash = prime * hash + hashCurve(innerCurves[i]);

		return hash;
	}

	/**
	 * Seeds the hash with 101 and chains each non-null point through GeometryCache.getHashValue. A
	 * null curve gives 0, and an empty curve gives 101.
	 */
	private static int hashCurve(Point3d[] curve) {
		if (curve == null)
			return 0;
		
		int prime = 101;
		int hash = prime;
		for (int i = 0; i < curve.length; i++)
			if (curve[i] != null)
				hash = (int) GeometryCache.getHashValue(curve[i], hash);

		return hash;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + hashInnerCurves(innerCurves);
		result = prime * result + hashCurve(outerCurve);
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		
		if (!super.equals(obj))
			return false;
		
		ArbitraryProfile other = (ArbitraryProfile) obj;
		
		//Check inner curves
		if (innerCurves == null || other.innerCurves == null || innerCurves.length != other.innerCurves.length) {
			if (!Arrays.equals(innerCurves, other.innerCurves))
				return false;
		}
		else {
			for (int i = 0; i < innerCurves.length; i++) {
				// Holes are compared pairwise in order, and each point is compared with
				// Point.equals.
				if (!Arrays.equals(innerCurves[i], other.innerCurves[i]))
					return false;
			}
		}
		
		//Check outer curves
		if (!Arrays.equals(outerCurve, other.outerCurve)) {
			return false;
		}
		
		return true;
	}
}
