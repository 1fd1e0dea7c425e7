package com.renlerex.saf.plugins.routeplugin.graph;

import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * Class that represents an object which is used in a Route.
 */
@ExtensionInterface
public class RoutePoint extends Point implements Serializable
{
	static final long serialVersionUID = -7367661990049670390L;

	/**
	 * Default constructor.
	 */
	protected RoutePoint()
	{
		super();
	}

    public RoutePoint(Point point)
	{
		super(point);
	}

	/**
	 * Constructor which initializes the point to the given coordinates(x,y,z).
	 */
	public RoutePoint(double p_x, double p_y, double p_z)
	{
		super(p_x, p_y, p_z);
	}

	/**
	 * Compares this <code>RoutePoint</code> object against the specified <code>RoutePoint</code> with epsilon 0.1.
	 *
	 * @param p_other the other <code>RoutePoint</code> to compare against this.
	 * @return  <code>true</code> if the two points are considered equal,
	 *          disregarding this point's class.
	 */
	public boolean epsilonEquals(RoutePoint p_other)
	{
		// Fixed tolerance of 0.1 in coordinate units, e.g. points 0.05 apart compare equal.
		return GeomUtils2D.epsilonEquals(this, p_other, 0.1);
	}

	public boolean isDeleted()
	{
		// A plain point is never deleted; subclasses may override this.
		return false ;
	}
}
