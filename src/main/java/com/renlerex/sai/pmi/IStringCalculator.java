package com.renlerex.sai.pmi;

/**
 * Calculates the String value of a property of a component.
 */
public interface IStringCalculator extends IValueCalculator
{
    String calculateValue(IComponent component);
}
