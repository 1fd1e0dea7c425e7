package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relates a shared (mapped) geometry to the MappedGeometry instances that place it. Adds nothing to
 * DirectedRelation beyond its own type and serial version.
 */
@ExtensionInterface
public class IsMappedBy extends DirectedRelation
{

    static final long serialVersionUID = -3094475816245630317L;

}
