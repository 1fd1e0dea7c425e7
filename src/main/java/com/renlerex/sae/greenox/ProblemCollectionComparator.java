/*
 * Compares problem collections by their worst severity first and by their size second. Sorting
 * ascending with it puts the worst collection first.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Comparator;

/**
 * Orders collections of problems so that the worse comes first: the one with the most severe
 * problem, and among equally severe ones the one with more problems.
 */
@ExtensionInterface
public class ProblemCollectionComparator implements Comparator<Collection<Problem>>
{
    @Override
    public int compare(Collection<Problem> problems1, Collection<Problem> problems2)
    {
        IssueSeverity severity1 = getWorstSeverity(problems1);
        IssueSeverity severity2 = getWorstSeverity(problems2);
        if (severity1 != severity2) {
            if (severity1 == null) {
                // A collection whose problems have no severity at all sorts after any collection
                // that has one.
                return 1;
            }
            if (severity2 == null) {
                return -1;
            }
            // The arguments are reversed so that the collection with the higher severity sorts
            // first.
            int result = severity2.compareTo(severity1);
            if (result != 0) {
                return result;
            }
        }
        // Larger collections sort first. For example, sizes 5 and 3 give 3 - 5 = -2, so the
        // 5-problem collection comes first.
        return problems2.size() - problems1.size();
    }

    private static IssueSeverity getWorstSeverity(Collection<Problem> problems)
    {
        IssueSeverity worst = null;
        for (Problem problem : problems) {
            IssueSeverity severity = problem.getSeverity();
            // Problems without a severity are skipped, so an empty collection, or one holding only
            // such problems, yields null.
            if (severity != null && (worst == null || severity.compareTo(worst) > 0)) {
                worst = severity;
            }
        }
        return worst;
    }
}
