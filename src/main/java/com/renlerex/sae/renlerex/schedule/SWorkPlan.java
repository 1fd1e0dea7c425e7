/*
 * A schedule entity type that adds only a fixed serialization version.
 */
package com.renlerex.sae.renlerex.schedule;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SWorkPlan extends SEntity
{
    static final long serialVersionUID = -5752753149014778542l;
}
