/*
 * Builds a fallback issue viewpoint for a slide that has none. It combines a shared snapshot
 * image, a visualization listing every supported product of the current model, and a camera
 * keyframe aimed at the first loaded model. Instances come only from createEmptyViewpoint, since
 * the constructor is private, and every instance reports the same constant GUID.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.sae.greenox.IssueViewpoint;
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

import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class EmptyViewpoint extends IssueViewpoint
{
    /** snapshot of viewpoint for an empty slide */
    private static Snapshot snapshot = null;
    
    private EmptyViewpoint()
    {
    }
    
    /**
     * Creates a viewpoint for an empty slide showing all supported products.
     */
    public static IssueViewpoint createEmptyViewpoint(Slide slide)
    {
        IssueViewpoint vp = new EmptyViewpoint();
    
        vp.setSnapshot(createEmptySnapshot());

        vp.setVisualization(createVisualization(slide));
        vp.setAnimationKeyFrame(createAnimationKeyFrame());
        

        return vp;
    }
    
    @Override
    public String getGuid()
    {
        // The GUID is a constant shared by every empty viewpoint, so they cannot be told apart by
        // GUID.
        return "00000000-0000-0000-0000-000000000000";
    }
    
    private static Snapshot createEmptySnapshot()
    {
        // The image is loaded only once; later calls return the same Snapshot for every empty
        // viewpoint.
        if (snapshot == null)
        {
            ImageIcon ii = new ImageIcon(EmptyViewpoint.class
                    .getResource("/com/renlerex/bcf/v2/wrapper/res/images/Empty.png"));
            int width = ii.getIconWidth();
            int height = ii.getIconHeight();

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();

            // draw white background
            g2d.setColor(Color.WHITE);
            // The white fill is drawn before the image, so transparent parts of the image end up
            // white in the snapshot.
            g2d.fillRect(0, 0, width, height);

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.drawImage(ii.getImage(), 0, 0, null);
            
            snapshot = new Snapshot(image);
        }

        return snapshot;
    }

    private static AnimationKeyFrame createAnimationKeyFrame()
    {
                /*
                 * Create some camera data  
                 */
                Point3d position = new Point3d();
                Point3d cameraLookPoint = new Point3d();
                Vector3d upVector = new Vector3d(0, 0, 1);
                Vector3d direction = new Vector3d(2, -3, 1);
                direction.normalize();
                direction.negate();
                
                // The distance of the empty topic viewpoint camera from the centre of the model
                double offset = 100000.0;
                
                // Only the first model location is used. Its bounding-box diameter becomes the
                // camera distance and its centre the look point. With no models the camera looks
                // at the origin from 100000 units away.
                ModelLocation[] modelsLocations = Java3dPlugin.getInstance().getSceneModel().getModelLocations();
                if (modelsLocations.length > 0)
                {
                	ModelLocation location = modelsLocations[0];
                    offset = location.getBox().getDiameter();
                    cameraLookPoint.set(location.getCenter());
                }
                
                // The orthogonal view size is half the camera distance, for example 50000 when no
                // model is loaded.
                double orthogonalViewSize = 0.5 * offset;
                
                // Places the camera offset units against the negated direction, on the (2, -3, 1)
                // side of the look point. For example, with no models this gives roughly (53452,
                // -80178, 26726), since |(2, -3, 1)| is about 3.742.
                position.scaleAdd(-offset, direction, cameraLookPoint);
        return new AnimationKeyFrame(position, direction, upVector, false,
                    orthogonalViewSize, 1000L, false);
    }
    
    private static ArrayList<SProduct> getAllProducts()
    {
        ArrayList<SProduct> result = new ArrayList<SProduct>(1024);

        SModel mainModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();

        if (mainModel != null)
        {
            Enumeration<SProduct> ents = mainModel.getEntities(SProduct.class);

            while (ents.hasMoreElements())
            {
                SProduct product = ents.nextElement();
                if (isSupportedEntity(product))
                {
                    result.add(product);
                }
            }
        }

        return result;
    }

    private static Visualization createVisualization(Slide slide)
    {
        // Attaches the visualization to the presentation's model only when the slide's
        // presentation has one.
        Model model = slide.getPresentation().getModel();

        Visualization vis = new Visualization();
        
        if (model != null)
        {
            model.add(vis);
        }
        
        vis.addComponents(getAllProducts(), null);
        return vis;
    }

    private static boolean isSupportedEntity(Entity e)
    {
        // Accepts classes the filtering plugin supports and, in addition, sites.
        return FilteringPlugin.isSupportedClass(e.getClass()) || (e instanceof SSite);
    }
}
