package com.renlerex.smc.api;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Base class of the SMC services. A service that holds data about the model overrides
 * {@link #free()} and {@link #exit()}, and its owner registers it through
 * {@link SMCServiceOwner#addService(SMCService)}; the others keep nothing to free.
 */
@ExtensionInterface
public abstract class AbstractSMCService extends AbstractSMCOwner implements SMCService
{
    protected AbstractSMCService(SMC smc)
    {
        super(smc);
    }

    @Override
    public void free()
    {
    }

    @Override
    public void exit()
    {
    }
}
