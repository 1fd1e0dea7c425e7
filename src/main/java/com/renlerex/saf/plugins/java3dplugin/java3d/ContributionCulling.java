package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.View;
import javax.vecmath.Point3d;

/**
 * Leaves out of the rendering the shown components that lie outside the view frustum or cover
 * fewer pixels than the settings ask for, and beyond the number of components the settings allow
 * the largest ones. While the camera moves the movement limits apply, when it stands still the
 * still limits.
 */
final class ContributionCulling
{
    private ModelTreeNodeData[] nodeData = new ModelTreeNodeData[0];
    private double[] contributions = new double[0];
    private final ViewFrustum frustum = new ViewFrustum();
    private final Point3d eye = new Point3d();
    private final Point3d min = new Point3d();
    private final Point3d max = new Point3d();

    /**
     * Sets the data to cull; data without a node of its own (groups) is left alone.
     */
    void setNodeData(Collection<ModelTreeNodeData> data)
    {
        nodeData = data.toArray(new ModelTreeNodeData[data.size()]);
        contributions = new double[nodeData.length];
    }

    /**
     * Works out which of the shown components are rendered in the next frame of the canvas.
     *
     * @param still whether the scene has stood still for a while
     */
    void cull(Canvas3D canvas, boolean still)
    {
        View view = canvas.getView();
        Java3dPlugin plugin = Java3dPlugin.getInstance();
        if (view == null || nodeData.length == 0 || plugin.getCamera() == null)
        {
            return;
        }
        int minPixels = (still ? plugin.minStillPixels : plugin.minMovePixels).getValue().intValue();
        int maxComponents =
            (still ? plugin.maxStillComponents : plugin.maxMoveComponents).getValue().intValue();

        frustum.update(canvas);
        plugin.getCamera().getPosition(eye);
        // Pixels per unit of size at unit distance from the eye.
        double pixelScale = 0.5 * canvas.getWidth() / Math.tan(0.5 * view.getFieldOfView());

        int candidates = 0;
        Integer[] order = new Integer[nodeData.length];
        for (int i = 0; i < nodeData.length; i++)
        {
            ModelTreeNodeData data = nodeData[i];
            contributions[i] = 0.0;
            if (data.parentNode != null && data.isVisible() && data.isValid())
            {
                data.box.get(min, max);
                if (frustum.classifyBox(min, max) != 2)
                {
                    double distance = Math.max(eye.distance(data.center) - data.radius, 1.0);
                    contributions[i] = 2.0 * data.radius * pixelScale / distance;
                }
            }
            data.changeFlags = 0;
            if (contributions[i] >= minPixels && contributions[i] > 0.0)
            {
                order[candidates++] = Integer.valueOf(i);
            }
        }

        // The largest contributions first, when there are more than allowed.
        if (candidates > maxComponents)
        {
            Arrays.sort(order, 0, candidates, new Comparator<Integer>()
            {
                @Override
                public int compare(Integer a, Integer b)
                {
                    return Double.compare(contributions[b.intValue()], contributions[a.intValue()]);
                }
            });
            for (int i = maxComponents; i < candidates; i++)
            {
                contributions[order[i].intValue()] = 0.0;
            }
        }

        HashSet<ModelTreeNode> nodes = new HashSet<ModelTreeNode>();
        for (int i = 0; i < nodeData.length; i++)
        {
            ModelTreeNodeData data = nodeData[i];
            if (data.parentNode != null)
            {
                boolean render = data.isVisible() && contributions[i] > 0.0
                    && contributions[i] >= minPixels;
                data.parentNode.setPendingVisible(data.childIndex, render);
                nodes.add(data.parentNode);
            }
        }
        for (ModelTreeNode node : nodes)
        {
            node.applyPendingMask();
        }
    }
}
