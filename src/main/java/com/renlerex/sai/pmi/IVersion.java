package com.renlerex.sai.pmi;

import java.util.Date;

/**
 * The version of a saved model.
 */
public interface IVersion
{
    int getVersionNumber();

    Date getDate();

    void incrementVersion();
}
