package com.renlerex.sae.step;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SOrganization;
import com.renlerex.sae.renlerex.SOwnerHistory;
import com.renlerex.sae.renlerex.SPerson;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCoveringType;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.SGrid;
import com.renlerex.sae.renlerex.construction.SGridAxis;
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
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.step.ifc2x.IFCACTORROLE;
import com.renlerex.sae.step.ifc2x.IFCACTORROLE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCAPPLICATION;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCCURVE;
import com.renlerex.sae.step.ifc2x.IFCELEMENT;
import com.renlerex.sae.step.ifc2x.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc2x.IFCGRID;
import com.renlerex.sae.step.ifc2x.IFCGRIDAXIS;
import com.renlerex.sae.step.ifc2x.IFCGRIDAXIS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCIDENTIFIER;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCOBJECT;
import com.renlerex.sae.step.ifc2x.IFCOBJECT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCORGANIZATION;
import com.renlerex.sae.step.ifc2x.IFCOWNERHISTORY;
import com.renlerex.sae.step.ifc2x.IFCPERSON;
import com.renlerex.sae.step.ifc2x.IFCPERSONANDORGANIZATION;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPRODUCTREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCTEXT;
import com.renlerex.sae.step.ifc2x.IFCTIMESTAMP;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface
{
    /**
     * The bundle is loaded when the class is initialised. If it is missing, getBundle throws
     * MissingResourceException and the class cannot be used.
     */
    static final ResourceBundle commonPropertySetBundle = ResourceBundle.getBundle(
            "com.renlerex.sae.step.res.CommonPropertySetsByClasses");
    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private final ProfileConverter entityHelper = new ProfileConverter(this);
    private final Ifc2xPropertySetUtils propertySetUtils = new Ifc2xPropertySetUtils(this);
    protected String user = null;
    private int mappedGeometryCount = 0;
    /**
     * Holds products whose geometry import returned null.
     */
    private ArrayList<IFCPRODUCT> products = new ArrayList<IFCPRODUCT>();
    /**
     * Both material caches are transient and are reset to null by clearMaterialCaches.
     */
    protected transient HashMap<Integer, List<SMaterial>> materialLayerSetMap = null;
    protected transient HashMap<IFCMATERIAL, SMaterial> materialMap = null;


    /**
     * Removes earlier created IFC Extension Properties from the imported objects and
     * the types of the model.
     */
    private void indexTypes()
    {
        Iterator<?> iter = getModel().getImportedObjects().values().iterator();
        while (iter.hasNext())
        {
            propertySetUtils.removeIfcExtensionProperties((Entity) iter.next());
        }

        Enumeration<SType> iter2 = getModel().getEntities(SType.class);
        while (iter2.hasMoreElements())
        {
            propertySetUtils.removeIfcExtensionProperties(iter2.nextElement());
        }

        // The cache is cleared only after the extension properties are removed from both the
        // imported objects and the types.
        getModel().clearDeletedPropertySetsFromCache();
    }

    /**
     * Create and return a set of properties to be reset for specific types of SEntities.
     *
     * @param entity
     *            the entity to get properties to reset for
     * @return a set of properties to be reset for the specific entity type
     */
    @Override
    protected Property<?>[] getPropertiesToReset(SEntity entity)
    {
        // Only the listed entity types have properties to reset. Every other type gets null rather
        // than an empty array, so callers must handle null.
        if (entity instanceof SWall)
        {
            SWall wall = (SWall) entity;
            return new Property[] {wall.thickness};
        }
        else if (entity instanceof SSlab)
        {
            SSlab slab = (SSlab) entity;
            return new Property[] {slab.thickness};
        }
        else if (entity instanceof SRoof)
        {
            SRoof slab = (SRoof) entity;
            return new Property[] {slab.thickness};
        }
        else if (entity instanceof SRailing)
        {
            SRailing slab = (SRailing) entity;
            return new Property[] {slab.height};
        }
        else if (entity instanceof SBeam)
        {
            SBeam beam = (SBeam) entity;
            return new Property[] {beam.profHeight, beam.profWidth, beam.length};
        }
        else if (entity instanceof SColumn)
        {
            SColumn column = (SColumn) entity;
            return new Property[] {column.profHeight, column.profWidth, column.length};
        }
        else if (entity instanceof SSpaceBoundary)
        {
            SSpaceBoundary spaceBoundary = (SSpaceBoundary) entity;
            return new Property[] {spaceBoundary.area};
        }
        else if (entity instanceof SBuildingStorey)
        {
            SBuildingStorey bs = (SBuildingStorey) entity;
            return new Property[] {bs.bottomElevation};
        }

        return null;
    }

    /**
     * Write description to SEntity if found from IfcRoot.
     *
     * SEntity should already exist in the model when calling this method.
     *
     * @param root
     *            The source data
     */
    private void applyDescription(IFCROOT root)
    {
        IFCTEXT text = root.getDescription();
        String str = text != null ? text.getStringValue() : null;
        // A missing or empty description leaves the entity's current description unchanged.
        if (str == null || str.isEmpty())
        {
            return;
        }

        String guidKey = root.getGlobalId().getStringValue();
        SEntity objoc = (SEntity) getModel().getImportedObjects().get(guidKey);

        // Nothing happens if no entity has been imported under this GlobalId yet.
        if (objoc != null)
        {
            objoc.setDescription(str);
        }
    }

    private void applyOwnerHistory(IFCOWNERHISTORY ownerhistory)
    {
        // The model holds a single SOwnerHistory. It is created on first use and then updated in
        // place by later calls.
        SOwnerHistory imported = getModel().find(SOwnerHistory.class);
        if (imported == null)
        {
            imported = new SOwnerHistory();
            getModel().add(imported);
        }

        IFCTIMESTAMP creationDate = ownerhistory.getCreationDate();
        if (creationDate != null)
        {
            Object value = propertySetUtils.convertValue(creationDate);
            // A timestamp that does not convert to a Date clears the stored date instead of
            // keeping the old one. A missing timestamp leaves the old date as it is.
            imported.setCreationDate(value instanceof Date ? (Date) value : null);
        }

        IFCTIMESTAMP lastModifiedDate = ownerhistory.getLastModifiedDate();
        if (lastModifiedDate != null)
        {
            Object value = propertySetUtils.convertValue(lastModifiedDate);
            imported.setLastModifiedDate(value instanceof Date ? (Date) value : null);
        }

        IFCPERSONANDORGANIZATION owningUser = ownerhistory.getOwningUser();
        if (owningUser != null)
        {
            IFCORGANIZATION theOrganization = owningUser.getTheOrganization();
            // The existing organization and user are passed in, so they are updated rather than
            // replaced. If the source has none, the old value is kept.
            SOrganization organization = imported.getOrganization();
            if (theOrganization != null)
            {
                organization = importOrganization(theOrganization, organization);
            }

            IFCPERSON person = owningUser.getThePerson();
            SPerson importedPerson = imported.getUser();
            if (person != null)
            {
                importedPerson = importPerson(person, importedPerson);
            }

            // Roles are read only from the person. Without a person, the owning user is set with
            // an empty roles array.
            IFCACTORROLE_VECTOR roles = person != null ? person.getRoles() : null;
            ArrayList<String> roleList = new ArrayList<String>(roles != null ? roles.size() : 0);
            if (roles != null)
            {
                for (Iterator<IFCACTORROLE> iterator = roles.iterator(); iterator
                    .hasNext();)
                {
                    IFCACTORROLE actorRole = iterator.next();
                    String roleEnum = actorRole.getRole().getKey();
                    String roleText = roleEnum;
                    // For a USERDEFINED role, the user-defined label is stored instead of the enum
                    // key. That label may convert to null.
                    if ("USERDEFINED".equals(roleEnum))
                    {
                        roleText = convertLabelToString(actorRole.getUserDefinedRole());
                    }
                    roleList.add(roleText);
                }
            }
            imported.setOwningUser(organization, importedPerson,
                roleList.toArray(new String[roleList.size()]));
        }

        IFCAPPLICATION owningApp = ownerhistory.getOwningApplication();
        if (owningApp != null)
        {
            String applicationName = convertLabelToString(owningApp.getApplicationFullName());
            String version = convertLabelToString(owningApp.getVersion());
            String applicationID = convertLabelToString(owningApp.getApplicationIdentifier());
            IFCORGANIZATION organization = owningApp.getApplicationDeveloper();
            SOrganization importedOrg = imported.getApplicationOrganization();
            // A missing application developer sets the application organization to null.
            SOrganization appOrg = organization != null ? importOrganization(organization,
                importedOrg) : null;
            imported.setApplication(appOrg, version, applicationName, applicationID);
        }
    }

    /**
     * Imports an SGrid entity from the given source.
     * 
     * @param ifcgrid
     *            The source of the grid
     */
    private void importGrid(IFCGRID ifcgrid)
    {
        SGrid grid = (SGrid) exportObject(ifcgrid, SGrid.class);

        IFCGRIDAXIS_VECTOR uAxes = ifcgrid.getUAxes();
        IFCGRIDAXIS_VECTOR vAxes = ifcgrid.getVAxes();
        IFCGRIDAXIS_VECTOR wAxes = ifcgrid.getWAxes();

        grid.setuAxes(new ArrayList<SGridAxis>(convertGridAxes(uAxes)));
        grid.setvAxes(new ArrayList<SGridAxis>(convertGridAxes(vAxes)));
        grid.setwAxes(new ArrayList<SGridAxis>(convertGridAxes(wAxes)));
    }

    /**
     * Convert grid axes to a collection of SGridAxis.
     */
    private Collection<SGridAxis> convertGridAxes(IFCGRIDAXIS_VECTOR vector)
    {
        // A null vector yields an immutable empty list. The callers copy every result into a new
        // ArrayList, so the grid always receives a modifiable list.
        Collection<SGridAxis> collection = Collections.emptyList();
        if (vector != null)
        {
            collection = new ArrayList<SGridAxis>(vector.size());

            for (Iterator<IFCGRIDAXIS> i = vector.iterator(); i.hasNext();)
            {
                IFCGRIDAXIS ifcgridaxis = i.next();
                IFCCURVE axisCurve = ifcgridaxis.getAxisCurve();
                // check whether we have an axis curve
                if (axisCurve == null)
                {
                    continue;
                }

                SGridAxis axis = new SGridAxis();

                IFCLABEL axisTag = ifcgridaxis.getAxisTag();
                axis.label.setValue(convertLabelToString(axisTag));

                axis.curve.setValue(getCurvePoints(axisCurve, true));

                collection.add(axis);
            }
        }

        return collection;
    }

    /**
     * Compares the existing objects with the objects returned in the <tt>objects</tt> to
     * find the ones deleted. Also removes entries of deleted items from the imported
     * objects.
     * 
     * @param imports
     *            current objects in the model
     * @param objects
     *            set of objects returned in the import
     */
    private void removeDeletedObjects(Map imports, Map objects)
    {
        // remove entities that are not part of the objects returned in the import
        Object[] ids = imports.keySet().toArray(new Object[imports.keySet().size()]);
        // The keys are copied to an array first so that the second pass can remove entries from
        // imports while walking them, without a ConcurrentModificationException. Both passes use
        // this same snapshot.
        for (int i = 0; i < ids.length; i++)
        {
            Object oldKey = ids[i];
            // Any old key whose value in the new import is missing, null or anything other than an
            // IFCOBJECT counts as deleted, and its entity is removed from the model.
            if (!(objects.get(oldKey) instanceof IFCOBJECT))
            {
                SEntity deleted = (SEntity) imports.get(oldKey);
                getModel().deleteImportedEntity(deleted, false);
            }
        }

        // remove keys where the value is deleted SEntity
        for (int i = 0; i < ids.length; i++)
        {
            Object oldKey = ids[i];
            Object value = imports.get(oldKey);
            // This second pass drops every key whose entity is now marked deleted, including those
            // deleted in the first pass, so the imported objects map holds only live items
            // afterwards.
            if (value != null && value instanceof Item)
            {
                // if the entity was deleted but not removed from the indexer map,
                // remove it now
                if (((Item) value).isDeleted())
                {
                    imports.remove(oldKey);
                }
            }
        }

        // Geometry cache entries of the entities deleted above are purged only after both passes
        // have finished.
        Java3dPlugin.getInstance().getGeometryCache().removeDeletedEntries();
    }

    /**
     * Given the Ifc entity update the entity created from the related Objects.
     */
    private void relateToType(IFCRELDEFINESBYTYPE reltypes)
    {
        if (reltypes == null)
        {
            return;
        }
        IFCTYPEOBJECT relatingType = reltypes.getRelatingType();
        if (relatingType == null)
        {
            return;
        }

        IFCOBJECT_VECTOR relatedObjects = reltypes.getRelatedObjects();
        if (relatedObjects == null || relatedObjects.isEmpty())
        {
            return;
        }

        // The type class is chosen from the first related object alone. If that object was not
        // imported, existing is null and typeClassFor falls back to SType.class for the whole
        // relation.
        IFCOBJECT firstObject = (IFCOBJECT) relatedObjects.get(0);
        if (firstObject == null || firstObject.getGlobalId() == null)
        {
            return;
        }

        String guidKey = firstObject.getGlobalId().getStringValue();
        SEntity existing = (SEntity) getModel().getImportedObjects().get(guidKey);
        Class<? extends SType> type = typeClassFor(existing);
        SType newType = createType(relatingType, type);
        if (newType == null)
        {
            return;
        }

        // now relate the entity
        for (Iterator<IFCOBJECT> i = relatedObjects.iterator(); i.hasNext();)
        {
            IFCOBJECT ifcobject = i.next();
            IFCGLOBALLYUNIQUEID globalId = ifcobject.getGlobalId();
            if (globalId == null)
            {
                continue;
            }

            String guid = globalId.getStringValue();

            Object eobj = getModel().getImportedObjects().get(guid);
            SEntity nextEntity;

            if (eobj instanceof SEntity)
            {
                nextEntity = (SEntity) eobj;
            }
            else
            {
                // Related objects with no GlobalId, or whose GUID does not map to an SEntity, are
                // skipped. The rest of the relation is still applied.
                continue; // invalid map entry!
            }

            // now relate the entity with the type
            newType.relate(SType.DEFINES_BY_TYPE_RELATION, nextEntity, reltypes.getGuid());
            // Each entity is related to the type and gets it as its type value. Objects that share
            // this relation share the one SType created above.
            nextEntity.type.setValue(newType, true);
        }
    }

    /**
     * Get the type class based on the class of the {@code element}.
     */
    private Class<? extends SType> typeClassFor(SEntity element)
    {
        // The first matching instanceof wins, so a subclass must be tested before any of its
        // superclasses. A null or unlisted element yields SType.class.
        Class<? extends SType> type = SType.class;
        if (element instanceof SWall)
        {
            type = SWallType.class;
        }
        else if (element instanceof SColumn)
        {
            type = SColumnType.class;
        }
        else if (element instanceof SBeam)
        {
            type = SBeamType.class;
        }
        else if (element instanceof SSlab)
        {
            type = SSlabType.class;
        }
        else if (element instanceof SRoof)
        {
            type = SRoofType.class;
        }
        else if (element instanceof SDoor)
        {
            type = SDoorType.class;
        }
        else if (element instanceof SFurniture)
        {
            type = SFurnitureType.class;
        }
        else if (element instanceof SLightFixture)
        {
            type = SLightFixtureType.class;
        }
        else if (element instanceof SRailing)
        {
            type = SRailingType.class;
        }
        else if (element instanceof SSpace)
        {
            type = SSpaceType.class;
        }
        else if (element instanceof SStair)
        {
            type = SStairType.class;
        }
        else if (element instanceof SWindow)
        {
            type = SWindowType.class;
        }
        else if (element instanceof SCovering)
        {
            type = SCoveringType.class;
        }

        else if (element instanceof SObject)
        {
            type = SObjectType.class;
        }
        else if (element instanceof SOpening)
        {
            type = SOpeningType.class;
        }
        else if (element instanceof SRailing)
        {
            type = SRailingType.class;
        }
        return type;
    }

    /**
     * Set the label of an SEntity with the label of an imported entity.
     */
    void applyLabel(IFCROOT entity, String guid)
    {
        SEntity soEntity = (SEntity) getModel().getImportedObjects().get(guid);
        if (soEntity != null)
        {
            String name = convertLabelToString(entity.getName());
            // A null name leaves the existing label unchanged.
            if (name != null)
            {
                soEntity.label.setValue(name, true);
            }
        }
    }

    /**
     * Set the BIM tool id of an SEntity with the tag of an imported entity.
     */
    void applyBimToolId(IFCELEMENT entity, String guid)
    {
        SEntity soEntity = (SEntity) getModel().getImportedObjects().get(guid);
        // Only SProduct entities get a BIM tool id. A missing tag leaves the current id unchanged.
        if (soEntity instanceof SProduct)
        {
            SProduct product = (SProduct) soEntity;
            IFCIDENTIFIER tag = entity.getTag();
            if (tag != null)
            {
                product.bimToolId = tag.getValue();
            }
        }
    }

    /**
     * Imports a list of processed IfcPRODUCT objects.
     * 
     */
    private void importProducts(ArrayList<IFCPRODUCT> products)
    {
        IFCPRODUCT product;
        // The counter is reset on every call, so the debug count covers only this batch.
        mappedGeometryCount = 0;
        // The size is read once before the loop. The loop covers only the products present when
        // the call starts.
        int size = products.size();

        for (int i = 0; i < size; i++)
        {
            product = products.get(i);
            importProduct(product);
        }
        if (mappedGeometryCount != 0)
        {
            logger.debug("Ifc mapped items: {}", mappedGeometryCount);
        }

        // The list is emptied after the pass, whatever each product's import produced.
        products.clear();
    }

    /**
     * Imports one IfcPRODUCT.
     * 
     * @param product
     *            the product whose geometry is imported
     */
    private GEntity importProduct(IFCPRODUCT product)
    {
        String guidKey = product.getGuid();
        SEntity sProduct = (SEntity) getModel().getImportedObjects().get(guidKey);
        if (sProduct == null)
        {
            // A product with no imported entity under its GUID is ignored and yields null.
            return null;
        }

        // Import representations for the current product.
        GEntity geometry = importIfcGeometry(guidKey, sProduct);

        // A product whose geometry could not be built is kept in the products field, and no layer
        // is assigned to it. Layers are assigned only when geometry exists.
        if (geometry == null)
        {
            products.add(product);
        }
        else
        {
            assignLayer(product, geometry);
        }

        return geometry;
    }

    /**
     * Check if {@code product} has MappedRepresentation.
     */
    private boolean hasMappedRepresentation(IFCPRODUCT product)
    {
        IFCREPRESENTATION_VECTOR representations = getRepresentations(product);
        if (representations != null)
        {
            for (int i = 0; i < representations.size(); i++)
            {
                Object representation = representations.get(i);
                if (representation instanceof IFCREPRESENTATION)
                {
                    IFCREPRESENTATION rep = (IFCREPRESENTATION) representation;
                    IFCLABEL repType = rep.getRepresentationType();
                    // The representation type is matched without regard to case, so
                    // "mappedrepresentation" also counts. Entries that are not IFCREPRESENTATION
                    // are skipped.
                    if (repType != null
                        && repType.getStringValue().compareToIgnoreCase("MappedRepresentation") == 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private IFCREPRESENTATION_VECTOR getRepresentations(IFCPRODUCT product)
    {
        // A product with no product representation yields null, not an empty vector.
        IFCPRODUCTREPRESENTATION productRepresentation = product.getRepresentation();
        if (productRepresentation != null)
            return productRepresentation.getRepresentations();
        return null;
    }

    private boolean hasOpenings(IFCPRODUCT product)
    {
        // Only building elements are checked. A null or empty openings list means no openings.
        if (product instanceof IFCBUILDINGELEMENT)
        {
            IFCBUILDINGELEMENT buildingElement = (IFCBUILDINGELEMENT) product;
            Vector openings = buildingElement.getHasOpenings();
            if (openings != null && !openings.isEmpty())
                return true;
        }
        return false;
    }

    private void clearMaterialCaches()
    {
        materialLayerSetMap = null;
        materialMap = null;
    }
}
