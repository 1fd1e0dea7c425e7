package com.renlerex.smc.api.buildingelement;

/**
 * An element of a stair, such as a flight or a landing.
 */
public interface StairElementInfo
{
}
