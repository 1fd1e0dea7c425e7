package com.renlerex.smc.api.rule;

/**
 * Pre-Check result. Pre-Check defines if the rule is relevant in the
 * certain checking context, or not. If rule is not relevant, then it is not
 * checked for entities.
 */
public interface PreCheckResult
{
    /**
     * Create a relevant result.
     *
     * @return a rule pre-check result that says the rule is relevant
     */
    public static PreCheckResult createRelevant()
    {
        // A relevant result carries an empty comment.
        return createRelevant("");
    }

    /**
     * Create a relevant result with comment.
     * @param comment String
     * @return a rule pre-check result that says that the rule is relevant
     */
    public static PreCheckResult createRelevant(String comment)
    {
        // The flag means "irrelevant", so false marks the rule as relevant.
        return new PreCheckResultImpl(false, comment);
    }

    /**
     * Create an irrelevant result with comment.
     * @param comment String
     * @return a rule pre-check result that says the rule is not relevant
     */
    public static PreCheckResult createIrrelevant(String comment)
    {
        // True marks the rule as irrelevant. The comment is what getIrrelevantComment returns.
        return new PreCheckResultImpl(true, comment);
    }

    /**
     * Is the rule irrelevant to be checked. The result does not work with
     * conjunction to certain entities. This means that if true is returned here,
     * then the tool will not be able to decide whether certain entities are
     * relevant to be checked, or not.
     *
     * @return whether the rule is irrelevant for a checking
     *
     * @see RuleInterface#preCheck()
     */
    public boolean isIrrelevant();

    /**
     * Comment to be shown if rule is irrelevant.
     *
     * @return the comment given upon creation
     */
    public String getIrrelevantComment();
}
