/*
 * Stores a mutable 2D vector as two doubles and implements the MVector2d operations on them. Every
 * in-place operation writes through setX and setY, and negate and normalize go through scale. The
 * queries build on one another: getLength and getDistance take square roots of getLengthSquared
 * and getDistanceSquared, and getAngle combines getDotProduct with both lengths. getSum and
 * getDifference get a vector from MVector2d.create(this) and apply add or subtract to it.
 */
package com.renlerex.geometry.impl.linearalgebra;

import com.renlerex.geometry.impl.algorithms.AngleUtils;
import com.renlerex.geometry.linearalgebra.MVector2d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector2d;

public final class MVector2dImpl
implements MVector2d
{
	private double xValue;
	private double yValue;

	public MVector2dImpl(final double x, final double y)
	{
		xValue = x;
		yValue = y;
	}

	@Override
	public void add(final Vector2d vector)
	{
		setX(getX() + vector.getX());
		setY(getY() + vector.getY());
	}

	@Override
	public double getAngle(final Vector2d vector)
	{
		// The cosine is the dot product divided by the product of the lengths. A zero-length
		// vector on either side gives 0/0 = NaN, which passes through the clamps and acos as NaN.
		double cosOfAngle = getDotProduct(vector) / (getLength() * vector.getLength());

		// Rounding can push the ratio just past ±1, for example slightly above 1 for parallel
		// vectors such as (1,1) and (2,2), and acos would then return NaN.
		if (cosOfAngle < -1.0) { cosOfAngle = -1.0; }
		if (cosOfAngle > 1.0) { cosOfAngle = 1.0; }
		return Math.acos(cosOfAngle);
	}

	@Override
	public double getDotProduct(final Vector2d vector)
	{
		return getX() * vector.getX() + getY() * vector.getY();
	}

	@Override
	public boolean equalsWithTolerance(final Vector2d vector, final double epsilon)
	{
		// Squaring both sides avoids a square root. For example, (0,0) against (3,4) with epsilon
		// 5 gives 25 <= 25, which is true.
		return getDistanceSquared(vector) <= epsilon * epsilon;
	}

	@Override
	public double getDistance(final Vector2d vector)
	{
		return Math.sqrt(getDistanceSquared(vector));
	}

	@Override
	public double getDistanceSquared(final Vector2d vector)
	{
		final double l_dx = getX() - vector.getX();
		final double l_dy = getY() - vector.getY();
		return l_dx * l_dx + l_dy * l_dy;
	}

	@Override
	public double getLength()
	{
		return Math.sqrt(getLengthSquared());
	}

	@Override
	public double getLengthSquared()
	{
		return getX() * getX() + getY() * getY();
	}

	@Override
	public MVector2d getNormalized()
	{
		// The reciprocal length is computed once and then multiplied in. A zero vector gives an
		// infinite factor, and 0 * infinity makes both components NaN.
		final double normLength = 1.0 / Math.sqrt(getX() * getX() + getY() * getY());
		return MVector2d.create(getX() * normLength, getY() * normLength);
	}

	@Override
	public double getX()
	{
		return xValue;
	}

	@Override
	public double getY()
	{
		return yValue;
	}

	@Override
	public void interpolate(final Vector2d rhsVector, double interpolationFactor)
	{
		// Clamping keeps the result on the segment. For example, (0,0) toward (10,4) gives (2.5,1)
		// with factor 0.25 and gives (10,4) with factor 1.5.
		if (interpolationFactor > 1.0)
		{
			interpolationFactor = 1.0;
		}
		else if (interpolationFactor < 0.0)
		{
			interpolationFactor = 0.0;
		}
		setX((1.0 - interpolationFactor) * getX() + interpolationFactor * rhsVector.getX());
		setY((1.0 - interpolationFactor) * getY() + interpolationFactor * rhsVector.getY());
	}

	@Override
	public void negate()
	{
		scale(-1.0);
	}

	@Override
	public void normalize()
	{
		// A zero-length vector gives 1/0 = infinity, and scaling by it turns each zero component
		// into NaN.
		scale(1.0 / getLength());
	}

	@Override
	public void scale(final double factor)
	{
		setX(factor * getX());
		setY(factor * getY());
	}

	@Override
	public void set(final double x, final double y)
	{
		setX(x);
		setY(y);
	}

	@Override
	public void set(final Vector2d vector)
	{
		setX(vector.getX());
		setY(vector.getY());
	}

	@Override
	public void setX(final double x)
	{
		xValue = x;
	}

	@Override
	public void setY(final double y)
	{
		yValue = y;
	}

	@Override
	public void subtract(final Vector2d vector)
	{
		setX(getX() - vector.getX());
		setY(getY() - vector.getY());
	}

	@Override
	public MVector3d to3dVector()
	{
		return MVector3d.create(getX(), getY(), 0.0);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		// Adding 0.0 turns -0.0 into +0.0. The two zeros, which equals treats as equal through ==,
		// therefore hash alike.
		temp = Double.doubleToLongBits(xValue + 0.0);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(yValue + 0.0);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) { return true; }
		// Any Vector2d implementation is accepted, and coordinates are compared exactly with ==.
		// So -0.0 matches 0.0, and an object holding NaN equals only itself.
		if (!(obj instanceof Vector2d)) { return false; }
		Vector2d other = (Vector2d) obj;

		return getX() == other.getX() && getY() == other.getY();
		
	}

	@Override
	public String toString()
	{
		// Produces text such as "(1.0, 2.0)".
		return "(" + Double.toString(getX()) + ", " + Double.toString(getY()) + ")";
	}

	@Override
	public MVector2d getDifference(final Vector2d vector)
	{
		// The result is this minus vector; for example, (3,4) minus (1,1) gives (2,3).
		final MVector2d result = MVector2d.create(this);
		result.subtract(vector);
		return result;
	}

	@Override
	public MVector2d getSum(final Vector2d vector)
	{
		final MVector2d result = MVector2d.create(this);
		result.add(vector);
		return result;
	}

	public double getClockwiseAngle()
	{
		return AngleUtils.get2DClockwiseAngle(xValue, yValue);
	}
}
