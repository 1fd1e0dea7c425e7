/*
 * Groups settings under a key of any type, keeping them in insertion order. The group hands out a
 * read-only view and can attach one listener to every member.
 */
package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

@ExtensionInterface
public class SettingGroup
{

    private final Object              key;
    private final ArrayList<Setting> settings      = new ArrayList<>();

    public SettingGroup(Object key)
    {
        this.key = key;
    }

    public SettingGroup(Object key, Setting... settings)
    {
        this(key);
        
        // Duplicates are kept, so a setting added twice appears twice.
        Collections.addAll(this.settings, settings);
    }

    public void addSetting(Setting... settings)
    {
        Collections.addAll(this.settings, settings);
    }
    
    
    public Object getKey()
    {
        return key;
    }
    
    public Collection<Setting> getSettings()
    {
        return Collections.unmodifiableList(settings);
    }

    public void addSettingChangeListener(SettingChangeListener listener)
    {
        // Only settings already in the group receive the listener; ones added later do not.
        for (Setting setting : getSettings())
        {
            setting.addSettingChangeListener(listener);
        }
    }
}
