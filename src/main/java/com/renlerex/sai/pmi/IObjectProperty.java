package com.renlerex.sai.pmi;

/**
 * A property whose value is an object.
 *
 * @param <T> The value type
 */
public interface IObjectProperty<T> extends IProperty
{
    void setObjectValue(T value);

    void setDefaultValue(T value);

    void setObjectCalculator(IObjectCalculator<T> calculator);

    IObjectCalculator<T> getObjectCalculator();
}
