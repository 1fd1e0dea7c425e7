package com.renlerex.sai.pmi;

/**
 * Where the value of a property comes from.
 */
public enum PropertyStatus
{
    /** No value is known yet. */
    NOT_DETERMINED,
    /** The default value is in use. */
    DEFAULT,
    /** The value was removed. */
    REMOVED,
    /** The value was set. */
    SET,
    /** The value was calculated. */
    CALCULATED
}
