package com.renlerex.sae.renlerex.construction.structure;

import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * IfcMember schema class.
 */
@ExtensionInterface
public class SMember extends SElement {

	/**
	 * The Serializable class version number.
	 */
	private static final long serialVersionUID = -3120436335045585531L;
}
