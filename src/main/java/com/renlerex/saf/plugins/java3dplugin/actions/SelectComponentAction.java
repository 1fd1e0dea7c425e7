package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Select component action is used to select components in the 3D view by clicking on them.
 */
@ExtensionInterface
final class SelectComponentAction extends PointingBehaviorAction
{
    private static final long serialVersionUID = 1L;
    private final String info = Java3dPlugin.getInstance().getResources().getString("SelectComponentAction.INFO");


    /**
     * Create new selection component action with given View3D attachment, used by
     * popup menu.
     *
     * @param view ThreeDView the action is attached to, not null
     */
    SelectComponentAction(ThreeDView view)
    {
        // A null action group is used for the popup-menu variant, which is not part of the toggle
        // tool group.
        super(view, "SelectComponentAction", 0, null); //$NON-NLS-1$
        
        putValue(javax.swing.Action.SHORT_DESCRIPTION, tryGetString(Java3dPlugin.getInstance().getResources(),
            "SelectComponentAction.POPUP_SHORT_DESCRIPTION")); //$NON-NLS-1$
        putValue(javax.swing.Action.NAME, tryGetString(Java3dPlugin.getInstance().getResources(),
               "SelectComponentAction.POPUP_NAME")); //$NON-NLS-1$
    }
    
    /**
     * Create new selection component action with given View3D attachment and action group
     * attachment
     *
     * @param view ThreeDView the action is attached to, not null
     * @param actionGroup ActionGroup to which this action is assigned, not null
     */
    SelectComponentAction(  ThreeDView view, ToggleActionGroup actionGroup)
    {
        super(view, "SelectComponentAction", 0, actionGroup); //$NON-NLS-1$
        putValue(  javax.swing.Action.ACCELERATOR_KEY,
          KeyStroke.getKeyStroke(KeyEvent.VK_6, 0, true));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performAction(ActionEvent actionEvent)
    {
        // A non-null popupEvent means the action came from the popup menu, so the component under
        // the popup location is selected. As a tool it only shows the info text.
        if (popupEvent  != null)
        {
            selectComponentAt(view, popupEvent);
        }
        else
        {
            Application.getApplication().getStatus().setInfoText(info);
        }
        
        // Runs after the selection, so selection happens before the base action handling.
        super.performAction(actionEvent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processMouseEvent(MouseEvent firstMouseEvent, MouseEvent secondMouseEvent)
    {
        if ((isClickEvent(firstMouseEvent)) && SwingUtilities.isLeftMouseButton(firstMouseEvent))
        {
            selectComponentAt(view, firstMouseEvent);
        }
        else
        {
            super.processMouseEvent(firstMouseEvent, secondMouseEvent);
        }
    }

    /**
     * Selects single component at the position defined in the mouseEvent. 
     * @param view ThreeDView where to select the component
     * @param mouseEvent current mouse event
     */
    private void selectComponentAt(ThreeDView view, MouseEvent mouseEvent)
    {
        int xPos = mouseEvent.getX();
        int yPos = mouseEvent.getY();
        
        IComponent component = Java3dPlugin.getInstance()
          .getSceneModel().getPickedComponent(xPos, yPos);
        if (component != null)
        {
            // apply takes a collection, so the single pick is wrapped in a one-element set.
            HashSet<IComponent> components = new HashSet<IComponent>();
            // Only SEntity picks are selected. Any other picked IComponent is ignored and nothing
            // is applied.
            if (component instanceof SEntity)
            {
                SEntity entity = (SEntity) component;
                // Shift selects exactly the picked entity. Without shift, the pick is replaced by
                // what ComponentResolver returns.
                if (!mouseEvent.isShiftDown())
                {
                    component = ComponentResolver.resolve(entity);
                }
                components.add(component);
                apply(components,  mouseEvent);
            }
        }
    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    protected void apply(Collection<IComponent> components, MouseEvent mouseEvent)
    {
        super.apply(components, mouseEvent);
    }
}
