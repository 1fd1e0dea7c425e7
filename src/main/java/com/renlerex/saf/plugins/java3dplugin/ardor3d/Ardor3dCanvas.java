/*
 * An AWT OpenGL canvas that hosts an Ardor3D LWJGL renderer inside the Swing 3D view. The
 * constructor gives the renderer a callback so it can make this canvas's GL context current and
 * release it. paintGL sets up the renderer and camera on the first paint, then draws, swaps
 * buffers and releases the context. A caller passes a latch to draw(), which marks a frame as
 * pending and asks for a repaint; paintGL clears that mark, wakes a thread waiting in
 * waitForRender and counts the latch down. On a Mac whose Java version starts with 1.8 or 1.9, the
 * native layer bounds are pushed to the LWJGL peer whenever the canvas is updated, moved, resized
 * or shown.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.annotation.MainThread;
import com.ardor3d.framework.Canvas;
import com.ardor3d.framework.DisplaySettings;
import com.ardor3d.framework.lwjgl.LwjglCanvasCallback;
import com.ardor3d.framework.lwjgl.LwjglCanvasRenderer;
import com.ardor3d.renderer.Camera;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.java3dplugin.Engine;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.PixelFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ardor3dCanvas extends AWTGLCanvas implements Canvas, com.renlerex.saf.plugins.java3dplugin.Canvas
{
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory
        .getLogger(Ardor3dCanvas.class);
    /**
     * The renderer passed to the constructor; its canvas callback is replaced there so it renders
     * into this canvas.
     */
    final private LwjglCanvasRenderer _canvasRenderer;
    /**
     * Set after the one-time renderer and camera setup in paintGL and never cleared, so that setup
     * runs once per canvas.
     */
    private boolean _inited = false;
    /**
     * Static, so the failure label is added at most once per JVM across all canvases.
     */
    private static boolean accelerationWarningShown = false;

    private final DisplaySettings _settings;
    /**
     * True only on a Mac whose java.version starts with "1.8" or "1.9"; it turns on the
     * layer-bounds updates.
     */
    private static final boolean isMacLegacyJava;
    /**
     * Volatile because draw and reset set it on the calling thread while paintGL reads and clears
     * it during painting; true means a frame was requested and has not been painted yet.
     */
    private volatile boolean _updated = false;
    /**
     * Latch from the latest draw call; it is counted down after each paintGL and drained when the
     * canvas is hidden.
     */
    private CountDownLatch _latch = null;

    static
    {
        String version = System.getProperty("java.version");
        isMacLegacyJava = version != null && Utils.isMac
            && (version.startsWith("1.8") || version.startsWith("1.9"));
    }

    public Ardor3dCanvas(final DisplaySettings settings,
        final LwjglCanvasRenderer renderer) throws LWJGLException
    {
        super(new PixelFormat(settings.getColorDepth(), settings.getAlphaBits(),
            settings.getDepthBits(), settings.getStencilBits(), settings.getSamples())
            .withStereo(settings.isStereo()));

        _settings = settings;

        _canvasRenderer = renderer;
        // Ardor3D calls these to bind and unbind this canvas's context; an LWJGLException is
        // rethrown as an IllegalStateException.
        _canvasRenderer.setCanvasCallback(new LwjglCanvasCallback()
        {
            @Override
            public void makeCurrent()
            {
                try
                {
                    Ardor3dCanvas.this.makeCurrent();
                }
                catch (LWJGLException e)
                {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void releaseContext()
            {
                try
                {
                    Ardor3dCanvas.this.releaseContext();
                }
                catch (LWJGLException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        });

        setBackground(Color.white);

        if (isMacLegacyJava)
        {
            this.addComponentListener(new LayoutListener());
        }
    }

    /**
     * Precondition: no frame may be pending, so calling draw twice before paintGL has run throws.
     * The new latch replaces any earlier one.
     */
    public void draw(CountDownLatch latch)
    {
        if (_updated)
        {
            throw new IllegalStateException("'_updated' should be false when draw() is called");
        }
        _latch = latch;
        _updated = true;
        this.repaint();
    }

    /**
     * Marks a frame as pending without repainting or setting a latch, so waitForRender then waits
     * until the next paintGL, and draw throws until that paint has run.
     */
    public void reset()
    {
        _updated = true;
    }

    @MainThread
    @Override
    protected void paintGL()
    {
        // The aspect ratio falls back to 1.0 when either side is zero, so a canvas not yet laid
        // out causes no division by zero; an 800 by 600 canvas gives 1.333.
        if (!_inited)
        {
            Java3dPlugin plugin = Java3dPlugin.getInstance();
            double fov = plugin.fieldOfView.getValue();
            double near = plugin.frontClipDistance.getValue();
            double far = plugin.backClipDistance.getValue();

            int width = getWidth();
            int height = getHeight();
            double ar = (width == 0 || height == 0) ? 1.0 : (double)width / height;

            _canvasRenderer.init(_settings, false);
            _canvasRenderer.getCamera().resize(width, height);
            _canvasRenderer.getCamera().setFrustumPerspective(fov, ar, near, far);

            _inited = true;
        }

        if (!_updated)
        {
        }
        try
        {
            // Buffers are swapped only when the renderer reports that it drew. The finally block
            // always releases the context, even when drawing throws.
            if (_canvasRenderer.draw())
            {
                swapBuffers();
            }
        }
        catch (LWJGLException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            _canvasRenderer.releaseCurrentContext();
        }
        // If drawing threw, these steps are skipped, so waiters only return on their timeout and
        // the latch stays up. notify wakes one thread waiting in waitForRender.
        this._updated = false;
        synchronized (this)
        {
            this.notify();
        }
        if (_latch != null)
        {
            _latch.countDown();
        }
    }

    @Override
    public void update(Graphics g)
    {
        super.update(g);
        // On legacy Mac Java the layer bounds are synced again on every update.
        if (isMacLegacyJava)
        {
            updateLayerBounds();
        }
    }

    /**
     * The canvas position is taken relative to the root, minus the root pane insets, and y is
     * measured from the bottom: with a root 800 tall and a canvas at y 100 that is 500 tall, y
     * becomes 200. Without a root the layer x is set to -Integer.MAX_VALUE.
     */
    private void updateLayerBounds()
    {
        Component root = SwingUtilities.getRoot(this);
        if (root == null)
        {
            setLayerBounds(-Integer.MAX_VALUE, 0);
            return;
        }

        Point p = SwingUtilities.convertPoint(getParent(), getLocation(), root);
        int x = (int)p.getX();
        int y = (int)p.getY();
        Insets insets = getRootInsets();
        x -= insets != null ? insets.left : 0;
        y -= insets != null ? insets.top : 0;
        setLayerBounds(x, root.getHeight() - y - getHeight());
    }

    @Deprecated
    // Calls the native layer bounds setter of the LWJGL peer info through reflection.
    public boolean setLayerBounds(int x, int y)
    {
        try
        {
            // Reflection reads the private peer_info field from the direct superclass of the
            // runtime class. getHandle is looked up two superclasses above the peer's superclass,
            // and nSetLayerBounds on that superclass. Returns false when no peer exists yet, or
            // when any reflective step fails, which is logged.
            Field peer_infoField = this.getClass().getSuperclass()
                .getDeclaredField("peer_info");
            peer_infoField.setAccessible(true);

            Object peerInfo = peer_infoField.get(this);
            if (peerInfo == null)
            {
                return false;
            }

            Class<?> peerInfoClass = peerInfo.getClass().getSuperclass();
            Method getHandle = peerInfoClass
                .getSuperclass()
                .getSuperclass()
                .getDeclaredMethod("getHandle");
            getHandle.setAccessible(true);

            Method nSetLayerBounds = peerInfoClass.getDeclaredMethod("nSetLayerBounds",
                ByteBuffer.class, int.class, int.class, int.class, int.class);
            nSetLayerBounds.setAccessible(true);

            ByteBuffer handle = (ByteBuffer)getHandle.invoke(peerInfo);
            nSetLayerBounds.invoke(peerInfo, handle, x, y, this.getWidth(),
                this.getHeight());
            return true;
        }
        catch (Exception ex)
        {
            LOG.error("Unable to reSetLayerBounds", ex);
            return false;
        }
    }

    private Insets getRootInsets()
    {
        // Insets of the enclosing root pane, or zero insets when there is none.
        Container root = SwingUtilities.getRootPane(this);
        if (root != null)
        {
            return root.getInsets();
        }
        return new Insets(0, 0, 0, 0);
    }

    @Override
    protected void exceptionOccurred(LWJGLException exception)
    {
        super.exceptionOccurred(exception);

        final String msg = exception.getMessage();
        // Reacts only to the exact message "Pixel format not accelerated". The label is added at
        // the top only when the parent uses BorderLayout, but the flag is set either way, so no
        // later canvas retries.
        if (!Ardor3dCanvas.accelerationWarningShown
            && "Pixel format not accelerated".equals(msg))
        {
            final Container parent = this.getParent();
            if (parent != null && parent.getLayout() instanceof BorderLayout)
            {
                final JLabel failureLabel = new JLabel("<html><body>"
                    + "Cannot draw 3D graphics<br/>"
                    + "- Graphics drivers might be outdated. Please install the latest drivers.<br/>"
                    + "- Hardware acceleration might be turned off. Please check the display settings of the operating system."
                    + "</body></html>");
                failureLabel.setOpaque(true);
                failureLabel.setForeground(Color.RED);
                failureLabel.setBackground(Color.WHITE);
                failureLabel.setFont(failureLabel.getFont().deriveFont(15f));
                failureLabel.setHorizontalAlignment(SwingConstants.CENTER);

                parent.add(failureLabel, BorderLayout.NORTH);
            }

            Ardor3dCanvas.accelerationWarningShown = true;

            // TODO Get notified about this somehow.
            exception.printStackTrace();
        }
    }

    @Override
    public void setVisible(boolean aFlag)
    {
        // Hiding counts the pending latch down to zero, so threads waiting for a frame that will
        // not be painted are released.
        if (!aFlag && _latch != null)
        {
            while (_latch.getCount() > 0)
            {
                _latch.countDown();
            }
        }
        super.setVisible(aFlag);
    }

    @Override
    public void init()
    {
    }

    @Override
    public void removeNotify()
    {
        // The native peer is removed only when contexts are not shared or several view containers
        // exist. Otherwise the peer, and with it the GL context, is kept for when the panel is
        // added again.
        if (!Java3dPlugin.getInstance().useSameContext.getValue()
            || this.hasMultipleViewContainers())
        {
            super.removeNotify();
        }
    }

    /**
     * True only when the engine is an Ardor3dEngine whose view updater reports more than one
     * container.
     */
    private boolean hasMultipleViewContainers()
    {
        Engine engine = Java3dPlugin.getInstance().getEngine();
        if (engine instanceof Ardor3dEngine)
        {
            Ardor3dEngine ardorEngine = (Ardor3dEngine)engine;
            if (ardorEngine.getViewUpdater().hasMultipleContainers())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public LwjglCanvasRenderer getCanvasRenderer()
    {
        return _canvasRenderer;
    }

    Camera getRendererCamera()
    {
        return this.getCanvasRenderer().getCamera();
    }

    @Override
    public void renderOnce()
    {
    }

    @Override
    public void renderOnceLater()
    {
    }

    @Override
    public BufferedImage getCapturedImage()
    {
        // The image comes from the ScreenGrabber singleton, not from reading this canvas.
        return ScreenGrabber.getInstance().toBufferedImage();
    }

    @Override
    public void postRender()
    {

    }

    @Override
    public void stopRenderer()
    {

    }

    @Override
    public void startRenderer()
    {

    }

    @Override
    public Component getComponent()
    {
        return this;
    }

    /**
     * Waits at most timeout milliseconds, and only if a frame is pending; timeout 0 waits until
     * notified. The check and the wait share the monitor that paintGL locks to notify, so that
     * notify cannot fall between them. An interrupt restores the flag and returns.
     */
    public synchronized void waitForRender(long timeout)
    {
        try
        {
            if (this._updated)
            {
                this.wait(timeout);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Used only on legacy Mac Java; hiding the canvas does not update the bounds.
     */
    private final class LayoutListener implements ComponentListener
    {

        @Override
        public void componentResized(ComponentEvent e)
        {
            updateLayerBounds();
        }

        @Override
        public void componentMoved(ComponentEvent e)
        {
            updateLayerBounds();
        }

        @Override
        public void componentShown(ComponentEvent e)
        {
            updateLayerBounds();
        }

        @Override
        public void componentHidden(ComponentEvent e)
        {
        }
    }
}
