package com.renlerex.csm.plugins.loadlibplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETSite;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultApplication;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;
import com.renlerex.smc.SMCPerspective;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The rule libraries that the build packs: in the checker, the ruleset manager's perspective
 * lists them, a ruleset of three rule templates is made and saved to a site, and the checker opens
 * it and checks the sample house with it.
 */
public class RuleLibraryJobTest {

    private static final String[] RULES = { "Model architecture constraint", "Space validation check",
        "Building envelope rule" };

    @Test
    public void rulesetFromTemplatesIsSavedOpenedAndChecked() throws Exception {
        File ifc = new File("src/test/resources/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc").getAbsoluteFile();
        List<String> out = GatedStart.run(240, "--job", Job.class.getName(), SMC.class.getName(),
            "-Dtest.site=" + Files.createTempDirectory("site"), "-Dtest.ifc=" + ifc);
        String all = String.join("\n", out);
        assertTrue(all, out.contains("LIBRARY Construction rules"));
        assertTrue(all, out.contains("LIBRARY Accessibility rules"));
        assertTrue(all, out.contains("LIBRARY Rules on the rule API"));
        assertTrue(all, out.contains("LIBRARIES 3"));
        assertTrue(all, out.contains("SITE three rules.cset"));
        for (String rule : RULES) {
            assertTrue(all, out.stream().anyMatch(l -> l.startsWith("CHECKED " + rule + " -> General issues")));
        }
        // the rules name what they found in the house: rooms without boundaries, the inner columns
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("PROBLEM Model architecture constraint:") && l.contains("Room 101[101] has no space boundaries")));
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("PROBLEM Space validation check:") && l.contains("Room 202")));
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("PROBLEM Building envelope rule:") && l.contains("Column")));
        assertTrue(all, out.contains("LIBID Space validation check construction"));
        assertTrue(all, out.contains("JOB done"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                // the checker's File menu action shows the ruleset manager, which starts loading the libraries
                SwingUtilities.invokeAndWait(() -> new SMCPerspective.ShowRulesetManagerAction().performAction(null));
                Map<String, Constraint> templates = new HashMap<>();
                List<?> libraries = LoadConstraintLibrariesPlugin.getInstance().getLibraries();
                for (Object o : libraries) {
                    System.out.println("LIBRARY " + o);
                    for (Constraint c : ((Library) o).getConstraints()) {
                        templates.put(c.getName(), c);
                    }
                }
                System.out.println("LIBRARIES " + libraries.size());

                // a new ruleset, the three templates pasted into it, the envelope rule's components chosen
                CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();
                ConstraintModel[] rset = new ConstraintModel[1];
                SwingUtilities.invokeAndWait(() -> rset[0] = plugin.getNewAction().newModel());
                for (String name : RULES) {
                    SwingUtilities.invokeAndWait(() -> {
                        plugin.getEditingTree().setRowSelectionInterval(0, 0);
                        plugin.getPasteAction().pasteCopied(templates.get(name));
                    });
                }
                // parameters chosen as in the parameters view: the checks of the architecture rule,
                // the components of the envelope rule (their templates choose none)
                for (Object o : rset[0].findAll(Constraint.class)) {
                    Constraint rule = (Constraint) o;
                    if (RULES[0].equals(rule.getName())) {
                        ((BooleanParameter) rule.getControlParameter("cpCheckModelHierarchy")).setValue(Boolean.TRUE);
                        ((BooleanParameter) rule.getControlParameter("checkSpaceBoundaries")).setValue(Boolean.TRUE);
                    } else if (RULES[2].equals(rule.getName())) {
                        ((FilterParameter) rule.getControlParameter("rpComponentFilter")).setDefaultClassesWithDisciplines(
                            new Class[] {SDoor.class, SWindow.class, SColumn.class}, new BuildingIndustryDomains[0]);
                    }
                }
                // a site folder as the sites view shows it, the ruleset saved into it
                CSETSite site = new CSETSite(new File(System.getProperty("test.site")));
                site.getConstraintSets();
                File file = new File(site.getFolder(), "three rules.cset");
                SwingUtilities.invokeAndWait(() -> plugin.getSaveAsAction().saveAsModel(rset[0], file, true, null));
                site.update();
                for (ConstraintModel saved : site.getConstraintSets()) {
                    System.out.println("SITE " + plugin.getFile(saved).getName());
                }

                // the house imported (while the 3D view is hidden: its painting and the import's
                // events off the event thread can lock each other), then in the checker the ruleset
                // opened by the checking plug-in
                IfcPlugin.getInstance().getImportIFCAction().importIfcModel(new File(System.getProperty("test.ifc")), true);
                SwingUtilities.invokeAndWait(() -> ((DefaultApplication) Application.getApplication())
                    .setPerspective(Application.getApplication().getPerspectives()[0]));
                ConstraintModel opened = CheckingPlugin.getInstance().getOpenAction().openModel(file, false);
                for (Object o : opened.findAll(Constraint.class)) {
                    // each rule by its own check: the free viewer's ruleset never needs checking
                    Constraint rule = (Constraint) o;
                    System.out.println("CHECKED " + rule.getName() + " -> " + rule.runCheck(null) + " of "
                        + rule.getCheckedComponents().size());
                    System.out.println("LIBID " + rule.getName() + " "
                        + CheckingPlugin.getInstance().getConstraintLibID(rule.getClass()));
                    for (Problem problem : rule.getProblems()) {
                        StringBuilder involved = new StringBuilder();
                        for (Object entity : problem.getAllInvolvedEntities()) {
                            involved.append(' ').append(((Entity) entity).getDisplayName());
                        }
                        System.out.println("PROBLEM " + rule.getName() + ": " + problem.getDisplayName() + " |" + involved);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
