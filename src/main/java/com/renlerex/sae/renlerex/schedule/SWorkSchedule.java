/*
 * A schedule entity whose start, end, duration and total float are numeric properties owned by it,
 * not dates as in processes.
 */
package com.renlerex.sae.renlerex.schedule;

import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SWorkSchedule extends SEntity
{
    static final long serialVersionUID = 4168434255243582687L;

    public DoubleProperty startTime = new DoubleProperty(this);
    public DoubleProperty endTime = new DoubleProperty(this);
    public DoubleProperty duration = new DoubleProperty(this);
    public DoubleProperty totalFloat = new DoubleProperty(this);
}
