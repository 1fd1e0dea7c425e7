/*
 * Per-model BranchGroup that queues node data between builds and turns it into a single
 * ModelTreeNode child the first time updateNode runs with queued data. addData queues entries and
 * updateNode consumes and clears them; once a node exists, later data is discarded. A model is
 * rebuilt only by detaching this group and creating a new one, which requestDetach flags for
 * build.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;

@ExtensionInterface
final class ModelGroupNode extends BranchGroup {

    private ModelTreeNode node = null;
    private final BoundingSphere bounds = new BoundingSphere();

    private final ArrayList<ModelTreeNodeData> pendingData = new ArrayList<ModelTreeNodeData>(1024);
    private boolean detachRequested = false;

    private final IModel model;

    ModelGroupNode(IModel model) {
        this.model = model;
        setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        setCapability(BranchGroup.ALLOW_DETACH);
        setBoundsAutoCompute(false);
    }

    void addData(ModelTreeNodeData data) {
        pendingData.add(data);
    }

    /**
     * Returns true only when it has just created the node. Each data node is first removed from
     * its previous parent, because a Java 3D node can have only one parent.
     */
    boolean updateNode() {
        boolean newNode = false;
        if (node == null) {
            if (!pendingData.isEmpty()) {
                // Detach old instanced shape nodes from their
                // instances first.
                for (ModelTreeNodeData data : pendingData) {
                    if (data.parentNode != null) {
                        //noinspection SuspiciousMethodCalls
                        data.parentNode.removeChild(data.getNode());
                    }
                }
                // Create new node.
                node = new ModelTreeNode(pendingData);
                addChild(node);
                // Set up bounds.
                bounds.set(node.getBounds());
                // An infinite radius is replaced by a fixed 100000, so combining the group spheres
                // in build stays finite.
                if (Double.isInfinite(bounds.getRadius())) {
                    // Fall back to a finite radius.
                    bounds.setRadius(100000.0);
                }
                setBounds(bounds);
                compile();
                newNode = true;
            }
        }
        // Clear pending model tree node data.
        pendingData.clear();
        return newNode;
    }

    IModel getModel() {
        return model;
    }

    ModelTreeNode getNode() {
        return node;
    }

    BoundingSphere getBoundingSphere() {
        return bounds;
    }

    void requestDetach() {
        detachRequested = true;
    }

    boolean isDetachRequested() {
        return detachRequested;
    }
}
