/*
 * Gives a boolean property a set value, a default value and an optional calculator that computes
 * the value from a component.
 */
package com.renlerex.sai.pmi;

/**
 * A boolean property.
 */
public interface IBooleanProperty extends IProperty
{
    boolean getBooleanValue();

    void setBooleanValue(boolean value);

    void setDefaultValue(boolean value);

    void setBooleanCalculator(IBooleanCalculator calculator);

    IBooleanCalculator getBooleanCalculator();
}
