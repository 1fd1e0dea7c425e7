package com.renlerex.sai.pmi;

/**
 * Calculates the double value of a property of a component.
 */
public interface IDoubleCalculator extends IValueCalculator
{
    double calculateValue(IComponent component);
}
