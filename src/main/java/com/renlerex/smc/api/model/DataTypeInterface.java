package com.renlerex.smc.api.model;

/**
 * The storage type of a property value.
 */
public interface DataTypeInterface
{
    /**
     * @return the Java class that values of this type are stored as
     */
    Class<?> getDataClass();
}
