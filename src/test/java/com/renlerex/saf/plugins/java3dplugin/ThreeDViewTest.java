package com.renlerex.saf.plugins.java3dplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.smc.GatedStart;

import java.io.File;
import java.util.Enumeration;
import java.util.List;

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
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
