/*
 * Stands in as a rendering surface: a plain Swing panel that returns itself as its component and
 * always reports a size of 400 by 400. Rendering, focus and destroy calls do nothing.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

@ExtensionInterface
final class StubCanvas extends JPanel implements Canvas {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public int getWidth() {
        // Returns 400 whatever bounds the layout gives the panel, matching the width of the
        // captured image.
        return 400;
    }

    @Override
    public int getHeight() {
        return 400;
    }

    @Override
    public void requestFocus() {
    }

    @Override
    public void startRenderer() {
    }

    @Override
    public void stopRenderer() {
    }

    @Override
    public void renderOnce() {
    }

    @Override
    public void renderOnceLater() {
    }

    @Override
    public void postRender() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public BufferedImage getCapturedImage() {
        // A fresh TYPE_INT_ARGB image is made on each call; its pixels start at zero, so it is
        // fully transparent black.
        return new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
    }
}
