/*
 * Keeps one new-flag for subclasses; it is false until setNew changes it.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * base class of objects that require new-flag
 */
@ExtensionInterface
public class WBase
{
    private boolean newFlag = false;

    public boolean isNew()
    {
        return newFlag;
    }

    public void setNew(boolean newFlag)
    {
        this.newFlag = newFlag;
    }
}
