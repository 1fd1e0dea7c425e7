package com.renlerex.sae.step;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.step.ifc2x.IFCBEAM;
import com.renlerex.sae.step.ifc2x.IFCBOOLEAN;
import com.renlerex.sae.step.ifc2x.IFCCOLUMN;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCELEMENT;
import com.renlerex.sae.step.ifc2x.IFCOBJECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPROPERTY;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc2x.IFCRAILING;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELFILLSELEMENT;
import com.renlerex.sae.step.ifc2x.IFCRELFILLSELEMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCROOF;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCSLAB;
import com.renlerex.sae.step.ifc2x.IFCSPACE;
import com.renlerex.sae.step.ifc2x.IFCVALUE;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports IFC2x products and their property sets into the model, adding IFC2x-specific handling
 * for door and window geometry and for types named by a pset's "Reference" value.
 */
@ExtensionInterface
public class Ifc2xInterface extends StepInterface {
    /**
     * Loaded when the class is initialised, so a missing bundle fails class loading with a
     * MissingResourceException rather than failing at first use.
     */
    static final ResourceBundle COMMON_PSETS_BY_CLASSES =
            ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");
    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);
    private final DoorWindowGeometry doorWindowStyleHelper = new DoorWindowGeometry(this);
    private final Ifc2xPropertySetUtils propertySetUtils = new Ifc2xPropertySetUtils(this);
    private final Ifc2xImportHelper importHelper = new Ifc2xImportHelper(this);
    private HashMap elementCache = null;

    /** Reads the "Layername" value of the product's PSet_Draughting property set. */
    private String getDraughtingLayer(IFCPRODUCT product) {
        // Returns null when the product has no definitions, no PSet_Draughting set, or a set
        // without properties.
        IFCRELDEFINES_VECTOR isDefinedBy = product.getIsDefinedBy();
        if (isDefinedBy != null && !isDefinedBy.isEmpty()) {
            IFCPROPERTYSET draughtingPset = null;
            // Only property relations are considered, and the first set whose name matches
            // PSet_Draughting, ignoring case, wins.
            for (Object rel : isDefinedBy) {
                if (!(rel instanceof IFCRELDEFINESBYPROPERTIES)) {
                    continue;
                }
                IFCRELDEFINESBYPROPERTIES relDefines = (IFCRELDEFINESBYPROPERTIES) rel;
                if ("PSet_Draughting".equalsIgnoreCase(
                        convertLabelToString(relDefines.getRelatingPropertyDefinition().getName()))) {
                    // The matched definition must be an IFCPROPERTYSET, since this cast is
                    // unchecked.
                    draughtingPset = (IFCPROPERTYSET) relDefines.getRelatingPropertyDefinition();
                    break;
                }
            }
            if (draughtingPset != null && draughtingPset.getHasProperties() != null) {
                String layerName = null;
                Enumeration propEnum = draughtingPset.getHasProperties().elements();
                while (propEnum.hasMoreElements()) {
                    IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
                    String property_name = property.getName().getStringValue();
                    // Properties that are not single values are skipped. If "Layername" appears
                    // more than once, the last one wins.
                    if (property instanceof IFCPROPERTYSINGLEVALUE) {
                        IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
                        if ("Layername".equals(property_name)) {
                            layerName = getStringTypeSafeValue(value);
                        }
                    }
                }
                return layerName;
            }
            return null;
        }
        return null;
    }

    /** Puts the geometry into the product's layer, creating the layer when the model has none of that name. */
    private void assignLayer(IFCPRODUCT product, GEntity geometry) {
        String layerName = getProductBodyLayer(product);
        if (layerName == null) {
            layerName = getDraughtingLayer(product);
        }
        if (layerName != null) {
            Layer layer = null;
            Enumeration layers = getModel().getEntities(Layer.class);
            while (layers.hasMoreElements()) {
                Layer candidate = (Layer) layers.nextElement();
                if (layerName.equals(candidate.name.getStringValue())) {
                    layer = candidate;
                    break;
                }
            }
            // The layer is created even when the geometry is null, so a named but empty layer can
            // remain in the model.
            if (layer == null) {
                layer = getModel().create(Layer.class);
                layer.name.setValue(layerName, true);
            }
            if (geometry != null) {
                layer.relate(Groups.class, geometry, true);
            }
        }
    }

    private void applyBeamProperties(IFCPROPERTYSET property_set,
                                     IFCOBJECT_VECTOR object_vector) {
        // Like the other pset readers below, this returns before reading properties whenever
        // isPropertySetEmpty says so.
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String reference = null;
        double width = -1;
        double height = -1;


        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            // Every property in these sets is cast to a single value without a check, so a
            // property of any other kind makes the cast fail.
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            }
        }
        // An empty reference counts as absent, so no type is created or assigned for "".
        if (reference != null && reference.length() > 0) {
            SBeamType type = (SBeamType) importType(SBeamType.class, reference);
            assignTypeToComponents(object_vector, type, IFCBEAM.class, SBeam.class);
        }
        Enumeration elements = object_vector.elements();
        while (elements.hasMoreElements()) {
            Object ifcObj = elements.nextElement();
            if (ifcObj instanceof IFCBEAM) {
                String guid = ((IFCBEAM) ifcObj).getGuid();
                SBeam renlerexObject = (SBeam) getModel().getEntityWithGuid(guid, SBeam.class);
                // Profile sizes are written only when positive, and -1 means not given.
                if (width > 0) {
                    renlerexObject.profWidth.setValue(width, true);
                }
                if (height > 0) {
                    renlerexObject.profHeight.setValue(height, true);
                }
            }
        }
    }

    private void applyColumnProperties(IFCPROPERTYSET property_set,
                                       IFCOBJECT_VECTOR object_vector) {
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String reference = null;
        double width = -1;
        double height = -1;
        double length = -1;


        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("Length".equals(property_name)) {
                height = lengthOf(value);
            } else if ("Width".equals(property_name)) {
                width = lengthOf(value);
            } else if ("Height".equals(property_name)) {
                length = lengthOf(value);
            }
        }
        // Type assignment runs before the per-column sizes, so both apply to the same columns
        // found by GUID.
        if (reference != null && reference.length() > 0) {
            SColumnType type = (SColumnType) importType(SColumnType.class, reference);
            assignTypeToComponents(object_vector, type, IFCCOLUMN.class, SColumn.class);
        }
        Enumeration elements = object_vector.elements();
        while (elements.hasMoreElements()) {
            Object ifcObj = elements.nextElement();
            if (ifcObj instanceof IFCCOLUMN) {
                String guid = ((IFCCOLUMN) ifcObj).getGuid();
                SColumn renlerexObject = (SColumn) getModel().getEntityWithGuid(guid, SColumn.class);
                if (width > 0) {
                    renlerexObject.profWidth.setValue(width, true);
                }
                if (height > 0) {
                    renlerexObject.profHeight.setValue(height, true);
                }
                if (length > 0) {
                    renlerexObject.length.setValue(length, true);
                }
            }
        }
    }

    private void applySpaceProperties(IFCPROPERTYSET property_set,
                                      IFCOBJECT_VECTOR object_vector) {
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String codeUseType = null;
        String occupancyType = null;
        String reference = null;


        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();


            // Unlike the other readers, space property names are matched ignoring case.
            if ("Reference".equalsIgnoreCase(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("OccupancyType".equalsIgnoreCase(property_name)) {
                occupancyType = getStringTypeSafeValue(value);
            } else if ("CodeUseType".equalsIgnoreCase(property_name)) {
                codeUseType = getStringTypeSafeValue(value);
            }
        }
        // The first non-null value wins, in the order Reference, then OccupancyType, then
        // CodeUseType.
        String typeName = reference != null ? reference : occupancyType != null ? occupancyType : codeUseType;
        if (typeName != null && typeName.length() > 0) {
            SSpaceType type = (SSpaceType) importType(SSpaceType.class, typeName);
            assignTypeToComponents(object_vector, type, IFCSPACE.class, SSpace.class);
        }
    }

    private void applyWallProperties(IFCPROPERTYSET property_set,
                                     IFCOBJECT_VECTOR object_vector, Class ifcClass, Class renlerexClass) {
        if(isPropertySetEmpty(property_set, object_vector))
            return;

        String reference = null;
        String fireRating = null;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("FireRating".equals(property_name)) {
                fireRating = getStringTypeSafeValue(value);
            }
        }

        // The fire rating is stored on the shared type, not on each wall, so every wall of that
        // type sees it. Without a reference the fire rating is dropped.
        if (reference != null && reference.length() > 0) {
            SWallType type = (SWallType) importType(SWallType.class, reference);
            if (fireRating != null) {
                type.fireRating.setValue(fireRating, true);
            }
            assignTypeToComponents(object_vector, type, ifcClass, renlerexClass);
        }
    }

    /**
     * Stops at the first "Reference", whereas applySlabAndRoofProperties keeps the last one when
     * the name repeats.
     */
    private void applyFirstReferenceType(IFCPROPERTYSET property_set,
                                         IFCOBJECT_VECTOR vector) {
        if (isPropertySetEmpty(property_set, vector)) {
            return;
        }
        String reference = null;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
                break;
            }
        }
        // May pass null, and assignSlabAndRoofType ignores a null or empty reference.
        assignSlabAndRoofType(vector, reference);
    }

    private void applySlabAndRoofProperties(IFCPROPERTYSET property_set,
                                            IFCOBJECT_VECTOR vector) {
        if (isPropertySetEmpty(property_set, vector)) {
            return;
        }

        String reference = null;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            }
        }
        assignSlabAndRoofType(vector, reference);
    }

    /**
     * Each type is imported at most once per call, and only when a matching slab or roof is found,
     * so a vector without either creates no type.
     */
    private void assignSlabAndRoofType(IFCOBJECT_VECTOR vector, String reference) {
        if (reference != null && reference.length() > 0) {
            SSlabType slabType = null;
            SRoofType roofType = null;
            Enumeration elements = vector.elements();
            while (elements.hasMoreElements()) {
                Object ifcObj = elements.nextElement();
                // Elements that are neither slabs nor roofs are ignored.
                if (ifcObj instanceof IFCSLAB || ifcObj instanceof IFCROOF) {
                    String guid = ((IFCROOT) ifcObj).getGuid();
                    SEntity renlerexObject = getModel().getEntityWithGuid(guid, SSlab.class);
                    if (renlerexObject instanceof SSlab) {
                        if (slabType == null) {
                            slabType = (SSlabType) importType(SSlabType.class, reference);
                        }
                        renlerexObject.type.setValue(slabType, true);
                    } else if (renlerexObject instanceof SRoof) {
                        if (roofType == null) {
                            roofType = (SRoofType) importType(SRoofType.class, reference);
                        }
                        renlerexObject.type.setValue(roofType, true);
                    }
                }
            }
        }
    }

    protected void importIfcDoorCommon(IFCPROPERTYSET property_set, IFCOBJECT_VECTOR object_vector) {
        if (isPropertySetEmpty(property_set, object_vector)) {
            return;
        }

        String reference = null;
        String fireRating = null;
        // Empty means IsExternal was absent or not a boolean, in which case the type's current
        // value is kept.
        Optional<Boolean> isExternal = Optional.empty();

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Reference".equals(property_name)) {
                reference = getStringTypeSafeValue(value);
            } else if ("FireRating".equals(property_name)) {
                fireRating = getStringTypeSafeValue(value);
            } else if ("IsExternal".equals(property_name)) {
                isExternal = getBooleanTypeSafeValue(value);
            }
        }
        // Fire rating and IsExternal are written onto the shared door type, so they are lost when
        // there is no reference.
        if (reference != null && reference.length() > 0) {
            SDoorType type = (SDoorType) importType(SDoorType.class, reference);
            if (fireRating != null) {
                type.fireRating.setValue(fireRating, true);
            }
            if (isExternal.isPresent()) {
                type.isExternal.setValue(isExternal.get(), true);
            }
            assignTypeToComponents(object_vector, type, IFCDOOR.class, SDoorType.class);
        }
    }

    /**
     * Returns empty for null and for any non-boolean value. Only the non-null case is logged.
     */
    protected Optional<Boolean> getBooleanTypeSafeValue(IFCVALUE value) {
        if (value instanceof IFCBOOLEAN) {
            return Optional.of(((IFCBOOLEAN) value).getBooleanValue() ? Boolean.TRUE : Boolean.FALSE);
        } else {
            if (value != null) {
                logger.error("Boolean property value is instanceof {}", value.getClass());
            }
            return Optional.empty();
        }
    }

    /**
     * Returns null only for a null value. Non-string values are turned into text instead of being
     * rejected.
     */
    protected String getStringTypeSafeValue(IFCVALUE value) {
        if (value instanceof STRING) {
            return ((STRING) value).getStringValue();
        } else if (value != null) {
            return propertySetUtils.valueToString(value);
        } else {
            return null;
        }
    }

    protected void importIfcRailingCommon(IFCPROPERTYSET property_set, IFCOBJECT_VECTOR object_vector) {
        if (isPropertySetEmpty(property_set, object_vector)) {
            return;
        }

        // -1 marks a missing height, and only a positive height is written to the railings.
        double height = -1;

        Enumeration propEnum = property_set.getHasProperties().elements();
        while (propEnum.hasMoreElements()) {
            IFCPROPERTY property = (IFCPROPERTY) propEnum.nextElement();
            String property_name = property.getName().getStringValue();
            IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
            if ("Height".equals(property_name)) {
                height = lengthOf(value);
            }
        }

        Enumeration elements = object_vector.elements();
        while (elements.hasMoreElements()) {
            Object ifcObj = elements.nextElement();
            if (ifcObj instanceof IFCRAILING) {
                String guid = ((IFCRAILING) ifcObj).getGuid();
                SRailing renlerexObject = (SRailing) getModel().getEntityWithGuid(guid, SRailing.class);
                if (height > 0) {
                    renlerexObject.height.setValue(height, true);
                }
            }

        }

    }

    protected void importTypeFromPset(IFCPROPERTYSET property_set,
                                      IFCOBJECT_VECTOR object_vector) {

        if (isPropertySetEmpty(property_set, object_vector)) {
            return;
        }

        String reference = null;

        // Unlike the readers above, this one checks the property kind first, so non-single-value
        // properties are skipped rather than cast.
        for (Iterator it = property_set.getHasProperties().iterator(); it.hasNext();) {
            IFCPROPERTY property = (IFCPROPERTY) it.next();
            String property_name = property.getName().getStringValue();
            if ("Reference".equals(property_name) && property instanceof IFCPROPERTYSINGLEVALUE) {
                IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();
                reference = getStringTypeSafeValue(value);
                break;
            }
        }
        // Types are assigned by name alone here, without a specific IFC or model class.
        if (reference != null && reference.length() > 0) {
            assignTypeToComponents(object_vector, reference);
        }
    }

    /**
     * Returns null and logs when no model instance exists for the ID, and in that case the
     * coordinate system is not imported.
     */
    public SEntity importIfcObject(String objID, Class objClass) {
        SEntity renlerexObject = getComponentInstance(objClass, objID);
        if (renlerexObject != null) {
            importIfcCoordinateSystem(objID, renlerexObject);
        } else {
            logger.error("The object with UID {} is not existing in the getModel().", objID);
        }
        return renlerexObject;
    }

    @Override
    public GEntity importIfcGeometry(String guid, SEntity entity) {
        GEntity geometry = null;
        // Doors and windows use their own lookup order. Everything else goes through the inherited
        // import.
        if (entity instanceof SDoor || entity instanceof SWindow) {
            geometry = getDoorWindowGeometry(guid, entity);
        } else {
            geometry = super.importIfcGeometry(guid, entity);
        }
        return geometry;
    }

    private GEntity getDoorWindowGeometry(String guid, SEntity entity) {
        // This value is only kept when the entity is neither a door nor a window. Otherwise the
        // searches below replace it.
        GEntity geometry = entity != null ? entity.getGeometry() : null;
        boolean isDoor = entity instanceof SDoor;

        boolean isWindow = entity instanceof SWindow;
        if (isDoor || isWindow) {
            // Filled by findStyledGeometry with the UIDs of the other doors or windows that share
            // the style geometry.
            ArrayList styleObjects = new ArrayList();
            // Fallback order is boundary representation, then style geometry, then extrusion, then
            // bounding box. The first non-null result stops the search.
            geometry = getProductShape(guid, entity, BoundaryRepresentation.class);
            if (geometry == null) {
                geometry = findStyledGeometry(guid, styleObjects, entity);
                if (geometry == null) {
                    geometry = getProductShape(guid, entity, Extrusion.class);
                    if (geometry == null) {
                        geometry = getProductShape(guid, entity, BoundingBox.class);
                    }
                }
            }
            if (geometry != null) {
                // The result of addGeometry replaces the found geometry, so the mapped copies
                // below and the return value use what was actually added.
                geometry = addGeometry(geometry, entity);
                GEntity source = geometry;
                if (source instanceof MappedGeometry) {
                    // Mapping onto the underlying source keeps shared copies one level deep
                    // instead of mapping a mapping.
                    source = ((MappedGeometry) source).getSource();
                }
                // other doors or windows that share this geometry get a mapped copy of it
                if (!styleObjects.isEmpty()) {
                    Iterator it = styleObjects.iterator();
                    String typeUID = null;
                    while (it.hasNext()) {
                        typeUID = (String) it.next();
                        SEntity typeEntity = null;
                        // A sharing entity is looked up with the same class as this entity, so
                        // windows only share with windows and doors only with doors.
                        if (isWindow) {
                            typeEntity = getModel().getEntityWithGuid(typeUID, SWindow.class);
                        } else if (isDoor) {
                            typeEntity = getModel().getEntityWithGuid(typeUID, SDoor.class);
                        }
                        if (typeEntity != null) {
                            // Entities that already have geometry keep it and get no mapped copy.
                            if (typeEntity.getGeometry() == null) {
                                MappedGeometry mapGeom = new MappedGeometry(typeEntity, source);
                                addGeometry(mapGeom, typeEntity);
                            }
                        }
                    }
                }
            }
        }
        return geometry;
    }


    /**
     * Only the first fills-voids relation is used. Returns null when there is none or when it has
     * no opening element.
     */
    SOpening getFillingOpening(IFCELEMENT elem) {
        SOpening opening = null;
        IFCRELFILLSELEMENT_VECTOR vector = elem.getFillsVoids();
        if (vector != null && !vector.isEmpty()) {
            IFCRELFILLSELEMENT relFilling = (IFCRELFILLSELEMENT) vector.get(0);
            IFCOPENINGELEMENT openElem = relFilling.getRelatingOpeningElement();
            if (openElem != null) {
                // The opening is not imported here. It is resolved by GUID among the objects the
                // model has already imported.
                opening =
                        (SOpening) getModel().getImportedObjects().get(openElem.getGuid());
            }
        }
        return opening;
    }

    /**
     * Returns null when no stair exists for the ID. The cast assumes importIfcObject returned an
     * SStair.
     */
    public SStair importIfcStair(String objID) {
        return (SStair) importIfcObject(objID, SStair.class);
    }

    public SFurniture importIfcFurniture(String objID) {
        return (SFurniture) importIfcObject(objID, SFurniture.class);
    }

}
