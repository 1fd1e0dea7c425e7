package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

@ExtensionInterface
public class VolumeUnitConverter extends UnitConverter implements Serializable {

	/** Serial version id */
	static final long serialVersionUID = -6503180751151169983L;

	/**
	 * Each constant takes its ordinal in declaration order. That order must match converterOptions
	 * for the ordinal to index it.
	 */
	private static int instanceCount = 0;
	private int ordinal;

	public static final VolumeUnitConverter CUBICMETERS = new VolumeUnitConverter(1, 0.0, "m3");
	public static final VolumeUnitConverter CUBICFEET = new VolumeUnitConverter(35.314666721488584, 0.0, "cft");
	private static final VolumeUnitConverter[] converterOptions = {CUBICMETERS, CUBICFEET};

	/**
	 * Creates a new <code>UnitConverter</code> with the specifiec conversion
	 * factor.
	 *
	 * @param factor
	 *            the factor in the linear equation
	 * @param offset
	 *            the offset in the linear equation
	 */
	private VolumeUnitConverter(double factor, double offset, String toString) {
		super(factor, offset, toString);
		this.ordinal = instanceCount++;
	}

	public static VolumeUnitConverter[] getConverterOptions() {
		return converterOptions;
	}

	/**
	 * Deserialization maps back to the shared constant, so identity comparisons still hold. An
	 * out-of-range ordinal falls back to CUBICMETERS.
	 */
	private Object readResolve() {
		return (ordinal < converterOptions.length) ? converterOptions[ordinal] : CUBICMETERS;
	}

	@Override
	public UnitConverter getConverterByUnitName(String unitName) {
		for (int i = 0; i < converterOptions.length; i++) {
			if (converterOptions[i].toString().equals(unitName)) {
				return converterOptions[i];
			}
		}
		return null;
	}
}
