package com.renlerex.saf.core.ui;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Tells the user that plugin tasks are not done yet before an action runs: it lists the tasks,
 * each as a button that performs it, and offers to run the action anyway or to cancel.
 */
@ExtensionInterface
public class PluginTaskDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private final String description;

    private final List<PluginTask> tasks;

    private final Action anywayAction;

    /**
     * @param parent a component of the window the dialog belongs to
     * @param description the text shown above the tasks
     * @param tasks the tasks
     * @param anywayAction the action that runs without the tasks; it is shown as a button and
     *            hides the dialog itself
     */
    public PluginTaskDialog(Component parent, String description, Collection<?> tasks,
        Action anywayAction)
    {
        super(parent instanceof Window ? (Window) parent
            : (parent != null ? SwingUtilities.getWindowAncestor(parent) : null),
            Application.getResources().getString("PluginTaskDialog.Title"));
        this.description = description;
        this.tasks = new ArrayList<PluginTask>();
        for (Object task : tasks)
        {
            if (task instanceof PluginTask)
            {
                this.tasks.add((PluginTask) task);
            }
        }
        this.anywayAction = anywayAction;
        initialize();
    }

    @Override
    protected JComponent getCustomComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel("<html>" + description + "</html>"), BorderLayout.NORTH);
        JPanel taskPanel = new JPanel(new GridLayout(0, 1, 0, 2));
        taskPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        for (final PluginTask task : tasks)
        {
            final Action action = task.createAction();
            JButton button = new JButton(new javax.swing.AbstractAction(
                (String) action.getValue(Action.NAME), (javax.swing.Icon) action.getValue(Action.SMALL_ICON))
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    setVisible(false);
                    action.actionPerformed(e);
                }
            });
            button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
            button.setHorizontalAlignment(JButton.LEFT);
            taskPanel.add(button);
        }
        panel.add(taskPanel, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected Vector<JButton> getButtons()
    {
        Vector<JButton> buttons = new Vector<JButton>();
        if (anywayAction != null)
        {
            buttons.add(new JButton(anywayAction));
        }
        buttons.add(getCancelButton());
        return buttons;
    }
}
