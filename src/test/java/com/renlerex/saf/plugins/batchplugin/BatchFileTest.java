package com.renlerex.saf.plugins.batchplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlerex.constraints.construction.ComponentMustHaveTypeConstraint;
import com.renlerex.constraints.construction.GeneralInterferenceConstraint;
import com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.batchplugin.actions.BatchAction;
import com.renlerex.saf.plugins.batchplugin.tasks.BatchTask;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationUtils;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A batch file given at start: the free viewer refuses it, and behind that gate the batch action's
 * own parsing and run do every task on the sample house, ending with exit.
 */
public class BatchFileTest {

    @Test
    public void batchFileRunsEveryTaskToItsResults() throws Exception {
        File dir = Files.createTempDirectory("batch").toFile();
        try (InputStream house = BatchFileTest.class.getResourceAsStream("/com/renlerex/saf/plugins/ifcplugin/house-ifc2x3.ifc")) {
            Files.copy(house, new File(dir, "house.ifc").toPath());
        }
        // openmodel from a URL: the house served on loopback
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(new File(dir, "house.ifc").toPath());
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
        String d = dir.getPath() + "/";
        String xml = "<batch default='main'><target name='main'>"
            + "<setstatusreporter driver='org.h2.Driver' url='jdbc:h2:mem:status;DB_CLOSE_DELAY=-1'"
            + " statement='INSERT INTO STATUS VALUES (?, ?)'/><ExcludeSubPartsInRule01 file='" + d + "rules.cset'/>"
            + "<openmodel file='http://127.0.0.1:" + http.getAddress().getPort() + "/served.ifc'/><closemodel/>"
            + "<openmodel file='" + d + "house.ifc' discipline='Architecture' shortname='ARK'/>"
            + "<updatemodel file='" + d + "house.ifc'/><openruleset file='" + d + "rules.cset'/>"
            + "<check/><batchcall target='rules'/>"
            + "<writereport pdffile='" + d + "out/results.pdf' rtffile='" + d + "out/results.rtf'/>"
            + "<autocomment maxsnapshotsincategory='2' zoom='true'/><createpresentation/><updatepresentation/>"
            + "<batchcall target='reports'/><openclassification file='" + d + "walls.classification'/>"
            + "<savemodel file='" + d + "out/house.smc'/><closemodel/>"
            + "<openmodel file='" + d + "out/house.smc'/><batchcall target='saved'/><exit/></target>"
            + "<target name='reports'><generalreport pdffile='" + d + "out/general.pdf' rtffile='" + d + "out/general.rtf'/>"
            + "<bcfreport file='" + d + "out/issues-1_0.bcfzip' version='1'/>"
            + "<bcfreport file='" + d + "out/issues-2_0.bcfzip' version='2'/>"
            + "<bcfreport file='" + d + "out/issues-2_1.bcf' version='2.1'/>"
            + "<coordinationreport file='" + d + "out/coordination.xls' templatefile='" + d + "template.xls'/>"
            + "</target></batch>";
        Files.write(new File(dir, "batch.xml").toPath(), xml.getBytes("UTF-8"));

        List<String> out = GatedStart.run(300, "--job", Job.class.getName(), "com.renlerex.smc.SMC",
            "-Dbatchtest.dir=" + dir, new File(dir, "batch.xml").getPath());
        http.stop(0);
        String all = String.join("\n", out);
        assertTrue(all, out.contains("MODAL false"));
        assertTrue(all, out.contains("REFUSAL Your licence does not include running batch files."));
        assertTrue(all, all.contains("Opened model: http://127.0.0.1:"));
        assertTrue(all, all.contains("Updated model: " + d + "house.ifc"));
        assertTrue(all, all.contains("ExcludeSubPartsInRule01: Ruleset rules.cset updated"));
        assertEquals(all, 1, out.stream().filter(l -> l.startsWith("RULES ComponentMustHaveTypeConstraint problems=5")).count());
        assertTrue(all, out.contains("SAVED presentation House rules slides=5"));
        assertTrue(all, out.contains("SAVED classification Walls"));
        assertTrue(all, out.stream().anyMatch(l -> l.matches("EXIT status rows [1-9].*")));
        // the reports: the rules' summary, the presentation's slides, its BCF topics and spreadsheet rows
        assertTrue(all, pdfText(new File(dir, "out/results.pdf")).contains("Type Is Required"));
        assertTrue(all, pdfText(new File(dir, "out/general.pdf")).contains("doesn't have Door types at all"));
        for (String rtf : new String[] {"results.rtf", "general.rtf"}) {
            assertTrue(rtf, new String(Files.readAllBytes(new File(dir, "out/" + rtf).toPath()), "ISO-8859-1").contains("Type Is Required"));
        }
        for (String bcf : new String[] {"issues-1_0.bcfzip", "issues-2_0.bcfzip", "issues-2_1.bcf"}) {
            try (ZipFile zip = new ZipFile(new File(dir, "out/" + bcf))) {
                for (String part : new String[] {"/markup.bcf", "/viewpoint.bcfv", "/snapshot.png"}) {
                    assertEquals(bcf + part, 5, zip.stream().filter(e -> e.getName().endsWith(part)).count());
                }
            }
        }
        try (Workbook coordination = WorkbookFactory.create(new File(dir, "out/coordination.xls"))) {
            Sheet sheet = coordination.getSheetAt(0);
            assertEquals("House rules", sheet.getRow(0).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(5).getCell(1).getStringCellValue().contains("Construction Type Is Required"));
        }
    }

    private static String pdfText(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    /** Runs inside the program: the batch action's own parsing and run of the file given at start. */
    public static class Job implements Runnable {

        @Override
        public void run() {
            try {
                System.out.println("REFUSAL " + refusal());
                File dir = new File(System.getProperty("batchtest.dir"));
                ConstraintModel rules = new CSMModelFactoryPlugin().createModel();
                rules.setDescriptiveName("House rules");
                rules.add(new GeneralInterferenceConstraint());
                rules.add(new ComponentMustHaveTypeConstraint());
                Model.saveModel(rules, new File(dir, "rules.cset"));
                Classification walls = new Classification("Walls");
                walls.setFile(new File(dir, "walls.classification"));
                ClassificationPlugin.getInstance().saveClassification(walls, null);
                // A coordination template: one row per presentation, one per slide.
                try (HSSFWorkbook template = new HSSFWorkbook(); FileOutputStream file = new FileOutputStream(new File(dir, "template.xls"))) {
                    Sheet sheet = template.createSheet("Issues");
                    sheet.createRow(0).createCell(0).setCellValue("<PRESENTATION_NAME>");
                    Row slide = sheet.createRow(1);
                    slide.createCell(0).setCellValue("<SLIDE_NUMBER>");
                    slide.createCell(1).setCellValue("<SLIDE_DESCRIPTION>");
                    template.write(file);
                }
                Connection db = DriverManager.getConnection("jdbc:h2:mem:status;DB_CLOSE_DELAY=-1");
                db.createStatement().execute("CREATE TABLE STATUS(TASK VARCHAR(200), PROGRESS INT)");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> report(db)));

                Element root = new SAXBuilder().build(new File(dir, "batch.xml")).getRootElement();
                Method create = BatchAction.class.getDeclaredMethod("createBatchRun", Element.class);
                create.setAccessible(true);
                BatchRun run = (BatchRun) create.invoke(BatchPlugin.getInstance().getBatchAction(), root);
                run.addTarget(rulesTarget());
                run.addTarget(savedTarget());
                // As SMC runs a batch file given at start once the licence lets it: no modal dialogs.
                Field batchRunning = SMC.class.getDeclaredField("batchRunning");
                batchRunning.setAccessible(true);
                batchRunning.set(Application.getApplication(), true);
                System.out.println("MODAL " + Application.getApplication().showModalPopupDialogs());
                run.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** The free viewer's answer to the batch file: its message, once the dialog shows. */
        private static String refusal() throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                        window.dispose();
                        return String.valueOf(pane.getMessage());
                    }
                }
                Thread.sleep(100);
            }
            return "none";
        }

        /**
         * The check task leaves rules unchecked in the free viewer (the licence gate); behind it the
         * rules of the open rulesets are run by their own code, as checking does for a checker.
         */
        private static BatchTarget rulesTarget() {
            BatchTarget target = new BatchTarget("rules");
            target.addTask(new BatchTask() {
                @Override
                public void run() {
                    for (ConstraintModel ruleset : CheckingPlugin.getInstance().getModels()) {
                        for (Constraint rule : Collections.list(ruleset.<Constraint>getEntities(Constraint.class))) {
                            rule.runCheck(null);
                            System.out.println("RULES " + rule.getClass().getSimpleName() + " problems=" + rule.getProblems().size());
                        }
                    }
                }
            });
            return target;
        }

        /** What the saved model holds once opened again: its presentations and classifications. */
        private static BatchTarget savedTarget() {
            BatchTarget target = new BatchTarget("saved");
            target.addTask(new BatchTask() {
                @Override
                public void run() {
                    for (Presentation presentation : PresentationUtils.getAllPresentations()) {
                        System.out.println("SAVED presentation " + presentation.getName() + " slides=" + presentation.getSlides().size());
                    }
                    for (Classification classification : ClassificationPlugin.getInstance().getClassifications()) {
                        System.out.println("SAVED classification " + classification.getName());
                    }
                }
            });
            return target;
        }

        private static void report(Connection db) {
            try (ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*) FROM STATUS")) {
                rows.next();
                System.out.println("EXIT status rows " + rows.getInt(1));
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
}
