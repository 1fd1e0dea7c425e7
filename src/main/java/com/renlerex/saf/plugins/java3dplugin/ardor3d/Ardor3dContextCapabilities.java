package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.lwjgl.LwjglContextCapabilities;

/**
 * The capabilities of the OpenGL context, with geometry instancing used only when the driver
 * supports it and the "optimize rendering speed" setting has switched it on (the system
 * property ardor3d.enableInstancedGeometrySupport).
 */
final class Ardor3dContextCapabilities extends LwjglContextCapabilities
{
    Ardor3dContextCapabilities(final org.lwjgl.opengl.ContextCapabilities caps)
    {
        super(caps);
        _geometryInstancingSupported &= Boolean.getBoolean("ardor3d.enableInstancedGeometrySupport");
    }
}
