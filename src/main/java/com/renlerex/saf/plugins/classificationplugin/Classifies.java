package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a classification reference to the components it classifies.
 */
@ExtensionInterface
public class Classifies extends DirectedRelation
{
    private static final long serialVersionUID = 1L;
}
