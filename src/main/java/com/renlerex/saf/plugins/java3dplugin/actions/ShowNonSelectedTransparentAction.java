/*
 * A 3D view action, bound to Ctrl+Shift+D on key release, that hands a visualization task to the
 * visualizer. The task keeps selected entities visible and makes every other entity transparent,
 * except spaces and openings already hidden in the scene, which stay hidden. It reads the current
 * model, scene model and selection, clears earlier visualizations, and walks every SEntity under a
 * progress monitor. Finally it resets colours for the selected entities that take part in a
 * decomposition. The action creates one task instance in its constructor and reuses it on every
 * run.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.ApplicationFrame;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;

@ExtensionInterface
public final class ShowNonSelectedTransparentAction extends ThreeDViewAction
{
    private static final long serialVersionUID = 1L;

    private final MakeNonSelectedTransparentTask makeNonSelectedTransparentTask;

    protected ShowNonSelectedTransparentAction(ThreeDView view)
    {
        super(view, "ShowNonSelectedTransparentAction", 0);
        this.makeNonSelectedTransparentTask = new MakeNonSelectedTransparentTask();
        // The trailing true makes the keystroke fire on key release rather than on key press.
        putValue(Action.ACCELERATOR_KEY,
                 KeyStroke.getKeyStroke(KeyEvent.VK_D,
                                        InputEvent.CTRL_MASK
                                        | InputEvent.SHIFT_MASK,
                                        true));
    }

    @Override
    public void performAction(ActionEvent e)
    {
        // The base class moves focus to the canvas and fires the selection property change before
        // the task is handed over.
        super.performAction(e);
        VisualizationPlugin.getInstance().getVisualizer().visualize(makeNonSelectedTransparentTask);
        MarkupAction.clearMarkupSelection();
    }

    /**
     * Being public and static, the task holds no reference to the action and can be built on its
     * own.
     */
    public static class MakeNonSelectedTransparentTask extends VisualizationTask
    {

        @Override
        public void visualize(VisualizationInterface visualizer)
        {
            SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
            // Without a loaded model or a scene there is nothing to change, so the task returns
            // before any monitor is created.
            if (model == null || sceneModel == null) {
                return;
            }
            // The monitor starts as null so the finally block closes it only if it was actually
            // created.
            ProgressMonitor monitor = null;
            try {
                Set<?> selection = SelectionPlugin.getInstance().getSelection();
                ApplicationFrame mainFrame = Application.getApplication().getFrame();
                // The monitor's maximum is this SEntity count, and the counter is advanced before
                // each entity; with 40 entities the progress therefore reaches 40 on the last one.
                int componentCount = model.getComponentCount(SEntity.class, true);
                String monitorMessage =
                    SelectionPlugin.getInstance().getResources().getString(
                        "SelectionActions.SETTING_TRANSPARENCY");
                monitor = new ProgressMonitor(mainFrame,
                                              monitorMessage,
                                              "",
                                              0,
                                              componentCount);
                int counter = 0;

                // Earlier visualizations are cleared before any entity is set, so this run's
                // visibility and transparency are applied on top of a cleared state.
                visualizer.clearVisualizations();

                // children is a scratch set reused for each selected entity, while parents
                // collects the selected entities that have decomposition relations.
                Set<Entity> children = new HashSet<Entity>();
                Set<SEntity> parents = new HashSet<SEntity>();

                for (Enumeration<SEntity> e = model.getEntities(SEntity.class); e.hasMoreElements();) {
                    SEntity entity = e.nextElement();
                    monitor.setProgress(++counter);
                    if (selection.contains(entity)) {
                        visualizer.setVisible(entity, true);
                        // The set is emptied first so relations found for a previous entity do not
                        // count for this one.
                        children.clear();
                        // Both directions of SDecomposes are gathered at depth 1. A non-empty
                        // result in either direction means the entity is a whole or a part in a
                        // decomposition.
                        entity.getRelated(SDecomposes.class, false, Entity.class, 1, children);
                        entity.getRelated(SDecomposes.class, true, Entity.class, 1, children);
                        if (!children.isEmpty()) {
                            // Selected entity takes part in a decomposition
                            parents.add(entity);
                        }
                    } else {
                        // Spaces and openings hidden in the scene stay hidden; all else becomes transparent
                        if (entity instanceof SSpace || entity instanceof SOpening) {
                            // A non-selected space or opening that the scene currently hides is
                            // set invisible; a visible one is made transparent like every other
                            // entity.
                            if (!sceneModel.isVisible(entity)) {
                                visualizer.setVisible(entity, false);
                            } else {
                                visualizer.setTransparent(entity);
                            }
                        } else {
                            visualizer.setTransparent(entity);
                        }
                    }
                }
                // Make sure the selected initial parent entities are colored
                visualizer.resetColors(parents);
            } finally {
                // The monitor is closed even when the walk throws, so its dialog does not stay
                // open.
                if (monitor != null) {
                    monitor.close();
                }
            }
        }
    }
}
