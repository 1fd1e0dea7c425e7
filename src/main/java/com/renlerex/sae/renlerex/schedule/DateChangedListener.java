package com.renlerex.sae.renlerex.schedule;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.EventListener;

/**
 * Listens to the date shown by a {@link ScheduleAnimator}.
 */
@ExtensionInterface
public interface DateChangedListener extends EventListener
{
    void dateChanged(DateChangedEvent event);
}
