package com.renlerex.saf.plugins.java3dplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.smc.GatedStart;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * The imported house gets a canvas and a scene in the 3D view, and what rests on that scene works.
 */
public class ThreeDViewTest {

    @Test
    public void importedModelIsDrawnAndSearchable() throws Exception {
        List<String> out = GatedStart.run(240, "--job", ImportJob.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        assertTrue(all, out.contains("JOB done"));
        assertTrue(all, out.contains("ENGINE Ardor3D canvas=true"));
        assertTrue(all, out.contains("INTERFERENCE true"));
        assertTrue(all, out.stream().anyMatch(l -> l.matches("NEIGHBOUR WALLS [1-9].*")));
        // The house is drawn in colour on the grey background, whole: no part reaches the edges.
        assertTrue(all, out.stream().anyMatch(l -> l.matches("SLIDE SNAPSHOT coloured \\d{3,} margins( [1-9]\\d*){4}")));
    }

    public static class ImportJob implements Runnable {
        @Override
        public void run() {
            try {
                File ifc = new File(ThreeDViewTest.class.getResource("house-ifc2x3.ifc").toURI());
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(ifc);
                Java3dPlugin plugin = Java3dPlugin.getInstance();
                System.out.println("ENGINE " + plugin.getEngine().getName() + " canvas=" + (plugin.getCanvas() != null));
                System.out.println("INTERFERENCE " + (Java3dInterface.getInstance().getInterferenceDetector() != null));
                Enumeration<SWall> walls = ProductModelFactory.getInstance().getModel().getEntities(SWall.class);
                SWall wall = walls.hasMoreElements() ? walls.nextElement() : null;
                System.out.println("NEIGHBOUR WALLS " + ModelSearchTreePlugin.getInstance().search(wall, SWall.class, 300, 300).length);
                // Zoom extents from an oblique view, then a slide: its snapshot shows the whole house.
                plugin.getCamera().lookFromDirection(new Vector3d(-1, -1.5, 1), 0);
                Action zoomExtents = plugin.getThreeDView().getThreeDViewToolbar().getZoomExtentsAction();
                SwingUtilities.invokeAndWait(() -> zoomExtents.actionPerformed(new ActionEvent(this, 0, "")));
                Thread.sleep(2000);
                Slide slide = new Presentation(ProductModelFactory.getInstance().getModel()).createSlide();
                BufferedImage image = slide.getIssueViewpoint().getSnapshot().getImage();
                int coloured = 0, left = image.getWidth(), top = image.getHeight(), right = -1, bottom = -1;
                for (int x = 0; x < image.getWidth(); x += 5) {
                    for (int y = 0; y < image.getHeight(); y += 5) {
                        Color c = new Color(image.getRGB(x, y));
                        if (Math.max(c.getRed(), c.getBlue()) - Math.min(c.getRed(), c.getBlue()) > 24) {
                            coloured++;
                            left = Math.min(left, x);
                            top = Math.min(top, y);
                            right = Math.max(right, x);
                            bottom = Math.max(bottom, y);
                        }
                    }
                }
                System.out.println("SLIDE SNAPSHOT coloured " + coloured + " margins " + left + " " + top + " "
                    + (image.getWidth() - 1 - right) + " " + (image.getHeight() - 1 - bottom));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
