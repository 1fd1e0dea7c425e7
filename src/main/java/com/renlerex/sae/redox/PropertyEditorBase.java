package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;

/**
 * Base of the custom editors of bean properties: the editor reads the value through the
 * property's getter and writes it back through its setter on the source object.
 */
@ExtensionInterface
public abstract class PropertyEditorBase
    extends PropertyEditorSupport
{
    /** The object whose property is edited. */
    protected final Object source;
    /** The edited property. */
    protected final PropertyDescriptor prop;
    /** The editor component, created by {@link #getCustomEditor()}. */
    protected Component editor;

    protected PropertyEditorBase(Object source, PropertyDescriptor prop)
    {
        super(source);
        this.source = source;
        this.prop = prop;
    }

    /**
     * Adds the listeners that commit the edited value to the editor component.
     */
    protected abstract void registerEditorListener();

    @Override
    public boolean supportsCustomEditor()
    {
        return true;
    }
}
