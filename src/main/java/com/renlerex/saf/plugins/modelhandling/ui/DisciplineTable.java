/*
 * Shows a list of building industry domains as a one-column table with Add and Remove actions, and
 * can pass the current list to a linked ComponentTypeTable so that its class dialog only offers
 * classes from those domains. The inner model keeps the domains in a vector in which ANY acts as a
 * catch-all: adding it collapses the list to ANY alone, and adding specific domains to a lone ANY
 * replaces it. Add lets the user pick from the domains not yet listed, and after Add or Remove the
 * whole list is copied into the linked table's selected domains.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

@ExtensionInterface
public class DisciplineTable extends SafTable
{
    private static final long serialVersionUID = 1L;
    private final RemoveDisciplinesAction removeAction = new RemoveDisciplinesAction();
    private final AddDisciplinesAction addAction = new AddDisciplinesAction();
    private final DisciplinesTableModel tableModel;
    /**
     * Optional link set through setComponentTypeTable; while it is null, the actions update only
     * this table.
     */
    private ComponentTypeTable componentTable = null;

    public DisciplineTable(BuildingIndustryDomains... disciplines)
    {
        tableModel = new DisciplinesTableModel(disciplines);
        setModel(tableModel);
        // The model does not override getColumnClass, so AbstractTableModel reports Object.class
        // and this renderer draws every cell.
        setDefaultRenderer(Object.class, Ui.getDomainTableCellRenderer());
        setRowSelectionAllowed(true);
        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Remove's enabled state follows the selection only on mouse clicks and after an
                // action runs; no selection listener updates it.
                removeAction.setEnabled(getSelectedRowCount() > 0);
            }
        });
        this.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_DELETE)
                {
                    // Calls the action directly with a null event, so Delete removes the selected
                    // rows like the Remove button.
                    removeAction.actionPerformed(null);
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean bEnabled)
    {
        // Only disabling touches the actions; enabling the table turns neither of them back on.
        if (!bEnabled)
        {
            addAction.setEnabled(false);
            removeAction.setEnabled(false);
        }
        super.setEnabled(bEnabled);
    }

    public void setDisciplines(BuildingIndustryDomains... disciplines)
    {
        // Replaces the list as given, without sorting, deduplicating or collapsing to ANY, and
        // does not update the linked component table.
        tableModel.replaceDisciplines(disciplines);
    }

    public void setComponentTypeTable(ComponentTypeTable componentTable)
    {
        this.componentTable = componentTable;
    }

    public RemoveDisciplinesAction getRemoveAction()
    {
        return removeAction;
    }

    public AddDisciplinesAction getAddAction()
    {
        return addAction;
    }

    public Collection<BuildingIndustryDomains> getDisciplines()
    {
        // Returns the model's own vector rather than a copy; changes made through it do not fire
        // the table's change events.
        return tableModel.disciplines;
    }

    public BuildingIndustryDomains[] getDisciplinesArray()
    {
        return tableModel.disciplines.toArray(new BuildingIndustryDomains[tableModel.disciplines.size()]);
    }

    public JPanel createPanelWithButtons(int verticalScrollBar)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // Same layout as the component table: the scroll pane spans both rows of column 0 and
        // takes all spare space, the buttons stack in column 1, and row 1 absorbs the leftover
        // height so Remove stays right under Add.
        GridBagConstraints g =
                new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 1, 1);
        panel.add(Ui.createScrollPane(this, verticalScrollBar), g);

        g.gridx = 1;
        g.weightx = 0.0;
        g.weighty = 0.0;
        g.gridheight = 1;
        g.insets = new Insets(0, 5, 0, 0);
        g.fill = GridBagConstraints.HORIZONTAL;

        ToolBarButton addButton = new ToolBarButton(getAddAction());
        addButton.setBorderPainted(true);
        panel.add(addButton, g);

        g.gridy = 1;
        g.weighty = 1.0;
        g.insets = new Insets(5, 5, 0, 0);

        ToolBarButton remButton = new ToolBarButton(getRemoveAction());
        remButton.setBorderPainted(true);
        panel.add(remButton, g);

        return panel;
    }

    private final class DisciplinesTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;
        private final Vector<BuildingIndustryDomains> disciplines = new Vector<BuildingIndustryDomains>();
        /**
         * Read once from the plugin resources when the model is built.
         */
        private final String columnName;

        DisciplinesTableModel(BuildingIndustryDomains[] disciplines)
        {
            addDisciplines(disciplines);
            columnName = ModelHandlingPlugin.getResources(ModelHandlingPlugin.class).getString(
                    "DisciplineTable.DisciplinesTableModel.DisciplinesColumn.Name");
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            return columnName;
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public int getRowCount()
        {
            return disciplines.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return disciplines.get(rowIndex);
        }

        private void replaceDisciplines(BuildingIndustryDomains... disciplines)
        {
            this.disciplines.clear();
            tableModel.disciplines.addAll(Arrays.asList(disciplines));
            tableModel.fireTableDataChanged();
        }

        private void removeRows(int[] rows)
        {
            // Goes from the last index to the first so earlier removals do not shift the remaining
            // ascending indices from getSelectedRows.
            for (int i = rows.length - 1; i >= 0; --i)
            {
                disciplines.remove(rows[i]);
            }
            // Removing every row leaves the list empty, because no catch-all row is re-added here.
            fireTableDataChanged();
        }

        private void addDisciplines(BuildingIndustryDomains[] disciplineArray)
        {
            // Taking ANY out first lets specific domains replace a lone ANY row, so [ANY] plus {X}
            // gives [X].
            disciplines.remove(BuildingIndustryDomains.ANY);
            for (BuildingIndustryDomains discipline : disciplineArray)
            {
                if (!disciplines.contains(discipline))
                {
                    disciplines.add(discipline);
                }
            }
            // If ANY arrived with the new domains, the list shrinks to ANY alone.
            if (disciplines.contains(BuildingIndustryDomains.ANY))
            {
                disciplines.clear();
                disciplines.add(BuildingIndustryDomains.ANY);
            }
            else
            {
                // Sorts by the domains' natural ordering through Comparable.
                Collections.sort(disciplines);
            }
            fireTableDataChanged();
        }
    }

    private final class RemoveDisciplinesAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private RemoveDisciplinesAction()
        {
            super("DisciplineTable.RemoveDisciplinesAction",
                    ModelHandlingPlugin.getResources(ModelHandlingPlugin.class), 1);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            tableModel.removeRows(getSelectedRows());
            if (componentTable != null)
            {
                // The array is sized by the table's row count, which matches the model after the
                // refresh; the linked table's next Add dialog is filtered by these domains.
                componentTable.setSelectedDomains(
                        tableModel.disciplines.toArray(new BuildingIndustryDomains[getRowCount()]));
            }
            // Stays enabled only if a row is still selected after the model refresh.
            super.setEnabled(getSelectedRow() >= 0);
        }
    }

    private final class AddDisciplinesAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        AddDisciplinesAction()
        {
            super("DisciplineTable.AddDisciplinesAction",
                    ModelHandlingPlugin.getResources(ModelHandlingPlugin.class), 1);
            super.setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            // Every domain from getAllDomains(true) that the table does not yet hold is offered,
            // in sorted order; when the table holds only ANY, the other domains are still offered,
            // and picking one replaces ANY.
            BuildingIndustryDomains[] all = BuildingIndustryDomains.getAllDomains(true);
            Vector<BuildingIndustryDomains> available = new Vector<BuildingIndustryDomains>();
            DisciplinesTableModel model = tableModel;
            for (BuildingIndustryDomains discipline : all)
            {
                if (!model.disciplines.contains(discipline))
                {
                    available.add(discipline);
                }
            }
            Collections.sort(available);
            JList list = new JList(available);
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            list.setCellRenderer(Ui.getDomainListCellRenderer());
            list.setBorder(BorderFactory.createEtchedBorder());
            String title = ModelHandlingPlugin.getResources(ModelHandlingPlugin.class).getString(
                    "DisciplineTable.AddDisciplinesAction.DialogTitle");
            int OK =
                    JOptionPane.showConfirmDialog(DisciplineTable.this, list, title, JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.PLAIN_MESSAGE);
            // Cancelling or closing the dialog leaves both this table and the linked component
            // table unchanged.
            if (OK == JOptionPane.OK_OPTION)
            {
                // getSelectedValues returns Object[], so each entry is cast back to a domain; an
                // empty selection still goes through addDisciplines, which removes a lone ANY row.
                Object[] selected = list.getSelectedValues();
                BuildingIndustryDomains[] addDisciplines = new BuildingIndustryDomains[selected.length];
                for (int i = 0; i < selected.length; ++i)
                {
                    addDisciplines[i] = (BuildingIndustryDomains) selected[i];
                }
                model.addDisciplines(addDisciplines);
                if (componentTable != null)
                {
                    // Passes the merged list to the linked table, as the Remove action does.
                    componentTable
                            .setSelectedDomains(tableModel.disciplines.toArray(new BuildingIndustryDomains[model
                                    .getRowCount()]));
                }
                // Remove follows whatever row is selected after the refresh.
                removeAction.setEnabled(getSelectedRow() != -1);
            }
        }
    }
}
