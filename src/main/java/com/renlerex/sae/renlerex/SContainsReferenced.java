/*
 * Marks a directed relation kind, displayed through SDirectedRelation's localized simple class
 * name.
 */
package com.renlerex.sae.renlerex;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relate HVAC entities to PathLoopEntities.
 */
@ExtensionInterface
public class SContainsReferenced extends SDirectedRelation {

	/**
	 * Changing this breaks reading previously serialized instances.
	 */
	static final long serialVersionUID = 145094164629119509L;

}
