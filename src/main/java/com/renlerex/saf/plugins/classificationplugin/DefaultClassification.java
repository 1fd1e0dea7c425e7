package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

/**
 * A classification whose classes grow with the components classified: importing a name for a
 * component of another class adds that class to its filters.
 */
@ExtensionInterface
public class DefaultClassification extends Classification
{
    private static final long serialVersionUID = 1L;

    public DefaultClassification(String name, java.util.List<ClassAndPropertyFilter> filters)
    {
        super(name, filters);
    }

    /**
     * Adds an include filter for the class unless the classification already includes it.
     */
    public void addClass(Class<? extends Entity> clazz)
    {
        Vector<ClassAndPropertyFilter> filters = getFilters();
        if (!FilteringUtils.getComponentClasses(filters).contains(clazz)) {
            Vector<ClassAndPropertyFilter> newFilters = new Vector<>(filters);
            newFilters.addAll(FilteringUtils.convertClassesToClassFilters(new Class<?>[] { clazz }));
            setFilters(newFilters);
        }
    }
}
