package com.renlerex.sae.step.ifc4import;

import com.renlerex.ifc.ifc.REAL;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotationMatrix;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.step.ifc4.IFCAPPLICATION;
import com.renlerex.sae.step.ifc4.IFCCURVESTYLE;
import com.renlerex.sae.step.ifc4.IFCFILLAREASTYLE;
import com.renlerex.sae.step.ifc4.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc4.IFCGRID;
import com.renlerex.sae.step.ifc4.IFCGRIDAXIS;
import com.renlerex.sae.step.ifc4.IFCGRIDPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCGRIDPLACEMENTDIRECTIONSELECT;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCLOCALPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCMATERIAL;
import com.renlerex.sae.step.ifc4.IFCMATERIALDEFINITIONREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCMATERIALSELECT;
import com.renlerex.sae.step.ifc4.IFCOBJECT;
import com.renlerex.sae.step.ifc4.IFCOBJECTPLACEMENT;
import com.renlerex.sae.step.ifc4.IFCPRESENTATIONSTYLE;
import com.renlerex.sae.step.ifc4.IFCPRESENTATIONSTYLEASSIGNMENT;
import com.renlerex.sae.step.ifc4.IFCPRESENTATIONSTYLESELECT;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCPROPERTY;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSETDEFINITIONSELECT;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATESMATERIAL;
import com.renlerex.sae.step.ifc4.IFCRELATIONSHIP;
import com.renlerex.sae.step.ifc4.IFCRELDEFINES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCROOT;
import com.renlerex.sae.step.ifc4.IFCSTYLEASSIGNMENTSELECT;
import com.renlerex.sae.step.ifc4.IFCSTYLEDITEM;
import com.renlerex.sae.step.ifc4.IFCSURFACESTYLE;
import com.renlerex.sae.step.ifc4.IFCTEXTSTYLE;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc4.IFCVALUE;
import com.renlerex.sae.step.ifc4.IFCVIRTUALGRIDINTERSECTION;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc4Interface extends StepInterface {
    private static final Logger logger = LoggerFactory.getLogger(Ifc4Interface.class);

    final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);

    static final ResourceBundle propertySetBundle = ResourceBundle
            .getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private boolean initialized = false;

    /**
     * Sets the imported material info of the related elements' geometry from the styled
     * representation of the associated material.
     *
     * @param ref
     *            The material association.
     */
    protected void exportMaterialFromIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL ref) {
        // Get material info
        IFCMATERIALSELECT ifcmatsel = ref.getRelatingMaterial();
        // Without a relating material nothing is assigned and the related objects keep their
        // current geometry materials.
        if (ifcmatsel == null) {
            return;
        }

        ArrayList<IFCMATERIAL> mats = new ArrayList<IFCMATERIAL>();
        collectMaterials(ifcmatsel, mats);
        MaterialInfo minfo = null;
        // The first material info found wins: materials are searched in the order collectMaterials
        // fills the list, and within each material its representations are searched in order.
        if (!mats.isEmpty()) {
            for (IFCMATERIAL mat : mats) {
                for (IFCMATERIALDEFINITIONREPRESENTATION rep : (List<IFCMATERIALDEFINITIONREPRESENTATION>) (List) mat.getHasRepresentation()) {
                    minfo = getMaterialInfoFromRepresentation(rep);
                    if (minfo != null) {
                        break;
                    }
                }
                if (minfo != null) {
                    break;
                }
            }
        }

        // If no material or representation yields style information, the related objects are left
        // unchanged.
        if (minfo == null) {
            return;
        }

        // Only objects imported as SElement with geometry are touched. A geometry that already has
        // imported material info keeps it, so the first association that reaches an element
        // decides its material.
        for (IFCROOT obj : (List<IFCROOT>) (List) ref.getRelatedObjects()) {
            IFCGLOBALLYUNIQUEID id = obj.getGlobalId();
            if (id != null) {
                Object o = getModel().getImportedObjects().get(id.getValue());
                if (o instanceof SElement) {
                    GEntity geom = ((SElement)o).getGeometry();
                    if (geom != null && geom.getImportedMaterialInfo() == null) {
                        geom.setImportedMaterialInfo(minfo);
                    }
                }
            }
        }

    }

    /**
     * Extracts a MaterialInfo from the given IFCMATERIALDEFINITIONREPRESENTATION.
     *
     * @param ref
     *            The representation to access.
     * @return The material info or null if it could not be extracted.
     */
    private MaterialInfo getMaterialInfoFromRepresentation(IFCMATERIALDEFINITIONREPRESENTATION ref) {
        // Returns the first non-null info over all representations and their items, in list order.
        // A null representation yields null.
        MaterialInfo minfo = null;
        if (ref != null) {
            for (IFCREPRESENTATION mrep : (List<IFCREPRESENTATION>) (List) ref.getRepresentations()) {
                for (IFCREPRESENTATIONITEM item : (List<IFCREPRESENTATIONITEM>) (List) mrep.getItems()) {
                    minfo = getMaterialInfoFromItem(item);
                    if (minfo != null) {
                        break;
                    }
                }
                if (minfo != null) {
                    break;
                }
            }
        }
        return minfo;
    }

    /**
     * Goes through all objects of the IfcTypeObject and assigns the materials to them, unless
     * they already have materials.
     *
     * @param ifcmaterialselect the ifc data
     * @param materialList the materials list
     * @param type the type object
     */
    private void assignMaterialToTypedObjects(IFCMATERIALSELECT ifcmaterialselect,
                                              List<SMaterial> materialList,
                                              IFCTYPEOBJECT type) {
        // Typed occurrences are updated with replaceExisting false, so a material assigned
        // directly to an occurrence takes precedence over the one inherited from its type.
        List<IFCRELDEFINESBYTYPE> types = type.getTypes();
        for (IFCRELDEFINESBYTYPE def : types) {
            for (IFCOBJECT object : (List<IFCOBJECT>) (List) def.getRelatedObjects()) {
                assignMaterialToElement(ifcmaterialselect, materialList, object.getGlobalId(),
                        false);
            }
        }
    }

    /**
     * Adds the given materials to an IFCOBJECT
     *
     * @param ifcmaterialselect the ifc data
     * @param materials the materials list
     * @param globalId Global ID of element to where the material is assigned
     * @param replaceExisting If false and material already exists, it is not added
     */
    private void assignMaterialToElement(IFCMATERIALSELECT ifcmaterialselect, List<SMaterial> materials,
                                         IFCGLOBALLYUNIQUEID globalId, boolean replaceExisting) {
        // Objects without a global id, or not imported as SElement, are skipped silently.
        if (globalId != null) {
            SEntity object = (SEntity)getModel().getImportedObjects().get(globalId.getValue());
            if (object instanceof SElement) {
                // Thickness is derived only when the material is actually written, so a skipped
                // element keeps both its material and its thickness.
                if ((replaceExisting || ((SElement)object).material.isValue() == false)) {
                    ((SElement)object).material.setValue(materials, true);
                    setThicknessFromMaterial(ifcmaterialselect, (SElement)object);
                }
            }
        }
    }

    /**
     * Returns the value of the IFC Property named "Reference" in the common property set of the
     * object's class.
     */

    String getReferencePropertyValue(IFCOBJECT object) {

        // Returns null when the class has no common pset in the bundle, when no matching pset
        // exists, or when it has no single-value "Reference" property.
        String reference = null;
        List<IFCRELDEFINES> psets = object.getIsDefinedBy();

        String psetName = null;
        String objectClass = object.getClass().getName();
        // The bundle key is the simple class name. For com.renlerex.sae.step.ifc4.IFCWALL the key
        // is "IFCWALL".
        String ifcType = objectClass.substring(objectClass.lastIndexOf(".") + 1);

        try {
            psetName = propertySetBundle.getString(ifcType);
        } catch (MissingResourceException mre) {
            logger.debug("No common pset defined for class {}", ifcType);
        }

        for (IFCRELDEFINES relation : psets) {
            if (relation instanceof IFCRELDEFINESBYPROPERTIES) {
                IFCPROPERTYSETDEFINITIONSELECT pdef =
                        ((IFCRELDEFINESBYPROPERTIES)relation).getRelatingPropertyDefinition();
                // Property set names are compared case-insensitively, but the property name
                // "Reference" must match exactly.
                if (pdef instanceof IFCPROPERTYSET && ((IFCPROPERTYSET)pdef).getName()
                        .getStringValue().equalsIgnoreCase(psetName)) {
                    List<IFCPROPERTY> properties = (List<IFCPROPERTY>) (List) ((IFCPROPERTYSET)pdef).getHasProperties();
                    for (IFCPROPERTY prop : properties) {
                        if (prop instanceof IFCPROPERTYSINGLEVALUE) {
                            IFCPROPERTYSINGLEVALUE singleValue = (IFCPROPERTYSINGLEVALUE)prop;
                            String pName = (singleValue).getName().getStringValue();
                            IFCVALUE pValue = (singleValue).getNominalValue();
                            if ("Reference".equals(pName)) {
                                reference = getStringTypeSafeValue(pValue);
                                break;
                            }
                        }
                    }
                }
            }
            // Stops at the first relation that yields a reference, so later psets with the same
            // name are ignored.
            if (reference != null) {
                break;
            }
        }
        return reference;
    }

    /**
     * Reports whether the application name seen in exportApplication contained the marker string
     * checked there; false until that method runs.
     */
    boolean indexTypes() {
        return initialized;
    }

    /**
     * Relates the entities mapped from the global id keys in the vector with the source entity.
     *
     * @param relClass Class of the relation.
     * @param ref Representation of the relation.
     * @param relatingId Global IFC id of the relating object.
     * @param oppVect List of global ids of related objects.
     */
    private void relateEntitiesFromVector(Class relClass, IFCRELATIONSHIP ref, String relatingId,
                                          Vector oppVect) {
        SEntity relatingObject = null;
        SEntity opposeeObject = null;
        // Does nothing if any argument is null. When an id in oppVect resolves to an imported
        // object, ref must be non-null because its global id tags the relation.
        if (relClass != null && oppVect != null && relatingId != null) {
            // Get the entity first so we don't need to do it over and over again.
            relatingObject = (SEntity)getModel().getImportedObjects().get(relatingId);

            for (int i = 0; i < oppVect.size(); i++) {
                String opposeeId = (String)oppVect.get(i);
                if (getModel().getImportedObjects().containsKey(opposeeId)) {
                    opposeeObject = (SEntity)getModel().getImportedObjects().get(opposeeId);
                    // Unresolved ids and self-relations are skipped instead of failing the whole
                    // vector.
                    if (opposeeObject != null && relatingObject != null &&
                            relatingObject != opposeeObject) {
                        relatingObject.relate(relClass, opposeeObject, ref.getGlobalId()
                                .getStringValue());
                    }
                }
            }
        }
    }

    /**
     * Relates the entity mapped from the related id with the relating entity.
     *
     * @param relClass Class of the relation.
     * @param ref Representation of the relation.
     * @param relatingId Global IFC id of the relating object.
     * @param opposeeId Global IFC id of the related object.
     */
    private Relation createRelation(Class relClass, IFCRELATIONSHIP ref, String relatingId,
                                    String opposeeId) {
        SEntity relatingObject = null;
        SEntity opposeeObject = null;
        // Returns null when an id is null, when either object is not imported, or when both ids
        // map to the same object. A null ref creates the relation without a relationship id.
        if (relClass != null && relatingId != null && opposeeId != null) {
            if (getModel().getImportedObjects().containsKey(relatingId)) {
                relatingObject = (SEntity)getModel().getImportedObjects().get(relatingId);
            }

            if (getModel().getImportedObjects().containsKey(opposeeId)) {
                opposeeObject = (SEntity)getModel().getImportedObjects().get(opposeeId);
                if (opposeeObject != null && relatingObject != null &&
                        relatingObject != opposeeObject) {
                    return relatingObject.relate(relClass, opposeeObject,
                            ref != null ? ref.getGlobalId().getStringValue() : null);
                }
            }
        }
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // ////////////////// Methods for product and shared geometry //////////////////
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieve the element's local coordinate system and relate the element with the created
     * coordinate system.
     *
     * @param product
     */
    protected void exportCoordinateSystemRelation(IFCPRODUCT product) {
        IFCOBJECTPLACEMENT placement = product.getObjectPlacement();
        if (placement != null) {
            String id = stepModel.getUniqueID(product);
            CoordinateSystem localCoordinateSystem = null;
            if (placement instanceof IFCLOCALPLACEMENT) {
                IFCLOCALPLACEMENT localPlacement = (IFCLOCALPLACEMENT)placement;
                localCoordinateSystem = getRefForLocalPlacement(localPlacement);
            } else if (placement instanceof IFCGRIDPLACEMENT) {
                localCoordinateSystem = createGridPlacementCoordinateSystem((IFCGRIDPLACEMENT)placement);
            }

            // Unsupported placement types, and placements that produce no coordinate system, leave
            // the element's coordinate system untouched.
            if (localCoordinateSystem != null) {
                SEntity object = (SEntity)getModel().getImportedObjects().get(id);
                if (object != null) {
                    CoordinateSystem cs = object.getCoordinateSystem();
                    // The identity check keeps a coordinate system from becoming its own origin,
                    // which would create a cycle in the placement chain.
                    if (cs != null && cs != localCoordinateSystem) {
                        cs.origin.setValue(localCoordinateSystem, true);
                    }
                }
            }
        }
    }

    /**
     * Returns the coordinate system defined by the virtual grid intersection axes if there is such
     *
     * Returns null, if such a system could not be found
     */
    private CoordinateSystem getGridIntersectionCoordinateSystem(IFCVIRTUALGRIDINTERSECTION gridPlacement) {
        // Only the first intersecting axis is used to find the owning grid. A grid axis is assumed
        // to belong to a single grid.
        IFCGRIDAXIS gridAxis = (IFCGRIDAXIS)gridPlacement.getIntersectingAxes().get(0);

        CoordinateSystem createdCoordinateSystem = null;

        IFCGRID grid = null;
        List<IFCGRID> gridListU = gridAxis.getPartOfU();
        List<IFCGRID> gridListV = gridAxis.getPartOfV();
        List<IFCGRID> gridListW = gridAxis.getPartOfW();

        // The grid is looked up through the U axes first, then V, then W. The method returns null
        // if the axis belongs to no grid or the grid was not imported with a coordinate system.
        if (!gridListU.isEmpty()) {
            grid = gridListU.get(0);
        } else if (!gridListV.isEmpty()) {
            grid = gridListV.get(0);
        } else if (!gridListW.isEmpty()) {
            grid = gridListW.get(0);
        }

        if (grid != null) {
            String id = stepModel.getUniqueID(grid);
            SEntity object = (SEntity)getModel().getImportedObjects().get(id);
            if (object != null) {
                createdCoordinateSystem = object.getCoordinateSystem();
            }
        }

        return createdCoordinateSystem;
    }

    /**
     * Computes the direction of two virtual grid axes and finds the intersection point of those two
     * axes.
     *
     * @param gridPlacement
     * @param gridAxis1
     * @param gridAxis2
     * @param placementPoint
     */
    private void computeGridIntersectionPoint(IFCVIRTUALGRIDINTERSECTION gridPlacement,
                                              Vector3d gridAxis1,
                                              Vector3d gridAxis2,
                                              Vector3d placementPoint) {
        // Requires at least two intersecting axes and at least two offset distances. A third
        // offset, if present, is a Z offset.
        List<IFCGRIDAXIS> gridAxes = gridPlacement.getIntersectingAxes();
        IFCGRIDAXIS gridAxis1Source = gridAxes.get(0);
        IFCGRIDAXIS gridAxis2Source = gridAxes.get(1);

        boolean grid1SameSense = gridAxis1Source.getSameSense().getBooleanValue();
        boolean grid2SameSense = gridAxis2Source.getSameSense().getBooleanValue();

        // Points made by the axes of the grid
        Point[] ifcgridPoints1 = getCurvePoints(gridAxis1Source.getAxisCurve(), grid1SameSense);
        Point[] ifcgridPoints2 = getCurvePoints(gridAxis2Source.getAxisCurve(), grid2SameSense);

        // Directions of the axes
        gridAxis1.sub(ifcgridPoints1[1], ifcgridPoints1[0]);
        gridAxis2.sub(ifcgridPoints2[1], ifcgridPoints2[0]);

        // When the two axis lines intersect, the directions are normalized. Otherwise the method
        // falls back to the unit X and Y axes so the offsets still have a direction to act along.
        if (GeomUtils2D.lineLineIntersection(ifcgridPoints1[0], ifcgridPoints1[1],
                ifcgridPoints2[0], ifcgridPoints2[1], placementPoint)) {
            gridAxis1.normalize();
            gridAxis2.normalize();
        } else {
            gridAxis1.set( 1, 0, 0);
            gridAxis2.set( 0, 1, 0);
        }

        // Translate point by intersecting offset vectors
        List<REAL> offsetDistances = gridPlacement.getOffsetDistances();

        double offs1 = lengthValue(offsetDistances.get(0));
        double offs2 = lengthValue(offsetDistances.get(1));
        double offs3 = 0;
        if (offsetDistances.size() == 3) {
            offs3 = lengthValue(offsetDistances.get(2));
        }

        // Intersecting vector direction supposed to be perpendicular to the axis
        if (!grid1SameSense) {
            offs1 = -offs1;
        }

        if (!grid2SameSense) {
            offs2 = -offs2;
        }

        // Each offset moves the point along the left-hand normal (-y, x) of its axis. For axis 1
        // with direction (1,0) and an offset of 2, the point moves by (0, 2).
        placementPoint.x += offs1 * -gridAxis1.y + offs2 * -gridAxis2.y;
        placementPoint.y += offs1 * gridAxis1.x + offs2 * gridAxis2.x;
        placementPoint.z += offs3;
    }

    /**
     * Creates coordinate system to coordinates calculated by the IfcVirtualGridIntersection object
     */
    private CoordinateSystem createGridPlacementCoordinateSystem(IFCGRIDPLACEMENT gridPlacement) {

        // gridAxis1 and gridAxis2 are output parameters. They receive the normalized axis
        // directions, or the X/Y fallback if the axes are parallel.
        IFCVIRTUALGRIDINTERSECTION gridPlacementIntersection = gridPlacement.getPlacementLocation();

        Vector3d placementPoint = new Vector3d();
        Vector3d gridAxis1 = new Vector3d();
        Vector3d gridAxis2 = new Vector3d();
        computeGridIntersectionPoint(gridPlacementIntersection, gridAxis1, gridAxis2, placementPoint);

        // Check the possible direction axle
        IFCGRIDPLACEMENTDIRECTIONSELECT gridPlacementDirection = gridPlacement
                .getPlacementRefDirection();
        // With a reference direction, the X axis points from the placement point toward the second
        // intersection point. The intermediate call overwrites gridAxis1 and gridAxis2 before
        // gridAxis1 is recomputed.
        if (gridPlacementDirection != null &&
                gridPlacementDirection instanceof IFCVIRTUALGRIDINTERSECTION) {
            IFCVIRTUALGRIDINTERSECTION gridDirection = (IFCVIRTUALGRIDINTERSECTION)gridPlacementDirection;
            Vector3d directionPoint = new Vector3d();
            computeGridIntersectionPoint(gridDirection, gridAxis1, gridAxis2, directionPoint);

            gridAxis1.sub(directionPoint, placementPoint);
            gridAxis1.normalize();
        }

        // Y is X rotated 90 degrees in the XY plane and N is X x Y. For X=(1,0,0) this gives
        // Y=(0,1,0) and N=(0,0,1).
        Vector3d xAxis = new Vector3d(gridAxis1);
        Vector3d yAxis = new Vector3d( -gridAxis1.y, gridAxis1.x, 0);
        Vector3d nAxis = new Vector3d();
        nAxis.cross(xAxis, yAxis);

        RotationMatrix placementRotation = new RotationMatrix();
        placementRotation.setRotation(xAxis, yAxis, nAxis);

        TransformationMatrix placementMatrix = new TransformationMatrix(placementRotation,
                placementPoint, 1.0);

        CoordinateSystem createdCoordinateSystem = new CoordinateSystem(null, placementMatrix);

        // Inherit the grid intersection placement, if available
        CoordinateSystem gridIntersectionSystem = getGridIntersectionCoordinateSystem(
                gridPlacementIntersection);
        // The matrix is expressed in the grid's own coordinate system, so it is chained to that
        // system when the grid was imported.
        if (gridIntersectionSystem != null) {
            createdCoordinateSystem.origin.setValue(gridIntersectionSystem, true);
        }

        // The system is added to the model before it is returned, so callers can link to it
        // directly.
        getModel().add(createdCoordinateSystem);

        return createdCoordinateSystem;
    }

    protected boolean isTypeDefinedInPset(IFCOBJECT ref, String psetName, String propName) {

        // Returns true only if a property set with the given name (case-insensitive) contains a
        // property with the given name (case-sensitive) whose nominal value is set.
        List<IFCRELDEFINES> definesList = ref.getIsDefinedBy();
        // Find the desired property set.
        for (IFCRELDEFINES define : definesList) {
            if (define instanceof IFCRELDEFINESBYPROPERTIES) {
                IFCRELDEFINESBYPROPERTIES defineByProps = (IFCRELDEFINESBYPROPERTIES)define;
                IFCPROPERTYSETDEFINITIONSELECT propDef =
                        defineByProps.getRelatingPropertyDefinition();
                if (propDef instanceof IFCPROPERTYSET) {
                    IFCPROPERTYSET propSet = (IFCPROPERTYSET)propDef;
                    IFCLABEL ifcName = propSet.getName();
                    if (ifcName != null && ifcName.getStringValue().equalsIgnoreCase(psetName) &&
                            propSet.getHasProperties() != null) {
                        List<IFCPROPERTY> propertyList = (List<IFCPROPERTY>) (List) propSet.getHasProperties();
                        for (IFCPROPERTY property : propertyList) {
                            // A property without a name is compared as the empty string.
                            String name =
                                    property.getName() != null ? property.getName().getStringValue()
                                            : "";
                            // The first property with a matching name decides the result, even
                            // when its value is null.
                            if (propName.equals(name)) {
                                // Extract the value.
                                IFCPROPERTYSINGLEVALUE singleVal = (IFCPROPERTYSINGLEVALUE)property;
                                return singleVal.getNominalValue() != null;
                            }
                        }
                    }
                }
            }
        }

        // Didn't find a value.
        return false;
    }

    protected void exportApplication(IFCAPPLICATION application) {
        if (application != null) {
            String appName = convertLabelToString(application.getApplicationFullName());
            // This flag is what indexTypes returns. It is recomputed each time an application
            // entity is exported, so the last application seen decides it.
            initialized = appName.contains("ArchiCAD");

            getModel().setApplicationName(appName);
        }
    }

    /**
     * Tries to get material information from the given item
     *
     * @param ifcrepitem The item from where style is searched, either itself a styled item or
     *            styled by other items
     * @return The material info or null if it could not be attained.
     */
    MaterialInfo getMaterialInfoFromItem(IFCREPRESENTATIONITEM ifcrepitem) {
        MaterialInfo minfo = null;
        // The item's own styles are checked first. If they give nothing, the styled items that
        // reference this item are searched in list order.
        if (ifcrepitem instanceof IFCSTYLEDITEM) {
            minfo = getMaterialInfoFromStyledItem((IFCSTYLEDITEM)ifcrepitem);
        }

        // If the item has no defined material, try in the styles
        if (minfo == null) {
            List<IFCSTYLEDITEM> styles = ifcrepitem.getStyledByItem();
            for (IFCSTYLEDITEM sitem : styles) {
                minfo = getMaterialInfoFromStyledItem(sitem);
                if (minfo != null) {
                    break;
                }
            }
        }

        return minfo;
    }

    private MaterialInfo getMaterialInfoFromStyledItem(IFCSTYLEDITEM item) {
        // Only surface styles yield material info, and the first one that does is returned. Curve,
        // fill-area and text styles are logged and skipped. Returns null when no surface style
        // produces info.
        List<IFCSTYLEASSIGNMENTSELECT> styles = item.getStyles();
        for (IFCSTYLEASSIGNMENTSELECT style : styles) {
            MaterialInfo minfo = null;
            // Try on surface style
            if (style instanceof IFCPRESENTATIONSTYLEASSIGNMENT) {
                List<IFCPRESENTATIONSTYLESELECT> subsel =
                        ((IFCPRESENTATIONSTYLEASSIGNMENT)style).getStyles();
                for (IFCPRESENTATIONSTYLESELECT psel : subsel) {
                    if (psel instanceof IFCSURFACESTYLE) {
                        minfo = getSurfaceMaterialInfo(((IFCSURFACESTYLE)psel).getStyles());
                        if (minfo != null) {
                            return minfo;
                        }
                    }
                }
            } else if (style instanceof IFCPRESENTATIONSTYLE) {
                if (style instanceof IFCSURFACESTYLE) {
                    minfo = getSurfaceMaterialInfo(((IFCSURFACESTYLE)style)
                            .getStyles());
                    if (minfo != null) {
                        return minfo;
                    }
                } else if (style instanceof IFCCURVESTYLE) {
                    logger.error("IFCCURVESTYLE not supported");
                } else if (style instanceof IFCFILLAREASTYLE) {
                    logger.error("IFCFILLAREASTYLE not supported");
                } else if (style instanceof IFCTEXTSTYLE) {
                    logger.error("IFCTEXTSTYLE not supported");
                }
            }
        }

        return null;
    }
}
