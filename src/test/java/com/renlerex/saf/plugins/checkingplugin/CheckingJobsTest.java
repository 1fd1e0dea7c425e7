/*
 * Starts the program once in a gated process, with a job that drives the checking plug-in through
 * its own actions and views, then tests that each step's RESULT line appears in what the process
 * printed. The job runs its steps in one fixed order and they share state: the temp folder, the
 * imported product, the opened ruleset, its sorted rules and the results panel. Later steps rely
 * on earlier ones; review and reporting read the problems found by the model check, for example.
 * Small helpers run work on the event thread, select a rule and wait for it, answer dialogs from a
 * polling thread and find components.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.constraints.construction.BuildingStoreyConstraint;
import com.renlerex.constraints.construction.SpaceAreaConstraint;
import com.renlerex.constraints.construction.SpaceValidationCheck;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.ReportFormat;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings.RuleReportContentFlags;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintReportPanel;
import com.renlerex.saf.plugins.checkingplugin.ui.ConstraintResultsPanel;
import com.renlerex.saf.plugins.checkingplugin.ui.ResultFilteringButtons;
import com.renlerex.saf.plugins.checkingplugin.userinputtask.EnumerationInputTask;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.externaldataplugin.ExternalDataPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.smc.GatedStart;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.saf.plugins.externaldataplugin.actions.RunDataSourceWizardAction;
import com.renlerex.saf.plugins.externaldataplugin.excel.ui.ExcelWizardDialog;
import com.renlerex.saf.plugins.modelhandling.StatefulResource;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.saf.plugins.roleplugin.Role;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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

    /**
     * The printed lines of the started program, in order; filled once before any test and only
     * read afterwards.
     */
    private static List<String> out;

    @BeforeClass
    public static void runJobs() throws Exception {
        // As a @BeforeClass method this runs once for the class, so every test reads the output of
        // the same single run of the job class named after --job.
        out = GatedStart.run(240, "--job", Jobs.class.getName(), "com.renlerex.smc.SMC");
    }

    private static void assertLine(String line) {
        // Lines must match exactly; the failure message dumps the whole output, which includes any
        // stack trace that the job printed to System.out.
        if (!out.contains(line)) {
            throw new AssertionError("no line " + line + " in\n" + String.join("\n", out));
        }
    }

    @Test
    public void rulesetIsSavedAndOpenedAgain() {
        // Three rules were added, and the reopened ruleset's model is the same object as the
        // imported product.
        assertLine("RESULT ruleset 3 rules in product true");
    }

    @Test
    public void recommendedRulesetsOfARoleAreOpened() {
        assertLine("RESULT recommended 1 opened true");
    }

    @Test
    public void closeClosesTheSelectedRuleset() {
        // After the close the role ruleset is no longer among the open models, one model is left
        // (the three-rule ruleset), and no tree row still shows it; -1 would mean the rows could
        // not be read.
        assertLine("RESULT close false 1 rows 0");
    }

    @Test
    public void editedParametersChangeTheCheck() {
        // The committed row makes the area rule report four problems on the next check.
        assertLine("RESULT parameters rows 1 problems 4");
    }

    @Test
    public void parametersImportedFromExcelChangeTheCheck() {
        // After the import the table holds one row, a data source is linked to it, and the check
        // finds no problems.
        assertLine("RESULT excel rows 1 linked true problems 0");
    }

    @Test
    public void resultsAreConvertedToAPresentation() {
        assertLine("RESULT presentation viewpoint true slides 1");
    }

    @Test
    public void checkOfTheSelectionFindsOnlyTheSelectedSpace() {
        // Checking only the first space gives exactly one problem.
        assertLine("RESULT check selected 1 problems");
    }

    @Test
    public void checkFindsEachSpace() {
        // The first rule's display name is part of the line; the whole model gives four problems.
        assertLine("RESULT check Space validation check 4 problems");
    }

    @Test
    public void reviewRejectsTheSelectedIssue() {
        // The results table showed two rows, and rejecting the first left the rule in the rejected
        // state.
        assertLine("RESULT review rows 2 rejected true");
    }

    @Test
    public void reportTablesAreExportedToExcel() {
        assertLine("RESULT report tabs 1 excel true");
    }

    @Test
    public void manyDatesAreExportedToLegacyExcel() {
        assertLine("RESULT dates xls true");
    }

    @Test
    public void checkingReportIsWrittenInEachFormatOfTheDialog() {
        // One line per format offered by the dialog, each needing a non-empty file, a constraint
        // in the XML body and readable words.
        for (ReportFormat format : Jobs.DIALOG_FORMATS) {
            assertLine("RESULT report " + format.name() + " written true body true words true");
        }
    }

    @Test
    public void inputTaskTakesTheNameEditedInItsPanel() {
        assertLine("RESULT input task name Door width");
    }

    @Test
    public void rulesetNamingAClassificationLoadsIt() {
        assertLine("RESULT classifying ruleset loads it true");
    }

    @Test
    public void summaryReportIsWrittenFromATemplate() {
        assertLine("RESULT summary true");
    }

    @Test
    public void summaryReportKeepsATitleWithAColonAndADollarSign() {
        // The sheet name keeps the title without its colon, while the template cell has its key
        // replaced by the full title, colon and dollar sign included.
        assertLine("RESULT summary titled Costs $ per m2 | Report Costs: $ per m2");
    }

    /** Runs inside the started program. */
    public static class Jobs implements Runnable {

        /** The formats that the checking report dialog offers. */
        static final ReportFormat[] DIALOG_FORMATS = { ReportFormat.PDF, ReportFormat.RTF, ReportFormat.EXCEL,
            ReportFormat.XML };

        /**
         * One plug-in instance shared by every step and helper of the job.
         */
        private final CheckingPlugin checking = CheckingPlugin.getInstance();

        @Override
        public void run() {
            // The steps below run in order; an exception stops all that follow, so their RESULT
            // lines are missing and those tests fail with the printed trace.
            try {
                // Edit a user input task: the name typed in its edit panel becomes the task's name.
                EnumerationInputTask task = new EnumerationInputTask();
                // The edit panel is taken before anything is typed, so the commit writes the typed
                // text back to this task.
                CommitablePanel edit = task.getCustomPanel();
                // The field is changed and committed in one event-thread task, so the commit sees
                // the new text.
                run(() -> {
                    // The first text field found in the panel, searched depth-first, is the one
                    // typed into.
                    find(edit, JTextField.class).setText("Door width");
                    edit.commit();
                });
                System.out.println("RESULT input task name " + task.getName());

                // Every file the job writes or opens lives in this fresh temporary folder.
                File dir = Files.createTempDirectory("checking-jobs").toFile();
                File ifc = new File(dir, "house-ifc2x3.ifc");
                // The sample house is copied out of the classpath to a real file, because the open
                // action takes files.
                try (InputStream in = CheckingJobsTest.class.getResourceAsStream("/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc")) {
                    Files.copy(in, ifc.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                ProductModelHandlingPlugin products = ProductModelHandlingPlugin.getInstance();
                // invokeAndWait returns once the open call returns; the import itself may still be
                // running after that.
                SwingUtilities.invokeAndWait(() -> products.getMultiModelOpenAction().openModels(new File[] { ifc }));
                // The model domain dialog is confirmed once the import has ended.
                answer(JDialog.class, dialog -> dialog.getRootPane().getDefaultButton().doClick(), true);
                // Polls at most 120 times, 500 ms apart, so about a minute; if it runs out,
                // product may still be null.
                for (int i = 0; i < 120 && (products.getCurrentModel() == null || products.isBusy()); i++) {
                    Thread.sleep(500);
                }
                // The product that the rulesets are expected to attach to and that the checks run
                // against.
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
                // The same ruleset is written twice; three.cset is reopened directly, role.cset
                // through the role.
                Model.saveModel(made, cset);
                Model.saveModel(made, new File(dir, "role.cset"));
                // The reopened copy, not the one built above, is the ruleset checked and reported
                // on below.
                ConstraintModel ruleset = checking.getOpenAction().openModel(cset, true);
                List<Constraint> rules = Arrays.asList(ruleset.findAll(Constraint.class));
                // The sort restores the add order, so get(0) is the space validation check and
                // get(1) the space area rule; later steps depend on these positions.
                rules.sort((a, b) -> a.getIndex().getIntValue() - b.getIndex().getIntValue());
                System.out.println("RESULT ruleset " + rules.size() + " rules in product " + (ruleset.getModel() == product));

                // Recommended rulesets: a role's rulesets, opened as OpenRecommendedFilesAction opens them.
                // A role file is not read here: Role.openRole fails without the role plug-in, which
                // the viewer does not load.
                Role role = new Role();
                role.setRootPath(dir);
                // The role lists role.cset, which sits in the role's root folder.
                role.addRuleset(new StatefulResource(new ResourceFile(new File(dir, "role.cset"), "Ruleset"), true));
                // get(0) below throws when this list is empty; the outer catch then ends the job.
                List<StatefulResource> recommended = role.getRulesets(true);
                ConstraintModel roleRuleset = checking.getOpenAction().openModel(recommended.get(0).getResource(), true);
                System.out.println("RESULT recommended " + recommended.size() + " opened " + checking.getModels().contains(roleRuleset));

                // Close rulesets: the role's ruleset is selected in the shown checking view and closed by the action.
                run(() -> Application.getApplication().getPerspective().showView(checking.getCheckingView()));
                select(roleRuleset);
                // The close action gets the checking panel as its event source and closes what is
                // selected there.
                SwingUtilities.invokeAndWait(() -> checking.getCloseAction().actionPerformed(
                    new ActionEvent(checkingView(), 0, "close")));
                // The model list may change after the action returns, so it is polled up to 50
                // times, 100 ms apart.
                for (int i = 0; i < 50 && checking.getModels().contains(roleRuleset); i++) {
                    Thread.sleep(100);
                }
                // The checking tree's rows that still hold the closed ruleset or its rules; -1 when a row can't be read.
                // The view hears of the close on the event queue, so the rows are read until they settle.
                int[] closedRows = { 1 };
                // Stops as soon as a read finds no rows left, or after 50 tries; a -1 read counts
                // as unsettled and is retried.
                for (int i = 0; i < 50 && closedRows[0] != 0; i++) {
                    Thread.sleep(100);
                    closedRows[0] = 0;
                    run(() -> {
                        IObjectTreeTable tree = find(checkingView(), IObjectTreeTable.class);
                        try {
                            for (int row = 0; row < tree.getRowCount(); row++) {
                                Object shown = ((IObjectTreeTableNode) tree.getValueAt(row, 0)).getUserObject();
                                // A row counts when its object is the closed ruleset itself or an
                                // entity belonging to it.
                                closedRows[0] += shown == roleRuleset || ((Entity) shown).getModel() == roleRuleset ? 1 : 0;
                            }
                        }
                        catch (IllegalArgumentException e) {
                            // A row that can't be read while the tree changes marks the pass as
                            // unreadable, and the loop tries again.
                            closedRows[0] = -1;
                        }
                    });
                }
                System.out.println("RESULT close " + checking.getModels().contains(roleRuleset) + " " + checking.getModels().size()
                    + " rows " + closedRows[0]);

                // A ruleset whose task names a classification that is not open is opened, and closed
                // again: the viewer has no role plug-in, and the classification is found in the user's folder.
                ClassificationPlugin classifications = ClassificationPlugin.getInstance();
                // The classification is saved into the plug-in's classification folder, where
                // opening the ruleset below is expected to find it.
                Classification spaceTypes = new Classification("Space types");
                classifications.getClassificationFolder().mkdirs();
                spaceTypes.setFile(new File(classifications.getClassificationFolder(), "Space types.classification"));
                classifications.saveClassification(spaceTypes, null);
                ConstraintModel classifying = checking.getModelFactory().createModel();
                SpaceAreaConstraint classified = new SpaceAreaConstraint();
                ((ClassificationParameter) classified.getControlParameter("rpClassification")).setValue("Space types");
                classifying.add(classified);
                // The ruleset also carries a plug-in task naming the same classification; the open
                // is expected to load it.
                classifying.setPluginTasks(Collections.singletonList(new ClassificationPluginTask("Space types")));
                File classifyingFile = new File(dir, "classifying.cset");
                Model.saveModel(classifying, classifyingFile);
                ConstraintModel opened = checking.getOpenAction().openModel(classifyingFile, true);
                // True when the plug-in knows a classification of that name once the ruleset is
                // open.
                System.out.println("RESULT classifying ruleset loads it " + (classifications.getClassification("Space types") != null));
                // The ruleset is closed again and waited for, as with the role ruleset, so it
                // won't stay open for the steps after this one.
                select(opened);
                SwingUtilities.invokeAndWait(() -> checking.getCloseAction().actionPerformed(
                    new ActionEvent(checkingView(), 0, "close")));
                for (int i = 0; i < 50 && checking.getModels().contains(opened); i++) {
                    Thread.sleep(100);
                }

                // Check the selection: the rule is limited to the selected space.
                Constraint spaces = rules.get(0);
                // The first space of the product; the array access throws when the product has no
                // spaces.
                Entity space = product.findAll(SSpace.class)[0];
                // Passing a list limits the check to those entities, so one space gives one
                // problem.
                spaces.runCheck(Collections.singletonList(space));
                System.out.println("RESULT check selected " + spaces.getProblems().size() + " problems");

                // Check the model.
                for (Constraint rule : rules) {
                    // A null list checks the whole model; every rule is checked, so the later
                    // results, report and summary steps have problems to show.
                    rule.runCheck(null);
                }
                System.out.println("RESULT check " + spaces.getDisplayName() + " " + spaces.getProblems().size() + " problems");

                // Review: the results view shows the rule's issues; the first row is rejected.
                ConstraintResultsPanel results = (ConstraintResultsPanel) checking.getResultsView().getViewPanel();
                // Selecting the rule makes the results view show its issues, which the table below
                // reads.
                select(spaces);
                // The reject action is a private field of the results panel, so it is read through
                // reflection.
                java.lang.reflect.Field field = ConstraintResultsPanel.class.getDeclaredField("markRejectedAction");
                field.setAccessible(true);
                Action reject = (Action) field.get(results);
                int[] rows = new int[1];
                // The row count, the selection and the reject run in one event-thread task, so
                // nothing can change the table between them.
                SwingUtilities.invokeAndWait(() -> {
                    JTable table = results.getConstraintTreeTable();
                    rows[0] = table.getRowCount();
                    // Selecting row 0 throws when the table is empty; the exception is caught and
                    // printed by the outer catch.
                    table.setRowSelectionInterval(0, 0);
                    reject.actionPerformed(new ActionEvent(results, 0, "reject"));
                });
                // hasState is asked with null as its first argument, and the printed value tells
                // whether the rule is now in the rejected state.
                System.out.println("RESULT review rows " + rows[0] + " rejected " + spaces.hasState(null, DecisionState.REJECTED));

                // Edit parameters: a row of space area limits is added in the rule's parameters
                // view, the values are committed and the rule is checked again.
                Constraint areas = rules.get(1);
                // Selecting the area rule shows its parameters, which the commit below writes
                // back.
                select(areas);
                TableParameter limits = (TableParameter) areas.getControlParameter("spaceAreaList");
                TableParameterSettingPanel limitsPanel = (TableParameterSettingPanel) limits.getSettingParameterPanel();
                SwingUtilities.invokeAndWait(() -> {
                    // A six-value row is added through the table's setting panel, then committed
                    // in the same task so the rule sees it before it is checked again.
                    limitsPanel.addRow(new Vector<Object>(Arrays.asList("*", "*", "*", "*", 1000.0, null)));
                    checking.getParametersView().commitParameterValues();
                });
                areas.runCheck(null);
                System.out.println("RESULT parameters rows " + limits.getTableModel().getRowCount() + " problems " + areas.getProblems().size());

                // Import parameters from Excel: the table's import action reads the sheet chosen in
                // its file chooser through the wizard; the rule is checked again with the rows.
                File sheet = new File(dir, "limits.xlsx");
                // A sheet with a header row C0 to C5 and one data row; Double values become
                // numeric cells, the rest text cells.
                try (XSSFWorkbook workbook = new XSSFWorkbook()) {
                    Row header = workbook.createSheet().createRow(0);
                    Row row = header.getSheet().createRow(1);
                    Object[] cells = { "*", "*", "*", "*", 1.0, 1000.0 };
                    for (int c = 0; c < cells.length; c++) {
                        header.createCell(c).setCellValue("C" + c);
                        if (cells[c] instanceof Double) {
                            row.createCell(c).setCellValue((Double) cells[c]);
                        }
                        else {
                            row.createCell(c).setCellValue((String) cells[c]);
                        }
                    }
                    try (java.io.OutputStream stream = Files.newOutputStream(sheet.toPath())) {
                        workbook.write(stream);
                    }
                }
                // The watchers are started before the action, so the chooser and the wizard are
                // answered when they show.
                answer(JFileChooser.class, chooser -> {
                    chooser.setSelectedFile(sheet);
                    chooser.approveSelection();
                });
                answer(ExcelWizardDialog.class, wizard -> wizard.getRootPane().getDefaultButton().doClick());
                // The import action is called directly on the job thread with the table's value
                // component as its source.
                new RunDataSourceWizardAction(ExternalDataPlugin.getInstance(), limits.getDataSourceRequirementSolutionMap())
                    .actionPerformed(new ActionEvent(limitsPanel.getValueComponent(), 0, "import"));
                areas.runCheck(null);
                System.out.println("RESULT excel rows " + limits.getTableModel().getRowCount() + " linked "
                    + (limits.getDataSourceSolution() != null) + " problems " + areas.getProblems().size());

                // Report tables to Excel: the report view's tabs are what the export action writes.
                select(rules.get(1));
                // The report view shows the selected area rule; each of its tabs becomes one sheet
                // of the export.
                ConstraintReportPanel report = (ConstraintReportPanel) checking.getReportView().getViewPanel();
                File xlsx = new File(dir, "tables.xlsx");
                TableModel[] tables = new TableModel[report.getTabCount()];
                String[] names = new String[tables.length];
                for (int i = 0; i < tables.length; i++) {
                    tables[i] = report.getTableModel(i);
                    names[i] = report.getTabName(i);
                }
                // With no tabs nothing is written; a file that doesn't exist has length 0, so the
                // line then prints false.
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
                // Each format is written alone, then an XML copy of the same report is written, so
                // its body can be searched for a constraint whatever the format.
                for (ReportFormat format : DIALOG_FORMATS) {
                    settings.setFormats(new ReportFormat[] { format });
                    File file = new File(dir, format.getFileName("report"));
                    Reporting.createReport(settings, ResultFilteringButtons.createFilter(flags), file,
                        checking.getReportFiller(), false, null);
                    File xml = new File(dir, "body.xml");
                    settings.setFormats(new ReportFormat[] { ReportFormat.XML });
                    Reporting.createReport(settings, ResultFilteringButtons.createFilter(flags), xml,
                        checking.getReportFiller(), false, null);
                    // The XML bytes are decoded as UTF-8 and only the presence of a Constraint
                    // element is tested.
                    boolean body = new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<Constraint>");
                    System.out.println("RESULT report " + format.name() + " written " + (file.length() > 0) + " body " + body
                        + " words " + showsWords(format, file));
                }

                // Summary report from a template: the default template is written, then filled.
                ConstraintControlInterface[] ccis = rules.toArray(new ConstraintControlInterface[0]);
                File template = new File(dir, "template.xlsx");
                // The default template is written to template.xlsx, read back as a template for
                // the same rules and title, filled and saved as the summary.
                ResultSummaryReport plain = new ResultSummaryReport(ccis, "Summary", AbstractExcelReport.Format.xlsx);
                plain.writeDefaultTemplate();
                plain.save(null, template, false);
                ResultSummaryReport filled = ResultSummaryReport.readTemplate(null, template, ccis, "Summary");
                filled.writeTemplateFields();
                File summary = new File(dir, "summary.xlsx");
                filled.save(null, summary, false);
                System.out.println("RESULT summary " + (summary.length() > 0));

                // Convert to presentation: a viewpoint is added to the first issue in the results
                // view (its snapshot taken from the 3D view), then the action makes the slides.
                select(spaces);
                // The event-thread task runs from its own thread so that join can bound the wait
                // to 60 s; isAlive after the join tells whether it finished.
                Thread viewpoint = new Thread(() -> run(() -> {
                    results.getConstraintTreeTable().setRowSelectionInterval(0, 0);
                    results.getAddViewpointAction().actionPerformed(new ActionEvent(results, 0, "viewpoint"));
                }));
                viewpoint.start();
                viewpoint.join(60000);
                // The first showing option pane found gets its initial selection as input and OK
                // as its value.
                answer(JOptionPane.class, pane -> {
                    pane.setInputValue(pane.getInitialSelectionValue());
                    pane.setValue(JOptionPane.OK_OPTION);
                });
                run(() -> checking.getConvertToPresentationAction().actionPerformed(
                    new ActionEvent(checkingView(), 0, "convert")));
                int slides = 0;
                // Slides are summed over every presentation the plug-in knows.
                for (Presentation presentation : PresentationUtils.getAllPresentations()) {
                    slides += presentation.getSlides().size();
                }
                System.out.println("RESULT presentation viewpoint " + !viewpoint.isAlive() + " slides " + slides);

                // Summary report titled as users title it: the title names the sheet and fills a
                // template cell that holds its key among other text.
                String title = "Costs: $ per m2";
                File titled = new File(dir, "titled.xlsx");
                // A template saved with a title holding a colon and a dollar sign; its first cell
                // is then set to text around the title key and saved over the same file.
                ResultSummaryReport blank = new ResultSummaryReport(ccis, title, AbstractExcelReport.Format.xlsx);
                blank.writeDefaultTemplate();
                blank.save(null, titled, false);
                try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(titled.toPath()))) {
                    // Row 0 must already exist in the saved template; getRow returns null for a
                    // missing row and the call would throw.
                    workbook.getSheetAt(0).getRow(0).createCell(0).setCellValue("Report <REPORT_TITLE>");
                    try (java.io.OutputStream stream = Files.newOutputStream(titled.toPath())) {
                        workbook.write(stream);
                    }
                }
                ResultSummaryReport titledReport = ResultSummaryReport.readTemplate(null, titled, ccis, title);
                titledReport.writeTemplateFields();
                File titledSummary = new File(dir, "titled-summary.xlsx");
                titledReport.save(null, titledSummary, false);
                // The filled file is read back to print the first sheet's name and its first cell.
                try (XSSFWorkbook workbook = new XSSFWorkbook(titledSummary)) {
                    System.out.println("RESULT summary titled " + workbook.getSheetName(0) + " | "
                        + workbook.getSheetAt(0).getRow(0).getCell(0));
                }

                // A table of more dates than the legacy format has cell styles is exported to .xls.
                javax.swing.table.DefaultTableModel dates = new javax.swing.table.DefaultTableModel(4100, 1);
                for (int r = 0; r < dates.getRowCount(); r++) {
                    dates.setValueAt(new java.util.Date(), r, 0);
                }
                File xls = new File(dir, "dates.xls");
                // The .xls name selects the legacy format for the export.
                ExternalDataPlugin.getInstance().exportTableToExcelFile(null, xls, new TableModel[] { dates },
                    new String[] { "Dates" });
                System.out.println("RESULT dates xls " + (xls.length() > 0));
            }
            catch (Exception e) {
                // The trace goes to System.out so it appears in the captured lines that a failed
                // assertion dumps.
                e.printStackTrace(System.out);
            }
        }

        /**
         * Whether a PDF, RTF or Excel report shows words: the label of the issue groups' titles, and
         * no label made of a key (Reporting, DisplayName) and no severity or decision name (MAJOR,
         * NONE, REJECT) where the bundles have words. The XML keeps the names as its data.
         */
        private static boolean showsWords(ReportFormat format, File file) throws Exception {
            // Gets the report's text by format, then needs the word Title and none of the listed
            // names as a whole word.
            String text;
            if (format == ReportFormat.PDF) {
                // PDF text is pulled with PDFBox's text stripper.
                try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.pdmodel.PDDocument.load(file)) {
                    text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
                }
            }
            else if (format == ReportFormat.EXCEL) {
                // Excel text is every cell's string form, one per line, over all sheets and rows.
                StringBuilder cells = new StringBuilder();
                try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
                    for (org.apache.poi.ss.usermodel.Sheet sheet : workbook) {
                        for (Row row : sheet) {
                            row.forEach(cell -> cells.append(cell).append('\n'));
                        }
                    }
                }
                text = cells.toString();
            }
            else if (format == ReportFormat.RTF) {
                // RTF is read as raw bytes decoded as ISO-8859-1, so control words are part of the
                // searched text.
                text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
            }
            else {
                // XML and any other format pass unchecked.
                return true;
            }
            // Word boundaries make MAJOR in "Severity: MAJOR" fail the test, while MAJORITY inside
            // a longer word would not.
            return text.contains("Title") && !java.util.regex.Pattern
                .compile("\\b(Reporting|DisplayName|MAJOR|NORMAL|MINOR|NONE|ACCEPT|REJECT|INFO)\\b").matcher(text).find();
        }

        /**
         * Exceptions from the task are printed and swallowed, so a failing event-thread step does
         * not end the job.
         */
        private static void run(Runnable job) {
            try {
                SwingUtilities.invokeAndWait(job);
            }
            catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        /**
         * The checking view's panel, cast to its concrete type; used as the source of the view's
         * actions and for selection.
         */
        private CheckingViewPanel checkingView() {
            return (CheckingViewPanel) checking.getCheckingView().getViewPanel();
        }

        /** Selects the rule in the checking view once its row shows; the plug-in's events reach the other views. */
        private void select(ConstraintControlInterface rule) throws Exception {
            // Tries up to 100 times, the first at once and then 100 ms apart, until the rule is
            // among the view's selection; if it never shows, the method returns without an error.
            boolean[] selected = new boolean[1];
            for (int i = 0; i < 100 && !selected[0]; i++) {
                Thread.sleep(i == 0 ? 0 : 100);
                SwingUtilities.invokeAndWait(() -> {
                    checkingView().select(rule);
                    selected[0] = checkingView().getSelected().contains(rule);
                });
            }
            // Two empty tasks on the event thread let events queued by the selection run first, so
            // the other views have updated before the caller reads them.
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(() -> { });
        }

        /** Waits for a shown window holding a component of the type, and answers it on the event thread. */
        private static <T> void answer(Class<T> type, Consumer<T> answer) {
            // Answers as soon as a matching component shows, without waiting for a default button.
            answer(type, answer, false);
        }

        /**
         * The watcher polls every 100 ms, up to 1200 times (about two minutes), on its own thread;
         * it answers the first showing window holding a matching component once, through
         * invokeLater, then stops; an interrupt also stops it.
         */
        private static <T> void answer(Class<T> type, Consumer<T> answer, boolean whenDefaultEnabled) {
            new Thread(() -> {
                for (int i = 0; i < 1200; i++) {
                    for (Window window : Window.getWindows()) {
                        // Hidden windows are skipped, so a dialog that was closed but not disposed
                        // is not answered again.
                        T found = window.isShowing() ? find(window, type) : null;
                        if (found != null && (!whenDefaultEnabled || (window instanceof JDialog
                            && ((JDialog) window).getRootPane().getDefaultButton() != null
                            && ((JDialog) window).getRootPane().getDefaultButton().isEnabled()))) {
                            SwingUtilities.invokeLater(() -> answer.accept(found));
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }).start();
        }

        /**
         * Depth-first search that checks the container itself before its children and returns the
         * first match, or null when nothing matches.
         */
        private static <T> T find(Container container, Class<T> type) {
            if (type.isInstance(container)) {
                return type.cast(container);
            }
            for (Component child : container.getComponents()) {
                T found = child instanceof Container ? find((Container) child, type) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
