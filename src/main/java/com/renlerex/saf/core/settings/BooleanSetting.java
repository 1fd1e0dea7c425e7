/*
 * A boolean setting that can also hold an ordered list of child settings, which callers get back
 * only as a read-only view.
 */
package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ExtensionInterface
public class BooleanSetting extends AbstractSetting<Boolean>
{

    private final ArrayList<Setting> childSettings = new ArrayList<>();

    public BooleanSetting(String key, boolean value)
    {
        super(key, value);
    }

    public void addChildSettings(Setting... settings)
    {
        // Appends in the given order and does not skip duplicates.
        Collections.addAll(childSettings, settings);
    }

    public List<Setting> getChildSettings()
    {
        return Collections.unmodifiableList(childSettings);
    }
    
}
