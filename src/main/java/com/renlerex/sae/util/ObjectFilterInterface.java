package com.renlerex.sae.util;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Decides which objects are accepted.
 */
@ExtensionInterface
public interface ObjectFilterInterface
{
    boolean accept(Object object);
}
