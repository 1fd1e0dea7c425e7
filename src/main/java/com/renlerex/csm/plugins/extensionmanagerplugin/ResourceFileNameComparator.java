/*
 * Sorts SRE resources by name without regard to case, through one shared INSTANCE.
 */
package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders SRE resources by name, ignoring case.
 */
@ExtensionInterface
public final class ResourceFileNameComparator implements Comparator<SreResource>, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final ResourceFileNameComparator INSTANCE = new ResourceFileNameComparator();

    private ResourceFileNameComparator()
    {
    }

    @Override
    public int compare(SreResource r1, SreResource r2)
    {
        // A null name counts as empty, so such resources sort before all resources with a
        // non-empty name.
        return String.CASE_INSENSITIVE_ORDER.compare(r1.getName() == null ? "" : r1.getName(),
            r2.getName() == null ? "" : r2.getName());
    }
}
