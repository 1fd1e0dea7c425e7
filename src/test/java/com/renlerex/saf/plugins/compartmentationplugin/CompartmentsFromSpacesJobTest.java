package com.renlerex.saf.plugins.compartmentationplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.saf.plugins.routeplugin.actions.EscapeRouteJobTest;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.util.List;

import org.junit.Test;

/**
 * Fire compartments made from all spaces of the house with openings: the walls round each of the
 * four rooms bound one compartment each; made again from all walls, the same outlines are already
 * taken and no new compartment comes.
 */
public class CompartmentsFromSpacesJobTest {

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                EscapeRouteJobTest.openHouse();
                CompartmentationPlugin plugin = CompartmentationPlugin.getInstance();
                System.out.println("COMPARTMENTS spaces " + plugin.createCompartments(SFireCompartment.class,
                        CompartmentationPlugin.ALL_SPACES_METHOD).length);
                System.out.println("COMPARTMENTS walls " + plugin.createCompartments(SFireCompartment.class,
                        CompartmentationPlugin.ALL_WALLS_METHOD).length);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void eachRoomGetsItsCompartment() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out.stream().filter(l -> l.startsWith("JOB") || l.startsWith("COMPARTMENTS")).toArray(String[]::new));

        assertTrue(all, out.contains("JOB done"));
        assertTrue(all, out.contains("COMPARTMENTS spaces 4"));
        assertTrue(all, out.contains("COMPARTMENTS walls 0"));
    }
}
