/*
 * Embeds a Java3D canvas and its camera in a Swing panel, hands the camera's branch group to the
 * scene model's locale, and forwards renderer start, stop and single-frame calls to the canvas.
 * Canvases are built from a graphics configuration chosen per screen device and cached across
 * panels. When the panel lands in a window on a different device, the canvas is destroyed and
 * rebuilt and reattached to the same camera. The nested recovery listener can also rebuild a
 * canvas on the event dispatch thread after a rendering error is passed to it.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsConfigTemplate;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.WeakHashMap;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.RenderingError;
import javax.media.j3d.RenderingErrorListener;
import javax.media.j3d.View;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Java3D specific canvas panel that embeds the 3D rendering canvas.
 */
@ExtensionInterface
public final class Java3dCanvasPanel
    extends CanvasPanel
    implements HierarchyListener
{
    private static final long serialVersionUID = 1L;

    /**
     * One listener instance is shared by every panel and window; it keeps only the most recent
     * rendering error.
     */
    private static final CanvasRecoveryListener recoveryListener = new CanvasRecoveryListener();
    private Java3dCanvas canvas;
    private Java3dCamera camera;
    /**
     * Static and overwritten by every successful configuration search, so it reports the depth
     * found by the latest search, not necessarily the one used by this panel's canvas.
     */
    private static int zBufferBits = 16;
    private final Java3dSceneModel sceneModel;

    /**
     * Keyed weakly by device, so an entry lasts only while its device object is otherwise
     * reachable.
     */
    private static final WeakHashMap<GraphicsDevice, GraphicsConfiguration> preferredConfigurations =
            new WeakHashMap<>();

    /**
     * Constructor of Java3dCanvasPanel.
     */
    public Java3dCanvasPanel(Java3dSceneModel sceneModel)
    {
        this.sceneModel = sceneModel;
        addHierarchyListener(this);
        // The canvas has to exist first because the camera's constructor adds it to the camera's
        // view.
        canvas = createCanvas();
        camera = new Java3dCamera(canvas);

        try {
            add(canvas, BorderLayout.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adding the camera's branch group to the locale is what places its view platform in the
        // scene.
        sceneModel.getLocale().addBranchGraph(camera.getBranchGroup());
    }

    private Java3dCanvas createCanvas()
    {
        // Prefers the window holding the 3D view's panel and falls back to the application frame;
        // getPreferredConfiguration dereferences the window, so it must not end up null.
        Window w = null;
        ViewPanel viewPanel = Java3dPlugin.getInstance().getThreeDView().getViewPanel();
        if (viewPanel != null) {
            w = SwingUtilities.getWindowAncestor(viewPanel);
        }
        if (w == null) {
            w = Application.getApplication().getFrame();
        }

        return new Java3dCanvas(getPreferredConfiguration(w), sceneModel);
    }

    @Override
    public Canvas getCanvas()
    {
        return canvas;
    }

    @Override
    public Camera getCamera()
    {
        return camera;
    }

    public static int getZBufferBits()
    {
        return zBufferBits;
    }

    @Override
    public void startRenderer()
    {
        if (canvas != null) {
            // Render a single frame first if the view is not running yet
            View view = canvas.getView();
            // A view that is not yet running gets one frame rendered before the canvas renderer is
            // started.
            if (view != null && !view.isViewRunning()) {
                view.renderOnce();
            }
            canvas.startRenderer();
        }
    }

    @Override
    public void stopRenderer()
    {
        if (canvas != null) {
            canvas.stopRenderer();
        }
    }

    @Override
    public void renderOnce()
    {
        if (canvas != null) {
            canvas.renderOnce();
        }
    }

    @Override
    public boolean isRendererRunning()
    {
        return (canvas != null) && canvas.isRendererRunning();
    }

    /**
     * Releases the used native resources.
     *
     * WARNING: The object is in invalid state after this call and must no longer be used.
     */
    public void destroy()
    {
        if (camera != null) {
            camera.destroy();
            camera = null;
        }

        if (canvas != null) {
            canvas.destroy();
            canvas = null;
        }

        removeAll();
    }

    public static GraphicsConfiguration getPreferredConfiguration(Window window)
    {
        GraphicsDevice device = window.getGraphicsConfiguration().getDevice();

        // A cached configuration for the same device is returned without repeating the search.
        GraphicsConfiguration config = preferredConfigurations.get(device);

        if (config == null) {
            String jvmStereoValue = (String) AccessController.doPrivileged(
                    new PrivilegedAction() {
                        @Override
                        public Object run() {
                            return System.getProperty("j3d.stereo");
                        }
                    });
            GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
            // Only the exact values REQUIRED and PREFERRED change the stereo setting; any other
            // value leaves the template's default.
            if (jvmStereoValue != null) {
                if (StringUtils.equals(jvmStereoValue, "REQUIRED")) {
                    template.setStereo(GraphicsConfigTemplate.REQUIRED);
                } else if (StringUtils.equals(jvmStereoValue, "PREFERRED")) {
                    template.setStereo(GraphicsConfigTemplate.PREFERRED);
                }
            }

            final int MIN_Z_BUFFER_BITS = 16;
            final int STEP = 8;

            // Tries depth buffer sizes 32, 24, then 16, keeping the first size the device can
            // supply; if none works the result is null, nothing is cached, and the next call
            // searches again.
            for (int depth = 4 * STEP; depth >= MIN_Z_BUFFER_BITS; depth -= STEP) {
                template.setDepthSize(depth);
                config = device.getBestConfiguration(template);
                if (config != null) {
                    zBufferBits = depth;
                    break;
                }
            }

            if (config != null) {
                preferredConfigurations.put(device, config);
                // The window gets the shared listener so that moving it is noticed.
                window.addComponentListener(recoveryListener);
            }
            return config;
        } else {
            return config;
        }
    }

    @Override
    public void removeNotify()
    {
        // Rendering stops before the component is taken out of the hierarchy.
        stopRenderer();
        super.removeNotify();
    }

    @Override
    public void addNotify()
    {
        // Mirrors removeNotify: the panel is attached first, then rendering is started.
        super.addNotify();
        startRenderer();
    }

    private void recreateCanvas()
    {
        // The old canvas is taken out of the panel and out of the camera's view before it is
        // destroyed, so the view no longer refers to a destroyed canvas.
        if (canvas != null) {
            remove(canvas);
            if (camera != null) {
                camera.removeCanvas(canvas);
            }
            canvas.destroy();
        }

        // createCanvas looks up the window again, so the new canvas uses the configuration for the
        // current device.
        canvas = createCanvas();
        add(canvas, BorderLayout.CENTER);
        if (camera != null) {
            // addCanvas also makes the camera use the new canvas for its screen-coordinate
            // conversions.
            camera.addCanvas(canvas);
        }

        canvas.startRenderer();
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
        // Only parent changes are handled; other hierarchy events are ignored.
        if ((canvas != null) && ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)) {
            // If parent was changed
            Window window = SwingUtilities.getWindowAncestor(this);
            // Without a window the canvas is detached but not destroyed, so it can be added back
            // later.
            if (window == null) {
                // If the panel was removed from its window, detach the canvas.
                remove(canvas);
            } else {
                // If canvas was added, check whether window's device differs from canvas's.
                boolean windowDeviceIsNew = false;
                String canvasDeviceID = null;

                GraphicsConfiguration canvasGC = canvas.getGraphicsConfiguration();
                if (canvasGC != null) {
                    GraphicsDevice device = canvasGC.getDevice();
                    canvasDeviceID = device.getIDstring();
                }

                String windowDeviceID = null;
                GraphicsConfiguration windowGC = window.getGraphicsConfiguration();
                if (windowGC != null) {
                    GraphicsDevice device = windowGC.getDevice();
                    windowDeviceID = device.getIDstring();
                }

                // With no window device ID the canvas counts as being on a new device only if it
                // has an ID itself; otherwise IDs are compared, e.g. window "B" against canvas "A"
                // recreates the canvas, while equal IDs just re-add the existing one.
                if (windowDeviceID == null) {
                    windowDeviceIsNew = (canvasDeviceID != null);
                } else {
                    windowDeviceIsNew = !windowDeviceID.equals(canvasDeviceID);
                }

                if (windowDeviceIsNew) {
                    recreateCanvas();
                } else {
                    add(canvas, BorderLayout.CENTER);
                }
            }
        }
    }

    private static class CanvasRecoveryListener
            implements ComponentListener, Runnable, RenderingErrorListener
    {
        private RenderingError lastError = null;

        @Override
        public void run()
        {
            // Reads the error stored by errorOccurred and rebuilds only when the failing canvas
            // sits directly in a Java3dCanvasPanel.
            Canvas3D c3d = lastError.getCanvas3D();
            if (c3d instanceof Java3dCanvas) {
                Container parent = c3d.getParent();
                if (parent instanceof Java3dCanvasPanel) {
                    ((Java3dCanvasPanel) parent).recreateCanvas();
                    System.err.println("New canvas created after rendering error: " + lastError.getErrorMessage());
                }
            }

            // Clearing the stored error releases the reference to the failed canvas.
            lastError = null;
        }

        /**
         * Logs the error, stores it, and schedules run on the event dispatch thread, since the
         * rebuild changes Swing components.
         */
        public void errorOccurred(RenderingError error)
        {
            // Recreate the canvas on the event dispatch thread.
            if (error != null) {
                System.err.println("Rendering error occured:  " + error.getErrorMessage());
                lastError = error;
                SwingUtilities.invokeLater(this);
            }
        }

        /*
         * ComponentListener
         */

        @Override
        public void componentMoved(ComponentEvent e)
        {
            // A moved window stops listening; only Window sources are handled.
            if (e.getComponent() instanceof Window) {
                Window window = (Window) e.getComponent();
                preferredConfigurations.remove(window);
                window.removeComponentListener(this);
            }
        }

        /**
         * Hide, resize and show events need no action.
         */
        @Override
        public void componentHidden(ComponentEvent e)
        {
        }

        @Override
        public void componentResized(ComponentEvent e)
        {
        }

        @Override
        public void componentShown(ComponentEvent e)
        {
        }
    }
}
