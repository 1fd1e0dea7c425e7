/*
 * Shows the current ITO model as a table with clickable rule set warnings beneath it, or, when
 * there is no model, an empty card offering new and recommended actions. The constructor adds both
 * cards, and refresh picks one from the plugin's current model and, when a model exists, rebuilds
 * the warnings. The warning panel is a single shared instance whose labels are replaced on each
 * refresh. Resizing the panel updates the table's auto-resize mode, and clicking a warning opens
 * the checking view.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.ActionLabel;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.checkingplugin.CheckingView;
import com.renlerex.saf.plugins.checkingplugin.RulesetPluginTask;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.saf.plugins.itoplugin.report.ExpectedRuleSets;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A view of the ITO data for the user to see.
 */
@ExtensionInterface
final class ItoPanel
    extends ViewPanel
{
    private static final long serialVersionUID = 1L;

    private final ItoTable itoTable;

    /**
     * Built once on first use by createModelPanel and reused afterwards.
     */
    private JPanel itoPanel = null;

    private JPanel warningPanel = new JPanel(new GridBagLayout());

    ItoPanel(ItoView viewToBind)
    {
        super(viewToBind);
        itoTable = new ItoTable(this);

        // These card names must match the ones passed to showCard in refresh.
        addCard(getEmptyPanel(), "NO_MODEL");
        addCard(createModelPanel(), "MODEL");

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e)
            {
                itoTable.updateAutoResizeMode();
            }
        });
    }

    void refresh()
    {
        ItoSettings settings = ItoPlugin.getInstance().getCurrentModel();
        if (settings != null) {
            showCard("MODEL");
            updateWarnings(settings);
        } else {
            showCard("NO_MODEL");
        }
    }

    public ItoTable getItoTable()
    {
        return itoTable;
    }

    private void updateWarnings(ItoSettings settings) {
        // Set when old labels are removed as well as when new ones are added, so going from some
        // warnings to none still revalidates the panel.
        boolean warningRendered = false;
        int row = 0;
        if (warningPanel.getComponentCount() > 0) {
            warningPanel.removeAll();
            warningRendered = true;
        }
        for (PluginTask task : settings.getPluginTasks()) {
            // Only completed ruleset tasks are checked, so a rule set still running produces no
            // warning here.
            if (task instanceof RulesetPluginTask && task.isComplete()) {
                RulesetPluginTask ruleSetTask = (RulesetPluginTask) task;
                String rulesetFileName = ruleSetTask.getRulesetFileName();
                ExpectedRuleSets.ExpectedRuleSetStatus status = ExpectedRuleSets.getStatus(rulesetFileName);
                if (status != null && status.shouldWarnUser()) {
                    JLabel warningLabel = createWarningLabel(status);
                    // row increments once per label, stacking the warnings vertically in one
                    // column that fills the available width.
                    GridBagConstraints warningConstraints = new GridBagConstraints(
                            0, row++, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTHWEST,
                            GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0);
                    warningPanel.add(warningLabel, warningConstraints);
                    warningRendered = true;
                }
            }
        }
        if (warningRendered) {
            warningPanel.revalidate();
        }
    }

    private JLabel createWarningLabel(ExpectedRuleSets.ExpectedRuleSetStatus status)
    {
        JLabel warningLabel = new JLabel(status.getDescription());
        warningLabel.setToolTipText(status.getDescription());
        warningLabel.setIcon(status.getIcon());
        warningLabel.setBackground(Color.WHITE);
        warningLabel.setOpaque(true);
        // A click anywhere on the label brings up the checking view in the current perspective.
        warningLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                CheckingView view = CheckingPlugin.getInstance().getCheckingView();
                Application.getApplication().getPerspective().showView(view);
            }
        });
        return warningLabel;
    }

    private JPanel createModelPanel()
    {
        if (itoPanel == null) {
            itoPanel = new JPanel(new GridBagLayout());
            // The table takes all extra vertical space with weighty 1, while the warnings below
            // get weighty 0 and keep only their preferred height; GridBagLayout copies the
            // constraints on add, so the same object can be changed for the second row.
            GridBagConstraints gbc = new GridBagConstraints(
                0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);

            itoPanel.add(Ui.createScrollPane(itoTable, -1, false), gbc);
            gbc.gridy = 1;
            gbc.weighty = 0.0;
            itoPanel.add(warningPanel, gbc);
        }
        return itoPanel;
    }

    @Override
    protected JPanel createEmptyPanel()
    {
        JPanel parent = ActionLabel.createActionLabelPanel(((ItoView) getView()).getNewAction());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(
            0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.NORTH,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);

        // The new-model action sits at the top with no vertical weight, and the recommended-action
        // label below it gets weighty 1 so it takes the remaining height.
        panel.add(parent, gbc);
        gbc.gridy++;
        gbc.weighty = 1;
        // Fill the rest of the panel.
        panel.add(
            ActionLabel.createActionLabelPanel(
                ItoPlugin.getInstance().getOpenRecommendedAction()),
            gbc);

        return panel;
    }
}
