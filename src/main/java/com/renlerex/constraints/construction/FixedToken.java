/*
 * Matches a literal text in the space number format; its regex quotes the text, and its sample
 * comes from UniqueSpaceNumberConstraint.
 */
package com.renlerex.constraints.construction;

import java.util.regex.Pattern;

/**
 * Token matching a fixed text.
 */
class FixedToken
    extends BaseToken
{
    private static final long serialVersionUID = 1L;

    private String text = "-";

    String getText()
    {
        return this.text;
    }

    void setText(String text)
    {
        this.text = text;
    }

    @Override
    public String toRegex()
    {
        // Quoting makes characters such as '.' or '+' in the text match themselves instead of
        // acting as regex operators.
        return Pattern.quote(text);
    }

    @Override
    public String getSample()
    {
        return UniqueSpaceNumberConstraint.getFixedTokenSample(text);
    }

    @Override
    public Object clone()
    {
        FixedToken clone = new FixedToken();
        clone.setOptional(isOptional());
        clone.text = text;
        return clone;
    }
}
