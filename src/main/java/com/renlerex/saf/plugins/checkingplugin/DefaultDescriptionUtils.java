package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Builds the default description of an issue slide from the rule and the issues it shows.
 */
@ExtensionInterface
public final class DefaultDescriptionUtils
{
    private DefaultDescriptionUtils()
    {
    }

    /**
     * Returns the rule name followed, for each issue, by its name, the comment the rule generated
     * and its location.
     *
     * @param rule the rule that found the issues, may be null
     * @param problems the issues
     * @return the description
     */
    public static String getDefaultProblemDescription(Constraint rule, Collection<? extends ProblemStateInterface> problems)
    {
        StringBuilder description = new StringBuilder();
        if (rule != null) {
            description.append(rule.getDisplayName());
        }
        for (ProblemStateInterface problem : problems) {
            if (problem == null) {
                continue;
            }
            appendLine(description, problem.getName());
            if (problem instanceof Problem) {
                appendLine(description, ((Problem) problem).getGeneratedComment());
            }
            IssueViewpoint viewpoint = problem.getIssueViewpoint();
            if (viewpoint != null) {
                appendLine(description, viewpoint.getLocation());
            }
        }
        return description.toString();
    }

    private static void appendLine(StringBuilder text, String line)
    {
        if (line != null && !line.isEmpty()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }
}
