/*
 * Represents a user-visible task carrying a name, a description and an optional checking rule.
 * Activating it opens a modal dialog that shows the description in an HtmlEditorPanel and can
 * toggle the task's completion or jump to the rule's parameters view. Serialization drops a
 * deleted rule on write, and on read it tolerates streams whose class descriptor lacks the name,
 * description or rule fields. The editing panel comes from a static factory that must be installed
 * through setPanelFactory before getCustomPanel is used.
 */
package com.renlerex.saf.core;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.rule.Rule;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

@ExtensionInterface
public class GenericPluginTask extends PluginTask
{
    private static final ImageIcon taskIcon = Icons.getIcon("/icons/file/task_16x16.png"); //$NON-NLS-1$
    
    private static final long serialVersionUID = -466113068032984060L;
    
    /**
     * Shared by every instance and null until setPanelFactory is called; getCustomPanel
     * dereferences it without a check.
     */
    private static GenericPluginTaskPanelFactory panelFactory;

    /**
     * Optional rule linked to this task; null means the dialog shows no parameters button.
     */
    private Rule assosiatedRule = null;
    
    /**
     * @return Returns the assosiatedRule.
     */
    public Rule getAssociatedRule()
    {
        return assosiatedRule;
    }
    /**
     * @param assosiatedRule
     *            The assosiatedRule to set.
     */
    public void setAssociatedRule(Rule assosiatedRule)
    {
        this.assosiatedRule = assosiatedRule;
    }
        
    /**
     * @param name
     * @param description
     */
    public GenericPluginTask(String name, String description)
    {
        setName(name);
        setDescription(description);
    }
    
    @Override
    public PluginTask clone(Map<Entity, Entity> assocMap)
    {
        GenericPluginTask task = new GenericPluginTask(getName(), getDescription());
        task.set(this);
        // The rule is remapped through assocMap so the clone points at the copied rule rather than
        // the source's; a rule missing from the map leaves the clone with no rule.
        task.assosiatedRule = (Rule)assocMap.get(assosiatedRule);
        return task;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public CommitablePanel getCustomPanel()
    {
        return panelFactory.createPanel(this);
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // Drop the rule if it has been deleted.
        if ((assosiatedRule != null) && assosiatedRule.isDeleted())
        {
            assosiatedRule = null;
        }
        s.defaultWriteObject();
    }

    /**
     * Deserializes the task, reading the name, description and associated rule from the stream
     * when they are present.
     * 
     * @param s - the stream we are reading the data from
     * @throws IOException if I/O errors occur
     * @throws ClassNotFoundException If the class for an object being restored cannot be found.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        // Reset first so that a stream without an assosiatedRule field yields a task with no rule.
        assosiatedRule = null;

        // readFields lets the method inspect which fields the stream's class descriptor actually
        // declares, instead of failing on streams written with a different field set.
        ObjectInputStream.GetField fields = s.readFields();
        
        // getField returns null when the stream descriptor has no such field; in that case name
        // and description keep whatever values the superclass set.
        if (fields.getObjectStreamClass().getField("name") != null)  //$NON-NLS-1$
        {
            String name = (String)fields.get("name", null);  //$NON-NLS-1$
            String description = (String)fields.get("description", null);  //$NON-NLS-1$

            // Null values in the stream are skipped, so they never overwrite an existing name or
            // description.
            if (name != null)
            {
                setName(name);
            }
            if (description != null)
            {
                setDescription(description);
            }
        }
        if (fields.getObjectStreamClass().getField("assosiatedRule") != null) //$NON-NLS-1$
        {
            assosiatedRule = (Rule)fields.get("assosiatedRule", null); //$NON-NLS-1$
        }
    }
    
    @Override
    public boolean isEditable()
    {
        return true;
    }

    @Override
    public void plugInChanged(PluginStateChangedEvent e)
    {
    }
    /**
     *  @see com.renlerex.saf.core.PluginTask#checkIsComplete()
     */
    @Override
    public void checkIsComplete()
    {
    }

    private static final class TaskViewerDialog extends OkCancelDialog
    {
        private static final long serialVersionUID = 1L;
       
        private GenericPluginTask task;
        
        /**
         * @param task
         */
        private static String buildTitle(GenericPluginTask task)
        {
            
            task.getName();
            // Titles longer than 50 characters are shortened by Utils.shortenStringToMaxLength
            // before reaching the dialog title bar.
            return Utils.shortenStringToMaxLength(task.getName(), 50);
        }
        
        public TaskViewerDialog(GenericPluginTask task)
        {
            super(buildTitle(task));
            this.task = task;
            // Modal, so setVisible(true) in actionPerformed blocks until the dialog is closed.
            setModal(true);
            initialize();
            setSize(450, 300);
            JButton okButton = getOkButton();
            // The OK button's action is replaced by a toggle: for an incomplete task OK marks it
            // complete, and for a complete task OK marks it incomplete.
            if (!task.isComplete())
            {
                okButton.setAction(new MarkCompletedTaskAction());
            }
            else
            {
                okButton.setAction(new MarkIncompletedTaskAction());
            }
        }

        /**
         * @see com.renlerex.sae.ui.OkCancelDialog#getCustomComponent()
         */
        @Override
        protected JComponent getCustomComponent()
        {
            HtmlEditorPanel panel = new HtmlEditorPanel(false, true);
            
            // The panel is filled with the task description once, when the component is built.
            panel.setText(task.getDescription());
            return panel;
        }

        /**
         * @see com.renlerex.sae.ui.OkCancelDialog#getButtons()
         */
        @Override
        protected Vector<JButton> getButtons()
        {
            Vector<JButton> buttons = new Vector<JButton>();
            Rule associatedRule = task.getAssociatedRule();
            // The parameters button is added only when a rule is linked, and it precedes OK and
            // Cancel, so button order is [Parameters,] OK, Cancel.
            if (associatedRule != null)
            {
                buttons.add(new JButton(createParametersAction(associatedRule)));
            }
            buttons.add(getOkButton());
            buttons.add(getCancelButton());
            return buttons;
        }
        
        private AbstractSafAction createParametersAction(Rule rule)
        {
            return new ShowParametersAction(rule);
        }
        
        /**
         * Action for the OK button of an incomplete task.
         */
        private final class MarkCompletedTaskAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;
            
            protected MarkCompletedTaskAction()
            {
                super("MarkCompletedTaskAction", Application.getResources(), 0); //$NON-NLS-1$
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent e)
            {
                task.setComplete(true);
                // Refreshes the perspective's task list so the new completion state is shown.
                Application.getApplication().getPerspective().updatePluginTasks(null);
            }
        }
        
        /**
         * Action for the OK button of a task that is already complete.
         */
        private final class MarkIncompletedTaskAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;

            protected MarkIncompletedTaskAction()
            {
                super("MarkIncompletedTaskAction", Application.getResources(), 0); //$NON-NLS-1$
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent e)
            {
                task.setComplete(false);
                Application.getApplication().getPerspective().updatePluginTasks(null);
            }
        }

        /**
         * Navigates from the task to the linked rule's parameters.
         */
        private final class ShowParametersAction extends AbstractSafAction
        {
            private static final long serialVersionUID = 1L;
            private Rule associatedRule;

            /**
             * @param associatedRule
             */
            public ShowParametersAction(Rule associatedRule)
            {
                super("ShowParametersAction", Application.getResources(), 0); //$NON-NLS-1$

                this.associatedRule = associatedRule;
                setEnabled(true);
            }

            @Override
            public void performAction(ActionEvent e)
            {
                CheckingPlugin plugin = CheckingPlugin.getInstance();
                ((CheckingViewPanel)plugin.getCheckingView().getViewPanel()).select((ConstraintControlInterface)associatedRule);
                // Selection happens before the parameters view is shown, so that view opens on the
                // chosen rule.
                Application.getApplication().getPerspective().showView(plugin.getParametersView());

                // Hides the enclosing dialog, which ends the modal setVisible call in
                // actionPerformed, and then marks the task complete.
                TaskViewerDialog.this.setVisible(false);
                task.setComplete(true);
            }

        }
    }
    
    /**
     * Shows the task in a modal viewer dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A new dialog is built on each activation, so its OK action reflects the task's current
        // completion state.
        TaskViewerDialog taskViewer = new TaskViewerDialog(this);
        // Positioned over the application frame before being shown.
        Ui.centerInContainer(taskViewer, Application.getApplication().getFrame());
        taskViewer.setVisible(true);
        
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#getIcon()
     */
    @Override
    public Icon getIcon()
    {
        return taskIcon;
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#getType()
     */
    @Override
    public String getType()
    {
        return Application.getResources().getString("GenericPluginTask.TYPE"); //$NON-NLS-1$
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#getDefaultName()
     */
    @Override
    protected String getDefaultName()
    {
        // The default name is whatever name the task currently has, since it is set in the
        // constructor rather than derived.
        return getName();
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#getDefaultDescription()
     */
    @Override
    protected String getDefaultDescription()
    {
        // Likewise the default description is the current description.
        return getDescription();
    }

    /**
     * @see com.renlerex.saf.core.PluginTask#getDefaultSortPriority()
     */
    @Override
    protected int getDefaultSortPriority()
    {
        // Fixed sort priority shared by every generic task.
        return 6000;
    }
    
    /**
     * Supplies the custom editing panel for a task; installed globally through setPanelFactory.
     */
    public interface GenericPluginTaskPanelFactory
    {
        CommitablePanel createPanel(GenericPluginTask task);
    }
    
    /**
     * Singleton factory, reachable only through INSTANCE because the constructor is private.
     */
    public static class DefaultGenericPluginTaskPanelFactory implements GenericPluginTaskPanelFactory
    {
        public static final DefaultGenericPluginTaskPanelFactory INSTANCE = new DefaultGenericPluginTaskPanelFactory();

        private DefaultGenericPluginTaskPanelFactory()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CommitablePanel createPanel(GenericPluginTask task)
        {
            // Returns no panel, so installing this factory makes getCustomPanel return null.
            return null;
        }
    }
    /**
     * Sets the factory that creates the custom panel of the task.
     */
    public static void setPanelFactory(GenericPluginTaskPanelFactory factory)
    {
        // Replaces the factory for all GenericPluginTask instances at once, including tasks that
        // already exist.
        GenericPluginTask.panelFactory = factory;
    }
}
