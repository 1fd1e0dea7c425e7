package com.renlerex.saf.plugins.modelhandling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.smc.GatedStart;
import com.renlerex.smc.SMC;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * In the free viewer (no role plug-in), a saved ruleset and a saved ITO reopen and close, and
 * removing the default layout set works, with no exception logged on the way.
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
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
