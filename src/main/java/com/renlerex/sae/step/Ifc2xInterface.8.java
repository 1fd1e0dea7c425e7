package com.renlerex.sae.step;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SAddress;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SOccupant;
import com.renlerex.sae.renlerex.SOrganization;
import com.renlerex.sae.renlerex.SPerson;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SAngleMeasure;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCeiling;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCoveringType;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SDoorType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SRoofType;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.STransportElement;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWallType;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SWindowType;
import com.renlerex.sae.step.ifc2x.IFCACTORSELECT;
import com.renlerex.sae.step.ifc2x.IFCADDRESS;
import com.renlerex.sae.step.ifc2x.IFCADDRESS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCAPPLICATION;
import com.renlerex.sae.step.ifc2x.IFCBEAM;
import com.renlerex.sae.step.ifc2x.IFCBUILDING;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCBUILDINGSTOREY;
import com.renlerex.sae.step.ifc2x.IFCCOLUMN;
import com.renlerex.sae.step.ifc2x.IFCCOMPOUNDPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc2x.IFCCOVERING;
import com.renlerex.sae.step.ifc2x.IFCCOVERINGTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCCURTAINWALL;
import com.renlerex.sae.step.ifc2x.IFCCURVE;
import com.renlerex.sae.step.ifc2x.IFCDOOR;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCLABEL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc2x.IFCOCCUPANT;
import com.renlerex.sae.step.ifc2x.IFCOCCUPANTTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCORGANIZATION;
import com.renlerex.sae.step.ifc2x.IFCPERSON;
import com.renlerex.sae.step.ifc2x.IFCPERSONANDORGANIZATION;
import com.renlerex.sae.step.ifc2x.IFCPOSTALADDRESS;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPROJECT;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCREPRESENTATION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCROOF;
import com.renlerex.sae.step.ifc2x.IFCROOFTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc2x.IFCSHELL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSITE;
import com.renlerex.sae.step.ifc2x.IFCSLAB;
import com.renlerex.sae.step.ifc2x.IFCSLABTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCTELECOMADDRESS;
import com.renlerex.sae.step.ifc2x.IFCTOPOLOGICALREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc2x.IFCTRANSPORTELEMENT;
import com.renlerex.sae.step.ifc2x.IFCTRANSPORTELEMENTTYPEENUM;
import com.renlerex.sae.step.ifc2x.IFCWINDOW;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the import / export interface between SMC and IFC 2x
 */
@ExtensionInterface
public class Ifc2xInterface extends StepInterface
{
    /**
     * Loaded once when the class initialises. If the bundle is missing, getBundle throws
     * MissingResourceException and the class fails to load.
     */
    static final ResourceBundle commonPropertySetsByClasses =
        ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

    private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

    private ArrayList<IFCPRODUCT> products = new ArrayList<>();

    // Set when the model was written by ArchiCAD.
    private boolean cleanDuplicates = false;

    protected void exportWindow(IFCWINDOW ifcWindow)
    {
        String uniqueId = ifcWindow.getGuid();
        SWindow window =
            (SWindow)importIfcObject(uniqueId, SWindow.class);

        // The window's type is replaced only when an object type is found; otherwise the existing
        // one stays.
        SWindowType type = importObjectType(SWindowType.class, ifcWindow);
        if (type != null) {
            window.type.setValue(type, true);
        }
        applyLabel(ifcWindow, uniqueId);
        applyBimToolId(ifcWindow, uniqueId);
    }

    protected void exportDoor(IFCDOOR ifcDoor)
    {
        String uniqueId = ifcDoor.getGuid();
        SDoor door = (SDoor)importIfcObject(uniqueId, SDoor.class);

        // The door's type is replaced only when an object type is found; otherwise the existing
        // one stays.
        SDoorType type = importObjectType(SDoorType.class, ifcDoor);
        if (type != null) {
            door.type.setValue(type, true);
        }

        // The operation type is always written, mapped from the index that getDoorOperationType
        // returns.
        int operationTypeIndex = getDoorOperationType(ifcDoor);
        DoorOperationType operationType = DoorOperationType.get(operationTypeIndex);
        door.operation.setValue(operationType);

        applyLabel(ifcDoor, uniqueId);
        applyBimToolId(ifcDoor, uniqueId);
    }

    protected void exportOpening(IFCOPENINGELEMENT ifcOpening)
    {
        String guid = ifcOpening.getGuid();
        double width = 0.0;

        importIfcOpening(guid, width);
        applyBimToolId(ifcOpening, guid);
        applyLabel(ifcOpening, guid);
    }


    protected void exportSlab(IFCSLAB ifcSlab)
    {
        String slabId = ifcSlab.getGuid();

        IFCSLABTYPEENUM predefinedType = ifcSlab.getPredefinedType();

        // Slabs of the ROOF type are imported as roofs
        boolean roof = predefinedType != null &&
                       predefinedType.equals(IFCSLABTYPEENUM.ROOF);

        // The same roof flag later picks SRoofType or SSlabType, so a roof slab never gets a slab
        // type.
        Class componentClass = roof ? SRoof.class : SSlab.class;

        SEntity slab = importIfcObject(slabId, componentClass);

        // The raw enum string is kept even when the slab becomes a roof. It is null when the file
        // has no predefined type.
        slab.setPredefinedType(
            predefinedType != null ? predefinedType.getStringValue() : null);

        IFCLABEL objectType = ifcSlab.getObjectType();
        String slabTypeName = convertLabelToString(objectType);

        // Without an object type label the slab's type is left untouched rather than cleared.
        if (slabTypeName != null) {
            @SuppressWarnings("rawtypes")
            Class slabTypeClass = roof ?
                                  SRoofType.class :
                                  SSlabType.class;

            SType slabType = importType(slabTypeClass, slabTypeName);

            slab.type.setValue(slabType, true);
        }

        applyLabel(ifcSlab, slabId);

        applyBimToolId(ifcSlab, slabId);
    }

    protected void exportRoof(IFCROOF ifcRoof)
    {
        double height = 0.0;
        double slope = 0.0;
        String uniqueId = ifcRoof.getGuid();
        SRoof roof = importIfcRoof(uniqueId, height, slope);

        // Import the most specific type and enumeration components
        SType type = importObjectType(SRoofType.class, ifcRoof);
        // Fallback used only when no object type was found: the shape type key becomes the type
        // name. NOTDEFINED is skipped so no type carrying that key is created.
        if (type == null) {
            IFCROOFTYPEENUM roofTypeEnum = ifcRoof.getShapeType();
            if (roofTypeEnum != null &&
                roofTypeEnum != IFCROOFTYPEENUM.NOTDEFINED) {
                String typeName = roofTypeEnum.getKey();
                type = importType(SRoofType.class, typeName);
            }
        }

        if (type != null) {
            roof.type.setValue(type, true);
        }

        applyLabel(ifcRoof, uniqueId);
        applyBimToolId(ifcRoof, uniqueId);
    }

    protected void exportCovering(IFCCOVERING ifcCovering)
    {
        String uniqueId = ifcCovering.getGuid();

        // Import the covering as a ceiling, if its predefined type is such.
        IFCCOVERINGTYPEENUM predefinedType = ifcCovering.getPredefinedType();
        // Passing a null predefined type to equals gives false, so a covering without one becomes
        // an SCovering.
        Class covering = IFCCOVERINGTYPEENUM.CEILING.equals(predefinedType) ? SCeiling.class
                                                                            : SCovering.class;
        SEntity component = getComponentInstance(covering, uniqueId);

        component.setPredefinedType(
            predefinedType != null ? predefinedType.getStringValue() :
            null);

        importIfcCoordinateSystem(uniqueId, component);

        // Import the most specific type and enumeration components
        SCoveringType type = importObjectType(SCoveringType.class, ifcCovering);
        if (type != null) {
            component.type.setValue(type, true);
        }

        applyLabel(ifcCovering, uniqueId);
        applyBimToolId(ifcCovering, uniqueId);
    }

    protected void exportColumn(IFCCOLUMN ifcColumn)
    {
        double width = 0.0;
        double height = 0.0;
        double angle = 0.0;
        String label = null;

        String guid = ifcColumn.getGuid();

        importIfcColumn(guid, width, height, angle, label);

        applyLabel(ifcColumn, guid);
        applyBimToolId(ifcColumn, guid);
    }

    protected void exportBeam(IFCBEAM ifcBeam)
    {
        double width = 0.0;
        double height = 0.0;
        double angle = 0.0;
        String guid = stepModel.getUniqueID(ifcBeam);
        importIfcBeam(guid, width, height, angle, null);

        applyLabel(ifcBeam, guid);
        applyBimToolId(ifcBeam, guid);
    }

    protected void exportWall(IFCBUILDINGELEMENT ifcWall)
    {
        String wallId = ifcWall.getGuid();

        Class wallClass = ifcWall instanceof IFCCURTAINWALL ? SCurtainWall.class : SWall.class;

        // The cast assumes importIfcObject returns an SWall for both SWall and SCurtainWall.
        SWall wall = (SWall)importIfcObject(wallId, wallClass);

        Point[] baseLine = null;

        {
            IFCREPRESENTATION_VECTOR ifcRepres = getRepresentations(ifcWall);

            if (ifcRepres != null) {
                // The baseline is taken from the first curve of an "Axis" representation
                Iterator it = ifcRepres.iterator();

                // The loop never breaks, so if several "Axis" representations qualify, the last
                // one decides the baseline. Representations that are not shape representations are
                // skipped.
                while (it.hasNext()) {
                    IFCREPRESENTATION ifcRepre = (IFCREPRESENTATION)it.next();

                    if (ifcRepre instanceof IFCSHAPEREPRESENTATION) {
                        IFCSHAPEREPRESENTATION ifcShRepre =
                            (IFCSHAPEREPRESENTATION)(Object)ifcRepre;
                        IFCLABEL representationIdentifier = ifcShRepre.getRepresentationIdentifier();
                        String identifier = convertLabelToString(representationIdentifier);
                        boolean axis = "Axis".equals(identifier);

                        // The first item must exist and be a curve. Otherwise baseline stays null
                        // and the wall's baseline is not written.
                        if (axis && ifcShRepre.getItems() != null &&
                            ifcShRepre.getItems().size() > 0 &&
                            ifcShRepre.getItems().get(0) instanceof IFCCURVE) {
                            IFCCURVE firstItem =
                                (IFCCURVE)(Object)ifcShRepre.getItems().get(0);

                            baseLine = getCurvePoints(firstItem, true);
                        }
                    }
                }
            }
        }

        if (baseLine != null) {
            wall.baseline.setValue(baseLine, true);
        }
        applyLabel(ifcWall, wallId);
        applyBimToolId(ifcWall, wallId);

        // Only curtain walls get a type assigned here; plain walls are imported without one.
        if (wallClass == SCurtainWall.class) {
            SWallType type = importObjectType(SWallType.class, ifcWall);
            if (type != null) {
                wall.type.setValue(type, true);
            }
        }
    }

    protected void exportBuildingStorey(IFCBUILDINGSTOREY ifcBuildingStorey)
    {
        Double elevation = null;
        Double z = null;
        Double bottomElevation = null;

        STRING readName = ifcBuildingStorey.getName();
        String name = convertLabelToString(readName);
        // Blank names count as missing too, so a name of "  " falls back to the long name. The
        // long name may itself be null.
        if (name == null || name.trim().length() == 0) {
            readName = ifcBuildingStorey.getLongName();
            name = convertLabelToString(readName);
        }

        SBuildingStorey storey =
            importIfcBuildingStorey(ifcBuildingStorey.getGuid(), name,
                                    elevation, z, bottomElevation);

        // The IFC elevation goes into bottomElevation, not elevation. Without it the storey keeps
        // the values set by importIfcBuildingStorey from the null arguments.
        if (ifcBuildingStorey.getElevation() != null) {
            double storeyElevation = toLengthValue(ifcBuildingStorey.getElevation());
            storey.bottomElevation.setDoubleValue(storeyElevation);
        }
    }

    protected void exportApplication(IFCAPPLICATION ifcApplication)
    {
        if (ifcApplication != null) {
            String applicationName = convertLabelToString(ifcApplication.getApplicationFullName());
            if (applicationName != null) {
                // The flag is rewritten on every call. It becomes false for any application name
                // without this exact substring, because contains is case-sensitive. A null name
                // leaves the flag and the model's application name as they were.
                cleanDuplicates = applicationName.contains("ArchiCAD");
                getModel().setApplicationName(applicationName);
            }
        }
    }

    protected void exportBuilding(IFCBUILDING ifcBuilding)
    {
        String buildingName = convertLabelToString(ifcBuilding.getName());
        SBuilding building =
            importIfcBuilding(ifcBuilding.getGuid(), buildingName, 0, 0, null);
        // The building is created with zero values, and the elevation is overwritten only when the
        // file gives a reference height.
        IFCLENGTHMEASURE elevationOfRefHeight = ifcBuilding.getElevationOfRefHeight();
        if (elevationOfRefHeight != null) {
            double elevation = toLengthValue(elevationOfRefHeight);
            building.elevation.setValue(elevation, true);
        }
    }

    protected void exportSite(IFCSITE ifcSite)
    {
        String readName = convertLabelToString(ifcSite.getName());
        SSite site = importIfcSite(stepModel.getUniqueID(ifcSite),
                                   0, 0, readName);

        IFCLENGTHMEASURE refElevation = ifcSite.getRefElevation();
        if (refElevation != null) {
            double elevation = toLengthValue(refElevation);
            site.elevation.setValue(elevation, true);
        }

        IFCCOMPOUNDPLANEANGLEMEASURE ifcLatitude =
            ifcSite.getRefLatitude();
        if (ifcLatitude != null) {
            // The four parts follow the IFC compound angle: degrees, minutes, seconds and
            // millionths of a second. For example (60, 10, 15, 500000) means 60°10'15.5".
            SAngleMeasure latitude =
                new SAngleMeasure(ifcLatitude.getDegrees(), ifcLatitude.getMinutes(), ifcLatitude.getSeconds(), ifcLatitude.getMillionthSecond());
            site.latitude.setValue(latitude, true);
        }
        IFCCOMPOUNDPLANEANGLEMEASURE ifcLongitude =
            ifcSite.getRefLongitude();
        if (ifcLongitude != null) {
            SAngleMeasure longitude =
                new SAngleMeasure(ifcLongitude.getDegrees(), ifcLongitude.getMinutes(), ifcLongitude.getSeconds(), ifcLongitude.getMillionthSecond());
            site.longitude.setValue(longitude, true);
        }

        // The result is null when the site has no postal address, and it is passed on as null.
        SAddress address = convertPostalAddress(ifcSite.getSiteAddress());
        site.address.setValue(address, true);

        site.number.setValue(convertLabelToString(ifcSite.getLandTitleNumber()), true);
    }

    /**
     * Returns null only for a null input. Any given address yields an SAddress, even if every
     * field in it is null.
     */
    private SAddress convertPostalAddress(IFCPOSTALADDRESS postalAddress)
    {
        SAddress address = null;

        if (postalAddress != null) {
            StringBuilder addressString = new StringBuilder();
            IFCLABEL_VECTOR addressTokens = postalAddress.getAddressLines();
            if (addressTokens != null) {
                for (Iterator iterator = addressTokens.iterator(); iterator.hasNext();) {
                    IFCLABEL addressToken = (IFCLABEL)iterator.next();
                    String token = convertLabelToString(addressToken);
                    if (token != null) {
                        // Lines are joined with "\n" and null lines are dropped, with no leading
                        // separator. For example ["Main St 1", null, "Floor 2"] gives "Main St
                        // 1\nFloor 2", and no usable lines give a null address.
                        if (addressString.length() > 0) {
                            addressString.append("\n");
                        }
                        addressString.append(token);
                    }
                }
            }
            address = new SAddress();
            address.internalLocation = convertLabelToString(postalAddress.getInternalLocation());
            address.address = addressString.length() > 0 ? addressString.toString() : null;
            address.postalBox = convertLabelToString(postalAddress.getPostalBox());
            address.town = convertLabelToString(postalAddress.getTown());
            address.region = convertLabelToString(postalAddress.getRegion());
            address.postalCode = convertLabelToString(postalAddress.getPostalCode());
            address.country = convertLabelToString(postalAddress.getCountry());
        }
        return address;
    }

    protected void exportProject(IFCPROJECT ifcProject)
    {
        String name = convertLabelToString(ifcProject.getName());
        String phase = convertLabelToString(ifcProject.getPhase());
        importIfcProject(ifcProject.getGuid(), name, phase);
    }

    private void importOccupant(IFCOCCUPANT ifcOccupant)
    {
        IFCACTORSELECT actor = ifcOccupant.getTheActor();
        IFCOCCUPANTTYPEENUM occupantType = ifcOccupant.getPredefinedType();

        SOccupant occupant = (SOccupant)getComponentInstance(SOccupant.class, ifcOccupant.getGuid());
        occupant.setPredefinedType(
            occupantType != null ? occupantType.getStringValue() : null);

        SOccupant.OccupantType predefinedOccupantType = occupantType != null
            ? SOccupant.OccupantType.valueOf(occupantType.getStringValue())
            : null;

        occupant.occupantType.setValue(predefinedOccupantType, true);

        SOrganization organization = occupant.organization.getValue();
        SPerson person = occupant.person.getValue();
        if (actor instanceof IFCORGANIZATION) {
            organization = importOrganization((IFCORGANIZATION)(Object)actor, organization);
        } else if (actor instanceof IFCPERSON) {
            person = importPerson((IFCPERSON)(Object)actor, person);
        } else if (actor instanceof IFCPERSONANDORGANIZATION) {
            IFCPERSONANDORGANIZATION personAndOrganization = (IFCPERSONANDORGANIZATION)(Object)actor;
            IFCPERSON ifcPerson = personAndOrganization.getThePerson();
            if (ifcPerson != null) {
                person = importPerson(ifcPerson, person);
            }
            IFCORGANIZATION ifcOrganization = personAndOrganization.getTheOrganization();
            if (ifcOrganization != null) {
                organization = importOrganization(ifcOrganization, organization);
            }
        }
        occupant.organization.setValue(organization, true);
        occupant.person.setValue(person, true);
    }

    private void importTransportElement(IFCTRANSPORTELEMENT ifcTransportElement)
    {
        String uniqueId = ifcTransportElement.getGuid();

        STransportElement transportElement =
            (STransportElement)importIfcObject(uniqueId, STransportElement.class);

        applyBimToolId(ifcTransportElement, uniqueId);

        // Import the most specific type components
        SType type =
            importType(SType.class, getReferenceValue(ifcTransportElement));

        IFCTRANSPORTELEMENTTYPEENUM transportElementType = ifcTransportElement.getOperationType();
        if (transportElementType != null) {
            STransportElement.OperationType enumeratedValue =
                STransportElement.OperationType.valueOf(transportElementType.getStringValue());
            if (enumeratedValue != null) {
                transportElement.operationType.setValue(enumeratedValue, true);
            }
        }

        transportElement.type.setValue(type, true);

        applyLabel(ifcTransportElement, uniqueId);
    }

    /**
     * Reuses the given person, and creates and adds a new one to the model only when none is
     * passed. Name and id fields absent from the file keep their earlier values.
     */
    private SPerson importPerson(IFCPERSON ifcPerson, SPerson person)
    {
        if (person == null) {
            person = new SPerson();
            getModel().add(person);
        }
        // Telecom sets are created with source "IFC", so clearing that source first keeps a
        // re-import from adding a second "Telecom Address" set next to the old one.
        person.removeExtensionPropertiesWithSource("IFC");

        String givenName = convertLabelToString(ifcPerson.getGivenName());
        if (givenName != null) {
            person.givenName.setValue(givenName, true);
        }
        String familyName = convertLabelToString(ifcPerson.getFamilyName());
        if (familyName != null) {
            person.familyName.setValue(familyName, true);
        }
        String id = ifcPerson.getId() != null ? ifcPerson.getId().getStringValue() : null;
        if (id != null) {
            person.id.setValue(id, true);
        }

        addPersonAddresses(ifcPerson, person);

        return person;
    }

    /**
     * Each telecom address adds its own property set under the same name "Telecom Address". Postal
     * addresses are passed in file order, so the last one is the final setPostalAddress call.
     */
    private void addPersonAddresses(IFCPERSON ifcPerson, SPerson person)
    {
        IFCADDRESS_VECTOR ifcAddresses = ifcPerson.getAddresses();
        if (ifcAddresses != null) {
            for (Iterator iterator = ifcAddresses.iterator(); iterator.hasNext();) {
                IFCADDRESS ifcAddress = (IFCADDRESS)iterator.next();
                if (ifcAddress instanceof IFCTELECOMADDRESS) {
                    PropertySet set = new PropertySet(person);
                    set.setName("Telecom Address");
                    set.setSource("IFC");
                    IFCTELECOMADDRESS telecomAddress = (IFCTELECOMADDRESS)(Object)ifcAddress;
                    IFCLABEL_VECTOR electronicMailAddresses =
                        telecomAddress.getElectronicMailAddresses();
                    IFCLABEL_VECTOR telephoneNumbers = telecomAddress.getTelephoneNumbers();
                    IFCLABEL_VECTOR facsimileNumbers = telecomAddress.getFacsimileNumbers();
                    IFCLABEL pagerNumber = telecomAddress.getPagerNumber();
                    IFCLABEL wwwHomePageURL = telecomAddress.getWWWHomePageURL();

                    // Null lists from convertLabelsToStrings are passed straight to the set for
                    // addresses that lack these entries.
                    set.setValue("ElectronicMailAddresses", ObjectProperty.class,
                                 convertLabelsToStrings(electronicMailAddresses), false);
                    set.setValue("TelephoneNumbers", ObjectProperty.class,
                                 convertLabelsToStrings(telephoneNumbers), false);
                    set.setValue("FacsimileNumbers", ObjectProperty.class,
                                 convertLabelsToStrings(facsimileNumbers), false);
                    set.setValue("PagerNumber", StringProperty.class,
                                 convertLabelToString(pagerNumber), false);
                    set.setValue("WWWHomePageURL", StringProperty.class,
                                 convertLabelToString(wwwHomePageURL), false);
                    person.addExtensionProperty("Telecom Address", set);
                } else if (ifcAddress instanceof IFCPOSTALADDRESS) {
                    person.setPostalAddress(
                        convertPostalAddress((IFCPOSTALADDRESS)(Object)ifcAddress));
                }
            }
        }
    }

    /**
     * Returns null for a null or empty vector. A non-empty vector whose labels all convert to null
     * gives an empty list, not null.
     */
    private List<String> convertLabelsToStrings(IFCLABEL_VECTOR labels)
    {
        if (labels == null || labels.isEmpty()) {
            return null;
        } else {
            List<String> result = new ArrayList<String>(labels.size());
            for (int i = 0; i < labels.size(); i++) {
                STRING ifcLabel = (STRING)labels.get(i);
                String label = convertLabelToString(ifcLabel);
                if (label != null) {
                    result.add(label);
                }
            }
            return result;
        }
    }

    /**
     * Reuses the given organization, and creates and adds a new one to the model only when none is
     * passed. Name, id and description are overwritten only when present in the file.
     */
    private SOrganization importOrganization(IFCORGANIZATION ifcOrganization,
                                             SOrganization organization)
    {
        if (organization == null) {
            organization = new SOrganization();
            getModel().add(organization);
        }

        String name = convertLabelToString(ifcOrganization.getName());
        if (name != null) {
            organization.name.setValue(name, true);
        }

        String id = ifcOrganization.getId() != null ? ifcOrganization.getId().getStringValue() : null;
        if (id != null) {
            organization.id.setValue(id, true);
        }

        String description =
            ifcOrganization.getDescription() != null ? ifcOrganization.getDescription().getStringValue() :
            null;

        if (description != null) {
            organization.description.setValue(description, true);
        }

        return organization;
    }

    private MaterialInfo importMaterialInfo(IFCSHELL_VECTOR ifcBuildingRepresentationItems)
    {
        MaterialInfo materialInfo = null;

        if (ifcBuildingRepresentationItems != null && !ifcBuildingRepresentationItems.isEmpty()) {
            IFCTOPOLOGICALREPRESENTATIONITEM representationItem =
                (IFCTOPOLOGICALREPRESENTATIONITEM)(Object)ifcBuildingRepresentationItems.firstElement();

            materialInfo = importItemMaterialInfo(representationItem);
        }
        return materialInfo;
    }
}
