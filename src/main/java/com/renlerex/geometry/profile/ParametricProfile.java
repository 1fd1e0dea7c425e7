/*
 * Describes a profile by a shape type and its numeric parameters. The actual curves are built on
 * demand by the type and then moved by this.transform when it is set. Hashing rounds parameters to
 * hundredths, while equals compares them within 0.001.
 */
package com.renlerex.geometry.profile;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Represents a parametric profile.
 * Parametric profiles have a basic shape and a set of parameters, which determines their shape.
 * The basic shape is represented by an enumerated value (see {@link com.renlerex.geometry.profile.ParametricProfileTypes}).
 */
@ExtensionInterface
public class ParametricProfile extends Profile
{
	private final ParametricProfileTypes type;
	private final Number[] parameters;

	/**
	 * @param baseMatrix base plane coordinates to be the origin of LOCAL coordinate
	 *                    system for the parametric profile.
	 *                 If null no transformation is applied
	 */
	public ParametricProfile(String name, Matrix4d baseMatrix,
			ParametricProfileTypes type, Number[] parameters)
	{
		super(name, baseMatrix);
		this.type = type;
		this.parameters = parameters;

		// A null parameters array throws NullPointerException here, and a count different from the
		// type's throws IllegalArgumentException.
		if (this.type.getParameterCount() != parameters.length)
		{
			throw new IllegalArgumentException("Number of parameters (" + parameters.length
					+ ") given to " + type + " doesn't match the number of parameter names ("
					+ this.type.getParameterCount() + ").");
		}
	}

	public Number[] getParameterValues()
	{
		return this.parameters;
	}

	public Number getParameterValue(int index)
	{
		return this.parameters[index];
	}

	@Override
	public MVector3d[][] getInnerCurves() {
		// The outlines come from the type on each call, and their points are transformed in place
		// before being returned.
		MVector3d[][] result = this.type.createOutlines(this);
		if (this.transform != null)
		{
			for (int i = 0; i < result.length; ++i)
			{
				for (int k = 0; k < result[i].length; ++k)
				{
					result[i][k].set(this.transform.getTransformed(result[i][k]));
				}
			}
		}
		return result;
	}

	@Override
	public MVector3d[] getOuterCurve()
	{
		MVector3d[] result = this.type.createOutline(this);
		if (this.transform != null)
		{
			for (int k = 0; k < result.length; ++k)
			{
				result[k].set(this.transform.getTransformed(result[k]));
			}
		}
		return result;
	}

	public ParametricProfileTypes getParametricProfileType()
	{
		return this.type;
	}

	public ProfileType getProfileType()
	{
		ProfileType ret = ProfileType.PARAMETRIC;
		// Only the solid and hollow circle and rectangle types get a specific category; every
		// other type reports PARAMETRIC.
		if (this.type == ParametricProfileTypes.circleProfile || this.type == ParametricProfileTypes.circleHollowProfile)
		{
			ret = ProfileType.CIRCULAR;
		}
		else
			if (this.type == ParametricProfileTypes.rectangleProfile || this.type == ParametricProfileTypes.rectangleHollowProfile)
			{
				ret = ProfileType.RECTANGULAR;
			}
		return ret;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();

		int j = 1;
		for (int i = 0; i < this.parameters.length; i++)
		{
			int paramHash = 0;
			Number param = this.parameters[i];
			if (param != null)
			{
				// Each parameter is scaled by 100 and shifted by 0.5 before truncation, so 1.234
				// gives 123 and 1.236 gives 124. Nulls count 0.
				paramHash = (int)((param.doubleValue() * 100) + 0.5);
			}
			j = prime * j + paramHash;
		}

		result = prime * result + j;
		result = prime * result + (this.type == null ? 0 : this.type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
		{
			return false;
		}
		ParametricProfile other = (ParametricProfile)obj;
		if (this.type != other.type)
		{
			return false;
		}
		// Equal types imply equal parameter counts, because the constructor enforces
		// getParameterCount, so other.parameters is indexed in range. Values must agree within
		// 0.001, and a null matches only a null.
		for (int i = 0; i < this.parameters.length; i++)
		{
			if (this.parameters[i] != null)
			{
				if (other.parameters[i] == null
						|| Math.abs(this.parameters[i].doubleValue() - other.parameters[i]
						.doubleValue()) > 0.001D)
				{
					return false;
				}
			}
			else if (other.parameters[i] != null)
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public double getWidth()
	{
		// Width comes from the type's own measurement of this profile's parameters.
		return this.type.measureWidth(this);
	}

	@Override
	public double getHeight()
	{
		// Height reports the type's depth measure.
		return this.type.measureDepth(this);
	}

}
