package com.renlerex.smc.api.model.entities;

import com.renlerex.smc.api.model.Entity;

/**
 * A door entity.
 */
public interface Door extends Entity
{
}
