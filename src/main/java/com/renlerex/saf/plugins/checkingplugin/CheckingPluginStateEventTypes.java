package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Types of the events of the checking plugin.
 */
@ExtensionInterface
public enum CheckingPluginStateEventTypes
{
    /** A ruleset was opened. */
    MODEL_OPENED,
    /** A ruleset was closed. */
    MODEL_CLOSED,
    /** Checking started. */
    CHECKING_STARTED,
    /** Checking ended. */
    CHECKING_ENDED,
    /** The selected results changed; the event holds them. */
    SELECTED_RESULT_CHANGED,
    /** A decision on an issue or a component changed. */
    DECISION_CHANGED,
    /** The parameters of a rule changed. */
    PARAMETERS_CHANGED,
    /** All viewpoints of an item were removed; the item is the event's source. */
    ALL_VIEWPOINTS_REMOVED
}
