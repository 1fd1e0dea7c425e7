package com.renlerex.smc.api.filter;

/**
 * A filter definition on the relations of entities.
 */
public interface RelationFilterInterface extends FilterInterface
{
}
