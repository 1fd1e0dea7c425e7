package com.renlerex.saf.plugins.modelfactory;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Model factory of the checker: it creates the product (building) models and holds the current one.
 */
@ExtensionInterface
public final class ProductModelFactory extends ModelFactoryPlugin<SModel>
{
    private static ProductModelFactory instance;

    private ProductModelFactory()
    {
    }

    public static synchronized ProductModelFactory getInstance()
    {
        if (instance == null)
        {
            instance = new ProductModelFactory();
        }
        return instance;
    }

    @Override
    public SModel createModel()
    {
        return new SModel();
    }

    /**
     * Installs the calculators that the component's class defines for its calculated properties.
     */
    @Override
    public void setCalculators(IComponent targetComponent)
    {
        if (targetComponent instanceof Entity)
        {
            ((Entity) targetComponent).setCalculators();
        }
    }

    @Override
    public void exit()
    {
    }

    /**
     * A building model that the model handling plug-in has just created becomes the current model.
     */
    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof ModelHandlingPluginStateChangedEvent
            && ((ModelHandlingPluginStateChangedEvent<?>) event).getType() == ModelHandlingPluginStateEventTypes.MODEL_CREATED
            && ((ModelHandlingPluginStateChangedEvent<?>) event).getModel() instanceof SModel)
        {
            setModel((SModel) ((ModelHandlingPluginStateChangedEvent<?>) event).getModel());
        }
    }
}
