/*
 * Holds a classification reference as a source and notation pair and shows it as the source, a
 * comma and the notation. For example, source S and notation 21.22 give "S, 21.22"; toString
 * returns the same text.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SClassification extends Entity
{
    private static final long serialVersionUID = 6574939244184004688L;

    public StringProperty notation;

    public StringProperty source;

    public SClassification()
    {
        notation = new StringProperty(this);
        source = new StringProperty(this);
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }

    @Override
    public String getDisplayName()
    {
        return source.getStringValue() + ", " + notation.getStringValue();
    }

}
