/*
 * A Swing panel that hosts an Ardor3dCanvas for the 3D view and drives its rendering through a
 * shared Ardor3dViewUpdater. The canvas is created in addNotify. removeNotify detaches it, or,
 * when one shared context is configured and only one rendering container exists, just hides it so
 * its GL context can be reused. In that shared mode, a move to another window destroys the canvas
 * and builds a new one. The panel listens to its own ancestor, component and container events, and
 * nearly all of them, like every paint, ask the updater for one frame. processElapsedTime renders
 * once more when the scene has been unchanged for over 500 ms.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.framework.lwjgl.LwjglCanvasRenderer;
import com.ardor3d.util.ContextGarbageCollector;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.ViewStateChangedEvent;
import com.renlerex.saf.core.ViewStateChangedEventTypes;
import com.renlerex.saf.core.ViewStateChangedListener;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.lwjgl.LWJGLException;

@ExtensionInterface
public final class Ardor3dCanvasPanel extends CanvasPanel
    implements
    ViewStateChangedListener,
    Ardor3dUpdatable,
    ComponentListener,
    ContainerListener,
    AncestorListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared renderer, passed to each canvas created here and returned by getRenderers.
     */
    final Ardor3dRenderer renderer;

    /**
     * Window the current canvas was created in; in shared-context mode a different window triggers
     * a rebuild.
     */
    private Window canvasWindow = null;

    private Ardor3dCanvas canvas;
    private final ArdorCamera camera;

    private final InputEventDispatcher eventHandler = new InputEventDispatcher();
    private final Ardor3dViewUpdater updater;
    /**
     * Result of the previous still-frame check; it starts false, so the first still check renders.
     */
    private boolean lastIsStillFrame = false;

    /**
     * The camera is built from the display settings before any canvas exists; attachCanvas binds
     * it to a canvas later.
     */
    Ardor3dCanvasPanel(Ardor3dRenderer renderer, Ardor3dViewUpdater updater)
    {
        this.renderer = renderer;
        this.camera = new ArdorCamera(Ardor3dRenderer.getDisplaySettings());

        this.updater = updater;
        this.addAncestorListener(this);
        this.addComponentListener(this);
        this.addContainerListener(this);
        updater.addRenderingContainer(this);
    }

    /**
     * No-op without a canvas. Rendering stops and Ardor3D resources are freed before the context
     * is released. Cleanup failures are printed, not thrown, so the canvas is still hidden,
     * removed and unregistered from the frame handler. Only destroy true destroys the canvas.
     */
    private void detachCanvas(boolean destroy)
    {
        if (this.canvas != null)
        {
            this.stopRenderer();
            try
            {
                ContextGarbageCollector.doRuntimeCleanup(this.renderer.getRenderer());
                this.canvas.releaseContext();
            }
            catch (Exception e)
            {
                System.err.println(e.getMessage());
            }
            this.canvas.setVisible(false);
            this.remove(this.canvas);
            this.updater.getFrameHandler().removeCanvas(this.canvas);
            if (destroy)
            {
                this.canvas.destroy();
            }
            this.canvas = null;
        }
    }

    /**
     * Acts only when no canvas exists. If construction throws an LWJGLException, the canvas stays
     * null and addNotify adds nothing.
     */
    private void attachCanvas()
    {
        if (this.canvas == null)
        {
            try
            {
                this.canvas =
                    new Ardor3dCanvas(Ardor3dRenderer.getDisplaySettings(), this.renderer);
                this.canvasWindow = SwingUtilities.getWindowAncestor(this);
                this.canvas.init();

                this.camera.setCanvas(this.canvas);
                this.eventHandler.attachTo(this.canvas);
                this.updater.getFrameHandler().addCanvas(this.canvas);
            }
            catch (LWJGLException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void removeNotify()
    {
        // Rendering is paused first. The canvas is kept, hidden and on a Mac shrunk to 0 by 0,
        // only in shared-context mode with a single container; otherwise it is detached but not
        // destroyed.
        this.updater.pauseRendering();
        if (!Java3dPlugin.getInstance().useSameContext.getValue()
            || this.updater.hasMultipleContainers())
        {
            this.detachCanvas(false);
        }
        else
        {
            if (this.canvas != null)
            {
                this.canvas.setVisible(false);
                if (Utils.isMac)
                {
                    this.canvas.setSize(0, 0);
                }
            }
        }
        super.removeNotify();
    }

    @Override
    public void addNotify()
    {
        // Removing the panel, or a layout holding it, makes AWT notify the removed part again
        // outside any window (the kept canvas peer changes its graphics configuration): the panel
        // stays stopped, its canvas hidden, until it is added to a window.
        if (SwingUtilities.getWindowAncestor(this) == null)
        {
            return;
        }
        // Without a shared context, removeNotify has already detached the old canvas, so
        // attachCanvas below creates a new one.
        if (!Java3dPlugin.getInstance().useSameContext.getValue()
            || this.updater.hasMultipleContainers())
        {
            // Separate canvas per window
        }
        else
        {
            // The first window is remembered; a move to another window destroys the old canvas so
            // attachCanvas builds one there.
            Window window = SwingUtilities.getWindowAncestor(this);
            if (this.canvasWindow == null)
            {
                this.canvasWindow = window;
            }
            else if (window != null && window != this.canvasWindow)
            {
                this.canvasWindow = window;
                this.detachCanvas(true);
            }
        }

        // The canvas is attached and added before super.addNotify, so its peer is created together
        // with the panel's. The renderer is started only when a canvas exists.
        this.updater.continueRendering();
        this.attachCanvas();
        if (this.canvas != null)
        {
            this.canvas.setVisible(true);
            this.add(this.canvas, BorderLayout.CENTER);
        }
        super.addNotify();
        if (this.getCanvas() != null)
        {
            this.startRenderer();
        }
    }

    @Override
    public void updateFrame()
    {
        try
        {
            // A frame is rendered only while the canvas is showing with a positive size and the
            // renderer has a camera; the viewport is resized to the canvas every time. An
            // IllegalStateException, such as the one the canvas callback throws, is ignored.
            if (this.canvas != null && this.canvas.isShowing())
            {
                final int width = this.canvas.getWidth();
                final int height = this.canvas.getHeight();

                if (width > 0 && height > 0
                    && this.renderer.getCamera() != null)
                {
                    this.camera.resizeViewport(width, height);
                    this.updater.getFrameHandler().updateFrame();
                }
            }
        }
        catch (IllegalStateException e)
        {
            // Ignored.
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
        }
    }

    @Override
    public void processElapsedTime()
    {
        // Still means no scene change for over 500 ms. A render happens only on a switch from
        // moving to still: with a change at t, a check at t+400 is moving and one at t+600 renders
        // once, and later checks do nothing until the scene changes again.
        long lastChange =
            Java3dPlugin.getInstance().getSceneModel().getModificationTime();
        final boolean isStillFrame = System.currentTimeMillis() - lastChange > 500;

        // Render once per still or moving frame. Rendering only when it changes between still and moving frames.
        if (isStillFrame != this.lastIsStillFrame)
        {
            this.lastIsStillFrame = isStillFrame;

            if (isStillFrame)
            {
                this.renderOnce();
            }
        }
    }

    public InputEventDispatcher getEventHandler()
    {
        return this.eventHandler;
    }

    @Override
    public Camera getCamera()
    {
        return this.camera;
    }

    @Override
    public Canvas getCanvas()
    {
        return this.canvas;
    }

    @Override
    public void startRenderer()
    {
        this.eventHandler.enable();
        this.renderer.setStopped(false);
        // Render once by default when starting the renderer.
        this.renderOnce();
    }

    @Override
    public void stopRenderer()
    {
        this.eventHandler.disable();
        this.renderer.setStopped(true);
    }

    @Override
    public boolean isStopped()
    {
        return this.renderer.isStopped();
    }

    @Override
    public void renderOnce()
    {
        this.updater.renderOnce();
    }

    @Override
    public void waitForRender(long timeout)
    {
        // The updater's monitor is held throughout: the panel waits up to timeout for the updater
        // while frames are pending, then up to timeout again on the canvas, so the total wait can
        // reach twice the timeout.
        synchronized (this.updater)
        {
            if (this.updater.getRenderFrames() > 0)
            {
                try
                {
                    this.updater.wait(timeout);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            if (this.canvas != null)
            {
                this.canvas.waitForRender(timeout);
            }
        }
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        // Every paint of the panel requests one frame.
        this.renderOnce();
    }

    @Override
    public boolean isRendererRunning()
    {
        // Reports running even while the renderer is stopped.
        return true;
    }

    // *** Inherited methods: It is ancestor listener. ***
    @Override
    public void ancestorAdded(final AncestorEvent event)
    {
        // Trigger rendering when a new ancestor is added.
        this.renderOnce();
    }

    @Override
    public void ancestorRemoved(final AncestorEvent event)
    {
        this.renderOnce();
    }

    @Override
    public void ancestorMoved(final AncestorEvent event)
    {
        this.renderOnce();
    }

    // *** Inherited methods: It's component listener. ***
    @Override
    public void componentResized(ComponentEvent e)
    {
        this.renderOnce();
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {
        this.renderOnce();
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        this.renderOnce();
    }

    @Override
    public void componentHidden(ComponentEvent e)
    {
        this.renderOnce();
    }

    // *** Inherited methods: It's container listener. ***
    @Override
    public void componentAdded(ContainerEvent e)
    {
        this.renderOnce();
    }

    @Override
    public void componentRemoved(ContainerEvent e)
    {
        this.renderOnce();
    }

    // *** Inherited methods. ***
    @Override
    public void viewChanged(ViewStateChangedEvent event)
    {
        // Only events for the plugin's 3D view count; when it is hidden on a Mac the canvas is
        // shrunk to 0 by 0.
        if (event.getView() == Java3dPlugin.getInstance().getThreeDView())
        {
            if (event.getType() == ViewStateChangedEventTypes.VIEW_HIDDEN
                && this.canvas != null && Utils.isMac)
            {
                this.canvas.setSize(0, 0);
            }
        }
    }

    @Override
    public void init(Ardor3dSceneModel model, Ardor3dViewUpdater updater)
    {
        ;
    }

    @Override
    public LwjglCanvasRenderer[] getRenderers()
    {
        // A one-element array holding the shared renderer.
        return new Ardor3dRenderer[] { this.renderer };
    }

    @Override
    public void activate()
    {
        ;
    }
}
