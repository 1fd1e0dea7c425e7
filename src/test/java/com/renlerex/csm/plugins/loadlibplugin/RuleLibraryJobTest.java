package com.renlerex.csm.plugins.loadlibplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.smc.GatedStart;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The rule libraries that the build packs: the ruleset manager lists them, a ruleset of three
 * rule templates is made and saved, and the checker reads it and checks a model with it.
 */
public class RuleLibraryJobTest {

    private static final String[] RULES = { "Model architecture constraint", "Space validation check",
        "Building envelope rule" };

    @Test
    public void rulesetFromTemplatesIsSavedAndChecked() throws Exception {
        File cset = new File(Files.createTempDirectory("site").toFile(), "three-rules.cset");
        List<String> made = GatedStart.run(180, "--job", MakeRuleset.class.getName(), "com.renlerex.csm.CSM",
            "-Dtest.cset=" + cset);
        String all = String.join("\n", made);
        assertTrue(all, made.contains("LIBRARY Construction rules"));
        assertTrue(all, made.contains("LIBRARY Accessibility rules"));
        assertTrue(all, made.contains("LIBRARY Rules on the rule API"));
        assertTrue(all, made.contains("SAVED 3 rules"));

        File ifc = new File("src/test/resources/com/renlerex/ifc/compiler/wall-ifc2x3.ifc").getAbsoluteFile();
        List<String> checked = GatedStart.run(180, "--job", CheckRuleset.class.getName(), "com.renlerex.smc.SMC",
            "-Dtest.cset=" + cset, "-Dtest.ifc=" + ifc);
        all = String.join("\n", checked);
        for (String rule : RULES) {
            assertTrue(all, checked.stream().anyMatch(l -> l.startsWith("CHECKED " + rule + " -> ")));
        }
        assertTrue(all, checked.contains("JOB done"));
    }

    /** In the ruleset manager: a new ruleset, three templates pasted into it, saved to a folder. */
    public static class MakeRuleset implements Runnable {
        @Override
        public void run() {
            try {
                Map<String, Constraint> templates = new HashMap<>();
                // the perspective's "Load rule libraries" worker fills the list meanwhile: a copy
                Thread.sleep(3000);
                for (Object o : new java.util.ArrayList<Object>(LoadConstraintLibrariesPlugin.getInstance().getLibraries())) {
                    System.out.println("LIBRARY " + o);
                    for (Constraint c : ((Library) o).getConstraints()) {
                        templates.put(c.getName(), c);
                    }
                }
                CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();
                ConstraintModel[] rset = new ConstraintModel[1];
                SwingUtilities.invokeAndWait(() -> rset[0] = plugin.getNewAction().newModel());
                for (String name : RULES) {
                    Thread.sleep(1000);
                    SwingUtilities.invokeAndWait(() -> {
                        plugin.getEditingTree().setRowSelectionInterval(0, 0);
                        plugin.getPasteAction().pasteCopied(templates.get(name));
                    });
                }
                File file = new File(System.getProperty("test.cset"));
                SwingUtilities.invokeAndWait(() -> plugin.getSaveAsAction().saveAsModel(rset[0], file, true, null));
                System.out.println("SAVED " + rset[0].findAll(Constraint.class).length + " rules");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * In the checker: the model imported, the ruleset read and added to it as OpenRuleSetAction
     * does, each rule checked by its own check (the free viewer's ruleset never needs checking).
     */
    public static class CheckRuleset implements Runnable {
        @Override
        public void run() {
            try {
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(new File(System.getProperty("test.ifc")), true);
                SModel product = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                ConstraintModel rset = (ConstraintModel) Model.openModel(new File(System.getProperty("test.cset")), true);
                product.add(rset);
                for (Object o : rset.findAll(Constraint.class)) {
                    Constraint rule = (Constraint) o;
                    System.out.println("CHECKED " + rule.getName() + " -> " + rule.runCheck(null));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
