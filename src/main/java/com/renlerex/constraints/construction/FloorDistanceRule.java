/*
 * Checks stacks of overlapping slabs for the vertical distances between neighbours and reports
 * distances that are too low, too high or unequal. preCheck creates one distance bucket per
 * distance type (TopToTop, BottomToBottom, TopToBottom). check then finds the slabs overlapping
 * each entity's footprint, sorts them by top elevation and passes rounded elevation arrays to
 * checkDistances. checkDistances reports min/max violations at once and fills the buckets, and
 * postCheck reads the buckets to report differing distances. preCheck must therefore run before
 * check. readObject migrates older serialized filter settings and rebuilds the control parameter
 * list, and the parameter listeners keep each distance group's fields enabled only while its
 * checkbox is on.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Checks the vertical distances between overlapping slabs stacked on top of each other.
 */
@ExtensionInterface
public final class FloorDistanceRule
    extends DefaultRule
    implements EntityFilterInterface, ParameterChangedListener
{
    private static final long serialVersionUID = -8201786892438682688L;

    /**
     * Orders entities by ascending unrounded top elevation, returning 0 only for exactly equal
     * values.
     */
    private static final class TopElevationComparator
        implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // The casts throw ClassCastException for anything that is not an SEntity; the sorted
            // arrays in check hold only SEntity.
            return compareTopElevation((SEntity)o1, (SEntity) o2);
        }

        public int compareTopElevation(SEntity first, SEntity second)
        {
            double firstValue = QtoUtils.getTopElevation(first, false);
            double secondValue = QtoUtils.getTopElevation(second, false);

            return firstValue == secondValue ? 0 : firstValue < secondValue ? -1 : 1;
        }
    }

    /**
     * The comparator holds no state, so every rule instance shares this one instance.
     */
    private static final TopElevationComparator topElevationComparator =
        new TopElevationComparator();

    /**
     * Slab pairs collected per distance type, keyed by their rounded distance.
     * postCheck reports differing distances for a type when more than one
     * distance has been collected for it.
     */
    private transient HashMap[] distanceBuckets = null;

    /* Parameter variables */
    
    private FilterParameter rpFilter = new FilterParameter(this, "rpFilter");
    /**
     * Each distance type has four parameters: an enabling checkbox, an equal-distances flag, and a
     * minimum and a maximum length in internal units.
     */
    private BooleanParameter rpIsBottomToBottomChecked = new BooleanParameter(this, "rpIsBottomToBottomChecked");
    private BooleanParameter rpIsBottomToBottomDistancesEqual = new BooleanParameter(this, "rpIsBottomToBottomDistancesEqual");
    private LengthMeasureParameter rpBottomToBottomDistanceMin = new LengthMeasureParameter(this, "rpBottomToBottomDistanceMin");
    private LengthMeasureParameter rpBottomToBottomDistanceMax = new LengthMeasureParameter(this, "rpBottomToBottomDistanceMax");
    private BooleanParameter rpIsTopToBottomChecked = new BooleanParameter(this, "rpIsTopToBottomChecked");
    private BooleanParameter rpIsTopToBottomDistancesEqual = new BooleanParameter(this, "rpIsTopToBottomDistancesEqual");
    private LengthMeasureParameter rpTopToBottomDistanceMin = new LengthMeasureParameter(this, "rpTopToBottomDistanceMin");
    private LengthMeasureParameter rpTopToBottomDistanceMax = new LengthMeasureParameter(this, "rpTopToBottomDistanceMax");
    private BooleanParameter rpIsTopToTopChecked = new BooleanParameter(this, "rpIsTopToTopChecked");
    private BooleanParameter rpIsTopToTopDistancesEqual = new BooleanParameter(this, "rpIsTopToTopDistancesEqual");
    private LengthMeasureParameter rpTopToTopDistanceMin = new LengthMeasureParameter(this, "rpTopToTopDistanceMin");
    private LengthMeasureParameter rpTopToTopDistanceMax = new LengthMeasureParameter(this, "rpTopToTopDistanceMax");


    public FloorDistanceRule()
    {
        // Starts with a filter that accepts SSlab entities only, so a new rule checks slabs unless
        // the user changes the filter.
        initDefaultFilter(rpFilter);
    }


    /**
     * Custom deserialization reads every parameter by name, so a stream that lacks a field yields
     * null for that parameter rather than failing. distanceBuckets is transient and stays null
     * until preCheck runs.
     */
    private void readObject(ObjectInputStream in)
    {
        try
        {
            ObjectInputStream.GetField fields = in.readFields();

            // getField returns null when the serialized class had no rpFilter field; in that case
            // the filter is built from the legacy discipline and classification fields.
            if (fields.getObjectStreamClass().getField("rpFilter") == null)
            {
            	rpFilter = new FilterParameter(this, "rpFilter");

                // Fill the filter field with the given parameters of older versions
                EnumerationParameter oldDisciplineParameter = (EnumerationParameter) fields.get(
                                                                           "rpDiscipline", null);
                ClassificationParameter oldClassificationParameter = (ClassificationParameter) fields.get(
                                                                       "rpClassification", null);
                TableParameter oldClassificationNamesParameter = (TableParameter) fields.get(
                                                                       "rpSelectedClassificationNames",
                                                                       null);

                // Missing legacy fields arrive as null from fields.get; an empty conversion result
                // falls back to the default slab filter below.
                rpFilter.convertFilterValue(oldDisciplineParameter, 
                                                    oldClassificationParameter, 
                                                    oldClassificationNamesParameter, 
                                                    -1, -1, 0);
                if (rpFilter.isEmpty())
                {
                    initDefaultFilter(rpFilter);
                }
            }
            else
            {
            	rpFilter = (FilterParameter) fields.get("rpFilter", null);
            }
            
            rpIsBottomToBottomChecked = (BooleanParameter) fields.get(
                "rpIsBottomToBottomChecked", null);
            rpIsBottomToBottomDistancesEqual = (BooleanParameter) fields.get(
                "rpIsBottomToBottomDistancesEqual", null);
            rpBottomToBottomDistanceMin = (LengthMeasureParameter) fields.get(
                "rpBottomToBottomDistanceMin", null);
            rpBottomToBottomDistanceMax = (LengthMeasureParameter) fields.get(
                "rpBottomToBottomDistanceMax", null);
            rpIsTopToBottomChecked = (BooleanParameter) fields.get(
                "rpIsTopToBottomChecked", null);
            rpIsTopToBottomDistancesEqual = (BooleanParameter) fields.get(
                "rpIsTopToBottomDistancesEqual", null);
            rpTopToBottomDistanceMin = (LengthMeasureParameter) fields.get(
                "rpTopToBottomDistanceMin", null);
            rpTopToBottomDistanceMax = (LengthMeasureParameter) fields.get(
                "rpTopToBottomDistanceMax", null);
            rpIsTopToTopChecked = (BooleanParameter) fields.get(
                "rpIsTopToTopChecked", null);
            rpIsTopToTopDistancesEqual = (BooleanParameter) fields.get(
                "rpIsTopToTopDistancesEqual", null);
            rpTopToTopDistanceMin = (LengthMeasureParameter) fields.get(
                "rpTopToTopDistanceMin", null);
            rpTopToTopDistanceMax = (LengthMeasureParameter) fields.get(
                "rpTopToTopDistanceMax", null);

            // Remove all previous parameters
            ConstraintParameter[] controlParameters = getControlParameters();
            // Clears the registered control parameters so that the list afterwards holds exactly
            // the thirteen parameters just read, in the order added below.
            for(ConstraintParameter parameter : controlParameters)
            {
                removeControlParameter(parameter);
            }

            // Add new parameters
            addControlParameter(rpFilter);
            addControlParameter(rpIsBottomToBottomChecked);
            addControlParameter(rpIsBottomToBottomDistancesEqual);
            addControlParameter(rpBottomToBottomDistanceMin);
            addControlParameter(rpBottomToBottomDistanceMax);
            addControlParameter(rpIsTopToBottomChecked);
            addControlParameter(rpIsTopToBottomDistancesEqual);
            addControlParameter(rpTopToBottomDistanceMin);
            addControlParameter(rpTopToBottomDistanceMax);
            addControlParameter(rpIsTopToTopChecked);
            addControlParameter(rpIsTopToTopDistancesEqual);
            addControlParameter(rpTopToTopDistanceMin);
            addControlParameter(rpTopToTopDistanceMax);
            
        }
        catch (Throwable exception)
        {
            // rethrow lets checked exceptions from readFields, such as IOException or
            // ClassNotFoundException, pass out of a method that declares none.
            throw rethrow(exception);
        }
    }

    /**
     * Replaces the parameter value with a one-element Vector holding a class filter for SSlab with
     * no property reference, operator or target value, so any SSlab passes.
     */
    private void initDefaultFilter(FilterParameter filterParameter)
    {
        ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
        filter.setClazz(SSlab.class);
        filter.setPropertyReference(null);
        filter.setOperator(null);
        filter.setTargetValue(null);
        
        Vector allFiltersVector = new Vector();
        allFiltersVector.add(filter);
        filterParameter.setValue(allFiltersVector);
    }
   
    @Override
    protected void initUiComponents()
    {
        // The three enabling checkboxes and the filter panel report changes to parameterChanged,
        // which re-evaluates which fields are enabled.
        rpIsBottomToBottomChecked.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        rpIsTopToBottomChecked.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        rpIsTopToTopChecked.getSettingParameterPanel().addConstraintParameterChangedListener(this);

        rpFilter.getSettingParameterPanel().addConstraintParameterChangedListener(this);

        // This invokes updateGroupEnabled()
        updateParameterStates();
    }

    @Override
    public void parameterChanged(ParameterChangedEvent event)
    {
        updateParameterStates();
    }

    /**
     * Applies updateGroupEnabled to the three distance groups, each controlled by its own
     * checkbox.
     */
    void updateParameterStates()
    {
        updateGroupEnabled(rpIsBottomToBottomChecked, rpIsBottomToBottomDistancesEqual,
                           rpBottomToBottomDistanceMin, rpBottomToBottomDistanceMax);
        updateGroupEnabled(rpIsTopToBottomChecked, rpIsTopToBottomDistancesEqual,
                           rpTopToBottomDistanceMin, rpTopToBottomDistanceMax);
        updateGroupEnabled(rpIsTopToTopChecked, rpIsTopToTopDistancesEqual,
                           rpTopToTopDistanceMin, rpTopToTopDistanceMax);
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new FloorDistanceRuleSettingPanel(this);
    }

    private void updateGroupEnabled(BooleanParameter controller, ConstraintParameter distancesEqual,
                                    ConstraintParameter minDistance, ConstraintParameter maxDistance)
    {
        // A group is enabled only when its checkbox is ticked and the checkbox component is itself
        // enabled, so a disabled but ticked checkbox still disables its equal flag and its min and
        // max fields.
        boolean enabled = controller.getBooleanValue() && controller.getSettingParameterPanel().getValueComponent().isEnabled();
        distancesEqual.getSettingParameterPanel().setEnabled(enabled);
        minDistance.getSettingParameterPanel().setEnabled(enabled);
        maxDistance.getSettingParameterPanel().setEnabled(enabled);
    }

    @Override
    protected Class<? extends Entity> getCheckedClass()
    {
        // All SEntity instances are offered to the rule; narrowing to slabs or other classes comes
        // from rpFilter through accept.
        return SEntity.class;
    }

    @Override
    public String getIrrelevantComment()
    {
        return ConstraintUtils.getCommonIrrelevantComment(rpFilter);
    }

    @Override
    public void preCheck()
    {
        // Index 0 is TopToTop, 1 is BottomToBottom and 2 is TopToBottom, matching the typeIndex
        // values passed in check and the types array in postCheck. Each map goes from a rounded
        // distance to a HashSet of slab pairs, and new maps discard the previous run's data.
        distanceBuckets = new HashMap[] {
            new HashMap(), new HashMap(), new HashMap()
        };
    }

    @Override
    public void postCheck()
    {
        // For each type, finds whether its bucket holds at least two distinct distance keys. If
        // so, every collected pair under every key is reported; a bucket with one key or none
        // reports nothing.
        super.postCheck();
        String[] types = new String[] {
            "TopToTop", "BottomToBottom", "TopToBottom"
        };
        for (int i = 0; i < distanceBuckets.length; i++)
        {
            Double refDist = null;
            boolean differs = false;
            // Keys are already rounded Doubles, so equals compares exact rounded values; keys 3.0
            // and 3.1 set differs, while two pairs both at 3.0 share one key and never differ.
            for (Iterator it = distanceBuckets[i].keySet().iterator(); it.hasNext();)
            {
                Double key = (Double) it.next();
                if (refDist == null)
                {
                    refDist = key;
                }
                else if (!key.equals(refDist))
                {
                    // Two different distances found.
                    differs = true;
                    break;
                }
            }
            if (differs)
            {
                for (Iterator it = distanceBuckets[i].keySet().iterator(); it.hasNext();)
                {
                    Double key = (Double) it.next();
                    for (Iterator j = ((Collection) distanceBuckets[i].get(key)).iterator(); j.hasNext();)
                    {
                        SEntity[] pair = (SEntity[]) j.next();
                        // Each pair is reported with the distance of the bucket it sits in;
                        // addDifferingDistanceProblem itself skips distances that format to zero
                        // or less.
                        addDifferingDistanceProblem(types[i], "DifferingDistances", key.doubleValue(),
                                                    pair[0], pair[1]);
                    }
                }
            }
        }
    }

    @Override
    public void check(Entity e)
    {
        // The cast assumes accept passed only SEntity instances; eAreaValue is the reference for
        // the 25 % overlap test below.
        SEntity entity = (SEntity)e;
        ImmutableArea eArea = LayoutPlugin.getArea(e);    
        double eAreaValue = LayoutPlugin.getArea(eArea);        
        
        // Collect the candidates whose bounding box overlaps the current entity,
        // using a large vertical search range.
        ArrayList candidateList = new ArrayList();
        // Fills candidateList with the entities that the search tree returns for this entity and
        // this rule, searched over 0.0 to 1E06 vertically.
        ModelSearchTreePlugin.getInstance().search(entity, this, 0.0,
                                                   1E06,
                                                   candidateList);
        
        // Keep only candidates whose footprint overlap covers at least 25 % of
        // the footprint of the current entity.
        Area overlapNode = new Area();
        // The threshold is relative to the checked entity's area: with an entity of 100 area
        // units, a candidate whose overlap is 20 is removed, and one with 25 is kept.
        for(Iterator it = candidateList.iterator(); it.hasNext(); )
        {
            SEntity candidate = (SEntity)it.next();
            overlapNode.reset();
            overlapNode.add(eArea);
            overlapNode.intersect(LayoutPlugin.getArea(candidate));
            if (LayoutPlugin.getArea(overlapNode) < 0.25 * eAreaValue)
            {
                it.remove();
            }
        }
        SEntity[] slabs = (SEntity[])candidateList.toArray(new SEntity[candidateList.size()]);
        
        // A stack needs at least two slabs to form an adjacent pair, so smaller results report
        // nothing.
        if (slabs.length < 2)
        {
            return;
        }
        // After sorting, slab i-1 always has a top elevation no higher than slab i, and
        // checkDistances compares only such adjacent pairs.
        Arrays.sort(slabs, topElevationComparator);
            
        double[] topElevations = new double[slabs.length];
        double[] bottomElevations = new double[slabs.length];
        // Round the elevations with the current length unit so that nearly
        // identical distances compare as equal.
        LengthUnitType lengthUnitType = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
        // Rounding happens after the sort, and the two arrays stay parallel to slabs by index.
        for (int i = 0; i < slabs.length; i++)
        {
            double topElevation = QtoUtils.getTopElevation(slabs[i], false);
            double bottomElevation = QtoUtils.getBottomElevation(slabs[i], false);

            // Rounding with the current length unit makes elevations that differ only below
            // display precision produce identical distances and bucket keys.
            topElevations[i] = lengthUnitType.getRoundedInternalValue(topElevation);
            bottomElevations[i] = lengthUnitType.getRoundedInternalValue(bottomElevation);
        }

        if (rpIsTopToTopChecked.getBooleanValue())
        {
            boolean checkEqualDistances = rpIsTopToTopDistancesEqual.getBooleanValue();
            // TopToTop compares top with top; a typeIndex of 0 collects distances into bucket 0
            // for postCheck, while -1 skips collection.
            checkDistances("TopToTop",
                           slabs,
                           topElevations,
                           topElevations,
                           bottomElevations,
                           topElevations,
                           rpTopToTopDistanceMin.getDoubleValue(),
                           rpTopToTopDistanceMax.getDoubleValue(),
                           checkEqualDistances ? 0 : -1);
        }

        if (rpIsBottomToBottomChecked.getBooleanValue())
        {
            boolean checkEqualDistances = rpIsBottomToBottomDistancesEqual.getBooleanValue();
            // BottomToBottom compares bottom with bottom and collects into bucket 1 when equal
            // distances are requested.
            checkDistances("BottomToBottom",
                           slabs,
                           bottomElevations,
                           bottomElevations,
                           bottomElevations,
                           topElevations,
                           rpBottomToBottomDistanceMin.getDoubleValue(),
                           rpBottomToBottomDistanceMax.getDoubleValue(),
                           checkEqualDistances ? 1 : -1);
        }

        if (rpIsTopToBottomChecked.getBooleanValue())
        {
            boolean checkEqualDistances = rpIsTopToBottomDistancesEqual.getBooleanValue();
            // TopToBottom compares the lower slab's top with the upper slab's bottom and collects
            // into bucket 2 when equal distances are requested.
            checkDistances("TopToBottom",
                           slabs,
                           topElevations,
                           bottomElevations,
                           bottomElevations,
                           topElevations,
                           rpTopToBottomDistanceMin.getDoubleValue(),
                           rpTopToBottomDistanceMax.getDoubleValue(),
                           checkEqualDistances ? 2 : -1);
        }
    }

    private void checkDistances(String distanceName, SEntity[] subjectAndReferenceSlabs,
                                double[] subjectElevations, double[] referenceElevations, 
                                double[] subjectOppositeElevations, double[] referenceOppositeElevations, 
                                double minimumDistance, double maximumDistance, int typeIndex)
    {
        // Uses the same length unit as check, so bucket keys round like the elevations they come
        // from.
        LengthUnitType lengthUnitType = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
        // Loop from second lowest entity.
        for (int i = 1; i < subjectElevations.length; i++)
        {
            // Compares the subject elevation of the lower slab i-1 with the reference elevation of
            // the upper slab i; for TopToBottom this is top[i-1] minus bottom[i].
            double diff = subjectElevations[i - 1] - referenceElevations[i];

            // The absolute value makes the result independent of which surface is higher, so
            // overlapping slabs still give a positive distance.
            diff = Math.abs(diff);

            // Vertical gap between the upper slab's opposite surface and the lower slab's.
            double clearance = subjectOppositeElevations[i] -
                                referenceOppositeElevations[i - 1]; 

            // Clearance is bottom[i] minus top[i-1] in all three calls from check. A pair is too
            // low only when the distance is above zero and below the minimum, the footprints
            // intersect, and the clearance exceeds a fifth of the minimum. With a minimum of 2.5
            // and tops 0.3 and 2.3, the distance is 2.0; a bottom of 2.0 for the upper slab gives
            // a clearance of 1.7, which exceeds 0.5 and reports the pair.
            if (diff > 0.0 && diff < minimumDistance && intersects(subjectAndReferenceSlabs[i - 1], 
                subjectAndReferenceSlabs[i]) && clearance > minimumDistance * 0.2)
            {
                // The lower slab is always passed first, so problem ids and comments name the pair
                // in bottom-to-top order.
                addDistanceProblem(distanceName, "TooLowDistance", subjectAndReferenceSlabs[i - 1],
                                   subjectAndReferenceSlabs[i], diff, minimumDistance);
            }
            
            // Distances of twice the maximum or more are not reported.
            if (diff > maximumDistance && diff < maximumDistance * 2.0 && 
                intersects(subjectAndReferenceSlabs[i - 1], subjectAndReferenceSlabs[i]))
            {
                // Only distances strictly between the maximum and twice the maximum are reported:
                // with a maximum of 4.0, 5.0 is reported, while 8.0 and above are not.
                addDistanceProblem(distanceName, "TooHighDistance",
                                   subjectAndReferenceSlabs[i - 1], subjectAndReferenceSlabs[i],
                                   diff, maximumDistance);
            }
            
            // Collect the distance for the equal distances check done in postCheck.
            if (typeIndex >= 0 && diff < maximumDistance * 2.0 && clearance > 
                minimumDistance * 0.2 && intersects(subjectAndReferenceSlabs[i - 1], 
                subjectAndReferenceSlabs[i]))
            {
                // Round the distance key with the current length unit.
                Double key = new Double(lengthUnitType.getRoundedInternalValue(diff));
                // Distances are collected only when they are below twice the maximum, have the
                // same clearance bound as the too-low test, and come from intersecting pairs. Each
                // key is rounded again so that equal distances land in one bucket entry.
                HashSet slabPair = (HashSet) distanceBuckets[typeIndex].get(key);
                if (slabPair == null)
                {
                    slabPair = new HashSet();
                    distanceBuckets[typeIndex].put(key, slabPair);
                }
                // Each pair is a new two-element array, lower slab first, and postCheck reads it
                // as pair[0] and pair[1].
                slabPair.add(new SEntity[] {
                    subjectAndReferenceSlabs[i - 1], subjectAndReferenceSlabs[i]
                });
            }
        }
    }

    private boolean intersects(SEntity first, SEntity second)
    {
        // Intersects a copy, because Area.intersect changes its receiver, and the result is true
        // when the two footprints share any area.
        Area intersection = LayoutPlugin.getAreaCopy(first);
        intersection.intersect(LayoutPlugin.getArea(second));
        return !intersection.isEmpty();
    }

    private String getEntityTypeName(SEntity e)
    {
        return e.getType(true);
    }

    /**
     * Builds one problem per slab pair and files it under three category levels: distance type,
     * problem kind, and formatted actual distance.
     */
    private void addDistanceProblem(String distanceName, String problemName, SEntity first, SEntity second,
                                    double actualDistance, double reference)
    {
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
        String actualDistanceStr = lf.format(actualDistance);
        Object[] arguments = new Object[] {
            getEntityTypeName(first), getEntityTypeName(second), actualDistanceStr,
            lf.format(reference)
        };

        // The id combines the distance type, problem kind and both entity ids, so each pair gets a
        // distinct problem id per kind.
        Problem problem = createProblem(distanceName + "." + problemName + "-" + first.getId() + "," + second.getId(),
                                        IssueSeverity.NORMAL);
        // Sorts by how far the distance lies from the violated limit; an actual distance of 2.0
        // against a minimum of 2.5 gives 0.5.
        problem.setSorterKey(new Double(Math.abs(actualDistance - reference)));
        problem.setName(getString(problemName + ".ProblemName", arguments));
        problem.addEntity(first);
        problem.addEntity(second);
        // The argument array is reused: type names go into the problem name, then display names
        // replace them for the comment, so the name must be set first.
        arguments[0] = first.getDisplayName();
        arguments[1] = second.getDisplayName();
        problem.setGeneratedComment(getString(problemName + ".ProblemComment", arguments));

        ProblemCategory category = getCategory(distanceName);
        category.setName(getString(distanceName + ".CategoryName"));
        category = getSubCategory(distanceName + problemName, category);
        category.setName(getString(problemName + ".CategoryName"));
        // Pairs whose distances format to the same string share one subcategory, because the
        // formatted text is part of the key.
        category = getSubCategory(distanceName + problemName + actualDistanceStr, category);
        category.setName(getString(problemName + ".SubcategoryName", new Object[] {
            actualDistanceStr
        }));
        category.addIssue(problem);
    }

    private void addDifferingDistanceProblem(String distanceName, 
                                             String problemName, double distance,
                                             SEntity first, SEntity second)
    {       
        LengthFormat lf = UnitSettingPlugin.getInstance().getLengthFormat();
        // Distances whose formatted value is zero or less produce no problem, so coincident
        // surfaces are not reported as differing.
        if (lf.getFormatValue(distance) > 0.0)
        {
            String distanceStr = lf.format(distance);
            Object[] arguments = new Object[] {
                getEntityTypeName(first), getEntityTypeName(second)
            };
            
            Problem problem = createProblem(distanceName + "." + problemName + "-" + first.getId() + "," 
                                            + second.getId(), IssueSeverity.NORMAL);
            problem.setSorterKey(new Double(Math.abs(distance)));
            problem.setName(getString(problemName + ".ProblemName", arguments));
            problem.addEntity(first);
            problem.addEntity(second);
            // Only the first argument is replaced, so the comment receives the distance string and
            // the second entity's type name.
            arguments[0] = distanceStr;
            problem.setGeneratedComment(getString(problemName + ".ProblemComment", arguments));
            
            ProblemCategory category = getCategory(distanceName);
            category.setName(getString(distanceName + ".CategoryName"));
            category = getSubCategory(distanceName + problemName, category);
            category.setName(getString(problemName + ".CategoryName"));
            category = getSubCategory(distanceName + problemName + distanceStr, category);
            category.setName(getString(problemName + ".SubcategoryName", new Object[] {
                distanceStr
            }));
            category.addIssue(problem);
        }
    }
       
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        // The rule is its own entity filter, so the filter parameter decides which entities reach
        // check.
        return this;
    }
        
    @Override
    public boolean accept(Entity entity)
    {
        // Delegates entirely to the configured filter, which by default accepts SSlab entities.
        return rpFilter.getFilter().accept(entity);
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged without a checked declaration; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }

}
