/*
 * Checks the structure of each model in the target model: the building hierarchy, storeys, element
 * containment, door and window hosting, layer thickness, polygon counts, space boundaries and
 * duplicate IFC guids. preCheck, or initEntityFilter when preCheck has not run, fills
 * registriesByModel with one GuidRegistry per model and reports model-level hierarchy and site
 * problems. collectComponentsFromModelWithFilter then gathers only the entity kinds the enabled
 * parameters need, and check handles each entity, reading the registry flags and feeding guids
 * into the registries. postCheck must run after all check calls, because it reports the duplicate
 * guids those calls collected. Every report goes through createProblemHolder, which nests
 * categories under a per-model category when the target holds several models.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.UserInput;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.DisciplineFilter;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.VisualizationEntityTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * This class describes a rule with a set of checks to ensure sufficient quality of the model architecture.
 * <p/>
 * <h2>The following checks can be enabled with the parameters:</h2>
 * <ul>
 * <li>A {@link SBuilding} and {@link SBuildingStorey}s exist and there is at most one {@link SProject}.</li>
 * <li>There is at most one {@link SSite} and every {@link SSite} has a geometry.</li>
 * <li>{@link SBuildingStorey}s are meaningful, having the following properties:
 * <ul>
 * <li>Has a name</li>
 * <li>Does not have same name as other stories of the same building</li>
 * <li>Is not at the same elevation as another {@link SBuildingStorey} of the same building</li>
 * <li>Contains components</li>
 * </ul>
 * </li>
 * <li>{@link SElement}s and {@link SSpace}s are related to a {@link SBuildingStorey} or decompose an
 * {@link SElement}, directly or through the hierarchy.</li>
 * <li>{@link SElement}s and {@link SSpace}s are related to only one {@link SBuildingStorey}.</li>
 * <li>{@link SBuildingStorey}s are related to only one {@link SBuilding}.</li>
 * <li>{@link SBuilding}s contain {@link SBuildingStorey}s.</li>
 * <li>Walls, slabs and roofs have the same thickness as defined in the material.</li>
 * <li>Components do not have more than the given maximum number of polygons in their geometry.</li>
 * <li>{@link SWindow}s and {@link SDoor}s have a host and are on the same {@link SBuildingStorey} as the host.</li>
 * <li>{@link SDoor}s have an opening direction and an operation type.</li>
 * <li>{@link SSpace}s have enough space boundaries.</li>
 * <li>IFC guids, cut to 22 characters, are unique in one model or in the whole target model.</li>
 * </ul>
 *
 * {@link SSpaceBoundary} and {@link SCompartment} entities are not checked.
 */
@ExtensionInterface
public class ModelArchitectureConstraint extends DefaultRule implements EntityFilterInterface, ParameterChangedListener {

    /**
     * Fixes the serialized form's version; readObject below reads fields by name, so a stream that
     * lacks some parameter field still loads with a fresh default parameter.
     */
    static final long serialVersionUID = 4715157864080714241L;

    /**
     * Built in initEntityFilter from cpDomain; being transient, it is not restored from a saved
     * rule and must be rebuilt before accept is called.
     */
    private transient DisciplineFilter disciplineFilter;

    /**
     * Multi-select list of disciplines, enabled by the final true argument; accept and
     * collectComponentsFromModelWithFilter skip entities and models rejected by the
     * DisciplineFilter built from it, and isEvaluationPossible tests the same selection.
     */
    private EnumerationParameter cpDomain = new EnumerationParameter(this, "cpDomain",
                                                                     ConstraintUtils.getDisciplines(true), true);
    /**
     * Enables the building, storey and project count reports in buildRegistries and the
     * building-without-storeys report in check; together with cpDirectRelation it also switches on
     * the storey containment check for elements and spaces.
     */
    private BooleanParameter cpCheckModelHierarchy = new BooleanParameter(this, "cpCheckModelHierarchy");

    /**
     * When set, elements and spaces must reach a storey through a single SContains level instead
     * of up to ten, and each storey must be contained in exactly one building.
     */
    private BooleanParameter cpDirectRelation = new BooleanParameter(this, "directRelation");

    /**
     * Enables reporting storeys that have no SContains-related entities; it also makes collection
     * include storeys when the model has a building.
     */
    private BooleanParameter cpCheckEmptyStoreys = new BooleanParameter(this, "cpCheckEmptyStoreys");

    /**
     * Compares each storey's bottom elevation, rounded with the meter unit, against the other
     * storeys of the same building.
     */
    private BooleanParameter cpCheckSameStoreyElevations =
            new BooleanParameter(this, "sameStoreyElevationCheck");

    private BooleanParameter cpCheckSameStoreyNames = new BooleanParameter(this, "sameStoreyNameCheck");

    /**
     * Enables comparing the summed material layer thickness of walls, slabs and roofs with their
     * measured thickness in checkThickness.
     */
    private BooleanParameter cpCheckThicknesses = new BooleanParameter(this, "checkThicknesses");

    // Doors and windows should be located on the same storey as the host wall
    private BooleanParameter cpDoorsInSameStorey = new BooleanParameter(this, "doorsInSameStorey");

    /**
     * Turns the polygon limit on; parameterChanged uses its panel to enable or disable the
     * cpPolygonNumber input.
     */
    private BooleanParameter cpCheckPolygonNumber = new BooleanParameter(this, "checkPolygonNumber");

    /**
     * Inclusive maximum: a boundary representation with exactly this many polygons passes, and one
     * more is reported.
     */
    private IntegerParameter cpPolygonNumber = new IntegerParameter(this, "maxPolygonNumber");

    /**
     * Enables the no-boundary report and checkSpaceBoundaryCoverage; space groups are skipped both
     * in collection and in check.
     */
    private BooleanParameter cpCheckSpaceBoundaries = new BooleanParameter(this, "checkSpaceBoundaries");

    /**
     * Reports windows and doors that neither fill an opening voiding some entity nor have a
     * decomposition parent.
     */
    private BooleanParameter cpCheckOrphansDoorsWindows =
            new BooleanParameter(this, "orphanDoorWindowCheck");

    /**
     * When set, each door is checked for both a usable opening direction and a defined operation
     * type.
     */
    private BooleanParameter cpCheckDoorOpeningDirection =
            new BooleanParameter(this, "DoorOpeningDirectionCheck");

    /**
     * Evaluated in buildRegistries, giving at most one report per model that holds more than one
     * site.
     */
    private BooleanParameter cpOnlyOneSite = new BooleanParameter(this, "cpOnlyOneSite");

    /**
     * Evaluated in check for each site whose model has a registry; a site whose getGeometry
     * returns null is reported.
     */
    private BooleanParameter cpSiteHasGeometry = new BooleanParameter(this, "cpSiteHasGeometry");

    /**
     * Three-way choice read through its selected item string: no guid check, one registry per
     * model, or one shared registry stored under the target model. The strings equal the IFC_
     * constants near the end of the class and are also the resource keys that IfcCheckOptions
     * localizes.
     */
    private EnumerationParameter cpIfcGuids =
            new EnumerationParameter(this, "ifcGUIDCheck", new String[]{ "IFC_NOT_CHECKED",
                                                                         "IFC_UNIQUE_IN_ONE_MODEL",
                                                                         "IFC_UNIQUE_IN_ALL_MODELS" });

    /**
     * Every SEntity is eligible; narrowing happens in accept and in the per-check collection
     * below.
     */
    @Override
    protected Class<? extends Entity> getCheckedClass() {
        return SEntity.class;
    }

    /**
     * The rule is its own filter, so accept below decides which entities are checked.
     */
    @Override
    public EntityFilterInterface getEntityFilter() {
        return this;
    }

    /**
     * Must run before check, which reads both disciplineFilter and registriesByModel; a new filter
     * is made each time so the current discipline selection is used.
     */
    @Override
    public void initEntityFilter() {
        disciplineFilter = new DisciplineFilter(cpDomain);

        // Builds the model registries if pre check has not done so yet.
        if (registriesByModel == null) {
            buildRegistries(getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false), false);
        }
    }

    @Override
    public boolean accept(Entity entity) {
        if (!disciplineFilter.accept(entity)) {
            return false;
        }
        // Space boundaries and compartments are not checked
        return !(entity instanceof SSpaceBoundary || entity instanceof SCompartment);
    }

    /**
     * Adds, for each model the discipline filter accepts, the entity kinds each enabled check
     * needs; an entity may be added by more than one check. A registry must already exist for
     * every such model, since its hasBuilding flag gates storey collection.
     */
    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> toAdd) {
        SModel[] models = getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
        for (SModel model : models) {
            if (!disciplineFilter.accept(model)) {
                continue;
            }
            GuidRegistry registry = registriesByModel.get(model);
            if (cpCheckModelHierarchy.getBooleanValue()) {
                toAdd.addAll(Arrays.asList(model.findAll(SBuilding.class)));
            }
            // Storeys are collected only when the model has a building, matching check, which
            // handles storeys only when registry.hasBuilding is true.
            if (registry.hasBuilding && (cpDirectRelation.getBooleanValue() || cpCheckEmptyStoreys
                    .getBooleanValue())) {
                toAdd.addAll(Arrays.asList(model.findAll(SBuildingStorey.class)));
            }

            SWall[] walls = model.findAll(SWall.class);

            if (cpCheckThicknesses.getBooleanValue()) {
                toAdd.addAll(Arrays.asList(walls));
                toAdd.addAll(Arrays.asList(model.findAll(SSlab.class)));
                toAdd.addAll(Arrays.asList(model.findAll(SRoof.class)));
            }

            if (cpDoorsInSameStorey.getBooleanValue() || cpCheckOrphansDoorsWindows.getBooleanValue()) {
                toAdd.addAll(Arrays.asList(model.findAll(SWindow.class)));
                toAdd.addAll(Arrays.asList(model.findAll(SDoor.class)));

                // A wall is collected for the door and window checks when an opening that voids it
                // has at least one SFills relation; it is added once for each such opening.
                for (SWall wall : walls) {
                    for (SOpening opening : wall.getRelated(SVoids.class, false, SOpening.class)) {
                        if (!opening.getRelated(SFills.class, false).isEmpty()) {
                            toAdd.add(wall);
                        }
                    }
                }
            }
            // Both the polygon limit and guid uniqueness apply to every entity, so the whole model
            // is collected when either is on.
            if (cpCheckPolygonNumber.getBooleanValue() || !IFC_NOT_CHECKED
                    .equals(cpIfcGuids.getEnumValue().getSelectedItem())) {
                toAdd.addAll(Arrays.asList(model.findAll(SEntity.class)));
            }
            if (cpCheckSpaceBoundaries.getBooleanValue()) {
                // Space groups are skipped
                for (SSpace space : model.findAll(SSpace.class)) {
                    if (!space.isSpaceGroup()) {
                        toAdd.add(space);
                    }
                }
                toAdd.addAll(Arrays.asList(model.findAll(SSpaceBoundary.class)));
            }

            if (cpCheckDoorOpeningDirection.getBooleanValue()) {
                toAdd.addAll(Arrays.asList(model.findAll(SDoor.class)));
            }

            if (cpOnlyOneSite.getBooleanValue() || cpSiteHasGeometry.getBooleanValue()) {
                toAdd.addAll(Arrays.asList(model.findAll(SSite.class)));
            }
        }
    }

    /**
     * Adds to the superclass result every entity of a problem whose severity matches the filter,
     * where a null filter matches any severity. SModel entities, which some reports attach beside
     * the real offender, are skipped. With no state given, entities involved only as INFORMATION,
     * such as the provided space boundaries from checkSpaceBoundaryCoverage, are left out.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<? extends Entity> getComponentsWithProblems(DecisionState state,
                                                                  IssueSeverity issueSeverityFilter) {

        // A HashSet keeps each entity once even when it appears in the superclass result and in
        // several problems.
        Collection<Entity> result = new HashSet<>(super.getComponentsWithProblems(state,
                                                                                  issueSeverityFilter));

        for (Problem problem : getProblems()) {
            if (issueSeverityFilter == null || issueSeverityFilter == problem.getSeverity()) {
                Collection<Entity> entities = (state != null
                        ? problem.getEntitiesWithState(state)
                        : problem.getEntitiesWithoutState(DecisionState.INFORMATION));
                for (Entity entity : entities) {
                    if (!(entity instanceof SModel)) {
                        result.add(entity);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty string when the selected disciplines pass preCheckDomains, otherwise the
     * shared text for irrelevant disciplines.
     */
    @Override
    public String getIrrelevantComment() {
        BuildingIndustryDomains[] selectedDisciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);
        if (!preCheckDomains(selectedDisciplines, false)) {
            return ConstraintUtils.getCommonIrrelevantComment(selectedDisciplines);
        }
        return "";
    }

    /**
     * Runs before any check call: records whether the target holds several models, which
     * createProblemHolder uses to add per-model categories, and rebuilds the registries.
     */
    @Override
    public void preCheck() {
        SModel[] models = getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
        multipleModels = models.length > 1;
        buildRegistries(models, true);
    }

    /**
     * Builds registry based on building model hierarchy. {@link GuidRegistry#register(Entity)} method
     * builds guid registry for constraint to get duplicate guids when checking entities.
     *
     * @param models models for which the registry is created.
     * @param isPrecheck whether the call comes from {@link #preCheck()}.
     */
    private void buildRegistries(SModel[] models, boolean isPrecheck) {

        // A new map on each call, so registries and duplicates from an earlier run are dropped.
        registriesByModel = new HashMap<>();
        for (SModel model : models) {
            // Only existence is tested; these flags later decide which hierarchy checks check
            // runs, so a model with no building never gets storey-in-building reports.
            boolean hasBuilding = model.find(SBuilding.class) != null;
            boolean hasStorey = model.find(SBuildingStorey.class) != null;
            SProject[] projects = model.findAll(SProject.class);
            SSite[] sites = model.findAll(SSite.class);

            // These problems are reported once per model here rather than per entity in check.
            if (cpCheckModelHierarchy.getBooleanValue()) {
                if (!hasBuilding) {
                    reportNoBuilding(model);
                }
                if (!hasStorey) {
                    reportNoBuildingStories(model);
                }
                if (projects.length > 1) {
                    reportMultipleProjects(model, projects);
                }
            }
            if (cpOnlyOneSite.getBooleanValue() && sites.length > 1) {
                reportMultipleSites(model, sites);
            }

            // A registry is made for each model even when guids are not checked, since check and
            // collection also rely on its hasBuilding and hasStorey flags.
            GuidRegistry registry = new GuidRegistry(hasBuilding, hasStorey);
            registriesByModel.put(model, registry);
        }

        // Guid Registry for the whole target model
        if (IFC_UNIQUE_IN_ALL_MODELS.equals(cpIfcGuids.getEnumValue().getSelectedItem())) {
            // The shared registry has both flags false and serves only guid registration; it is
            // stored under the target model itself.
            GuidRegistry registry = new GuidRegistry(false, false);
            registriesByModel.put((SModel) getTargetModel(), registry);
        }
    }

    /**
     * One NORMAL problem per site, keyed by the holder key plus the site id; the model is attached
     * too, and getComponentsWithProblems drops it again.
     */
    private void reportSiteWithoutGeometry(SSite site, SModel model) {
        ProblemHolder problemHolder = holderFor(model, "DoesSiteHaveGeometry");
        Problem p = createProblem(problemHolder.key + site.getId(), IssueSeverity.NORMAL);
        p.setName(MessageFormat.format(getString("DoesSiteHaveGeometryName"), site.getDisplayName(),
                                       model.getDisplayName()));
        p.setGeneratedComment(
                MessageFormat.format(getString("DoesSiteHaveGeometryDesc"), site.getDisplayName(),
                                     model.getDisplayName()));
        p.addEntity(site);
        p.addEntity(model);
        problemHolder.category.addIssue(p);
    }

    /**
     * Reads the duplicates gathered by check, so it finds something only after all entities were
     * checked. In one-model mode every registry in the map is reported; in all-models mode only
     * the shared one is.
     */
    @Override
    public void postCheck() {
        if (IFC_UNIQUE_IN_ONE_MODEL.equals(cpIfcGuids.getEnumValue().getSelectedItem())) {
            for (SModel model : registriesByModel.keySet()) {
                GuidRegistry registry = registriesByModel.get(model);
                for (String duplicateId : registry.duplicateIds) {
                    reportDuplicateGuid(model, false, duplicateId);
                }
            }
        } else if (IFC_UNIQUE_IN_ALL_MODELS.equals(cpIfcGuids.getEnumValue().getSelectedItem())) {
            // Passing sharedAcrossModels as true makes reportDuplicateGuid file the problem
            // without a per-model category, while the search still runs over the whole target
            // model.
            SModel model = (SModel) getTargetModel();
            GuidRegistry registry = registriesByModel.get(model);
            for (String duplicateId : registry.duplicateIds) {
                reportDuplicateGuid(model, true, duplicateId);
            }
        }

    }

    /**
     * Custom deserialization: readFields yields stored fields by name, and a parameter absent from
     * the stream is replaced by one built like its field initializer. Initializers of a
     * Serializable class do not run when it is deserialized, so every parameter field must be
     * assigned here.
     */
    private void readObject(ObjectInputStream in) {
        try {
            ObjectInputStream.GetField fields = in.readFields();
            cpDirectRelation = (BooleanParameter) fields.get("cpDirectRelation", null);
            if (cpDirectRelation == null) {
                cpDirectRelation = new BooleanParameter(this, "directRelation");
            }

            cpCheckThicknesses = (BooleanParameter) fields.get("cpCheckThicknesses", null);
            if (cpCheckThicknesses == null) {
                cpCheckThicknesses = new BooleanParameter(this, "checkThicknesses");
            }

            cpDoorsInSameStorey = (BooleanParameter) fields.get("cpDoorsInSameStorey", null);
            if (cpDoorsInSameStorey == null) {
                cpDoorsInSameStorey = new BooleanParameter(this, "doorsInSameStorey");
            }

            cpCheckPolygonNumber = (BooleanParameter) fields.get("cpCheckPolygonNumber", null);
            if (cpCheckPolygonNumber == null) {
                cpCheckPolygonNumber = new BooleanParameter(this, "checkPolygonNumber");
            }

            cpPolygonNumber = (IntegerParameter) fields.get("cpPolygonNumber", null);
            if (cpPolygonNumber == null) {
                cpPolygonNumber = new IntegerParameter(this, "maxPolygonNumber");
            }

            cpCheckSpaceBoundaries = (BooleanParameter) fields.get("cpCheckSpaceBoundaries", null);
            if (cpCheckSpaceBoundaries == null) {
                cpCheckSpaceBoundaries = new BooleanParameter(this, "checkSpaceBoundaries");
            }
            cpCheckSameStoreyElevations =
                    (BooleanParameter) fields.get("cpCheckSameStoreyElevations", null);

            if (cpCheckSameStoreyElevations == null) {
                cpCheckSameStoreyElevations = new BooleanParameter(this, "sameStoreyElevationCheck");
            }
            cpCheckSameStoreyNames = (BooleanParameter) fields.get("cpCheckSameStoreyNames", null);

            if (cpCheckSameStoreyNames == null) {
                cpCheckSameStoreyNames = new BooleanParameter(this, "sameStoreyNameCheck");
            }

            cpCheckOrphansDoorsWindows =
                    (BooleanParameter) fields.get("cpCheckOrphansDoorsWindows", null);

            if (cpCheckOrphansDoorsWindows == null) {
                cpCheckOrphansDoorsWindows = new BooleanParameter(this, "orphanDoorWindowCheck");
            }

            cpCheckDoorOpeningDirection =
                    (BooleanParameter) fields.get("cpCheckDoorOpeningDirection", null);

            if (cpCheckDoorOpeningDirection == null) {
                cpCheckDoorOpeningDirection = new BooleanParameter(this, "DoorOpeningDirectionCheck");
            }

            cpOnlyOneSite = (BooleanParameter) fields.get("cpOnlyOneSite", null);
            if (cpOnlyOneSite == null) {
                cpOnlyOneSite = new BooleanParameter(this, "cpOnlyOneSite");
            }

            cpSiteHasGeometry = (BooleanParameter) fields.get("cpSiteHasGeometry", null);
            if (cpSiteHasGeometry == null) {
                cpSiteHasGeometry = new BooleanParameter(this, "cpSiteHasGeometry");
            }

            // Read as ConstraintParameter because either a BooleanParameter or an
            // EnumerationParameter may be stored; a true boolean becomes IFC_UNIQUE_IN_ONE_MODEL
            // and false becomes IFC_NOT_CHECKED.
            ConstraintParameter guidCheckParameter = (ConstraintParameter) fields.get("cpIfcGuids", null);
            if (guidCheckParameter == null) {
                cpIfcGuids = new EnumerationParameter(this, "ifcGUIDCheck",
                        new String[]{ "IFC_NOT_CHECKED", "IFC_UNIQUE_IN_ONE_MODEL",
                                "IFC_UNIQUE_IN_ALL_MODELS" });
            } else if (guidCheckParameter instanceof BooleanParameter) {
                cpIfcGuids = new EnumerationParameter(this, "ifcGUIDCheck",
                        new String[]{ "IFC_NOT_CHECKED", "IFC_UNIQUE_IN_ONE_MODEL",
                                "IFC_UNIQUE_IN_ALL_MODELS" });
                if (((BooleanParameter) guidCheckParameter).getBooleanValue()) {
                    cpIfcGuids.getEnumValue().setSelectedItem("IFC_UNIQUE_IN_ONE_MODEL");
                } else {
                    cpIfcGuids.getEnumValue().setSelectedItem("IFC_NOT_CHECKED");
                }
            } else {
                cpIfcGuids = (EnumerationParameter) guidCheckParameter;
            }

            // A stored discipline parameter gets multiselect re-enabled, and
            // updateDisciplineParameter is applied whether the parameter was stored or newly
            // built.
            cpDomain = (EnumerationParameter) fields.get("cpDomain", null);
            if (cpDomain == null) {
                cpDomain = new EnumerationParameter(this, "cpDomain", ConstraintUtils.getDisciplines(true),
                                                    true);
            } else {
                cpDomain.setMultiselectEnabled(true);
            }
            ConstraintUtils.updateDisciplineParameter(cpDomain, true);

            cpCheckModelHierarchy = (BooleanParameter) fields.get("cpCheckModelHierarchy", null);
            if (cpCheckModelHierarchy == null) {
                cpCheckModelHierarchy = new BooleanParameter(this, "cpCheckModelHierarchy");
            }

            cpCheckEmptyStoreys = (BooleanParameter) fields.get("cpCheckEmptyStoreys", null);
            if (cpCheckEmptyStoreys == null) {
                cpCheckEmptyStoreys = new BooleanParameter(this, "cpCheckEmptyStoreys");
            }

            // The control parameter list is cleared and rebuilt, so afterwards it holds exactly
            // these sixteen parameters in this order.
            ConstraintParameter[] cps = getControlParameters();
            for (int i = 0; i < cps.length; ++i) {
                removeControlParameter(cps[i]);
            }
            addControlParameter(cpDomain);
            addControlParameter(cpCheckModelHierarchy);
            addControlParameter(cpDirectRelation);
            addControlParameter(cpCheckEmptyStoreys);
            addControlParameter(cpCheckSameStoreyElevations);
            addControlParameter(cpCheckSameStoreyNames);
            addControlParameter(cpCheckThicknesses);
            addControlParameter(cpDoorsInSameStorey);
            addControlParameter(cpCheckPolygonNumber);
            addControlParameter(cpPolygonNumber);
            addControlParameter(cpCheckSpaceBoundaries);
            addControlParameter(cpCheckOrphansDoorsWindows);
            addControlParameter(cpCheckDoorOpeningDirection);
            addControlParameter(cpOnlyOneSite);
            addControlParameter(cpSiteHasGeometry);
            addControlParameter(cpIfcGuids);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows the given throwable without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the throwable is thrown as
        // itself; the RuntimeException return type only lets callers write throw, and nothing is
        // ever returned.
        throw (T) thrown;
    }

    /**
     * Listens to the polygon-check panel so the limit field follows it, sets localized renderers
     * for the discipline and guid lists, and then syncs the limit field with the current checkbox
     * value.
     */
    @Override
    protected void initUiComponents() {
        cpCheckPolygonNumber.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        cpDomain.setRenderer(Ui.getDomainTableCellRenderer());
        cpIfcGuids.setRenderer(new IfcCheckOptions());
        updatePolygonNumberEnabled();
    }

    /**
     * Events from other parameter panels are ignored; the source is cast to
     * ConstraintParameterSettingPanel, so events must come from such panels.
     */
    @Override
    public void parameterChanged(ParameterChangedEvent pce) {
        ConstraintParameterSettingPanel cpsp = (ConstraintParameterSettingPanel) pce.getSource();
        if (cpsp.getParameter() == cpCheckPolygonNumber) {
            updatePolygonNumberEnabled();
        }
    }

    /**
     * The limit field's enabled state is synced each time a settings panel is built, so a new
     * panel reflects the stored checkbox value.
     */
    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {
        ConstraintSettingsPanel sp = super.createSettingsPanel();
        updatePolygonNumberEnabled();
        return sp;
    }

    /** Makes sure that the maximum polygon number textfield is enabled only when the appropriate check
     * is selected. */
    private void updatePolygonNumberEnabled() {
        boolean minEnabled = false;
        if (cpCheckPolygonNumber.getBooleanValue()) {
            minEnabled = true;
        }
        cpPolygonNumber.getSettingParameterPanel().setEnabled(minEnabled);
    }

    /**
     * Runs once per collected entity after the registries exist. A missing registry skips the
     * storey, containment, building and site checks, while the thickness, door, window, polygon
     * and space-boundary checks below still run.
     */
    @Override
    public void check(Entity e) {
        SModel model = (SModel) e.getModel();
        GuidRegistry registry = registriesByModel.get(model);

        // In all-models mode each entity goes into the registry stored under the target model, so
        // equal guids in different models count as duplicates.
        if (IFC_UNIQUE_IN_ALL_MODELS.equals(cpIfcGuids.getEnumValue().getSelectedItem())) {
            registriesByModel.get(getTargetModel()).register(e);
        }
        if (registry != null) {
            if (IFC_UNIQUE_IN_ONE_MODEL.equals(cpIfcGuids.getEnumValue().getSelectedItem())) {
                registry.register(e);
            }
            // Storeys are checked only when the model has a building; without one, buildRegistries
            // has already reported the missing building.
            if (e instanceof SBuildingStorey && registry.hasBuilding) {
                SBuildingStorey storey = (SBuildingStorey) e;

                if (cpDirectRelation.getBooleanValue()) {
                    // We need the storey to be related to just one SBuilding
                    SortedSet<SBuilding> buildings = storey.getRelated(SContains.class, false,
                                                                       SBuilding.class);
                    if (buildings.isEmpty()) {
                        reportStoreyNotInBuilding(storey);
                    } else if (buildings.size() > 1) {
                        reportStoreyInMultipleBuildings(storey);
                    }
                }

                // Check storey names
                if (cpCheckSameStoreyNames.getBooleanValue() && !checkStoreyName(storey)) {
                    checkSameStoreyNames(storey);
                }

                // Check storey elevations
                if (cpCheckSameStoreyElevations.getBooleanValue()) {
                    checkSameStoreyElevations(storey);
                }

                // Check for components in empty storey
                if (cpCheckEmptyStoreys.getBooleanValue()) {
                    checkEmptyStorey(storey);
                }
            } else if (registry.hasStorey && (e instanceof SElement || e instanceof SSpace) && !(e instanceof SOpening)) {
                if (cpDirectRelation.getBooleanValue() || cpCheckModelHierarchy.getBooleanValue()) {
                    // Depth 1 accepts only a direct SContains link, while 10 lets the lookup
                    // follow up to ten relation levels before giving up.
                    int relationDepth = cpDirectRelation.getBooleanValue() ? 1 : 10;

                    Set<SEntity> containingStories = new HashSet<>();
                    e.getRelated(SContains.class, false, SBuildingStorey.class, relationDepth,
                                 containingStories);

                    if (containingStories.isEmpty()) {
                        // A check if the element is included in the project structure through hierarchy parent element.
                        e.getRelated(SDecomposes.class, false, SElement.class, relationDepth,
                                     containingStories);
                        // The decomposition lookup adds SElement parents to the same set, so
                        // finding any such parent within the depth prevents the report.
                        if (containingStories.isEmpty()) {
                            reportComponentNotInStorey((SEntity) e);
                        }
                    } else if (containingStories.size() > 1) {
                        // Reached only when two or more storeys were found through SContains;
                        // decomposition parents never lead here.
                        reportComponentInMultipleStoreys((SEntity) e);
                    }
                }

            } else if (e instanceof SBuilding && registry.hasStorey && cpCheckModelHierarchy
                    .getBooleanValue() && e.getRelated(SContains.class, true, SBuildingStorey.class)
                    .isEmpty()) {
                // Requiring registry.hasStorey leaves a model with no storeys at all to the single
                // model-level report from buildRegistries.
                reportBuildingWithoutStoreys((SBuilding) e);
            }
            // Site geometry is checked only for sites of a model that has a registry.
            if (e instanceof SSite && cpSiteHasGeometry.getBooleanValue()) {
                SSite toCheck = (SSite) e;
                if (toCheck.getGeometry() == null) {
                    reportSiteWithoutGeometry(toCheck, model);
                }
            }
        }
        // checkThickness also returns early for classes other than these three.
        if (e instanceof SWall || e instanceof SSlab || e instanceof SRoof) {
            if (cpCheckThicknesses.getBooleanValue()) {
                checkThickness((SEntity) e);
            }
        }
        if (e instanceof SWindow || e instanceof SDoor) {
            if (cpCheckOrphansDoorsWindows.getBooleanValue()) {
                checkOrphanOpening((SEntity) e);
            }
            if (cpDoorsInSameStorey.getBooleanValue()) {
                checkOpeningStorey((SEntity) e);
            }
        }
        if (e instanceof SDoor) {
            if (cpCheckDoorOpeningDirection.getBooleanValue()) {
                checkDoorOpeningDirection((SDoor) e);
                checkDoorOperationType((SDoor) e);
            }
        }
        // Entities for which no BoundaryRepresentation is returned are not counted against the
        // limit.
        if (e instanceof SEntity) {
            GEntity geom = ((SEntity) e).getGeometry(BoundaryRepresentation.class);
            if (geom != null && cpCheckPolygonNumber.getBooleanValue()) {
                BoundaryRepresentation br = (BoundaryRepresentation) geom;
                int polys = br.getPolygonNumber();
                // Example: with a limit of 500, an entity with 520 polygons is reported and one
                // with exactly 500 passes.
                if (polys > cpPolygonNumber.getIntValue()) {
                    this.reportTooManyPolygons((SEntity) e, polys);
                }
            }
        }
        if (cpCheckSpaceBoundaries.getBooleanValue() && e instanceof SSpace) {
            SSpace space = (SSpace) e;
            // Space groups are skipped.
            if (!space.isSpaceGroup()) {
                // A space with no boundaries gets one report; otherwise area coverage and
                // SProvides relations are checked.
                Set<SSpaceBoundary> bounds = space.getRelated(SBoundedBy.class, true, SSpaceBoundary.class);
                if (bounds.isEmpty()) {
                    reportNoSpaceBoundaries(space);
                } else {
                    checkSpaceBoundaryCoverage(space, bounds);
                }
            }
        }
    }

    /** Checks if the story name exists, and if it is not an empty string.
     *
     * @param story story to check
     * @return {@code true} if the storey does not contain a name or contains whitespace characters
     *         only and a problem was reported, {@code false} otherwise. */
    private boolean checkStoreyName(SBuildingStorey story) {
        // A null name counts as empty, and so does whitespace only, since "  " trims to length 0.
        // The name attribute is read here, while checkSameStoreyNames compares display names.
        boolean reported = false;

        // get story name of the current storey
        String name = story.name.getStringValue();
        if (name == null) {
            name = "";
        }

        // Check story name.
        if (name.trim().length() == 0) {
            reportStoreyProblem("StoriesWithoutName", story);
            reported = true;
        }
        return reported;
    }

    /**
     * Compares this storey's display name with every other storey of the same model whose single
     * containing building is the same; storeys without exactly one building map to null and are
     * compared with each other. A matching pair is reported from both sides when both storeys are
     * checked, and reportStoreyProblem is called once per match with the same key for that name.
     */
    private void checkSameStoreyNames(SBuildingStorey story) {
        // get the building that contains the current storey.
        SBuilding building = getStoreyBuilding(story);

        // get story name of the current storey
        String name = story.getDisplayName();
        if (name == null) {
            name = "";
        }

        Enumeration<?> buildingStoreys = story.getModel().getEntities(SBuildingStorey.class);
        while (buildingStoreys.hasMoreElements()) {
            SBuildingStorey bs = (SBuildingStorey) buildingStoreys.nextElement();
            if (bs == story) {
                continue;
            }

            if (bs.getModel() != story.getModel()) {
                continue;
            }

            SBuilding buildingWithStorey = getStoreyBuilding(bs);
            if (buildingWithStorey != building) {
                continue;
            }

            String otherName = bs.getDisplayName();
            if (otherName == null) {
                otherName = "";
            }
            if (name.equals(otherName)) {
                // Same name for two different stories
                reportStoreyProblem("StoriesWithSameName", story);
            }
        }
    }

    /**
     * Returns the building only when exactly one is related through SContains; with none or
     * several it returns null, so the name and elevation comparisons treat all such storeys as
     * sharing one building.
     */
    private SBuilding getStoreyBuilding(SBuildingStorey story) {
        SortedSet<SBuilding> buildings = story.getRelated(SContains.class, false, SBuilding.class);
        if (buildings.size() == 1) {
            return buildings.first();
        }
        return null;
    }

    /**
     * Elevations are compared only after rounding with the meter unit, so two raw doubles that
     * round to the same value count as equal. Each match reports the current storey; the other
     * storey reports itself when it is checked.
     */
    private void checkSameStoreyElevations(SBuildingStorey story) {

        // get the building that contains the current storey.
        SBuilding building = getStoreyBuilding(story);

        // get the bottom elevation of the current storey.
        double elev = story.bottomElevation.getDoubleValue();
        double roundedElev = LengthUnitType.METER.getRoundedInternalValue(elev);

        Enumeration<?> buildingStoreys = story.getModel().getEntities(SBuildingStorey.class);
        while (buildingStoreys.hasMoreElements()) {
            SBuildingStorey bs = (SBuildingStorey) buildingStoreys.nextElement();

            if (bs == story) {
                continue;
            }

            if (bs.getModel() != story.getModel()) {
                continue;
            }

            SBuilding buildingWithStorey = getStoreyBuilding(bs);
            if (buildingWithStorey != building) {
                continue;
            }

            double level = bs.bottomElevation.getDoubleValue();
            double roundedLevel = LengthUnitType.METER.getRoundedInternalValue(level);
            if (roundedLevel == roundedElev) {
                // Two stories share the same elevation.
                reportStoreyElevation(story);
            }
        }
    }

    private void checkEmptyStorey(SBuildingStorey story) {
        // A null result is treated like an empty one; the problem key ends in the display name, so
        // storeys with the same display name share one key.
        SortedSet<SEntity> entitiesInStorey = story.getRelated(SContains.class, true, SEntity.class);
        if (entitiesInStorey == null || entitiesInStorey.isEmpty()) {
            Object[] args = new Object[]{ story.getDisplayName() };
            ProblemHolder problemHolder = holderFor(story.getModel(), "NoComponentsInStorey");
            Problem problem = createProblem(problemHolder.key + args[0], IssueSeverity.MINOR);
            problem.setName(getString("NoComponentsInStoreyName", args));
            problem.addEntity(story);
            problem.setGeneratedComment(getString("NoComponentsInStoreyDesc", args));
            problemHolder.category.addIssue(problem);
        }
    }

    /**
     * Only the first filled opening is examined. If the window or door fills an opening, that
     * opening must void some entity; if it fills none, any decomposition parent is accepted
     * instead.
     */
    private void checkOrphanOpening(SEntity ws) {
        SortedSet<SOpening> openings = ws.getRelated(SFills.class, true, SOpening.class);
        if (!openings.isEmpty()) {
            SOpening opening = openings.first();
            SortedSet<SEntity> frames = opening.getRelated(SVoids.class, true, SEntity.class);
            if (frames.isEmpty()) {
                reportNoWallInOpening(ws);
            }
        } else {
            //Check for hierarchy parent element and set error if no hierarchy parent exists.
            SortedSet<SEntity> parents = ws.getRelated(SDecomposes.class, false, SEntity.class);
            if (parents.isEmpty()) {
                reportNoWallInOpening(ws);
            }
        }
    }

    /**
     * Compares the storey of the first host with the storey of the window or door by identity; two
     * null storeys count as equal, and no host means no report here, leaving that case to
     * checkOrphanOpening.
     */
    private void checkOpeningStorey(SEntity ws) {
        SortedSet<SOpening> openings = ws.getRelated(SFills.class, true, SOpening.class);
        if (!openings.isEmpty()) {
            SOpening opening = openings.first();
            SortedSet<SEntity> frames = opening.getRelated(SVoids.class, true, SEntity.class);
            if (!frames.isEmpty()) {
                SEntity wall = frames.first();
                SEntity wallStory = ConstructionUtils.getStoreyObject(wall);

                SEntity wsStory = ConstructionUtils.getStoreyObject(ws);

                if (wsStory != wallStory) {
                    reportDifferentStories(ws, wall);
                }
            }
        }
    }

    /**
     * The class label defaults to the localized door name and is switched for windows, so doors
     * and windows get separate category keys. The problem key appends the storey object, which
     * string concatenation turns into "null" when there is no storey.
     */
    private void reportNoWallInOpening(SEntity ws) {
        SEntity wsStory = ConstructionUtils.getStoreyObject(ws);

        String windowType = SEntity.getLocalizedClassName(SDoor.class);

        Object[] argsWindow = { windowType, wsStory != null ? wsStory.getDisplayName() : "" };

        if (ws instanceof SWindow) {
            windowType = SEntity.getLocalizedClassName(SWindow.class);
            argsWindow[0] = windowType;
        }

        ProblemHolder problemHolder = createProblemHolder(ws.getModel(),
                                                          "NoWallInOpeningComp" + argsWindow[0],
                                                          "NoWallInOpeningComp", argsWindow);

        Problem problem = createProblem(problemHolder.key + wsStory, IssueSeverity.NORMAL);
        problem.setName(getString("NoWallInOpeningCompName", argsWindow));
        problem.addEntity(ws);
        problem.setGeneratedComment(getString("NoWallInOpeningCompDesc", argsWindow));
        problemHolder.category.addIssue(problem);

    }

    /** Creates problem to show ws and its corresponding wall located on different stories. */
    private void reportDifferentStories(SEntity ws, SEntity wall) {
        // Storey names fall back to empty strings when no storey is found; the category key joins
        // both runtime classes, so each pairing of filling class and host class gets its own
        // category.
        SEntity wsStory = ConstructionUtils.getStoreyObject(ws);
        SEntity wallStory = ConstructionUtils.getStoreyObject(wall);

        // Category strings
        String wsAsString = SEntity.getLocalizedClassName(ws.getClass());
        String wallAsString = SEntity.getLocalizedClassName(wall.getClass());

        Object[] args =
                { wsAsString, wallAsString, wsStory != null ? wsStory.getDisplayName() : "",
                        wallStory != null ? wallStory.getDisplayName() : "",
                        ws.getDisplayName(), wall.getDisplayName() };

        ProblemHolder problemHolder = createProblemHolder(ws.getModel(),
                                                          "DifferentStories" + ws.getClass() + "" + wall
                                                                  .getClass(), "DifferentStories", args);

        // Another category is created under category "DifferentStories" to group duplicate issues
        // by storeys
        String secondCatName = problemHolder.key + wsStory + wallStory;
        // The sub-category key adds both storey objects, grouping issues by storey pair; the
        // problem key then adds both entities, making it specific to this pair.
        ProblemCategory subCategory = getCategory(secondCatName);
        subCategory.setName(getString("DifferentStoriesCat2", args));

        problemHolder.category.addSubCategory(subCategory);

        // Create problem
        Problem problem = createProblem(secondCatName + ws.toString() + wall.toString(),
                                        IssueSeverity.NORMAL);
        problem.setName(getString("DifferentStoriesName", args));
        problem.addEntity(ws);
        problem.addEntity(wall);
        problem.setGeneratedComment(getString("DifferentStoriesDesc", args));
        subCategory.addIssue(problem);
    }

    /**
     * A missing operation value is treated as NOTDEFINED; the key ends in the door's type name, so
     * all doors of one type share a problem key.
     */
    private void checkDoorOperationType(SDoor entity) {
        Object operationType = entity.operation.getValue();
        if (operationType == null) {
            operationType = DoorOperationType.NOTDEFINED;
        }

        if (operationType == DoorOperationType.NOTDEFINED) {
            Object[] args = { entity.getType(true) };
            ProblemHolder problemHolder = holderFor(entity.getModel(),
                                                    "DoorsWithoutOperationType");
            Problem problem = createProblem(problemHolder.key + args[0], IssueSeverity.MINOR);
            problem.setName(getString("DoorsWithoutOperationTypeName", args));
            problem.addEntity(entity);
            problem.setGeneratedComment(getString("DoorsWithoutOperationTypeDesc", args));
            problemHolder.category.addIssue(problem);
        }
    }

    /**
     * Check if the opening direction is defined.
     * The direction is defined if both of below are true:
     * 1. The global door direction projected to xy-plane is non-zero
     * 2. The global door direction is not perpendicular to the shorter side of the minimum area
     *    bounding box of the footprint geometry.
     *
     * Both tests use the threshold value 0.1.
     *
     * @param entity the door to check
     */
    private void checkDoorOpeningDirection(SDoor entity) {
        // Example: a global direction (0.05, 0.05, 1) fails at once because neither horizontal
        // component exceeds 0.1. A direction (1, 0, 0) against a shorter box side along (0, 1, 0)
        // gives a dot product of 0 and fails, while a side along (1, 0, 0) gives 1 and passes.
        Vector3d d = ConstructionUtils.getDoorGlobalDirection(entity);
        boolean isDoorDirectionDefined = false;

        Vector3d axis;
        if (Math.abs(d.x) > 0.1 || Math.abs(d.y) > 0.1) {
            isDoorDirectionDefined = true;
        }
        if (isDoorDirectionDefined) {
            // The footprint's minimum-area box is computed only after the horizontal test passes,
            // and the two end points of its shorter side define the axis.
            Point[] shortestSide = RotatingCalipers
                    .getShorterBoundingBoxSegment(GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin
                            .getFootprint(entity)));
            axis = new Vector3d();
            axis.sub(shortestSide[1], shortestSide[0]);
            // Normalizing the axis makes the dot product equal the component of d along the
            // shorter side, which is then compared with 0.1.
            axis.normalize();
            isDoorDirectionDefined = Math.abs(axis.dot(d)) > 0.1;
        }

        if (!isDoorDirectionDefined) {
            Object[] args = { entity.getType(true) };
            ProblemHolder problemHolder = holderFor(entity.getModel(),
                                                    "DoorsWithoutOpeningDirection");
            // The key ends in the door type, so doors of one type share it; visualize later finds
            // these problems by the "DoorsWithoutOpeningDirection" text in their key.
            Problem problem = createProblem(problemHolder.key + args[0], IssueSeverity.NORMAL);
            problem.setName(getString("DoorsWithoutOpeningDirectionName", args));
            problem.addEntity(entity);
            problem.setGeneratedComment(getString("DoorsWithoutOpeningDirectionDesc", args));
            problemHolder.category.addIssue(problem);
        }
    }

    @SuppressWarnings("unchecked")
    private void checkThickness(SEntity e) {
        // The material value is cast to a list of SMaterial layers, and an element whose value is
        // null is skipped. Example: layers of 100 and 50 sum to 150.
        ArrayList<SMaterial> materials = (ArrayList<SMaterial>) ((SElement) e).material.getValue();
        if (materials == null) {
            return;
        }
        double materialThickness = 0;
        for (SMaterial mat : materials) {
            materialThickness += mat.thickness.getDoubleValue();
        }
        double elementThickness = 0;
        if (e instanceof SWall) {
            elementThickness = QtoUtils.getStraightWallThickness((SWall) e);
        } else if (e instanceof SSlab || e instanceof SRoof) {
            elementThickness = QtoUtils.getVerticalThickness(e);
        } else {
            return;
        }
        LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
        // The absolute difference is rounded in the current length unit before testing, so a
        // difference that rounds to zero is not reported. Example: material 150 and measured 160
        // give 10, reported as MAJOR with 10 as the sort key.
        double diff = lengthFormat.getUnitType().getRoundedInternalValue(Math.abs(elementThickness - materialThickness));
        if (diff != 0) {
            elementThickness = lengthFormat.getUnitType().getRoundedInternalValue(elementThickness);
            materialThickness = lengthFormat.getUnitType().getRoundedInternalValue(materialThickness);

            Object[] args = { e.getType(true), lengthFormat.format(materialThickness),
                    lengthFormat.format(elementThickness) };

            ProblemHolder problemHolder = holderFor(e.getModel(), "ThicknessDiffer");

            // Another category is created under "ThicknessDiffer" category to group by type and
            // material thickness.
            String secondCatName = problemHolder.key + args[0] + args[1];
            ProblemCategory subCategory = getCategory(secondCatName);
            subCategory.setName(getString("ThicknessDifferCat2", args));

            // Append under problemHolder
            problemHolder.category.addSubCategory(subCategory);

            // The problem key is only the sub-category key, so elements of the same type and
            // material thickness share one problem key.
            Problem problem = createProblem(secondCatName, IssueSeverity.MAJOR);
            problem.setName(getString("ThicknessDifferName", args));
            problem.addEntity(e);
            problem.setGeneratedComment(getString("ThicknessDifferDesc", args));
            problem.setSorterKey(new Double(diff));
            subCategory.addIssue(problem);
        }
    }

    /**
     * The sub-category key is the holder key plus "NoSpaceBoundaries", and the problem key adds
     * the space's string form, giving one problem per space.
     */
    private void reportNoSpaceBoundaries(SSpace space) {
        String name = space.getDisplayName();
        Object[] args = { name };
        ProblemHolder problemHolder = holderFor(space.getModel(), "SpaceBoundaries");

        String secondCatName = problemHolder.key + "NoSpaceBoundaries";
        ProblemCategory category = getCategory(secondCatName);
        category.setName(getString("SpaceBoundariesCat2", args));

        // Append under problemHolder
        problemHolder.category.addSubCategory(category);

        Problem problem = createProblem(secondCatName + space.toString(), IssueSeverity.MAJOR);
        problem.setName(getString("NoSpaceBoundariesName", args));
        problem.addEntity(space);
        problem.setGeneratedComment(getString("NoSpaceBoundariesDesc", args));
        category.addIssue(problem);
    }

    /**
     * Runs two independent tests: the summed boundary area against perimeter times height divided
     * by 1e6, and the count of boundaries with no SProvides relation; either can report without
     * the other.
     */
    private void checkSpaceBoundaryCoverage(SSpace space, Set<SSpaceBoundary> bounds) {

        double areaSum = 0;
        Set<SSpaceBoundary> unprovidedBounds = new HashSet<>();
        for (SSpaceBoundary bound : bounds) {
            areaSum += bound.area.getDoubleValue();
            if (bound.getRelated(SProvides.class, false).isEmpty()) {
                unprovidedBounds.add(bound);
            }
        }

        double perim = space.perimeter.getDoubleValue();
        double height = space.height.getDoubleValue();
        // Example: perimeter 20000 and height 3000 give 60; a boundary area sum of 50 is below 0.9
        // × 60 = 54 and is reported, while 55 passes.
        double volume = perim * height / 1e6;

        if (areaSum < 0.9 * volume) {
            String name = space.getDisplayName();
            AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();
            Object[] args = { name, String.valueOf(bounds.size()), areaFormat.format(areaSum),
                            areaFormat.format(volume) };
            ProblemHolder problemHolder = holderFor(space.getModel(), "SpaceBoundaries");
            ProblemCategory category = getCategory(problemHolder.key + "MissingSpaceBoundaries");
            category.setName(getString("MissingSpaceBoundariesCat2", args));

            // Append under problemHolder
            problemHolder.category.addSubCategory(category);

            Problem problem = createProblem(problemHolder.key + space.toString(), IssueSeverity.MAJOR);
            problem.setName(getString("MissingSpaceBoundariesName", args));
            problem.addEntity(space);
            problem.addInvolvedEntities(bounds);
            problem.setGeneratedComment(getString("MissingSpaceBoundariesDesc", args));
            category.addIssue(problem);

        }

        // This problem stays MAJOR only when the area test also failed; with enough area it is
        // lowered to MINOR.
        if (unprovidedBounds.size() > 0) {
            String name = space.getDisplayName();
            Object[] args = { name, String.valueOf(unprovidedBounds.size()) };
            ProblemHolder problemHolder = holderFor(space.getModel(), "SpaceBoundaries");

            // Sub-category key "1" sits beside "NoSpaceBoundaries" and "MissingSpaceBoundaries"
            // under the same "SpaceBoundaries" holder.
            String secondCatName = problemHolder.key + "1";
            ProblemCategory category = getCategory(secondCatName);
            category.setName(getString("SpaceBoundariesCat2", args));

            // Append under problemHolder
            problemHolder.category.addSubCategory(category);

            Problem problem = createProblem(secondCatName + space.toString(), IssueSeverity.MAJOR);
            if (areaSum >= 0.9 * volume) {
                // The boundaries cover enough area, so the problem is minor
                problem.setSeverity(IssueSeverity.MINOR);
            }
            problem.setName(getString("SpaceBoundariesName", args));
            problem.addEntity(space);
            problem.addInvolvedEntities(unprovidedBounds);
            problem.setGeneratedComment(getString("SpaceBoundariesDesc", args));
            // removeAll changes the set passed in, leaving only boundaries that do have an
            // SProvides relation; these are attached as INFORMATION, which
            // getComponentsWithProblems omits when no state is given.
            bounds.removeAll(unprovidedBounds);
            problem.addInvolvedEntities(bounds, DecisionState.INFORMATION);
            category.addIssue(problem);
        }
    }

    @Override
    public boolean hasSettingDialog() {
        return false;
    }
    
    /**
     * Uses the same discipline test as getIrrelevantComment, so the rule is evaluable exactly when
     * that comment is empty.
     */
    @Override
    public boolean isEvaluationPossible() {
        BuildingIndustryDomains[] wantedDomains = ConstraintUtils.getSelectedDisciplines(cpDomain);
        return preCheckDomains(wantedDomains, false);
    }

    /**
     * Shared by the missing-name and duplicate-name reports; the key picks the resource strings
     * ending in "Name", "Desc" and "Cat". A null name becomes empty, and the problem key ends in
     * the name, so storeys with one name share a key.
     */
    private void reportStoreyProblem(String key, SBuildingStorey bs) {
        String name = bs.name.getStringValue();
        if (name == null) {
            name = "";
        }
        Object[] args = { name };
        ProblemHolder problemHolder = holderFor(bs.getModel(), key);
        Problem problem = createProblem(problemHolder.key + name, IssueSeverity.MINOR);
        problem.setName(getString(key + "Name", args));
        problem.addEntity(bs);
        problem.setGeneratedComment(getString(key + "Desc", args));
        problemHolder.category.addIssue(problem);
    }

    /**
     * Recomputes the rounded elevation used by checkSameStoreyElevations and puts it in the key,
     * so all storeys at one rounded elevation share a problem key; the message shows it in the
     * user's length format.
     */
    private void reportStoreyElevation(SBuildingStorey bs) {
        double elev = bs.bottomElevation.getDoubleValue();
        double roundedElev = LengthUnitType.METER.getRoundedInternalValue(elev);
        Object[] args = { UnitSettingPlugin.getInstance().getLengthFormat().format(roundedElev) };
        ProblemHolder problemHolder = holderFor(bs.getModel(), "StoriesInSameElevation");
        Problem problem = createProblem(problemHolder.key + roundedElev, IssueSeverity.MINOR);
        problem.setName(getString("StoriesInSameElevationName", args));
        problem.addEntity(bs);
        problem.setGeneratedComment(getString("StoriesInSameElevationDesc", args));
        problemHolder.category.addIssue(problem);
    }

    /**
     * All sites and the model are attached; the problem key is the holder key alone, so each model
     * has at most one such problem.
     */
    private void reportMultipleSites(SModel model, SSite[] sites) {
        ProblemHolder problemHolder = holderFor(model, "MoreThanOneSite");
        Problem problem = createProblem(problemHolder.key, IssueSeverity.NORMAL);
        problem.setName(MessageFormat.format(getString("MoreThanOneSiteName"),
                model.getDisplayName() + " ", sites.length));
        problem.setGeneratedComment(MessageFormat.format(getString("MoreThanOneSiteDesc"),
                model.getDisplayName() + " ", sites.length));
        for (SSite s : sites) {
            problem.addEntity(s);
        }
        problem.addEntity(model);
        problemHolder.category.addIssue(problem);
    }

    /**
     * Built like the site report: every project and the model are attached under one problem key
     * per model.
     */
    private void reportMultipleProjects(SModel model, SProject[] projects) {
        ProblemHolder problemHolder = holderFor(model, "MoreThanOneProject");
        Problem problem = createProblem(problemHolder.key, IssueSeverity.NORMAL);
        problem.setName(MessageFormat.format(getString("MoreThanOneProjectName"),
                                             model.getDisplayName() + " ", projects.length));
        problem.setGeneratedComment(
                MessageFormat.format(getString("MoreThanOneProjectDesc"), model.getDisplayName() + " ",
                                     projects.length));
        for (SProject s : projects) {
            problem.addEntity(s);
        }
        problem.addEntity(model);
        problemHolder.category.addIssue(problem);
    }

    /**
     * No entity is attached, since the model has no building to point at.
     */
    private void reportNoBuilding(SModel model) {
        ProblemHolder problemHolder = holderFor(model, "NoBuilding");
        Problem problem = createProblem(problemHolder.key, IssueSeverity.NORMAL);
        problem.setName(getString("NoBuildingName"));
        problem.setGeneratedComment(getString("NoBuildingDesc"));
        problemHolder.category.addIssue(problem);
    }

    /**
     * The first building found, if any, is attached so the problem can point at it.
     */
    private void reportNoBuildingStories(SModel model) {
        Object[] args = { getString("ModelName") };
        ProblemHolder problemHolder = holderFor(model, "NoBuildingStories");
        Problem problem = createProblem(problemHolder.key, IssueSeverity.NORMAL);
        problem.setName(getString("NoBuildingStoriesName1"));
        Entity e = model.find(SBuilding.class);
        if (e != null) {
            problem.addEntity(e);
        }
        problem.setGeneratedComment(getString("NoBuildingStoriesDesc", args));
        problemHolder.category.addIssue(problem);
    }

    /**
     * Shares the category key and description of the model-level report but uses another name
     * string and attaches the building.
     */
    private void reportBuildingWithoutStoreys(SBuilding building) {
        Object[] args = { building.getDisplayName() };
        ProblemHolder problemHolder = holderFor(building.getModel(), "NoBuildingStories");
        Problem problem = createProblem(problemHolder.key, IssueSeverity.NORMAL);
        problem.setName(getString("NoBuildingStoriesName2"));
        problem.addEntity(building);
        problem.setGeneratedComment(getString("NoBuildingStoriesDesc", args));
        problemHolder.category.addIssue(problem);
    }

    private void reportStoreyNotInBuilding(SBuildingStorey bs) {
        Object[] args = { bs.getDisplayName() };
        ProblemHolder problemHolder = holderFor(bs.getModel(), "BuildingStoreyNotInBuilding");
        Problem problem = createProblem(problemHolder.key + bs.toString(), IssueSeverity.NORMAL);
        problem.setName(getString("BuildingStoreyNotInBuildingName", args));
        problem.addEntity(bs);
        problem.setGeneratedComment(getString("BuildingStoreyNotInBuildingDesc", args));
        problemHolder.category.addIssue(problem);
    }

    /**
     * The problem key ends in a constant rather than in the storey, so all such storeys of one
     * model share one key.
     */
    private void reportStoreyInMultipleBuildings(SBuildingStorey bs) {
        Object[] args = { bs.getDisplayName() };
        ProblemHolder problemHolder = holderFor(bs.getModel(), "StoreyInMultipleBuildings");
        Problem problem = createProblem(problemHolder.key + "StoreyInMultipleBuildings",
                                        IssueSeverity.NORMAL);
        problem.setName(getString("StoreyInMultipleBuildingsName", args));
        problem.addEntity(bs);
        problem.setGeneratedComment(getString("StoreyInMultipleBuildingsDesc", args));
        problemHolder.category.addIssue(problem);
    }

    /**
     * Reports a component that is not related to a building storey.
     */
    private void reportComponentNotInStorey(SEntity e) {
        // Key and message use the runtime class, so all components of one class without a storey
        // share a problem key.
        Class<? extends SEntity> buildingComponent = e.getClass();

        Object[] args = { SEntity.getLocalizedClassName(buildingComponent) };
        ProblemHolder problemHolder = holderFor(e.getModel(), "ComponentNotInStorey");
        Problem problem = createProblem(problemHolder.key + buildingComponent.toString(),
                                        IssueSeverity.NORMAL);
        problem.setName(getString("ComponentNotInStoreyName", args));
        problem.addEntity(e);
        problem.setGeneratedComment(getString("ComponentNotInStoreyDesc", args));
        problemHolder.category.addIssue(problem);
    }

    /**
     * Keyed by runtime class like reportComponentNotInStorey, under its own
     * "ComponentInMultipleStorey" category.
     */
    private void reportComponentInMultipleStoreys(SEntity e) {
        Class<? extends SEntity> buildingComponent = e.getClass();

        Object[] args = { SEntity.getLocalizedClassName(buildingComponent) };
        ProblemHolder problemHolder = holderFor(e.getModel(), "ComponentInMultipleStorey");
        Problem problem = createProblem(problemHolder.key + buildingComponent.toString(),
                                        IssueSeverity.NORMAL);
        problem.setName(getString("ComponentInMultipleStoreyName", args));
        problem.addEntity(e);
        problem.setGeneratedComment(getString("ComponentInMultipleStoreyDesc", args));
        problemHolder.category.addIssue(problem);
    }

    /**
     * Builds up to four category levels: the optional model, "TooManyPolygons", the component
     * class, then the element type name.
     */
    private void reportTooManyPolygons(SEntity e, int polys) {
        Class<? extends SEntity> buildingComponent = e.getClass();
        Object[] args = { SEntity.getLocalizedClassName(buildingComponent), e.getType(true),
                String.valueOf(polys), String.valueOf(cpPolygonNumber.getIntValue()) };
        ProblemHolder problemHolder = createProblemHolder(e.getModel(), "TooManyPolygons",
                "TooManyPolygons", args);

        // Another category is created under "TooManyPolygons" to group components by their classes.
        String thirdCatName = problemHolder.key + buildingComponent.toString();
        ProblemCategory category = getCategory(thirdCatName);
        category.setName(getString("TooManyPolygonsCat2", args));

        problemHolder.category.addSubCategory(category);

        // Another category for the element type.
        String fourthCatName = thirdCatName + args[1];
        ProblemCategory category2 = getCategory(fourthCatName);
        category2.setName(getString("TooManyPolygonsCat3", args));

        category.addSubCategory(category2);

        // The problem key joins class, type name and polygon count, so components of one type with
        // equal counts share it.
        Problem problem = createProblem(
                "TooManyPolygons" + buildingComponent.toString() + args[1] + String.valueOf(polys),
                IssueSeverity.NORMAL);

        // A small deviation from the limit is not worth of 'normal' problem.
        if (polys < 1.1 * cpPolygonNumber.getIntValue()) {
            // Example with a limit of 1000: 1050 polygons is below 1100 and becomes MINOR, 2500
            // exceeds 2000 and becomes MAJOR, and 1500 stays NORMAL.
            problem.setSeverity(IssueSeverity.MINOR);
        } else if (polys > 2 * cpPolygonNumber.getIntValue()) {
            problem.setSeverity(IssueSeverity.MAJOR);
        }

        problem.setName(getString("TooManyPolygonsName", args));
        problem.addEntity(e);
        problem.setSorterKey(new Double(polys));
        problem.setGeneratedComment(getString("TooManyPolygonsDesc", args));
        category2.addIssue(problem);
    }

    /**
     * Uses the key both as category key and as the prefix of the "Cat" resource string.
     */
    private ProblemHolder holderFor(SModel model, String key) {
        return holderForKeyed(model, key, key);
    }

    private ProblemHolder holderForKeyed(SModel model, String key, String issueKey) {
        return createProblemHolder(model, key, issueKey, null);
    }

    /**
     * Example: with several models and model id 7, key "NoBuilding" gives root key
     * "MODEL7NoBuilding", nested under a category named after the model; with one model or a null
     * model the root key is just "NoBuilding". Callers extend this key for their problem keys, so
     * issues of different models stay apart.
     */
    private ProblemHolder createProblemHolder(SModel model, String key, String issueKey,
                                              Object[] problemDescriptionParams) {
        String modelKey = "";
        ProblemCategory modelCat = null;
        if (multipleModels && model != null) {
            modelKey = "MODEL" + model.getId();
            modelCat = getCategory(modelKey);
            modelCat.setName(model.getDisplayName());
        }
        String rootKey = modelKey + key;
        ProblemCategory rootCat = getCategory(rootKey);
        rootCat.setName(problemDescriptionParams == null
                                ? getString(issueKey + "Cat")
                                : getString(issueKey + "Cat",
                                            problemDescriptionParams));
        if (modelCat != null) {
            modelCat.addSubCategory(rootCat);
        }

        return new ProblemHolder(rootCat, rootKey);
    }

    /**
     * Pairs a category with the key string that callers extend into sub-category and problem keys.
     */
    private static class ProblemHolder {
        final ProblemCategory category;
        final String key;

        ProblemHolder(ProblemCategory category, String key) {
            this.category = category;
            this.key = key;
        }
    }

    /**
     * Collects each entity of the given model whose truncated guid matches; the sub-category names
     * the class when all duplicates share one runtime class, otherwise a generic name is used. All
     * matches are attached as UNDEFINED involved entities.
     */
    private void reportDuplicateGuid(SModel model, boolean sharedAcrossModels, String guid) {
        Enumeration<?> dupes = model.getEntities(SEntity.class, new GUIDFilter(guid));
        ArrayList<SEntity> list = new ArrayList<>();
        while (dupes.hasMoreElements()) {
            SEntity e = (SEntity) dupes.nextElement();
            list.add(e);
        }
        String catName = getString("DuplicateGuidSubCateName1");
        HashSet<Class<?>> classes = collectEntityClasses(list);
        if (classes.size() == 1) {
            Class<?> clazz = classes.iterator().next();
            String classname = SEntity.getLocalizedClassName(clazz);
            catName = getString("DuplicateGuidSubCateName2", new Object[]{ classname });
        }
        Object[] args = { guid, String.valueOf(list.size()), catName };
        // A null model skips the per-model category, so guids shared across models are filed once
        // at the top level.
        ProblemHolder problemHolder = holderFor(sharedAcrossModels ? null : model, "DuplicateGuid");
        ProblemCategory subCategory = getCategory(problemHolder.key + catName);
        subCategory.setName(getString("DuplicateGuidSubCat", args));
        problemHolder.category.addSubCategory(subCategory);
        // The key depends on the guid and on the holder key, which includes the model category.
        Problem problem = createProblem(problemHolder.key + guid, IssueSeverity.MAJOR);
        problem.setName(getString("DuplicateGuidName", args));
        problem.addInvolvedEntities(list, DecisionState.UNDEFINED);
        problem.setGeneratedComment(getString("DuplicateGuidDesc", args));
        subCategory.addIssue(problem);
    }

    /**
     * Returns the distinct runtime classes of the given entities.
     */
    private HashSet<Class<?>> collectEntityClasses(ArrayList<SEntity> list) {
        HashSet<Class<?>> classes = new HashSet<>();
        for (SEntity e : list) {
            Class<? extends SEntity> c = e.getClass();
            if (!classes.contains(c)) {
                classes.add(c);
            }
        }
        return classes;
    }

    /**
     * Applies the same exclusions and 22-character truncation as GuidRegistry.register, so it
     * matches the entities that were registered under the guid.
     */
    private class GUIDFilter implements EntityFilterInterface {

        private static final long serialVersionUID = 1L;
        private final String guid;

        GUIDFilter(String guid) {
            this.guid = guid;
        }

        @Override
        public boolean accept(Entity e) {
            if (e instanceof SCompartment || e instanceof UserInput) {
                return false;
            }
            String entityGuid = ((SEntity) e).getUniqueId();
            // Only the first 22 characters are compared, so two ids that differ only after that
            // point match.
            if (entityGuid.length() > 22) {
                entityGuid = entityGuid.substring(0, 22);
            }
            return entityGuid.equals(guid);
        }
    }

    /**
     * Shows each guid option as its localized resource string instead of the raw key.
     */
    private class IfcCheckOptions extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            Component cell =
                    super.getListCellRendererComponent(list, getString(value.toString()), index,
                                                       isSelected,
                                                       cellHasFocus);
            return cell;
        }
    }

    /**
     * Rebuilt on each run by buildRegistries: one entry per model, plus the target model in
     * all-models mode.
     */
    private transient HashMap<SModel, GuidRegistry> registriesByModel;

    /**
     * Holds the building and storey flags and the guid sets of one model, or of the whole target
     * model.
     */
    private static class GuidRegistry {
        private final boolean hasBuilding;
        private final HashSet<String> uniqueIds = new HashSet<>();
        private final HashSet<String> duplicateIds = new HashSet<>();
        private final boolean hasStorey;

        GuidRegistry(boolean hasBuilding, boolean hasStorey) {
            this.hasBuilding = hasBuilding;
            this.hasStorey = hasStorey;
        }

        /**
         * Example: guids "A", "B", "A", "A" leave uniqueIds as {A, B} and duplicateIds as {A}, so
         * a guid is reported once however often it repeats. Compartments and user input are never
         * registered.
         */
        public void register(Entity e) {
            if (e instanceof SCompartment || e instanceof UserInput) {
                return;
            }
            String entityGuid = ((SEntity) e).getUniqueId();
            if (entityGuid.length() > 22) {
                entityGuid = entityGuid.substring(0, 22);
            }
            if (uniqueIds.contains(entityGuid)) {
                duplicateIds.add(entityGuid);
            } else {
                uniqueIds.add(entityGuid);
            }
        }
    }

    /**
     * Set only in preCheck; createProblemHolder adds per-model categories when it is true.
     */
    private transient boolean multipleModels;
    private static final String IFC_UNIQUE_IN_ALL_MODELS = "IFC_UNIQUE_IN_ALL_MODELS";
    private static final String IFC_UNIQUE_IN_ONE_MODEL = "IFC_UNIQUE_IN_ONE_MODEL";
    private static final String IFC_NOT_CHECKED = "IFC_NOT_CHECKED";

    /**
     * Draws one blue line per door in DoorsWithoutOpeningDirection problems, from the door origin
     * 1200 units along its global direction; for example, origin (0, 0, 0) and direction (1, 0, 0)
     * give an end point of (1200, 0, 0). The direction is scaled in place, then the origin is
     * added to it.
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface vi) {
        super.visualize(problem, vi);
        if (problem.getKey().toString().contains("DoorsWithoutOpeningDirection")) {
            Set<?> entities = problem.getInvolvedEntities();
            ArrayList<Point3d> points = new ArrayList<>();
            for (Object e : entities) {
                if (e instanceof SDoor) {
                    SDoor door = (SDoor) e;
                    Vector3d direction = ConstructionUtils.getDoorGlobalDirection(door);
                    Vector3d origin = ConstructionUtils.getDoorGlobalOrigin(door);
                    direction.scale(1200.0);
                    direction.add(origin);
                    points.add(new Point3d(origin));
                    points.add(new Point3d(direction));
                }
            }
            LineArrayEntity line = new LineArrayEntity(points, new Color3f(0, 0, 1), 0, 2);
            vi.visualize(new VisualizationEntityTask(line));
        }
    }

}
