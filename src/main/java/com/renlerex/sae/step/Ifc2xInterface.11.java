package com.renlerex.sae.step;

import com.renlerex.ifc.ifc.REAL;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundedHalfspace;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Halfspace;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.step.ifc2x.IFCAXIS1PLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCAXIS2PLACEMENT3D;
import com.renlerex.sae.step.ifc2x.IFCBOOLEANOPERAND;
import com.renlerex.sae.step.ifc2x.IFCBOOLEANOPERATOR;
import com.renlerex.sae.step.ifc2x.IFCBOOLEANRESULT;
import com.renlerex.sae.step.ifc2x.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc2x.IFCBOXEDHALFSPACE;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc2x.IFCCURVEBOUNDEDPLANE;
import com.renlerex.sae.step.ifc2x.IFCDIRECTION;
import com.renlerex.sae.step.ifc2x.IFCELEMENTARYSURFACE;
import com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc2x.IFCHALFSPACESOLID;
import com.renlerex.sae.step.ifc2x.IFCPOLYGONALBOUNDEDHALFSPACE;
import com.renlerex.sae.step.ifc2x.IFCPOSITIVELENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCSURFACE;
import com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCSWEPTAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCSWEPTDISKSOLID;
import com.renlerex.sae.step.ifc2x.REAL_VECTOR;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.sai.geometry.CsgOperationEnum;
import com.renlerex.sai.geometry.ISolid;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds geometry entities (extrusions, CSG solids, halfspaces) from IFC2x representation items,
 * reusing passed-in entities where the type fits.
 */
@ExtensionInterface
public class Ifc2xInterface extends StepInterface
{

    /**
     * Loaded when the class initializes; a missing bundle fails class loading with
     * MissingResourceException.
     */
    static final ResourceBundle COMMON_PROPERTY_SETS_BY_CLASSES =
            ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private final EntityHelper entityHelper = new EntityHelper(this);

    private ArrayList<IFCPRODUCT> products = new ArrayList<>();

    /**
     * Reuses the given extrusion when not null, otherwise creates one.
     */
    private Extrusion createExtrudedAreaSolid(Extrusion extrudedSolid,
                                              com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID ifcExtrudedAreaSolid)
    {
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion();
        }

        IFCPROFILEDEF profile = ifcExtrudedAreaSolid.getSweptArea();
        IFCDIRECTION extrudedDir = ifcExtrudedAreaSolid.getExtrudedDirection();
        REAL_VECTOR val = extrudedDir.getDirectionRatios();

        double x = ((REAL) val.elementAt(0)).getValue();
        double y = ((REAL) val.elementAt(1)).getValue();
        // A two-ratio direction is treated as lying in the xy plane, with z = 0.
        double z = val.size() > 2 ? ((REAL) val.elementAt(2)).getValue() : 0.0;

        Vector3d extrusionDir = new Vector3d(x, y, z);

        // rotation from the z axis to the extrusion direction
        Vector3d zVec = new Vector3d(0, 0, 1);
        double angle = zVec.angle(extrusionDir);

        TransformationMatrix rotation = null;
        // Directions within 1e-5 rad of +z need no rotation and keep rotation null.
        if (angle > 1e-5) {
            Vector3d axis = new Vector3d();
            axis.cross(zVec, extrusionDir);
            axis.normalize();

            // A direction opposite to +z gives a zero cross product, which normalizes to NaN, so
            // the rotation is skipped rather than built from an undefined axis.
            if (!Double.isNaN(axis.x)) {
                AxisAngle4d aa = new AxisAngle4d(axis, -angle);
                rotation = new TransformationMatrix();
                rotation.set(aa);
            }
        }
        entityHelper.setProfile(extrudedSolid, rotation, this, profile);

        extrudedSolid.setTransformation(getCoordinateSystem(ifcExtrudedAreaSolid.getPosition()));
        double depth = ifcExtrudedAreaSolid.getDepth().getValue();
        depth = convertLength(depth);
        if (depth != 0.0) {
            extrusionDir.scale(depth);
        }
        // The route runs from the origin to the direction ratios scaled by the depth; for example
        // ratios (0,0,1) and depth 3 give (0,0,0) to (0,0,3).
        Point[] route = { new Point(), new Point(extrusionDir) };

        extrudedSolid.route.setValue(route, true);
        return extrudedSolid;
    }

    private Extrusion createSweptDiskSolid(Extrusion extrudedSolid,
                                           IFCSWEPTDISKSOLID ifcSweptDiskSolid)
    {
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion(null);
        }
        extrudedSolid.setImportedMaterialInfo(findMaterial(ifcSweptDiskSolid));
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion();
        }

        double radius = ifcSweptDiskSolid.getRadius().getValue();
        radius = convertLength(radius);
        IFCPOSITIVELENGTHMEASURE innerRadiusEntity = ifcSweptDiskSolid.getInnerRadius();
        // -1 marks an absent inner radius; only a positive inner radius makes the profile hollow.
        double innerRadius = -1.0;
        if (innerRadiusEntity != null) {
            innerRadius = convertLength(innerRadiusEntity.getValue());
        }

        ParametricProfile profile;
        if (innerRadius > 0.0d) {
            // The last argument is the wall thickness; for example radius 50 and inner radius 40
            // give 10.
            profile =
                    ProfileFactory.createCircleHollowProfile(null,
                                                             IDENT,
                                                             new Double(radius),
                                                             new Double(radius - innerRadius));
        } else {
            profile = ProfileFactory.createCircleProfile(null, IDENT, new Double(radius));
        }
        extrudedSolid.profile.setValue(profile);
        Point[] route = getCurvePoints(ifcSweptDiskSolid.getDirectrix(), true);

        extrudedSolid.route.setValue(route, true);
        return extrudedSolid;

    }

    private Extrusion createSurfaceCurveSweptAreaSolid(Extrusion sweptSolid,
                                                       com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID ifcSweptAreaSolid)
    {
        if (sweptSolid == null) {
            sweptSolid = new Extrusion();
        }

        IFCPROFILEDEF profile = ifcSweptAreaSolid.getSweptArea();
        Point[] route = getCurvePoints(ifcSweptAreaSolid.getDirectrix(), true);

        IFCSURFACE surface = ifcSweptAreaSolid.getReferenceSurface();
        // Reference surfaces that are not elementary leave the profile unrotated.
        TransformationMatrix surfacePosition = null;
        if (surface instanceof IFCELEMENTARYSURFACE) {
            IFCELEMENTARYSURFACE elemSurface = (IFCELEMENTARYSURFACE) surface;
            if (elemSurface != null) {
                surfacePosition = getCoordinateSystem(elemSurface.getPosition());
                // Only the orientation of the reference surface is applied to the profile; its
                // location is cleared.
                surfacePosition.setLocation(0.0, 0.0, 0.0);
            }
        }

        sweptSolid.setTransformation(getCoordinateSystem(ifcSweptAreaSolid.getPosition()));

        entityHelper.setProfile(sweptSolid, surfacePosition, this, profile);
        sweptSolid.route.setValue(route, true);

        return sweptSolid;
    }

    private Extrusion createRevolvedAreaSolid(Extrusion sweptSolid,
                                              com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID ifcSweptAreaSolid)
    {
        if (sweptSolid == null) {
            sweptSolid = new Extrusion();
        }

        IFCPROFILEDEF profile = ifcSweptAreaSolid.getSweptArea();

        entityHelper.setProfile(sweptSolid, null, this, profile);
        sweptSolid.setTransformation(getCoordinateSystem(ifcSweptAreaSolid.getPosition()));

        IFCAXIS1PLACEMENT axis = ifcSweptAreaSolid.getAxis();
        IFCCARTESIANPOINT location = axis.getLocation();
        IFCDIRECTION axisDir = axis.getAxis();

        Vector3d rotationCenter = new Vector3d(getCartesianPoint(location));
        Vector3d revolutionAxis;
        if (axisDir != null) {
            revolutionAxis = new Vector3d(getDirection(axisDir));
        } else {
            // Without an axis direction the profile revolves about the x axis.
            revolutionAxis = new Vector3d(1, 0, 0);
        }

        AxisAngle4d rotation;

        double angle = toPlaneAngleValue(ifcSweptAreaSolid.getAngle());
        // Angles above a full turn are clamped to 2π.
        angle = Math.min(2 * Math.PI, angle);

        // Angles within 0.01 rad of a full turn are treated as closed.
        boolean isFull = 2 * Math.PI - angle < 0.01;
        // Always 31, so a full turn gets 31 sections and partial turns get proportionally fewer.
        int resolution = 31 < 9 ? 9 : 31;
        // At least 9 sections; for example a half turn (π) gives (int)(0.5 * 31) = 15 sections and
        // a route of 17 points.
        int nSections = 9 > (int) (angle / (2 * Math.PI) * resolution) ? 9
                : (int) (angle / (2 * Math.PI) * resolution);

        Point[] route = new Point[nSections + 2];
        TransformationMatrix trafo = new TransformationMatrix();
        trafo.setTranslation(rotationCenter);
        rotation = new AxisAngle4d(revolutionAxis, 0);

        for (int i = 0; i < route.length; i++) {
            // A full turn spreads all points evenly, so the first point (angle 0) and the last
            // (2π) coincide.
            if (isFull) {
                rotation.angle = angle / (route.length - 1) * i;
            } else if (i == 0) {
                rotation.angle = 0;
            } else if (i == 1) {
                rotation.angle = 1e-4 * 2 * Math.PI;
            } else if (i == route.length - 2) {
                rotation.angle = angle / (nSections - 1) * (i - 1);
                rotation.angle -= 1e-4 * 2 * Math.PI;
            } else if (i == route.length - 1) {
                rotation.angle = angle;
            } else {
                rotation.angle = angle / (nSections - 1) * (i - 1);
            }
            trafo.setRotation(rotation);
            // Each point is the offset from the rotation center back to the profile origin in the
            // xy plane, rotated about the axis and moved back by the center.
            route[i] = new Point(rotationCenter.x * (-1), rotationCenter.y * (-1), 0);
            trafo.transform(route[i]);
        }
        sweptSolid.route.setValue(route, true);
        return sweptSolid;
    }

    private Extrusion createSweptAreaSolid(Extrusion extrudedSolid, IFCSWEPTAREASOLID ifcSweptAreaSolid)
    {
        if (extrudedSolid == null) {
            extrudedSolid = new Extrusion(null);
        }
        // The material is set before dispatch; unlisted swept-area types return the extrusion with
        // only the material set.
        extrudedSolid.setImportedMaterialInfo(findMaterial(ifcSweptAreaSolid));
        if (ifcSweptAreaSolid instanceof com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID) {
            return createExtrudedAreaSolid(extrudedSolid,
                                           (com.renlerex.sae.step.ifc2x.IFCEXTRUDEDAREASOLID) ifcSweptAreaSolid);
        } else if (ifcSweptAreaSolid instanceof com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID) {
            return createRevolvedAreaSolid(extrudedSolid,
                                           (com.renlerex.sae.step.ifc2x.IFCREVOLVEDAREASOLID) ifcSweptAreaSolid);
        } else if (ifcSweptAreaSolid instanceof com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID) {
            return createSurfaceCurveSweptAreaSolid(extrudedSolid, (com.renlerex.sae.step.ifc2x.IFCSURFACECURVESWEPTAREASOLID) ifcSweptAreaSolid);
        }
        return extrudedSolid;
    }

    private CSGSolid createBooleanResult(CSGSolid solid, IFCBOOLEANRESULT ifcBooleanResult)
    {
        if (solid == null) {
            solid = new CSGSolid();
        }

        if (ifcBooleanResult != null) {
            IFCBOOLEANOPERAND operand1 = ifcBooleanResult.getFirstOperand();
            IFCBOOLEANOPERAND operand2 = ifcBooleanResult.getSecondOperand();

            // An operand that is this same result would recurse without end, so the solid is
            // returned unchanged.
            if (operand1 == ifcBooleanResult || operand2 == ifcBooleanResult) {
                logger.error("Infite loop in IFCBOOLEANRESULT on line number {}",
                             ifcBooleanResult.getReference());
                return solid;
            }

            ISolid firstSolid = createBooleanOperand(solid, operand1, solid.getFirstSolid());
            ISolid secondSolid = createBooleanOperand(solid, operand2, solid.getSecondSolid());

            com.renlerex.sae.step.ifc2x.IFCBOOLEANOPERATOR op = ifcBooleanResult.getOperator();

            // init solid
            if (op == IFCBOOLEANOPERATOR.INTERSECTION) {
                solid.setOperation(CsgOperationEnum.INTERSECTION);
            } else if (op == IFCBOOLEANOPERATOR.UNION) {
                solid.setOperation(CsgOperationEnum.UNION);
            } else {
                // Every operator other than intersection and union becomes a difference.
                solid.setOperation(CsgOperationEnum.DIFFERENCE);
            }

            solid.setChild1(firstSolid);
            // Set tramsformation of the first child as the absolute
            // transformation of the solid
            TransformationMatrix child1Trans = null;

            // For a nested first operand the leftmost leaf supplies the transformation, taken as
            // its local transformation rather than the global one.
            if (firstSolid instanceof CSGSolid) {
                CSGSolid csgChild = (CSGSolid) firstSolid;
                while (csgChild.getChild1() instanceof CSGSolid) {
                    csgChild = (CSGSolid) csgChild.getChild1();
                }

                child1Trans = ((GEntity) csgChild.getChild1()).getTransformation();
            } else {
                child1Trans = ((GEntity) firstSolid).getGlobalTransformation();
            }

            // Set the second child transformation to be relative to first child
            TransformationMatrix rel2 = new TransformationMatrix(child1Trans);
            rel2.invert();

            TransformationMatrix child2Trans = ((GEntity) secondSolid).getTransformation();
            // A halfspace keeps none of its own transformation; it gets only the inverse of the
            // first child's.
            if (secondSolid instanceof Halfspace) {
                child2Trans.set(rel2);
            } else {
                child2Trans.mul(rel2, child2Trans);
            }

            solid.setChild2Transformation(child2Trans);

            solid.setChild2(secondSolid);
            solid.setTransformation(child1Trans);

            // Material comes from the first of the result, the first operand and the second
            // operand that has one.
            MaterialInfo info = findMaterial(ifcBooleanResult);
            if (info == null && operand1 instanceof IFCREPRESENTATIONITEM) {
                info = findMaterial((IFCREPRESENTATIONITEM) operand1);
            }

            if (info == null && operand2 instanceof IFCREPRESENTATIONITEM) {
                info = findMaterial((IFCREPRESENTATIONITEM) operand2);
            }

            solid.setImportedMaterialInfo(info);
            return solid;
        }
        // A null boolean result yields null.
        return null;
    }

    /**
     * Reuses the given solid only when its type matches the operand; operand types not listed
     * return the given solid unchanged.
     */
    private ISolid createBooleanOperand(CSGSolid csgSolid, IFCBOOLEANOPERAND ifcBooleanOperand, ISolid solid)
    {
        ISolid res = solid;

        if (ifcBooleanOperand instanceof IFCBOOLEANRESULT) {
            res = createBooleanResult(res instanceof CSGSolid ? (CSGSolid) res : null,
                                      (IFCBOOLEANRESULT) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCEXTRUDEDAREASOLID) {
            res = createExtrudedAreaSolid(res instanceof Extrusion ? (Extrusion) res : null,
                                          (IFCEXTRUDEDAREASOLID) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCREVOLVEDAREASOLID) {
            res = createRevolvedAreaSolid(res instanceof Extrusion ? (Extrusion) res : null,
                                          (IFCREVOLVEDAREASOLID) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCHALFSPACESOLID) {
            res = createHalfspace(res instanceof Halfspace ? (Halfspace) res : null,
                                  (IFCHALFSPACESOLID) ifcBooleanOperand);
        } else if (ifcBooleanOperand instanceof IFCSHELLBASEDSURFACEMODEL
                                || ifcBooleanOperand instanceof IFCFACETEDBREP
                                || ifcBooleanOperand instanceof IFCFACEBASEDSURFACEMODEL) {
            Vector items = new Vector(1);
            items.add(ifcBooleanOperand);
            res = buildBoundaryRepresentation(items,
                                              res instanceof BoundaryRepresentation ? (BoundaryRepresentation) res
                                                      : new BoundaryRepresentation());
        } else if (ifcBooleanOperand instanceof IFCSWEPTDISKSOLID) {
            res = createSweptDiskSolid(res instanceof Extrusion ? (Extrusion) res : null,
                                       (IFCSWEPTDISKSOLID) ifcBooleanOperand);
        }

        return res;
    }

    private Halfspace createHalfspace(Halfspace hsolid, IFCHALFSPACESOLID ifcHalfspaceSolid)
    {
        IFCSURFACE baseSurface = ifcHalfspaceSolid.getBaseSurface();
        TransformationMatrix transform = new TransformationMatrix();
        Point3d basepoint = new Point3d();
        boolean flush = true;
        Point[] points = null;
        // The normal starts as local +z and is moved into the base surface's placement.
        Vector3d normal = new Vector3d(0, 0, 1);

        if (baseSurface instanceof IFCELEMENTARYSURFACE) {
            IFCELEMENTARYSURFACE elemSurface = (IFCELEMENTARYSURFACE) baseSurface;
            IFCAXIS2PLACEMENT3D axis2placement3d = elemSurface.getPosition();
            basepoint = getCartesianPoint(axis2placement3d.getLocation());
            transform = getCoordinateSystem(axis2placement3d);
            transform.transform(normal);

            if (ifcHalfspaceSolid instanceof IFCPOLYGONALBOUNDEDHALFSPACE) {
                IFCPOLYGONALBOUNDEDHALFSPACE halfSpace = (IFCPOLYGONALBOUNDEDHALFSPACE) ifcHalfspaceSolid;
                IFCPOLYGONALBOUNDEDHALFSPACE polygonHalfSpace = (IFCPOLYGONALBOUNDEDHALFSPACE) ifcHalfspaceSolid;

                TransformationMatrix boundaryTransform = getCoordinateSystem(halfSpace.getPosition());
                Vector3d boundaryNormal = new Vector3d(0, 0, 1);
                Vector3d normalNeg = new Vector3d(0, 0, -1);
                boundaryTransform.transform(boundaryNormal);
                boundaryTransform.transform(normalNeg);
                // Composes the boundary placement onto the base placement.
                transform.mul(boundaryTransform);

                points = getCurvePoints(polygonHalfSpace.getPolygonalBoundary(), false);
                // The boundary polygon is enlarged by 1.0 before projection.
                points = LayoutPlugin.enlargePolygon(points, 1.0);

                // project the boundary points onto the base plane along the boundary normal
                for (int j = 0; j < points.length; j++) {
                        boundaryTransform.transform(points[j]);
                    
                    // Points with no intersection along the boundary normal are tried along its
                    // opposite, and left unprojected if both fail.
                    Point intersec = GeomUtils.linePlaneIntersect3d(basepoint, normal, points[j], boundaryNormal);
                    if (intersec != null) {
                        points[j] = intersec;
                    } else {
                        intersec = GeomUtils.linePlaneIntersect3d(basepoint, normal, points[j], normalNeg);
                        if (intersec != null) {
                            points[j] = intersec;
                        }
                    }
                    
                }
            } else if (ifcHalfspaceSolid instanceof IFCBOXEDHALFSPACE) {
                IFCBOXEDHALFSPACE boxedHalfSpace = (IFCBOXEDHALFSPACE) ifcHalfspaceSolid;
                IFCBOUNDINGBOX box = boxedHalfSpace.getEnclosure();
                Point corner = getCartesianPoint(box.getCorner());
                double xDim = convertLength(box.getXDim());
                double yDim = convertLength(box.getYDim());
                
                // xy rect in plane of local coordinates
                points = new Point[]{new Point(corner.x, corner.y, 0),
                                     new Point(corner.x + xDim, corner.y, 0),
                                     new Point(corner.x + xDim, corner.y + yDim, 0),
                                     new Point(corner.x, corner.y + yDim, 0)};
                for (int j = 0; j < points.length; j++) {
                    transform.transform(points[j]);
                }
                // Box corners keep the base transformation and are not treated as route-relative.
                flush = false;
            }

        }

        // Checked separately from the elementary case; a curve-bounded plane takes its placement
        // from its basis surface.
        if (baseSurface instanceof IFCCURVEBOUNDEDPLANE) {
            IFCCURVEBOUNDEDPLANE boundedSurface = (IFCCURVEBOUNDEDPLANE) baseSurface;
            IFCAXIS2PLACEMENT3D basePlacement = boundedSurface.getBasisSurface().getPosition();
            basepoint = getCartesianPoint(basePlacement.getLocation());
            transform = getCoordinateSystem(basePlacement);

            points = getCurvePoints(boundedSurface.getOuterBoundary(), true);

            // enlarge the points by 2% around the center of their bounding box
            Point3d c1 = new Point3d();
            Point3d c2 = new Point3d();
            GeomUtils.getBoundingBox(points, c1, c2);
            double centerX = c1.x + (c2.x - c1.x) / 2;
            double centerY = c1.y + (c2.y - c1.y) / 2;
            double enlargeMagnitude = 2;
            for (int pointIdx = 0; pointIdx < points.length; pointIdx++) {
                points[pointIdx].x -= centerX;
                points[pointIdx].y -= centerY;
                // Scales by 1.02 about the bounding-box center; a point 10 from the center ends up
                // 10.2 away.
                points[pointIdx].x *= (100 + enlargeMagnitude) / 100;
                points[pointIdx].y *= (100 + enlargeMagnitude) / 100;
                points[pointIdx].x += centerX;
                points[pointIdx].y += centerY;

                transform.transform(points[pointIdx]);
            }
        }

        // Bounded points are already in base-placement coordinates, so the transformation is reset
        // to identity.
        if (points != null && flush) {
            transform.setIdentity();
        }
        // The normal is negated when the agreement flag is set.
        if (ifcHalfspaceSolid.getAgreementFlag().getBooleanValue()) {
            normal.negate();
        }

        if (points == null) {
            // Reuse requires the exact class, so a bounded halfspace is never reused as a plain
            // one or the other way round; a mismatched old solid is deleted first.
            if (hsolid != null && Halfspace.class == hsolid.getClass()) {
                hsolid.set(normal, basepoint, transform);
            } else {
                if (hsolid != null) {
                    hsolid.delete();
                }
                hsolid = new Halfspace(normal, basepoint, transform);
            }
        } else if (hsolid != null && BoundedHalfspace.class == hsolid.getClass()) {
            ((BoundedHalfspace) hsolid).set(normal, basepoint, transform, points);
        } else {
            if (hsolid != null) {
                hsolid.delete();
            }
            hsolid = new BoundedHalfspace(normal, basepoint, transform, points);
        }

        hsolid.setRouteRelative(flush);

        return hsolid;
    }

}
