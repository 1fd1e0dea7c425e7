/*
 * Holds a constructive-solid node made of two child solids, an operation object and a
 * transformation applied to the second child. Setting a child detaches the old one, hides the new
 * one's own presentation, reparents it to this node and adds it to the model when one exists.
 * Geometry is produced recursively: nested CSGSolid children compute their arrays directly with
 * the transform flag set, while other children supply their own arrays. The operation is stored as
 * an instance of Union, Difference, Intersection, DifferenceUp or DifferenceDown and mapped to and
 * from CsgOperationEnum. Every mutator clears the geometry hash, which is rebuilt from child
 * hashes, the transformation and a per-operation constant.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.sai.geometry.CsgOperationEnum;
import com.renlerex.sai.geometry.IBrep;
import com.renlerex.sai.geometry.ICsgSolid;
import com.renlerex.sai.geometry.ICurve;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.sai.geometry.ITransform;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.media.j3d.GeometryArray;

/**
 * CsgSolid represents a CSG type geometry. It's made of two solids, and
 * operation that modifies the result when solids overlap.
 */
@ExtensionInterface
@SuppressWarnings("serial")
public class CSGSolid extends GEntity implements ICsgSolid {
    static final long serialVersionUID = -6666319664027651818L;

    /**
     * Operands of the operation; both are cast to GEntity in several places, so only GEntity
     * subclasses work here.
     */
    private ISolid child1;
    private ISolid child2;
    private CSGOperation operation;
    /**
     * Applied to the second child only, when it is passed to the operation; it starts as an
     * identity matrix.
     */
    private TransformationMatrix child2Transformation = new TransformationMatrix();

    public CSGSolid() {
        super(null, null);
    }

    public ISolid getChild1() {
        return child1;
    }

    public ISolid getChild2() {
        return child2;
    }

    public void setChild1(ISolid entity) {
        setFirstSolid(entity);
    }

    public void setChild2(ISolid entity) {
        setSecondSolid(entity);
    }

    @Override
    public ISolid getFirstSolid() {
        return child1;
    }

    @Override
    public ISolid getSecondSolid() {
        return child2;
    }

    public void setFirstSolid(ISolid entity) {
        // Releases the previous first child before replacing it, so a solid that is swapped out no
        // longer points to this node as its parent.
        detachChild(child1);
        child1 = entity;
        attachChild(entity);
    }

    private void detachChild(ISolid child) {
        if (child != null) {
            ((GEntity) child).setParent(null);
        }
    }

    private void attachChild(ISolid child) {
        // Runs even for a null child, so clearing a slot still invalidates the cached hash; a
        // non-null child is hidden from direct presentation because it is shown only through this
        // node's combined result.
        resetGeometryHashValue();
        if (child != null) {
            ((GEntity) child).setPresentationType(GEntity.NO_PRESENTATION);
            ((GEntity) child).setParent(this);
            Model m = getModel();
            if (m != null) {
                m.add((Entity) child);
            }
        }
    }

    public void setSecondSolid(ISolid entity) {
        detachChild(child2);
        child2 = entity;
        attachChild(entity);
    }

    @Override
    public void setParent(Item parent) {
        // After the base class updates this node's parent, the children are again given this node
        // as their parent.
        super.setParent(parent);

        if (child1 != null) {
            ((Entity) child1).setParent(this);
        }
        if (child2 != null) {
            ((Entity) child2).setParent(this);
        }
    }

    @Override
    public CsgOperationEnum getOperation() {
        // Lazy and normal unions share the Union class and are told apart by isLazy; an unset or
        // unmatched operation returns null.
        if (operation instanceof Union) {
            return ((Union) operation).isLazy() ? CsgOperationEnum.LAZY_UNION : CsgOperationEnum.UNION;
        } else if (operation instanceof Difference) {
            return CsgOperationEnum.DIFFERENCE;
        } else if (operation instanceof Intersection) {
            return CsgOperationEnum.INTERSECTION;
        } else if (operation instanceof DifferenceUp) {
            return CsgOperationEnum.DIFFERENCE_UP;
        } else if (operation instanceof DifferenceDown) {
            return CsgOperationEnum.DIFFERENCE_DOWN;
        }
        return null;
    }

    @Override
    public void setOperation(CsgOperationEnum operation) {
        // Each enum value creates a new operation object; an unmatched value, including null,
        // leaves the current operation unchanged, but the hash is still cleared.
        if (operation == CsgOperationEnum.UNION) {
            this.operation = new Union(false);
        } else if (operation == CsgOperationEnum.DIFFERENCE) {
            this.operation = new Difference();
        } else if (operation == CsgOperationEnum.INTERSECTION) {
            this.operation = new Intersection();
        } else if (operation == CsgOperationEnum.DIFFERENCE_UP) {
            this.operation = new DifferenceUp();
        } else if (operation == CsgOperationEnum.DIFFERENCE_DOWN) {
            this.operation = new DifferenceDown();
        } else if (operation == CsgOperationEnum.LAZY_UNION) {
            this.operation = new Union(true);
        }
        resetGeometryHashValue();
    }

    public void setChild2Transformation(TransformationMatrix child2Transformation) {
        this.child2Transformation = child2Transformation;
        resetGeometryHashValue();
    }

    public TransformationMatrix getChild2Transformation() {
        return child2Transformation;
    }

    @Override
    protected GeometryArray createGeometryArray() {
        return computeGeometryArray(false);
    }

    private GeometryArray computeGeometryArray(boolean transform) {
        GEntity c1 = (GEntity) getChild1();
        // Nested CSGSolid children are evaluated with transform set to true, so their result goes
        // through cutGeometryArray; only the outermost call, from createGeometryArray, skips that
        // step.
        GeometryArray ga1 = (c1 instanceof CSGSolid) ? ((CSGSolid) c1).computeGeometryArray(true) :
            c1.getGeometryArray();

        // With no operation the node shows only its first child, and the second child's geometry
        // is not computed.
        if (operation == null) {
            return ga1;
        }

        GeometryArray ga = null;
        GEntity c2 = (GEntity) getChild2();

        GeometryArray ga2 = (c2 instanceof CSGSolid) ? ((CSGSolid) c2).computeGeometryArray(true) :
            c2.getGeometryArray();

        // If operate throws, the trace is printed and null is returned; if cutGeometryArray
        // throws, the uncut result from operate is returned instead.
        try {
            ga = operation.operate(ga1, ga2, child2Transformation);
            if (transform) {
                ga = cutGeometryArray(ga);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ga;
    }

    @Override
    public void setTransform(ITransform transform) {
    }

    @Override
    protected void setModel(Model model) {
        super.setModel(model);
        // Children are registered with the same model as this node, matching what attachChild does
        // when a model is already set.
        if (child1 != null) {
            model.add((Entity) child1);
        }
        if (child2 != null) {
            model.add((Entity) child2);
        }
    }

    @Override
    public boolean isSimilar(Object object) {
        return false;
    }

    @Override
    protected long calculateGeometryHashValue() {
        long h = 5381;

        if (child1 != null) {
            h = GeometryCache.getHashValue(((GEntity) child1).getGeometryHashValue(), h);
        }

        if (child2 != null) {
            h = GeometryCache.getHashValue(((GEntity) child2).getGeometryHashValue(), h);
        }

        if (child2Transformation != null) {
            h = GeometryCache.getHashValue(child2Transformation, h);
        }

        // Each operation class adds its own constant to the hash; lazy and normal unions both add
        // 1999, so they hash alike.
        if (operation instanceof Difference) {
            h = GeometryCache.getHashValue(911L, h);
        }
        else if (operation instanceof Intersection) {
            h = GeometryCache.getHashValue(1777L, h);
        }
        else if (operation instanceof Union) {
            h = GeometryCache.getHashValue(1999L, h);
        }
        else if (operation instanceof DifferenceDown) {
            h = GeometryCache.getHashValue(2879L, h);
        }
        else if (operation instanceof DifferenceUp) {
            h = GeometryCache.getHashValue(2753L, h);
        }

        return h;
    }

    @Override
    public boolean geometryEquals(GEntity obj) {
        if (!super.geometryEquals(obj)) {
            return false;
        }
        if (isDeleted() && obj.isDeleted()) {
            return true;
        }

        CSGSolid solid = (CSGSolid) obj;
        if (operation == null && solid.operation != null) {
            return false;
        }

        if (operation != null && solid.operation == null) {
            return false;
        }

        if (operation != null && solid.operation != null) {
            // Operations are compared by class only, so a lazy and a normal union compare as equal
            // here.
            if (!operation.getClass().equals(solid.operation.getClass())) {
                return false;
            }
        }

        if (!objectsEqual(child2Transformation, solid.child2Transformation)) {
            return false;
        }

        if (!objectsEqual(child1, solid.child1)) {
            return false;
        }

        if (!objectsEqual(child2, solid.child2)) {
            return false;
        }

        return true;
    }

    @Override
    public String getGeometryData() {
        return "";
    }

    @Override
    public IBrep getBrep() {
        return null;
    }

    public ICurve getXYProjection() {
        return null;
    }

    @Override
    public ITransform getTransform() {
        return null;
    }

    @Override
    public IObject getObjectParent() {
        return null;
    }

    @Override
    public boolean isValid() {
        // Valid only when both children are GEntity instances and both report valid; a missing
        // child gives false.
        if (child1 instanceof GEntity && child2 instanceof GEntity) {
            return ((GEntity) child1).isValid() && ((GEntity) child2).isValid();
        }
        return false;
    }

    @Override
    public MaterialInfo getImportedMaterialInfo() {
        MaterialInfo materialInfo = super.getImportedMaterialInfo();
        // Falls back to the first child's imported material and then the second's, only when this
        // node has none of its own.
        if (materialInfo == null) {
            materialInfo = (child1 instanceof GEntity) ? ((GEntity) child1).getImportedMaterialInfo() : null;
            if (materialInfo == null) {
                materialInfo = (child2 instanceof GEntity) ? ((GEntity) child2).getImportedMaterialInfo() : null;
            }
        }

        return materialInfo;
    }
}
