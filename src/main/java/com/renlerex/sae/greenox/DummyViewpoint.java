package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A helper class to use one snapshot for multiple viewpoints.
 */
@ExtensionInterface
public final class DummyViewpoint {

    /**
     * Matched case-insensitively, so any viewpoint carrying this GUID in any letter case counts as
     * the dummy.
     */
    public static final String DUMMY_GUID = "cc028e41-5c13-4800-969a-74a61aa17cae";

    /**
     * Built on first use and then shared by every dummy viewpoint, so it must not be altered for a
     * single viewpoint.
     */
    private static Snapshot cachedSnapshot = null;

    /**
     * Private constructor as this class should not be instantiated.
     */
    private DummyViewpoint() {
    }

    /**
     * Tells if the given viewpoint is the standard viewpoint.
     *
     * @param viewpoint The viewpoint to be tested.
     * @return True if the given viewpoint is the standard viewpoint.
     */
    public static boolean isDummyViewpoint(IssueViewpoint viewpoint) {
        // A null viewpoint yields false rather than an exception.
        return viewpoint != null &&
               DUMMY_GUID.equalsIgnoreCase(viewpoint.getGuid());
    }

    /**
     * If a standard viewpoint exists in the slide, it is returned. Otherwise
     * a standard viewpoint is created and added to the slide.
     *
     * @param slide The slide to be checked to contain the standard viewpoint.
     * @return The previously existing or a new standard viewpoint.
     */
    public static IssueViewpoint getDummyViewpoint(Slide slide) {
        IssueViewpoint dummyVp = null;
        List issueVps = slide.getIssueViewpoints();
        // The first dummy found wins; any later duplicates stay in the slide untouched.
        for (int i = 0; i < issueVps.size(); i++) {
            IssueViewpoint vp = (IssueViewpoint) issueVps.get(i);
            if (isDummyViewpoint(vp)) {
                dummyVp = vp;
                break;
            }
        }

        if (dummyVp == null) {
            dummyVp = createDummyViewpoint(slide);
            // An empty slide gets the dummy through setIssueViewpoint; a non-empty one has it
            // appended after the existing viewpoints.
            if (issueVps.isEmpty()) {
                slide.setIssueViewpoint(dummyVp);
            } else {
                slide.addIssueViewPoint(dummyVp);
            }
        }

        return dummyVp;
    }

    /**
     * Creates a viewpoint to be used in place of a viewpoint.
     *
     * @param slide The parent slide of the viewpoint.
     * @return A new viewpoint instance.
     */
    private static IssueViewpoint createDummyViewpoint(Slide slide) {
        IssueViewpoint missingVp = new IssueViewpoint();

        missingVp.setGuid(DUMMY_GUID);
        // Every dummy viewpoint receives the same cached snapshot instance.
        missingVp.setSnapshot(createSnapshot());
        // Besides building the visualization, this adds it to the slide's presentation model when
        // one exists.
        missingVp.setVisualization(createVisualization(slide));
        missingVp.setAnimationKeyFrame(createAnimationKeyFrame());

        return missingVp;
    }

    /**
     * Returns a snapshot to use in place of a viewpoint.
     *
     * @return A snapshot.
     */
    public static Snapshot createSnapshot() {
        if (cachedSnapshot == null) {
            // Draw the missing icon on a white background.
            ImageIcon missingIcon = new ImageIcon(
                DummyViewpoint.class.getResource("/com/renlerex/sae/greenox/res/images/missing.png"));
            int width = missingIcon.getIconWidth();
            int height = missingIcon.getIconHeight();
            BufferedImage missingImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = missingImage.createGraphics();
            // The white fill must come before the icon is drawn, so that transparent icon pixels
            // end up white instead of transparent.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(missingIcon.getImage(), 0, 0, null);

            cachedSnapshot = new Snapshot(missingImage);
        }

        return cachedSnapshot;
    }

    /**
     * Returns a keyframe expected in place of a viewpoint.
     *
     * @return An animation keyframe.
     */
    public static AnimationKeyFrame createAnimationKeyFrame() {
        Point3d camera = new Point3d();
        Point3d lookAt = new Point3d();
        Vector3d up = new Vector3d(0.0, 0.0, 1.0);
        Vector3d lookDir = new Vector3d(2.0, -3.0, 1.0);
        lookDir.normalize();
        lookDir.negate();

        // Try to center the camera on the first model location. If there is no model,
        // a default distance is used around the origin.
        Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
        // Only the first model location is used; other loaded models do not affect the framing.
        ModelLocation[] sceneModels = java3dPlugin.getSceneModel().getModelLocations();
        // Without a model the camera looks at the origin from this distance, and half of it is
        // passed on to the keyframe.
        double modelDiagonalSize = 100000.0;
        if (sceneModels.length > 0) {
            ModelLocation sceneModel = sceneModels[0];
            modelDiagonalSize = sceneModel.getBox().getDiameter();
            lookAt.set(sceneModel.getCenter());
        }
        double halfModelDiagonalSize = modelDiagonalSize * 0.5;
        double distanceFromLookAt = modelDiagonalSize;
        // camera = lookAt - distance * lookDir, which puts the camera on the (2, -3, 1) side of
        // the target. Example: a diagonal of 10 around the origin gives lookDir ≈ (-0.53, 0.80,
        // -0.27) and camera ≈ (5.35, -8.02, 2.67).
        camera.scaleAdd(-distanceFromLookAt, lookDir, lookAt);

        return new AnimationKeyFrame(camera, lookDir, up, false, halfModelDiagonalSize, 1000L, false);
    }

    /**
     * Compiles a list of Renlerex products to be visualized.
     *
     * @return The list of Renlerex products in the currently loaded model.
     */
    private static ArrayList<SProduct> collectRenlerexProducts() {
        ArrayList<SProduct> renlerexProducts = new ArrayList<SProduct>(1024);

        ProductModelHandlingPlugin pluginMHP = ProductModelHandlingPlugin.getInstance();
        SModel currentModel = pluginMHP.getCurrentModel();
        // With no current model the list stays empty, and the visualization gets no components.
        if (currentModel != null) {
            Enumeration sProducts = currentModel.getEntities(SProduct.class);
            while (sProducts.hasMoreElements()) {
                SProduct sp = (SProduct) sProducts.nextElement();
                if (!isSupportedEntity(sp)) {
                    continue;
                }
                renlerexProducts.add(sp);
            }
        }

        return renlerexProducts;
    }

    /**
     * Returns a single visualization for all supported Renlerex products of the current model.
     *
     * @param slide The slide whose presentation model receives the visualization.
     * @return A visualization containing the products. Also, the visualization
     *         has been added to the model of the given slide, if it has one.
     */
    private static Visualization createVisualization(Slide slide) {
        // The slide must belong to a presentation; only the presentation's model may be null.
        Model pm = slide.getPresentation().getModel();
        Visualization nonIssuesVisu = new Visualization();
        if (pm != null) {
            // The visualization is registered before its components are added.
            pm.add(nonIssuesVisu);
        }

        nonIssuesVisu.addComponents(collectRenlerexProducts(), null);
        return nonIssuesVisu;
    }

    /**
     * @param entity The entity being checked.
     * @return True if the entity's class is supported by the filtering plug-in or the entity is a site,
     *         otherwise false.
     */
    private static boolean isSupportedEntity(Entity entity) {
        // Sites are always included, even when the filtering plug-in does not support their class.
        return FilteringPlugin.isSupportedClass(entity.getClass()) ||
                entity instanceof SSite;
    }
}
