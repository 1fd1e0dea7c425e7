package com.renlerex.sai.pmi;

/**
 * Observes the properties of a model.
 */
public interface PropertyObserver
{
}
