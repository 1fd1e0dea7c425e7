package com.renlerex.sai.pmi;

/**
 * Calculates the boolean value of a property of a component.
 */
public interface IBooleanCalculator extends IValueCalculator
{
    boolean calculateValue(IComponent component);
}
