package com.renlerex.saf.plugins.java3dplugin.ardor3d;

/**
 * The root of a part of the scene (such as the footprints) that is drawn, and clipped when
 * enabled, as a whole.
 */
class SceneRootNode extends QueuedClipNode
{
    SceneRootNode(final String name, final boolean clipEnabled)
    {
        super(name, clipEnabled);
    }
}
