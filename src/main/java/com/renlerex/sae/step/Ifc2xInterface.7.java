package com.renlerex.sae.step;

import com.renlerex.ifc.ifc.REAL;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotationMatrix;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Relation;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SFurnitureType;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SObjectType;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRailingType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SStairType;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENTPROXY;
import com.renlerex.sae.step.ifc2x.IFCELEMENT;
import com.renlerex.sae.step.ifc2x.IFCELEMENTASSEMBLY;
import com.renlerex.sae.step.ifc2x.IFCELEMENTASSEMBLYTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCFOOTING;
import com.renlerex.sae.step.ifc2x.IFCFOOTINGTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCFURNISHINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCFURNITURE;
import com.renlerex.sae.step.ifc2x.IFCGRID;
import com.renlerex.sae.step.ifc2x.IFCGRIDAXIS;
import com.renlerex.sae.step.ifc2x.IFCGRIDAXIS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCGRIDPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCGRID_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCINTERNALOREXTERNALENUM;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCLENGTHMEASURE_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCLOCALPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCOBJECT;
import com.renlerex.sae.step.ifc2x.IFCOBJECTPLACEMENT;
import com.renlerex.sae.step.ifc2x.IFCPILE;
import com.renlerex.sae.step.ifc2x.IFCPILETYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPROPERTY;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSETDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc2x.IFCRAILING;
import com.renlerex.sae.step.ifc2x.IFCRAILINGTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCRELATIONSHIP;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINESBYPROPERTIES;
import com.renlerex.sae.step.ifc2x.IFCRELDEFINES_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSPACE;
import com.renlerex.sae.step.ifc2x.IFCSTAIR;
import com.renlerex.sae.step.ifc2x.IFCSTAIRTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCSYSTEM;
import com.renlerex.sae.step.ifc2x.IFCTENDON;
import com.renlerex.sae.step.ifc2x.IFCTENDONTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCTEXT;
import com.renlerex.sae.step.ifc2x.IFCVALUE;
import com.renlerex.sae.step.ifc2x.IFCVIRTUALGRIDINTERSECTION;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface {

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private final ProfileConverter entityHelper = new ProfileConverter(this);

    /**
     * Maps IFC class simple names to common property set names. It is loaded during class
     * initialization, so a missing bundle makes the class fail to load.
     */
    static final ResourceBundle commonPropertySetBundle =
            ResourceBundle
                    .getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");


    private ArrayList<IFCPRODUCT> products = new ArrayList<IFCPRODUCT>();


    /**
     * Returns the value of the "Reference" property in the common property set
     * defined for the object's IFC class.
     *
     * @param ifcobject the IFC object
     * @return the reference value, or null if none is found
     */
    private String getReferenceValue(final IFCOBJECT ifcobject) {
        String referenceValue = null;
        String commonPsetName = null;
        final IFCRELDEFINES_VECTOR isDefinedBy = ifcobject.getIsDefinedBy();
        if (isDefinedBy != null) {
            try {
                final String longNameOfClass = ifcobject.getClass().getName();
                // The bundle key is the simple class name, for example IFCWALL from
                // com.renlerex.sae.step.ifc2x.IFCWALL.
                final String nameOfClass =
                        longNameOfClass.substring(longNameOfClass.lastIndexOf(".") + 1);
                commonPsetName = commonPropertySetBundle.getString(nameOfClass);
            } catch (final MissingResourceException e) {
                final String longNameOfClass = ifcobject.getClass().getName();
                final String nameOfClass =
                        longNameOfClass.substring(longNameOfClass.lastIndexOf(".") + 1);
                logger.debug("No common pset defined for class {}", nameOfClass);
            }
            // This scans all definitions even when no common pset name was found, but without a
            // name nothing can match. The set name is matched case-insensitively, while
            // "Reference" must match exactly.
            for (final IFCRELDEFINES relDef : isDefinedBy) {
                if (relDef instanceof IFCRELDEFINESBYPROPERTIES) {
                    IFCRELDEFINESBYPROPERTIES prop = (IFCRELDEFINESBYPROPERTIES) relDef;
                    final IFCPROPERTYSETDEFINITION psd = prop.getRelatingPropertyDefinition();
                    if (psd instanceof IFCPROPERTYSET) {
                        IFCPROPERTYSET propSet = (IFCPROPERTYSET) psd;
                        if (commonPsetName != null
                                && commonPsetName.equalsIgnoreCase(convertLabelToString(propSet
                                        .getName()))) {
                            for (final Object object : propSet.getHasProperties()) {
                                if (object instanceof IFCPROPERTYSINGLEVALUE) {
                                    IFCPROPERTYSINGLEVALUE ifcps = (IFCPROPERTYSINGLEVALUE) object;
                                    final String propName = ifcps.getName().getStringValue();
                                    final IFCVALUE propValue = ifcps.getNominalValue();
                                    if ("Reference".equals(propName)) {
                                        referenceValue = getStringTypeSafeValue(propValue);
                                        // This break leaves only the property loop. The check
                                        // below ends the outer loop at the first Reference found.
                                        break;
                                    }

                                }
                            }
                        }
                    }
                }
                if (referenceValue != null) {
                    break;
                }
            }
        }
        return referenceValue;
    }

    /**
     * Gets the type from the object type label, falling back to the name label.
     *
     * @param classType the type class to import
     * @param objectTypeLabel the object type label
     * @param nameLabel the name label
     * @return the imported type, or null if neither label has a value
     */
    protected <T extends SType> T getObjectType(final Class<T> classType,
                                                final IFCLABEL objectTypeLabel,
                                                final IFCLABEL nameLabel) {
        T objType = null;
        String typeName = convertLabelToString(objectTypeLabel);
        // An empty ObjectType counts as absent and falls back to the name label.
        if (typeName == null || "".equals(typeName)) {
            typeName = convertLabelToString(nameLabel);
        }

        if (typeName != null && typeName.length() > 0) {
            objType = importType(classType, typeName);
        }
        return objType;
    }

    /**
     * ifcRel must be non-null because its GUID is read for every relation. Targets that were not
     * imported, and relations from an entity to itself, are skipped.
     */
    private void relateAll(Class relType, IFCRELATIONSHIP ifcRel, String idFrom,
                           Vector idVecTo) {
        SEntity bimsEntityFrom = null;
        SEntity bimsEntityTo = null;
        if (relType != null && idVecTo != null && idFrom != null) {
            bimsEntityFrom = ((SEntity) getModel().getImportedObjects().get(idFrom));
            for (int i = 0; i < idVecTo.size(); i++) {
                String toStr = (String) idVecTo.get(i);
                if (getModel().getImportedObjects().containsKey(toStr)) {
                    bimsEntityTo = (SEntity) getModel().getImportedObjects().get(toStr);
                    if (bimsEntityTo != null && bimsEntityFrom != null
                            && bimsEntityFrom != bimsEntityTo) {
                        bimsEntityFrom.relate(relType, bimsEntityTo, ifcRel.getGuid());
                    }
                }
            }
        }
    }

    /**
     * Returns null when either end is not imported or both ends are the same entity. A null ifcRel
     * creates a relation without a GUID.
     */
    private Relation relate(Class relType, IFCRELATIONSHIP ifcRel, String idFrom, String idTo) {
        SEntity bimsEntityFrom = null;
        SEntity bimsEntityTo = null;
        if (relType != null && idFrom != null && idTo != null) {
            if (getModel().getImportedObjects().containsKey(idFrom)) {
                bimsEntityFrom = ((SEntity) getModel().getImportedObjects().get(idFrom));
            }
            if (getModel().getImportedObjects().containsKey(idTo)) {
                bimsEntityTo = (SEntity) getModel().getImportedObjects().get(idTo);
                if (bimsEntityTo != null && bimsEntityFrom != null
                        && bimsEntityFrom != bimsEntityTo) {
                    return bimsEntityFrom.relate(relType, bimsEntityTo, ifcRel != null
                            ? ifcRel.getGuid()
                            : null);
                }
            }
        }
        return null;
    }

    protected void exportCoordinateSystemRelation(final IFCPRODUCT ifcproduct) {
        IFCOBJECTPLACEMENT placement = ifcproduct.getObjectPlacement();
        if (placement != null) {
            String elementId = stepModel.getUniqueID(ifcproduct);
            CoordinateSystem coordSys = null;
            if (placement instanceof IFCLOCALPLACEMENT) {
                final IFCLOCALPLACEMENT ifcLocalPlacement = (IFCLOCALPLACEMENT) placement;
                coordSys = getRefForLocalPlacement(ifcLocalPlacement);
            } else if (placement instanceof IFCGRIDPLACEMENT) {
                final IFCGRIDPLACEMENT ifcGridPlacement = (IFCGRIDPLACEMENT) placement;
                coordSys = createGridPlacementSystem(ifcGridPlacement);
            }
            if (coordSys != null) {
                SEntity bimsScentity =
                        ((SEntity) getModel().getImportedObjects().get(elementId));
                if (bimsScentity != null) {
                    CoordinateSystem orgSys = bimsScentity.getCoordinateSystem();
                    // The identity check keeps a system from being set as its own origin.
                    // Placements other than local or grid leave the element unchanged.
                    if (orgSys != null && orgSys != coordSys) {
                        orgSys.origin.setValue(coordSys, true);
                    }
                }
            }
        }
    }

    /**
     * Only the first intersecting axis is used to find its grid. The U, V and W lists are tried in
     * that order, and the first grid found wins. Null means no grid, or a grid that has not been
     * imported yet.
     */
    private CoordinateSystem getGridCoordinateSystem(IFCVIRTUALGRIDINTERSECTION vgi) {
        IFCGRIDAXIS uAx = (IFCGRIDAXIS) vgi.getIntersectingAxes().get(0);
        CoordinateSystem coordSys = null;
        IFCGRID ifcgrid = null;
        IFCGRID_VECTOR igs = uAx.getPartOfU();
        if (igs == null || igs.isEmpty()) {
            igs = uAx.getPartOfV();
        }

        if (igs != null && !igs.isEmpty()) {
            ifcgrid = (IFCGRID) igs.get(0);
        } else if (igs == null || igs.isEmpty()) {
            igs = uAx.getPartOfW();
            if (igs != null && !igs.isEmpty()) {
                ifcgrid = (IFCGRID) igs.get(0);
            }
        }
        if (ifcgrid != null) {
            String elementId = stepModel.getUniqueID(ifcgrid);
            SEntity bimsScentity = ((SEntity) getModel().getImportedObjects().get(elementId));
            if (bimsScentity != null) {
                coordSys = bimsScentity.getCoordinateSystem();
            }
        }
        return coordSys;
    }


    /**
     * dirU, dirV and intplace are outputs. The intersection needs at least two axes with at least
     * two curve points each, and at least two offset distances. A third distance, if present,
     * becomes a Z shift.
     */
    private void computeIntersectionOffset(IFCVIRTUALGRIDINTERSECTION vgi, Vector3d dirU,
                                           Vector3d dirV, Vector3d intplace) {
        IFCGRIDAXIS_VECTOR ifcAxisVector = vgi.getIntersectingAxes();
        IFCGRIDAXIS uAx = (IFCGRIDAXIS) ifcAxisVector.get(0);
        IFCGRIDAXIS vAx = (IFCGRIDAXIS) ifcAxisVector.get(1);

        boolean uAxSameSense = uAx.getSameSense().getBooleanValue();
        boolean vAxSameSense = vAx.getSameSense().getBooleanValue();

        Point[] uPoints = getCurvePoints(uAx.getAxisCurve(), uAxSameSense);
        Point[] vPoints = getCurvePoints(vAx.getAxisCurve(), vAxSameSense);

        // Real location is needed here to calculate direction
        dirU.sub(uPoints[1], uPoints[0]);
        dirV.sub(vPoints[1], vPoints[0]);
        if (GeomUtils2D.lineLineIntersection(uPoints[0], uPoints[1], vPoints[0], vPoints[1],
                intplace)) {
            dirU.normalize();
            dirV.normalize();
        } else {
            // Axes do not intersect: fall back to the unit directions
            dirU.set(1, 0, 0);
            dirV.set(0, 1, 0);
        }
        IFCLENGTHMEASURE_VECTOR dists = vgi.getOffsetDistances();
        double uDist = toLengthValue((REAL) dists.get(0));
        double vDist = toLengthValue((REAL) dists.get(1));
        double wDist = 0;

        if (dists.size() == 3) {
            wDist = toLengthValue((REAL) dists.get(2));
        }

        // Distances follow the axis sense, so a reversed axis flips the sign of its offset, just
        // as the curve points were reversed.
        if (!uAxSameSense) {
            uDist = -uDist;
        }
        if (!vAxSameSense) {
            vDist = -vDist;
        }
        // Move intersection point to offset position
        intplace.x += uDist * -dirU.y + vDist * -dirV.y;
        intplace.y += uDist * dirU.x + vDist * dirV.x;
        intplace.z += wDist;
    }


    private CoordinateSystem createGridPlacementSystem(IFCGRIDPLACEMENT gridPlacement) {
        final IFCVIRTUALGRIDINTERSECTION locInt = gridPlacement.getPlacementLocation();
        Vector3d pos = new Vector3d();
        Vector3d uDir = new Vector3d();
        Vector3d vDir = new Vector3d();
        computeIntersectionOffset(locInt, uDir, vDir, pos);

        final IFCVIRTUALGRIDINTERSECTION refDirInt = gridPlacement.getPlacementRefDirection();
        if (refDirInt != null) {
            // Local x has been defined
            Vector3d realPoint = new Vector3d();
            // This call overwrites uDir and vDir. Only the point matters here, because uDir is
            // rebuilt as the direction from the location to the reference point. The two
            // intersections must differ, since normalizing a zero vector gives NaN components.
            computeIntersectionOffset(refDirInt, uDir, vDir, realPoint);
            uDir.sub(realPoint, pos);
            uDir.normalize();
        }
        Vector3d xUnit = new Vector3d(uDir);
        // Local Y is local X turned 90° in the XY plane, and Z is X × Y. For example, uDir (0,1,0)
        // gives Y (-1,0,0) and Z (0,0,1).
        Vector3d yUnit = new Vector3d(-uDir.y, uDir.x, 0);
        Vector3d zUnit = new Vector3d();
        zUnit.cross(xUnit, yUnit);
        RotationMatrix rotMat = new RotationMatrix();
        rotMat.setRotation(xUnit, yUnit, zUnit);
        TransformationMatrix transMat = new TransformationMatrix(rotMat, pos, 1.0);
        CoordinateSystem coordSys = new CoordinateSystem(null, transMat);

        // If the parent grid has a coordinate system assigned,
        // we base our coordinate system on the same origin

        CoordinateSystem gridCoordinateSystem = getGridCoordinateSystem(locInt);

        if (gridCoordinateSystem != null) {
            // The new system is parented to the grid's system only when the grid was already
            // imported. Otherwise its transform is taken as absolute.
            coordSys.origin.setValue(gridCoordinateSystem, true);
        }

        // The system is registered in the model before it is returned, so callers can attach it as
        // an origin.
        getModel().add(coordSys);
        return coordSys;
    }


    /**
     * Checks if type is defined in the propertyset.
     *
     * @param ifcobject the IFC object
     * @param psetName the property set name
     * @param propName the property name
     * @return whether the first property with that name has a nominal value
     */
    protected boolean isTypeDefinedInPset(IFCOBJECT ifcobject, String psetName, String propName) {
        final IFCRELDEFINES_VECTOR isDefinedBy = ifcobject.getIsDefinedBy();
        if (isDefinedBy == null) {
            return false;
        }
        for (IFCRELDEFINES relDef : isDefinedBy) {
            if (relDef instanceof IFCRELDEFINESBYPROPERTIES) {
                IFCRELDEFINESBYPROPERTIES prop = (IFCRELDEFINESBYPROPERTIES) relDef;
                final IFCPROPERTYSETDEFINITION psd = prop.getRelatingPropertyDefinition();
                if (psd instanceof IFCPROPERTYSET) {
                    IFCPROPERTYSET propSet = (IFCPROPERTYSET) psd;

                    final IFCLABEL name = propSet.getName();
                    if (name != null && name.getStringValue().equalsIgnoreCase(psetName)) {
                        // A set with no property list is skipped, so a later set with the same
                        // name can still match.
                        if (propSet.getHasProperties() == null) {
                            continue;
                        }
                        IFCPROPERTY ifcProp;
                        for (final Enumeration proEnu = propSet.getHasProperties().elements(); proEnu
                                .hasMoreElements();) {
                            ifcProp = (IFCPROPERTY) proEnu.nextElement();
                            String name1 = "";
                            if (ifcProp.getName() != null) {
                                name1 = ifcProp.getName().getStringValue();
                            }
                            if (propName.equals(name1)) {
                                return ((IFCPROPERTYSINGLEVALUE) ifcProp).getNominalValue() != null;
                            }
                        }
                    }

                }
            }
        }
        return false;
    }



    protected void exportBuildingElementProxy(
            final IFCBUILDINGELEMENTPROXY ifcbuildingelementproxy) {
        final String guid = ifcbuildingelementproxy.getGuid();
        final SObject object = (SObject) importIfcObject(guid, SObject.class);

        // Get the type from common pset, if existing.
        SType objType = getTypeForObject(object, ifcbuildingelementproxy);
        if (objType != null) {
            object.type.setValue(objType);
        }

        applyLabel(ifcbuildingelementproxy, guid);
        applyBimToolId(ifcbuildingelementproxy, guid);

    }

    /**
     * A Reference value in the common pset takes precedence. Otherwise the type comes from
     * ObjectType, falling back to Name. The result may be null.
     */
    private SType getTypeForObject(SEntity objEntity, final IFCOBJECT ifcObject) {
        SType objType;
        @SuppressWarnings("unchecked")
        final Class<SType> classType = typeClassFor(objEntity);
        final String typeName = getReferenceValue(ifcObject);
        if (typeName != null) {
            objType = importType(classType, typeName);
        } else {
            objType =
                    getObjectType(classType, ifcObject.getObjectType(), ifcObject.getName());
            logger.debug("Type gotten from object type or name for: {}", ifcObject.getGuid());
        }
        return objType;

    }


    protected SEntity exportObject(final IFCOBJECT ifcObject, final Class classType) {
        final String guid = ifcObject.getGuid();
        final SEntity objEntity = importIfcObject(guid, classType);

        // Get the type from common pset, if existing.
        SType objType = getTypeForObject(objEntity, ifcObject);
        if (objType != null) {
            objEntity.type.setValue(objType);
        }

        applyLabel(ifcObject, guid);
        // BIM tool IDs are applied only to elements, because other objects such as systems pass
        // through here too.
        if (ifcObject instanceof IFCELEMENT) {
            applyBimToolId((IFCELEMENT) ifcObject, guid);
        }

        applyPredefinedType(objEntity, ifcObject);

        return objEntity;
    }

    /**
     * Only these four classes carry a predefined type here. A missing enum value explicitly sets
     * null.
     */
    private void applyPredefinedType(SEntity objEntity, final IFCOBJECT ifcObject) {
        if (ifcObject instanceof IFCELEMENTASSEMBLY) {
            final IFCELEMENTASSEMBLYTYPEENUM ifcPredefType =
                    ((IFCELEMENTASSEMBLY) ifcObject).getPredefinedType();
            objEntity.setPredefinedType(ifcPredefType != null
                    ? ifcPredefType.getStringValue()
                    : null);
        } else if (ifcObject instanceof IFCFOOTING) {
            final IFCFOOTINGTYPEENUM ifcFootType =
                    ((IFCFOOTING) ifcObject).getPredefinedType();
            objEntity
                    .setPredefinedType(ifcFootType != null ? ifcFootType.getStringValue() : null);
        } else if (ifcObject instanceof IFCPILE) {
            final IFCPILETYPEENUM ifcPileType = ((IFCPILE) ifcObject).getPredefinedType();
            objEntity.setPredefinedType(ifcPileType != null ? ifcPileType.getStringValue() : null);
        } else if (ifcObject instanceof IFCTENDON) {
            final IFCTENDONTYPEENUM ifcTendonType = ((IFCTENDON) ifcObject).getPredefinedType();
            objEntity.setPredefinedType(ifcTendonType != null ? ifcTendonType.getStringValue()
                    : null);
        }

    }


    protected void exportSystem(final IFCSYSTEM ifcsystem) {
        // export as object ...
        final SEntity system = exportObject(ifcsystem, SSystem.class);
        // The description, when non-empty, replaces whatever type exportObject assigned.
        IFCTEXT systemType = ((IFCSYSTEM) ifcsystem).getDescription();
        if (systemType != null) {
            String systemName = systemType.getStringValue();
            if (systemName != null && !"".equals(systemName)) {
                SObjectType objType = importType(SObjectType.class, systemName);
                system.type.setValue(objType, true);
            }
        }

    }

    protected void exportRailing(IFCRAILING ifcrailing) {
        String guid = ((IFCRAILING) ifcrailing).getGuid();
        SEntity bimsRailing = importIfcObject(guid, SRailing.class);
        // Railings take their type only from the Reference value, with no ObjectType or Name
        // fallback.
        String typeName = getReferenceValue((IFCOBJECT) ifcrailing);
        if (typeName != null) {
            SType type = importType(SRailingType.class, typeName);
            bimsRailing.type.setValue(type, true);
        }

        final IFCRAILINGTYPEENUM ifcPredefType = ((IFCRAILING) ifcrailing).getPredefinedType();
        bimsRailing.setPredefinedType(ifcPredefType != null
                ? ifcPredefType.getStringValue()
                : null);
        applyLabel(ifcrailing, guid);
        applyBimToolId(ifcrailing, guid);
    }

    protected void exportStair(final IFCBUILDINGELEMENT ifcobject) {
        final String guid = ifcobject.getGuid();
        final SStair stair = importIfcStair(guid);

        SStairType stairType = findProductType(SStairType.class,
                ifcobject);
        // The shape type is used only when no product type was found. NOTDEFINED and USERDEFINED
        // carry no usable name, so they are ignored. The enum key becomes the type name.
        if (stairType == null && ifcobject instanceof IFCSTAIR) {
            IFCSTAIRTYPEENUM shapeType = ((IFCSTAIR) ifcobject).getShapeType();
            if (shapeType != null && shapeType != IFCSTAIRTYPEENUM.NOTDEFINED
                    && shapeType != IFCSTAIRTYPEENUM.USERDEFINED) {
                String typeName = shapeType.getKey();
                logger.debug("Type assigned from shape type for stair: {}", ifcobject.getGuid());
                stairType = importType(SStairType.class, typeName);
            }
        }
        if (stairType != null) {
            stair.type.setValue(stairType);
        }

        applyLabel(ifcobject, guid);
        applyBimToolId(ifcobject, guid);
    }

    /**
     * Generic furnishing elements get no type, only a label and BIM tool ID.
     */
    protected void exportFurniture(final IFCFURNISHINGELEMENT ifcobject) {
        final String guid = ifcobject.getGuid();
        importIfcFurniture(guid);
        applyLabel(ifcobject, guid);
        applyBimToolId(ifcobject, guid);
    }

    protected void exportFurniture(final IFCFURNITURE ifcobject) {
        final String guid = ifcobject.getGuid();
        final SFurniture furniture = importIfcFurniture(guid);

        SFurnitureType furnitureType = findProductType(SFurnitureType.class, ifcobject);

        if (furnitureType != null) {
            furniture.type.setValue(furnitureType);
        }

        applyLabel(ifcobject, guid);
        applyBimToolId(ifcobject, guid);
    }

    protected void exportSpace(final IFCSPACE ifcobject) {
        final String guid = ifcobject.getGuid();
        // Name is stored as the space number and LongName as the space name.
        final String number = convertLabelToString(ifcobject.getName());
        final String name = convertLabelToString(ifcobject.getLongName());

        // When the common pset defines an occupancy or code use type, an empty type is passed so
        // ObjectType is not used.
        final boolean hasType =
                isTypeDefinedInPset(ifcobject, "Pset_SpaceCommon", "OccupancyType")
                        || isTypeDefinedInPset(ifcobject, "Pset_SpaceCommon", "CodeUseType");
        final SSpace space =
                importIfcSpace(guid,
                        name,
                        number,
                        0,
                        0,
                        0,
                        0,
                        hasType
                                ? ""
                                : convertLabelToString(ifcobject
                                        .getObjectType()));
        final IFCINTERNALOREXTERNALENUM internalOrExt =
                ifcobject.getInteriorOrExteriorSpace();
        // Only an explicit EXTERNAL value makes a space exterior. A null or any other value counts
        // as interior.
        final boolean isInterior = internalOrExt != IFCINTERNALOREXTERNALENUM.EXTERNAL;

        space.interiorSpace.setValue(isInterior, true);

        // The elevation is set only when present in the file, so an absent value is not stored as
        // zero.
        if (ifcobject.getElevationWithFlooring() != null) {
            final double heightWithFlooring = toLengthValue(ifcobject.getElevationWithFlooring());
            space.elevationWithFlooring.setValue(heightWithFlooring, true);
        }
    }
}
