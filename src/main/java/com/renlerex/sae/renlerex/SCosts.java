package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Directed relation between asset and currency to signify her/his asset
 * replacement cost.
 */
@ExtensionInterface
public class SCosts extends SDirectedRelation {

	/**
	 * Fixed so that stored relations deserialize; changing it breaks reading them.
	 */
	static final long serialVersionUID = -7894407011861266729L;

}
