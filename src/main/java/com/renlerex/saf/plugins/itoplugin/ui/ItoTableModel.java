/*
 * Adapts an ItoSettings object to a Swing table model. Row and column counts, names, classes and
 * cell values are read straight from the settings, and edits are written back into them. New
 * settings are swapped in through setSettings, which fires a structure change. While no settings
 * are set, the model reports an empty table.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Session;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ClassificationColumn;
import com.renlerex.saf.plugins.itoplugin.data.CustomColorColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoColumn;
import com.renlerex.saf.plugins.itoplugin.data.ItoRow;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for ITO table.
 */
@ExtensionInterface
final class ItoTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;
    /**
     * Null until setSettings is called; every read method checks it and falls back to an empty or
     * null result.
     */
    private ItoSettings settings = null;

    ItoTableModel()
    {
    }

    ItoSettings getSettings()
    {
        return settings;
    }

    void setSettings(ItoSettings settings)
    {
        this.settings = settings;
        // Fires a structure change rather than a data change so the table rebuilds its columns,
        // because the new settings may have a different column set.
        fireTableStructureChanged();
    }

    public ItoRow getRow(int index)
    {
        // Returns null for an index at or past the row count; for example, index 5 with 5 rows
        // gives null instead of throwing.
        return (settings != null && index < settings.getRows().length) ?
                settings.getRows()[index] : null;
    }

    @Override
    public int getColumnCount()
    {
        return (settings != null) ? settings.getColumns().size() : 0;
    }

    @Override
    public int getRowCount()
    {
        return (settings != null) ? settings.getRows().length : 0;
    }

    ItoColumn getColumn(int index)
    {
        return (settings != null && index >= 0 && index < settings.getColumns().size()) ?
            settings.getColumns().get(index) : null;
    }

    public String getColumnName(int column)
    {
        ItoColumn tableColumn = getColumn(column);
        // Out-of-range columns get an empty header rather than null.
        return (tableColumn != null) ? tableColumn.getName() : "";
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        return (settings != null) ? settings.getValue(row, column) : null;
    }

    public void setValueAt(Object value, int row, int column)
    {
        // The bounds check also covers missing settings, because both counts are zero then, so
        // applyValue can use settings without a null check.
        if (column >= 0 && column < getColumnCount() && row >= 0 && row < getRowCount()) {
            applyValue(value, row, column);
        }
    }

    private void applyValue(Object value, int row, int column)
    {
        final ItoColumn itoColumn = settings.getColumn(column);
        // Values for non-editable columns are dropped silently and no table event is fired.
        if (itoColumn.isEditable()) {
            final ItoRow[] rows = settings.getRows();

            if (itoColumn instanceof ClassificationColumn && value instanceof String) {
                final String classification = (String)value;
                final ClassificationColumn classificationColumn =
                        (ClassificationColumn)itoColumn;
                Classification c = ClassificationPlugin.getInstance().getClassification(
                        classificationColumn.getClassification());
                if (c != null) {
                    // One change for many objects
                    for (IComponent component : rows[row].getComponents()) {
                        c.setClassification((Entity)component, classification);
                    }
                    // Refreshes the classification panel so it shows the classifications just
                    // assigned.
                    ClassificationPlugin.getInstance().getClassificationPanel().updateData();
                }
            } else if (itoColumn instanceof CustomColorColumn &&
                       value instanceof MaterialInfo) {
                final MaterialInfo color = (MaterialInfo)value;
                ((CustomColorColumn)itoColumn).setMaterialInfo(settings, row, color);
            }

            // Whatever the column type, the value is also stored in the row itself. The
            // data-changed event then repaints every row, not only the edited cell.
            rows[row].setValue(value, column);
            fireTableDataChanged();
        }
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        final ItoColumn itoColumn = getColumn(column);
        // Columns outside the current settings report Object.class, so the table falls back to its
        // generic renderer.
        return (itoColumn != null) ? itoColumn.getColumnClass() : Object.class;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        final ItoColumn itoColumn = getColumn(column);
        // Material columns are never edited in place. ItoTable instead opens the material dialog
        // on a double click and writes the result through setValueAt, which does not consult this
        // check.
        return !Session.isViewer() && (itoColumn != null) &&
                (itoColumn.getColumnClass() != MaterialInfo.class) &&
                itoColumn.isEditable();
    }
}
