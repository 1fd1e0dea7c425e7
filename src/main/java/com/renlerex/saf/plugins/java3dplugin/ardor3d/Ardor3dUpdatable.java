package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.framework.lwjgl.LwjglCanvasRenderer;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A view that the Ardor3D view updater draws: it is initialized with the scene and the updater,
 * activated when the engine hands out its canvas panel, and asked for a frame on every update.
 */
@ExtensionInterface
public interface Ardor3dUpdatable
{
    void init(Ardor3dSceneModel model, Ardor3dViewUpdater updater);

    void activate();

    /**
     * Draws one frame.
     */
    void updateFrame();

    /**
     * @return the renderers whose GL resources are released when the updater ends
     */
    LwjglCanvasRenderer[] getRenderers();
}
