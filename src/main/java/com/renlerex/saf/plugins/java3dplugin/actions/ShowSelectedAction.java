/*
 * A 3D view action, bound to Ctrl+Shift+S on key release, that hands the visualizer a task showing
 * only the selected entities. The task clears earlier visualizations and highlights. It then sets
 * each SEntity component of the current model visible exactly when it is in the selection.
 * Components that are not SEntity are left untouched. The single task instance is created in the
 * constructor and reused on every run.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.Action;
import javax.swing.KeyStroke;

@ExtensionInterface
final class ShowSelectedAction extends ThreeDViewAction
{
    private static final long serialVersionUID = 1L;

    private final ShowSelectedTask hideNonSelectedTask;

    protected ShowSelectedAction(ThreeDView view)
    {
        super(view, "ShowSelectedAction", 0);
        this.hideNonSelectedTask = new ShowSelectedTask();
        putValue(Action.ACCELERATOR_KEY,
                 KeyStroke.getKeyStroke(KeyEvent.VK_S,
                                        InputEvent.CTRL_MASK
                                        | InputEvent.SHIFT_MASK,
                                        true));
    }

    @Override
    public void performAction(ActionEvent e)
    {
        super.performAction(e);
        VisualizationPlugin.getInstance().getVisualizer().visualize(hideNonSelectedTask);
        MarkupAction.clearMarkupSelection();
    }

    private static class ShowSelectedTask extends VisualizationTask
    {
        @Override
        public void visualize(VisualizationInterface visualizer)
        {
            IModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            // Without a current model the task returns before clearing anything, so the existing
            // display is kept.
            if (model == null) {
                return;
            }

            visualizer.clearVisualizations();
            // Unlike the transparency task, this task also resets highlights before setting
            // visibility.
            visualizer.resetHighlighted();

            Set<?> selection = SelectionPlugin.getInstance().getSelection();
            for (Enumeration<Entity> e = model.getComponents(); e.hasMoreElements();) {
                Entity entity = e.nextElement();
                // Only SEntity components are changed; other components keep the state left by the
                // clearing above.
                if (entity instanceof SEntity) {
                    // Visibility equals selection membership, so an empty selection hides every
                    // SEntity component.
                    visualizer.setVisible(entity, selection.contains(entity));
                }
            }
        }
    }
}
