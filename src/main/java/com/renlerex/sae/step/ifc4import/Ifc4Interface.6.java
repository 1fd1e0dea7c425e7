package com.renlerex.sae.step.ifc4import;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.CSGSolid;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MultiGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.CompositeProfile;
import com.renlerex.sae.geometry.profile.ParametricProfile;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SHasGeometry;
import com.renlerex.sae.step.ifc4.IFCBOOLEANRESULT;
import com.renlerex.sae.step.ifc4.IFCBOUNDINGBOX;
import com.renlerex.sae.step.ifc4.IFCCOLOURRGB;
import com.renlerex.sae.step.ifc4.IFCCSGPRIMITIVE3D;
import com.renlerex.sae.step.ifc4.IFCCSGSELECT;
import com.renlerex.sae.step.ifc4.IFCCSGSOLID;
import com.renlerex.sae.step.ifc4.IFCCURVE;
import com.renlerex.sae.step.ifc4.IFCFACEBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCFACETEDBREP;
import com.renlerex.sae.step.ifc4.IFCGEOMETRICSET;
import com.renlerex.sae.step.ifc4.IFCGEOMETRICSETSELECT;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc4.IFCPOINT;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCPRODUCTREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONMAP;
import com.renlerex.sae.step.ifc4.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCSHELLBASEDSURFACEMODEL;
import com.renlerex.sae.step.ifc4.IFCSURFACE;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLEELEMENTSELECT;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLERENDERING;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLESHADING;
import com.renlerex.sae.step.ifc4.IFCSWEPTAREASOLID;
import com.renlerex.sae.step.ifc4.IFCSWEPTDISKSOLID;
import com.renlerex.sae.step.ifc4.IFCTRIANGULATEDFACESET;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports IFC4 product shapes and surface colours into geometry entities, reusing a product's
 * current geometry objects where the new shape can take their place.
 */
@ExtensionInterface
public class Ifc4Interface
    extends StepInterface
{

    private static final Logger logger = LoggerFactory.getLogger(Ifc4Interface.class);

    final Ifc4ArchStructUtils archStructUtils = new Ifc4ArchStructUtils(this);

    private final BuildingServicesImporter attributeMapper = new BuildingServicesImporter(this);

    private final Ifc4PropertyImporter placementUtils = new Ifc4PropertyImporter(this);

    final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);

    private boolean initialized = false;

    // Cache used for looking up identical materials.
    private HashMap entityCache = new HashMap();

    static final ResourceBundle propertySetBundle =
        ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private MaterialInfo getSurfaceMaterialInfo(List<IFCSURFACESTYLEELEMENTSELECT> elements)
    {
        // Only the first shading element counts; a list without one, or an empty list, gives null.
        for (IFCSURFACESTYLEELEMENTSELECT element : elements)
        {
            if (element instanceof IFCSURFACESTYLESHADING)
            {
                IFCSURFACESTYLESHADING x = (IFCSURFACESTYLESHADING)element;
                IFCCOLOURRGB colour = x.getSurfaceColour();
                float transparency = 0;
                // IFCSURFACESTYLERENDERING contains transparency info
                if (x instanceof IFCSURFACESTYLERENDERING)
                {
                    transparency = (float)normalisedRatioOrDefault(
                        ((IFCSURFACESTYLERENDERING)x).getTransparency(), 0.0);
                    // A transparency of 1.0 is treated as opaque
                    if (transparency == 1.0f)
                    {
                        transparency = 0.0f;
                    }
                }
                // 0.5 is passed as the default for each colour channel.
                MaterialInfo matInfo =
                    new MaterialInfo((float)normalisedRatioOrDefault(colour.getRed(), 0.5),
                        (float)normalisedRatioOrDefault(colour.getGreen(), 0.5),
                        (float)normalisedRatioOrDefault(colour.getBlue(), 0.5), transparency, 0.0f);
                // The cache is keyed by the MaterialInfo itself, so lookups go through its equals
                // and hashCode and equal colour and transparency values share one instance.
                MaterialInfo cachedInfo = (MaterialInfo)entityCache.get(matInfo);
                if (cachedInfo != null)
                {
                    matInfo = cachedInfo;
                }
                else
                {
                    entityCache.put(matInfo, matInfo);
                }
                return matInfo;
            }
        }
        return null;
    }

    /**
     * Returns the shape geometry for the given object.
     * 
     * @param objectId the step id of the object to get the geometry for
     * @param owner the SEntity using this geometry
     * @param geometryType the class of the geometry to be returned, e.g. Extrusion or
     *            BoundingBox
     * @return geometry for the specified element or null
     */
    @Override
    public GEntity getProductShape(String objectId, SEntity owner, Class geometryType)
    {
        GEntity geometry = null;
        try
        {
            // The stored instance is cast to IFCPRODUCT; any exception here or while building,
            // including a failed cast, is printed and the result is null.
            if (stepModel.getIdToInstances().containsKey(objectId))
            {
                IFCPRODUCT object = (IFCPRODUCT)stepModel.getIdToInstances().get(objectId);

                if (object != null)
                {
                    IFCPRODUCTREPRESENTATION prodRepr = object.getRepresentation();

                    if (prodRepr != null)
                    {
                        List<IFCREPRESENTATION> representations = prodRepr.getRepresentations();
                        geometry = getShapeGeometry(representations, owner, geometryType);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Invalid geometry is logged and dropped, so callers get valid geometry or null.
        if (geometry != null && !geometry.isValid())
        {
            logger.error("Invalid geometry not used: {}", objectId);
            geometry = null;
        }
        return geometry;
    }

    @Override
    protected GEntity addGeometry(GEntity geom, SEntity parent)
    {
        return super.addGeometry(geom, parent);
    }

    /**
     * Returns the shape geometry for the given object based on the given list of representations.
     * 
     * @param representations list of IFCREPRESENTATIONs to process
     * @param owner surface entity that the shape geometry belongs to
     * @param geometryType class of the geometry to build
     * @return geometry for the specified element or null
     */
    private GEntity getShapeGeometry(List<IFCREPRESENTATION> representations, SEntity owner,
        Class geometryType)
    {
        GEntity geom = null;

        // Loop over the representations and get the geometry for the one that
        // matches the 'Body'.
        IFCSHAPEREPRESENTATION shapeRepr = findBodyRepresentation(representations);
        if (shapeRepr != null)
        {
            // reuseValidGeometry runs before each attempt, so an invalid old geometry is unlinked
            // and deleted before any builder sees it.
            geom = getRepresentationGeometry(shapeRepr, owner, geometryType, reuseValidGeometry(
                owner));
        }

        // If no body representation was found use the first shape representation available
        if (geom == null)
        {
            // The fallback also revisits the Body representation if it produced nothing, and stops
            // at the first shape representation that yields geometry.
            Iterator iter = representations.iterator();
            while (iter.hasNext())
            {
                IFCREPRESENTATION next = (IFCREPRESENTATION)iter.next();
                if (next instanceof IFCSHAPEREPRESENTATION)
                {
                    shapeRepr = (IFCSHAPEREPRESENTATION)next;
                    geom =
                        getRepresentationGeometry(shapeRepr, owner, geometryType,
                            reuseValidGeometry(owner));
                    if (geom != null)
                    {
                        break;
                    }
                }
            }
        }

        // Remember which entity owns the shape representation
        if (geom != null && !(geom instanceof MappedGeometry) && shapeRepr != null)
        {
            geomUtils.shapeEntities.put(shapeRepr, owner);
        }

        return geom;
    }

    // Returns the owner's current geometry reset to identity if it is valid, otherwise removes
    // it from the owner and returns null
    private GEntity reuseValidGeometry(SEntity owner)
    {
        GEntity old = owner != null ? owner.getGeometry() : null;
        if (old != null)
        {
            if (old.isValid())
            {
                // A reused geometry always starts from the identity transformation.
                old.setTransformation(IDENT);
            }
            else
            {
                owner.unrelate(SHasGeometry.class, old);
                old.delete();
                old = null;
            }
        }

        return old;
    }

    private IFCSHAPEREPRESENTATION findBodyRepresentation(List<IFCREPRESENTATION> representations)
    {
        for (IFCREPRESENTATION next : representations)
        {
            if (next instanceof IFCSHAPEREPRESENTATION)
            {
                IFCLABEL identifier = next.getRepresentationIdentifier();
                if (identifier != null && "Body".equals(identifier.getStringValue()))
                {
                    return (IFCSHAPEREPRESENTATION)next;
                }
            }
        }

        return null;
    }

    private GEntity getRepresentationGeometry(IFCSHAPEREPRESENTATION shapeRepr, SEntity owner,
        Class geometryType, GEntity old)
    {
        GEntity geom = null;
        List items = shapeRepr.getItems();
        try
        {
            String reprType = convertLabelToString(shapeRepr.getRepresentationType());

            // Type matching is case-insensitive. Brep and SurfaceModel share the boundary builder,
            // and unknown types fall back to item-by-item handling.
            if (reprType == null)
            {
                // No representation type => default handling of items
                geom = createItemsGeometry(owner, items, geometryType, old);
            }
            else if ("Brep".equalsIgnoreCase(reprType))
            {
                geom = geomUtils.buildBoundaryRepresentation(items, old);
            }
            else if ("SurfaceModel".equalsIgnoreCase(reprType))
            {
                geom = geomUtils.buildBoundaryRepresentation(items, old);
            }
            else if ("MappedRepresentation".equalsIgnoreCase(reprType))
            {
                geom = createMappedItemsGeometry(owner, items, old);
            }
            else if ("GeometricSet".equalsIgnoreCase(reprType))
            {
                // Skip "Symbol" geometry
                IFCLABEL repIdentifier = shapeRepr.getRepresentationIdentifier();
                // A missing identifier counts as empty, so only an explicit Symbol identifier, in
                // any letter case, is skipped.
                String identifierString = repIdentifier != null ? repIdentifier.getStringValue()
                    : "";
                if (!("Symbol".compareToIgnoreCase(identifierString) == 0))
                {
                    geom = createGeometricSetGeometry(items, old);
                }
            }
            else
            {
                // Default handling of items
                geom = createItemsGeometry(owner, items, geometryType, old);
            }
        }
        catch (Exception e)
        {
            // Exceptions are printed and the representation yields null, so getShapeGeometry goes
            // on to the next shape representation.
            e.printStackTrace();
        }

        return geom;
    }

    /**
     * Creates extrusions with a circular profile along the curves of the given geometric sets
     * and returns them, combined in a MultiGeometry if there are several.
     * <p>
     * Example:
     * 
     * <pre>
     * #18203 = IFCPRODUCTDEFINITIONSHAPE( $ , $ , ( #13499 ) ) ;
     * #13499 = IFCSHAPEREPRESENTATION( #160, 'Body', 'GeometricSet',( #13498 ) ) ;
     * #13498 = IFCGEOMETRICSET( ( #13497 ) ) ;
     * #13497 = IFCTRIMMEDCURVE( #13495, ( IFCPARAMETERVALUE( 0.0 ), #13493 ), ( #13494, IFCPARAMETERVALUE( 1.2 ) ), .T.,.PARAMETER. ) ;
     * #13495 = IFCCIRCLE( #13491, 0. ) ;
     * #13491 = IFCAXIS2PLACEMENT2D( #13489, #13490 ) ;
     * #13489 = IFCCARTESIANPOINT( ( 0., 0. ) ) ;
     * #13490 = IFCDIRECTION( ( 0., 1. ) ) ;
     * #13493 = IFCPARAMETERVALUE( 0. ) ;
     * #13494 = IFCCARTESIANPOINT( ( 0., 0. ) ) ;
     * </pre>
     * 
     * @param items list of items
     * @param old the current geometry
     * @return GEntity containing the extrusions representing the curves or null if nothing was
     *         created.
     */
    private GEntity createGeometricSetGeometry(List<IFCREPRESENTATIONITEM> items, GEntity old)
    {
        ArrayList geoms = new ArrayList();
        MaterialInfo matInfo = null;
        for (IFCREPRESENTATIONITEM item : items)
        {
            if (item instanceof IFCGEOMETRICSET)
            {
                IFCGEOMETRICSET geomSet = (IFCGEOMETRICSET)item;
                List<IFCGEOMETRICSETSELECT> elems = (List)geomSet.getElements();
                for (IFCGEOMETRICSETSELECT elem : elems)
                {
                    if (elem instanceof IFCPOINT)
                    {
                        // Ignore points
                    }
                    // Convert curve to an extrusion along the curve
                    else if (elem instanceof IFCCURVE)
                    {
                        IFCCURVE geomAdvCurve = (IFCCURVE)elem;
                        Point[] geomCoords = getCurvePoints(geomAdvCurve, true);
                        // The tube radius is fixed at 10 and is also the fillet cut-back, so
                        // corners are cut back by the tube's own radius.
                        double radius = 10.0;
                        Point[] finalCoords = addFilletPoints(geomCoords, radius);
                        Extrusion linesFromCurve = new Extrusion();
                        linesFromCurve.route.setValue(finalCoords);
                        ParametricProfile circle =
                            ProfileFactory.createCircleProfile("Default", null, new Double(radius));
                        linesFromCurve.profile.setValue(circle);
                        geoms.add(linesFromCurve);
                        // The material comes from the first curve that yields one and is applied
                        // to the whole result.
                        if (matInfo == null)
                        {
                            matInfo = getMaterialInfoFromItem(geomAdvCurve);
                        }
                    }
                    else if (elem instanceof IFCSURFACE)
                    {
                        // Surfaces are not converted
                    }
                }
            }
        }

        GEntity result = null;
        // No curves gives null; a single curve is returned on its own without a MultiGeometry
        // around it.
        if (geoms.size() == 1)
        {
            result = (GEntity)geoms.get(0);
        }
        else if (geoms.size() > 1)
        {
            result = new MultiGeometry(geoms);
        }
        if (result != null && matInfo != null)
        {
            result.setImportedMaterialInfo(matInfo);
        }
        return result;
    }

    /**
     * Converts a list of IfcRepresentationItems into a single GEntity.
     * 
     * @param owner the object that the geometry belongs to
     * @param items items that should be converted
     * @param geometryType class of the geometry to be returned, e.g. Extrusion or BoundingBox
     * @param old the current geometry of the given entity, possibly null
     * @return GEntity corresponding to the given items or null
     */
    private GEntity createItemsGeometry(SEntity owner, List<IFCREPRESENTATIONITEM> items,
        Class geometryType, GEntity old)
    {
        GEntity result = null;
        ArrayList geoms = null;

        // With several items an old MultiGeometry provides the geometries to reuse
        final boolean oldIsValidMultiGeom = old instanceof MultiGeometry && items.size() > 1;

        if (old != null)
        {
            // Make sure the origin is empty when the transformation is set
            old.origin.setValue(null, true);
            old.setTransformation(IDENT);
        }

        // iterate over representation items
        for (IFCREPRESENTATIONITEM item : items)
        {
            GEntity geom = null;
            // A new iterator is made for each item, so every item is offered the same first child
            // of the old MultiGeometry.
            if (oldIsValidMultiGeom)
            {
                // old is a MultiGeometry, try to refer to its first child
                Iterator iter = ((MultiGeometry)old).getGeometries().iterator();
                if (iter.hasNext())
                {
                    geom = (GEntity)iter.next();
                }
            }
            else
            {
                geom = old;
                // Without a reusable MultiGeometry the old geometry goes to the first item only.
                // Old is then null, so later items, the boundary builder and the final combine all
                // start without it.
                old = null;
            }

            // Check old validity
            if (geom != null && !geom.isValid())
            {
                geom.delete();
                geom = null;
            }

            // Try to build geometry for this item, items that are not handled are skipped
            GEntity element = null;
            // When extrusions are requested, a CSG solid is unwrapped to its tree root. A root
            // that is neither a boolean result nor a primitive leaves the item as the solid
            // itself, which no branch below handles, so it is skipped.
            if (geometryType == Extrusion.class && item instanceof IFCCSGSOLID)
            {
                IFCCSGSELECT tre = ((IFCCSGSOLID)item).getTreeRootExpression();
                if (tre instanceof IFCBOOLEANRESULT)
                {
                    item = (IFCBOOLEANRESULT)tre;
                }
                else if (tre instanceof IFCCSGPRIMITIVE3D)
                {
                    item = (IFCCSGPRIMITIVE3D)tre;
                }
            }
            if (item instanceof IFCBOOLEANRESULT && geometryType == Extrusion.class)
            {
                element = createBooleanResultSolid(geom instanceof CSGSolid ? (CSGSolid)geom : null,
                    (IFCBOOLEANRESULT)item);
                prepareCsgSolid((CSGSolid)element);
            }
            else if (item instanceof IFCCSGPRIMITIVE3D)
            {
                element = geomUtils.createCsgGeometry(geom, (IFCCSGPRIMITIVE3D)item);
            }
            else if (item instanceof IFCSWEPTAREASOLID && geometryType == Extrusion.class)
            {
                element = createSweptAreaExtrusion(geom instanceof Extrusion ? (Extrusion)geom : null,
                    (IFCSWEPTAREASOLID)item);
            }
            else if (item instanceof IFCSWEPTDISKSOLID)
            {
                element = createSweptDiskExtrusion(geom instanceof Extrusion ? (Extrusion)geom : null,
                    (IFCSWEPTDISKSOLID)item);
            }
            else if (item instanceof IFCBOUNDINGBOX && geometryType == BoundingBox.class)
            {
                element = getBoundingBox((IFCBOUNDINGBOX)item, geom);
            }
            else if (geometryType == Extrusion.class
                && (item instanceof IFCSHELLBASEDSURFACEMODEL
                    || item instanceof IFCTRIANGULATEDFACESET || item instanceof IFCFACETEDBREP || item instanceof IFCFACEBASEDSURFACEMODEL))
            {
                // The builder receives the whole item list, not only the current item, so each
                // surface-model or faceted item builds from all items.
                element = geomUtils.buildBoundaryRepresentation(items, old);
            }
            else
            {
                continue;
            }

            // A composite profile with several outer curves is split into one extrusion per
            // profile. Each piece shares the transformation, the outer route curve and the
            // imported material of the original, and the pieces enter geoms before the original
            // element is collected below.
            if (element instanceof Extrusion)
            {
                Extrusion extrusion = (Extrusion)element;
                Object profile = extrusion.profile.getValue();

                // Check if we need to split the extrusion into many
                if (profile instanceof CompositeProfile)
                {
                    CompositeProfile cp = (CompositeProfile)profile;
                    if (cp.hasManyOuterCurves())
                    {
                        if (geoms == null)
                        {
                            geoms = new ArrayList();
                        }

                        for (Profile prof : cp.getProfiles())
                        {
                            Extrusion childElem = new Extrusion();
                            childElem.setTransformation(extrusion.getTransformation());
                            childElem.profile.setValue(prof);
                            childElem.route.setValue(extrusion.route.getOuterCurve());

                            childElem.setImportedMaterialInfo(extrusion.getImportedMaterialInfo());

                            geoms.add(childElem);
                        }
                    }
                }
            }

            // Only Extrusion requests collect several items; for any other type the last handled
            // item replaces earlier ones.
            if (geometryType == Extrusion.class)
            {
                // Collect all extrusion geometries
                if (result == null)
                {
                    result = element;
                }
                else if (geoms == null)
                {
                    geoms = new ArrayList();
                    geoms.add(result);
                    geoms.add(element);
                }
                else
                {
                    geoms.add(element);
                }
            }
            else
            {
                result = element;
            }
        }

        // Duplicates are removed before combining; if only one geometry is left, result stays as
        // collected above.
        removeDuplicateGeometries(geoms);

        // Combine geometries into a MultiGeometry if there are several
        if ((geometryType == Extrusion.class) && geoms != null && geoms.size() > 1)
        {
            result = combineGeometries(owner, geoms, old);
        }

        return result;
    }

    private Point[] addFilletPoints(Point[] points, double radius)
    {
        // Routes with fewer than three points have no inner corner and come back as the same
        // array. Directions are always taken from the input points, never from cut-back points
        // already added.
        if (points.length > 2)
        {
            Vector3d direction1 = new Vector3d();
            Vector3d direction2 = new Vector3d();
            ArrayList finalPointList = new ArrayList(points.length);
            finalPointList.add(points[0]);
            for (int i = 1; i < (points.length - 1); ++i)
            {
                boolean isCurve = false;
                direction1.sub(points[i], points[i - 1]);
                direction2.sub(points[i + 1], points[i]);
                double dir1Norm = direction1.length();
                double dir2Norm = direction2.length();
                // Both segments next to the corner must be strictly longer than the radius; a
                // segment of exactly the radius keeps its corner.
                if (dir1Norm <= radius || dir2Norm <= radius)
                {
                    // Too short segments are not filleted
                }
                else
                {
                    direction1.scale(1.0 / dir1Norm);
                    direction2.scale(1.0 / dir2Norm);
                    // Fillet only corners turning more than 45 degrees
                    isCurve = Math.abs(Math.acos(direction1.dot(direction2))) > 0.7853981633974483;
                }
                if (isCurve)
                {
                    Point endPoint1 = new Point();
                    Point endPoint2 = new Point();
                    // Example: route (0,0,0), (100,0,0), (100,100,0) with radius 10 turns 90
                    // degrees at the middle point, so that corner becomes (90,0,0) and (100,10,0).
                    // The first and last points are always kept.
                    endPoint1.scaleAdd(-radius, direction1, points[i]);
                    endPoint2.scaleAdd(radius, direction2, points[i]);
                    finalPointList.add(endPoint1);
                    finalPointList.add(endPoint2);
                }
                else
                {
                    // No fillets needed
                    finalPointList.add(points[i]);
                }
            }
            finalPointList.add(points[points.length - 1]);
            points = (Point[])finalPointList.toArray(new Point[finalPointList.size()]);
        }
        return points;
    }

    private GEntity createMappedItemsGeometry(Entity owner, List<IFCREPRESENTATIONITEM> items,
        GEntity old)
    {
        GEntity result = null;
        ArrayList geoms = new ArrayList();

        // Geometric set mappings are kept only when every mapped item is one; otherwise they are
        // dropped.
        boolean specialCase = allItemsMapped(items);

        // With several items an old MultiGeometry provides the geometries to reuse
        boolean oldIsValidMultiGeom = items.size() > 1 && old instanceof MultiGeometry;
        MultiGeometry multi = null;
        Iterator iter = null;
        if (oldIsValidMultiGeom)
        {
            multi = ((MultiGeometry)old);
            iter = multi.getGeometries().iterator();
        }

        // iterate over representation items
        for (IFCREPRESENTATIONITEM item : items)
        {
            // Every item is cast to IFCMAPPEDITEM; any other item type throws, and the catch in
            // getRepresentationGeometry then yields null for the whole representation.
            IFCMAPPEDITEM mappedItem = (IFCMAPPEDITEM)item;

            // Skip geometric set mappings unless all mappings are geometric sets
            boolean skip = false;
            if (!specialCase)
            {
                skip = isGeometricSetMapping(mappedItem);
            }

            // Re-use geometry from earlier run if possible
            if (!skip)
            {
                GEntity itemOld = old;
                // The old MultiGeometry's children are handed out in order, one per item that is
                // not skipped, and items beyond its last child get null. Without such a
                // MultiGeometry every item is offered the same old geometry.
                if (iter != null)
                {
                    itemOld = null;
                    if (iter.hasNext())
                    {
                        itemOld = (GEntity)iter.next();
                    }
                }

                GEntity gobj = null;
                gobj = importMappedItem(owner, mappedItem, itemOld);
                if (gobj != null)
                {
                    geoms.add(gobj);
                }
            }
        }

        removeDuplicateGeometries(geoms);

        if (geoms.size() == 1)
        {
            result = (GEntity)geoms.get(0);
        }
        else if (geoms.size() > 1)
        {
            result = combineGeometries(owner, geoms, old);
        }

        return result;
    }

    // Returns true if the list is not empty and every mapped item in it is a geometric set
    // mapping
    private boolean allItemsMapped(List<IFCREPRESENTATIONITEM> items)
    {
        for (IFCREPRESENTATIONITEM item : items)
        {
            if (item instanceof IFCMAPPEDITEM)
            {
                // mapped item that is not a geometric set mapping -> return false
                if (!isGeometricSetMapping((IFCMAPPEDITEM)item))
                {
                    return false;
                }
            }
        }
        // An empty list gives false. Items that are not mapped items do not affect the result.
        return !items.isEmpty();
    }

    // Check whether the mapping is done using geometric set
    private boolean isGeometricSetMapping(IFCMAPPEDITEM mappingItem)
    {
        IFCREPRESENTATIONMAP map = mappingItem.getMappingSource();
        if (map != null)
        {
            IFCREPRESENTATION mappedRepr = map.getMappedRepresentation();
            // The type is compared exactly and case-sensitively, unlike the case-insensitive
            // checks in getRepresentationGeometry. A mapped item without a mapping source never
            // counts as a geometric set mapping.
            return "GeometricSet".equals(convertLabelToString(mappedRepr.getRepresentationType()));
        }
        return false;
    }

    // Remove duplicate geometries from the list; a geometry is a duplicate when its transformed
    // geometry hash value was already seen
    private static void removeDuplicateGeometries(ArrayList<GEntity> geoms)
    {
        if (geoms != null && geoms.size() > 1)
        {
            HashSet hashes = new HashSet();
            // The first geometry with a given hash is kept and list order is preserved; null lists
            // and lists of one are left untouched.
            for (Iterator iter = geoms.iterator(); iter.hasNext();)
            {
                GEntity gentity = (GEntity)iter.next();
                Long hashValue = gentity.getTransformedGeometryHashValue();

                if (hashes.contains(hashValue))
                {
                    iter.remove();
                }
                else
                {
                    hashes.add(hashValue);
                }
            }
        }
    }

    /**
     * Combines the geometries in the given ArrayList into a MultiGeometry. Geometries for which
     * the geometry cache holds another instance are replaced in the list by MappedGeometries.
     * 
     * @param owner the owner of the Entity
     * @param geoms the geometries in a list
     * @param old the old geometry
     * @return the resulting combined geometry
     */
    private GEntity combineGeometries(Entity owner, ArrayList geoms, GEntity old)
    {
        GEntity result;
        // Replace geometries found in the geometry cache by MappedGeometries
        ListIterator iter = geoms.listIterator();
        while (iter.hasNext())
        {
            GEntity emptyObj = (GEntity)iter.next();
            GEntity nameObj = Java3dPlugin.getInstance().getGeometryCache().getGEntity(emptyObj);
            // Only a different cached instance triggers replacement; when the cache returns the
            // object itself, it stays in the list.
            if (nameObj != null && nameObj != emptyObj)
            {
                // Transformation and material are preserved in the MappedGeometry, emptyObj is
                // deleted
                TransformationMatrix trans = emptyObj.getTransformation();
                MaterialInfo matInfo = emptyObj.getImportedMaterialInfo();
                emptyObj.delete();
                MappedGeometry mappedObj = new MappedGeometry(owner, nameObj);
                mappedObj.setImportedMaterialInfo(matInfo);
                mappedObj.setTransformation(trans);
                iter.set(mappedObj);
            }
        }

        // An old MultiGeometry is kept as the container and only its children are replaced, so the
        // owner keeps the same geometry object.
        if (old instanceof MultiGeometry)
        {
            MultiGeometry multi = (MultiGeometry)old;
            multi.setGeometries(geoms);
            result = multi;
        }
        else
        {
            MultiGeometry multi = new MultiGeometry(geoms);
            result = multi;
        }

        return result;
    }

}
