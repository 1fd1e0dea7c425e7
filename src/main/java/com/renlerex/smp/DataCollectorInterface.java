package com.renlerex.smp;

/**
 * Receives the licensing events that are reported to the backend's usage collector.
 */
public interface DataCollectorInterface
{
    /**
     * Called when a check-out attempt is denied.
     *
     * @param timeStamp in milliseconds.
     */
    void sendDenialMessage(long timeStamp);
}
