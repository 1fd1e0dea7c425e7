/*
 * Gives an int property a set value, a default value and an optional calculator that computes it
 * from a component.
 */
package com.renlerex.sai.pmi;

/**
 * An integer property.
 */
public interface IIntegerProperty extends IProperty
{
    int getIntValue();

    void setIntValue(int value);

    void setDefaultValue(int value);

    void setIntegerCalculator(IIntegerCalculator calculator);

    IIntegerCalculator getIntegerCalculator();
}
