package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

/**
 * A filter bound to one entity by its id. The entity itself is not serialized: after reading, it
 * is looked up again by id in the open models.
 */
@ExtensionInterface
abstract class WithIdFilter<T extends Entity>
    implements EntityFilterInterface
{
    private static final long serialVersionUID = -1771400185573473306L;

    protected final int id;
    protected transient T entity;

    protected WithIdFilter(T entity)
    {
        this.id = entity.getId();
        this.entity = entity;
    }

    /**
     * @return the id of the entity of this filter
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the entity of this filter, or null when no open model holds it
     */
    public T getEntity()
    {
        if (entity == null || entity.isDeleted())
        {
            List<SModel> models = ProductModelHandlingPlugin.getInstance().getModels();
            entity = getEntity(models.toArray(new SModel[models.size()]));
        }
        return entity;
    }

    /**
     * Finds the entity with this filter's id in the given models.
     */
    @SuppressWarnings("unchecked")
    protected T getEntity(SModel[] models)
    {
        for (int i = 0; i < models.length; i++)
        {
            Entity found = models[i].find(id, true);
            if (found != null)
            {
                return (T) found;
            }
        }
        return null;
    }
}
