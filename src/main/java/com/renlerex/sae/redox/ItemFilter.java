package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Decides which items (tree nodes, problems, entities …) are shown or counted.
 *
 * @param <T> the type of the tested items
 */
@ExtensionInterface
public interface ItemFilter<T>
{
    /** A filter that accepts every item. */
    ItemFilter ACCEPT_ALL = new ItemFilter<Object>()
    {
        @Override
        public boolean accept(Object item)
        {
            return true;
        }
    };

    /**
     * @param item the item to test
     * @return true if the item passes the filter
     */
    boolean accept(T item);
}
