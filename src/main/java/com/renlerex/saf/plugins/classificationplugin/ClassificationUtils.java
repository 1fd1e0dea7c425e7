package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Helpers for classification rule values.
 */
@ExtensionInterface
public final class ClassificationUtils
{
    private ClassificationUtils()
    {
    }

    /**
     * Returns how specific a pattern is: the number of its characters that are no wildcards
     * ('*' or '?'). "Wall*" gives 4, "*" gives 0.
     *
     * @param pattern the pattern, may be null
     */
    public static int getComplexity(String pattern)
    {
        int complexity = 0;
        if (pattern != null) {
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c != '*' && c != '?') {
                    complexity++;
                }
            }
        }
        return complexity;
    }
}
