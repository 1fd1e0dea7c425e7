/*
 * Type filter for space rows: accept requires an SSpace whose number, type and name each pass
 * matches, checked in that order. A part that is null or matches anything is passed by every
 * space. toString joins the non-empty parts with spaces, while TypeCellEditor edits them separated
 * by ';'.
 */
package com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Accepts the spaces that match a number, a type and a name; a part left empty matches every
 * space.
 */
@ExtensionInterface
public class SpaceTypeFilter extends AbstractTypeFilter
{
    private static final long serialVersionUID = 1L;

    private final String number;

    private final String name;

    public SpaceTypeFilter(String number, Object targetType, String name)
    {
        super(targetType);
        this.number = number;
        this.name = name;
    }

    public String getNumber()
    {
        return number;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Anything that is not a space is rejected, even when all three parts are empty.
        if (!(entity instanceof SSpace)) {
            return false;
        }
        SSpace space = (SSpace) entity;
        // The type is read with getType(true), the same call the space type list uses to fill its
        // choices.
        return matches(number, space.spaceNumber.getStringValue())
            && matches(getTargetType(), space.getType(true))
            && matches(name, space.name.getStringValue());
    }

    private static boolean matches(String pattern, String value)
    {
        // isMatchAnyString is tested first, so a null pattern never reaches trim.
        return ConstraintUtils.isMatchAnyString(pattern) || ConstraintUtils.isValueIncluded(pattern.trim(), value, false);
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        // For example, number "101", no type and name "Office" give "101 Office".
        for (String part : new String[] { number, getTargetType(), name }) {
            if (part != null && !part.isEmpty()) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(part);
            }
        }
        return text.toString();
    }
}
