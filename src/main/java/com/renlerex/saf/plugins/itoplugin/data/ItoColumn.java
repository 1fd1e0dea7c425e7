package com.renlerex.saf.plugins.itoplugin.data;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import javax.script.ScriptException;
import javax.swing.table.TableCellEditor;

/**
 * Base for report columns. Subclasses implement createCopy by constructing an instance and calling
 * copyTo, then copying their own fields.
 */
@ExtensionInterface
public abstract class ItoColumn implements Serializable
{
    private static final long serialVersionUID = 3029972312227291485L;
    /**
     * Resolved once when the class loads and shared by all columns.
     */
    private static final String trueText =
        Application.getResources().getString("BooleanTableCellRenderer.TRUE");
    private static final String falseText =
        Application.getResources().getString("BooleanTableCellRenderer.FALSE");

    private String name;
    private boolean isGrouping = true;
    private boolean isAscending = true;
    private boolean isEditable = false;
    private ItoColumnValueOperator operator = null;
    private ItoColumn referredColumn = null;

    /**
     * Transient, so it is never written and reads back as false.
     */
    private transient boolean visited = false;

    public ItoColumn(String name)
    {
        this.name = name;
    }

    /**
     * The referred column is shared by reference, not copied, so the copy points at the same
     * column instance.
     */
    final void copyTo(ItoColumn copy)
    {
        copy.name = name;
        copy.isGrouping = isGrouping;
        copy.isAscending = isAscending;
        copy.isEditable = isEditable;
        copy.operator = operator;
        copy.referredColumn = referredColumn;
    }

    protected abstract ItoColumn createCopy();

    public ItoColumn getReferredColumn()
    {
        return referredColumn;
    }

    public void setReferredColumn(ItoColumn referredColumn)
    {
        this.referredColumn = referredColumn;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isUsedInGrouping()
    {
        return isGrouping;
    }

    public void setGrouping(boolean isGrouping)
    {
        this.isGrouping = isGrouping;
    }

    public boolean isAscending()
    {
        return isAscending;
    }

    public void setAscending(boolean isAscending)
    {
        this.isAscending = isAscending;
    }

    public boolean isEditable()
    {
        return isEditable;
    }

    public void setEditable(boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    public void setOperator(ItoColumnValueOperator operator)
    {
        this.operator = operator;
    }

    public ItoColumnValueOperator getOperator()
    {
        return operator;
    }

    /**
     * Plain columns are not scripted.
     */
    public boolean isScripted()
    {
        return false;
    }

    public abstract Object getValue(IComponent component);

    public abstract Class<?> getColumnClass();

    /**
     * Computes and returns the value of this ItoColumn for the row it belongs to. The value for
     * a row usually depends on the values of one or more components.
     *
     * @param thisColumn the column for which we are computing the value, it can be different from
     *    this ItoColumn, if the value is calculated on a referred column (and therefore
     *    thisColumn is the referred column in that case)
     * @param row the row for which the value is computed
     * @return the value for the row
     * @throws ScriptException if computing the value is based on a script and that script
     *    terminates unnaturally for some reason
     */
    public Object getValue(ItoColumn thisColumn, ItoRow row) throws ScriptException
    {
        // Several distinct values are always joined into text here.
        return computeValue(thisColumn, row, true);
    }

    /**
     * Computes the value of this column.
     *
     * @param thisColumn the column for which we are computing the value, it can be different from
     *    this ItoColumn, if the value is calculated on a referred column (and therefore
     *    thisColumn is the referred column in that case)
     * @param row the row for which the value is computed
     * @param getStringValue if true, several distinct values are joined to a comma separated
     *    String; if false, they are returned as a set
     * @return an Object that is the computed value for the row
     */
    private Object computeValue(ItoColumn thisColumn, ItoRow row, boolean getStringValue)
    {
        Object return_value = null;
        // Referred components are resolved first, so both the operator and the fallback work on
        // them.
        ArrayList<IComponent> componentList = getReferredComponents(thisColumn, row,
            row.getComponents());

        // If operator is set, apply it
        if (operator != null) {
            return_value = operator.getValue(thisColumn, componentList);
        }

        // An operator result of null falls back to the distinct values. None gives null, one gives
        // that value itself, several give text or a set.
        if (return_value == null) {
            HashSet<Object> valueSet = new HashSet<Object>();
            for (IComponent component : componentList) {
                Object value = getValue(component);
                // Collection values are flattened, so list values such as multi-name
                // classifications merge with single values.
                if (value instanceof Collection) {
                    valueSet.addAll((Collection<?>)value);
                }
                else {
                    // Null counts as a distinct value. "A" and null give two entries; null is
                    // later formatted as empty text and skipped when joined.
                    valueSet.add(value);
                }
            }
            if (valueSet.size() == 1) {
                return_value = valueSet.iterator().next();
            }
            else if (valueSet.size() > 1) {
                if (getStringValue) {
                    return_value = toCommaSeparatedString(valueSet);
                }
                else {
                    return_value = valueSet;
                }
            }
        }

        return return_value;
    }

    /**
     * Returns the component(s) that the values of this column refers to.
     *
     * @param thisColumn the column for which we are computing the value
     * @param row the row for which the value is computed
     * @param componentList is the list of components whose value is to be replaced (either with
     *    the values of the components referred by them, or with other values)
     * @return a new componentList for which the value is to be computed
     */
    protected ArrayList<IComponent> getReferredComponents(ItoColumn thisColumn, ItoRow row,
        ArrayList<IComponent> componentList)
    {
        // The reference of thisColumn is used, not of this column.
        ItoColumn refCol = thisColumn.getReferredColumn();
        if (refCol != null) {
            Object value;
            if (refCol instanceof RelationColumn) {
                // Special handling for relation columns
                RelationColumn relationColumn = (RelationColumn)refCol;
                value = relationColumn.describeComponents(row);
            }
            else {
                // Compute the value (which may also be other components)
                value = refCol.computeValue(refCol, row, false);
            }
            ArrayList<IComponent> newComponentList = null;
            if (value instanceof IComponent) {
                newComponentList = new ArrayList<IComponent>(1);
                newComponentList.add((IComponent)value);
            }
            else if (value instanceof Collection) {
                // Possible component(s) get the component list to be computed for.
                for (Object obj : (Collection<?>)value) {
                    if (obj instanceof IComponent) {
                        if (newComponentList == null) {
                            // The size is only a capacity hint.
                            newComponentList = new ArrayList<IComponent>(componentList.size());
                        }
                        newComponentList.add((IComponent)obj);
                    }
                }
            }

            // Update the component list only if a component can be found
            if (newComponentList != null) {
                componentList = newComponentList;
            }
        }
        return componentList;
    }

    /**
     * Null becomes empty text. Numbers use the format for the column class, if any, otherwise
     * toString.
     */
    private String formatValue(Object value)
    {
        String formattedValue;
        if (value == null) {
            formattedValue = "";
        }
        else {
            Class<?> columnClass = getColumnClass();
            if (value instanceof Number) {
                Number numValue = (Number)value;
                Format format = UnitSettingUtils.getFormatByType(columnClass);
                if (format != null) {
                    formattedValue = format.format(Double.valueOf(numValue.doubleValue()));
                }
                else {
                    formattedValue = numValue.toString();
                }
            }
            else if (value instanceof Date) {
                formattedValue = UnitSettingPlugin.getInstance().getDateFormat().format(value);
            }
            else if (columnClass == Boolean.class && value instanceof Boolean) {
                // Converts the internal value to localized text
                boolean boolValue = (Boolean)value;
                formattedValue = (boolValue ? trueText : falseText);
            }
            else if (columnClass == Entity.class && value instanceof Item) {
                formattedValue = ((Item)value).getDisplayName();
            }
            else if (columnClass == Class.class) {
                // A Class column is expected to hold Class values; anything else fails this cast.
                formattedValue = SEntity.getLocalizedClassName((Class<?>)value);
            }
            else {
                formattedValue = value.toString();
            }
        }
        return formattedValue;
    }


    /**
     * Sorted text of the formatted elements, skipping empty ones. Once the text passes 20
     * characters and more than two entries remain, a count of the rest replaces them. Six
     * 9-character entries give three names, then the "other" text for 3.
     */
    protected String toCommaSeparatedString(Collection<?> elements)
    {
        StringBuilder result = new StringBuilder();

        if (!elements.isEmpty()) {
            String[] array = new String[elements.size()];
            int i = 0;
            for (Object object : elements) {
                array[i++] = formatValue(object);
            }

            Arrays.sort(array);
            for (i = 0; i < array.length; i++) {
                if (array[i].length() > 0) {
                    result.append(array[i]);

                    // Remaining entries are counted even if they are empty.
                    int rest = (array.length - i - 1);
                    if (result.length() > 20 && rest > 2) {
                        result.append(' ');

                        Object[] args = new Object[] {Integer.toString(rest)};
                        result.append(ItoPlugin.getInstance().getString("ItoColumn.Other", args));
                        break;
                    }
                    else if (i < (array.length - 1)) {
                        result.append(", ");
                    }
                }
            }
        }
        return result.toString();
    }

    public String getKey()
    {
        // ItoColumn.(getKey()).SHORT_DESCRIPTION
        return getClass().getSimpleName();
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Looks up "ItoColumn.<simple class name>.SHORT_DESCRIPTION".
     */
    public String getDescription()
    {
        return ItoPlugin.getInstance().getString("ItoColumn." + getKey() + ".SHORT_DESCRIPTION");
    }

    /**
     * Retrieves the custom editor for the column.
     * @return the custom editor for the column
     *     null for default editor based on column class
     */
    public TableCellEditor getTableCellEditor()
    {
        // Null means the table picks an editor from the column class.
        return null;
    }

    /**
     * Removes deleted components. Implement this method if there is a place in the class
     * instance to keep track of the deleted components.
     */
    protected void removeDeletedComponents()
    {
    }

    void setVisited(boolean visited)
    {
        this.visited = visited;
    }

    boolean isVisited()
    {
        return visited;
    }

}
