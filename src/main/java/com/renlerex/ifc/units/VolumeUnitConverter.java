/*
 * Fixed set of volume converters with cubic metres as the internal unit. Deserialization resolves
 * to the shared constants through their creation ordinal.
 */
package com.renlerex.ifc.units;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class VolumeUnitConverter extends UnitConverter implements Serializable
{
	static final long serialVersionUID = -6503180751151169983L;

	/**
	 * Creation order gives CUBICMETERS ordinal 0 and CUBICFEET ordinal 1, the same as their
	 * positions in VALS.
	 */
	private static int nextOrdinal = 0;
	private int ordinal = nextOrdinal++;

	private VolumeUnitConverter(double coefficient, double offset, String unitName)
	{
		super(coefficient, offset, unitName);
	}

	public final static VolumeUnitConverter CUBICMETERS = new VolumeUnitConverter(1.0, 0.0, "m3");
	/**
	 * This is cubic feet per cubic metre, so an internal 2 m³ shows as about 70.63 cft.
	 */
	public final static VolumeUnitConverter CUBICFEET = new VolumeUnitConverter(35.314666721488584, 0.0, "cft");

	public static VolumeUnitConverter[] getConverterOptions()
	{
		return VALS;
	}

	private final static VolumeUnitConverter[] VALS =
	{
			CUBICMETERS, CUBICFEET
	};

	private Object readResolve() throws ObjectStreamException
	{
		// The ordinal indexes VALS because both follow creation order. An unknown ordinal falls
		// back to CUBICMETERS.
		return ordinal < VALS.length ? VALS[ordinal] : CUBICMETERS;
	}

	public UnitConverter getConverterByUnitName(String unitName)
	{
		// Matches "m3" or "cft" through toString. No match gives null.
		for (int i = 0; i < VALS.length; i++)
		{
			if (VALS[i].toString().equals(unitName))
			{
				return VALS[i];
			}
		}
		return null;
	}
}
