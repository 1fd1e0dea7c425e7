package com.renlerex.sae.step;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.profile.CompositeProfile;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.step.ifc2x.IFCBOOLEANRESULT;
import com.renlerex.sae.step.ifc2x.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc2x.IFCCOLOURRGB;
import com.renlerex.sae.step.ifc2x.IFCCSGSELECT;
import com.renlerex.sae.step.ifc2x.IFCCSGSOLID;
import com.renlerex.sae.step.ifc2x.IFCCURVE;
import com.renlerex.sae.step.ifc2x.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc2x.IFCGEOMETRICSET;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc2x.IFCPOINT;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLEASSIGNMENT;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLEASSIGNMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLESELECT;
import com.renlerex.sae.step.ifc2x.IFCPRESENTATIONSTYLESELECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONMAP;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc2x.IFCSTYLEDITEM;
import com.renlerex.sae.step.ifc2x.IFCSTYLEDITEM_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSURFACE;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLE;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLEELEMENTSELECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLERENDERING;
import com.renlerex.sae.step.ifc2x.IFCSURFACESTYLESHADING;
import com.renlerex.sae.step.ifc2x.IFCSWEPTAREASOLID;
import com.renlerex.sae.step.ifc2x.IFCSWEPTDISKSOLID;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface {

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    // Bundle which contains property sets that relate to certain IFC classes
    final static ResourceBundle commonPropertySetBundle = ResourceBundle
            .getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private final DoorWindowGeometry doorWindowStyleHelper = new DoorWindowGeometry(this);
    // owners of the shape representations whose geometry has been created
    private HashMap elementCache = null;

    /**
     * Products collected by this interface.
     */
    private ArrayList<IFCPRODUCT> products = new ArrayList<IFCPRODUCT>();
    // cache of created materials
    private HashMap cache = new HashMap();

    /**
     * Iterates Styled Items and their underlying Surface Styles to find a
     * MaterialInfo instance that is better than the color that was presumed
     * before.
     */
    private MaterialInfo findMaterial(IFCREPRESENTATIONITEM ifcrepresentationitem) {
        MaterialInfo mi = null;
        if (ifcrepresentationitem instanceof IFCSTYLEDITEM) {
            mi = readStyledItemMaterial((IFCSTYLEDITEM) ifcrepresentationitem);
        }
        // get styles applied to this representation item
        IFCSTYLEDITEM_VECTOR afcstyleditem_vector = ifcrepresentationitem
                .getStyledByItem();

        // The item's own styles win. Styles of items that reference it are tried only if it has
        // none, and the first one that yields a material is used.
        if (mi == null && afcstyleditem_vector != null && !afcstyleditem_vector.isEmpty()) {
            Iterator sis = afcstyleditem_vector.iterator();
            while (sis.hasNext()) {
                IFCSTYLEDITEM ifcstyleditem = (IFCSTYLEDITEM) sis.next();

                mi = readStyledItemMaterial(ifcstyleditem);
                if (mi != null) {
                    break;
                }
            }
        }
        return mi;
    }

    /**
     * Returns null when no assignment contains a surface style with shading.
     */
    private MaterialInfo readStyledItemMaterial(IFCSTYLEDITEM ifcstyleditem) {
        IFCPRESENTATIONSTYLEASSIGNMENT_VECTOR apresentationstyleassignment =
                ifcstyleditem.getStyles();
        MaterialInfo mi = null;

        if (apresentationstyleassignment != null && !apresentationstyleassignment.isEmpty()) {
            for (Iterator it = apresentationstyleassignment.iterator(); it.hasNext();) {
                IFCPRESENTATIONSTYLEASSIGNMENT ifcpresentationstyleassignment =
                        (IFCPRESENTATIONSTYLEASSIGNMENT) it.next();
                IFCPRESENTATIONSTYLESELECT_VECTOR apresentationstyleselect =
                        ifcpresentationstyleassignment.getStyles();
                if (apresentationstyleselect != null) {
                    for (Iterator pstit = apresentationstyleselect.iterator();
                            pstit.hasNext();) {
                        IFCPRESENTATIONSTYLESELECT ifcpresentationstyleselect =
                                (IFCPRESENTATIONSTYLESELECT) pstit.next();

                        if (ifcpresentationstyleselect instanceof IFCSURFACESTYLE) {
                            IFCSURFACESTYLE ifcsurfacestyle =
                                    (IFCSURFACESTYLE) ifcpresentationstyleselect;
                            IFCSURFACESTYLEELEMENTSELECT_VECTOR pssse =
                                    ifcsurfacestyle.getStyles();
                            if (pssse != null) {
                                for (Object pssse_element : pssse) {
                                    if (pssse_element instanceof IFCSURFACESTYLESHADING) {
                                        IFCSURFACESTYLESHADING surface =
                                                (IFCSURFACESTYLESHADING) pssse_element;
                                        IFCCOLOURRGB affcolorrgb = surface.getSurfaceColour();
                                        float transparency = 0.0f;
                                        if (surface instanceof IFCSURFACESTYLERENDERING) {
                                            IFCSURFACESTYLERENDERING rendering =
                                                    (IFCSURFACESTYLERENDERING) surface;
                                            transparency =
                                                    (float) normalisedRatioOrDefault(
                                                            rendering.getTransparency(), 0.0);

                                            // A transparency of exactly 1 is reset to 0, so a
                                            // fully transparent surface is shown opaque instead of
                                            // invisible.
                                            if (transparency == 1) {
                                                transparency = 0.0f;
                                            }
                                        }
                                        // A missing colour channel falls back to 0.5.
                                        mi = new MaterialInfo(
                                                (float) normalisedRatioOrDefault(
                                                        affcolorrgb.getRed(), 0.5),
                                                (float) normalisedRatioOrDefault(
                                                        affcolorrgb.getGreen(), 0.5),
                                                (float) normalisedRatioOrDefault(
                                                        affcolorrgb.getBlue(), 0.5), transparency,
                                                0.0f);
                                        // Equal materials are interned: the first instance stored
                                        // for an equal key is returned, so all items with the same
                                        // colour share one MaterialInfo object.
                                        MaterialInfo mi2 = (MaterialInfo) cache.get(mi);
                                        if (mi2 != null) {
                                            mi = mi2;
                                        } else {
                                            cache.put(mi, mi);
                                        }

                                        // The first shading style found, in nesting order, decides
                                        // the material. Later styles are never read.
                                        return mi;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * This is public method from StepInterface. It returns geometry object of
     * required type for a given class id.
     *
     * @param classId      product id
     * @param owner        product owning geometry
     * @param requiredType required geometry type {@link Extrusion} or {@link BoundingBox}.
     * @return geometry object
     */
    @Override
    public GEntity getProductShape(String classId, SEntity owner, Class requiredType) {
        GEntity shape = null;
        try {
            // The id must map to a product instance, or the cast fails and the exception is caught
            // below.
            if (stepModel.getIdToInstances().containsKey(classId)) {
                // get step representation of product
                IFCPRODUCT ifcproduct = (IFCPRODUCT) stepModel.getIdToInstances().get(classId);
                if (ifcproduct != null) {
                    // get geometry of product
                    IFCREPRESENTATION_VECTOR av = getRepresentations(ifcproduct);
                    if (av == null) {
                        return null;
                    }

                    // create shape
                    shape = createShape(av, owner, requiredType);

                }
            }
        } catch (Exception e) {
            // Any failure while building leaves shape null, so the product simply has no geometry.
            e.printStackTrace();
        }
        // Geometry that was built but is not valid is discarded, so callers get either null or a
        // valid shape.
        if (shape != null && !shape.isValid()) {
            logger.error("Invalid geometry not used: {}", classId);
            shape = null;
        }
        return shape;
    }

    /**
     * create shape
     */
    private GEntity createShape(IFCREPRESENTATION_VECTOR av, SEntity entity, Class requiredType) {
        GEntity retVal = null;
        // first look for primary geometry, then accept other geometry
        IFCSHAPEREPRESENTATION ifcshaperepresentation = findBodyRepresentation(av);
        if (ifcshaperepresentation != null) {
            retVal = createShapeGeometry(ifcshaperepresentation, entity, requiredType,
                    takeExistingGeometry(entity));
        }
        // accept other geometry
        for (Enumeration e = av.elements(); e.hasMoreElements() && (retVal == null);) {
            Object obj = e.nextElement();
            if (obj instanceof IFCSHAPEREPRESENTATION) {
                ifcshaperepresentation = (IFCSHAPEREPRESENTATION) obj;
                retVal = createShapeGeometry(ifcshaperepresentation, entity, requiredType,
                        takeExistingGeometry(entity));
            }
        }
        // cache owner of the shape representation that produced the geometry
        if (retVal != null && !(retVal instanceof MappedGeometry)) {
            if (ifcshaperepresentation != null) {
                elementCache.put(ifcshaperepresentation, entity);
            }
        }
        return retVal;
    }

    /**
     * reuse existing geometry if possible
     */
    private GEntity takeExistingGeometry(SEntity entity) {
        // Valid geometry is reset to identity so it can be rebuilt in place. Invalid geometry is
        // unrelated from the entity before it is deleted, so the entity is not left pointing at a
        // deleted object.
        GEntity geometry = ((entity != null) ? entity.getGeometry() : null);
        if (geometry != null) {
            if (geometry.isValid()) {
                // reuse geometry
                geometry.setTransformation(IDENT);
            } else {
                // delete invalid geometry
                entity.unrelate(SHasGeometry.class, geometry);
                geometry.delete();
                geometry = null;
            }
        }
        return geometry;
    }

    /**
     * A product can have several geometric representations. This finds the
     * shape representation identified as "Body", which is used in priority.
     */
    private IFCSHAPEREPRESENTATION findBodyRepresentation(IFCREPRESENTATION_VECTOR av) {

        // look for primary geometry
        for (Object aV : av) {
            if (aV instanceof IFCSHAPEREPRESENTATION) {
                IFCLABEL ifclabel = ((IFCSHAPEREPRESENTATION) aV)
                        .getRepresentationIdentifier();
                // The match is case-sensitive, and the first Body representation is used.
                if (ifclabel != null && "Body".equals(ifclabel.getStringValue())) {
                    return (IFCSHAPEREPRESENTATION) aV;
                }
            }
        }

        return null;
    }

    /**
     * create product geometry
     */
    private GEntity createShapeGeometry(IFCSHAPEREPRESENTATION ifcshaperepresentation,
            SEntity entity, Class requiredType, GEntity geometry) {
        GEntity retVal = null;

        IFCREPRESENTATIONITEM_VECTOR av = ifcshaperepresentation.getItems();

        if (av != null) {
            String s = null;
            try {
                s = convertLabelToString(ifcshaperepresentation.getRepresentationType());
                // Representation type comparisons are case-insensitive. A missing type and any
                // unknown type are both processed item by item.
                if (s == null) {
                    // process items
                    retVal = createItemsGeometry(entity, av, requiredType, geometry);
                } else if ("Brep".equalsIgnoreCase(s)) {
                    // process internal representation type
                    retVal = buildBoundaryRepresentation(av, geometry);
                } else if ("SurfaceModel".equalsIgnoreCase(s)) {
                    // process internal representation type
                    retVal = buildBoundaryRepresentation(av, geometry);
                } else if ("MappedRepresentation".equalsIgnoreCase(s)) {
                    // process internal representation type
                    retVal = createMappedGeometry(entity, av, geometry);
                } else if ("GeometricSet".equalsIgnoreCase(s)) {
                    IFCLABEL ifcolabel = ifcshaperepresentation.getRepresentationIdentifier();
                    String ifcolabel2 = "";
                    if (ifcolabel != null) {
                        ifcolabel2 = ifcolabel.getStringValue();
                    }
                    //filter symbol maps
                    if ("Symbol".compareToIgnoreCase(ifcolabel2) != 0) {
                        retVal = createGeometricSetGeometry(av, geometry);
                    }
                } else {
                    // process items
                    retVal = createItemsGeometry(entity, av, requiredType, geometry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

    private GEntity createGeometricSetGeometry(Vector vector, GEntity geometry) {
        ArrayList shapes = new ArrayList();

        MaterialInfo mi = null;
        for (Object aVector1 : vector) {
            IFCREPRESENTATIONITEM ifcrepresentationitem = (IFCREPRESENTATIONITEM) aVector1;

            if (ifcrepresentationitem instanceof IFCGEOMETRICSET) {
                IFCGEOMETRICSET ifcgeometricset = (IFCGEOMETRICSET) ifcrepresentationitem;
                Iterator iterator = ifcgeometricset.getElements().iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();

                    // Only curves become geometry, each as a circular tube along its filleted
                    // points. Points and surfaces are ignored.
                    if (obj instanceof IFCPOINT) {
                        // points are skipped
                    } else if (obj instanceof IFCCURVE) {
                        IFCCURVE ifccurve = (IFCCURVE) obj;

                        Point[] p = getCurvePoints(ifccurve, true);

                        double radius = computeProfileRadius(p);
                        Point[] filletedRoute = filletRoute(p, radius);

                        Extrusion se = new Extrusion();
                        se.route.setValue(filletedRoute);

                        ParametricProfile profile =
                                ProfileFactory.createCircleProfile("Default", null,
                                        new Double(radius));
                        se.profile.setValue(profile);
                        shapes.add(se);

                        //create material info
                        if (mi == null) {
                            mi = findMaterial(ifccurve);
                        }
                    } else if (obj instanceof IFCSURFACE) {
                    }
                }
            }
        }

        GEntity retGeo = null;
        // No curves gives null. One curve gives its extrusion directly. More than one gives a
        // MultiGeometry.
        if (shapes.size() == 1) {
            retGeo = (GEntity) shapes.get(0);
        } else if (shapes.size() > 1) {
            retGeo = new MultiGeometry(shapes);
        }

        //set material info
        if (retGeo != null && mi != null) {
            retGeo.setImportedMaterialInfo(mi);
        }

        return retGeo;
    }

    private double computeProfileRadius(Point[] p) {
        Point bbMin = new Point(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point bbMax = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (Point aP : p) {
            bbMin.x = (aP.x < bbMin.x) ? aP.x : bbMin.x;
            bbMin.y = (aP.y < bbMin.y) ? aP.y : bbMin.y;
            bbMin.z = (aP.z < bbMin.z) ? aP.z : bbMin.z;
            bbMax.x = (aP.x > bbMax.x) ? aP.x : bbMax.x;
            bbMax.y = (aP.y > bbMax.y) ? aP.y : bbMax.y;
            bbMax.z = (aP.z > bbMax.z) ? aP.z : bbMax.z;
        }

        // The tube radius is the bounding-box diagonal divided by 20, clamped to the range 1 to
        // 10. A diagonal of 100 gives 5, a diagonal of 400 gives 10, and a diagonal of 10 gives 1.
        double min = 10;
        double dl = bbMin.distance(bbMax) / 20;
        min = (min < dl) ? min : dl;

        return Math.max(min, 1);
    }

    /**
     * create product geometry from items
     */
    private GEntity createItemsGeometry(SEntity entity, IFCREPRESENTATIONITEM_VECTOR av,
            Class requiredType, GEntity geometry) {
        ArrayList shapes = null;
        Iterator mlt = null;
        GEntity retVal = null;
        // Sub-geometries of an existing MultiGeometry are handed out in item order, one per item.
        // Items beyond their count build fresh geometry.
        boolean multi = (geometry instanceof MultiGeometry) && av.size() > 1;
        // create iterator for multi geometry
        if (multi) {
            mlt = ((MultiGeometry) geometry).getGeometries().iterator();
        }
        // reuse geometry instance
        if (geometry != null) {
            // Reused geometry has its origin cleared and its transformation reset before items are
            // rebuilt into it.
            geometry.origin.setValue(null, true);
            geometry.setTransformation(IDENT);
        }
        // build geometry
        for (Enumeration en = av.elements(); en.hasMoreElements();) {
            GEntity tmpGeom = null;
            // reuse geometry instance for multi geometry
            if (multi) {
                if (mlt.hasNext()) {
                    tmpGeom = (GEntity) mlt.next();
                }
            } else {
                // use geometry instance only for first representation item
                tmpGeom = geometry;
                // Only the first item may reuse the passed geometry. From here on, geometry stays
                // null except in the multi case, and that null is what the boundary and
                // multi-geometry calls below receive.
                geometry = null;
            }
            // delete invalid geometry
            if (tmpGeom != null && !tmpGeom.isValid()) {
                tmpGeom.delete();
                tmpGeom = null;
            }
            // process representation item
            GEntity enshape = null;
            IFCREPRESENTATIONITEM aa = (IFCREPRESENTATIONITEM) en.nextElement();

            // check if it is a boolean expression
            if (requiredType == Extrusion.class && aa instanceof IFCCSGSOLID) {

                IFCCSGSOLID csg = (IFCCSGSOLID) aa;
                IFCCSGSELECT csgt = csg.getTreeRootExpression();
                if (csgt instanceof IFCBOOLEANRESULT) {
                    aa = (IFCREPRESENTATIONITEM) csgt;
                }
            }

            if (aa instanceof IFCBOOLEANRESULT && requiredType == Extrusion.class) {
                enshape = createBooleanResult((tmpGeom instanceof CSGSolid) ? (CSGSolid) tmpGeom
                        : null, (IFCBOOLEANRESULT) aa);
            }
            // create swept area solid
            else if (aa instanceof IFCSWEPTAREASOLID && requiredType == Extrusion.class) {
                enshape = createSweptAreaSolid((tmpGeom instanceof Extrusion) ? (Extrusion) tmpGeom
                        : null, (IFCSWEPTAREASOLID) aa);
            } else if (aa instanceof IFCSWEPTDISKSOLID) {
                enshape = createSweptDiskSolid(
                        (tmpGeom instanceof Extrusion) ? (Extrusion) tmpGeom : null,
                        (IFCSWEPTDISKSOLID) aa);
            } else if (aa instanceof IFCBOUNDINGBOX && requiredType == BoundingBox.class) {
                // create b-box
                enshape = getBoundingBox((IFCBOUNDINGBOX) aa, tmpGeom);
            } else if (requiredType == Extrusion.class &&
                    ((aa instanceof IFCSHELLBASEDSURFACEMODEL) || (aa instanceof IFCFACETEDBREP) ||
                            (aa instanceof IFCFACEBASEDSURFACEMODEL))) {
                // build boundary
                enshape = buildBoundaryRepresentation(av, geometry);
            } else {
                // Items that are unsupported for the required type contribute nothing. In the
                // multi case they still use up one reused sub-geometry.
                continue;
            }

            if (enshape instanceof Extrusion) {
                Extrusion se = (Extrusion) enshape;
                Object dr = se.profile.getValue();
                // A composite profile with several outer curves is split into one extrusion per
                // profile. Each part shares the original transformation, material and outer route
                // curve.
                if (dr instanceof CompositeProfile) {
                    CompositeProfile cp = (CompositeProfile) dr;
                    if (cp.hasManyOuterCurves()) {
                        if (shapes == null) {
                            shapes = new ArrayList();
                        }
                        Profile[] ps = cp.getProfiles();
                        for (Profile p : ps) {
                            Extrusion sc = new Extrusion();
                            sc.setTransformation(se.getTransformation());
                            sc.profile.setValue(p);
                            sc.route.setValue(se.route.getOuterCurve());
                            sc.setImportedMaterialInfo(se.getImportedMaterialInfo());
                            shapes.add(sc);
                        }
                    }
                }
            }
            // create multisolid from multiple  shapes
            if (requiredType == Extrusion.class) {
                if (retVal == null) {
                    retVal = enshape;
                } else if (shapes == null) {
                    shapes = new ArrayList();
                    shapes.add(retVal);
                    shapes.add(enshape);
                } else {
                    shapes.add(enshape);
                }
            } else {
                retVal = enshape;
            }
        }
        // Duplicates are removed before counting, so a list that shrinks to one shape leaves
        // retVal as it is.
        removeDuplicateGeometries(shapes);
        // create multiple sub solids geometry
        if (requiredType == Extrusion.class && shapes != null && shapes.size() > 1) {
            retVal = createMultiGeometry(entity, shapes, geometry);
        }

        return retVal;
    }

    /**
     * Routes with two or fewer points come back unchanged. Endpoints are always kept. An interior
     * vertex is replaced by two points only when both adjacent segments are longer than the radius
     * and the route turns by more than 45 degrees there. For example, (0,0),(10,0),(10,10) with
     * radius 2 becomes (0,0),(8,0),(10,0)... with the corner (10,0) replaced by (8,0) and (10,2).
     */
    private Point[] filletRoute(Point[] p, double radius) {
        if (p.length > 2) {
            Vector3d v1 = new Vector3d();
            Vector3d v2 = new Vector3d();
            ArrayList fp = new ArrayList(p.length);
            fp.add(p[0]);
            for (int i = 1; i < p.length - 1; i++) {
                boolean insertFilet = false;
                v1.sub(p[i], p[i - 1]);
                v2.sub(p[i + 1], p[i]);
                double l1 = v1.length();
                double l2 = v2.length();
                if (l1 > radius && l2 > radius) {
                    // The vectors are normalised only inside this branch, and q1 and q2 below are
                    // built only when this branch ran, so the offsets are exactly radius long.
                    v1.scale(1 / l1);
                    v2.scale(1 / l2);
                    double dot = v1.dot(v2);
                    // If rounding pushes dot slightly above 1, Math.acos gives NaN and the
                    // comparison is false, so a nearly straight vertex is kept as is.
                    insertFilet = Math.abs(Math.acos(dot)) > (Math.PI / 4);
                }

                if (insertFilet) {
                    Point q1 = new Point();
                    Point q2 = new Point();
                    q1.scaleAdd(-radius, v1, p[i]);
                    q2.scaleAdd(radius, v2, p[i]);
                    fp.add(q1);
                    fp.add(q2);
                } else {
                    fp.add(p[i]);
                }
            }
            fp.add(p[p.length - 1]);
            p = (Point[]) fp.toArray(new Point[fp.size()]);
        }
        return p;
    }

    /**
     * create geometry for mapped item
     *
     * @param owner
     * @param av     vector of mapped items
     * @param retVal geometric representation
     * @return mapped geometry
     */
    private GEntity createMappedGeometry(Entity owner, IFCREPRESENTATIONITEM_VECTOR av,
            GEntity retVal) {
        GEntity resp = null;
        ArrayList shapes = new ArrayList();
        // GeometricSet mappings are loaded only when every mapped item is one. Otherwise they are
        // skipped, and only the other mappings are loaded.
        boolean useGEOMSET = areMappedItemsUsable(av);
        // Skipped mappings do not use up a reused sub-geometry. Without a MultiGeometry to reuse,
        // the same geometry is passed to every mapped item.
        if (av.size() > 1 && (retVal instanceof MultiGeometry)) {
            Iterator mlt = ((MultiGeometry) retVal).getGeometries().iterator();
            for (Enumeration en = av.elements(); en.hasMoreElements();) {
                // Every item is cast to a mapped item. Any other item type throws, and
                // createShapeGeometry catches it, leaving no geometry.
                IFCMAPPEDITEM ifcmappeditem = (IFCMAPPEDITEM) en.nextElement();
                if ((useGEOMSET) || !isGeometricSetMapping(ifcmappeditem)) {
                    GEntity mappedShape = (mlt
                            .hasNext()) ? (GEntity) mlt.next() : null;
                    GEntity tmpRetVal = loadMappedItem(owner, ifcmappeditem,
                            mappedShape);
                    if (tmpRetVal != null) {
                        shapes.add(tmpRetVal);
                    }
                }

            }

        } else {
            for (Enumeration en = av.elements(); en.hasMoreElements();) {
                IFCMAPPEDITEM ifcmappeditem = (IFCMAPPEDITEM) en.nextElement();
                if ((useGEOMSET) || !isGeometricSetMapping(ifcmappeditem)) {
                    GEntity tmpRetVal = loadMappedItem(owner, ifcmappeditem,
                            retVal);
                    if (tmpRetVal != null) {
                        shapes.add(tmpRetVal);
                    }
                }

            }
        }
        removeDuplicateGeometries(shapes);
        if (shapes.size() == 1) {
            resp = (GEntity) shapes.get(0);
        } else if (shapes.size() > 1) {
            resp = createMultiGeometry(owner, shapes, retVal);
        }

        return resp;
    }

    /**
     * Checks whether the items are not empty and every mapped item among them
     * is a GeometricSet mapping, in which case GeometricSet mappings are used.
     */
    private boolean areMappedItemsUsable(IFCREPRESENTATIONITEM_VECTOR av) {
        for (Object a : av) {
            IFCREPRESENTATIONITEM ifcrepresentationitem = (IFCREPRESENTATIONITEM) a;
            // Items that are not mapped items do not affect the result.
            if ((ifcrepresentationitem instanceof IFCMAPPEDITEM) &&
                !isGeometricSetMapping((IFCMAPPEDITEM) ifcrepresentationitem)) {
                return false;
            }
        }

        // An empty vector is not usable.
        return !av.isEmpty();
    }

    /**
     * checks whether this is a *GEOMETRICSET* mapping.
     *
     * @param ifcMappedItem mapped item
     * @return {@code true} if mapped item is a GEOMETRICSET type mapping
     */
    private boolean isGeometricSetMapping(IFCMAPPEDITEM ifcMappedItem) {
        IFCREPRESENTATIONMAP representationMap = ifcMappedItem.getMappingSource();
        if (representationMap != null) {
            // This comparison is case-sensitive, unlike the representation type checks in
            // createShapeGeometry.
            return "GeometricSet".equals(convertLabelToString(
                    representationMap.getMappedRepresentation().getRepresentationType()));

        }

        return false;
    }

    /**
     * Removes duplicate geometries from the geometry list.
     */
    private static void removeDuplicateGeometries(ArrayList<GEntity> shapes) {
        // Items count as duplicates when their transformed-geometry hashes are equal. The first
        // occurrence is kept, and order is preserved.
        if (shapes != null && shapes.size() > 1) {
            HashSet<Long> seenHashes = new HashSet<>();
            for (Iterator<GEntity> i = shapes.iterator(); i.hasNext();) {
                GEntity geometry = i.next();
                // The hash includes the transformation, so the same shape at different placements
                // is kept.
                Long geometryHash = geometry.getTransformedGeometryHashValue();
                if (!seenHashes.contains(geometryHash)) {
                    seenHashes.add(geometryHash);
                } else {
                    i.remove();
                }
            }
        }
    }
}
