/*
 * Marks a non-directed relation kind; every behaviour is inherited from SRelation.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * General non-directed relation of connectedness.
 */
@ExtensionInterface
public class SConnected extends SRelation {

	/**
	 * Changing this breaks reading previously serialized instances.
	 */
	static final long serialVersionUID = -9041618362206175024L;
	
}
