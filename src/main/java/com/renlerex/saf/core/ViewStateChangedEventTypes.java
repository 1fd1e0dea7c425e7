package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * What changed in a view.
 */
@ExtensionInterface
public enum ViewStateChangedEventTypes
{
    /** The tool bar of the view was set. */
    TOOLBAR_MODIFIED,
    /** The view was marked updated. */
    VIEW_UPDATED,
    /** The view was shown in the perspective. */
    VIEW_SHOWN,
    /** The view was hidden from the perspective. */
    VIEW_HIDDEN
}
