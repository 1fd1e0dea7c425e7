package com.renlerex.sae.greenox;

import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.core.util.reporting.SafElement;
import com.renlerex.saf.plugins.classificationplugin.ClassificationUtils;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirement;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceRequirementSolutionMap;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jdom.Element;

/**
 * Constraint parameter holding table data. The value follows the changes
 * of its table model.
 * 
 */
@ExtensionInterface
public class TableParameter extends ConstraintParameter implements TableModelListener
{
    static final long serialVersionUID = -8122763444046781462L;

    public static final String COLUMN_NAME_KEY = "COLUMN_NAME";

    public static final String COLUMN_TOOLTIP_KEY = "COLUMN_TOOLTIP";

    /**
     * The model is transient; getTableModel() rebuilds it lazily from the serialized value vector.
     */
    private transient DefaultTableParameterModel tableModel = null;
    private transient DataSourceRequirement dataSourceRequirement = null;
    private DataSourceSolution dataSourceSolution = null;
    private LocalizedString[] columnToolTips = null;
    private String[] columnIDs;
    private transient DataSourceRequirementSolutionMap reqSolMap;

    /**
     * @param rule The rule it belongs to
     * @param key The key in the resources
     */
    public TableParameter(Constraint rule, String key, String[] columnIDs)
    {
        super(rule, key);
        // The column IDs must be assigned before getColumnNames(), because that method reads names
        // from the resources only when IDs are set.
        this.columnIDs = columnIDs;
        String[] columnNames = getColumnNames();
        setTableModel(new DefaultTableParameterModel(columnNames));
    }

    /**
     * @param id an identifier used to identify the parameter in case parameters are renamed inside sae
     * @param displayName a display name for the parameter to be shown in the UI.
     * @param displayDescription an optional description of the parameter to explain what it is for.
     * @param defaultValue initial table model to use for data default value is null
     */
    public TableParameter(String id, LocalizedString displayName, LocalizedString displayDescription, DefaultTableParameterModel defaultValue) {
        super(id, displayName, displayDescription, null);
        // A null default leaves the value null; a model with the column names is then created
        // lazily by getTableModel().
        setTableModel(defaultValue);
    }

    /**
     * @param id an identifier used to identify the parameter in case parameters are renamed inside sae
     * @param displayName a display name for the parameter to be shown in the UI.
     * @param displayDescription an optional description of the parameter to explain what it is for.
     * @param columnNames list of column names
     */
    public TableParameter(String id, LocalizedString displayName, LocalizedString displayDescription, LocalizedString[] columnNames) {
        super(id, displayName, displayDescription, null);
        setTableModel(new DefaultTableParameterModel(columnNames, 0));
    }

    /**
     * @param id an identifier used to identify the parameter in case parameters are renamed inside sae
     * @param displayName a display name for the parameter to be shown in the UI.
     * @param displayDescription an optional description of the parameter to explain what it is for.
     * @param columnNames list of column names
     * @param columnToolTips list of related tool tips
     */
    public TableParameter(String id, LocalizedString displayName, LocalizedString displayDescription, LocalizedString[] columnNames, LocalizedString[] columnToolTips) {
        super(id, displayName, displayDescription, null);
        this.columnToolTips = columnToolTips;
        setTableModel(new DefaultTableParameterModel(columnNames, 0));
    }

    /**
     * @param id an identifier used to identify the parameter in case parameters are renamed inside sae
     * @param displayName a display name for the parameter to be shown in the UI.
     * @param displayDescription an optional description of the parameter to explain what it is for.
     * @param columnNames list of column names
     * @param columnToolTips list of related tool tips
     * @param defaultValue initial table model to use for data. default value is null
     */
    public TableParameter(String id, LocalizedString displayName, LocalizedString displayDescription, LocalizedString[] columnNames, LocalizedString[] columnToolTips, DefaultTableParameterModel defaultValue) {
        super(id, displayName, displayDescription, null);
        this.columnToolTips = columnToolTips;
        setTableModel(defaultValue);
    }

    public void setTableModel(DefaultTableParameterModel tableParameterTableModel)
    {
        if (this.tableModel != null)
        {
            // The old model is detached so that its later edits no longer overwrite this
            // parameter's value.
            this.tableModel.removeTableModelListener(this);
        }
        this.tableModel = tableParameterTableModel;

        if (this.tableModel != null)
        {
            this.tableModel.addTableModelListener(this);
            // The value becomes the model's own data vector. It is shared, not copied, so model
            // edits and the value stay the same object.
            setValue(this.tableModel.getDataVector());
        }
        else
        {
            // This takes the non-Vector branch of setValue(), so only the superclass value is
            // cleared.
            setValue(null);
        }
    }

    /**
     * @see ConstraintParameter#getSettingParameterPanel()
     */
    @Override
    public ConstraintParameterSettingPanel<TableParameter> getSettingParameterPanel()
    {
        if (this.settingPanel == null)
        {
            this.settingPanel = new TableParameterSettingPanel(this);
        }
        ((TableParameterSettingPanel) this.settingPanel).setDataSourceSolution(this.dataSourceSolution);
        return this.settingPanel;
    }

    /**
     * Returns the column names. When column IDs are set, the names are read from the resources
     * with the key column ID + "." + COLUMN_NAME_KEY, otherwise from the column identifiers of the table model.
     */
    public String[] getColumnNames()
    {
        String[] columnNames = null;
        // Column IDs take precedence over the model's column identifiers.
        if (this.columnIDs != null)
        {
            columnNames = new String[this.columnIDs.length];
            for (int i = 0; i < columnNames.length; ++i)
            {
                String columnName = this.columnIDs[i] + "." + COLUMN_NAME_KEY;
                columnNames[i] = getString(columnName);
            }
        }
        else
        {
            final Vector colIdentifiers = this.tableModel != null ? this.tableModel.getColumnIdentifiers() : new Vector();
            columnNames = new String[colIdentifiers.size()];
            for (int i = 0; i < columnNames.length; ++i)
            {
                Object ident = colIdentifiers.get(i);
                // An identifier that is neither a LocalizedString nor a String leaves a null name
                // in its slot.
                if (ident instanceof LocalizedString)
                {
                    columnNames[i] = ((LocalizedString) ident).getValue();
                }
                else if (ident instanceof String)
                {
                    columnNames[i] = (String) ident;
                }
            }
        }
        return columnNames;
    }

    /**
     * Tooltips come from the resources when column IDs are set, otherwise from the localized
     * array. The result is null when neither is set.
     */
    public String[] getColumnToolTips()
    {
        String[] columnToolTips = null;
        if (this.columnIDs != null)
        {
            columnToolTips = new String[this.columnIDs.length];
            for (int i = 0; i < columnToolTips.length; ++i)
            {
                String columnName = this.columnIDs[i] + "." + COLUMN_TOOLTIP_KEY;
                columnToolTips[i] = getString(columnName);
            }
        }
        else if (this.columnToolTips != null)
        {
            columnToolTips = new String[this.columnToolTips.length];
            for (int i = 0; i < columnToolTips.length; ++i)
            {
                columnToolTips[i] = this.columnToolTips[i].getValue();
            }
        }
        return columnToolTips;
    }

    public void setColumnToolTips(LocalizedString[] columnToolTips)
    {
        this.columnToolTips = columnToolTips;
    }

    /**
     * @param columnIDs Used to fetch the localised resources
     */
    public void setColumnIDs(String[] columnIDs)
    {
        // The IDs are assigned first so that getColumnNames() resolves the names from the
        // resources. setColumnCount() resizes the rows before the identifiers are replaced.
        this.columnIDs = columnIDs;
        DefaultTableParameterModel model = getTableModel();
        model.setColumnCount(columnIDs.length);
        String[] columnNames = getColumnNames();
        model.setColumnIdentifiers(columnNames);
    }

    public String[] getColumnIDs()
    {
        return this.columnIDs;
    }
    
    /**
     * @param settingPanel The setting panel to set
     */
    public void setSettingParameterPanel(TableParameterSettingPanel settingPanel)
    {
        this.settingPanel = settingPanel;
    }

    public ConstraintParameterTypeEnumeration getType() {
        return ConstraintParameterTypeEnumeration.TABLE;
    }

    /**
     * @return the tableModel
     */
    @SuppressWarnings("unchecked")
    public DefaultTableParameterModel getTableModel()
    {
        // After deserialization the transient model is null. It is rebuilt from the value vector
        // and registered as a listener, so edits flow back into the value.
        if (this.tableModel == null)
        {
            Vector dataVector = (Vector) getValue();
            if (dataVector != null)
            {
                this.tableModel = new DefaultTableParameterModel(dataVector,
                    new Vector(Arrays.asList(getColumnNames())));
            }
            else
            {
                this.tableModel = new DefaultTableParameterModel(getColumnNames());
            }
            this.tableModel.addTableModelListener(this);
        }
        return this.tableModel;
    }

    public JTable getTable()
    {
        TableParameterSettingPanel panel = (TableParameterSettingPanel) getSettingParameterPanel();
        return panel.getTable();
    }

    /**
     * @return Empty string
     * @see ConstraintParameter#getValueAsString()
     */
    @Override
    public String getValueAsString()
    {
        // A table has no one-line text form; getDOMElement() emits a DisplayTable element instead.
        return "";
    }

    /**
     * Cloning the value, cells are also copied to new vectors
     * 
     * @see ConstraintParameter#cloneValue()
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object cloneValue()
    {
        DefaultTableParameterModel model = getTableModel();
        Vector oldVector = model.getDataVector();
        int rowCount = oldVector.size();
        // Each row is copied into a new vector, so row edits on the clone do not reach the model.
        // The cell objects themselves are shared.
        Vector newVector = new Vector(rowCount);

        for (int i = 0; i < rowCount; ++i)
        {
            newVector.add(new Vector((Vector) oldVector.elementAt(i)));
        }
        return newVector;
    }

    /**
     * @see ConstraintParameter#setValue(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object value)
    {
        if (value instanceof Vector)
        {
            DefaultTableParameterModel tableModel = getTableModel();
            // Locking on the model makes the value and the model data change together. Non-Vector
            // values, null included, leave the model data as they are.
            synchronized (tableModel)
            {
                super.setValue(value);
                tableModel.setDataVector((Vector) value);
            }
        }
        else
        {
            super.setValue(value);
        }
    }

    /**
     * Used to read the TableParamter setting into its tablemodel if the rule or the column IDs were not set.
     * 
     * @param in
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // calls default serialization read method
        in.defaultReadObject();
        // writeObject() always appends the column identifiers, but they are read only when the
        // rule or the column IDs are missing. Otherwise Java serialization skips the unread
        // trailing object, and the names come from the resources.
        if (this.rule == null || this.columnIDs == null)
        {
            Object temp = in.readObject();
            Vector columns = (Vector) temp;
            // At this point getValue() holds the data vector restored by defaultReadObject().
            setTableModel(new DefaultTableParameterModel((Vector) getValue(), columns));
        }
    }

    /**
     * Used to write the TableParamter setting together with the column identifiers of its tablemodel
     * 
     * @param out
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // calls default serialization write method
        out.defaultWriteObject();
        DefaultTableParameterModel model = getTableModel();
        // This must stay after defaultWriteObject(), in the same order readObject() reads it.
        out.writeObject(model.getColumnIdentifiers());
    }

    /**
     * @return the dataSourceRequirement
     */
    public DataSourceRequirement getDataSourceRequirement()
    {
        return this.dataSourceRequirement;
    }

    public DataSourceSolution getDataSourceSolution()
    {
        return this.dataSourceSolution;
    }

    public void setDataSourceRequirement(DataSourceRequirement dataSourceRequirement)
    {
        this.dataSourceRequirement = dataSourceRequirement;
        if (this.settingPanel != null)
        {
            ((TableParameterSettingPanel) this.settingPanel)
                .updateDataSourceActions(getDataSourceRequirementSolutionMap());
        }
    }

    public void setDataSourceSolution(DataSourceSolution dataSourceSolution)
    {
        this.dataSourceSolution = dataSourceSolution;
        ((TableParameterSettingPanel) getSettingParameterPanel()).applySolution(this.dataSourceSolution);
    }

    /**
     * @return DataSourceRequirementSolutionMap, created on the first call with a
     *         DataSourceRequirement set, or null if none has been created
     */
    public DataSourceRequirementSolutionMap getDataSourceRequirementSolutionMap()
    {
        // The map is built once, from the requirement and solution current at that time. Later
        // changes to either do not update an existing map.
        if (this.dataSourceRequirement != null && this.reqSolMap == null)
        {
            this.reqSolMap = new DataSourceRequirementSolutionMap();
            this.reqSolMap.put(this.dataSourceRequirement, getDataSourceSolution());
        }
        return this.reqSolMap;
    }

    public Object getDefaultValue() {
        return null;
    }

    public void tableChanged(TableModelEvent e)
    {
        // This calls super.setValue() rather than the override. The override would call
        // setDataVector(), which fires tableChanged() again without end.
        super.setValue(this.tableModel.getDataVector());
    }

    public Object getValueAt(int row, int col)
    {
        TableModel table = getTableModel();
        // Out-of-range indexes, negative ones included, return null instead of throwing.
        if ((row >= 0) && (row < table.getRowCount()) && (col >= 0) && (col < table.getColumnCount()))
        {
            return table.getValueAt(row, col);
        }
        else
        {
            return null;
        }
    }

    /**
     * The pattern is the table cell and str is the value looked up. The score is 0 for no match, 1
     * for an empty, null or "*" cell, and the pattern's complexity plus one for a real match. A
     * wildcard cell matches even a null str.
     */
    private static int matchWeight(String str, String pattern)
    {
        int weight = 0;
        if (pattern == null || pattern.isEmpty() || "*".equals(pattern))
        {
            // Define precedence of empty values to something else than positive match
            weight = 1;
        }
        else if (str != null && Operators.MATCHES.accept(str, pattern))
        {
            weight = ClassificationUtils.getComplexity(pattern)+1;
        }
        return weight;
    }
    
    /**
     * strs and cols are parallel, and strs needs at least cols.length entries. Every listed column
     * must match, and weights are summed; for example, a row with "*" in two columns scores 2. On
     * a tie the first row wins; -1 means no row matched.
     */
    public int getMatchingRow(String[] strs, int[] cols)
    {
        int bestRow = -1;
        int bestWeight = 0;
        
        TableModel table = getTableModel();
        int rowCount = table.getRowCount();
        for (int row = 0; row < rowCount; ++row)
        {
            int rowWeight = 0;
            for (int c = 0; c < cols.length; ++c)
            {
                int col = cols[c];
                Object cellValue = table.getValueAt(row, col);
                // Cell text is trimmed before matching, and a null cell acts as a wildcard.
                final String colVal = cellValue != null ? cellValue.toString().trim() : null;
                final int weight = matchWeight(strs[c], colVal);
                if (weight == 0)
                {
                    // No match, break
                    rowWeight = 0;
                    break;
                }
                rowWeight += weight;
            }

            if (rowWeight > bestWeight)
            {
                // Weight must be larger that best so far. The first match
                // with the highest weight gets picked.
                bestWeight = rowWeight;
                bestRow = row;
            }
        }
        return bestRow;
    }

    /**
     * Same scoring as the multi-column version for a single column: -1 when nothing matches, and
     * the first row wins on a tie.
     */
    public int getMatchingRow(String str, int col)
    {
        int bestRow = -1;
        int bestWeight = 0;

        TableModel table = getTableModel();
        int rowCount = table.getRowCount();
        for (int row = 0; row < rowCount; ++row)
        {
            Object cellValue = table.getValueAt(row, col);
            String colVal = cellValue != null ? cellValue.toString().trim() : null;
            final int weight = matchWeight(str, colVal);
            if (weight > bestWeight)
            {
                // Weight must be larger that best so far. The first match
                // with the highest weight gets picked.
                bestWeight = weight;
                bestRow = row;
            }
        }
        return bestRow;
    }

    /**
     * This returns every row with a nonzero weight, wildcard rows included, in ascending order.
     * The array is empty when nothing matches.
     */
    public int[] getMatchingRows(String str, int col)
    {
        TableModel table = getTableModel();
        int rowCount = table.getRowCount();
        int[] rows = new int[rowCount];
        int matchingRows = 0;
        for (int row = 0; row < rowCount; ++row)
        {
            Object cellValue = table.getValueAt(row, col);
            String colVal = cellValue != null ? cellValue.toString().trim() : null;
            if (matchWeight(str, colVal) > 0)
            {
                rows[matchingRows++] = row;
            }
        }
        int[] returnedRows = new int[matchingRows];
        if (matchingRows > 0)
        {
            System.arraycopy(rows, 0, returnedRows, 0, returnedRows.length);
        }
        return returnedRows;
    }
    

    /**
     * Return the content as an XML element. This metod converts the Table to
     * an XML element called "DisplayTable" and adds values of each table row object
     * to so the table contents can be shown in the message reports.
     *  
     * @see ConstraintParameter#getDOMElement()
     */
    public Element getDOMElement()
    {
        Element element = super.getDOMElement();
        
        // Remove DisplayValue since table data is sent as XML element
        element.removeChild("DisplayValue");
        element.setAttribute("parametertype", "TABLE");
        
        Element displayTable = new SafElement("DisplayTable");
        element.addContent(displayTable);

        TableModel displayTableModel = getTableModel();
        int noOfRows = displayTableModel.getRowCount();
        int noOfColumns = displayTableModel.getColumnCount();
        // This creates the setting panel if needed, because cell renderers come from its JTable.
        TableParameterSettingPanel panel = (TableParameterSettingPanel) getSettingParameterPanel();
        JTable table = panel.getTable();

        String[] cellTypes = new String[noOfColumns];
        
        // The header row comes first, followed by one DATA row per model row.
        Element row = new SafElement("TableRow");
        row.setAttribute("rowtype", "HEADER");
        displayTable.addContent(row);
        Class[] cols = new Class[noOfColumns];
        for (int col = 0; col < noOfColumns; ++col)
        {
            row.addContent(new SafElement("TableCell")
                            .addContent(displayTableModel.getColumnName(col)));
            cols[col] = displayTableModel.getColumnClass(col);
        }
        for (int rowIt = 0; rowIt < noOfRows; ++rowIt)
        {
            row = new SafElement("TableRow");
            row.setAttribute("rowtype", "DATA");
            displayTable.addContent(row);
            for (int col = 0; col < noOfColumns; ++col)
            {
                Object value = displayTableModel.getValueAt(rowIt, col);
                String valueStr = "";
                // Null cells are written as empty strings.
                if (value != null)
                {
                    // Get the displayed component/text for the cell
                    TableCellRenderer renderer = table.getCellRenderer(rowIt, col);
                    // The renderer is asked for an unselected, unfocused cell, so the report shows
                    // the displayed text rather than a selection state.
                    Component field = renderer.getTableCellRendererComponent(table, value, false, false, rowIt, col);
                    if (field instanceof JTextComponent)
                    {
                        valueStr = ((JTextComponent) field).getText();
                    }
                    else if (field instanceof JLabel)
                    {
                        valueStr = ((JLabel) field).getText();
                    }
                    else
                    {
                        // Default to value object toString()
                        valueStr = value.toString();
                    }
                }

                // Set the cell types for the whole columns based on the column class, to ensure correct
                // sorting in reports showing the table.
                if (Number.class.isAssignableFrom(cols[col]) || UnitFormat.class.isAssignableFrom(cols[col]))
                {
                    cellTypes[col] = "NUMERIC";
                }
                else
                {
                    cellTypes[col] = "STRING";
                }

                Element cell = new SafElement("TableCell");
                row.addContent(cell);
                cell.setAttribute("celltype", cellTypes[col]);
                cell.addContent(valueStr);
            }
        }
        return element;
    }
}
