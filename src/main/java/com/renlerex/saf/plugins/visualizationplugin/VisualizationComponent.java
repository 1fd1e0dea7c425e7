/*
 * Pairs a component id with the material it is drawn with, for storing in a visualization. Entries
 * are made from an entity's id or copied, and their fields are final. Visibility, highlight,
 * colour and transparency come from the material, and a null material means visible, not
 * highlighted, own colour and opaque.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

import javax.vecmath.Color3f;

/**
 * A component of a stored {@link Visualization}: its id with the material it is shown with. A
 * fully transparent material hides the component; a material with emission highlights it.
 * Ordered by component id.
 */
@ExtensionInterface
public final class VisualizationComponent
    implements Serializable, Comparable<VisualizationComponent>
{
    private static final long serialVersionUID = -3323463371296452377L;

    private final int componentId;
    private final MaterialInfo material;

    private VisualizationComponent(int componentId, MaterialInfo material)
    {
        this.componentId = componentId;
        this.material = material;
    }

    public static VisualizationComponent create(Entity entity, MaterialInfo material)
    {
        return new VisualizationComponent(entity.getId(), material);
    }

    public static VisualizationComponent copyOf(VisualizationComponent other)
    {
        // The copy shares the same MaterialInfo object with the original.
        return new VisualizationComponent(other.componentId, other.material);
    }

    public int getComponentId()
    {
        return componentId;
    }

    public boolean isVisible()
    {
        // Only a transparency of 1 or more hides; 0.99 still counts as visible.
        return material == null || material.transparency < 1.0f;
    }

    public boolean isHighlighted()
    {
        return material != null && material.emission > 0.0f;
    }

    /**
     * @return the colour, or null when the component keeps its own
     */
    public Color3f getColor()
    {
        if (material == null)
        {
            return null;
        }
        // A new Color3f on each call, so changing it does not touch the material.
        return new Color3f(material.red, material.green, material.blue);
    }

    public float getTransparency()
    {
        return material != null ? material.transparency : 0.0f;
    }

    public MaterialInfo convertToMatrialInfo()
    {
        return material;
    }

    @Override
    public int compareTo(VisualizationComponent other)
    {
        // Orders by id alone while equals also compares materials, so a sorted set keeps one entry
        // per id. Two entries with one id and different materials compare as 0.
        return Integer.compare(componentId, other.componentId);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof VisualizationComponent
                && ((VisualizationComponent) other).componentId == componentId
                && (material == null ? ((VisualizationComponent) other).material == null
                        : material.equals(((VisualizationComponent) other).material));
    }

    @Override
    public int hashCode()
    {
        // Uses the id only; equal entries share an id, so this agrees with equals.
        return componentId;
    }
}
