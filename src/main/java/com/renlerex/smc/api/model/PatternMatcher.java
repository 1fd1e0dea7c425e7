package com.renlerex.smc.api.model;

import java.util.regex.Pattern;

/**
 * Matches a value against a pattern in which "?" stands for one character and "*" for any number
 * of characters, whitespace and control characters included. The match is anchored to the start
 * and the end of the value. A value that is not a string is matched by its string form. A null
 * pattern matches only a null value, and a null value matches no other pattern.
 */
final class PatternMatcher
{
    private final boolean ignoreCase;

    PatternMatcher(boolean ignoreCase)
    {
        this.ignoreCase = ignoreCase;
    }

    boolean accept(Object value, Object pattern)
    {
        if (pattern == null || value == null)
        {
            return value == pattern;
        }
        return compile(pattern.toString()).matcher(value.toString()).matches();
    }

    private Pattern compile(String pattern)
    {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray())
        {
            if (c == '*' || c == '?')
            {
                if (literal.length() > 0)
                {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            }
            else
            {
                literal.append(c);
            }
        }
        if (literal.length() > 0)
        {
            regex.append(Pattern.quote(literal.toString()));
        }
        int flags = Pattern.DOTALL;
        if (ignoreCase)
        {
            flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        return Pattern.compile(regex.toString(), flags);
    }
}
