/*
 * An IntersectionService that declares no methods of its own; everything it offers comes from
 * AbstractSMCService, which the constructor hands the SMC instance.
 */
package com.renlerex.smc.services.intersection;

import com.renlerex.smc.api.AbstractSMCService;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.intersection.IntersectionService;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * SMC specific implementation of {@link IntersectionService}.
 */
@ExtensionInterface
public final class SMCIntersectionService extends AbstractSMCService implements IntersectionService
{
    public SMCIntersectionService(SMC smc)
    {
        super(smc);
    }
}
