package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.image.BufferedImage;

/**
 * The drawing surface of a 3D engine.
 */
@ExtensionInterface
public interface Canvas
{
    /**
     * @return the AWT component that shows the rendering
     */
    Component getComponent();

    int getWidth();

    int getHeight();

    void requestFocus();

    void startRenderer();

    void stopRenderer();

    /**
     * Renders one frame now.
     */
    void renderOnce();

    /**
     * Asks for one frame to be rendered soon.
     */
    void renderOnceLater();

    /**
     * Called after a frame has been drawn.
     */
    void postRender();

    /**
     * Releases the native resources of the canvas.
     */
    void destroy();

    /**
     * @return the image of the last frame
     */
    BufferedImage getCapturedImage();
}
