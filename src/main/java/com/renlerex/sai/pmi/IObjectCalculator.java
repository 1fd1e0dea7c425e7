package com.renlerex.sai.pmi;

/**
 * Calculates the object value of a property of a component.
 *
 * @param <T> The value type
 */
public interface IObjectCalculator<T> extends IValueCalculator
{
    T calculateValue(IComponent component);
}
