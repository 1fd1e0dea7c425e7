/*
 * Gives a date property a set value, a default value and an optional calculator that computes it
 * from a component.
 */
package com.renlerex.sai.pmi;

import java.util.Date;

/**
 * A date property.
 */
public interface IDateProperty extends IProperty
{
    Date getDateValue();

    void setDateValue(Date value);

    void setDefaultValue(Date value);

    void setDateCalculator(IDateCalculator calculator);

    IDateCalculator getDateCalculator();
}
