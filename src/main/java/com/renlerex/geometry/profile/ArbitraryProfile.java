/*
 * Holds a free-form profile as one outer loop of points plus any number of hole loops. The
 * constructor moves the caller's points into base-plane coordinates once, so the getters return
 * them as stored. getProfileType classifies the outline as circular, rectangular or arbitrary from
 * its geometry. hashCode and equals compare the curves point by point on top of the Profile base
 * comparison.
 */
package com.renlerex.geometry.profile;

import com.renlerex.geometry.algorithms.CircleUtils;
import com.renlerex.geometry.algorithms.RotatingCalipers;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.MPolygon2d;
import com.renlerex.geometry.utils.GeometryHash;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Represents an arbitrary 2D profile. {@link ArbitraryProfile} consists of an outer and inner
 * curves.
 */
@ExtensionInterface
public class ArbitraryProfile extends Profile
{
	private final MVector3d[] outerCurve;
	private final MVector3d[][] innerCurves;

	/**
	 * Profile with both outer and inner curves defined.
	 * @param outerCurve the outer curve, if null an empty curve is used
	 * @param innerCurves an optional array of inner curves, if null, only the outer curve is used
	 * 		  for the profile
	 */
	public ArbitraryProfile(String name, Matrix4d basePlane,
			MVector3d[] outerCurve, MVector3d[][] innerCurves)
	{
		super(name, basePlane);
		// Null inputs are replaced by empty arrays, so no later method sees a null curve array.
		// Each entry of innerCurves must still be non-null, since the loop below reads its length.
		this.outerCurve = outerCurve != null ? outerCurve : new MVector3d[0];
		this.innerCurves = innerCurves != null ? innerCurves : new MVector3d[0][];

		if (basePlane != null)
		{
			// Identity rather than equals decides whether a point was already seen, so two
			// distinct but equal points are each transformed.
			Set<MVector3d> transformed = Collections.newSetFromMap(new IdentityHashMap<MVector3d, Boolean>());
			for (int i = 0; i < this.outerCurve.length; i++)
			{
				// The caller's points are moved into base-plane coordinates in place. A point
				// shared between or within curves is transformed only once.
				if (transformed.add(this.outerCurve[i]))
				{
					this.outerCurve[i].set(basePlane.getTransformed(this.outerCurve[i]));
				}
			}
			for (int i = 0; i < this.innerCurves.length; i++)
			{
				for (int k = 0; k < this.innerCurves[i].length; k++)
				{
					if (transformed.add(this.innerCurves[i][k]))
					{
						this.innerCurves[i][k].set(basePlane.getTransformed(this.innerCurves[i][k]));
					}
				}
			}
		}
	}

	@Override
	public MVector3d[][] getInnerCurves()
	{
		return this.innerCurves;
	}

	@Override
	public MVector3d[] getOuterCurve()
	{
		return this.outerCurve;
	}

	public ProfileType getProfileType()
	{
		ProfileType result = ProfileType.ARBITRARY;

		MVector3d[] points = getOuterCurve();
		// The circle test runs first, so a round outline with many points is never tested for
		// rectangularity.
		if (CircleUtils.isCircular(points, null))
		{
			result = ProfileType.CIRCULAR;
		}
		else
		{
			// The rectangle test needs more than three points, so a triangle stays ARBITRARY. The
			// outline area is compared with the smallest enclosing rectangle found by rotating
			// calipers on the 2D points. For example, an area of 96 inside a 10 by 10 rectangle
			// gives 0.96 and counts as RECTANGULAR, while 90 gives 0.90 and does not.
			if (points.length > 3)
			{
				double areaRectangle = MPolygon2d.create(
						Arrays.asList(RotatingCalipers.minimumAreaRectangle(Vector2d.to2dVectors(Arrays.asList(points))))).getArea();
				double areaOutline = getArea();

				if (areaOutline / areaRectangle > 0.95)
				{
					result = ProfileType.RECTANGULAR;
				}
			}
		}

		return result;
	}

	private static int hashInnerCurves(Vector3d[][] innerCurves)
	{
		if (innerCurves == null)
		{
			return 0;
		}

		final int prime = 31;
		int result = 1;
		for (int i = 0; i < innerCurves.length; i++)
		{
			result = prime * result + hashCurve(innerCurves[i]);
		}

		return result;
	}

	private static int hashCurve(Vector3d[] innerCurve)
	{
		if (innerCurve == null)
		{
			return 0;
		}

		// Each non-null point is folded into the running value by GeometryHash, starting from 101.
		// Null points are skipped, and a null curve hashes to 0.
		int result = 101;
		for (int i = 0, len = innerCurve.length; i < len; i++)
		{
			if (innerCurve[i] != null)
			{
				result = (int) GeometryHash.getHashValue(innerCurve[i], result);
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + hashInnerCurves(this.innerCurves);
		result = prime * result + hashCurve(this.outerCurve);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!super.equals(obj))
		{
			return false;
		}

		ArbitraryProfile other = (ArbitraryProfile)obj;

		// The constructor never leaves innerCurves null, so the else branch is reached only when
		// the hole counts differ, and there Arrays.equals returns false. Matching holes must
		// appear in the same order, with their points in the same order.
		if (this.innerCurves != null && other.innerCurves != null
				&& this.innerCurves.length == other.innerCurves.length)
		{
			for (int i = 0; i < this.innerCurves.length; i++)
			{
				if (!Arrays.equals(this.innerCurves[i], other.innerCurves[i]))
				{
					return false;
				}
			}
		}
		else if (!Arrays.equals(this.innerCurves, other.innerCurves))
		{
			return false;
		}

		if (!Arrays.equals(this.outerCurve, other.outerCurve))
		{
			return false;
		}
		return true;
	}
}
