package com.renlerex.sai.pmi;

import com.renlerex.sae.geometry.Point;

/**
 * Calculates the Point[] value of a property of a component.
 */
public interface IPointListCalculator extends IValueCalculator
{
    Point[] calculateValue(IComponent component);
}
