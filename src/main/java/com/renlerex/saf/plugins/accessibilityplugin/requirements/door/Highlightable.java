package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * An editor part that can be highlighted while the check box that enables it has the focus.
 */
@ExtensionInterface
public interface Highlightable
{
    void setHighlighted(boolean highlighted);
}
