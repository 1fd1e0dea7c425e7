package com.renlerex.sae.greenox;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * A rule or a rule set as checking controls it: it can be enabled, checked and reset, and it
 * reports its progress and result.
 */
@ExtensionInterface
public interface ConstraintControlInterface extends ConstraintResultInterface
{
    /**
     * Checks the target model.
     *
     * @param subscribers the entities to check; null or empty checks all
     * @return the result
     */
    ConstraintResultsEnumeration runCheck(Collection<Entity> subscribers);

    /**
     * @return true if the last check has completed and its result is valid
     */
    boolean isChecked();

    /**
     * Marks this as not checked, so that the next check runs again.
     */
    void resetChecked();

    /**
     * @return the share of the current check done, from 0 to 1
     */
    double getProgress();

    /**
     * @param enabledState 1 to enable, 0 to disable
     */
    void setEnabledState(int enabledState);

    /**
     * @return 1 if enabled, 0 if disabled, -1 for a rule set whose rules differ
     */
    int getEnabledState();

    /**
     * Adds the tasks that must run before checking, e.g. a classification to load.
     */
    void getDefaultPluginTasks(Collection<PluginTask> tasks);

    Comparable getSorterKey();
}
