package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.renderer.Renderer;
import com.ardor3d.scenegraph.Node;

/**
 * Called after the scene has been drawn, with the renderer and the root node of the scene.
 */
interface RenderingListener
{
    void render(Renderer renderer, Node node);
}
