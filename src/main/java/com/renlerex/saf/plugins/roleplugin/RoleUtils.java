package com.renlerex.saf.plugins.roleplugin;

import com.renlerex.resource.Resource;
import com.renlerex.saf.plugins.layoutsettingsplugin.LayoutSettingsPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * Helpers of the role plugin.
 */
@ExtensionInterface
public final class RoleUtils
{
    private RoleUtils()
    {
    }

    /**
     * Opens a layout set (.layout) of a role in the current perspective.
     *
     * @param resource the layout set
     * @param log where a failure to read it is logged
     * @return true if the layout set was opened
     */
    public static boolean openLayoutResource(Resource resource, Logger log)
    {
        if (resource == null || !resource.exists())
        {
            return false;
        }
        try (InputStream stream = resource.getInputStream())
        {
            return LayoutSettingsPlugin.getInstance().updateLayout(stream);
        }
        catch (IOException e)
        {
            log.error("Layout set {} could not be read", resource, e);
            return false;
        }
    }
}
