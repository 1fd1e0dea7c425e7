package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Directed relation between assemblies/components. Signifies a possibility to
 * construct a higher level component from assemblies and components.
 */
@ExtensionInterface
public class SConsistsOf extends SDirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = 7235583026841157588L;

}
