/*
 * Runs the Excel data wizard inside a started application and checks the result through printed
 * lines. The test launches the application with GatedStart and names Job as the job to run. Job
 * writes a two-row workbook and starts the wizard for one requirement on the event thread. It then
 * answers the file chooser and the column dialog, grows the workbook to five rows, and runs update
 * and remove synchronously. Each step prints an EXCEL line, and the test looks for those exact
 * lines in the captured output, so the printed texts and the assertions must change together.
 */
package com.renlerex.saf.plugins.externaldataplugin;

import static org.junit.Assert.assertTrue;

import com.renlerex.saf.plugins.externaldataplugin.actions.RemoveDataSourceAction;
import com.renlerex.saf.plugins.externaldataplugin.actions.RunDataSourceWizardAction;
import com.renlerex.saf.plugins.externaldataplugin.actions.UpdateDataSourceAction;
import com.renlerex.saf.plugins.unitsettingplugin.SettingsJobsTest;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The Excel data wizard as a user runs it for a rule's data requirement: the workbook is chosen,
 * its columns mapped in the wizard and read; after the workbook grows, update reads it again;
 * remove drops the data.
 */
public class ExcelDataWizardJobTest {

    /**
     * Writes one sheet with a header at row 0 and the given number of data rows below it, so a
     * call with 2 yields three rows in all. Row r holds "Type"+r and r*3; for example, the last of
     * five rows is Type4 and 12. The same path is overwritten on each call.
     */
    static void write(File file, int rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("Data");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("Space type");
            header.createCell(1).setCellValue("Count");
            for (int r = 0; r < rows; r++) {
                Row row = sheet.createRow(r + 1);
                row.createCell(0).setCellValue("Type" + r);
                row.createCell(1).setCellValue(r * 3);
            }
            workbook.write(out);
        }
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                // One temp file serves both the first read and the later update, which rewrites it
                // in place.
                File file = File.createTempFile("data", ".xlsx");
                write(file, 2);
                // The two column references take positions 0 and 1, with a string and an integer
                // type, and match the header texts that write puts in the sheet.
                DataSourceRequirement requirement = new DataSourceRequirement(new ColumnReference[] {
                    new DefaultColumnReference(ColumnDataTypes.STRING, "Space type", "SpaceType", 0, null),
                    new DefaultColumnReference(ColumnDataTypes.INTEGER, "Count", "Count", 1, null) }, "Spaces", "Spaces");
                DataSourceRequirementSolutionMap map = new DataSourceRequirementSolutionMap();
                // The requirement starts with a null solution; after remove, the test expects get
                // to yield null again.
                map.put(requirement, null);
                ExternalDataPlugin plugin = ExternalDataPlugin.getInstance();
                ActionEvent event = new ActionEvent(new JButton(), 0, "");
                // invokeLater rather than invokeAndWait, because the wizard opens dialogs and this
                // thread must stay free to answer them below.
                SwingUtilities.invokeLater(() -> new RunDataSourceWizardAction(plugin, map).actionPerformed(event));
                // The first dialog is matched with no title or button given; the chooser inside it
                // is set to the temp file and approved.
                SettingsJobsTest.inDialog(null, null, d -> {
                    JFileChooser chooser = SettingsJobsTest.find(d, JFileChooser.class, new ArrayList<>()).get(0);
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                });
                // The second dialog is matched by the plug-in's localized strings for its title
                // and OK button, and the empty action changes nothing in it.
                SettingsJobsTest.inDialog(plugin.getString("ExcelDataPanel.EXTERNAL_DATA"),
                        plugin.getString("ExcelDataPanel.OK"), d -> { });
                // Two data rows were written, and the test expects "EXCEL run 2", so the header
                // row must not count.
                System.out.println("EXCEL run " + map.get(requirement).getTableModel().getRowCount());
                write(file, 5);
                // The workbook grows to 5 rows before update, so a count of 5 shows the file was
                // read again rather than kept.
                SwingUtilities.invokeAndWait(() -> new UpdateDataSourceAction(plugin, map).actionPerformed(event));
                System.out.println("EXCEL update " + map.get(requirement).getTableModel().getRowCount());
                SwingUtilities.invokeAndWait(() -> new RemoveDataSourceAction(plugin, map).actionPerformed(event));
                System.out.println("EXCEL remove " + map.get(requirement));
            } catch (Exception e) {
                // A failure here ends the job before its later EXCEL lines, so the assertions then
                // fail.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void workbookIsReadUpdatedAndRemoved() throws Exception {
        // GatedStart.run gets 180 as its limit, the job flag with the job class, and the main
        // class, and returns the output lines.
        List<String> out = GatedStart.run(180, "--job", Job.class.getName(), SMC.class.getName());
        // Only JOB and EXCEL lines go into the failure message, so a failed assertion shows the
        // job's progress without the rest of the log.
        String shown = String.join("\n", out.stream().filter(l -> l.startsWith("JOB") || l.startsWith("EXCEL")).toArray(String[]::new));

        assertTrue(shown, out.contains("EXCEL run 2"));
        assertTrue(shown, out.contains("EXCEL update 5"));
        assertTrue(shown, out.contains("EXCEL remove null"));
    }
}
