/*
 * Base class for actions tied to a 3D view: it stores the view and builds the action either from a
 * resource key in the plugin's resources or from an explicit name, tooltip and icon. performAction
 * moves focus to the view's canvas and fires an ACTION_SELECTED property change. Subclasses call
 * it first, before doing their own work.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

@ExtensionInterface
abstract class ThreeDViewAction extends AbstractSafAction
{
    private static final long serialVersionUID = 1L;

    protected final ThreeDView view;

    protected ThreeDViewAction(ThreeDView view, String resourceKey, int shortcuts)
    {
        super(resourceKey, Java3dPlugin.getInstance().getResources(), shortcuts);
        this.view = view;
    }

    protected ThreeDViewAction(ThreeDView view,
                               String name, String tooltip, Icon icon, int shortcuts)
    {
        super(name, tooltip, icon, shortcuts);
        this.view = view;
    }

    @Override
    public void performAction(ActionEvent e)
    {
        // Focus moves to the 3D canvas so that later key strokes reach it rather than the
        // component that triggered the action.
        view.getCanvasPanel().getCanvas().requestFocus();
        // Old and new values differ, so the property change is delivered on every run instead of
        // being dropped as unchanged.
        firePropertyChange("ACTION_SELECTED", Boolean.FALSE, Boolean.TRUE);
    }
}
