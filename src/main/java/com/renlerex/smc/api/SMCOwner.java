package com.renlerex.smc.api;

/**
 * An object that is provided an {@link SMC}.
 */
public interface SMCOwner
{
    /**
     * @return the SMC provided to this object, or null if none has been set
     */
    SMC getSMC();
}
