/*
 * Reads one profile-related property of an entity as a column value, chosen by the property
 * string. PROFILE_TYPE comes straight from the identification type; every other property first
 * finds a Profile, taken from a space boundary's own profile property or otherwise from the
 * entity's Extrusion geometry, and then yields the profile name, its parametric type, or a named
 * parameter of a parametric profile. The same string decides through getColumnClass whether the
 * value is shown as text or as a length.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Optional;

/**
 * Column for profile property values.
 */
@ExtensionInterface
public final class ProfileColumn extends ItoColumn
{
	private static final long serialVersionUID = -7708464447232805095L;

	/**
	 * Only these three strings select text properties; any other property string is used as a
	 * parameter name of a parametric profile.
	 */
	public static final String PROFILE_NAME = "PROFILE_NAME";
	public static final String PROFILE_TYPE = "PROFILE_TYPE";
	public static final String PARAMETRIC_PROFILE_TYPE = "PARAMETRIC_PROFILE_TYPE";

	/**
	 * If this is set to null, getValue returns null for every component.
	 */
	private String property;

	public ProfileColumn()
	{
		super(ItoPlugin.getInstance().getString("ItoColumnDialog.ProfileColumn.PROFILE_TYPE"));
		this.property = PROFILE_TYPE;
	}

	/** Creates a copy of this column */
	@Override
	protected ItoColumn createCopy()
	{
		ProfileColumn column = new ProfileColumn();
		copyTo(column);
		// copyTo handles the inherited state; the property is copied separately here, otherwise
		// the copy would keep PROFILE_TYPE set by the constructor.
		column.property = property;
		return column;
	}

	/** Returns the class of the column */
	@Override
	public Class<?> getColumnClass()
	{
		if (PROFILE_NAME.equals(property) || PROFILE_TYPE.equals(property) || PARAMETRIC_PROFILE_TYPE.equals(property))
		{
			return String.class;
		}
		// Any property other than the three named ones is taken to be a length parameter, so it
		// gets LengthFormat for display and rounding.
		return LengthFormat.class;
	}

	/** Deliver the value for this column. */
	@Override
	public Object getValue(IComponent component)
	{
		Object value = null;
		if (property != null && component instanceof SEntity)
		{
			SEntity entity = (SEntity)component;
			if (PROFILE_TYPE.equals(property))
			{
				// PROFILE_TYPE needs no profile lookup, so it can yield a value even for entities
				// without an extrusion.
				value = IdentificationType.PROFILE_TYPE.getStringValue(entity);
			}
			else
			{
				Optional<Profile> profile = findProfile(entity);
				if (profile.isPresent())
				{
					Profile p = profile.get();
					if (PROFILE_NAME.equals(property))
					{
						value = p.getName();
					}
					else if (p instanceof ParametricProfile)
					{
						ParametricProfile pP = (ParametricProfile)p;
						if (PARAMETRIC_PROFILE_TYPE.equals(property))
						{
							value = pP.getParametricProfileType().toString();
						}
						else
						{
							// For example, a property string naming a parameter returns that
							// parameter's value if the parametric profile defines it, else null.
							Optional<?> o = pP.getParameterValue(property);
							if (o.isPresent())
							{
								value = o.get();
							}
						}
					}
				}
			}
		}
		return value;
	}

	/**
	 * Find {@link Profile} for the given component.
	 * For boundaries the profile is obtained from the profile property, for other components the
	 * profile is obtained from the {@link Extrusion#profile} property.
	 * @param component The component to find the profile for
	 * @return profile if present, else nothing
	 */
	private static Optional<Profile> findProfile(SEntity component)
	{
		// A space boundary is read only from its profile property and never falls back to its
		// geometry.
		if (component instanceof SSpaceBoundary)
		{
			return findBoundaryProfile((SSpaceBoundary)component);
		}
		return findGeometryProfile(component);
	}

	private static Optional<Profile> findBoundaryProfile(SSpaceBoundary component)
	{
		Object profileValue = component.profile.getValue();
		if (profileValue instanceof Profile)
		{
			return Optional.of((Profile)profileValue);
		}
		return Optional.empty();
	}

	private static Optional<Profile> findGeometryProfile(SEntity component)
	{
		// Entities without an Extrusion geometry have no profile, so only PROFILE_TYPE can give
		// them a value.
		Extrusion extrusion = component.getGeometry(Extrusion.class);
		if (extrusion != null)
		{
			Object profileValue = extrusion.profile.getValue();
			// The instanceof test also rejects a null property value.
			if (profileValue instanceof Profile)
			{
				return Optional.of((Profile)profileValue);
			}
		}
		return Optional.empty();
	}

	public String getProperty()
	{
		return property;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}
}
