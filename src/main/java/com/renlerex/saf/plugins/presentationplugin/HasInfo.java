package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relates a presentation to the {@link ServerInfo} entities of the BCF server it is synchronized with.
 */
@ExtensionInterface
public class HasInfo extends DirectedRelation
{
    private static final long serialVersionUID = 1L;
}
