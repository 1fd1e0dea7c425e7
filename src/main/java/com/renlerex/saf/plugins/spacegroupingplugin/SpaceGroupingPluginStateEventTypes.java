package com.renlerex.saf.plugins.spacegroupingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Types of the events of the space grouping plugin.
 */
@ExtensionInterface
public enum SpaceGroupingPluginStateEventTypes
{
    /** Grouping of the spaces started. */
    GROUPING_STARTED,
    /** Grouping of the spaces is done. */
    GROUPING_DONE,
    /** The property that gives the type of a space changed. */
    SPACE_TYPE_PROPERTY_CHANGED,
    /** The property that identifies a space changed. */
    SPACE_IDENTIFIER_PROPERTY_CHANGED
}
