package com.renlerex.sae.step;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBeamType;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SColumnType;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCDOORSTYLE;
import com.renlerex.sae.step.ifc2x.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCMATERIALDEFINITIONREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCMATERIALDEFINITIONREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYER;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYERSET;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYERSETUSAGE;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYER_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLIST;
import com.renlerex.sae.step.ifc2x.IFCMATERIALSELECT;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCOBJECT;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCRELASSOCIATESMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYTYPE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATIONITEM_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCROOT;
import com.renlerex.sae.step.ifc2x.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc2x.IFCWINDOW;
import com.renlerex.sae.step.ifc2x.IFCWINDOWSTYLE;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STEP interface implementation that handles IFC2x STEP files.
 */
@ExtensionInterface
public class Ifc2xInterface
	extends StepInterface
{

    /**
     * Loaded once when the class is initialised. A missing bundle makes getBundle throw
     * MissingResourceException and the class fails to load.
     */
    static final ResourceBundle commonPropertySetBundle =
            ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private final ProfileConverter entityHelper = new ProfileConverter(this);
    private final Ifc2xPropertySetUtils propertySetUtils = new Ifc2xPropertySetUtils(this);

    /**
     * Transient, so the cache is not part of the serialized form and starts as null again after
     * deserialization.
     */
    protected transient HashMap<IFCMATERIAL, SMaterial> materialMap = null;

    /**
     * Flattens any material select into plain materials, in order: a usage goes to its layer set,
     * a set to its layers, a layer to its material. A layer without a material adds nothing,
     * because null matches no branch. Null entries of a list are skipped.
     */
    private void collectMaterials(
        IFCMATERIALSELECT materialSelect,
        ArrayList<IFCMATERIAL> materials)
    {
        if (materialSelect instanceof IFCMATERIAL) {
            materials.add((IFCMATERIAL) materialSelect);
        }
        else if (materialSelect instanceof IFCMATERIALLAYER) {
            collectMaterials(((IFCMATERIALLAYER) materialSelect).getMaterial(), materials);
        }
        else if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            collectMaterials(((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet(), materials);
        }
        else if (materialSelect instanceof IFCMATERIALLAYERSET) {
            IFCMATERIALLAYER_VECTOR layers = ((IFCMATERIALLAYERSET) materialSelect).getMaterialLayers();
            if (layers != null && !layers.isEmpty()) {
                for (Iterator it = layers.iterator(); it.hasNext();) {
                    IFCMATERIALLAYER layer = (IFCMATERIALLAYER) it.next();
                    collectMaterials(layer, materials);
                }
            }
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
            IFCMATERIAL_VECTOR mats = ((IFCMATERIALLIST) materialSelect).getMaterials();
            if (mats != null && !mats.isEmpty()) {
                for (Object o : mats) {
                    if (o != null) {
                        materials.add((IFCMATERIAL) o);
                    }
                }
            }
        }
    }

    /**
     * Names the material after the layer's material and sets its thickness to the layer thickness
     * converted by toLengthValue.
     */
    protected SMaterial getMaterial(IFCMATERIALLAYER layer)
    {
        if (materialMap == null) {
            // Created lazily. Both getMaterial overloads share this map.
            materialMap = new HashMap<>(51);
        }
        SMaterial sgMat = materialMap.get(layer);

        if (sgMat == null) {
            sgMat = (SMaterial) getModel().create(SMaterial.class);

            if (layer != null) {
                IFCMATERIAL ifcMaterial = layer.getMaterial();
                if (ifcMaterial != null) {
                    String matName = convertLabelToString(ifcMaterial.getName());
                    if (matName != null) {
                        sgMat.name.setValue(matName, true);
                    }
                }
            }

            if (sgMat != null) {
                double layerThickness = toLengthValue(layer.getLayerThickness());
                sgMat.thickness.setValue(layerThickness, true);
            }
        }

        return sgMat;
    }

    /**
     * One SMaterial per IFCMATERIAL, so every reference to the same material shares one object. A
     * null material is a valid HashMap key and yields a single unnamed material.
     */
    protected SMaterial getMaterial(IFCMATERIAL material)
    {
        if (materialMap == null) {
            materialMap = new HashMap<>(51);
        }
        SMaterial result = (SMaterial) materialMap.get(material);
        if (result == null) {
            result = (SMaterial) getModel().create(SMaterial.class);
            if (material != null) {
                String name = convertLabelToString(material.getName());
                if (name != null) {
                    result.name.setValue(name, true);
                }
            }
            materialMap.put(material, result);
        }

        return result;
    }

    /**
     * Builds a key that is equal for equal layer build-ups. A usage is replaced by its layer set,
     * so usages sharing one set get the same key. Example: set "W1" with layers Brick 0.1 and
     * Insulation 0.05 hashes the string "W1,Brick,0.1,Insulation,0.05,". A list hashes as its own
     * object. Any other select gives 0.
     */
    private Integer hashMaterialSelect(IFCMATERIALSELECT materialSelect)
    {
        int hash = 0;
        if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            IFCMATERIALLAYERSET layerSet = ((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet();
            if (layerSet != null) {
                materialSelect = layerSet;
            }
        }
        if (materialSelect instanceof IFCMATERIALLAYERSET) {
            StringBuilder sb = new StringBuilder(30);
            IFCMATERIALLAYERSET layerset = (IFCMATERIALLAYERSET) materialSelect;
            String name = convertLabelToString(layerset.getLayerSetName());
            if (name != null) {
                sb.append(name).append(',');
            }
            for (Iterator it = layerset.getMaterialLayers().iterator(); it.hasNext();) {
                IFCMATERIALLAYER layer = (IFCMATERIALLAYER) it.next();
                IFCMATERIAL material = layer.getMaterial();
                if (material != null) {
                    String matName = convertLabelToString(material.getName());
                    if (matName != null) {
                        sb.append(matName).append(',');
                    }
                }
                sb.append(toLengthValue(layer.getLayerThickness())).append(',');
            }
            hash = sb.toString().hashCode();
        }
        else if (materialSelect instanceof IFCMATERIAL) {
            hash = convertLabelToString(((IFCMATERIAL) materialSelect).getName()).hashCode();
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
            hash = materialSelect.hashCode();
        }
        return new Integer(hash);
    }

    /**
     * A name exists only for a layer set usage (the set name) or a single material. Anything else
     * gives null. Surrounding blanks are trimmed.
     */
    private String getMaterialName(IFCMATERIALSELECT materialSelect)
    {
        String result = null;
        if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            IFCMATERIALLAYERSET layerSet = ((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet();
            if (layerSet != null) {
                result = convertLabelToString(layerSet.getLayerSetName());
            }
        }
        else if (materialSelect instanceof IFCMATERIAL) {
            result = convertLabelToString(((IFCMATERIAL) materialSelect).getName());
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
        }
        if (result != null) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Gives walls, columns, beams, slabs and roofs a type named after the material. Without a name
     * no type is set. Thickness is the sum of the usage's layers, for example 0.1 + 0.05 = 0.15.
     * It goes only to walls, slabs and roofs, so columns and beams get a type but no thickness.
     */
    protected void setTypeFromMaterial(IFCMATERIALSELECT materialSelect, SElement element)
    {
        String materialName = getMaterialName(materialSelect);
        double totalThickness = 0.0;
        if (materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
            IFCMATERIALLAYERSET layerset =
                    ((IFCMATERIALLAYERSETUSAGE) materialSelect).getForLayerSet();
            if (layerset != null) {
                for (Iterator it = layerset.getMaterialLayers().iterator(); it.hasNext();) {
                    IFCMATERIALLAYER layer = (IFCMATERIALLAYER) it.next();
                    totalThickness += toLengthValue(layer.getLayerThickness());
                }
            }
        }
        else if (materialSelect instanceof IFCMATERIALLIST) {
        }
        if (materialName != null) {
            Class typeClass = null;
            if (element instanceof SWall) {
                typeClass = SWallType.class;
            }
            else if (element instanceof SColumn) {
                typeClass = SColumnType.class;
            }
            else if (element instanceof SBeam) {
                typeClass = SBeamType.class;
            }
            else if (element instanceof SSlab) {
                typeClass = SSlabType.class;
            }
            else if (element instanceof SRoof) {
                typeClass = SRoofType.class;
            }
            if (typeClass != null) {
                SType type = importType(typeClass, materialName);
                logger.debug("Setting type from material for {}", element.getUniqueId());
                element.type.setValue(type, true);
            }
        }
        // A zero sum, as for sets without layers or selects other than a usage, leaves the
        // element's thickness unchanged.
        if (totalThickness > 0.0) {
            if (element instanceof SWall) {
                ((SWall) element).thickness.setDoubleValue(totalThickness);
            }
            else if (element instanceof SSlab) {
                ((SSlab) element).thickness.setDoubleValue(totalThickness);
            }
            else if (element instanceof SRoof) {
                ((SRoof) element).thickness.setDoubleValue(totalThickness);
            }
        }
    }

    /**
     * Exports an IfcRelAssociatesMaterial.
     *
     * @param relAssociate an IfcRelAssociatesMaterial instance, not null.
     */
    protected void exportIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL relAssociate)
    {
        // Put the related objects to the model entities
        IFCMATERIALSELECT materialSelect = relAssociate.getRelatingMaterial();
        // A relationship without a relating material changes nothing.
        if (materialSelect == null) {
            return;
        }
        // The SMaterial list is built once for the relationship and given to every related object.
        List sgMaterials = getMaterialList(materialSelect);
        for (Iterator it = relAssociate.getRelatedObjects().iterator();
             it.hasNext();) {
            IFCROOT root = (IFCROOT) it.next();
            // A type object passes its material both to every occurrence it types and to the type
            // itself. Occurrences already holding a material keep it.
            if (root instanceof IFCTYPEOBJECT) {
                applyMaterialToTypedObjects(materialSelect, sgMaterials, (IFCTYPEOBJECT) root);
                applyMaterialsToType((IFCTYPEOBJECT) root, sgMaterials);
            }
            else {
                // Direct association, so any material already on the element is replaced.
                applyMaterialToElement(materialSelect, sgMaterials, root.getGlobalId(), true);
            }
        }
    }

    private void applyMaterialsToType(IFCTYPEOBJECT root, List<SMaterial> sgMaterials)
    {
        SType ifcType = resolveType(root);
        // No type is created when no typed occurrence gives a type class, and then the material is
        // not stored on a type.
        if (ifcType != null) {
            ifcType.material.setValue(sgMaterials);
        }
    }

    /**
     * The type class comes from the imported entities this type object types. Those objects must
     * already be in the imported map under their GUID. If no entity gives a class, createType
     * returns null and nothing is registered.
     */
    SType resolveType(IFCTYPEOBJECT root)
    {
        Class ifcTypeClass = null;
        IFCRELDEFINESBYTYPE_VECTOR defTypeRels = root.getObjectTypeOf();
        if (defTypeRels != null) {
            for (Iterator reldefIt = defTypeRels.iterator(); reldefIt.hasNext();) {
                IFCRELDEFINESBYTYPE rel = (IFCRELDEFINESBYTYPE) reldefIt.next();
                for (Object o : rel.getRelatedObjects()) {
                    if (o != null) {
                        IFCGLOBALLYUNIQUEID guid = ((IFCOBJECT) o).getGlobalId();
                        SEntity entity = (SEntity) getModel().getImportedObjects().get(guid.getValue());
                        ifcTypeClass = typeClassFor(entity);
                        if (ifcTypeClass != null) {
                            break;
                        }
                    }
                }
            }
        }
        return createType(root, ifcTypeClass);
    }

    SType createType(IFCTYPEOBJECT root, Class<? extends SType> typeClass)
    {
        // A missing name becomes an empty string, so the type is still imported.
        String n = convertLabelToString(root.getName());
        if (n == null) {
            n = "";
        }
        if (typeClass != null) {
            IFCGLOBALLYUNIQUEID guid = root.getGlobalId();
            SType ifcType = importType(typeClass, n, guid != null ? guid.getStringValue() : null);
            String desc = convertLabelToString(root.getDescription());
            ifcType.description.setValue(desc, true);

            // Registered under its type object so it can be found from that object later.
            typeRegistry.registerType(root, ifcType);

            return ifcType;
        }
        return null;
    }

    /**
     * Exports a material from an IfcRelAssociatesMaterial.
     *
     * @param relAssociate an IfcRelAssociatesMaterial instance, not null.
     */
    protected void exportMaterialFromIfcRelAssociatesMaterial(IFCRELASSOCIATESMATERIAL relAssociate)
    {
        IFCMATERIALSELECT materialSelect = relAssociate.getRelatingMaterial();
        // Without a relating material there is no material info to look for.
        if (materialSelect == null) {
            return;
        }

        ArrayList<IFCMATERIAL> allMaterials = new ArrayList<>();
        collectMaterials(materialSelect, allMaterials);

        MaterialInfo materialInfo = null;
        if (!allMaterials.isEmpty()) {
            Iterator<IFCMATERIAL> iter = allMaterials.iterator();
            // Stops at the first material whose representations yield material info. Materials are
            // tried in the order collectMaterials produced them, so layer order decides.
            while (iter.hasNext() && materialInfo == null) {
                IFCMATERIALDEFINITIONREPRESENTATION_VECTOR representations = iter.next().getHasRepresentation();
                if (representations != null && representations.size() > 0) {
                    Iterator representationsIter = representations.iterator();
                    while (representationsIter.hasNext() && materialInfo == null) {
                        materialInfo = findMaterialInfo((IFCMATERIALDEFINITIONREPRESENTATION) representationsIter.next());
                    }
                }
            }
        }
        // No representation gave material info, so the related geometry is left untouched.
        if (materialInfo == null) {
            return;
        }

        // Put the related objects to the model entities
        for (Iterator it = relAssociate.getRelatedObjects().iterator(); it.hasNext();) {
            IFCROOT root = (IFCROOT) it.next();
            IFCGLOBALLYUNIQUEID guid = root.getGlobalId();
            // Objects without a GUID cannot be found in the imported map and are skipped.
            if (guid != null) {
                Object entity = getModel().getImportedObjects().get(guid.getValue());
                if (entity instanceof SElement) {
                    GEntity geom = ((SElement) entity).getGeometry();
                    // Only the first material info reaching a geometry is kept. Later
                    // relationships for the same element leave it as is.
                    if (geom != null && geom.getImportedMaterialInfo() == null) {
                        geom.setImportedMaterialInfo(materialInfo);
                    }
                }
            }
        }
    }

    /**
     * Returns the first item, in representation order, for which findMaterial gives material info.
     * Returns null for a null or empty representation.
     */
    private MaterialInfo findMaterialInfo(
        IFCMATERIALDEFINITIONREPRESENTATION representation)
    {
        MaterialInfo materialInfo = null;
        if (representation != null) {
            IFCREPRESENTATION_VECTOR reprVect = representation.getRepresentations();
            if (reprVect != null && !reprVect.isEmpty()) {
                Iterator iter = reprVect.iterator();
                while (iter.hasNext()) {
                    IFCREPRESENTATION repr = (IFCREPRESENTATION) iter.next();
                    IFCREPRESENTATIONITEM_VECTOR reprItems = repr.getItems();
                    if (reprItems != null) {
                        Iterator itemsIter = reprItems.iterator();
                        while (itemsIter.hasNext()) {
                            IFCREPRESENTATIONITEM item = (IFCREPRESENTATIONITEM) itemsIter.next();
                            materialInfo = findMaterial(item);
                            if (materialInfo != null) {
                                break; // an item has material info, stop here.
                            }
                        }
                        if (materialInfo != null) {
                            break; // one of the representations had material info, stop here.
                        }
                    }
                }
            }
        }
        return materialInfo;
    }

    private void applyMaterialToTypedObjects(
        IFCMATERIALSELECT materialSelect,
        List<SMaterial> sgMaterials,
        IFCTYPEOBJECT root)
    {
        // Every occurrence typed by this type object gets the material without overwrite. An
        // explicit association on the occurrence therefore takes precedence.
        IFCRELDEFINESBYTYPE_VECTOR typeRels = root.getObjectTypeOf();
        if (typeRels != null) {
            for (Iterator relIt = typeRels.iterator(); relIt.hasNext();) {
                IFCRELDEFINESBYTYPE typeRel = (IFCRELDEFINESBYTYPE) relIt.next();
                Iterator roots = typeRel.getRelatedObjects().iterator();
                while (roots.hasNext()) {
                    IFCOBJECT rootObj = (IFCOBJECT) roots.next();
                    applyMaterialToElement(materialSelect, sgMaterials, rootObj.getGlobalId(), false);
                }
            }
        }
    }

    private void applyMaterialToElement(
        IFCMATERIALSELECT materialSelect,
        List<SMaterial> sgMaterials,
        IFCGLOBALLYUNIQUEID guid,
        boolean overwrite)
    {
        if (guid != null) {
            SEntity entity =
                    (SEntity) getModel().getImportedObjects().get(guid.getValue());
            // Direct associations pass overwrite as true and replace any material. Those inherited
            // through a type only fill elements that have none yet. A direct association therefore
            // wins whether it is processed before or after the type's.
            if (entity instanceof SElement && (overwrite || !((SElement) entity).material.isValue())) {
                ((SElement) entity).material.setValue(sgMaterials, true);
                setTypeFromMaterial(materialSelect, (SElement) entity);
            }
        }
    }

    /**
     * @param typeClass   type class to create
     * @param productType ifcproduct type object to refer to
     * @param <T>         type of generic type
     * @return created SG type class object or null
     */
    private <T extends SType> T findProductType(Class<T> typeClass, IFCPRODUCT productType)
    {
        // The reference value comes first. Only doors and windows fall back to the name of their
        // door or window style.
        String typeName = getReferenceValue((IFCOBJECT) productType);
        if ((typeName == null) && (productType instanceof IFCDOOR || productType instanceof IFCWINDOW)) {
            typeName = getTypeStyleName(productType);
            if (typeName != null) {
                logger.debug("Getting type from style for door/window: {}", productType.getGuid());
            }
        }
        // Without any name no type is imported and null is returned.
        if (typeName != null) {
            return importType(typeClass, typeName);
        }
        else {
            return null;
        }
    }

    /**
     * When several matching styles are attached, the last one in the list gives the name. Null if
     * none matches the product kind.
     */
    private String getTypeStyleName(IFCPRODUCT productType)
    {
        String typeName = null;
        IFCRELDEFINES_VECTOR definingList = productType.getIsDefinedBy();
        if (definingList != null) {
            for (Iterator iter = definingList.iterator(); iter.hasNext();) {
                IFCRELDEFINES relDef = (IFCRELDEFINES) iter.next();
                if (relDef instanceof IFCRELDEFINESBYTYPE) {
                    IFCTYPEOBJECT styleType = ((IFCRELDEFINESBYTYPE) relDef).getRelatingType();
                    if (productType instanceof IFCDOOR && styleType instanceof IFCDOORSTYLE) {
                        typeName = convertLabelToString(((IFCDOORSTYLE) styleType).getName());
                    }
                    else if (productType instanceof IFCWINDOW && styleType instanceof IFCWINDOWSTYLE) {
                        typeName = convertLabelToString(((IFCWINDOWSTYLE) styleType).getName());
                    }
                }
            }
        }
        return typeName;
    }

    /**
     * The last door style in the defining list gives the operation type. Null if the door has no
     * door style.
     */
    private String getDoorOperationType(IFCDOOR door)
    {
        String operationType = null;
        IFCRELDEFINES_VECTOR definingList = door.getIsDefinedBy();
        if (definingList != null) {
            for (Iterator iter = definingList.iterator(); iter.hasNext();) {
                IFCRELDEFINES relDef = (IFCRELDEFINES) iter.next();
                if (relDef instanceof IFCRELDEFINESBYTYPE) {
                    IFCTYPEOBJECT styleType = ((IFCRELDEFINESBYTYPE) relDef).getRelatingType();
                    if (styleType instanceof IFCDOORSTYLE) {
                        operationType = ((IFCDOORSTYLE)styleType).getOperationType().getKey();
                    }
                }
            }
        }
        return operationType;
    }

}
