package com.renlerex.smc.api.model;

/**
 * The discipline (domain) that an entity's model belongs to.
 */
public interface Discipline
{
}
