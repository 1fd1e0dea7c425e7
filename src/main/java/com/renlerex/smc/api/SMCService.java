package com.renlerex.smc.api;

/**
 * A service of an {@link SMC}. The owner frees its services when the model changes and tells them
 * to exit when the application exits.
 */
public interface SMCService
{
    /**
     * Drops everything the service holds about the current model.
     */
    void free();

    /**
     * Tells the service that it will no longer be used.
     */
    void exit();
}
