package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class EnumSetting extends AbstractSetting<Object> {

    private final Object[] values;

    public EnumSetting(final String prefsKey, final Object[] values, final Object defaultValue) {
        super(prefsKey, defaultValue);
        this.values = values;
    }

    @Override
    public void setEditValue(Object value) {
        // Null or unmatched values are ignored silently. A match stores the element from values,
        // not the argument.
        if (value != null) {
            for (int i = 0; i < values.length; i++) {
                // values must hold no null elements, or equals here throws NullPointerException.
                if (values[i].equals(value)) {
                    super.setEditValue(values[i]);
                    break;
                }
            }
        }
    }

    public Object[] getValues() {
        return values;
    }

    /**
     *
     * @param value The Object to be set as the enum value of this setting. Must be an object from the getValues() array. Otherwise the new value is ignored.
     */
    @Override
    public void setValue(final Object value) {
        if (value != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) {
                    super.setValue(values[i]);
                    // With duplicates in values, the first equal element is the one stored.
                    return;
                }
            }
        }
    }

    /**
     * Sets the enum value at index as the new value of this setting.
     * @param index
     */
    public void setSelectedIndex(int index) {
        // An out-of-range index is ignored and the current value is kept.
        if (index >= 0 && index < values.length) {
            super.setValue(values[index]);
        }
    }

    /**
     * @return The first found index of the object getValue() from the getValues() array.
     */
    public int getSelectedIndex() {
        // 0 is returned when value is not found, which cannot be told apart from a match at index
        // 0.
        int selectedIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * @return The first found index of the object getDefaultValue() from the getValues() array.
     */
    public int getDefaultSelectedIndex() {
        // As with getSelectedIndex, a missing default also yields 0.
        int selectedIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(defaultValue)) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }
}
