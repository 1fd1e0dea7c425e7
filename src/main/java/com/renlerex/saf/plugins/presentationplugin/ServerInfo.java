package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Information that a BCF server connection stores on a presentation (through {@link HasInfo});
 * deleted when the presentation no longer has a server connection.
 */
@ExtensionInterface
public class ServerInfo extends Entity
{
    private static final long serialVersionUID = 1L;
}
