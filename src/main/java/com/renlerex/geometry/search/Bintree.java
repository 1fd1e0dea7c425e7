package com.renlerex.geometry.search;

import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.MAABB3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Binary tree space partition. The Bintree divides multi-dimensional space (dim is 3 in this case)
 * into two mutually exclusive spaces (hence the bi part).
 */
@ExtensionInterface
public class Bintree<T extends TreeNode>
{
    public static final int DEFAULT_MAX_LEVEL = 21;
    public static final int DEFAULT_MIN_LEVEL_DATA = 16;

    // A fast but messy way to handle the min and max corners.
    // min and maxCorner are expanded in the constructor whenever new elements are added to the tree. The
    // min and max corners at the end of construction are the corners of the bounding box around the Bintree nodes.
    // The bbox of the bintree is used in the search methods such as searchLine to see if it is even necessary to
    // do the costly search.
    private final MVector3d minCorner = MVector3d.create(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
    /**
     * The corners start inverted, so the first expandBounds call sets both of them to that point.
     * A tree built from no nodes keeps min greater than max.
     */
    private final MVector3d maxCorner = MVector3d.create(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    private final Bintree<T> negChild;
    private final Bintree<T> posChild;
    /**
     * Holds every node of a leaf, or only the nodes straddling the split plane in an inner node.
     * It is null in an inner node when no node straddles the plane.
     */
    protected final T nodeArray[];
    private Object data = null;

    public static <T extends TreeNode> Bintree<T> createBintree(T[] dataList)
    {
        return createBintree(Arrays.asList(dataList));
    }

    /**
     * Convenience method using the default levels.
     *
     * @param nodes
     */
    public static <T extends TreeNode> Bintree<T> createBintree(Collection<T> nodes)
    {
        return createBintree(nodes, DEFAULT_MAX_LEVEL, DEFAULT_MIN_LEVEL_DATA);
    }

    public static <T extends TreeNode> Bintree<T> createBintree(T[] dataList, int maxLevel, int minLevel)
    {
        return new Bintree<T>(Arrays.asList(dataList), 0, maxLevel, minLevel);
    }

    public static <T extends TreeNode> Bintree<T> createBintree(Collection<T> dataList, int maxLevel, int minLevel)
    {
        return new Bintree<T>(dataList, 0, maxLevel, minLevel);
    }

    protected static <T extends TreeNode> Bintree<T> createChild(Collection<T> dataList, int level, int maxLevel, int minLevel)
    {
        return new Bintree<T>(dataList, level, maxLevel, minLevel);
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    /**
     * Expands the min and maxCorner so that the bounding box contains the given point.
     */
    private void expandBounds(Vector3d point)
    {
        minCorner.setX(Math.min(minCorner.getX(), point.getX()));
        minCorner.setY(Math.min(minCorner.getY(), point.getY()));
        minCorner.setZ(Math.min(minCorner.getZ(), point.getZ()));
        maxCorner.setX(Math.max(maxCorner.getX(), point.getX()));
        maxCorner.setY(Math.max(maxCorner.getY(), point.getY()));
        maxCorner.setZ(Math.max(maxCorner.getZ(), point.getZ()));
    }

    @SuppressWarnings("unchecked")
    public Bintree(Collection<T> nodeCollection, int level, int maxLevel, int minLevel)
    {
        // A collection smaller than minLevel, or one reaching maxLevel, becomes a leaf. With the default
        // of 16, a leaf above maxLevel holds at most 15 nodes. An empty collection becomes a leaf with an empty array.
        if (nodeCollection.size() < minLevel || level >= maxLevel) {
            // At the current stage, this node of the Bintree will wrap up all the data that were
            // given to it. New children will not be constructed.
            nodeArray = (T[]) nodeCollection.toArray(new TreeNode[nodeCollection.size()]);
            negChild = null;
            posChild = null;

            // Calculate the bounding box for all the nodes and expand the bounding box of this Bintree node.
            for (TreeNode node : nodeCollection) {
                expandBounds(node.getMin());
                expandBounds(node.getMax());
            }

            return;
        }

        // Define place where the cutting plane is.
        MVector3d centerPoint = MVector3d.create();
        // The centerPoint average is simply the accumulated min and max corners divided by total number of corners
        for (TreeNode node : nodeCollection) {
            // Every node is added to this node's bounds before the split. Because children get
            // subsets of these nodes, a parent box always encloses its children's boxes, and that
            // is what lets the searches prune on it.
            Vector3d nodeMin = node.getMin();
            Vector3d nodeMax = node.getMax();
            expandBounds(nodeMin);
            expandBounds(nodeMax);
            centerPoint.add(nodeMin);
            centerPoint.add(nodeMax);
        }
        // This averages all 2n corners. For example, x ranges [0,2] and [4,6] sum to 12 over 4
        // corners, putting the plane at x = 3.
        centerPoint.scale(1.0 / ((double)nodeCollection.size() * 2)); // include max and min in this.

        // Choose the split axis from how the nodes fall around the center point.
        int placementTally[][] = countPlacements(nodeCollection, centerPoint);
        // A result of -1 makes sideOf return 2 for every node, so all nodes stay here and no
        // children are built.
        int sAxis = bestSplitAxis(placementTally);

        ArrayList<T> negDataList = null;
        ArrayList<T> posDataList = null;
        ArrayList<T> planeDataList = null;
        for (T node : nodeCollection) {
            // Side 1 goes to negChild, side 0 goes to posChild, and side 2 stays in this node.
            int side = sideOf(node, centerPoint, sAxis);
            if (side == 1) {
                if (negDataList == null) {
                    negDataList = new ArrayList<T>();
                }
                negDataList.add(node); // negative side
            } else if (side == 0) {
                if (posDataList == null) {
                    posDataList = new ArrayList<T>();
                }
                posDataList.add(node); // positive side
            } else {
                if (planeDataList == null) {
                    planeDataList = new ArrayList<T>();
                }
                planeDataList.add(node); // on plane hence intersects
            }
        }
        // While there is data, create a new child.
        if ((negDataList != null) && (!negDataList.isEmpty())) {
            // A chosen axis always scores above zero, so both sides are non-empty. Each child
            // therefore gets strictly fewer nodes than its parent, which ends the recursion.
            negChild = createChild(negDataList, level + 1, maxLevel, minLevel);
        } else {
            negChild = null;
        }
        if ((posDataList != null) && (!posDataList.isEmpty())) {
            posChild = createChild(posDataList, level + 1, maxLevel, minLevel);
        } else {
            posChild = null;
        }

        // All nodes that intersect (or are on the plane) become the direct data for this node.
        if ((planeDataList != null) && (!planeDataList.isEmpty())) {
            nodeArray = (T[]) planeDataList.toArray(new TreeNode[planeDataList.size()]);
        } else {
            nodeArray = null;
        }
    }

    public Bintree<T> getNegChild()
    {
        return negChild;
    }

    public Bintree<T> getPosChild()
    {
        return posChild;
    }

    public Vector3d getMin()
    {
        return minCorner;
    }

    public Vector3d getMax()
    {
        return maxCorner;
    }

    /** Adds the nodes whose bounding boxes the ray intersects to the given collection. */

    public void searchRay(Ray3d ray, Collection<T> intersections)
    {
        // If the ray misses this subtree's box, this node and all of its children are skipped.
        if (ray.intersects(MAABB3d.create(minCorner, maxCorner))) {
            if (nodeArray != null) {
                for (int i = 0; i < nodeArray.length; i++) {
                    TreeNode node = nodeArray[i];
                    // nodeArray uses the full world positions of the node
                    if (ray.intersects(MAABB3d.create(node.getMin(), node.getMax()))) {
                        intersections.add(nodeArray[i]);
                    }
                }
            }
            if (negChild != null) {
                negChild.searchRay(ray, intersections);
            }
            if (posChild != null) {
                posChild.searchRay(ray, intersections);
            }
        }
    }

    /** Like searchRay, but for a line. */
    public void searchLine(Line3d line, Collection<T> intersections)
    {
        if (line.intersects(MAABB3d.create(minCorner, maxCorner))) {
            if (nodeArray != null) {
                for (int i = 0; i < nodeArray.length; i++) {
                    TreeNode node = nodeArray[i];
                    // nodeArray uses the full world positions of the node
                    if (line.intersects(MAABB3d.create(node.getMin(), node.getMax()))) {
                        intersections.add(nodeArray[i]);
                    }
                }
            }
            if (negChild != null) {
                negChild.searchLine(line, intersections);
            }
            if (posChild != null) {
                posChild.searchLine(line, intersections);
            }
        }
    }

    public void searchBox(Vector3d boxMin, Vector3d boxMax, Collection<T> intersections)
    {
        AABB3d axisAlignedBox = MAABB3d.create(boxMin, boxMax);
        if (axisAlignedBox.intersects(MAABB3d.create(minCorner, maxCorner))) {
            if (nodeArray != null) {
                for (int i = 0; i < nodeArray.length; i++) {
                    // Unlike searchRay and searchLine, this search tolerates null entries in
                    // nodeArray.
                    if (nodeArray[i] != null) {
                        TreeNode node = nodeArray[i];
                        // nodeArray uses the full world positions of the node
                        if (axisAlignedBox.intersects(MAABB3d.create(node.getMin(), node.getMax()))) {
                            intersections.add(nodeArray[i]);
                        }
                    }
                }
            }
            if (negChild != null) {
                negChild.searchBox(boxMin, boxMax, intersections);
            }
            if (posChild != null) {
                posChild.searchBox(boxMin, boxMax, intersections);
            }
        }
    }

    private static int classifySide(double plane, double min, double max)
    {
        // The comparisons are strict, so a node that only touches the plane counts as intersecting
        // it and stays in the parent.
        if (min > plane) {
            return 1; // negative side
        } else if (max < plane) {
            return 0; // positive side
        } else {
            return 2; // on plane hence intersects
        }
    }

    private int sideOf(T node, Vector3d centerPoint, int sAxis)
    {
        // Axis 0 is X, 1 is Y and 2 is Z. Any other value, such as -1, keeps the node in this
        // node.
        if (sAxis == 0x0) {
            return classifySide(centerPoint.getX(), node.getMin().getX(), node.getMax().getX());
        } else if (sAxis == 0x1) {
            return classifySide(centerPoint.getY(), node.getMin().getY(), node.getMax().getY());
        } else if (sAxis == 0x2) {
            return classifySide(centerPoint.getZ(), node.getMin().getZ(), node.getMax().getZ());
        } else {
            return 2;
        }
    }

    private static void tallySide(double plane, double min, double max, int tally[])
    {
        if (min > plane) {
            tally[0x1]++; // negative side
        } else if (max < plane) {
            tally[0x0]++; // positive side
        } else {
            tally[0x2]++; // on plane (intersects)
        }
    }

    private int[][] countPlacements(Collection<T> nodes, Vector3d centerPoint)
    {
        // Indexed as tally[axis][side], with the same side codes that classifySide returns.
        int tally[][] = new int[3][3];
        for (TreeNode node : nodes) {
            Vector3d minv = node.getMin();
            Vector3d maxv = node.getMax();

            tallySide(centerPoint.getX(), minv.getX(), maxv.getX(), tally[0x0]);
            tallySide(centerPoint.getY(), minv.getY(), maxv.getY(), tally[0x1]);
            tallySide(centerPoint.getZ(), minv.getZ(), maxv.getZ(), tally[0x2]);
        }
        return tally;
    }

    /**
     * The +1 avoids division by zero. For example, 10 nodes on each side and none on the plane
     * score 100, while 10, 10 and 3 score 100 / 10 = 10.
     */
    protected final double valueFunction(int[] axis)
    {
        // negative_size * positive_size / (plane_size^2 + 1)
        return (double)axis[0x1] * axis[0x0] / ((double)axis[0x2] * axis[0x2] + 1);
    }

    private final int bestSplitAxis(int[][] tally)
    {
        double value[] = new double[3];
        for (int i = 0; i < value.length; i++) {
            value[i] = valueFunction(tally[i]);
        }

        // The comparisons are strict, so ties go to the later axis. For example, equal positive
        // scores on all three axes pick Z.
        if (value[0] > value[1] && value[0] > value[2]) {
            return 0;
        } else if (value[1] > value[2]) {
            return 1;
        } else if (value[2] > 0.0) {
            return 2;
        } else {
            // All axes score 0 when, on every axis, one side is empty. Splitting would then put
            // every node in a single child.
            return -1; // no useful split axis
        }
    }

    public TreeNode[] getNodeArray()
    {
        // Returns the internal array, not a copy. It may be null for an inner node.
        return this.nodeArray;
    }
}
