package com.renlerex.saf.plugins.modelhandling;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of the product model handling plugin that concerns no single model, e.g. the volume
 * calculation of a model.
 */
@ExtensionInterface
public class ProductModelHandlingPluginStateChangedEvent extends PluginStateChangedEvent<ProductModelHandlingPlugin>
{
    private static final long serialVersionUID = 1L;

    /** The types of the event. */
    public enum EVENT_TYPE
    {
        VOLUME_CALCULATION_STARTED, VOLUME_CALCULATION_ENDED
    }

    private final EVENT_TYPE type;

    public ProductModelHandlingPluginStateChangedEvent(Object source, ProductModelHandlingPlugin plugin,
        EVENT_TYPE type)
    {
        super(source, plugin);
        this.type = type;
    }

    public EVENT_TYPE getType()
    {
        return type;
    }
}
