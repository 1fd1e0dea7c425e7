/*
 * Holds a fixed type and name plus a settable sort key; getSorterKey falls back to the name while
 * no key is set.
 */
package com.renlerex.saf.plugins.checkingplugin.rule.categories;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * A category of a type and a name. It sorts by its name unless a sorter key is set.
 */
@ExtensionInterface
public class DefaultCategory implements ICategory, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String type;

    private final String name;

    private Comparable<?> sorterKey;

    public DefaultCategory(String type, String name)
    {
        this.type = type;
        this.name = name;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Comparable<?> getSorterKey()
    {
        // With no key set, or after setSorterKey(null), categories sort by their name.
        return sorterKey != null ? sorterKey : name;
    }

    public void setSorterKey(Comparable<?> sorterKey)
    {
        this.sorterKey = sorterKey;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
