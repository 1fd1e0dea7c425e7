/*
 * Shows a list of entity classes as a one-column table, with Add and Remove actions and a lazily
 * built combo box that offers the same classes. The inner model keeps the classes in a vector in
 * which Entity.class acts as a catch-all: adding it collapses the list to that single row, and
 * emptying the list through add or remove puts it back. Every change to the vector fires a full
 * table refresh and then rebuilds the combo box model, so the two stay in step. The Add action
 * filters its selection dialog by the domains last given to setSelectedDomains, and updateControls
 * keeps Remove off while the first selected row holds Entity.
 */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.OkCancelDialog;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

@ExtensionInterface
public class ComponentTypeTable extends SafTable
{
    private static final long serialVersionUID = 1L;
    /**
     * Passed unchanged to the class selection dialog each time Add runs.
     */
    private final boolean includeAny;
    private final ClassSelectionDialog.ContainerOption containerOption;
    private final ComponentTypeTableModel model;
    /**
     * Domains the Add dialog offers classes from; starts as getAllDomains(false) and is replaced
     * as a whole by setSelectedDomains, for example from a linked DisciplineTable.
     */
    private BuildingIndustryDomains[] selectedDomains = BuildingIndustryDomains.getAllDomains(false);
    private final RemoveAction removeAction = new RemoveAction();
    private final AddAction addAction = new AddAction();
    /**
     * Built on the first call to getComboBoxEditor and reused afterwards, wrapping the same combo
     * box that getComboBox returns.
     */
    private DefaultCellEditor cellEditor;

    /**
     * Stays null until getComboBox is called; the model checks for null and skips combo box
     * updates until then.
     */
    private JComboBox comboBox;

    public ComponentTypeTable(boolean includeAny, ClassSelectionDialog.ContainerOption containerOption,
            Class<?>... classes)
    {
        this(classes, includeAny, containerOption);
    }

    public ComponentTypeTable(
            Class<?>[] classes, boolean includeAny, ClassSelectionDialog.ContainerOption containerOption)
    {
        this.includeAny = includeAny;
        this.containerOption = containerOption;
        setRowSelectionAllowed(true);

        // Handle delete key
        this.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_DELETE)
                {
                    // Calls the action directly with a null event, so the Delete key removes the
                    // selected rows just as the Remove button does.
                    removeAction.actionPerformed(null);
                }
            }
        });
        // The model deduplicates and sorts the given classes, collapses them to Entity if Entity
        // is among them, and adds Entity when the array is empty; the combo box does not exist
        // yet, so its update is skipped here.
        model = new ComponentTypeTableModel(classes);
        setModel(model);
        setDefaultRenderer(Class.class, Ui.getClassTableCellRenderer());
        // Selection changes reach valueChanged, which refreshes the Remove action's enabled state.
        getSelectionModel().addListSelectionListener(this);
        updateControls();
    }

    public ComponentTypeTable(Collection<Class<?>> types, boolean includeAny)
    {
        this(types.toArray(new Class<?>[types.size()]), includeAny,
                ClassSelectionDialog.ContainerOption.None);
    }

    public ArrayList<Class<?>> getClasses()
    {
        // Returns a copy, so the caller can change the list without touching the table.
        return new ArrayList<>(model.classes);
    }

    public Class<? extends Entity>[] getClassesArray()
    {
        //noinspection NullableProblems
        return model.classes.toArray(new Class[model.classes.size()]);
    }

    public void setClassesArray(Class<?>[] classes)
    {
        // Replaces the rows in the order given, without sorting or removing duplicates; if Entity
        // is anywhere in the array, the table holds only Entity.
        model.setClasses(classes);
    }

    public DefaultCellEditor getComboBoxEditor()
    {
        if (cellEditor == null)
        {
            cellEditor = new DefaultCellEditor(getComboBox());
        }
        return cellEditor;
    }

    public JComboBox getComboBox()
    {
        if (comboBox == null)
        {
            comboBox = new JComboBox();
            comboBox.setRenderer(Ui.getClassListCellRenderer());
            // Fills the new box at once: Entity first, then either every class from all domains
            // when the table holds Entity, or the table's own classes.
            model.updateComboBoxModel();
        }
        return comboBox;
    }

    public AbstractSafAction getAddAction()
    {
        return addAction;
    }

    public AbstractSafAction getRemoveAction()
    {
        return removeAction;
    }

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        super.valueChanged(e);
        // Waits for the last event of an ongoing selection gesture, so the action state is
        // computed once per change.
        if (!e.getValueIsAdjusting())
        {
            updateControls();
        }
    }

    protected void updateControls()
    {
        // Does nothing while disabled, so the actions keep the off state that setEnabled(false)
        // gave them.
        if (isEnabled())
        {
            if (getSelectedRow() >= 0)
            {
                // getSelectedRow gives the lowest selected index, so only that row decides. Entity
                // is only ever present as the sole row, and removing it would just bring it back
                // through ensureEntityPresent, so Remove stays off for it.
                if (getValueAt(getSelectedRow(), 0) != Entity.class)
                {
                    removeAction.setEnabled(true);
                }
                else
                {
                    removeAction.setEnabled(false);
                }
            }
            else
            {
                removeAction.setEnabled(false);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling also disables both actions. Enabling re-enables Add, and updateControls
        // restores Remove.
        if (!enabled)
        {
            addAction.setEnabled(false);
            removeAction.setEnabled(false);
        }
        else
        {
            addAction.setEnabled(true);
        }
        super.setEnabled(enabled);
        // While disabled this call leaves Remove off; when enabled it sets Remove from the current
        // selection.
        updateControls();
    }

    public JPanel createPanelWithButtons(int verticalScrollBar)
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // The scroll pane spans both rows of column 0 and takes all spare width and height.
        GridBagConstraints g = new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 1, 1);
        panel.add(Ui.createScrollPane(this, verticalScrollBar), g);

        // Buttons go in column 1 at their preferred height, filling only the column width.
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
        // Row 1 absorbs the leftover height; with the NORTHWEST anchor the Remove button stays
        // right below Add instead of drifting down.
        g.weighty = 1.0;
        // The 5-pixel top inset separates Remove from Add, and both buttons keep a 5-pixel gap
        // from the table.
        g.insets = new Insets(5, 5, 0, 0);

        ToolBarButton remButton = new ToolBarButton(getRemoveAction());
        remButton.setBorderPainted(true);
        panel.add(remButton, g);

        return panel;
    }

    public void setSelectedDomains(BuildingIndustryDomains[] selectedDomains)
    {
        // Stored as given and read by the next Add action.
        this.selectedDomains = selectedDomains;
    }

    protected BuildingIndustryDomains[] getSelectedDomains()
    {
        return selectedDomains;
    }

    private final class ComponentTypeTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;
        private final Vector<Class<?>> classes = new Vector<Class<?>>();

        /**
         * Orders classes by their localized names using String.compareTo, so the order follows the
         * current names and is case-sensitive.
         */
        private final Comparator<Class<?>> comparator = new Comparator<Class<?>>()
        {
            @Override
            public int compare(final Class<?> c1, final Class<?> c2)
            {
                return SEntity.getLocalizedClassName(c1).compareTo(SEntity.getLocalizedClassName(c2));
            }
        };

        private ComponentTypeTableModel(Class<?>[] classes)
        {
            addClasses(classes);
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public int getRowCount()
        {
            return classes.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // The column index is ignored because the table has a single column.
            return classes.get(rowIndex);
        }

        private boolean containsEntity(Class<?>[] classes)
        {
            for (Class<?> cls : classes)
            {
                if (cls == Entity.class)
                {
                    return true;
                }
            }
            return false;
        }

        private void updateComboBoxModel()
        {
            // Before getComboBox has run there is no box to update.
            if (comboBox != null)
            {
                Vector<Class<?>> toList = new Vector<Class<?>>();
                toList.add(Entity.class);
                if (classes.contains(Entity.class))
                {
                    // When the table holds the catch-all Entity, the box offers every class from
                    // all domains instead of the single row.
                    for (Class<?> cls : BuildingIndustryDomains.getAllClasses())
                    {
                        toList.add(cls);
                    }
                }
                else
                {
                    toList.addAll(classes);
                }
                // DefaultComboBoxModel selects the first element of a non-empty vector, so each
                // rebuild resets the box's selection to Entity.
                comboBox.setModel(new DefaultComboBoxModel(toList));
            }
        }

        public void setClasses(Class<?>[] classes)
        {
            model.classes.clear();
            // Entity anywhere in the input wins over every other class.
            if (containsEntity(classes))
            {
                model.classes.add(Entity.class);
            }
            else
            {
                for (int i = 0; i < classes.length; i++)
                {
                    model.classes.add(classes[i]);
                }
            }
            // An empty array leaves the table empty here, since ensureEntityPresent is not called
            // on this path.
            model.fireTableDataChanged();
            updateComboBoxModel();
        }

        public void addClasses(Class<?>[] classes)
        {
            // Dropping Entity first lets specific classes replace a lone catch-all row: [Entity]
            // plus {A, B} becomes [A, B], sorted by localized name.
            this.classes.remove(Entity.class);
            for (Class<?> cls : classes)
            {
                if (!this.classes.contains(cls))
                {
                    this.classes.add(cls);
                }
            }
            // If Entity came in with the new classes, the list collapses back to it alone, so [A]
            // plus {Entity} gives [Entity].
            if (this.classes.contains(Entity.class))
            {
                this.classes.clear();
                this.classes.add(Entity.class);
            }
            else
            {
                Collections.sort(this.classes, comparator);
            }
            // Covers adding an empty array to an empty list, which would otherwise leave no rows.
            ensureEntityPresent();
            fireTableDataChanged();
            updateComboBoxModel();
        }

        public void removeRows(int[] rows)
        {
            // Walks the indices from last to first so each removal does not shift the ones still
            // to go; this relies on the ascending order getSelectedRows returns, so rows {1, 3}
            // remove index 3 and then 1.
            for (int i = rows.length - 1; i >= 0; --i)
            {
                classes.remove(rows[i]);
            }
            // Removing every row brings back the Entity row.
            ensureEntityPresent();
            fireTableDataChanged();
            updateComboBoxModel();
        }

        private void ensureEntityPresent()
        {
            if (classes.size() == 0)
            {
                classes.add(Entity.class);
            }
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            return ModelHandlingPlugin.getResources(ModelHandlingPlugin.class).getString(
                    "ComponentTypeTable.ColumnName");
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Rows change only through the Add and Remove actions or setClasses, never by editing
            // a cell in place.
            return false;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            return Class.class;
        }
    }

    private final class RemoveAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private RemoveAction()
        {
            super("ComponentTypeTable.RemoveAction",
                    ModelHandlingPlugin.getResources(ModelHandlingPlugin.class), 1);
            super.setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            int[] rows = getSelectedRows();
            model.removeRows(rows);
            updateControls();
        }
    }

    private final class AddAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private AddAction()
        {
            super("ComponentTypeTable.AddAction",
                    ModelHandlingPlugin.getResources(ModelHandlingPlugin.class), 1);
            super.setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            // ANY among the selected domains means no filter, so the loop swaps the whole array
            // for getAllDomains(false) and stops.
            BuildingIndustryDomains[] domains = getSelectedDomains();
            for (BuildingIndustryDomains domain : domains)
            {
                if (domain == BuildingIndustryDomains.ANY)
                {
                    domains = BuildingIndustryDomains.getAllDomains(false);
                    break;
                }
            }

            ClassSelectionDialog dlg = new ClassSelectionDialog(
                    domains, true, includeAny, containerOption, false);
            Ui.centerInContainer(dlg, ComponentTypeTable.this);
            dlg.setVisible(true);
            // Classes are merged only when getButton returns OK. Any other result leaves the table
            // unchanged.
            if (dlg.getButton() == OkCancelDialog.OK)
            {
                Class<?>[] newClasses = dlg.getSelectedClasses();
                model.addClasses(newClasses);
            }
            // Refreshes Remove against the selection left after the model refresh.
            updateControls();
        }
    }
}
