package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An entity filter that carries a name, so that it can be identified, e.g. in its string form.
 */
@ExtensionInterface
public interface NamedEntityFilterInterface extends EntityFilterInterface
{
    void setName(String name);

    String getName();
}
