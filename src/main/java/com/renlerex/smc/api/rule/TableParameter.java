package com.renlerex.smc.api.rule;

import com.renlerex.smc.api.checking.ParameterTable;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Rule parameter for tables.
 */
@ExtensionInterface
public final class TableParameter extends RuleParameter<ParameterTable>
{
    private final List<String> columnIds;

    private final List<PropertyType> columnPropertyTypes;

    /**
     * Creates new instance of the parameter. Do not use this constructor. The only
     * way is to create it via a create method of AbstractRule.
     */
    TableParameter(
        String id,
        RuleInterface ruleInterface,
        List<String> columnIds,
        List<PropertyType> columnPropertyTypes)
    {
        super(id, ruleInterface);

        Objects.requireNonNull(columnIds);
        // Nothing here checks that the two lists have the same length.
        Objects.requireNonNull(columnPropertyTypes);

        // The list is copied, then wrapped read-only. Later changes to the caller's list are not
        // seen, and the getters cannot be used to modify it.
        this.columnIds = Collections.unmodifiableList(new ArrayList<String>(columnIds));

        this.columnPropertyTypes =
            Collections.unmodifiableList(new ArrayList<PropertyType>(columnPropertyTypes));
    }

    /**
     * Returns a list of the IDs of the columns
     *
     * @return the column IDs
     */
    public List<String> getColumnIDs()
    {
        return columnIds;
    }

    /**
     * Returns a list of the property types of the columns
     *
     * @return the column property types
     */
    public List<PropertyType> getColumnPropertyTypes()
    {
        return columnPropertyTypes;
    }

    /**
     * Returns value of the parameter. The value is a table.
     *
     * @return the table of this rule parameter
     */
    @Override
    public ParameterTable getValue()
    {
        // The table is read on each call from the parameter service by id, and needs the rule's
        // context to be set.
        return getParameterService().getTable(getId());
    }
}
