/*
 * Starts the viewer without a role plug-in and runs Job in it. Job saves a new ruleset named Doors
 * and an empty ITO to a temporary directory, opens and closes each through its plug-in's actions,
 * and prints the open counts. It then removes the default layout set. Last, it writes a material
 * schema, loads it in the editor through its Open button and file chooser, deletes the file, and
 * cancels Save's chooser. The test matches the printed lines and fails on any output containing
 * "Exception".
 */
package com.renlerex.saf.plugins.modelhandling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.saf.plugins.modelhandling.material.MaterialSchema;
import com.renlerex.saf.plugins.modelhandling.ui.MaterialSchemaEditorDialog;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * In the free viewer (no role plug-in), a saved ruleset and a saved ITO reopen and close, and
 * removing the default layout set works, with no exception logged on the way. The material schema
 * editor writes nothing when its schema's file is gone and the file chooser of Save is cancelled.
 */
public class FreeViewerFilesTest {

    @Test
    public void rulesetAndItoReopenAndCloseInTheFreeViewer() throws Exception {
        List<String> out = GatedStart.run(150, "--job", Job.class.getName(), SMC.class.getName());
        String all = String.join("\n", out);
        assertTrue(all, out.contains("JOB done"));
        assertTrue(all, out.contains("RULESET opened Doors open=1"));
        assertTrue(all, out.contains("RULESET closed open=0"));
        assertTrue(all, out.contains("ITO opened open=1 current=true"));
        assertTrue(all, out.contains("ITO closed open=0 current=null"));
        assertTrue(all, out.contains("LAYOUT default set removed"));
        assertTrue(all, out.contains("SCHEMA after cancelled save exists=false"));
        assertFalse(all, all.contains("Exception"));
    }

    public static class Job implements Runnable {
        @Override
        public void run() {
            try {
                File dir = Files.createTempDirectory("viewer-files").toFile();
                CheckingPlugin checking = CheckingPlugin.getInstance();
                ConstraintModel ruleset = checking.getModelFactory().createModel();
                ruleset.setDescriptiveName("Doors");
                File cset = new File(dir, "doors.cset");
                Model.saveModel(ruleset, cset);
                ConstraintModel opened = checking.getOpenAction().openModel(cset);
                System.out.println("RULESET opened " + opened.getDesciptiveName() + " open=" + checking.getModels().size());
                checking.getCloseAction().closeModels(opened);
                System.out.println("RULESET closed open=" + checking.getModels().size());

                ItoPlugin ito = ItoPlugin.getInstance();
                File itoFile = new File(dir, "takeoff.ito");
                Model.saveModel(ito.getModelFactory().createModel(), itoFile);
                ItoSettings settings = ito.getOpenAction().openModel(itoFile);
                System.out.println("ITO opened open=" + ito.getModels().size() + " current=" + (ito.getCurrentModel() == settings));
                // on the event thread, as the close action runs; closed without the save question
                javax.swing.SwingUtilities.invokeAndWait(() -> ito.getCloseAction().closeModels(settings));
                System.out.println("ITO closed open=" + ito.getModels().size() + " current=" + ito.getCurrentModel());

                LayoutSettingsPlugin.getInstance().removeDefaultLayoutSet();
                System.out.println("LAYOUT default set removed");

                File schemaFile = new File(dir, "walls.material");
                MaterialSchema.writeMaterialSchema(schemaFile, new MaterialSchema());
                MaterialSchemaEditorDialog[] editor = new MaterialSchemaEditorDialog[1];
                // The dialog is built on the event thread; the one-element array lets the lambda
                // hand it out.
                SwingUtilities.invokeAndWait(() -> editor[0] = new MaterialSchemaEditorDialog());
                java.util.ResourceBundle res = ProductModelHandlingPlugin.getInstance().getResources();
                // Buttons are found by their action name from the plug-in's resource bundle, the
                // same text the editor shows.
                choose(editor[0], res.getString("OpenSchemaAction.NAME"), schemaFile);
                // The schema file is deleted after opening, so it can only reappear if the
                // cancelled Save writes it.
                schemaFile.delete();
                choose(editor[0], res.getString("SaveSchemaAction.NAME"), null);
                System.out.println("SCHEMA after cancelled save exists=" + schemaFile.exists());
                SwingUtilities.invokeAndWait(editor[0]::dispose);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Clicks the editor's tool button, then picks the file in its chooser, or cancels it for null. */
        private static void choose(MaterialSchemaEditorDialog editor, String name, File file) throws Exception {
            // The chooser is taken before the click, so this thread can drive it while it is
            // shown.
            JFileChooser chooser = editor.getFileChooser(name);
            // The click is queued, not awaited, because the chooser it opens keeps the event
            // thread inside the click until it closes.
            SwingUtilities.invokeLater(button(editor, name)::doClick);
            // Polls for up to 100 × 100 ms = 10 s, and goes on even if the chooser never shows.
            for (int i = 0; i < 100 && !chooser.isShowing(); i++) {
                Thread.sleep(100);
            }
            SwingUtilities.invokeAndWait(() -> {
                if (file == null) {
                    chooser.cancelSelection();
                } else {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                }
            });
            // After the pause, an empty invokeAndWait returns only once the events queued before
            // it have run, including those the chooser's answer set off.
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> { });
        }

        /**
         * Depth-first search for the first button whose action's NAME equals the given name;
         * buttons without an action are passed over.
         */
        private static AbstractButton button(Container container, String name) {
            for (Component c : container.getComponents()) {
                if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
                        && name.equals(((AbstractButton) c).getAction().getValue(Action.NAME))) {
                    return (AbstractButton) c;
                }
                AbstractButton found = c instanceof Container ? button((Container) c, name) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
    }
}
