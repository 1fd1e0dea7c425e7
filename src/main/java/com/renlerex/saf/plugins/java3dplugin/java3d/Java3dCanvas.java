package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ardor3d.InputEventDispatcher;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.j3d.View;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

/**
 * The drawing surface of the Java 3D engine. The input events of the canvas go to the engine's
 * event handler; before each frame the model is culled for the view, and after a frame is shown a
 * requested capture of it is read back.
 */
@ExtensionInterface
final class Java3dCanvas
    extends Canvas3D
    implements Canvas
{
    private static final long serialVersionUID = 1L;

    private static final long CAPTURE_TIMEOUT = 2000;

    private final Java3dSceneModel sceneModel;
    private final InputEventDispatcher eventHandler;
    private final Object captureLock = new Object();
    private boolean captureRequested = false;
    private BufferedImage capturedImage = null;

    Java3dCanvas(GraphicsConfiguration configuration, Java3dSceneModel sceneModel)
    {
        super(configuration);
        this.sceneModel = sceneModel;
        eventHandler = (InputEventDispatcher) Java3dPlugin.getInstance().getEngine().getEventHandler();
        eventHandler.attachTo(this);
    }

    @Override
    public Component getComponent()
    {
        return this;
    }

    @Override
    public void renderOnce()
    {
        // A running view renders continuously; a stopped one is asked for a single frame.
        View view = getView();
        if (view != null && !view.isViewRunning()) {
            view.renderOnce();
        }
    }

    @Override
    public void renderOnceLater()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                renderOnce();
            }
        });
    }

    @Override
    public void preRender()
    {
        sceneModel.cull(this);
    }

    @Override
    public void postSwap()
    {
        synchronized (captureLock) {
            if (captureRequested) {
                int width = getWidth();
                int height = getHeight();
                if (width > 0 && height > 0) {
                    ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGB,
                        new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB));
                    buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
                    Raster raster = new Raster(new Point3f(-1.0f, -1.0f, -1.0f), Raster.RASTER_COLOR,
                        0, 0, width, height, buffer, null);
                    getGraphicsContext3D().readRaster(raster);
                    capturedImage = buffer.getImage();
                }
                captureRequested = false;
                captureLock.notifyAll();
            }
        }
    }

    /**
     * Waits for the next frame to be drawn, at most two seconds, and returns its image.
     *
     * @return the image of the frame, or null when none was drawn in time
     */
    @Override
    public BufferedImage getCapturedImage()
    {
        synchronized (captureLock) {
            captureRequested = true;
            capturedImage = null;
            renderOnce();
            long end = System.currentTimeMillis() + CAPTURE_TIMEOUT;
            try {
                while (captureRequested && System.currentTimeMillis() < end) {
                    captureLock.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            captureRequested = false;
            return capturedImage;
        }
    }

    /**
     * Stops rendering and input to the canvas.
     */
    @Override
    public void destroy()
    {
        stopRenderer();
        removeMouseListener(eventHandler);
        removeMouseMotionListener(eventHandler);
        removeMouseWheelListener(eventHandler);
        removeKeyListener(eventHandler);
    }
}
