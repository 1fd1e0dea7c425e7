package com.renlerex.sae.geometry;

import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.PointListProperty;
import com.renlerex.sae.redox.ProfileProperty;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.sai.geometry.IBoundedPlane;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.sai.geometry.ICurve;
import com.renlerex.sai.geometry.IExtrusion;
import com.renlerex.sai.geometry.IPolyline;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Vector3d;

/**
 * A shape represented by a cross-section moved along another curve. The curve
 * is a Polyline.
 */
@ExtensionInterface
public class Extrusion extends GEntity implements IExtrusion
{
	/**
	 * The UID
	 */
	static final long serialVersionUID = 6716545339283150236L;

	/**
	 * Used in the versioning mechanism after deserialization to determine 
	 * whether some extra-processing might require to be done.
	 */
	private int versionOnStream = 2;	

	/**
	 * The cross-section of the extrusion.
	 */
	public ProfileProperty profile;

	/**
	 * The path along which the cross-section is moved.
	 */
	public PointListProperty route;

	public Extrusion()
	{
		super(null, "Extrusion");
        profile = new ProfileProperty(this);
		route = new PointListProperty(this);
	}

	public Extrusion(final Entity architectId)
	{
		super(architectId, "Extrusion");
        profile = new ProfileProperty(this);
		route = new PointListProperty(this);
	}

	/**
	 * Returns the spine of the extrusion adjusted for the expected routing 
	 * format. A Polyline is defined by at least two points so, if the routing
	 * line has fewer than two points, we return a minimal line up the Z-axis as the 
	 * spine. If the routing line has two equal points, the second point is
	 * moved up the Z-axis from the first one.
	 * 
	 * @return The spine of the extrusion.
	 */
	protected Point[] getRoute()
	{
		Point [] points = route.getOuterCurve();
		if (points.length < 2)
		{
			// The position of a single route point is ignored; the spine always starts at the
			// origin.
			return new Point[] {new Point(0, 0, 0), new Point(0, 0, 1.0d)};
		}
		else if (2 == points.length)
		{
			// It is a Polyline of zero length.
			if (points[0].equals(points[1]))
			{
				// Give the spine some length.
				points[1] = new Point(points[0].x, points[0].y, points[0].z + 1.0d);
			}
		}
		return points;
	}

	/**
	 * Returns the volume of the Extrusion. The volume is calculated directly
	 * from the profile area and the route length when:
	 * - there is no voiding/cutting of the extrusion
	 * - the route has exactly 2 points
	 * - the profile does not have any inner curves (or holes)
	 * - the global transformation does not scale in the X and Y axes
	 *   (scaling in the Z-axis is taken into account).
	 * 
	 * Otherwise the volume of the super class is used.
	 */
	@Override
	public double getVolume()
	{
		// A negative volume means not yet computed. createGeometryArray and readObject reset it to
		// -1.0.
		if (volume >= 0.0)
		{
			return volume;
		}
		Item parent = this.getParent();
		// Check to see if there are any voids/cuts of this extrusion 
		if (parent == null || parent.getRelated(SVoids.class, false).size() != 0
				|| parent.getRelated(Cuts.class, false).size() != 0
				|| parent.getRelated(SPartiallyVoids.class, false).size() != 0)
		{
			volume = super.getVolume();
			return volume;
		}
		
		// Check to see if the route has exactly two points
        Point[] routePoints = route.getOuterCurve();
		if (routePoints.length == 2)
		{
			// Ensure there are no holes in the profile.
            Point[][] profileHoles = profile.getInnerCurves();
			if (profileHoles == null || profileHoles.length == 0)
			{
				// Get the global transformation matrix
                TransformationMatrix tMatrix = getGlobalTransformation();
				Vector3d scale = new Vector3d();
				tMatrix.getScale(scale);
				// Exact comparison: any X or Y scale other than 1.0 falls back to super.getVolume.
				if (scale.x == 1.0 && scale.y == 1.0)
				{
                    double area = GeomUtils.polygonAreaXY(profile.getOuterCurve());
                    double length = routePoints[0].distance(routePoints[1]);
					
					// Apply the Z scale of the global transformation of
					// the extrusion object.
                    volume = VolumeUnitType.CUBIC_MILLIMETER.getInternalValue(area * (length * scale.z));
					return volume;
				}
			}
		}
		volume = super.getVolume();
		return volume;
	}
	
	/**
	 * Creates an appropriate Java3D GeometryArray corresponding to the
	 * shape of this object from the outer curve and inner curves of the
	 * profile and the route.
	 */
	@Override
	protected GeometryArray createGeometryArray()
	{
		// Invalidate the volume.
		volume = -1.0;

        Point[] route = getRoute();
        // Only the outer curve is filtered, with a tolerance of 0.1; inner curves are passed as
        // stored.
        Point[] profileOuter = GeomUtils.filterPolyline(profile.getOuterCurve(), 0.1);
        Point[][] innerCurves = profile.getInnerCurves();
		List<Point[]> profileHoles = Arrays.asList(innerCurves != null ? innerCurves : new Point[0][]);
		return GeometryFactory.getInstance().createExtrusion(profileOuter, profileHoles, route);
	}

	/**
	 * Gets the profile geometry of this extrusion as a text string containing
	 * the point count followed by the points.
	 */
	@Override
	public String getGeometryData()
	{
        Point[] points = profile.getOuterCurve();
		String geomString = new String();
		for(int i=0 ; i < points.length ; i++)
			geomString += points[i].toString() + " ";
		// Format: the count, then each point followed by a space. Three points give "3 p0 p1 p2 ",
		// with a trailing space.
		return String.valueOf(points.length) + " " + geomString;
	}

	/**
	 * Returns null because the extrusion does not have explicit Brep
	 * data.
	 */
	@Override
	public IBrep getBrep()
	{
		return null;
	}

	/**
	 * Returns the profile of this extrusion.
	 */
	@Override
	public IBoundedPlane getProfile()
	{
		// Only the outer curve of the profile is used.
        return new Polygon(profile.getOuterCurve());
	}

	/**
	 * Not implemented yet.
	 */
	@Override
    public void setProfile(IBoundedPlane profile)
	{
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * Returns the spine of this object.
	 */
	@Override
	public ICurve getSpine()
    {
        // Returns the stored route, without getRoute's adjustment for short or zero-length routes.
        return new Polyline(null, route.getOuterCurve());
	}

	/**
	 * Sets the spine of this object given a curve.
	 */
	@Override
    public void setSpine(ICurve spine)
	{
        // A spine that is not an IPolyline throws ClassCastException.
        route.setValue((Point[]) ((IPolyline)spine).getPoints());
	}

	/**
	 * Compares whether this extruded shape is similar to another extruded shape.
	 * In case both this shape and otherShape have voidings, it is checked whether the
	 * voidings are equal between the shapes.
	 *
	 * @param otherShape The shape to compare this extruded shape to.
	 * @return <code>true</code> if this extruded shape is similar to otherShape, <code>false</code> otherwise.
	 */
	@Override
	public boolean isSimilar(Object otherShape)
	{
		// Simple null and type sanity checks:
		if (otherShape == null)
		{
			return false;
		}
		if (!(otherShape instanceof Extrusion))
		{
			return false;
		}

		// Shapes similar when spines close enough and cross-sections similar
		final double tolerance = 0.1;
		Extrusion otherExtrusion = (Extrusion) otherShape;
        // Compared within a tolerance of 0.1; inner curves of the profile are not compared.
        if (!GeomUtils.equals(route.getOuterCurve(), otherExtrusion.route.getOuterCurve(), tolerance))
		{
			return false;
		}
        if (!GeomUtils.equals(profile.getOuterCurve(), otherExtrusion.profile.getOuterCurve(), tolerance))
		{
			return false;
		}
		
		SortedSet<Item> thisVoids = getVoids(this.getParent());
		SortedSet<Item> otherShapeVoids = getVoids(otherExtrusion.getParent());
		int thisSize = thisVoids.size();
		int otherShapeSize = otherShapeVoids.size();
		if (thisSize == 0 && otherShapeSize == 0)
		{
			return true; // passed all tests, and neither has voidings.
		}
        else
        {
		    // Equal sizes guarantee otherIter has an element for each thisIter step. Voiders are
		    // matched pairwise in sorted-set order.
		    if (thisSize != otherShapeSize)
		    {
			    return (false);
            }
            else
            {
                Iterator<Item> thisIter = thisVoids.iterator();
                Iterator<Item> otherIter = otherShapeVoids.iterator();
                while (thisIter.hasNext())
                {
                    Item currentVoider = thisIter.next();
                    Item currentOtherVoider = otherIter.next();
                    if (!currentVoider.equals(currentOtherVoider))
                    {
                        return (false);
                    }
                }
    		}
        }
		return (true);
	}

	/**
	 * Returns the voids related to the given parent, or an empty set if there is no parent.
	 */
	private static SortedSet<Item> getVoids(Item parent)
	{
		return parent != null ? parent.getRelated(SVoids.class, false) : new TreeSet<Item>();
	}

	/**
	 * Calculates a value based on the attributes that make up the shape of this entity. 
	 * 
	 * @return A value based on the attributes that make up the shape of this entity.
	 */
	@Override
	protected long calculateGeometryHashValue()
	{
		// The count is hashed before each point list, so lists that split the same points
		// differently give different hashes.
		long hash = 5381;
        List route = (List) this.route.getValue();
		Point[] profileOuterCurve = this.profile.getOuterCurve();
        Point[][] profileInnerCurves = this.profile.getInnerCurves();

		int routeCount = route.size();
		int outerProfilePointCount = profileOuterCurve.length;
		
		// Start with the route.
		hash = GeometryCache.getHashValue(routeCount, hash);
		for (int i = 0; i < routeCount; ++i)
		{
			hash = GeometryCache.getHashValue((Point) route.get(i), hash);			
		}

		// Then the profile outer curve.
		hash = GeometryCache.getHashValue(outerProfilePointCount, hash);
		for (int i = 0; i < outerProfilePointCount; ++i)
		{
			hash = GeometryCache.getHashValue(profileOuterCurve[i], hash);
		}

		// And the inner curves of the profile.
		if (profileInnerCurves != null)
		{
			int innerProfileCount = profileInnerCurves.length;
			hash = GeometryCache.getHashValue(innerProfileCount, hash);
			for (int i = 0; i < innerProfileCount; ++i)
			{
				Point[] profileCurve = profileInnerCurves[i];
				int innerProfilePointCount = profileCurve.length;
				hash = GeometryCache.getHashValue(innerProfilePointCount, hash);
				for (int j = 0; j < innerProfilePointCount; ++j)
				{
					hash = GeometryCache.getHashValue(profileCurve[j], hash);
				}
			}
		}
		return hash;
	}
	
	/**
	 * Compares the shape produced by this Entity against some other Entity by
	 * testing the route and the profile curves.
	 * 
	 * @return <code>true</code> if the attributes on which this objects shape are based matches with the given other objects attributes.
	 */
	@Override
	public boolean geometryEquals(GEntity otherGEntity)
	{
		if (!super.geometryEquals(otherGEntity))
		{
			return false;
		}
		
		// Two deleted entities compare equal whatever their route and profile.
		if (this.isDeleted() && otherGEntity.isDeleted())
		{
			return true;
		}
		
		// If otherGEntity is not an Extrusion, the cast throws ClassCastException unless
		// super.geometryEquals already returned false.
		Extrusion otherExtrusion = (Extrusion) otherGEntity;
		
		// Exact comparison, unlike the 0.1 tolerance in isSimilar.
		if (!Arrays.equals(this.route.getOuterCurve(), otherExtrusion.route.getOuterCurve()))
		{
			return false;
		}
		
		Point[] profileOuterCurve = this.profile.getOuterCurve();
		
		if (!Arrays.equals(profileOuterCurve, otherExtrusion.profile.getOuterCurve()))
		{
			return false;
		}
        Point[][] profileInnerCurves = this.profile.getInnerCurves();
        Point[][] otherProfileInnerCurves = otherExtrusion.profile.getInnerCurves();
		
		// Null and empty inner-curve arrays are treated as different.
		if (profileInnerCurves == null && otherProfileInnerCurves != null)
		{
			return false;
		}
		else if (profileInnerCurves != null && otherProfileInnerCurves == null)
		{
			return false;
		}
		else if (profileInnerCurves != null && otherProfileInnerCurves != null)
		{
			if (profileInnerCurves.length != otherProfileInnerCurves.length)
			{
				return false;
			}
			for (int i = 0; i < profileInnerCurves.length; ++i)
			{
				if (!Arrays.equals(profileInnerCurves[i], otherProfileInnerCurves[i]))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks that the extrusion is not deleted and has a route of at least two
	 * points and a profile of at least three points.
	 */
	@Override
	public boolean isValid()
	{
		if (this.isDeleted() || this.route == null || this.profile == null)
		{
			return false;
		}
        Point[] route = this.route.getOuterCurve();
        Point[] outerCurve = this.profile.getOuterCurve();
		
		// A route needs at least 2 points and a profile outline at least 3.
		return route != null 
		       && outerCurve != null 
		       && route.length > 1 
		       && outerCurve.length > 2;
	}

	/*
	 * Reads the serialized fields. Older versions stored the profile as a
	 * PointListProperty with separate profile holes; these are converted
	 * into a ProfileProperty.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	    ObjectInputStream.GetField serializedFields = in.readFields();
	    // Streams without the field read as 0 and take the legacy conversion.
	    this.versionOnStream = serializedFields.get("versionOnStream", 0);
	    if (this.versionOnStream < 2)
	    {
            Point[] profileOuterCurve = null;
            Point[][] profileInnerCurves = null;
	        // getField returns null when the stream's class had no such field, leaving that curve
	        // null.
	        if (serializedFields.getObjectStreamClass().getField("profile") != null)
	        {
	            PointListProperty plProperty = (PointListProperty) serializedFields.get("profile", null);
                profileOuterCurve = plProperty.getOuterCurve();
	        }
	        if (serializedFields.getObjectStreamClass().getField("profileHoles") != null)
	        {
	            ObjectProperty objectProperty = (ObjectProperty) serializedFields.get("profileHoles", null);
	            List<Point[]> profileHoles = (List<Point[]>) (objectProperty != null ? objectProperty.getValue() : null);
	            if (profileHoles != null)
                    profileInnerCurves = profileHoles.toArray(new Point[profileHoles.size()][]);
	        }
            this.profile = new ProfileProperty(this);
            // The legacy outline and holes are rebuilt as an arbitrary profile with an empty name.
            Profile profile = ProfileFactory.createArbitraryProfile("", null, profileOuterCurve, profileInnerCurves);
            this.profile.setValue(profile);
            this.route = (PointListProperty) serializedFields.get("route", null);
	    }
        else
        {
            this.profile = (ProfileProperty) serializedFields.get("profile", null);
            this.route = (PointListProperty) serializedFields.get("route", null);
        }
	    /*
	     * this.versionOnStream is updated to the latest version so that
	     * objects written again store the latest version on stream. 
	     */
	    this.versionOnStream = 2;
	    // Clears the cached volume so it is recomputed after loading.
	    this.volume = -1.0;
	}
}
