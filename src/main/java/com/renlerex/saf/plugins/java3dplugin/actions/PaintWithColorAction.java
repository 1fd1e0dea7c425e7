package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *
 * Paints either the selected components or all visible components with the current color.
 *
 */
@ExtensionInterface
final class PaintWithColorAction extends ThreeDViewAction
{

    /**
     * The version of the persistent file format.
     */
    private static final long serialVersionUID = 1L;

    /**
     * True takes candidates from the selection; false takes them from the visible components.
     */
    private final boolean selected;

    /**
     * Creates an action for painting either all visible components or all selected components
     * with the current color.
     *
     * @param in3dView - the 3D view.
     * @param isActionForSelected - true if the action is for selected or false if it is for
     *            visible.
     */
    PaintWithColorAction(ThreeDView in3dView, boolean isActionForSelected)
    {
        // The resource key depends on the mode, so each mode has its own name and texts.
        super(in3dView, isActionForSelected ? "PaintSelectedWithCurrentColorAction" :
                "PaintVisibleWithCurrentColorAction", 1);

        selected = isActionForSelected;
    }

    /**
     * Perform the Action.
     *
     * @param actionevent - the triggering event.
     */
    @Override
    public void performAction(ActionEvent actionevent)
    {
        Collection candidates;

        // If the action is for selected components get them from the selection.
        if (selected) {
            candidates = SelectionPlugin.getInstance().getSelection();
        } else {
            // If it is for visible items search through scene model for all of them.
            candidates = new ArrayList();
            Java3dPlugin.getInstance().getSceneModel().getVisible(candidates, true);
        }

        // Nothing is painted when there are no candidates. The message key depends on the mode.
        if (candidates.isEmpty()) {
            // Nothing to paint, so tell the user.
            // Using invokeLater makes the show dialog call asynchronous.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    String shortTitle = (String) getValue("ShortDescription");
                    String message;
                    Java3dPlugin plugin = Java3dPlugin.getInstance();
                    message = plugin.getString(selected ? "PaintNothingSelected.MESSAGE" :
                            "PaintNothingVisible.MESSAGE");

                    JOptionPane.showMessageDialog(view.getCanvasPanel(), message,
                            shortTitle, JOptionPane.INFORMATION_MESSAGE);
                }
            });
            return;
        }
        MaterialPaintActions.applySceneMaterials(candidates);
    }
}
