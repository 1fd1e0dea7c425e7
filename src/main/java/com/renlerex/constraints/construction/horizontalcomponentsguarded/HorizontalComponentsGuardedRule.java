/*
 * Reports horizontal components that lack adequate fall protection as categorized problems, and
 * redraws the offending spots when a problem is visualized. initialize creates any missing control
 * parameters and caches them in fields, preCheck builds a FallingGuardFinder and copies the
 * parameter values into the shared thresholds object, check runs the finder on each entity and
 * turns every returned LackingGuard into a Problem, and postCheck drops the finder. Problem keys
 * join a category key and the entity id with "$", which visualize splits again to re-run the
 * finder on that entity and draw only the guards of the matching category.
 */
package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SRamp;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.vecmath.Color3f;

/**
 * Horizontal Components Guarded Rule.
 *
 */
@ExtensionInterface
public final class HorizontalComponentsGuardedRule extends RuleLogic
{
    /**
     * Each category key is also a resource prefix, since getCategoryFor looks up key + ".TypeName"
     * and every problem key starts with it; this key is the fallback for any type not mapped in
     * the static block.
     */
    public static final String MISSING_GUARD_CATEGORY = "MissingBarrier";
    public static final String HOLE_IN_HORIZONTAL_TYPE = "InsufficientLandings";
    public static final String HOLE_IN_VERTICAL_TYPE = "HoleInBarrier";
    public static final String FAR_HORIZONTAL_TYPE = "FarHorizontal";
    public static final String LOW_HORIZONTAL_TYPE = "LowHorizontal";
    public static final String NARROW_HORIZONTAL_TYPE = "NarrowHorizontal";
    public static final String SHORT_VERTICAL_TYPE = "ShortVertical";
    private static final Color3f highlightColor = new Color3f(1.0f, 0f, 0f);
    /**
     * Indexed by LackingGuard.Type ordinal, so categoryKeyOf is a plain array lookup.
     */
    private static final String[] categoryKeys;
    static
    {
        // Sized from Type.values() so every ordinal has a slot, and the loop fills each slot with
        // MissingBarrier so a type not assigned below still maps to a key instead of null.
        categoryKeys = new String[LackingGuard.Type.values().length];
        for (int i = 0; i < categoryKeys.length; i++)
        {
            categoryKeys[i] = MISSING_GUARD_CATEGORY;
        }
        categoryKeys[LackingGuard.Type.InsufficientLandings.ordinal()] = HOLE_IN_HORIZONTAL_TYPE;
        categoryKeys[LackingGuard.Type.HoleInBarrier.ordinal()] = HOLE_IN_VERTICAL_TYPE;
        categoryKeys[LackingGuard.Type.LandingTooFarAway.ordinal()] = FAR_HORIZONTAL_TYPE;
        categoryKeys[LackingGuard.Type.LandingTooLow.ordinal()] = LOW_HORIZONTAL_TYPE;
        categoryKeys[LackingGuard.Type.LandingsTooSmall.ordinal()] = NARROW_HORIZONTAL_TYPE;
        // The three barrier-too-low types share ShortVertical, so they fall into one category and
        // one problem key per entity.
        categoryKeys[LackingGuard.Type.BarrierTooLow.ordinal()] = SHORT_VERTICAL_TYPE;
        categoryKeys[LackingGuard.Type.BarrierTooLowDueToClimbableObject.ordinal()] = SHORT_VERTICAL_TYPE;
        categoryKeys[LackingGuard.Type.BarrierTooLowDueToCurb.ordinal()] = SHORT_VERTICAL_TYPE;
    }

    /**
     * Shared by check and visualize; loadThresholds overwrites its fields from the current
     * parameters before either uses it with a finder.
     */
    GuardThresholds thresholds = new GuardThresholds();

    private HorizontalComponentsGuardedRuleSettingsPanel settingsPanel;
    /**
     * Copied from the finder right after each findLackingGuards call in check and read by
     * addGuardProblem for that same entity, so they always hold the values of the entity checked
     * last.
     */
    private double measuredBarrierHeight = 0.0d;
    private double measuredLandingWidth = 0.0d;

    /**
     * The parameter fields stay null until initialize assigns them, so loadThresholds,
     * getEntityFilter and isEvaluationPossible depend on initialize having run.
     */
    private FilterParameter horizontalFilter = null;
    private FilterParameter verticalFilter = null;
    private FilterParameter climbableFilter = null;

    private LengthMeasureParameter minVerticalHeight = null;
    private LengthMeasureParameter maxVerticalGap = null;
    private FilterParameter landOnFilter = null;
    private LengthMeasureParameter maxHorizontalVerticalGap = null;
    private LengthMeasureParameter maxHorizontalGap = null;
    private LengthMeasureParameter maxFallingHeight = null;
    private LengthMeasureParameter horizontalTolerance = null;
    private LengthMeasureParameter climbableBarrierDistance = null;
    private LengthMeasureParameter climbableMaxHeight = null;
    private LengthMeasureParameter climbableMinSideLength = null;
    private BooleanParameter measureFromCurbParameter = null;

    private FallingGuardFinder fallingGuardFinder;

    /**
     * Each constant's name() is the key passed to getControlParameter and the create methods, so
     * renaming a constant changes which stored parameter is found; getSettingsPanel also walks all
     * constants.
     */
    enum Parameters
    {
        fpHorizontalComponentsFilterParameter,
        fpClimbableObjectsFilterParameter,
        fpVerticalComponentsFilterParameter,
        lmpMinimumHeightOfVerticalComponents,
        lmpMaxGapBetweenVerticalComponents,
        fpHorizontalComponentsToLandOnFilterParameter,
        lmpMaxGapBetweenHorizontalAndVerticalComponents,
        lmpMaxGapBetweenHorizontalComponents,
        lmpMaximumFallingHeight,
        lmpHorizontalTolerance,
        lmpClimbableObjectBarrierDistance,
        lmpClimbableObjectMaxHeight,
        lmpClimbableObjectMinSideLength,
        cpMeasureBarrierFromTopOfCurb
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConstraintSettingsPanel getSettingsPanel()
    {
        // Built lazily once, so the listeners below are registered only on the first call.
        if (settingsPanel == null)
        {
            settingsPanel = new HorizontalComponentsGuardedRuleSettingsPanel(this, this);
            // Dereferences getControlParameter for every constant, which needs each parameter to
            // exist, so this must run after initialize.
            for (int i = 0; i < Parameters.values().length; i++)
            {
                getControlParameter(Parameters.values()[i].name()).getSettingParameterPanel()
                    .addConstraintParameterChangedListener(settingsPanel);
            }
        }
        return settingsPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize()
    {
        // Each parameter is created only when getControlParameter returns null, so values already
        // configured survive repeated initialize calls and the default classes are set only on
        // creation.
        if (getControlParameter(Parameters.fpHorizontalComponentsFilterParameter.name()) == null)
        {
            FilterParameter param =
                createFilterParameter(Parameters.fpHorizontalComponentsFilterParameter.name());
            param.setValue(createClassFilters(SSlab.class));
        }

        if (getControlParameter(Parameters.fpVerticalComponentsFilterParameter.name()) == null)
        {
            FilterParameter param =
                createFilterParameter(Parameters.fpVerticalComponentsFilterParameter.name());
            param.setValue(createClassFilters(SWall.class, SRailing.class));
        }

        // Unlike the other filters, the climbable filter is created here without any default
        // classes.
        if (getControlParameter(Parameters.fpClimbableObjectsFilterParameter.name()) == null)
        {
            createFilterParameter(Parameters.fpClimbableObjectsFilterParameter.name());
        }

        if (getControlParameter(Parameters.lmpMinimumHeightOfVerticalComponents.name()) == null)
        {
            // The length parameters are created without a value being set in this code.
            createLengthMeasureParameter(Parameters.lmpMinimumHeightOfVerticalComponents.name());
        }
        if (getControlParameter(Parameters.lmpMaxGapBetweenVerticalComponents.name()) == null)
        {
            createLengthMeasureParameter(Parameters.lmpMaxGapBetweenVerticalComponents.name());
        }
        if (getControlParameter(Parameters.fpHorizontalComponentsToLandOnFilterParameter.name())
            == null)
        {
            FilterParameter param = createFilterParameter(
                Parameters.fpHorizontalComponentsToLandOnFilterParameter.name());
            param.setValue(createClassFilters(SSlab.class, SSite.class, SStair.class, SRamp.class));
        }
        if (getControlParameter(Parameters.lmpMaxGapBetweenHorizontalAndVerticalComponents.name())
            == null)
        {
            createLengthMeasureParameter(
                Parameters.lmpMaxGapBetweenHorizontalAndVerticalComponents.name());
        }
        if (getControlParameter(Parameters.lmpMaxGapBetweenHorizontalComponents.name()) == null)
        {
            createLengthMeasureParameter(Parameters.lmpMaxGapBetweenHorizontalComponents.name());
        }
        if (getControlParameter(Parameters.lmpMaximumFallingHeight.name()) == null)
        {
            createLengthMeasureParameter(Parameters.lmpMaximumFallingHeight.name());
        }
        if (getControlParameter(Parameters.lmpHorizontalTolerance.name()) == null)
        {
            createLengthMeasureParameter(Parameters.lmpHorizontalTolerance.name());
        }
        if (getControlParameter(Parameters.lmpClimbableObjectBarrierDistance.name()) == null)
        {
            createLengthMeasureParameter(Parameters.lmpClimbableObjectBarrierDistance.name());
        }
        if (getControlParameter(Parameters.lmpClimbableObjectMaxHeight.name()) == null)
        {
            createLengthMeasureParameter(Parameters.lmpClimbableObjectMaxHeight.name());
        }
        if (getControlParameter(Parameters.lmpClimbableObjectMinSideLength.name()) == null)
        {
            createLengthMeasureParameter(Parameters.lmpClimbableObjectMinSideLength.name());
        }
        if (getControlParameter(Parameters.cpMeasureBarrierFromTopOfCurb.name()) == null)
        {
            createBooleanParameter(Parameters.cpMeasureBarrierFromTopOfCurb.name());
        }

        // This caching runs whether or not the parameters were just created, so the fields always
        // refer to the current parameter objects.
        horizontalFilter = (FilterParameter) getControlParameter(
            Parameters.fpHorizontalComponentsFilterParameter.name());
        verticalFilter =
            (FilterParameter) getControlParameter(Parameters.fpVerticalComponentsFilterParameter.name());
        climbableFilter =
            (FilterParameter) getControlParameter(Parameters.fpClimbableObjectsFilterParameter.name());
        minVerticalHeight = (LengthMeasureParameter) getControlParameter(
            Parameters.lmpMinimumHeightOfVerticalComponents.name());
        maxVerticalGap = (LengthMeasureParameter) getControlParameter(
            Parameters.lmpMaxGapBetweenVerticalComponents.name());
        landOnFilter = (FilterParameter) getControlParameter(
            Parameters.fpHorizontalComponentsToLandOnFilterParameter.name());
        maxHorizontalVerticalGap = (LengthMeasureParameter) getControlParameter(
            Parameters.lmpMaxGapBetweenHorizontalAndVerticalComponents.name());
        maxHorizontalGap = (LengthMeasureParameter) getControlParameter(
            Parameters.lmpMaxGapBetweenHorizontalComponents.name());
        maxFallingHeight =
            (LengthMeasureParameter) getControlParameter(Parameters.lmpMaximumFallingHeight.name());
        horizontalTolerance =
            (LengthMeasureParameter) getControlParameter(Parameters.lmpHorizontalTolerance.name());
        climbableBarrierDistance = (LengthMeasureParameter) getControlParameter(
            Parameters.lmpClimbableObjectBarrierDistance.name());
        climbableMaxHeight = (LengthMeasureParameter) getControlParameter(
            Parameters.lmpClimbableObjectMaxHeight.name());
        climbableMinSideLength = (LengthMeasureParameter) getControlParameter(
            Parameters.lmpClimbableObjectMinSideLength.name());
        measureFromCurbParameter =
            (BooleanParameter) getControlParameter(Parameters.cpMeasureBarrierFromTopOfCurb.name());
    }

    /**
     * Builds one ClassAndPropertyFilter per class, so passing SWall and SRailing yields a
     * two-entry vector; asSubclass throws ClassCastException for a class that is not an Entity
     * subtype.
     */
    private Vector<ClassAndPropertyFilter> createClassFilters(Class<?>... classes)
    {
        Vector<ClassAndPropertyFilter> filters = new Vector<>();
        for (Class<?> clas : classes)
        {
            ClassAndPropertyFilter newFilter = new ClassAndPropertyFilter();
            newFilter.setClazz(clas.asSubclass(Entity.class));
            filters.add(newFilter);
        }
        return filters;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void check(Entity entity)
    {
        // Entities that are not SEntity are skipped without any problem being raised.
        if (!(entity instanceof SEntity))
        {
            return;
        }

        SEntity horizontalComp = (SEntity) entity;

        // Uses the finder and thresholds that preCheck sets up; called after postCheck without a
        // new preCheck, the null finder would throw.
        List<LackingGuard> lackingGuards = fallingGuardFinder.findLackingGuards(horizontalComp, thresholds);

        // Read immediately after findLackingGuards so the measurements belong to this entity
        // before addGuardProblem consumes them.
        measuredBarrierHeight = fallingGuardFinder.getMeasuredBarrierHeight();
        measuredLandingWidth = fallingGuardFinder.getMeasuredLandingWidth();

        for (LackingGuard lackingGuard : lackingGuards)
        {
            addGuardProblem(horizontalComp, lackingGuard);
        }
    }

    private void addGuardProblem(SEntity horizontalComp, LackingGuard lackingGuard)
    {
        String categoryKey = categoryKeyOf(lackingGuard);
        ProblemCategory category = getCategoryFor(categoryKey);
        String componentName = horizontalComp.getDisplayName();
        // The key is category key, "$", then the entity id, for example "ShortVertical$42";
        // visualize splits on "$" and parses the second part as the id, so the two formats must
        // stay in step.
        Problem problem = createProblem(categoryKey + "$" + horizontalComp.getId(),
            IssueSeverity.NORMAL);

        problem.setName(componentName);
        problem.addEntity(horizontalComp);
        // The guard's related entities are attached as involved entities, alongside the horizontal
        // component itself.
        problem.addInvolvedEntities(lackingGuard.getRelated());

        // Both stay 0 for types that set no measurement, so InsufficientLandings and HoleInBarrier
        // report a found value of zero.
        double expected = 0.0d;
        double found = 0.0d;
        switch (lackingGuard.getType())
        {
            case InsufficientLandings:
                expected = thresholds.maxHorizontalGap;
                break;
            case BarrierTooLow:
                expected = thresholds.minVerticalHeight;
                found = measuredBarrierHeight;
                break;
            case BarrierTooLowDueToClimbableObject:
            case BarrierTooLowDueToCurb:
                expected = thresholds.minVerticalHeight;
                found = measuredBarrierHeight;
                break;
            case LandingTooFarAway:
                expected = thresholds.maxHorizontalGap;
                // Only this case measures from the guard's related components rather than from the
                // finder's stored height or width.
                found = ModelValueCalculator.calculateDistanceBetweenRelatedComponents(lackingGuard);
                break;
            case LandingTooLow:
                expected = thresholds.maxFallingHeight;
                found = measuredBarrierHeight;
                break;
            case LandingsTooSmall:
                expected = thresholds.horizontalTolerance;
                found = measuredLandingWidth;
                break;
            case HoleInBarrier:
                expected = thresholds.maxVerticalGap;
                break;
            default:
                break;
        }

        // Expected and found values are formatted with the length format from the unit settings
        // current at check time.
        UnitSettingPlugin usplugin = UnitSettingPlugin.getInstance();
        LengthFormat format = usplugin.getLengthFormat();

        Object[] commentArgs = new Object[]{componentName, format.format(expected), format.format(
            found)};
        // The resource key is "Comment" plus the type name, for example "CommentLandingsTooSmall",
        // and the arguments are passed in the order component name, expected, found.
        problem.setGeneratedComment(getString("Comment" + lackingGuard.getType().name(),
            commentArgs));
        category.addIssue(problem);
    }

    private ProblemCategory getCategoryFor(String category)
    {
        ProblemCategory categoryObject = getCategory(category);
        // A category without a name gets one from the resources, for example
        // "HoleInBarrier.TypeName"; a category that already has a name keeps it.
        if (categoryObject.getName() == null || categoryObject.getName().isEmpty())
        {
            categoryObject.setName(getString(category + ".TypeName"));
        }
        return categoryObject;
    }

    private String categoryKeyOf(LackingGuard lackingGuard)
    {
        // Works for any Type constant because categoryKeys is sized from Type.values().
        int pos = lackingGuard.getType().ordinal();
        return categoryKeys[pos];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // The horizontal components filter decides which entities are selected for checking.
        return horizontalFilter.getFilter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        // Both queries run before the checked-components test, even when that test returns early.
        Enumeration verticalComponents = getTargetModel().getEntities(Entity.class,
            verticalFilter.getFilter(), true);
        Enumeration landableObjects = getTargetModel().getEntities(Entity.class,
            landOnFilter.getFilter(), true);

        // With no checked components the rule is reported as irrelevant, with a comment built from
        // the horizontal filter.
        if (getCheckedComponents().isEmpty())
        {
            String commentSuffix = ConstraintUtils.getCommonIrrelevantComment(horizontalFilter);

            return new RuleLogic.EvaluationPossibleState(false, commentSuffix);
        }

        // Evaluation is refused only when both queries are empty, so at least one vertical or one
        // landable component is enough; the comment then concatenates the texts for both filters.
        if (!verticalComponents.hasMoreElements() && !landableObjects.hasMoreElements())
        {
            String commentSuffix = ConstraintUtils.getCommonIrrelevantComment(verticalFilter);
            commentSuffix += ConstraintUtils.getCommonIrrelevantComment(landOnFilter);

            return new RuleLogic.EvaluationPossibleState(false, commentSuffix);
        }

        return new RuleLogic.EvaluationPossibleState(true, "true");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preCheck()
    {
        // A fresh finder per check run, so nothing carries over between runs.
        fallingGuardFinder = new FallingGuardFinder();

        loadThresholds();
    }

    private void loadThresholds()
    {
        thresholds.horizontalTolerance = horizontalTolerance.getDoubleValue();
        thresholds.maxFallingHeight = maxFallingHeight.getDoubleValue();
        thresholds.maxHorizontalGap = maxHorizontalGap.getDoubleValue();
        thresholds.maxHorizontalVerticalGap = maxHorizontalVerticalGap.getDoubleValue();
        thresholds.maxVerticalGap = maxVerticalGap.getDoubleValue();
        thresholds.minVerticalHeight = minVerticalHeight.getDoubleValue();
        thresholds.verticalFilter = verticalFilter.getFilter();
        thresholds.landOnFilter = landOnFilter.getFilter();
        thresholds.climbableFilter = climbableFilter.getFilter();
        // True only when the climbable filter lists at least one component class.
        thresholds.hasClimbableObjects = !climbableFilter.getComponentClasses().isEmpty();
        thresholds.climbableBarrierDistance = climbableBarrierDistance.getDoubleValue();
        thresholds.climbableMaxHeight = climbableMaxHeight.getDoubleValue();
        thresholds.climbableMinSideLength = climbableMinSideLength.getDoubleValue();
        thresholds.measureFromTopOfCurb = measureFromCurbParameter.getBooleanValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postCheck()
    {
        // Releases the finder after the run; check needs a new preCheck before it can run again.
        fallingGuardFinder = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);
        // Reloads thresholds and below builds its own finder, so visualizing does not depend on
        // preCheck having run or on the finder that postCheck clears.
        loadThresholds();

        String key = (String) problem.getKey();
        // String.split takes a regex in which a bare "$" is an end anchor, hence the escape;
        // "ShortVertical$42" splits into "ShortVertical" and "42", giving id 42.
        String[] keyTokens = key.split("\\$");
        int modelID = Integer.parseInt(keyTokens[1]);
        Entity entity = getTargetModel().find(modelID);
        // The id was parsed before this check, so a malformed key fails in parseInt before
        // reaching this return.
        if (entity == null || !(entity instanceof SEntity))
        {
            return;
        }

        SEntity component = (SEntity) entity;
        FallingGuardFinder finder = new FallingGuardFinder();
        // Guards are recomputed from the model at visualization time with the current thresholds
        // rather than taken from the stored problem.
        List<LackingGuard> guards = finder.findLackingGuards(component, thresholds);
        for (LackingGuard guard: guards)
        {
            // Several types share one key, such as the three barrier-too-low types under
            // ShortVertical, so guards are matched by category key and every type sharing the key
            // is drawn.
            if (categoryKeyOf(guard).equals(keyTokens[0]))
            {
                List points = guard.getVisualizationPoints();
                LineArrayEntity line = new LineArrayEntity(points, highlightColor, 0.0f, 3.0f);
                visualizer.visualize(line);
            }
        }
    }
}
