/*
 * Entity filter that accepts every entity, for places that need a filter but must exclude nothing.
 */
package com.renlerex.saf.core.util.filters;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public final class AcceptAllFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    @Override
    public boolean accept(Entity entity)
    {
        // The argument is never read, so null is accepted too.
        return true;
    }
}
