package com.renlerex.csm.plugins.extensionmanagerplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

/**
 * The resources of one kind in an SRE.
 */
@ExtensionInterface
public class SreResourceVector extends Vector<SreResource>
{
    private static final long serialVersionUID = 1L;
}
