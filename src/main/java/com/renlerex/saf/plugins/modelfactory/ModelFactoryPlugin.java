package com.renlerex.saf.plugins.modelfactory;

import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Plugin that creates the models of one kind and holds the current one. Setting another current
 * model fires a {@link ModelFactoryStateEventTypes#MODEL_SET} event.
 *
 * @param <T> type of the models
 */
@ExtensionInterface
public abstract class ModelFactoryPlugin<T extends IModel> extends DefaultPlugIn
{
    private T model;

    /**
     * @return a new, empty model
     */
    public abstract T createModel();

    /**
     * Installs the value calculators of a component of a model that was read.
     */
    public abstract void setCalculators(IComponent targetComponent);

    /**
     * @return the current model, or null
     */
    public T getModel()
    {
        return model;
    }

    /**
     * Makes the given model (or none) the current model and tells the listeners when it changed.
     */
    public void setModel(T model)
    {
        if (this.model != model)
        {
            this.model = model;
            firePlugInStateChangedEvent(
                new ModelFactoryStateChangedEvent<T>(this, this, model, ModelFactoryStateEventTypes.MODEL_SET));
        }
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return ResourceBundle.getBundle("com.renlerex.saf.plugins.modelfactory.res.ModelFactoryPlugin", locale);
    }
}
