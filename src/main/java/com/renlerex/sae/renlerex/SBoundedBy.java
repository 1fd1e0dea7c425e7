package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation between buildings and enclosing elements.
 */
@ExtensionInterface
public class SBoundedBy extends SDirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = -356195664537741738L;
}
