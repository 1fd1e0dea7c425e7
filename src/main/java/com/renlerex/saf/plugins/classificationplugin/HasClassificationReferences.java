package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Relation from a classification to its classification references (the names in use).
 */
@ExtensionInterface
public class HasClassificationReferences extends DirectedRelation
{
    private static final long serialVersionUID = 1L;
}
