package com.renlerex.smc.api;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Base class for objects that work through the {@link SMC} they are created with.
 */
@ExtensionInterface
public abstract class AbstractSMCOwner implements SMCOwner
{
    private final SMC smc;

    protected AbstractSMCOwner(SMC smc)
    {
        this.smc = smc;
    }

    @Override
    public SMC getSMC()
    {
        return smc;
    }
}
