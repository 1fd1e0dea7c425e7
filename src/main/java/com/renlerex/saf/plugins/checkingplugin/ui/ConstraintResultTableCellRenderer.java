/*
 * Renders a constraint's result cell in a tree table as a row of five icon slots, or as a progress
 * bar while a check is running. Each call clears all slots, then fills them from the constraint's
 * result, its issue severities and its decision states, dimming icons when the constraint is not
 * enabled. Collapsed checked nodes, disabled nodes and gatekeepers showing issues get icons; an
 * unchecked node shows the progress bar when progress display is on and progress is above zero.
 * The default renderer is still invoked, only to copy its selection-aware background onto the icon
 * panel.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The Class {@code ConstraintResultTableCellRenderer} is the table renderer for constraints with
 * the results once the check is done.
 */
@ExtensionInterface
public class ConstraintResultTableCellRenderer
    extends DefaultTableCellRenderer
{

    private static final long serialVersionUID = 1L;

    /**
     * Range 0 to 100, so fractional progress is scaled by 100 before display.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    private final JPanel iconPanel = new JPanel();

    /**
     * Five slots: the severity loop fills them by priority position, and slots 3 and 4 also take
     * result and decision icons, overwriting a severity icon there.
     */
    private final JLabel[] iconLabels = new JLabel[5];

    private boolean showProgressBar = false;

    /**
     * Sets if progress bar is shown, if constraints are currently being checked.
     * 
     * @param showProgressBar flag for showing the progress bars
     */
    public void setShowProgressBar(boolean showProgressBar)
    {
        this.showProgressBar = showProgressBar;
    }

    public ConstraintResultTableCellRenderer()
    {
        progressBar.setForeground(Color.blue);
        progressBar.setOpaque(false);
        iconPanel.setLayout(new GridLayout(1, iconLabels.length));
        iconPanel.setOpaque(true);
        for (int i = 0; i < iconLabels.length; i++) {
            JLabel iconLabel = new JLabel();
            iconLabel.setOpaque(false);
            iconLabel.setHorizontalAlignment(JLabel.CENTER);
            iconLabels[i] = iconLabel;
            iconPanel.add(iconLabel);
        }
    }

    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        // The same labels serve every cell, so icons from the previously rendered cell must be
        // cleared first.
        for (int i = 0; i < iconLabels.length; i++) {
            iconLabels[i].setIcon(null);
        }

        if (value instanceof IObjectTreeTableNode) {
            IObjectTreeTableNode node = (IObjectTreeTableNode) value;
            IObjectTreeTable treeTable = (IObjectTreeTable) table;
            ConstraintControlInterface nodeValue = (ConstraintControlInterface) node.getUserObject();

            // A checked node whose row is expanded gets no icons here unless it is a gatekeeper
            // showing issues, leaving its cell blank.
            if (isGateKeeperShowingIssues(nodeValue) ||
                nodeValue.getEnabledState() == 0 ||
                (nodeValue.isChecked() && !treeTable.isExpanded(row))) {
                updateIcons(nodeValue);
            } else if (showProgressBar && !nodeValue.isChecked()) {
                // Progress is scaled to the bar's range, e.g. 0.425 becomes 42; zero progress
                // falls through to the empty icon panel.
                double progress = nodeValue.getProgress();
                if (progress > 0.0) {
                    progressBar.setValue((int) (progress * 100));
                    return progressBar;
                }
            }
        } else if (value instanceof ConstraintControlInterface) {
            ConstraintControlInterface producer = (ConstraintControlInterface) value;
            updateIcons(producer);
        }

        // The default renderer is called for its selection and focus background; the returned
        // component itself is not shown.
        Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        iconPanel.setBackground(result.getBackground());
        return iconPanel;
    }

    private boolean isGateKeeperShowingIssues(ConstraintControlInterface nodeValue)
    {
        return (nodeValue instanceof Constraint) &&
            ((Constraint) nodeValue).isGateKeeper() &&
            ((Constraint) nodeValue).isChecked() &&
            ((Constraint) nodeValue).isShowIssuesResults();
    }

    /**
     * Only an enabled state of 1 counts as enabled; any other value uses the disabled variant of
     * each icon.
     */
    private void updateIcons(ConstraintControlInterface constraint)
    {
        ConstraintResultsEnumeration result = constraint.getResult();
        boolean enabled = constraint.getEnabledState() == 1;

        if (result == ConstraintResultsEnumeration.ISSUES || result == ConstraintResultsEnumeration.BLOCKED ||
            result == ConstraintResultsEnumeration.ERROR) {
            for (int i = 0; i < IssueSeverity.getAllPriorities().length; i++) {
                IssueSeverity severity = IssueSeverity.getAllPriorities()[i];
                // An undefined decision for a severity shows that severity's icon; any other state
                // for that severity shows the grey icon instead.
                if (constraint.hasState(severity, DecisionState.UNDEFINED)) {
                    iconLabels[i].setIcon(enabled ? severity.getIcon() : Icons.getDisabledIcon(severity.getIcon()));
                } else if (constraint.hasState(severity, null)) {
                    iconLabels[i].setIcon(IssueSeverity.getGreyIcon());
                }
            }
        }
        // Error and blocked results put their own icon in slot 3, but only for a Constraint; other
        // controls with those results fall to the decision-state branch when the result is ERROR.
        if ((constraint instanceof Constraint) &&
            (result == ConstraintResultsEnumeration.ERROR || result == ConstraintResultsEnumeration.BLOCKED)) {
            iconLabels[3].setIcon(enabled ? result.getIcon() : Icons.getDisabledIcon(result.getIcon()));
        } else if (result == ConstraintResultsEnumeration.PASSED ||
            result == ConstraintResultsEnumeration.IRRELEVANT ||
            result == ConstraintResultsEnumeration.GATE_CLOSED) {
            // Passed, irrelevant and gate-closed results put the result icon in the last slot.
            iconLabels[4].setIcon(enabled ? result.getIcon() : Icons.getDisabledIcon(result.getIcon()));
        } else if (result == ConstraintResultsEnumeration.ISSUES || result == ConstraintResultsEnumeration.ERROR) {
            // Rejected issues go to slot 3 and accepted issues to slot 4, each only if at least
            // one issue has that decision.
            if (constraint.hasState(null, DecisionState.REJECTED)) {
                iconLabels[3].setIcon(enabled ? DecisionState.REJECTED.getIcon()
                    : Icons.getDisabledIcon(DecisionState.REJECTED.getIcon()));
            }
            if (constraint.hasState(null, DecisionState.ACCEPTED)) {
                iconLabels[4].setIcon(enabled ? DecisionState.ACCEPTED.getIcon()
                    : Icons.getDisabledIcon(DecisionState.ACCEPTED.getIcon()));
            }
        }
    }
}
