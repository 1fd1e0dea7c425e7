/*
 * Turns a set of components into one of three display changes on a VisualizationInterface: hide
 * them, recolour them with one colour and transparency, or restore their own colours and show
 * them. The constructors fix the mode once. They copy the given collection, and the colour when
 * there is one, so later changes to the caller's objects do not reach the task. Only the
 * transparency can still change, and only the colour mode reads it.
 */
package com.renlerex.saf.plugins.visualizationplugin.tasks;

import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Color3f;

/**
 * Shows or hides components. With a colour they are shown in that colour (and the transparency
 * set on the task); without one they are shown in their own colours.
 */
@ExtensionInterface
public class ComponentVisualizationTask
    extends VisualizationTask
{
    private final Collection components;
    private final Color3f color;
    private final boolean visible;
    /**
     * Passed unchanged to setColors and ignored by the other two modes.
     */
    private float transparency = 0.0f;

    public ComponentVisualizationTask(Collection components, Color3f color)
    {
        this.components = new ArrayList(components);
        this.color = color != null ? new Color3f(color) : null;
        this.visible = true;
    }

    public ComponentVisualizationTask(IComponent component, Color3f color)
    {
        this(Collections.singletonList(component), color);
    }

    public ComponentVisualizationTask(Collection components, boolean visible)
    {
        this.components = new ArrayList(components);
        // The boolean constructors never set a colour, so a visible task made by them restores the
        // components' own colours instead of recolouring them.
        this.color = null;
        this.visible = visible;
    }

    public ComponentVisualizationTask(IComponent component, boolean visible)
    {
        this(Collections.singletonList(component), visible);
    }

    public ComponentVisualizationTask(Collection components)
    {
        this(components, true);
    }

    public ComponentVisualizationTask(IComponent component)
    {
        this(component, true);
    }

    public void setTransparency(float transparency)
    {
        this.transparency = transparency;
    }

    @Override
    public void visualize(VisualizationInterface vi)
    {
        // Hiding is checked first, so a hidden task never touches colours.
        if (!visible)
        {
            vi.setVisible(components, false);
        }
        else if (color != null)
        {
            vi.setColors(components, color, transparency);
        }
        else
        {
            // With no colour, the components get their own colours back before being shown, so a
            // colour set by an earlier task does not stay on.
            vi.resetColors(components);
            vi.setVisible(components, true);
        }
    }
}
