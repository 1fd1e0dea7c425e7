package com.renlerex.sai.pmi;

/**
 * A property of a model object.
 */
public interface IProperty extends IObject
{
    Object getValue();

    void removeValue();
}
