package com.renlerex.smc.api.model;

/**
 * A field of an entity, such as a location or quantity value.
 */
public interface Field
{
}
