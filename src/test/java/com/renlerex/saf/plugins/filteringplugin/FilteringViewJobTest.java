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
 * south walls, keeps its text through the view's refresh, and is saved to a .filter file with it.
 */
public class FilteringViewJobTest {

    @Test
    public void typedContainsFilterSelectsAndSavesItsText() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        assertTrue(all, out.contains("FILTER selected 2 again 2 saved South accepts 2"));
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
                SwingUtilities.invokeAndWait(() -> {
                    Application.getApplication().getPerspective().showView(view);
                    panel.getAddFilterAction().actionPerformed(new ActionEvent(table, 0, ""));
                    table.setValueAt(SWall.class, 0, 1);
                    table.setValueAt(new IdentificationPropertyReference(IdentificationType.NAME), 0, 2);
                    table.setValueAt(Operators.CONTAINS, 0, 3);
                    table.editCellAt(0, 4);
                    table.getEditorComponent().requestFocus();
                });
                Thread.sleep(1000);
                Robot robot = new Robot();
                robot.keyPress(KeyEvent.VK_SHIFT);
                for (int key : new int[] { KeyEvent.VK_S, -1, KeyEvent.VK_O, KeyEvent.VK_U, KeyEvent.VK_T, KeyEvent.VK_H, KeyEvent.VK_ENTER }) {
                    if (key < 0) {
                        robot.keyRelease(KeyEvent.VK_SHIFT);
                    } else {
                        robot.keyPress(key);
                        robot.keyRelease(key);
                    }
                    Thread.sleep(100);
                }
                Thread.sleep(500);
                SwingUtilities.invokeAndWait(() -> panel.getSetSelectionAction().actionPerformed(new ActionEvent(table, 0, "")));
                Thread.sleep(1000);
                int selected = SelectionPlugin.getInstance().getSelection().size();
                // The selection's change reaches the view, which refreshes its filters; then once more.
                SwingUtilities.invokeAndWait(() -> panel.getSetSelectionAction().actionPerformed(new ActionEvent(table, 0, "")));
                Thread.sleep(1000);
                int again = SelectionPlugin.getInstance().getSelection().size();
                File file = new File(System.getProperty("user.home"), "south.filter");
                SwingUtilities.invokeLater(() -> panel.getSaveFilterAsAction().actionPerformed(new ActionEvent(table, 0, "")));
                Thread.sleep(2000);
                SwingUtilities.invokeAndWait(() -> {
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
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    saved = (ClassAndPropertyFilter) ((List<?>) in.readObject()).get(0);
                }
                long accepts = Arrays.stream(ProductModelFactory.getInstance().getModel().findAll(SWall.class))
                    .filter(wall -> saved.accept((SWall) wall)).count();
                System.out.println("FILTER selected " + selected + " again " + again + " saved " + saved.getTargetValue() + " accepts " + accepts);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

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
