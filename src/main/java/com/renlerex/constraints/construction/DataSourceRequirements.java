/*
 * Builds, once when the class loads, a fixed DataSourceRequirement for each requirement table that
 * rules fill from an external source. Each constant is made by requirement(), which turns a flat
 * list of alternating column ids and data types into numbered column references. It calls unitOf()
 * to give each length, area or volume column its SI unit and every other column none. The
 * constants are not changed after initialization and are shared by everything that reads them.
 */
package com.renlerex.constraints.construction;

import com.renlerex.saf.plugins.externaldataplugin.ColumnDataTypes;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DefaultColumnReference;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;

/**
 * The columns that the rules' requirement tables take from an external data source (an Excel
 * sheet). Each requirement lists the table's columns in table order, named by the table's column
 * ids; lengths are read in metres, areas in square metres and volumes in cubic metres.
 */
final class DataSourceRequirements
{
    /**
     * These aliases must stay above the requirement constants because static fields are
     * initialized in textual order. Declared later, they would still be null when requirement()
     * runs, so the type passed in and the alias compared would both be null, and unitOf() would
     * match LENGTH first and give every column metres.
     */
    private static final ColumnDataTypes TEXT = ColumnDataTypes.STRING;
    private static final ColumnDataTypes INTEGER = ColumnDataTypes.INTEGER;
    private static final ColumnDataTypes NUMBER = ColumnDataTypes.NUMBER;
    private static final ColumnDataTypes LENGTH = ColumnDataTypes.LENGTH;
    private static final ColumnDataTypes AREA = ColumnDataTypes.AREA;
    private static final ColumnDataTypes VOLUME = ColumnDataTypes.VOLUME;

    static final DataSourceRequirement FILLED_COMPONENETS_TYPE_LIST = requirement(
        "FILLED_COMPONENETS_TYPE_LIST", "first", TEXT, "second", TEXT, "third", TEXT, "fourth", TEXT);

    /**
     * Fourteen arguments give seven columns, indexed 0 to 6: Length at 3 is read in metres, Area
     * at 4 in square metres, Volume at 5 in cubic metres, and the four text columns get no unit.
     */
    static final DataSourceRequirement COMPONENT_DIMENSIONS = requirement(
        "COMPONENT_DIMENSIONS", "ComponentType", TEXT, "PropertyName", TEXT, "Operator", TEXT,
        "Length", LENGTH, "Area", AREA, "Volume", VOLUME, "ConstructionType", TEXT);

    static final DataSourceRequirement COMPONENT_PROPERY_VALUES = requirement(
        "COMPONENT_PROPERY_VALUES", "componentType", TEXT, "property", TEXT, "constructionType", TEXT);

    static final DataSourceRequirement SPACE_DISTANCES = requirement(
        "SPACE_DISTANCES", "start", TEXT, "destination", TEXT, "requirement", TEXT);

    /**
     * routeCount is an INTEGER column, so, like the NUMBER columns elsewhere, it gets no unit from
     * unitOf().
     */
    static final DataSourceRequirement ESCPAPE_ROUTE_GENERAL_REQUIREMENTS = requirement(
        "ESCPAPE_ROUTE_GENERAL_REQUIREMENTS", "spaceUsage", TEXT, "travelDistance", LENGTH,
        "areaPerOccupant", AREA, "routeCount", INTEGER, "routeStartPoint", TEXT);

    static final DataSourceRequirement ESCAPE_ROUTE_MINIMUM_WIDTHS = requirement(
        "ESCAPE_ROUTE_MINIMUM_WIDTHS", "occupants", INTEGER, "totalWidhtOfDoors", LENGTH,
        "totalWidhtOfPassageways", LENGTH, "minWidhtOfDoors", LENGTH, "minWidhtOfPassageways", LENGTH);

    static final DataSourceRequirement FIRE_COMPARTMENT_AREAS = requirement(
        "FIRE_COMPARTMENT_AREAS", "buildingFileClass", TEXT, "fireCompartmentType", TEXT,
        "notSprinklered", AREA, "sprinklered", AREA);

    static final DataSourceRequirement FIRE_RESISTING_COMPONENT_TYPES = requirement(
        "FIRE_RESISTING_COMPONENT_TYPES", "wall", TEXT, "door", TEXT, "window", TEXT);

    static final DataSourceRequirement ALLOWED_CONSTRUCTION_TYPES_AND_LAYERS = requirement(
        "ALLOWED_CONSTRUCTION_TYPES_AND_LAYERS", "componentType", TEXT, "constructionType", TEXT,
        "layer", TEXT);

    static final DataSourceRequirement REQUIRED_COMPONENTS_IN_SPACE = requirement(
        "REQUIRED_COMPONENTS_IN_SPACE", "SpaceClass", TEXT, "SpaceType", TEXT, "SpaceName", TEXT,
        "SpaceNumber", TEXT, "Component", TEXT, "Min", INTEGER, "Max", INTEGER);

    static final DataSourceRequirement SPACE_REQUIREMENT = requirement(
        "SPACE_REQUIREMENT", "Classification", TEXT, "SpaceType", TEXT, "SpaceName", TEXT,
        "SpaceNumber", TEXT, "ReqCount", INTEGER, "TargetArea", AREA, "Tolerance", NUMBER);

    static final DataSourceRequirement LIGHT_OPENING_AREAS = requirement(
        "LIGHT_OPENING_AREAS", "classificationName", TEXT, "width", LENGTH, "height", LENGTH,
        "area", AREA);

    static final DataSourceRequirement IGNORED_SPACES = requirement(
        "IGNORED_SPACES", "spaceClassi", TEXT, "spaceType", TEXT, "spaceName", TEXT, "spaceNumber", TEXT);

    static final DataSourceRequirement REQUIRED_PROPERTYSETS = requirement(
        "REQUIRED_PROPERTYSETS", "componentType", TEXT, "propertySetName", TEXT, "propertyName", TEXT,
        "valueExists", TEXT, "valueCondition", TEXT, "visualization", TEXT);

    static final DataSourceRequirement SPACE_LIMIT_AREAS = requirement(
        "SPACE_LIMIT_AREAS", "spaceClassi", TEXT, "spaceType", TEXT, "spaceName", TEXT,
        "spaceNumber", TEXT, "minArea", AREA, "maxArea", AREA);

    static final DataSourceRequirement SPACE_AREAS_IN_BUILDING_STOREYS = requirement(
        "SPACE_AREAS_IN_BUILDING_STOREYS", "BuildingStorey", TEXT, "SpaceAreaMin", AREA,
        "SpaceAreaMax", AREA);

    static final DataSourceRequirement SPACE_LIST = requirement(
        "SPACE_LIST", "buildingStorey", TEXT, "spaceClassi", TEXT, "spaceType", TEXT, "spaceName", TEXT,
        "spaceNumber", TEXT, "count", INTEGER);

    static final DataSourceRequirement SPACETYPES_IN_GROUP = requirement(
        "SPACETYPES_IN_GROUP", "SpaceGroupType", TEXT, "SpaceGroupName", TEXT, "SpaceGroupNumber", TEXT,
        "SpaceRequirements", TEXT);

    static final DataSourceRequirement ALLOWED_SPACE_TYPES_AND_NAMES = requirement(
        "ALLOWED_SPACE_TYPES_AND_NAMES", "spaceType", TEXT, "spaceName", TEXT, "spaceNumber", TEXT);

    /**
     * Not instantiable; only the static constants are used.
     */
    private DataSourceRequirements()
    {
    }

    /**
     * @param name the requirement's name
     * @param columns pairs of column id and data type, in table order
     */
    private static DataSourceRequirement requirement(String name, Object... columns)
    {
        // Each column takes two arguments, so integer division turns 2k arguments into k
        // references; an odd trailing argument would be dropped without error.
        ColumnReference[] references = new ColumnReference[columns.length / 2];
        for (int i = 0; i < references.length; i++)
        {
            // Even positions must hold String ids and odd positions ColumnDataTypes. A pair in the
            // wrong order fails with a ClassCastException during class initialization, which
            // surfaces as an ExceptionInInitializerError on first use of the class.
            String id = (String) columns[2 * i];
            ColumnDataTypes type = (ColumnDataTypes) columns[2 * i + 1];
            // The id fills both string arguments of the reference, and i, the pair's position, is
            // passed with them, so the order of the pairs sets the column order.
            references[i] = new DefaultColumnReference(type, id, id, i, unitOf(type));
        }
        // The requirement's name is likewise passed as both of its string arguments.
        return new DataSourceRequirement(references, name, name);
    }

    private static UnitType unitOf(ColumnDataTypes type)
    {
        // Reference comparison works because every type passed in is one of the same shared
        // constants that the aliases refer to.
        if (type == LENGTH)
        {
            return LengthUnitType.METER;
        }
        if (type == AREA)
        {
            return AreaUnitType.SQUARE_METER;
        }
        if (type == VOLUME)
        {
            return VolumeUnitType.CUBIC_METER;
        }
        // TEXT, INTEGER and NUMBER columns fall through to here and carry no unit.
        return null;
    }
}
