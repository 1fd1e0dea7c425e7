package com.renlerex.sai.pmi;

/**
 * Calculates the value of a calculated property; each value type has its own sub-interface.
 */
public interface IValueCalculator
{
}
