package com.renlerex.saf.plugins.batchplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.constraints.construction.ComponentMustHaveTypeConstraint;
import com.renlerex.constraints.construction.GeneralInterferenceConstraint;
import com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.batchplugin.actions.BatchAction;
import com.renlerex.saf.plugins.batchplugin.tasks.BatchTask;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.smc.GatedStart;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

/**
 * A batch file given at start: the free viewer refuses it, and behind that gate the batch action's
 * own parsing and run do every task on the sample house, ending with exit.
 */
public class BatchFileTest {

    private static final String[] OUTPUTS = {"house.smc", "results.pdf", "results.rtf", "general.pdf", "general.rtf",
        "issues-1_0.bcfzip", "issues-2_0.bcfzip", "issues-2_1.bcf", "coordination.xls"};

    @Test
    public void batchFileRunsEveryTaskToItsResults() throws Exception {
        File dir = Files.createTempDirectory("batch").toFile();
        try (InputStream house = BatchFileTest.class.getResourceAsStream("/com/renlerex/saf/plugins/java3dplugin/house-ifc2x3.ifc")) {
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
            + " statement='INSERT INTO STATUS VALUES (?, ?)'/>"
            + "<openmodel file='http://127.0.0.1:" + http.getAddress().getPort() + "/served.ifc'/><closemodel/>"
            + "<openmodel file='" + d + "house.ifc' discipline='Architecture' shortname='ARK'/>"
            + "<updatemodel file='" + d + "house.ifc'/>"
            + "<ExcludeSubPartsInRule01 file='" + d + "rules.cset'/><openruleset file='" + d + "rules.cset'/>"
            + "<check/><batchcall target='rules'/>"
            + "<writereport pdffile='" + d + "out/results.pdf' rtffile='" + d + "out/results.rtf'/>"
            + "<autocomment maxsnapshotsincategory='2'/><createpresentation/><updatepresentation/>"
            + "<batchcall target='reports'/><openclassification file='" + d + "walls.classification'/>"
            + "<savemodel file='" + d + "out/house.smc'/><closemodel/><exit/></target>"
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
        assertTrue(all, out.contains("REFUSAL Your licence does not include running batch files."));
        assertTrue(all, all.contains("Opened model: http://127.0.0.1:"));
        assertTrue(all, all.contains("Updated model: " + d + "house.ifc"));
        assertTrue(all, all.contains("ExcludeSubPartsInRule01: Ruleset rules.cset updated"));
        assertTrue(all, out.contains("RULES ComponentMustHaveTypeConstraint problems=5"));
        assertTrue(all, all.contains("Classification opened: walls.classification"));
        assertTrue(all, out.stream().anyMatch(l -> l.matches("EXIT status rows [1-9].*")));
        for (String name : OUTPUTS) {
            assertTrue(name + "\n" + all, new File(dir, "out/" + name).length() > 0);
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
                rules.add(new GeneralInterferenceConstraint());
                rules.add(new ComponentMustHaveTypeConstraint());
                Model.saveModel(rules, new File(dir, "rules.cset"));
                Classification walls = new Classification("Walls");
                walls.setFile(new File(dir, "walls.classification"));
                ClassificationPlugin.getInstance().saveClassification(walls, null);
                try (InputStream template = getClass().getResourceAsStream("/com/renlerex/saf/plugins/itoplugin/ui/Default template.xls")) {
                    Files.copy(template, new File(dir, "template.xls").toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Connection db = DriverManager.getConnection("jdbc:h2:mem:status;DB_CLOSE_DELAY=-1");
                db.createStatement().execute("CREATE TABLE STATUS(TASK VARCHAR(200), PROGRESS INT)");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> report(db)));

                Element root = new SAXBuilder().build(new File(dir, "batch.xml")).getRootElement();
                Method create = BatchAction.class.getDeclaredMethod("createBatchRun", Element.class);
                create.setAccessible(true);
                BatchRun run = (BatchRun) create.invoke(BatchPlugin.getInstance().getBatchAction(), root);
                run.addTarget(rulesTarget());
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
