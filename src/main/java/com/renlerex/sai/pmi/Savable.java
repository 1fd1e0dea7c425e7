package com.renlerex.sai.pmi;

/**
 * Something that can be saved, or be marked as not savable.
 */
public interface Savable
{
    boolean isSavable();

    void setSavable(boolean savable);
}
