package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.J3DUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Pan action moves the camera sideways and up or down with the left mouse button, so that the
 * point under the mouse follows it.
 */
@ExtensionInterface
final class PanAction extends NavigationBehaviorAction
{
    private static final long serialVersionUID = 1L;

    static final Cursor panCursor;

    /**
     * World units per unit of the wheel's and touch zoom's moves, set by preparePan from the distance
     * to the reference point: 1 up to 1000 units away, growing linearly beyond.
     */
    private static double panScale = 1.0;

    private final String info = Java3dPlugin.getInstance().getResources().getString("PanAction.INFO");

    static
    {
        ImageIcon cursorIcon = Icons.getIcon("/icons/3d/pan_cursor_32x32.png");
        panCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorIcon.getImage(),
            new Point(16, 16), "panCursor"); //$NON-NLS-1$
    }

    PanAction(ThreeDView view, ToggleActionGroup actionGroup)
    {
        super(view, "PanAction", 0, actionGroup); //$NON-NLS-1$
        putValue(javax.swing.Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_1, 0, true));
    }

    @Override
    public void performAction(ActionEvent actionEvent)
    {
        super.performAction(actionEvent);
        Application.getApplication().getStatus().setInfoText(info);
    }

    @Override
    public void processMouseEvent(MouseEvent current, MouseEvent previous)
    {
        if (current.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(current))
        {
            setPivotPoint(getBestPivotPoint(current));
        }
        else if (current.getID() == MouseEvent.MOUSE_RELEASED && SwingUtilities.isLeftMouseButton(current))
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if (current.getID() == MouseEvent.MOUSE_DRAGGED && previous != null && previous.getID() == MouseEvent.MOUSE_DRAGGED
            && SwingUtilities.isLeftMouseButton(current) && SwingUtilities.isLeftMouseButton(previous))
        {
            setCursor(panCursor);
            // Screen y grows downward, so the vertical delta is negated.
            pan(view, current.getX() - previous.getX(), previous.getY() - current.getY(), true);
        }
        else
        {
            super.processMouseEvent(current, previous);
        }
    }

    /**
     * Sets the scale of the wheel and touch zoom moves from the distance between the camera and the
     * reference point: the point under the middle of the view, or the pivot point.
     *
     * @param fromViewCenter true to take the point under the middle of the view when there is one
     */
    static void preparePan(ThreeDView view, boolean fromViewCenter)
    {
        CanvasPanel panel = view.getCanvasPanel();
        Point3d reference = new Point3d(pivotPoint);
        if (fromViewCenter)
        {
            Point3d picked = new Point3d();
            if (J3DUtils.getPickedPoint(view, panel.getWidth() / 2, panel.getHeight() / 2, picked, null))
            {
                reference.set(picked);
            }
        }
        Point3d position = new Point3d();
        panel.getCamera().getPosition(position);
        panScale = Math.max(position.distance(reference), 1000.0) / 1000.0;
    }

    /**
     * Moves the scene on the screen by (dx, dy), right and up, by moving the camera the other way.
     *
     * @param inPixels true when the deltas are pixels, converted at the depth of the pivot point;
     *            false when they are world units, as the keys' steps are
     */
    static void pan(ThreeDView view, double dx, double dy, boolean inPixels)
    {
        double scale = inPixels ? getPixelSize(view) : 1.0;
        view.getCanvasPanel().getCamera().move(-dx * scale, -dy * scale, 0, false);
    }

    /**
     * Moves the camera backward along the view direction (forward for a negative distance).
     *
     * @param scaled true to scale the distance by the factor of preparePan
     */
    static void moveAlongViewDirection(ThreeDView view, double distance, boolean scaled)
    {
        boolean walking = view.getThreeDViewToolbar().getActiveNavigationAction() instanceof WalkAction;
        view.getCanvasPanel().getCamera().move(0, 0, scaled ? distance * panScale : distance, walking);
    }

    /**
     * The size of one pixel, in world units, at the depth of the pivot point.
     */
    private static double getPixelSize(ThreeDView view)
    {
        CanvasPanel panel = view.getCanvasPanel();
        Camera camera = panel.getCamera();
        int x = panel.getWidth() / 2;
        int y = panel.getHeight() / 2;
        if (camera.isOrthogonalMode())
        {
            Point3d a = new Point3d();
            Point3d b = new Point3d();
            camera.convertScreenCoordinates(x, y, a);
            camera.convertScreenCoordinates(x + 1, y, b);
            return a.distance(b);
        }
        Vector3d d1 = new Vector3d();
        Vector3d d2 = new Vector3d();
        camera.getPickDirection(d1, x, y);
        camera.getPickDirection(d2, x + 1, y);
        Point3d position = new Point3d();
        camera.getPosition(position);
        return position.distance(pivotPoint) * Math.tan(d1.angle(d2));
    }
}
