/*
 * Checks that each checked space, other than space groups and spaces listed in a configurable skip
 * table, is grouped under at least one space group whose type is in an accepted-types table. The
 * rule acts as its own entity filter: accept() removes group spaces and skip-table matches, and
 * check() runs on the remaining spaces. check() reports each ungrouped space as a problem under a
 * per-storey category. Evaluation is refused while getIrrelevantComment() returns text. readObject
 * rebuilds the three control parameters after deserialization and widens older skip tables to four
 * columns.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ClassificationParameter;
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
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPluginTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Constraint for checking that all selected spaces belong to space groups.
 * 
 */
@ExtensionInterface
public class SpacesMustBeInSpaceGroupsConstraint
    extends DefaultRule
    implements EntityFilterInterface
{
    /**
     * readObject reads fields by name through GetField, so renaming cpSkippedSpaces,
     * rpClassification or cpSpaceGroupTypes would stop stored values from loading.
     */
    static final long serialVersionUID = 5340681161721258703L;

    /**
     * Deserialization does not run field initializers, so readObject creates this parameter again
     * when the stream has none.
     */
    private ClassificationParameter rpClassification = new ClassificationParameter(this, "rpClassification");

    /**
     * Four columns, in this order: classification, space type, space name, space number. accept()
     * and convertDataSourceSolution rely on these indexes 0 to 3.
     */
    private TableParameter cpSkippedSpaces;

    /**
     * Single column of accepted group types. When it has no rows, getIrrelevantComment reports the
     * rule as irrelevant.
     */
    private TableParameter cpSpaceGroupTypes;

    /**
     * Skipped spaces column in the {@link #cpSkippedSpaces} table model.
     */
    private static class SpaceTypeColumn {}

    /**
     * Skipped spaces column in the {@link #cpSkippedSpaces} table model.
     */
    private static class SpaceNameColumn {}

    /**
     * Skipped spaces column in the {@link #cpSkippedSpaces} table model.
     */
    private static class SpaceNumberColumn {}

    /**
     * Creates a new <code>SpacesMustBeInSpaceGroupsConstraint</code>
     */
    public SpacesMustBeInSpaceGroupsConstraint()
    {
        // These column keys must match the ones readObject uses when it creates or replaces the
        // table.
        cpSkippedSpaces =
            new TableParameter(this, "skippedSpaces", new String[] {"spaceClassi", "spaceType", "spaceName",
                "spaceNumber"});
        cpSpaceGroupTypes =
            new TableParameter(this, "spaceGroupTypes", new String[] {"spaceGroupType"});
        // readObject sets this again because deserialization skips this constructor.
        cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
    }

    protected Class<? extends Entity> getCheckedClass()
    {
        return SSpace.class;
    }

    /**
     * Spaces rejected here never reach check(), because getEntityFilter returns this rule.
     */
    @Override
    public boolean accept(Entity object)
    {
        // Do not validate spaces that are space groups themselves
        if (((SSpace)object).isSpaceGroup()) {
            return false;
        }

        // Do not validate spaces which have classifications given on the skipped spaces list
        int matchingRowIndex =
            ConstraintUtils.getMatchingRow(
                rpClassification.getClassification(),
                (SSpace)object,
                cpSkippedSpaces.getTableModel(),
                0,
                1,
                2,
                3,
                false);
        // getMatchingRow returns -1 when no row matches. Any other value is the index of the
        // matching skip row, so the space is left out.
        if (matchingRowIndex > -1) {
            return false;
        }
        return true;
    }

    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> tasks)
    {
        // The grouping task goes in ahead of the tasks the superclass adds.
        tasks.add(new SpaceGroupingPluginTask());
        super.getDefaultPluginTasks(tasks);
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    protected void initUiComponents()
    {
        // Each column gets its own marker class because JTable picks a default editor by column
        // class. That lets the four setDefaultEditor calls below give each column a different
        // editor.
        DefaultTableParameterModel tableModel = cpSkippedSpaces.getTableModel();
        tableModel.setColumnClass(0, Classification.class);
        tableModel.setColumnClass(1, SpaceTypeColumn.class);
        tableModel.setColumnClass(2, SpaceNameColumn.class);
        tableModel.setColumnClass(3, SpaceNumberColumn.class);
        TableCellEditor classificationEditor = rpClassification.getClassificationTableCellEditor();
        cpSkippedSpaces.setSettingParameterPanel(new SkippedSpacesPanel(cpSkippedSpaces));
        JTable table = cpSkippedSpaces.getTable();
        table.setDefaultEditor(Classification.class, classificationEditor);
        table.setDefaultEditor(SpaceTypeColumn.class, ConstraintUtils.getSpaceTypeCellEditor());
        table.setDefaultEditor(SpaceNameColumn.class, ConstraintUtils.getSpaceNameCellEditor());
        table.setDefaultEditor(SpaceNumberColumn.class, ConstraintUtils.getSpaceNumberCellEditor());

        // The accepted-types column uses SpaceGroupTypes so that the combo box editor registered
        // below is used for its cells.
        cpSpaceGroupTypes.getTableModel().setColumnClass(0, SpaceGroupTypes.class);
        JTable tableSpaceTypes =
            ((TableParameterSettingPanel)cpSpaceGroupTypes.getSettingParameterPanel()).getTable();
        ConstraintUtils.SpaceGroupingTypeListModel model =
            new ConstraintUtils.SpaceGroupingTypeListModel();
        ComboBoxPanelCellEditor actionCellEditor = new ComboBoxPanelCellEditor(model, model, true);
        tableSpaceTypes.setDefaultEditor(SpaceGroupTypes.class, actionCellEditor);
    }

    @Override
    public boolean isEvaluationPossible()
    {
        // An empty comment means none of the blocking conditions in getIrrelevantComment applies.
        return getIrrelevantComment().isEmpty();
    }

    public String getIrrelevantComment()
    {
        // The tests run in order and the first that applies sets the text: no checked spaces, then
        // an empty accepted-types table, then no space group in the target model. Only when all
        // three pass does the empty string come back.
        String commonComment = "";
        if (ConstraintUtils.getComponentCount(getCheckedComponents(), SSpace.class) == 0) {
            commonComment = ConstraintUtils.getCommonIrrelevantComment(SSpace.class);
        } else if (cpSpaceGroupTypes.getTableModel().getRowCount() < 1) {
            commonComment = getString("IRRELEVANT.noAcceptedSpaceGroupTypes");
        } else {
            Enumeration spaces = getTargetModel().getEntities(SSpace.class);
            boolean hasGroups = false;
            // Scanning stops at the first space group, because one is enough to make the check
            // meaningful.
            while (spaces.hasMoreElements()) {
                if (((SSpace)spaces.nextElement()).isSpaceGroup()) {
                    hasGroups = true;
                    break;
                }
            }
            if (!hasGroups) {
                commonComment = getString("IRRELEVANT.noGroups");
            }
        }
        return commonComment;
    }

    @Override
    public void preCheck()
    {
        super.preCheck();
        // Require classification only if necessary.
        if (rpClassification.getClassification() == null) {
            DefaultTableParameterModel tableModel = cpSkippedSpaces.getTableModel();
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                if (!ConstraintUtils.isMatchAnyString((String)tableModel.getValueAt(i, 0))) {
                    ProblemFactory.createMissingClassificationProblem(this, rpClassification);
                    break;
                }
            }
        }
    }

    public void check(Entity object)
    {
        SSpace space = (SSpace)object;

        // The raw cast turns the untyped result of getRelated into a SortedSet of spaces. Elements
        // that are not space groups are skipped in the loop below.
        SortedSet<SSpace> spaceGroups =
            (SortedSet<SSpace>)(SortedSet)space.getRelated(Groups.class, false, SSpace.class, Integer.MAX_VALUE);
        Iterator<SSpace> groups = spaceGroups.iterator();

        boolean inGroup = false;
        while (groups.hasNext()) {
            SSpace spaceGroup = groups.next();
            if (spaceGroup.isSpaceGroup()) {
                // Being grouped is not enough. The group's type must also be accepted in
                // cpSpaceGroupTypes.
                if (matchesSpaceGroupType(spaceGroup)) {
                    inGroup = true;
                    break;
                }
            }
        }

        if (!inGroup) {
            SEntity storeyObject = ConstructionUtils.getStoreyObject(space);
            Object[] formatArgs =
                {ConstraintUtils.getSpaceName(space), storeyObject.getDisplayName()};
            // The category key contains the storey, so all ungrouped spaces on one storey share
            // one category. The problem key adds the space name to the storey, giving one problem
            // per space.
            ProblemCategory category = getCategory("NotInGroup" + storeyObject.toString());
            category.setName(MessageFormat.format(getString("NotInGroupCat"), formatArgs));
            Problem issue =
                createProblem(
                    storeyObject.toString() + ConstraintUtils.getSpaceName(space),
                    IssueSeverity.NORMAL);
            issue.setName(MessageFormat.format(getString("NotInGroupName"), formatArgs));
            issue.setGeneratedComment(MessageFormat.format(getString("NotInGroupDesc"), formatArgs));
            issue.addEntity(space);
            category.addIssue(issue);
            if (storeyObject instanceof SBuildingStorey) {
                // Sorter key is the negated storey number
                category.setSorterKey(new Integer(-1 * ((SBuildingStorey)storeyObject).number
                    .getIntValue()));
            }
        }
    }

    /**
     * Checks if the type of a space group matches one of the accepted space group types.
     * 
     * @param spaceGroup a space group
     * @return whether the space group type matches one of the accepted space group types
     */
    private boolean matchesSpaceGroupType(SSpace spaceGroup)
    {
        // Each accepted row is tried in three ways, stopping at the first match: enum equality,
        // then a case-insensitive comparison of the accepted enum's text with the value's text,
        // then the isValueIncluded string test. The third lets values stored as plain text still
        // match.
        boolean matchesAcceptedSpaceGroupTypes = false;
        Object spaceGroupType = spaceGroup.spaceGroupType.getValue();
        DefaultTableParameterModel tableModel = cpSpaceGroupTypes.getTableModel();

        for (int row = 0; row < tableModel.getRowCount(); row++) {
            Object acceptedType = tableModel.getValueAt(row, 0);
            if (acceptedType instanceof SpaceGroupTypes && spaceGroupType instanceof SpaceGroupTypes
                && acceptedType.equals(spaceGroupType)) {
                matchesAcceptedSpaceGroupTypes = true;
                break;
            }
            if (acceptedType instanceof SpaceGroupTypes) {
                String spaceGroupTypeEnumName = ((SpaceGroupTypes)acceptedType).toString();
                if (spaceGroupType.toString().equalsIgnoreCase(spaceGroupTypeEnumName)) {
                    matchesAcceptedSpaceGroupTypes = true;
                    break;
                }
            }
            // Fall back to string matching if no enumeration is used
            if (ConstraintUtils
                .isValueIncluded(acceptedType.toString(), spaceGroupType.toString(), false)) {
                matchesAcceptedSpaceGroupTypes = true;
                break;
            }
        }
        return matchesAcceptedSpaceGroupTypes;
    }

    /**
     * Reads the serialized state and converts older skipped spaces tables to the current column set.
     */
    private void readObject(ObjectInputStream in)
    {
        // Any failure during reading is rethrown unchanged through rethrowUnchecked, without being
        // wrapped.
        try {
            ObjectInputStream.GetField fields = in.readFields();
            cpSkippedSpaces = (TableParameter)fields.get("cpSkippedSpaces", null);
            rpClassification = (ClassificationParameter)fields.get("rpClassification", null);

            if (rpClassification == null) {
                rpClassification = new ClassificationParameter(this, "rpClassification");
            }
            if (cpSkippedSpaces == null) {
                cpSkippedSpaces =
                    new TableParameter(
                        this,
                        "skippedSpaces",
                        new String[] {"spaceClassi", "spaceType", "spaceName", "spaceNumber"});
            } else if (cpSkippedSpaces.getTableModel().getColumnCount() < 4) {
                // Rows are buffered first because the old parameter is removed before the new
                // table is created.
                ArrayList rowsList = new ArrayList();
                DefaultTableParameterModel oldModel = cpSkippedSpaces.getTableModel();
                for (int i = 0; i < cpSkippedSpaces.getTableModel().getRowCount(); i++) {
                    Vector row = new Vector();
                    row.add(0, "*");
                    row.add(1, oldModel.getValueAt(i, 0));
                    if (oldModel.getColumnCount() > 1) {
                        row.add(2, oldModel.getValueAt(i, 1));
                        row.add(3, oldModel.getValueAt(i, 2));
                    }
                    rowsList.add(row);
                }
                // Create an empty table with the new column set.
                removeControlParameter(cpSkippedSpaces);
                cpSkippedSpaces =
                    new TableParameter(
                        this,
                        "skippedSpaces",
                        new String[] {"spaceClassi", "spaceType", "spaceName", "spaceNumber"});
                DefaultTableParameterModel newModel = cpSkippedSpaces.getTableModel();
                // Copy all data from the old table.
                for (int i = 0; i < rowsList.size(); i++) {
                    newModel.addRow((Vector)rowsList.get(i));
                }
            }

            cpSpaceGroupTypes = (TableParameter)fields.get("cpSpaceGroupTypes", null);
            if (cpSpaceGroupTypes == null) {
                cpSpaceGroupTypes =
                    new TableParameter(
                        this,
                        "spaceGroupTypes",
                        new String[] {"spaceGroupType"});
            }
            // Every parameter is removed and then added again in a fixed order: classification,
            // skipped spaces, group types. This keeps each one registered once, in that order,
            // whichever branch ran above.
            removeControlParameter(cpSkippedSpaces);
            removeControlParameter(rpClassification);
            removeControlParameter(cpSpaceGroupTypes);
            addControlParameter(rpClassification);
            addControlParameter(cpSkippedSpaces);
            addControlParameter(cpSpaceGroupTypes);

            cpSkippedSpaces.setDataSourceRequirement(DataSourceRequirements.IGNORED_SPACES);
        }

        catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Copies the non-empty rows of the data source solution to the given table parameter.
     * 
     * @param source the data source solution
     * @param target the table parameter to fill
     */
    public void convertDataSourceSolution(DataSourceSolution source, TableParameter target)
    {
        DefaultTableParameterModel sourceData = source.getTableModel();
        DefaultTableParameterModel targetData = target.getTableModel();
        // The target is cleared first, so it ends up holding only the copied source rows.
        targetData.setRowCount(0);
        for (int row = 0; row < sourceData.getRowCount(); row++) {
            // All four cells are read as Strings. A row is dropped only when every one of them is
            // null or whitespace.
            String classification = (String)sourceData.getValueAt(row, 0);
            String type = (String)sourceData.getValueAt(row, 1);
            String name = (String)sourceData.getValueAt(row, 2);
            String number = (String)sourceData.getValueAt(row, 3);
            // Avoid copying empty rows
            if ((classification == null || classification.trim().isEmpty())
                && (type == null || type.trim().isEmpty()) && (name == null || name.trim().isEmpty())
                && (number == null || number.trim().isEmpty())) {
                continue;
            }
            Vector rowData = new Vector();
            rowData.add(0, classification);
            rowData.add(1, type);
            rowData.add(2, name);
            rowData.add(3, number);
            targetData.addRow(rowData);
        }
    }

    /**
     * Panel for the editor dialog for {@link SpacesMustBeInSpaceGroupsConstraint#cpSkippedSpaces}.
     */
    private final class SkippedSpacesPanel
        extends TableParameterSettingPanel
    {
        private SkippedSpacesPanel(TableParameter parameter)
        {
            super(parameter);
        }

        public void addRow()
        {
            // The row holds a single "*" cell, so a new entry starts by matching any
            // classification.
            Vector rowData = new Vector(1);
            // New rows start with a wildcard classification.
            rowData.add("*");
            cpSkippedSpaces.getTableModel().addRow(rowData);
            // Tells listeners of the parameter that its table now has a new row.
            notifyParameterChange();
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown from a method that does not
     * declare it. The RuntimeException return type only lets callers write "throw
     * rethrowUnchecked(e)" so the compiler sees the path end. The method never actually returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
        throws T
    {
        throw (T)t;
    }
}
