/*
 * Holds a URL and its display name in final fields. toString returns the name, so lists and combo
 * boxes that render by toString show the name rather than the address.
 */
package com.renlerex.saf.core.util;

import com.renlerex.util.extensions.ExtensionInterface;

import java.net.URL;

/**
 * A web address with the name it is shown by.
 */
@ExtensionInterface
public class UrlAndName
{
    private final URL url;

    private final String name;

    public UrlAndName(URL url, String name)
    {
        this.url = url;
        this.name = name;
    }

    public URL getUrl()
    {
        return url;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
