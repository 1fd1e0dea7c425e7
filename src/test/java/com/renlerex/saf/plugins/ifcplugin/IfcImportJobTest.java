/*
 * Checks model import through the same entry point the File menu uses; each case runs as a job
 * inside a started application and reports through printed lines that the tests match. A job
 * copies a resource or writes a file into a fresh temp directory and calls open on the event
 * thread. It then waits with awaitDialog for the dialog that follows, presses its default button,
 * and prints what the loaded model or the dialog holds. The house jobs share openHouse, which also
 * walks the four trees of the Model view. The failing-file jobs share NotIfcJob, and
 * OtherSchemaJob changes only the text it writes.
 */
package com.renlerex.saf.plugins.ifcplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfModelLoader;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.ui.ComponentHierarchyPanel;
import com.renlerex.saf.plugins.selectionplugin.ui.HierarchyTree;
import com.renlerex.smc.GatedStart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Test;

/**
 * Opening a building model in the free viewer as its users do (MultiModelOpenAction.openModels, the
 * File menu's worker): an IFC2X3 file, an IFC4 file packed as .ifczip, a text file named .ifc, and,
 * behind the gate, a PDF drawing through the PDF plug-in's loader.
 */
public class IfcImportJobTest {

    /**
     * Expected counts per simple class name, written as TreeMap.toString prints its pairs, so each
     * one can be found inside an IMPORTED line such as {SBeam=2, SColumn=2, ...}.
     */
    private static final String[] ELEMENTS = {"SWall=10", "SSlab=2", "SDoor=2", "SWindow=2", "SSpace=4", "SColumn=2", "SBeam=2"};

    @Test
    public void ifc2x3HouseOpensWithItsElementsInEachTreeOfTheModelView() throws Exception {
        assertHouse(GatedStart.run(180, "--job", Ifc2x3Job.class.getName(), "com.renlerex.smc.SMC"));
    }

    @Test
    public void ifc4HouseInAnIfczipOpensWithItsElementsInEachTreeOfTheModelView() throws Exception {
        assertHouse(GatedStart.run(180, "--job", Ifc4ZipJob.class.getName(), "com.renlerex.smc.SMC"));
    }

    @Test
    public void ifc4SlabOutlinedByAnIndexedPolycurveOverA2dPointListGetsItsGeometry() throws Exception {
        List<String> out = GatedStart.run(180, "--job", Ifc4IndexedOutlineJob.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        // A line is required only for the slab labelled Slab L1, and it must report a geometry.
        assertTrue(all, out.contains("SLAB Slab L1 geometry true"));
        assertTrue(all, out.contains("JOB done"));
    }

    @Test
    public void aTextFileNamedIfcGivesTheImportersErrorAndLeavesNoModel() throws Exception {
        List<String> out = GatedStart.run(120, "--job", NotIfcJob.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        // The dialog's title and its label texts are joined as NotIfcJob prints them; afterwards,
        // MODELS 0 shows that no model was added.
        assertTrue(all, out.contains("DIALOG IFC import failed: STEP file: error at line 1"));
        assertTrue(all, out.contains("MODELS 0"));
        assertTrue(all, out.contains("JOB done"));
    }

    @Test
    public void aStepFileOfAnotherSchemaGivesAnErrorNamingTheSchema() throws Exception {
        List<String> out = GatedStart.run(120, "--job", OtherSchemaJob.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        // OtherSchemaJob writes a well-formed STEP header naming AP214, so the failure message
        // names that schema.
        assertTrue(all, out.contains("DIALOG IFC import failed: Unsupported schema: AP214"));
        assertTrue(all, out.contains("JOB done"));
    }

    @Test
    public void pdfDrawingImportsBehindTheGate() throws Exception {
        List<String> out = GatedStart.run(120, "--job", PdfJob.class.getName(), "com.renlerex.smc.SMC");
        String all = String.join("\n", out);
        // The PDF plug-in reports false here, yet the loader called directly still yields one
        // page, and the imported file can then be switched to an IFC.
        assertTrue(all, out.contains("PDF available false"));
        assertTrue(all, out.contains("DRAWING plan pages 1"));
        assertTrue(all, out.contains("UPDATED true IFC"));
        assertTrue(all, out.contains("JOB done"));
    }

    /**
     * Each element count must appear in some IMPORTED line, and each tree must report at least one
     * row; the regex [1-9][0-9]* rejects 0. Any line naming NullPointerException together with
     * ifc4import fails the case even if the import went on.
     */
    private static void assertHouse(List<String> out) {
        String all = String.join("\n", out);
        for (String element : ELEMENTS) {
            assertTrue(element + "\n" + all, out.stream().anyMatch(l -> l.startsWith("IMPORTED ") && l.contains(element)));
        }
        for (String tree : new String[] {"ContainmentTree", "ClassTree", "LayerTree", "LogicalFloorTree"}) {
            assertTrue(tree + "\n" + all, out.stream().anyMatch(l -> l.matches("TREE " + tree + " rows [1-9][0-9]*")));
        }
        assertEquals(all, 0, out.stream().filter(l -> l.contains("NullPointerException") && l.contains("ifc4import")).count());
        assertTrue(all, out.contains("JOB done"));
    }

    /** Opens the IFC2X3 house. */
    public static class Ifc2x3Job implements Runnable {
        @Override
        public void run() {
            // false opens the copied resource as it is, without packing it.
            openHouse("house-ifc2x3.ifc", false);
        }
    }

    /** Opens the IFC4 house packed as .ifczip. */
    public static class Ifc4ZipJob implements Runnable {
        @Override
        public void run() {
            openHouse("house-ifc4.ifc", true);
        }
    }

    /** Opens the IFC4 house with the first slab's outline given as an indexed polycurve over 2D points. */
    public static class Ifc4IndexedOutlineJob implements Runnable {
        @Override
        public void run() {
            // The house text has one rectangle profile of 10000 by 8000 swapped for an arbitrary
            // closed profile bounded by an indexed polycurve over the same four corners. The index
            // list 1,2,3,4,1 closes the loop at the first point. Entity numbers #900 and #901 must
            // not already be in use in the resource. If the replaced text is absent, the file is
            // opened unchanged.
            try (InputStream in = IfcImportJobTest.class.getResourceAsStream("house-ifc4.ifc")) {
                String text = new String(in.readAllBytes(), "UTF-8").replace(
                    "#32=IFCRECTANGLEPROFILEDEF(.AREA.,$,#31,10000.0,8000.0);",
                    "#32=IFCARBITRARYCLOSEDPROFILEDEF(.AREA.,$,#900);\n"
                        + "#900=IFCINDEXEDPOLYCURVE(#901,(IFCLINEINDEX((1,2,3,4,1))),.F.);\n"
                        + "#901=IFCCARTESIANPOINTLIST2D(((0.,0.),(10000.,0.),(10000.,8000.),(0.,8000.)));");
                File file = new File(Files.createTempDirectory("house").toFile(), "house-ifc4.ifc");
                Files.write(file.toPath(), text.getBytes("UTF-8"));
                open(file);
                // The non-modal dialog awaited here is the model domain dialog; its default button
                // accepts it.
                JDialog dialog = awaitDialog(false);
                SwingUtilities.invokeAndWait(dialog.getRootPane().getDefaultButton()::doClick);
                // Only slabs are reported, each with its label and whether a geometry was built.
                Enumeration<SSlab> slabs = ProductModelHandlingPlugin.getInstance().getCurrentModel().getEntities(SSlab.class);
                while (slabs.hasMoreElements()) {
                    SSlab slab = slabs.nextElement();
                    System.out.println("SLAB " + slab.getLabel() + " geometry " + (slab.getGeometry() != null));
                }
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Opens a text file named .ifc and reports the message the user is shown. */
    public static class NotIfcJob implements Runnable {
        @Override
        public void run() {
            try {
                // text() is written under a .ifc name; subclasses override only text() to try
                // other contents.
                File file = new File(Files.createTempDirectory("ifc").toFile(), "notes.ifc");
                Files.write(file.toPath(), text().getBytes("UTF-8"));
                open(file);
                // The failure is shown in a modal dialog, unlike the non-modal domain dialog,
                // hence awaitDialog(true).
                JDialog dialog = awaitDialog(true);
                StringBuilder text = new StringBuilder();
                labels(dialog, text);
                System.out.println("DIALOG " + dialog.getTitle() + ": " + text);
                SwingUtilities.invokeAndWait(dialog.getRootPane().getDefaultButton()::doClick);
                // The pause lets work after the dismissed message finish before the model count is
                // read.
                Thread.sleep(2000);
                System.out.println("MODELS " + ProductModelHandlingPlugin.getInstance().getModels().size());
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        String text() {
            return "only text, no STEP file";
        }
    }

    /** Opens a STEP file of a schema that is not IFC, named .ifc. */
    public static class OtherSchemaJob extends NotIfcJob {
        @Override
        String text() {
            // A complete STEP exchange structure with an empty DATA section and AP214 as its only
            // schema.
            return "ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION((''),'2;1');\nFILE_NAME('','',(''),(''),'','','');\n"
                + "FILE_SCHEMA(('AP214'));\nENDSEC;\nDATA;\nENDSEC;\nEND-ISO-10303-21;\n";
        }
    }

    /** Draws a one-page plan and loads it as the PDF plug-in does, behind the gate. */
    public static class PdfJob implements Runnable {
        @Override
        public void run() {
            try {
                File file = new File(Files.createTempDirectory("pdf").toFile(), "plan.pdf");
                // PDFBox draws one stroked rectangle on a single default page, giving the loader a
                // one-page drawing.
                try (PDDocument document = new PDDocument()) {
                    PDPage page = new PDPage();
                    document.addPage(page);
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.addRect(100, 100, 300, 200);
                        content.stroke();
                    }
                    document.save(file);
                }
                System.out.println("PDF available " + PdfPlugin.getInstance().isAvailable());
                // The loader is built directly with null as its first argument, and the size of
                // getImportedObjects is printed as the page count, expected to be 1.
                SModel drawing = new PdfModelLoader(null, file).getModel();
                System.out.println("DRAWING " + drawing.getName() + " pages " + drawing.getImportedObjects().size());
                // The drawing's imported PDF is replaced by an IFC, as the IFC update dialog's OK records the picked file.
                File ifc = new File(file.getParentFile(), "plan.ifc");
                // plan.ifc is never written; the test expects updateImportedFile to return true
                // and the imported file's role to print as IFC.
                System.out.println("UPDATED " + ProductModelHandlingPlugin.updateImportedFile(drawing, ifc) + " "
                    + ProductModelHandlingPlugin.getImportedFile(drawing).getRole());
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Opens the house, accepts the model domain dialog as a user does, and prints the imported
     * components by class and the rows of each tree of the Model view.
     */
    static void openHouse(String name, boolean zipped) {
        try {
            // Each call copies into a new temp directory and keeps the resource's name.
            File dir = Files.createTempDirectory("house").toFile();
            File file = new File(dir, name);
            try (InputStream in = IfcImportJobTest.class.getResourceAsStream(name)) {
                Files.copy(in, file.toPath());
            }
            // When zipped, the copy becomes the single entry of a file named name+"zip", for
            // example house-ifc4.ifczip, and that archive is what gets opened.
            if (zipped) {
                File zip = new File(dir, name + "zip");
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                    out.putNextEntry(new ZipEntry(name));
                    Files.copy(file.toPath(), out);
                }
                file = zip;
            }
            open(file);
            JDialog dialog = awaitDialog(false);
            SwingUtilities.invokeAndWait(dialog.getRootPane().getDefaultButton()::doClick);
            // Entities are counted by simple class name in a TreeMap, so the printed map is sorted
            // by name.
            TreeMap<String, Integer> counts = new TreeMap<>();
            Enumeration<SEntity> entities = ProductModelHandlingPlugin.getInstance().getCurrentModel().getEntities(SEntity.class);
            while (entities.hasMoreElements()) {
                counts.merge(entities.nextElement().getClass().getSimpleName(), 1, Integer::sum);
            }
            System.out.println("IMPORTED " + counts);
            // The ComponentHierarchyPanel is looked up inside the Model view's panel, whose four
            // switch actions select the tree shown.
            ComponentHierarchyPanel panel = find(SelectionPlugin.getInstance().getModelView().getViewPanel());
            for (AbstractToggleAction view : new AbstractToggleAction[] {panel.getSwitchToContainmentViewAction(),
                panel.getSwitchToClassViewAction(), panel.getSwitchToLayerViewAction(), panel.getSwitchToLogicalFloorAction()}) {
                // Each switch action is set on the event thread, making its tree the current one.
                SwingUtilities.invokeAndWait(() -> view.buttonSelectedStateChanged(true));
                int[] rows = new int[1];
                // The logical floor tree is filled in the background.
                for (int i = 0; i < 40 && rows[0] == 0; i++) {
                    Thread.sleep(250);
                    SwingUtilities.invokeAndWait(() -> rows[0] = panel.getCurrentTree().getRowCount());
                }
                // The tree's simple class name is printed, matching the names ContainmentTree,
                // ClassTree, LayerTree and LogicalFloorTree that assertHouse looks for.
                HierarchyTree tree = panel.getCurrentTree();
                System.out.println("TREE " + tree.getClass().getSimpleName() + " rows " + rows[0]);
            }
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a copy of the IFC2X3 house and confirms its model domain dialog. */
    public static void openSampleHouse() throws Exception {
        File file = new File(Files.createTempDirectory("house").toFile(), "house-ifc2x3.ifc");
        try (InputStream in = IfcImportJobTest.class.getResourceAsStream("house-ifc2x3.ifc")) {
            Files.copy(in, file.toPath());
        }
        open(file);
        SwingUtilities.invokeAndWait(awaitDialog(false).getRootPane().getDefaultButton()::doClick);
    }

    /**
     * openModels is called on the event thread; callers then poll with awaitDialog for the dialog
     * that follows.
     */
    private static void open(File file) throws Exception {
        SwingUtilities.invokeAndWait(
            () -> ProductModelHandlingPlugin.getInstance().getMultiModelOpenAction().openModels(new File[] {file}));
    }

    /** Waits for a shown dialog whose default button is enabled: the model domain dialog once the import ended, or a message. */
    public static JDialog awaitDialog(boolean modal) throws InterruptedException {
        // 240 polls of 250 ms give about a minute. A window counts only when it is a showing
        // JDialog of the asked modality with an enabled default button, so a dialog whose button
        // is still disabled is passed over until it enables.
        for (int i = 0; i < 240; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && ((JDialog) window).isModal() == modal) {
                    JButton ok = ((JDialog) window).getRootPane().getDefaultButton();
                    if (ok != null && ok.isEnabled()) {
                        return (JDialog) window;
                    }
                }
            }
            Thread.sleep(250);
        }
        // No matching dialog within the polls ends the job with this exception.
        throw new IllegalStateException("no dialog");
    }

    /**
     * Depth-first search that returns the first ComponentHierarchyPanel, or null; a subtree that
     * holds one is searched twice, once to test and once to return.
     */
    public static ComponentHierarchyPanel find(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof ComponentHierarchyPanel) {
                return (ComponentHierarchyPanel) component;
            }
            if (component instanceof Container && find((Container) component) != null) {
                return find((Container) component);
            }
        }
        return null;
    }

    /**
     * Appends label texts depth first without separators, so a dialog's lines run together in the
     * printed DIALOG line.
     */
    private static void labels(Container container, StringBuilder text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel && ((JLabel) component).getText() != null) {
                text.append(((JLabel) component).getText());
            }
            if (component instanceof Container) {
                labels((Container) component, text);
            }
        }
    }
}
