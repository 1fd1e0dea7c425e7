/*
 * Starts the viewer once, runs Jobs inside it, and lets each test check for exact lines the jobs
 * printed, each tagged by a leading keyword. Jobs runs its steps in a fixed order on one open
 * model: opening the house, adding two slides from the 3D view, the slide show, an Excel import,
 * BCF 1.0, 2.0 and 2.1 export and import, laterJobs, slideJobs, and the two single-slide BCF 2.0
 * exports. The steps share state: laterJobs uses the presentation named "Imported 2.0" and the 2.0
 * file that the BCF loop left behind, and slideJobs works on slides added earlier. Actions that
 * open modal dialogs are started with invokeLater, and answer, polling from the job thread, fills
 * in and closes the dialog.
 */
package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.constraints.construction.SpaceValidationCheck;
import com.renlerex.resource.ResourceFile;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.util.reporting.ui.AbstractTemplatePanel;
import com.renlerex.saf.plugins.batchplugin.tasks.PresentationFromITOTask;
import com.renlerex.saf.plugins.batchplugin.tasks.PresentationFromItoParameters;
import com.renlerex.saf.plugins.checkingplugin.BCFv2Reporter;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.actions.ConvertToPresentationAction;
import com.renlerex.saf.plugins.itoplugin.data.ComponentTypeColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.ui.CommentsPanel;
import com.renlerex.saf.plugins.presentationplugin.ui.CreatePresentationReportDialog;
import com.renlerex.saf.plugins.presentationplugin.ui.IssueListTable;
import com.renlerex.saf.plugins.presentationplugin.ui.NewPresentationFromITODialog;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.greenox.DummyViewpoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.saf.plugins.externaldataplugin.excel.ui.SheetTableModel;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.smc.GatedStart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipFile;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Presentation jobs run inside the free viewer started as its users start it, on the sample house
 * opened as users open it: slides added from the 3D view, slide show, Excel rows to a presentation,
 * BCF 1.0, 2.0 and 2.1 exports through the viewer's dialogs imported back into new presentations,
 * slide and presentation updates, rename, reports, and presentations from an ITO and from results;
 * checker-only jobs run through their own classes behind the gate.
 */
public class PresentationJobsTest {

    /**
     * Shared by every test and filled once in runJobs, so a step that fails shows up as missing
     * lines in any test that checks that step's lines.
     */
    private static List<String> out;

    @BeforeClass
    public static void runJobs() throws Exception {
        out = GatedStart.run(240, "--job", Jobs.class.getName(), "com.renlerex.smc.SMC");
    }

    /**
     * List.contains needs the whole line to match exactly; the failure message lists everything
     * printed.
     */
    private static void assertLine(String line) {
        assertTrue(String.join("\n", out), out.contains(line));
    }

    /** The slide show starts at the first slide when none is selected. */
    @Test
    public void slideShowSelectsTheFirstSlide() {
        // The job clears the slide selection before starting the show, so the title printed is
        // that of the slide the show picked; if there is no current slide, the line reads
        // "current=null".
        assertLine("SLIDESHOW current=Door too narrow");
    }

    /** Excel rows become slides; the header row is no slide. */
    @Test
    public void excelRowsBecomeSlidesWithoutTheHeader() {
        // The titles are joined by titles(), in Slide.SLIDE_COMPATOR order with "|" between them.
        assertLine("EXCEL Review: Door too narrow|Stair too steep");
        // The sheet's first row holds "Name" in the column mapped to the presentation name; a
        // count of 0 shows that this row made no presentation.
        assertLine("EXCEL presentations named Name: 0");
    }

    /** Each BCF file, exported through the viewer's dialogs, holds a snapshot and a viewpoint per slide, names the model in each markup and imports back with its comments. */
    @Test
    public void bcfExportsHoldSnapshotsAndViewpointsAndImportBack() {
        // The same three lines are checked for each version, so a version whose export or import
        // differs is seen by its own lines.
        for (String version : new String[] {"1.0", "2.0", "2.1"}) {
            // Two commented slides give two .png and two .bcfv entries; models counts markup.bcf
            // files that contain "<File".
            assertLine("BCF " + version + " snapshots=2 viewpoints=2 models=2");
            assertLine("BCF " + version + " read as " + version);
            // Each slide prints as title, snapshot flag, camera flag and comment texts; bcf()
            // sorts these strings, so the order in the archive does not matter.
            assertLine("BCF " + version + " imported: Door too narrow[snapshot camera Widen it]"
                    + "|Stair too steep[snapshot camera Widen it]");
        }
    }

    /** A viewpoint left with the placeholder snapshot and no visualization is still exported as BCF 2.0. */
    @Test
    public void bcfExportWritesAViewpointWithoutVisualization() {
        // placeholderBcf prints the reporter's result and the number of .bcfv entries; 1 means the
        // viewpoint was written.
        assertLine("BCF 2.0 placeholder written true viewpoints 1");
    }

    /** A viewpoint without a snapshot is listed in the BCF 2.0 markup by its GUID alone, naming no file that the archive lacks. */
    @Test
    public void bcfExportNamesNoFileForAViewpointWithoutSnapshot() {
        // "listed" counts "<Viewpoints " in the markup; "missing" counts Viewpoint and Snapshot
        // names that have no entry in the slide's folder.
        assertLine("BCF 2.0 without snapshot: listed 2 named but missing 0");
    }

    /** Slides are marked and unmarked, also in a sorted list, get a new viewpoint, are copied and pasted. */
    @Test
    public void slidesAreMarkedEditedAndPasted() {
        // Rows 0 and 1 are marked, then row 1 alone is unmarked, which leaves 1 marked.
        assertLine("MARK 2 UNMARK 1");
        assertLine("EDIT viewpoints 1->2");
        assertLine("EDIT snapshot true camera true");
        assertLine("PASTE slides 2->3");
        // After the descending sort, view row 0 is some model row other than 0, which is unmarked,
        // so the selection holds an unmarked slide and no marked one.
        assertLine("MARK sorted: other row true unmarked true marked false");
    }

    /** Slides added from the 3D view hold its snapshot, camera and visible components, also after a slide was selected. */
    @Test
    public void slidesAreAddedFromThe3DView() {
        // Two add-slide runs give two slides; the second must have a coloured snapshot, a camera
        // key frame and visible components.
        assertLine("ADD slides 2 snapshot true camera true components true");
    }

    /** An updated slide takes the camera's new view. */
    @Test
    public void updatedSlideTakesTheNewView() {
        // The key frame's target location is compared before and after the camera turns.
        assertLine("UPDATE SLIDE camera moved true");
    }

    /** A presentation updated from a BCF file gets back the slide it lacked. */
    @Test
    public void presentationIsUpdatedFromBcf() {
        // The "Imported 2.0" copy drops to 1 slide and returns to 2 when it is updated from the
        // 2.0 file.
        assertLine("UPDATE BCF slides 1->2 Door too narrow|Stair too steep");
    }

    /** The rename dialog's answer becomes the presentation's name. */
    @Test
    public void presentationIsRenamed() {
        assertLine("RENAME Renamed review");
    }

    /** The presentation report fills the report dialog's default Excel template with the slides and their snapshots. */
    @Test
    public void presentationReportFillsTheExcelTemplate() {
        // "true" means a cell of the first sheet contains "Door too narrow"; pictures counts the
        // images in the whole workbook.
        assertLine("REPORT EXCEL true pictures 2");
    }

    /** An ITO's rows become slides. */
    @Test
    public void presentationIsMadeFromAnIto() {
        // The line expects as many slides as ITO rows, 7 of each on the sample house.
        assertLine("ITO rows 7 slides 7");
    }

    /** Checking results become slides, and a removed one comes back by updating from the results. */
    @Test
    public void presentationIsMadeAndUpdatedFromResults() {
        assertLine("RESULTS problems 2 slides 2");
        // The first sorted slide is removed and the update brings the count from 1 back to 2.
        assertLine("UPDATE RESULTS slides 1->2");
    }

    /** A comment typed while no problem is shown is not stored, and the next problem is still shown. */
    @Test
    public void commentTypedWithoutProblemDoesNotStopShowingTheNext() {
        // The table must show exactly the slide's comments and their total must not grow, so the
        // text typed early was not stored.
        assertLine("COMMENT typed without problem: slide shown, comments kept true");
    }

    /** The presentation report is written as PDF and RTF. */
    @Test
    public void presentationReportIsWrittenAsPdfAndRtf() {
        // A report counts as written when its file is not empty.
        assertLine("REPORT PDF written");
        assertLine("REPORT RTF written");
    }

    /** The job, run inside the program. */
    public static class Jobs implements Runnable {

        /**
         * Steps run in this order because later ones rely on earlier state: the slides added here,
         * and the presentation and file left by the BCF loop.
         */
        @Override
        public void run() {
            try {
                openHouse();
                PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
                // A one-element array carries the result out of the lambda, whose captured locals
                // must be effectively final.
                Presentation[] made = new Presentation[1];
                SwingUtilities.invokeAndWait(() -> made[0] = panel.newPresentation("Coordination", "C-", false));
                Presentation review = made[0];
                // Selecting the presentation makes the panel's actions work on it.
                select(panel, review);
                // Slides are added from the 3D view by the add-slide action's worker.
                Java3dPlugin.getInstance().getCamera().lookFromDirection(new Vector3d(-1, -1.5, 1), 0);
                // The camera turn and zoom extents frame the house before any snapshot; the 2 s
                // pause lets the view draw.
                Action zoomExtents = Java3dPlugin.getInstance().getThreeDView().getThreeDViewToolbar().getZoomExtentsAction();
                SwingUtilities.invokeAndWait(() -> zoomExtents.actionPerformed(null));
                Thread.sleep(2000);
                for (String title : new String[] {"Door too narrow", "Stair too steep"}) {
                    // The count taken before each run also serves as the index where the new slide
                    // is read from the sorted list.
                    int count = review.getSlides().size();
                    // The action is a checker one; its worker is started as the action starts it.
                    Method addSlide = panel.getAddSlideAction().getClass().getDeclaredMethod("addSlide");
                    addSlide.setAccessible(true);
                    // addSlide is private and starts a worker, so it is called by reflection and
                    // the loop below waits up to 80 × 250 ms = 20 s for the count to grow. If it
                    // never grows, get(count) throws and run ends with a RuntimeException.
                    addSlide.invoke(panel.getAddSlideAction());
                    for (int i = 0; i < 80 && review.getSlides().size() == count; i++) {
                        Thread.sleep(250);
                    }
                    Slide slide = sorted(review).get(count);
                    // A title and a comment make this one of the commented slides that the BCF
                    // exports hold.
                    slide.getCoordination().setTitle(title);
                    slide.getIssueViewpoint().getComments().addComment(new Date(), Session.getUserName(), "Widen it", "Error", "Open");
                }
                // The later slide is taken after the first one was selected, which shows the first one's viewpoint.
                IssueViewpoint added = sorted(review).get(1).getIssueViewpoint();
                // The snapshot counts only if coloured() finds the house in it, not just a
                // non-null image.
                System.out.println("ADD slides " + review.getSlides().size() + " snapshot "
                        + (added.getSnapshot() != null && coloured(added.getSnapshot().getImage()))
                        + " camera " + (added.getAnimationKeyFrame() != null)
                        + " components " + !added.getVisualization().getVisualizationComponents().isEmpty());
                // The list is refreshed and its selection cleared inside the same event-thread
                // task that starts the show and reads the current slide, so nothing changes
                // between those steps.
                SwingUtilities.invokeAndWait(() -> {
                    panel.getListModel().updateSlideList();
                    panel.getSlideList().clearSelection();
                    PresentationPlugin.getInstance().getSlideShowAction().actionPerformed(null);
                    Slide current = panel.getCurrentSlide();
                    System.out.println("SLIDESHOW current=" + (current == null ? null : current.getCoordination().getTitle()));
                });
                excel(panel);
                File bcf20 = null;
                // The presentation is selected again before each export, so every export starts
                // from it whatever the previous import left selected.
                for (String version : new String[] {"1.0", "2.0", "2.1"}) {
                    select(panel, review);
                    File file = bcf(panel, version);
                    // Only the 2.0 archive is kept, for the update-from-BCF step.
                    bcf20 = "2.0".equals(version) ? file : bcf20;
                }
                laterJobs(panel, review, bcf20);
                slideJobs(panel, review);
                placeholderBcf(panel);
                unshotBcf(panel);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** Opens the sample house as the File menu does and confirms the model domain dialog once the import ended. */
        private static void openHouse() throws Exception {
            // The resource is copied to a real file in a temporary folder, since the open action
            // takes files.
            File ifc = new File(Files.createTempDirectory("house").toFile(), "house-ifc2x3.ifc");
            try (InputStream in = PresentationJobsTest.class.getResourceAsStream("/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc")) {
                Files.copy(in, ifc.toPath());
            }
            ProductModelHandlingPlugin products = ProductModelHandlingPlugin.getInstance();
            SwingUtilities.invokeAndWait(() -> products.getMultiModelOpenAction().openModels(new File[] {ifc}));
            // Polls up to 480 × 250 ms = 120 s for a showing dialog with an enabled default button
            // and clicks it once. Setting i to 480 ends the outer loop after this sleep, while
            // break leaves only the window loop.
            for (int i = 0; i < 480; i++) {
                for (Window window : Window.getWindows()) {
                    JButton ok = window instanceof JDialog && window.isShowing() ? ((JDialog) window).getRootPane().getDefaultButton() : null;
                    if (ok != null && ok.isEnabled()) {
                        SwingUtilities.invokeAndWait(ok::doClick);
                        i = 480;
                        break;
                    }
                }
                Thread.sleep(250);
            }
            // Then waits up to 120 × 500 ms = 60 s until a current model exists and the handler is
            // no longer busy.
            for (int i = 0; i < 120 && (products.getCurrentModel() == null || products.isBusy()); i++) {
                Thread.sleep(500);
            }
        }

        /**
         * Rows are compared by identity with the presentation in column 0; if no row holds it, the
         * selection stays as it was.
         */
        private static void select(PresentationPluginPanel panel, Presentation presentation) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                // As a click on the presentation's row.
                JTable presentations = panel.getPresentationList();
                for (int row = 0; row < presentations.getRowCount(); row++) {
                    if (presentations.getValueAt(row, 0) == presentation) {
                        presentations.changeSelection(row, 0, false, false);
                    }
                }
            });
        }

        /**
         * Reads a private action field by name; a wrong name ends the job through the wrapped
         * reflection error.
         */
        private static Action action(PresentationPluginPanel panel, String field) {
            try {
                java.lang.reflect.Field found = PresentationPluginPanel.class.getDeclaredField(field);
                found.setAccessible(true);
                return (Action) found.get(panel);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        /** Update a slide, update from BCF, rename, report from an Excel template, from ITO, from results. */
        private static void laterJobs(PresentationPluginPanel panel, Presentation review, File bcf) throws Exception {
            // Update slide: the camera is turned, the selected slide takes the new view.
            Slide first = sorted(review).get(0);
            // A new Point3d keeps the old value, so the check below compares against it even if
            // the key frame's own point is changed in place.
            Point3d before = new Point3d(first.getIssueViewpoint().getAnimationKeyFrame().getTargetLocation());
            Java3dPlugin.getInstance().getCamera().lookFromDirection(new Vector3d(1, 2, 1), 0);
            Thread.sleep(1000);
            select(panel, review);
            SwingUtilities.invokeAndWait(() -> {
                JTable list = panel.getSlideList();
                for (int row = 0; row < list.getRowCount(); row++) {
                    // View rows are mapped to model rows because the list may be sorted, and the
                    // slide is found by identity.
                    if (panel.getListModel().getElementAt(list.convertRowIndexToModel(row)) == first) {
                        list.setRowSelectionInterval(row, row);
                    }
                }
                ((Action) panel.getUpdateSlideAction()).actionPerformed(null);
            });
            // Polls up to 40 × 250 ms = 10 s for the target location to change.
            for (int i = 0; i < 40 && before.equals(first.getIssueViewpoint().getAnimationKeyFrame().getTargetLocation()); i++) {
                Thread.sleep(250);
            }
            System.out.println("UPDATE SLIDE camera moved "
                    + !before.equals(first.getIssueViewpoint().getAnimationKeyFrame().getTargetLocation()));

            // Update from BCF: a slide removed from an imported copy comes back from the file.
            Presentation copy = null;
            // The last presentation named "Imported 2.0" wins; bcf() created it in the 2.0 pass.
            for (Presentation presentation : PresentationUtils.getAllPresentations()) {
                copy = "Imported 2.0".equals(presentation.getName()) ? presentation : copy;
            }
            PresentationUtils.removeSlide(copy, sorted(copy).get(1));
            int count = copy.getSlides().size();
            select(panel, copy);
            // invokeLater, because the action opens a modal dialog that would block an
            // invokeAndWait; answer then hands the file chooser the 2.0 archive.
            SwingUtilities.invokeLater(() -> action(panel, "updatePresentationFromBCFAction").actionPerformed(null));
            answer(null, bcf);
            System.out.println("UPDATE BCF slides " + count + "->" + copy.getSlides().size() + " " + titles(copy));

            // Rename through the action's dialog.
            select(panel, copy);
            // The rename dialog is an input pane, so answer types the new name into its text
            // field.
            SwingUtilities.invokeLater(() -> action(panel, "renamePresentationAction").actionPerformed(null));
            answer("Renamed review", null);
            System.out.println("RENAME " + copy.getName());

            // Presentation report from an Excel template written as the report dialog writes it.
            File dir = bcf.getParentFile();
            File template = new File(dir, "template.xlsx");
            // The private createTemplate of the template panel inside the report dialog writes the
            // template; the dialog is disposed in finally, whether or not that works.
            SwingUtilities.invokeAndWait(() -> {
                CreatePresentationReportDialog dialog = new CreatePresentationReportDialog(null, new ReportingSettings(true), "Report", new Vector<>());
                try {
                    Method create = find(dialog, AbstractTemplatePanel.class).getClass().getDeclaredMethod("createTemplate", File.class);
                    create.setAccessible(true);
                    create.invoke(find(dialog, AbstractTemplatePanel.class), template);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                } finally {
                    dialog.dispose();
                }
            });
            ReportingSettings settings = new ReportingSettings(true);
            settings.setFormats(new ReportingSettings.ReportFormat[] {ReportingSettings.ReportFormat.EXCEL});
            // The template is passed as a PresentationReportTemplate resource, with EXCEL as the
            // only format.
            settings.setXlsTemplateResource(new ResourceFile(template, ResourceType.PresentationReportTemplate.name()));
            File xlsx = new File(dir, "report.xlsx");
            Reporting.createReport(settings, new PresentationContentFilter(), xlsx, PresentationPlugin.getInstance().getReportFiller(), false, null);
            // All cells of the first sheet are joined with '|' so the title can be found in any
            // cell.
            try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
                StringBuilder cells = new StringBuilder();
                for (Row row : workbook.getSheetAt(0)) {
                    row.forEach(cell -> cells.append(cell.toString()).append('|'));
                }
                System.out.println("REPORT EXCEL " + cells.toString().contains("Door too narrow") + " pictures "
                        + workbook.getAllPictures().size());
            }

            // New presentation from an ITO: one row per component type, through the dialog's parameters and the task.
            ItoSettings ito = new ItoSettings("Types");
            ito.addColumn(new ComponentTypeColumn());
            ito.setUseGrouping(true);
            // The private populate(true) fills the ITO's rows before the dialog reads them.
            Method populate = ItoSettings.class.getDeclaredMethod("populate", boolean.class);
            populate.setAccessible(true);
            populate.invoke(ito, true);
            // The dialog is built only to get its parameters, which the task then runs with on
            // this thread.
            PresentationFromItoParameters parameters = new NewPresentationFromITODialog(ito, "Types").getParameters();
            parameters.setPresentationName("From ITO");
            parameters.setPrefix("I-");
            new PresentationFromITOTask(parameters).run();
            Presentation fromIto = null;
            // The last presentation named "From ITO" wins, and -1 is printed if there is none.
            for (Presentation presentation : PresentationUtils.getAllPresentations()) {
                fromIto = "From ITO".equals(presentation.getName()) ? presentation : fromIto;
            }
            System.out.println("ITO rows " + ito.getRows().length + " slides " + (fromIto == null ? -1 : fromIto.getSlides().size()));

            // From results: a rule checked by its own check, converted as the new-presentation dialog's results choice does.
            ConstraintModel ruleset = CheckingPlugin.getInstance().getModelFactory().createModel();
            ruleset.setDescriptiveName("Spaces");
            Constraint rule = new SpaceValidationCheck();
            rule.getIndex().setValue(0, true);
            ruleset.add(rule);
            // The rule set is saved to a .cset file and opened again, so the check that runs comes
            // from the opened model, as it would from a file.
            File cset = new File(dir, "spaces.cset");
            ruleset.setFile(cset);
            Model.saveModel(ruleset, cset);
            ConstraintModel opened = CheckingPlugin.getInstance().getOpenAction().openModel(cset, true);
            Constraint check = opened.findAll(Constraint.class)[0];
            check.runCheck(null);
            // Two issues get a viewpoint from the 3D view, as the results view's add-viewpoint action makes one.
            for (Problem issue : new ArrayList<>(check.getProblems()).subList(0, 2)) {
                IssueViewpoint viewpoint = new IssueViewpoint();
                viewpoint.update(ProductModelHandlingPlugin.getInstance().getCurrentModel());
                issue.setIssueViewpoint(viewpoint);
            }
            ArrayList<ProblemStateInterface> problems = new ArrayList<>();
            // findProblems gathers the opened model's problems into the list that the conversion
            // uses.
            ConvertToPresentationAction.findProblems(opened, problems);
            Presentation[] results = new Presentation[1];
            // Creating the presentation and converting into it happen in one event-thread task.
            SwingUtilities.invokeAndWait(() -> {
                results[0] = PresentationPlugin.getInstance().getNewPresentationAction().createNewPresentation("Results", "R-", false);
                ConvertToPresentationAction.convertToPresentation(results[0], Collections.singletonList(opened), problems);
            });
            System.out.println("RESULTS problems " + problems.size() + " slides " + results[0].getSlides().size());

            // Update from results: a removed slide comes back through the action's dialog.
            PresentationUtils.removeSlide(results[0], sorted(results[0]).get(0));
            count = results[0].getSlides().size();
            select(panel, results[0]);
            SwingUtilities.invokeLater(() -> action(panel, "updatePresentationFromResultsAction").actionPerformed(null));
            // With no text and no file, answer clicks the dialog's default button, or, for an
            // option pane, confirms its initial selection.
            answer(null, null);
            // Polls up to 10 s for the removed slide to come back.
            for (int i = 0; i < 40 && results[0].getSlides().size() == count; i++) {
                Thread.sleep(250);
            }
            System.out.println("UPDATE RESULTS slides " + count + "->" + results[0].getSlides().size());
        }

        /** Checker-only slide actions are run through their own worker code, as behind the gate. */
        private static void slideJobs(PresentationPluginPanel panel, Presentation review) throws Exception {
            select(panel, review);
            // Only the parent folder of this path is used; the reports go next to it.
            File file = new File(Files.createTempDirectory("report").toFile(), "review");
            for (ReportingSettings.ReportFormat format : new ReportingSettings.ReportFormat[] {ReportingSettings.ReportFormat.PDF, ReportingSettings.ReportFormat.RTF}) {
                ReportingSettings settings = new ReportingSettings(true);
                settings.setFormats(new ReportingSettings.ReportFormat[] {format});
                // The extension is the format's lower-case name, so PDF gives report.pdf and RTF
                // gives report.rtf.
                File report = new File(file.getParentFile(), "report." + format.name().toLowerCase());
                Reporting.createReport(settings, new PresentationContentFilter(), report, PresentationPlugin.getInstance().getReportFiller(), false, null);
                System.out.println("REPORT " + format + (report.length() > 0 ? " written" : " empty"));
            }
            SwingUtilities.invokeAndWait(() -> {
                try {
                    panel.getSlideList().setRowSelectionInterval(0, 1);
                    for (boolean mark : new boolean[] {true, false}) {
                        Object action = mark ? panel.getMarkSlidesAction() : panel.getUnmarkSlidesAction();
                        // applyMark is private, so it is called by reflection with the slide list
                        // and the mark flag.
                        Method apply = action.getClass().getDeclaredMethod("applyMark", JTable.class, boolean.class);
                        apply.setAccessible(true);
                        apply.invoke(action, panel.getSlideList(), mark);
                        System.out.print(mark ? "MARK " : " UNMARK ");
                        System.out.print(panel.getListModel().getMarkedSlides().size());
                        // After each pass only row 1 stays selected, so the unmark pass touches
                        // that one slide.
                        panel.getSlideList().setRowSelectionInterval(1, 1);
                    }
                    System.out.println();
                    Slide slide = panel.getCurrentSlide();
                    int before = slide.getIssueViewpoints().size();
                    Method getEdit = PresentationPluginPanel.class.getDeclaredMethod("getEditSlideAction");
                    getEdit.setAccessible(true);
                    Object edit = getEdit.invoke(panel);
                    // editSlide gets the current slide and the flags true and false; the viewpoint
                    // count is compared before and after.
                    Method editSlide = edit.getClass().getDeclaredMethod("editSlide", Slide.class, boolean.class, boolean.class);
                    editSlide.setAccessible(true);
                    editSlide.invoke(edit, slide, true, false);
                    System.out.println("EDIT viewpoints " + before + "->" + slide.getIssueViewpoints().size());
                    // If the edited viewpoint had no snapshot, getImage fails here and the block
                    // rethrows it.
                    System.out.println("EDIT snapshot " + coloured(slide.getIssueViewpoint().getSnapshot().getImage())
                            + " camera " + (slide.getIssueViewpoint().getAnimationKeyFrame() != null));
                    slide.getIssueViewpoint().getComments().addComment(new Date(), Session.getUserName(), "Still narrow", "Error", "Open");
                    panel.getSlideList().setRowSelectionInterval(0, 0);
                    ((Action) panel.getCopySlideAction()).actionPerformed(null);
                    // Paste goes after the slide selected in the issue sorter (a checker view).
                    PresentationPlugin.getInstance().getIssueSorterView().setVisible(true);
                    panel.getIssueSorterListPanel().rebuildUI();
                    panel.getIssueSorterListPanel().addToSelection(sorted(review).get(1));
                    int count = review.getSlides().size();
                    ((Action) panel.getPasteSlideAction()).actionPerformed(null);
                    System.out.println("PASTE slides " + count + "->" + review.getSlides().size());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            SwingUtilities.invokeAndWait(() -> {
                // As typed into the comments field of the details view before any slide is selected.
                CommentsPanel comments = new CommentsPanel(5, false);
                // The text is typed before the panel has any slide, as a user would type it early.
                find(comments, JTextField.class).setText("Typed early");
                Slide slide = sorted(review).get(0);
                // The comments of all the slide's viewpoints are summed, and the table's rows are
                // compared with that total.
                int before = slide.getIssueViewpoints().stream().mapToInt(v -> v.getComments().size()).sum();
                comments.setProblemStateInterface(slide);
                System.out.println("COMMENT typed without problem: slide shown, comments kept "
                        + (find(comments, JTable.class).getRowCount() == before
                        && slide.getIssueViewpoints().stream().mapToInt(v -> v.getComments().size()).sum() == before));
            });
            SwingUtilities.invokeAndWait(() -> {
                // Sorted by number downwards, the slide of model row 0 alone marked, the first row selected.
                IssueListTable list = panel.getSlideList();
                // Sorted on view column 2, downwards.
                list.getRowSorter().setSortKeys(Collections.singletonList(new RowSorter.SortKey(2, SortOrder.DESCENDING)));
                for (int row = 0; row < list.getModel().getRowCount(); row++) {
                    // Column 0 takes the mark flag: true for model row 0 only, false for every
                    // other row.
                    list.getModel().setValueAt(row == 0, row, 0);
                }
                list.setRowSelectionInterval(0, 0);
                // As the mark actions are enabled: mark for an unmarked slide, unmark for a marked one.
                System.out.println("MARK sorted: other row " + (list.convertRowIndexToModel(0) != 0) + " unmarked "
                        + list.atLeastOneMarkStateInSelection(false) + " marked " + list.atLeastOneMarkStateInSelection(true));
            });
        }

        /** A slide whose last viewpoint was removed, as the viewpoint panel leaves it, exported as the panel exports BCF 2.0. */
        private static void placeholderBcf(PresentationPluginPanel panel) throws Exception {
            Presentation[] made = new Presentation[1];
            SwingUtilities.invokeAndWait(() -> made[0] = panel.newPresentation("Placeholder", "P-", false));
            // The new empty slide gets a comment and the placeholder snapshot from DummyViewpoint,
            // so it is exported with its viewpoint left without a visualization.
            Slide slide = made[0].createEmptySlide();
            slide.getIssueViewpoint().getComments().addComment(new Date(), Session.getUserName(), "View removed", "Error", "Open");
            slide.getIssueViewpoint().setSnapshot(DummyViewpoint.createSnapshot());
            File file = new File(Files.createTempDirectory("placeholder").toFile(), "issues.bcfzip");
            // The BCF 2.0 reporter is called directly with the one slide; its boolean result is
            // printed.
            boolean written = new BCFv2Reporter(file, new ReportingSettings(true)).report(new Slide[] {slide});
            try (ZipFile zip = new ZipFile(file)) {
                System.out.println("BCF 2.0 placeholder written " + written + " viewpoints "
                        + Collections.list(zip.entries()).stream().filter(e -> e.getName().endsWith(".bcfv")).count());
            }
        }

        /** A slide that keeps a viewpoint without snapshot, as an issue's location-only one, beside one from the 3D view, exported as BCF 2.0. */
        private static void unshotBcf(PresentationPluginPanel panel) throws Exception {
            Presentation[] made = new Presentation[1];
            SwingUtilities.invokeAndWait(() -> made[0] = panel.newPresentation("Unshot", "U-", false));
            Slide slide = made[0].createEmptySlide();
            IssueViewpoint shown = new IssueViewpoint();
            shown.update(ProductModelHandlingPlugin.getInstance().getCurrentModel());
            // The viewpoint taken from the current model replaces the slide's own one.
            slide.setIssueViewpoint(shown);
            File file = new File(Files.createTempDirectory("unshot").toFile(), "issues.bcfzip");
            new BCFv2Reporter(file, new ReportingSettings(true)).report(new Slide[] {slide});
            try (ZipFile zip = new ZipFile(file)) {
                // Each slide's files sit in a folder named after its GUID.
                String folder = slide.getGuid() + "/";
                String markup = new String(zip.getInputStream(zip.getEntry(folder + "markup.bcf")).readAllBytes(), "UTF-8");
                // Captures the text of each Viewpoint or Snapshot element; each name must exist as
                // an entry in that folder.
                java.util.regex.Matcher named = java.util.regex.Pattern.compile("<(?:Viewpoint|Snapshot)>([^<]+)<").matcher(markup);
                int missing = 0;
                while (named.find()) {
                    missing += zip.getEntry(folder + named.group(1)) == null ? 1 : 0;
                }
                // Splitting on "<Viewpoints " gives one piece more than there are occurrences, so
                // two listed viewpoints give three pieces.
                System.out.println("BCF 2.0 without snapshot: listed " + (markup.split("<Viewpoints ").length - 1) + " named but missing " + missing);
            }
        }

        /** Answers the next modal dialog: an input pane with the text, a file chooser with the file. */
        private static void answer(String text, File file) throws Exception {
            // Polls up to 80 × 250 ms = 20 s for a showing modal dialog, answers the first one it
            // finds, pauses 1 s and returns; with no dialog it throws.
            for (int i = 0; i < 80; i++) {
                Thread.sleep(250);
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal()) {
                        JFileChooser chooser = find((JDialog) window, JFileChooser.class);
                        JOptionPane pane = find((JDialog) window, JOptionPane.class);
                        SwingUtilities.invokeAndWait(() -> {
                            // A file chooser takes the file; a dialog without an option pane gets
                            // its default button clicked; an option pane gets the text.
                            if (chooser != null) {
                                chooser.setSelectedFile(file);
                                chooser.approveSelection();
                            } else if (pane == null) {
                                ((JDialog) window).getRootPane().getDefaultButton().doClick();
                            } else {
                                JTextField field = find(pane, JTextField.class);
                                if (field != null) {
                                    field.setText(text);
                                }
                                // For a pane without a text field the input value does the
                                // choosing: bcf passes the version, such as "2.0", here; with a
                                // null text the initial selection is confirmed.
                                pane.setInputValue(text != null ? text : pane.getInitialSelectionValue());
                                pane.setValue(JOptionPane.OK_OPTION);
                            }
                        });
                        Thread.sleep(1000);
                        return;
                    }
                }
            }
            throw new IllegalStateException("no dialog");
        }

        /**
         * Depth-first search that returns the first component of the type, in the container's
         * child order, or null; the container itself is not tested.
         */
        private static <T> T find(Container container, Class<T> type) {
            for (Component component : container.getComponents()) {
                T found = type.isInstance(component) ? type.cast(component)
                        : component instanceof Container ? find((Container) component, type) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /** Whether the image shows the house: coloured pixels on the grey background. */
        private static boolean coloured(java.awt.image.BufferedImage image) {
            // Samples every fifth pixel each way. A sample counts when red and blue differ by more
            // than 24, which no grey pixel does. For a 500 × 400 image that is 8000 samples, of
            // which at least 101 must count.
            int coloured = 0;
            for (int x = 0; x < image.getWidth(); x += 5) {
                for (int y = 0; y < image.getHeight(); y += 5) {
                    java.awt.Color c = new java.awt.Color(image.getRGB(x, y));
                    coloured += Math.max(c.getRed(), c.getBlue()) - Math.min(c.getRed(), c.getBlue()) > 24 ? 1 : 0;
                }
            }
            return coloured > 100;
        }

        private static void excel(PresentationPluginPanel panel) throws Exception {
            File file = File.createTempFile("slides", ".xlsx");
            try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream stream = new FileOutputStream(file)) {
                Sheet sheet = workbook.createSheet("Issues");
                // One header row, then two data rows with the same name and prefix, which should
                // give one presentation with two slides.
                String[][] rows = {{"Name", "Prefix", "Title", "Description"},
                    {"Review", "R-", "Door too narrow", "Entrance"}, {"Review", "R-", "Stair too steep", "Hall"}};
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
                workbook.write(stream);
            }
            ExcelDataSource source = new ExcelDataSource(PresentationPlugin.getInstance().getDataSourceRequirement(), file);
            ColumnReference[] references = source.getColumnReferences();
            for (int i = 0; i < references.length; i++) {
                // The first four column references point to sheet columns 0 to 3; any further ones
                // get -1.
                references[i].setExternalColumn(i < 4 ? i : -1);
            }
            SheetTableModel sheet = new SheetTableModel(source.importWorkbook().getSheetAt(0));
            // The conversion runs on the event thread, and the job waits for it.
            SwingUtilities.invokeAndWait(() -> PresentationImportUtils.convertTableModelToPresentation(sheet.convert(source)));
            int header = 0;
            for (Presentation presentation : PresentationUtils.getAllPresentations()) {
                if ("Name".equals(presentation.getName())) {
                    header++;
                }
                if ("Review".equals(presentation.getName())) {
                    System.out.println("EXCEL Review: " + titles(presentation));
                }
            }
            System.out.println("EXCEL presentations named Name: " + header);
        }

        /** Exports the selected presentation's commented slides through the viewer's dialogs and imports the file back. */
        private static File bcf(PresentationPluginPanel panel, String version) throws Exception {
            // BCF 2.1 is written with the .bcf extension, the others with .bcfzip.
            File file = new File(Files.createTempDirectory("export").toFile(), "2.1".equals(version) ? "issues.bcf" : "issues.bcfzip");
            SwingUtilities.invokeLater(() -> PresentationPlugin.getInstance().getReportPresentationAction().actionPerformed(null));
            // The first dialog picks the version through the option pane, the second takes the
            // target file.
            answer(version, null);
            answer(null, file);
            try (ZipFile zip = new ZipFile(file)) {
                long snapshots = Collections.list(zip.entries()).stream().filter(e -> e.getName().endsWith(".png")).count();
                long viewpoints = Collections.list(zip.entries()).stream().filter(e -> e.getName().endsWith(".bcfv")).count();
                long models = 0;
                for (java.util.zip.ZipEntry entry : Collections.list(zip.entries())) {
                    // Counts markup files that name a model, found by "<File" in their UTF-8 text.
                    models += entry.getName().endsWith("markup.bcf") && new String(zip.getInputStream(entry).readAllBytes(), "UTF-8").contains("<File") ? 1 : 0;
                }
                System.out.println("BCF " + version + " snapshots=" + snapshots + " viewpoints=" + viewpoints + " models=" + models);
            }
            System.out.println("BCF " + version + " read as " + PresentationUtils.getBCFVersion(file));
            Presentation[] imported = new Presentation[1];
            SwingUtilities.invokeAndWait(() -> imported[0] = panel.newPresentation("Imported " + version, "", false));
            // The private importBcfFile reads the archive straight into the new presentation.
            Method importFile = PresentationPluginPanel.class.getDeclaredMethod("importBcfFile", File.class, Presentation.class);
            importFile.setAccessible(true);
            importFile.invoke(panel, file, imported[0]);
            // BCF 1.0 keeps no slide order: the slides are listed by title
            List<String> slides = new ArrayList<>();
            for (Slide slide : sorted(imported[0])) {
                IssueViewpoint viewpoint = slide.getIssueViewpoint();
                StringBuilder text = new StringBuilder();
                text.append(slide.getCoordination().getTitle()).append('[')
                        .append(viewpoint.getSnapshot() == null ? "-" : "snapshot")
                        .append(viewpoint.getAnimationKeyFrame() == null ? " -" : " camera");
                for (Comment comment : viewpoint.getComments()) {
                    text.append(' ').append(comment.getText());
                }
                text.append(']');
                slides.add(text.toString());
            }
            // Sorting the printed strings keeps the line the same for every version.
            Collections.sort(slides);
            System.out.println("BCF " + version + " imported: " + String.join("|", slides));
            return file;
        }

        private static List<Slide> sorted(Presentation presentation) {
            // Sorting a new list leaves the presentation's own slide list in its order.
            List<Slide> slides = new ArrayList<>(presentation.getSlides());
            slides.sort(Slide.SLIDE_COMPATOR);
            return slides;
        }

        private static String titles(Presentation presentation) {
            StringBuilder text = new StringBuilder();
            for (Slide slide : sorted(presentation)) {
                // "|" goes only between titles, so two slides give "A|B".
                text.append(text.length() == 0 ? "" : "|").append(slide.getCoordination().getTitle());
            }
            return text.toString();
        }
    }
}
