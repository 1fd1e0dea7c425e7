package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * Zooms the camera to the component under the mouse: from the context menu, the component under
 * the click that opened the menu.
 */
@ExtensionInterface
final class ZoomToComponentAction extends ThreeDViewAction
{
    private static final long serialVersionUID = 1L;

    private MouseEvent mouseEvent = null;

    ZoomToComponentAction(ThreeDView view)
    {
        super(view, "ZoomToComponentAction", 0);
    }

    /**
     * Sets the click whose component the next action zooms to.
     */
    void setMouseEvent(MouseEvent mouseEvent)
    {
        this.mouseEvent = mouseEvent;
        setEnabled(mouseEvent != null && getComponentAt(mouseEvent) != null);
    }

    @Override
    public void performAction(ActionEvent event)
    {
        super.performAction(event);
        if (mouseEvent != null)
        {
            zoomToClickedComponent(view, mouseEvent);
        }
    }

    private static IComponent getComponentAt(MouseEvent event)
    {
        return Java3dPlugin.getInstance().getSceneModel().getPickedComponent(event.getX(), event.getY());
    }

    /**
     * Zooms the camera to the component under the mouse, if there is one.
     */
    static void zoomToClickedComponent(ThreeDView view, MouseEvent event)
    {
        IComponent component = getComponentAt(event);
        if (component != null)
        {
            view.getCanvasPanel().getCamera().lookAtComponent(component, true);
        }
    }
}
