package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.J3DUtils;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.vecmath.Point3d;

/**
 * Zooms in toward the point under the middle of the view.
 */
@ExtensionInterface
final class ZoomPlusAction extends ThreeDViewAction
{
    private static final long serialVersionUID = 1L;

    ZoomPlusAction(ThreeDView view)
    {
        super(view, "ZoomPlusAction", 0);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        super.performAction(event);
        zoomIn(view, 0.2);
    }

    /**
     * Moves the camera the given share of its distance toward the point under the middle of the
     * view; without such a point it moves forward.
     */
    static void zoomIn(ThreeDView view, double amount)
    {
        zoom(view, 1.0 - amount);
    }

    /**
     * Zooms by the factor: below 1 toward the point under the middle of the view, above 1 away.
     */
    static void zoom(ThreeDView view, double factor)
    {
        Point3d center = new Point3d();
        int x = view.getCanvasPanel().getWidth() / 2;
        int y = view.getCanvasPanel().getHeight() / 2;
        boolean walking = view.getThreeDViewToolbar().getActiveNavigationAction() instanceof WalkAction;
        if (J3DUtils.getPickedPoint(view, x, y, center, null))
        {
            view.getCanvasPanel().getCamera().zoomToPoint(center, factor, walking);
        }
        else
        {
            PanAction.preparePan(view, false);
            PanAction.moveAlongViewDirection(view, 1000 * (factor - 1), true);
        }
    }
}
