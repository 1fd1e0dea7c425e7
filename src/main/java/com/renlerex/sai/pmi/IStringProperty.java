/*
 * Gives a string property a set value, a default value and an optional calculator that computes it
 * from a component.
 */
package com.renlerex.sai.pmi;

/**
 * A string property.
 */
public interface IStringProperty extends IProperty
{
    String getStringValue();

    void setStringValue(String value);

    void setDefaultValue(String value);

    void setStringCalculator(IStringCalculator calculator);

    IStringCalculator getStringCalculator();
}
