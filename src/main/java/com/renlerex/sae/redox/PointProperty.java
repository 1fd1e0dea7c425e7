/*
 * Stores a raw value directly, without any calculation, and reports no property type.
 */
package com.renlerex.sae.redox;

import com.renlerex.sai.pmi.IValueCalculator;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.SavableObject;

@SavableObject
class PointProperty
    extends Property
{
    static final long serialVersionUID = -3282875083069793133L;

    @Override
    protected void setValue(Object value, boolean muutosViestiKoodi)
    {
        super.setValuePrimitive(value, muutosViestiKoodi);
    }

    @Override
    protected Object calculateValue(IValueCalculator laskin)
    {
        // Calculation is refused, so this property must only receive explicitly set values.
        throw new UnsupportedOperationException("trying to calculate value of PointProperty");
    }

    @Override
    public PropertyType getPropertyType()
    {
        return null;
    }
}
