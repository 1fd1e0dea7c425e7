package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * Orders items by their display names, in the collation order of the default locale. A null
 * name comes first.
 */
@ExtensionInterface
public final class DisplayNameComparator implements Comparator<Item>, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final DisplayNameComparator INSTANCE = new DisplayNameComparator();

    private DisplayNameComparator()
    {
    }

    @Override
    public int compare(Item item1, Item item2)
    {
        String name1 = item1.getDisplayName();
        String name2 = item2.getDisplayName();
        if (name1 == null || name2 == null) {
            return name1 == name2 ? 0 : name1 == null ? -1 : 1;
        }
        return Collator.getInstance().compare(name1, name2);
    }

    private Object readResolve()
    {
        return INSTANCE;
    }
}
