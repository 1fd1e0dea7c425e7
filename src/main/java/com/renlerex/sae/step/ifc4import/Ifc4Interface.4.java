package com.renlerex.sae.step.ifc4import;
import com.renlerex.sae.renlerex.SConnectedTo;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SConnectsPathElements;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.buildingservices.SPort;
import com.renlerex.sae.renlerex.construction.buildingservices.SServes;
import com.renlerex.sae.step.ifc4.IFCCOVERING;
import com.renlerex.sae.step.ifc4.IFCDEFINITIONSELECT;
import com.renlerex.sae.step.ifc4.IFCDISTRIBUTIONPORT;
import com.renlerex.sae.step.ifc4.IFCELEMENT;
import com.renlerex.sae.step.ifc4.IFCFEATUREELEMENTSUBTRACTION;
import com.renlerex.sae.step.ifc4.IFCFLOWDIRECTIONENUM;
import com.renlerex.sae.step.ifc4.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCMATERIAL;
import com.renlerex.sae.step.ifc4.IFCMATERIALLAYER;
import com.renlerex.sae.step.ifc4.IFCMATERIALLAYERSET;
import com.renlerex.sae.step.ifc4.IFCMATERIALLAYERSETUSAGE;
import com.renlerex.sae.step.ifc4.IFCMATERIALLIST;
import com.renlerex.sae.step.ifc4.IFCMATERIALSELECT;
import com.renlerex.sae.step.ifc4.IFCOBJECT;
import com.renlerex.sae.step.ifc4.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc4.IFCPORT;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCRELAGGREGATES;
import com.renlerex.sae.step.ifc4.IFCRELASSOCIATESMATERIAL;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSELEMENTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSPATHELEMENTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSPORTS;
import com.renlerex.sae.step.ifc4.IFCRELCONNECTSPORTTOELEMENT;
import com.renlerex.sae.step.ifc4.IFCRELCONTAINEDINSPATIALSTRUCTURE;
import com.renlerex.sae.step.ifc4.IFCRELCOVERSBLDGELEMENTS;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCRELSERVICESBUILDINGS;
import com.renlerex.sae.step.ifc4.IFCRELVOIDSELEMENT;
import com.renlerex.sae.step.ifc4.IFCROOT;
import com.renlerex.sae.step.ifc4.IFCSPATIALELEMENT;
import com.renlerex.sae.step.ifc4.IFCSYSTEM;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Model interface plug-in which converts IFC4 STEP file input to an SAE model.
 */
@ExtensionInterface
public class Ifc4Interface extends StepInterface
{

    /*
     * Resource bundle of common property sets by IFC class.
     */
    static final ResourceBundle propertySetBundle = ResourceBundle
            .getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    /**
     * Helper class for transferring architectural structure entity data.
     */
    final Ifc4ArchStructUtils archStructUtils = new Ifc4ArchStructUtils(this);

    /**
     * Helper class for transferring geometry.
     */
    final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);

    /**
     * Cache of imported material lists, keyed by a hash of the material definition.
     */
    protected transient HashMap<Integer, List<SMaterial>> materialLayerSetMap = null;

    /**
     * Cache of imported materials by their IFC material.
     */
    protected transient HashMap<IFCMATERIAL, SMaterial> materialMap = null;

    /**
     * Creates a voids relation from the opening to the voided building element. The opening's GUID
     * is passed before the building element's GUID, which is the reverse of the relating-first
     * order used for aggregates and containment.
     */
    protected void exportIfcRelVoidsElement(IFCRELVOIDSELEMENT rel)
    {
        rel.getGlobalId().getStringValue();
        String relatingElementGuid =
            rel.getRelatingBuildingElement().getGlobalId().getValue();
        IFCFEATUREELEMENTSUBTRACTION relatedOpeningElement = rel.getRelatedOpeningElement();
        String relatedElementGuid = relatedOpeningElement.getGlobalId().getValue();

        Class relationClass = SVoids.class;

        // By default, generate SVoids relation.
        // For recess openings, generate SPartiallyVoids relation.
        IFCLABEL objectType = relatedOpeningElement.getObjectType();
        // The object type is compared to "Recess" ignoring case, so "recess" and "RECESS" also
        // give SPartiallyVoids. A missing object type keeps SVoids.
        if (objectType != null &&
            objectType.getStringValue().compareToIgnoreCase("Recess") == 0)
        {
            relationClass = SPartiallyVoids.class;
        }
        createRelation(relationClass, rel, relatedElementGuid, relatingElementGuid);
    }

    /**
     * Creates a decomposition relation (for a relating element) or a containment relation
     * between the relating object and its related objects.
     *
     * @param rel As-is relationship
     */
    protected void exportIfcRelAggregates(IFCRELAGGREGATES rel)
    {
        Vector<String> relatedGuidVector = new Vector<>();
        IFCOBJECTDEFINITION ifcRelatingObject = rel.getRelatingObject();
        // The relation class depends on the relating object. An IfcElement parent gives
        // SDecomposes, and any other object definition, such as a spatial element, gives
        // SContains.
        Class relationClass = ifcRelatingObject instanceof IFCELEMENT ?
            SDecomposes.class : SContains.class;
        String relGuidValue = ifcRelatingObject.getGlobalId().getValue();
        for (IFCOBJECTDEFINITION relatedEntity : (List<IFCOBJECTDEFINITION>) (List) rel.getRelatedObjects())
        {
            IFCGLOBALLYUNIQUEID ifcAttrGlobalId = relatedEntity.getGlobalId();
            // Related objects without a GlobalId are skipped rather than passed on as null GUIDs.
            if (ifcAttrGlobalId != null)
            {
                relatedGuidVector.add(ifcAttrGlobalId.getValue());
            }
        }

        relateEntitiesFromVector(relationClass, rel, relGuidValue, relatedGuidVector);
    }

    /**
     * Puts all products contained in one spatial structure under a single SContains call, keyed by
     * the structure's GUID. Products without a GlobalId are skipped.
     */
    protected void exportIfcRelContainedInSpatialStructure(IFCRELCONTAINEDINSPATIALSTRUCTURE rel)
    {
        Vector<String> relatedGuidVector = new Vector<>();
        String relGuidValue = rel.getRelatingStructure().getGlobalId().getValue();
        for (IFCPRODUCT relatedEntity : (List<IFCPRODUCT>) (List) rel.getRelatedElements())
        {
            // Creating SContains relations to IfcProducts.
            IFCGLOBALLYUNIQUEID ifcAttrGlobalId = relatedEntity.getGlobalId();
            if (ifcAttrGlobalId != null)
            {
                relatedGuidVector.add(ifcAttrGlobalId.getValue());
            }
        }

        relateEntitiesFromVector(SContains.class, rel, relGuidValue, relatedGuidVector);
    }

    /**
     * Creates an SConnects relation from the relating element to the related element.
     *
     * @param rel IfcRelConnectsElements instance
     */
    private void exportIfcRelConnectsElements(IFCRELCONNECTSELEMENTS rel)
    {
        IFCELEMENT ifcRelatingElement = rel.getRelatingElement();

        createRelation(SConnects.class, rel,
            ifcRelatingElement.getGlobalId().getStringValue(),
            rel.getRelatedElement().getGlobalId().getStringValue());
    }

    /**
     * Creates a SAE relation for each building related to IfcRelServicesBuildings.
     *
     * @param rel IfcRelServicesBuildings relationship
     */
    private void exportIfcRelServicesBuildings(IFCRELSERVICESBUILDINGS rel)
    {
        IFCSYSTEM relatingSystem = rel.getRelatingSystem();
        if (relatingSystem != null)
        {
            List<IFCSPATIALELEMENT> relatedBuildings =
                (List<IFCSPATIALELEMENT>) (List) rel.getRelatedBuildings();
            String systemGuid = relatingSystem.getGlobalId().getStringValue();
            for (IFCSPATIALELEMENT relatedBuilding : relatedBuildings)
            {
                createRelation(SServes.class, rel,
                    systemGuid, relatedBuilding.getGlobalId().getStringValue());
            }
        }
    }

    /**
     * Creates an SConnectsPathElements relation between the relating and the related element.
     *
     * @param rel IfcRelConnectsPathElements instance
     */
    protected void exportIfcRelConnectsPathElements(IFCRELCONNECTSPATHELEMENTS rel)
    {
        String element1Guid = rel.getRelatingElement().getGlobalId().getStringValue();
        IFCELEMENT ifcRelatedElement = rel.getRelatedElement();
        String element2Guid = ifcRelatedElement.getGlobalId().getStringValue();
        createRelation(SConnectsPathElements.class, rel, element1Guid, element2Guid);
    }

    /**
     * Creates a covering relation from the related building element to its coverings.
     *
     * @param rel IfcRelCoversBldgElements
     */
    private void exportIfcRelCoversBldgElements(IFCRELCOVERSBLDGELEMENTS rel)
    {
        // Create SCovering-SElement relationship
        Vector<String> guidVector = new Vector<>();
        // The relating building element is cast to IFCOBJECTDEFINITION to reach its GlobalId.
        String relGuidValue = ((IFCOBJECTDEFINITION) rel.getRelatingBuildingElement()).getGlobalId()
            .getStringValue();
        for (IFCCOVERING relCoverings : (List<IFCCOVERING>) (List) rel.getRelatedCoverings())
        {
            IFCGLOBALLYUNIQUEID globalId = relCoverings.getGlobalId();

            if (globalId != null)
            {
                guidVector.add(globalId.getValue());
            }
        }

        // The building element is the relating side, and each covering GUID becomes a related
        // target.
        relateEntitiesFromVector(SCovering.COVERS_ELEMENTS_RELATION, rel, relGuidValue, guidVector);
    }

    /**
     * For each port connection that arrives at this rel's relating port, relates the elements that
     * contain the two ports. Only the first containing element of each port is used. A connection
     * is skipped when either port is not contained in an element.
     */
    private void exportIfcRelConnectsPortToElement(IFCRELCONNECTSPORTTOELEMENT rel)
    {
        // Go through the port connections of the relating port of this rel.
        for (IFCRELCONNECTSPORTS portConn : (List<IFCRELCONNECTSPORTS>) (List) rel.getRelatingPort()
                .getConnectedFrom())
        {
            // Fetch the element containing the relating port
            IFCPORT ifcRelatingPort = portConn.getRelatingPort();
            IFCELEMENT ifcRelatingElement = ifcRelatingPort.getContainedIn().isEmpty() ?
                null : ((IFCRELCONNECTSPORTTOELEMENT) ifcRelatingPort.getContainedIn().get(0))
                    .getRelatedElement();

            // Fetch the related port and the element containing it
            IFCPORT ifcRelatedPort = portConn.getRelatedPort();
            if (ifcRelatingElement != null && !ifcRelatedPort.getContainedIn().isEmpty())
            {
                IFCELEMENT ifcRelatedElement = ((IFCRELCONNECTSPORTTOELEMENT) ifcRelatedPort
                    .getContainedIn().get(0)).getRelatedElement();

                // Creating SConnects relation between relating and related elements.
                createRelation(SConnects.class, rel,
                    ifcRelatingElement.getGlobalId().getStringValue(),
                    ifcRelatedElement.getGlobalId().getStringValue());

                // Creating SConnectedTo relation between the relating and the related ports.
                SConnectedTo connectedTo =
                    (SConnectedTo)createRelation(SConnectedTo.class, rel,
                        ifcRelatingElement.getGlobalId().getStringValue(),
                        ifcRelatedElement.getGlobalId().getStringValue());
                // The SConnectedTo relation is keyed by the two element GUIDs, not the port GUIDs.
                // The ports are attached afterwards with the relating port first. New SPort
                // objects are built for every connection.
                SPort relatingPort = createPort(ifcRelatingPort);
                SPort relatedPort = createPort(ifcRelatedPort);
                connectedTo.relatePorts(relatingPort, relatedPort);
            }
        }
    }

    /**
     * The port's name label becomes the port name and its description becomes the category. A flow
     * direction is read only from an IfcDistributionPort and stays null for other ports or when it
     * is unset.
     */
    private SPort createPort(IFCPORT ifcPort)
    {
        String portGuid = ifcPort.getGlobalId().getStringValue();
        String portName = convertLabelToString(ifcPort.getName());
        String portCategory = convertLabelToString(ifcPort.getDescription());
        String portFlowDirection = null;

        if (ifcPort instanceof IFCDISTRIBUTIONPORT)
        {
            IFCFLOWDIRECTIONENUM ifcFlowDirection =
                ((IFCDISTRIBUTIONPORT)ifcPort).getFlowDirection();
            portFlowDirection = ifcFlowDirection != null ? ifcFlowDirection.getStringValue() : null;
        }
        return new SPort(portGuid, portFlowDirection, portName, portCategory);
    }

    /**
     * Retrieves the list of materials for an IfcMaterialSelect clause.
     *
     * @param ifcMaterialSelect The IfcMaterialSelect clause.
     *
     * @return The list of materials.
     */
    protected List<SMaterial> getMaterialList(IFCMATERIALSELECT ifcMaterialSelect)
    {
        // The cache is created lazily and lives for the life of this interface.
        if (this.materialLayerSetMap == null)
        {
            this.materialLayerSetMap = new HashMap<>(51);
        }
        // Check if there is already a stored instance of this layer set.
        Integer hashKey = getMaterialSelectKey(ifcMaterialSelect);
        // Lookup is by a content key, not by entity identity. Usages and layer sets with the same
        // set name, material names and thicknesses therefore share one cached list.
        List<SMaterial> materialLayerSet = this.materialLayerSetMap.get(hashKey);

        // No cached layer set found, so import a new one and store it in the HashMap.
        if (materialLayerSet == null)
        {
            if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
            {
                IFCMATERIALLAYERSET ifcLayerSet =
                        ((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet();

                if (ifcLayerSet != null)
                {
                    // A layer set without layers yields null, which is returned to the caller and
                    // not cached.
                    materialLayerSet = ifcLayerSet.getMaterialLayers() != null ?
                        collectLayerMaterials(ifcLayerSet.getMaterialLayers()) : null;
                }
            }
            else if (ifcMaterialSelect instanceof IFCMATERIAL)
            {
                SMaterial material = getMaterial((IFCMATERIAL)ifcMaterialSelect);
                if (material != null)
                {
                    materialLayerSet = new ArrayList<>(1);
                    materialLayerSet.add(material);
                }
            }
            else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
            {
                List<IFCMATERIAL> materials =
                        (List<IFCMATERIAL>) (List) ((IFCMATERIALLIST)ifcMaterialSelect).getMaterials();
                materialLayerSet = new ArrayList<>(materials.size());
                for (IFCMATERIAL material : materials)
                {
                    SMaterial sMaterial = getMaterial(material);
                    if (sMaterial != null)
                    {
                        materialLayerSet.add(sMaterial);
                    }
                }
            }
            else if (ifcMaterialSelect instanceof IFCMATERIALLAYERSET)
            {
                materialLayerSet =
                        collectLayerMaterials(((IFCMATERIALLAYERSET)ifcMaterialSelect).getMaterialLayers());
            }
            // Only non-null lists are cached, so an unresolvable select is evaluated again on
            // every call. Select types not handled above return null.
            if (materialLayerSet != null && hashKey != null)
            {
                this.materialLayerSetMap.put(hashKey, materialLayerSet);
            }
        }
        return materialLayerSet;
    }

    /**
     * Collects the given material layers as a list of materials.
     *
     * @param materialLayers The material layers.
     *
     * @return The list of materials collected from the layers.
     */
    private List<SMaterial> collectLayerMaterials(List<IFCMATERIALLAYER> materialLayers)
    {
        // Layers whose material comes back null are left out, so the result can be shorter than
        // the input. The order follows the layer order.
        List<SMaterial> result = new ArrayList<>(materialLayers.size());
        for (IFCMATERIALLAYER layer : materialLayers)
        {
            SMaterial material = getMaterial(layer);
            if (material != null)
            {
                result.add(material);
            }
        }
        return result;
    }

    /**
     * Flattens a material select into its IFCMATERIAL instances, appending them to result in
     * traversal order. Duplicates are kept, and a null select or a layer without a material adds
     * nothing.
     */
    private void collectMaterials(IFCMATERIALSELECT ifcMaterialSelect, ArrayList<IFCMATERIAL> result)
    {
        if (ifcMaterialSelect instanceof IFCMATERIAL)
        {
            result.add((IFCMATERIAL)ifcMaterialSelect);
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLAYER)
        {
            collectMaterials(((IFCMATERIALLAYER)ifcMaterialSelect).getMaterial(), result);
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
        {
            collectMaterials(((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet(), result);
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLAYERSET)
        {
            for (IFCMATERIALLAYER materialLayer : (List<IFCMATERIALLAYER>) (List)
                    ((IFCMATERIALLAYERSET) ifcMaterialSelect).getMaterialLayers())
            {
                collectMaterials(materialLayer, result);
            }
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
        {
            for (Object material :
                    ((IFCMATERIALLIST) ifcMaterialSelect).getMaterials())
            {
                if (material != null)
                {
                    result.add((IFCMATERIAL) material);
                }
            }
        }
    }

    /**
     * Returns the SMaterial corresponding to the given IFC material layer.
     *
     * @param materialLayer An IfcMaterialLayer instance.
     *
     * @return A SMaterial instance.
     */
    protected SMaterial getMaterial(IFCMATERIALLAYER materialLayer)
    {
        // Lookup uses the layer's IFCMATERIAL. A material already cached through
        // getMaterial(IFCMATERIAL) is returned unchanged, without this layer's thickness.
        // Materials created here carry this layer's thickness and are not added to materialMap.
        if (this.materialMap == null)
        {
            this.materialMap = new HashMap<>(51);
        }

        double thickness;
        String materialName;
        // Check if this material is already in the map.
        IFCMATERIAL ifcMaterial = materialLayer.getMaterial();
        SMaterial material = this.materialMap.get(ifcMaterial);

        if (material == null)
        {
            material = getModel().create(SMaterial.class);
            if (ifcMaterial != null)
            {
                materialName = convertLabelToString(ifcMaterial.getName());
                if (materialName != null)
                {
                    material.name.setValue(materialName, true);
                }
            }

            // Set the layer thickness to the material
            if (material != null)
            {
                // writeReference turns the layer thickness measure into a double.
                thickness = writeReference((Object) materialLayer.getLayerThickness());
                material.thickness.setValue(thickness, true);
            }
        }
        return material;
    }

    /**
     * Returns the SMaterial corresponding to the given IFC material.
     *
     * @param ifcMaterial An IFC material instance.
     *
     * @return A SMaterial instance.
     */
    protected SMaterial getMaterial(IFCMATERIAL ifcMaterial)
    {
        // Caches one SMaterial per IFCMATERIAL instance. HashMap accepts a null key, so every null
        // material maps to the same unnamed SMaterial.
        if (this.materialMap == null)
        {
            this.materialMap = new HashMap<>(51);
        }

        // Check if this material is already in the map.
        SMaterial material = this.materialMap.get(ifcMaterial);

        String materialName;
        if (material == null)
        {
            material = getModel().create(SMaterial.class);

            if (ifcMaterial != null)
            {
                materialName = convertLabelToString(ifcMaterial.getName());
                if (materialName != null)
                {
                    material.name.setValue(materialName, true);
                }
            }

            this.materialMap.put(ifcMaterial, material);
        }
        return material;
    }

    /**
     * Returns the key for the IfcMaterialSelect entity that can be used in HashMap.
     *
     * @param ifcMaterialSelect An IfcMaterialSelect instance.
     *
     * @return The hash key.
     */
    private Integer getMaterialSelectKey(IFCMATERIALSELECT ifcMaterialSelect)
    {
        // Selects of other types get key 0, and so does a usage whose layer set is null.
        int result = 0;

        // If IFCMATERIALLAYERSETUSAGE, get the IFCMATERIALLAYERSET definition.
        if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
        {
            IFCMATERIALLAYERSET materialLayerSet = ((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet();
            if (materialLayerSet != null)
            {
                // A usage is replaced by its layer set, so all usages of one set share a key with
                // the set itself.
                ifcMaterialSelect = materialLayerSet;
            }
        }

        if (ifcMaterialSelect instanceof IFCMATERIALLAYERSET)
        {
            StringBuilder builder = new StringBuilder(30);
            IFCMATERIALLAYERSET materialLayerSet = (IFCMATERIALLAYERSET)ifcMaterialSelect;
            String layerSetName = convertLabelToString(materialLayerSet.getLayerSetName());
            if (layerSetName != null)
            {
                builder.append(layerSetName).append(',');
            }

            String name;
            for (IFCMATERIALLAYER materialLayer : (List<IFCMATERIALLAYER>) (List) materialLayerSet.getMaterialLayers())
            {
                IFCMATERIAL ifcMaterial = materialLayer.getMaterial();
                if (ifcMaterial != null)
                {
                    name = convertLabelToString(ifcMaterial.getName());
                    if (name != null)
                    {
                        builder.append(name).append(',');
                    }
                }
                // Thickness is appended for every layer, even one without a named material. Sets
                // that differ only in thickness get different keys. For example, set "Ext" with
                // Brick 0.1 and Insulation 0.05 hashes the string
                // "Ext,Brick,0.1,Insulation,0.05,".
                builder.append(writeReference((Object) materialLayer.getLayerThickness())).append(',');
            }

            // Creates a hash key using the hashCode method of the String class.
            result = builder.toString().hashCode();
        }
        else if (ifcMaterialSelect instanceof IFCMATERIAL)
        {
            // A single material is keyed by its name's hash. Two material instances with the same
            // name share one cached list.
            result = convertLabelToString(((IFCMATERIAL)ifcMaterialSelect).getName()).hashCode();
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
        {
            // A material list is keyed by the entity's own hashCode rather than by its contents.
            result = ifcMaterialSelect.hashCode();
        }

        return Integer.valueOf(result);
    }

    /**
     * Sets thickness to an element using its material layer assignment (if available).
     *
     * @param ifcMaterialSelect material assignment of the element
     * @param element SAE element to which the thickness attribute is set
     */
    protected void setThicknessFromMaterial(IFCMATERIALSELECT ifcMaterialSelect, SElement element)
    {
        // Only an IfcMaterialLayerSetUsage contributes. Its layer thicknesses are summed, so 0.1
        // and 0.05 give 0.15. A bare layer set or a single material leaves the total at 0.
        double thickness = 0.0;

        if (ifcMaterialSelect instanceof IFCMATERIALLAYERSETUSAGE)
        {
            IFCMATERIALLAYERSET materialLayerSet =
                    ((IFCMATERIALLAYERSETUSAGE)ifcMaterialSelect).getForLayerSet();
            if (materialLayerSet != null)
            {
                for (IFCMATERIALLAYER materialLayer : (List<IFCMATERIALLAYER>) (List) materialLayerSet.getMaterialLayers())
                {
                    thickness += writeReference((Object) materialLayer.getLayerThickness());
                }
            }
        }
        else if (ifcMaterialSelect instanceof IFCMATERIALLIST)
        {
            // Thickness is not taken from an IfcMaterialList.
        }

        // A total of zero or less leaves the element unchanged. Only walls, slabs and roofs
        // receive the thickness.
        if (thickness > 0.0)
        {
            if (element instanceof SWall)
            {
                ((SWall)element).thickness.setDoubleValue(thickness);
            }
            else if (element instanceof SSlab)
            {
                ((SSlab)element).thickness.setDoubleValue(thickness);
            }
            else if (element instanceof SRoof)
            {
                ((SRoof)element).thickness.setDoubleValue(thickness);
            }
        }
    }

    /**
     * Maps the relation between material and related objects.
     *
     * @param rel the IfcRelAssociatesMaterial relationship instance
     */
    protected void exportIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL rel)
    {
        // Without a relating material, no object is assigned anything.
        IFCMATERIALSELECT ifcMaterialSelect = rel.getRelatingMaterial();
        if (ifcMaterialSelect == null)
        {
            return;
        }
        List<SMaterial> materialList = getMaterialList(ifcMaterialSelect);

        for (IFCDEFINITIONSELECT rootAttr : (List<IFCDEFINITIONSELECT>) (List) rel.getRelatedObjects())
        {
            // A type object's material goes both to the objects typed by it and to its resolved
            // SType. Every other related object is treated as an IFCROOT and matched by its
            // GlobalId.
            if (rootAttr instanceof IFCTYPEOBJECT)
            {
                assignMaterialToTypedObjects(ifcMaterialSelect, materialList,
                    (IFCTYPEOBJECT)rootAttr);
                setTypeMaterial((IFCTYPEOBJECT)rootAttr, materialList);
            }
            else
            {
                assignMaterialToElement(ifcMaterialSelect, materialList,
                    ((IFCROOT)rootAttr).getGlobalId(), true);
            }
        }
    }

    /**
     * Sets the material for the resolved type object for the given IfcTypeObject instance.
     * First resolves the type then sets its material.
     *
     * @param typeObject IfcTypeObject instance.
     * @param materialList Material list for IfcMaterialSelect.
     */
    private void setTypeMaterial(IFCTYPEOBJECT typeObject, List<SMaterial> materialList)
    {
        // When the type cannot be resolved, no material is set on a type.
        SType resolvedType = resolveType(typeObject);
        if (resolvedType != null)
        {
            resolvedType.material.setValue(materialList);
        }
    }

    /**
     * Resolves SType for the given IfcTypeObject. Retrieves the related objects using
     * IfcRelDefinesByType relationship with an element that the IfcTypeObject relates to.
     *
     * @param typeObject the IfcTypeObject instance
     * @return SType, the imported type object. NULL if the type can not be converted
     */
    SType resolveType(IFCTYPEOBJECT typeObject)
    {
        SEntity relatedEntity;
        IFCGLOBALLYUNIQUEID relObject;
        Class<? extends SType> renlerexType = null;

        // The type class comes from the already imported entities typed by this object, looked up
        // by GUID. The break leaves only the inner loop. Each further IfcRelDefinesByType sets
        // renlerexType again, so the last relationship scanned decides the result.
        for (IFCRELDEFINESBYTYPE relType : (Iterable<IFCRELDEFINESBYTYPE>) (Iterable) typeObject.getTypes())
        {
            // Type class is resolved from the imported SEntity related to the type via
            // IfcRelDefinesByType relationship.
            for (IFCOBJECT typeSelect : (List<IFCOBJECT>) (List) relType.getRelatedObjects())
            {
                relObject = typeSelect.getGlobalId();
                relatedEntity = (SEntity) getModel().getImportedObjects().get(relObject.getValue());
                renlerexType = typeClassFor(relatedEntity);
                if (renlerexType != null)
                {
                    break;
                }
            }
        }

        return importTypeObject(typeObject, renlerexType);
    }

    SType importTypeObject(IFCTYPEOBJECT typeObject, Class<? extends SType> renlerexType)
    {
        String typeName = convertLabelToString(typeObject.getName());
        // A type is imported only when both a type class and a name are known. Otherwise null is
        // returned.
        if (renlerexType == null || typeName == null)
        {
            return null;
        }

        IFCGLOBALLYUNIQUEID globalId = typeObject.getGlobalId();
        // A type object without a GlobalId is imported with a null GUID.
        String guid = globalId != null ? globalId.getStringValue() : null;
        SType resolvedType = importType(renlerexType, typeName, guid);
        String description = convertLabelToString(typeObject.getDescription());
        resolvedType.description.setValue(description, true);

        return resolvedType;
    }

}
