/*
 * Toolbar action that flips the view camera between orthogonal and perspective projection, bound
 * to Ctrl+Shift+O on key release. update only swaps the icon to match the mode it is given.
 * performAction does not call update, so the icon changes only when update is called separately.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

@ExtensionInterface
public final class CameraModeAction extends ThreeDViewAction
{

    private static final long serialVersionUID = 1L;

    private static Icon perspectiveIcon;
    private static Icon orthogonalIcon;



    /**
     * Both icons are picked once, when the class loads, at 16 or 32 pixels depending on the
     * compact-layout setting; a later layout change does not reload them.
     */
    static
    {
        if (Theme.isCompactLayout())
        {
            perspectiveIcon = Icons.getIcon("/icons/3d/perspective_16x16.png");
            orthogonalIcon = Icons.getIcon("/icons/3d/orthogonal_16x16.png");
        }
        else
        {
            perspectiveIcon = Icons.getIcon("/icons/3d/perspective_32x32.png");
            orthogonalIcon = Icons.getIcon("/icons/3d/orthogonal_32x32.png");
        }
    }



    protected CameraModeAction(ThreeDView view)
    {
        super(view, "CameraModeAction", 0);
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O,
                ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK, true));
    }



    @Override
    public void performAction(ActionEvent event)
    {
        // The base action runs first; the current mode is then read and inverted, so orthogonal
        // becomes perspective and the reverse.
        super.performAction(event);
        Camera camera = view.getCanvasPanel().getCamera();
        camera.setOrthogonalMode(!camera.isOrthogonalMode());
    }



    public void update(boolean isOrthogonalMode)
    {
        if (isOrthogonalMode)
        {
            putValue(AbstractAction.SMALL_ICON, orthogonalIcon);
        }
        else
        {
            putValue(AbstractAction.SMALL_ICON, perspectiveIcon);
        }
    }
}
