/*
 * Works on the rule (constraint) behind each check result in a component issues table. The action
 * widens the selection to every row whose result maps to the same constraint as the first selected
 * row. isOneRuleInSelection reports whether all selected rows share one constraint. Both read the
 * result from column 0 and find the constraint through CheckingPluginUI.
 */
package com.renlerex.saf.plugins.componentviewerplugin.actions;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.checkingplugin.ui.CheckingPluginUI;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.DefaultComponentViewFactory;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.ListSelectionModel;

/**
 * Selects all results from the same rule than the current selected result.
 *
 */
@ExtensionInterface
public class SelectResultsFromSameRuleAction extends AbstractSafAction {
  private static final long serialVersionUID = 1L;

  private final DefaultComponentViewFactory.ComponentIssuesTable table;

  /**
   * Constructor.
   *
   * @param table The table of results.
   */
  public SelectResultsFromSameRuleAction(DefaultComponentViewFactory.ComponentIssuesTable table) {
    super("SelectResultsFromSameRuleAction", ComponentViewerPlugin.getInstance().getResources(),
        1);
    this.table = table;

    setEnabled(true);
  }

  @Override
  public void performAction(ActionEvent e) {
    // Assumes at least one row is selected; getSelectedRow gives -1 when none is, and that index
    // then goes to getValueAt.
    ProblemStateInterface selectedResult =
      (ProblemStateInterface) table.getModel().getValueAt(table.getSelectedRow(), 0);

    Constraint selectedConstraint = CheckingPluginUI.getConstraint(selectedResult);

    ListSelectionModel selectionModel = table.getSelectionModel();
    // Marks the additions as one adjusting sequence, so listeners that wait for the final event
    // react once, when adjusting is switched off below.
    selectionModel.setValueIsAdjusting(true);
    for (int row = 0; row < table.getRowCount(); row++) {
      // Rows already selected are skipped; the others match only if the lookup yields the very
      // same constraint object.
      if (!selectionModel.isSelectedIndex(row)) {
        ProblemStateInterface resultAtRow =
          (ProblemStateInterface) table.getValueAt(row, 0);
        Constraint constraint = CheckingPluginUI.getConstraint(resultAtRow);
        if (selectedConstraint == constraint) {
          selectionModel.addSelectionInterval(row, row);
        }
      }
    }
    selectionModel.setValueIsAdjusting(false);
  }

  /**
   * Checks if all the results in the table selection are from the same rule.
   *
   * @return True if all the results are from the same rule, false otherwise
   */
  public boolean isOneRuleInSelection() {
    int[] selectedRows = table.getSelectedRows();
    // Zero or one selected row always counts as one rule.
    if (selectedRows.length > 1) {
      ArrayList<Constraint> constraints = new ArrayList<Constraint>(2);
      for (int row : selectedRows) {
        ProblemStateInterface result =
            (ProblemStateInterface) table.getModel().getValueAt(row, 0);
        Constraint constraint = CheckingPluginUI.getConstraint(result);
        // Only the first constraint really matters: any later one not equal to it returns false at
        // once. Example: rules A, A, B gives false on the third row. Here the match uses equals,
        // not identity.
        if (!constraints.isEmpty() && !constraints.contains(constraint)) {
          return false;
        }
        constraints.add(constraint);
      }
    }
    return true;
  }
}
