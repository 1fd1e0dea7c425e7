package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

/**
 * Zooms out from the point under the middle of the view.
 */
@ExtensionInterface
final class ZoomMinusAction extends ThreeDViewAction
{
    private static final long serialVersionUID = 1L;

    ZoomMinusAction(ThreeDView view)
    {
        super(view, "ZoomMinusAction", 0);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        super.performAction(event);
        zoomOut(view, 0.2);
    }

    /**
     * The reverse of {@link ZoomPlusAction#zoomIn(ThreeDView, double)} with the same amount.
     */
    static void zoomOut(ThreeDView view, double amount)
    {
        ZoomPlusAction.zoom(view, 1.0 / (1.0 - amount));
    }
}
