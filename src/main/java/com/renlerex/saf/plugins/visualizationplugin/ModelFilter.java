/*
 * Accepts entities that belong to the model whose id the filter holds. forModel shares one filter
 * per model id and readResolve maps deserialized filters back to it; getEntity resolves the id
 * against an array of models.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;

/**
 * A filter for a specific SModel
 */
@ExtensionInterface
final class ModelFilter
    extends WithIdFilter
{
    private static final long serialVersionUID = 1497510337868362468L;
    private static HashMap<Integer, ModelFilter> filters =
        new HashMap<Integer, ModelFilter>();

    private ModelFilter(SModel model)
    {
        super(model);
    }

    static ModelFilter forModel(SModel model)
    {
        Integer modelId = model.getId();
        ModelFilter filter = filters.get(modelId);
        if (filter == null)
        {
            filter = new ModelFilter(model);
            filters.put(modelId, filter);
        }
        return filter;
    }

    private Object readResolve()
    {
        ModelFilter filter = filters.get(id);
        if (filter == null)
        {
            filters.put(id, this);
            filter = this;
        }
        return filter;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Only ids are compared, so an entity matches even when its model object is a different
        // instance with the same id.
        return entity.getModel().getId() == id;
    }

    @Override
    public String toString()
    {
        return "ModelFilter [" + getEntity() + "]";
    }

    /**
     * Linear scan returning the first model with the stored id, or null when none matches or the
     * array is empty.
     */
    public SModel findModel(SModel[] models)
    {
        for (int i = 0; i < models.length; i++)
        {
            if (models[i].getId() == id)
                return models[i];
        }
        return null;
    }

    @Override
    public Entity getEntity(SModel[] models)
    {
        return findModel(models);
    }
}
