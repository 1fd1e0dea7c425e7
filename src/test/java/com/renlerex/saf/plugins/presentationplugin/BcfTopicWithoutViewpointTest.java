package com.renlerex.saf.plugins.presentationplugin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentColoring;
import com.renlerex.bcf.interfaces.IComponents;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.presentationplugin.wrappers.BCFObjectFactory;
import com.renlerex.saf.plugins.presentationplugin.wrappers.WViewPoint;
import com.renlerex.smc.GatedStart;

import org.junit.Test;

/**
 * Import BCF (job F): in the running program, a BCF 2.0 topic without a viewpoint is imported as
 * a slide with the placeholder snapshot, instead of rolling the whole import back; a BCF 2.1
 * six-digit colour reaches the viewpoint, and a merged comment keeps the comments in date order.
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

    private static List<String> viewpointOut;

    /** The viewpoint job runs once in the program for the two cases below. */
    private static synchronized List<String> viewpointJob() throws Exception {
        if (viewpointOut == null) {
            viewpointOut = GatedStart.run(120, "--job", ViewpointJob.class.getName(), "com.renlerex.smc.SMC");
        }
        return viewpointOut;
    }

    /** A BCF 2.1 viewpoint whose coloring uses the six-digit form colours its component opaquely. */
    @Test
    public void sixDigitColourIsImportedOpaque() throws Exception {
        List<String> out = viewpointJob();
        assertTrue(String.join("\n", out), out.contains("colour 1.0 0.0 0.0 transparency 0.0"));
    }

    /**
     * Updating a slide from BCF merges the imported viewpoint: a comment that comes back with a
     * later date moves to its place, so the comments stay newest first.
     */
    @Test
    public void mergedCommentWithALaterDateMovesToTheFront() throws Exception {
        List<String> out = viewpointJob();
        assertTrue(String.join("\n", out), out.contains("merged first|second"));
    }

    public static class ViewpointJob implements Runnable {
        @Override
        public void run() {
            // The coloring as the BCF 2.1 converter hands it to the viewpoint on import.
            SModel model = ProductModelFactory.getInstance().createModel();
            ProductModelFactory.getInstance().setModel(model);
            SEntity wall = model.getEntityWithGuid("2O2Fr$t4X7Zf8NOew3FLOH", SWall.class);
            Slide slide = PresentationUtils.getPresentationsModel().createPresentation("Imported", "").createEmptySlide();
            BCFObjectFactory factory = new BCFObjectFactory();
            WViewPoint viewpoint = new WViewPoint(new IssueViewpoint(), slide, factory);
            IComponents components = factory.createComponents();
            IComponentColoring.IColor red = factory.createColor();
            red.setColor("FF0000");
            IComponent component = factory.createComponent();
            component.setIfcGuid(wall.getUniqueId());
            red.getComponent().add(component);
            components.getColoring().getColor().add(red);
            try {
                viewpoint.setComponents(components, BCFVersion.v2_1);
                HashMap<SEntity, MaterialInfo> coloured = new HashMap<>();
                viewpoint.getIssueViewPoint().getVisualization().getColoredComponens(coloured);
                MaterialInfo colour = coloured.get(wall);
                System.out.println("colour " + colour.red + " " + colour.green + " " + colour.blue
                        + " transparency " + colour.transparency);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            // The merge as BCFv2Importer.importSlides does it for a slide that is already there.
            IssueViewpoint current = new IssueViewpoint();
            current.getComments().addComment(new Date(1000), "A", "first", "Open", null);
            current.getComments().addComment(new Date(2000), "A", "second", "Open", null);
            IssueViewpoint imported = new IssueViewpoint(current, true);
            imported.getComments().get(1).setDate(new Date(3000));
            current.merge(imported);
            System.out.println("merged " + current.getComments().get(0).getText() + "|"
                    + current.getComments().get(1).getText());
        }
    }
}
