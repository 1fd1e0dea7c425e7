package com.renlerex.saf.plugins.checkingplugin.rule.ui;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * The requirements of one table cell, such as the classification, type, name and number a space
 * must have. Each requirement has a type, a name key and a value; an empty value matches
 * anything.
 */
@ExtensionInterface
public class TableCellRequirementArray implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final TableCellRequirement[] requirements;

    public TableCellRequirementArray(TableCellRequirement[] requirements)
    {
        this.requirements = requirements;
    }

    /**
     * Copies the requirements with new values, index by index.
     *
     * @param orig the requirements to copy
     * @param values the new values
     */
    public TableCellRequirementArray(TableCellRequirementArray orig, Serializable[] values)
    {
        requirements = new TableCellRequirement[orig.length()];
        for (int i = 0; i < requirements.length; i++)
        {
            requirements[i] = new TableCellRequirement(orig.getRequirement(i), values[i]);
        }
    }

    public int length()
    {
        return requirements.length;
    }

    public TableCellRequirement getRequirement(int index)
    {
        return requirements[index];
    }

    public Serializable getValue(int index)
    {
        return requirements[index].getValue();
    }

    /**
     * The value at the index, or that of the defaults when this array has no value there (it is
     * shorter, e.g. stored by an older version, or the value is null).
     */
    public Serializable getValue(int index, TableCellRequirementArray defaults)
    {
        Serializable value = index < requirements.length ? getValue(index) : null;
        return value != null ? value : defaults.getValue(index);
    }

    public Serializable[] getValues()
    {
        Serializable[] values = new Serializable[requirements.length];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = requirements[i].getValue();
        }
        return values;
    }

    /**
     * Tells whether the given attributes meet the requirements, index by index. A requirement
     * without value, or with "*", matches anything; others match the attribute ignoring case,
     * with the wildcards of {@link ConstraintUtils#isValueIncluded}.
     *
     * @param attributes the attribute values, in the order of the requirements
     * @return true if every requirement is met
     */
    public boolean matches(String[] attributes)
    {
        for (int i = 0; i < requirements.length; i++)
        {
            Serializable value = requirements[i].getValue();
            if (ConstraintUtils.isMatchAnyString(value))
            {
                continue;
            }
            String attribute = i < attributes.length ? attributes[i] : null;
            if (!ConstraintUtils.isValueIncluded(value.toString().trim(), attribute, false))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (TableCellRequirement requirement : requirements)
        {
            if (requirement.getValue() != null)
            {
                if (text.length() > 0)
                {
                    text.append(", ");
                }
                text.append(requirement.getValue());
            }
        }
        return text.toString();
    }
}
