package com.renlerex.sae.greenox;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * A panel to choose the value of an enumeration parameter: a combo box, or a enumerationTable of the values
 * when the parameter allows several to be chosen.
 */
@ExtensionInterface
public class EnumerationParameterSettingPanel extends ConstraintParameterSettingPanel<EnumerationParameter>
{
    private JComboBox comboBox;
    /** The enumerationTable of the values of a multi-selection parameter; null for a combo box. */
    JTable enumerationTable;
    private Object renderer;

    /** True while the selection is set from the parameter, so that it is not written back. */
    private boolean updating;

    public EnumerationParameterSettingPanel(EnumerationParameter parameter)
    {
        super(parameter);
        if (parameter.isMultiSelectEnabled()) {
            enumerationTable = new JTable(parameter.getEnumValues());
        }
    }

    /**
     * Sets the renderer of the values: a list cell renderer for the combo box, a enumerationTable cell
     * renderer for the enumerationTable.
     */
    public void setRenderer(Object renderer)
    {
        this.renderer = renderer;
        if (comboBox != null && renderer instanceof ListCellRenderer) {
            comboBox.setRenderer((ListCellRenderer) renderer);
        }
        if (enumerationTable != null && renderer instanceof TableCellRenderer) {
            enumerationTable.getColumnModel().getColumn(0).setCellRenderer((TableCellRenderer) renderer);
        }
    }

    public Object getRenderer()
    {
        return renderer;
    }

    /**
     * Selects the rows of the given indices in the enumerationTable of a multi-selection parameter.
     */
    public void updateSelection(int[] indices)
    {
        if (enumerationTable == null || indices == null) {
            return;
        }
        updating = true;
        enumerationTable.clearSelection();
        for (int index : indices) {
            if (index < enumerationTable.getRowCount()) {
                enumerationTable.addRowSelectionInterval(index, index);
            }
        }
        updating = false;
    }

    @Override
    protected Component createValueComponent()
    {
        if (enumerationTable != null) {
            enumerationTable.setTableHeader(null);
            enumerationTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            setRenderer(renderer);
            updateSelection(parameter.getSelectedIndices());
            enumerationTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    if (!updating && !e.getValueIsAdjusting()) {
                        parameter.setSelectedIndices(enumerationTable.getSelectedRows());
                        notifyParameterChange();
                    }
                }
            });
            return new JScrollPane(enumerationTable);
        }
        comboBox = new JComboBox(parameter.getEnumValue());
        setRenderer(renderer);
        comboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                notifyParameterChange();
            }
        });
        return comboBox;
    }

    @Override
    protected void updateValue(Object value)
    {
        if (enumerationTable != null) {
            enumerationTable.setModel(parameter.getEnumValues());
            setRenderer(renderer);
            updateSelection(parameter.getSelectedIndices());
        }
        else if (comboBox != null) {
            comboBox.setModel(parameter.getEnumValue());
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (comboBox != null) {
            comboBox.setEnabled(enabled);
        }
        if (enumerationTable != null) {
            enumerationTable.setEnabled(enabled);
        }
    }
}
