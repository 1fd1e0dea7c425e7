package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.bcf.BCFAgent;
import com.renlerex.sae.redox.Session;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.saf.plugins.checkingplugin.BCFReporter;
import com.renlerex.saf.plugins.checkingplugin.BCFv2Reporter;
import com.renlerex.saf.plugins.checkingplugin.Reporting;
import com.renlerex.saf.plugins.checkingplugin.ReportingSettings;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.excel.ExcelDataSource;
import com.renlerex.saf.plugins.externaldataplugin.excel.ui.SheetTableModel;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.presentationplugin.ui.PresentationPluginPanel;
import com.renlerex.saf.plugins.presentationplugin.wrappers.BCFObjectFactory;
import com.renlerex.smc.GatedStart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Presentation jobs run inside the free viewer started as its users start it, on an empty building
 * model (job F): slide show, Excel rows to a presentation, and BCF 1.0, 2.0 and 2.1 exports of
 * slides with a snapshot, a camera and a comment, imported back into new presentations.
 */
public class PresentationJobsTest {

    private static List<String> out;

    @BeforeClass
    public static void runJobs() throws Exception {
        out = GatedStart.run(240, "--job", Jobs.class.getName(), "com.renlerex.smc.SMC");
    }

    private static void assertLine(String line) {
        assertTrue(String.join("\n", out), out.contains(line));
    }

    /** The slide show starts at the first slide when none is selected. */
    @Test
    public void slideShowSelectsTheFirstSlide() {
        assertLine("SLIDESHOW current=Door too narrow");
    }

    /** Excel rows become slides; the header row is no slide. */
    @Test
    public void excelRowsBecomeSlidesWithoutTheHeader() {
        assertLine("EXCEL Review: Door too narrow|Stair too steep");
        assertLine("EXCEL presentations named Name: 0");
    }

    /** Each BCF file holds a snapshot and a viewpoint per slide and imports back with its comments. */
    @Test
    public void bcfExportsHoldSnapshotsAndViewpointsAndImportBack() {
        for (String version : new String[] {"1.0", "2.0", "2.1"}) {
            assertLine("BCF " + version + " snapshots=2 viewpoints=2");
            assertLine("BCF " + version + " read as " + version);
            assertLine("BCF " + version + " imported: Door too narrow[snapshot camera Widen it]"
                    + "|Stair too steep[snapshot camera Widen it]");
        }
    }

    /** Slides are marked and unmarked, get a new viewpoint, are copied and pasted. */
    @Test
    public void slidesAreMarkedEditedAndPasted() {
        assertLine("MARK 2 UNMARK 1");
        assertLine("EDIT viewpoints 1->2");
        assertLine("PASTE slides 2->3");
    }

    /** The viewer's export of commented slides answers its version and file dialogs and writes each slide. */
    @Test
    public void viewerExportsCommentedSlidesThroughItsDialogs() {
        assertLine("EXPORT 2.0 snapshots=2 viewpoints=2");
    }

    /** The presentation report is written as PDF and RTF. */
    @Test
    public void presentationReportIsWrittenAsPdfAndRtf() {
        assertLine("REPORT PDF written");
        assertLine("REPORT RTF written");
    }

    /** The job, run inside the program. */
    public static class Jobs implements Runnable {

        @Override
        public void run() {
            try {
                ProductModelFactory.getInstance().setModel(ProductModelFactory.getInstance().createModel());
                PresentationPluginPanel panel = PresentationPlugin.getInstance().getPanel();
                List<Slide> slides = new ArrayList<>();
                SwingUtilities.invokeAndWait(() -> {
                    Presentation review = panel.newPresentation("Coordination", "C-", false);
                    for (String title : new String[] {"Door too narrow", "Stair too steep"}) {
                        Slide slide = review.createEmptySlide();
                        slide.getCoordination().setTitle(title);
                        IssueViewpoint viewpoint = slide.getIssueViewpoint();
                        // Captured as a slide update does; the image and camera stand for the 3D canvas.
                        viewpoint.update(ProductModelFactory.getInstance().getModel());
                        viewpoint.setSnapshot(new Snapshot(image()));
                        viewpoint.setAnimationKeyFrame(new AnimationKeyFrame(new Point3d(5, -8, 3),
                                new Vector3d(-0.5, 0.8, -0.3), new Vector3d(0, 0, 1), false, 1, 0, false));
                        viewpoint.getComments().addComment(new Date(), Session.getUserName(), "Widen it", "Error", "Open");
                        slides.add(slide);
                    }
                    panel.getListModel().updateSlideList();
                    panel.getSlideList().clearSelection();
                    PresentationPlugin.getInstance().getSlideShowAction().actionPerformed(null);
                    Slide current = panel.getCurrentSlide();
                    System.out.println("SLIDESHOW current=" + (current == null ? null : current.getCoordination().getTitle()));
                });
                excel(panel);
                Slide[] toExport = slides.toArray(new Slide[0]);
                for (String version : new String[] {"1.0", "2.0", "2.1"}) {
                    bcf(panel, toExport, version);
                }
                slideJobs(panel, slides.get(0).getPresentation());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** Checker-only slide actions are run through their own worker code, as behind the gate. */
        private static void slideJobs(PresentationPluginPanel panel, Presentation review) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                JTable presentations = panel.getPresentationList();
                presentations.clearSelection();
                for (int row = 0; row < presentations.getRowCount(); row++) {
                    if (presentations.getValueAt(row, 0) == review) {
                        presentations.setRowSelectionInterval(row, row);
                    }
                }
            });
            File file = new File(Files.createTempDirectory("export").toFile(), "review.bcfzip");
            SwingUtilities.invokeLater(() -> PresentationPlugin.getInstance().getReportPresentationAction().actionPerformed(null));
            answer("2.0", null);
            answer(null, file);
            try (ZipFile zip = new ZipFile(file)) {
                long snapshots = Collections.list(zip.entries()).stream().filter(e -> e.getName().endsWith(".png")).count();
                long viewpoints = Collections.list(zip.entries()).stream().filter(e -> e.getName().endsWith(".bcfv")).count();
                System.out.println("EXPORT 2.0 snapshots=" + snapshots + " viewpoints=" + viewpoints);
            }
            for (ReportingSettings.ReportFormat format : new ReportingSettings.ReportFormat[] {ReportingSettings.ReportFormat.PDF, ReportingSettings.ReportFormat.RTF}) {
                ReportingSettings settings = new ReportingSettings(true);
                settings.setFormats(new ReportingSettings.ReportFormat[] {format});
                File report = new File(file.getParentFile(), "report." + format.name().toLowerCase());
                Reporting.createReport(settings, new PresentationContentFilter(), report, PresentationPlugin.getInstance().getReportFiller(), false, null);
                System.out.println("REPORT " + format + (report.length() > 0 ? " written" : " empty"));
            }
            SwingUtilities.invokeAndWait(() -> {
                try {
                    panel.getSlideList().setRowSelectionInterval(0, 1);
                    for (boolean mark : new boolean[] {true, false}) {
                        Object action = mark ? panel.getMarkSlidesAction() : panel.getUnmarkSlidesAction();
                        Method apply = action.getClass().getDeclaredMethod("applyMark", JTable.class, boolean.class);
                        apply.setAccessible(true);
                        apply.invoke(action, panel.getSlideList(), mark);
                        System.out.print(mark ? "MARK " : " UNMARK ");
                        System.out.print(panel.getListModel().getMarkedSlides().size());
                        panel.getSlideList().setRowSelectionInterval(1, 1);
                    }
                    System.out.println();
                    Slide slide = panel.getCurrentSlide();
                    int before = slide.getIssueViewpoints().size();
                    Method getEdit = PresentationPluginPanel.class.getDeclaredMethod("getEditSlideAction");
                    getEdit.setAccessible(true);
                    Object edit = getEdit.invoke(panel);
                    Method editSlide = edit.getClass().getDeclaredMethod("editSlide", Slide.class, boolean.class, boolean.class);
                    editSlide.setAccessible(true);
                    editSlide.invoke(edit, slide, true, false);
                    System.out.println("EDIT viewpoints " + before + "->" + slide.getIssueViewpoints().size());
                    // The new viewpoint's image and camera stand for the 3D canvas; it gets its own comment.
                    slide.getIssueViewpoint().setSnapshot(new Snapshot(image()));
                    slide.getIssueViewpoint().setAnimationKeyFrame(new AnimationKeyFrame(new Point3d(1, 1, 1),
                            new Vector3d(0, 1, 0), new Vector3d(0, 0, 1), false, 1, 0, false));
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
        }

        /** Answers the next modal dialog: an input pane with the text, a file chooser with the file. */
        private static void answer(String text, File file) throws Exception {
            for (int i = 0; i < 80; i++) {
                Thread.sleep(250);
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal()) {
                        JFileChooser chooser = find((JDialog) window, JFileChooser.class);
                        JOptionPane pane = find((JDialog) window, JOptionPane.class);
                        SwingUtilities.invokeAndWait(() -> {
                            if (chooser != null) {
                                chooser.setSelectedFile(file);
                                chooser.approveSelection();
                            } else if (pane != null) {
                                JTextField field = find(pane, JTextField.class);
                                if (field != null) {
                                    field.setText(text);
                                }
                                pane.setInputValue(text);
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

        private static BufferedImage image() {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().setColor(Color.ORANGE);
            image.getGraphics().fillRect(8, 8, 40, 30);
            return image;
        }

        private static void excel(PresentationPluginPanel panel) throws Exception {
            File file = File.createTempFile("slides", ".xlsx");
            try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream stream = new FileOutputStream(file)) {
                Sheet sheet = workbook.createSheet("Issues");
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
                references[i].setExternalColumn(i < 4 ? i : -1);
            }
            SheetTableModel sheet = new SheetTableModel(source.importWorkbook().getSheetAt(0));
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

        private static void bcf(PresentationPluginPanel panel, Slide[] slides, String version) throws Exception {
            File file = Files.createTempFile("issues", "2.1".equals(version) ? ".bcf" : ".bcfzip").toFile();
            if ("1.0".equals(version)) {
                new BCFReporter(file, new ReportingSettings(true)).report(slides);
            } else if ("2.0".equals(version)) {
                new BCFv2Reporter(file, new ReportingSettings(true)).report(slides);
            } else {
                new BCFAgent().exportBCF(BCFVersion.fromString(version), file, PresentationPluginPanel.getProject(),
                        PresentationPluginPanel.getObjects2Export(slides, new BCFObjectFactory()));
            }
            try (ZipFile zip = new ZipFile(file)) {
                long snapshots = Collections.list(zip.entries()).stream().filter(e -> e.getName().endsWith(".png")).count();
                long viewpoints = Collections.list(zip.entries()).stream().filter(e -> e.getName().endsWith(".bcfv")).count();
                System.out.println("BCF " + version + " snapshots=" + snapshots + " viewpoints=" + viewpoints);
            }
            System.out.println("BCF " + version + " read as " + PresentationUtils.getBCFVersion(file));
            Presentation[] imported = new Presentation[1];
            SwingUtilities.invokeAndWait(() -> imported[0] = panel.newPresentation("Imported " + version, "", false));
            Method importFile = PresentationPluginPanel.class.getDeclaredMethod("importBcfFile", File.class, Presentation.class);
            importFile.setAccessible(true);
            importFile.invoke(panel, file, imported[0]);
            StringBuilder text = new StringBuilder();
            for (Slide slide : sorted(imported[0])) {
                IssueViewpoint viewpoint = slide.getIssueViewpoint();
                text.append(text.length() == 0 ? "" : "|").append(slide.getCoordination().getTitle()).append('[')
                        .append(viewpoint.getSnapshot() == null ? "-" : "snapshot")
                        .append(viewpoint.getAnimationKeyFrame() == null ? " -" : " camera");
                for (Comment comment : viewpoint.getComments()) {
                    text.append(' ').append(comment.getText());
                }
                text.append(']');
            }
            System.out.println("BCF " + version + " imported: " + text);
        }

        private static List<Slide> sorted(Presentation presentation) {
            List<Slide> slides = new ArrayList<>(presentation.getSlides());
            slides.sort(Slide.SLIDE_COMPATOR);
            return slides;
        }

        private static String titles(Presentation presentation) {
            StringBuilder text = new StringBuilder();
            for (Slide slide : sorted(presentation)) {
                text.append(text.length() == 0 ? "" : "|").append(slide.getCoordination().getTitle());
            }
            return text.toString();
        }
    }
}
