/*
 * Shows plug-in tasks as a one-column table of clickable rows, grouped under bold header rows.
 * Callers register tasks per source with setTasks(Object, Collection). The panel keeps each
 * source's set and merges all sources into allTasks. It can drop completed tasks, then the
 * protected setTasks sorts the rows, inserts a header before each change of icon, and swaps the
 * bare table for a scroll pane at eight rows. State events arrive through plugInChanged and either
 * repaint or rebuild the rows. Every rebuild locks the row vector, which the table model and
 * renderer read directly.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.core.PlugInStateChangedListener;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.decorator.Highlighter;

/**
 * Subclasses can override the protected setTasks and updateCompleteStatus to react after rows are
 * rebuilt or repainted; both are reached while the row vector is locked.
 */
@ExtensionInterface
public class PluginTaskPanel
    extends JPanel
    implements
        PlugInStateChangedListener
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Property name fired with old value false and new value true just before a clicked row's task
     * runs its action, so listeners hear of the click first.
     */
    public static final String TASK_ACTIVATED = "TASK_ACTIVATED";
    
    /**
     * Background shared by the panel, its children, the scroll pane viewport, the cell renderer
     * and the window that hosts the panel.
     */
    public static final Color NOTE_YELLOW = new Color(252, 250, 175);

    /**
     * Rows as displayed: the filtered, sorted tasks with DummyTask headers inserted, where table
     * row i is element i. Every rebuild and the event loop synchronize on this vector.
     */
    private final Vector<PluginTask> tasks = new Vector<PluginTask>();

    private final TaskTableModel tableModel = new TaskTableModel();
    private final SafTable table = new SafTable(tableModel);
    private final JPanel centerPanel = new JPanel(new BorderLayout());
    
    /**
     * Union of all sources' tasks, without filtering or headers. The counts and refreshTasks read
     * it, so completed tasks stay counted and can be shown again even while they are hidden.
     */
    private final LinkedHashSet<PluginTask> allTasks = new LinkedHashSet<PluginTask>();
    /**
     * Each source's own task set, a HashSet copy of what was last passed for it. A task can appear
     * under several sources.
     */
    private final HashMap<Object, Collection<PluginTask>> sourceToTasksMap =
        new HashMap<Object, Collection<PluginTask>>();
    
    /**
     * When false, rebuilds drop tasks that report complete after checkIsComplete.
     */
    private boolean showCompleteTasks = false;
    
    public PluginTaskPanel()
    {
        super(new BorderLayout());
        add(centerPanel, BorderLayout.CENTER);

        table.setBorder(null);
        table.setTableHeader(null);
        table.setDefaultRenderer(PluginTask.class, new TaskTableCellRenderer());
        table.setCellSelectionEnabled(false);
        table.setShowGrid(false);
        table.setHighlighters(new Highlighter[0]);
        // Clicks map the row under the pointer straight to the row vector. Header rows also fire
        // TASK_ACTIVATED, though their action does nothing.
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int row = table.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 when the point is below the last row, so the bound check
                // skips such clicks.
                if (row >= 0 && row < tasks.size())
                {
                    PluginTask task = tasks.get(row);
                    firePropertyChange(TASK_ACTIVATED, false, true);
                    task.actionPerformed(null);
                }
            }
        });

        centerPanel.add(table, BorderLayout.CENTER);
        // Runs after the table is added so it is included. The scroll pane built later sets its
        // viewport colour separately.
        applyBackground(getComponents(), NOTE_YELLOW);
    }

    /**
     * Includes completed tasks even while they are hidden; header rows are never in allTasks and
     * so never counted.
     */
    public int getTaskTotalCount()
    {
        return allTasks.size();
    }
    
    public int getTaskCount(boolean isComplete)
    {
        return countTasks(allTasks, isComplete);
    }
    
    /**
     * Reads isComplete as the task last stored it; unlike the rebuild filters, it does not call
     * checkIsComplete first.
     */
    private int countTasks(Collection<PluginTask> taskList, boolean isComplete)
    {
        int count = 0;
        for (PluginTask task : taskList)
        {
            if (task.isComplete() == isComplete)
            {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Returns 0 for a source never registered or one removed by clearPluginTasks.
     */
    public int getTaskCount(Object taskSource, boolean isComplete)
    {
        Collection<PluginTask> taskList = sourceToTasksMap.get(taskSource);
        if ( taskList == null )
            return 0;

        return countTasks(taskList, isComplete);
    }
    
    /**
     * Recurses depth-first through containers; this panel's own background is set again at each
     * level.
     */
    private void applyBackground(Component[] components, Color color)
    {
        setBackground(color);
        for (Component component : components)
        {
            component.setBackground(color);
            if (component instanceof Container)
            {
                applyBackground(((Container)component).getComponents(), color);
            }
        }
    }
    
    /**
     * Update for all pluginTasks in this panel.
     */
    @Override
    public void plugInChanged(PluginStateChangedEvent event)
    {
        // Freeze the order of the tasks while updating. Otherwise
        // you will get concurrency related errors as the sorting of
        // the tasks would change while we iterate them and perform
        // the update.
        synchronized( tasks )
        {
            // Update completeness
            boolean changed = false;
            // Only the rows currently shown receive the event, header rows included, whose handler
            // is empty; tasks hidden as complete are not told. A task that finishes here is
            // repainted struck through rather than removed, since only a rebuild filters.
            if (event != null)
            {
                for (PluginTask task : tasks)
                {
                    boolean isComplete = task.isComplete();
                    
                    task.plugInChanged(event);
                    
                    // Compares completeness before and after forwarding. For example, one task
                    // going from open to done sets changed and leads to a repaint.
                    changed |= (task.isComplete() != isComplete);
                }
            }
            if (changed)
            {
                // Update completeness in all table renderers without changing visibility. 
                updateCompleteStatus();
            }
            else if (event == null)
            {
                // A null event signals a reset: rebuild the visible tasks from the cached set.
                refreshTasks();
            }
        }
    }
    
    /**
     * This method is called when a plug-in has completed one or more tasks.
     */
    protected void updateCompleteStatus()
    {
        // The renderer reads isComplete on each paint, so a repaint is enough to restyle rows; the
        // rows and counts stay as they are.
        table.repaint();
    }
    
    /**
     * Rebuilds the rows at once from allTasks, so toggling shows or hides completed tasks without
     * any source registering again.
     */
    public void setShowCompleteTasks(boolean showCompleteTasks)
    {
        this.showCompleteTasks = showCompleteTasks;       
        
        refreshTasks();
    }
    
    /**
     * Filters a copy so allTasks keeps completed tasks for later toggling. checkIsComplete runs
     * before each isComplete so the filter sees fresh state. The lock is taken in setTasks, not
     * around the filtering.
     */
    private void refreshTasks()
    {
        LinkedHashSet<PluginTask> tasksCopy = new LinkedHashSet<PluginTask>(allTasks);

        if (!showCompleteTasks)
        {
            Iterator<PluginTask> itr = tasksCopy.iterator();
            while (itr.hasNext())
            {
                PluginTask task = itr.next();
                task.checkIsComplete();
                if (task.isComplete())
                {
                    itr.remove();
                }
            }
        }
        
        // Goes through the overridable setTasks, so subclasses hear of this rebuild too.
        setTasks(tasksCopy);
    }
    
    public boolean isShowCompleteTasks()
    {
        return this.showCompleteTasks;
    }
    
    /**
     * Clear all the tasks.
     */
    public void clearPluginTasks()
    {
        // The per-source sets, the merged set and the rows are all emptied.
        sourceToTasksMap.clear();
        allTasks.clear();
        setTasks(new LinkedHashSet<PluginTask>());
    }

    /**
     * Add a set of tasks associated with a particular plug-in/source.
     * @param taskSource source of the tasks, such as a plug-in
     * @param tasks set of tasks associated with the plug-in
     * @return boolean whether the task set was modified
     */
    public boolean setTasks(Object taskSource, Collection<PluginTask> tasks)
    {
        // Freeze the order of the tasks while updating adding.
        synchronized( this.tasks )
        {
            // Copied into a set so duplicates in the caller's collection collapse before the
            // comparison below.
            LinkedHashSet<PluginTask> newTasks = new LinkedHashSet<PluginTask>( tasks );
            
            // Add tasks associated with the plug-in to general task collection.
            Collection<PluginTask> oldTasks = sourceToTasksMap.get(taskSource);
            // True for a source seen for the first time. Otherwise it is true only when the new
            // set is non-empty and holds a task the old set lacks. Example with old {A,B}: new {A}
            // or {} gives false, new {A,C} gives true, so shrinking a source reports no change.
            boolean isModified = (oldTasks != null) ? !newTasks.isEmpty() && !oldTasks.containsAll(newTasks) : true;
            
            LinkedHashSet<PluginTask> updatedTaskSet = new LinkedHashSet<PluginTask>();
            // oldTasks is the stored HashSet itself, edited in place before put replaces the
            // entry. After the removals it holds only tasks this source dropped that no other
            // source holds.
            if (oldTasks != null)
            {
                //remove old tasks from task set
                oldTasks.removeAll(tasks);
                
                //remove duplicates, because there may be duplicates from other plugins 
                for ( Object source : sourceToTasksMap.keySet() )
                {
                    // Sources are compared by identity here, while the map matches keys by equals.
                    // Every other source's tasks are kept in the merge.
                    if (source != taskSource)
                    {
                        Collection<PluginTask> sourceTasks = sourceToTasksMap.get( source );
                        oldTasks.removeAll( sourceTasks );
                        updatedTaskSet.addAll( sourceTasks );
                    }
                }
                // Removes from the rows the tasks this source no longer lists and no other source
                // holds. Example: this source had {A,B} and now passes {B}, and another source has
                // {A}, so nothing is removed.
                this.tasks.removeAll(oldTasks);
            }
            else
            {
                // New source: the merge starts from every registered source's tasks.
                for (Collection<PluginTask> sourceTasks : sourceToTasksMap.values())
                {
                    updatedTaskSet.addAll( sourceTasks );
                }
            }
            
            // Stores a copy, so later changes to the caller's collection leave this source's entry
            // as it is.
            sourceToTasksMap.put(taskSource, new HashSet<PluginTask>(tasks));
                
            // Merge the task sets together.
            updatedTaskSet.addAll( tasks );
    
            // rebuild combined local list.
            allTasks.clear();
            // allTasks gets the unfiltered merge, other sources' tasks first and then this
            // source's; row order is decided later by sorting.
            allTasks.addAll( updatedTaskSet );
    
            // Filter tasks, if required.
            if (!showCompleteTasks)
            {
                // Same filter as refreshTasks, applied after allTasks is filled so hidden
                // completed tasks stay counted.
                Iterator<PluginTask> itr = updatedTaskSet.iterator();
                while (itr.hasNext())
                {
                    PluginTask task = itr.next();
                    task.checkIsComplete();
                    if (task.isComplete())
                    {
                        itr.remove();
                    }
                }
            }
        
            // Runs the overridable row rebuild while still holding the lock.
            setTasks(updatedTaskSet);                
            
            return isModified;
        }
    }
    
    /**
     * Returns a copy, or an empty list for an unknown source. With withCompleted false it drops
     * tasks by their stored isComplete, without calling checkIsComplete.
     */
    public Collection<PluginTask> getTasks(Object taskSource, boolean withCompleted)
    {
        Collection<PluginTask> currentTasks = sourceToTasksMap.get(taskSource);
        if (currentTasks == null)
            return Collections.emptyList();
        
        Collection<PluginTask> tasksCopy = new ArrayList<PluginTask>(currentTasks);
        if (withCompleted)
            return tasksCopy;
        
        for (Iterator<PluginTask> itr = tasksCopy.iterator(); itr.hasNext();)
        {
            if (itr.next().isComplete())
                itr.remove();
        }
        return tasksCopy;
    }

    /**
     * Replaces the rows with the given tasks, sorted by their natural order and grouped under
     * headers, then relays out the view if the row count changed. The argument is only read.
     */
    protected void setTasks(LinkedHashSet<PluginTask> tasks)
    {
        // Freeze the order of the tasks while updating adding.
        synchronized( this.tasks )
        {
            int previousNumber = this.tasks.size();
            this.tasks.clear();
            this.tasks.addAll( tasks );
    
            Collections.sort( this.tasks );
    
            // Generate the dummy tasks based on data.
            Icon lastIcon = null;
            for ( int i = 0; i < this.tasks.size(); ++i)
            {
                PluginTask task = this.tasks.get(i);
                // A header goes before each task whose icon differs from the previous task's, so
                // grouping relies on the sort keeping same-icon tasks next to each other. Example:
                // sorted A(i1), B(i1), C(i2) becomes H(i1), A, B, H(i2), C.
                if ( !task.getIcon().equals(lastIcon) )
                {
                    // Header text is the grouped task's type, and its icon is the group icon.
                    DummyTask dummyTask = new DummyTask(task.getType(), task.getIcon());
                    // Inserting at i shifts the task to i+1. The post-increment plus the loop's
                    // ++i steps past both, so the new header is never examined.
                    this.tasks.insertElementAt(dummyTask, i++);
                    lastIcon = task.getIcon();
                }
            }
    
            // Fired before any layout swap, so the table's row count matches the vector.
            tableModel.fireTableDataChanged();
    
            // The row count includes headers, and when it is unchanged the current table or scroll
            // pane is kept. Under 8 rows the bare table is shown; 8 or more get a scroll pane
            // sized to the first 8 rows, e.g. 8 rows of 16 pixels give a 128-pixel viewport.
            if ( this.tasks.size() != previousNumber )
            {
                centerPanel.removeAll(); // Remove table or scroll pane depending on current state
                if ( this.tasks.size() < 8 )
                {
                    centerPanel.add(table, BorderLayout.CENTER);
                }
                else
                {
                    int preferredHeight = 0;
                    for ( int i = 0; i < 8; ++i )
                    {
                        preferredHeight += table.getRowHeight( i );
                    }
                    Dimension size = new Dimension( table.getPreferredScrollableViewportSize().width,
                                                          preferredHeight );
                    table.setPreferredScrollableViewportSize( size );
                    // A new scroll pane is built on each change; the previous one was dropped by
                    // removeAll.
                    JScrollPane scrollPane = new JScrollPane(table);
                    scrollPane.getViewport().setBackground(NOTE_YELLOW);
                    scrollPane.setBorder( BorderFactory.createEmptyBorder() );
                    centerPanel.add(scrollPane, BorderLayout.CENTER);
                }
                // Refreshes look and layout after the components were swapped.
                updateUI();
            }
        }
    }

    /**
     * Reads the outer row vector on every call, so each change to the rows must be followed by
     * fireTableDataChanged.
     */
    private final class TaskTableModel
        extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount()
        {
            return tasks.size();
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public String getColumnName(int column)
        {
            return "Task";
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Makes the table use the TaskTableCellRenderer registered for PluginTask.class for
            // every cell.
            return PluginTask.class;
        }

        @Override
        public Object getValueAt(int rowIndex,
                                 int columnIndex)
        {
            // The row object itself is the cell value; the renderer casts it back.
            return tasks.get( rowIndex );
        }
    }

    /**
     * One panel and label are reused for every cell, so each branch sets every label property the
     * other branch changes.
     */
    private final class TaskTableCellRenderer
        extends JPanel
        implements
            TableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        private final JLabel label = new JLabel();
        /**
         * Fonts are derived once from the label's default font: bold for headers, underlined for
         * open tasks, struck through for completed tasks.
         */
        private final Font normalFont = label.getFont();
        private final Font boldFont = label.getFont().deriveFont( Font.BOLD );
        private final Font doneFont;
        private final Font todoFont;
        private final ImageIcon emptyIcon = Icons.getIcon("/icons/toolbar/empty_16x16.png");

        private TaskTableCellRenderer()
        {
            super( new BorderLayout() );
            add( label, BorderLayout.CENTER );
            Hashtable<TextAttribute, Serializable> todoAttrs = new Hashtable<TextAttribute, Serializable>();
            todoAttrs.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
            todoFont = normalFont.deriveFont( todoAttrs );
            Hashtable<TextAttribute, Serializable> doneAttrs = new Hashtable<TextAttribute, Serializable>();
            doneAttrs.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
            doneFont = normalFont.deriveFont( doneAttrs );

        }

        @Override
        public Component getTableCellRendererComponent(JTable theTable,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            PluginTask task = (PluginTask)value;
            // Headers show their group icon in bold black. Tasks show the empty icon with blue
            // underlined text, or gray struck-through text once complete.
            if ( task instanceof DummyTask )
            {
                label.setIcon( task.getIcon() );
                label.setText( task.getName() );
                label.setToolTipText( task.getDescription() );
                label.setFont( boldFont );
                label.setForeground( Color.BLACK );
            }
            else
            {
                label.setIcon( emptyIcon );
                label.setText( task.getName() );
                label.setToolTipText( task.getDescription() );
                label.setFont( task.isComplete() ? doneFont : todoFont );
                label.setForeground( task.isComplete() ? Color.GRAY : Color.BLUE );
            }
            // The tooltip is set on the returned panel as well as the label; headers give an empty
            // description.
            setToolTipText(task.getDescription());
            setBackground(NOTE_YELLOW);
            return this;
        }
    }

    /**
     * Header row that goes only into the row vector, never into allTasks or the source map, so the
     * counts and getTasks never see it.
     */
    private final class DummyTask
        extends PluginTask
    {
        private static final long serialVersionUID = 1L;

        private final Icon icon;
        private final String name;

        private DummyTask(String name,
                          Icon icon)
        {
            this.name = name;
            this.icon = icon;
        }

        @Override
        public PluginTask clone(Map<Entity, Entity> entityMap)
        {
            throw new IllegalStateException( "DummyTask does not support cloning" );
        }

        @Override
        public void plugInChanged(PluginStateChangedEvent event)
        {
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
        }

        @Override
        public Icon getIcon()
        {
            return icon;
        }

        @Override
        protected String getDefaultName()
        {
            return name;
        }

        @Override
        protected String getDefaultDescription()
        {
            return "";
        }

        @Override
        protected int getDefaultSortPriority()
        {
            // Never used to place headers, because they are inserted after sorting and are not
            // part of the next rebuild's input.
            return 0;
        }

        @Override
        public void checkIsComplete()
        {
            // Do nothing.
        }

        /**
         * Headers have no type of their own; their text comes from the constructor's name
         * argument.
         */
        @Override
        public String getType()
        {
            return null;
        }
    }
}
