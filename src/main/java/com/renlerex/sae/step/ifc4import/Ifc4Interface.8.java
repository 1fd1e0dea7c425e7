package com.renlerex.sae.step.ifc4import;
import com.renlerex.ifc.ifc.REAL;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Halfspace;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotationMatrix;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT2D;
import com.renlerex.sae.step.ifc4.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc4.IFCBLOCK;
import com.renlerex.sae.step.ifc4.IFCBOOLEANOPERAND;
import com.renlerex.sae.step.ifc4.IFCBOOLEANOPERATOR;
import com.renlerex.sae.step.ifc4.IFCBOOLEANRESULT;
import com.renlerex.sae.step.ifc4.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc4.IFCDIRECTION;
import com.renlerex.sae.step.ifc4.IFCELEMENTARYSURFACE;
import com.renlerex.sae.step.ifc4.IFCEXTRUDEDAREASOLID;
import com.renlerex.sae.step.ifc4.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc4.IFCGRIDPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCHALFSPACESOLID;
import com.renlerex.sae.step.ifc4.IFCLOCALPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCOBJECTPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCPROFILEDEF;
import com.renlerex.sae.step.ifc4.IFCREAL;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCREVOLVEDAREASOLID;
import com.renlerex.sae.step.ifc4.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCSURFACE;
import com.renlerex.sae.step.ifc4.IFCSURFACECURVESWEPTAREASOLID;
import com.renlerex.sae.step.ifc4.IFCSWEPTAREASOLID;
import com.renlerex.sae.step.ifc4.IFCSWEPTDISKSOLID;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.sai.geometry.CsgOperationEnum;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc4Interface extends StepInterface
{
    static final ResourceBundle propertySetBundle = ResourceBundle.getBundle(
            "com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger( Ifc4Interface.class );

    final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);

    /**
     * Hashtable to provide pointer to the import result local coordinate system for corresponding ifcobject placement.
     *  Intended to help multiple references to the same object placement.
     */
    private HashMap entityMap = new HashMap<>(1001);
    
    /**
     * Builds an extrusion along the solid's direction scaled by its depth. The profile is turned
     * so that its plane's normal follows that direction. The material is not set here, so callers
     * that need it must set it themselves.
     */
    private Extrusion fillExtrudedArea(Extrusion extrusion, IFCEXTRUDEDAREASOLID aExtrudedArea)
    {
        if (extrusion == null)
            extrusion = new Extrusion();

        IFCPROFILEDEF profile = aExtrudedArea.getSweptArea();

        IFCDIRECTION direction = aExtrudedArea.getExtrudedDirection();
        // The direction may have two or three ratios. A missing third ratio is taken as 0, so the
        // extrusion lies in the XY plane.
        List ratios = direction.getDirectionRatios();
        double dx = ((IFCREAL) ratios.get(0)).getValue();
        double dy = ((IFCREAL) ratios.get(1)).getValue();
        double dz = 0.0;

        if (ratios.size() > 2)
            dz = ((IFCREAL) ratios.get(2)).getValue();

        Vector3d extrusionDirection = new Vector3d(dx, dy, dz);
        Vector3d up = new Vector3d(0.0, 0.0, 1.0);
        double angle = up.angle(extrusionDirection);

        TransformationMatrix rotation = null;

        // Directions within 1e-5 rad of +Z keep the profile as it is. Example: (1,0,0) gives angle
        // π/2 and axis Z×X = (0,1,0), so the profile is turned by -π/2 about Y.
        if (angle > 1.0E-5)
        {
            Vector3d rotationAxis = new Vector3d();
            rotationAxis.cross(up, extrusionDirection);
            rotationAxis.normalize();
            // A direction opposite to +Z gives a zero cross product, and normalizing it yields
            // NaN. In that case no rotation is applied.
            if (!Double.isNaN(rotationAxis.x))
            {
                AxisAngle4d rotationQuaternion = new AxisAngle4d(rotationAxis, -angle);
                rotation = new TransformationMatrix();
                rotation.set(rotationQuaternion);
            }
        }

        geomUtils.setExtrusionProfile(extrusion, rotation, profile);
        geomUtils.setSweptAreaPlacement(aExtrudedArea, extrusion);

        double depth = lengthValue(aExtrudedArea.getDepth());

        // A zero depth leaves the direction unscaled, so the route is as long as the direction
        // vector. Example: direction (0,0,2) with depth 3 gives a route from (0,0,0) to (0,0,6).
        if (depth != 0.0)
            extrusionDirection.scale(depth);

        Point[] route = { new Point(), new Point(extrusionDirection) };
        extrusion.route.setValue(route, true);
        return extrusion;
    }

    private Extrusion fillSweptDisk(Extrusion extrusion, IFCSWEPTDISKSOLID aSweptDisk)
    {
        if (extrusion == null)
            extrusion = new Extrusion(null);

        // The material is attached before any geometry is filled in.
        extrusion.setImportedMaterialInfo(getMaterialInfo(aSweptDisk));

        if (extrusion == null)
            extrusion = new Extrusion();

        double radius = lengthValue(aSweptDisk.getRadius());

        // -1 means there is no inner radius. Only a positive inner radius makes the profile
        // hollow.
        double innerRadius = -1;
        IFCPOSITIVELENGTHMEASURE ir = aSweptDisk.getInnerRadius();
        if (ir != null)
            innerRadius = lengthValue(ir);

        ParametricProfile profile = null;

        if (innerRadius > 0)
            profile = ProfileFactory.createCircleHollowProfile(null, IDENT, new Double(radius), new Double(radius - innerRadius));
        else
            profile = ProfileFactory.createCircleProfile(null, IDENT, new Double(radius));
        extrusion.profile.setValue(profile);

        Point[] route = getCurvePoints(aSweptDisk.getDirectrix(), true);
        extrusion.route.setValue(route, true);
        return extrusion;
    }

    private Extrusion fillSurfaceCurveSweptArea(Extrusion extrusion, IFCSURFACECURVESWEPTAREASOLID aSurfaceCurve)
    {
        if (extrusion == null)
            extrusion = new Extrusion();

        IFCPROFILEDEF profile = aSurfaceCurve.getSweptArea();
        
        Point[] route = getCurvePoints(aSurfaceCurve.getDirectrix(), true);

        IFCSURFACE ifcr = aSurfaceCurve.getReferenceSurface();

        TransformationMatrix localTransform = null;

        if(ifcr instanceof IFCELEMENTARYSURFACE)
        {
            IFCELEMENTARYSURFACE impl = (IFCELEMENTARYSURFACE)ifcr;

            if(impl != null)
            {
                // Only the orientation of the reference surface is used for the profile. Its
                // location is zeroed, because the route already places the sweep.
                localTransform = getCoordinateSystem(impl.getPosition());

                localTransform.setLocation(0, 0, 0);
            }
        }

        geomUtils.setSweptAreaPlacement(aSurfaceCurve, extrusion);
        geomUtils.setExtrusionProfile(extrusion, localTransform, profile);
        extrusion.route.setValue(route, true);
        return extrusion;
    }

    private Extrusion fillSweptArea(Extrusion extrusion, IFCSWEPTAREASOLID sweptArea) {
        if (extrusion == null) {
            extrusion = new Extrusion(null);
        }
        // The material is set here because the fill methods it calls do not all set it. Swept-area
        // subtypes not handled below come back carrying only the material.
        extrusion.setImportedMaterialInfo(getMaterialInfo(sweptArea));

        if (sweptArea instanceof IFCEXTRUDEDAREASOLID) {
            return fillExtrudedArea(extrusion, (IFCEXTRUDEDAREASOLID) sweptArea);
        } else if (sweptArea instanceof IFCREVOLVEDAREASOLID) {
            return geomUtils.createRevolvedExtrusion(extrusion, (IFCREVOLVEDAREASOLID) sweptArea);
        } else if (sweptArea instanceof IFCSURFACECURVESWEPTAREASOLID) {
            return fillSurfaceCurveSweptArea(extrusion, (IFCSURFACECURVESWEPTAREASOLID) sweptArea);
        }
        return extrusion;
    }

    /**
     * If root is a chain of more than 30 DIFFERENCE nodes, each running down through child1, it is
     * rewritten as a single difference: the innermost leaf minus one MultiGeometry of all the
     * subtracted solids. The tree stays unchanged if the chain is 30 or shorter, if root is not a
     * DIFFERENCE, or if any second child is itself a CSGSolid.
     */
    private void flattenDifferences(CSGSolid root) {
        ArrayList<ISolid> list = new ArrayList<ISolid>();
        // Only chains of difference nodes are flattened.
        CSGSolid currentSolid = root;
        while (currentSolid.getOperation() == CsgOperationEnum.DIFFERENCE) {
            ISolid child1 = currentSolid.getChild1();
            ISolid child2 = currentSolid.getChild2();
            if (child2 instanceof CSGSolid) {
                // The second child is a CSGSolid which implies that there are
                // still some more CSGNodes.
                break;
            }
            if (child1 instanceof CSGSolid) {
                // Add the second child to the list to be grouped.
                list.add(child2);
                currentSolid = (CSGSolid) child1;
            } else {
                // Reached the leaf. Flatten only when the list is large.
                list.add(child2);
                int listsize = list.size();
                if (listsize > 30) {
                    root.setChild1( child1 );
                    root.setChild2( new MultiGeometry( list ) );
                    // The children were replaced, so the cached geometry hash must be recomputed.
                    root.resetGeometryHashValue();
                }
                break;
            }
        }
    }

    /**
     * Fills root, or a new CSGSolid when root is null, from the boolean result. Existing children
     * of a matching type are passed down to be reused. Returns null when aBooleanResult is null.
     */
    private CSGSolid buildBooleanResult(CSGSolid root, IFCBOOLEANRESULT aBooleanResult)
    {
        if (root == null)
            root = new CSGSolid();

        if (aBooleanResult == null)
            return null;

        IFCBOOLEANOPERAND operand1 = aBooleanResult.getFirstOperand();
        IFCBOOLEANOPERAND operand2 = aBooleanResult.getSecondOperand();

        // Only an operand that is this same result is caught here. A cycle through other results
        // would recurse.
        if ((operand1 == aBooleanResult) || (operand2 == aBooleanResult))
        {
            logger.error("Infite loop in IFCBOOLEANRESULT on line number {}", Integer.valueOf(aBooleanResult.getReference()));
            return root;
        }

        // An operand of a type not listed below leaves the previous child in place. That child may
        // be null.
        ISolid op1 = root.getFirstSolid();

        if ((operand1 instanceof IFCBOOLEANRESULT))
            op1 = buildBooleanResult((op1 instanceof CSGSolid) ? (CSGSolid) op1 : null, (IFCBOOLEANRESULT) operand1);
        else if ((operand1 instanceof IFCBLOCK))
            op1 = geomUtils.createBlockExtrusion((op1 instanceof GEntity) ? (GEntity) op1 : null, (IFCBLOCK) operand1);
        else if ((operand1 instanceof IFCEXTRUDEDAREASOLID))
            op1 = fillExtrudedArea((op1 instanceof Extrusion) ? (Extrusion) op1 : null, (IFCEXTRUDEDAREASOLID) operand1);
        else if ((operand1 instanceof IFCREVOLVEDAREASOLID))
            op1 = geomUtils.createRevolvedExtrusion((op1 instanceof Extrusion) ? (Extrusion) op1 : null, (IFCREVOLVEDAREASOLID) operand1);
        else if ((operand1 instanceof IFCHALFSPACESOLID))
            op1 = geomUtils.updateHalfspace((op1 instanceof Halfspace) ? (Halfspace) op1 : null, (IFCHALFSPACESOLID) operand1);
        else if (((operand1 instanceof IFCSHELLBASEDSURFACEMODEL)) || ((operand1 instanceof IFCFACETEDBREP)) || ((operand1 instanceof IFCFACEBASEDSURFACEMODEL)))
        {
            Vector v = new Vector(1);
            v.add(operand1);
            op1 = geomUtils.buildBoundaryRepresentation(v, (op1 instanceof BoundaryRepresentation) ? (BoundaryRepresentation) op1 : new BoundaryRepresentation());
        }
        else if ((operand1 instanceof IFCSWEPTDISKSOLID))
            op1 = fillSweptDisk((op1 instanceof Extrusion) ? (Extrusion) op1 : null, (IFCSWEPTDISKSOLID) operand1);

        ISolid op2 = root.getSecondSolid();

        if ((operand2 instanceof IFCBOOLEANRESULT))
            op2 = buildBooleanResult((op2 instanceof CSGSolid) ? (CSGSolid) op2 : null, (IFCBOOLEANRESULT) operand2);
        else if ((operand2 instanceof IFCBLOCK))
            op2 = geomUtils.createBlockExtrusion((op2 instanceof GEntity) ? (GEntity) op2 : null, (IFCBLOCK) operand2);
        else if ((operand2 instanceof IFCEXTRUDEDAREASOLID))
            op2 = fillExtrudedArea((op2 instanceof Extrusion) ? (Extrusion) op2 : null, (IFCEXTRUDEDAREASOLID) operand2);
        else if ((operand2 instanceof IFCREVOLVEDAREASOLID))
            op2 = geomUtils.createRevolvedExtrusion((op2 instanceof Extrusion) ? (Extrusion) op2 : null, (IFCREVOLVEDAREASOLID) operand2);
        else if ((operand2 instanceof IFCHALFSPACESOLID))
            op2 = geomUtils.updateHalfspace((op2 instanceof Halfspace) ? (Halfspace) op2 : null, (IFCHALFSPACESOLID) operand2);
        else if (((operand2 instanceof IFCSHELLBASEDSURFACEMODEL)) || ((operand2 instanceof IFCFACETEDBREP)) || ((operand2 instanceof IFCFACEBASEDSURFACEMODEL)))
        {
            Vector v = new Vector(1);
            v.add(operand2);
            op2 = geomUtils.buildBoundaryRepresentation(v, (op2 instanceof BoundaryRepresentation) ? (BoundaryRepresentation) op2 : new BoundaryRepresentation());
        }
        else if ((operand2 instanceof IFCSWEPTDISKSOLID))
            op2 = fillSweptDisk((op2 instanceof Extrusion) ? (Extrusion) op2 : null, (IFCSWEPTDISKSOLID) operand2);
        
        IFCBOOLEANOPERATOR op = aBooleanResult.getOperator();

        // Any operator other than INTERSECTION or UNION, including null, becomes DIFFERENCE.
        if (op == IFCBOOLEANOPERATOR.INTERSECTION)
            root.setOperation(CsgOperationEnum.INTERSECTION);
        else if (op == IFCBOOLEANOPERATOR.UNION)
            root.setOperation(CsgOperationEnum.UNION);
        else
            root.setOperation(CsgOperationEnum.DIFFERENCE);
        
        root.setChild1(op1);

        TransformationMatrix firstMx = null;

        // A nested CSG child is followed down its first children to the leftmost leaf. The leaf's
        // own transformation becomes the frame for this node. A plain solid uses its global
        // transformation instead.
        if ((op1 instanceof CSGSolid))
        {
            CSGSolid firstChild = (CSGSolid)op1;

            do
            {
                if ((firstChild.getChild1() instanceof CSGSolid))
                {
                    firstChild = (CSGSolid)firstChild.getChild1();
                }                
            } while ((firstChild.getChild1() instanceof CSGSolid));

            GEntity ge =  (GEntity)firstChild.getChild1();
            firstMx = ge.getTransformation();            
        }
        else
        {
            GEntity ge =  (GEntity)op1;
            firstMx = ge.getGlobalTransformation();
        }

        // The second child is expressed relative to the first child's transformation.
        TransformationMatrix firstMxInverted = new TransformationMatrix(firstMx);
        firstMxInverted.invert();

        GEntity ge2 =  (GEntity)op2;
        TransformationMatrix childMx = ge2.getTransformation();
        
        // A halfspace's transformation is replaced outright by the inverse of the first frame. Any
        // other second child is premultiplied by that inverse, so it is expressed in the first
        // child's frame.
        if ((op2 instanceof Halfspace)) {            
            childMx.set(firstMxInverted);
        } else {            
            childMx.mul(firstMxInverted, childMx);
        }

        root.setChild2Transformation(childMx);
        root.setChild2(op2);
        // The node carries the first frame, so the first child and the relative second child are
        // placed in the model through it.
        root.setTransformation(firstMx);

        // The material comes from the result itself, then from the first operand, then from the
        // second. The first one found is used.
        MaterialInfo materialInfo = getMaterialInfo(aBooleanResult);

        if ((materialInfo == null) && ((operand1 instanceof IFCREPRESENTATIONITEM)))
            materialInfo = getMaterialInfo((IFCREPRESENTATIONITEM)operand1);

        if ((materialInfo == null) && ((operand2 instanceof IFCREPRESENTATIONITEM)))
            materialInfo = getMaterialInfo((IFCREPRESENTATIONITEM)operand2);

        root.setImportedMaterialInfo(materialInfo);

        return root;
    }

    public BoundingBox getBoundingBox(IFCBOUNDINGBOX bBox, GEntity geometry)
    {
        Point corner = toPoint(bBox.getCorner());
        double dx = lengthValue(bBox.getXDim());
        double dy = lengthValue(bBox.getYDim());
        double dz = lengthValue(bBox.getZDim());

        // An existing BoundingBox is reused. Any other geometry is ignored and a new box is
        // created.
        BoundingBox box = geometry instanceof BoundingBox ? (BoundingBox) geometry : new BoundingBox(null);

        box.setImportedMaterialInfo(getMaterialInfo(bBox));

        // Only x and y are shifted by half the size, so the location is the center of the box's
        // base. Example: corner (0,0,0) with dims 4, 2, 3 gives the location (2,1,0).
        corner.x += (dx / 2);
        corner.y += (dy / 2);

        box.setLocation(corner);
        box.x.setValue(dx, true);
        box.y.setValue(dy, true);
        box.z.setValue(dz, true);

        return box;
    }

    /**
     * Returns the coordinate system of the placement this one is relative to. Returns null when
     * there is none or when it is neither local nor grid.
     */
    public CoordinateSystem getRefForLocalPlacement(IFCLOCALPLACEMENT localPlacement)
    {
        IFCOBJECTPLACEMENT placement = localPlacement.getPlacementRelTo();

        CoordinateSystem sys = null;

        if(placement != null)
        {
            if(placement instanceof IFCLOCALPLACEMENT)
            {
                IFCLOCALPLACEMENT plc = (IFCLOCALPLACEMENT)placement;

                sys = getLocalPlacement(plc, null);
            }
            else if (placement instanceof IFCGRIDPLACEMENT)
            {
                sys = createGridPlacementCoordinateSystem((IFCGRIDPLACEMENT)placement);
            }
        }

        return sys;
    }


    /**
     * Imports the local coordinate system for given entity. If the entity has
     * no local placement , creates new one.
     *
     * @param stepId entity step id for which coordinate system should be
     *               imported for.
     * @param e      entity
     */
    @Override
    public void importIfcCoordinateSystem(String stepId, SEntity e)
    {
        // An unknown step id leaves the entity untouched.
        if (stepModel.getIdToInstances().containsKey(stepId))
        {
            Object o = stepModel.getIdToInstances().get(stepId);
            CoordinateSystem cSys = null;

            if (o instanceof IFCPRODUCT)
            {
                IFCPRODUCT p = (IFCPRODUCT) o;
                
                IFCOBJECTPLACEMENT placement = p.getObjectPlacement();

                if (placement instanceof IFCLOCALPLACEMENT)
                {
                    cSys = getLocalPlacement((IFCLOCALPLACEMENT)placement,  e);                    
                }                                
            }                                

            // Products without a local placement, and instances that are not products, get an
            // identity matrix. That matrix is added to the model.
            if (cSys == null)
            {
                //if no object placement, create a unit transformation matrix
                e.setCoordinateSystem(new TransformationMatrix());
                this.getModel().add(e.getCoordinateSystem());
            }


            if (cSys != null)
                e.setCoordinateSystem(cSys);
        }
    }

    public CoordinateSystem getLocalPlacement(IFCLOCALPLACEMENT localPlacement, SEntity sae)
    {
        // A placement seen before returns its cached system. In that case sae is not updated, so
        // the caller has to assign it.
        CoordinateSystem cSys = (CoordinateSystem) entityMap.get(localPlacement);
        
        if (cSys != null)
            return cSys;
        
        IFCPLACEMENT placement = (IFCPLACEMENT) localPlacement.getRelativePlacement();
                
        TransformationMatrix currentMx = null;
        
        if (placement instanceof IFCAXIS2PLACEMENT3D)
        {
            // Any relative placement that is not 3D is treated as 2D.
            currentMx = getCoordinateSystem((IFCAXIS2PLACEMENT3D) placement);                       
        }
        else
        {
            currentMx = getCoordinateSystem((IFCAXIS2PLACEMENT2D) placement);
        }
        
        CoordinateSystem newSys = null;
        // The entity's existing coordinate system object is reused, and its transformation is
        // overwritten.
        if (sae != null)
            newSys = sae.getCoordinateSystem();
        if (newSys == null)
            newSys = new CoordinateSystem(null);
        newSys.setTransformation(currentMx);
                
        this.getModel().add(newSys);
                
        if (sae != null)
        {                                                
           sae.setCoordinateSystem(newSys);
        }
        
        // add to map
        entityMap.put(localPlacement, newSys);

        return newSys;
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT2D placement)
    {
        if(placement != null)
        {
            Point location = toPoint(placement.getLocation());
            // Coordinates are clamped to ±1e12.
            location.clamp(-1.0e12, 1.0e12);

            IFCDIRECTION ref = placement.getRefDirection();

            double[] data = new double[3];

            // With no reference direction the X axis (1,0,0) is used. A two-ratio direction gets z
            // = 0.
            if(ref != null)
            {
                List ratios = ref.getDirectionRatios();
                REAL X = (REAL)ratios.get(0);
                REAL Y = (REAL)ratios.get(1);
                REAL Z = null;

                if(ratios.size() > 2)
                    Z = (REAL)ratios.get(2);

                data[0] = X.getValue();
                data[1] = Y.getValue();

                if(ratios.size() > 2)
                    data[2] = Z.getValue();
                else
                    data[2] = 0;
            }
            else
            {
                data[0] = 1;
                data[1] = 0;
                data[2] = 0;
            }

            RotationMatrix rmx = new RotationMatrix(data);

            // The transformation is built with a scale of 1.
            return new TransformationMatrix(rmx, location, 1);
        }
        return null;
    }

    /**
     * Dispatches on the 2D or 3D kind of the placement. Returns null for any other kind, including
     * null.
     */
    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT plc)
    {
        IFCAXIS2PLACEMENT placement = plc;
        if (placement instanceof IFCAXIS2PLACEMENT2D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT2D)placement);
        } else if (placement instanceof IFCAXIS2PLACEMENT3D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT3D)placement);
        }
        return null;
    }
}
