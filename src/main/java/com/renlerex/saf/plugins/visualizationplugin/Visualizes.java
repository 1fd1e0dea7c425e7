package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.DirectedRelation;
import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * The relation from a {@link Visualization} to the components it showed, as stored by older
 * versions. {@link Visualization} reads it once and converts it to filters and components. An
 * empty visible set means every element and space of the model.
 */
@ExtensionInterface
public class Visualizes
    extends DirectedRelation
{
    static final long serialVersionUID = 5513215374529541932L;

    private HashSet<Entity> visibleComponents = new HashSet<Entity>();
    private HashSet<Entity> invisibleComponents = new HashSet<Entity>();
    private HashSet<Entity> highlightedComponents = new HashSet<Entity>();

    public Set<Entity> getVisibleComponents()
    {
        return visibleComponents;
    }

    public Set<Entity> getInvisibleComponents()
    {
        return invisibleComponents;
    }

    public Set<Entity> getHighlightedComponents()
    {
        return highlightedComponents;
    }
}
