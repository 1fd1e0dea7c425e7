/*
 * Resolves display names for the SMC. One lookup finds an entity's name by UUID in the current
 * model; the other gives a localized name for a user type name. Both read their inputs on each
 * call and cache nothing.
 */
package com.renlerex.smc.services.displayname;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.smc.api.AbstractSMCService;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.model.DisplayNameService;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.Model;
import com.renlerex.smc.services.model.EntityTypeClassConverter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link DisplayNameService}.
 */
@ExtensionInterface
public final class SMCDisplayNameService extends AbstractSMCService implements DisplayNameService
{
    private static final Logger logger = LoggerFactory.getLogger(SMCDisplayNameService.class);

    public SMCDisplayNameService(SMC smc)
    {
        super(smc);
    }

    /**
     * Returns null when the SMC has no model, or when the entity found for the UUID is not an
     * IObject, since only IObject entities supply a name.
     */
    public String getDisplayName(final UUID entityUUID)
    {
        String displayName = null;

        Model model = getSMC().getModel();
        if (model != null)
        {
            Entity entity = model.getEntity(entityUUID);
            if (entity instanceof IObject)
            {
                displayName = ((IObject) entity).getDisplayName();
            }
        }

        return displayName;
    }

    /**
     * Maps the type name to a class through EntityTypeClassConverter. When no class is found, it
     * logs a warning and returns the input unchanged, so the caller gets the raw name instead of a
     * localized one.
     */
    public String getDisplayName(String userTypeName)
    {
        String localizedType = userTypeName;
        Class cls = EntityTypeClassConverter.getClass(userTypeName);
        if (cls != null)
        {
            localizedType = SEntity.getLocalizedClassName(cls);
        }
        else
        {
            logger.warn("Cannot localize type {}", userTypeName);
        }
        return localizedType;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void free()
    {
    }
}
