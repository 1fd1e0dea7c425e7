package com.renlerex.saf.plugins.itoplugin.report;

import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;

import javax.swing.Icon;

/**
 * The rulesets that an information takeoff or a checklist expects to be open and checked,
 * found by their file name among the open rulesets.
 */
@ExtensionInterface
public final class ExpectedRuleSets
{
    private ExpectedRuleSets()
    {
    }

    /**
     * Returns the open ruleset loaded from a file of the given name.
     *
     * @param fileName the file name, e.g. "Architecture.cset"
     * @return the ruleset, or null if none is open
     */
    public static ConstraintModel findRuleSet(String fileName)
    {
        if (fileName == null) {
            return null;
        }
        CheckingPlugin plugin = CheckingPlugin.getInstance();
        for (ConstraintModel model : plugin.getModels()) {
            File file = plugin.getFile(model);
            if (file != null && file.getName().equalsIgnoreCase(new File(fileName).getName())) {
                return model;
            }
        }
        return null;
    }

    /**
     * Tells whether the expected ruleset is open and checked.
     *
     * @param fileName the file name of the ruleset
     * @return the status, or null if no file name is given
     */
    public static ExpectedRuleSetStatus getStatus(String fileName)
    {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        ConstraintModel model = findRuleSet(fileName);
        if (model == null) {
            return new ExpectedRuleSetStatus(true, "ExpectedRuleSets.NotLoaded", fileName);
        }
        if (!model.isChecked()) {
            return new ExpectedRuleSetStatus(true, "ExpectedRuleSets.NotChecked", fileName);
        }
        return new ExpectedRuleSetStatus(false, "ExpectedRuleSets.Checked", fileName);
    }

    /**
     * The state of an expected ruleset.
     */
    public static final class ExpectedRuleSetStatus
    {
        private final boolean warn;

        private final String description;

        private ExpectedRuleSetStatus(boolean warn, String key, String fileName)
        {
            this.warn = warn;
            this.description = ItoPlugin.getInstance().getString(key, fileName);
        }

        /**
         * @return true if the ruleset is not open or not checked, so that the results may be
         *         incomplete
         */
        public boolean shouldWarnUser()
        {
            return warn;
        }

        public String getDescription()
        {
            return description;
        }

        public Icon getIcon()
        {
            return warn ? IssueSeverity.MAJOR.getIcon() : null;
        }
    }
}
