package com.renlerex.saf.plugins.modelfactory;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Types of the events of a model factory plugin.
 */
@ExtensionInterface
public enum ModelFactoryStateEventTypes
{
    /** Another model became the current model (or none). */
    MODEL_SET
}
