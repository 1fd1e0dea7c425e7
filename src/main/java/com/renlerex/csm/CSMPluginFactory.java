/*
 * Builds the application's four plugins in a fixed order and returns them as an array, creating
 * the model factory first so that the constraint set handling plugin can be built around it.
 */
package com.renlerex.csm;

import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csmmodelfactoryplugin.CSMModelFactoryPlugin;
import com.renlerex.csm.plugins.extensionmanagerplugin.ExtensionManagerPlugin;
import com.renlerex.csm.plugins.loadlibplugin.LoadConstraintLibrariesPlugin;
import com.renlerex.saf.core.PlugInInterface;
import com.renlerex.saf.core.PluginFactory;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class CSMPluginFactory implements PluginFactory
{
    /**
     * Returns all plugins of this application.
     */
    @Override
    public PlugInInterface[] getPlugins()
    {
        PlugInInterface[] piis = new PlugInInterface[4];
        piis[0] = new CSMModelFactoryPlugin();
        piis[1] = LoadConstraintLibrariesPlugin.create();
        // The cast relies on index 0 holding the CSMModelFactoryPlugin created two lines above;
        // changing the order of these entries would make it fail.
        piis[2] = new CSETHandlingPlugin((CSMModelFactoryPlugin) piis[0]);
        piis[3] = ExtensionManagerPlugin.getInstance();
        return piis;
    }
}
