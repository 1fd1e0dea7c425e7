/*
 * Holds a mutable 3D vector in one javax.vecmath Point3d and forwards most in-place operations and
 * distance queries to it. Arguments reach Point3d through toPoint3d, which hands over another
 * instance's own point instead of allocating one. The dot product, lengths, angle and cross
 * product are computed from getX, getY and getZ. The methods that return a vector (getNormalized,
 * getCrossProduct, getDifference, getScaled, getSum) start from MVector3d.create(this) and apply
 * the matching in-place operation.
 */
package com.renlerex.geometry.impl.linearalgebra;

import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;

import javax.vecmath.Point3d;

public final class MVector3dImpl
implements MVector3d
{
	/**
	 * This field is never replaced, so a reference handed out by toPoint3d always reflects this
	 * vector's current coordinates.
	 */
	private final Point3d point = new Point3d();

	public MVector3dImpl()
	{
		set(0, 0, 0);
	}

	public MVector3dImpl(double uniformValue)
	{
		set(uniformValue, uniformValue, uniformValue);
	}

	public MVector3dImpl(final double x, final double y, final double z)
	{
		set(x, y, z);
	}

	public MVector3dImpl(final Vector3d vector)
	{
		set(vector);
	}

	@Override
	public void add(final Vector3d rhsVector)
	{
		point.add(toPoint3d(rhsVector));
	}

	@Override
	public final double getAngle(final Vector3d vector)
	{
		// The ratio is clamped to [-1,1] because rounding can push it just outside, where acos
		// would return NaN. A zero-length vector still gives NaN from 0/0.
		double cosOfAngle = getDotProduct(vector) / (getLength() * vector.getLength());

		if (cosOfAngle < -1.0) { cosOfAngle = -1.0; }
		if (cosOfAngle > 1.0) { cosOfAngle = 1.0; }
		return Math.acos(cosOfAngle);
	}

	@Override
	public final void cross(final Vector3d a)
	{
		// The new X and Y are held in locals and written last. Z is written first because its
		// formula reads only the old X and Y, which are still unchanged at that point. This order
		// also keeps the result right when a is this. Example: (1,0,0) cross (0,1,0) gives
		// (0,0,1).
		final double newX = getY() * a.getZ() - getZ() * a.getY();
		final double newY = a.getX() * getZ() - a.getZ() * getX();
		setZ(getX() * a.getY() - getY() * a.getX());
		setX(newX);
		setY(newY);
	}

	@Override
	public double getDistance(final Vector3d vector)
	{
		return point.distance(toPoint3d(vector));
	}

	@Override
	public double getDistanceSquared(final Vector3d vector)
	{
		return point.distanceSquared(toPoint3d(vector));
	}

	@Override
	public final double getDotProduct(final Vector3d vector)
	{
		return getX() * vector.getX() + getY() * vector.getY() + getZ() * vector.getZ();
	}

	@Override
	public boolean equalsWithTolerance(final Vector3d vector, final double epsilon)
	{
		// Point3d.epsilonEquals checks each coordinate difference against epsilon on its own. So
		// (0,0,0) and (1,1,1) match with epsilon 1, although their distance is about 1.73.
		return point.epsilonEquals(toPoint3d(vector), epsilon);
	}

	@Override
	public double getX()
	{
		return point.getX();
	}

	@Override
	public double getY()
	{
		return point.getY();
	}

	@Override
	public double getZ()
	{
		return point.getZ();
	}

	@Override
	public void interpolate(final Vector3d vector, double interpolationFactor)
	{
		// The factor is clamped to [0,1], and Point3d.interpolate then sets point to (1-f)*point +
		// f*other. For example, (0,0,0) toward (2,4,6) with 0.5 gives (1,2,3).
		if (interpolationFactor > 1.0)
		{
			interpolationFactor = 1.0;
		}
		else if (interpolationFactor < 0.0)
		{
			interpolationFactor = 0.0;
		}
		point.interpolate(toPoint3d(vector), interpolationFactor);
	}

	@Override
	public final double getLength()
	{
		return Math.sqrt(getX() * getX() + getY() * getY() + getZ() * getZ());
	}

	@Override
	public final double getLengthSquared()
	{
		return getX() * getX() + getY() * getY() + getZ() * getZ();
	}

	@Override
	public void negate()
	{
		point.negate();
	}

	@Override
	public final void normalize()
	{
		// A zero-length vector gives 1/0 = infinity, and scaling by it makes the components NaN.
		scale(1.0 / getLength());
	}

	@Override
	public void scale(final double factor)
	{
		point.scale(factor);
	}

	@Override
	public void set(final double x, final double y, final double z)
	{
		point.set(x, y, z);
	}

	@Override
	public void set(final Vector3d vector)
	{
		point.set(vector.getX(), vector.getY(), vector.getZ());
	}

	@Override
	public void setX(final double x)
	{
		point.setX(x);
	}

	@Override
	public void setY(final double y)
	{
		point.setY(y);
	}

	@Override
	public void setZ(final double z)
	{
		point.setZ(z);
	}

	@Override
	public void subtract(final Vector3d vector)
	{
		point.sub(toPoint3d(vector));
	}

	/**
	 * For another MVector3dImpl this returns its internal point itself, so callers only read from
	 * it. Other Vector3d implementations are copied into a new Point3d. When the argument is this,
	 * Point3d receives its own point; for example, add(this) doubles each coordinate.
	 */
	static Point3d toPoint3d(final Vector3d vector)
	{
		if (vector instanceof MVector3dImpl)
		{
			return ((MVector3dImpl) vector).point;
		}

		return new Point3d(vector.getX(), vector.getY(), vector.getZ());
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Delegates to Point3d.hashCode, which fits equals below because equals also compares the
		// points.
		result = prime * result + ((point == null) ? 0 : point.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// An exact class match is required, so this never equals another Vector3d implementation
		// with the same coordinates. Coordinates are then compared exactly by Point3d.equals.
		if (getClass() != obj.getClass()) { return false; }
		MVector3dImpl other = (MVector3dImpl) obj;
		if (point == null)
		{
			if (other.point != null) { return false; }
		}
		else if (!point.equals(other.point))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "(" + Double.toString(getX()) + ", " + Double.toString(getY()) + ", " + Double.toString(getZ()) + ")";
	}

	@Override
	public MVector2d to2dVector()
	{
		// Drops Z; for example, (1,2,3) becomes (1,2).
		return MVector2d.create(getX(), getY());
	}

	@Override
	public MVector3d getNormalized()
	{
		// A zero vector gives NaN components here, through normalize.
		final MVector3d result = MVector3d.create(this);
		result.normalize();
		return result;
	}

	@Override
	public MVector3d getCrossProduct(final Vector3d vector)
	{
		final MVector3d result = MVector3d.create(this);
		result.cross(vector);
		return result;
	}

	@Override
	public MVector3d getDifference(final Vector3d vector)
	{
		final MVector3d result = MVector3d.create(this);
		result.subtract(vector);
		return result;
	}

	@Override
	public MVector3d getScaled(final double factor)
	{
		final MVector3d result = MVector3d.create(this);
		result.scale(factor);
		return result;
	}

	@Override
	public MVector3d getSum(final Vector3d vector)
	{
		final MVector3d result = MVector3d.create(this);
		result.add(vector);
		return result;
	}
}
