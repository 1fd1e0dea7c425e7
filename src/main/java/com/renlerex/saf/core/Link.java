/*
 * A plugin link whose name, URL string and icon are fixed at construction.
 */
package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.Icon;

/**
 * A named link of a plugin, for example to its documentation.
 *
 * @see PlugInInterface#getLinks()
 */
@ExtensionInterface
public class Link
{
    private final String name;
    private final String url;
    private final Icon icon;

    public Link(String name, String url, Icon icon)
    {
        this.name = name;
        this.url = url;
        this.icon = icon;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public String toString()
    {
        // Only the name is returned, so lists and combo boxes that render the link through
        // toString show just its name.
        return name;
    }
}
