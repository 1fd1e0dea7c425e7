package com.renlerex.saf.core.resource;

import com.renlerex.resource.Resource;
import com.renlerex.sae.util.FileTypeFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the documents of a type to choose from, such as report templates.
 */
@ExtensionInterface
public final class RecentResourceUtils
{
    private RecentResourceUtils()
    {
    }

    /**
     * The recently used resources of the type, most recent first, followed by the files of the
     * folder that the filter accepts and that are not already listed.
     *
     * @param folder the folder of the default documents, or null
     * @param filter the filter of the files
     * @param type the {@code ResourceType} name, also the key of the recent resources
     * @return the resources
     */
    public static List<Resource> getRecentResources(File folder, FileTypeFilter filter, String type)
    {
        List<Resource> result = new ArrayList<Resource>();
        for (Resource r : RecentResource.getResources(type))
        {
            if (r != null && r.exists() && !result.contains(r))
            {
                result.add(r);
            }
        }
        if (folder != null)
        {
            for (Resource r : ResourceUtils.getResources(folder, filter, type, true))
            {
                if (!result.contains(r))
                {
                    result.add(r);
                }
            }
        }
        return result;
    }
}
