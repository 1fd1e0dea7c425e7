package com.renlerex.sae.redox;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Marks a value calculator that is slow to run. Properties with such a calculator are computed
 * only on request, and views show them without calculating them.
 */
@ExtensionInterface
public interface TimeConsumingCalculator
{
}
