package com.renlerex.smc.api.resources;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Constants for resources bundle locations.
 */
@ExtensionInterface
public final class ResourceType
{
    /** Can be used for common resources related to a single UI extension instance */
    public static final String GENERAL = "com.renlerex.smc.ui.General";

    /** Resources related to actions */
    public static final String ACTIONS = "com.renlerex.smc.ui.Actions";

    /** Resources related to tools */
    public static final String TOOLS = "com.renlerex.smc.ui.Tools";

    /** Resources related to settings */
    public static final String SETTINGS = "com.renlerex.smc.ui.Settings";

    /** Resources related to the login */
    public static final String LOGIN = "com.renlerex.smc.ui.Login";

    /** Resources related to model */
    public static final String MODEL = "com.renlerex.smc.ui.Model";

    /** Resources related to filter property usage */
    public static final String FILTER = "com.renlerex.smc.ui.Filter";

    /** All existing resource bundle keys. */
    public static final String[] ALL_BUNDLES =
        {GENERAL, ACTIONS, TOOLS, SETTINGS, LOGIN, MODEL, FILTER};
}
