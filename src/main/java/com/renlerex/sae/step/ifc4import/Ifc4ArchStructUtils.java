/*
 * Converts parsed IFC4 entities into objects of the program's building model: projects, sites,
 * buildings, storeys, spaces, walls, doors, grids, coverings, slabs, railings, occupants and the
 * owner history. Most import methods first ask the shared Ifc4Interface to create or fetch the
 * matching model object through importObjectDefinitionSimple or importObjectDefinition, then copy
 * extra IFC attributes onto that object's typed properties. Strings are unwrapped with
 * toStringValue, and lengths are converted by the interface. Persons and organizations are created
 * and added to the model only when the caller passes no existing instance, so owner-history and
 * occupant imports update objects they already hold. importIfcRoot and importIfcRailingCommon look
 * up objects already in the model by global id, so they only act on entities imported before them.
 */
package com.renlerex.sae.step.ifc4import;

import com.renlerex.ifc.ifc.INTEGER;
import com.renlerex.ifc.ifc.STRING;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SAddress;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SOccupant;
import com.renlerex.sae.renlerex.SOrganization;
import com.renlerex.sae.renlerex.SOwnerHistory;
import com.renlerex.sae.renlerex.SPerson;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SAngleMeasure;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCeiling;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SGrid;
import com.renlerex.sae.renlerex.construction.SGridAxis;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.step.ifc4.IFCACTORROLE;
import com.renlerex.sae.step.ifc4.IFCACTORSELECT;
import com.renlerex.sae.step.ifc4.IFCADDRESS;
import com.renlerex.sae.step.ifc4.IFCAPPLICATION;
import com.renlerex.sae.step.ifc4.IFCBUILDING;
import com.renlerex.sae.step.ifc4.IFCBUILDINGELEMENT;
import com.renlerex.sae.step.ifc4.IFCBUILDINGSTOREY;
import com.renlerex.sae.step.ifc4.IFCCOMPOUNDPLANEANGLEMEASURE;
import com.renlerex.sae.step.ifc4.IFCCOVERING;
import com.renlerex.sae.step.ifc4.IFCCOVERINGTYPEENUM;
import com.renlerex.sae.step.ifc4.IFCCURTAINWALL;
import com.renlerex.sae.step.ifc4.IFCCURVE;
import com.renlerex.sae.step.ifc4.IFCDOOR;
import com.renlerex.sae.step.ifc4.IFCDOORSTYLE;
import com.renlerex.sae.step.ifc4.IFCGRID;
import com.renlerex.sae.step.ifc4.IFCGRIDAXIS;
import com.renlerex.sae.step.ifc4.IFCLABEL;
import com.renlerex.sae.step.ifc4.IFCLENGTHMEASURE;
import com.renlerex.sae.step.ifc4.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc4.IFCOCCUPANT;
import com.renlerex.sae.step.ifc4.IFCOCCUPANTTYPEENUM;
import com.renlerex.sae.step.ifc4.IFCORGANIZATION;
import com.renlerex.sae.step.ifc4.IFCOWNERHISTORY;
import com.renlerex.sae.step.ifc4.IFCPERSON;
import com.renlerex.sae.step.ifc4.IFCPERSONANDORGANIZATION;
import com.renlerex.sae.step.ifc4.IFCPOSTALADDRESS;
import com.renlerex.sae.step.ifc4.IFCPRODUCTREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCPROJECT;
import com.renlerex.sae.step.ifc4.IFCPROPERTY;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSET;
import com.renlerex.sae.step.ifc4.IFCPROPERTYSINGLEVALUE;
import com.renlerex.sae.step.ifc4.IFCRAILING;
import com.renlerex.sae.step.ifc4.IFCRELDEFINES;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCROOT;
import com.renlerex.sae.step.ifc4.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCSITE;
import com.renlerex.sae.step.ifc4.IFCSLAB;
import com.renlerex.sae.step.ifc4.IFCSLABTYPEENUM;
import com.renlerex.sae.step.ifc4.IFCSPACE;
import com.renlerex.sae.step.ifc4.IFCSPACETYPEENUM;
import com.renlerex.sae.step.ifc4.IFCTELECOMADDRESS;
import com.renlerex.sae.step.ifc4.IFCTEXT;
import com.renlerex.sae.step.ifc4.IFCTIMESTAMP;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc4.IFCURIREFERENCE;
import com.renlerex.sae.step.ifc4.IFCVALUE;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Keeps no state of its own apart from the interface. Every method reads from or writes into the
 * model returned by ifcInterface.getModel(), so all calls for one import must go through the same
 * interface.
 */
@ExtensionInterface
public class Ifc4ArchStructUtils {
    /**
     * Supplies the target model, the generic object-definition import, length conversion, curve
     * sampling and value conversion that the methods below rely on.
     */
    private final Ifc4Interface ifcInterface;

    public Ifc4ArchStructUtils(Ifc4Interface ifcInterface) {
        this.ifcInterface = ifcInterface;
    }

    /**
     * Sets the building elevation only when ElevationOfRefHeight is present, so a missing
     * attribute leaves any earlier value in place. The value passes through lengthValue instead of
     * being read raw.
     */
    void importIfcBuilding(IFCBUILDING ifcBuilding) {
        SBuilding building = (SBuilding) ifcInterface.importObjectDefinitionSimple(ifcBuilding, SBuilding.class);

        final IFCLENGTHMEASURE elevationOfRefHeight = ifcBuilding.getElevationOfRefHeight();
        if (elevationOfRefHeight != null) {
            final double elevationOfRefHeightValue = this.ifcInterface.lengthValue(elevationOfRefHeight);
            building.elevation.setValue(elevationOfRefHeightValue, true);
        }
    }

    /**
     * The phase is copied only when present; an absent phase does not clear an existing one.
     */
    void importIfcProject(IFCPROJECT ifcProject) {
        SProject project = (SProject) ifcInterface.importObjectDefinitionSimple(ifcProject, SProject.class);

        final String phase = toStringValue(ifcProject.getPhase());
        if (phase != null) {
            project.phase.setValue(phase, true);
        }
    }

    /**
     * Fills the given organization, or creates one and adds it to the model when null is passed,
     * so callers must keep the returned instance. Name, identification and description are each
     * overwritten only when the IFC value is non-null, so values from an earlier import survive
     * when a later entity omits them.
     */
    SOrganization importIfcOrganization(final IFCORGANIZATION ifcOrganization,
            SOrganization organization) {
        if (organization == null) {
            // Create new instance
            organization = new SOrganization();
            ifcInterface.getModel().add(organization);
        }

        final String name = toStringValue(ifcOrganization.getName());
        if (name != null) {
            organization.name.setValue(name, true);
        }

        // Identification and description are unwrapped with getStringValue rather than
        // toStringValue; a missing wrapper yields null and skips the update.
        final String id = ifcOrganization.getIdentification() != null ? ifcOrganization
                .getIdentification().getStringValue() : null;
        if (id != null) {
            organization.id.setValue(id, true);
        }

        final String description =
                ifcOrganization.getDescription() != null ? ifcOrganization.getDescription()
                        .getStringValue() : null;
        if (description != null) {
            organization.description.setValue(description, true);
        }

        return organization;
    }

    /**
     * Imports an occupant, then attaches its actor, which may be an organization, a person, or a
     * person together with an organization.
     */
    void importIfcOccupant(final IFCOCCUPANT ifcOccupant) {
        SOccupant occupant = (SOccupant) ifcInterface.importObjectDefinitionSimple(ifcOccupant, SOccupant.class);

        final IFCOCCUPANTTYPEENUM occupTypeEnum = ifcOccupant.getPredefinedType();
        // valueOf throws IllegalArgumentException if the IFC enum text names no OccupantType
        // constant; a missing enum gives null.
        final SOccupant.OccupantType occupType =
                occupTypeEnum != null ? SOccupant.OccupantType.valueOf(occupTypeEnum
                        .getStringValue()) : null;

        // The raw enum text is stored as well as the mapped type, so both stay consistent with the
        // same IFC value.
        occupant.setPredefinedType(occupTypeEnum != null ? occupTypeEnum.getStringValue() : null);

        final IFCACTORSELECT actorSelect = ifcOccupant.getTheActor();

        // Written even when the type is null, which clears any type set by an earlier import.
        occupant.occupantType.setValue(occupType, true);

        // Starting from the occupant's current organization and person lets the person and
        // organization imports update those objects in place instead of adding new ones on every
        // re-import.
        SOrganization organization = occupant.organization.getValue();
        SPerson person = occupant.person.getValue();
        // When the actor is none of the three handled types, both values are written back
        // unchanged below.
        if (actorSelect instanceof IFCORGANIZATION) {
            organization = importIfcOrganization((IFCORGANIZATION) actorSelect, organization);
        } else if (actorSelect instanceof IFCPERSON) {
            person = importIfcPerson((IFCPERSON) actorSelect, person);
        } else if (actorSelect instanceof IFCPERSONANDORGANIZATION) {
            // Either half of a person-and-organization may be absent; only the present parts are
            // imported.
            IFCPERSONANDORGANIZATION personAndOrganization =
                    (IFCPERSONANDORGANIZATION) actorSelect;
            IFCPERSON ifcPerson = personAndOrganization.getThePerson();
            if (ifcPerson != null) {
                person = importIfcPerson(ifcPerson, person);
            }
            IFCORGANIZATION ifcOrganization = personAndOrganization.getTheOrganization();
            if (ifcOrganization != null) {
                organization = importIfcOrganization(ifcOrganization, organization);
            }
        }

        occupant.organization.setValue(organization, true);
        occupant.person.setValue(person, true);
    }

    /**
     * Fills the given person, or creates one and adds it to the model when null is passed; the
     * caller must keep the returned instance.
     */
    SPerson importIfcPerson(final IFCPERSON ifcPerson, SPerson person) {
        if (person == null) {
            // Create new instance
            person = new SPerson();
            ifcInterface.getModel().add(person);
        }

        // Clears the "IFC"-sourced extension property sets before importIfcPersonAddresses adds
        // new ones with that same source, so repeated imports of one person do not pile up
        // duplicate telecom sets.
        person.removeExtensionPropertiesWithSource("IFC");

        final String givenName = toStringValue(ifcPerson.getGivenName());
        if (givenName != null) {
            person.givenName.setValue(givenName, true);
        }

        final String familyName = toStringValue(ifcPerson.getFamilyName());
        if (familyName != null) {
            person.familyName.setValue(familyName, true);
        }

        final String id = ifcPerson.getIdentification() != null ? ifcPerson.getIdentification()
                .getStringValue() : null;
        if (id != null) {
            person.id.setValue(id, true);
        }

        importIfcPersonAddresses(ifcPerson, person);

        return person;
    }

    /**
     * Each telecom address becomes its own property set named "Telecom Address" with source "IFC".
     * A postal address replaces the person's postal address, so with several postal addresses the
     * last one wins. Other address subtypes are ignored.
     */
    private void importIfcPersonAddresses(final IFCPERSON ifcPerson, SPerson person) {
        final List<IFCADDRESS> addresses = ifcPerson.getAddresses();
        for (final IFCADDRESS address : addresses) {
            if (address instanceof IFCTELECOMADDRESS) {
                PropertySet properties = new PropertySet(person);
                properties.setName("Telecom Address");
                properties.setSource("IFC");
                final IFCTELECOMADDRESS telecomAddress = (IFCTELECOMADDRESS) address;

                final List<IFCLABEL> electronicMailAddresses =
                        telecomAddress.getElectronicMailAddresses();
                final List<IFCLABEL> telephoneNumbers = telecomAddress.getTelephoneNumbers();
                final List<IFCLABEL> facsimileNumbers = telecomAddress.getFacsimileNumbers();
                final IFCLABEL pagerNumber = telecomAddress.getPagerNumber();
                final IFCURIREFERENCE wwwHomePageUrl = telecomAddress.getWWWHomePageURL();

                // toLabelStrings returns null for a missing or empty list, so these properties get
                // null rather than an empty list.
                properties.setValue("ElectronicMailAddresses",
                        ObjectProperty.class,
                        toLabelStrings(electronicMailAddresses),
                        false);
                properties.setValue("TelephoneNumbers",
                        ObjectProperty.class,
                        toLabelStrings(telephoneNumbers),
                        false);
                properties.setValue("FacsimileNumbers",
                        ObjectProperty.class,
                        toLabelStrings(facsimileNumbers),
                        false);
                // Single-valued entries go in as strings and may be null when the IFC attribute is
                // absent.
                properties.setValue("PagerNumber",
                        StringProperty.class,
                        toStringValue(pagerNumber),
                        false);
                properties.setValue("WWWHomePageURL",
                        StringProperty.class,
                        toStringValue(wwwHomePageUrl),
                        false);

                person.addExtensionProperty("Telecom Address", properties);
            } else if (address instanceof IFCPOSTALADDRESS) {
                person.setPostalAddress(toPostalAddress((IFCPOSTALADDRESS) address));
            }
        }
    }

    /**
     * Keeps a single owner history per model: the first one found is reused and updated, and one
     * is created only when none exists.
     */
    void importIfcOwnerHistory(final IFCOWNERHISTORY ifcOwnerHistory) {
        final SModel model = ifcInterface.getModel();

        SOwnerHistory ownerHistory = model.find(SOwnerHistory.class);
        if (ownerHistory == null) {
            ownerHistory = new SOwnerHistory();
            model.add(ownerHistory);
        }

        final IFCTIMESTAMP creationDate = ifcOwnerHistory.getCreationDate();
        if (creationDate != null) {
            // convertValue decides the Java type. Any non-Date result is stored as null, which
            // clears a previously set date.
            Object dateObject = ifcInterface.getPropertySetUtils().convertValue(creationDate);
            ownerHistory.setCreationDate(dateObject instanceof Date ? (Date) dateObject : null);
        }

        final IFCTIMESTAMP lastModifiedDate = ifcOwnerHistory.getLastModifiedDate();
        if (lastModifiedDate != null) {
            Object dateObject = ifcInterface.getPropertySetUtils().convertValue(lastModifiedDate);
            ownerHistory.setLastModifiedDate(dateObject instanceof Date ? (Date) dateObject : null);
        }

        // The owning user is applied only when present. Existing organization and user objects
        // from the owner history are reused, so re-imports update them instead of duplicating
        // them.
        final IFCPERSONANDORGANIZATION owningUserAndOrganization =
                ifcOwnerHistory.getOwningUser();
        if (owningUserAndOrganization != null) {
            final IFCORGANIZATION organization = owningUserAndOrganization.getTheOrganization();
            SOrganization solOrganization = ownerHistory.getOrganization();
            if (organization != null) {
                solOrganization = importIfcOrganization(organization, solOrganization);
            }

            final IFCPERSON person = owningUserAndOrganization.getThePerson();
            SPerson solPerson = ownerHistory.getUser();
            if (person != null) {
                solPerson = importIfcPerson(person, solPerson);
            }
            // Roles come only from the person's role list, not from the organization. For example,
            // a role key "ARCHITECT" is stored as is, while "USERDEFINED" is replaced by the
            // user-defined role label, which may be null and is then added as a null entry.
            List<IFCACTORROLE> rolesList = person != null ? person.getRoles() : null;
            List<String> roles = new ArrayList<String>(rolesList != null ? rolesList.size() : 0);
            if (rolesList != null) {
                for (final IFCACTORROLE actorRole : rolesList) {
                    String role = actorRole.getRole().getKey();
                    if ("USERDEFINED".equals(role)) {
                        role = toStringValue(actorRole.getUserDefinedRole());
                    }
                    roles.add(role);
                }
            }

            // Called even when the IFC names neither person nor organization; in that case the
            // owner history's existing organization and user are passed back with an empty role
            // array.
            ownerHistory.setOwningUser(solOrganization, solPerson, roles.toArray(new String[roles
                    .size()]));
        }

        // Application name, version and identifier are unwrapped individually, and each may be
        // null.
        final IFCAPPLICATION owningApplication = ifcOwnerHistory.getOwningApplication();
        if (owningApplication != null) {
            final String applicationName =
                    toStringValue(owningApplication.getApplicationFullName());
            final String applicationVersion = toStringValue(owningApplication.getVersion());
            final String applicationId =
                    toStringValue(owningApplication.getApplicationIdentifier());

            IFCORGANIZATION developerOrganization = owningApplication.getApplicationDeveloper();
            SOrganization solOrganization = ownerHistory.getApplicationOrganization();
            if (developerOrganization != null) {
                solOrganization = importIfcOrganization(developerOrganization, solOrganization);
            }

            // The developer organization is passed only when the IFC names one. Otherwise null is
            // passed, even if the owner history already held an application organization.
            ownerHistory.setApplication(developerOrganization != null ? solOrganization : null,
                    applicationVersion,
                    applicationName,
                    applicationId);
        }
    }

    /**
     * Elevation, latitude and longitude are set only when present, but the address and land title
     * number are always written, so missing values clear them.
     */
    void importIfcSite(IFCSITE ifcSite) {
        SSite site = (SSite) ifcInterface.importObjectDefinitionSimple(ifcSite, SSite.class);

        IFCLENGTHMEASURE ifcRefElevation = ifcSite.getRefElevation();
        if (ifcRefElevation != null) {
            final double elevation = this.ifcInterface.lengthValue(ifcRefElevation);
            site.elevation.setValue(elevation, true);
        }

        // Latitude and longitude are compound angles converted component by component by
        // toAngleMeasure.
        IFCCOMPOUNDPLANEANGLEMEASURE compoundLatitude = ifcSite.getRefLatitude();
        if (compoundLatitude != null) {
            SAngleMeasure measure = toAngleMeasure(compoundLatitude);
            site.latitude.setValue(measure, true);
        }

        IFCCOMPOUNDPLANEANGLEMEASURE compoundLongitude = ifcSite.getRefLongitude();
        if (compoundLongitude != null) {
            SAngleMeasure measure = toAngleMeasure(compoundLongitude);
            site.longitude.setValue(measure, true);
        }

        // toPostalAddress returns null for a missing site address, so this assignment clears an
        // earlier address.
        SAddress address = toPostalAddress(ifcSite.getSiteAddress());
        site.address.setValue(address, true);

        site.number.setValue(toStringValue(ifcSite.getLandTitleNumber()), true);
    }

    /**
     * Curtain walls become SCurtainWall and every other building element becomes SWall. The
     * baseline is taken from an "Axis" shape representation whose first item is a curve.
     */
    void importIfcBuildingElement(final IFCBUILDINGELEMENT buildingElement) {
        final Class<? extends SWall> eClass =
                buildingElement instanceof IFCCURTAINWALL ? SCurtainWall.class : SWall.class;
        SWall wall = (SWall) ifcInterface.importObjectDefinitionSimple(buildingElement, eClass);

        Point[] points = null;

        final IFCPRODUCTREPRESENTATION productRepresentation = buildingElement.getRepresentation();
        if (productRepresentation != null) {
            // Every representation is scanned, so if several qualify, the last one supplies the
            // baseline.
            for (final IFCREPRESENTATION representation : productRepresentation.getRepresentations()) {
                if (representation instanceof IFCSHAPEREPRESENTATION) {
                    final IFCSHAPEREPRESENTATION shapeRepresentation =
                            (IFCSHAPEREPRESENTATION) representation;
                    // The size check comes first so that get(0) never runs on an empty item list.
                    // The identifier must equal "Axis" exactly, with case respected.
                    if (shapeRepresentation.getItems().size() > 0
                            && shapeRepresentation.getItems().get(0) instanceof IFCCURVE
                            && "Axis".equals(toStringValue(shapeRepresentation
                                    .getRepresentationIdentifier()))) {
                        points =
                                ifcInterface.getCurvePoints(
                                        (IFCCURVE) shapeRepresentation.getItems().get(0),
                                        true);
                    }
                }
            }
        }
        // Without a qualifying axis the baseline is left untouched, not cleared.
        if (points != null) {
            wall.baseline.setValue(points, true);
        }
    }

    /**
     * A covering whose predefined type is CEILING becomes SCeiling and any other becomes
     * SCovering. The type enum is handed to the generic import as well.
     */
    void importIfcCovering(final IFCCOVERING covering) {
        final IFCCOVERINGTYPEENUM coveringType = covering.getPredefinedType();

        // Calling equals on the constant makes a null predefined type yield false instead of
        // throwing.
        final boolean isCeiling = IFCCOVERINGTYPEENUM.CEILING.equals(coveringType);
        final Class<? extends SCovering> classToUse =
                isCeiling ? SCeiling.class : SCovering.class;

        this.ifcInterface.importObjectDefinition(covering, classToUse, coveringType);
    }

    /**
     * Same scheme as coverings: the ROOF slab type becomes SRoof, and any other type, including
     * null, becomes SSlab.
     */
    void importIfcSlab(final IFCSLAB slab) {
        final IFCSLABTYPEENUM slabType = slab.getPredefinedType();

        final boolean isRoof = IFCSLABTYPEENUM.ROOF.equals(slabType);
        final Class<?> classToUse =
                isRoof ? SRoof.class : SSlab.class;

        this.ifcInterface.importObjectDefinition(slab, classToUse, slabType);
    }

    /**
     * Converts the three IFC axis lists separately; each target list is replaced wholesale by a
     * fresh ArrayList.
     */
    void importIfcGrid(IFCGRID ifcGrid) {
        SGrid grid = (SGrid) ifcInterface.importObjectDefinitionSimple(ifcGrid, SGrid.class);

        final List<IFCGRIDAXIS> uAxesList = ifcGrid.getUAxes();
        final List<IFCGRIDAXIS> vAxesList = ifcGrid.getVAxes();
        final List<IFCGRIDAXIS> wAxesList = ifcGrid.getWAxes();

        // toGridAxes drops axes that have no curve, so the result can be shorter than the IFC
        // list.
        final Collection<SGridAxis> uAxes = toGridAxes(uAxesList);
        final Collection<SGridAxis> vAxes = toGridAxes(vAxesList);
        final Collection<SGridAxis> wAxes = toGridAxes(wAxesList);

        grid.setuAxes(new ArrayList<>(uAxes));
        grid.setvAxes(new ArrayList<>(vAxes));
        grid.setwAxes(new ArrayList<>(wAxes));
    }

    /**
     * Uses Name, falling back to LongName only when Name is null. Blank results are not applied;
     * for example an empty Name "" blocks the fallback, and nothing is set.
     */
    void importIfcBuildingStorey(IFCBUILDINGSTOREY ifcBuildingStorey) {
        SBuildingStorey storey =
                (SBuildingStorey) ifcInterface
                        .importObjectDefinitionSimple(ifcBuildingStorey, SBuildingStorey.class);

        String name = toStringValue(ifcBuildingStorey.getName());
        if (name == null) {
            name = toStringValue(ifcBuildingStorey.getLongName());
        }
        if ((name != null) && !name.trim().isEmpty()) {
            storey.name.setValue(name, true);
        }

        if (ifcBuildingStorey.getElevation() != null) {
            final double elevation = this.ifcInterface.lengthValue(ifcBuildingStorey.getElevation());
            // Uses setDoubleValue here, whereas the other elevations in this class go through
            // setValue.
            storey.bottomElevation.setDoubleValue(elevation);
        }
    }

    /**
     * LongName becomes the display name and Name becomes the space number. For example, Name "101"
     * with LongName "Kitchen" gives spaceNumber "101" and name "Kitchen".
     */
    void importIfcSpace(IFCSPACE ifcSpace) {
        SSpace space = (SSpace) ifcInterface.importObjectDefinitionSimple(ifcSpace, SSpace.class);

        String name = toStringValue(ifcSpace.getName());
        String longName = toStringValue(ifcSpace.getLongName());
        if (longName != null) {
            space.name.setValue(longName, true);
        }
        if (name != null) {
            space.spaceNumber.setValue(name, true);
        }

        // Every predefined type other than EXTERNAL, including a null type, counts as an interior
        // space.
        boolean interiorSpace = ifcSpace.getPredefinedType() != IFCSPACETYPEENUM.EXTERNAL;
        space.interiorSpace.setValue(interiorSpace, true);

        if (ifcSpace.getElevationWithFlooring() != null) {
            final double elevation = this.ifcInterface.lengthValue(ifcSpace.getElevationWithFlooring());
            space.elevationWithFlooring.setValue(elevation, true);
        }
    }

    /**
     * The door operation comes from a door style linked through a type relation. When none is
     * found, null is passed to DoorOperationType.get.
     */
    void importIfcDoor(IFCDOOR ifcDoor) {
        SDoor door = (SDoor) ifcInterface.importObjectDefinitionSimple(ifcDoor, SDoor.class);

        String doorOperationType = findDoorOperationType(ifcDoor);

        door.operation.setValue(DoorOperationType.get(doorOperationType));
    }

    /**
     * Copies a non-empty description onto the model entity imported under the same global id. It
     * does nothing if that entity has not been imported yet.
     */
    void importIfcRoot(IFCROOT ifcRoot) {
        final IFCTEXT description = ifcRoot.getDescription();
        if (description == null) {
            return;
        }

        final String descriptionStr = description.getStringValue();
        if ((descriptionStr == null) || descriptionStr.isEmpty()) {
            return;
        }

        // The global id is the key under which imported objects are recorded in the model's
        // imported-object map.
        final String globalId = ifcRoot.getGlobalId().getStringValue();
        final SEntity entity =
                ifcInterface.getModel().getImportedObjects().get(globalId);
        if (entity != null) {
            entity.setDescription(descriptionStr);
        }
    }

    /**
     * Scans every IsDefinedBy relation; when more than one door style is linked by type, the last
     * one wins. Returns null when no door style is found.
     */
    private final String findDoorOperationType(final IFCDOOR ifcDoor) {
        String doorOperationType = null;

        for (final IFCRELDEFINES rel : ifcDoor.getIsDefinedBy()) {
            if (!(rel instanceof IFCRELDEFINESBYTYPE)) {
                continue;
            }

            final IFCTYPEOBJECT typeObject =
                    ((IFCRELDEFINESBYTYPE) rel).getRelatingType();
            if (typeObject instanceof IFCDOORSTYLE) {
                doorOperationType = ((IFCDOORSTYLE) typeObject).getOperationType().getKey();
            }
        }

        return doorOperationType;
    }

    /**
     * Compound plane angles are lists of ints: degrees, minutes, seconds and millionths of a
     * second.
     */
    private final SAngleMeasure toAngleMeasure(final IFCCOMPOUNDPLANEANGLEMEASURE compound) {
        // Needs at least three components, because degrees, minutes and seconds are read
        // unconditionally; the millionths part defaults to 0. For example, [51, 30, 15] becomes
        // 51, 30, 15, 0.
        return new SAngleMeasure(compound.get(0).getValue(),
                compound.get(1).getValue(),
                compound.get(2).getValue(),
                (compound.size() > 3) ? compound.get(3).getValue() : 0);
    }

    /**
     * Builds one SGridAxis per IFC axis that has a curve. The label may be null when the axis has
     * no tag.
     */
    private Collection<SGridAxis> toGridAxes(final List<IFCGRIDAXIS> ifcGridAxes) {
        // Presized to the input length, which is an upper bound because curveless axes are
        // skipped.
        final Collection<SGridAxis> solGridAxes = new ArrayList<SGridAxis>(ifcGridAxes.size());

        for (final IFCGRIDAXIS ifcGridAxis : ifcGridAxes) {
            final IFCCURVE curve = ifcGridAxis.getAxisCurve();
            if (curve == null) {
                continue;
            }

            final SGridAxis solGridAxis = new SGridAxis();

            final IFCLABEL axisTag = ifcGridAxis.getAxisTag();
            solGridAxis.label.setValue(toStringValue(axisTag));
            // Sampled with the same getCurvePoints flag used for wall baselines.
            solGridAxis.curve.setValue(ifcInterface.getCurvePoints(curve, true));

            solGridAxes.add(solGridAxis);
        }

        return solGridAxes;
    }

    /**
     * Null-safe unwrap for any STRING-based IFC type, such as labels, texts and URI references.
     */
    private static String toStringValue(final STRING solString) {
        return solString != null ? solString.getValue() : null;
    }

    /**
     * Returns null for a null or empty list. Null labels are dropped, so a list holding only null
     * labels gives an empty list rather than null.
     */
    private List<String> toLabelStrings(final List<IFCLABEL> labels) {
        if (labels == null || labels.isEmpty()) {
            return null;
        }

        final List<String> labelStrings = new ArrayList<>(labels.size());

        for (int i = 0; i < labels.size(); ++i) {
            final String labelString = toStringValue(labels.get(i));
            if (labelString != null) {
                labelStrings.add(labelString);
            }
        }

        return labelStrings;
    }

    /**
     * Returns null for a missing address. Otherwise it always builds an SAddress, with address
     * lines joined by newlines and null lines skipped.
     */
    private SAddress toPostalAddress(final IFCPOSTALADDRESS postalAddress) {
        SAddress address = null;

        if (postalAddress != null) {
            final StringBuilder addressBldr = new StringBuilder();
            final List<IFCLABEL> addressLines = postalAddress.getAddressLines();
            for (final IFCLABEL label : addressLines) {
                final String addressLine = toStringValue(label);
                if (addressLine != null) {
                    // Separate lines only between entries
                    if (addressBldr.length() > 0) {
                        addressBldr.append("\n");
                    }
                    addressBldr.append(addressLine);
                }
            }

            address = new SAddress();
            address.internalLocation = toStringValue(postalAddress.getInternalLocation());
            // An address with no usable lines stores null rather than an empty string.
            address.address = addressBldr.length() > 0 ? addressBldr.toString() : null;
            address.postalBox = toStringValue(postalAddress.getPostalBox());
            address.town = toStringValue(postalAddress.getTown());
            address.region = toStringValue(postalAddress.getRegion());
            address.postalCode = toStringValue(postalAddress.getPostalCode());
            address.country = toStringValue(postalAddress.getCountry());
        }

        return address;
    }

    /**
     * Applies the "Height" property of a property set to every related railing. Railings are found
     * by global id, so they must already be in the model.
     */
    protected void importIfcRailingCommon(final IFCPROPERTYSET propertySet,
            final List<IFCOBJECTDEFINITION> relatedDefinitions) {
        if (isSkippablePropertySet(propertySet, relatedDefinitions)) {
            return;
        }

        // -1 marks "no height found". Only positive heights are applied below, so a missing
        // Height, or a value that lengthOrZero turns into 0, leaves railings unchanged.
        double height = -1;

        final List<IFCPROPERTY> props = propertySet.getHasProperties();
        for (final IFCPROPERTY property : props) {
            final String propertyName = property.getName().getStringValue();
            final IFCVALUE value = ((IFCPROPERTYSINGLEVALUE) property).getNominalValue();

            if ("Height".equals(propertyName)) {
                // If the set holds several "Height" properties, the last one wins.
                height = ifcInterface.lengthOrZero(value);
            }
        }

        for (final IFCOBJECTDEFINITION definition : relatedDefinitions) {
            if (definition instanceof IFCRAILING) {
                final IFCRAILING ifcRailing = (IFCRAILING) definition;
                final String globalId = ifcRailing.getGlobalId().getStringValue();
                // The railing is fetched from the model under its IFC global id and the SRailing
                // class.
                final SRailing railing = (SRailing) ifcInterface.getModel()
                        .getEntityWithGuid(globalId, SRailing.class);

                if (height > 0.0) {
                    railing.height.setValue(height, true);
                }
            }
        }
    }

    /**
     * A property set is skipped when it relates to no objects or its property list is null. A
     * non-null empty list is not skipped.
     */
    boolean isSkippablePropertySet(final IFCPROPERTYSET propertySet,
            final List<IFCOBJECTDEFINITION> relatedDefinitions) {
        if (relatedDefinitions.isEmpty()) {
            return true;
        }

        final List<IFCPROPERTY> hasProperties = propertySet.getHasProperties();
        if (hasProperties == null) {
            return true;
        }

        return false;
    }

}
