package com.renlerex.sae.geometry;

import com.renlerex.sai.geometry.ICurve;
import com.renlerex.sai.geometry.IPlane;
import com.renlerex.sai.geometry.ITransform;
import com.renlerex.sai.geometry.IVector;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A plane in 3D space defined by a normal and a location on the plane.
 */
@ExtensionInterface
public class Plane implements IPlane
{
	/**
	 * The references are final, but the Point contents change through the setters, and getNormal
	 * and getLocation return these same objects.
	 */
	private final Point normal;
	private final Point location;

	/**
	 * Creates an XY-plane.
	 */
	public Plane()
	{
		normal = new Point(0, 0, 1);
		location = new Point(0, 0, 0);
	}

	/**
	 * Creates a plane through the given points. The normal is taken from the first three
	 * consecutive points that are not collinear, and the location is the first of them.
	 * 
	 * @throws IllegalArgumentException if the points don't form a plane.
	 */
	public Plane(Tuple3d[] points)
	{
		location = new Point();
		normal = new Point();

		// Fewer than three points always throws.
		if (points.length > 2)
		{
			Vector3d v = new Vector3d();
			Vector3d v2 = new Vector3d();

			Vector3d abc = new Vector3d();

			int index = 0; // Main index
			int mainWallPoint1 = 0;
			int mainWallPoint2 = 1;
			int mainWallPoint3 = 2;
			// Slides a window of three consecutive points. index always equals mainWallPoint1, so
			// the location is the first point of the accepted window.
			while (mainWallPoint3 < points.length)
			{
				// The normal is the cross product of two edges of three consecutive points.
				v2.sub(points[mainWallPoint3], points[mainWallPoint2]);
				v.sub(points[mainWallPoint1], points[mainWallPoint2]);

				abc.cross(v2, v);

				// The squared cross length must exceed 0.0001, meaning |cross| > 0.01. Because the
				// edges are not normalized, short edges fail. Example: two perpendicular edges of
				// length 0.1 give exactly 0.0001 and are rejected.
				if (abc.dot(abc) > 0.0001)
				{
					abc.normalize();
					location.set(points[index]);
					normal.set(abc);
					break;
				}

				++index;
				++mainWallPoint1;
				++mainWallPoint2;
				++mainWallPoint3;
			}
			// The loop ends either by break, with mainWallPoint3 < length, or by running out of
			// points.
			if (mainWallPoint3 == points.length) // Not found.
			{
				throw new IllegalArgumentException("Points don't define a plane");
			}
		}
		else
		{
			throw new IllegalArgumentException("Less than three points don't define a plane");
		}
	}

	/**
	 * Constructs a new <code>Plane</code> from the given input variables. Copies of the given
	 * parameters are stored, i.e. the given variables can be changed freely without affecting
	 * this plane.
	 *
	 * @param normal a Point that is used as the normal of the plane
	 * @param location a Point that is used as the location of the plane
	 */
	public Plane(Tuple3d normal, Tuple3d location)
	{
		this.normal = new Point(normal);
		this.location = new Point(location);
	}

	/**
	 * Constructs a new <code>Plane</code> from an
	 * {@link com.renlerex.sai.geometry.ITransform ITransform}.
	 *
	 * @param matrix transformation to use for this plane
	 */
	public Plane(ITransform matrix)
	{
		normal = new Point();
		location = new Point();
		set(matrix);
	}

	/**
	 * Orthogonal projection that relies on a unit-length normal; a longer normal scales the moved
	 * distance by its squared length. Example: (1, 2, 5) onto the default XY plane gives (1, 2,
	 * 0).
	 */
	public void projectToPlane(Tuple3d[] points)
	{
		Vector3d vectorNormal = new Vector3d();
		Vector3d v = new Vector3d();
		for (int i = 0; i < points.length; i++)
		{
			// set the normal as a vector
			vectorNormal.set(normal);
			// vector from the plane location to the point
			v.sub(points[i], location);
			// scale the normal by the signed distance of the point from the plane
			vectorNormal.scale(vectorNormal.dot(v));
			points[i].sub(vectorNormal);
		}
	}

	/**
	 * Projects the points given as input to this plane, in the direction given as input. Points
	 * are left unchanged when the direction is nearly parallel to the plane or the point is
	 * nearly on the plane.
	 */
	public void projectToPlane(Tuple3d[] points, Tuple3d direction)
	{
		Vector3d vectorNormal = new Vector3d(normal);
		Vector3d v = new Vector3d();
		Vector3d wallNormal = new Vector3d();
		double angle;
		double distance;
		for (int i = 0; i < points.length; i++)
		{
			// vector from the plane location to the point
			v.sub(points[i], location);
			// set the direction as a vector
			wallNormal.set(direction);
			// find angle
			angle = vectorNormal.dot(wallNormal);
			// angle is a dot product, not an angle in radians. Its magnitude also grows with the
			// direction's length.
			if (Math.abs(angle) > 1e-3) // no projection if direction is parallel to the plane
			{
				distance = vectorNormal.dot(v);
				if (Math.abs(distance) > 1e-3) // no projection if the point is on the plane
				{
					// Moves along the direction until the plane is reached. Example: normal
					// (0,0,1), direction (0,0,2), point z = 4 gives scale 4 / 2 = 2, then
					// subtracting (0,0,4) lands on z = 0.
					double scale_value = distance / angle;
					wallNormal.scale(scale_value);
					points[i].sub(wallNormal);
				}
			}
		}
	}

	public void projectToPlane(Tuple3f[] points, Tuple3f direction)
	{
		Vector3f vectorNormal = new Vector3f(normal);
		Vector3f v = new Vector3f();
		Vector3f wallNormal = new Vector3f();
		float angle;
		float distance;
		// The location is narrowed to float once, outside the loop, so it matches the float
		// points.
		Vector3f point = new Vector3f((float) location.x, (float) location.y, (float) location.z);
		for (int i = 0; i < points.length; i++)
		{
			// vector from the plane location to the point
			v.sub(points[i], point);
			// set the direction as a vector
			wallNormal.set(direction);
			// find angle
			angle = vectorNormal.dot(wallNormal);
			if (Math.abs(angle) > 1e-3) // no projection if direction is parallel to the plane
			{
				distance = vectorNormal.dot(v);
				if (Math.abs(distance) > 1e-3) // no projection if the point is on the plane
				{
					float scale_value = distance / angle;
					wallNormal.scale(scale_value);
					points[i].sub(wallNormal);
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if this is a XY plane.
	 *
	 * @return <code>true</code> if this is a XY plane, <code>false</code> otherwise
	 */
	public boolean isXYPlane()
	{
		// A normal along either +z or -z counts as XY, and the normal's length is not checked.
		return (Math.abs(location.z) < 1e-3) && (Math.abs(normal.x) < 1e-3)
			&& (Math.abs(normal.y) < 1e-3);
	}

	/**
	 * Returns the normal of this plane.
	 */
	@Override
	public IVector getNormal()
	{
		return normal;
	}

	/**
	 * Does nothing.
	 * @param transform input ITransform 
	 */
	@Override
	public void setTransform(ITransform transform)
	{
	}

	/**
	 * Sets the normal of this plane to the given vector.
	 *
	 * @param normal vector that is used as the normal of this plane
	 */
	public void setNormal(IVector normal)
	{
		// The normal is copied as given without normalizing, which affects the projectToPlane
		// results.
		this.normal.x = normal.x();
		this.normal.y = normal.y();
		this.normal.z = normal.z();
	}

	/**
	 * Sets the location of this plane to the given vector.
	 *
	 * @param location a vector that is used as the location of this plane
	 */
	public void setLocation(IVector location)
	{
		this.location.x = location.x();
		this.location.y = location.y();
		this.location.z = location.z();
	}

	/**
	 * Sets the normal and location of this plane to the given ones.
	 *
	 * @param normal a vector that is used as the normal of this plane
	 * @param latitude a vector that is used as the location of this plane
	 */
	public void set(IVector normal, IVector latitude)
	{
		this.normal.x = normal.x();
		this.normal.y = normal.y();
		this.normal.z = normal.z();

		this.location.x = latitude.x();
		this.location.y = latitude.y();
		this.location.z = latitude.z();
	}

	/**
	 * Sets the normal of this plane to the axis of the given transform and the location to its
	 * translation.
	 */
	public void set(ITransform matrix)
	{
		set(matrix.getAxis(), matrix.getTranslation());
	}

	/**
	 * Returns the location vector of this plane.
	 *
	 * @return the location of this plane
	 */
	@Override
	public IVector getLocation()
	{
		return location;
	}

	/**
	 * This class is not associated with any object so this returns a null.
	 *
	 * @return always null
	 */
	@Override
	public IObject getObjectParent()
	{
		return null;
	}

	/**
	 * Not implemented; always returns null.
	 */
	public ICurve getXYProjection()
	{
		return null;
	}

	@Override
	public ITransform getTransform()
	{
		return new TransformationMatrix(SolidOps.createTransform(location, normal));
	}
}
