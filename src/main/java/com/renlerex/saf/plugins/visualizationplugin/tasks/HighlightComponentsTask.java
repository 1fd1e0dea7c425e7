/*
 * Hands a copied set of components and a highlight colour to the VisualizationInterface's
 * setHighlighted in a single call. The colour is yellow unless setColor replaced it. setColor
 * converts an AWT colour to a Color3f and only counts if it is called before visualize.
 */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import javax.vecmath.Color3f;

/**
 * Highlights components in a colour, replacing the previous highlight.
 */
@ExtensionInterface
public class HighlightComponentsTask
    extends VisualizationTask
{
    private final Collection components;
    private Color3f color = new Color3f(Color.YELLOW);

    public HighlightComponentsTask(Collection components)
    {
        this.components = new ArrayList(components);
    }

    public void setColor(Color color)
    {
        this.color = new Color3f(color);
    }

    @Override
    public void visualize(VisualizationInterface vi)
    {
        vi.setHighlighted(components, color);
    }
}
