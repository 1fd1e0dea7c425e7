package com.renlerex.saf.plugins.java3dplugin.dimensioning;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * What a dimension end is locked to: the picked point itself, a vertex, an edge line, the plane
 * of the picked face, or the whole component.
 */
@ExtensionInterface
public enum SnappingType
{
    FreePoint,
    Point,
    Edge,
    Plane,
    Component;

    @Override
    public String toString()
    {
        return Java3dPlugin.getInstance().getString("SnappingType." + name());
    }
}
