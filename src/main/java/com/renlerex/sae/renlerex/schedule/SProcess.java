/*
 * A schedule entity with start and end dates held as properties owned by this entity; work tasks
 * extend it.
 */
package com.renlerex.sae.renlerex.schedule;

import com.renlerex.sae.redox.DateProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SProcess extends SEntity
{
    static final long serialVersionUID = 8336751784706248813L;

    public DateProperty startTime = new DateProperty(this);
    public DateProperty endTime = new DateProperty(this);
}
