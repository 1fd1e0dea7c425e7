package com.renlerex.smc.api;

/**
 * Keeps {@link SMCService}s, so they can be freed or told to exit as a group.
 */
public interface SMCServiceOwner
{
    void addService(SMCService service);
}
