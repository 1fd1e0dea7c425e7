/*
 * Creates, finds and lists results for the current rule constraint by wrapping each Problem in a
 * new SMCResult. setConstraint must be called before any method here, or the constraint access
 * throws a NullPointerException. Each call returns new wrapper objects, but because they compare
 * by problem, they are equal to earlier wrappers of the same problem.
 */
package com.renlerex.smc.services.checking;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.checking.ResultService;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link ResultService} implementation for Renlerex Model Checker.
 *
 */
@ExtensionInterface
final class SMCResultService implements ResultService
{
    /**
     * Null until setConstraint runs.
     */
    private Constraint constraint;

    /**
     * Sets SMC rule entity reference for this result service.
     *
     * @param constraint
     *            SMC rule entity reference for this result service
     */
    public void setConstraint(Constraint constraint)
    {
        this.constraint = constraint;
    }

    @Override
    public Result createResult(String identifier)
    {
        // A new result starts at NORMAL, which SMCResult reports as Moderate. If the constraint
        // creates no problem, the caller gets null.
        Problem problem = constraint.createProblem(identifier, IssueSeverity.NORMAL);
        return problem != null ? new SMCResult(problem) : null;
    }

    @Override
    public Result getResult(String identifier)
    {
        Problem problem = constraint.getProblem(identifier);
        return problem != null ? new SMCResult(problem) : null;
    }

    @Override
    public Collection<Result> getResults()
    {
        Collection<Problem> problems = constraint.getProblems();
        // Sized for all problems, but null entries are skipped below, so the returned collection
        // can be smaller than the constraint's problem count.
        Collection<Result> results = new ArrayList<Result>(problems.size());
        for (Problem problem : problems)
        {
            if (problem != null)
            {
                results.add(new SMCResult(problem));
            }
        }
        return results;
    }
}
