/*
 * Combines several child profiles into one. Its inner curves are all the children's inner curves
 * gathered together, and its outer curve is the largest polygon of the union of the children's
 * outer outlines. hasManyOuterCurves tests whether that union, with each child's holes cut out,
 * breaks into more than one polygon. The composite's own transform is applied on top of whatever
 * the children return, and java.awt.geom.Area performs the union and subtraction through
 * LayoutPlugin conversions.
 */
package com.renlerex.sae.geometry.profile;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.ProfileType;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A compound profile of any shapes.
 * <p>
 * {@link CompositeProfile}s should not contain other CompositeProfiles but this is not enforced.
 * 
 * @see Profile
 */
@ExtensionInterface
public class CompositeProfile extends Profile {

	private static final long serialVersionUID = -334839443807384191L;
	
	/**
	 * Kept as given, and getProfiles returns this same array.
	 */
	private final Profile[] profiles;
	
	protected CompositeProfile(String name, TransformationMatrix transform, Profile[] profiles) {
		super(name, transform);
		
		this.profiles = profiles;
	}
	
	public Profile[] getProfiles() {
		return profiles;
	}
	
	@Override
	public Point[][] getInnerCurves() {
		List<Point[]> innerCurves = new ArrayList<>();

		for (Profile profile : profiles) {
			for (Point[] curve : profile.getInnerCurves()) {
				if (transform != null)
					curve = getTransformedCopy(curve, transform);
				
				innerCurves.add(curve);
			}
		}

		// Curves are ordered by child, then by each child's own order. With no children, the
		// result is an empty array.
		return innerCurves.toArray(new Point[innerCurves.size()][]);
	}
	
	@Override
	public Point[] getOuterCurve() {

		// Merge profiles
		Area mergedArea = new Area();
		for (Profile profile : profiles) {
			// Only outer outlines are merged here, so the children's holes do not affect the outer
			// curve.
			Area area = LayoutPlugin.polygonToArea(profile.getOuterCurve());
			mergedArea.add(area);
		}
		
		// Try to clean up the merged area
		java.util.List<Point[]> polyList = new ArrayList<Point[]>();
		LayoutPlugin.areaToPolygons(mergedArea, polyList, null);
		
		// Only the largest polygon is returned, so any smaller disjoint pieces of the union are
		// left out of the outer curve.
		Point[] box = LayoutPlugin.getLargestPolygon(mergedArea, 0);
		if (transform != null)
			for (Point p : box)
				transform.transform(p);
		
		return box;
	}

	public boolean hasManyOuterCurves() {
		boolean hasMany = false;
		// With zero or one child, the method returns false without building any areas.
		if (profiles.length > 1) {
			Area mergedArea = new Area();
			for (Profile profile : profiles) {
				Area outerArea = LayoutPlugin.polygonToArea(transform != null
						? getTransformedCopy(profile.getOuterCurve(), transform) : profile.getOuterCurve());
				for (Point[] curve : profile.getInnerCurves()) {
					if (transform != null)
						curve = getTransformedCopy(curve, transform);
					
					Area innerArea = LayoutPlugin.polygonToArea(curve);
					// Holes are cut from each child before the union, so a hole covered by another
					// child ends up filled.
					outerArea.subtract(innerArea);
				}
				mergedArea.add(outerArea);
			}
			java.util.List<Point[]> polyList = new ArrayList<Point[]>();
			LayoutPlugin.areaToPolygons(mergedArea, polyList, null);
			hasMany = polyList.size() > 1;
		}
		return hasMany;
	}
	
	@Override
	public ProfileType getProfileType() {
		return ProfileType.COMPOSITE;
	}
	
	//TODO: would be better if were able to calculate hash code for set of profiles ignoring the ordering ...
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		
		int hash = 1;
		// Combines the children in array order, and a null child contributes 0. This matches the
		// order-sensitive Arrays.equals used in equals.
		for (int i = 0; i < profiles.length; i++)
		{
			Profile profile = profiles[i];
			hash = prime * hash + ((profile == null) ? 0 : profile.hashCode());
		}
		result = prime * result + hash;

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		// The exact class must match, so a subclass instance is never equal to a plain
		// CompositeProfile.
		if (getClass() != obj.getClass()) {
			return false;
		}

		CompositeProfile other = (CompositeProfile) obj;
		if (!Arrays.equals(profiles, other.profiles)) {
			return false;
		}
		
		return true;
	}
	
}
