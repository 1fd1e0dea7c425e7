package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Decides which slides of a presentation are taken.
 */
@ExtensionInterface
public interface SlideFilterInterface
{
    boolean accept(Slide slide);
}
