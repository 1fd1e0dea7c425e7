/*
 * Hands a copy of the given components to the VisualizationInterface's setTransparent when
 * visualize runs. The single-component constructor wraps its argument in a one-element list, so
 * both constructors end with the same kind of ArrayList copy. Because of the copy, the caller's
 * collection can change afterwards without changing what the task makes transparent.
 */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Shows components with the default transparency, for context around the components of interest.
 */
@ExtensionInterface
public class TransparentVisualizationTask
    extends VisualizationTask
{
    private final Collection components;

    public TransparentVisualizationTask(Collection components)
    {
        this.components = new ArrayList(components);
    }

    public TransparentVisualizationTask(IComponent component)
    {
        this(Collections.singletonList(component));
    }

    @Override
    public void visualize(VisualizationInterface vi)
    {
        vi.setTransparent(components);
    }
}
