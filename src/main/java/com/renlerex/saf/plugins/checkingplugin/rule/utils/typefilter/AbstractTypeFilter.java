package com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Restricts a rule table row to the components of a type. Stored rulesets hold these filters,
 * so the field names are part of their form.
 */
@ExtensionInterface
public abstract class AbstractTypeFilter implements EntityFilterInterface
{
    private static final long serialVersionUID = 1L;

    /** The type the components must have: a type name, or another type filter. */
    public Object targetType;

    protected AbstractTypeFilter(Object targetType)
    {
        this.targetType = targetType;
    }

    /**
     * @return the type name, or null if none is set
     */
    public String getTargetType()
    {
        return targetType == null ? null : targetType.toString();
    }

    @Override
    public abstract boolean accept(Entity entity);

    @Override
    public String toString()
    {
        String type = getTargetType();
        return type == null ? "" : type;
    }
}
