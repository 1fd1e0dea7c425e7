package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * When changed settings take effect.
 */
@ExtensionInterface
public enum SaveMode
{
    /** At once, when they are saved. */
    IMMEDIATE,
    /** After the application is restarted; the user is told so. */
    RESTART_NEEDED
}
