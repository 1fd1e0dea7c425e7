package com.renlerex.smc.api.intersection;

/**
 * The service for intersection analyses in checks.
 */
public interface IntersectionService
{
}
