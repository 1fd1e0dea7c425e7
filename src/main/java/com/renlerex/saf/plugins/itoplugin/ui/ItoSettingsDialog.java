/*
 * Shows a modal OK/Cancel editor for one ItoSettings object: its name, HTML description, grouping
 * on/off choice, model filters and the list of plugin tasks. The constructor wires the filter
 * table and task editor from the settings and then calls initialize(). getCustomComponent() lays
 * these controls out in a two-column grid and loads the current values into them. okPressed()
 * writes every control back into the same settings object and registers it with the plugin. The
 * nested task editor adds a ruleset-task action and derives default tasks from the filters
 * currently shown in the table.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.resource.Resource;
import com.renlerex.sae.greenox.FilterTablePanel;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ui.HtmlEditorPanel;
import com.renlerex.saf.core.ui.PluginTaskEditorPanel;
import com.renlerex.saf.core.ui.ResourceType;
import com.renlerex.saf.core.ui.SafOpenDialog;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.RulesetPluginTask;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.DisciplinePluginTask;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@ExtensionInterface
public final class ItoSettingsDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds the settings name; its text also decides whether OK is enabled.
     */
    private final JTextField settingsTF = new JTextField();
    private final HtmlEditorPanel descriptionPanel = new HtmlEditorPanel(true);
    /**
     * Created in getCustomComponent(), so these stay null until that method has run; okPressed()
     * reads enableGroupingRadioButton.
     */
    private JRadioButton disableGroupingRadioButton;
    private JRadioButton enableGroupingRadioButton;

    private final FilterTablePanel itoFilter;
    private final ItoPluginTaskEditorPanel pluginTaskEditorPanel;
    private final ItoSettings settings;

    public ItoSettingsDialog(ItoSettings settings)
    {
        super(ItoPlugin.getInstance().getString("ItoSettingsDialog.TITLE"));

        // Must be assigned before the task editor panel is created, because that inner panel's
        // constructor reads settings.
        this.settings = settings;
        this.pluginTaskEditorPanel = new ItoPluginTaskEditorPanel();
        this.itoFilter = new FilterTablePanel(
            settings.getFilters(),
            new JLabel(ItoPlugin.getInstance().getString("ItoSettingsDialog.Filter.Description")),
            ClassSelectionDialog.ContainerOption.Classifiable_Containers);

        // All four filter actions are switched on explicitly, so the user can add, open, save and
        // remove filters.
        this.itoFilter.getAddFilterAction().setEnabled(true);
        this.itoFilter.getOpenFilterAction().setEnabled(true);
        this.itoFilter.getSaveFilterAsAction().setEnabled(true);
        this.itoFilter.getRemoveFilterAction().setEnabled(true);

        descriptionPanel.setEditable(true);
        descriptionPanel.setPromptText(SaeRes.getString("Default.Description"));

        initialize();

        // Enable or disable the ok button as required.
        settingsTF.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent event)
            {
                // A name of only spaces, such as "   ", trims to length 0 and disables OK; any
                // visible character enables it again.
                getOkButton().setEnabled(settingsTF.getText().trim().length() > 0);
            }
        });
    }

    @Override
    protected JComponent getCustomComponent()
    {
        ItoPlugin plugin = ItoPlugin.getInstance();

        // -------- Components --------
        settingsTF.setText(settings.getName());
        JLabel nameLabel = new JLabel(plugin.getString("ItoSettingsDialog.Name"));

        descriptionPanel.setText(settings.getDescription());
        JLabel descriptionLabel = new JLabel(plugin.getString("ItoSettingsDialog.Description"));

        enableGroupingRadioButton = new JRadioButton(plugin.getString("ItoSettingsDialog.enableGroupingRadioButton.Name"));
        enableGroupingRadioButton.setToolTipText(plugin.getString("ItoSettingsDialog.enableGroupingRadioButton.Tooltip"));
        enableGroupingRadioButton.setFocusable(false);

        disableGroupingRadioButton = new JRadioButton(plugin.getString("ItoSettingsDialog.disableGroupingRadioButton.Name"));
        disableGroupingRadioButton.setToolTipText(plugin.getString("ItoSettingsDialog.disableGroupingRadioButton.Tooltip"));
        disableGroupingRadioButton.setFocusable(false);

        // Grouping the two buttons makes them mutually exclusive, so only one of the two
        // settings.isUseGrouping() states can be chosen.
        final ButtonGroup rb = new ButtonGroup();
        rb.add(enableGroupingRadioButton);
        rb.add(disableGroupingRadioButton);

        enableGroupingRadioButton.setSelected(settings.isUseGrouping());
        disableGroupingRadioButton.setSelected(!settings.isUseGrouping());

        JLabel filterLabel = new JLabel(plugin.getString("ItoSettingsDialog.Filter.Name"));
        filterLabel.setToolTipText(plugin.getString("ItoSettingsDialog.Filter.Tooltip"));

        JLabel pluginTasksLabel = new JLabel(plugin.getString("ItoSettingsDialog.ItoPluginTasks.Label"));
        pluginTasksLabel.setToolTipText(plugin.getString("ItoSettingsDialog.ItoPluginTasks.Tooltip"));

        // -------- Layout -------- //
        JPanel pnl1 = new JPanel(new GridBagLayout());
        {
            // The enable button goes in row 0 and the disable button in row 1; the 30-pixel right
            // inset separates the buttons from whatever lies to their right.
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 30), 0, 0);
            pnl1.add(enableGroupingRadioButton, c);
            c.gridx = 0;
            c.gridy++;
            c.insets.top = 5;
            // The extra horizontal weight lets this column take spare width, so with the NORTHWEST
            // anchor both buttons stay pinned to the left.
            c.weightx = 1.0;
            pnl1.add(disableGroupingRadioButton, c);
        }

        // -------- Add components to main panel. --------
        JPanel mainPanel = new JPanel(new GridBagLayout());
        {
            // Column 0 holds the labels: name in row 0, description in row 1, filter in row 3 and
            // tasks in row 4. Row 2 has no label because it holds the grouping buttons.
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0);
            mainPanel.add(nameLabel, c);

            c.gridy++;
            mainPanel.add(descriptionLabel, c);

            // Jumps over row 2. The larger top inset shifts the filter label down within its row,
            // and it carries over to the tasks label.
            c.gridy = 3;
            c.insets.top = 30;
            mainPanel.add(filterLabel, c);

            c.gridy++;
            mainPanel.add(pluginTasksLabel, c);

            // Column 1 holds the editors: name in row 0, description in row 1, radio panel in row
            // 2, filter table in row 3 and task editor in row 4. Their widths are stretched by
            // weightx 1.0 and BOTH fill.
            c = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0);

            Ui.setPreferredWidth(settingsTF, 300);
            mainPanel.add(settingsTF, c);

            c.gridy++;
            // Rows 1, 3 and 4 end up with weighty 1.0, so extra dialog height is shared between
            // the description, filter table and task editor. Row 2, holding the radio buttons,
            // keeps its preferred height.
            c.weighty = 1.0;
            mainPanel.add(descriptionPanel, c);

            c.gridx = 1;
            c.weighty = 0;

            c.gridy++;
            mainPanel.add(pnl1, c);

            c.gridy++;
            c.weighty = 1.0;
            mainPanel.add(itoFilter, c);

            c.gridy++;
            // Clearing the bottom inset only for the last row means no 10-pixel gap is left under
            // the task editor.
            c.insets.bottom = 0;
            mainPanel.add(pluginTaskEditorPanel, c);
        }

        return mainPanel;
    }

    @Override
    public void okPressed()
    {
        // The base class runs first, and only after that are the edited values copied into
        // settings.
        super.okPressed();
        settings.setName(settingsTF.getText());
        settings.setDescription(descriptionPanel.getText());
        settings.setUseGrouping(enableGroupingRadioButton.isSelected());
        settings.setPluginTasks(pluginTaskEditorPanel.getTasks());
        // The settings are handed to the plugin before the filters are written back, so at this
        // call they still hold the previous filter list.
        ItoPlugin.getInstance().setCurrentModel(settings);
        settings.setFilters(itoFilter.getFilters());
    }

    /**
     * Task editor bound to the outer settings; change callbacks are ignored because okPressed()
     * reads all tasks at once.
     */
    private final class ItoPluginTaskEditorPanel extends PluginTaskEditorPanel
    {
        private static final long serialVersionUID = 1L;

        private final AddRulesetTaskAction addRulesetTaskAction = new AddRulesetTaskAction();

        private ItoPluginTaskEditorPanel()
        {
            // Fill the panel with the tasks of the current settings.
            if (settings != null)
            {
                // Loads the saved task list when the panel is built; with null settings the panel
                // starts without them.
                setTasks(settings.getPluginTasks(), new ArrayList<PluginTask>(), true);
            }
        }

        @Override
        protected ArrayList<NewTaskAction> getNewTaskActions()
        {
            // Keeps the inherited actions and appends the ruleset action at the end of the list.
            ArrayList<NewTaskAction> result = super.getNewTaskActions();
            result.add(addRulesetTaskAction);
            return result;
        }

        @Override
        protected void taskChanged(PluginTask task)
        {
            // Nothing.
        }

        @Override
        protected void tasksChanged(List<PluginTask> tasks)
        {
            // Nothing.
        }

        /**
         * Builds the defaults from the settings and swaps in a discipline task that matches the
         * filters currently shown in the table, including edits not yet saved.
         */
        @Override
        protected Collection<PluginTask> getDefaultTasks()
        {
            HashSet<PluginTask> defaults = new HashSet<PluginTask>();
            settings.getDefaultPluginTasks(defaults);
            Iterator<PluginTask> i = defaults.iterator();
            while (i.hasNext())
            {
                // Any discipline task that the settings supply is dropped, so at most one
                // discipline task is returned, the one built below.
                if (i.next() instanceof DisciplinePluginTask)
                {
                    i.remove();
                }
            }

            Collection<BuildingIndustryDomains> domains = FilteringUtils.getDomains(itoFilter.getFilters());
            // Filters whose domains include ANY get no discipline task. Filters giving a single
            // specific domain get one DisciplinePluginTask for that domain.
            if (!domains.contains(BuildingIndustryDomains.ANY))
            {
                defaults.add(new DisciplinePluginTask(domains));
            }
            return defaults;
        }

        private final class AddRulesetTaskAction extends NewTaskAction
        {
            private static final long serialVersionUID = 1L;

            private AddRulesetTaskAction()
            {
                super("ItoSettingsDialog.AddRulesetTaskAction", ItoPlugin.getInstance().getResources());
                setEnabled(true);
            }

            /**
             * Returns at most one task; an empty list means the user cancelled the file dialog or
             * the edit dialog.
             */
            @Override
            public Collection<PluginTask> newTasks(ActionEvent e)
            {
                String title = ItoPlugin.getInstance().getString("ItoSettingsDialog.AddRulesetTaskAction.TITLE");
                SafOpenDialog dialog = new SafOpenDialog(ItoSettingsDialog.this, title, ResourceType.Ruleset.name(), CheckingPlugin.RULE_SET_FILTER);
                // Single selection, because getSelectedResource() yields one resource and exactly
                // one task is built from it.
                dialog.setMultiSelectionEnabled(false);
                dialog.setDefaultDirectory(CheckingPlugin.getInstance().getDefaultModelPath());
                if (dialog.showOpenDialog() == JFileChooser.APPROVE_OPTION)
                {
                    Resource selected = dialog.getSelectedResource();
                    RulesetPluginTask task = new RulesetPluginTask(selected);
                    // A task that cannot be edited is added straight away without showing the edit
                    // dialog.
                    if (!task.isEditable())
                    {
                        return Arrays.asList((PluginTask)task);
                    }
                    TaskEditDialog editDialog = new TaskEditDialog(task, true);
                    // The edit dialog is centred (0.5, 0.5) on the window the triggering event
                    // came from, and its button is read after setVisible returns.
                    Ui.setLocationRelativeToComponent(editDialog, getWindowComponentFromEvent(e), 0.5, 0.5, true);
                    editDialog.setVisible(true);
                    // 1 is the button code of an accepted edit dialog.
                    if (editDialog.getButton() == OkCancelDialog.OK)
                    {
                        return Arrays.asList((PluginTask)task);
                    }
                }
                return Collections.emptyList();
            }
        }
    }
}
