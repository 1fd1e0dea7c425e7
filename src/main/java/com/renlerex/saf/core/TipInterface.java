package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Point;

/**
 * Something that carries a tip for the user, shown as a callout by {@link TipManager}.
 */
@ExtensionInterface
public interface TipInterface
{
    /** The tip text, or null when there is none. */
    String getTip();

    /** Tips with a higher priority are shown first. */
    int getTipPriority();

    /** Where the callout points, relative to the component that shows the tip. */
    Point getTipLocation();
}
