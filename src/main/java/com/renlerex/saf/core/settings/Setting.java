package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A user setting: a value under a key, which a settings panel edits and a {@link Settings} store
 * saves.
 *
 * @see AbstractSetting
 */
@ExtensionInterface
public interface Setting
{
    /** The key the value is stored under (lower case). */
    String getKey();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    boolean isEnabled();

    boolean isHidden();

    boolean isReadOnly();

    /** Whether a new value takes effect only after the application is restarted. */
    boolean isRestartNeeded();

    /** Whether the name and description are set by the code rather than read from resources. */
    boolean isUseCustomStrings();

    void setUseCustomStrings(boolean useCustomStrings);

    void addSettingChangeListener(SettingChangeListener listener);
}
