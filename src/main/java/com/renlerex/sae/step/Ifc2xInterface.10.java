package com.renlerex.sae.step;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc2x.IFCCARTESIANPOINT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCCIRCLE;
import com.renlerex.sae.step.ifc2x.IFCCOMPOSITECURVE;
import com.renlerex.sae.step.ifc2x.IFCCOMPOSITECURVESEGMENT;
import com.renlerex.sae.step.ifc2x.IFCCOMPOSITECURVESEGMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCCONIC;
import com.renlerex.sae.step.ifc2x.IFCCURVE;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCDOORSTYLE;
import com.renlerex.sae.step.ifc2x.IFCELLIPSE;
import com.renlerex.sae.step.ifc2x.IFCLINE;
import com.renlerex.sae.step.ifc2x.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc2x.IFCPARAMETERVALUE;
import com.renlerex.sae.step.ifc2x.IFCPOLYLINE;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONMAP;
import com.renlerex.sae.step.ifc2x.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCTRIMMEDCURVE;
import com.renlerex.sae.step.ifc2x.IFCTRIMMINGPREFERENCE;
import com.renlerex.sae.step.ifc2x.IFCTRIMMINGSELECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc2x.IFCVECTOR;
import com.renlerex.sae.step.ifc2x.IFCWINDOW;
import com.renlerex.sae.step.ifc2x.IFCWINDOWSTYLE;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface
    extends StepInterface
{
    /**
     * Loaded when the class initializes, so a missing bundle fails class loading.
     */
    static final ResourceBundle COMMON_PROPERTY_SETS_BY_CLASSES =
        ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private final Ifc2xImportSupport importSupport = new Ifc2xImportSupport(this);

    private final DoorWindowStyleHelper doorWindowStyleHelper = new DoorWindowStyleHelper(this);

    /**
     * Maps a shape representation to the entity whose geometry can be shared by later occurrences
     * of that shape.
     */
    private HashMap elementCache = null;

    private int mappedGeometryCount = 0;

    private ArrayList<IFCPRODUCT> products = new ArrayList<>();

    private GEntity createMultiGeometry(
        Entity source, ArrayList<GEntity> geoms, GEntity reuseGeom)
    {
        // Flattening runs first so each leaf, including children lifted out of nested groups, is
        // looked up in the geometry cache on its own.
        flattenMultiGeometries(geoms);
        ListIterator<GEntity> iter = geoms.listIterator();
        while (iter.hasNext()) {
            GEntity geom = iter.next();
            GEntity origGeom =
                Java3dPlugin.getInstance().getGeometryCache().getGEntity(geom);
            // Only a cached geometry that is a different object is substituted. When the cache
            // returns the same instance, that instance is kept as is.
            if (origGeom != null && origGeom != geom) {
                // Transform and material are read before delete(), because the replacement
                // MappedGeometry must carry the placement and material of the instance it
                // replaces.
                TransformationMatrix tm = geom.getTransformation();
                MaterialInfo mi = geom.getImportedMaterialInfo();
                geom.delete();
                geom = new MappedGeometry(source, origGeom);
                geom.setImportedMaterialInfo(mi);
                geom.setTransformation(tm);
                iter.set(geom);
            }
        }

        final MultiGeometry mGeom;
        if (reuseGeom instanceof MultiGeometry) {
            mGeom = (MultiGeometry) reuseGeom;
            mGeom.setGeometries(geoms);
        }
        else {
            mGeom = new MultiGeometry(geoms);
        }
        return mGeom;
    }

    private void flattenMultiGeometries(ArrayList<GEntity> geoms)
    {
        ListIterator<GEntity> iter = geoms.listIterator();
        while (iter.hasNext()) {
            GEntity geom = iter.next();
            if (geom instanceof MultiGeometry) {
                // ListIterator.add inserts each child before the cursor, so children are never
                // revisited by next(). Only one level of nesting is flattened; a MultiGeometry
                // inside a child stays nested.
                iter.remove();
                MultiGeometry mg = (MultiGeometry) geom;
                TransformationMatrix tm = mg.getTransformation();
                for (GEntity sg : mg.getGeometries()) {
                    if (!tm.isIdentity()) {
                        TransformationMatrix gtm = sg.getTransformation();
                        // Computes gtm = tm * gtm, so the child's own transform is applied first
                        // and the parent's after it. This mutates the child's matrix, so the
                        // parent's placement is baked into each child once it is lifted out.
                        gtm.mul(tm, gtm);
                        sg.setTransformation(gtm);
                    }
                    iter.add(sg);
                }
            }
        }
    }

    private GEntity loadMappedItem(Entity source, IFCMAPPEDITEM mappedItem, GEntity reuseGeom)
    {
        IFCREPRESENTATIONMAP mappingSource = mappedItem.getMappingSource();
        try {
            IFCREPRESENTATION mappedRep = mappingSource.getMappedRepresentation();
            if (mappedRep instanceof IFCSHAPEREPRESENTATION) {
                IFCSHAPEREPRESENTATION shape = (IFCSHAPEREPRESENTATION) mappedRep;
                if (reuseGeom != null) {
                    // The reused geometry keeps the transform from its previous use. It is reset
                    // so the mapping transforms below start from identity and do not pile up
                    // across calls.
                    reuseGeom.setTransformation(IDENT);  // reset
                }
                reuseGeom = loadShapeRepresentation(source, shape, reuseGeom);
                if (reuseGeom != null) {
                    MaterialInfo mi = findMaterial((IFCREPRESENTATIONITEM) mappedItem);
                    if (mi != null) {
                        reuseGeom.setImportedMaterialInfo(mi);
                    }

                    TransformationMatrix tm = getCoordinateSystem(mappingSource.getMappingOrigin());
                    TransformationMatrix gtm = reuseGeom.getTransformation();
                    // An identity transform on a MappedGeometry means the shared source holds the
                    // real placement, so that placement is composed instead.
                    if (gtm.isIdentity() && reuseGeom instanceof MappedGeometry) {
                        gtm = ((MappedGeometry) reuseGeom).getSource().getTransformation();
                    }
                    // The final transform is target * (geometry * origin). The mapping origin is
                    // applied first, then the geometry's own placement, then the mapping target.
                    gtm.mul(tm);

                    tm = createTransformationMatrix(mappedItem.getMappingTarget());
                    tm.mul(gtm);
                    reuseGeom.setTransformation(tm);
                }
            }
        }
        catch (Exception ex) {
            // On any failure, the error is logged and reuseGeom is returned in whatever state it
            // reached. When the mapped representation is not a shape representation, the reuseGeom
            // passed in is returned untouched.
            logger.error("Problem in importing the mappedItem on line {}", mappedItem.getReference(), ex);
        }
        return reuseGeom;
    }
    
    private GEntity loadShapeRepresentation(Entity source, IFCSHAPEREPRESENTATION shape,
        GEntity reuseGeom)
    {
        GEntity geom = null;
        // elementCache must be set before this runs. A shape that already produced geometry is
        // shared through a MappedGeometry rather than rebuilt, and each share is counted.
        SEntity row = (SEntity) elementCache.get(shape);
        if (row != null) {
            GEntity srcGeom = row.getGeometry();
            if (srcGeom != null) {
                geom = new MappedGeometry(source, srcGeom);
                mappedGeometryCount++;
            }
        }
        // The order matters: Extrusion is tried first, then BoundaryRepresentation, with
        // BoundingBox as the last fallback. The first non-null result wins, and null is returned
        // only if all three fail.
        if (geom == null) {
            // Try each geometry type in turn until one produces a geometry.
            Class[] temp = {Extrusion.class, BoundaryRepresentation.class, BoundingBox.class};
            int k = 0;
            while ((k < temp.length) && (geom == null)) {
                geom = createShapeGeometry(shape, (SEntity) source, temp[k], reuseGeom);
                ++k;
            }
        }
        return geom;

    }

    private GEntity findStyledGeometry(String id, Collection objIds, SEntity source)
    {
        // Elements that are decomposed into children are skipped
        if (hasDecomposition(id, source)) {
            return null;
        }
        
        GEntity styledGeom = null;

        try {
            if (stepModel.getIdToInstances().containsKey(id)) {

                IFCPRODUCT instance = (IFCPRODUCT) stepModel.getIdToInstances().get(id);
                if (instance != null) {
                    Vector defSelects = instance.getIsDefinedBy();

                    if (defSelects != null) {
                        for (Object defSelsObj : defSelects) {
                            if (defSelsObj instanceof IFCRELDEFINESBYTYPE) {
                                IFCRELDEFINESBYTYPE defObj = (IFCRELDEFINESBYTYPE) defSelsObj;

                                IFCTYPEOBJECT obj = defObj.getRelatingType();
                                if (obj != null) {
                                    if (obj instanceof IFCDOORSTYLE) {
                                        IFCDOORSTYLE style = (IFCDOORSTYLE) obj;
                                        styledGeom = doorWindowStyleHelper.buildDoor(
                                            (IFCDOOR) instance,
                                            style);
                                        
                                    }
                                    else if (obj instanceof IFCWINDOWSTYLE) {
                                        IFCWINDOWSTYLE style = (IFCWINDOWSTYLE) obj;
                                        styledGeom = doorWindowStyleHelper.buildWindow(
                                            (IFCWINDOW) instance,
                                            style);
                                    }
                                }
                                // Check if we have other instances to add
                                if (styledGeom != null) {
                                    Vector objects2share = defObj.getRelatedObjects();
                                    if (objects2share != null) {
                                        for (Object otherSelsObj : objects2share) {
                                            if (otherSelsObj instanceof IFCDOOR) {
                                                // We compare the dimensions of the origin
                                                // and proposed elements.
                                                IFCDOOR fromObj = (IFCDOOR) instance;
                                                IFCDOOR otherObj = (IFCDOOR) otherSelsObj;
                                                // Compare height and width with a small tolerance
                                                if (Math
                                                    .abs(lengthOrDefault(fromObj.getOverallHeight(),
                                                        0d)
                                                        - lengthOrDefault(
                                                            otherObj.getOverallHeight(), 1d)) < 1e-3
                                                    && Math
                                                        .abs(lengthOrDefault(fromObj
                                                            .getOverallWidth(), 0d)
                                                            - lengthOrDefault(otherObj
                                                                .getOverallWidth(), 1d)) < 1e-3) {
                                                    String otherId = otherObj.getGuid();
                                                    // The element itself also appears among the related
                                                    // objects. It is excluded by GUID, so objIds
                                                    // receives only the other elements that can share
                                                    // this geometry.
                                                    if (id.compareTo(otherId) != 0) {
                                                        objIds.add(otherId);
                                                    }
                                                }
                                            }
                                            else if (otherSelsObj instanceof IFCWINDOW) {
                                                // We compare the dimensions of the origin
                                                // and proposed elements.
                                                IFCWINDOW fromObj = (IFCWINDOW) instance;
                                                IFCWINDOW otherObj = (IFCWINDOW) otherSelsObj;
                                                // Compare height and width with a small tolerance
                                                if (Math
                                                    .abs(lengthOrDefault(fromObj.getOverallHeight(),
                                                        0d)
                                                        - lengthOrDefault(
                                                            otherObj.getOverallHeight(), 1d)) < 1e-3
                                                    && Math
                                                        .abs(lengthOrDefault(fromObj
                                                            .getOverallWidth(), 0d)
                                                            - lengthOrDefault(otherObj
                                                                .getOverallWidth(), 1d)) < 1e-3) {
                                                    String otherId =
                                                        otherObj
                                                            .getGuid();
                                                    if (id.compareTo(otherId) != 0) {
                                                        objIds.add(otherId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Exceptions are printed, and whatever geometry was built before the failure is still
            // returned.
            ex.printStackTrace();
        }
        return (styledGeom);
    }

    private boolean hasDecomposition(String id, SEntity def)
    {
        Set decompChilds = new TreeSet();
        def.getRelated(SDecomposes.class, true, SEntity.class, 1, decompChilds);
        return (!decompChilds.isEmpty());
    }
    
    /**
     * Returns null for curve types not handled here, and for a polyline without points.
     */
    Point[] getCurvePoints(IFCCURVE curve, boolean senseAgreement)
    {
        Point[] points = null;

        if (curve instanceof IFCPOLYLINE) {
            IFCPOLYLINE polyline = (IFCPOLYLINE) curve;
            IFCCARTESIANPOINT_VECTOR ifcPoints = polyline.getPoints();
            if (ifcPoints != null) {
                points = new Point[ifcPoints.size()];
                for (int i = 0; i < points.length; i++) {
                    points[i] = getCartesianPoint((IFCCARTESIANPOINT) ifcPoints.get(i));
                }
                if (!senseAgreement) {
                    GeomUtils.reverse(points);
                }
            }
        }
        else if (curve instanceof IFCCOMPOSITECURVE) {
            IFCCOMPOSITECURVE compositeCurve = (IFCCOMPOSITECURVE) curve;
            ArrayList temp = new ArrayList();
            IFCCOMPOSITECURVESEGMENT_VECTOR segments = compositeCurve.getSegments();
            if (segments != null) {
                for (Iterator iter = segments.iterator(); iter.hasNext();) {
                    IFCCOMPOSITECURVESEGMENT segment = (IFCCOMPOSITECURVESEGMENT) iter.next();
                    Point[] segPoints = getCurvePoints(
                        segment.getParentCurve(),
                        segment.getSameSense().getBooleanValue());
                    if (segPoints != null) {
                        for (int i = 0; i < segPoints.length; i++) {
                            temp.add(segPoints[i]);
                        }
                    }
                }
            }
            // Segment points are concatenated in segment order, each segment already oriented by
            // its own SameSense flag. The filter then runs once over the joined list with a 1e-2
            // tolerance.
            points =
                GeomUtils.filterPolyline((Point[]) temp
                    .toArray(new Point[temp.size()]), 1e-2, false);
        }
        else if (curve instanceof IFCTRIMMEDCURVE) {
            IFCTRIMMEDCURVE tcurve = (IFCTRIMMEDCURVE) curve;
            IFCCURVE basis = tcurve.getBasisCurve();
            Point[] temp = getTrimmedCurvePoints(tcurve);
            IFCTRIMMINGPREFERENCE crit = tcurve.getMasterRepresentation();
            
            if (temp != null) {
                boolean bSenseAgreement = tcurve.getSenseAgreement().getBooleanValue();
                // The combined sense is the curve's own flag, inverted when the caller's sense
                // disagrees.
                if (!senseAgreement) {
                    bSenseAgreement = ! bSenseAgreement;
                }
                Vector3d center = new Vector3d();
                Transform3D tf = new Transform3D();
                // Only CARTESIAN trims on a conic are in model coordinates, so only then is the
                // centre taken from the conic's position. PARAMETER trims are computed around the
                // origin and placed by the transform at the end.
                if (basis instanceof IFCCONIC && crit.equals(IFCTRIMMINGPREFERENCE.CARTESIAN)) {
                    tf = getCoordinateSystem(((IFCCONIC) basis).getPosition());
                    tf.get(center);
                }
                double x1 = temp[0].x;
                double y1 = temp[0].y;
                double z1 = temp[0].z;
                double x2 = temp[1].x;
                double y2 = temp[1].y;
                double z2 = temp[1].z;
                if (basis instanceof IFCCIRCLE) {
                    double r = toLengthValue(((IFCCIRCLE) basis).getRadius());
                    // Trim points that coincide within 1e-5 mean a full circle. The ellipse case
                    // below uses a looser 1e-3.
                    if (Math.abs(x1 - x2) < 1e-5 && Math.abs(y1 - y2) < 1e-5) {
                        points = GeomUtils.getCirclePoints(center.x, center.y, r);
                    }
                    else {
                        // The arc is requested from the second trim point to the first and is
                        // reversed when the combined sense is true.
                        points =
                            GeomUtils.getCirclePoints(x2, y2, x1, y1, center.x, 
                                center.y, r, false);
                    }
                    if (bSenseAgreement) {
                         GeomUtils.reverse(points);
                    }
                }
                else if (basis instanceof IFCELLIPSE) {
                    IFCELLIPSE ellipse = (IFCELLIPSE) basis;
                    double r1 = toLengthValue(ellipse.getSemiAxis1());
                    double r2 = toLengthValue(ellipse.getSemiAxis2());
                    if (Math.abs(x1 - x2) < 1e-3 && Math.abs(y1 - y2) < 1e-3) {
                        points = GeomUtils.getEllipsePoints(0.0, 0.0, r1, r2);
                    }
                    else {
                        points =
                            GeomUtils.getEllipsePoints(x2, y2, x1, y1, 0.0, 0.0, r1, r2,
                                false);
                    }
                    // Ellipse points are generated around the origin and then moved by tf, which
                    // is still identity unless the trims are CARTESIAN on a conic.
                    for (Point point : points) {
                        tf.transform(point);
                    }
                    if (bSenseAgreement) {
                        GeomUtils.reverse(points);
                   }
                }
                else if (basis instanceof IFCLINE) {
                    points = new Point[] { new Point(x1, y1, z1), new Point(x2, y2, z2) };
                }
            }
            // PARAMETER trims produce points in the conic's local frame, so they are moved into
            // place here. This happens after any reversal.
            if (basis instanceof IFCCONIC && crit.equals(IFCTRIMMINGPREFERENCE.PARAMETER)) {
                IFCCONIC conic = (IFCCONIC) basis;
                TransformationMatrix ctm = getCoordinateSystem(conic.getPosition());
                for (int i = 0 ; i < points.length; i++) {
                    ctm.transform(points[i]);
                }
            }
        }
        else if (curve instanceof IFCCIRCLE) {
            IFCCIRCLE circle = (IFCCIRCLE) curve;
            double radius = toLengthValue(circle.getRadius());
            // Only the location of the position is used. A full circle is in-plane, so any
            // rotation does not change the points.
            TransformationMatrix tm = getCoordinateSystem(circle.getPosition());
            Point center = tm.getLocation();
            points = GeomUtils.getCirclePoints(center.x, center.y, radius);
        }
        else if (curve instanceof IFCELLIPSE) {
            IFCELLIPSE ellipse = (IFCELLIPSE)curve;
            double radius1 = toLengthValue(ellipse.getSemiAxis1());
            double radius2 = toLengthValue(ellipse.getSemiAxis2());
            TransformationMatrix tf = getCoordinateSystem(ellipse.getPosition());
            points = GeomUtils.getEllipsePoints(0.0, 0.0, radius1, radius2);
            for (Point point : points) {
                tf.transform(point);
            }
        }
        else if (curve instanceof IFCLINE) {
            IFCLINE line = (IFCLINE) curve;
            IFCCARTESIANPOINT pnt = line.getPnt();
            IFCVECTOR dir = line.getDir();
            double magnitude = toLengthValue(dir.getMagnitude());
            // A zero magnitude is treated as 1, so the two end points never coincide. For example,
            // pnt (1,0,0), orientation (0,1,0) and magnitude 2 give (1,2,0).
            if (magnitude == 0.0) {
                magnitude = 1.0;
            }
            Point pnt1 = getCartesianPoint(pnt);
            Point pnt2 = getDirection(dir.getOrientation());
            pnt2.scale(magnitude);
            Point pnt3 = new Point();
            pnt3.add(pnt1, pnt2);

            points =
                senseAgreement ? new Point[] { pnt1, pnt3 } : new Point[] { pnt3, pnt1 };
        }

        return points;
    }
       
    /**
     * IfcTrimmedCurve is tricky since the trimming points may be expressed
     * in both PARAMETER or CARTESIAN values regardless the 'master representation'
     * declaration.
     *  
     * @param trimCurve trimmed curve
     * @return the two trimming points ordered by the sense agreement, or null
     */    
    public Point[] getTrimmedCurvePoints(IFCTRIMMEDCURVE trimCurve)
    {
        Point pnt1 = null;
        Point pnt2 = null;
        Double d1 = null;
        Double d2 = null;
        
        IFCTRIMMINGSELECT_VECTOR trim1 = trimCurve.getTrim1();
        IFCTRIMMINGSELECT_VECTOR trim2 = trimCurve.getTrim2();
        // Both trims are required; with either one missing, no trimming points are returned.
        if (trim1 == null || trim1.isEmpty() || trim2 == null || trim2.isEmpty()) {
            return null;
        }
        
        boolean cartesian = trimCurve.getMasterRepresentation().equals(
            IFCTRIMMINGPREFERENCE.CARTESIAN);
        // When a trim lists several values of one kind, the last one wins.
        for (Object select : trim1) {
            if (select instanceof IFCPARAMETERVALUE) {
                IFCPARAMETERVALUE param = (IFCPARAMETERVALUE) select;
                d1 = new Double(param.getValue());
            }
            else if (select instanceof IFCCARTESIANPOINT) {
                pnt1 = getCartesianPoint((IFCCARTESIANPOINT) select);
            }
        }
        for (Object select : trim2) {
            if (select instanceof IFCPARAMETERVALUE) {
                IFCPARAMETERVALUE param = (IFCPARAMETERVALUE) select;
                d2 = new Double(param.getValue());
            }
            else if (select instanceof IFCCARTESIANPOINT) {
                pnt2 = getCartesianPoint((IFCCARTESIANPOINT) select);
            }
        }
        // Under CARTESIAN preference, a point given in the trim replaces its parameter. Under
        // PARAMETER preference, any parameter present is converted below and replaces the point.
        if (cartesian) {
            // CARTESIAN OVERRIDES
            if (pnt1 != null) {
                d1 = null;
            }
            if (pnt2 != null) {
                d2 = null;
            }
        }
        
        if (d1 != null || d2 != null) {
            // Only lines, circles and ellipses are converted. For other basis curves, a
            // parameter-only trim leaves its point null, and the method returns null.
            IFCCURVE basis = trimCurve.getBasisCurve();
            if (basis instanceof IFCLINE) {
                IFCLINE line = (IFCLINE) basis;
                IFCCARTESIANPOINT pnt = line.getPnt();
                IFCVECTOR dir = line.getDir();
                if (pnt != null && dir != null) {
                    double magnitude = toLengthValue(dir.getMagnitude());
                    Point pnt3 = getCartesianPoint(pnt);
                    Point pnt4 = getDirection(dir.getOrientation());
                    if (d1 != null) {
                        pnt1 = new Point();
                        // point = pnt + d * magnitude * dir. For example, pnt (0,0,0), dir
                        // (1,0,0), magnitude 0.5 and d = 3 give (1.5,0,0). Unlike getCurvePoints,
                        // a zero magnitude is not replaced here, so every parameter maps to pnt.
                        pnt1.scaleAdd(d1.doubleValue() * magnitude, pnt4, pnt3);
                    }
                    if (d2 != null) {
                        pnt2 = new Point();
                        pnt2.scaleAdd(d2.doubleValue() * magnitude, pnt4, pnt3);
                    }
                }
            }
            else if (basis instanceof IFCCIRCLE) {
                IFCCIRCLE circle = (IFCCIRCLE)basis;
                double radius1 = toLengthValue(circle.getRadius());
                if (d1 != null) {
                    // The parameter is an angle in the file's plane-angle unit, converted before
                    // cos/sin. The point lies in the circle's local frame with z = 0; for example,
                    // radius 2 and an internal angle of π/2 give about (0,2,0).
                    double x = planeAngleUnitConverter.getInternalValue(d1);
                    // cos/sin for radians.
                    double px = radius1 * Math.cos(x);
                    double py = radius1 * Math.sin(x);
                    pnt1 = new Point(px, py, 0);
                }
                if (d2 != null) {
                    double x = planeAngleUnitConverter.getInternalValue(d2);
                    double px = radius1 * Math.cos(x);
                    double py = radius1 * Math.sin(x);
                    pnt2 = new Point(px, py, 0);
                }
            }
            else if (basis instanceof IFCELLIPSE) {
                IFCELLIPSE ellipse = (IFCELLIPSE) basis;
                double radius1 = toLengthValue(ellipse.getSemiAxis1());
                double radius2 = toLengthValue(ellipse.getSemiAxis2());
                if (d1 != null) {
                    double x = planeAngleUnitConverter.getInternalValue(d1);
                    double px = radius1 * Math.cos(x);
                    // Semi-axis 1 scales x and semi-axis 2 scales y, in the ellipse's local frame.
                    double py = radius2 * Math.sin(x);
                    pnt1 = new Point(px, py, 0);
                }
                if (d2 != null) {
                    double x = planeAngleUnitConverter.getInternalValue(d2);
                    double px = radius1 * Math.cos(x);
                    double py = radius2 * Math.sin(x);
                    pnt2 = new Point(px, py, 0);
                }
            }
        }
        
        Point[] points = null;
        // Both points are needed. They are ordered by the curve's own sense agreement, so callers
        // get the start point first.
        if (pnt1 != null && pnt2 != null) {
           if (trimCurve.getSenseAgreement().getBooleanValue()) {
                points = new Point[] {
                    pnt1, pnt2
                };
           }
           else {
               points = new Point[] {
                   pnt2, pnt1
               };
           }
        }
        return points;
    }
}
