/*
 * Turns a user-edited issue table into reported problems. Each row names a category, an issue and
 * a description, and may hold a vector of component filters in its fourth column. initialize makes
 * sure the table parameter exists and installs a custom row-adding panel, and getEntityFilter ORs
 * the per-row filters into one filter for the checking run. check only collects entities between
 * preCheck and postCheck. postCheck then walks the rows, gathers the entities each row's filter
 * accepts, or all SModel instances when a row has no filter, and creates one problem per row; an
 * incomplete row gets a problem listing its empty columns instead.
 */
package com.renlerex.constraints.construction.manualcheckingrule;

import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.checkingplugin.rule.RuleLogic;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.TotalFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;

/**
 * MANUAL CHECKING RULE rule.
 *
 */
@ExtensionInterface
public class ManualCheckingRule extends RuleLogic
{
    /**
     * Enumeration for parameters.
     */
    private static enum Parameters
    {
        /** Issue table */
        rpIssueTable
    }

    /** The issue table parameter. */
    transient TableParameter issueTable = null;

    /** The panel which is used to edit the parameter rpIssueTable. */
    private transient ManualCheckingRuleSettingsPanel settingsPanel;

    /**
     * Entities handed to check during one run; postCheck matches them against each row's filter
     * and then clears the list.
     */
    private transient ArrayList<Entity> checkedEntities = new ArrayList<>();

    @Override
    public void initialize()
    {
        // The four-column table is created only when the parameter is absent, so an existing table
        // parameter and its rows are reused.
        if (getControlParameter(Parameters.rpIssueTable.name()) == null)
        {
            createTableParameter(Parameters.rpIssueTable.name(), new String[] { "categoryName",
                "issueName", "issueDescription", "components" });
        }

        // Kept in a field because getEntityFilter, createRowFilter, postCheck and the row-adding
        // panel all read this table.
        issueTable = (TableParameter)getControlParameter(Parameters.rpIssueTable.name());

        TableParameter table =
            (TableParameter)getControlParameter(Parameters.rpIssueTable.name());
        // The replaced panel makes a new row copy the first three cells of the selected row, so
        // another component set can be added under the same category, issue and description.
        table.setSettingParameterPanel(new TableParameterSettingPanel(table)
        {
            @Override
            public void addRow()
            {
                JTable table = issueTable.getTable();
                Vector<Object> row = new Vector<Object>(table.getColumnCount());
                int selectedIndex = table.getSelectedRow();
                // -1 means no row is selected; the new row then starts with empty strings, which
                // postCheck reports as missing columns.
                if (selectedIndex == -1)
                {
                    row.add("");
                    row.add("");
                    row.add("");
                }
                else
                {
                    row.add(table.getValueAt(selectedIndex, 0));
                    row.add(table.getValueAt(selectedIndex, 1));
                    row.add(table.getValueAt(selectedIndex, 2));
                }

                // The components cell starts as null, so createRowFilter returns null for the row
                // until filters are chosen, and postCheck then involves the models instead.
                row.add(null);

                // Add the new row
                super.addRow(row);
            }
        });
    }

    @Override
    public ConstraintSettingsPanel getSettingsPanel()
    {
        // Created on first request and reused afterwards.
        if (settingsPanel == null)
        {
            settingsPanel = new ManualCheckingRuleSettingsPanel(this);
        }
        return settingsPanel;
    }

    @Override
    public Class< ? extends Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        OrFilter filter = new OrFilter();
        DefaultTableParameterModel model = issueTable.getTableModel();
        // Rows whose components cell yields no filter add nothing to the OrFilter.
        for (int row = 0; row < model.getRowCount(); row++)
        {
            EntityFilterInterface rowFilter = createRowFilter(row);
            if (rowFilter != null)
            {
                filter.addFilter(rowFilter);
            }
        }

        return filter;
    }

    /**
     * Creates the filter for a table row.
     *
     * @param row The row index
     *
     * @return The EntityFilterInterface for the selected components for a given issue.
     */
    private EntityFilterInterface createRowFilter(int row)
    {
        TotalFilter filter = null;
        // Column 3 holds the components; anything other than a non-empty Vector, such as the null
        // set by addRow, gives a null filter.
        Object value = issueTable.getValueAt(row, 3);
        if (value instanceof Vector< ? >)
        {
            @SuppressWarnings("unchecked")
            Vector<ClassAndPropertyFilter> filters = (Vector<ClassAndPropertyFilter>)value;
            if (filters != null && !filters.isEmpty())
            {
                filter = new TotalFilter(filters);
            }
        }
        return filter;
    }

    @Override
    public EvaluationPossibleState isEvaluationPossible()
    {
        // Evaluation is possible only when there are checked components; otherwise the localized
        // "IrrelevantNoComponents" text is the reason.
        return new EvaluationPossibleState(!getCheckedComponents().isEmpty(),
            getString("IrrelevantNoComponents"));
    }

    @Override
    public void preCheck()
    {
        // A fresh list per run, so entities from an earlier run are not matched again.
        checkedEntities = new ArrayList<>();
    }

    @Override
    public void check(Entity checked)
    {
        checkedEntities.add(checked);
    }

    @Override
    public void postCheck()
    {
        DefaultTableParameterModel model = issueTable.getTableModel();
        int issueRowCount = model.getRowCount();

        String[] categories = new String[issueRowCount];
        String[] issueNames = new String[issueRowCount];
        String[] issueDescriptions = new String[issueRowCount];

        // Collect the category names, issue names and descriptions of all rows
        for (int categoryIndex = 0; categoryIndex < issueRowCount; categoryIndex++)
        {
            categories[categoryIndex] = (String)model.getValueAt(categoryIndex, 0);
            issueNames[categoryIndex] = (String)model.getValueAt(categoryIndex, 1);
            issueDescriptions[categoryIndex] = (String)model.getValueAt(categoryIndex, 2);
        }

        for (int rowIndex = 0; rowIndex < issueRowCount; rowIndex++)
        {
            // Set default values of category, issue name and description from the user-entered
            // information
            String categoryName = (String)model.getValueAt(rowIndex, 0);
            String issueName = (String)model.getValueAt(rowIndex, 1);
            String issueDescription = (String)model.getValueAt(rowIndex, 2);

            StringBuilder errorMessage = new StringBuilder();

            EntityFilterInterface rowFilter = createRowFilter(rowIndex);

            boolean includeCategoryError = false;
            boolean includeIssueNameError = false;
            boolean includeIssueDescriptionError = false;

            // Each null or empty column sets its own flag, and any set flag sends the row to the
            // error branch below.
            if (categoryName == null || categoryName.length() == 0)
            {
                includeCategoryError = true;
            }
            if (issueName == null || issueName.length() == 0)
            {
                includeIssueNameError = true;
            }
            if (issueDescription == null || issueDescription.length() == 0)
            {
                includeIssueDescriptionError = true;
            }
            Set<Entity> involvedEntities =
                new HashSet<Entity>();

            if (rowFilter == null) // Without a component filter, the models are involved
            {
                // Every SModel found in the target model becomes involved in this row's problem.
                SModel[] models = getTargetModel().findAll(SModel.class);
                for (SModel targetModel : models)
                {
                    involvedEntities.add(targetModel);
                }
            }

            else
            {
                // Only entities collected by check and accepted by this row's filter are involved;
                // the set may end up empty.
                for (Entity currentChecked : checkedEntities)
                {
                    if (rowFilter.accept(currentChecked))
                    {
                        involvedEntities.add(currentChecked);
                    }
                }
            }

            // All three text columns are filled, so the user's own category, name and description
            // are used.
            if (!includeIssueNameError && !includeIssueDescriptionError
                && !includeCategoryError)
            {
                ProblemCategory category = getCategory(categoryName);
                // The problem key concatenates the category (through its string form) with the
                // issue name and the description.
                Problem problem = createProblem(category + issueName + issueDescription,
                    IssueSeverity.NORMAL, issueName, issueDescription);
                problem.addInvolvedEntities(involvedEntities);
                category.setName(categoryName);
                category.addIssue(problem);
            }
            else
            {
                ResourceBundle resources = getResourceBundle();
                // The message is the heading, a colon, then one "\n- " line per missing column
                // using its localized column name; a row with an empty name and description gives
                // "heading:\n- name\n- description".
                errorMessage.append(resources.getString("IssueComment.heading"));
                errorMessage.append(":");
                if (includeCategoryError)
                {
                    String message = resources.getString("rpIssueTable.categoryName.COLUMN_NAME");
                    errorMessage.append("\n- ").append(message);
                }
                if (includeIssueNameError)
                {
                    String message = resources.getString("rpIssueTable.issueName.COLUMN_NAME");
                    errorMessage.append("\n- ").append(message);
                }
                if (includeIssueDescriptionError)
                {
                    String message = resources.getString("rpIssueTable.issueDescription.COLUMN_NAME");
                    errorMessage.append("\n- ").append(message);
                }
                categoryName = resources.getString("IssueText.categoryName");
                ProblemCategory category = getCategory(categoryName);
                issueName = resources.getString("IssueText.issueName");
                // The 1-based row number is appended, so the third row (index 2) gets "<issue name
                // text> 3", which keeps the key categoryName + issueName different for each faulty
                // row.
                issueName += " " + (rowIndex+1);
                issueDescription = errorMessage.toString();
                Problem problem = createProblem(categoryName + issueName, IssueSeverity.NORMAL,
                    issueName,
                    issueDescription);
                problem.addInvolvedEntities(involvedEntities);
                problem.setGeneratedComment(issueDescription.toString());
                category.setName(categoryName);
                category.addIssue(problem);
            }
        }

        // Cleared after reporting so the collected entities are not held between runs.
        checkedEntities.clear();
    }
}
