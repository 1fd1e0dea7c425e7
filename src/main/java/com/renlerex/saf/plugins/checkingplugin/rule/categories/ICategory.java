package com.renlerex.saf.plugins.checkingplugin.rule.categories;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A category that groups problems, e.g. by component type, storey or system.
 */
@ExtensionInterface
public interface ICategory
{
    /**
     * @return the kind of the category, such as "TYPES" or "STOREYS"
     */
    String getType();

    /**
     * @return the name of the category
     */
    String getName();

    /**
     * @return the key the categories of one type are sorted by
     */
    Comparable<?> getSorterKey();
}
