package com.renlerex.smc.api.impl.checking;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.checking.ResultService;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This service is used for creating, retrieving and modifying
 * Results.
 * 
 * 
 */
@ExtensionInterface
public final class SMCResultService implements ResultService
{
    /* Looks up the constraint this result service is registered to. */
    private Constraint getConstraint()
    {
        // The service keeps no state of its own; each call looks up its constraint again in the
        // shared map, keyed by this instance.
        return (Constraint) Constraint.getResultServiceToConstraintMap().get(this);
    }

    /**
     * Creates a new result with the given key.
     * 
     * @param key A unique key to identify the new result. The operation will
     *        fail if this key is already used.
     * @return The newly created result or null if such a result is already exists
     */
    public Result createResult(String key)
    {
        final Problem problem = getConstraint().createProblem(key, IssueSeverity.NORMAL);
        // A null problem, for example when the key is already used, is returned to the caller as
        // null.
        return problem != null ? new SMCResult(problem) : null;
    }

    /**
     * Returns a result with the given key, if it exists.
     * 
     * @return The result if one was found with the given key. Otherwise null
     */
    public Result getResult(String key)
    {
        final Problem problem = getConstraint().getProblem(key);
        // Each lookup builds a new wrapper; wrappers over the same problem compare equal.
        return problem != null ? new SMCResult(problem) : null;
    }

    /**
     * Returns a collection of all currently reported results.
     * 
     * @return A collection of all currently reported problems. Guaranteed to be non-null
     */
    public Collection<Result> getResults()
    {
        final Collection<Problem> problems = getConstraint().getProblems();
        final Collection<Result> results = new ArrayList<Result>(problems.size());

        for (final Problem problem : problems)
        {
            // Null problems are skipped, so the result can hold fewer entries than
            // problems.size().
            if (problem != null)

            {
                results.add(new SMCResult(problem));
            }
        }
        return results;
    }
}
