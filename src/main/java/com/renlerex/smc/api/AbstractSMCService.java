package com.renlerex.smc.api;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Base class of the SMC services. A service registers itself with its SMC when the SMC keeps
 * services, so it is freed when the model changes and told to exit with the application. Services
 * that hold nothing about the model keep the empty {@link #free()} and {@link #exit()}.
 */
@ExtensionInterface
public abstract class AbstractSMCService extends AbstractSMCOwner implements SMCService
{
    protected AbstractSMCService(SMC smc)
    {
        super(smc);
        if (smc instanceof SMCServiceOwner)
        {
            ((SMCServiceOwner) smc).addService(this);
        }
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
