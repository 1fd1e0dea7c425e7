package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Show All Action disables all clipping and resets the default colors and visibility
 * of the components in the 3D view.
 *
 */
@ExtensionInterface
final class ShowAllAction extends ThreeDViewAction
{

    private static final long serialVersionUID = 1L;
    /**
     * One stateless task instance is reused for every invocation.
     */
    private final ShowAllTask showAllActionTask = new ShowAllTask();

    /**
     * Create new action with a given view
     *
     * @param view ThreeDView the action is attached to, not null
     */
    ShowAllAction(ThreeDView view)
    {
        super(view, "ShowAllAction", 0); //$NON-NLS-1$
        // Ctrl+Shift+A, fired on key release.
        putValue(javax.swing.Action.ACCELERATOR_KEY,
          KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK, true));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performAction(ActionEvent actionEvent)
    {
        super.performAction(actionEvent);
        
        // Disable clipping
        Java3dPlugin.getInstance().getSceneModel().getModelClipNode().disableAllClips();
        
        // And show all
        VisualizationPlugin.getInstance().getVisualizer().visualize(showAllActionTask);
        
        // Cancel the rectangle markup operation
        MarkupAction.clearMarkupSelection();
    }
    
    /**
     * Static and stateless. All the work is done on the visualizer it is handed.
     */
    private static class ShowAllTask extends VisualizationTask
    {
        @Override
        public void visualize(VisualizationInterface visualizer)
        {
            visualizer.resetDefaultColorsAndVisibility();
        }
    }
}
