/*
 * Opens a sample house in a started program, shows its model in the component viewer and clicks
 * the first property cell in two ways. The test records what it sees as "CELL" lines. The two
 * tests share one run, made in runJob, and each checks one of those lines.
 */
package com.renlerex.saf.plugins.componentviewerplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.Property;
import com.renlerex.saf.plugins.ifcplugin.IfcImportJobTest;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The component viewer of an opened house's model, started with -ent so that it lists the model's
 * volume: a cell whose value is not yet calculated is clicked and calculated in the background.
 */
public class PropertyCellJobTest {

    private static List<String> out;

    /**
     * Starting the program is costly, so it is done once, and both tests read the same captured
     * output.
     */
    @BeforeClass
    public static void runJob() throws Exception {
        out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName(), "-ent");
    }

    private static void assertLine(String line) {
        assertTrue(String.join("\n", out), out.contains(line));
    }

    @Test
    public void clickedCellIsCalculatedAndRedrawnOnTheEventThread() {
        assertLine("CELL redrawn on the event thread true editing false shows 480.00 m3");
    }

    @Test
    public void cellLeftBeforeItsValueIsCalculatedKeepsItsProperty() {
        assertLine("CELL left at once keeps its property true");
    }

    public static class Job implements Runnable {

        /**
         * This depth-first search returns the first table found that has rows and an editable cell
         * at row 0, column 1, and it returns null if none is found.
         */
        static JTable editableTable(Component c) {
            if (c instanceof JTable && ((JTable) c).getRowCount() > 0 && ((JTable) c).isCellEditable(0, 1)) {
                return (JTable) c;
            }
            for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
                JTable table = editableTable(child);
                if (table != null) {
                    return table;
                }
            }
            return null;
        }

        @Override
        public void run() {
            try {
                ProductModelHandlingPlugin models = ProductModelHandlingPlugin.getInstance();
                IfcImportJobTest.openSampleHouse();
                // The loop polls every 500 ms, up to 120 times, until a model is current and not
                // busy; after that it goes on anyway.
                for (int i = 0; i < 120 && (models.getCurrentModel() == null || models.isBusy()); i++) {
                    Thread.sleep(500);
                }
                ComponentViewerPlugin viewer = ComponentViewerPlugin.getInstance();
                viewer.viewComponent(models.getCurrentModel());
                Thread.sleep(3000);
                JTable[] table = new JTable[1];
                SwingUtilities.invokeAndWait(() -> table[0] = editableTable(viewer.getView().getViewPanel()));
                // The cell holds the Property object itself, so the checks that follow compare by
                // identity.
                Property<?> volume = (Property<?>) table[0].getValueAt(0, 1);

                // The user clicks the cell and, before the value is calculated, another cell.
                SwingUtilities.invokeAndWait(() -> {
                    table[0].editCellAt(0, 1);
                    table[0].getCellEditor().stopCellEditing();
                    // == checks that stopping the edit at once leaves the same Property in the
                    // cell, not a replacement.
                    System.out.println("CELL left at once keeps its property " + (table[0].getValueAt(0, 1) == volume));
                });
                Thread.sleep(2000);

                // The user clicks the cell and waits.
                volume.removeValue();
                // A one-element array lets the listener lambda update the flag; it stays true if
                // no model events arrive, and it turns false as soon as one arrives off the event
                // thread.
                boolean[] onEventThread = {true};
                table[0].getModel().addTableModelListener(e -> onEventThread[0] &= SwingUtilities.isEventDispatchThread());
                SwingUtilities.invokeAndWait(() -> table[0].editCellAt(0, 1));
                Thread.sleep(3000);
                // The expected line needs the editing to have ended by itself and the rendered
                // label to read "480.00 m3".
                SwingUtilities.invokeAndWait(() -> System.out.println("CELL redrawn on the event thread " + onEventThread[0]
                    + " editing " + table[0].isEditing() + " shows "
                    + ((JLabel) table[0].prepareRenderer(table[0].getCellRenderer(0, 1), 0, 1)).getText()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
