/*
 * Type filter for rows whose type is given as text, or as another filter that it hands the
 * decision to.
 */
package com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Accepts the components whose type matches the target type, ignoring case; "*" and an empty
 * type accept every component.
 */
@ExtensionInterface
public class DefaultTypeFilter extends AbstractTypeFilter
{
    private static final long serialVersionUID = 1L;

    public DefaultTypeFilter(Object targetType)
    {
        super(targetType);
    }

    @Override
    public boolean accept(Entity entity)
    {
        // When the target is itself a filter, that filter decides, so a filter wrapped in another
        // keeps its own rules.
        if (targetType instanceof AbstractTypeFilter) {
            return ((AbstractTypeFilter) targetType).accept(entity);
        }
        String type = getTargetType();
        if (ConstraintUtils.isMatchAnyString(type)) {
            return true;
        }
        // The pattern is trimmed first, so " Wall " matches like "Wall"; an entity that is not an
        // SEntity is rejected.
        return entity instanceof SEntity
            && ConstraintUtils.isValueIncluded(type.trim(), ((SEntity) entity).getType(false), false);
    }
}
