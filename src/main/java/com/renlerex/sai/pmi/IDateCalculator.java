package com.renlerex.sai.pmi;

import java.util.Date;

/**
 * Calculates the Date value of a property of a component.
 */
public interface IDateCalculator extends IValueCalculator
{
    Date calculateValue(IComponent component);
}
