package com.renlerex.constraints.construction.storeysnamesmustbeconsecutiverule;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.SortedSet;

/**
 * This rule checks for proper building storey names. The rule expects that building storeys are
 * named with consecutive numbers starting from 1 and that they are in right order. For example,
 * 1, 2, 3, ..., 15. If the names of storeys are not numbers, the rule reports these as problems.
 */
@ExtensionInterface
public class StoreysNamesMustBeConsecutiveRule
    extends RuleLogic
    implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    @Override
    public void initialize()
    {
        // Do nothing.
    }

    @Override
    public Class<? extends Entity> getCheckedClass()
    {
        // Each building is checked on its own, so numbering starts again at 1 in every building.
        return SBuilding.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    @Override
    public boolean accept(Entity entity)
    {
        return true;
    }

    @Override
    public void preCheck()
    {
        // Do nothing.
    }

    @Override
    public void check(Entity entity)
    {
        SBuilding building = (SBuilding) entity;
        SortedSet relateds = building.getRelated(SContains.class, true,
            SBuildingStorey.class, 1);
        SBuildingStorey[] storeys = new SBuildingStorey[relateds.size()];
        storeys = (SBuildingStorey[]) relateds.toArray(storeys);
        // Storeys are checked in the order STOREY_COMPARATOR gives, not by their names. A mismatch
        // between that order and the names shows up as wrong order or gaps.
        Arrays.sort(storeys, SBuildingStorey.STOREY_COMPARATOR);

        // previousStorey and previousNumber track the last storey whose name parsed. Non-numeric
        // storeys are skipped over, so with names 1, A, 2 only A is reported and 2 is compared
        // with 1.
        SBuildingStorey previousStorey = null;
        // Marker for "no previous number yet".
        int previousNumber = Integer.MIN_VALUE + 1;

        for (SBuildingStorey storey : storeys)
        {
            String name = storey.name.getStringValue();
            try
            {
                // Integer.parseInt throws for null, empty text, surrounding spaces, decimals and
                // values outside the int range. All of these are reported as undefined or
                // non-numeric.
                int number = Integer.parseInt(name);

                // For the first parsed storey, a number above 1 gives a first-floor problem. A
                // number below 1 gives only a too-small problem, and exactly 1 gives none.
                if (previousStorey == null)
                {
                    // First storey, its number should be 1.
                    if ((number == 1) || (number <= 1))
                    {
                        // Just set the previous number to the current number.
                    }
                    else
                    {
                        reportFirstFloorNotOne(storey);
                    }
                    if (number < 1)
                    {
                        reportTooSmallNumber(storey, null);
                    }
                }
                else
                {
                    // Later storeys get at most one problem, tested in this order: too small,
                    // wrong order, not consecutive.
                    if (number < 1)
                    {
                        reportTooSmallNumber(storey, previousStorey);
                    }

                    else if ((previousNumber > Integer.MIN_VALUE + 1) && (number <= previousNumber))
                    {
                        // The storey number is not greater than the number of the previous
                        // storey.

                        reportWrongOrder(storey, previousStorey);
                    }
                    else if ((previousNumber != Integer.MIN_VALUE + 1) && (number != previousNumber + 1))
                    {
                        // The number does not directly follow the previous number.
                        reportNotConsecutive(storey, previousStorey);
                    }
                }
                // The number is kept even when a problem was reported. Names 1, 3, 2, 3 report the
                // first 3 as not consecutive, 2 as wrong order, and the last 3 as fine.
                previousNumber = number;
                previousStorey = storey;
            }
            catch (NumberFormatException e)
            {
                reportNonNumericOrUndefined(storey);
            }
        }
    }

    /**
     * Reports a warning to the first building storey, which does not have number 1.
     * 
     * @param storey
     *            the storey which does not have number 1
     */
    private void reportFirstFloorNotOne(SBuildingStorey storey)
    {
        // The storey id makes the problem key distinct for each storey, while the category key is
        // shared by all storeys with this problem.
        Problem problem = createProblem("FIRSTFLOORSHOULDBEONE" + storey.getId(), IssueSeverity.NORMAL, //$NON-NLS-1$
            getString("FirstFloorShoudBeOne.ProbName", new Object[] { storey.getDisplayName() }), //$NON-NLS-1$
            getString("FirstFloorShoudBeOne.ProbDesc", new Object[] { storey.name.getStringValue() })); //$NON-NLS-1$
        problem.addEntity(storey);
        getCategory("FIRSTFLOORSHOULDBEONE", //$NON-NLS-1$
            getString("FirstFloorShoudBeOne.CatName"), problem); //$NON-NLS-1$
    }

    /**
     * Reports an error to the builing storey that is not the consecutive storey.
     * 
     * @param storey
     *            storey to report
     * @param previousStorey
     *            previous storey
     */
    private void reportNotConsecutive(SBuildingStorey storey, SBuildingStorey previousStorey)
    {
        String storeyName = storey.getDisplayName();

        Problem problem = createProblem("STOREYNUMBERSNOTCONSECUTIVE" + storey.getId(), //$NON-NLS-1$
            IssueSeverity.NORMAL,
            getString("StoreyNumbersNotConsecutive.ProbName", new Object[] { storeyName }), //$NON-NLS-1$
            getString("StoreyNumbersNotConsecutive.ProbDesc", new Object[] { storeyName, //$NON-NLS-1$
                storey.name.getStringValue(), previousStorey.name.getStringValue() }));
        problem.addEntity(storey);
        // Both storeys are attached so the pair on either side of the gap is shown together.
        problem.addEntity(previousStorey);
        getCategory("STOREYNUMBERSNOTCONSECUTIVE", //$NON-NLS-1$
            getString("StoreyNumbersNotConsecutive.CatName"), problem); //$NON-NLS-1$
    }

    /**
     * Reports an error to the builing storey that has a number not greater than the previous
     * storey.
     * 
     * @param storey
     *            storey to report
     * @param previousStorey
     *            previous storey
     */
    private void reportWrongOrder(SBuildingStorey storey, SBuildingStorey previousStorey)
    {
        String storeyName = storey.getDisplayName();

        Problem problem = createProblem("STOREYSINWRONGORDER" + storey.getId(), //$NON-NLS-1$
            IssueSeverity.NORMAL, getString("StoreysInWrongOrder.ProbName", new Object[] { storeyName }), //$NON-NLS-1$
            getString("StoreysInWrongOrder.ProbDesc", new Object[] { storeyName, //$NON-NLS-1$
                storey.name.getStringValue(), previousStorey.name.getStringValue() }));
        problem.addEntity(storey);
        problem.addEntity(previousStorey);
        getCategory("STOREYSINWRONGORDER", getString("StoreysInWrongOrder.CatName"), problem); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Reports an error to the builing storey whose number is smaller than one.
     * 
     * @param storey
     *            storey to report
     * @param previousStorey
     *            previous storey
     */
    private void reportTooSmallNumber(SBuildingStorey storey, SBuildingStorey previousStorey)
    {

        Problem problem = createProblem("TOOSMALLNUMBER" + storey.getId(), //$NON-NLS-1$
            IssueSeverity.NORMAL, getString("TooSmallNumber.ProbName", new Object[] { storey.getDisplayName() }), //$NON-NLS-1$
            getString("TooSmallNumber.ProbDesc", new Object[] { storey.name.getStringValue() })); //$NON-NLS-1$
        problem.addEntity(storey);
        // The first storey has no previous one, so only the storey itself is attached.
        if (previousStorey != null)
        {
            problem.addEntity(previousStorey);
        }
        getCategory("TOOSMALLNUMBER", getString("TooSmallNumber.CatName"), problem); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Reports an error to the builing storey that has no name or a name which is not a number.
     * 
     * @param storey
     *            storey to report
     */
    private void reportNonNumericOrUndefined(SBuildingStorey storey)
    {
        String name = storey.name.getStringValue();
        // A null or empty name counts as undefined. Any other unparsable name is non-numeric.
        boolean hasName = name != null && name.length() > 0;
        String displayName = storey.getDisplayName();
        Problem problem;

        // If storey does not have a name, report it as "Undefined". If there is a name, but it
        // is not a number, report that as "non-numeric".
        if (hasName)
        {
            problem = createProblem("NONNUMERIC" + storey.getId(), IssueSeverity.NORMAL, //$NON-NLS-1$
                getString("NonNumeric.ProbName", new Object[] { displayName }), //$NON-NLS-1$
                getString("NonNumeric.ProbDesc", new Object[] { name })); //$NON-NLS-1$
            getCategory("NONNUMERIC", getString("NonNumeric.CatName"), problem); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
        {
            problem = createProblem("UNDEFINED" + storey.getId(), IssueSeverity.NORMAL, //$NON-NLS-1$
                getString("Undefined.ProbName", new Object[] { displayName }), //$NON-NLS-1$
                getString("Undefined.ProbDesc", new Object[] { displayName })); //$NON-NLS-1$
            getCategory("UNDEFINED", getString("Undefined.CatName"), problem); //$NON-NLS-1$ //$NON-NLS-2$
        }
        problem.addEntity(storey);
    }

    @Override
    public void postCheck()
    {
        // Do nothing.
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        // Evaluation is marked possible only when the model's find for SBuildingStorey returns
        // non-null. Otherwise the given text explains why.
        return new RuleLogic.EvaluationPossibleState(getTargetModel().find(
            SBuildingStorey.class) != null, getString("IrrelevantCommentNoStoreys")); //$NON-NLS-1$
    }
}
