package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sai.pmi.IComponent;

import java.util.ArrayList;
import java.util.Collection;

import javax.media.j3d.Appearance;
import javax.media.j3d.Transform3D;

/**
 * Implementation of ModelTreeNodeData class that holds other ModelTreeNodeDatas as children
 * and operates on the Java3d -objects that these childs represent.
 */
class ModelTreeNodeGroup
    extends ModelTreeNodeData
{
    /**
     * A group node; its bounding box and sphere grow to enclose every child added.
     */
    Collection<SEntity> entities;
    private final ArrayList<ModelTreeNodeData> children = new ArrayList<ModelTreeNodeData>();

    /**
     * Constructor.
     *
     * @param iComponent The IComponent, where the data originate
     * @param entities the entities included into the node
     * @param localToGlobalTransform The local-to-global transformation
     * @param materialInfo The MaterialInfo
     */
    ModelTreeNodeGroup(
        IComponent iComponent,
        Collection<SEntity> entities,
        Transform3D localToGlobalTransform,
        MaterialInfo materialInfo)
    {
        // The group has no geometry of its own, so the second argument is null.
        super(iComponent, null, localToGlobalTransform, materialInfo);
        this.entities = entities;
    }

    /** Add child to this node. */
    void addChild(ModelTreeNodeData data)
    {
        if (data != null) {
            // Keep parents bounding box up to date
            box.combine(data.box);
            box.getCenter(center);
            radius = 0.5 * box.getDiameter();
            children.add(data);
        }
    }

    /** @see ModelTreeNodeData#applyAppearance */
    @Override
    void applyAppearance(Appearance app, MaterialInfo cmi)
    {
        // Keep material info
        materialInfo = cmi;

        // Recurse to lowest leaves if childs are ModelTreeNodeGroup or pass the material
        // info if the childs are ModelTreeNodeData (the Java3D objects)
        for (int t = children.size() - 1; t >= 0; --t) {
            // Every loop over the children runs from the last added to the first.
            children.get(t).applyAppearance(app, cmi);
        }
    }

    @Override
    void release()
    {
        for (int t = children.size() - 1; t >= 0; --t) {
            children.get(t).release();
        }
    }

    /** @see ModelTreeNodeData#setVisible */
    @Override
    void setVisible(boolean b)
    {
        for (int t = children.size() - 1; t >= 0; --t) {
            children.get(t).setVisible(b);
        }
    }

    /** @see ModelTreeNodeData#isSelected */
    @Override
    boolean isSelected()
    {
        // True if any child is selected. An empty group is never selected.
        boolean b = false;
        for (int t = children.size() - 1; t >= 0; --t) {
            if (b) {
                return true;
            }
            b |= children.get(t).isSelected();
        }
        return b;
    }

    /** @see ModelTreeNodeData#collectEntities */
    @Override
    void collectEntities(Collection coll, boolean selected)
    {
        for (int t = children.size() - 1; t >= 0; --t) {
            children.get(t).collectEntities(coll, selected);
        }
    }

    /** @see ModelTreeNodeData#setHighlighted */
    @Override
    void setHighlighted(boolean b)
    {
        for (int t = children.size() - 1; t >= 0; --t) {
            children.get(t).setHighlighted(b);
        }
    }

}
