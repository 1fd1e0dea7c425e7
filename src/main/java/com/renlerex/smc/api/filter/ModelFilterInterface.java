package com.renlerex.smc.api.filter;

import com.renlerex.smc.api.model.OperatorType;

import java.util.List;
import java.util.UUID;

/**
 * A filter definition that accepts entities by the model they belong to: the operator compares
 * the entity's model UUID with the given model UUIDs.
 */
public interface ModelFilterInterface extends FilterInterface
{
    OperatorType getOperator();

    List<UUID> getModelUUIDs();
}
