package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Defines the direct containment between pieces of equipment, connection nodes,
 * flow segments or distribution items and distribution system items.
 */
@ExtensionInterface
public class SContains extends SDirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = -3731813713764913734L;

}
