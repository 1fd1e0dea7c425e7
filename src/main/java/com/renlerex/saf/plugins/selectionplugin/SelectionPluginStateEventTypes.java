package com.renlerex.saf.plugins.selectionplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Types of the events of the selection plugin.
 */
@ExtensionInterface
public enum SelectionPluginStateEventTypes
{
    /** Components were added to the selection basket. */
    COMPONENTS_ADDED,
    /** Components were removed from the selection basket. */
    COMPONENTS_REMOVED,
    /** The selection basket was emptied. */
    SELECTION_CLEARED,
    /** A selection set was added. */
    SELECTION_SET_ADDED,
    /** A selection set was changed. */
    SELECTION_SET_MODIFIED,
    /** A selection set was removed. */
    SELECTION_SET_REMOVED,
    /** A selection set was renamed. */
    SELECTION_SET_RENAMED,
    /** Another selection set became the active one. */
    ACTIVE_SET_CHANGED
}
