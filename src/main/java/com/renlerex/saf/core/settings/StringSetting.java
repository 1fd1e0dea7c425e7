/*
 * A string setting that carries a maximum length and can be marked read-only at construction;
 * getMaximumLength returns the stored limit.
 */
package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class StringSetting extends AbstractSetting<String>
{

    private final int maximumLength;

    public StringSetting(final String key, final String value)
    {
        super(key, value);
        
        // Integer.MAX_VALUE means no practical limit when none is given.
        maximumLength = Integer.MAX_VALUE;
    }

    public StringSetting(final String key, final String value, final int maximumLength)
    {
        super(key, value);
        
        this.maximumLength = maximumLength;
    }

    public StringSetting(final String key,
                         final String value,
                         final int maximumLength,
                         final boolean isReadOnly)
    {
        this(key, value, maximumLength);
        
        // Applied through the base setter after the length-limited constructor has run.
        this.setReadOnly(isReadOnly);
    }

    public int getMaximumLength()
    {
        return maximumLength;
    }
}
