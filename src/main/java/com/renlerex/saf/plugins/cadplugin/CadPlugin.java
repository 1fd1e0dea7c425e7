package com.renlerex.saf.plugins.cadplugin;

import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Base class of the plug-ins that import CAD and building model files (IFC, DWG, PDF) into the
 * product model. Their import actions announce their progress with
 * {@link CadPluginStateChangedEvent}s fired by the plug-in.
 */
@ExtensionInterface
public abstract class CadPlugin
    extends DefaultPlugIn
{
    @Override
    public void exit()
    {
        // Nothing to release; plug-ins that cache data override this.
    }
}
