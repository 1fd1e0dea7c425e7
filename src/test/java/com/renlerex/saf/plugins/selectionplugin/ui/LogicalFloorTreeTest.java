/*
 * Opens the sample house in a separate program run, switches the Model view to its floor tree and
 * prints "FLOORS" lines about how that tree is rebuilt; each test then only looks for one printed
 * line. The job checks three things: a rebuild is announced on the event thread, a second call
 * made while the first call's tree update is still waiting for the event thread adds no extra
 * pass, and the Selection view's floor tree with an empty selection has no floors under its root.
 */
package com.renlerex.saf.plugins.selectionplugin.ui;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.ifcplugin.IfcImportJobTest;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.jdesktop.swingx.treetable.TreeTableModel;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Model view's floor tree of an opened house, shown again for other components.
 */
public class LogicalFloorTreeTest {

    /**
     * Output lines of the started program, collected once before any test runs; the tests only
     * search them.
     */
    private static List<String> out;

    @BeforeClass
    public static void runJob() throws Exception {
        // Starts a new JVM for up to 180 seconds: "--job" makes it start the program through
        // Application.main and run Job once the main window shows.
        out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName());
    }

    @Test
    public void floorTreeIsRebuiltOnTheEventThread() {
        String all = String.join("\n", out);
        // The whole output is the failure message, so a missing line shows what the job printed
        // instead.
        assertTrue(all, out.contains("FLOORS rebuilt on the event thread true"));
        assertTrue(all, out.contains("JOB done"));
    }

    @Test
    public void callMadeBeforeTheTreeIsRebuiltStartsNoSecondPass() {
        assertTrue(String.join("\n", out), out.contains("FLOORS two calls rebuild as often as one true"));
    }

    @Test
    public void emptySelectionListsNoFloors() {
        assertTrue(String.join("\n", out), out.contains("FLOORS an empty selection lists floors 0"));
    }

    /**
     * Built by reflection in the started JVM with its no-argument constructor, so it must stay a
     * public static class.
     */
    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                IfcImportJobTest.openSampleHouse();
                ComponentHierarchyPanel panel = IfcImportJobTest.find(SelectionPlugin.getInstance().getModelView().getViewPanel());
                // Each switch or tree call runs on the event thread and is followed by a fixed
                // wait, so the tree's background work can finish before the next step.
                SwingUtilities.invokeAndWait(() -> panel.getSwitchToLogicalFloorAction().buttonSelectedStateChanged(true));
                Thread.sleep(3000);
                HierarchyTree tree = panel.getCurrentTree();
                // This listener is never removed, so every later rebuild in the job prints the
                // line again.
                tree.getTreeTableModel().addTreeModelListener(new TreeModelListener() {
                    public void treeStructureChanged(TreeModelEvent e) {
                        System.out.println("FLOORS rebuilt on the event thread " + SwingUtilities.isEventDispatchThread());
                    }
                    public void treeNodesChanged(TreeModelEvent e) { }
                    public void treeNodesInserted(TreeModelEvent e) { }
                    public void treeNodesRemoved(TreeModelEvent e) { }
                });
                List<SWall> walls = Collections.list(ProductModelHandlingPlugin.getInstance().getCurrentModel().getEntities(SWall.class));
                SwingUtilities.invokeAndWait(() -> tree.setComponents(walls));
                Thread.sleep(3000);

                // A second call comes after the worker's pass, before its tree update reaches the
                // event thread.
                int[] rebuilds = {0};
                // Counts structure changes from here on, so the first count covers one
                // setComponents call on its own.
                tree.getTreeTableModel().addTreeModelListener(new TreeModelListener() {
                    public void treeStructureChanged(TreeModelEvent e) {
                        rebuilds[0]++;
                    }
                    public void treeNodesChanged(TreeModelEvent e) { }
                    public void treeNodesInserted(TreeModelEvent e) { }
                    public void treeNodesRemoved(TreeModelEvent e) { }
                });
                SwingUtilities.invokeAndWait(() -> tree.setComponents(walls));
                Thread.sleep(3000);
                // Number of structure changes that one call causes.
                int once = rebuilds[0];
                // Both calls run in one event-thread task: the first call's worker finishes, but
                // its tree update cannot reach the event thread until this task returns, so the
                // second call comes in between.
                SwingUtilities.invokeAndWait(() -> {
                    tree.setComponents(walls);
                    try {
                        // Waits until no thread named "SwitchingAmongHierarchies" is alive,
                        // meaning the first call's worker pass is over.
                        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SwitchingAmongHierarchies"))) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    tree.setComponents(walls.subList(0, 1));
                });
                Thread.sleep(3000);
                // Prints true only if one call rebuilt at least once and the two calls together
                // added exactly as many rebuilds as that single call.
                System.out.println("FLOORS two calls rebuild as often as one " + (once > 0 && rebuilds[0] == 2 * once));

                // The Selection view's floor tree with nothing in the selection basket.
                ComponentHierarchyPanel selection = IfcImportJobTest.find(SelectionPlugin.getInstance().getSelectionView().getViewPanel());
                SwingUtilities.invokeAndWait(() -> selection.getSwitchToLogicalFloorAction().buttonSelectedStateChanged(true));
                Thread.sleep(3000);
                SwingUtilities.invokeAndWait(() -> {
                    TreeTableModel floors = selection.getCurrentTree().getTreeTableModel();
                    // The root's child count is read on the event thread, where the tree model is
                    // changed.
                    System.out.println("FLOORS an empty selection lists floors " + floors.getChildCount(floors.getRoot()));
                });
            } catch (Exception e) {
                // runJob catches this, prints "JOB failed" and ends the JVM with exit code 1.
                throw new IllegalStateException(e);
            }
        }
    }
}
