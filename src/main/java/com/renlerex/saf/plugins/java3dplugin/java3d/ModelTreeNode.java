package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.filter.EntityFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.media.j3d.BoundingSphere;

/**
 * A node of the model tree of one model. A node with more data than fits a leaf splits it in two
 * halves along the longest side of its bounds, each half a sub node, so that searches and bounds
 * culling skip whole branches; a leaf holds the shapes of its data as switch children.
 */
final class ModelTreeNode
    extends ChildMaskSwitch
{
    private static final int LEAF_SIZE = 256;

    private final Box box = new Box();
    private final ModelTreeNode[] subNodes;
    private final ModelTreeNodeData[] dataNodes;

    ModelTreeNode(List<ModelTreeNodeData> dataList)
    {
        for (ModelTreeNodeData data : dataList)
        {
            if (data.isValid())
            {
                box.combine(data.box);
            }
        }

        if (dataList.size() > LEAF_SIZE)
        {
            ArrayList<ModelTreeNodeData> sorted = new ArrayList<ModelTreeNodeData>(dataList);
            final int axis = longestAxis();
            Collections.sort(sorted, new Comparator<ModelTreeNodeData>()
            {
                @Override
                public int compare(ModelTreeNodeData a, ModelTreeNodeData b)
                {
                    return Double.compare(coordinate(a, axis), coordinate(b, axis));
                }
            });
            int half = sorted.size() / 2;
            subNodes = new ModelTreeNode[] {
                new ModelTreeNode(sorted.subList(0, half)),
                new ModelTreeNode(sorted.subList(half, sorted.size()))
            };
            for (ModelTreeNode subNode : subNodes)
            {
                addSubSwitch(subNode);
            }
            dataNodes = new ModelTreeNodeData[0];
        }
        else
        {
            subNodes = new ModelTreeNode[0];
            dataNodes = dataList.toArray(new ModelTreeNodeData[dataList.size()]);
            addDataNodes(dataNodes);
        }

        BoundingSphere sphere = new BoundingSphere();
        if (box.lower_x <= box.upper_x)
        {
            box.get(sphere);
        }
        else
        {
            sphere.setRadius(Double.POSITIVE_INFINITY);
        }
        initBounds(sphere);

        // Data hidden before the tree was built stays hidden.
        for (ModelTreeNodeData data : dataNodes)
        {
            if (data.parentNode == this && !data.isVisible())
            {
                setChildVisible(data.childIndex, false);
            }
        }
        applyVisibleMask();
    }

    private int longestAxis()
    {
        double x = box.upper_x - box.lower_x;
        double y = box.upper_y - box.lower_y;
        double z = box.upper_z - box.lower_z;
        return x >= y && x >= z ? 0 : (y >= z ? 1 : 2);
    }

    private static double coordinate(ModelTreeNodeData data, int axis)
    {
        return axis == 0 ? data.center.x : (axis == 1 ? data.center.y : data.center.z);
    }

    /**
     * Adds the components accepted by the filter whose bounds touch the box.
     */
    void search(Box searchBox, EntityFilter filter, Collection<? extends IComponent> components)
    {
        if (searchBox.intersect(box))
        {
            for (ModelTreeNode subNode : subNodes)
            {
                subNode.search(searchBox, filter, components);
            }
            for (ModelTreeNodeData data : dataNodes)
            {
                if (data.isValid() && searchBox.intersect(data.box)
                    && filter.accept((Entity) data.component))
                {
                    ((Collection) components).add(data.component);
                }
            }
        }
    }

    void setAllVisible(boolean visible)
    {
        for (ModelTreeNode subNode : subNodes)
        {
            subNode.setAllVisible(visible);
        }
        for (ModelTreeNodeData data : dataNodes)
        {
            data.setVisibleFlag(visible);
        }
        setAllChildrenVisible(visible);
    }

    /**
     * Adds the components shown (visible true) or hidden (false) in the tree. Groups have no
     * shape of their own; their parts are reported.
     */
    void getVisible(Collection<IComponent> components, boolean visible)
    {
        for (ModelTreeNode subNode : subNodes)
        {
            subNode.getVisible(components, visible);
        }
        for (ModelTreeNodeData data : dataNodes)
        {
            if (data.getNode() != null && data.isVisible() == visible)
            {
                components.add(data.component);
            }
        }
    }
}
