package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

@ExtensionInterface
public class DefaultTableParameterModel extends DefaultTableModel
{
	static final long serialVersionUID = 1614269375025406328L;
	private boolean editable = true;
    /**
     * Keyed by column position. Entries are not shifted or cleared when columns change.
     */
    private HashMap<Integer, Class> columnClasses = new HashMap<Integer, Class>();

    /**
     * Creates a defaultTableModel with no cells.
     * @param columnIdentifiers identifiers for the columns.
     */
    public DefaultTableParameterModel(String[] columnIdentifiers)
    {
        super();
        setColumnIdentifiers(columnIdentifiers);
    }

    /**
     * Created <code>DefaultTableParameterModel</code>
     * @param columnIdentifiers LocalizedStrings to name the columns.
     * @param rowCount amount of rows.
     */
    public DefaultTableParameterModel(LocalizedString[] columnIdentifiers, int rowCount)
    {
        super();
        setColumnIdentifiers(columnIdentifiers);
        setRowCount(rowCount);
    }

    /**
     * Created <code>DefaultTableParameterModel</code> with the given data and identifiers.
     * @param data the data to be used.
     * @param columnIdentifiers the identifiers to be used.
     */
    public DefaultTableParameterModel(Vector data, Vector columnIdentifiers)
    {
        super(data, columnIdentifiers);
    }

    /**
     * Sets the data for the table with the given vector as a new rowVector.
     * Required so that identifiers can also be set.
     * @param data the vector of rows of data to be set.
     */
    public void setDataVector(Vector data)
    {
        // Keeps the current identifiers while replacing the rows.
        super.setDataVector(data, columnIdentifiers);
    }

    /**
     * Sets the Class for the column.
     * @param columnIndex the column
     * @param c the Class of the entries in the column.
     */
    public void setColumnClass(int columnIndex, Class c)
    {
        columnClasses.put(new Integer(columnIndex), c);
    }

    /**
     * Returns the set column class, or the default column class if not set.
     * @see javax.swing.table.DefaultTableModel#getColumnClass(int)
     */
    @Override
    public Class getColumnClass(int columnIndex)
    {
        Class cl = columnClasses.get(new Integer(columnIndex));
        if (cl != null)
        {
            return cl;
        }
        else
        {
            // Without an entry, DefaultTableModel's default class applies.
            return super.getColumnClass(columnIndex);
        }
    }

    /** Sets the localized column identifiers. */
    public void setColumnIdentifiers(LocalizedString[] newIdentifiers)
    {
        // The cast selects the Object[] overload of the superclass method.
        super.setColumnIdentifiers((Object[])newIdentifiers);
    }

    /**
     * @return the column identifiers. 
     */
    public Vector getColumnIdentifiers()
    {
        // Returns the model's own identifier vector, not a copy.
        return columnIdentifiers;
    }

    @Override
    public String getColumnName(int column)
    {
        Object identifier = columnIdentifiers.get(column);

        String columnName = null;
        // LocalizedString identifiers show their localized value. A null identifier gives a null
        // name.
        if (identifier instanceof LocalizedString)
        {
            columnName = ((LocalizedString)identifier).getValue();
        }
        else if (identifier != null)
        {
            columnName = identifier.toString();
        }

        return columnName;
    }

    /**
     * Gets the column index for a column name<br>
     * Returns the next free index if not found
     * @param columnName column name
     * @return column index or length of columns if not found.
     */
    public int getColumnNumber(String columnName)
    {
        if (columnIdentifiers != null)
        {
            for (int i = 0; i < columnIdentifiers.size(); i++)
            {
                // Matches on each identifier's toString, so a LocalizedString is compared by
                // toString rather than by getValue.
                if (columnName.equals(columnIdentifiers.get(i).toString()))
                {
                    return i;
                }
            }
            // When no column matches, this returns the index a new column would take, for example
            // 3 for three columns.
            return columnIdentifiers.size();
        }
        else
        {
            // With no identifier vector, 0 is returned.
            return 0;
        }
    }

    /**
     * Returns <code>false</code> only if {@link #setEditable(boolean)} has been set to
     * <code>false</code>.
     * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int row, int column)
    {
        // A false editable flag overrides the superclass, which otherwise allows editing every
        // cell.
        if (!editable)
        {
            return false;
        }
        else
        {
            return super.isCellEditable(row, column);
        }
    }

    /**
     * @param editable the editable to set
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }
}
