/*
 * Combines several child profiles into one, placed by its own transform. The outer curve is the
 * largest polygon of the union of the children's outer curves, and the inner curves are every
 * child's holes. hasManyOuterCurves checks whether the children's regions stay in separate pieces.
 * Equality and hashing follow the ordered child array.
 */
package com.renlerex.geometry.profile;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.MArea;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The composite profile type is a combination of two or more profiles.
 */
@ExtensionInterface
public class CompositeProfile extends Profile
{
	private final Profile[] profiles;

	public CompositeProfile(String name, Matrix4d basePlane, Profile[] profiles)
	{
		super(name, basePlane);
		this.profiles = profiles;
	}

	/**
	 * @return The inner profiles making up the composite profile.
	 */
	public Profile[] getProfiles()
	{
		return this.profiles;
	}

	@Override
	public MVector3d[][] getInnerCurves()
	{
		// Children's holes are collected in child order, and when this.transform is set each one
		// is replaced by getTransformedCopy with it.
		ArrayList<MVector3d[]> innerCurves = new ArrayList<>();
		// We need to add up all children's inner curves
		for (Profile p : this.profiles)
		{
			for (MVector3d[] curve : p.getInnerCurves())
			{
				if (this.transform != null)
				{
					curve = getTransformedCopy(curve, this.transform);
				}
				innerCurves.add(curve);
			}
		}
		return innerCurves.toArray(new MVector3d[innerCurves.size()][]);
	}

	@Override
	public MVector3d[] getOuterCurve()
	{
		// Start another MArea and add the outerCurves
		MArea outerArea = MArea.create();
		// Child outer curves are united in child coordinates without their holes. Only the largest
		// resulting polygon is kept, so a child lying apart from the others is dropped.
		for (Profile profile : this.profiles)
		{
			outerArea.add(MArea.create(Vector2d.to2dVectors(Arrays.asList(profile.getOuterCurve()))));
		}

		// Return the largest polygon of outerArea as outer curve
		MVector3d[] outerCurve = outerArea.getLargestPolygon().getVertices().stream()
				.map(Vector2d::to3dVector)
				.toArray(MVector3d[]::new);
		// The points built from that polygon are moved by this.transform in place.
		if (this.transform != null)
		{
			for (MVector3d point : outerCurve)
			{
				point.set(this.transform.getTransformed(point));
			}
		}

		return outerCurve;

	}

	public boolean hasManyOuterCurves()
	{
		// A single child always reports false, without any area work.
		if (this.profiles.length > 1)
		{
			MArea outerArea = MArea.create();
			for (Profile profile : this.profiles)
			{
				MVector3d[] outline = profile.getOuterCurve();
				if (this.transform != null)
				{
					outline = getTransformedCopy(outline, this.transform);
				}
				// Each child's region is its outline minus its holes, all in composite
				// coordinates. Two separate rectangles give two polygons and true, while
				// overlapping ones give one polygon and false.
				MArea profileArea = MArea.create(
						Vector2d.to2dVectors(Arrays.asList(outline)));
				for (MVector3d[] curve : profile.getInnerCurves())
				{
					if (this.transform != null)
					{
						curve = getTransformedCopy(curve, this.transform);
					}
					MArea area = MArea.create(Vector2d.to2dVectors(Arrays.asList(curve)));

					profileArea.subtract(area);
				}
				outerArea.add(profileArea);
			}
			return outerArea.getPolygons().size() > 1;
		}
		else
		{
			return false;
		}
	}

	public ProfileType getProfileType()
	{
		return ProfileType.COMPOSITE;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result;
		// Combines the children as Arrays.hashCode does, with null children counting 0, matching
		// the order-sensitive Arrays.equals used in equals.
		int j = 1;
		for (int i = 0; i < this.profiles.length; i++)
		{
			Profile p = this.profiles[i];
			j = prime * j + (p == null ? 0 : p.hashCode());
		}

		result += j;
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
		if (getClass() != obj.getClass())
		{
			return false;
		}
		CompositeProfile other = (CompositeProfile)obj;
		if (!Arrays.equals(this.profiles, other.profiles))
		{
			return false;
		}

		return true;
	}

}
