package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The global search of a perspective.
 *
 * @see Perspective#getSearchInterface()
 */
@ExtensionInterface
public interface SearchInterface
{
    /**
     * Searches with the given query.
     * @param query the text searched
     * @param addToExisting true to add the hits to the current result, false to replace it
     */
    void search(String query, boolean addToExisting);
}
