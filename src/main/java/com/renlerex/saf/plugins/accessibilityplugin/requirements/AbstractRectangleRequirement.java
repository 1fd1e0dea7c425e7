package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sae.geometry.Point;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.vecmath.Vector3d;

@ExtensionInterface
public abstract class AbstractRectangleRequirement
		extends AbstractLayoutRequirement
{
	private static final long serialVersionUID = -687066444744073726L;
	private double width = 0.0d;
	private double depth = 0.0d;
	
	// Utility for computing closest side
	private static Vector3d workVector = new Vector3d();

	protected AbstractRectangleRequirement()
	{
	}

	protected AbstractRectangleRequirement(AbstractRectangleRequirement template)
	{
		super(template);
		this.setWidth(template.getWidth());
		this.setDepth(template.getDepth());
	}

	/**
	 * Decides a suitable baseline for rectangle side closest to the given
	 * position.
	 * 
	 * @param sidePoints the starting and ending points of the side.
	 * @param direction the direction the side is oriented against.
	 * @return End points for the baseline.
	 */
	protected static Point[] getBaselineWithDirection(Point[] sidePoints, 
			Vector3d direction)
	{
		Point[] footprint = new Point[2];

		// Need to find the correct orientation for the side, based on where it is in respect
		// to the interacting object.
		// To compute this we use the cross-product in 3D, which produces a vector that will
		// be normal to the plane defined by the exit direction and the baseline.
		// The orientation of the plane normal's z-direction component will be
		// negative, if the sacrificing element is to the "left" from the baseline.
		synchronized (workVector)
		{
			workVector.sub(sidePoints[1], sidePoints[0]);
			// Vector3d.cross computes into temporaries, so workVector can be both target and
			// operand. Only z is used: for a side in the XY plane it equals dx*dir.y - dy*dir.x.
			workVector.cross(workVector, direction);
			// Example: side (0,0)->(1,0) with direction (0,-1,0) gives z -1, so the ends are
			// swapped. Direction (0,1,0) gives z 1 and keeps them. Afterwards the direction lies
			// left of footprint[0]->footprint[1]. A parallel direction (z 0) keeps the given
			// order.
			if (workVector.z < 0.0d)
			{
				footprint[1] = sidePoints[0];
				footprint[0] = sidePoints[1];
			}
			else
			{
				footprint[0] = sidePoints[0];
				footprint[1] = sidePoints[1];
			}
		}

		return footprint;
	}

	/**
	 * Returns the corridor depth.
	 * 
	 * @return the corridor depth.
	 */
	public double getDepth()
	{
		return depth;
	}

	public void setDepth(double depth)
	{
		this.depth = depth;
	}

	/**
	 * Returns a corridor width.
	 * 
	 * @return the corridor width.
	 */
	public double getWidth()
	{
		return width;
	}

	/**
	 * Sets the corridor width.
	 * 
	 * @param width for corridor.
	 */
	public void setWidth(double width)
	{
		this.width = width;
	}

	/**
	 * Creates a rectangular footprint in desired direction, given the base point,
	 * and a direction where the footprint be located in respect to the base line
	 * (outwards from an object or inside it).
	 * 
	 * Possible corridor depth starting offset is taken also into account here.
	 * 
	 * @param point1 start point of the base line for the rectangle footprint.
	 * @param point2 end point of the base line for the rectangle footprint.
	 * @param width width of the rectangle.
	 * @param depth depth of the rectangle.
	 * @param offset shift at footprint starting point.
	 * @param dir direction where to expand.
	 * 
	 * @return List of corners of the footprint.
	 */
	protected Point[] getRectangleFootprint(
			Point point1,
			Point point2,
			double width,
			double depth,
			double offset,
			Vector3d dir)
	{
		Point p1 = new Point(point1);
		Point p2 = new Point(point2);
		// NOTE: we always make independent copies just in case there would be some either
		// storing the references or using them in some odd way. Although such things aren't
		// encouraged, we've had trouble with them more than once so for the safety sake we
		// keep that cheap insurance!

		Vector3d v1 = new Vector3d();
		v1.sub(p2, p1);
		// point1 and point2 must differ. A zero-length base divides by zero and yields NaN
		// corners.
		double oldWidth = v1.length();
		v1.scale(1.0d / oldWidth);  // Normalize.

		// The offset moves both ends along the base, not along dir.
		if (offset != 0.0d)
		{
			Vector3d offsetVec = new Vector3d(v1);
			offsetVec.scale(offset);
			p1.add(offsetVec);
			p2.add(offsetVec);
		}

		// Example: a base of 1200 with width 900 moves each end 150 inward. A width larger than
		// the base moves them outward.
		if (width != oldWidth)
		{
			// We need to shorten the base width of the corridor, take equal values from opposite sides.
			v1.scale(0.5d * (oldWidth - width));

			p1.add(v1);
			p2.sub(v1);
		}

		// The direction needs to be scaled to be equal to the corridor depth.
		Point p4 = new Point(dir);
		p4.scaleAdd(depth, p1);

		Point p3 = new Point(dir);
		p3.scaleAdd(depth, p2);

		// The first corner is repeated as the same instance to close the ring.
		return new Point[]{p1, p2, p3, p4, p1};
	}

	/**
	 * Returns a "normalized" untransformed rectangle footprint for the search area
	 * computation.
	 * 
	 * @param width the required horizontal width for the rectangle.
	 * @param depth the required depth for the rectangle.
	 * @return a point array of the rectangle shape
	 */
	protected Point[] getUntransformedFootprint(double width, double depth)
	{
		// Width runs along x and depth along y from the origin. The fifth point, a separate
		// instance, closes the ring.
		Point p1 = new Point(0.0d, 0.0d, 0.0d);
		Point p2 = new Point(0.0d, depth, 0.0d);
		Point p3 = new Point(width, depth, 0.0d);
		Point p4 = new Point(width, 0.0d, 0.0d);
		return new Point[]{p1, p2, p3, p4, new Point(0.0d, 0.0d, 0.0d)};
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		long temp;
		temp = Double.doubleToLongBits(depth);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(width);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractRectangleRequirement other = (AbstractRectangleRequirement) obj;
		if (Double.doubleToLongBits(depth) != Double.doubleToLongBits(other.depth))
			return false;
		if (Double.doubleToLongBits(width) != Double.doubleToLongBits(other.width))
			return false;
		return true;
	}
}
