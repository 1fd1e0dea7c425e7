package com.renlerex.sae.renlerex.construction;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Represents a IfcZone entity.
 * 
 */
@ExtensionInterface
public class SZone extends SGroup {

	/**
	 * The Serializable class version number.
	 */
	private static final long serialVersionUID = -2556338876811442502L;
}
