/*
 * A scene-graph node for one model that indexes its entities for spatial queries. Entities are
 * queued with addItem. rebuild then swaps the node's children for a single BoundingOctreeNode
 * built from that queue and empties the queue. The box, ray and line queries pass each child the
 * caller's collection to add matches to, so every child must be a BoundingOctreeNode. The dirty
 * flag is set by markDirty and read by isDirty; nothing here clears it.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.hint.CullHint;
import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

@ExtensionInterface
final class ModelNode
    extends Node
{
    private boolean dirty = false;
    private final IModel model;
    /**
     * Entities added since the last rebuild. 1024 is only the starting capacity, not a limit.
     */
    private final ArrayList<NodeData> pending = new ArrayList<NodeData>(1024);

    ModelNode(IModel model)
    {
        this.model = model;
        // Dynamic culling lets the scene graph skip this node each frame, based on its bounds.
        getSceneHints().setCullHint(CullHint.Dynamic);
    }

    void markDirty()
    {
        dirty = true;
    }

    IModel getModel()
    {
        return model;
    }

    boolean isDirty()
    {
        return dirty;
    }

    void addItem(NodeData entity)
    {
        pending.add(entity);
    }

    boolean rebuild()
    {
        // Children are always detached first, so a rebuild with nothing queued leaves the node
        // empty, returns false, and later queries find nothing.
        detachAllChildren();
        if (pending.isEmpty()) {
            return false;
        } else {
            final BoundingOctreeNode root = new BoundingOctreeNode(pending);
            attachChild(root);
            // The queue is cleared only after the octree has been built from it, so each entity is
            // indexed by a single rebuild.
            pending.clear();
            return true;
        }
    }

    void collectInBox(Box box, EntityFilter filter, Collection<? extends IComponent> entities)
    {
        // Matches are added to the caller's collection, which is never cleared here.
        for (int i = getNumberOfChildren() - 1; i >= 0; i--) {
            BoundingOctreeNode child = (BoundingOctreeNode) getChild(i);
            child.collectInBox(box, filter, entities);
        }
    }

    public void collectAlongRay(Ray3d ray, EntityFilter filter, Collection<IComponent> entities)
    {
        for (int i = getNumberOfChildren() - 1; i >= 0; i--) {
            BoundingOctreeNode child = (BoundingOctreeNode) getChild(i);
            child.collectIntersectingRay(ray, filter, entities);
        }
    }

    public void collectAlongLine(Line3d line, EntityFilter filter, Collection<IComponent> entities)
    {
        for (int i = getNumberOfChildren() - 1; i >= 0; i--) {
            BoundingOctreeNode child = (BoundingOctreeNode) getChild(i);
            child.collectIntersectingLine(line, filter, entities);
        }
    }
}
