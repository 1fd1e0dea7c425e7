package com.renlerex.saf.plugins.java3dplugin.java3d;

import java.util.BitSet;

import javax.media.j3d.Bounds;
import javax.media.j3d.Node;
import javax.media.j3d.Switch;

/**
 * This switch class is used by ModelTreeNode to implement visibility
 * culling for the model tree.
 */
class ChildMaskSwitch extends Switch {

    // Keeps a mask of visible child nodes.
    private BitSet childMask = null;
    // Mask to create new pending mask before setting it to switch.
    private BitSet pendingMask = null;
    // True while all data children are known to be visible.
    private boolean masked = false;
    // Index of the first data child (number of sub-switches).
    private int firstIndex = 0;
    // Number of children in this switch.
    private int childCount = 0;

    // Set when the pending mask has changed and must be applied.
    private boolean maskDirty = false;

    /**
     * Child index layout: sub-switches occupy 0 to firstIndex-1, and data nodes occupy firstIndex
     * to childCount-1.
     */
    ChildMaskSwitch() {
        super(Switch.CHILD_MASK);
        setBoundsAutoCompute(false);
        // These capabilities allow setChildMask after the switch is live.
        setCapability(Switch.ALLOW_SWITCH_READ);
        setCapability(Switch.ALLOW_SWITCH_WRITE);
        setCapability(Switch.ALLOW_CHILDREN_WRITE);
    }

    /**
     * Adds a sub-switch as a child of this switch.
     *
     * @param child switch node to add as a child
     */
    void addSubSwitch(ChildMaskSwitch child) {
        // All sub-switches must be added before any data nodes. Otherwise firstIndex no longer
        // marks where the data children start.
        childCount++;
        firstIndex++;
        super.addChild(child);
    }

    /**
     * Adds actual source node under this node. In addition to adding source node
     * as a child, it also sets the parent node and child index in ModelTreeNodeData.
     *
     * @param dataList list of ModelTreeNodeData.
     */
    void addDataNodes(ModelTreeNodeData[] dataList) {
        for (int i = 0; i < dataList.length; i++) {
            ModelTreeNodeData data = dataList[i];
            Node node = data.getNode();
            // Data without a node gets no index and no parent. The parent cast below only succeeds
            // when this switch is a ModelTreeNode.
            if (node != null) {
                // Each ModelTreeNodeData belongs in this model tree structure
                data.parentNode = (ModelTreeNode) this;
                // Save the child index of the node in this switch.
                data.childIndex = childCount;
                childCount++;
                addChild(node);
                // Mark the node's change flags (bits 1 and 2).
                data.changeFlags |= 3;
            }
        }
    }

    /**
     * Initializes bounds and visibility masks after adding all children
     * using either addSubSwitch or addDataNodes.
     *
     * @param bounds total bounds of this node.
     */
    void initBounds(Bounds bounds) {
        // Must run after all children are added. The masks are sized to childCount and start fully
        // visible; for example, 2 sub-switches and 3 data nodes set bits 0 to 4.
        setBounds(bounds);
        childMask = new BitSet(childCount);
        childMask.set(0, childCount);
        pendingMask = new BitSet(childCount);
        pendingMask.set(0, childCount);
        masked = true;
        // Apply bitmask to switch.
        setChildMask(childMask);
    }

    /**
     * Sets the visibility of all data children of this switch. When value is
     * {@code true}, the children are shown unless they already are; when
     * {@code false}, all of them are hidden.
     *
     * @param visible true if visibility is set to true for all children.
     */
    void setAllChildrenVisible(boolean visible) {
        // Only the data range firstIndex to childCount-1 changes, and sub-switches stay on.
        // Showing is skipped while masked says all data is already visible.
        if (visible && !masked) {
            childMask.set(firstIndex, childCount, visible);
            pendingMask.set(firstIndex, childCount, visible);
            masked = true;
            setChildMask(childMask);
        } else if (!visible) {
            childMask.set(firstIndex, childCount, visible);
            pendingMask.set(firstIndex, childCount, visible);
            masked = false;
            setChildMask(childMask);
        }
    }

    // Sets pending index visibility to value.
    void setPendingVisible(int i, boolean value) {
        // Pending changes reach the switch only through applyPendingMask.
        pendingMask.set(i, value);
        maskDirty = true;
    }

    // Apply pending visibility mask to the actual visibility mask of the switch.
    void applyPendingMask() {
        if (maskDirty) {
            maskDirty = false;
            setChildMask(pendingMask);
        }
    }

    // Set node's visible mask value at index i.
    void setChildVisible(int i, boolean visible) {
        // Updates childMask only; the switch sees the change at the next setChildMask call. Hiding
        // clears masked, so a later show-all reapplies the mask.
        childMask.set(i, visible);
        if (!visible) {
            masked = false;
        }
    }

    // Copy the visible mask into the pending mask and apply the visible mask.
    void applyVisibleMask() {
        // Setting all bits and then AND-ing makes pendingMask an exact copy of childMask within 0
        // to childCount-1.
        pendingMask.set(0, childCount, true);
        pendingMask.and(childMask);
        setChildMask(childMask);
    }
}
