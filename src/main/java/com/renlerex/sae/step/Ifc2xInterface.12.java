package com.renlerex.sae.step;

import com.renlerex.ifc.ifc.REAL;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotationMatrix;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.brep.BrepInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT2D;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc2x.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCCLOSEDSHELL;
import com.renlerex.sae.step.ifc2x.IFCCONNECTEDFACESET;
import com.renlerex.sae.step.ifc2x.IFCDIRECTION;
import com.renlerex.sae.step.ifc2x.IFCEDGELOOP;
import com.renlerex.sae.step.ifc2x.IFCFACE;
import com.renlerex.sae.step.ifc2x.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCFACEBOUND;
import com.renlerex.sae.step.ifc2x.IFCFACEBOUND_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCFACEOUTERBOUND;
import com.renlerex.sae.step.ifc2x.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc2x.IFCFACE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCGRIDPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCLOCALPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCLOOP;
import com.renlerex.sae.step.ifc2x.IFCOBJECTPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCOPENSHELL;
import com.renlerex.sae.step.ifc2x.IFCPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCPOLYLOOP;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCSHELL;
import com.renlerex.sae.step.ifc2x.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCSHELL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCVERTEXLOOP;
import com.renlerex.sae.step.ifc2x.REAL_VECTOR;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface
{
    /**
     * The bundle is loaded when the class initialises. If it is missing, class initialisation
     * fails.
     */
    static final ResourceBundle commonPropertySetBundle = ResourceBundle
        .getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private ArrayList<IFCPRODUCT> products = new ArrayList<IFCPRODUCT>();

    private boolean cleanDuplicates = false;

    /**
     * Holds one CoordinateSystem per IFCLOCALPLACEMENT for the lifetime of this interface.
     */
    private HashMap entityCache = new HashMap<>(1001);

    private BoundaryRepresentation buildBoundaryRepresentation(Vector repvec, GEntity entity)
    {
        BrepInfo brepData = new BrepInfo();

        for (Enumeration en = repvec.elements(); en.hasMoreElements();) {
            try {
                IFCREPRESENTATIONITEM item = (IFCREPRESENTATIONITEM) en.nextElement();
                MaterialInfo materialInfo = findMaterial(item);

                if (item instanceof IFCSHELLBASEDSURFACEMODEL) {
                    IFCSHELLBASEDSURFACEMODEL srfMod = (IFCSHELLBASEDSURFACEMODEL) item;
                    IFCSHELL_VECTOR shellVector = srfMod.getSbsmBoundary();

                    addShellBasedSurfaceModel(brepData, srfMod);

                    if (materialInfo == null) {
                        // A shell-based model without its own material takes the material found on
                        // its shells.
                        materialInfo = importMaterialInfo(shellVector);
                    }
                }
                else if (item instanceof IFCFACETEDBREP) {
                    IFCFACE_VECTOR faces = ((IFCFACETEDBREP) item).getOuter().getCfsFaces();
                    if (faces != null && !faces.isEmpty()) {
                        addFaces(brepData, faces);
                    }
                }
                else if (item instanceof IFCFACEBASEDSURFACEMODEL) {
                    IFCFACEBASEDSURFACEMODEL surfMod = (IFCFACEBASEDSURFACEMODEL) item;
                    for (Iterator iter = surfMod.getFbsmFaces().iterator(); iter.hasNext();) {
                        IFCCONNECTEDFACESET cfs = (IFCCONNECTEDFACESET) iter.next();
                        addConnectedFaceSet(brepData, cfs);
                    }

                }
                else if (item instanceof IFCSHELL) {
                    IFCSHELL shell = (IFCSHELL) item;
                    addShell(brepData, shell);
                }

                // adds the material info if it is set
                brepData.addMaterialInfo(materialInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BoundaryRepresentation boundaryRep = null;

        // With no points, null is returned and the passed entity is left unchanged.
        if (brepData.isEmpty()) {
            logger.error("Invalid Boundary Representation. Point list is empty");
        }
        else {
            // Only an exact BoundaryRepresentation is reused. A subclass instance is replaced by a
            // new one.
            if (entity != null && BoundaryRepresentation.class == entity.getClass()) {
                boundaryRep = (BoundaryRepresentation) entity;
            }
            else {
                boundaryRep = new BoundaryRepresentation(null);
            }

            if (cleanDuplicates) {
                brepData.cleanDuplicateFacesBrep();
            }

            // If the minimum point is far from the origin, move the vertices
            // towards the origin and carry the offset in the transformation
            // of the BREP.
            Point minPoint = brepData.getMinPoint();
            // A squared distance above 1E12 means the minimum point lies more than 1E6 units from
            // the origin. Vertices are then shifted so the minimum point becomes the origin, and
            // the offset moves into the transformation.
            if (minPoint.distanceSquared(new Point()) > 1E12) {
                // Subtract the minimum point from all the vertices
                for (Point p : brepData.getPointList()) {
                    // This changes the points held by brepData in place. No copy is made.
                    p.sub(minPoint);
                }

                // Update the transformation with a translation of the minimum point and set
                TransformationMatrix oldTrans = boundaryRep.getTransformation();

                TransformationMatrix newTrans = new TransformationMatrix();
                newTrans.setTranslation(new Vector3d(minPoint));
                // The translation of the minimum point is composed with the existing
                // transformation, so the shifted vertices keep their placed position.
                newTrans.mul(oldTrans);
                boundaryRep.setTransformation(newTrans);
            }
            boundaryRep.set(brepData);
        }

        return boundaryRep;
    }

    /**
     * Parses the IFCSHELLBASEDSURFACEMODEL data to retrieve the shells.
     * 
     * @param brepData A {@link BrepInfo} to collect the representation.
     * @param sbsm The {@link IFCSHELLBASEDSURFACEMODEL} model to parse.
     */
    private void addShellBasedSurfaceModel(BrepInfo brepData, IFCSHELLBASEDSURFACEMODEL sbsm)
    {
        if (sbsm != null) {
            IFCSHELL_VECTOR shellVector = sbsm.getSbsmBoundary();
            if (shellVector != null && !shellVector.isEmpty()) {
                for (Iterator iter = shellVector.iterator(); iter.hasNext();) {
                    IFCSHELL shell = (IFCSHELL) iter.next();
                    addShell(brepData, shell);
                }
            }
        }
    }

    /**
     * Parses the IFCCONNECTEDFACESET data to retrieve the faces.
     * Closed shells are rejected with an exception that is passed on to the caller.
     * 
     * @param brepData A {@link BrepInfo} to collect the representation.
     * @param cfs The {@link IFCCONNECTEDFACESET} model to parse.
     */
    private void addConnectedFaceSet(BrepInfo brepData, IFCCONNECTEDFACESET cfs)
    {
        try {
            if (cfs instanceof IFCOPENSHELL) {
                IFCFACE_VECTOR faces = ((IFCOPENSHELL) cfs).getCfsFaces();
                if (faces != null && !faces.isEmpty()) {
                    addFaces(brepData, faces);
                }
            }
            else if (cfs instanceof IFCCLOSEDSHELL) {
                throw new Exception(
                    "Message from SMC import(getSurfaceModelRep): IFCCLOSEDSHELL profile not supported yet");
            }
            else {
                // IFCCONNECTEDFACESET
                IFCFACE_VECTOR faces = cfs.getCfsFaces();
                if (faces != null && !faces.isEmpty()) {
                    addFaces(brepData, faces);
                }
            }
        } catch (Throwable thrown) {
            // The closed-shell exception is rethrown unchanged and reaches the per-item catch in
            // buildBoundaryRepresentation. Face sets after it in the same model are not read.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses the IFCSHELL data to retrieve the faces of the shell.
     * 
     * @param brepData A {@link BrepInfo} to collect the representation.
     * @param shell The {@link IFCSHELL} model to parse.
     */
    private void addShell(BrepInfo brepData, IFCSHELL shell)
    {
        // Unlike addConnectedFaceSet, closed shells are read here. Any other shell type adds
        // nothing.
        if (shell instanceof IFCOPENSHELL) {
            IFCOPENSHELL openShell = (IFCOPENSHELL) shell;
            IFCFACE_VECTOR faces = openShell.getCfsFaces();
            if (faces != null && !faces.isEmpty()) {
                addFaces(brepData, faces);
            }
        }

        if (shell instanceof IFCCLOSEDSHELL) {
            IFCCLOSEDSHELL closedShell = (IFCCLOSEDSHELL) shell;
            IFCFACE_VECTOR faces = closedShell.getCfsFaces();
            if (faces != null && !faces.isEmpty()) {
                addFaces(brepData, faces);
            }
        }
    }

    /**
     * Appends the points of one bound to pointList and returns how many were added. A null point,
     * or one with fewer than two coordinates, is skipped. A false orientation adds the points in
     * reverse order.
     */
    private int addFaceBoundPoints(ArrayList<Point> pointList, IFCFACEBOUND faceBound)
    {
        int pointCount = 0;
        IFCLOOP bound = faceBound.getBound();

        if (bound instanceof IFCPOLYLOOP) {
            IFCPOLYLOOP polyLoop = (IFCPOLYLOOP) bound;
            IFCCARTESIANPOINT_VECTOR polyPoints = polyLoop.getPolygon();
            // Loops with two or fewer points add nothing and return 0.
            if (polyPoints.size() > 2) {
                int count = polyPoints.size();
                if (faceBound.getOrientation().getBooleanValue()) {
                    for (int i = 0; i < count; i++) {
                        IFCCARTESIANPOINT cp = (IFCCARTESIANPOINT) polyPoints.get(i);
                        if (cp != null && cp.getCoordinates().size() > 1) {
                            Point point = getCartesianPoint(cp);
                            pointList.add(point);
                            pointCount++;
                        }
                    }
                }
                else {
                    for (int i = count - 1; i >= 0; i--) {
                        IFCCARTESIANPOINT cp = (IFCCARTESIANPOINT) polyPoints.get(i);
                        if (cp != null && cp.getCoordinates().size() > 1) {
                            Point point = getCartesianPoint(cp);
                            pointList.add(point);
                            pointCount++;
                        }
                    }
                }

                // The sublist is a view, so the rotation reorders the last pointCount entries of
                // pointList itself. Bounds with 3 or 4 points are not rotated.
                if (pointCount > 4) {
                    GeomUtils.rotatePolygonToConvexPoint(pointList.subList(pointList.size()
                        - pointCount, pointList.size()));
                }
                else if (pointCount < 3) {
                    // this is a line or a point
                    for (int i = 0; i < pointCount; i++) {
                        // The points are removed again, but pointCount still returns 1 or 2.
                        // Callers must ignore counts below 3.
                        pointList.remove(pointList.size() - 1);
                    }
                }
            }
        }
        else if (bound instanceof IFCVERTEXLOOP ||
            bound instanceof IFCEDGELOOP) {
            // vertex and edge loops are not supported
        }

        return pointCount;
    }

    private void addFaces(BrepInfo brepData, IFCFACE_VECTOR facesVector)
    {
        for (Iterator iter = facesVector.iterator(); iter.hasNext();) {
            IFCFACE face = (IFCFACE) iter.next();
            IFCFACEBOUND_VECTOR faceBounds = face.getBounds();
            int boundCount = 0;

            // move the outer bound to the first position
            int outerIndex = -1;
            // Index 0 needs no swap, so the search starts at 1. The swap writes into the face's
            // own bound vector, so the new order stays in the model.
            for (int i = 1; i < faceBounds.size(); i++) {
                Object boundary = faceBounds.get(i);
                if (boundary instanceof IFCFACEOUTERBOUND) {
                    outerIndex = i;
                    Object o = faceBounds.get(0);
                    faceBounds.set(0, boundary);
                    faceBounds.set(outerIndex, o);
                    break;
                }
            }

            for (Iterator iterator = faceBounds.iterator(); iterator.hasNext();) {
                IFCFACEBOUND faceBound = (IFCFACEBOUND) iterator.next();
                int pointCount = addFaceBoundPoints(brepData.getPointList(), faceBound);
                // Each strip entry is the point count of one bound, and each contour entry is the
                // number of bounds of one face. For example, an outer bound of 4 points and a hole
                // of 3 give strips 4 and 3 and contour 2. If the outer bound is dropped, the first
                // strip of that face is a hole.
                if (pointCount > 2) {
                    brepData.getStripList().add(pointCount);
                    boundCount++;
                }
            }

            // A face with no usable bound adds no contour entry.
            if (boundCount > 0) {
                brepData.getContourList().add(boundCount);
            }
        }
    }

    public BoundingBox getBoundingBox(IFCBOUNDINGBOX boundBox, GEntity entity)
    {

        Point insertionPoint = getCartesianPoint(boundBox.getCorner());
        double bbx = toLengthValue(boundBox.getXDim().getValue());
        double bby = toLengthValue(boundBox.getYDim().getValue());
        double bbz = toLengthValue(boundBox.getZDim().getValue());

        // A dimension above 1E08 after unit conversion rejects the whole box, and null is
        // returned.
        if (bbx > 1E08 || bby > 1E08 || bbz > 1E08) {
            logger.warn("Ignored too large IFCBOUNDINGBOX: x={} y={} z={}", bbx, bby, bbz);
            return null;
        }

        BoundingBox newBox;
        // Any BoundingBox, subclasses included, is reused as the target.
        if (entity instanceof BoundingBox) {
            newBox = (BoundingBox) entity;
        }
        else {
            newBox = new BoundingBox(null);
        }

        MaterialInfo materialInfo = getBoundingBoxMaterial(boundBox);
        newBox.setImportedMaterialInfo(materialInfo);

        // The location moves from the corner to the centre in x and y only. For example, corner
        // (0,0,0) with dimensions 4, 2, 3 gives location (2,1,0), so z stays at the base.
        insertionPoint.x += bbx / 2;
        insertionPoint.y += bby / 2;

        newBox.setLocation(insertionPoint);
        newBox.x.setValue(bbx, true);
        newBox.y.setValue(bby, true);
        newBox.z.setValue(bbz, true);

        return newBox;
    }

    public CoordinateSystem getRefForLocalPlacement(IFCLOCALPLACEMENT placement)
    {
        IFCOBJECTPLACEMENT placeRelTo = placement.getPlacementRelTo();
        CoordinateSystem refSys = null;
        
        // Returns null when there is no PlacementRelTo or when it is neither a local nor a grid
        // placement.
        if (placeRelTo != null) {

            if (placeRelTo instanceof IFCLOCALPLACEMENT) {
                refSys = getLocalPlacement((IFCLOCALPLACEMENT) placeRelTo, null);
            }
            else if (placeRelTo instanceof IFCGRIDPLACEMENT) {
                refSys = createGridPlacementSystem((IFCGRIDPLACEMENT) placeRelTo);
            }
        }
        return refSys;
    }

    @Override
    public void importIfcCoordinateSystem(String id, SEntity sentity)
    {
        if (stepModel.getIdToInstances().containsKey(id)) {
            Object instance = stepModel.getIdToInstances().get(id);
            CoordinateSystem coordSystem = null;
            if (instance instanceof IFCPRODUCT) {
                IFCPRODUCT product = (IFCPRODUCT)instance;
                IFCOBJECTPLACEMENT placement = product.getObjectPlacement();
                if (placement instanceof IFCLOCALPLACEMENT) {
                    coordSystem = getLocalPlacement((IFCLOCALPLACEMENT) placement, sentity);
                }
            }

            // Products without a local placement, and non-product instances, get an identity
            // transformation, which is also added to the model.
            if (coordSystem == null) {
                sentity.setCoordinateSystem(new TransformationMatrix());
                getModel().add(sentity.getCoordinateSystem());
            }

            if (coordSystem != null) {
                sentity.setCoordinateSystem(coordSystem);
            }
        }
    }

    public CoordinateSystem getLocalPlacement(IFCLOCALPLACEMENT placement, SEntity sentity)
    {
        // The cache is keyed by the placement instance. On a hit, sentity is not given the cached
        // system, and later callers share the system made on the first call.
        CoordinateSystem cachedSystem = (CoordinateSystem) entityCache.get(placement);
        if (cachedSystem != null) {
            return (cachedSystem);
        }

        CoordinateSystem refSystem = null;

        // Only the relative placement is converted here. Anything that is not a 3D placement is
        // cast to the 2D type.
        IFCPLACEMENT refPlacement = (IFCPLACEMENT) placement.getRelativePlacement();

        TransformationMatrix sys;

        if (refPlacement instanceof IFCAXIS2PLACEMENT3D) {
            IFCAXIS2PLACEMENT3D a3 = (IFCAXIS2PLACEMENT3D) refPlacement;
            sys = getCoordinateSystem(a3);
        }
        else {
            IFCAXIS2PLACEMENT2D a2 = (IFCAXIS2PLACEMENT2D) refPlacement;
            sys = getCoordinateSystem(a2);
        }

        if (sentity != null) {
            refSystem = sentity.getCoordinateSystem();
        }

        if (refSystem == null) {
            refSystem = new CoordinateSystem(null);
        }

        refSystem.setTransformation(sys);

        // The system is added to the model only when it is first built. Cache hits return before
        // this line.
        getModel().add(refSystem);

        if (sentity != null) {
            sentity.setCoordinateSystem(refSystem);
        }
        entityCache.put(placement, refSystem);
        return (refSystem);
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT2D placement)
    {
        TransformationMatrix sys = null;

        Point origin = getCartesianPoint(placement.getLocation());

        // limit the location coordinates to a sane range
        origin.clamp(-1E12, 1E12);

        IFCDIRECTION refDir = placement.getRefDirection();
        RotationMatrix refSys = null;

        double rat[] = new double[3];

        // At least two direction ratios are required. A missing third ratio counts as 0, and a
        // missing direction as (1,0,0).
        if (refDir != null) {
            REAL_VECTOR ratios = refDir.getDirectionRatios();
            REAL r1 = (REAL) ratios.elementAt(0);
            REAL r2 = (REAL) ratios.elementAt(1);
            REAL r3 = null;
            if (ratios.size() > 2) {
                r3 = (REAL) ratios.elementAt(2);
            }
            rat[0] = r1.getValue();
            rat[1] = r2.getValue();

            if (ratios.size() > 2) {
                rat[2] = r3.getValue();
            }
            else {
                rat[2] = 0;
            }
        }
        else {
            rat[0] = 1;
            rat[1] = 0;
            rat[2] = 0;
        }
        refSys = new RotationMatrix(rat);

        // the scale factor is always 1.0
        sys = new TransformationMatrix(refSys, origin, 1.0);
        return sys;
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT placement)
    {
        if (placement instanceof IFCAXIS2PLACEMENT2D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT2D) placement);
        }
        else if (placement instanceof IFCAXIS2PLACEMENT3D) {
            return getCoordinateSystem((IFCAXIS2PLACEMENT3D) placement);
        }
        else {
            return null;
        }
    }

    public TransformationMatrix getCoordinateSystem(IFCAXIS2PLACEMENT3D placement)
    {
        TransformationMatrix sys = null;

        IFCDIRECTION refDir = placement.getRefDirection();
        Vector3d x = new Vector3d();

        if (refDir != null) {
            REAL_VECTOR ratios = refDir.getDirectionRatios();
            REAL r1 = (REAL) ratios.elementAt(0);
            REAL r2 = (REAL) ratios.elementAt(1);
            REAL r3 = null;
            if (ratios.size() > 2) {
                r3 = (REAL) ratios.elementAt(2);
            }
            x.x = r1.getValue();
            x.y = r2.getValue();
            x.z = (r3 != null) ? r3.getValue() : 0;
        }

        if (x.x == 0 && x.y == 0 && x.z == 0) {
            // default for ref_direction is (1,0,0)
            x.x = 1;
        }

        IFCDIRECTION axis = placement.getAxis();
        Vector3d z = new Vector3d();
        REAL_VECTOR ratios = (axis != null) ? axis.getDirectionRatios() : null;

        if (ratios != null && !ratios.isEmpty()) {

            REAL r1 = (REAL) ratios.elementAt(0);
            REAL r2 = (REAL) ratios.elementAt(1);
            REAL r3 = null;
            if (ratios.size() > 2) {
                r3 = (REAL) ratios.elementAt(2);
            }
            z.x = r1.getValue();
            z.y = r2.getValue();
            // With only two axis ratios, z defaults to 1, while a missing third ref-direction
            // ratio defaults to 0.
            z.z = (r3 != null) ? r3.getValue() : 1;
        }

        if (z.x == 0 && z.y == 0 && z.z == 0) {
            // default for axis is (0,0,1)
            if (x.x == 0 && x.y == 0 && x.z == 1) {
                // x already lies along (0,0,1), so use (1,0,0) for z
                z.x = 1;
            }
            else {
                z.z = 1;
            }
        }

        // check that x and z are not parallel axes and correct them if they are

        double dot = Math.abs(x.dot(z));
        // A small skew up to a dot product of 0.005 is accepted as is.
        if (dot > 0.005) {
            Vector3d temp1, temp2;
            if (dot > 0.999) {
                // x and z are nearly parallel: derive x from world y,
                // or from world x if z lies along world y
                temp2 = new Vector3d(0, 1, 0);
                if (Math.abs(temp2.dot(z)) > 0.999) {
                    temp2.set(1, 0, 0);
                }
                // x = temp2 × z. For example, z=(0,0,1) with world y gives x=(1,0,0).
                x.cross(temp2, z);
            }
            else {
                // if x and z are not parallel, make x orthogonal to z
                temp1 = new Vector3d();
                // x becomes (z × x) × z, the part of x perpendicular to z. For example,
                // x=(1,0,0.1) with z=(0,0,1) gives (1,0,0).
                temp1.cross(z, x);
                x.cross(temp1, z);
            }
        }

        RotationMatrix refSys = new RotationMatrix(x, z);
        Point origin = getCartesianPoint(placement.getLocation());

        // limit the location coordinates to a sane range
        origin.clamp(-1E12, 1E12);

        sys = new TransformationMatrix(refSys, origin, 1.0);

        return sys;
    }

}
