package com.renlerex.saf.plugins.unitsettingplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;

/**
 * A text field for a value with a unit: it shows the value with the given format (e.g. the length
 * format, "2.50 m") and reads what is typed with it, so "250 cm" or a bare number in the format's
 * unit are accepted. The value is a Number in the internal unit, or null when the field is empty.
 */
@ExtensionInterface
public class ValueWithUnitField extends JFormattedTextField
{
    private static final long serialVersionUID = 1L;

    public ValueWithUnitField(Format format)
    {
        super(format);
        setHorizontalAlignment(SwingConstants.RIGHT);
        setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
    }

    /**
     * @return the value as a double, 0 when the field holds no number
     */
    public double getDoubleValue()
    {
        Object value = getValue();
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }
}
