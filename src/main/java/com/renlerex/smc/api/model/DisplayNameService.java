package com.renlerex.smc.api.model;

import java.util.UUID;

/**
 * Gives the names used to show entities and entity types to the user.
 */
public interface DisplayNameService
{
    /**
     * @param entityUUID the UUID of an entity of the current model
     * @return the entity's display name, or null when no such entity is found
     */
    String getDisplayName(UUID entityUUID);

    /**
     * @param userTypeName the name of an entity type
     * @return the localized name of the type, or the given name when it cannot be localized
     */
    String getDisplayName(String userTypeName);
}
