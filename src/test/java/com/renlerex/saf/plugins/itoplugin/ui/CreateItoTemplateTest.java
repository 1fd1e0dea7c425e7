/*
 * Starts the application through GatedStart with CreateTemplateJob, and passes only if the
 * collected output contains "template sheet Walls". The job builds the ITO report dialog for a
 * takeoff named "Walls" on the event thread. It calls the template panel's non-public
 * createTemplate on a fresh temporary file, then reads the file back with Apache POI and prints
 * the name of its first sheet.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.SwingUtilities;

import com.renlerex.saf.core.util.reporting.ui.AbstractTemplatePanel;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.smc.GatedStart;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

/**
 * "Create template" of the ITO report dialog (job: information takeoff report) writes the default
 * template, a workbook whose sheet is named after the takeoff.
 */
public class CreateItoTemplateTest {

    @Test
    public void createTemplateWritesAWorkbook() throws Exception {
        // Runs the job inside the started application and collects its printed lines; the
        // assertion message joins them all, so a failure shows everything the job printed.
        List<String> out = GatedStart.run(120, "--job", CreateTemplateJob.class.getName(), "com.renlerex.smc.SMC");
        assertTrue(String.join("\n", out), out.contains("template sheet Walls"));
    }

    public static class CreateTemplateJob implements Runnable {
        @Override
        public void run() {
            try {
                File file = File.createTempFile("walls_template", ".xlsx");
                // Only the unique name of the temporary file is kept, so the workbook read below
                // exists only if createTemplate wrote it.
                file.delete();
                // invokeAndWait returns only after the template is written and the dialog
                // disposed; a wrapped reflection error comes back out of it and is rethrown by the
                // outer catch.
                SwingUtilities.invokeAndWait(() -> {
                    ItoReportDialog dialog = new ItoReportDialog(new ItoSettings("Walls"));
                    try {
                        // The method is looked up on AbstractTemplatePanel itself, so it must be
                        // declared there; setAccessible lets it be called whatever its access.
                        Method create = AbstractTemplatePanel.class.getDeclaredMethod("createTemplate", File.class);
                        create.setAccessible(true);
                        create.invoke(find(dialog), file);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    } finally {
                        dialog.dispose();
                    }
                });
                try (Workbook workbook = WorkbookFactory.create(file)) {
                    System.out.println("template sheet " + workbook.getSheetAt(0).getSheetName());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Depth-first search in component order that returns the first AbstractTemplatePanel, or
         * null when the tree holds none; a child container holding a panel is searched a second
         * time to return it.
         */
        private static AbstractTemplatePanel find(Container container) {
            for (Component c : container.getComponents()) {
                if (c instanceof AbstractTemplatePanel) {
                    return (AbstractTemplatePanel) c;
                }
                if (c instanceof Container && find((Container) c) != null) {
                    return find((Container) c);
                }
            }
            return null;
        }
    }
}
