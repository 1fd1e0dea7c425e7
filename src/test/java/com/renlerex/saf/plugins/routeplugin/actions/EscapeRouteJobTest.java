package com.renlerex.saf.plugins.routeplugin.actions;

import static org.junit.Assert.assertTrue;

import com.renlerex.constraints.construction.EscapeRouteConstraint;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.ui.RouteTreePanel;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTree;
import org.junit.Test;

/**
 * Escape routes on a two-storey house whose doors fill openings in the walls (IfcOpeningElement,
 * IfcRelVoidsElement, IfcRelFillsElement, IfcRelSpaceBoundary): each storey's two rooms and three
 * door points make the route graph. The escape route rule, its exits classified, is checked; in
 * the route tree of its tools panel (the program's route solver) the inner room's route leads
 * through the inner door to the outer one, and the selected route is exported as a DXF line. Checked
 * again with the tools panel shown, the route tree takes its new model on the Swing thread.
 */
public class EscapeRouteJobTest {

    /** Imports the house, with each given text replaced by the one after it, as the IFC import does and returns its model once its spaces are read. */
    public static Model openHouse(String... edits) throws Exception {
        String text = new String(RoutePlugin.class.getResourceAsStream("house-openings-ifc2x3.ifc").readAllBytes(), StandardCharsets.ISO_8859_1);
        for (int i = 0; i < edits.length; i += 2) {
            text = text.replace(edits[i], edits[i + 1]);
        }
        File ifc = File.createTempFile("house-openings", ".ifc");
        Files.write(ifc.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        IfcPlugin.getInstance().getImportIFCAction().importIfcModel(ifc);
        Model model = null;
        for (int i = 0; i < 240 && (model == null || !model.getEntities(SSpace.class).hasMoreElements()); i++) {
            Thread.sleep(250);
            model = ProductModelFactory.getInstance().getModel();
        }
        Thread.sleep(1000);
        return model;
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                Model model = openHouse();
                // the exits classified as the rule's parameters ask: the outer doors named in a
                // classification that the rule's exit classification names
                classifyExits(model, "Inner");
                EscapeRouteConstraint rule = new EscapeRouteConstraint();
                CheckingPlugin.getInstance().getModelFactory().createModel().add(rule);
                ((ClassificationParameter) rule.getControlParameter("rpExitClassification")).setValue("Exits");
                System.out.println("ROUTE check " + rule.runCheck(null));
                for (Problem problem : rule.getProblems()) {
                    System.out.println("ROUTE issue " + problem.getDisplayName());
                }
                RoutePlugin routes = RoutePlugin.getInstance();
                System.out.println("ROUTE graph " + routes.getGraph().vertexSet().size() + " "
                        + routes.getGraph().edgeSet().size());
                // the route tree of the rule's tools panel, the inner room selected
                RouteTreePanel[] panel = new RouteTreePanel[1];
                SwingUtilities.invokeAndWait(() -> panel[0] = find(rule.getToolsPanel(), RouteTreePanel.class));
                printRoom102Route(panel[0]);
                // the tools panel's export action on its route tree (the free viewer's toolbar leaves
                // the licensed action out)
                File dxf = File.createTempFile("routes", ".dxf");
                new ExportRoutesAction(routes, panel[0]).writeDxfFile(dxf, panel[0].getSelectedRouteGraphEdges());
                List<String> lines = Files.readAllLines(dxf.toPath());
                int line = lines.indexOf("LINE");
                System.out.println("ROUTE dxf " + Collections.frequency(lines, "LINE") + " "
                        + String.join(",", lines.subList(line + 4, line + 15)));
                // the tools panel shown and painted, every door made an exit and the rule checked again
                List<Boolean> onSwingThread = new java.util.concurrent.CopyOnWriteArrayList<>();
                SwingUtilities.invokeAndWait(() -> {
                    panel[0].getTreeTable().addPropertyChangeListener("treeTableModel",
                            e -> onSwingThread.add(SwingUtilities.isEventDispatchThread()));
                    JFrame frame = new JFrame("Escape routes");
                    frame.add(rule.getToolsPanel());
                    frame.setBounds(0, 0, 900, 800);
                    frame.setVisible(true);
                });
                classifyExits(model, "None");
                rule.runCheck(null);
                printRoom102Route(panel[0]);
                System.out.println("ROUTE tree models set on the Swing thread " + onSwingThread);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Classifies the doors as the rule's exit classification names them, those whose label starts with the given text aside. */
        private static void classifyExits(Model model, String aside) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                Classification exits = ClassificationPlugin.getInstance().createClassificationIfNeeded("Exits", SDoor.class);
                for (Object door : model.findAll(SDoor.class)) {
                    if (!((SDoor) door).label.getStringValue().startsWith(aside)) {
                        exits.setClassification((SDoor) door, "Exit");
                    }
                }
            });
        }

        /** Selects the inner room in the route tree and prints its route row as the tree's renderer shows it. */
        private static void printRoom102Route(RouteTreePanel panel) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                JTable table = panel.getTreeTable();
                panel.getTreeTable().expandAll();
                for (int row = 0; row < table.getRowCount(); row++) {
                    if (table.getValueAt(row, 0).toString().contains("Room 102")) {
                        table.setRowSelectionInterval(row, row);
                        JXTree tree = (JXTree) table.prepareRenderer(table.getCellRenderer(row + 1, 0), row + 1, 0);
                        System.out.println("ROUTE row " + ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
                                table.getValueAt(row + 1, 0), false, true, false, row + 1, false)).getText());
                    }
                }
            });
        }

        private static <T> T find(Container container, Class<T> type) {
            if (type.isInstance(container)) {
                return type.cast(container);
            }
            for (Component child : container.getComponents()) {
                T found = child instanceof Container ? find((Container) child, type) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }

    @Test
    public void routesOfTheHouseWithOpeningsAreFoundAndExported() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out.stream().filter(l -> l.startsWith("JOB") || l.startsWith("ROUTE")).toArray(String[]::new));

        assertTrue(all, out.contains("JOB done"));
        // per storey: 2 room vertices, 2 door points and the 3 room corners farthest from them
        assertTrue(all, out.contains("ROUTE graph 14 14"));
        // the one exit door of each storey is narrower than the rule's default 1200 mm
        assertTrue(all, out.contains("ROUTE issue Doors together 900 mm wide"));
        // the inner room's route row reads its length, from the inner door to the outer one
        assertTrue(all, out.contains("ROUTE row 4.21 m"));
        // one storey's route from the inner door (x 5000, y 3450) to the outer door (2450, 100)
        assertTrue(all, out.stream().anyMatch(l -> l.matches(
                "ROUTE dxf 1 5000.0,20,3450.0,30,(0|3000).0,11,2450.0,21,100.0,31,(0|3000).0")));
        // checked again, the tree shown, the inner door an exit: the tree's new models are set on
        // the Swing thread (not while it paints the old one) and the inner room's route ends at its door
        assertTrue(all, out.contains("ROUTE tree models set on the Swing thread [true, true]"));
        assertTrue(all, out.contains("ROUTE row 0 mm"));
    }
}
