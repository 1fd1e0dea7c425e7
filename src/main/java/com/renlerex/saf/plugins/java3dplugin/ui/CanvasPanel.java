package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.saf.core.ViewStateChangedEvent;
import com.renlerex.saf.core.ViewStateChangedEventTypes;
import com.renlerex.saf.core.ViewStateChangedListener;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The panel of the 3D view that holds the engine's canvas, with the camera looking through it.
 */
@ExtensionInterface
public abstract class CanvasPanel
    extends JPanel
    implements ViewStateChangedListener
{
    private static final long serialVersionUID = 1L;

    protected CanvasPanel()
    {
        super(new BorderLayout());
    }

    public abstract Camera getCamera();

    public abstract Canvas getCanvas();

    public abstract void startRenderer();

    public abstract void stopRenderer();

    public abstract void renderOnce();

    public abstract boolean isRendererRunning();

    /**
     * @return true when rendering has been stopped
     */
    public boolean isStopped()
    {
        return !isRendererRunning();
    }

    /**
     * Called on every tick of the engine's input handling.
     */
    public void processElapsedTime()
    {
        // Engines that render on demand have nothing to do per tick.
    }

    /**
     * Waits until the requested frames have been drawn, at most the given time. An engine that
     * renders synchronously draws the frame at once.
     *
     * @param timeout the longest wait in milliseconds
     */
    public void waitForRender(long timeout)
    {
        renderOnce();
    }

    /**
     * Redraws the view when the 3D view is shown again.
     */
    @Override
    public void viewChanged(ViewStateChangedEvent event)
    {
        if (event.getView() == Java3dPlugin.getInstance().getThreeDView()
            && event.getType() == ViewStateChangedEventTypes.VIEW_SHOWN)
        {
            renderOnce();
        }
    }
}
