/*
 * Persists settings in a java.util.prefs user node, picking the node from the package of a given
 * class. save and load branch on the concrete setting type and map each type to a typed
 * Preferences call under the setting's lower-cased key. Types not handled here are reported on
 * standard error and otherwise skipped.
 */
package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.prefs.Preferences;

@ExtensionInterface
public final class PreferencesSettings extends Settings
{

	private final Preferences preferences;

	public PreferencesSettings(Class<?> clazz)
	{
		// All classes in the same package share this node, so keys must be unique across them.
		this.preferences = Preferences.userNodeForPackage(clazz); 
	}

	public PreferencesSettings(Class<?> clazz, Setting... settings)
	{
		this(clazz);
		for(Setting setting : settings)
		{
			addSetting(setting);
		}
		// Runs only after every given setting has been added.
		load();
	}

	@Override
	public void save(Setting setting)
	{
		String key = setting.getKey().toString();
		// Colors are stored as a packed ARGB int.
		if (setting instanceof DoubleSetting)
		{
			preferences.putDouble(key, ((DoubleSetting)setting).getValue().doubleValue());
		}
		else if (setting instanceof IntSetting)
		{
			preferences.putInt(key, ((IntSetting)setting).getValue().intValue());
		}
		else if (setting instanceof StringSetting)
		{
			// Preferences.put throws NullPointerException for a null value.
			preferences.put(key, ((StringSetting)setting).getValue());
		}
		else if (setting instanceof EnumSetting)
		{
			// Stores the selected index, not the value itself.
			preferences.putInt(key, ((EnumSetting)setting).getSelectedIndex());
		}
		else if (setting instanceof BooleanSetting)
		{
			preferences.putBoolean(key, ((BooleanSetting)setting).getValue().booleanValue());
		}
		else if (setting instanceof ColorSetting)
		{
			preferences.putInt(key, ((ColorSetting)setting).getIntValue());
		}
		else
		{
			System.err.print("Unsupported setting Class: " + setting.getClass());
		}
	}

	@Override
	public void load(Setting setting)
	{
		String key = setting.getKey().toString();
		// A missing key falls back to the setting's default. Because values go through setValue,
		// doubles and ints are clamped and listeners get valueCommited when the value changes or
		// an edit is pending.
		if (setting instanceof DoubleSetting)
		{
			((DoubleSetting)setting).setValue(Double.valueOf(preferences.getDouble(key, ((DoubleSetting)setting).getDefaultValue().doubleValue())));
		}
		else if (setting instanceof IntSetting)
		{
			((IntSetting)setting).setValue(Integer.valueOf(preferences.getInt(key, ((IntSetting)setting).getDefaultValue().intValue())));
		}
		else if (setting instanceof StringSetting)
		{
			((StringSetting)setting).setValue(preferences.get(key, ((StringSetting)setting).getDefaultValue()));
		}
		else if (setting instanceof EnumSetting)
		{
			((EnumSetting)setting).setSelectedIndex(preferences.getInt(key, ((EnumSetting)setting).getDefaultSelectedIndex()));

		}
		else if (setting instanceof BooleanSetting)
		{
			((BooleanSetting)setting).setValue(preferences.getBoolean(key, ((BooleanSetting)setting).getDefaultValue().booleanValue()));
		}
		else if (setting instanceof ColorSetting)
		{
			((ColorSetting)setting).setValue(preferences.getInt(key, ((ColorSetting)setting).getDefaultIntValue()));
		}
		else
		{
			// print adds no line break, so several messages run together on one line.
			System.err.print("Unsupported setting Class: " + setting.getClass());
		}
	}
}
