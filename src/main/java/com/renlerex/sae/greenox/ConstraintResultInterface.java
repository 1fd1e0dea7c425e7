package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The outcome of checking a rule or a rule set: the result and the state of the problems found.
 */
@ExtensionInterface
public interface ConstraintResultInterface
{
    /**
     * @return the result of the last check, or null if not checked
     */
    ConstraintResultsEnumeration getResult();

    /**
     * @return true if the last check has completed and its result is valid
     */
    boolean isChecked();

    DecisionState getDecisionState();

    /**
     * @return the highest severity of the problems found, or null if there are none
     */
    IssueSeverity getSeverity();

    boolean hasState(IssueSeverity severity, DecisionState state);
}
