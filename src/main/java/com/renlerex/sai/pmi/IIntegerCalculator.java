package com.renlerex.sai.pmi;

/**
 * Calculates the int value of a property of a component.
 */
public interface IIntegerCalculator extends IValueCalculator
{
    int calculateValue(IComponent component);
}
