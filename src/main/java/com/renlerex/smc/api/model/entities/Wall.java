package com.renlerex.smc.api.model.entities;

import com.renlerex.smc.api.model.Entity;

/**
 * A wall entity.
 */
public interface Wall extends Entity
{
}
