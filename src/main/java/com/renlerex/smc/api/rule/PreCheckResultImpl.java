package com.renlerex.smc.api.rule;

/**
 * The result of a rule's pre-check: whether the rule is irrelevant for the model, and why.
 */
final class PreCheckResultImpl implements PreCheckResult
{
    private final boolean irrelevant;
    private final String irrelevantComment;

    PreCheckResultImpl(boolean irrelevant, String irrelevantComment)
    {
        this.irrelevant = irrelevant;
        this.irrelevantComment = irrelevantComment;
    }

    @Override
    public boolean isIrrelevant()
    {
        return irrelevant;
    }

    @Override
    public String getIrrelevantComment()
    {
        return irrelevantComment;
    }
}
