package com.renlerex.geometry.search;

import com.renlerex.geometry.algorithms.AABBUtils;
import com.renlerex.geometry.algorithms.RayUtils;
import com.renlerex.geometry.vectorcalculus.Vec3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Octree is a spatial search data structure for finding items by ray or by
 * axis aligned box.
 */
public final class Octree<T extends TreeNode>
{
    private static final int DEFAULT_MAX_LEVEL = 8;
    private static final int DEFAULT_MIN_LEVEL_DATA = 16;
    /**
     * Child index bits: 4 for x, 2 for y, 1 for z, giving children 0..7. A bit is set when the
     * item's box lies entirely above the center on that axis.
     */
    private static final int INDEX_POSITIVE_X = 4;
    private static final int INDEX_POSITIVE_Y = 2;
    private static final int INDEX_POSITIVE_Z = 1;
    /**
     * Marks an item whose box reaches the center on some axis; such an item stays in the current
     * node.
     */
    private static final int INDEX_NONE = -1;

    /**
     * Example: with center x = 1, a box x in [2,3] sets bit 4, x in [0,0.5] sets none, and x in
     * [0,2] returns INDEX_NONE. A box whose bound equals the center coordinate also returns
     * INDEX_NONE.
     */
    private static int getOctreeIndex(TreeNode node, Vec3 point)
    {
        int index = 0;
        Vec3 min = node.getMin();
        Vec3 max = node.getMax();

        // The empty middle branch is the "entirely below" case, which adds no bit.
        if (min.x > point.x)
        {
            index += INDEX_POSITIVE_X;
        }
        else if (max.x < point.x)
        {
        }
        else
        {
            return INDEX_NONE;
        }

        if (min.y > point.y)
        {
            index += INDEX_POSITIVE_Y;
        }
        else if (max.y < point.y)
        {
        }
        else
        {
            return INDEX_NONE;
        }

        if (min.z > point.z)
        {
            index += INDEX_POSITIVE_Z;
        }
        else if (max.z < point.z)
        {
        }
        else
        {
            return INDEX_NONE;
        }
        return index;
    }

    /**
     * Creates a new octree.
     * @param <T> The type of the data in the octree.
     * @param nodes Input nodes.
     * @return The new octree
     */
    public static <T extends TreeNode> Octree<T> createOctree(T[] nodes)
    {
        // Arrays.asList wraps the array without copying it.
        return createOctree(Arrays.asList(nodes));
    }

    /**
     * Creates a new octree.
     * @param <T> The type of the data in the octree.
     * @param nodes Input nodes.
     * @return The new octree
     */
    public static <T extends TreeNode> Octree<T> createOctree(List<T> nodes)
    {
        return createOctree(nodes, DEFAULT_MAX_LEVEL, DEFAULT_MIN_LEVEL_DATA);
    }

    /**
     * Creates a new octree.
     * @param <T> The type of the data in the octree.
     * @param nodes Input nodes.
     * @param maxTreeDepth The maximum depth of the tree.
     * @param minDataCount The minimum data count at each node.
     * @return The new octree
     */
    public static <T extends TreeNode> Octree<T> createOctree(T[] nodes, int maxTreeDepth, int minDataCount)
    {
        // Level 0 is the root; recursion adds one per level up to maxTreeDepth.
        return new Octree<T>(Arrays.asList(nodes), 0, maxTreeDepth, minDataCount);
    }

    /**
     * Creates a new octree.
     * @param <T> The type of the data in the octree.
     * @param nodes Input nodes.
     * @param maxTreeDepth The maximum depth of the tree.
     * @param minDataCount The minimum data count at each node.
     * @return The new octree
     */
    public static <T extends TreeNode> Octree<T> createOctree(List<T> nodes, int maxTreeDepth, int minDataCount)
    {
        return new Octree<T>(nodes, 0, maxTreeDepth, minDataCount);
    }

    /**
     * Minimum boundary of the octree.
     */
    private final Vec3 min = new Vec3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    /**
     * Maximum boundary of the octree.
     */
    private final Vec3 max = new Vec3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    /**
     * Data items belonging directly to this node.
     * This is null in case there are no such items.
     */
    private final T[] nodeArray;
    /**
     * Child nodes
     */
    private final Octree<T>[] childArray;

    /**
     * Expands the bounding box to include the point.
     * @param data The point to be added to the bounds of the node.
     */
    private void addToBound(Vec3 data)
    {
        min.x = Math.min(min.x, data.x);
        min.y = Math.min(min.y, data.y);
        min.z = Math.min(min.z, data.z);
        max.x = Math.max(max.x, data.x);
        max.y = Math.max(max.y, data.y);
        max.z = Math.max(max.z, data.z);
    }

    /**
     * Constructor.
     * @param allNodes All the nodes.
     * @param level The level of the nodes in the octree.
     * @param maxLevel The maximum depth of the octree.
     * @param minLevelNodes The minimum nodes per tree node.
     */
    private Octree(List<T> allNodes, int level, int maxLevel, int minLevelNodes)
    {
        // The split point is the mean of all min and max corners. Example: boxes x in [0,1] and
        // [2,3] give (0+1+2+3)/4 = 1.5.
        Vec3 center = new Vec3();
        for (int i = 0; i < allNodes.size(); i++)
        {
            T node = allNodes.get(i);
            Vec3 min = node.getMin();
            Vec3 max = node.getMax();
            // The bounds start inverted at plus and minus Double.MAX_VALUE, so the first corner
            // added sets them. With no items they stay inverted.
            this.addToBound(min);
            this.addToBound(max);
            center.add(min);
            center.add(max);
        }
        // With no items the divisor is 0 and the factor is infinite, but no item is then
        // classified against the center.
        center.scale(1.0 / (allNodes.size() * 2));

        ArrayList<T> directliAttachedNodes = new ArrayList<>();
        @SuppressWarnings("unchecked")
        ArrayList<T>[] nodeSubArrays = null; // 8 * ArrayList<>
        for (int i = 0; i < allNodes.size(); i++)
        {
            T nodeData = allNodes.get(i);
            int index = INDEX_NONE;
            // At maxLevel every item is kept here, which ends the recursion.
            if (level < maxLevel)
            {
                index = Octree.getOctreeIndex(nodeData, center);
            }
            if (index == INDEX_NONE)
            {
                if (directliAttachedNodes == null)
                {
                    directliAttachedNodes = new ArrayList<>();
                }
                directliAttachedNodes.add(nodeData);
            }
            else
            {
                if (nodeSubArrays == null)
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<T>[] initArr = new ArrayList[8];
                    nodeSubArrays = initArr;
                }
                if (nodeSubArrays[index] == null)
                {
                    // Capacity is one eighth of the input, at least 4.
                    int initialSize = Math.max(allNodes.size() / 8, 4);
                    nodeSubArrays[index] = new ArrayList<T>(initialSize);
                }
                nodeSubArrays[index].add(nodeData);
            }
        }

        Octree<T>[] children = null;
        if (nodeSubArrays != null)
        {
            for (int i = 0; i < nodeSubArrays.length; i++)
            {
                ArrayList<T> subNodeData = nodeSubArrays[i];
                if (subNodeData != null)
                {
                    // Only octants with more than minLevelNodes items get a child; smaller groups
                    // fall back into this node. The child array can therefore contain nulls.
                    if (subNodeData.size() > minLevelNodes)
                    {
                        if (children == null)
                        {
                            @SuppressWarnings("unchecked")
                            Octree<T>[] initArr = new Octree[8];
                            children = initArr;
                        }
                        // A child computes its bounds from its own items, so they can be tighter
                        // than the octant.
                        children[i] = new Octree<>(subNodeData, level + 1, maxLevel, minLevelNodes);
                    }
                    else
                    {
                        if (directliAttachedNodes == null)
                        {
                            directliAttachedNodes = new ArrayList<>();
                        }
                        directliAttachedNodes.addAll(subNodeData);
                    }
                }
            }
        }
        // null when no octant became a child.
        this.childArray = (children != null) ? children : null;
        // The runtime type is TreeNode[] behind a T[] cast. The array must stay inside this class,
        // where erasure keeps the cast from failing.
        this.nodeArray = (directliAttachedNodes != null && directliAttachedNodes.size() > 0) ? directliAttachedNodes.toArray(
                (T[]) new TreeNode[directliAttachedNodes.size()]) : null;
    }

    /**
     * Returns the child trees of this node.
     * @return the child trees of this node, or null if there are none.
     */
    public Octree<T>[] getChildren()
    {
        // Returns the internal array; entries may be null.
        return this.childArray;
    }

    /**
     * Returns the minimum boundary of the octree.
     * @return the minimum boundary of the octree
     */
    public Vec3 getMin()
    {
        // Live vector; modifying it changes the pruning bounds used by searches.
        return this.min;
    }

    /**
     * Returns the maximum boundary of the octree.
     * @return the maximum boundary of the octree
     */
    public Vec3 getMax()
    {
        return this.max;
    }

    /**
     * Searches a given ray, all node within the ray are added to the results.
     * @param rayOrigin The original location of the ray.
     * @param rayDir The direction of the ray
     * @param directionCheck If true then only positive size of rays is checked, if false then both directions.
     * @param results The search results.
     */
    public void searchRay(Vec3 rayOrigin, Vec3 rayDir, boolean directionCheck, Collection<T> results)
    {

        // first check containing intersection
        if (RayUtils.rayBoxIntersection(rayOrigin, rayDir, min, max, directionCheck))
        {
            // add data in this node
            if (nodeArray != null)
            {
                // Each item is stored in exactly one tree node, so one search adds it at most
                // once. results is appended to, never cleared.
                for (int i = 0; i < nodeArray.length; i++)
                {
                    TreeNode node = nodeArray[i];
                    if (RayUtils.rayBoxIntersection(
                        rayOrigin, rayDir, node.getMin(), node.getMax(), directionCheck))
                    {
                        results.add(nodeArray[i]);
                    }
                }
            }

            if (childArray != null)
            {
                for (int i = 0; i < childArray.length; i++)
                {
                    Octree<T> node = childArray[i];
                    if (node != null)
                    {
                        node.searchRay(rayOrigin, rayDir, directionCheck, results);
                    }
                }
            }
        }
    }

    /**
     * Finds all the items that intersect with the given axis aligned box.
     *
     * @param searchAabbMin The given axis aligned min box.
     * @param searchAabbMax The given axis aligned max box.
     * @param results All the items that intersect with the given axis aligned box.
     */
    public void searchBox(Vec3 searchAabbMin,
                              Vec3 searchAabbMax,
                              Collection<T> results)
    {
        // Skips the whole subtree when the query box misses this node's bounds.
        if (AABBUtils.aabbIntersection(searchAabbMin, searchAabbMax, this.min, this.max))
        {
            if (nodeArray != null)
            {
                for (int i = 0; i < nodeArray.length; i++)
                {
                    TreeNode node = nodeArray[i];
                    if (AABBUtils.aabbIntersection(
                        searchAabbMin, searchAabbMax, node.getMin(), node.getMax()))
                    {
                        results.add(nodeArray[i]);
                    }
                }
            }

            if (childArray != null)
            {
                for (int i = 0; i < childArray.length; i++)
                {
                    Octree<T> node = childArray[i];

                    if (node != null)
                    {
                        node.searchBox(searchAabbMin, searchAabbMax, results);
                    }
                }
            }
        }
    }
}
