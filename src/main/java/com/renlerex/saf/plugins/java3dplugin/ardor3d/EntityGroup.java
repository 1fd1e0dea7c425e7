/*
 * Stands for a group of entities as one scene node: its material, transform, component and model
 * come from a single source entity, while its bounds and visibility come from the child nodes
 * added through addChild. Material changes, appearance resets and visibility changes are passed
 * down to every child before the group updates its own state. The group has no mesh of its own and
 * always reports itself invalid. Detaching only marks it stale and leaves the children alone.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

import javax.media.j3d.Transform3D;

/**
 * Group node corresponding to multiple RENLEREX entities.
 */
@ExtensionInterface
final class EntityGroup implements NodeData
{
    /**
     * Grows by combining each added child's box, so it covers every non-null child added so far.
     */
    private final Box bounds = new Box();
    private final ArrayList<NodeData> children = new ArrayList<NodeData>();

    private final SEntity sourceEntity;
    private final Transform3D globalTransform;
    private boolean removed = false;
    private MaterialInfo material = null;
    Collection<SEntity> sourceEntities;

    /**
     * Construct a new entity group node.
     *
     * @param sourceEntity The source RENLEREX entity.
     * @param entities The entities of the group.
     */
    EntityGroup(
            final SEntity sourceEntity,
            final Collection<SEntity> entities)
    {
        this.sourceEntity = sourceEntity;

        material = sourceEntity.getMaterialInfo();
        sourceEntities = entities;

        globalTransform = sourceEntity.getGlobalTransformation();
    }

    /**
     * Add a new mesh node to this aggregate node.
     *
     * @param child New child node.
     */
    void addChild(
            final NodeData child)
    {
        // Null children are skipped, so they affect neither the bounds nor the child list.
        if( child != null )
        {
            bounds.combine(child.getBox());
            children.add(child);
        }
    }

    @Override
    public void detach()
    {
        // Only sets the stale flag; the children are neither detached nor removed.
        removed = true;
    }

    @Override
    public Box getBox()
    {
        return bounds;
    }

    @Override
    public IComponent getComponent()
    {
        return sourceEntity;
    }

    @Override
    public Transform3D getGlobalTransform()
    {
        return globalTransform;
    }

    @Override
    public MaterialInfo getMaterialInfo()
    {
        return material;
    }

    @Override
    public IModel getModel()
    {
        return sourceEntity.getIModel();
    }

    @Override
    public EntityMesh getMeshNode()
    {
        // A group has no single mesh, so callers always get null here.
        return null;
    }

    @Override
    public boolean isStale()
    {
        return removed;
    }

    @Override
    public boolean isValid()
    {
        // Always false, whatever the children hold.
        return false;
    }

    @Override
    public boolean isVisible()
    {
        // The loop runs from the last child and stops at the first visible one; with no children
        // the group is not visible.
        boolean visible = false;

        // Consider this group visible if any of its child nodes are.
        for( int i = children.size() - 1; i >= 0 && !visible; --i )
        {
            visible |= children.get(i).isVisible();
        }

        return visible;
    }

    @Override
    public void resetAppearance()
    {
        for( int i = children.size() - 1; i >= 0; --i )
        {
            children.get(i).resetAppearance();
        }

        // Children reset first, then the group's own material goes back to the entity's current
        // material info.
        material = sourceEntity.getMaterialInfo();
    }

    @Override
    public void setMaterialInfo(
            final MaterialInfo materialInfo)
    {
        for( int i = children.size() - 1; i >= 0; --i )
        {
            children.get(i).setMaterialInfo(materialInfo);
        }

        // Stored even if null, because only the children interpret it.
        material = materialInfo;
    }

    @Override
    public void setVisible(
            final boolean visible)
    {
        // The group keeps no visibility flag; isVisible later derives it from these children.
        for( int i = children.size() - 1; i >= 0; --i )
        {
            children.get(i).setVisible(visible);
        }
    }

}
