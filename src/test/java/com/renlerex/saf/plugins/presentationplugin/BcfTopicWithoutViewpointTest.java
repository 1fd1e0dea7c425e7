package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import com.renlerex.smc.GatedStart;

import org.junit.Test;

/**
 * Import BCF (job F): in the running program, a BCF 2.0 topic without a viewpoint is imported as
 * a slide with the placeholder snapshot, instead of rolling the whole import back.
 */
public class BcfTopicWithoutViewpointTest {

    @Test
    public void topicWithoutViewpointBecomesASlide() throws Exception {
        List<String> out = GatedStart.run(120, "--job", ImportJob.class.getName(), "com.renlerex.smc.SMC");
        assertTrue(String.join("\n", out), out.contains("imported true, slides 1"));
    }

    public static class ImportJob implements Runnable {
        @Override
        public void run() {
            try {
                File bcf = new File(BcfTopicWithoutViewpointTest.class.getResource("issues-2_0.bcfzip").toURI());
                Presentation presentation = new PresentationsModel().createPresentation("Imported", "");
                boolean imported = new BCFv2Importer(bcf).importSlides(presentation, -1);
                System.out.println("imported " + imported + ", slides " + presentation.getSlides().size());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
