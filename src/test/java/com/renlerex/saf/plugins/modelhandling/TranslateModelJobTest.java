/*
 * Imports a sample house and records the x of its scene's bounding-sphere centre. It selects the
 * first row of the showing hierarchy tree and runs the panel's Move model action. In the open
 * TransformDialog it types "1 m" into the first editable field and presses OK. After waiting for
 * the scene centre to shift, it prints the moved model's translation and the scene's shift. It
 * then saves the product model to a temporary file, reopens it and prints the translation of the
 * first model entity in it.
 */
package com.renlerex.saf.plugins.modelhandling;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.ui.ComponentHierarchyPanel;
import com.renlerex.saf.plugins.selectionplugin.ui.HierarchyTree;
import com.renlerex.saf.plugins.selectionplugin.ui.TransformDialog;
import com.renlerex.smc.GatedStart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.j3d.BoundingSphere;
import javax.swing.Action;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * Move model (a licensed action, run through its own code behind the gate): ΔX typed as 1 m and
 * OK move the model's origin, its 3D scene and the saved model by 1000 mm.
 */
public class TranslateModelJobTest {

    @Test
    public void typedMoveMovesTheModelItsSceneAndTheSavedFile() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        assertTrue(all, out.contains("MOVED (1000.0, 0.0, 0.0)"));
        assertTrue(all, out.contains("SCENE moved 1000.0"));
        assertTrue(all, out.contains("REOPENED (1000.0, 0.0, 0.0)"));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                File ifc = new File(Job.class.getResource("/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc").toURI());
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(ifc);
                // Baseline centre x, compared against after the move.
                double sceneX = sceneX();
                ComponentHierarchyPanel panel = all((Container) SelectionPlugin.getInstance().getModelView().getViewPanel(),
                    ComponentHierarchyPanel.class).get(0);
                SModel[] moved = new SModel[1];
                // The model view's Move model on the house's node: its dialog opens.
                SwingUtilities.invokeAndWait(() -> {
                    for (HierarchyTree tree : all(panel, HierarchyTree.class)) {
                        if (tree.isShowing()) {
                            tree.setRowSelectionInterval(0, 0);
                        }
                    }
                    // The model of the selected row is read on the event thread, right before the
                    // action runs.
                    moved[0] = panel.getSelectedModels()[0];
                    ((Action) panel.getTranslateModelFromPanelAction()).actionPerformed(new ActionEvent(panel, 0, ""));
                });
                TransformDialog dialog = null;
                // Keeps the last showing TransformDialog among all windows; shown is a final copy
                // the lambda below can use.
                for (Window window : Window.getWindows()) {
                    dialog = window instanceof TransformDialog && window.isShowing() ? (TransformDialog) window : dialog;
                }
                TransformDialog shown = dialog;
                // ΔX, the first field the user may edit, is typed and OK pressed before it commits.
                SwingUtilities.invokeAndWait(() -> {
                    all(shown, JFormattedTextField.class).stream().filter(JFormattedTextField::isEditable).findFirst()
                        .get().setText("1 m");
                    shown.getRootPane().getDefaultButton().doClick();
                });
                // Waits up to 100 × 200 ms = 20 s for any change of the centre x; a baseline of
                // 5000.0 moving to 6000.0 prints "SCENE moved 1000.0".
                for (int i = 0; i < 100 && sceneX() == sceneX; i++) {
                    Thread.sleep(200);
                }
                System.out.println("MOVED " + translation(moved[0]));
                System.out.println("SCENE moved " + (sceneX() - sceneX));
                File smc = File.createTempFile("moved", ".smc");
                Model.saveModel(ProductModelFactory.getInstance().getModel(), smc);
                SModel reopened = (SModel) Model.openModel(smc, true);
                // The first model entity of the reopened file must carry the same translation as
                // the moved model.
                System.out.println("REOPENED " + translation(Collections.list(reopened.getEntities(SModel.class)).get(0)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static double sceneX() {
            BoundingSphere bounds = Java3dPlugin.getInstance().getSceneModel().getBounds();
            Point3d center = new Point3d();
            bounds.getCenter(center);
            return center.x;
        }

        /**
         * Vector3d prints as "(x, y, z)", the form the test matches, e.g. "(1000.0, 0.0, 0.0)".
         */
        private static String translation(SModel model) {
            Vector3d t = new Vector3d();
            model.getCoordinateSystem().getTransformation().get(t);
            return t.toString();
        }

        /**
         * Depth-first list of every component of the type below the container, in component order;
         * unlike the other search helpers it keeps descending into matches.
         */
        private static <T> List<T> all(Container container, Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Component child : container.getComponents()) {
                if (type.isInstance(child)) {
                    found.add(type.cast(child));
                }
                if (child instanceof Container) {
                    found.addAll(all((Container) child, type));
                }
            }
            return found;
        }
    }
}
