/*
 * Checks each space group in the building model against a user-edited table and files problems for
 * plain spaces outside any group, groups with no table row, extra members, missing members and
 * table rows that no group matches. The table maps group type, name and number patterns to a
 * SpaceGroupRequirement that lists required member spaces with quantities. A check run calls
 * preCheck to reset the working vectors, then check for each SSpace, which records real groups in
 * checkedSpaces, then postCheck, which reads that vector. The same table feeds the settings
 * editor, is rebuilt from external data by convertDataSourceSolution, and is summarised per storey
 * by getReportParameters.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * This constraint checks that space groups contain the spaces required
 * in the table returned by {@link #getTableParameter()}.
 */
@ExtensionInterface
public final class SpaceGroupContainmentConstraint extends DefaultRule implements EntityFilterInterface
{
    /**
     * Kept fixed so instances stored earlier still deserialize, after which readObject widens
     * tables that lack the name and number columns.
     */
    static final long serialVersionUID = -1188395888602816633L;

    /**
     * Columns 0 to 2 hold group type, name and number patterns as strings, and a blank cell
     * matches any value. Column 3 holds the SpaceGroupRequirement, whose entries are vectors of
     * type, name, number and an Integer quantity.
     */
    private TableParameter cpSpaceRequirements = new TableParameter(this, "requiredSpaces",
            new String[] { "SpaceGroupType", "SpaceGroupName", "SpaceGroupNumber", "SpaceRequirements" });

    private transient CancelParametersSupport cancelParametersSupport = null;

    /**
     * Index of the SpaceGroupRequirement column, used both when reading requirements and to decide
     * which double clicks open the requirement dialog.
     */
    static protected final int SPACEREQUIREMENTCOLUMN = 3;
    /**
     * Created or cleared by preCheck and consulted by hasToolsPanel, which offers tools only while
     * it holds entries; unlike its neighbours it is not transient.
     */
    Vector unknownTypes;
    /**
     * The three candidate vectors below are created only in createSettingsPanel, so they stay null
     * until a settings panel has been built.
     */
    private transient Vector possibleSpaceTypes; // what types of spaces are required.
    private transient Vector possibleSpaceNames; // what names spaces have.
    private transient Vector possibleSpaceNumbers;
    /**
     * Filled by check with each real space group and read by postCheck; preCheck must create it
     * before the first check call.
     */
    private transient Vector checkedSpaces; // what spaces will be checked during check.

    // Dialog for editing the selected requirement
    private transient SpaceGroupRequirementDialog requirementDialog = null;

    /**
     * Returns SSpace, matching the unconditional cast that check applies to every entity it
     * receives.
     */
    protected Class<? extends Entity> getCheckedClass()
    {
        return SSpace.class;
    }

    /**
     * Accepts every entity, so the split between plain spaces and space groups is made inside
     * check rather than by this filter.
     */
    public boolean accept(Entity component)
    {
        return true;
    }

    /**
     * The rule acts as its own filter, so the accept method above is what applies.
     */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    /**
     * Sets the data source requirement for a newly built rule; readObject sets it again because a
     * constructor of a serializable class does not run during deserialization.
     */
    public SpaceGroupContainmentConstraint()
    {
        cpSpaceRequirements.setDataSourceRequirement(DataSourceRequirements.SPACETYPES_IN_GROUP);
    }

    /** This private method is needed because previous version of this
     * class didn't have the spaceNumber column.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Only cpSpaceRequirements is taken from the stream fields; if the stream has no such
        // field the default of null leads to a fresh four-column table.
        ObjectInputStream.GetField fields = in.readFields();
        cpSpaceRequirements = (TableParameter) fields.get("cpSpaceRequirements", null);
        if (cpSpaceRequirements == null) {
            cpSpaceRequirements = new TableParameter(this, "requiredSpaces",
                    new String[] { "SpaceGroupType", "SpaceGroupName", "SpaceGroupNumber", "SpaceRequirements" });
        } else if (cpSpaceRequirements.getTableModel().getColumnCount() < 4) {
            // Copy the rows to local vector
            ArrayList requirements = new ArrayList();
            // An old table has two columns, type at index 0 and the requirement at index 1. Each
            // row becomes type, blank name, blank number, requirement; for example [Flat, req]
            // turns into [Flat, "", "", req], and the blank cells then match any group name and
            // number.
            for(int i=0; i<cpSpaceRequirements.getTableModel().getRowCount(); i++) {
                Vector req = new Vector();
                req.add(0, cpSpaceRequirements.getTableModel().getValueAt(i, 0));
                req.add(1, "");
                req.add(2, "");
                req.add(3, cpSpaceRequirements.getTableModel().getValueAt(i, 1));
                requirements.add(req);
            }
            // replace the cpSpaceRequirements by a new control parameter.
            // the old one will be removed from control parameters list.
            removeControlParameter(cpSpaceRequirements);
            cpSpaceRequirements = new TableParameter(this, "requiredSpaces",
                    new String[] { "SpaceGroupType", "SpaceGroupName", "SpaceGroupNumber", "SpaceRequirements" });
            // Copy the rows to cpSpaceRequirements Model
            DefaultTableParameterModel tablemodel = cpSpaceRequirements.getTableModel();
            // Rows are copied into the new table in their original order, so row indexes used in
            // NOT_IN_MODEL problem keys stay the same.
            for(int i=0; i<requirements.size(); i++) {
                tablemodel.addRow((Vector)requirements.get(i));
            }
        }
        // The rule back-reference and data source requirement are set on every path, for both a
        // fresh and a restored table, since no constructor ran.
        cpSpaceRequirements.setRule(this);
        cpSpaceRequirements.setDataSourceRequirement(DataSourceRequirements.SPACETYPES_IN_GROUP);
    }

    protected void initUiComponents()
    {
        // Column classes serve as keys for the setDefaultEditor calls below, so columns 0 to 2
        // each get their own combo-box editor and column 3 gets the editor that refuses editing.
        DefaultTableParameterModel tablemodel = cpSpaceRequirements.getTableModel();
        tablemodel.setColumnClass(0, SpaceGroupTypeListModel.class);
        tablemodel.setColumnClass(1, SpaceGroupNameListModel.class);
        tablemodel.setColumnClass(2, SpaceGroupNumberListModel.class);
        tablemodel.setColumnClass(3, SpaceGroupRequirement.class);
        tablemodel.setColumnIdentifiers(cpSpaceRequirements.getColumnNames());
        // The panel's addRow builds a row with blank identifiers and an empty
        // SpaceGroupRequirement, so column 3 of a new row is never null, which createSettingsPanel
        // relies on when it calls getSpaces on every row.
        TableParameterSettingPanel parameterPanel = new TableParameterSettingPanel(cpSpaceRequirements) {
            public void addRow() {
                Vector newrow = new Vector();
                newrow.add(0, "");
                newrow.add(1, "");
                newrow.add(2, "");
                newrow.add(3, new SpaceGroupRequirement());
                parameter.getTableModel().addRow(newrow);
                notifyParameterChange();
            }
        };
        cpSpaceRequirements.setSettingParameterPanel( parameterPanel );


        // Each list model offers values taken only from space groups, through the filter in
        // SpaceGroupModel: types, names or numbers respectively.
        SpaceGroupTypeListModel typeModel = new SpaceGroupTypeListModel();
        SpaceGroupNameListModel nameModel = new SpaceGroupNameListModel();
        SpaceGroupNumberListModel numberModel = new SpaceGroupNumberListModel();

        // configure cell editors / renderers so the list is displayed
        // when you click on the table cell.
        JTable table = parameterPanel.getTable();
        table.setDefaultEditor(
                SpaceGroupTypeListModel.class,
                new ComboBoxPanelCellEditor(typeModel, typeModel, true));
        table.setDefaultEditor(
                SpaceGroupNameListModel.class,
                new ComboBoxPanelCellEditor(nameModel, nameModel, true));
        table.setDefaultEditor(
                SpaceGroupNumberListModel.class,
                new ComboBoxPanelCellEditor(numberModel, numberModel, true));

        // Prevent the editing of the Space Group Requirement -column
        // so the dialog will be opened when you use mouse click
        table.addMouseListener(
                new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        handleTableClick(e);
                    }
                });
        // Refusing every edit start keeps the text editor out of column 3, so a double click there
        // reaches handleTableClick instead of starting inline editing.
        DefaultCellEditor editor = new DefaultCellEditor(new JTextField())
        {
            private static final long serialVersionUID = 1L;

            public boolean isCellEditable(EventObject e)
            {
                return false;
            }
        };
        table.setDefaultEditor(SpaceGroupRequirement.class, editor);
    }

    /**
     * Opens the requirement dialog on a left double click in column 3, and only while
     * cpSpaceRequirements has no DataSourceSolution attached.
     */
    private void handleTableClick(MouseEvent e)
    {
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                && cpSpaceRequirements.getDataSourceSolution() == null) {
            TableParameterSettingPanel parameterPanel = (TableParameterSettingPanel) cpSpaceRequirements
                    .getSettingParameterPanel();
            JTable table = parameterPanel.getTable();
            DefaultTableParameterModel tablemodel = cpSpaceRequirements.getTableModel();
            // Row and column come from the table selection, which the first click of the double
            // click has already set, not from the mouse position.
            int col = table.getSelectedColumn();
            int row = table.getSelectedRow();
            if (col == SPACEREQUIREMENTCOLUMN) {
                // The dialog is built on first use and kept in requirementDialog for later clicks,
                // with this rule passed in as its owner.
                if (requirementDialog == null) {
                    requirementDialog = new SpaceGroupRequirementDialog(Application.getApplication().getFrame(),
                            this, true);
                }
                SpaceGroupRequirement requirement = (SpaceGroupRequirement) tablemodel.getValueAt(row, col);
                // The dialog gets the requirement object itself plus its row; the cell update
                // fired after showing it makes the table repaint the requirement text.
                requirementDialog.setRequirement(requirement, row);
                Ui.centerInContainer(requirementDialog, table);
                requirementDialog.setVisible(true);
                ((DefaultTableModel)table.getModel()).fireTableCellUpdated(row, col);
            }
        }
    }

    /**
     * An empty irrelevance comment is the only signal that evaluation can run, so the two methods
     * must agree.
     */
    public boolean isEvaluationPossible()
    {
        return (getIrrelevantComment().isEmpty());
    }

    /**
     * Returns the first reason found, in this order: empty requirement table, no SSpace among the
     * checked components, no space group among them. An empty string means none applies.
     */
    public String getIrrelevantComment()
    {
        if (ConstraintUtils.isEmpty(cpSpaceRequirements)) {
            return ConstraintUtils.getCommonIrrelevantComment(cpSpaceRequirements);
        }

        if (ConstraintUtils.getComponentCount(getCheckedComponents(), SSpace.class) == 0) {
            return ConstraintUtils.getCommonIrrelevantComment(new Class[] { SSpace.class });
        } else {
            // The scan stops at the first space group found, since one is enough to make the rule
            // relevant.
            Iterator spaces = getCheckedComponents().iterator();
            boolean spaceGroupExists = false;
            while ((spaces.hasNext()) && (!spaceGroupExists)) {
                Entity c = (Entity) spaces.next();
                spaceGroupExists = ((c instanceof SSpace) && ((SSpace) c).isSpaceGroup());
            }
            if (!spaceGroupExists) {
                return getString("irrelevantCommentNoSpaceGroups");
            }
        }
        return "";
    }

    /**
     * Returns a boolean indicating whether this rule provides some tool
     * that can be launched to assist the user in solving issues found by
     * this rule.
     *
     * @return <code>true</code> if this rule provides some tool that can
     * be launched to assist the user in solving issues found by
     * this rule.
     */

    public boolean hasToolsPanel()
    {
        // Tools are offered only when a target model exists, the rule has been checked, evaluation
        // is possible and unknownTypes holds at least one entry.
        if (getTargetModel() == null) {
            return false;
        }
        if (isChecked() && isEvaluationPossible()) {
            if ((unknownTypes == null) || (unknownTypes.size() == 0)) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /** Calls the space group requirement check for each selected space.
     * @param aComponent The space to be checked.
     */
    public void check(Entity aComponent)
    {
        SSpace space = (SSpace) aComponent;
        // Plain spaces and groups typed NOT_SPACE_GROUP are not compared with the table; only
        // plain spaces can lead to a report, as reportSpaceOutsideGroups returns early for groups.
        if (!isRealSpaceGroup(space)) {
            reportSpaceOutsideGroups(space);
            return;
        }
        // Recording the group here is what lets postCheck find table rows that no group matched.
        checkedSpaces.add(space);

        SpaceGroupRequirement req = null;
        // Looks up the table row whose columns 0, 1 and 2 match the group; a negative result means
        // no row, leaving req null.
        int row = ConstraintUtils.getMatchingRow(space, cpSpaceRequirements.getTableModel(), 0, 1, 2);
        if (row >= 0) {
            req = (SpaceGroupRequirement) cpSpaceRequirements.getTableModel().getValueAt(row,
                    SPACEREQUIREMENTCOLUMN);
        }

        if (req == null) { // no requirement defined for the space group
            reportMissingRequirement(space);
            return;
        }

        // Compare the space group content with the corresponding requirement
        SSpace[] extraSpaces = findExtraSpaces(space, req);
        if (extraSpaces.length > 0) {
            reportExtraSpaces(space, req, extraSpaces);
        }
        Vector missingSpaces = findMissingSpaces(space, req);
        if (missingSpaces.size() > 0) {
            reportMissingSpaces(space, req, missingSpaces);
        }
    }

    /**
     * Must run before any check call: check adds to checkedSpaces and postCheck reads it, and
     * clearing the existing vectors keeps results of an earlier run out of this one.
     */
    public void preCheck()
    {
        if (unknownTypes == null) {
            unknownTypes = new Vector();
        } else {
            unknownTypes.clear();
        }

        if (checkedSpaces == null) {
            checkedSpaces = new Vector();
        } else {
            checkedSpaces.clear();
        }
    }

    /**
     * For each table row, searches the groups recorded by check for one whose type, name and
     * number all match, a blank cell matching anything, and reports the row by index when none
     * does. A row (Flat, "", "") is reported only if no checked group's type passes the inclusion
     * test against Flat; if no group was checked, every row is reported.
     */
    public void postCheck()
    {
        /* check if there are spaces in building model
         *  corresponding to the rows of the table
         */
        DefaultTableParameterModel tablemodel = cpSpaceRequirements.getTableModel();
        String tabType, tabName, tabSerial;
        for (int i = 0; i < tablemodel.getRowCount(); i++) {
            tabType = (String) tablemodel.getValueAt(i, 0);
            tabName = (String) tablemodel.getValueAt(i, 1);
            tabSerial = (String) tablemodel.getValueAt(i, 2);
            boolean foundSpace = false;
            Enumeration spaces = checkedSpaces.elements();
            while (spaces.hasMoreElements()) {
                SSpace space = (SSpace) spaces.nextElement();
                String spaceName = space.getType(true);
                String nameValue = space.name.getStringValue();
                String pointNumber = space.spaceNumber.getStringValue();
                // Each identifier test is true outright for a blank pattern and otherwise uses
                // ConstraintUtils.isValueIncluded with false as third argument; the same
                // three-part test recurs in findExtraSpaces and findMissingSpaces.
                boolean nameInType = (tabType.trim().length() == 0);
                if (!nameInType) {
                    nameInType = ConstraintUtils.isValueIncluded(tabType, spaceName, false);
                }
                boolean pointInName = (tabName.trim().length() == 0);
                if (!pointInName) {
                    pointInName = ConstraintUtils.isValueIncluded(tabName, nameValue, false);
                }
                boolean pointInNumber = (tabSerial.trim().length() == 0);
                if (!pointInNumber) {
                    pointInNumber = ConstraintUtils.isValueIncluded(tabSerial, pointNumber, false);
                }
                if (nameInType && pointInName && pointInNumber) {
                    foundSpace = true;
                    break;
                }
            }
            if (!foundSpace) {
                reportNotInModel(i);
            }
        }
    }

    /**
     * check, postCheck (through checkedSpaces) and the report all use this test, so a group whose
     * spaceGroupType is NOT_SPACE_GROUP is left out of all of them.
     */
    private boolean isRealSpaceGroup(SSpace space)
    {
        return (space.isSpaceGroup())
            && (space.spaceGroupType.getValue() != SpaceGroupTypes.NOT_SPACE_GROUP);
    }

    /**
     * Reports a plain space only when the Groups relation queried with flag false returns nothing;
     * any group entity returns without a report.
     */
    private void reportSpaceOutsideGroups(SSpace space)
    {
        if (space.isSpaceGroup()) {
            return;
        }

        Set groups = space.getRelated(Groups.class, false, SSpace.class);
        if (groups.size() == 0) // the space belongs to no space group
        {
            String type = space.getType(true);
            // The problem key is built from the space type, which also fills the name and
            // description arguments.
            Problem issue = createProblem("OUTSIDEGROUPS" + type, IssueSeverity.MINOR);
            Object [] args = new Object[] { type };
            issue.setName(getString("outsideSpaceIssueName", args));
            issue.addEntity(space); // add the offending part
            issue.setGeneratedComment(getString("outsideSpaceIssueDesc", args));
            ProblemCategory category = getCategory("OUSIDE_SPACES");
            category.addIssue(issue);
            category.setName(getString("outsideSpaceCat"));
        }
    }

    /**
     * Checks potential extra spaces from the space group.
     * @return Extra space(s) or an empty array if none found
     */
    private SSpace[] findExtraSpaces(SSpace space, SpaceGroupRequirement req)
    {
        Set groupspaces = space.getRelated(Groups.class, true, SSpace.class);

        // extra spaces is groupspaces less the number of required spaces
        Enumeration reqObjects = req.getSpaces().elements();
        while (reqObjects.hasMoreElements()) {
            Vector requiredSpace = (Vector) reqObjects.nextElement();

            String checkType = (String) requiredSpace.get(0);
            String checkName = (String) requiredSpace.get(1);
            String checkNumber = (String) requiredSpace.get(2);
            // The quantity must be an Integer; a quantity of zero removes nothing, so every
            // matching member stays extra.
            int maxNumber = ((Integer) requiredSpace.get(3)).intValue();

            int requiredNumber = 0;
            // Matches are collected and removed after the inner loop, so groupspaces is not
            // changed while it is being iterated, and a member taken by one entry cannot count
            // toward a later entry.
            List toRemove = new ArrayList();
            Iterator spaces = groupspaces.iterator();
            while (spaces.hasNext()) {
                SSpace checkedgr = (SSpace) spaces.next();
                String spaceName = checkedgr.getType(true);
                String nameValue = checkedgr.name.getStringValue();
                String pointNumber = checkedgr.spaceNumber.getStringValue();
                boolean nameInType = (checkType.trim().length() == 0);
                if (!nameInType) {
                    nameInType = ConstraintUtils.isValueIncluded(checkType, spaceName, false);
                }
                boolean pointInName = (checkName.trim().length() == 0);
                if (!pointInName) {
                    pointInName = ConstraintUtils.isValueIncluded(checkName, nameValue, false);
                }
                boolean pointInNumber = (checkNumber.trim().length() == 0);
                if (!pointInNumber) {
                    pointInNumber = ConstraintUtils.isValueIncluded(checkNumber, pointNumber, false);
                }

                if (nameInType && pointInName && pointInNumber) { // require the maxNumber
                    if (requiredNumber < maxNumber) {
                        toRemove.add(checkedgr); // if it's in the group, it's not "extra"
                        ++requiredNumber;
                    } // Else it's extra.
                }
            }
            groupspaces.removeAll(toRemove);
        }

        return (SSpace[]) groupspaces.toArray(new SSpace[groupspaces.size()]);
    }

    /**
     * Finds missing spaces which are required but not found in the space group.
     * @return names of required missing spaces as a string vector / empty vector if no missing spaces
     */
    private Vector findMissingSpaces(SSpace space, SpaceGroupRequirement req)
    {
        // create a list of spaces with their quantity info
        List required = new ArrayList();
        Enumeration reqObjects = req.getSpaces().elements();
        while (reqObjects.hasMoreElements()) {
            Vector requiredSpace = (Vector) reqObjects.nextElement();
            String checkType = (String) requiredSpace.get(0);
            String checkName = (String) requiredSpace.get(1);
            String checkNumber = (String) requiredSpace.get(2);
            Vector space1 = new Vector(); // space data, 4th col. is a flag
            space1.add(0, checkType);
            space1.add(1, checkName);
            space1.add(2, checkNumber);
            space1.add(3, Boolean.FALSE);
            int qty = ((Integer) requiredSpace.get(3)).intValue();
            // Slots after the first are clones, so replacing the flag in one slot's own vector
            // leaves the others unticked; a quantity of zero adds no slot at all.
            for (int i = 0; i < qty; i++) {
                if (i == 0) {
                    required.add(space1);
                } else {
                    required.add(space1.clone());
                }
            }
        }

        // check off required spaces which are found in the space group
        SortedSet groupspaces = (SortedSet) space.getRelated(Groups.class, true, SSpace.class);
        Iterator spaces = groupspaces.iterator();
        while (spaces.hasNext()) {
            SSpace checkedgr = (SSpace) spaces.next();
            String spaceName = checkedgr.getType(true);
            String nameValue = checkedgr.name.getStringValue();
            String pointNumber = checkedgr.spaceNumber.getStringValue();

            // find a matching requirement for each group space
            Iterator required1 = required.iterator();
            while (required1.hasNext()) {
                Vector req1 = (Vector) required1.next();
                // Ticked slots are skipped, so two identical members fill two identical slots
                // instead of both landing on the first.
                if (((Boolean) req1.get(3)).equals(Boolean.TRUE)) {
                    continue; // required is already marked as found
                }

                String checkType = (String) req1.get(0);
                String checkName = (String) req1.get(1);
                String checkNumber = (String) req1.get(2);
                boolean nameInType = (checkType.trim().length() == 0);
                if (!nameInType) {
                    nameInType = ConstraintUtils.isValueIncluded(checkType, spaceName, false);
                }
                boolean pointInName = (checkName.trim().length() == 0);
                if (!pointInName) {
                    pointInName = ConstraintUtils.isValueIncluded(checkName, nameValue, false);
                }
                boolean pointInNumber = (checkNumber.trim().length() == 0);
                if (!pointInNumber) {
                    pointInNumber = ConstraintUtils.isValueIncluded(checkNumber, pointNumber, false);
                }

                if (nameInType && pointInName && pointInNumber) { // match found for the group space
                    // The break makes each member satisfy at most one slot, in requirement order.
                    req1.remove(3);
                    req1.add(3, Boolean.TRUE); // flag the low-level requirement as "checked off"
                    break;
                }
            }
        }

        // return unchecked (missing) requirements
        Vector result = new Vector();
        Iterator sp = required.iterator();
        while (sp.hasNext()) {
            Vector checked = (Vector) sp.next();
            // Returned vectors keep the type, name, number layout, which summarizeRequirements
            // reads at indexes 0 to 2.
            if (!((Boolean) checked.get(3)).booleanValue()) {
                result.add(checked);
            }
        }
        return result;
    }

    /**
     * Files a MINOR issue for a group with no matching table row, naming the group as the
     * offending entity and attaching its members as INFORMATION, under a subcategory of the
     * inadequate-information category.
     */
    private void reportMissingRequirement(SSpace space)
    {
        Problem issue = createProblem(space.toString()
            + "MISSING_REQUIREMENT", IssueSeverity.MINOR);
        Object [] args = new Object[] { space.getDisplayName() };
        issue.setName(getString("notInListIssueName", args));
        issue.addEntity(space); // add the offending part
        Set otherEntities = space.getRelated(Groups.class, true, SSpace.class);
        issue.addInvolvedEntities(otherEntities, DecisionState.INFORMATION);
        issue.setGeneratedComment(getString("notInListIssueDesc", args));

        String categoryKey = "INADEQUATE_INFO";
        String subCategoryKey = "NOT_IN_LIST";
        ProblemCategory category = getCategory(categoryKey);
        ProblemCategory subCategory = getSubCategory(subCategoryKey, category);
        subCategory.addIssue(issue);
        subCategory.setName(getString("notInListCat"));
        category.setName(getString("catInadequateInfo"));
    }

    private void reportNotInModel(int row)
    {
        // The row index makes the key distinct per table row; the issue is attached to the
        // building found in the target model because no group exists to point at.
        Problem issue = createProblem("NOT_IN_MODEL_" + row, IssueSeverity.MINOR);
        // The three identifier cells of the row are turned into one readable label used in both
        // the name and the description.
        String idstring = ConstraintUtils.getPrettySpaceIdentification(
                (String) cpSpaceRequirements.getTableModel().getValueAt(row, 0),
                (String) cpSpaceRequirements.getTableModel().getValueAt(row, 1),
                (String) cpSpaceRequirements.getTableModel().getValueAt(row, 2));

        Object [] args = new Object[] { idstring };
        issue.setName(getString("notInModelIssueName", args));
        issue.addEntity(getTargetModel().find(SBuilding.class));
        issue.setGeneratedComment(getString("notInModelIssueDesc", args));
        ProblemCategory category = getCategory("NOT_IN_MODEL");
        category.addIssue(issue);
        category.setName(getString("notInModelCat"));
    }

    private void reportExtraSpaces(SSpace space, SpaceGroupRequirement req, SSpace[] extraSpaces)
    {
        Problem issue = createProblem(space.toString()
            + "EXTRA_SPACES", IssueSeverity.NORMAL);
        // Arguments are the group's display name, the number of extra members and the requirement
        // text.
        Object [] args = new Object [] { space.getDisplayName(),
                String.valueOf(extraSpaces.length), req.toString() };
        issue.setName(getString("extraSpacesIssueName", args));
        issue.addEntity(space); // add the offending part

        // Add all spaces of the group; those that are not extra get
        // decision state INFORMATION
        SortedSet extrascope = (SortedSet) space.getRelated(Groups.class, true, SSpace.class);
        Iterator sp = extrascope.iterator();
        while (sp.hasNext()) {
            SSpace element = (SSpace) sp.next();
            issue.addEntity(element);
            // Members found in extraSpaces by equals keep their default decision state; every
            // other member is downgraded below.
            boolean blocking = false;
            for (int i = 0; i < extraSpaces.length; ++i) {
                if (element.equals(extraSpaces[i])) {
                    blocking = true;
                    break;
                }
            }
            if (!blocking) {
                // Not extra, say just "information"
                issue.assignDecisionState(element, DecisionState.INFORMATION);
            }
        }

        issue.setGeneratedComment(getString("extraSpacesIssueDesc", args));
        ProblemCategory category = getCategory("TOO_MANY_SPACES");
        category.addIssue(issue);
        category.setName(getString("extraSpacesCat"));
    }

    private void reportMissingSpaces(SSpace space, SpaceGroupRequirement req, Vector missingSpaces)
    {
        // Severity is MAJOR here, above NORMAL for extra members and MINOR for the other reports.
        Problem issue = createProblem(space.toString()
            + "MISSING_SPACE", IssueSeverity.MAJOR);
        // group copies of same space as "name(n)" in the missing space list
        String missingString = summarizeRequirements(missingSpaces);
        Object [] args = new Object[] { space.getDisplayName(), req.toString(), missingString };
        issue.setName(getString("missingSpacesIssueName", args));
        issue.addEntity(space); // add the offending part
        // Add involved objects in broader scope in decision state INFORMATION
        Set groupscope = space.getRelated(Groups.class, true, SSpace.class);
        issue.addInvolvedEntities(groupscope, DecisionState.INFORMATION);
        issue.setGeneratedComment(getString("missingSpacesIssueDesc", args));
        ProblemCategory category = getCategory("MISSINGS_SPACES");
        category.addIssue(issue);
        category.setName(getString("missingSpacesCat"));
    }

    /**
     * Counts identical labels among the missing vectors and joins them as label(count). Vectors
     * giving labels L1, L1 and L2 produce "L1(2), L2(1)", in HashMap order, which is not fixed; an
     * empty input gives an empty string.
     */
    private String summarizeRequirements(Vector requirements)
    {
        // Summarize the requirements. We keep count of each identical missing space
        // and print out a comma-separated summary.
        HashMap reqCount = new HashMap();
        Enumeration requirementEnum = requirements.elements();
        while (requirementEnum.hasMoreElements()) {
            Vector row = (Vector) requirementEnum.nextElement();
            String key = ConstraintUtils.getPrettySpaceIdentification(
                    (String) row.get(0), (String) row.get(1), (String) row.get(2));
            boolean keyExists = false;
            // A linear equality scan of the keys; a repeated label raises the stored count instead
            // of adding a second entry.
            Iterator it = reqCount.keySet().iterator();
            while (it.hasNext()) {
                String val = (String) it.next();
                if (val.equals(key)) {
                    Integer count = (Integer) reqCount.get(val);
                    reqCount.put(val, new Integer(count.intValue() + 1));
                    keyExists = true;
                    break;
                }
            }
            if (!keyExists) {
                reqCount.put(key, new Integer(1));
            }
        }
        // now construct a summary string (format: TYPE(1), TYPE(2), etc.)
        String result = "";
        Iterator it = reqCount.keySet().iterator();
        while (it.hasNext()) {
            if (result.length() > 0) {
                result += ", ";
            }
            String key = (String) it.next();
            result += key + "(" + ((Integer) reqCount.get(key)).intValue() + ")";
        }
        return result;
    }

    /**
     * These getters return the vectors built by createSettingsPanel, or null before it has run,
     * since the vectors are transient.
     */
    protected Vector getPossibleSpaceTypes()
    {
        return possibleSpaceTypes;
    }

    protected Vector getPossibleSpaceNames()
    {
        return possibleSpaceNames;
    }

    protected Vector getPossibleSpaceNumbers()
    {
        return possibleSpaceNumbers;
    }

    /**
     * Adds a value only if absent, keeping first-seen order; the vector must exist, which
     * createSettingsPanel ensures before calling the three add methods.
     */
    protected void addPossibleSpaceType(String aType)
    {
        if (!possibleSpaceTypes.contains(aType)) {
            possibleSpaceTypes.add(aType);
        }
    }

    protected void addPossibleSpaceName(String aName)
    {
        if (!possibleSpaceNames.contains(aName)) {
            possibleSpaceNames.add(aName);
        }
    }

    protected void addPossibleSpaceNumber(String aName)
    {
        if (!possibleSpaceNumbers.contains(aName)) {
            possibleSpaceNumbers.add(aName);
        }
    }

    protected TableParameter getTableParameter()
    {
        return cpSpaceRequirements;
    }

    /**
     * Rebuilds the three candidate vectors from every entry of every requirement before the base
     * class builds the panel; each row must hold a non-null requirement in column 3.
     */
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        possibleSpaceTypes = new Vector();
        possibleSpaceNames = new Vector();
        possibleSpaceNumbers = new Vector();
        DefaultTableParameterModel tablemodel = cpSpaceRequirements.getTableModel();
        for (int i = 0; i < tablemodel.getRowCount(); i++) {
            SpaceGroupRequirement req = (SpaceGroupRequirement) tablemodel.getValueAt(i,
                    SPACEREQUIREMENTCOLUMN);
            Enumeration spaces = req.getSpaces().elements();
            while (spaces.hasMoreElements()) {
                Vector space = (Vector) spaces.nextElement(); // see SpaceGroupRequirement.
                addPossibleSpaceType((String) space.get(0));
                addPossibleSpaceName((String) space.get(1));
                addPossibleSpaceNumber((String) space.get(2));
            }
        }
        return super.createSettingsPanel();
    }

    /**
     * Groups source rows by group identifiers into one record per distinct type, name and number,
     * adds each row's required space and quantity to that record's list, then wraps each list in a
     * SpaceGroupRequirement. Rows (Flat, A, 1, Bedroom, "", "", 2) and (blank, blank, blank,
     * Kitchen, "", "", 1) yield one record Flat/A/1 with two entries, because blank identifiers
     * inherit the last non-blank ones.
     */
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter tp)
    {
        DefaultTableParameterModel sourceModel = solution.getTableModel();
        DefaultTableParameterModel targetModel = tp.getTableModel();

        // Clearing first makes the conversion replace the table's content rather than append to
        // it.
        targetModel.setRowCount(0);

        /* This method expects a DataSourceSolution with relevant data in 7 columns.
         * The first three identify the space group, the next three describe a
         * required space and the last one is its quantity as an integer.
         */
        String lastType = "";
        String lastName = "";
        String lastNumber = "";
        // local list of rows
        List records = new ArrayList();
        for(int i=0; i<sourceModel.getRowCount(); i++) {
            String sourceType = (String)sourceModel.getValueAt(i, 0);
            String sourceName = (String)sourceModel.getValueAt(i, 1);
            String sourceNumber = (String)sourceModel.getValueAt(i, 2);
            String gReqType = (String)sourceModel.getValueAt(i, 3);
            String gReqName = (String)sourceModel.getValueAt(i, 4);
            String gReqNumber = (String)sourceModel.getValueAt(i, 5);
            // Column 6 must hold an Integer or null, since it is cast directly; null drops the
            // requirement below.
            Integer quantity = (Integer)sourceModel.getValueAt(i, 6);

            /* Check if the source entity keys were valid in this row.
             * If they were,
             *  - keep them as the new 'working' values for this row or propagation.
             * If not,
             *  - replace them by the ones from the last row that had valid values.
             *    In practice, it means the row is taken as continuation of the last
             *    row with valid values.
             */
            if ((sourceType != null) && (sourceType.trim().length() != 0)) {
                // Each identifier column is carried forward on its own, so a row may inherit its
                // type yet give its own name.
                lastType = sourceType;
            } else if (lastType.length() > 0) {
                sourceType = lastType;
            } else {
                sourceType = "";
            }
            if ((sourceName != null) && (sourceName.trim().length() != 0)) {
                lastName = sourceName;
            } else if (lastName.length() > 0) {
                sourceName = lastName;
            } else {
                sourceName = "";
            }
            if ((sourceNumber != null) && (sourceNumber.trim().length() != 0)) {
                lastNumber = sourceNumber;
            } else if (lastNumber.length() > 0) {
                sourceNumber = lastNumber;
            } else {
                sourceNumber = "";
            }

            /* Accept the row only if at least one of the space group
             * identifiers is non-empty.
             */
            if ((sourceType.length() != 0) || (sourceName.length() != 0) || (sourceNumber.length() != 0)) {
                // Replace missing values by empty strings.
                if (gReqType == null) {
                    gReqType = "";
                }
                if (gReqName == null) {
                    gReqName = "";
                }
                if (gReqNumber == null) {
                    gReqNumber = "";
                }

                // A requirement whose three identifiers are blank, or which has no quantity, is
                // skipped, although its group identifiers have already updated lastType, lastName
                // and lastNumber.
                if (((gReqType.length() != 0)
                    || (gReqName.length() != 0)
                    || (gReqNumber.length() != 0))
                    && (quantity != null)) { // the requirement needs a quantity
                    // Add the row to the local list of rows

                    // Search if the record already exists and get a pointer to it.
                    Iterator it = records.iterator();
                    // The empty vector doubles as a not-found marker: size zero after the search
                    // means a new record is started.
                    Vector previousRecord = new Vector();
                    while (it.hasNext()) {
                        Vector record = (Vector)it.next();
                        if (sourceType.equals(record.get(0)) &&
                            sourceName.equals(record.get(1)) &&
                            sourceNumber.equals(record.get(2))) {
                            previousRecord = record;
                            break;
                        }
                    }

                    /* If no previous record found, put the space group identifiers
                     * into the first three positions of a new record.
                     * The space requirement will be in pos 3.
                     */
                    if (previousRecord.size() == 0) {
                        previousRecord.add(0, sourceType);
                        previousRecord.add(1, sourceName);
                        previousRecord.add(2, sourceNumber);
                        records.add(previousRecord); // only new record is added to the list
                    }

                    // Now we write the request data.
                    Vector reqList = null;
                    // Size above three means the record already holds its requirement list, so
                    // entries from several rows accumulate in one list.
                    if (previousRecord.size() > 3) {
                        reqList = (Vector) previousRecord.get(3);
                    } else {
                        reqList = new Vector();
                    }
                    Vector requiredSpace = new Vector();
                    requiredSpace.add(0, gReqType);
                    requiredSpace.add(1, gReqName);
                    requiredSpace.add(2, gReqNumber);
                    requiredSpace.add(3, quantity);
                    // and store it in pos 3=requirement note that later steps make its type SpaceGroupRequirement.
                    reqList.add(requiredSpace);
                    previousRecord.add(3, reqList);
                }
            }
        }

        // Finally convert the vector lists to SpaceGroupRequirement and copy into targetModel
        Iterator it = records.iterator();
        // Records are finished in a separate pass so every list is complete before it is wrapped
        // in a SpaceGroupRequirement.
        while (it.hasNext()) {
            Vector row = (Vector)it.next();
            Vector reqList = (Vector)row.get(3);
            SpaceGroupRequirement req = new SpaceGroupRequirement(reqList);
            row.set(3, req);
        }

        // Rows reach the target in the order their group identifiers first appeared in the source.
        it = records.iterator();
        while (it.hasNext()) {
            targetModel.addRow((Vector)it.next());
        }
    }

    /**
     * This method creates a report from the rule.
     * To display in the report only columns which are not blank,
     * getReportParameters() creates a reportable TableParameter whose columns
     * depend on which values the user specified in the rule.
     */
    public ConstraintParameter[] getReportParameters()
    {
        // Compute which columns need to be reported.
        boolean showOneType = false;
        boolean showOneName = false;
        boolean showAnyType = false;
        boolean showAnyName = false;
        DefaultTableParameterModel tablemodel = cpSpaceRequirements.getTableModel();
        // Group flags come from columns 0 and 1 of the table, member flags from the entries of
        // each requirement; a null requirement only contributes its group flags.
        for (int i = 0; i < tablemodel.getRowCount(); i++) {
            // See if any type is specified.
            String type = (String) tablemodel.getValueAt(i, 0);
            if ((type != null) && (type.trim().length() > 0)) {
                showOneType = true;
            }
            // See if any name is specified.
            String name = (String) tablemodel.getValueAt(i, 1);
            if ((name != null) && (name.trim().length() > 0)) {
                showOneName = true;
            }
            // Requirements exists only in the last column
            SpaceGroupRequirement req = (SpaceGroupRequirement) tablemodel.getValueAt(i,
                    SPACEREQUIREMENTCOLUMN);
            if (req != null) {
                Enumeration spaces = req.getSpaces().elements();
                // Entries are read only until both member flags are set.
                while ((!showAnyType || !showAnyName) && spaces.hasMoreElements()) {
                    Vector space = (Vector) spaces.nextElement(); // column data
                    // See if any common type is specified.
                    String type1 = (String) space.get(0);
                    if ((type1 != null) && (type1.trim().length() > 0)) {
                        showAnyType = true;
                    }
                    // See if any common name is specified.
                    String name1 = (String) space.get(1);
                    if ((name1 != null) && (name1.trim().length() > 0)) {
                        showAnyName = true;
                    }
                }
            }
            // Scanning stops once all four flags are true, as further rows cannot change the
            // columns.
            if (showOneType && showOneName && showAnyType && showAnyName) {
                break;
            }
        }
        // At least one group column and one member column are kept, so the table has four to six
        // columns. A table with group types only and entries with names only sets showOneType and
        // showAnyName, giving 2 + 1 + 1 = 4 columns: BuildingStorey, GroupType, ColumnName,
        // ColumnCount.
        if (!showOneType && !showOneName) {
            showOneName = true; // report name of first column at least
        }
        if (!showAnyType && !showAnyName) {
            showAnyName = true; // report name of second column at least
        }
        // Create table of space groups which need to be reported.
        int columnCount = 2; // at least storey name and count should be reported.
        if (showOneType) {
            ++columnCount;
        }
        if (showOneName) {
            ++columnCount;
        }
        if (showAnyType) {
            ++columnCount;
        }
        if (showAnyName) {
            ++columnCount;
        }
        // Construct report column names
        String[] names = buildReportColumns(columnCount, showOneType, showOneName, showAnyType, showAnyName);
        List records = new ArrayList();
        // find spaces which are group owners
        Enumeration spaceGroups = getTargetModel().getEntities(SSpace.class);
        while (spaceGroups.hasMoreElements()) {
            SSpace spacegroup = (SSpace) spaceGroups.nextElement();
            SEntity storey = ConstructionUtils.getStoreyObject(spacegroup);
            if (!isRealSpaceGroup(spacegroup)) {
                continue;
            }

            // get the group subspaces
            SortedSet groupspaces = (SortedSet) spacegroup.getRelated(Groups.class, true, SSpace.class);
            Iterator spaces = groupspaces.iterator();
            while (spaces.hasNext()) {
                SSpace space = (SSpace) spaces.next();
                // Members that are themselves groups are not counted.
                if (space.isSpaceGroup()) {
                    continue;
                }
                String spaceType = space.getType(true);
                // A member column that is not shown is blanked, so members differing only in it
                // fall into one record and are counted together.
                if (!showAnyType) {
                    // No type value.
                    spaceType = "";
                }
                String spaceName = space.name.getStringValue();
                if (!showAnyName) {
                    // No name value.
                    spaceName = "";
                }
                // Either increase space count or add a new record
                ReportEntry record = null;
                // Linear search for a record with the same storey, group, type and name; a hit
                // increments it, a miss adds a new record with count one.
                Iterator recordi = records.iterator();
                while (recordi.hasNext()) {
                    ReportEntry checkRecord = (ReportEntry) recordi.next();
                    if (checkRecord.matches(storey, spacegroup, spaceType, spaceName)) {
                        record = checkRecord;
                        record.increment();
                        break;
                    }
                }
                if (record == null) {
                    records.add(new ReportEntry(storey, spacegroup, spaceType, spaceName));
                }
            }
        }

        // Convert records to array
        ReportEntry[] recordArray = (ReportEntry[]) records.toArray(new ReportEntry[records.size()]);
        // Sorting brings rows of the same storey together, which the blanking below needs to show
        // each storey name only once.
        Arrays.sort(recordArray, new SpaceRecordComparator());
        // Fill table with report values
        Object[][] values1 = new Object[recordArray.length][columnCount];
        for (int i = 0; i < recordArray.length; ++i) {
            String storeyName = recordArray[i].getStoreyName();
            if (i > 0) {
                // If storey is the same as on previous row then display empty cell
                if (storeyName.equals(recordArray[i - 1].getStoreyName())) {
                    storeyName = "";
                }
            }
            // Columns are filled in the flag order used by buildReportColumns, with the count
            // always in the last cell.
            int column = 0;
            values1[i][column] = storeyName;
            if (showOneType) {
                // The group type and name columns come from the group entity itself, while the
                // member type and name stored in the record go to the later columns.
                values1[i][++column] = recordArray[i].getSpaceType();
            }
            if (showOneName) {
                values1[i][++column] = recordArray[i].getSpaceName();
            }
            if (showAnyType) {
                values1[i][++column] = recordArray[i].getGroupType();
            }
            if (showAnyName) {
                values1[i][++column] = recordArray[i].getGroupName();
            }
            values1[i][++column] = new Integer(recordArray[i].getCount());
        }
        // Generate the report parameter
        TableParameter reportTable = new TableParameter(this, "reportTable", names);
        reportTable.getTableModel().setDataVector(values1, reportTable.getColumnNames());

        // The report table is not a control parameter of this rule.
        removeControlParameter(reportTable);
        return new ConstraintParameter[] { reportTable };
    }

    /**
     * Names follow the same flag order as the value rows in getReportParameters; columnCount must
     * equal two plus the number of true flags, or the array overruns or keeps null names.
     */
    private String[] buildReportColumns(int columnCount, boolean showOneType, boolean showOneName,
            boolean showAnyType, boolean showAnyName)
    {
        String[] names = new String[columnCount];
        int index = 0;
        names[index] = "BuildingStorey";
        if (showOneType) {
            names[++index] = "GroupType";
        }
        if (showOneName) {
            names[++index] = "GroupName";
        }
        if (showAnyType) {
            names[++index] = "ColumnType";
        }
        if (showAnyName) {
            names[++index] = "ColumnName";
        }
        names[++index] = "ColumnCount";
        return names;
    }

    /**
     * Orders entries by storey number, then, for the same storey name, by group name and then by
     * member type. Storeys are compared as equal by name but ordered by number, so an entry
     * outside any storey (number -10) comes before storey 2. Non-ReportEntry objects fall back to
     * toString order.
     */
    class SpaceRecordComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof ReportEntry && o2 instanceof ReportEntry) {
                ReportEntry sr1 = (ReportEntry) o1;
                ReportEntry sr2 = (ReportEntry) o2;
                if (sr1.getStoreyName().equals(sr2.getStoreyName())) {
                    if (sr1.getSpaceName().equals(sr2.getSpaceName())) {
                        return sr1.getGroupType().compareTo(sr2.getGroupType()); // compare type
                    }
                    return sr1.getSpaceName().compareTo(sr2.getSpaceName()); // compare name
                }
                return sr1.getStoreyNumber() - sr2.getStoreyNumber(); // Compare storey
            }
            return o1.toString().compareTo(o2.toString());
        }
    }

    /**
     * One report row: its storey, the owning group, the member type and name used for matching,
     * and the count of matching members.
     */
    class ReportEntry
    {
        SEntity storey;
        SSpace space;
        String groupType;
        String groupName;
        int count;

        ReportEntry(SEntity aStorey, SSpace aSpace, String aType, String aName)
        {
            storey = aStorey;
            space = aSpace;
            groupType = aType;
            groupName = aName;
            count = 1;
        }  // constructor

        /**
         * All four values must be equal; equals is called on the arguments, so aStorey, aSpace,
         * aType and aName must not be null.
         */
        boolean matches(SEntity aStorey, SSpace aSpace, String aType, String aName)
        {
            if (aStorey.equals(storey) &&
                aSpace.equals(space) &&
                aType.equals(groupType) &&
                aName.equals(groupName)) {
                return true;
            }
            return false;
        } // matches

        void increment()
        {
            ++count;
        } // increment

        /**
         * Uses the storey's own name when the entity is an SBuildingStorey with a non-blank name,
         * otherwise its display name.
         */
        String getStoreyName()
        {
            String storeyName = null;
            if (storey instanceof SBuildingStorey) {
                storeyName = ((SBuildingStorey) storey).name.getStringValue();
            }
            if (storeyName == null || "".equals(storeyName.trim())) {
                storeyName = storey.getDisplayName();
            }
            return storeyName;
        } // getStoreyName

        /**
         * Storey numbers drive the primary sort order in SpaceRecordComparator.
         */
        int getStoreyNumber()
        {
            if (storey instanceof SBuildingStorey) {
                return ((SBuildingStorey) storey).number.getIntValue();
            }
            return -10; // show non-storey objects on top
        } // getStoreyNumber

        String getSpaceName()
        {
            return space.name.getStringValue();
        } // getSpaceName

        String getSpaceType()
        {
            return space.getType(true);
        } // getSpaceType

        String getGroupType()
        {
            return groupType;
        } // getGroupType

        String getGroupName()
        {
            return groupName;
        } // getGroupName

        int getCount()
        {
            return count;
        } // getCount
    }   // class ReportEntry

    /**
     * Supplies an entity's type as the combo value for column 0; the inherited filter limits
     * candidates to space groups.
     */
    private static class SpaceGroupTypeListModel extends SpaceGroupModel
    {
        private static final long serialVersionUID = 1L;

        protected Object getInfoValue(Object aRelObject)
        {
            SSpace space = (SSpace) aRelObject;
            return space.getType(true);
        }

        protected Class getInfoClass()
        {
            return SSpace.class;
        }
    }

    /**
     * Supplies an entity's spaceNumber string as the combo value for column 2.
     */
    private static class SpaceGroupNumberListModel extends SpaceGroupModel
    {
        private static final long serialVersionUID = 1L;

        protected Object getInfoValue(Object aRelObject)
        {
            SSpace space = (SSpace) aRelObject;
            return space.spaceNumber.getStringValue();
        }

        protected Class getInfoClass()
        {
            return SSpace.class;
        }
    }

    /**
     * Supplies an entity's name string as the combo value for column 1.
     */
    private static class SpaceGroupNameListModel extends SpaceGroupModel
    {
        private static final long serialVersionUID = 1L;

        protected Object getInfoValue(Object aRelObject)
        {
            SSpace space = (SSpace) aRelObject;
            return space.name.getStringValue();
        }

        protected Class getInfoClass()
        {
            return SSpace.class;
        }
    }

    /**
     * Shared base of the three list models, holding one static filter instance that accepts SSpace
     * entities flagged as space groups, whatever their spaceGroupType.
     */
    private static abstract class SpaceGroupModel extends AbstractComboBoxPanelModel
    {
        private static final long serialVersionUID = 1L;

        private static final EntityFilterInterface spaceGroupFilter = new EntityFilterInterface()
        {
            private static final long serialVersionUID = 1L;

            public boolean accept(Entity aModelEntity)
            {
                return (aModelEntity instanceof SSpace) && ((SSpace) aModelEntity).isSpaceGroup();
            }
        };

        protected EntityFilterInterface getFilter()
        {
            return spaceGroupFilter;
        }
    }
}
