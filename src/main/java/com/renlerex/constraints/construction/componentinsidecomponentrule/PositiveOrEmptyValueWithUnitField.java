package com.renlerex.constraints.construction.componentinsidecomponentrule;

import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;

import javax.swing.JTextField;

/**
 * A text field for a length that may be left empty. The value is in millimetres and shown in the
 * user's length unit; empty text, text that is not a length and negative lengths give no value.
 */
final class PositiveOrEmptyValueWithUnitField extends JTextField
{
    private static final long serialVersionUID = 1L;

    PositiveOrEmptyValueWithUnitField()
    {
        super(6);
    }

    /**
     * @param value the length to show, or null for none
     */
    void setValue(Double value)
    {
        setText(value == null ? "" : format().format(value));
    }

    /**
     * @return the length entered, or null when there is none
     */
    Double getValue()
    {
        String text = getText().trim();
        if (text.isEmpty())
        {
            return null;
        }
        try
        {
            Double value = format().parse(text);
            return value != null && value >= 0 ? value : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static LengthFormat format()
    {
        return UnitSettingPlugin.getInstance().getLengthFormat();
    }
}
