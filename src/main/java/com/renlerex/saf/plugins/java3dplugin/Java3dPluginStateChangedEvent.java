package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Tells the other plugins that the 3D geometry of the model has been built, or that dimensions
 * have been measured (the source is then the collection of dimensions).
 */
@ExtensionInterface
public class Java3dPluginStateChangedEvent extends PluginStateChangedEvent<Java3dPlugin>
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        GeometryDone,
        DimensionDone
    }

    private final Type type;

    public Java3dPluginStateChangedEvent(Object source, Type type)
    {
        super(source, Java3dPlugin.getInstance());
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }
}
