/*
 * Registers a listener for the plugin's CSETS_LOADED event, then shows the ruleset manager from
 * the checker and waits; the listener prints the site count and whether it runs on the event
 * thread, and the test expects one site on that thread.
 */
package com.renlerex.csm.plugins.csethandlingplugin.views;

import static org.junit.Assert.assertTrue;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;
import com.renlerex.smc.SMCPerspective;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The rule folders of the Ruleset Manager's sites view, loaded when the checker first shows it.
 */
public class CSETSitesViewTest {

    @Test
    public void rulesetManagerLoadsItsSitesOnTheEventThread() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);
        assertTrue(all, out.contains("SITES loaded 1 on the event thread true"));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                // The listener is added before the manager is shown, so the load that showing
                // starts is not missed.
                CSETHandlingPlugin.getInstance().addPlugInStateChangedListener(e -> {
                    if (e instanceof CSETHandlingPluginStateChangedEvent && ((CSETHandlingPluginStateChangedEvent) e)
                            .getType() == CSETHandlingPluginEventEnumeration.CSETS_LOADED) {
                        System.out.println("SITES loaded " + CSETSitesView.getInstance().getSites().size()
                                + " on the event thread " + SwingUtilities.isEventDispatchThread());
                    }
                });
                SwingUtilities.invokeAndWait(() -> new SMCPerspective.ShowRulesetManagerAction().performAction(null));
                // Keeps the job alive while the sites load; if the event does not come within 5000
                // ms, no SITES line is printed and the assertion fails.
                Thread.sleep(5000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
