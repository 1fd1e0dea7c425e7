package com.renlerex.smc.api.buildingelement;

/**
 * An element of a ramp, such as a flight or a landing.
 */
public interface RampElementInfo
{
}
