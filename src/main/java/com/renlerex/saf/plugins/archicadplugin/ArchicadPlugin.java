package com.renlerex.saf.plugins.archicadplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * State of the connection to a running ArchiCAD. While the model comes from ArchiCAD, the file
 * import actions (IFC, DWG, PDF) stay disabled.
 */
@ExtensionInterface
public final class ArchicadPlugin
{
    /**
     * True while the program works connected to ArchiCAD.
     */
    public static volatile boolean archicadInUse = false;

    private ArchicadPlugin()
    {
    }
}
