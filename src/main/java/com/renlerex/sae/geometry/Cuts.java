package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relates a geometry to the halfspaces and solids that cut it (for example the clipping of a wall
 * by a roof). Adds nothing to DirectedRelation beyond its own type and serial version.
 */
@ExtensionInterface
public class Cuts extends DirectedRelation
{

    static final long serialVersionUID = 4217301457822950213L;

}
