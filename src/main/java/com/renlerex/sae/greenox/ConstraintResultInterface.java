package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The outcome of checking: the result and the state of the problems found, of a rule, a rule
 * set, a problem or a category of problems.
 */
@ExtensionInterface
public interface ConstraintResultInterface
{
    /**
     * @return the result of the last check, or null if not checked
     */
    ConstraintResultsEnumeration getResult();

    DecisionState getDecisionState();

    /**
     * @return the highest severity of the problems found, or null if there are none
     */
    IssueSeverity getSeverity();

    boolean hasState(IssueSeverity severity, DecisionState state);
}
