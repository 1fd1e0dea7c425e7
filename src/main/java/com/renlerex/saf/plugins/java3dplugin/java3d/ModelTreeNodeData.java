package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.saf.plugins.java3dplugin.Box;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocationData;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.sai.pmi.IModel;

import java.util.Collection;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;

/**
 * The presentation of one component in the model tree: its shape placed by its local-to-global
 * transform, its bounds in global coordinates, its material and its visibility. The shape carries
 * this data as user data, so that a pick finds the component.
 */
class ModelTreeNodeData
    implements ModelLocationData
{
    /** Change flag: the visibility of the node changed. */
    static final int VISIBILITY_CHANGED = 1;
    /** Change flag: the node is new in its parent or its bounds changed. */
    static final int BOUNDS_CHANGED = 2;

    final IComponent component;
    GeometryArray geometry;
    final Transform3D transform;
    final Box box = new Box();
    final Point3d center = new Point3d();
    double radius = 0.0;
    MaterialInfo materialInfo;

    /** The tree node that holds this data's node, and the child index there. */
    ModelTreeNode parentNode = null;
    int childIndex = -1;
    /** Bits of VISIBILITY_CHANGED and BOUNDS_CHANGED, cleared by the contribution culling. */
    int changeFlags = 0;

    private final MaterialInfo originalMaterial;
    private final Shape3D shape;
    private final TransformGroup node;
    private boolean visible = true;
    private boolean highlighted = false;
    private boolean cleared = false;

    /**
     * @param shape the shape of the component in its local coordinates, or null for a group
     */
    ModelTreeNodeData(IComponent component, Shape3D shape, Transform3D localToGlobalTransform,
        MaterialInfo materialInfo)
    {
        this.component = component;
        this.shape = shape;
        this.transform = localToGlobalTransform != null ? localToGlobalTransform : new Transform3D();
        this.materialInfo = materialInfo;
        this.originalMaterial = materialInfo;
        if (shape != null)
        {
            geometry = (GeometryArray) shape.getGeometry();
            shape.setUserData(this);
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
            shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
            Java3dUtils.setPickCapabilities(shape);
            node = new TransformGroup(transform);
            node.addChild(shape);

            // The bounds are those of the vertices in global coordinates.
            if (geometry != null)
            {
                Java3dPointIterator points = new Java3dPointIterator(geometry, transform);
                Point3d p = new Point3d();
                while (points.hasNext())
                {
                    points.next(p);
                    box.combine(p);
                }
            }
            if (isValid())
            {
                box.getCenter(center);
                radius = 0.5 * box.getDiameter();
            }
        }
        else
        {
            node = null;
        }
    }

    /**
     * @return the scene graph node of the presentation, or null for a group
     */
    Node getNode()
    {
        return node;
    }

    @Override
    public Box getBox()
    {
        return box;
    }

    @Override
    public IModel getModel()
    {
        return component.getIModel();
    }

    @Override
    public boolean isValid()
    {
        return box.lower_x <= box.upper_x && box.lower_y <= box.upper_y && box.lower_z <= box.upper_z;
    }

    boolean isPresentationCleared()
    {
        return cleared;
    }

    /**
     * Marks the presentation removed; the model tree drops the data on its next build.
     */
    void clearPresentation()
    {
        cleared = true;
        release();
    }

    /**
     * Lets go of the geometry, so that the component no longer answers picks or iterations.
     */
    void release()
    {
        geometry = null;
        if (shape != null)
        {
            shape.setUserData(null);
        }
    }

    MaterialInfo getMaterialInfo()
    {
        return materialInfo;
    }

    /**
     * Gives the presentation the appearance of another material; it then counts as highlighted.
     */
    void setAppearance(Appearance appearance, MaterialInfo material)
    {
        applyAppearance(appearance, material);
        setHighlighted(!material.equals(originalMaterial));
    }

    /**
     * Gives the presentation back the appearance of the component's own material.
     */
    void resetAppearance()
    {
        Appearance appearance = ((Java3dSceneModel) Java3dPlugin.getInstance().getSceneModel())
            .getAppearanceCache().getAppearance(originalMaterial, 0);
        applyAppearance(appearance, originalMaterial);
        setHighlighted(false);
    }

    void applyAppearance(Appearance app, MaterialInfo cmi)
    {
        materialInfo = cmi;
        if (shape != null)
        {
            shape.setAppearance(app);
        }
    }

    boolean isVisible()
    {
        return visible;
    }

    /**
     * Shows or hides the presentation at once.
     */
    void setVisible(boolean b)
    {
        setVisibleFlag(b);
        if (parentNode != null)
        {
            parentNode.setChildVisible(childIndex, b);
            parentNode.applyVisibleMask();
        }
    }

    /**
     * Shows or hides the presentation in the mask of its tree node, which is added to the set; the
     * caller applies the masks of the nodes in the set.
     */
    void markVisible(Set<ModelTreeNode> modifiedNodes, boolean b)
    {
        if (getNode() == null)
        {
            // A group has no node of its own: its children apply the change.
            setVisible(b);
            return;
        }
        setVisibleFlag(b);
        if (parentNode != null)
        {
            parentNode.setChildVisible(childIndex, b);
            modifiedNodes.add(parentNode);
        }
    }

    /**
     * Sets the visibility of the data without touching the tree node.
     */
    void setVisibleFlag(boolean b)
    {
        if (visible != b)
        {
            visible = b;
            changeFlags |= VISIBILITY_CHANGED;
        }
    }

    boolean isSelected()
    {
        return highlighted;
    }

    void setHighlighted(boolean b)
    {
        highlighted = b;
    }

    /**
     * Adds the component to the collection when its selection state is the one asked for.
     */
    void collectEntities(Collection coll, boolean selected)
    {
        if (highlighted == selected)
        {
            coll.add(component);
        }
    }
}
