package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A store of settings: it loads their values and saves them.
 *
 * @see PreferencesSettings
 */
@ExtensionInterface
public abstract class Settings
{
    private final ArrayList<Setting> settings = new ArrayList<Setting>();

    public void addSetting(Setting... newSettings)
    {
        for (Setting setting : newSettings)
        {
            if (!settings.contains(setting))
            {
                settings.add(setting);
            }
        }
    }

    /**
     * Adds the settings of the groups.
     */
    public void addSettingGroup(SettingGroup... groups)
    {
        for (SettingGroup group : groups)
        {
            Collection<Setting> groupSettings = group.getSettings();
            addSetting(groupSettings.toArray(new Setting[groupSettings.size()]));
        }
    }

    public Collection<Setting> getSettings()
    {
        return Collections.unmodifiableList(settings);
    }

    /**
     * Listens to the changes of all the settings added so far.
     */
    public void addSettingChangeListener(SettingChangeListener listener)
    {
        for (Setting setting : settings)
        {
            setting.addSettingChangeListener(listener);
        }
    }

    /**
     * Loads the values of all settings.
     */
    public void load()
    {
        for (Setting setting : settings)
        {
            load(setting);
        }
    }

    /**
     * Saves the values of all settings.
     */
    public void save()
    {
        for (Setting setting : settings)
        {
            save(setting);
        }
    }

    public abstract void load(Setting setting);

    public abstract void save(Setting setting);
}
