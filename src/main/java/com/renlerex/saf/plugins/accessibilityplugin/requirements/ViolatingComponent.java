package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A component that violates a requirement, e.g. one that stands in a required free area.
 */
@ExtensionInterface
public class ViolatingComponent
{
    private final IComponent component;

    public ViolatingComponent(IComponent component)
    {
        this.component = component;
    }

    public IComponent getComponent()
    {
        return component;
    }

    /** @return the display name of the component */
    @Override
    public String toString()
    {
        return component.getDisplayName();
    }
}
