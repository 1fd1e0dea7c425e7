package com.renlerex.csm.plugins.loadlibplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.constraints.construction.QuantityTakeOffReportConstraint;
import com.renlerex.csm.CSMPerspective;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETSite;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.SRE;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.AccountExtensionsView;
import com.renlerex.csm.plugins.extensionmanagerplugin.views.ExtensionManagerView;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultApplication;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.ifcplugin.IfcPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;
import com.renlerex.smc.SMCPerspective;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rule libraries that the build packs: in the checker, the ruleset manager's perspective
 * lists them, a ruleset of three rule templates is made and saved to a site, and the checker opens
 * it and checks the sample house with it. In the same start, the ruleset's texts are translated
 * and a rule extension is made of it.
 */
public class RuleLibraryJobTest {

    private static final String[] RULES = { "Model architecture constraint", "Space validation check",
        "Building envelope rule" };

    private static List<String> out;
    private static String all;

    @BeforeClass
    public static void start() throws Exception {
        File ifc = new File("src/test/resources/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc").getAbsoluteFile();
        out = GatedStart.run(300, "--job", Job.class.getName(), SMC.class.getName(),
            "-Dtest.site=" + Files.createTempDirectory("site"), "-Dtest.ifc=" + ifc);
        all = String.join("\n", out);
    }

    @Test
    public void rulesetFromTemplatesIsSavedOpenedAndChecked() {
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

    /** Move up, then Move down, in the ruleset's tree: the moved rule stays selected, so both move it. */
    @Test
    public void selectedRuleIsMovedUpThenDown() {
        assertTrue(all, out.contains("MOVE 1 " + RULES[1] + " 2 " + RULES[1]));
    }

    /**
     * The column order chosen in the quantity take-off rule's settings panel is shown there again
     * when its ruleset is opened, and sorts the rule's report on the house.
     */
    @Test
    public void takeOffColumnOrderIsShownAgainAndSortsTheReport() {
        assertTrue(all, out.contains("TAKEOFF panel Location|Component| "));
        assertTrue(all, out.contains("TAKEOFF report Location|Component type|Area"));
    }

    /**
     * The exported texts hold each rule's name and explanation; the German file, edited from them
     * and imported, gives the rule its German name in a ruleset named in German.
     */
    @Test
    public void rulesetTextsAreExportedAndTheTranslationImported() {
        for (String rule : RULES) {
            assertTrue(all, out.stream().anyMatch(l -> l.startsWith("TEXT ") && l.endsWith(".name = " + rule)));
        }
        assertTrue(all, out.stream().anyMatch(l -> l.startsWith("TEXT ") && l.contains("BuildingEnvelopeRule.explanation = Checks that components")));
        assertTrue(all, out.contains("GERMAN Drei Regeln.cset Building envelope rule -> Gebaeudehuellenregel"));
    }

    /**
     * Behind the gate, a new rule extension holding the ruleset is saved as .sre, closed, opened
     * again, exported as a jar of itself and the ruleset, and closed.
     */
    @Test
    public void ruleExtensionIsMadeSavedOpenedExportedAndClosed() {
        assertTrue(all, out.contains("SRE Extension-1 rulesets=1 saved=true"));
        assertTrue(all, out.contains("SRE closed rows=0"));
        assertTrue(all, out.contains("SRE opened Extension-1 from three rules.sre"));
        assertTrue(all, out.contains("JAR extension.sre"));
        assertTrue(all, out.contains("JAR Ruleset/three rules.cset"));
        assertTrue(all, out.contains("SRE closed at last rows=0"));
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
                // the second rule selected in the ruleset's tree, moved up, then down: it stays selected
                CSETHandlingTree tree = plugin.getEditingTree();
                Constraint second = Arrays.stream(rset[0].findAll(Constraint.class))
                    .filter(rule -> RULES[1].equals(rule.getName())).findFirst().get();
                SwingUtilities.invokeAndWait(() -> tree.selectAndScrollToUserObject(second));
                StringBuilder moves = new StringBuilder("MOVE");
                for (AbstractSafAction move : new AbstractSafAction[] { plugin.getMoveUpInTreeAction(), plugin.getMoveDownInTreeAction() }) {
                    SwingUtilities.invokeAndWait(() -> move.actionPerformed(new ActionEvent(tree, 0, "")));
                    SwingUtilities.invokeAndWait(() -> moves.append(' ').append(second.getIndex().getIntValue()).append(' ')
                        .append(tree.getSelectedNode() == null ? null : ((Constraint) tree.getSelectedNode().getUserObject()).getName()));
                }
                System.out.println(moves);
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
                // the ruleset named as the info panel names it, a site folder as the sites view
                // shows it, the ruleset saved into it
                rset[0].setDescriptiveName("three rules");
                CSETSite site = new CSETSite(new File(System.getProperty("test.site")));
                site.getConstraintSets();
                File file = new File(site.getFolder(), "three rules.cset");
                SwingUtilities.invokeAndWait(() -> plugin.getSaveAsAction().saveAsModel(rset[0], file, true, null));
                site.update();
                // the quantity take-off template in a ruleset of its own: in its settings panel a
                // row is added to the reported properties and the report sorted by location, then
                // component type
                File takeOff = new File(Files.createTempDirectory("takeoff").toFile(), "take-off.cset");
                SwingUtilities.invokeAndWait(() -> rset[0] = plugin.getNewAction().newModel());
                SwingUtilities.invokeAndWait(() -> {
                    plugin.getEditingTree().setRowSelectionInterval(0, 0);
                    plugin.getPasteAction().pasteCopied(templates.get("Quantity take off report constraint"));
                });
                SwingUtilities.invokeAndWait(() -> {
                    Constraint rule = rset[0].findAll(Constraint.class)[0];
                    List<JComboBox> columns = columnCombos(rule);
                    ((TableParameterSettingPanel) (Object) rule.getControlParameter("reportedProperties")
                        .getSettingParameterPanel()).addRow();
                    columns.get(0).setSelectedItem("Location");
                    columns.get(1).setSelectedItem("Component");
                    plugin.getSaveAsAction().saveAsModel(rset[0], takeOff, true, null);
                });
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

                // the take-off ruleset opened in the checker, its rule checked and reported
                try {
                    Constraint takeOffRule = CheckingPlugin.getInstance().getOpenAction()
                        .openModel(takeOff, false).findAll(Constraint.class)[0];
                    SwingUtilities.invokeAndWait(() -> System.out.println("TAKEOFF panel " + String.join("|",
                        columnCombos(takeOffRule).stream().map(c -> (String) c.getSelectedItem()).toArray(String[]::new))));
                    takeOffRule.runCheck(null);
                    javax.swing.table.TableModel report = ((TableParameter) ((QuantityTakeOffReportConstraint) takeOffRule)
                        .getReportParameters()[0]).getTableModel();
                    List<String> names = new ArrayList<>();
                    for (int c = 0; c < report.getColumnCount(); c++) {
                        names.add(report.getColumnName(c));
                    }
                    System.out.println("TAKEOFF report " + String.join("|", names));
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }

                // the two jobs on the saved ruleset, each printing its own failure
                answerDialogs();
                try {
                    translate(site.getFolder());
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
                try {
                    extension(file);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The ruleset manager's Export Texts in English and German, the German file edited from the
         * English one, then Import Texts in German.
         */
        private static void translate(File rulesets) throws Exception {
            File texts = Files.createTempDirectory("texts").toFile();
            File translated = Files.createTempDirectory("translated").toFile();
            runTextsAction("ExportRuleSetStringAction", new String[] {"en", "de"}, rulesets, texts);
            List<String> german = new ArrayList<>();
            for (String line : Files.readAllLines(new File(texts, "three rules.properties").toPath())) {
                System.out.println("TEXT " + line);
                german.add(line.replace("= three rules", "= Drei Regeln").replace("= Building envelope rule", "= Gebaeudehuellenregel"));
            }
            Files.write(new File(texts, "three rules_de.properties").toPath(), german);
            runTextsAction("ImportPropertiesStringAction", new String[] {"de"}, rulesets, texts, translated);
            File file = new File(translated, "de/" + texts.getName() + "/Drei Regeln.cset");
            for (Object o : ((ConstraintModel) Model.openModel(file, false)).findAll(Constraint.class)) {
                LocalizedString name = ((Constraint) o).getLocalizedName();
                System.out.println("GERMAN " + file.getName() + " " + name.get("en") + " -> " + name.get("de"));
            }
        }

        /**
         * Runs a texts action of the ruleset manager (its toolbar offers them with -Dlocalize=true, to
         * the checker only) through its dialog: the languages chosen, each folder button's chooser
         * answered, OK pressed.
         */
        private static void runTextsAction(String action, String[] languages, File... folders) throws Exception {
            Constructor<?> constructor = Class.forName(CSMPerspective.class.getName() + "$" + action)
                .getDeclaredConstructor(CSMPerspective.class);
            constructor.setAccessible(true);
            AbstractSafAction texts = (AbstractSafAction) constructor.newInstance(CSMPerspective.getInstance());
            SwingUtilities.invokeLater(() -> texts.performAction(null));
            Window dialog = null;
            while (dialog == null) {
                Thread.sleep(200);
                for (Window window : Window.getWindows()) {
                    dialog = window instanceof OkCancelDialog && window.isShowing() ? window : dialog;
                }
            }
            JList<?> list = find(dialog, JList.class);
            int[] indices = Arrays.stream(languages).mapToInt(Arrays.asList(Application.getLanguages())::indexOf).toArray();
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndices(indices));
            List<AbstractButton> buttons = new ArrayList<>();
            collect(dialog, AbstractButton.class, buttons);
            AbstractButton ok = null;
            int folder = 0;
            for (AbstractButton button : buttons) {
                if (button.getAction() instanceof AbstractSafAction) {
                    CHOICES.add(folders[folder++]);
                    SwingUtilities.invokeAndWait(() -> ((AbstractSafAction) button.getAction()).performAction(null));
                } else if (SaeRes.getString("OK").equals(button.getText())) {
                    ok = button;
                }
            }
            SwingUtilities.invokeAndWait(ok::doClick);
            // queued behind the rest of the action, which runs once its dialog closed
            SwingUtilities.invokeAndWait(() -> { });
        }

        /**
         * A new rule extension, the ruleset added by its Add Ruleset button, saved as .sre, closed,
         * opened, exported as a jar and closed.
         */
        private static void extension(File ruleset) throws Exception {
            ExtensionManagerPlugin plugin = ExtensionManagerPlugin.getInstance();
            File folder = Files.createTempDirectory("extension").toFile();
            File sreFile = new File(folder, "three rules.sre");
            File jar = new File(folder, "three rules.jar");
            SwingUtilities.invokeAndWait(() -> plugin.getNewAction().performAction(null));
            List<AbstractButton> buttons = new ArrayList<>();
            collect(ExtensionManagerView.getInstance().getViewPanel(), AbstractButton.class, buttons);
            for (AbstractButton button : buttons) {
                if (button.getAction() != null && "Add Ruleset...".equals(button.getAction().getValue(Action.NAME))) {
                    CHOICES.add(ruleset);
                    SwingUtilities.invokeAndWait(() -> ((AbstractSafAction) button.getAction()).performAction(null));
                }
            }
            SRE sre = plugin.getSre();
            // what Save does with an extension that has no file yet
            CHOICES.add(sreFile);
            SwingUtilities.invokeAndWait(() -> System.out.println("SRE " + sre.getSreName() + " rulesets="
                + sre.getRulesets().size() + " saved=" + plugin.saveSreAs(sre)));
            SwingUtilities.invokeAndWait(() -> plugin.getCloseAction().performAction(null));
            int rows = AccountExtensionsView.getInstance().getPanel().getExtensionsTable().getRowCount();
            System.out.println("SRE closed rows=" + rows);
            CHOICES.add(sreFile);
            SwingUtilities.invokeAndWait(() -> plugin.getOpenAction().performAction(null));
            System.out.println("SRE opened " + plugin.getSre().getSreName() + " from " + plugin.getSre().getFile().getName());
            CHOICES.add(jar);
            SwingUtilities.invokeAndWait(() -> plugin.getExportAsJarAction().performAction(null));
            try (JarFile entries = new JarFile(jar)) {
                entries.stream().forEach(entry -> System.out.println("JAR " + entry.getName()));
            }
            SwingUtilities.invokeAndWait(() -> plugin.getCloseAction().performAction(null));
            rows = AccountExtensionsView.getInstance().getPanel().getExtensionsTable().getRowCount();
            System.out.println("SRE closed at last rows=" + rows);
        }

        /** The sort column combos of the take-off rule's settings panel, the first column first. */
        private static List<JComboBox> columnCombos(Constraint rule) {
            List<JComboBox> combos = new ArrayList<>();
            collect(rule.getSettingsPanel(), JComboBox.class, combos);
            combos.removeIf(combo -> combo.getItemCount() == 0 || !"Component".equals(combo.getItemAt(0)));
            return combos;
        }

        /** The files that the next file choosers are answered with, in turn. */
        private static final BlockingQueue<File> CHOICES = new LinkedBlockingQueue<>();

        /**
         * As the user would, answers each file chooser that shows with the next of CHOICES, and
         * closes each message once it is printed.
         */
        private static void answerDialogs() {
            Thread answerer = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(200);
                        SwingUtilities.invokeAndWait(() -> {
                            for (Window window : Window.getWindows()) {
                                JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class) : null;
                                JOptionPane message = window.isShowing() ? find(window, JOptionPane.class) : null;
                                if (chooser != null && !CHOICES.isEmpty()) {
                                    chooser.setSelectedFiles(new File[] {CHOICES.poll()});
                                    chooser.approveSelection();
                                } else if (message != null) {
                                    System.out.println("MESSAGE " + message.getMessage());
                                    window.dispose();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answerer.setDaemon(true);
            answerer.start();
        }

        private static <T> T find(Container container, Class<T> type) {
            List<T> found = new ArrayList<>();
            collect(container, type, found);
            return found.isEmpty() ? null : found.get(0);
        }

        private static <T> void collect(Container container, Class<T> type, List<T> found) {
            for (Component child : container.getComponents()) {
                if (type.isInstance(child)) {
                    found.add(type.cast(child));
                }
                if (child instanceof Container) {
                    collect((Container) child, type, found);
                }
            }
        }
    }
}
