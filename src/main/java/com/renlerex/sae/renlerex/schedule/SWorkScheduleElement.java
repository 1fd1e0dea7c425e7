/*
 * A schedule entity type that adds nothing but a fixed serialization version.
 */
package com.renlerex.sae.renlerex.schedule;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SWorkScheduleElement extends SEntity
{
    static final long serialVersionUID = -3100162441781609750l;
}
