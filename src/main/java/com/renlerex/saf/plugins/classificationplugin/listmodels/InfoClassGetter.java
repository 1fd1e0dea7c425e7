package com.renlerex.saf.plugins.classificationplugin.listmodels;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Tells which class of components a value list is taken from, e.g. the class of the selected
 * rule row.
 */
@ExtensionInterface
public interface InfoClassGetter
{
    /**
     * @return the component class, or null for none
     */
    Class<?> getInfoClass();
}
