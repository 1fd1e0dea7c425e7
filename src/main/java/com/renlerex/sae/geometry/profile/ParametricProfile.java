/*
 * Represents a profile as a type plus an array of numeric parameters, and computes its points on
 * demand. On each call the type builds the outline and hole outlines from this profile, and the
 * transform is then applied to those points. Parameters can be read by index or by a key prefixed
 * with the type key, and can be formatted for display with the current length format. Width and
 * height are delegated to the type, and equals compares type and parameters within a tolerance of
 * 0.001.
 */
package com.renlerex.sae.geometry.profile;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.renlerex.construction.ProfileType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Optional;

/**
 * This class represents a profile which has (some) parameters. Profile can be
 * an instance of any of the {@link ParametricProfileTypes}.
 * <p>
 * In order to get more information of the profiles, please use:
 * 
 * @see ParametricProfileTypes
 */
@ExtensionInterface
public class ParametricProfile extends Profile
{
	private static final long serialVersionUID = 128859632629867876L;

	private final ParametricProfileTypes type;
	private final Number[] parameters;
	
	/* Constructor is package protected */
	ParametricProfile(String profileName, TransformationMatrix transform, ParametricProfileTypes type, Number[] parameters)
	{
		super(profileName, transform);
		
		this.type = type;
		// The array is stored as given. A parameter count that differs from the type's parameter
		// count throws after the fields are set.
		this.parameters = parameters;

		if (this.type.getParameterCount() != parameters.length)
			throw new IllegalArgumentException("Number of parameters (" + parameters.length + ") given to " + type + " doesn't match the number of parameter names (" + this.type.getParameterCount() + ").");
	}

	public Number[] getParameterValues()
	{
		return parameters;
	}

	public Number getParameterValue(int index)
	{
		return parameters[index];
	}

	public Optional<Number> getParameterValue(String parameterKey)
	{
		Number value = null;
		
		// A key of the form typeKey.name is stripped of its prefix and matched against the type's
		// parameter name keys. A missing prefix, an unknown name or a null value all give an empty
		// Optional.
		String prefix = type.getKey() + ".";
		if (parameterKey.startsWith(prefix)) {
			parameterKey = parameterKey.substring(prefix.length());
			
			String[] parameterNameKeys = type.getParameterNameKeys();
			for (int i = 0; i < parameterNameKeys.length; i++) {
				if (parameterKey.equals(parameterNameKeys[i])) {
					value =  getParameterValue(i);
					break;
				}
			}
		}
		
		return Optional.ofNullable(value);
	}

	public String[] getFormattedParameterValues()
	{
		String[] parameterNameKeys = type.getParameterNameKeys();
		String[] parameterFormattedValues = new String[parameterNameKeys.length];
		LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
		for (int i = 0; i < parameterNameKeys.length; i++) {
			if (parameters[i] != null) {
				// Names containing "Slope" are shown with Number.toString, and all others go
				// through the length format. Null parameters leave null entries in the result.
				if (parameterNameKeys[i].indexOf("Slope") != -1) {
					parameterFormattedValues[i] = parameters[i].toString();
				} else {
					parameterFormattedValues[i] = lengthFormat.format(parameters[i]);
				}
			}
		}
		return parameterFormattedValues;
	}

	@Override
	public Point[][] getInnerCurves()
	{
		Point[][] outlines = type.getOutlines(this);

		// Transform and return the resulting points
		if (transform != null) {
			// Each call asks the type for fresh outlines and moves those points in place, so the
			// result is always in the transformed frame.
			for (int i = 0; i < outlines.length; i++) {
				for (int j = 0; j < outlines[i].length; j++)
					transform.transform(outlines[i][j]);
			}
		}
		
		return outlines;
	}

	@Override
	public Point[] getOuterCurve()
	{
		Point[] outline = type.getOutline(this);

		// Transform and return the resulting points
		if (transform != null) {
			for (int i = 0; i < outline.length; i++)
				transform.transform(outline[i]);
		}
		
		return outline;
	}

	public ParametricProfileTypes getParametricProfileType() {
		return type;
	}

	@Override
	public ProfileType getProfileType() {
		ProfileType type = ProfileType.PARAMETRIC;
		// Circle and hollow circle map to CIRCULAR, rectangle and hollow rectangle map to
		// RECTANGULAR, and every other type stays PARAMETRIC.
		if (this.type == ParametricProfileTypes.CIRCLE_PROFILE || this.type == ParametricProfileTypes.CIRCLE_HOLLOW_PROFILE)
			type = ProfileType.CIRCULAR;
		else if (this.type == ParametricProfileTypes.RECTANGLE_PROFILE || this.type == ParametricProfileTypes.RECTANGLE_HOLLOW_PROFILE)
			type = ProfileType.RECTANGULAR;
		
		return type;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		
		int hash = 1;
		for (int i = 0; i < parameters.length; i++)
		{
			Number value = parameters[i];
			// Each value adds only whether it is null, since equals compares values with a
			// tolerance that no rounding of the value can match.
			int hashPart = (value == null) ? 0 : 1;
			// For example, the parameters [1.0, null, 2.0] give 31*1+1=32, then 31*32+0=992, then
			// 31*992+1=30753.
			hash = prime * hash + hashPart;
		}
		result = prime * result + hash;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// There is no identity shortcut here, and the cast depends on super.equals having returned
		// true.
		if (!super.equals(obj))
			return false;
		
		ParametricProfile other = (ParametricProfile) obj;
		if (type != other.type)
			return false;

		// Both profiles share a type, so the constructor check gives them the same parameter
		// count. For example, 10.0 and 10.0005 are equal, while 10.0 and 10.002 are not.
		for (int i = 0; i < parameters.length; i++) {
			Number p1 = parameters[i];
			Number p2 = other.parameters[i];
			
			if (p1 != null) {
				if (p2 == null || Math.abs(p1.doubleValue() - p2.doubleValue()) > 0.001)
					return false;
			}
			else if (p2 != null)
				return false;
		}
		
		return true;
	}

	@Override
	public double getWidth() {
		return type.getWidth(this);
	}

	@Override
	public double getHeight() {
		return type.getHeight(this);
	}
}
