/*
 * Provides a Swing editor for an ordered list of plugin tasks: a main table with one row per task
 * and an edit-icon column, plus buttons to insert, remove and move tasks up or down. setTasks must
 * run before anything else, because it creates the TaskTableModel whose tasks list is the one
 * store that every action, the cell editor and getTasks read and change. Inserting opens an
 * AllTasksDialog, which lists the default tasks not yet in the table and can create new ones
 * through NewTaskAction buttons. Each change is reported to subclasses through tasksChanged (the
 * whole list) or taskChanged (one edited task).
 */
package com.renlerex.saf.core.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.ToolBarButton;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.GenericPluginTask;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.userinputtask.EnumerationInputTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Abstract base for task editors. Subclasses must implement taskChanged and tasksChanged, and may
 * override getNewTaskActions and getDefaultTasks to change what the insert dialog offers.
 */
@ExtensionInterface
public abstract class PluginTaskEditorPanel
    extends JPanel
{
    /**
     * Dialog that edits one task through the custom panel that the task itself supplies. It keeps
     * the OK button in step with that panel and commits the panel only when OK is pressed.
     */
    public final class TaskEditDialog
        extends OkCancelDialog
        implements PropertyChangeListener
    {
        private static final long serialVersionUID = 1L;

        private final PluginTask currentTask;
        /**
         * Holds the task's custom panel so okPressed can commit the same instance that was shown.
         * Stays null when the task has no panel.
         */
        private Component commitablePanel;

        public TaskEditDialog(PluginTask currentTask, boolean isAdd)
        {
            super(
                SwingUtilities.getWindowAncestor(PluginTaskEditorPanel.this),
                Application.getResources().getString(isAdd ? "PluginTaskEditorPanel.AddTask" :
                    "PluginTaskEditorPanel.EditTask"));

            this.currentTask = currentTask;

            initialize();
            pack();
        }

        /**
         * Fetches the task's custom panel and registers this dialog as its property listener, so
         * the panel can enable or disable OK while the user types.
         */
        @Override
        protected JComponent getCustomComponent()
        {
            commitablePanel = currentTask.getCustomPanel();

            if (commitablePanel != null)
                commitablePanel.addPropertyChangeListener(this);

            // A non-null panel must be a JComponent here, and also a CommitablePanel for
            // okPressed; otherwise a ClassCastException is thrown. A null panel passes through as
            // null.
            return (JComponent) commitablePanel;
        }

        @Override
        protected void okPressed()
        {
            super.okPressed();
            // The commit runs after the base class has handled OK. With no panel, OK simply closes
            // the dialog.
            if (commitablePanel != null)
                ((CommitablePanel) commitablePanel).commit();
        }

        /**
         * Only the "OkButton" property is handled. OK is enabled only when the new value is
         * Boolean.TRUE, so false, null or a non-Boolean value disables it.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            if ("OkButton".equals(event.getPropertyName()))
            {
                getOkButton().setEnabled(Boolean.TRUE.equals(event.getNewValue()));
            }
        }
    }

    /**
     * Base for the buttons in the insert dialog that create brand-new tasks. AllTasksDialog calls
     * newTasks when such a button is clicked and adds the result to its list.
     */
    public abstract static class NewTaskAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        protected NewTaskAction(String name, ResourceBundle resources)
        {
            super(name, resources, 1);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
        }

        /**
         * Must return the created tasks, or an empty collection when nothing was created. Callers
         * test isEmpty() and do not check for null.
         */
        protected abstract Collection<PluginTask> newTasks(ActionEvent event);
    }

    /**
     * Renders a PluginTask cell as the task's icon and name, with its description as tooltip.
     * Other values fall back to the default text rendering.
     */
    private static final class TaskCellRenderer
        extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
            JLabel component = (JLabel) super.getTableCellRendererComponent(
                table,
                value,
                isSelected,
                hasFocus,
                row,
                column);

            // The renderer component is reused for every cell, so the tooltip is cleared first;
            // otherwise a non-task cell would keep the tooltip of the last task drawn.
            component.setToolTipText(null);

            if (value instanceof PluginTask)
            {
                PluginTask pluginTask = (PluginTask) value;
                component.setIcon(pluginTask.getIcon());
                component.setText(pluginTask.getName());
                component.setToolTipText(pluginTask.getDescription());
            }

            return component;
        }
    }

    /**
     * Creates a GenericPluginTask with localized default name and description and lets the user
     * edit it before it is added.
     */
    private final class AddGenericTaskAction
        extends NewTaskAction
    {
        private static final long serialVersionUID = 1L;

        private AddGenericTaskAction()
        {
            super("PluginTaskEditorPanel.AddGenericTaskAction", Application.getResources());
        }

        @Override
        public Collection<PluginTask> newTasks(ActionEvent event)
        {
            String name = Application.getResources().getString("PluginTaskEditorPanel.TaskName");
            String description = Application.getResources().getString("PluginTaskEditorPanel.TaskDesc");
            GenericPluginTask task = new GenericPluginTask(name, description);
            // true selects the "add" dialog title. The dialog edits the new task in place, so an
            // OK result returns the same object, now changed.
            TaskEditDialog dlg = new TaskEditDialog(task, true);
            // Centers the dialog over the window component taken from the event, the same way the
            // user-input action does.
            Ui.setLocationRelativeToComponent(dlg, getWindowComponentFromEvent(event), 0.5, 0.5, true);
            dlg.setVisible(true);
            // The task is returned only when getButton() reports OK. Any other result gives an
            // empty list and the new task is discarded.
            if (dlg.getButton() == OkCancelDialog.OK)
                return Arrays.asList(new PluginTask[] {
                    task });
            return Collections.emptyList();
        }
    }

    /**
     * Creates an EnumerationInputTask and opens it in the edit dialog. The task is returned only
     * when the dialog ends with OK.
     */
    private final class AddUserInputTaskAction
        extends NewTaskAction
    {
        private static final long serialVersionUID = 1L;

        private AddUserInputTaskAction()
        {
            super("PluginTaskEditorPanel.AddUserInputTaskAction", Application.getResources());
        }

        @Override
        public Collection<PluginTask> newTasks(ActionEvent event)
        {
            EnumerationInputTask task = new EnumerationInputTask();
            TaskEditDialog dlg = new TaskEditDialog(task, true);
            Ui.setLocationRelativeToComponent(dlg, getWindowComponentFromEvent(event), 0.5, 0.5, true);
            dlg.setVisible(true);
            if (dlg.getButton() == OkCancelDialog.OK)
                return Arrays.asList(new PluginTask[] {
                    task });
            return Collections.emptyList();
        }
    }

    /**
     * A modal dialog for choosing from a list of all available task instances.
     */
    private final class AllTasksDialog
        extends OkCancelDialog
        implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        /**
         * A model of its own, separate from the panel's tableModel. Tasks listed here reach the
         * main table only when the user confirms with OK.
         */
        private final TaskTableModel tableModel;
        private final SafTable taskTable;

        /**
         * Creates a dialog for choosing tasks.
         */
        public AllTasksDialog()
        {
            super(SwingUtilities.getWindowAncestor(PluginTaskEditorPanel.this),
                Application.getResources().getString("PluginTaskEditorPanel.SELECT_TASKS_FROM_DIALOGBOX"));
            // No edit-icon column and not editable. Because of the editable flag, addTasks on this
            // model never calls tasksChanged.
            tableModel = new TaskTableModel(false, false);
            taskTable = new SafTable(tableModel);
            taskTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // The table is read-only. Tasks are only selected here, so the header is dropped as
            // well.
            taskTable.setEditable(false);
            taskTable.setTableHeader(null);
            taskTable.setDefaultRenderer(PluginTask.class, new TaskCellRenderer());
            initialize();
            setSize(450, 300);
        }

        @Override
        protected JComponent getCustomComponent()
        {
            ArrayList<NewTaskAction> newTaskActions = getNewTaskActions();

            JPanel panel = new JPanel(new GridBagLayout());
            // The table spans one row more than there are new-task buttons. For example, with the
            // two default actions it covers rows 0 to 2 while the buttons take rows 0 and 1 of
            // column 1.
            GridBagConstraints constraints = new GridBagConstraints(
                0,
                0,
                1,
                newTaskActions.size() + 1,
                1.0,
                1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0);
            panel.add(Ui.createScrollPane(taskTable, 10), constraints);

            // Add the new task buttons
            constraints.gridx = 1;
            // Buttons get zero weight, so all extra space goes to the table.
            constraints.insets = new Insets(0, 5, 5, 0);
            constraints.gridheight = 1;
            constraints.weighty = 0;
            constraints.weightx = 0;
            for (NewTaskAction newAction : newTaskActions)
            {
                JButton addButton = new JButton(newAction);
                // Besides running its own action, each button notifies this dialog, and
                // actionPerformed then asks the action for its new tasks.
                addButton.addActionListener(this);
                panel.add(addButton, constraints);
                ++constraints.gridy;
            }

            return panel;
        }

        /**
         * Selects every row of the dialog table, not only the rows given, so by default OK inserts
         * everything listed.
         */
        private void selectAllRows(Collection<PluginTask> newTasks)
        {
            taskTable.setRowSelectionAllowed(true);
            taskTable.setColumnSelectionAllowed(false);
            int rowcount = taskTable.getModel().getRowCount();
            taskTable.getSelectionModel().addSelectionInterval(0, rowcount - 1);
        }

        /**
         * Replaces the dialog's contents. The cached dialog is reused between openings, so the
         * tasks left over from the last opening must be cleared first.
         */
        private void loadTasks(HashSet<PluginTask> allTasks)
        {
            tableModel.tasks.clear();
            tableModel.addTasks(allTasks, false);

            selectAllRows(allTasks);
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Reacts only to buttons whose action is a NewTaskAction. Any other source is ignored.
            if (event.getSource() instanceof JButton)
            {
                JButton source = (JButton) event.getSource();
                if (source.getAction() instanceof NewTaskAction)
                {
                    NewTaskAction action = (NewTaskAction) source.getAction();
                    Collection<PluginTask> newTasks = action.newTasks(event);

                    if (!newTasks.isEmpty())
                    {
                        // The new tasks are merged into the sorted dialog list, and everything is
                        // selected again so that they are included on OK.
                        tableModel.addTasks(newTasks, false);
                        selectAllRows(newTasks);
                    }
                }
            }
        }
    }

    /**
     * Opens the task chooser and adds the tasks picked there to the main table.
     */
    private final class InsertTaskAction
        extends AbstractSafAction
    {

        private static final long serialVersionUID = 1L;

        /**
         * Created lazily on first use and then reused. It is centered only once, at creation.
         */
        private AllTasksDialog dlg = null;

        private InsertTaskAction()
        {
            super("PluginTaskEditorPanel.InsertTaskAction", Application.getResources(), 1);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            // Requires setTasks to have run, since both defaultTasks and tableModel are assigned
            // there.
            HashSet<PluginTask> allTasks = new HashSet<PluginTask>(PluginTaskEditorPanel.this.getDefaultTasks());

            // And remove the chosen tasks.
            allTasks.removeAll(tableModel.tasks);

            if (dlg == null)
            {
                dlg = new AllTasksDialog();
                Ui.centerInContainer(dlg, SwingUtilities.getWindowAncestor(PluginTaskEditorPanel.this));
            }

            // If the dialog is already on screen, the action does nothing instead of reloading the
            // list under the user.
            if (!dlg.isShowing())
            {
                // Initialize the Table and show the Dialog.
                dlg.loadTasks(allTasks);

                dlg.setVisible(true);
                if (dlg.getButton() == OkCancelDialog.OK)
                {
                    // Add selected tasks to task Table
                    Collection<PluginTask> selectedTasks = PluginTaskEditorPanel.getSelectedTasks(dlg.taskTable);
                    // true asks addTasks to call tasksChanged, which it does only when the main
                    // model is editable.
                    tableModel.addTasks(selectedTasks, true);

                    // Sets the same model on the table again, then refreshes the button states for
                    // the new row count.
                    mainTaskTable.setModel(tableModel);
                    updateActionStates();
                }
            }
        }
    }

    /**
     * Moves the selected rows one place up or down. A single class serves both directions, chosen
     * by isMoveUp.
     */
    private class MoveTasksAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private final boolean isMoveUp;

        private MoveTasksAction(boolean isMoveUp)
        {
            super(
                isMoveUp ? "PluginTaskEditorPanel.MoveTasksUpAction" :
                    "PluginTaskEditorPanel.MoveTasksDownAction",
                Application.getResources(),
                1);
            this.isMoveUp = isMoveUp;
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            int[] selectedRows = mainTaskTable.getSelectedRows();
            // With no selection nothing changes, and the sort priorities are not renumbered.
            if (selectedRows.length > 0)
            {
                // Moving up goes top to bottom and moving down goes bottom to top, so a block of
                // selected rows moves as a whole. For example, rows 2 and 3 moving up: 2 goes to
                // 1, then 3 goes to 2, leaving rows 1 and 2.
                if (isMoveUp)
                {
                    for (int i = 0; i < selectedRows.length; ++i)
                        moveTask(selectedRows[i]);
                }
                else
                {
                    for (int i = selectedRows.length - 1; i >= 0; --i)
                        moveTask(selectedRows[i]);
                }

                // Writes each task's position into its priority as index + 1 (for example 1, 2, 3
                // for three rows), so the new order is stored on the tasks themselves.
                for (int i = 0; i < tableModel.tasks.size(); ++i)
                    tableModel.tasks.get(i).setSortPriority(i + 1);

                // Selects each moved row at its new index. The selection listener then refreshes
                // the button states.
                mainTaskTable.clearSelection();
                for (int i = 0; i < selectedRows.length; ++i)
                {
                    int newRowIdx = selectedRows[i] + (isMoveUp ? -1 : 1); // position is incremented/decremented
                    mainTaskTable.getSelectionModel().addSelectionInterval(newRowIdx, newRowIdx);
                }
            }
        }

        /**
         * Swaps the row with its neighbour in the direction of the move. A move past the first or
         * last row is skipped.
         */
        private void moveTask(int idx)
        {
            int newRowIdx = idx + (isMoveUp ? -1 : 1); // position is incremented/decremented

            // check if we are not out of bounds and swap rows
            if ((newRowIdx) >= 0 && (newRowIdx) < mainTaskTable.getRowCount())
            {
                // Drops any running cell editor first, because that editor holds the task of the
                // row it was opened on.
                mainTaskTable.removeEditor();
                tableModel.moveRows(idx, idx, newRowIdx);
            }
        }
    }

    /**
     * Removes the selected tasks from the main table and reports the shortened list.
     */
    private final class RemoveTaskAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;

        private RemoveTaskAction()
        {
            super("PluginTaskEditorPanel.RemoveTaskAction", Application.getResources(), 1);
            setEnabled(true);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            Collection<PluginTask> selectedTasks = PluginTaskEditorPanel.getSelectedTasks(mainTaskTable);
            if (selectedTasks.size() > 0)
            {
                // Stops any running cell edit before the rows go away, so it cannot refer to a
                // removed row.
                mainTaskTable.removeEditor();
                tableModel.removeTasks(selectedTasks);
                updateActionStates();
            }
        }
    }

    /**
     * Cell editor for the task name and edit icon columns.
     */
    private final class TaskEditor
        extends AbstractCellEditor
        implements TableCellEditor
    {
        /**
         * Opens the edit dialog for the task under the editor and ends the table edit according to
         * the button pressed.
         */
        private class EditAction
            extends AbstractAction
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event)
            {
                // false selects the "edit" dialog title. The dialog changes currentTask in place.
                dialog = new TaskEditDialog(currentTask, false);
                Ui.setLocationRelativeToComponent(dialog, PluginTaskEditorPanel.this, 0.5, 0.5, true);
                dialog.setVisible(true);
                // On OK, stopping the edit makes the table read getCellEditorValue, which reports
                // the task through taskChanged. Cancel ends the edit without reporting anything.
                if (dialog.getButton() == OkCancelDialog.OK)
                {
                    fireEditingStopped();
                }
                else
                {
                    fireEditingCanceled();
                }
            }
        }

        private static final long serialVersionUID = 1L;

        private final ActionLabel actionLabel;
        private final JButton button;

        /**
         * Number of mouse clicks needed to start editing, set for each column in
         * getTableCellEditorComponent: 2 for the name column, 1 for the icon column.
         */
        private int clickCountToStart;
        /**
         * Task of the row being edited, looked up from the model's tasks list by row index.
         */
        private PluginTask currentTask;

        private TaskEditDialog dialog;
        private final EditAction editAction = new EditAction();

        /**
         * Both the icon button and the name label run the same EditAction, so either one opens the
         * same dialog.
         */
        private TaskEditor()
        {
            this.button = new JButton(editIcon);
            this.button.setActionCommand("edit");
            this.button.addActionListener(editAction);
            this.actionLabel = new ActionLabel(editAction);
            this.button.setBorderPainted(false);
        }

        /**
         * Each time the table reads the value, taskChanged is called and the same task object is
         * returned. The table then passes it to setValueAt, which repaints the row's name cell.
         */
        @Override
        public Object getCellEditorValue()
        {
            taskChanged(currentTask);
            return currentTask;
        }

        @Override
        public Component getTableCellEditorComponent(
            JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column)
        {
            // For a row that is not selected, null is returned and no editor component is built.
            if (!isSelected)
                // Only selected cells get an editor
                return null;

            TaskTableModel model = (TaskTableModel) table.getModel();
            // The row index is used directly as an index into the model's tasks list.
            currentTask = model.tasks.get(row);

            Component retValue;

            // Column 0 shows the task as a label that needs a double click. Any other column shows
            // the edit button, which needs one click.
            switch (column)
            {
                case 0:
                    this.actionLabel.setText(currentTask.getName());
                    this.actionLabel.setIcon(currentTask.getIcon());
                    this.actionLabel.setAlignmentX(0);
                    this.clickCountToStart = 2;
                    retValue = this.actionLabel;
                    break;
                default:
                    // Editable tasks have a button to open the edit dialog
                    this.button.setText(null);
                    this.button.setIcon(editIcon);
                    this.button.setAlignmentX(0.5f);
                    this.clickCountToStart = 1;
                    retValue = this.button;
                    break;
            }

            return retValue;
        }

        /**
         * Only mouse events with enough clicks start editing, so keys or other events never open
         * an editor.
         */
        @Override
        public boolean isCellEditable(EventObject event)
        {
            if (event instanceof MouseEvent)
            {
                MouseEvent me = (MouseEvent) event;
                return me.getClickCount() >= this.clickCountToStart;
            }

            return false;
        }
    }

    /**
     * Table model for both the main table and the dialog table. Column 0 holds the PluginTask;
     * with showEditIcon, column 1 holds the edit icon.
     */
    private final class TaskTableModel
        extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        private final boolean editable;
        private final boolean showEditIcon;
        /**
         * Backing list, read and changed directly by the outer classes, for example by the move
         * actions and by loadTasks. Its order is the row order.
         */
        private final ArrayList<PluginTask> tasks;

        private TaskTableModel(boolean showEditIcon, boolean isEditable)
        {
            this.showEditIcon = showEditIcon;
            this.editable = isEditable;
            this.tasks = new ArrayList<PluginTask>();
        }

        /**
         * Moves rows start1..end1 to moveTo by rotating the span that covers both places. For
         * example, moveRows(3, 3, 2) gives d = -1 and the span 2..3, and rotating it swaps rows 2
         * and 3.
         */
        public void moveRows(int start1, int end1, int moveTo)
        {
            int d = moveTo - start1;
            int start2, end2;
            // Moving up, the span starts at the target. Moving down, it starts at the source and
            // extends d rows past end1.
            if (d < 0)
            {
                start2 = moveTo;
                end2 = end1;
            }
            else
            {
                start2 = start1;
                end2 = end1 + d;
            }

            // swap tasks
            rotateTasks(tasks, start2, end2, d);

            // Repaints every row in the span. tasksChanged is then called without the editable
            // check that addTasks uses.
            fireTableChanged(new TableModelEvent(this, start2, end2, TableModelEvent.ALL_COLUMNS,
                TableModelEvent.UPDATE));
            tasksChanged(tasks);
        }

        /**
         * Euclid's algorithm, for example gcd(1, 2) -> gcd(2, 1) -> gcd(1, 0) = 1.
         */
        private int gcd(int x, int y)
        {
            return (y == 0) ? x : gcd(y, x % y);
        }

        // Swaps the tasks at begin and end, once per step of the gcd
        // of the span and the span minus d
        private void rotateTasks(ArrayList<PluginTask> n, int begin, int end, int d)
        {
            int gcd = end - begin;
            gcd = gcd(gcd, gcd - d);

            // For the one-row moves used here, the span is 1 and d is ±1. gcd(1, 2) and gcd(1, 0)
            // are both 1, so exactly one swap of begin and end takes place.
            for (int i = 0; i < gcd; i++)
            {
                final PluginTask t = n.get(end);
                final PluginTask n0 = n.get(begin);

                n.set(begin, t);
                setValueAt(t, begin, 0);

                n.set(end, n0);
                setValueAt(n0, end, 0);
            }
        }

        /**
         * Appends the tasks and re-sorts the whole list, so rows follow the tasks' natural order
         * rather than insertion order. PluginTask must therefore be Comparable.
         */
        private void addTasks(Collection<PluginTask> newTasks, boolean notifyInputFieldManager)
        {
            tasks.addAll(newTasks);
            Collections.sort(tasks);
            fireTableDataChanged();
            // Callers that load data pass false, so loading never reports a change. Only editable
            // models report changes at all.
            if (editable && notifyInputFieldManager)
            {
                tasksChanged(tasks);
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            Class<?> retValue;

            switch (columnIndex)
            {
                case 0:
                    retValue = PluginTask.class;
                    break;
                default:
                    retValue = Icon.class;
            }

            return retValue;
        }

        @Override
        public int getColumnCount()
        {
            // The dialog model has a single column. The main model adds the narrow icon column
            // that setTasks fixes at 20 pixels wide.
            return showEditIcon ? 2 : 1;
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            String retValue;
            switch (columnIndex)
            {
                case 0:
                    retValue = Application.getResources().getString("PluginTaskEditorPanel.Task");
                    break;
                default:
                    retValue = "";
            }

            return retValue;
        }

        @Override
        public int getRowCount()
        {
            return tasks.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object retValue;

            switch (columnIndex)
            {
                case 0:
                    retValue = tasks.get(rowIndex);
                    break;
                default:
                    // Tasks that cannot be edited get no icon, so their icon cell stays blank.
                    retValue = tasks.get(rowIndex).isEditable() ? editIcon : null;
            }

            return retValue;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Both columns follow the same rule: the model must be editable and so must the task.
            return editable && tasks.get(rowIndex).isEditable();
        }

        /**
         * removeAll drops every element equal to a selected task, and the remaining list is then
         * reported.
         */
        private void removeTasks(Collection<PluginTask> selectedTasks)
        {
            tasks.removeAll(selectedTasks);
            fireTableDataChanged();
            tasksChanged(tasks);
        }

        /**
         * Stores nothing, because callers change tasks directly. It only repaints column 0 of the
         * row, whatever column or task is given.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            if (aValue instanceof PluginTask)
                fireTableCellUpdated(rowIndex, 0);
        }
    }

    /**
     * Collects the tasks in column 0 of the selected rows, in selection order. With nothing
     * selected it returns an empty list, never null.
     */
    private static Collection<PluginTask> getSelectedTasks(SafTable table)
    {
        Collection<PluginTask> retValue;
        int[] selectedRows = table.getSelectedRows();

        if (selectedRows.length > 0)
        {
            ArrayList<PluginTask> list = new ArrayList<PluginTask>(selectedRows.length);
            for (int row : selectedRows)
                list.add((PluginTask) table.getValueAt(row, 0));

            retValue = list;
        }
        else
            retValue = Collections.emptyList();

        return retValue;
    }

    /**
     * Loaded once and shared by the icon column values and the editor button.
     */
    private static final Icon editIcon = Icons.getIcon("/icons/toolbar/edit_16x16.png");

    private static final long serialVersionUID = 1L;

    private final InsertTaskAction insertTaskAction = new InsertTaskAction();
    private final SafTable mainTaskTable = new SafTable();
    private final RemoveTaskAction removeTaskAction = new RemoveTaskAction();

    private TaskTableModel tableModel;
    /**
     * Set by setTasks. It is the pool that InsertTaskAction offers, minus the tasks already in the
     * table.
     */
    private Collection<PluginTask> defaultTasks;
    private final AddGenericTaskAction addGenericAction = new AddGenericTaskAction();
    private final MoveTasksAction moveTasksUpAction = new MoveTasksAction(true);
    private final MoveTasksAction moveTasksDownAction = new MoveTasksAction(false);
    private final AddUserInputTaskAction addUserInputTaskAction = new AddUserInputTaskAction();

    /**
     * Builds a new list on every call. Its order gives the top-to-bottom order of the new-task
     * buttons in the insert dialog.
     */
    protected ArrayList<NewTaskAction> getNewTaskActions()
    {
        ArrayList<NewTaskAction> actions = new ArrayList<NewTaskAction>();
        actions.add(addGenericAction);
        actions.add(addUserInputTaskAction);
        return actions;
    }

    /**
     * Lays out the description in row 0 above the task table, with the four action buttons stacked
     * to the right of the table.
     */
    public PluginTaskEditorPanel()
    {
        super(new GridBagLayout());

        TaskEditor editor = new TaskEditor();
        // One editor instance serves both column classes and decides its behaviour per column.
        mainTaskTable.setDefaultEditor(Icon.class, editor);
        mainTaskTable.setDefaultEditor(PluginTask.class, editor);
        mainTaskTable.setDefaultRenderer(PluginTask.class, new TaskCellRenderer());
        // Any selection change re-evaluates which of remove, move up and move down are enabled.
        mainTaskTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                updateActionStates();
            }
        });

        JLabel description = new JLabel();
        description.setText(Application.getResources().getString("PluginTaskEditorPanel.Description")); //$NON-NLS-1$

        GridBagConstraints constraints = new GridBagConstraints(
            0,
            0,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.NORTHEAST,
            GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0),
            0,
            0);

        add(description, constraints);

        constraints.insets = new Insets(5, 0, 0, 0);
        constraints.gridy = 1;
        // The table spans rows 1 to 4, one row for each button in column 1.
        constraints.gridheight = 4;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        add(Ui.createScrollPane(mainTaskTable, 6), constraints);

        constraints.gridheight = 1;
        constraints.insets = new Insets(5, 5, 0, 0);
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridx = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;

        ToolBarButton insertTaskButton = new ToolBarButton(insertTaskAction);
        insertTaskButton.setBorderPainted(true);
        add(insertTaskButton, constraints);

        ++constraints.gridy;

        ToolBarButton removeTaskButton = new ToolBarButton(removeTaskAction);
        removeTaskButton.setBorderPainted(true);
        add(removeTaskButton, constraints);

        ++constraints.gridy;

        ToolBarButton moveUpTasksButton = new ToolBarButton(moveTasksUpAction);
        moveUpTasksButton.setBorderPainted(true);
        add(moveUpTasksButton, constraints);

        ++constraints.gridy;
        // The last button takes all extra height. With the inherited NORTHEAST anchor, this keeps
        // the buttons packed at the top.
        constraints.weighty = 1;
        constraints.insets = new Insets(5, 5, 5, 0);

        ToolBarButton moveDownTasksButton = new ToolBarButton(moveTasksDownAction);
        moveDownTasksButton.setBorderPainted(true);
        add(moveDownTasksButton, constraints);
    }

    /**
     * Replaces the whole table with a new model that holds newTasks. allTasks becomes the pool for
     * the insert dialog, and editable decides whether changes are allowed and reported.
     */
    public void setTasks(
        Collection<PluginTask> newTasks,
        Collection<PluginTask> allTasks,
        boolean editable)
    {
        this.defaultTasks = allTasks;
        // A new model each call, so tasks from an earlier call are discarded instead of merged.
        this.tableModel = new TaskTableModel(true, editable);
        this.mainTaskTable.setModel(tableModel);
        this.mainTaskTable.setEnabled(editable);
        this.insertTaskAction.setEnabled(editable);
        this.moveTasksDownAction.setEnabled(editable);
        this.moveTasksUpAction.setEnabled(editable);
        // Runs while the model is still empty, so remove and move stay disabled until a row is
        // selected.
        updateActionStates();
        // false, so loading the initial tasks does not call tasksChanged.
        tableModel.addTasks(newTasks, false);
        // Column 1 exists because the main model is built with showEditIcon set to true.
        TableColumn column = this.mainTaskTable.getColumn(1);
        column.setMaxWidth(20);
        column.setMinWidth(20);
        column.setPreferredWidth(20);
    }

    protected Collection<PluginTask> getDefaultTasks()
    {
        return defaultTasks;
    }

    /**
     * Enables actions from the current selection and the table's isEditable. For example, with 5
     * rows and rows 0 and 1 selected, remove and move down are on, and move up is off because the
     * first selected row is 0.
     */
    private void updateActionStates()
    {
        boolean editable = mainTaskTable.isEditable();
        int[] selectedRows = mainTaskTable.getSelectedRows();
        removeTaskAction.setEnabled(editable && selectedRows.length > 0);
        moveTasksUpAction.setEnabled(editable && selectedRows.length > 0 && selectedRows[0] > 0);
        moveTasksDownAction.setEnabled(editable && selectedRows.length > 0 &&
            selectedRows[selectedRows.length - 1] < mainTaskTable.getRowCount() - 1);
    }

    /**
     * Returns a copy of the tasks shown in the table.
     */
    public List<PluginTask> getTasks()
    {
        return new ArrayList<PluginTask>(tableModel.tasks);
    }

    /**
     * Called by the cell editor each time an edited task's value is read.
     */
    protected abstract void taskChanged(PluginTask t);

    /**
     * Receives the live tasks list of the model, not a copy, after reorders and removals, and
     * after notifying additions on an editable model.
     */
    protected abstract void tasksChanged(List<PluginTask> tasks);
}
