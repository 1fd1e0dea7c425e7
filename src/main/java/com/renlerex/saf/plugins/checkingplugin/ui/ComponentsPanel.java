/*
 * Shows a two-column table of the components linked to a problem and lets the user edit which of
 * them are associated with it. Rows come from each related problem: its reported components become
 * fixed, italic rows, and its associated components become editable rows. Toolbar actions add or
 * remove associated rows, either directly or from the selection basket kept by SelectionPlugin,
 * and can push the table's selected entities into that basket. After each change, refreshState
 * writes pending edits back to the source problem and decides again which actions are enabled. The
 * panel also listens to SelectionPlugin, so changes to the basket re-run refreshState.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.ui.ModifiableTableModel;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.presentationplugin.ComponentReportedIdentity;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.selectionplugin.SelectionPluginStateChangedEvent;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The two public constructors differ only in how the first rows are loaded and whether psi is set.
 * The no-argument one starts empty until setProblemStateInterface is called.
 */
@ExtensionInterface
public class ComponentsPanel
    extends JPanel
    implements PlugInStateChangedListener
{

    private static final long serialVersionUID = 1L;

    private final Icon panelIcon;
    private final AddFromSelectionBasketAction addFromSelectionBasketAction;
    private final RemoveComponentsPresentInSelectionBasketAction removeComponentsInSelectionBasketAction;

    private final AddComponentToSelectionAction addToSelectionAction;
    private final RemoveComponentFromSelectionAction removeFromSelectionAction;
    private final SetComponentToSelectionAction setToSelectionAction;

    private final ComponentsTable table;
    /**
     * Problem whose associated components refreshState writes back; while it is null, edits stay
     * only in the table model.
     */
    private ProblemStateInterface psi;
    private final ProblemComponentsTableModel tableModel;

    /**
     * Passes true for fetchComponentsDirectlyFromIssue, so rows come only from the given problems
     * and are not expanded to their related problems.
     */
    public ComponentsPanel(ProblemStateInterface p,
                           Collection<ProblemStateInterface> relatedProblems)
    {
        this(p, relatedProblems, true);
    }


    /**
     * With fetchComponentsDirectlyFromIssue true, the table lists the components of each given
     * problem; with false, each given problem is first expanded through
     * Issue.getAllRelatedProblems.
     */
    public ComponentsPanel(ProblemStateInterface psi,
                           Collection<ProblemStateInterface> relatedProblems,
                           boolean fetchComponentsDirectlyFromIssue)
    {
        this.psi = psi;
        // A non-null problem with no related problems listed is treated as its own single related
        // problem, so its components still fill the table.
        if (psi != null && (relatedProblems == null || relatedProblems.isEmpty())) {
            relatedProblems = Arrays.asList(psi);
        }
        ItemTreeCellRenderer reportedItemRenderer = new ItemTreeCellRenderer();
        this.panelIcon = reportedItemRenderer.getLeafIcon(SWall.class);
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.setLayout(new BorderLayout(5, 5));
        this.setName(CheckingPlugin.getInstance().getString("ComponentsPanel.NAME"));

        tableModel = new ProblemComponentsTableModel(relatedProblems, fetchComponentsDirectlyFromIssue);
        table = new ComponentsTable();
        table.setModel(tableModel);
        // Column 0 holds ComponentEntry values, so this renderer draws the icon, display name and
        // italic style of that column.
        table.setDefaultRenderer(ComponentEntry.class, new ComponentTableCellRenderer());
        table.createPanelWithToolBar(false, false, false,
            4);

        // Adjusting events are skipped so the viewer opens once per finished selection change;
        // refreshState then enables the selection actions to match how many rows are selected.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    viewSelectedComponent();
                    refreshState();
                }
            }

        });

        ResourceBundle rb = CheckingPlugin.getInstance().getResources();
        addToSelectionAction = new AddComponentToSelectionAction();
        removeFromSelectionAction = new RemoveComponentFromSelectionAction();
        addFromSelectionBasketAction =
            new AddFromSelectionBasketAction("ComponentsPanel.AddFromSBAction", rb, 1);
        removeComponentsInSelectionBasketAction =
            new RemoveComponentsPresentInSelectionBasketAction("ComponentsPanel.RemoveCommanWithSBAction",
                                                               rb,
                                                               1);
        setToSelectionAction = new SetComponentToSelectionAction();

        DefaultViewToolBar toolBar = table.getToolBar();
        // Enabled here so it can be added; the refreshState call below resets it from the row
        // count.
        table.getRemoveComponentsAction().setEnabled(true);
        toolBar.add(table.getRemoveComponentsAction());
        toolBar.addSeparator();
        toolBar.add(addFromSelectionBasketAction);
        toolBar.add(removeComponentsInSelectionBasketAction);
        toolBar.addSeparator();
        toolBar.add(addToSelectionAction);
        toolBar.add(removeFromSelectionAction);
        toolBar.add(setToSelectionAction);

        add(toolBar, BorderLayout.NORTH);
        add(Ui.createScrollPane(table), BorderLayout.CENTER);
        // Sets the real starting enabled state of every action, replacing the values their
        // constructors set.
        refreshState();
        // Registers for selection events so a change in the selection basket re-runs refreshState
        // through plugInChanged.
        SelectionPlugin.getInstance().addPlugInStateChangedListener(this);
    }

    /**
     * Builds the same panel with an empty model and psi left null; rows appear only after
     * setProblemStateInterface.
     */
    public ComponentsPanel()
    {
        ItemTreeCellRenderer reportedItemRenderer = new ItemTreeCellRenderer();
        this.panelIcon = reportedItemRenderer.getLeafIcon(SWall.class);
        this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        this.setLayout(new BorderLayout(5, 5));
        this.setName(CheckingPlugin.getInstance().getString("ComponentsPanel.NAME"));

        tableModel = new ProblemComponentsTableModel();
        table = new ComponentsTable();
        table.setModel(tableModel);
        table.setDefaultRenderer(ComponentEntry.class, new ComponentTableCellRenderer());
        table.createPanelWithToolBar(false, false, false,
            4);

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    viewSelectedComponent();
                    refreshState();
                }
            }

        });

        ResourceBundle rb = CheckingPlugin.getInstance().getResources();
        addToSelectionAction = new AddComponentToSelectionAction();
        removeFromSelectionAction = new RemoveComponentFromSelectionAction();
        addFromSelectionBasketAction =
            new AddFromSelectionBasketAction("ComponentsPanel.AddFromSBAction", rb, 1);
        removeComponentsInSelectionBasketAction =
            new RemoveComponentsPresentInSelectionBasketAction("ComponentsPanel.RemoveCommanWithSBAction",
                                                               rb,
                                                               1);
        setToSelectionAction = new SetComponentToSelectionAction();

        DefaultViewToolBar toolBar = table.getToolBar();
        table.getRemoveComponentsAction().setEnabled(true);
        toolBar.add(table.getRemoveComponentsAction());
        toolBar.addSeparator();
        toolBar.add(addFromSelectionBasketAction);
        toolBar.add(removeComponentsInSelectionBasketAction);
        toolBar.addSeparator();
        toolBar.add(addToSelectionAction);
        toolBar.add(removeFromSelectionAction);
        toolBar.add(setToSelectionAction);

        add(toolBar, BorderLayout.NORTH);
        add(Ui.createScrollPane(table), BorderLayout.CENTER);
        refreshState();
        SelectionPlugin.getInstance().addPlugInStateChangedListener(this);
    }


    /**
     * Uses each selected row index directly as an index into the model's list, in the order
     * getSelectedRows returns them, and collects the entities. The three selection actions use
     * this list as their increment.
     */
    public ArrayList<Entity> getSelectedObjects(SafTable table)
    {
        int[] selectedRows = table.getSelectedRows();
        ProblemComponentsTableModel model = (ProblemComponentsTableModel) table.getModel();
        ArrayList<Entity> selectedObjects = new ArrayList<Entity>();
        for (int i = 0; i < selectedRows.length; i++)
            selectedObjects.add(model.components.get(selectedRows[i]).entity);

        return selectedObjects;
    }

    /**
     * Opens the entity in the component viewer only when exactly one row is selected; column 0
     * yields the row's ComponentEntry itself.
     */
    private void viewSelectedComponent()
    {
        if (table.getSelectedRowCount() == 1) {
            ComponentEntry entry = (ComponentEntry) table.getValueAt(table.getSelectedRow(), 0);
            ComponentViewerPlugin.getInstance().viewComponent(entry.entity);
        }
    }

    /**
     * Does two jobs in order: it first writes pending association edits to the source problem,
     * then sets which toolbar actions are enabled. It runs after every edit and every selection
     * change, so each edit is written out promptly.
     */
    private void refreshState()
    {
        if (psi != null) {
            // componentsEdited is set by row additions and removals; clearing it after the
            // write-back keeps the same edit from being written twice.
            if (tableModel.componentsEdited) {
                // Only associated entries go into this set, so reported components are never
                // written back as associations.
                SortedSet<Entity> associatedComponents = new TreeSet<Entity>();
                for (Iterator it = tableModel.associatedComponents.iterator(); it.hasNext();) {
                    ComponentEntry entry = (ComponentEntry) it.next();
                    associatedComponents.add(entry.entity);
                }
                // The edit lands on the source problem of psi rather than on psi itself; that
                // problem is marked modified and then has its components propagated.
                ProblemStateInterface sourceProblem = Problem.getSourceProblem(psi);
                sourceProblem.setAssociatedComponents(associatedComponents);
                Problem.markProblemModified(sourceProblem);
                Problem.propagateComponents(sourceProblem);
                tableModel.componentsEdited = false;
            }
        }

        // The three selection actions work on selected rows, so they need at least one.
        boolean tableHasSelectedItems = table.getSelectedRowCount() > 0;
        addToSelectionAction.setEnabled(tableHasSelectedItems);
        removeFromSelectionAction.setEnabled(tableHasSelectedItems);
        setToSelectionAction.setEnabled(tableHasSelectedItems);

        // Example: a basket of two components and an empty table enables adding from the basket
        // but disables removing basket items and removing rows.
        Set<IComponent> selection = SelectionPlugin.getInstance().getSelection();
        boolean tableHasRows = table.getRowCount() > 0;
        boolean selectionIsNonEmpty = !selection.isEmpty();
        addFromSelectionBasketAction.setEnabled(selectionIsNonEmpty);
        removeComponentsInSelectionBasketAction.setEnabled(selectionIsNonEmpty && tableHasRows);
        table.getRemoveComponentsAction().setEnabled(tableHasRows);
    }

    /**
     * Resolves the given problem to its source problem and reloads the rows from all of that
     * problem's related problems; a null result leaves the table empty.
     */
    public void setProblemStateInterface(ProblemStateInterface sel)
    {
        psi = Problem.getSourceProblem(sel);
        // Clearing fires no event; the single fireTableDataChanged after the reload covers both
        // the clear and the new rows.
        tableModel.clearComponents();
        if (psi != null) {
            Collection<ProblemStateInterface> relatedProblems = Issue.getAllRelatedProblems(psi);
            Iterator<ProblemStateInterface> it = relatedProblems.iterator();
            while (it.hasNext()) {
                ProblemStateInterface p = it.next();
                tableModel.addProblemComponents(p);
            }
        }
        tableModel.fireTableDataChanged();
        refreshState();
    }

    /**
     * Only selection events matter here, since the basket's contents decide which actions are
     * enabled.
     */
    public void plugInChanged(PluginStateChangedEvent event)
    {
        if (event instanceof SelectionPluginStateChangedEvent) {
            refreshState();
        }

    }

    /**
     * Adds the entities of the selected rows to the selection, then refreshes so the
     * basket-dependent actions follow the new selection.
     */
    private final class AddComponentToSelectionAction
        extends AddToSelectionAction
    {

        private static final long serialVersionUID = 1L;

        public void performAction(ActionEvent e)
        {
            super.performAction(e);
            refreshState();
        }

        @Override
        public Collection<Entity> getIncrement()
        {
            return getSelectedObjects(table);
        }

    }

    /**
     * Same pattern as the add action, but takes the selected rows' entities out of the selection.
     */
    private final class RemoveComponentFromSelectionAction
        extends RemoveFromSelectionAction
    {

        private static final long serialVersionUID = 1L;

        public void performAction(ActionEvent e)
        {
            super.performAction(e);
            refreshState();
        }

        @Override
        public Collection<Entity> getIncrement()
        {
            return getSelectedObjects(table);
        }

    }

    /**
     * Replaces the selection with the selected rows' entities, then refreshes the action states.
     */
    private final class SetComponentToSelectionAction
        extends SetToSelectionAction
    {

        private static final long serialVersionUID = 1L;

        public void performAction(ActionEvent e)
        {
            super.performAction(e);
            refreshState();
        }

        @Override
        public Collection<Entity> getIncrement()
        {
            return getSelectedObjects(table);
        }

    }

    /**
     * components holds the rows in load and insertion order and is never re-sorted.
     * associatedComponents keeps only the user-editable entries, ordered by
     * ComponentEntry.compareWith, and is what refreshState writes back.
     */
    private final class ProblemComponentsTableModel
        extends AbstractTableModel
        implements ModifiableTableModel
    {

        private static final long serialVersionUID = 1L;
        private ArrayList<ComponentEntry> components;
        private SortedSet<ComponentEntry> associatedComponents;
        /**
         * Set when associated rows are added or removed, and cleared by refreshState after the
         * write-back.
         */
        private boolean componentsEdited;


        private ProblemComponentsTableModel(Collection<ProblemStateInterface> relatedProblems, boolean fetchComponentsDirectly)
        {
            components = new ArrayList<ComponentEntry>();
            associatedComponents = new TreeSet<ComponentEntry>();
            componentsEdited = false;
            if (fetchComponentsDirectly) {
                for (ProblemStateInterface p : relatedProblems) {
                    addProblemComponents(p);
                }
            }
            else {
                for (ProblemStateInterface relatedProblem : relatedProblems) {
                    for (ProblemStateInterface problem : Issue.getAllRelatedProblems(relatedProblem)) {
                        addProblemComponents(problem);
                    }
                }
            }
        }


        public ProblemComponentsTableModel()
        {
            components = new ArrayList<ComponentEntry>();
            associatedComponents = new TreeSet<ComponentEntry>();
            componentsEdited = false;
        }

        public void clearComponents()
        {
            components.clear();
            associatedComponents.clear();
        }

        /**
         * Reported components are added first as non-associated rows, followed by associated
         * components not yet listed. Because equality looks only at the entity, an entity that is
         * both reported and associated shows once, as a non-associated row, and stays out of
         * associatedComponents. An entity shared by several related problems is likewise listed
         * once.
         */
        private void addProblemComponents(ProblemStateInterface iProblem)
        {

            Set<Entity> problemComponents = iProblem.getProblemComponents();
            Iterator<Entity> it = problemComponents.iterator();
            while (it.hasNext()) {
                ComponentEntry entry = new ComponentEntry(it.next(), false);
                if (!components.contains(entry))
                    components.add(entry);
            }

            Set<Entity> assignedComponents = iProblem.getAssociatedComponents();
            it = assignedComponents.iterator();
            while (it.hasNext()) {
                ComponentEntry entry = new ComponentEntry(it.next(), true);
                if (!components.contains(entry)) {
                    components.add(entry);
                    associatedComponents.add(entry);
                }
            }

        }

        public int getRowCount()
        {
            return components.size();
        }

        public int getColumnCount()
        {
            return 2;
        }

        /**
         * Column 0 reports ComponentEntry so its cells go to ComponentTableCellRenderer; column 1
         * is the formatted reported identity text.
         */
        public Class<?> getColumnClass(int column)
        {
            Class<?> columnClass;
            switch (column) {
                case 0:
                    columnClass = ComponentEntry.class;
                    break;
                case 1:
                    columnClass = String.class;
                    break;
                default:
                    columnClass = super.getColumnClass(column);
            }
            return columnClass;
        }

        public String getColumnName(int column)
        {
            String columnName;
            switch (column) {
                case 0:
                    columnName = CheckingPlugin.getInstance().getString("ComponentsPanel.Table.COL1");
                    break;
                case 1:
                    columnName = CheckingPlugin.getInstance().getString("ComponentsPanel.Table.COL2");
                    break;
                default:
                    columnName = null;
            }
            return columnName;
        }

        /**
         * Column 0 returns the entry object itself, which the selection listener and the remove
         * action cast back to ComponentEntry.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object value;
            switch (columnIndex) {
                case 0:
                    value = components.get(rowIndex);
                    break;
                case 1:
                    value =
                        ComponentReportedIdentity.getInstance().getFormattedIdentity(components.get(rowIndex).entity);
                    break;
                default:
                    value = null;
            }
            return value;
        }

        /**
         * Each value must be an Entity. New ones are appended at the end as associated rows
         * whatever newRowIndex says, and entities already listed are skipped; newRowIndex is used
         * only in the insert event.
         */
        public void addRow(int newRowIndex, Vector<Object> values)
        {
            Iterator<Object> iterator = values.iterator();
            while (iterator.hasNext()) {
                Entity selection = (Entity) iterator.next();
                ComponentEntry entry = new ComponentEntry(selection, true);
                if (!components.contains(entry)) {
                    components.add(entry);
                    associatedComponents.add(entry);
                    componentsEdited = true;
                    fireTableRowsInserted(newRowIndex, newRowIndex);
                }
            }
        }

        /**
         * Only associated rows can be removed; a reported row is left in place without notice, and
         * RemoveComponentsAction reports such rows to the user.
         */
        public void removeRow(int index)
        {
            ComponentEntry entry = components.get(index);
            if (entry.associated) {
                components.remove(index);
                associatedComponents.remove(entry);
                componentsEdited = true;
                fireTableRowsDeleted(index, index);
            }

        }

        /**
         * Rows cannot be reordered, so this does nothing.
         */
        public void moveRows(int[] rows, int moveDirection)
        {}

        /**
         * Collects the matching row indices first, then removes them from the highest down so each
         * removal leaves the lower indices still pending valid. Example: with rows 1 and 3 to
         * remove, removing 3 and then 1 works, whereas removing 1 first would shift row 3 to 2.
         */
        private void removeAssociatedComponents(Set<IComponent> selection)
        {
            ArrayList<Integer> toBeRemoved = new ArrayList<Integer>();
            for (int i = 0; i < getRowCount(); i++) {
                ComponentEntry entry = (ComponentEntry) getValueAt(i, 0);
                if (entry.associated && selection.contains(entry.entity))
                    toBeRemoved.add(Integer.valueOf(i));
            }

            for (int i = toBeRemoved.size() - 1; i >= 0; i--)
                removeRow((toBeRemoved.get(i)).intValue());

        }

        /**
         * Skips basket items that are not Entities and entities already listed, appends the rest
         * as associated rows, and fires a single data change. Returns true only when a row was
         * added, so the caller refreshes only then. tableModel is the panel's only model, which is
         * this instance.
         */
        private boolean addAssociatedComponents(Set<IComponent> selection)
        {
            boolean local = false;
            for (IComponent item : selection) {
                if (!(item instanceof Entity))
                    continue;
                ComponentEntry entry = new ComponentEntry((Entity) item, true);
                if (!tableModel.components.contains(entry)) {
                    components.add(entry);
                    associatedComponents.add(entry);
                    local = true;
                }
            }

            if (local) {
                tableModel.fireTableDataChanged();
                componentsEdited = true;
                return true;
            }

            return false;
        }
    }

    /**
     * Draws a ComponentEntry as its item's icon and display name, in italic when the entry is a
     * reported, non-associated component.
     */
    private static final class ComponentTableCellRenderer
        extends DefaultTableCellRenderer
    {

        private static final long serialVersionUID = 1L;

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {

            if (value instanceof ComponentEntry) {
                ComponentEntry itemEntry = (ComponentEntry) value;
                Item item = itemEntry.entity;
                ItemTreeCellRenderer reportedItemRenderer = new ItemTreeCellRenderer();
                setIcon(reportedItemRenderer.getObjectLeafIcon(item));

                Component component = super.getTableCellRendererComponent(table,
                                                                          item.getDisplayName(),
                                                                          isSelected,
                                                                          hasFocus,
                                                                          row,
                                                                          column);
                if (!itemEntry.associated)
                    component.setFont(getFont().deriveFont(Font.ITALIC));

                return component;
            }

            // The renderer component is reused for every cell, so the icon set for an entry cell
            // must be cleared before any other value is drawn.
            setIcon(null);
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        }

    }

    /**
     * Equality compares only the entity, so contains ignores the associated flag; ordering, used
     * by the associatedComponents set, follows compareWith.
     */
    private static final class ComponentEntry
        implements Comparable
    {
        private Entity entity;
        private boolean associated;


        ComponentEntry(Entity entity, boolean associated)
        {
            this.entity = entity;
            this.associated = associated;
        }

        public boolean equals(Object other)
        {
            if (other instanceof ComponentEntry) {
                ComponentEntry otherEntry = (ComponentEntry) other;
                return entity.equals(otherEntry.entity);
            }

            return false;
        }

        public int compareWith(ComponentEntry other)
        {
            // Associated entries come first; entries of the same kind
            // are ordered by display name
            if (other.associated == associated)
                return getDisplayName().compareTo(other.getDisplayName());
            else if (associated)
                return -1;
            else
                return 1;
        }

        public String getDisplayName()
        {
            return entity.getDisplayName();
        }

        /**
         * Casts its argument, so comparing with anything other than a ComponentEntry throws
         * ClassCastException.
         */
        public int compareTo(Object other)
        {
            return compareWith((ComponentEntry) other);
        }
    }

    /**
     * Table that owns the row-removal action placed first in the panel's toolbar.
     */
    private class ComponentsTable
        extends SafTable
    {

        private static final long serialVersionUID = 1L;
        private final RemoveComponentsAction removeComponentsAction;


        public ComponentsTable()
        {
            removeComponentsAction = new RemoveComponentsAction();
        }

        public RemoveComponentsAction getRemoveComponentsAction()
        {
            return removeComponentsAction;
        }

        private class RemoveComponentsAction
            extends SafTable.RemoveRowAction
        {

            private static final long serialVersionUID = 1L;

            private RemoveComponentsAction()
            {
            }


            /**
             * The display names of selected non-associated rows are gathered while the selection
             * is still intact. They are shown in one dialog after the base action and the refresh
             * have run; removeRow keeps such rows in the table.
             */
            public void performAction(ActionEvent e)
            {
                StringBuilder builder = new StringBuilder();
                if (getModel().getRowCount() > 0) {
                    int[] selectedIds = getSelectedRows();
                    for (int i = 0; i < selectedIds.length; i++) {
                        ComponentEntry entry = (ComponentEntry) tableModel.getValueAt(selectedIds[i], 0);
                        if (!entry.associated) {
                            String reportedId = entry.getDisplayName();
                            builder.append(reportedId).append("\n");
                        }
                    }
                }

                super.performAction(e);
                refreshState();
                if (builder.length() > 0)
                    JOptionPane.showMessageDialog(table,
                                                  CheckingPlugin.getInstance()
                                                                .getString("ComponentsTable.notdeleted.MSG",
                                                                           builder.toString()));
            }
        }
    }

    /**
     * Starts disabled; refreshState enables it whenever the basket is not empty. It appends basket
     * entities as associated rows and refreshes only if any were added.
     */
    private class AddFromSelectionBasketAction
        extends AbstractSafAction
    {

        private static final long serialVersionUID = 1L;

        protected AddFromSelectionBasketAction(String resourceStringId, ResourceBundle resources, int iconSize)
        {
            super(resourceStringId, resources, iconSize);
            setEnabled(false);
        }

        public void performAction(ActionEvent e)
        {
            Set<IComponent> selection = SelectionPlugin.getInstance().getSelection();
            if (tableModel.addAssociatedComponents(selection))
                refreshState();

        }

    }

    /**
     * The enabled state set here is replaced by refreshState, which requires a non-empty basket
     * and at least one row. The action drops associated rows whose entity is in the basket, then
     * refreshes so the removal is written back.
     */
    private class RemoveComponentsPresentInSelectionBasketAction
        extends AbstractSafAction
    {

        private static final long serialVersionUID = 1L;


        protected RemoveComponentsPresentInSelectionBasketAction(String resourceStringId,
                                                                 ResourceBundle resources,
                                                                 int iconSize)
        {
            super(resourceStringId, resources, iconSize);
            setEnabled(true);
        }

        public void performAction(ActionEvent e)
        {
            Set<IComponent> selection = SelectionPlugin.getInstance().getSelection();
            tableModel.removeAssociatedComponents(selection);
            refreshState();
        }

    }

}
