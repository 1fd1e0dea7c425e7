/*
 * Fixed set of area converters with square metres as the internal unit. Deserialization resolves
 * to the shared constants through their creation ordinal.
 */
package com.renlerex.ifc.units;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AreaUnitConverter extends UnitConverter implements Serializable
{
	static final long serialVersionUID = 7892919278081168876L;

	/**
	 * Creation order gives SQUAREMETERS ordinal 0 and SQUAREFEET ordinal 1, the same as their
	 * positions in VALS.
	 */
	private static int nextOrdinal = 0;
	private int ordinal = nextOrdinal++;

	private AreaUnitConverter(double coefficient, double offset, String unitName)
	{
		super(coefficient, offset, unitName);
	}

	public final static AreaUnitConverter SQUAREMETERS = new AreaUnitConverter(1.0, 0.0, "m2");
	/**
	 * This is square feet per square metre, so an internal 2 m² shows as about 21.53 sqft.
	 */
	public final static AreaUnitConverter SQUAREFEET = new AreaUnitConverter(10.763910416709722, 0.0, "sqft");

	public static AreaUnitConverter[] getConverterOptions()
	{
		return VALS;
	}

	private final static AreaUnitConverter[] VALS =
	{
			SQUAREMETERS, SQUAREFEET
	};

	private Object readResolve() throws ObjectStreamException
	{
		// The ordinal indexes VALS because both follow creation order. An unknown ordinal falls
		// back to SQUAREMETERS.
		return ordinal < VALS.length ? VALS[ordinal] : SQUAREMETERS;
	}

	public UnitConverter getConverterByUnitName(String unitName)
	{
		// Matches "m2" or "sqft" through toString. No match gives null.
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
