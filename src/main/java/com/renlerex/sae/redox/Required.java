/*
 * Savable directed relation type that has no members beyond its serialization identifier.
 */
package com.renlerex.sae.redox;

import com.renlerex.util.extensions.SavableObject;

@SavableObject
class Required extends DirectedRelation 

{
	
	static final long serialVersionUID = 2661467756561036902L;

}
