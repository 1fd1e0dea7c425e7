package com.renlerex.sae.cad;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.ExternalProgramInterface;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Base of the interfaces that present the entities of a model in a viewer of this program, such
 * as {@link Java3dInterface}; the viewer takes the place of the external program.
 *
 * @param <T> the class of the presented entities
 */
@ExtensionInterface
public abstract class Interface<T extends Entity> extends ExternalProgramInterface<T>
{
}
