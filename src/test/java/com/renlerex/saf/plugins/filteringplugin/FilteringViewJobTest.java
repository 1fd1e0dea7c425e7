/*
 * Runs the filtering view inside the application on a sample house model and checks selection,
 * refresh and saving through printed FILTER lines. The job imports the IFC house, shows the view,
 * and adds one filter row restricted to walls. For each of two cases it sets the row's property
 * and operator and types the target with a keyboard robot. It then applies the selection twice,
 * saves the filter through the file chooser, and reads the file back. The test compares each
 * case's combined line with an expected text, so the first count, the count after refresh, the
 * saved target and the reread filter's acceptance count must all agree.
 */
package com.renlerex.saf.plugins.filteringplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.FilteringViewPanel;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.smc.GatedStart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The filtering view on the house: a Wall row whose Name contains a typed "South" selects the two
 * south walls, keeps its text through the view's refresh, and is saved to a .filter file with it;
 * so does a typed number of a bounding box length greater than 8 m, which selects the four longer walls.
 */
public class FilteringViewJobTest {

    @Test
    public void typedContainsFilterSelectsAndSavesItsText() throws Exception {
        // 240 is the limit given to GatedStart; each case spends several seconds in sleeps between
        // steps.
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        // The typed text is "South" with a capital S, the saved target prints as South, and the
        // reread filter accepts the same 2 walls the selection held.
        assertTrue(all, out.contains("FILTER selected 2 again 2 saved South accepts 2"));
        // The typed 8 reads back from the file as 8000.0, and four walls pass both the live
        // selection and the reread filter.
        assertTrue(all, out.contains("FILTER selected 4 again 4 saved 8000.0 accepts 4"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                File ifc = new File(getClass().getResource("/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc").toURI());
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(ifc);
                FilteringView view = FilteringPlugin.getInstance().getView();
                FilteringViewPanel panel = (FilteringViewPanel) view.getViewPanel();
                JTable table = panel.getFilterTable();
                // The table edits run on the event thread; column 1 of row 0 receives a class,
                // SWall, so only walls can pass the row.
                SwingUtilities.invokeAndWait(() -> {
                    Application.getApplication().getPerspective().showView(view);
                    panel.getAddFilterAction().actionPerformed(new ActionEvent(table, 0, ""));
                    table.setValueAt(SWall.class, 0, 1);
                });
                Thread.sleep(1000);
                // Shift is pressed and held for S, and the -1 entry then releases it, so the typed
                // text is "South" with the remaining letters in lower case.
                System.out.println("FILTER " + typeSelectAndSave(panel, new IdentificationPropertyReference(IdentificationType.NAME),
                    Operators.CONTAINS, new int[] { KeyEvent.VK_SHIFT, KeyEvent.VK_S, -1, KeyEvent.VK_O, KeyEvent.VK_U, KeyEvent.VK_T, KeyEvent.VK_H }, "south"));
                // A typed number is no listed value either: of the walls 10 m and 7.6 m long, four are longer than 8 m.
                System.out.println("FILTER " + typeSelectAndSave(panel, new IdentificationPropertyReference(IdentificationType.BOUNDING_BOX_LENGTH),
                    Operators.GREATER, new int[] { KeyEvent.VK_8 }, "long"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** Types the target of the Wall row's property and operator, sets the selection twice and saves the filter. */
        private static String typeSelectAndSave(FilteringViewPanel panel, PropertyReference property, Operators operator,
            int[] keys, String name) throws Exception {
            JTable table = panel.getFilterTable();
            SwingUtilities.invokeAndWait(() -> {
                // Column 2 takes the property reference and column 3 the operator; editCellAt on
                // column 4 opens the target's editor, and focus must reach it for the robot's keys
                // to land there.
                table.setValueAt(property, 0, 2);
                table.setValueAt(operator, 0, 3);
                table.editCellAt(0, 4);
                table.getEditorComponent().requestFocus();
            });
            Thread.sleep(1000);
            Robot robot = new Robot();
            // A negative entry releases Shift; Shift itself is pressed without a release, so the
            // following letter comes out upper case, and every other key is pressed and released.
            // The 100 ms pause lets each key be handled in order.
            for (int key : keys) {
                if (key < 0) {
                    robot.keyRelease(KeyEvent.VK_SHIFT);
                } else {
                    robot.keyPress(key);
                    if (key != KeyEvent.VK_SHIFT) {
                        robot.keyRelease(key);
                    }
                }
                Thread.sleep(100);
            }
            // Enter ends the edit so the typed value is stored in the row before the selection is
            // set.
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> panel.getSetSelectionAction().actionPerformed(new ActionEvent(table, 0, "")));
            Thread.sleep(1000);
            // This count, read straight after the first Set Selection, is printed as selected.
            int selected = SelectionPlugin.getInstance().getSelection().size();
            // The selection's change reaches the view, which refreshes its filters; then once more.
            SwingUtilities.invokeAndWait(() -> panel.getSetSelectionAction().actionPerformed(new ActionEvent(table, 0, "")));
            Thread.sleep(1000);
            int again = SelectionPlugin.getInstance().getSelection().size();
            // The filter is saved in the user's home directory under the given name, for example
            // south.filter or long.filter.
            File file = new File(System.getProperty("user.home"), name + ".filter");
            // invokeLater because the save action shows a file chooser whose dialog would hold up
            // invokeAndWait until closed; the 2 s pause lets it appear.
            SwingUtilities.invokeLater(() -> panel.getSaveFilterAsAction().actionPerformed(new ActionEvent(table, 0, "")));
            Thread.sleep(2000);
            SwingUtilities.invokeAndWait(() -> {
                // Every showing window is searched for a chooser; each one found gets the target
                // file and is approved.
                for (Window window : Window.getWindows()) {
                    JFileChooser chooser = window.isShowing() ? chooser(window) : null;
                    if (chooser != null) {
                        chooser.setSelectedFile(file);
                        chooser.approveSelection();
                    }
                }
            });
            Thread.sleep(1000);
            ClassAndPropertyFilter saved;
            // The file holds a List whose first element is the saved filter row.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                saved = (ClassAndPropertyFilter) ((List<?>) in.readObject()).get(0);
            }
            // Counting the model's walls that the reread filter accepts shows whether class,
            // property, operator and target all came through the file.
            long accepts = Arrays.stream(ProductModelFactory.getInstance().getModel().findAll(SWall.class))
                .filter(wall -> saved.accept(wall)).count();
            return "selected " + selected + " again " + again + " saved " + saved.getTargetValue() + " accepts " + accepts;
        }

        /**
         * Searches the component tree depth first and returns the first JFileChooser, or null if
         * there is none.
         */
        private static JFileChooser chooser(Container container) {
            for (Component child : container.getComponents()) {
                JFileChooser found = child instanceof JFileChooser ? (JFileChooser) child
                    : child instanceof Container ? chooser((Container) child) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
