/*
 * Checks whether the space around a window reaches too far from it along the direction of the
 * window footprint's shorter side. The two-argument check stretches the footprint's minimum-area
 * bounding rectangle 7000 units both ways along that direction and clips it to the space area. It
 * then measures the farthest corner of the clipped shape from the window centroid along that
 * direction. A reach of 6000 or more yields a violation for the window in that space. The editor
 * panel has no inputs and only shows an illustration.
 */
package com.renlerex.saf.plugins.accessibilityplugin.requirements.window;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ViolatingComponent;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.door.FrontDoorRectangleRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.vecmath.Vector3d;

/**
 * Specifies that windows may not be too close to corridor ends.
 *
 */
@ExtensionInterface
public class CorridorEndRequirement implements AccessibilityRequirement
{
    /**
     * An editor panel without inputs: it shows an image and returns the requirement it was built
     * with.
     */
    private static class EditorPanel extends AccessibilityRequirementEditorPanel
    {
        private static final long serialVersionUID = 1L;
        private final CorridorEndRequirement requirement;

        /**
         * Constructor.
         * 
         * @param req the requirement for which the panel is created.
         */
        private EditorPanel(CorridorEndRequirement req)
        {
            this.requirement = req;
            buildLayout();
        }

        /**
         * Creates the UI elements for the requirement.
         */
        private void buildLayout()
        {
            String file = "/com/renlerex/saf/plugins/accessibilityplugin/res/images/"
                    + "windowAtEnd.gif";
            // The leading slash makes the resource path absolute, so the class used here only
            // selects the class loader.
            ImageIcon icon = new ImageIcon(FrontDoorRectangleRequirement.class.getResource(file));
            JLabel label = new JLabel(icon);
            GridBagConstraints cs = new GridBagConstraints();
            cs.insets = new Insets(5, 5, 5, 100);
            cs.gridx = 0;
            cs.gridy = 0;
            cs.weightx = 1;
            cs.anchor = GridBagConstraints.NORTHWEST;
            setLayout(new GridBagLayout());
            add(label, cs);
        }

        /** {@inheritDoc} */
        @Override
        public AccessibilityRequirement getRequirement()
        {
            return this.requirement;
        }

    }

    private static final long serialVersionUID = 7539352486516680109L;

    /** {@inheritDoc} */
    @Override
    public RequirementViolation check(IComponent component)
    {
        // The single-component check always reports no violation; only the window and space
        // overload evaluates anything.
        return null;
    }

    /**
     * Checks how far the given space extends from the window in the direction of the
     * window's shorter footprint side.
     * 
     * @param window the window to check.
     * @param space the space the window belongs to.
     * @return the violation, or null if the requirement is met.
     */
    public RequirementViolation check(SWindow window, SSpace space)
    {
        Point[] windowFootprint = LayoutPlugin.getFootprint(window);
        // The code treats corners 0, 1, 2 and 3 as consecutive, so sides 0-1 and 1-2 are adjacent
        // and the array is modified in place below.
        Point[] boundingRect = GeomUtils.minimumAreaBoundingBox2d(windowFootprint);
        Vector3d direction = new Vector3d();

        // Extend the bounding rectangle a bit.
        Vector3d v1 = new Vector3d();
        Vector3d v2 = new Vector3d();
        // Distance added at each end of the stretched side; it must exceed the 6000 limit below,
        // or no violation could be found.
        double length = 7000;

        // The shorter side sets the direction; a 1200 by 200 footprint gives a direction along the
        // 200 side.
        if (boundingRect[0].distanceSquared(boundingRect[1]) < boundingRect[1]
            .distanceSquared(boundingRect[2]))
        {
            direction.sub(boundingRect[1], boundingRect[0]);
            direction.normalize();
            v1.set(direction);
            v1.scale(length);
            // Corners 0 and 3 form the near end and 1 and 2 the far end along direction, so each
            // end moves 7000 outward and the 200 side becomes 14200 long while the 1200 side is
            // unchanged.
            boundingRect[0].sub(v1);
            boundingRect[1].add(v1);
            boundingRect[2].add(v1);
            boundingRect[3].sub(v1);
        }
        else
        {
            // This branch also handles a square, where the sides are equal, and uses side 1-2.
            direction.sub(boundingRect[2], boundingRect[1]);
            direction.normalize();
            v1.set(direction);
            v1.scale(length);
            boundingRect[0].sub(v1);
            boundingRect[1].sub(v1);
            boundingRect[2].add(v1);
            boundingRect[3].add(v1);
        }

        // Intersect bounding rectangle by the space area.
        Area windowArea = LayoutPlugin.polygonToArea(boundingRect);

        Area spaceArea = LayoutPlugin.getArea(space);
        // After the intersection only the part of the space inside the stretched strip remains.
        windowArea.intersect(spaceArea);

        ArrayList<Point[]> polygons = new ArrayList<Point[]>();
        LayoutPlugin.areaToPolygons(windowArea, polygons, null);

        Point windowCenter = new Point();
        GeomUtils2D.polygonCentroid(windowFootprint, windowCenter);

        // v1 is reused as a scratch vector for offsets from the centroid.
        v1 = new Vector3d();
        double length1 = 0;
        Iterator iter = polygons.iterator();

        double lengthLimit = 6000;

        // Both loops stop as soon as the limit is reached, since one far enough corner settles the
        // result.
        while (iter.hasNext() && length1 < lengthLimit)
        {
            Point[] rect = (Point[])iter.next();

            for (int idx1 = 0; idx1 < rect.length && length1 < lengthLimit; ++idx1)
            {
                v1.sub(rect[idx1], windowCenter);
                // The absolute value counts reach on either side of the window, and the maximum
                // over all corners gives the farthest reach.
                length1 = Math.max(length1, Math.abs(v1.dot(direction)));
            }
        }

        if (length1 >= lengthLimit)
        {
            ArrayList<ViolatingComponent> comp = new ArrayList<ViolatingComponent>(1);
            // The violation lists only the window, is attached to the space and is labelled with
            // the window's display name.
            comp.add(new ViolatingComponent(window));
            String name = window.getDisplayName();
            return new RequirementViolation(space, comp, name);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public AccessibilityRequirementEditorPanel getEditorInterface()
    {
        // The panel holds a new default instance rather than this one, so the dialog receives that
        // new instance on OK.
        return new EditorPanel(new CorridorEndRequirement());
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return AccessibilityPlugin.getInstance().getResources()
                                                .getString("CorridorEndRequirement.NAME");
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return AccessibilityPlugin.getInstance().getResources()
                                                .getString("CorridorEndRequirement.TO_STRING");
    }

}
