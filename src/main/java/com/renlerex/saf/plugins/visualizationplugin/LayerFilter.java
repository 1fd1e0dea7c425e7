/*
 * Accepts structural entities whose geometry is grouped under a layer with a given name in the
 * current model. forLayer shares one filter per name through a static map, and readResolve maps
 * deserialized filters back to it. The member set is computed lazily from the model current at the
 * first accept and kept until clearCache resets it; findEntities does the lookup and also serves
 * MultiLayerFilter with several names.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Filter for layers.
 *
 */
@ExtensionInterface
final class LayerFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 3146457269263179088L;
    private final String layer;
    /**
     * Transient, so a deserialized filter recomputes its members.
     */
    private transient Set<SEntity> entities = null;
    private static HashMap<String, LayerFilter> filters =
        new HashMap<String, LayerFilter>();


    private LayerFilter(String layer)
    {
        this.layer = layer;
    }

    private Set<SEntity> getEntities()
    {
        if (entities == null)
        {
            Set<String> names = new HashSet<String>();
            names.add(layer);

            // The current model is read only when the set is built; switching models has no effect
            // on this filter until clearCache resets the set.
            SModel cur = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            entities = findEntities(cur, names);
        }
        return entities;
    }

    /**
     * Returns SEntities that are in the layers listed in the names.
     */
    static HashSet<SEntity> findEntities(SModel cur, Set<String> names)
    {
        // Walks every layer of the model, and for each whose name is in names takes the geometry
        // entities related through Groups and adds their parent when it is an SEntity. Several
        // geometry entities with one parent add it once, and a null model gives an empty set.
        HashSet<SEntity> result = new HashSet<SEntity>();

        if (cur != null)
        {
            for (Enumeration<Layer> en = cur.<Layer>getEntities(Layer.class); en.hasMoreElements();)
            {
                Layer layer = en.nextElement();
                if (names.contains(layer.name.getStringValue()))
                {
                    for (GEntity e : layer.getRelated(Groups.class, GEntity.class))
                    {
                        Item parent = e.getParent();
                        if (parent instanceof SEntity)
                        {
                            result.add((SEntity) parent);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike the other filter caches, no filter is removed from the map here; only the member sets
     * are reset.
     */
    static void clearCache()
    {
        // Clear layer-specific filter caches
        for (LayerFilter f : filters.values())
        {
            if (f.entities != null)
                f.entities = null;
        }
    }

    static LayerFilter forLayer(String layer)
    {
        LayerFilter filter = filters.get(layer);
        if (filter == null)
        {
            filter = new LayerFilter(layer);
            filters.put(layer, filter);
        }
        return filter;
    }

    private Object readResolve()
    {
        LayerFilter layerFilter = filters.get(layer);
        if (layerFilter == null)
        {
            filters.put(layer, this);
            layerFilter = this;
        }
        return layerFilter;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Entities that are not SEntity instances are rejected before the set is built.
        if (entity instanceof SEntity)
        {
            return getEntities().contains(entity);
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "LayerFilter [layer=" + layer + "]";
    }

    String getLayer()
    {
        return layer;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((layer == null) ? 0 : layer.hashCode());
        return result;
    }

    /**
     * Equality rests only on the layer name, with a null name equal only to another null name,
     * which matches hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        LayerFilter other = (LayerFilter) obj;
        if (layer == null)
        {
            if (other.layer != null)
            {
                return false;
            }
        }
        else if (!layer.equals(other.layer))
        {
            return false;
        }
        return true;
    }

}
