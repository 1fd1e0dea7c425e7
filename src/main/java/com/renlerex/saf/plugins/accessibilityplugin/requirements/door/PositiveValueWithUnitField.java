package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;

import java.text.Format;
import java.text.ParseException;

/**
 * A field for a dimension of a door requirement: a negative value is not committed, so the field
 * reverts to its previous value.
 */
class PositiveValueWithUnitField
    extends ValueWithUnitField
{
    private static final long serialVersionUID = 1L;

    PositiveValueWithUnitField(Format format)
    {
        super(format);
    }

    @Override
    public void commitEdit()
        throws ParseException
    {
        Object value = getFormatter().stringToValue(getText());
        if (value instanceof Number && ((Number)value).doubleValue() < 0.0) {
            throw new ParseException(getText(), 0);
        }
        super.commitEdit();
    }
}
