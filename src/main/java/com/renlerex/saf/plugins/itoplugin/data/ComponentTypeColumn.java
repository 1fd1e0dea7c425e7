/*
 * Supplies a column whose value for each component is its runtime Java class. Because the declared
 * column class is Class, the base formatter shows these values as localized class names through
 * SEntity.getLocalizedClassName.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public final class ComponentTypeColumn extends ItoColumn
{

    private static final long serialVersionUID = -1053967663445835170L;
    private static final String defaultName = ItoPlugin.getInstance().getString(
        "ComponentTypeColumn.DEFAULT_NAME");

    public ComponentTypeColumn()
    {
        super(defaultName);
    }

    @Override
    protected ItoColumn createCopy()
    {
        ComponentTypeColumn copy = new ComponentTypeColumn();
        copyTo(copy);
        return copy;
    }

    @Override
    public Object getValue(IComponent component)
    {
        // Components of the same concrete class give equal values, so they fall into one group.
        return component.getClass();
    }

    @Override
    public Class<?> getColumnClass()
    {
        return Class.class;
    }

}
