package com.renlerex.constraints.construction;

import java.io.Serializable;

/**
 * Base class of the space number format tokens. A subclass gives its regular expression and a
 * sample text; the rest follows from those.
 */
abstract class BaseToken
    implements Token, Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean optional = false;

    /**
     * @return the regular expression of the token
     */
    public abstract String toRegex();

    /**
     * @return a sample text that the token matches
     */
    public abstract String getSample();

    @Override
    public String getRegex()
    {
        return toRegex();
    }

    @Override
    public boolean isOptional()
    {
        return optional;
    }

    @Override
    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }

    @Override
    public String getDisplayText()
    {
        return optional ? '[' + getSample() + ']' : getSample();
    }

    @Override
    public String getSampleText()
    {
        return optional ? "" : getSample();
    }

    @Override
    public String getLabel()
    {
        return getDisplayText();
    }

    @Override
    public String getDescription()
    {
        return toRegex();
    }

    /**
     * @return the length of the sample text
     */
    int getLength()
    {
        return getSample().length();
    }

    @Override
    public abstract Object clone();
}
