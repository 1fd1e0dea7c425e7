/*
 * Adds a user input task whose answer is picked from a fixed list of strings. Running the task
 * shows a selection dialog of the options. The chosen string becomes the task's input, which marks
 * the task complete. An inner panel edits the task's name, description and options together.
 * Committing it replaces the options and clears an input that is no longer among them, which makes
 * the task incomplete again.
 */
package com.renlerex.saf.plugins.checkingplugin.userinputtask;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A user input task whose input is one of a list of options, such as the building's fire
 * class. The options are edited with the task's name and description.
 */
@ExtensionInterface
public class EnumerationInputTask extends UserInputTask
{
    private static final long serialVersionUID = 1L;

    /**
     * The options array is never exposed directly: the getter and the setter both copy it, so
     * callers cannot change the task's options in place.
     */
    private String[] options = new String[0];

    public String[] getOptions()
    {
        return options.clone();
    }

    public void setOptions(String[] options)
    {
        this.options = options.clone();
    }

    @Override
    protected Serializable askInput(Serializable current)
    {
        // With no options there is nothing to choose, and null is treated by UserInputTask as a
        // cancel, so the input stays unchanged.
        if (options.length == 0) {
            return null;
        }
        // Passing an options array makes JOptionPane offer a selection from the list. It returns
        // null on cancel. The earlier input is preselected, or the first option when there is
        // none.
        return (Serializable) JOptionPane.showInputDialog(Application.getApplication().getFrame(),
            getDescription(), getName(), JOptionPane.QUESTION_MESSAGE, getIcon(), options,
            current != null ? current : options[0]);
    }

    @Override
    protected String getDefaultName()
    {
        return CheckingPlugin.getInstance().getString("EnumerationInputTask.NAME");
    }

    @Override
    protected String getDefaultDescription()
    {
        return CheckingPlugin.getInstance().getString("EnumerationInputTask.DESCRIPTION");
    }

    @Override
    public PluginTask clone(Map<Entity, Entity> cloneMap)
    {
        // The copy takes the base task state through set, its own copy of the options array, and
        // the same input object. setInput also sets its completeness from that input.
        EnumerationInputTask task = new EnumerationInputTask();
        task.set(this);
        task.options = options.clone();
        task.setInput(getInput());
        return task;
    }

    @Override
    public CommitablePanel getCustomPanel()
    {
        return new EditPanel();
    }

    /**
     * Edits the name, the description and the options, one option a line.
     */
    private final class EditPanel extends CommitablePanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Qualified with the outer instance because an unqualified getName() would return the
         * panel's own component name.
         */
        private final JTextField nameField = new JTextField(EnumerationInputTask.this.getName(), 30);
        private final JTextArea descriptionArea = new JTextArea(getDescription(), 4, 30);
        /**
         * Options are shown one per line, so "A", "B" appears as "A\nB".
         */
        private final JTextArea optionsArea = new JTextArea(String.join("\n", options), 6, 30);

        private EditPanel()
        {
            super();
            setLayout(new GridBagLayout());
            CheckingPlugin plugin = CheckingPlugin.getInstance();
            addRow(0, plugin.getString("EnumerationInputTask.NameLabel"), nameField);
            addRow(1, plugin.getString("EnumerationInputTask.DescriptionLabel"), new JScrollPane(descriptionArea));
            addRow(2, plugin.getString("EnumerationInputTask.OptionsLabel"), new JScrollPane(optionsArea));
        }

        private void addRow(int row, String label, java.awt.Component component)
        {
            Insets insets = new Insets(5, 5, 5, 5);
            // The label column has zero weight. The component column takes all extra space and
            // fills it, so the text areas grow with the panel.
            add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, insets, 0, 0));
            add(component, new GridBagConstraints(1, row, 1, 1, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, insets, 0, 0));
        }

        @Override
        public boolean commit()
        {
            // Qualified for the same reason as the name field: unqualified setName would rename
            // the panel.
            EnumerationInputTask.this.setName(nameField.getText().trim());
            setDescription(descriptionArea.getText().trim());
            List<String> newOptions = new ArrayList<>();
            // Lines are trimmed and blank ones dropped, so "A\n  \n B " gives the options "A" and
            // "B".
            for (String line : optionsArea.getText().split("\n")) {
                if (!line.trim().isEmpty()) {
                    newOptions.add(line.trim());
                }
            }
            options = newOptions.toArray(new String[newOptions.size()]);
            // An input that is no longer an option is cleared. setInput(null) then marks the task
            // incomplete.
            if (getInput() != null && !newOptions.contains(getInput())) {
                setInput(null);
            }
            return true;
        }

        @Override
        public void cancel()
        {
        }
    }
}
