package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listener for the changes of a setting's value.
 */
@ExtensionInterface
public interface SettingChangeListener
    extends EventListener
{
    /** A new value was set. */
    void valueCommited(Setting setting);

    /** The value was reset to the default. */
    void valueReseted(Setting setting);

    /** The value being edited changed; it is not set yet. */
    void valueEdited(Setting setting);
}
