/*
 * Fixed set of length converters with millimetres as the internal unit, since MILLIMETERS has
 * coefficient 1.0. An external value is the internal value times the coefficient, so 2500 mm shows
 * as 2.5 m or about 98.43 in.
 */
package com.renlerex.ifc.units;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class LengthUnitConverter extends UnitConverter implements Serializable
{
	static final long serialVersionUID = -1491383116567441145L;

	/**
	 * Creation order gives MILLIMETERS 0, CENTIMETERS 1, METERS 2, INCHES 3 and FEET 4.
	 */
	private static int nextOrdinal = 0;
	private int ordinal = nextOrdinal++;

	private LengthUnitConverter(double coefficient, double offset, String unitName)
	{
		super(coefficient, offset, unitName);
	}

	public final static LengthUnitConverter MILLIMETERS  = new LengthUnitConverter(1.0, 0.0, "mm");
	public final static LengthUnitConverter CENTIMETERS  = new LengthUnitConverter(0.1, 0.0, "cm");
	public final static LengthUnitConverter METERS       = new LengthUnitConverter(0.001, 0.0, "m");
	public final static LengthUnitConverter INCHES       = new LengthUnitConverter(0.03937007874015748, 0.0, "in");
	public final static LengthUnitConverter FEET         = new LengthUnitConverter(0.0032808398950131233, 0.0, "ft");

	public static LengthUnitConverter[] getConverterOptions()
	{
		return VALS;
	}

	/**
	 * METERS comes first here, so getConverterOptions offers metres first, and array positions do
	 * not match ordinals. For this reason readResolve searches by ordinal: a deserialized METERS
	 * carries ordinal 2 and matches VALS[0].
	 */
	private final static LengthUnitConverter[] VALS =
	{
			METERS, MILLIMETERS, CENTIMETERS, INCHES, FEET
	};

	private Object readResolve() throws ObjectStreamException
	{
		// Replaces a deserialized copy with the entry of VALS that has the same ordinal; unknown
		// ordinals resolve to METERS.
		for (int i = 0; i < VALS.length; i++)
		{
			if (VALS[i].ordinal == ordinal)
			{
				return VALS[i];
			}
		}
		return METERS;
	}

	public UnitConverter getConverterByUnitName(String unitName)
	{
		// Matches "m", "mm", "cm", "in" or "ft" through toString. No match gives null.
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
