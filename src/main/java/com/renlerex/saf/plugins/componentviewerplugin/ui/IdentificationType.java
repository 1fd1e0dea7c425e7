/*
 * Defines a fixed set of named attribute kinds that can be read from a building-model entity and
 * shown as a table row, each pairing a localized display name, a bit set of value-kind flags and
 * one private ValueAccessor. The public methods getValue, getStringValue, compare, serializeValue
 * and deserializeValue only delegate to that accessor, which computes the raw value, its text, its
 * ordering and its stored form. Static arrays group the constants for choosers, and getTypes and
 * getLocationTypes pick one of them from an entity's class. Serialization keeps only the ordinal,
 * and readResolve maps it back to the VALS entry, so VALS must list the constants in declaration
 * order. Several accessors build on others at call time: SITE feeds LATITUDE, LONGITUDE,
 * POSTAL_ADDRESS and PROJECT, and GLOBAL_TOP_ELEVATION feeds ELEVATION_DIFF_TO_NEXT_STOREY.
 */
package com.renlerex.saf.plugins.componentviewerplugin.ui;

import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Hyperlink;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SAddress;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SOccupant;
import com.renlerex.sae.renlerex.SOccupiesSpaces;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.ProfileType;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SGroup;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SSpatialElement;
import com.renlerex.sae.renlerex.construction.STransportElement;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SZone;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.structure.SAssembly;
import com.renlerex.sae.renlerex.construction.structure.SFooting;
import com.renlerex.sae.renlerex.construction.structure.SPile;
import com.renlerex.sae.renlerex.construction.structure.STendon;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.util.Utils;
import com.renlerex.sae.util.Version;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.userdefinedrelationsplugin.UserDefinedRelations;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Point3d;

/**
 * A type of value that can be queried for an Entity.
 */
@ExtensionInterface
public final class IdentificationType
implements Serializable, Comparator
{
    private static final long serialVersionUID = 3257565105335382072L;

    /**
     * Localized labels used by every boolean accessor's getStringValue2, where anything other than
     * Boolean.TRUE, null included, shows FALSE_TEXT. Like the display names of the constants, they
     * are resolved once during class initialization, so ComponentViewerPlugin.getInstance() must
     * already return a working instance when this class is first loaded.
     */
    private static final String TRUE_TEXT = ComponentViewerPlugin.getInstance().getString("IdentificationType.TRUE");
    private static final String FALSE_TEXT = ComponentViewerPlugin.getInstance().getString("IdentificationType.FALSE");

    /**
     * Read by the ordinal initializer of each constant as it is constructed; since it is declared
     * above the constants, they take consecutive numbers in declaration order, starting at 0 for
     * MODEL.
     */
    private static int instanceCount = 0;
    /**
     * Position of this constant in declaration order and the only non-transient field; readResolve
     * uses it as an index into VALS to find the live constant.
     */
    public int ordinal = instanceCount++;

    /**
     * The int argument is a bit set read by the is... methods: 1 number, 2 string, 4 collection, 8
     * discrete, 0x10 entity, 0x20 boolean, 0x40 area, 0x80 integer. MODEL's 26 is 16 + 8 + 2, so
     * it reports isEntity, isDiscrete and isString but not isNumber.
     */
    public static final IdentificationType MODEL = new IdentificationType("IdentificationType.MODEL",
            26, new ModelImplementor());
    public static final IdentificationType TYPE = new IdentificationType("IdentificationType.TYPE",
            10, new TypeImplementor());
    public static final IdentificationType STOREY = new IdentificationType("IdentificationType.STOREY",
            26, new StoreyImplementor());
    /** @deprecated Use NAME instead. */
    @Deprecated
    public static final IdentificationType LABEL = new IdentificationType("IdentificationType.NAME",
            10, new NameImplementor());
    public static final IdentificationType NAME = new IdentificationType("IdentificationType.NAME",
            10, new NameImplementor());
    public static final IdentificationType LAYER = new IdentificationType("IdentificationType.LAYER",
            26, new LayerImplementor());
    public static final IdentificationType GUID = new IdentificationType("IdentificationType.GUID",
            10, new GuidImplementor());
    /**
     * Flag 8 sets only the discrete bit, so this type reports neither isString nor isNumber even
     * though its accessor returns text.
     */
    public static final IdentificationType SPACE_GROUP_TYPE = new IdentificationType(
            "IdentificationType.SPACE_GROUP_TYPE", 8,
            new SpaceGroupTypeImplementor());
    /**
     * 40 is 0x20 + 8, so boolean and discrete; the accessor returns Boolean.TRUE or Boolean.FALSE
     * and never null.
     */
    public static final IdentificationType IS_FILLED = new IdentificationType("IdentificationType.FILLED",
            40, new IsFilledImplementor());
    public static final IdentificationType NUMBER = new IdentificationType("IdentificationType.NUMBER",
            10, new NumberImplementor());
    /**
     * Flag 4 marks a collection, matching the SortedSet of spaces its accessor returns; this is
     * also the one type whose accessor turns every value into null on serialization.
     */
    public static final IdentificationType REFERRED_SPACES = new IdentificationType(
            "IdentificationType.BETWEEN_SPACES", 4, new ReferredSpacesImplementor());
    public static final IdentificationType PROFILE_TYPE = new IdentificationType(
            "IdentificationType.PROFILE_TYPE", 8,
            new ProfileTypeImplementor());
    public static final IdentificationType IS_EXTERNAL_TYPE = new IdentificationType(
            "IdentificationType.IS_EXTERNAL", 40,
            new IsExternalImplementor());
    /**
     * The four elevation constants share one accessor class: the first constructor argument
     * chooses storey-relative against global values, the second top against bottom. Flag 1 marks
     * plain numbers.
     */
    public static final IdentificationType RELATIVE_TOP_ELEVATION = new IdentificationType(
            "IdentificationType.RELATIVE_TOP_ELEVATION", 1,
            new RelativeElevationImplementor(true, true));
    public static final IdentificationType RELATIVE_BOTTOM_ELEVATION = new IdentificationType(
            "IdentificationType.RELATIVE_BOTTOM_ELEVATION", 1,
            new RelativeElevationImplementor(true, false));
    public static final IdentificationType GLOBAL_TOP_ELEVATION = new IdentificationType(
            "IdentificationType.GLOBAL_TOP_ELEVATION", 1,
            new RelativeElevationImplementor(false, true));
    public static final IdentificationType GLOBAL_BOTTOM_ELEVATION = new IdentificationType(
            "IdentificationType.GLOBAL_BOTTOM_ELEVATION", 1,
            new RelativeElevationImplementor(false, false));
    /**
     * One accessor class serves all three axes; the COORDS constant passed in decides which
     * component of the global point is read.
     */
    public static final IdentificationType GLOBAL_X = new IdentificationType(
            "IdentificationType.GLOBAL_X", 1, new GlobalCoordinateImplementor(
                    GlobalCoordinateImplementor.COORDS.X));
    public static final IdentificationType GLOBAL_Y = new IdentificationType(
            "IdentificationType.GLOBAL_Y", 1, new GlobalCoordinateImplementor(
                    GlobalCoordinateImplementor.COORDS.Y));
    public static final IdentificationType GLOBAL_Z = new IdentificationType(
            "IdentificationType.GLOBAL_Z", 1, new GlobalCoordinateImplementor(
                    GlobalCoordinateImplementor.COORDS.Z));
    /**
     * 18 is 0x10 + 2: entity and string without the discrete bit; the value is the space object
     * and the text its display name.
     */
    public static final IdentificationType NEAREST_SPACE = new IdentificationType(
            "IdentificationType.NEAREST_SPACE", 18,
            new NearestSpaceImplementor());
    /**
     * DOMAIN, MATERIAL_SCHEMA, SHORT_NAME, VERSION and APPLICATION all read the SModel found by
     * getModelOf, so every entity of one model gives the same value.
     */
    public static final IdentificationType DOMAIN = new IdentificationType(
            "IdentificationType.DOMAIN", 8, new DomainImplementor());
    public static final IdentificationType MATERIAL_SCHEMA = new IdentificationType(
            "IdentificationType.MATERIAL_SCHEMA", 2, new MaterialSchemaImplementor());
    public static final IdentificationType SHORT_NAME = new IdentificationType(
            "IdentificationType.SHORT_NAME", 10,
            new ShortNameImplementor());
    public static final IdentificationType VERSION = new IdentificationType(
            "IdentificationType.VERSION", 2, new VersionImplementor());
    public static final IdentificationType APPLICATION = new IdentificationType(
            "IdentificationType.APPLICATION", 10,
            new ApplicationImplementor());
    public static final IdentificationType BUILDING = new IdentificationType(
            "IdentificationType.BUILDING", 26, new BuildingImplementor());
    public static final IdentificationType SYSTEM = new IdentificationType("IdentificationType.SYSTEM",
            26, new SystemImplementor());
    public static final IdentificationType FIRERATING = new IdentificationType(
            "IdentificationType.FIRERATING", 10,
            new FireRatingImplementor());
    public static final IdentificationType OPERATION = new IdentificationType(
            "IdentificationType.OPERATION", 10, new OperationImplementor());
    /**
     * Flag 8 alone; the value is a Class object, not the geometry, and the text is its localized
     * class name.
     */
    public static final IdentificationType GEOMETRY = new IdentificationType("IdentificationType.GEOMETRY",
            8, new GeometryImplementor());
    public static final IdentificationType ZONE = new IdentificationType("IdentificationType.ZONE",
            26, new ZoneImplementor());
    /**
     * Computed from GLOBAL_TOP_ELEVATION of the entity and of its storey, so changes to that
     * constant's accessor also change this value.
     */
    public static final IdentificationType ELEVATION_DIFF_TO_NEXT_STOREY = new IdentificationType(
            "IdentificationType.ELEVATION_DIFF_TO_NEXT_STOREY", 1,
            new ElevationDiffToNextStoreyImplementor());
    public static final IdentificationType BAT_ID = new IdentificationType(
            "IdentificationType.BAT_ID", 10, new BatIdImplementor());
    /**
     * The value is the entity itself, so sorting and serializing go through its display name.
     */
    public static final IdentificationType DISPLAY_NAME = new IdentificationType(
            "IdentificationType.DISPLAY_NAME", 26,
            new DisplayNameImplementor());
    public static final IdentificationType MATERIAL = new IdentificationType(
            "IdentificationType.MATERIAL", 10, new MaterialImplementor());
    /**
     * 65 is 0x40 + 1, area and number. Each of these constants asks the space for the boundary
     * area of one element class passed to the accessor constructor.
     */
    public static final IdentificationType BEAM_SPACE_BOUNDARY_AREA = new IdentificationType(
            "IdentificationType.BEAM_AREA", 65,
            new SpaceBoundaryAreaImplementor(SBeam.class));
    public static final IdentificationType COLUMN_SPACE_BOUNDARY_AREA = new IdentificationType(
            "IdentificationType.COLUMN_AREA", 65,
            new SpaceBoundaryAreaImplementor(SColumn.class));
    public static final IdentificationType WALL_SPACE_BOUNDARY_AREA = new IdentificationType(
            "IdentificationType.WALL_AREA", 65,
            new SpaceBoundaryAreaImplementor(SWall.class));
    /**
     * The boolean picks which horizontal boundary the space reports: true here for the floor
     * constant, false below for the ceiling constant.
     */
    public static final IdentificationType FLOOR_SPACE_BOUNDARY_AREA = new IdentificationType(
            "IdentificationType.FLOOR_AREA", 65,
            new HorizontalSpaceBoundaryAreaImplementor(true));
    public static final IdentificationType CEILING_SPACE_BOUNDARY_AREA = new IdentificationType(
            "IdentificationType.CEILING_AREA", 65,
            new HorizontalSpaceBoundaryAreaImplementor(false));
    /**
     * Same area flags as the boundary areas, but the value is derived from perimeter, height and
     * opening areas instead of a single boundary query.
     */
    public static final IdentificationType REF_PERIMETER_NET_AREA = new IdentificationType(
            "IdentificationType.REF_PERIMETER_NET_AREA" , 65,
            new PerimeterNetAreaImplementor());
    public static final IdentificationType ELEVATION = new IdentificationType("IdentificationType.ELEVATION",
            1, new ElevationImplementor());
    /**
     * Flag 2 only; values come from the site, found through SITE when the entity is not a site
     * itself.
     */
    public static final IdentificationType LATITUDE = new IdentificationType("IdentificationType.LATITUDE",
            2, new GeoCoordinateImplementor(true));
    public static final IdentificationType LONGITUDE = new IdentificationType("IdentificationType.LONGITUDE",
            2, new GeoCoordinateImplementor(false));
    public static final IdentificationType ELEVATION_WITH_FLOORING = new IdentificationType("IdentificationType.ELEVATION_WITH_FLOORING",
            1, new ElevationWithFlooringImplementor());
    public static final IdentificationType OPERATION_TYPE = new IdentificationType("IdentificationType.OPERATION_TYPE",
            10, new OperationTypeImplementor());
    public static final IdentificationType OCCUPANT = new IdentificationType("IdentificationType.OCCUPANT",
            26, new OccupantImplementor());
    public static final IdentificationType TOPIC = new IdentificationType(
            "IdentificationType.TOPIC", 10, new TopicImplementor());
    public static final IdentificationType ADDRESS = new IdentificationType(
            "IdentificationType.ADDRESS", 10, new AddressImplementor());
    public static final IdentificationType IS_RELATIVE = new IdentificationType(
            "IdentificationType.IS_RELATIVE", 40,
            new IsRelativeImplementor());
    public static final IdentificationType DOOR_SPACE_BOUNDARY_AREA = new IdentificationType(
            "IdentificationType.DOOR_AREA", 65,
            new SpaceBoundaryAreaImplementor(SDoor.class));
    public static final IdentificationType WINDOW_SPACE_BOUNDARY_AREA = new IdentificationType(
            "IdentificationType.WINDOW_AREA", 65,
            new SpaceBoundaryAreaImplementor(SWindow.class));
    /**
     * 129 is 0x80 + 1: integer and number, matching the Integer triangle count.
     */
    public static final IdentificationType TRIANGLE_COUNT = new IdentificationType("IdentificationType.TRIANGLE_COUNT",
            129, new TriangleCountImplementor());
    public static final IdentificationType SITE = new IdentificationType(
            "IdentificationType.SITE", 26, new SiteImplementor());
    public static final IdentificationType IS_INTERIOR = new IdentificationType("IdentificationType.IS_INTERIOR",
            40, new IsInteriorImplementor());
    public static final IdentificationType BOUNDING_BOX_LENGTH = new IdentificationType(
            "IdentificationType.BOUNDING_BOX_LENGTH", 1, new BoundingBoxLengthImplementor());
    public static final IdentificationType BOUNDING_BOX_WIDTH = new IdentificationType(
            "IdentificationType.BOUNDING_BOX_WIDTH", 1, new BoundingBoxWidthImplementor());
    public static final IdentificationType BOUNDING_BOX_HEIGHT = new IdentificationType(
            "IdentificationType.BOUNDING_BOX_HEIGHT", 1, new BoundingBoxHeightImplementor());
    public static final IdentificationType GROUP = new IdentificationType("IdentificationType.GROUP",
            26, new GroupImplementor());
    public static final IdentificationType POSTAL_ADDRESS = new IdentificationType(
            "IdentificationType.POSTAL_ADDRESS", 10,
            new PostalAddressImplementor());
    /**
     * FUNCTIONAL_TYPE and PREDEFINED_TYPE use separate instances of the same accessor class, so
     * they always yield the same value and differ only in key, display name and ordinal.
     */
    public static final IdentificationType FUNCTIONAL_TYPE = new IdentificationType(
            "IdentificationType.FUNCTIONAL_TYPE", 10, new PredefinedTypeImplementor());
    public static final IdentificationType TYPE_NAME = new IdentificationType(
            "IdentificationType.TYPE_NAME", 10, new TypeNameImplementor());
    public static final IdentificationType DESCRIPTION = new IdentificationType(
            "IdentificationType.DESCRIPTION", 10, new DescriptionImplementor());
    public static final IdentificationType PHASE = new IdentificationType(
            "IdentificationType.PHASE", 10, new PhaseImplementor());
    public static final IdentificationType FEDERATED_FLOOR = new IdentificationType(
            "IdentificationType.FEDERATED_FLOOR", 26,
            new FederatedFloorImplementor());
    public static final IdentificationType CONSTRUCTION_TYPE_NAME = new IdentificationType(
            "IdentificationType.CONSTRUCTION_TYPE_NAME", 10,
            new ConstructionTypeNameImplementor());
    public static final IdentificationType PROJECT = new IdentificationType(
            "IdentificationType.PROJECT", 26, new ProjectImplementor());
    public static final IdentificationType PREDEFINED_TYPE = new IdentificationType(
            "IdentificationType.PREDEFINED_TYPE", 10,
            new PredefinedTypeImplementor());
    /**
     * 12 is 8 + 4: discrete and collection, matching the List of categories the accessor returns.
     */
    public static final IdentificationType MODEL_CATEGORIES = new IdentificationType(
            "IdentificationType.MODEL_CATEGORIES", 12,
            new ModelCategoriesImplementor());

    /**
     * Master list indexed by ordinal in readResolve, so it must keep exactly the declaration order
     * above; a new constant has to be appended at the end of both the declarations and this array.
     * It also drives getType and getSortedValues, and unlike the three group arrays below it is
     * never re-sorted.
     */
    public static IdentificationType[] VALS =
    {
        MODEL, TYPE, STOREY, LABEL, NAME,
        LAYER, GUID, SPACE_GROUP_TYPE, IS_FILLED, NUMBER,
        REFERRED_SPACES, PROFILE_TYPE, IS_EXTERNAL_TYPE,
        RELATIVE_TOP_ELEVATION, RELATIVE_BOTTOM_ELEVATION,
        GLOBAL_TOP_ELEVATION, GLOBAL_BOTTOM_ELEVATION,
        GLOBAL_X, GLOBAL_Y, GLOBAL_Z,
        NEAREST_SPACE, DOMAIN, MATERIAL_SCHEMA, SHORT_NAME,
        VERSION, APPLICATION,
        BUILDING, SYSTEM, FIRERATING, OPERATION, GEOMETRY, ZONE,
        ELEVATION_DIFF_TO_NEXT_STOREY, BAT_ID, DISPLAY_NAME, MATERIAL,
        BEAM_SPACE_BOUNDARY_AREA, COLUMN_SPACE_BOUNDARY_AREA,
        WALL_SPACE_BOUNDARY_AREA, FLOOR_SPACE_BOUNDARY_AREA,
        CEILING_SPACE_BOUNDARY_AREA, REF_PERIMETER_NET_AREA, ELEVATION, LATITUDE, LONGITUDE,
        ELEVATION_WITH_FLOORING, OPERATION_TYPE, OCCUPANT, TOPIC, ADDRESS, IS_RELATIVE,
        DOOR_SPACE_BOUNDARY_AREA, WINDOW_SPACE_BOUNDARY_AREA, TRIANGLE_COUNT,
        SITE, IS_INTERIOR, BOUNDING_BOX_LENGTH, BOUNDING_BOX_WIDTH, BOUNDING_BOX_HEIGHT,
        GROUP, POSTAL_ADDRESS, FUNCTIONAL_TYPE, TYPE_NAME, DESCRIPTION,
        PHASE, FEDERATED_FLOOR, CONSTRUCTION_TYPE_NAME, PROJECT, PREDEFINED_TYPE,
        MODEL_CATEGORIES
        };

    /**
     * Identification group; the order written here is replaced by display-name order in the static
     * block, so rearranging it has no visible effect.
     */
    public static final IdentificationType[] IDENTIFICATION_VALUES ={
        MODEL, TYPE, FUNCTIONAL_TYPE, NAME, PHASE,
        LAYER, SYSTEM, GUID, SPACE_GROUP_TYPE, IS_FILLED, NUMBER,
        PROFILE_TYPE, IS_EXTERNAL_TYPE,
        DOMAIN, MATERIAL_SCHEMA, SHORT_NAME, VERSION, APPLICATION,
        FIRERATING, OPERATION, GEOMETRY, BAT_ID, DISPLAY_NAME, MATERIAL, OCCUPANT,
        TRIANGLE_COUNT,
        IS_INTERIOR,
        ADDRESS, POSTAL_ADDRESS,
        DESCRIPTION,
        CONSTRUCTION_TYPE_NAME,
        PREDEFINED_TYPE,
        MODEL_CATEGORIES
    };

    /**
     * Location group; sorted by display name in the static block like IDENTIFICATION_VALUES.
     */
    public static final IdentificationType[] LOCATION_VALUES = {
        SITE, STOREY, FEDERATED_FLOOR, BUILDING, SYSTEM,
        RELATIVE_TOP_ELEVATION, RELATIVE_BOTTOM_ELEVATION,
        GLOBAL_TOP_ELEVATION, GLOBAL_BOTTOM_ELEVATION,
        GLOBAL_X, GLOBAL_Y, GLOBAL_Z,
        NEAREST_SPACE, ZONE, ELEVATION_DIFF_TO_NEXT_STOREY, ELEVATION_WITH_FLOORING, GROUP, PROJECT,
        LATITUDE, LONGITUDE
    };

    /**
     * Not touched by the static block, so it keeps the order written here.
     */
    public static final IdentificationType[] SPACE_BOUNDARY_AREA_VALUES =
        {
                WALL_SPACE_BOUNDARY_AREA, WINDOW_SPACE_BOUNDARY_AREA,
                DOOR_SPACE_BOUNDARY_AREA, REF_PERIMETER_NET_AREA, COLUMN_SPACE_BOUNDARY_AREA,
                BEAM_SPACE_BOUNDARY_AREA, FLOOR_SPACE_BOUNDARY_AREA, CEILING_SPACE_BOUNDARY_AREA
        };

    /**
     * Hyperlink group; sorted by display name in the static block.
     */
    public static final IdentificationType[] HYPERLINK_VALUES =
    {
        TOPIC,
        ADDRESS,
        IS_RELATIVE
    };

    // The value groups are kept in alphabetical order of their display names
    static
    {
        // Orders by toString, which is the localized display name, using String.compareTo, so
        // ordering follows UTF-16 code units: 'Wall' sorts before 'window' because uppercase
        // letters precede lowercase ones, and LABEL ties with NAME.
        Comparator nameComparator = new Comparator()
        {
            public int compareByName(IdentificationType a, IdentificationType b)
            {
                return a.toString().compareTo(b.toString());
            }
            @Override
            public int compare(Object a, Object b)
            {
                return compareByName((IdentificationType)a, (IdentificationType)b);
            }
        };
        // Sorts in place; this works because every constant above is constructed earlier in
        // textual order, so each display name is already resolved.
        Arrays.sort(IDENTIFICATION_VALUES, nameComparator);
        Arrays.sort(LOCATION_VALUES, nameComparator);
        Arrays.sort(HYPERLINK_VALUES, nameComparator);
    }

    /**
     * Built on the first getSortedValues call and then handed to every caller; that method's
     * class-level lock guards it.
     */
    private static IdentificationType[] sortedValues = null;

    /**
     * All four instance fields are transient and lost on serialization; readResolve swaps a
     * deserialized copy for the live constant, so these fields are never read on such a copy.
     */
    private final transient ValueAccessor implementor;
    private final transient int flags;
    private final transient String nameKey;
    private final transient String displayName;

    /**
     * Fallback returned by getTypes(Class) when no branch matches.
     */
    public static final IdentificationType[] DEFAULT_TYPES = {
        MODEL, DOMAIN, NAME, PHASE, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION,
        MATERIAL, LAYER, SYSTEM, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    /**
     * Same members as DEFAULT_TYPES plus PREDEFINED_TYPE, with MODEL_CATEGORIES moved up after it;
     * returned for the classes in the last branch of getTypes(Class), such as slabs, coverings and
     * roofs.
     */
    public static final IdentificationType[] DEFAULT_TYPES_EXTENDED = {
        MODEL, DOMAIN, NAME, PHASE, TYPE, CONSTRUCTION_TYPE_NAME,
        PREDEFINED_TYPE, MODEL_CATEGORIES, DESCRIPTION, MATERIAL, LAYER, SYSTEM, GEOMETRY, APPLICATION, GUID,
        BAT_ID
    };

    public static final IdentificationType[] LAYER_TYPES = {
        MODEL, NAME, MODEL_CATEGORIES
    };

    public static final IdentificationType[] PROJECT_TYPES = {
        MODEL, DOMAIN, NAME, PHASE, DESCRIPTION, APPLICATION, GUID,
        MODEL_CATEGORIES
    };

    public static final IdentificationType[] WALL_TYPES = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION, MATERIAL,
        LAYER, SYSTEM, IS_EXTERNAL_TYPE, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] BUILDING_TYPES = {
        MODEL, DOMAIN, NAME, DESCRIPTION, FIRERATING, APPLICATION, GUID,
        MODEL_CATEGORIES
    };

    public static final IdentificationType[] STOREY_TYPES = {
        MODEL, DOMAIN, NAME, DESCRIPTION, NUMBER, APPLICATION, GUID,
        MODEL_CATEGORIES
    };

    public static final IdentificationType[] DOOR_TYPES = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION, OPERATION,
        LAYER, SYSTEM, IS_EXTERNAL_TYPE, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] WINDOW_TYPES = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION, LAYER,
        SYSTEM, IS_EXTERNAL_TYPE, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] OPENING_TYPES = {
        MODEL, DOMAIN, NAME, DESCRIPTION, LAYER, SYSTEM, IS_FILLED, GEOMETRY,
        APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] SITE_TYPES = {
        MODEL, DOMAIN, NAME, DESCRIPTION, NUMBER, POSTAL_ADDRESS, APPLICATION,
        GUID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] SPACE_TYPES = {
        MODEL, DOMAIN, NAME, NUMBER, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION,
        OCCUPANT, LAYER, SYSTEM, SPACE_GROUP_TYPE, IS_INTERIOR, GEOMETRY, APPLICATION, GUID, BAT_ID,
        MODEL_CATEGORIES
    };

    public static final IdentificationType[] SPACE_BOUNDARY_TYPES = {
        MODEL, DOMAIN, NAME, DESCRIPTION, LAYER, APPLICATION, GUID,
        MODEL_CATEGORIES
    };

    public static final IdentificationType[] GROUP_TYPES = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION,
        APPLICATION, GUID, MODEL_CATEGORIES
    };

    /**
     * Only two entries, so compartments show the model and its categories and nothing else in the
     * identification group.
     */
    public static final IdentificationType[] COMPARTMENT_TYPES = {
        MODEL, MODEL_CATEGORIES
    };

    /**
     * Private, reachable only through getTypes(Class); it differs from columnTypes only in lacking
     * IS_EXTERNAL_TYPE.
     */
    private static final IdentificationType[] beamTypes = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION, MATERIAL, LAYER,
        SYSTEM, PROFILE_TYPE, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    private static final IdentificationType[] columnTypes = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION, MATERIAL, LAYER,
        SYSTEM, PROFILE_TYPE, IS_EXTERNAL_TYPE, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] MODEL_TYPES = {
        NAME, SHORT_NAME, APPLICATION, DOMAIN, MATERIAL_SCHEMA, MODEL_CATEGORIES
    };

    public static final IdentificationType[] OCCUPANT_TYPES = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, PREDEFINED_TYPE,
        DESCRIPTION, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] TRANSPORT_ELEMENT_TYPES = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME,
        DESCRIPTION, OPERATION_TYPE, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    public static final IdentificationType[] HYPERLINK_TYPES = {
        TOPIC, ADDRESS, IS_RELATIVE, MODEL_CATEGORIES
    };

    public static final IdentificationType[] TYPE_TYPES = {
        TYPE_NAME, DESCRIPTION, PREDEFINED_TYPE, APPLICATION, GUID,
        MODEL_CATEGORIES
    };

    public static final IdentificationType[] BOUNDING_BOX_VALUES = {
        BOUNDING_BOX_LENGTH, BOUNDING_BOX_WIDTH, BOUNDING_BOX_HEIGHT
    };

    /**
     * Same members as coveringTypes; returned by getTypes(Entity) for any building-service SObject
     * and by getTypes(Class) for SDistributionElement classes.
     */
    private static final IdentificationType[] distributionElementTypes = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION, PREDEFINED_TYPE,
        LAYER, SYSTEM, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    private static final IdentificationType[] coveringTypes = {
        MODEL, DOMAIN, NAME, TYPE, CONSTRUCTION_TYPE_NAME, DESCRIPTION, PREDEFINED_TYPE,
        LAYER, SYSTEM, GEOMETRY, APPLICATION, GUID, BAT_ID, MODEL_CATEGORIES
    };

    /**
     * Returned by getLocationTypes for compartments and for every class that matches no branch.
     */
    private static final IdentificationType[] defaultLocationTypes = {
        SITE, BUILDING, STOREY, FEDERATED_FLOOR, RELATIVE_TOP_ELEVATION,
        RELATIVE_BOTTOM_ELEVATION, ELEVATION_DIFF_TO_NEXT_STOREY, GLOBAL_TOP_ELEVATION, GLOBAL_BOTTOM_ELEVATION,
        GLOBAL_X, GLOBAL_Y
    };

    private static final IdentificationType[] spaceLocationTypes = {
        SITE, BUILDING, STOREY, FEDERATED_FLOOR, ZONE, RELATIVE_TOP_ELEVATION,
        RELATIVE_BOTTOM_ELEVATION, ELEVATION_DIFF_TO_NEXT_STOREY, GLOBAL_TOP_ELEVATION, GLOBAL_BOTTOM_ELEVATION,
        ELEVATION_WITH_FLOORING, GLOBAL_X, GLOBAL_Y
    };

    /**
     * Returned by getLocationTypes for SBuilding classes, not for sites; sites receive
     * projectLocationTypes.
     */
    private static final IdentificationType[] siteLocationTypes = {
        SITE, ELEVATION, GLOBAL_TOP_ELEVATION, GLOBAL_BOTTOM_ELEVATION, GLOBAL_X, GLOBAL_Y
    };

    /**
     * Returned by getLocationTypes for SSite classes; the only location list with LATITUDE and
     * LONGITUDE besides LOCATION_VALUES.
     */
    private static final IdentificationType[] projectLocationTypes = {
        PROJECT, LATITUDE, LONGITUDE, ELEVATION, GLOBAL_TOP_ELEVATION,
        GLOBAL_BOTTOM_ELEVATION, GLOBAL_X, GLOBAL_Y
    };

    /**
     * Returned for storeys; lacks the horizontal coordinates and the storey itself, which are part
     * of the default list.
     */
    private static final IdentificationType[] storeyLocationTypes = {
        SITE, BUILDING, RELATIVE_TOP_ELEVATION, RELATIVE_BOTTOM_ELEVATION,
        GLOBAL_TOP_ELEVATION, GLOBAL_BOTTOM_ELEVATION
    };

    private static final IdentificationType[] systemLocationTypes = {
        SITE, BUILDING, SYSTEM
    };

    private static final IdentificationType[] zoneLocationTypes = {
        ZONE
    };

    /**
     * Returned for distribution elements; the default list with SYSTEM added after
     * FEDERATED_FLOOR.
     */
    private static final IdentificationType[] distributionLocationTypes = {
        SITE, BUILDING, STOREY, FEDERATED_FLOOR, SYSTEM, RELATIVE_TOP_ELEVATION,
        RELATIVE_BOTTOM_ELEVATION, ELEVATION_DIFF_TO_NEXT_STOREY, GLOBAL_TOP_ELEVATION, GLOBAL_BOTTOM_ELEVATION,
        GLOBAL_X, GLOBAL_Y
    };

    /**
     * Replaces each deserialized copy with the live constant of the same ordinal, so identity
     * checks such as type == LABEL keep working and the transient fields are populated. Ordinal 3
     * resolves to LABEL, not NAME; an ordinal at or past VALS.length falls back to TYPE.
     */
    private Object readResolve()
    {

        return ordinal < VALS.length ? VALS[ordinal] : TYPE;
    }

    /**
     * Returns the live array rather than a copy, so a caller writing into it changes what
     * readResolve, getType and getSortedValues see.
     */
    public static IdentificationType[] getValues()
    {
        return VALS;
    }

    /**
     * Already in display-name order because of the static block.
     */
    public static IdentificationType[] getIdentificationValues()
    {
        return IDENTIFICATION_VALUES;
    }

    public static IdentificationType[] getLocationValues()
    {
        return LOCATION_VALUES;
    }

    /**
     * In the order written at the declaration, unlike the other group getters.
     */
    public static IdentificationType[] getSpaceBoundaryAreaValues()
    {
        return SPACE_BOUNDARY_AREA_VALUES;
    }

    public static IdentificationType[] getHyperlinkValues()
    {
        return HYPERLINK_VALUES;
    }

    /**
     * Returns all values except the deprecated LABEL in alphabetical order.
     * The array is created only on the first call. Subsequent calls return the same array.
     * @return array of IdentificationType values.
     */
    public static synchronized IdentificationType[] getSortedValues()
    {
        // Checked and filled under the class lock, so concurrent first calls build the array only
        // once.
        if (sortedValues == null) {
            // One slot fewer than VALS because LABEL is skipped; this sizing holds only while
            // LABEL appears exactly once in VALS, otherwise the copy loop leaves a null slot or
            // overruns the array.
            sortedValues = new IdentificationType[VALS.length-1];
            int i = 0;
            for (IdentificationType type : VALS) {
                if (type != LABEL)
                    sortedValues[i++] = type;
            }
            // Same display-name ordering as the static block, so NAME's position here matches its
            // place in the sorted group arrays.
            Arrays.sort(sortedValues, new Comparator()
            {
                public int compareByName(IdentificationType a, IdentificationType b)
                {
                    return a.toString().compareTo(b.toString());
                }
                @Override
                public int compare(Object a, Object b)
                {
                    return compareByName((IdentificationType)a, (IdentificationType)b);
                }
            });
        }
            
        return sortedValues;
    }

    /**
     * Checks the building-service domain before the class-based lookup, so any SObject in such a
     * domain gets distributionElementTypes whatever its class; an SCovering that reaches the
     * second test in such a domain gets coveringTypes, which holds the same members. Entities in
     * other domains go on to getTypes(Class).
     */
    public static IdentificationType[] getTypes(Entity entity)
    {
        if (entity instanceof SObject && BuildingIndustryDomains.isBuildingServiceDomain((SEntity) entity)) {
            return distributionElementTypes;
        }
        if (entity instanceof SCovering && BuildingIndustryDomains.isBuildingServiceDomain((SEntity) entity)) {
            return coveringTypes;
        }
        return getTypes(entity != null ? entity.getClass() : null);
    }

    /**
     * Runs an ordered chain of isAssignableFrom tests where the first match wins, so a class
     * assignable to several listed classes gets the earliest branch, and an entry for a subclass
     * has to come before its superclass. Example: a class assignable only to SSlab fails every
     * single test and reaches the final group, returning DEFAULT_TYPES_EXTENDED; a class matching
     * nothing keeps DEFAULT_TYPES.
     */
    public static IdentificationType[] getTypes(Class<?> clazz)
    {
        IdentificationType[] types = DEFAULT_TYPES;

        if (SBuilding.class.isAssignableFrom(clazz))
            types = BUILDING_TYPES;
        else if (Layer.class.isAssignableFrom(clazz))
            types = LAYER_TYPES;
        else if (SWall.class.isAssignableFrom(clazz))
            types = WALL_TYPES;
        else if (SBuildingStorey.class.isAssignableFrom(clazz))
            types = STOREY_TYPES;
        else if (SWindow.class.isAssignableFrom(clazz))
            types = WINDOW_TYPES;
        else if (SDoor.class.isAssignableFrom(clazz))
            types = DOOR_TYPES;
        else if (SOpening.class.isAssignableFrom(clazz))
            types = OPENING_TYPES;
        else if (SColumn.class.isAssignableFrom(clazz))
            types = columnTypes;
        else if (SBeam.class.isAssignableFrom(clazz))
            types = beamTypes;
        else if (SDistributionElement.class.isAssignableFrom(clazz))
            types = distributionElementTypes;
        else if (SSite.class.isAssignableFrom(clazz))
            types = SITE_TYPES;
        else if (SSpace.class.isAssignableFrom(clazz))
            types = SPACE_TYPES;
        else if (SSpaceBoundary.class.isAssignableFrom(clazz))
            types = SPACE_BOUNDARY_TYPES;
        else if (SCompartment.class.isAssignableFrom(clazz))
            types = COMPARTMENT_TYPES;
        else if (SModel.class.isAssignableFrom(clazz))
            types = MODEL_TYPES;
        else if (SGroup.class.isAssignableFrom(clazz))
            types = GROUP_TYPES;
        else if (SOccupant.class.isAssignableFrom(clazz))
            types = OCCUPANT_TYPES;
        else if (STransportElement.class.isAssignableFrom(clazz))
            types = TRANSPORT_ELEMENT_TYPES;
        else if (Hyperlink.class.isAssignableFrom(clazz))
            types = HYPERLINK_TYPES;
        else if (SType.class.isAssignableFrom(clazz))
            types = TYPE_TYPES;
        else if (SProject.class.isAssignableFrom(clazz))
            types = PROJECT_TYPES;
        else if (SSlab.class.isAssignableFrom(clazz) ||
                 SCovering.class.isAssignableFrom(clazz) ||
                 SAssembly.class.isAssignableFrom(clazz) ||
                 SFooting.class.isAssignableFrom(clazz) ||
                 SOccupant.class.isAssignableFrom(clazz) ||
                 SPile.class.isAssignableFrom(clazz) ||
                 SRailing.class.isAssignableFrom(clazz) ||
                 STendon.class.isAssignableFrom(clazz) ||
                 SRoof.class.isAssignableFrom(clazz)) {
            types = DEFAULT_TYPES_EXTENDED;
        }

        return types;
    }

    public static IdentificationType[] getLocationTypes(SEntity entity)
    {
        return getLocationTypes(entity != null ? entity.getClass() : null);
    }

    /**
     * Same first-match rule as getTypes(Class). Buildings get siteLocationTypes and sites
     * projectLocationTypes, space boundaries get a new empty array on each call, and unmatched
     * classes keep defaultLocationTypes.
     */
    public static IdentificationType[] getLocationTypes(Class<?> clazz)
    {
        IdentificationType[] types = defaultLocationTypes;

        if (SBuilding.class.isAssignableFrom(clazz)) {
            types = siteLocationTypes;
        } else if (SBuildingStorey.class.isAssignableFrom(clazz)) {
            types = storeyLocationTypes;
        } else if (SSpace.class.isAssignableFrom(clazz)) {
            types = spaceLocationTypes;
        } else if (SCompartment.class.isAssignableFrom(clazz)) {
            // Stops here so a compartment receives the default list even if it is also assignable
            // to a class tested further down.
            types = defaultLocationTypes;
        } else if (SSite.class.isAssignableFrom(clazz)) {
            types = projectLocationTypes;
        } else if (SSpaceBoundary.class.isAssignableFrom(clazz)) {
            types = new IdentificationType[0];
        } else if (SDistributionElement.class.isAssignableFrom(clazz)) {
            types = distributionLocationTypes;
        } else if (SSystem.class.isAssignableFrom(clazz)) {
            types = systemLocationTypes;
        } else if (SZone.class.isAssignableFrom(clazz)) {
            types = zoneLocationTypes;
        }

        return types;
    }

    /**
     * Bit 4; set by REFERRED_SPACES (4) and MODEL_CATEGORIES (12 = 8 + 4).
     */
    public boolean isCollection()
    {
        return (flags & 4) != 0;
    }

    public boolean isDiscrete()
    {
        return (flags & 8) != 0;
    }

    public boolean isString()
    {
        return (flags & 2) != 0;
    }

    public boolean isNumber()
    {
        return (flags & 1) != 0;
    }

    /**
     * Bit 0x40; set only by the boundary and perimeter area constants, whose flag 65 also sets the
     * number bit.
     */
    public boolean isArea() {
        return (flags & 0x40) != 0;
    }

    public boolean isInteger()
    {
        // Bit 0x80; set only by TRIANGLE_COUNT (129 = 0x80 + 1), which is therefore also reported
        // as a number.
        return (flags & 0x80) != 0;
    }

    public boolean isEntity()
    {
        return (flags & 0x10) != 0;
    }

    public boolean isBoolean()
    {
        return (flags & 0x20) != 0;
    }

    /**
     * Compares two objects which represent values of this IdentificationType.
     */
    @Override
    public int compare(Object o1, Object o2)
    {
        // Ordering is fully the accessor's: area types compare numbers numerically, STOREY uses
        // STOREY_COMPARATOR, and the rest compare display names or toString text with nulls placed
        // last.
        return implementor.compare(o1, o2);
    }

    /**
     * Resolves the display name once through the plugin's string table, so it stays fixed for the
     * life of the constant; LABEL and NAME get the same text because they pass the same key.
     */
    private IdentificationType(String nameKey, int flags, ValueAccessor implementor)
    {
        this.nameKey = nameKey;
        displayName = ComponentViewerPlugin.getInstance().getString(nameKey);
        this.flags = flags;
        this.implementor = implementor;
    }

    public String getName()
    {
        return displayName;
    }

    public String getNameKey()
    {
        return nameKey;
    }

    /**
     * Linear search over VALS comparing keys; LABEL comes before NAME in VALS and shares its key,
     * so that key first matches LABEL, which is then returned as NAME. A null or unknown key
     * matches nothing and yields null.
     */
    public static IdentificationType getType(String nameKey)
    {
        for (IdentificationType value : VALS) {
            if (value.nameKey.equals(nameKey)) {
                return value == LABEL ? NAME : value;
            }
        }
        return null;
    }

    /**
     * Returns the display name, which is what both name comparators in this class sort by.
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Depending on the accessor, a missing value comes back as null (for example GUID, VERSION,
     * STOREY) or as an empty string (for example NAME, PHASE), so callers must handle both.
     */
    public String getStringValue(Entity entity)
    {
        return implementor.getStringValue2(entity);
    }

    /**
     * The result type depends on the accessor: Double, Integer, String, Boolean, Class, an entity,
     * a SortedSet, Vector or List, or null.
     */
    public Object getValue(Entity entity)
    {
        return implementor.getValue2(entity);
    }

    /**
     * Two-element row of display name then text value; the second element can be null, as
     * getStringValue notes.
     */
    public Vector getRow(Entity entity)
    {
        Vector row = new Vector(2);

        row.add(getName());
        row.add(getStringValue(entity));

        return row;
    }

    /**
     * Shared by the bounding-box length and width accessors to obtain the 2D outline they measure.
     */
    private static Point[] getFootprint(SEntity entity)
    {
        Point[] footprint = null;
        // Doors and windows try their actual footprint first; when that gives null the general
        // footprint is used, as for every other entity.
        if (entity instanceof SDoor||entity instanceof SWindow) {
            footprint = LayoutPlugin.getActualDoorWindowFootprint(entity);
        }
        if (footprint == null)
            footprint = LayoutPlugin.getFootprint(entity);

        return footprint;
    }

    /**
     * Converts the value for serialization. Entities are replaced by their display names.
     * @param value  The value produced by a call to getValue(Entity).
     * @return The converted value, which may be null.
     */
    public Object serializeValue(Object value)
    {
        // Two accessors differ from the described default: REFERRED_SPACES always yields null, and
        // STOREY turns a storey into its display name.
        return implementor.serialize(value);
    }

    /**
     * Interprets a value produced earlier by serializeValue(Object) in the current context.
     * @param value The serialized value.
     */
    public Object deserializeValue(Object value)
    {
        // Most accessors return the value unchanged; STOREY resolves a DataContainer against the
        // current model and returns a display name, and REFERRED_SPACES returns null.
        return implementor.deserialize(value);
    }

    public static IdentificationType[] getBoundingBoxValues()
    {
        return BOUNDING_BOX_VALUES;
    }

    //Inner classes needed in initializing the constant static variables

    private interface ValueAccessor
    extends Comparator
    {
        /**
         * Contract for every accessor: getValue2 yields the raw value and getStringValue2 its
         * text, which many implementations derive from getValue2; serialize and deserialize
         * convert values for storage, and compare, inherited from Comparator, orders values of the
         * type.
         */
        public String getStringValue2(Entity entity);
        public Object getValue2(Entity entity);
        public Object serialize(Object value);
        public Object deserialize(Object value);
    }

    /**
     * Default serialization, ordering and model lookup shared by every accessor except
     * StoreyImplementor, which implements ValueAccessor directly.
     */
    private abstract static class BaseImplementor
    implements ValueAccessor
    {
        /**
         * Any Entity value, such as a DisplayName, Site or Building value, is stored as its
         * display name; deserialize then hands that string back, not the entity.
         */
        public Object serialize(Object value)
        {
            if (value instanceof Entity) {
                return ((Entity) value).getDisplayName();
            } else {
                return value;
            }
        }

        public Object deserialize(Object value)
        {
            return value;
        }

        /**
         * Nulls sort after every non-null value: compare(null, x) is 1 and compare(x, null) is -1,
         * while two nulls are equal. Two entities compare by display name, and anything else,
         * including mixed pairs and numbers, by toString text compared as strings.
         */
        public int compare(Object o1, Object o2)
        {
            if(o1 == null)
                if(o2 == null)
                    return 0;
                else
                    return 1;
            if(o2 == null)
                return -1;
            // Only taken when both sides are entities; an entity paired with a string falls
            // through to the toString comparison.
            if(o1 instanceof Entity && o2 instanceof Entity){
                o1 = ((Entity)o1).getDisplayName();
                o2 = ((Entity)o2).getDisplayName();
            }
            return o1.toString().compareTo(o2.toString());
        }

        /**
         * Returns the model that the given entity belongs to. If the entity by itself is not a model, the method follows the models of the entity until a model
         * is found. If no model is found, <code>null</code> is returned.
         *
         * @param entity the entity to get the model for or <code>null</code>.
         *
         * @return the model containing the given entity or <code>null</code>.
         */
        protected final SModel getModelOf(Entity entity)
        {
            SModel model;

            if (entity == null) {
                model = null;
            } else if (entity instanceof SModel) {
                model = (SModel)entity;
            } else {
                // Recurses on the entity's model; it stops at the first SModel, or at null when
                // the chain ends without one.
                model = getModelOf(entity.getModel());
            }

            return model;
        }
    }


    private abstract static class AreaImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Only spaces get text, produced by the user's area format; every other entity shows
            // an empty string.
            String value;
            if (entity instanceof SSpace)
                value = UnitSettingPlugin.getInstance().getAreaFormat().format(getValue2(entity));
            else
                value = "";
            return value;
        }
        @Override
        public int compare(Object o1, Object o2)
        {
            // Compares by the sign of the difference, so 12.5 against 3.0 gives diff 9.5 and
            // result 1. If either side is not a Number, null included, the base rules apply and a
            // null area sorts last; a NaN difference passes neither test and yields 0.
            if(o1 instanceof Number && o2 instanceof Number)
            {
                double diff = ((Number)o1).doubleValue()-((Number)o2).doubleValue();
                if(diff < 0)
                    return -1;
                else if(diff > 0)
                    return 1;
                else
                    return 0;
            }
            else
            {
                return super.compare(o1,o2);
            }
        }
    }

    private static class SpaceBoundaryAreaImplementor
    extends AreaImplementor
    {
        /**
         * Element class whose boundary area the space reports; the constants pass SBeam, SColumn,
         * SWall, SDoor and SWindow.
         */
        private final Class<? extends SEntity> boundaryClass;
        public SpaceBoundaryAreaImplementor(Class<? extends SEntity> boundaryClass)
        {
            this.boundaryClass = boundaryClass;
        }
        @Override
        public Object getValue2(Entity entity)
        {
            // Non-space entities give null, which AreaImplementor's text method never formats
            // because it handles spaces only.
            Double area = null;
            if (entity instanceof SSpace) {
                SSpace space = (SSpace) entity;
                area = space.getSpaceBoundaryArea(boundaryClass);
            }
            return area;
        }
    }

    private static class HorizontalSpaceBoundaryAreaImplementor
    extends AreaImplementor
    {
        /**
         * Passed straight to getHorizontalSpaceBoundaryArea; the constants use true for
         * FLOOR_SPACE_BOUNDARY_AREA and false for CEILING_SPACE_BOUNDARY_AREA.
         */
        private final boolean horizontal;

        public HorizontalSpaceBoundaryAreaImplementor(boolean horizontal)
        {
            this.horizontal = horizontal;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            Double area = null;
            if (entity instanceof SSpace) {
                SSpace space = (SSpace) entity;
                area = space.getHorizontalSpaceBoundaryArea(horizontal);
            }
            return area;
        }
    }

    private static class PerimeterNetAreaImplementor
    extends AreaImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            if(entity instanceof SSpace) {
                SSpace space = (SSpace)entity;
                // Converts perimeter and height through LengthUnitType.METER.getExternalValue
                // before multiplying, then subtracts the window, opening and door areas as stored.
                // Example: converted perimeter 20 and height 3 give 60; minus 5, 1 and 2 leaves
                // 52. Nothing clamps the result, so deductions larger than the wall area give a
                // negative number.
                double area =
                    (LengthUnitType.METER.getExternalValue(space.perimeter.getDoubleValue()) * LengthUnitType.METER.getExternalValue(space.height.getDoubleValue())) - space.windowArea.getDoubleValue()
                    - space.openingArea.getDoubleValue() - space.doorArea.getDoubleValue();
                return new Double(area);
            }

            return null;
        }
    }

    private static class ElevationImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            // Null, for anything but a site or building, becomes an empty string instead of a
            // formatted length.
            return value != null ? UnitSettingPlugin.getInstance().getLengthFormat().format(value)
                                 : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Only sites and buildings carry their own elevation property; storeys and all other
            // entities give null.
            DoubleProperty dProperty = null;
            if (entity instanceof SSite) {
                dProperty = ((SSite) entity).elevation;
            } else if (entity instanceof SBuilding) {
                dProperty = ((SBuilding) entity).elevation;
            }
            return dProperty != null? dProperty.getValue() : null;
        }
    }

    private static class GeoCoordinateImplementor
    extends BaseImplementor
    {
        private final boolean latitude;

        public GeoCoordinateImplementor(boolean latitude)
        {
            this.latitude = latitude;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Sites answer from their own latitude or longitude property. Other entities are
            // mapped to their site through SITE and the method recurses once on it, which ends
            // because the site takes the first branch; no site means null.
            Object coordinate = null;
            if (entity instanceof SSite) {
                SSite site = (SSite) entity;
                coordinate = (latitude ? site.latitude : site.longitude).getValue();
            } else {
                Object site = IdentificationType.SITE.getValue(entity);
                if (site instanceof SSite) {
                    coordinate = getValue2((Entity)site);
                }
            }
            return coordinate;
        }

    }

    private static class GlobalCoordinateImplementor
    extends BaseImplementor
    {
        /**
         * Each constant reads one component of a Point3d, letting one accessor class serve
         * GLOBAL_X, GLOBAL_Y and GLOBAL_Z.
         */
        private enum COORDS
        {
            X
            {
                @Override
                double getCoordinate(Point3d point)
                {
                    return point.x;
                }
            },
            Y
            {
                @Override
                double getCoordinate(Point3d point)
                {
                    return point.y;
                }
            },
            Z
            {
                @Override
                double getCoordinate(Point3d point)
                {
                    return point.z;
                }
            };

            abstract double getCoordinate(Point3d point);
        }

        private final COORDS coords;

        public GlobalCoordinateImplementor(COORDS coords)
        {
            this.coords = coords;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            return UnitSettingPlugin.getInstance().getLengthFormat().format(getValue2(entity));
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // 1. Get the origin from the SEntity
            Double coordinate = null;
            // Entities that are not SEntity, or have no coordinate system, give null.
            if (entity instanceof SEntity) {
                SEntity sEntity = (SEntity) entity;
                CoordinateSystem cs = sEntity.getCoordinateSystem();
                if (cs != null) {
                    // 2. Transform the origin to global coordinates
                    TransformationMatrix globalTransform = cs.getGlobalTransformation();

                    // A new Point3d is the zero point, so transforming it yields the global
                    // position of the entity's local origin.
                    Point3d origin = new Point3d();
                    globalTransform.transform(origin);

                    // 3. Get the bounds of the SEntity
                    Point3d upper = new Point3d();
                    Point3d lower = new Point3d();
                    Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
                    // Fills lower and upper in place with the entity's bounds as held by the 3D
                    // scene model.
                    java3dPlugin.getSceneModel().getBounds(entity, lower, upper);

                    // 4. Use the origin if it is inside or very close to the bounds; otherwise use the lower bounds value.
                    double d = coords.getCoordinate(origin);
                    double l = coords.getCoordinate(lower);
                    double u = coords.getCoordinate(upper);

                    // Keeps the origin when it lies within 0.5 of the bounds on this axis and
                    // otherwise takes the lower bound. Example: with bounds 10 to 14, an origin at
                    // 9.7 is kept, while 8.0 is below 9.5 and becomes 10.
                    if(d < l - 0.5 || d > u + 0.5)
                        d = l;
                    coordinate = new Double(d);
                }
            }
            return coordinate;
        }
    }

    private static class RelativeElevationImplementor
    extends BaseImplementor
    {
        private final boolean relative;
        private final boolean top;

        private RelativeElevationImplementor(boolean relative, boolean top)
        {
            this.relative = relative;
            this.top = top;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            return UnitSettingPlugin.getInstance().getLengthFormat().format(getValue2(entity));
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Non-SEntity input yields 0.0 rather than null, so this accessor always returns a
            // Double and its text is always a formatted length.
            double elevation = 0.0;
            if (entity instanceof SEntity) {
                if (top) {
                    // The relative flag is passed through to QtoUtils, which decides what the
                    // elevation is measured from.
                    elevation = QtoUtils.getTopElevation((SEntity) entity, relative);
                } else {
                    elevation = QtoUtils.getBottomElevation((SEntity) entity, relative);
                }
            }
            return new Double(elevation);
        }
    }

    private static class ElevationDiffToNextStoreyImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return UnitSettingPlugin.getInstance().getLengthFormat().format(getValue2(entity));
        }

        @Override
        public Object getValue2(Entity entity)
        {
            double elevation = 0.0;
            if (entity instanceof SEntity) {
                SEntity sEntity = (SEntity) entity;
                // Both tops come from GLOBAL_TOP_ELEVATION, which always returns a Double, so the
                // unboxing in the subtraction cannot meet null. Example: a storey top at 6.0 and
                // an entity top at 2.5 give 3.5. Entities without a storey, and non-SEntity input,
                // give 0.0.
                SEntity container = ConstructionUtils.getStoreyObject(sEntity);
                if (container instanceof SBuildingStorey) {
                    SBuildingStorey storey = (SBuildingStorey) container;
                    Double sTop = (Double)IdentificationType.GLOBAL_TOP_ELEVATION.getValue(storey);
                    Double eTop = (Double)IdentificationType.GLOBAL_TOP_ELEVATION.getValue(entity);
                    elevation = sTop - eTop;
                }
            }
            return new Double(elevation);
        }
    }

    private static class ZoneImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            SortedSet<SZone> zones = null;
            // Only spaces and zones are asked for their zones; every other entity gives null,
            // shown as an empty string.
            if (entity instanceof SSpace || entity instanceof SZone) {
                zones = entity.getRelated(Groups.class, false, SZone.class);
            }
            return zones;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            SortedSet<SZone> zones = (SortedSet) getValue2(entity);
            return zones != null? Utils.collectionToString(zones, true) : "";
        }
    }

    private static class GeometryImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Reports the geometry's class rather than the geometry, looking through one
            // MappedGeometry wrapper to its source. A Class value sorts in BaseImplementor by its
            // toString text, which is the qualified name prefixed by 'class' or 'interface'.
            GEntity geometry = null;
            if (entity instanceof SEntity) {
                geometry = ((SEntity) entity).getGeometry();
                if (geometry instanceof MappedGeometry) {
                    geometry = ((MappedGeometry) geometry).getSource();
                }
            }
            return geometry != null ? geometry.getClass() : null;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            if (value instanceof Class) {
                // Only Class values are localized; a null value becomes an empty string.
                value = GEntity.getLocalizedClassName((Class<?>) value);
            }
            return value != null ? value.toString() : "";
        }
    }

    private static class ProfileTypeImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Text is produced only for ProfileType values; anything else, including null, shows
            // an empty string.
            ProfileType pt = null;
            Object value = getValue2(entity);
            if (value instanceof ProfileType) {
                pt = (ProfileType) value;
            }
            return pt != null ? pt.toString() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Only columns and beams carry a profile type; other entities give null.
            Object ptype;
            if (entity instanceof SColumn)
                ptype = ((SColumn)entity).profileType.getValue();
            else if (entity instanceof SBeam)
                ptype = ((SBeam)entity).profileType.getValue();
            else ptype = null;

            return ptype;
        }
    }

    private static class DescriptionImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return (String) getValue2(entity);
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Types are tested before general entities, so an SType always answers from its
            // description property. The text form casts the raw value to String and stays null
            // when there is none.
            if (entity instanceof SType) {
                return ((SType)entity).description.getStringValue();
            } else if(entity instanceof SEntity) {
                return ((SEntity)entity).getDescription();
            } else {
                return null;
            }
        }
    }

    private static class TypeNameImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return (String) getValue2(entity);
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Only types have a code; other entities give null for both value and text.
            if (entity instanceof SType) {
                return ((SType)entity).code.getStringValue();
            } else {
                return null;
            }
        }
    }

    private static class PredefinedTypeImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // A type answers from its own predefinedType property. Any other SEntity uses its own
            // predefined type and, if that is null or blank, asks the first type related through
            // DEFINES_BY_TYPE_RELATION, recursing once into the type branch. Example: an element
            // whose own value is blank and whose first related type holds FLOOR yields FLOOR.
            Object value = null;
            if (entity instanceof SType) {
                value = ((SType)entity).predefinedType.getStringValue();
            } else if (entity instanceof SEntity) {
                // 1. Get predefined type from SEntity
                value = ((SEntity)entity).getPredefinedType().getValue();
                // 2. Get predefined type from SType
                if (value == null || (value instanceof String && value.toString().trim().isEmpty())) {
                    SortedSet<SType> relatedTypes =
                            entity.getRelated(SType.DEFINES_BY_TYPE_RELATION, false, SType.class);
                    if (!relatedTypes.isEmpty()) {
                        value = getValue2(relatedTypes.first());
                    }
                }
            }
            return value;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            Object predefinedType = getValue2(entity);
            // Null rather than an empty string when nothing is found, unlike most text forms in
            // this class.
            return predefinedType != null ? predefinedType.toString() : null;
        }
    }

    private static class PostalAddressImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Goes through SITE, so an entity not placed under a site gives null; a site without
            // an address also gives null, shown as an empty string.
            String address = null;
            Object site = IdentificationType.SITE.getValue(entity);
            if (site instanceof SSite) {
                SAddress addr = ((SSite) site).address.getValue();
                if (addr != null) {
                    address = addr.convertToString();
                }
            }
            return address;
        }
    }

    private static class GroupImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Copies every SGroup related through Groups into a new Vector in the sorted set's
            // order; an entity with no groups gives null rather than an empty Vector, which the
            // text form shows as an empty string.
            Object returnValue = null;
            if (entity instanceof SEntity) {
                SortedSet related = entity.getRelated(Groups.class, false, SGroup.class);
                if (!related.isEmpty()) {
                    returnValue = new Vector(related);
                }
            }
            return returnValue;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            Vector groups = (Vector) getValue2(entity);
            return groups != null? Utils.collectionToString(groups, true) : "";
        }
    }

    private static final class BoundingBoxLengthImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? UnitSettingPlugin.getInstance().getLengthFormat().format(value) : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Fits the minimum-area 2D rectangle around the footprint and measures the longer of
            // its sides as the distance between corners[0] and corners[1]. An empty or missing
            // footprint yields null.
            Double result = null;
            if (entity instanceof SEntity) {
                Point[] footprint = IdentificationType.getFootprint((SEntity) entity);
                if (footprint != null && footprint.length > 0) {
                    Point[] bboxPoints = GeomUtils.minimumAreaBoundingBox2d(footprint);
                    Point[] corners = RotatingCalipers.getLongerBoundingBoxSegment(bboxPoints);
                    result =  corners[0].distance(corners[1]);
                }
            }
            return result;
        }
    }

    private static final class BoundingBoxWidthImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? UnitSettingPlugin.getInstance().getLengthFormat().format(value) : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Same as the length accessor but measures the shorter side of the fitted rectangle,
            // so width never exceeds length for one entity.
            Double result = null;
            if (entity instanceof SEntity) {
                Point[] footprint = IdentificationType.getFootprint((SEntity) entity);
                if (footprint != null && footprint.length > 0) {
                    Point[] bboxPoints = GeomUtils.minimumAreaBoundingBox2d(footprint);
                    Point[] corners = RotatingCalipers.getShorterBoundingBoxSegment(bboxPoints);
                    result = corners[0].distance(corners[1]);
                }
            }
            return result;
        }
    }

    private static final class BoundingBoxHeightImplementor
    extends BaseImplementor
    {
        /**
         * Scratch points reused by every call on the single accessor behind BOUNDING_BOX_HEIGHT;
         * getBounds writes into them, so calls on this accessor must not run concurrently.
         */
        private final Point3d upper = new Point3d();
        private final Point3d lower = new Point3d();

        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? UnitSettingPlugin.getInstance().getLengthFormat().format(value) : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            Double result = null;
            Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
            // Height is the z extent of the scene bounds, upper minus lower; it accepts any Entity
            // and gives null when the scene model reports failure.
            boolean success = java3dPlugin.getSceneModel().getBounds(entity, lower, upper);
            if (success) {
                result = upper.z - lower.z;
            }
            return result;
        }
    }

    private static class IsFilledImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return Boolean.TRUE.equals(getValue2(entity))? IdentificationType.TRUE_TEXT
                                                         : IdentificationType.FALSE_TEXT;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Never null: an opening with at least one SFills relation is TRUE, and everything
            // else, unfilled openings and non-openings alike, is FALSE.
            Boolean returnValue = Boolean.FALSE;
            if ((entity instanceof SOpening) && entity.getRelated(SFills.class, false).size() > 0) {
                returnValue = Boolean.TRUE;
            }
            return returnValue;
        }
    }

    private static class SpaceGroupTypeImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            Object value = null;

            // Only spaces have a group type; other entities give null, shown as an empty string.
            if (entity instanceof SSpace) {
                SSpace space = (SSpace) entity;
                value = space.spaceGroupType.getValue();
            }
            return value;
        }
    }

    private static final class IsInteriorImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return Boolean.TRUE.equals(getValue2(entity)) ? IdentificationType.TRUE_TEXT
                                                          : IdentificationType.FALSE_TEXT;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            Object value = null;

            // The raw property value may be null; the text form shows FALSE_TEXT for null and
            // FALSE alike.
            if (entity instanceof SSpace) {
                SSpace space = (SSpace) entity;
                value = space.interiorSpace.getValue();
            }
            return value;
        }
    }

    private static final class ElevationWithFlooringImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? UnitSettingPlugin.getInstance().getLengthFormat().format(value) : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            Object returnValue = null;
            // Only spaces carry this elevation; other entities give null and an empty text.
            if (entity instanceof SSpace) {
                SSpace space = (SSpace) entity;
                returnValue = space.elevationWithFlooring.getValue();
            }
            return returnValue;
        }
    }

    private static final class TriangleCountImplementor
    extends BaseImplementor
    {
        @SuppressWarnings("unchecked")
        @Override
        public Object getValue2(Entity entity)
        {
            Integer result = null;
            if (entity instanceof SEntity) {
                SEntity sentity = (SEntity)entity;
                SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
                // The size of the scene model's triangle iterator for the entity is taken as its
                // triangle count.
                int c = sceneModel.getTriangleIterator(sentity).size();
                // An entity without own triangles is counted by its decomposed parts
                if (c == 0) {
                    // Each part counts only its own triangles with no further fallback. Example:
                    // an assembly with none of its own whose two parts have 120 and 80 gives 200.
                    for (SEntity decomposedEntity : entity.getRelated(SDecomposes.class, true, SEntity.class)) {
                        c += sceneModel.getTriangleIterator(decomposedEntity).size();
                    }
                }
                result = new Integer(c);
            }
            return result;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }
    }

    private static final class IsExternalImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return Boolean.TRUE.equals(getValue2(entity))? IdentificationType.TRUE_TEXT
                                                         : IdentificationType.FALSE_TEXT;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            Object ext;
            // Walls and columns answer from their own isExternal property; doors and windows
            // borrow it from a host wall found through their fills; everything else is FALSE.
            if (entity instanceof SWall)
                ext = ((SWall)entity).isExternal.getValue();
            else if (entity instanceof SColumn)
                ext = ((SColumn)entity).isExternal.getValue();
            else if (entity instanceof SDoor || entity instanceof SWindow) {
                Set<SElement> entitySet = new HashSet<SElement>();
                entitySet.add((SElement)entity);
                Set<SWall> walls = new HashSet<SWall>();
                ConstructionUtils.getWallsFromFills(entitySet, walls);
                if (!walls.isEmpty()) {
                    // With several host walls, the HashSet's iteration order decides which wall
                    // answers.
                    ext = walls.iterator().next().isExternal.getValue();
                } else {
                    ext = Boolean.FALSE;
                }
            } else {
                ext = Boolean.FALSE;
            }

            return ext;
        }
    }

    private static class ReferredSpacesImplementor
    extends BaseImplementor
    {
        private final String inSpaceLabel =
            ComponentViewerPlugin.getInstance().getString("IdentificationType.IN_SPACE");

        private final String betweenSpacesLabel =
            ComponentViewerPlugin.getInstance().getString("IdentificationType.BETWEEN_SPACES");

        private SortedSet<SSpace> getReferredSpaces(Entity entity)
        {
            SortedSet<SSpace> spaces;
            if(entity instanceof SEntity){
                SEntity sEntity = (SEntity)entity;
                // A filled opening switches the lookup to its first filling element, so the
                // opening reports the spaces of the door or window in it.
                if(entity instanceof SOpening && entity.getRelated(SFills.class, false).size() > 0)
                    sEntity = entity.getRelated(SFills.class, false,SEntity.class).first();
                // Get related spaces
                spaces = sEntity.getRelated(SContainsReferenced.class, false, SSpace.class);
                // Leave out spaces whose grouped spaces are also among the referred spaces
                Iterator<SSpace> iter = spaces.iterator();
                while (iter.hasNext()) {
                    SSpace space = iter.next();
                    // Fetches the zones grouping this space; removeAll returns true only when one
                    // of them is itself in the set, and then this space is dropped in favour of
                    // that zone.
                    SortedSet<SZone> zones = space.getRelated(Groups.class, true, SZone.class, Integer.MAX_VALUE);
                    if (zones.size() > 0) {
                        if (zones.removeAll(spaces)) {
                            iter.remove();
                        }
                    }
                }
            } else {
                // Non-SEntity input gets an empty set, so callers never see null here.
                spaces = new TreeSet<SSpace>();
            }
            return spaces;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            String s = "";

            SortedSet<SSpace> spaces = getReferredSpaces(entity);

            // One space gives its display name; with more, only the first two in set order are
            // joined, so spaces A, B and C show as 'A, B'. No spaces give an empty string.
            if(spaces.size() == 1){
                SSpace enclosingSpace = spaces.first();
                s = enclosingSpace.getDisplayName();
            }
            else if(spaces.size() > 1){
                Iterator<SSpace> iter = spaces.iterator();
                SSpace space0 = iter.next();
                SSpace space1 = iter.next();

                s = space0.getDisplayName()+", "+space1.getDisplayName();
            }

            return s;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            return getReferredSpaces(entity);
        }

        @Override
        public Object serialize(Object value)
        {
            // Referred spaces are never stored: serialization yields null and deserialization does
            // too.
            return null;
        }

        @Override
        public Object deserialize(Object value)
        {
            return null;
        }
    }

    private static class BatIdImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Only products carry this field; the value form returns the same String, so the value
            // is text or null.
            String result = null;
            if (entity instanceof SProduct) {
                result = ((SProduct)entity).bimToolId;
            }
            return result;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            return getStringValue2(entity);
        }
    }

    private static class GuidImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // SEntity is tested first; the SType branch is reached only for a type that is not an
            // SEntity. Other entities give null.
            String name = null;
            if (entity instanceof SEntity) {
                name = ((SEntity)entity).getUniqueId();
            } else if(entity instanceof SType){
                name = ((SType)entity).getUniqueId();
            }
            return name;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            return getStringValue2(entity);
        }
    }

    private static class NumberImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Space numbers are read as text, storey and site numbers are converted with toString;
            // other entities give null. The value is this same string.
            String num = null;
            if (entity instanceof SSpace) {
                num = ((SSpace)entity).spaceNumber.getStringValue();
            } else if (entity instanceof SBuildingStorey) {
                Object value = ((SBuildingStorey) entity).number.getValue();
                if (value != null) {
                    num = value.toString();
                }
            } else if (entity instanceof SSite) {
                Object value = ((SSite) entity).number.getValue();
                if (value != null) {
                    num = value.toString();
                }
            }
            return num;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            return getStringValue2(entity);
        }
    }

    private static class PhaseImplementor
    extends BaseImplementor
    {
        @SuppressWarnings("unchecked")
        @Override
        public String getStringValue2(Entity entity)
        {
            // Projects answer from their phase property. Other entities look at their direct
            // container and take the first project related to it through SContains, recursing into
            // the project branch; the entity's own relations are not searched. Missing or blank
            // phases become an empty string, never null.
            String phase = null;
            if (entity instanceof SProject) {
                phase = ((SProject)entity).phase.getStringValue();
            } else if (entity instanceof SEntity) {
                SEntity sentity = (SEntity) entity;
                SProduct container = sentity.getContainer();

                if (container != null) {
                    SortedSet<SProject> relatedProjects =
                        container.getRelated(SContains.class, false, SProject.class, Integer.MAX_VALUE);
                    if (!relatedProjects.isEmpty()) {
                        phase = getStringValue2(relatedProjects.first());
                    }
                }
            }
            return phase != null && !phase.trim().isEmpty() ? phase : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            return getStringValue2(entity);
        }
    }

    private static class NameImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Branch order matters: spaces use their name property before the general SEntity
            // label branch can catch them, models use getName, and types reach the last branch.
            // Null or blank results become an empty string, so NAME.getStringValue(null) returns
            // an empty string, which SiteImplementor and ProjectImplementor rely on when there is
            // no site or project.
            String name = null;
            if(entity instanceof SSpace){
                name = ((SSpace)entity).name.getStringValue();
            } else if (entity instanceof SModel) {
                name = ((SModel)entity).getName();
            // Occupants and layers use their display name
            } else if (entity instanceof SOccupant || entity instanceof Layer) {
                name = entity.getDisplayName();
            } else if(entity instanceof SEntity){
                name = ((SEntity)entity).getLabel();
            } else if(entity instanceof SType){
                name = ((SType)entity).getDisplayName();
            }
            return name != null && !name.trim().isEmpty() ? name : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            return getStringValue2(entity);
        }
    }

    private static class DisplayNameImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return entity.getDisplayName();
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // The value is the entity itself, so BaseImplementor's serialize turns it into its
            // display name and compare orders by display name.
            return entity;
        }
    }

    private static class VersionImplementor
    extends BaseImplementor
    {
        /**
         * Shared by all calls; a bare {0} pattern formats a Date argument with the default
         * locale's short date and time style.
         */
        private final static MessageFormat dateFormat = new MessageFormat("{0}");

        @Override
        public String getStringValue2(Entity entity)
        {
            Version version = (Version) getValue2(entity);

            if (version != null) {
                Date d = version.getDate();
                return dateFormat.format(new Object[]
                {d});
            } else
                return null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // A null entity or an entity outside any SModel gives null, and the text form then
            // returns null too.
            SModel model = getModelOf(entity);

            return model != null ? model.getVersion() : null;
        }
    }

    private static class ShortNameImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Model-level value, identical for every entity of one model; null when no SModel is
            // found.
            SModel model = getModelOf(entity);
            return model != null ? model.getShortName() : null;
        }
    }

    private static class ApplicationImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Read from the owning SModel via getModelOf; the text is its toString, or null.
            SModel model = getModelOf(entity);
            return model != null ? model.getApplicationName() : null;
        }
    }

    private static class MaterialSchemaImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            SModel model = getModelOf(entity);
            return model != null ? model.getMaterialSchema() : null;
        }
    }

    private static class DomainImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Read from the owning SModel; the text is null, not empty, when no model is found.
            SModel model = getModelOf(entity);
            return model != null ? model.getDomain() : null;
        }
    }

    private static class NearestSpaceImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            SSpace space = (SSpace) getValue2(entity);
            return space != null ? space.getDisplayName() : null;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object getValue2(Entity entity)
        {
            // A space is its own nearest space; a space boundary reports the first space related
            // to it through SBoundedBy; any other SEntity asks LocationUtils. Non-SEntity input,
            // or a boundary with no bounding space, gives null.
            SSpace space = null;
            if (entity instanceof SSpace) {
                space = (SSpace) entity;
            } else if (entity instanceof SSpaceBoundary) {
                SSpaceBoundary spaceBoundary = (SSpaceBoundary) entity;
                SortedSet<SSpace> containingSpaces = spaceBoundary.getRelated(SBoundedBy.class, false, SSpace.class);
                if (!containingSpaces.isEmpty()) {
                    space = containingSpaces.first();
                }
            } else if (entity instanceof SEntity) {
                space = LocationUtils.getNearestSpace((SEntity) entity);
            }
            return space;
        }
    }

    private static class IsRelativeImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return Boolean.TRUE.equals(getValue2(entity)) ? IdentificationType.TRUE_TEXT
                                                          : IdentificationType.FALSE_TEXT;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // A hyperlink answers directly. Any other entity is checked through its sorted
            // hyperlinks: exactly one gives a single Boolean, several give a List of Booleans in
            // that order, and none gives null.
            Object object = null;
            if (entity instanceof Hyperlink) {
                Hyperlink hl = (Hyperlink) entity;
                object = hl.isRelative();
            } else {
                Hyperlink[] hlArray = entity.getSortedHyperlinks();
                if (hlArray.length == 1) {
                    object = hlArray[0].isRelative();
                } else if (hlArray.length > 1) {
                    List<Boolean> relativeList = new ArrayList<Boolean>();
                    for (Hyperlink hyperlink : hlArray) {
                        relativeList.add(hyperlink.isRelative());
                    }
                    object = relativeList;
                }
            }

            return object;
        }
    }

    private static class AddressImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // A List of several URLs shows in the standard bracketed collection form, such as [a,
            // b].
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Same structure as the relative flag: a hyperlink gives its URL, one attached
            // hyperlink gives a single URL, several give a List of URLs in sorted order, none
            // gives null.
            Object object = null;
            if (entity instanceof Hyperlink) {
                Hyperlink hl = (Hyperlink) entity;
                object = hl.getUrl();
            } else {
                Hyperlink[] hlArray = entity.getSortedHyperlinks();
                if (hlArray.length == 1) {
                    object = hlArray[0].getUrl();
                } else if (hlArray.length > 1) {
                    List<String> urlList = new ArrayList<String>();
                    for (Hyperlink hyperlink : hlArray) {
                        urlList.add(hyperlink.getUrl());
                    }
                    object = urlList;
                }
            }

            return object;
        }

    }

    private static class TopicImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // A hyperlink gives its topic; otherwise one attached hyperlink gives a single topic,
            // several a List in sorted order, none null.
            Object object = null;
            if (entity instanceof Hyperlink) {
                Hyperlink hl = (Hyperlink) entity;
                object = hl.getTopic();
            } else {
                Hyperlink[] hlArray = entity.getSortedHyperlinks();
                if (hlArray.length == 1) {
                    object = hlArray[0].getTopic();
                } else if (hlArray.length > 1) {
                    List<String> topicList = new ArrayList<String>();
                    for (Hyperlink hyperlink : hlArray) {
                        topicList.add(hyperlink.getTopic());
                    }
                    object = topicList;
                }
            }

            return object;
        }
    }

    private static class OperationImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Only doors have an operation; other entities give null and an empty text.
            Object value = null;
            if (entity instanceof SDoor) {
                SDoor door = (SDoor)entity;
                value = door.operation.getValue();
            }
            return value;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }
    }

    private static class OperationTypeImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            return value != null ? value.toString() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Only transport elements carry an operation type; others give null.
            Object value = null;
            if (entity instanceof STransportElement) {
                value = ((STransportElement) entity).operationType.getValue();
            }
            return value;
        }
    }

    private static class OccupantImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object value = getValue2(entity);
            // Text appears only when the value implements IObject; null and any other value show
            // an empty string.
            return value instanceof IObject ? ((IObject) value).getDisplayName() : "";
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // Only spaces have occupants; the first occupant, in the set's order, related through
            // SOccupiesSpaces is taken and the rest are ignored.
            Object value = null;
            if (entity instanceof SSpace) {
                @SuppressWarnings("unchecked")
                SortedSet<SOccupant> relatedOccupiesSpaces =
                    entity.getRelated(SOccupiesSpaces.class, false, SOccupant.class);
                if (!relatedOccupiesSpaces.isEmpty()) {
                    value = relatedOccupiesSpaces.first();
                }
            }
            return value;
        }
    }

    private static class FireRatingImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Only buildings carry a fire rating; others give null, which the text form shows as
            // an empty string.
            String rating = null;
            if (entity instanceof SBuilding) {
                rating = ((SBuilding)entity).fireRating.getStringValue();
            }
            return rating;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            String rating = (String)getValue2(entity);
            return rating != null ? rating : "";
        }
    }

    private static class SystemImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Any SEntity is asked for its system; the text form reads the system as an SGroup and
            // shows its group name, or an empty string.
            SSystem system = null;
            if (entity instanceof SEntity) {
                system = ((SEntity)entity).getSystem();
            }
            return system;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            SGroup system = (SGroup)getValue2(entity);
            return system != null ? system.getGroupName() : "";
        }
    }

    private static class BuildingImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // A building is itself; otherwise the direct container is taken, and a storey
            // container is replaced by that storey's building through one recursion. Example: a
            // wall in a storey in a building yields the building, while a wall whose container is
            // a site yields null.
            Object building = null;
            if (entity instanceof SBuilding) {
                building = entity;
            } else if (entity instanceof SEntity) {
                building = ((SEntity) entity).getContainer();
                if (building instanceof SBuildingStorey) {
                    SBuildingStorey storey = (SBuildingStorey) building;
                    building = getValue2(storey);
                }
                if (!(building instanceof SBuilding)) {
                    building = null;
                }
            }
            return building;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            // Empty string when the entity has no building, using getBuildingName rather than the
            // display name.
            SBuilding building = (SBuilding)getValue2(entity);
            return building != null ? building.getBuildingName() : "";
        }
    }

    private static class SiteImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Climbs from the container through a storey and then a building, each by recursion,
            // so a wall in a storey gives the storey's building and then that building's
            // container. The chain must end in an SSite; any other container, or none, gives null.
            Object site = null;
            if (entity instanceof SSite) {
                site = entity;
            } else if (entity instanceof SEntity) {
                site = ((SEntity)entity).getContainer();
                if (site instanceof SBuildingStorey) {
                    SBuildingStorey storey = (SBuildingStorey) site;
                    site = getValue2(storey);
                }
                if (site instanceof SBuilding) {
                    SBuilding building = (SBuilding) site;
                    site = getValue2(building);
                }
                if (!(site instanceof SSite)) {
                    site = null;
                }
            }
            return site;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            SSite site = (SSite) getValue2(entity);
            // NAME tolerates a null site and returns an empty string.
            return IdentificationType.NAME.getStringValue(site);
        }
    }

    private static class ProjectImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Found as the container of the entity's site; no site, or a site whose container is
            // not an SProject, gives null.
            Object site = IdentificationType.SITE.getValue(entity);

            if (site != null) {
                // The cast holds because SITE returns only an SSite or null.
                SProduct container = ((SEntity)site).getContainer();
                if (!(container instanceof SProject)) {
                    container = null;
                }
                return container;
            } else {
                return null;
            }
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            SProject project = (SProject) getValue2(entity);
            return IdentificationType.NAME.getStringValue(project);
        }
    }

    /**
     * Implements ValueAccessor directly instead of extending BaseImplementor, so it supplies its
     * own ordering, serialization and deserialization built around storeys.
     */
    private static class StoreyImplementor
    implements ValueAccessor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Only the entity itself or its direct container can match; a container of any other
            // kind gives null with no further climbing.
            Entity storey = null;
            if (entity instanceof SBuildingStorey) {
                storey = entity;
            } else if (entity instanceof SEntity) {
                storey = ((SEntity) entity).getContainer();
                if (!(storey instanceof SBuildingStorey)) {
                    storey = null;
                }
            }
            return storey;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            SBuildingStorey storey = (SBuildingStorey)getValue2(entity);
            String name = null;
            // Null rather than an empty string when there is no storey.
            if(storey != null)
                name = storey.storeyName();
            return name;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            // Same nulls-last rule as BaseImplementor; two storeys are ordered by
            // STOREY_COMPARATOR and any other pair by toString text.
            if(o1 == null)
                if(o2 == null)
                    return 0;
                else
                    return 1;
            if(o2 == null)
                return -1;
            if(o1 instanceof SBuildingStorey && o2 instanceof SBuildingStorey) {
                return SBuildingStorey.STOREY_COMPARATOR.compare((SBuildingStorey)o1, (SBuildingStorey)o2);
            } else {
                return o1.toString().compareTo(o2.toString());
            }
        }

        @Override
        public Object serialize(Object value)
        {
            // A storey is stored as its display name; other values pass through unchanged.
            if (value instanceof SBuildingStorey) {
                value = ((SBuildingStorey) value).getDisplayName();
            }

            return value;
        }

        @Override
        public Object deserialize(Object value)
        {
            // Re-read the storey according to the current active model, name and index
            if (value instanceof DataContainer) {
                // With no current model the DataContainer is returned unchanged. Otherwise the
                // model's storeys are searched, first by name property and then by index, taking
                // the first match; no match leaves null.
                DataContainer data = (DataContainer) value;
                Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
                if (model != null) {
                    SBuildingStorey storey = null;
                    // First look for a storey with a matching name in the model
                    if (data.storeyName != null) {
                        @SuppressWarnings("unchecked")
                        Enumeration<SBuildingStorey> storeys = model.getEntities(SBuildingStorey.class);
                        while (storey == null && storeys.hasMoreElements()) {
                            SBuildingStorey candidate = storeys.nextElement();
                            if (data.storeyName.equals(candidate.name.getValue())) {
                                storey = candidate;
                            }
                        }
                    }
                    if (storey == null) {
                        // Can't find it by name, try using the index
                        @SuppressWarnings("unchecked")
                        Enumeration<SBuildingStorey> storeys = model.getEntities(SBuildingStorey.class);
                        while (storey == null && storeys.hasMoreElements()) {
                            SBuildingStorey candidate = storeys.nextElement();
                            // The index match compares the stored int with the storey's index
                            // property read as an int.
                            if (data.index == candidate.getIndex().getIntValue()) {
                                storey = candidate;
                            }
                        }
                    }
                    value = storey;
                }
            }

            // Return the storey name, or the serialized value
            if (value instanceof SBuildingStorey) {
                // Any storey, found or passed in, ends as its display name, so this deserializer
                // returns text or the value it received, never a storey object.
                value = ((SBuildingStorey) value).getDisplayName();
            }
            return value;
        }
    }

    /**
     * Holds the storey index and name consumed by StoreyImplementor.deserialize. Nothing in this
     * class assigns its fields, so their values come from Java deserialization of stored data.
     */
    private static class DataContainer implements Serializable
    {
        private static final long serialVersionUID = 3256725082746204725L;

        private int index;
        private String storeyName = null;
    }

    private static class LayerImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            Layer l = null;
            // Only elements and spatial elements are asked for their layer; other entities give
            // null.
            if (entity instanceof SElement  || entity instanceof SSpatialElement) {
                l = ((SEntity)entity).getLayer();
            }
            return l;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            String name = null;
            Object layer = getValue2(entity);
            if (layer != null) {
                Layer l = (Layer) layer;
                // The text is the layer's name property, or null when there is no layer.
                name = l.name.getStringValue();
            }
            return name;
        }
    }

    private static class ConstructionTypeNameImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            return getValue2(entity) != null ? (String)getValue2(entity) : null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // When object is directly related with SType
            Object typeResult = null;
            // Applies to any entity without a class test: the first type related through
            // DEFINES_BY_TYPE_RELATION supplies its code property; otherwise the first element
            // itself is used, which is null when the set is empty.
            SortedSet<?> definedBySTypeThroughRelation =
                 entity.getRelated(SType.DEFINES_BY_TYPE_RELATION, false, SType.class);
            Object type = !definedBySTypeThroughRelation.isEmpty() ? definedBySTypeThroughRelation.first() : null;
            if (type instanceof SType) {
                SType aType = (SType) type;
                if (aType != null) {
                    typeResult = aType.code.getStringValue();
                }
            } else {
                typeResult = type;
            }
            return typeResult;
        }
    }

    private static class TypeImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Occupants show their occupantType, or an empty string when it holds no value; other
            // SEntity objects use getType(false); anything else gives null.
            String typeName = null;
            if(entity instanceof SOccupant){
                SOccupant occupant = (SOccupant)entity;
                typeName = occupant.occupantType.isValue() ? occupant.occupantType.getValue().toString() : "";
            } else if(entity instanceof SEntity){
                typeName = ((SEntity)entity).getType(false);
            }
            return typeName;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            Object typeName = null;
            if(entity instanceof SOccupant){
                SOccupant occupant = (SOccupant)entity;
                // Unlike the text form, an occupant's raw type object is returned as is and may be
                // null where the text is empty.
                typeName = occupant.occupantType.getValue();
            } else if(entity instanceof SEntity){
                typeName = ((SEntity)entity).getType(false);
            }
            return typeName;
        }
    }

    private static class FederatedFloorImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            Object fedFloor = getValue2(entity);
            return fedFloor != null ? ((Entity)fedFloor).getDisplayName() : null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // First looks for a storey related through UserDefinedRelations.FederatedFloors in one
            // direction; if there is none and the entity is itself a storey that appears in that
            // relation in the other direction, the storey is its own federated floor. Otherwise
            // the value is null.
            Object fedFloor = null;

            @SuppressWarnings("unchecked")
            SortedSet<SBuildingStorey> floorsSet =
                entity.getRelated(UserDefinedRelations.FederatedFloors, false, SBuildingStorey.class);
            fedFloor = (!floorsSet.isEmpty()) ? floorsSet.first() : null;

            if (entity instanceof SBuildingStorey && fedFloor == null &&
                !entity.getRelated(UserDefinedRelations.FederatedFloors, true, SEntity.class).isEmpty()) {
                fedFloor = entity;
            }

            return fedFloor;
        }
    }

    private static class ModelImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Uses entity.getModel() directly rather than getModelOf, so the value is whatever
            // model the entity reports, not necessarily an SModel.
            Model model = entity.getModel();
            return model != null ? model.getDisplayName() : null;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            return entity.getModel();
        }
    }

    private static class ModelCategoriesImplementor
    extends BaseImplementor
    {
        @Override
        public Object getValue2(Entity entity)
        {
            // Models report their own categories and other SEntity objects those of their SModel
            // via getModelOf; anything else gives null. An array result is wrapped in a fixed-size
            // List view so the value is always a Collection or null.
            SModel model = null;
            if (entity instanceof SModel) {
                model = (SModel)entity;
            } else if (entity instanceof SEntity) {
                model = getModelOf(entity);
            }

            Object categories = (model == null) ? null : model.getCategories();
            if (categories instanceof Object[]) {
                categories = Arrays.asList((Object[])categories);
            }
            return categories;
        }

        @Override
        public String getStringValue2(Entity entity)
        {
            Object categories = getValue2(entity);
            // A collection becomes one sorted, comma-separated string via StringUtils; other
            // values use toString, and null shows an empty string.
            if (categories instanceof Collection) {
                categories = StringUtils.createSortedAndCommaAppendedString((Collection) categories);
            }
            return categories != null ? categories.toString() : "";
        }
    }

    private static class MaterialImplementor
    extends BaseImplementor
    {
        @Override
        public String getStringValue2(Entity entity)
        {
            // Builds one text from the element's material list: each material's trimmed name,
            // separated by ', ', followed by a space and the formatted thickness when that
            // thickness is positive. Example: ' Brick ' with thickness 0.1 and 'Plaster' with 0
            // give 'Brick', a space and the formatted 0.1, then ', Plaster'. Materials with a null
            // name are skipped with their thickness; a non-element or a null or empty list gives
            // null.
            String materialsString = null;
            if(entity instanceof SElement){
                List materials = ((SElement)entity).material.getValue();
                if(materials != null && !materials.isEmpty()) {
                    StringBuilder materialString = new StringBuilder();
                    LengthFormat thicknessFormat = UnitSettingPlugin.getInstance().getLengthFormat();
                    for(Iterator iter = materials.iterator(); iter.hasNext(); ) {
                        SMaterial mat = (SMaterial)iter.next();
                        String name = mat.name.getStringValue();
                        if(name != null) {
                            name = name.trim();
                            if(materialString.length() > 0)
                                materialString.append(", ");
                            materialString.append(name);
                            double thickness = mat.thickness.getDoubleValue();
                            if(thickness > 0) {
                                materialString.append(' ');
                                materialString.append(thicknessFormat.format(thickness));
                            }
                        }
                    }
                    materialsString = materialString.toString();
                }
            }
            return materialsString;
        }

        @Override
        public Object getValue2(Entity entity)
        {
            // The value is the same joined text, so values of this type sort as strings.
            return getStringValue2(entity);
        }
    }
}
