package com.renlerex.saf.plugins.modelfactory;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Event of a model factory plugin: it carries its type and the model it concerns.
 */
@ExtensionInterface
public class ModelFactoryStateChangedEvent<T extends IModel> extends PluginStateChangedEvent<ModelFactoryPlugin<T>>
{
    private static final long serialVersionUID = 1L;

    private final ModelFactoryStateEventTypes type;

    private final transient T model;

    public ModelFactoryStateChangedEvent(Object source, ModelFactoryPlugin<T> plugin, T model,
        ModelFactoryStateEventTypes type)
    {
        super(source, plugin);
        this.model = model;
        this.type = type;
    }

    public ModelFactoryStateEventTypes getType()
    {
        return type;
    }

    /**
     * @return the model the event concerns, e.g. the new current model; may be null
     */
    public T getModel()
    {
        return model;
    }
}
