package com.renlerex.csm.plugins.csethandlingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * What a CSETHandlingPluginStateChangedEvent tells.
 */
@ExtensionInterface
public enum CSETHandlingPluginEventEnumeration
{
    /** A ruleset or a rule was selected in a tree; the changed object is the selection. */
    SELECTED_CSET_OR_CONSTRAINT_CHANGED,
    /** The content of the ruleset worked with changed. */
    CURRENT_CSET_CHANGED,
    /** The rulesets of a site were loaded. */
    CSETS_LOADED,
    /** A ruleset and its file were deleted. */
    CSET_AND_FILE_DELETED,
    /** The selection was copied to the clipboard. */
    COPY_TO_CLIPBOARD,
    /** Another tree was clicked; the changed object is the tree. */
    CLICKED_TREE_CHANGED
}
