package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * One line of a report header: its text and an optional style name.
 */
@ExtensionInterface
public class HeaderElement
{
    private final String style;

    private final String data;

    /**
     * @param style the style of the line, or null
     * @param data the text of the line
     */
    public HeaderElement(String style, String data)
    {
        this.style = style;
        this.data = data;
    }

    public String getStyle()
    {
        return style;
    }

    public String getData()
    {
        return data;
    }
}
