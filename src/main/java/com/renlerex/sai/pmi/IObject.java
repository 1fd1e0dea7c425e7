package com.renlerex.sai.pmi;

/**
 * An object of the product model.
 */
public interface IObject
{
    String getDisplayName();

    boolean isDeleted();
}
