package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A window of the application frame that stays visible when the view layout is switched.
 */
@ExtensionInterface
public interface FixedWindow
{
}
