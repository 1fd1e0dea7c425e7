package com.renlerex.sae.step.ifc4import;

import com.renlerex.ifc.ifc.ENUMERATION;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCoveringType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SLightFixtureType;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SObjectType;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SOpeningType;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRailingType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SSpaceType;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SStairType;
import com.renlerex.sae.renlerex.construction.SVirtualElement;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATION;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATIONREFERENCE;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATIONREFERENCESELECT;
import com.renlerex.sae.step.ifc4.IFCCLASSIFICATIONSELECT;
import com.renlerex.sae.step.ifc4.IFCDEFINITIONSELECT;
import com.renlerex.sae.step.ifc4.IFCELEMENT;
import com.renlerex.sae.step.ifc4.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc4.IFCGROUP;
import com.renlerex.sae.step.ifc4.IFCIDENTIFIER;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCMATERIAL;
import com.renlerex.sae.step.ifc4.IFCOBJECT;
import com.renlerex.sae.step.ifc4.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc4.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCPHYSICALORVIRTUALENUM;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCPRODUCTREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCRELASSIGNSTOGROUP;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATESCLASSIFICATION;
import com.renlerex.sae.step.ifc4.IFCRELATIONSHIP;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCRELFILLSELEMENT;
import com.renlerex.sae.step.ifc4.IFCRELSPACEBOUNDARY;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCROOT;
import com.renlerex.sae.step.ifc4.IFCSPACE;
import com.renlerex.sae.step.ifc4.IFCSPACEBOUNDARYSELECT;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.res.Ifc2xInterfaceMessages;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.classificationplugin.ClassificationReference;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc4Interface
    extends StepInterface
{
    /**
     * The bundle is loaded when the class is initialized. If it is missing, getBundle throws and
     * the class cannot load.
     */
    static final ResourceBundle propertySetBundle =
        ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger(Ifc4Interface.class);

    final Ifc4ArchStructUtils archStructUtils = new Ifc4ArchStructUtils(this);
    final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);

    /**
     * For internal use only. Scratch set for collecting related entities; it
     * must be cleared before exiting the scope of the method using it.
     */
    private static final SortedSet<SEntity> relatedScratchSet = new TreeSet<>();

    protected transient HashMap<Integer, List<SMaterial>> materialLayerSetMap = null;
    protected transient HashMap<IFCMATERIAL, SMaterial> materialMap = null;

    private boolean initialized = false;

    /**
     * Imports the type of a product and sets it to the imported entity.
     *
     * @param product product from which the type is imported
     */
    private void importTypeFromProduct(IFCPRODUCT product)
    {
        String objectGuid = product.getGlobalId().getStringValue();
        SEntity importedEntity = (SEntity) getModel().getImportedObjects().get(objectGuid);
        // found if there is an object with this Id
        if (importedEntity != null) {
            String typeName = null;

            String referencePropertyValue = getReferencePropertyValue((IFCOBJECT) product);
            // A non-empty reference property takes precedence over any relating type name.
            if (referencePropertyValue != null && !referencePropertyValue.isEmpty()) {
                typeName = referencePropertyValue;
            }

            // if typeName is not defined yet, use the name of the relating type
            if (typeName == null) {
                @SuppressWarnings("unchecked")
                List<IFCRELDEFINESBYTYPE> model_relDefByType = (List<IFCRELDEFINESBYTYPE>) (List) product.getIsTypedBy();
                // If the product is typed by several relations, the last non-empty type name wins.
                for (IFCRELDEFINESBYTYPE rel : model_relDefByType) {
                    // get defined type
                    IFCTYPEOBJECT ifcType = rel.getRelatingType();
                    if (ifcType != null && ifcType.getName() != null && !ifcType.getName().getStringValue().isEmpty())
                    {
                        typeName = ifcType.getName().getStringValue();
                    }
                }
            }

            // Import the type with the found name
            if (typeName != null) {
                // The type class follows the class of the imported entity. For example, a wall
                // gets an SWallType.
                SType type = importType(typeClassFor(importedEntity), typeName);
                importedEntity.type.setValue(type, true);
            }
        }
    }

    /**
     * Import an IfcObjectDefinition from the given IFC data structure.
     *
     * @param ifcObjectDefinition Ifc pojo to import from.
     * @param renlerexClass SConstruction class to instantiate to represent that
     * Ifc pojo.
     * @param predefinedType IfcEnum that has information about the predefined type of the object (like CUBICLE in SFurniture), null if not used.
     * @return The imported object.
     */
    SEntity importObjectDefinition(IFCOBJECTDEFINITION ifcObjectDefinition,
        Class<?> renlerexClass, ENUMERATION predefinedType)
    {
        // Returns null when no entity is created, and the caller must handle it. A name is only
        // set when the IFC name is present.
        SEntity newEntity = importIfcObject(
            ifcObjectDefinition.getGlobalId().getStringValue(), renlerexClass);
        if (newEntity != null) {
            String label = ifcObjectDefinition.getName() != null ?
                ifcObjectDefinition.getName().getValue() : null;
            if (label != null) {
                newEntity.label.setValue(label, true);
            }
            if (ifcObjectDefinition instanceof IFCELEMENT) {
                // Only IfcElement carries a tag, so other object definitions get no BIM tool id.
                setBimToolId((IFCELEMENT) ifcObjectDefinition, newEntity);
            }

            // This is called on every import, so an absent predefined type sets null.
            newEntity.setPredefinedType(predefinedType != null ? predefinedType.getStringValue() : null);
        }
        return newEntity;
    }

    /**
     * Import an IfcObjectDefinition from the given IFC data structure.
     *
     * @param ifcObjectDefinition Ifc pojo to import from.
     * @param renlerexClass SConstruction class to instantiate to represent that
     * Ifc pojo.
     * @return The imported object.
     */
    SEntity importObjectDefinitionSimple(IFCOBJECTDEFINITION ifcObjectDefinition,
        Class renlerexClass)
    {
        return importObjectDefinition(ifcObjectDefinition, renlerexClass, null);
    }

    /**
     * Removes entries for unmatched objects (i.e. no matching IfcObject
     * instance is found) from the mapping.
     *
     * @param importedObjects map containing imported objects and their ids
     * @param importedPojos map containing the pojos with ids
     */
    private void removeUnmatchedImports(Map importedObjects, Map importedPojos)
    {
        // The keys are copied into an array first because the second loop removes entries from the
        // same map, which would break an iteration over the live key set.
        Object[] ids = importedObjects.keySet().toArray(
            new Object[importedObjects.keySet().size()]);

        // First delete all objects that cannot be found in the importedPojos.
        for (Object id : ids) {
            // An id with no pojo also fails this test, since instanceof is false for null, so its
            // entity is deleted as well.
            if (!(importedPojos.get(id) instanceof IFCOBJECT)) {
                // delete the non-matching entry from the scene graph
                SEntity entityToDelete = (SEntity) importedObjects.get(id);
                getModel().deleteImportedEntity(entityToDelete, false);
            }
        }

        // Then remove all deleted objects from importedObjects.
        for (Object id : ids) {
            Object object = importedObjects.get(id);
            if (object != null && object instanceof Item) {
                if (((Item) object).isDeleted()) {
                    importedObjects.remove(id);
                }
            }
        }

        // Remove all deleted GeometryCache entries.
        Java3dPlugin.getInstance().getGeometryCache().removeDeletedEntries();
    }

    /**
     * Relates the IFCTypes to objects with the type object mapped to the
     * DEFINES_BY_TYPE relation
     *
     * @param relDefByType relation between type and objects
     */
    private void relateTypeToObjects(IFCRELDEFINESBYTYPE relDefByType)
    {
        // get type from relation
        if (relDefByType == null) {
            return;
        }
        IFCTYPEOBJECT type = relDefByType.getRelatingType();
        // A relation without a type, or with an unnamed type, is ignored, since the type is
        // imported by name.
        if (type == null) {
            return;
        }

        String name = convertLabelToString(type.getName());
        if (name == null || name.length() == 0) {
            return;
        }

        // get object from relation
        @SuppressWarnings("unchecked")
        List<IFCOBJECT> objects = (List<IFCOBJECT>) (List) relDefByType.getRelatedObjects();

        if (objects.isEmpty()) {
            return;
        }

        IFCOBJECT firstObject = objects.get(0);
        if (firstObject == null || firstObject.getGlobalId() == null) {
            return;
        }
        String firstObjectId = firstObject.getGlobalId().getStringValue();
        // The type class is derived from the first related object only. If that object was not
        // imported, typeClassFor gets null and the plain SType class is used for all objects of
        // the relation.
        SEntity firstEntity =
            (SEntity) getModel().getImportedObjects().get(firstObjectId);
        SType typeObject =
            importTypeObject(type, typeClassFor(firstEntity));

        // Relate all objects by type
        for (IFCOBJECT object : objects) {
            IFCGLOBALLYUNIQUEID ifcGuid = object.getGlobalId();
            if (ifcGuid == null) {
                continue;
            }
            String objectId = ifcGuid.getStringValue();
            // find object instance by unique id
            SEntity sEntity = (SEntity) getModel().getImportedObjects().get(objectId);
            // Objects that were not imported come back as null and fail this test, so they are
            // skipped.
            if (sEntity instanceof SEntity) {
                typeObject.relate(SType.DEFINES_BY_TYPE_RELATION, (SEntity) sEntity, relDefByType.getGlobalId().getStringValue());

                Ifc4PredefinedTypeUtils.importPredefinedType(type, typeObject);
            }
        }
    }

    /**
     * Finds the SType class associated with the SEntity.
     * Default SType class is SType.
     *
     * @param entity the object to find SType class for
     * @return The class of the type
     */
    private Class<? extends SType> typeClassFor(SEntity entity)
    {
        // get type class from sentity
        Class<? extends SType> typeClass = SType.class;
        if (entity instanceof SWall) {
            typeClass = SWallType.class;
        } else if (entity instanceof SColumn) {
            typeClass = SColumnType.class;
        } else if (entity instanceof SBeam) {
            typeClass = SBeamType.class;
        } else if (entity instanceof SSlab) {
            typeClass = SSlabType.class;
        } else if (entity instanceof SRoof) {
            typeClass = SRoofType.class;
        } else if (entity instanceof SDoor) {
            typeClass = SDoorType.class;
        } else if (entity instanceof SFurniture) {
            typeClass = SFurnitureType.class;
        } else if (entity instanceof SLightFixture) {
            typeClass = SLightFixtureType.class;
        } else if (entity instanceof SRailing) {
            typeClass = SRailingType.class;
        } else if (entity instanceof SSpace) {
            typeClass = SSpaceType.class;
        } else if (entity instanceof SStair) {
            typeClass = SStairType.class;
        } else if (entity instanceof SWindow) {
            typeClass = SWindowType.class;
        } else if (entity instanceof SCovering) {
            typeClass = SCoveringType.class;
        } else if (entity instanceof SObject) {
            typeClass = SObjectType.class;
        } else if (entity instanceof SOpening) {
            typeClass = SOpeningType.class;
        } else if (entity instanceof SRailing) {
            typeClass = SRailingType.class;
        }

        return typeClass;
    }

    /**
     * Sets the BIM Tool id to the SProduct.
     *
     * @param product contains the BIM Tool id for the product
     * @param importedObject store the BIM Tool id to this instance
     */
    void setBimToolId(IFCELEMENT product, SEntity importedObject)
    {
        // Non-products are ignored. A missing tag leaves any existing bimToolId unchanged.
        if (importedObject instanceof SProduct) {
            SProduct target = (SProduct) importedObject;

            IFCIDENTIFIER tagName = product.getTag();
            if (tagName != null) {
                target.bimToolId = tagName.getValue();
            }
        }
    }

    /**
     * Tests whether a product has a mapped representation, i.e., shape geometry
     * is defined by a reference to an object type shape representation.
     *
     * @param product the IFC product to test
     * @return true if product has a mapped shape representation
     */
    private boolean hasMappedRepresentation(IFCPRODUCT product)
    {
        boolean hasMappedRep = false;

        // get id of the representation
        IFCPRODUCTREPRESENTATION productRep = product.getRepresentation();
        // null checking
        if (productRep != null) {

            @SuppressWarnings("unchecked")
            List<IFCREPRESENTATION> repList = (List<IFCREPRESENTATION>) (List) productRep.getRepresentations();
            for (IFCREPRESENTATION rep : repList) {
                IFCLABEL repType = rep.getRepresentationType();
                if (repType == null) {
                    continue;
                }
                // The representation type is compared case-insensitively. Representations without
                // a type are skipped, and a product without a representation gives false.
                if (repType.getStringValue().compareToIgnoreCase("MappedRepresentation") == 0) {
                    hasMappedRep = true;
                    break;
                }
            }
        }

        return hasMappedRep;
    }

    private boolean hasOpenings(IFCPRODUCT product)
    {
        // Products that are not building elements always report no openings.
        if (product instanceof IFCBUILDINGELEMENT) {
            List<?> openings = ((IFCBUILDINGELEMENT) product).getHasOpenings();
            return !openings.isEmpty();
        }
        return false;
    }

    private void clearMaterialCaches()
    {
        // Setting both caches to null lets them be rebuilt on the next use.
        materialLayerSetMap = null;
        materialMap = null;
    }

    private void importClassification(IFCCLASSIFICATION classification)
    {
    }

    private void associateClassification(
        IFCRELASSOCIATESCLASSIFICATION relAssociatesClassification)
    {
        // Single classification reference string
        IFCCLASSIFICATIONSELECT classificationSource =
            relAssociatesClassification.getRelatingClassification();

        // Only IfcClassificationReference sources are handled. Any other relating classification
        // adds nothing.
        if (classificationSource instanceof IFCCLASSIFICATIONREFERENCE) {

            IFCCLASSIFICATIONREFERENCE classification =
                (IFCCLASSIFICATIONREFERENCE) classificationSource;

            List relatedObjects = relAssociatesClassification.getRelatedObjects();
            String location = convertLabelToString(classification.getLocation());
            String refCode = convertLabelToString(classification.getIdentification());
            String refName = convertLabelToString(classification.getName());
            // A reference without an identification code, or without related objects, is ignored.
            // A missing name falls back to the code further down.
            if (refCode == null || relatedObjects == null || relatedObjects.size() <= 0) {
                return;
            }

            IFCCLASSIFICATIONREFERENCESELECT classificationRef = classification.getReferencedSource();

            String classificationSystemName = null;
            IFCLABEL relClassificationName = relAssociatesClassification.getName();
            // The system name is taken from the relation name first, then from the referenced
            // IfcClassification name, and last from the UNDEFINED resource string.
            if (relClassificationName != null && relClassificationName.getStringValue() != null) {
                classificationSystemName = relClassificationName.getStringValue();
            } else if (classificationRef != null) {

                if (classificationRef instanceof IFCCLASSIFICATION) {
                    classificationSystemName = convertLabelToString(((IFCCLASSIFICATION) classificationRef).getName());
                }
            }
            if (refName == null || refName.length() == 0) {
                //classification item has no name, use code instead
                refName = refCode;
            }

            if (classificationSystemName == null) {
                classificationSystemName = SaeRes.getString("UNDEFINED");
            }

            // Classifications are shared by system name, so relations naming the same system
            // extend one classification instead of creating duplicates.
            Classification SClassification = ClassificationPlugin.getInstance().getClassification(classificationSystemName);
            if (SClassification == null) {
                SClassification = new Classification(classificationSystemName, new Class[]{Entity.class}, null);
                //SClassification does not exists, construct new one
                SClassification.setImported(true);
                ClassificationPlugin.getInstance().addClassificationToModel(SClassification);
            }

            // Fill the classification's description
            // .. fill the name
            String description = "<html><body>"
                + Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Name")
                + " " + escapeHtml(SClassification.getName()) + "<br>";

            // .. fill location
            if (location == null) {
                location = SaeRes.getString("UNDEFINED");
            }
            String locationKey, sourceKey;
            // The check is case-insensitive and matches any location starting with "http". Such a
            // location becomes a link instead of escaped text.
            if (location.toLowerCase().startsWith("http")) {
                locationKey = typeKey(location, null);
                description += Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Location")
                    + " " + locationKey + "<br>";
            } else {
                description += Ifc2xInterfaceMessages.getString(
                    "Ifc2xInterface.Classification.Location") + " " + escapeHtml(location)
                    + "<br>";
            }

            // .. fill source and edition if existing (IfcClassification
            // instance exists in model)
            if (classificationRef != null) {
                if (classificationRef instanceof IFCCLASSIFICATION) {
                    // Edition, source and description are overwritten on the shared
                    // classification, so the last relation processed for a system decides them.
                    SClassification.setEdition(convertLabelToString(((IFCCLASSIFICATION) classificationRef).getEdition()));
                    SClassification.setSource(convertLabelToString(((IFCCLASSIFICATION) classificationRef).getSource()));

                    String source = SClassification.getSource();
                    if (source == null) {
                        source = SaeRes.getString("UNDEFINED");
                    }
                    if (source.toLowerCase().startsWith("http")) {
                        sourceKey = typeKey(source, null);
                        description += Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " "
                            + sourceKey + "<br>";
                    } else {
                        description += Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Source") + " "
                            + escapeHtml(source) + "<br>";
                    }
                    description +=
                        Ifc2xInterfaceMessages.getString("Ifc2xInterface.Classification.Edition")
                        + " " + escapeHtml(SClassification.getEdition())
                        + "<br>";
                }
            }

            description += "</body></html>";

            // Set the new description and save the classification
            SClassification.setImported(true);
            SClassification.setDescription(description);

            // Type objects are classified through their resolved SType. Occurrences are classified
            // only if they were imported as an Entity. Anything that is not an IfcRoot is logged
            // and skipped.
            for (IFCDEFINITIONSELECT definition : (List<IFCDEFINITIONSELECT>) relatedObjects) {
                // IfcDefinitionSelect
                if (definition instanceof IFCROOT) {
                    IFCGLOBALLYUNIQUEID ifcGuid = ((IFCROOT) definition).getGlobalId();
                    String objectId = ifcGuid.getValue();
                    Item clasifiedItem = (Item) getModel().getImportedObjects().get(objectId);

                    if (definition instanceof IFCTYPEOBJECT) {
                        SType sType = resolveType((IFCTYPEOBJECT) definition);
                        if (sType != null) {
                            SClassification.setClassification(sType, refCode, refName, ClassificationReference.Source.IFC);
                        }
                    } else if (clasifiedItem instanceof Entity) {
                        SClassification.setClassification((Entity) clasifiedItem, refCode, refName, ClassificationReference.Source.IFC);
                    }

                } else {
                    logger.warn("Classification not supported for instance of {}", definition.getClass().getSimpleName());
                }
            }
        }
    }

    // Builds an HTML link; without a text, the URL minus its first seven characters is shown.
    private String typeKey(String label, String location)
    {
        return "<a href=\"" + escapeHtml(label) + "\">"
            + escapeHtml(location == null ? label.substring(7) : location) + "</a>";
    }

    private static String escapeHtml(String text)
    {
        // Null passes through unchanged, so string concatenation of the result yields "null".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // The five characters escaped here cover element text and attribute values quoted with
        // either quote sign. For example, a<b becomes a&lt;b.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Groups objects to the SGroup
     *
     * @param sGroup Group that contains all objects.
     * @param relAssign relation between group and objects
     * @param datas list of objects inside the group
     */
    protected void groupObjects(SGroup sGroup, IFCRELATIONSHIP relAssign,
        List<IFCOBJECTDEFINITION> datas)
    {
        for (IFCOBJECTDEFINITION grouped : datas) {
            IFCOBJECTDEFINITION actGrouped =
                grouped;
            String actGroupedId =
                actGrouped.getGlobalId().getStringValue();
            SEntity sObject =
                (SEntity) getModel().getImportedObjects().get(actGroupedId);
            // only if not the same and not attached to the group
            if (sObject != sGroup && sObject != null) {
                // The scratch set is static and shared, so it is cleared before each use and again
                // after the loop. Calls that use it must never overlap.
                relatedScratchSet.clear();
                // Only direct Groups relations (depth 1) are checked, so an object is never
                // related twice to the same group.
                sObject.getRelated(Groups.class, true, SEntity.class, 1, relatedScratchSet);
                if (!relatedScratchSet.contains(sGroup)) {
                    sGroup.relate(Groups.class, (SEntity) sObject,
                        relAssign.getGlobalId().getStringValue());
                }
            }
        }
        relatedScratchSet.clear();
    }

    private void importGroup(IFCGROUP group)
    {
        String groupId = group.getGlobalId().getStringValue();
        SGroup sGroup =
            (SGroup) getModel().getImportedObjects().get(groupId);

        // Groups that were not imported are skipped. The imported object for this GUID is expected
        // to be an SGroup.
        if (sGroup != null) {
            // Read existing relations
            @SuppressWarnings("unchecked")
            List<IFCRELASSIGNSTOGROUP> relAssigns =
                (List<IFCRELASSIGNSTOGROUP>) (List) group.getIsGroupedBy();
            for (IFCRELASSIGNSTOGROUP relAssign : relAssigns) {
                List<IFCOBJECTDEFINITION> datas =
                    relAssign.getRelatedObjects();
                groupObjects(sGroup, relAssign, datas);
            }
        }
    }

    protected void exportIfcRelSpaceBoundary(IFCRELSPACEBOUNDARY relSpaceBoundary)
    {

        IFCSPACEBOUNDARYSELECT ifcSpaceSelect = relSpaceBoundary.getRelatingSpace();
        // Boundaries whose relating space is not an IfcSpace are skipped entirely.
        if (!(ifcSpaceSelect instanceof IFCSPACE)) // ignore any boundaries in wrong format
        {
            return;
        }

        final String spaceGuid = ((IFCSPACE) ifcSpaceSelect).getGlobalId().getValue();
        // The space and the boundary are looked up by GUID, so both must have been imported before
        // this relation is read.
        final SSpace space = (SSpace) getModel().getEntityWithGuid(spaceGuid, SSpace.class);

        final String boundaryGuid = relSpaceBoundary.getGlobalId().getStringValue();
        // Only PHYSICAL counts as physical. VIRTUAL, NOTDEFINED and a missing value all give
        // false.
        final boolean isPhysicalBoundary = IFCPHYSICALORVIRTUALENUM.PHYSICAL.equals(relSpaceBoundary.getPhysicalOrVirtualBoundary());
        final String name = convertLabelToString(relSpaceBoundary.getName());

        final SSpaceBoundary boundary = (SSpaceBoundary) getModel().getEntityWithGuid(boundaryGuid, SSpaceBoundary.class);

        boundary.isPhysical.setValue(isPhysicalBoundary, true);
        // The label is set even when the relation has no name, in which case it is set to null.
        boundary.label.setValue(name, true);

        /* boundary geometry */
        geomUtils.setSpaceBoundaryProfile(space, boundary, relSpaceBoundary);

        /* relation space <-> boundary */
        space.relate(SBoundedBy.class, boundary, boundaryGuid);

        /* relation element <-> boundary */
        IFCELEMENT bldgElement = relSpaceBoundary.getRelatedBuildingElement();
        if (bldgElement != null) {
            String elementGuid = bldgElement.getGlobalId().getValue();

            if (elementGuid != null)
            {
                // The containment relation is created by GUID even when the element itself is not
                // in the imported objects. SProvides is added only when the element is found.
                createRelation(SContainsReferenced.class, null, spaceGuid, elementGuid);

                Entity element = (Entity) getModel().getImportedObjects().get(elementGuid);
                if (element != null) {
                    element.relate(SProvides.class, boundary, true);
                }
            }
        }
    }

    /**
     * Removes virtual elements and restores the relations between the space
     * boundaries they connected.
     */
    private void removeVirtualElements()
    {
        // This relies on SProvides relations from elements to boundaries, so it must run after the
        // space boundaries are imported.
        Entity[] virtualElements = getModel().findAll(SVirtualElement.class);
        for (int i = 0; i < virtualElements.length; i++) {
            SortedSet boundaries = virtualElements[i].getRelated(SProvides.class, true, SSpaceBoundary.class);
            // Boundaries are relinked only when the element provides exactly two of them. They are
            // linked in both directions. Elements with any other count are still deleted without
            // relinking.
            if (boundaries.size() == 2) {
                SSpaceBoundary boundary0 = (SSpaceBoundary) boundaries.first();
                SSpaceBoundary boundary1 = (SSpaceBoundary) boundaries.last();

                // Restore the connectivity of the boundaries.
                boundary0.relate(SProvides.class, boundary1, true);
                boundary1.relate(SProvides.class, boundary0, true);
            }
            // Delete element not needed anymore.
            getModel().deleteImportedEntity((SEntity) virtualElements[i], true);
        }
    }

    protected void exportIfcRelFillsElement(IFCRELFILLSELEMENT fillsElement)
    {
        final IFCOPENINGELEMENT opening = fillsElement.getRelatingOpeningElement();
        // Without an opening there is nothing to relate.
        if (opening == null) {
            return;
        }

        String openingGuid = opening.getGlobalId().getValue();

        IFCELEMENT bldgElement = fillsElement.getRelatedBuildingElement();
        IFCGLOBALLYUNIQUEID elementGlobalId = bldgElement != null ?
            bldgElement.getGlobalId() : null;

        /* relation element -> opening */
        if (elementGlobalId != null) {
            String elementGuid = elementGlobalId.getValue();

            createRelation(SFills.class, fillsElement, elementGuid, openingGuid);
        }
    }
}
