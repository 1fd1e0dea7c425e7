/*
 * Fixed set of angle converters with radians as the internal unit. Deserialization resolves to the
 * shared constants through their creation ordinal.
 */
package com.renlerex.ifc.units;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AngleUnitConverter extends UnitConverter implements Serializable
{
	static final long serialVersionUID = -6479023611408031988L;

	/**
	 * Creation order gives RADIANS ordinal 0 and DEGREES ordinal 1, the same as their positions in
	 * VALS.
	 */
	private static int nextOrdinal = 0;
	private int ordinal = nextOrdinal++;

	private AngleUnitConverter(double coefficient, double offset, String unitName)
	{
		super(coefficient, offset, unitName);
	}

	public final static AngleUnitConverter RADIANS = new AngleUnitConverter(1.0, 0.0, "rad");
	/**
	 * 57.29577951308232 is 180/π, so getExternalValue(π) gives 180.
	 */
	public final static AngleUnitConverter DEGREES = new AngleUnitConverter(57.29577951308232, 0.0, "degrees");

	public static AngleUnitConverter[] getConverterOptions()
	{
		return VALS;
	}

	private final static AngleUnitConverter[] VALS =
	{
			RADIANS, DEGREES
	};

	private Object readResolve() throws ObjectStreamException
	{
		// The ordinal indexes VALS directly because both follow creation order. An unknown ordinal
		// falls back to DEGREES.
		return ordinal < VALS.length ? VALS[ordinal] : DEGREES;
	}

	public UnitConverter getConverterByUnitName(String unitName)
	{
		// Matches unitName through toString, that is "rad" or "degrees". No match gives null.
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
