/*
 * An SType subclass for spaces; while any exist in a model, SSpace.getType stops using space
 * names.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SType;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SSpaceType extends SType
{
	static final long serialVersionUID = -1488145046360884911L;

}
