/*
 * Runs Job in a gated start of SMC: it makes sure the default ruleset folder exists, shows the
 * ruleset manager, runs the create-nested action twice and prints whether the first ruleset became
 * current inside that folder and how many children the second run gave it.
 */
package com.renlerex.csm;

import static org.junit.Assert.assertTrue;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.saf.core.Application;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;
import com.renlerex.smc.SMCPerspective;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Behind the licence gate, in the ruleset manager reached from the checker: a top-level ruleset is
 * created into the user's ruleset folder (the one site there is while no building model is open)
 * and becomes the current ruleset; a nested one is created under it.
 */
public class RulesetCreationTest {

    @Test
    public void topLevelAndNestedRulesetsAreCreated() throws Exception {
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);

        assertTrue(all, out.contains("TOP current=true inSite=true"));
        assertTrue(all, out.contains("NESTED children=1"));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();
                File site = new File(Application.getUserDataDirectory(),
                    plugin.getResources().getString("CSETSitesView.DefaultCsetFolder"));
                // Created before the manager is shown, so the folder exists when the manager
                // opens.
                site.mkdirs();
                SwingUtilities.invokeAndWait(() -> new SMCPerspective.ShowRulesetManagerAction().performAction(null));
                Thread.sleep(3000);
                ActionEvent event = new ActionEvent(Application.getApplication().getFrame(), 0, "");
                // This first run is expected to give the top-level ruleset, read back next as the
                // plugin's current model.
                SwingUtilities.invokeAndWait(() -> plugin.getCreateNestedCSETAction().performAction(event));
                ConstraintModel top = plugin.getCurrentModel();
                // File.equals compares paths, so the ruleset's parent must be spelled as site is;
                // a null top prints false for both.
                System.out.println("TOP current=" + (top != null) + " inSite="
                    + (top != null && site.equals(top.getFile().getParentFile())));
                SwingUtilities.invokeAndWait(() -> {
                    // Selecting top in the editing tree first makes the second run nest the new
                    // ruleset under it; both steps share one event-thread task so nothing runs
                    // between them.
                    plugin.getEditingTree().selectAndScrollToUserObject(top);
                    plugin.getCreateNestedCSETAction().performAction(event);
                });
                System.out.println("NESTED children=" + top.getEntityCount(false));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
