/*
 * A UnitConverter with a fixed multiplier, offset and name, whose lookup by unit name returns this
 * same converter for any name.
 */
package com.renlerex.sae.step;

import com.renlerex.ifc.units.UnitConverter;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class StepUnitConverter extends UnitConverter
{
	public StepUnitConverter(double multiplier, double offset, String name)
	{
		super(multiplier, offset, name);
	}

	public UnitConverter getConverterByUnitName(String unitName)
	{
		return this;
	}
}
