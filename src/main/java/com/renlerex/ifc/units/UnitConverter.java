/*
 * Maps values linearly between an internal unit and a shown unit, and treats two converters as the
 * same by coefficient, offset and name. Subclasses supply the named instances and the lookup by
 * name.
 */
package com.renlerex.ifc.units;

public abstract class UnitConverter
{

	/**
	 * Java serialization runs this no-arg constructor for serializable subclasses because this
	 * class is not Serializable. Such a copy has coefficient 1.0, offset 0.0 and a null name until
	 * readResolve replaces it.
	 */
	protected UnitConverter()
	{
	}

	public UnitConverter(double coefficient, double offset, String unitName)
	{
		this.coefficient = coefficient;
		this.offset = offset;
		this.unitName = unitName;
	}

	public final double getExternalValue(double internalValue)
	{
		return offset + internalValue * coefficient;
	}

	/**
	 * Reverses getExternalValue: with coefficient 0.001, an external 2.5 gives 2500. A coefficient
	 * of 0 gives an infinite or NaN result.
	 */
	public final double getInternalValue(double externalValue)
	{
		return (externalValue - offset) / coefficient;
	}

	private double offset = 0.0;
	private double coefficient = 1.0;
	String unitName;
	
	@Override
	public String toString()
	{
		return unitName;
	}
	
	public boolean equals(Object object)
	{
		if(object instanceof UnitConverter) 
		{
			UnitConverter converter = (UnitConverter)object;
			// unitName is compared with ==, so names match only as the same String object or when
			// both are null.
			return converter.coefficient==this.coefficient
				&& converter.offset==this.offset
				&& converter.unitName==this.unitName
				;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0, so values that == treats as equal also hash alike.
		int result = Double.valueOf(coefficient + 0.0).hashCode();
		result = 31 * result + Double.valueOf(offset + 0.0).hashCode();
		return 31 * result + (unitName == null ? 0 : unitName.hashCode());
	}
	
	public abstract UnitConverter getConverterByUnitName(String unitName);
}
