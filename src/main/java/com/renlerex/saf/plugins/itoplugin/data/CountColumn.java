/*
 * Supplies a column that counts components per row: each component contributes 1, and the row
 * value is the size of the row's component list. The constructor sets the SUM operator, turns
 * grouping off and sorts descending.
 */
package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public final class CountColumn extends ItoColumn
{
    private static final String defaultName =
        ItoPlugin.getInstance().getString("CountColumn.DEFAULT_NAME");
    private static final long serialVersionUID = -9029677730007108633L;

    private static final Integer one = new Integer(1);

    public CountColumn()
    {
        super(defaultName);
        setOperator(ItoColumnValueOperator.SUM);
        setGrouping(false);
        setAscending(false);
    }

    @Override
    protected ItoColumn createCopy()
    {
        CountColumn copy = new CountColumn();
        copyTo(copy);
        return copy;
    }

    @Override
    public Object getValue(IComponent component)
    {
        return one;
    }

    @Override
    public Object getValue(ItoColumn column, ItoRow row)
    {
        // This overrides the base computation, so the operator and any referred column are
        // ignored. For example, a row holding 3 components shows 3.
        return new Integer(row.getComponents().size());
    }

    @Override
    public Class<?> getColumnClass()
    {
        return Integer.class;
    }
}
