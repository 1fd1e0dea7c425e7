package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

@ExtensionInterface
public class ColorSetting extends AbstractSetting<Color>
{

    public ColorSetting(String key, Color value)
    {
        super(key, value);
    }

    /**
     * Packed ARGB int from getRGB. This is the form saved to preferences.
     */
    public int getIntValue()
    {
        return value.getRGB();
    }

    /**
     * new Color(int, true) keeps the top byte, so alpha is preserved: 0x80FF0000 stays 0x80FF0000.
     */
    public void setValue(int value)
    {
        super.setValue(new Color(value, true));
    }

    public int getDefaultIntValue()
    {
        return defaultValue.getRGB();
    }

}
