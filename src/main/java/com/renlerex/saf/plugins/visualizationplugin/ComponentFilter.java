/*
 * Accepts an entity when its id is among a fixed set of component ids. forComponents turns a
 * collection into a sorted id array wrapped in ComponentKey, and a static map hands out one shared
 * filter per distinct id set; readResolve maps deserialized filters back onto that shared
 * instance. accept relies on the array being sorted for its binary search.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Does a filtering based on components.
 *
 */
@ExtensionInterface
final class ComponentFilter
    implements EntityFilterInterface
{
    private static final long serialVersionUID = -225832070568235525L;
    private static HashMap<ComponentKey, ComponentFilter> filters =
        new HashMap<ComponentKey, ComponentFilter>();
    // Sorted component IDs, searched with a binary search
    private final int[] ids;

    /**
     * Don't modify the given array!
     */
    private ComponentFilter(int[] ids)
    {
        // The array is shared with the ComponentKey it came from, so changing it would break both
        // the map key and the sorted order that accept depends on.
        this.ids = ids;
    }

    /**
     * Returns a non-null component filter for the given components.
     * Copies the component IDs.
     */
    static ComponentFilter forComponents(Collection<? extends IComponent> components)
    {
        ComponentKey key = new ComponentKey(components);
        ComponentFilter filter = filters.get(key);
        if (filter == null)
        {
            filter = new ComponentFilter(key.ids);
            filters.put(key, filter);
        }
        return filter;
    }

    private Object readResolve()
    {
        // Find a version of this filter that is really used.
        ComponentKey key = new ComponentKey(ids);
        ComponentFilter filter = filters.get(key);
        if (filter == null)
        {
            filters.put(key, this);
            filter = this;
        }
        return filter;
    }

    @Override
    public boolean accept(Entity candidate)
    {
        // Arrays.binarySearch returns a non-negative index only when the id is present; an empty
        // id array rejects every entity.
        return Arrays.binarySearch(ids, candidate.getId()) >= 0;
    }

    private final static class ComponentKey
    {
        private final int[] ids;
        private ComponentKey(int[] ids)
        {
            this.ids = ids;
        }

        /**
         * Sorting makes the key independent of collection order: components with ids 7, 3, 5 and
         * 5, 7, 3 both give the array 3, 5, 7 and so the same filter. Duplicate ids are kept.
         */
        private ComponentKey(Collection<? extends IComponent> comps)
        {
            // Copy the IDs into an array and sort them
            int[] arr = new int[comps.size()];
            int i = 0;
            for (IComponent p : comps)
            {
                arr[i++] = p.getId();
            }
            Arrays.sort(arr);
            this.ids = arr;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(ids);
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ComponentKey other = (ComponentKey) obj;
            if (!Arrays.equals(ids, other.ids))
                return false;
            return true;
        }
    }
}
