/*
 * Checks the building envelope in two passes. In preCheck, when the airwell check is on, the
 * spaces matched by the airwell filter are grouped into airwells by AirwellSpaceFinder. Each
 * airwell is validated by a VerticalAirwellValidator built from the thresholds table, and a result
 * is created for each failing or warning outcome. Then check handles one entity at a time: an
 * entity next to no wall marked external in Pset_WallCommon gets a not-on-envelope result, and
 * otherwise the recess check runs when enabled. The parameter fields are shared state, read here
 * and handed through this to RecessChecker and ParameterUiBuilder.
 */
package com.renlerex.smc.rule.rule242;

import com.renlerex.smc.api.checking.ParameterTable;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.Property;
import com.renlerex.smc.api.model.PropertySet;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.model.entities.Wall;
import com.renlerex.smc.api.rendering.ColorFactory;
import com.renlerex.smc.api.rule.AbstractRule;
import com.renlerex.smc.api.rule.BooleanParameter;
import com.renlerex.smc.api.rule.FilterParameter;
import com.renlerex.smc.api.rule.PreCheckResult;
import com.renlerex.smc.api.rule.TableParameter;
import com.renlerex.smc.api.ui.UIContainer;
import com.renlerex.smc.api.units.UnitService;
import com.renlerex.smc.api.visualization.Visualization;

import java.awt.Color;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Rule for checking building envelope properties: components must lie on an external wall,
 * their recesses may be checked against minimum property values, and airwell spaces may be
 * checked against minimum area and width values depending on their height.
 */
public final class BuildingEnvelopeRule extends AbstractRule
{

    // General rule parameters:
    final FilterParameter componentFilter = createFilterRuleParameter("rpComponentFilter");

    // Recess parameters:
    private static final List<String> recessMessageKeys = Arrays.asList(
        "UI.Recess.ExceededDepth", "UI.Recess.MinimumWidth");
    /**
     * Column types for the recess table, paired by index with the message keys above; both columns
     * hold lengths.
     */
    private static final List<PropertyType> recessPropertyTypes =
        Arrays.asList(PropertyType.Length, PropertyType.Length);
    /**
     * Recess threshold table whose columns are labelled by recessMessageKeys and typed by
     * recessPropertyTypes, matched by position.
     */
    final TableParameter recessPropertiesTable = createTableRuleParameter("rpRecessPropertiesTable",
        recessMessageKeys, recessPropertyTypes);
    /**
     * Gates checkRecess; when false, entities on an external wall produce no recess results.
     */
    final BooleanParameter checkRecessProperties = createBooleanParameter("rpCheckRecessProperties");

    // Airwell parameters:
    final FilterParameter airwellSpacesFilter = createFilterRuleParameter("rpAirwellSpacesFilter");
    /**
     * Column labels in the order readAirwellThresholds reads them: height at index 0, area at 1,
     * width at 2.
     */
    private static final List<String> airwellMessageKeys = Arrays.asList(
        "UI.Airwell.ExceededHeight", "UI.Airwell.MinimumArea",
        "UI.Airwell.MinimumWidth"
    );
    /**
     * Types used to parse each airwell column; readAirwellThresholds rejects a type list that is
     * not exactly three long.
     */
    private static final List<PropertyType> airwellPropertyTypes = Arrays.asList(
        PropertyType.Length, PropertyType.Area, PropertyType.Length
    );
    /**
     * Each row is one height band: a minimum height, with the area and width required from that
     * height upward.
     */
    final TableParameter airwellPropertiesTable = createTableRuleParameter("rpAirwellPropertiesTable",
        airwellMessageKeys, airwellPropertyTypes);
    /**
     * Gates the whole airwell pass in preCheck; when false no spaces are collected, and
     * checkAirwells returns at once.
     */
    final BooleanParameter checkAirwellProperties = createBooleanParameter("rpCheckAirwellProperties");

    /**
     * Receives this rule; getParametersUIDefinition delegates to it.
     */
    private final ParameterUiBuilder uiBuilder = new ParameterUiBuilder(this);

    /**
     * Runs the whole airwell check before the base pre-check. The base result is returned only
     * when it is irrelevant and no airwell spaces were collected; otherwise a relevant result is
     * returned, so the rule stays active even with no matching components.
     */
    @Override
    public PreCheckResult preCheck()
    {
        // Collect the airwell spaces if the airwell check is enabled.
        Collection spaces = new HashSet();

        if (checkAirwellProperties.getValue()) {
            // Fills spaces in place; with the check disabled the set stays empty, which also keeps
            // preCheck from forcing relevance.
            getContext().getModel().getEntities(airwellSpacesFilter.getValue(), spaces);
        }

        // Check the airwells already in the pre-checking phase.
        checkAirwells(spaces);

        // Called after the airwell pass, so airwell results are created whatever the base
        // pre-check decides.
        PreCheckResult preChecked = super.preCheck();

        // Stay relevant when airwell spaces were found, even if the components are not.
        return preChecked.isIrrelevant() && spaces.isEmpty() ? preChecked :
            PreCheckResult.createRelevant();
    }

    /**
     * The external-wall test reports an entity that is off the envelope itself and returns false,
     * so recess checks only reach entities on an external wall.
     */
    @Override
    public void check(Entity entity)
    {
        if (isOnExternalWall(entity)) {
            checkRecess(entity);
        }
    }

    private void checkAirwells(Collection<Entity> spaceEntities)
    {
        // Empty input skips both the airwell search and reading the thresholds table, so a bad
        // table then raises no error result.
        if (spaceEntities.isEmpty()) {
            return;
        }
        Collection<AirwellSpace> airwellSpaces = new AirwellSpaceFinder(getContext()).findAirwells(spaceEntities);
        // Read once per pass; the validator keeps its own copy, sorted by descending height.
        Collection<VerticalAirwellValidator.AirwellThreshold> thresholds = readAirwellThresholds();
        VerticalAirwellValidator validator = new VerticalAirwellValidator(thresholds);
        for (AirwellSpace space : airwellSpaces) {
            // Every airwell is reported on its own; reportAirwell ignores SUCCESS outcomes.
            reportAirwell(space, validator.validate(space));
        }
    }

    /**
     * Creates one result per non-SUCCESS outcome, keyed by the first space's UUID followed by the
     * outcome's id. For example, a space whose area and width both fail gets two distinct results.
     * Every space of the airwell is attached as an involved entity and highlighted at 0.7 opacity.
     */
    private void reportAirwell(AirwellSpace space, VerticalAirwellValidator.ValidationResult validationResult)
    {
        DisplayNameService displayNameService = getContext().getDisplayNameService();
        Collection<? extends Entity> contiguousSpaces = space.getSpaces();
        for (VerticalAirwellValidator.ValidationResult.ResultType resultType : validationResult.getResultTypes()) {
            // Without at least one space there is no entity to key the result on, so nothing is
            // reported.
            if ((resultType != VerticalAirwellValidator.ValidationResult.ResultType.SUCCESS) && (contiguousSpaces.size() >= 1)) {
                Entity firstSpace = contiguousSpaces.stream().findFirst().get();
                Result result = getContext().getResultService().createResult(firstSpace.getUUID().toString() + resultType.getResultId());
                // Formats come from the unit service, so lengths and areas appear in the units
                // chosen there.
                Format lengthFormat = getContext().getUnitService().getFormat(PropertyType.Length);
                Format areaFormat = getContext().getUnitService().getFormat(PropertyType.Area);
                String formattedHeight = lengthFormat.format(space.getHeight());
                String formattedAirwellArea = lengthFormat.format(space.getWidth());
                String formattedThresholdAirwellArea = areaFormat.format(space.getArea());
                String formattedThresholdWidth = lengthFormat.format(validationResult.getWidth());
                String formattedThresholdArea = areaFormat.format(validationResult.getArea());
                String spaceName = displayNameService.getDisplayName(firstSpace.getUUID());
                result.setName(getString(resultType.getUiNameIndentifier(), spaceName));
                // The template receives five arguments in this order: airwell height, airwell
                // area, required area, airwell width, required width.
                result.setDescription(getString(resultType.getUiDescriptionIdentifier(), formattedHeight,
                    formattedThresholdAirwellArea, formattedThresholdArea, formattedAirwellArea, formattedThresholdWidth));
                Visualization visualization = result.getVisualization();
                double highlightOpacity = 0.7;
                result.addInvolvedEntity(firstSpace);
                for (Entity contiguousSpace : space.getSpaces()) {
                    result.addInvolvedEntity(contiguousSpace);
                    visualization.addEntity(contiguousSpace, highlightOpacity);
                }
            }
        }
    }

    /**
     * Turns each fully filled row of the airwell table into a threshold by parsing its three cells
     * with the column types. Rows whose cells are all non-strings are skipped silently. A row with
     * only some string cells, or a cell that fails to parse, is dropped and flags one error result
     * for the whole table; the valid rows are still returned.
     */
    private Collection<VerticalAirwellValidator.AirwellThreshold> readAirwellThresholds()
    {
        ParameterTable airwellPropertiesParameterTable = airwellPropertiesTable.getValue();
        List<PropertyType> columnPropertyTypes = airwellPropertiesTable.getColumnPropertyTypes();
        int rowCount = airwellPropertiesTable.getValue().getRowCount();

        // Guards the fixed column indexes 0 to 2 used below; the exception is not caught here or
        // in preCheck.
        if (columnPropertyTypes.size() != 3) {
            throw new IllegalArgumentException("The source UI airwell properties table must contain"
                + " exactly 3 columns.");
        }
        List<VerticalAirwellValidator.AirwellThreshold> airwellThresholds = new ArrayList<>();
        UnitService unitService = getContext().getUnitService();

        String parseErrorName = "Result.AirwellTableParseError.Name";
        String parseErrorDescription = "Result.AirwellTableParseError.Description";

        boolean createErrorResult = false;

        for (int i = 0; i < rowCount; i++) {
            try {
                Object heightColumn = airwellPropertiesParameterTable.getValueAt(i, 0);
                Object areaColumn = airwellPropertiesParameterTable.getValueAt(i, 1);
                Object widthColumn = airwellPropertiesParameterTable.getValueAt(i, 2);

                // Only rows where every cell is a String are parsed; each parse result is cast to
                // Double.
                if ((heightColumn instanceof String) && (areaColumn instanceof String)
                    && (widthColumn instanceof String)) {
                    double height = (Double) unitService.parse(columnPropertyTypes.get(0),
                        heightColumn.toString());
                    double area = (Double) unitService.parse(columnPropertyTypes.get(1),
                        areaColumn.toString());
                    double width = (Double) unitService.parse(columnPropertyTypes.get(2),
                        widthColumn.toString());
                    airwellThresholds.add(new VerticalAirwellValidator.AirwellThreshold(height,
                        area, width));
                } else if ((heightColumn instanceof String) || (areaColumn instanceof String)
                    || (widthColumn instanceof String)) {
                    // Partly filled row: at least one cell is text and another is not.
                    createErrorResult = true;
                }
            } catch (ParseException ex) {
                // A parse failure only drops this row; the loop goes on with the next one.
                createErrorResult = true;
            }
        }

        // At most one error result, keyed by the message key, however many rows failed.
        if (createErrorResult) {
            Result result = getContext().getResultService().createResult(parseErrorName);
            result.setName(getString(parseErrorName));
            result.setDescription(getString(parseErrorDescription));
        }

        return airwellThresholds;
    }

    /**
     * Searches for walls using the entity's bounds and returns true at the first wall whose
     * Pset_WallCommon has IsExternal set to true. If no wall qualifies, including when none is
     * found, it creates a result keyed by the entity's UUID that lists the found walls. It then
     * highlights those walls blue and the entity red, and returns false.
     */
    private boolean isOnExternalWall(Entity entity)
    {
        Collection<Wall> walls = getContext().getSearchService().searchWithEntityBounds(entity,
            EntityFilter.ACCEPT_ALL, Wall.class);
        Iterator wallIterator = walls.iterator();

        while (wallIterator.hasNext()) {
            Wall wall = (Wall) wallIterator.next();
            Iterator propertySetIterator = wall.getPropertySets("Pset_WallCommon").iterator();

            while (propertySetIterator.hasNext()) {
                PropertySet wallCommon = (PropertySet) propertySetIterator.next();
                Optional element = wallCommon.getProperty("IsExternal");
                // A missing property, a property without a value, or false all fall through to the
                // next property set; the value is cast to Boolean.
                if (element.isPresent() && ((Property) element.get()).getValue().isPresent() &&
                    ((Boolean) ((Property) element.get()).getValue().get()).booleanValue()) {
                    return true;
                }
            }
        }

        DisplayNameService displayNameService = getContext().getDisplayNameService();

        // Report if this component is not part of the building envelope:
        Result result = getContext().getResultService().
            createResult(entity.getUUID().toString());
        result.setName(getString("Result.NotOnTheBuildingEnvelope.Name"));
        // With no walls found, the joined wall list is an empty string.
        result.setDescription(getString("Result.NotOnTheBuildingEnvelope.Description",
            displayNameService.getDisplayName(entity.getUUID()),
            walls.stream().
            map(wall -> displayNameService.getDisplayName(wall.getUUID())).
            collect(Collectors.joining(", "))));
        result.addInvolvedEntity(entity);
        Visualization visualization = result.getVisualization();
        visualization.addEntitiesWithColor(walls, ColorFactory.INSTANCE.createARGBColor(Color.BLUE));
        visualization.addEntityWithColor(entity, ColorFactory.INSTANCE.createARGBColor(Color.RED));

        return false;
    }

    /**
     * A new RecessChecker is built for each entity checked while recess checking is on.
     */
    private void checkRecess(Entity entity)
    {
        // Check the geometrical properties only if enabled:
        if (checkRecessProperties.getValue()) {
            RecessChecker recessChecker = new RecessChecker(this);
            recessChecker.check(entity);
        }
    }

    /**
     * Nothing to finish: all results are created during preCheck and check.
     */
    @Override
    public void postCheck()
    {
    }

    @Override
    public UIContainer getParametersUIDefinition()
    {
        return this.uiBuilder.build();
    }
}
