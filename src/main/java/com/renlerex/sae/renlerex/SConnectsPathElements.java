package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Directed relation between the beam and column path elements in frame.
 */
@ExtensionInterface
public class SConnectsPathElements extends SDirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = 7985691407729930960L;

}
