/*
 * Hosts a PluginTaskPanel in an undecorated dialog styled as a yellow note. A top bar holds the
 * title, a show-completed toggle and a collapse button, and dragging it moves the window. Below it
 * come an optional HTML description above the task list, then a bottom row of the caller's action
 * buttons plus a close button. Tasks passed to the constructor are registered with the window
 * itself as their source. Collapse and close only hide the dialog, and an inner panel subclass
 * pushes open and total counts to an optional restore action after each rebuild or completeness
 * repaint.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;

@ExtensionInterface
public class PluginTaskWindow
    extends JDialog
    implements
        FixedWindow
{
    private static final long serialVersionUID = 1L;

    /**
     * Created by the field initializer before the constructor body runs, so createCenterPanel can
     * add it and the constructor can load tasks into it.
     */
    private final PluginTaskPanel pluginTaskPanel = new MyPluginTaskPanel();
    private JToolBar toolbar = null;
    private CollapseAction collapseAction = new CollapseAction();
    private JPanel dragPanel = null;
    private JPanel centerPanel = null;
    private JPanel bottomPanel = null;
    /**
     * Optional. Until it is set, count updates go nowhere, and tasks loaded in the constructor are
     * only reported at the next rebuild or repaint after it is set.
     */
    private RestorePluginTaskWindowAction restorePluginTaskWindowAction;
    /**
     * Cleared after the first placement relative to a showing parent.
     */
    private boolean firstTimeShown = true;
    private final String title;
    private final String description;
    private final Action[] actions;
    
    /**
     * Title, description and actions are stored before the create methods run, since those read
     * them. The dialog's own title stays empty; the label in the drag bar shows it.
     */
    private PluginTaskWindow(Window parent, 
                             ModalityType modalityType, 
                             String title, 
                             Collection<PluginTask> tasks,
                             String description,
                             Action[] actions)
    {
        super(parent, "", modalityType);
        this.title = title;
        this.description = description;
        this.actions = actions;
        
        setBackground(PluginTaskPanel.NOTE_YELLOW);
        // With no system title bar, the window is moved through the drag bar's listener.
        setUndecorated(true);
        setLayout(new BorderLayout());
        add(createDragPanel(), BorderLayout.NORTH);
        add(createCenterPanel(), BorderLayout.CENTER);
        add(createBottomPanel(), BorderLayout.SOUTH);
        setPreferredSize(new Dimension(300, 200));
        ComponentResizer resizer = new ComponentResizer();
        resizer.setSnapSize(new Dimension(10, 10));
        
        CompoundBorder compoundBorder = new CompoundBorder(BorderFactory.createRaisedBevelBorder(),
                                                               BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getRootPane().setBorder(compoundBorder);
        resizer.registerComponent(this);

        // Null tasks leave the panel empty; otherwise they are registered with this window as
        // their source.
        if (tasks != null)
        {
            pluginTaskPanel.setTasks(this, tasks);
        }
        
        // Sizes the dialog from preferred sizes, including the 300 by 200 set above.
        pack();
    }

    /**
     * Built once and cached. With null actions the panel stays empty and gets no close button
     * either. Otherwise the first button takes weight 1.0 anchored east, so spare width falls to
     * its left and all buttons sit at the right edge; e.g. actions A and B give A at column 0, B
     * at 1 and Close at 2.
     */
    private JPanel createBottomPanel()
    {
        if (bottomPanel == null)
        {
            bottomPanel = new JPanel(new GridBagLayout());
            bottomPanel.setBackground(PluginTaskPanel.NOTE_YELLOW);

            if (actions != null)
            {
                GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 
                                                                                   GridBagConstraints.EAST, 
                                                                                   GridBagConstraints.NONE, 
                                                                                   new Insets(5, 5, 5, 5), 
                                                                                   0, 0);
                for (Action action : actions)
                {
                    JButton button = new JButton(action);
                    button.setBackground(PluginTaskPanel.NOTE_YELLOW);
                    bottomPanel.add(button, gridBagConstraints);
                    // Later cells get no spare width.
                    gridBagConstraints.gridx += 1;
                    gridBagConstraints.weightx = 0.0;
                }
            
                JButton button = new JButton(new CloseAction());
                button.setBackground(PluginTaskPanel.NOTE_YELLOW);
                bottomPanel.add(button, gridBagConstraints);
            }
        }
        return bottomPanel;
    }

    /**
     * Creates a PluginTaskWindow without any tasks and with a default title.
     */
    public PluginTaskWindow(Window parent, 
                            ModalityType modalityType)
    {
        // The title comes from the application resources. With no tasks, description or actions,
        // the bottom row has no buttons.
        this(parent, 
                 modalityType,
                 Application.getResources().getString("PluginTaskWindow.Title"), 
                 null, 
                 null, 
                 null);
    }
    
    /**
     * Creates an application modal PluginTaskWindow.
     */
    public PluginTaskWindow(Window parent, 
                            String title,
                            Collection<PluginTask> tasks,
                            String description,
                            Action[] actions)
    {
        this(parent, 
                 ModalityType.APPLICATION_MODAL,
                 title, 
                 tasks, 
                 description,
                 actions);
    }
    
    @Override
    public void setVisible(boolean visible)
    {
        // Placement happens once, on the first showing while the parent is visible. If the parent
        // is hidden, firstTimeShown stays true and the next showing tries again. It comes before
        // the showing, which a modal window does not return from until it is hidden.
        if (visible && firstTimeShown && getParent().isShowing())
        {
            Ui.setLocationRelativeToComponent(this, getParent(), 0.1, 0.1, false);
            firstTimeShown = false;
        }
        
        super.setVisible(visible);
    }
    
    /**
     * Built once; the 10-pixel vertical gap separates the description from the task list.
     */
    private JPanel createCenterPanel()
    {
        if (centerPanel == null)
        {
            centerPanel = new JPanel(new BorderLayout(0, 10));
            centerPanel.setBackground(PluginTaskPanel.NOTE_YELLOW);

            if (description != null)
            {
                HtmlEditorPanel descriptionPanel = new HtmlEditorPanel(false, false);
                descriptionPanel.setBackground(PluginTaskPanel.NOTE_YELLOW);
                descriptionPanel.setText(description);
                centerPanel.add(descriptionPanel, BorderLayout.NORTH);
            }
                        
            centerPanel.add(pluginTaskPanel, BorderLayout.CENTER); 
        }
        return centerPanel;
    }

    /**
     * Built once. The title label takes the spare width at the left and the toolbar sits at the
     * right with weight 0.
     */
    private JPanel createDragPanel()
    {
        if (dragPanel == null)
        {
            dragPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 
                                                                               GridBagConstraints.WEST, 
                                                                               GridBagConstraints.NONE,
                                                                               new Insets(0, 0, 0, 0), 
                                                                               0, 0);
            JLabel label = new JLabel(title);
            Font font = label.getFont();
            font = font.deriveFont(Font.BOLD);
            label.setFont(font);
            dragPanel.add(label, gridBagConstraints);
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.gridx += 1;           
            dragPanel.add(createToolbar(), gridBagConstraints);
            
            // The listener is on the bar panel itself; it records the press point and moves the
            // window on drag.
            WindowDragListener dragListener = new WindowDragListener();
            dragPanel.addMouseListener(dragListener);
            dragPanel.addMouseMotionListener(dragListener); 
            dragPanel.setBackground(PluginTaskPanel.NOTE_YELLOW);           
        }
        return dragPanel;
    }
    
    /**
     * Moves the window by how far the pointer moved in screen coordinates since the last event.
     * Screen coordinates stay fixed as the window moves, unlike coordinates relative to the panel.
     * Each axis is handled on its own, e.g. a drag from (100,50) to (104,47) moves the window 4
     * right and 3 up.
     */
    private class WindowDragListener extends MouseAdapter
    {
        private int lastScreenX;
        private int lastScreenY;
        
        private int deltaX;
        private int deltaY;
        
        private int screenX;
        private int screenY;
        
        @Override
        public void mouseDragged(MouseEvent e)
        {
            screenX = e.getXOnScreen();
            screenY = e.getYOnScreen();
            
            if (screenX > lastScreenX)
            {
                deltaX = screenX - lastScreenX;
                PluginTaskWindow.this.setLocation(PluginTaskWindow.this.getX() + deltaX, PluginTaskWindow.this.getY());
            }
            else if (screenX < lastScreenX)
            {
                deltaX = lastScreenX - screenX;
                PluginTaskWindow.this.setLocation(PluginTaskWindow.this.getX() - deltaX, PluginTaskWindow.this.getY());
            }
            if (screenY > lastScreenY)
            {
                deltaY = screenY - lastScreenY;
                PluginTaskWindow.this.setLocation(PluginTaskWindow.this.getX(), PluginTaskWindow.this.getY() + deltaY);
            }
            else if (screenY < lastScreenY)
            {
                deltaY = lastScreenY - screenY;
                PluginTaskWindow.this.setLocation(PluginTaskWindow.this.getX(), PluginTaskWindow.this.getY() - deltaY);
            }
            lastScreenX = screenX;
            lastScreenY = screenY;
        }
        
        @Override
        public void mousePressed(MouseEvent e)
        {
            // Sets the reference point, so the first drag event moves by the distance from the
            // press rather than from an earlier position.
            lastScreenX = e.getXOnScreen();
            lastScreenY = e.getYOnScreen();
        }       
    }
    
    /**
     * Built once. The toggle button takes the action's own button model so its selected state
     * follows the action. Its text is then set from the action name, and focus and border painting
     * are turned off.
     */
    private JToolBar createToolbar()
    {
        if (toolbar == null)
        {
            toolbar = new DefaultViewToolBar();
            toolbar.setRollover(false);
            toolbar.setFloatable(false);
            toolbar.setOpaque(false);
            
            ToggleCompleteTaskVisibility toggleAction = new ToggleCompleteTaskVisibility();
            JToggleButton toggleButton = new JToggleButton(toggleAction);
            toggleButton.setModel(toggleAction.getButtonModel());
            toolbar.add(toggleButton);
            toggleButton.setText((String)toggleAction.getValue(Action.NAME));
            toggleButton.setFocusable(false); 
            toggleButton.setBorderPainted(false);
            toggleButton.setFocusPainted(false);
            toolbar.add(collapseAction);
        }
        return toolbar;
    }
    
    /**
     * Selecting shows completed tasks and deselecting hides them; each change rebuilds the panel's
     * rows.
     */
    private class ToggleCompleteTaskVisibility
        extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        public ToggleCompleteTaskVisibility()
        {
            super("PluginTaskWindow.ToggleCompleteTaskVisibility", Application.getResources(), 1);
        }
        
        @Override
        public void buttonSelectedStateChanged(boolean isSelected)
        {
            pluginTaskPanel.setShowCompleteTasks(isSelected);
        }    
    }
    
    /**
     * Hides the PluginTaskWindow rather than collapsing it.
     */
    private class CollapseAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        
        CollapseAction()
        {
            super("PluginTaskWindow.CollapseAction", Application.getResources(), 1);
            setEnabled(true);
        }
        
        @Override
        public void performAction(ActionEvent e)
        {
            PluginTaskWindow.this.setVisible(false);
        }
    }

    /**
     * Hides the PluginTaskWindow rather than closing it.
     */
    private class CloseAction
        extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        
        protected CloseAction()
        {
            super("PluginTaskWindow.CloseAction", Application.getResources(), 0);
            setEnabled(true);
        }
        
        @Override
        public void performAction(ActionEvent e)
        {
            PluginTaskWindow.this.setVisible(false);
        }
    }

    /**
     * Callers can add tasks under their own sources through this panel or listen to it for
     * TASK_ACTIVATED.
     */
    public PluginTaskPanel getPluginTaskPanel()
    {
        return this.pluginTaskPanel;
    }
     
    public void setRestoreAction(RestorePluginTaskWindowAction restoreAction)
    {        
        this.restorePluginTaskWindowAction = restoreAction;
    }
    
    /**
     * Reports the open count and the total, both taken from allTasks, so headers are never counted
     * and hidden completed tasks are. It runs after every row rebuild, including those from
     * clearPluginTasks and setShowCompleteTasks, and after each repaint for changed completeness.
     */
    private class MyPluginTaskPanel
        extends PluginTaskPanel
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void setTasks(LinkedHashSet<PluginTask> tasks)
        {
            // Calls super first, so allTasks and the rows are final before the counts are read.
            super.setTasks(tasks);
            updateRestoreAction();
        }
                
        private void updateRestoreAction()
        {
            if (restorePluginTaskWindowAction != null)
            {
                // For example, 5 tasks with 2 complete report 3 open and 5 in total.
                restorePluginTaskWindowAction.updateShortNameAndState(getTaskCount(false), getTaskTotalCount());
            }
        }
        
        @Override
        protected void updateCompleteStatus()
        {
            super.updateCompleteStatus();
            updateRestoreAction();
        }
    }
}
