package com.renlerex.saf.plugins.routeplugin.actions;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.RouteSolver;
import com.renlerex.saf.plugins.routeplugin.SpaceUtils;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.routeplugin.ui.RouteTreePanel;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Escape routes on a two-storey house whose doors fill openings in the walls (IfcOpeningElement,
 * IfcRelVoidsElement, IfcRelFillsElement, IfcRelSpaceBoundary): each storey's two rooms and three
 * door points make the route graph, the inner room's route leads through the inner door to the
 * outer one, and the route selected in the route tree is exported as a DXF line.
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
                RoutePlugin routes = RoutePlugin.getInstance();
                System.out.println("ROUTE graph " + routes.getGraph().vertexSet().size() + " "
                        + routes.getGraph().edgeSet().size());
                Set<RouteEndPoint> exits = new HashSet<>();
                for (Object opening : Collections.list(model.getEntities(SOpening.class))) {
                    for (RouteEndPoint point : routes.getEndPoints(opening)) {
                        if (point.y < 500) {
                            exits.add(point);
                        }
                    }
                }
                RouteSolver solver = new RouteSolver() {
                    @Override
                    public Route[] getRoutes(SSpace space) {
                        List<Route> found = new ArrayList<>();
                        for (Object door : SpaceUtils.getRelatedOpenings(space, 0)) {
                            for (RouteEndPoint start : routes.getEndPoints(door)) {
                                found.add(routes.getShortestRoute(start, exits));
                            }
                        }
                        return found.toArray(new Route[0]);
                    }

                    @Override
                    public RouteGenerator getRouteGenerator() {
                        return routes.getDefaultRouteGenerator();
                    }
                };
                RouteTreePanel[] panel = new RouteTreePanel[1];
                SwingUtilities.invokeAndWait(() -> {
                    panel[0] = new RouteTreePanel(solver);
                    panel[0].setStories((SBuildingStorey[]) model.findAll(SBuildingStorey.class));
                    panel[0].getTreeTable().setRowSelectionInterval(0, 0);
                });
                File dxf = File.createTempFile("routes", ".dxf");
                new ExportRoutesAction(routes, panel[0]).writeDxfFile(dxf, panel[0].getSelectedRouteGraphEdges());
                List<String> lines = Files.readAllLines(dxf.toPath());
                int line = lines.indexOf("LINE");
                System.out.println("ROUTE dxf " + Collections.frequency(lines, "LINE") + " "
                        + String.join(",", lines.subList(line + 4, line + 15)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void routesOfTheHouseWithOpeningsAreFoundAndExported() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out.stream().filter(l -> l.startsWith("JOB") || l.startsWith("ROUTE")).toArray(String[]::new));

        assertTrue(all, out.contains("JOB done"));
        // per storey: 2 room vertices, 2 door points and the 3 room corners farthest from them
        assertTrue(all, out.contains("ROUTE graph 14 14"));
        // one storey's route from the inner door (x 5000, y 3450) to the outer door (2450, 100)
        assertTrue(all, out.stream().anyMatch(l -> l.matches(
                "ROUTE dxf 1 5000.0,20,3450.0,30,(0|3000).0,11,2450.0,21,100.0,31,(0|3000).0")));
    }
}
