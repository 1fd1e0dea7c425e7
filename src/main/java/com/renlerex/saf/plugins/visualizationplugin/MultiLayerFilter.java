/*
 * Accepts structural entities placed in any of a set of named layers, computing the member set
 * once through LayerFilter.findEntities. The model searched comes from a static ModelAccessor,
 * which by default returns the current model of the model handling plugin and can be replaced with
 * setModelAccessor.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashSet;
import java.util.Set;

@ExtensionInterface
public class MultiLayerFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = -7776472215277660143L;
    private static ModelAccessor modelAccessor = new ModelAccessor()
    {
        @Override
        public SModel getModel()
        {
            return ProductModelHandlingPlugin.getInstance().getCurrentModel();
        }
    };
    private transient Set<SEntity> entities;
    private final HashSet<String> layers;

    interface ModelAccessor
    {
        SModel getModel();
    }

    public MultiLayerFilter()
    {
        this.entities = null;
        this.layers = new HashSet<String>();
    }

    /**
     * Returns false for a name already present. Layers must be added before the first accept,
     * because the member set is built once and not rebuilt when a layer is added.
     */
    public boolean addLayer(String layer)
    {
        return layers.add(layer);
    }

    @Override
    public boolean accept(Entity entity)
    {
        return getEntities().contains(entity);
    }

    /**
     * Sets model accessor.
     */
    public static void setModelAccessor(ModelAccessor mc)
    {
        // Static, so the replacement applies to every instance that has not yet built its member
        // set.
        modelAccessor = mc;
    }

    public Set<SEntity> getEntities()
    {
        if (entities == null)
        {
            entities = LayerFilter.findEntities(modelAccessor.getModel(), layers);
        }
        return entities;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + layers.toString();
    }

}
