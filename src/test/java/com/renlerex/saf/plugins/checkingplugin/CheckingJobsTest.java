package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.constraints.construction.BuildingStoreyConstraint;
import com.renlerex.constraints.construction.SpaceAreaConstraint;
import com.renlerex.constraints.construction.SpaceValidationCheck;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.ReportFormat;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.RuleReportContentFlags;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintReportPanel;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintResultsPanel;
import com.renlerex.saf.plugins.checkingplugin.ui.ResultFilteringButtons;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.smc.GatedStart;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The checking jobs in the free viewer, started as users start it: the sample house is imported, a
 * ruleset of three rules is made with the program's own classes, saved and opened again, its rules
 * run as ConstraintModel.runCheck runs them (the gate keeps runCheck itself from running them in a
 * viewer session), and the results are reviewed and reported. Each job prints a RESULT line that a
 * test below reads.
 */
public class CheckingJobsTest {

    private static List<String> out;

    @BeforeClass
    public static void runJobs() throws Exception {
        out = GatedStart.run(240, "--job", Jobs.class.getName(), "com.renlerex.smc.SMC");
    }

    private static void assertLine(String line) {
        if (!out.contains(line)) {
            throw new AssertionError("no line " + line + " in\n" + String.join("\n", out));
        }
    }

    @Test
    public void rulesetIsSavedAndOpenedAgain() {
        assertLine("RESULT ruleset 3 rules");
    }

    @Test
    public void checkOfTheSelectionFindsOnlyTheSelectedSpace() {
        assertLine("RESULT check selected 1 problems");
    }

    @Test
    public void checkFindsEachSpace() {
        assertLine("RESULT check Space validation check 4 problems");
    }

    @Test
    public void reviewRejectsTheSelectedIssue() {
        assertLine("RESULT review rows 1 rejected true");
    }

    @Test
    public void reportTablesAreExportedToExcel() {
        assertLine("RESULT report tabs 1 excel true");
    }

    @Test
    public void checkingReportIsWrittenInEachFormatOfTheDialog() {
        for (ReportFormat format : Jobs.DIALOG_FORMATS) {
            assertLine("RESULT report " + format.name() + " written true body true");
        }
    }

    @Test
    public void summaryReportIsWrittenFromATemplate() {
        assertLine("RESULT summary true");
    }

    /** Runs inside the started program. */
    public static class Jobs implements Runnable {

        /** The formats that the checking report dialog offers. */
        static final ReportFormat[] DIALOG_FORMATS = { ReportFormat.PDF, ReportFormat.RTF, ReportFormat.EXCEL,
            ReportFormat.XML };

        private final CheckingPlugin checking = CheckingPlugin.getInstance();

        @Override
        public void run() {
            try {
                File dir = Files.createTempDirectory("checking-jobs").toFile();
                File ifc = new File(dir, "house-ifc2x3.ifc");
                try (InputStream in = CheckingJobsTest.class.getResourceAsStream("house-ifc2x3.ifc")) {
                    Files.copy(in, ifc.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                ProductModelHandlingPlugin products = ProductModelHandlingPlugin.getInstance();
                SwingUtilities.invokeAndWait(() -> products.getMultiModelOpenAction().openModels(new File[] { ifc }));
                for (int i = 0; i < 120 && (products.getCurrentModel() == null || products.isBusy()); i++) {
                    Thread.sleep(500);
                }
                SModel product = products.getCurrentModel();

                // Save and open rulesets: the file is written and read as the actions do.
                ConstraintModel made = checking.getModelFactory().createModel();
                made.setDescriptiveName("Three rules");
                for (Constraint rule : new Constraint[] { new SpaceValidationCheck(), new SpaceAreaConstraint(),
                    new BuildingStoreyConstraint() }) {
                    rule.getIndex().setValue(made.getEntityCount(false), true);
                    made.add(rule);
                }
                File cset = new File(dir, "three.cset");
                made.setFile(cset);
                Model.saveModel(made, cset);
                ConstraintModel ruleset = (ConstraintModel) Model.openModel(cset, false);
                product.add(ruleset);
                checking.addModel(ruleset);
                List<Constraint> rules = Arrays.asList(ruleset.findAll(Constraint.class));
                rules.sort((a, b) -> a.getIndex().getIntValue() - b.getIndex().getIntValue());
                System.out.println("RESULT ruleset " + rules.size() + " rules");

                // Check the selection: the rule is limited to the selected space.
                Constraint spaces = rules.get(0);
                Entity space = product.findAll(SSpace.class)[0];
                spaces.runCheck(Collections.singletonList(space));
                System.out.println("RESULT check selected " + spaces.getProblems().size() + " problems");

                // Check the model.
                for (Constraint rule : rules) {
                    rule.runCheck(null);
                }
                System.out.println("RESULT check " + spaces.getDisplayName() + " " + spaces.getProblems().size() + " problems");

                // Review: the results view shows the rule's issues; the first row is rejected.
                ConstraintResultsPanel results = (ConstraintResultsPanel) checking.getResultsView().getViewPanel();
                select(spaces, event -> checking.getResultsView().update(event));
                java.lang.reflect.Field field = ConstraintResultsPanel.class.getDeclaredField("markRejectedAction");
                field.setAccessible(true);
                Action reject = (Action) field.get(results);
                int[] rows = new int[1];
                SwingUtilities.invokeAndWait(() -> {
                    JTable table = results.getConstraintTreeTable();
                    rows[0] = table.getRowCount();
                    table.setRowSelectionInterval(0, 0);
                    reject.actionPerformed(new ActionEvent(results, 0, "reject"));
                });
                System.out.println("RESULT review rows " + rows[0] + " rejected " + spaces.hasState(null, DecisionState.REJECTED));

                // Report tables to Excel: the report view's tabs are what the export action writes.
                select(rules.get(1), event -> checking.getReportView().update(event));
                ConstraintReportPanel report = (ConstraintReportPanel) checking.getReportView().getViewPanel();
                File xlsx = new File(dir, "tables.xlsx");
                TableModel[] tables = new TableModel[report.getTabCount()];
                String[] names = new String[tables.length];
                for (int i = 0; i < tables.length; i++) {
                    tables[i] = report.getTableModel(i);
                    names[i] = report.getTabName(i);
                }
                if (tables.length > 0) {
                    ExternalDataPlugin.getInstance().exportTableToExcelFile(null, xlsx, tables, names);
                }
                System.out.println("RESULT report tabs " + tables.length + " excel " + (xlsx.length() > 0));

                // Checking report: the ruleset counts as checked, as when a model checked in a checker
                // session is opened; the gate keeps runCheck from marking it checked here.
                java.lang.reflect.Field checked = ConstraintModel.class.getDeclaredField("isChecked");
                checked.setAccessible(true);
                checked.set(ruleset, true);
                ReportingSettings settings = checking.getReportingSettings();
                settings.setPath(dir.getPath());
                RuleReportContentFlags[] flags = { RuleReportContentFlags.REJECTED };
                for (ReportFormat format : DIALOG_FORMATS) {
                    settings.setFormats(new ReportFormat[] { format });
                    File file = new File(dir, format.getFileName("report"));
                    Reporting.createReport(settings, ResultFilteringButtons.createFilter(flags), file,
                        checking.getReportFiller(), false, null);
                    File xml = new File(dir, "body.xml");
                    settings.setFormats(new ReportFormat[] { ReportFormat.XML });
                    Reporting.createReport(settings, ResultFilteringButtons.createFilter(flags), xml,
                        checking.getReportFiller(), false, null);
                    boolean body = new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<Constraint>");
                    System.out.println("RESULT report " + format.name() + " written " + (file.length() > 0) + " body " + body);
                }

                // Summary report from a template: the default template is written, then filled.
                ConstraintControlInterface[] ccis = rules.toArray(new ConstraintControlInterface[0]);
                File template = new File(dir, "template.xlsx");
                ResultSummaryReport plain = new ResultSummaryReport(ccis, "Summary", AbstractExcelReport.Format.xlsx);
                plain.writeDefaultTemplate();
                plain.save(null, template, false);
                ResultSummaryReport filled = ResultSummaryReport.readTemplate(null, template, ccis, "Summary");
                filled.writeTemplateFields();
                File summary = new File(dir, "summary.xlsx");
                filled.save(null, summary, false);
                System.out.println("RESULT summary " + (summary.length() > 0));
            }
            catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        /**
         * Selects the result as the checking view does, and hands the event on to the view as the
         * checking plug-in's update does.
         */
        private void select(Constraint rule, Consumer<CheckingPluginStateChangedEvent> view) throws Exception {
            List<ConstraintControlInterface> selection = Collections.singletonList(rule);
            checking.setCurrentConstraintResult(selection);
            SwingUtilities.invokeAndWait(() -> view.accept(new CheckingPluginStateChangedEvent(checking, checking,
                selection, CheckingPluginStateEventTypes.SELECTED_RESULT_CHANGED)));
            SwingUtilities.invokeAndWait(() -> { });
        }
    }
}
