/*
 * Drives rule checking with FlagRule, a rule that reports one problem for each entity in its
 * flagged set, over a two-entity model that is built before each test. The tests change the
 * flagged set or the relations between rules, call runCheck, and then read back results, problems,
 * decisions, categories and the components that have problems. Gatekeeper relations, category
 * nesting, pasting a rule set and shrinking the values of a multi-selection parameter are covered
 * the same way.
 */
package com.renlerex.sae.greenox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Checking a rule: problems found again keep the user's decisions, gates decide what the kept
 * rules check.
 */
public class ConstraintCheckTest
{
    /** Reports each flagged component as a problem keyed by the component. */
    private static final class FlagRule extends DefaultConstraint
    {
        private static final long serialVersionUID = 1L;

        /**
         * Tests edit this set between runs to change what the next check finds.
         */
        final Set<Entity> flagged = new HashSet<Entity>();
        Model target;

        @Override
        public Model getTargetModel()
        {
            return target;
        }

        @Override
        public void check(Entity entity)
        {
            if (flagged.contains(entity)) {
                // getProblem looks a problem up by this key, P followed by the entity id, and the
                // key is the same across runs for the same entity.
                Problem problem = createProblem("P" + entity.getId(), IssueSeverity.NORMAL);
                problem.addEntity(entity);
                // getCategory creates the category on first use, so a run that flags nothing
                // leaves no categories.
                getCategory("flagged").addIssue(problem);
            }
        }

        @Override
        public String getAuthorTag()
        {
            return "TEST";
        }

        @Override
        public String getConstraintUID()
        {
            return "test";
        }
    }

    private Model target;
    private Entity a;
    private Entity b;

    @Before
    public void createModel()
    {
        target = new Model("target");
        a = new Entity();
        b = new Entity();
        target.add(a);
        target.add(b);
    }

    private FlagRule rule(Entity... flagged)
    {
        FlagRule rule = new FlagRule();
        // Every rule made here checks the same model, which createModel sets up fresh for each
        // test.
        rule.target = target;
        rule.flagged.addAll(Arrays.asList(flagged));
        return rule;
    }

    @Test
    public void recheckKeepsDecisionOfProblemFoundAgainAndDropsTheOthers()
    {
        FlagRule rule = rule(a, b);
        assertEquals(ConstraintResultsEnumeration.ISSUES, rule.runCheck(null));
        assertEquals(2, rule.getProblems().size());
        Problem problemOfA = rule.getProblem("P" + a.getId());
        Problem problemOfB = rule.getProblem("P" + b.getId());
        problemOfA.assignDecisionState(a, DecisionState.ACCEPTED);

        rule.flagged.remove(b);
        // b is no longer flagged, so only a's problem is found again.
        rule.runCheck(null);

        // The same Problem object, not a new equal one, keeps the accepted decision.
        assertSame(problemOfA, rule.getProblem("P" + a.getId()));
        assertEquals(DecisionState.ACCEPTED, problemOfA.getDecisionState(a));
        assertEquals(1, rule.getProblems().size());
        assertTrue(problemOfB.isDeleted());
        assertEquals(new HashSet<Entity>(Arrays.asList(a)),
            new HashSet<Entity>(rule.getComponentsWithProblems(null, null)));
    }

    @Test
    public void ruleWithoutProblemsPasses()
    {
        FlagRule rule = rule();
        assertEquals(ConstraintResultsEnumeration.PASSED, rule.runCheck(null));
        assertTrue(rule.getCategories().isEmpty());
        assertTrue(rule.isChecked());
    }

    @Test
    public void gatekeeperLetsKeptRuleCheckOnlyItsFailedComponents()
    {
        FlagRule gatekeeper = rule(a);
        FlagRule kept = rule(a, b);
        gatekeeper.relate(KeepsGate.class, kept);
        // Only the components that failed the gatekeeper, here just a, are passed on to the kept
        // rule.
        gatekeeper.setSubRulesCheckingCondition(Constraint.SubRulesCheckingCondition.OnlyFailedComponents);

        gatekeeper.runCheck(null);

        assertEquals(ConstraintResultsEnumeration.ISSUES, kept.getResult());
        // The kept rule flags b too, but b was never checked.
        assertEquals(new HashSet<Entity>(Arrays.asList(a)),
            new HashSet<Entity>(kept.getComponentsWithProblems(null, null)));
    }

    @Test
    public void closedGateStopsKeptRule()
    {
        FlagRule gatekeeper = rule(a);
        FlagRule kept = rule(a, b);
        gatekeeper.relate(KeepsGate.class, kept);

        gatekeeper.runCheck(null);

        // With the default sub-rule condition, a gatekeeper that found a problem blocks, and the
        // kept rule is not checked at all.
        assertTrue(gatekeeper.isBlockingGateKeeper());
        assertEquals(ConstraintResultsEnumeration.GATE_CLOSED, kept.getResult());
        assertTrue(kept.getProblems().isEmpty());
    }

    @Test
    public void categoryWithSubcategoryIsResolvedByTheProblemsUnderIt()
    {
        FlagRule rule = rule(a);
        rule.runCheck(null);
        ProblemCategory parent = rule.getCategory("parent");
        ProblemCategory flagged = rule.getCategory("flagged");
        parent.addSubCategory(flagged);
        // A category given as its own sub-category stays where it is.
        flagged.addSubCategory(flagged);

        assertEquals(Collections.singleton(flagged), parent.getSubCategories());
        // The parent holds no problem itself, so it stays unresolved until a's problem under
        // flagged gets a decision.
        assertFalse(parent.getResolutionState());
        rule.getProblem("P" + a.getId()).assignDecisionState(a, DecisionState.ACCEPTED);
        assertTrue(parent.getResolutionState());
    }

    @Test
    public void pastedRuleSetDependingOnARuleOutsideItLandsInTheTarget()
    {
        ConstraintModel top = new ConstraintModel();
        ConstraintModel copied = new ConstraintModel();
        FlagRule outside = rule();
        top.add(copied);
        top.add(outside);
        copied.relate(DependsOn.class, outside);

        ConstraintModel pasted = ConstraintModel.cloneConstraintModel(copied, top);

        // The rule set depends on a rule outside the copy and is still pasted into top.
        assertSame(top, pasted.getModel());
    }

    @Test
    public void multiSelectionKeepsItsItemWhenTheValuesShrink()
    {
        EnumerationParameter zones =
            new EnumerationParameter(rule(), "zones", new Object[] { "A", "B", "C" }, true);
        zones.setSelectedItems(new Vector<Object>(Arrays.asList("C")));

        // C is still among the new values, so the selection keeps it, while D is not selected.
        zones.setValue(new Vector<Object>(Arrays.asList("C", "D")));

        assertEquals(Arrays.asList("C"), zones.getSelectedItems());
    }
}
