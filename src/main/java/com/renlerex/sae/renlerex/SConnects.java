package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Directed relation between a door, window, opening or virtual element and a
 * door, window, opening or virtual element, to signify that they connect with
 * each other.
 */
@ExtensionInterface
public class SConnects extends SDirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = 9006029486582101893L;

}
