/*
 * Checks windows against a rule table whose row is chosen by the classification of the one space
 * each window opens into. Column 1 of that row gives a maximum sill height and column 2 a list of
 * requirements. `preCheck` runs first and reports a missing classification when any row needs one.
 * `check` then fills the shared `openingSpaces` set, picks the row, and either measures the sill
 * height or runs corridor-end requirements. The sill path runs `checkSillHeight`, then
 * `checkElevationLimit`, then `addProblem`; the corridor path runs `reportCorridorEndProblem`.
 * Problems are grouped into one category per space type and a subcategory per problem name plus
 * type.
 */
package com.renlerex.rules.accessibility;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.RequirementViolation;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.RequirementCellEditor;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.RequirementTableCellRenderer;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.window.CorridorEndRequirement;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Checks the validity of sill heights of windows and the accessibility (corridor ends deemed not
 * accessible).
 */
@ExtensionInterface
public final class WindowRule
    extends DefaultRule
    implements EntityFilterInterface
{
    private static final long serialVersionUID = -7121460208855214726L;

    /**
     * Column order matters: index 0 holds classification, 1 the maximum sill height and 2 the
     * requirements, and `initUiComponents` and `check` address cells by these indexes.
     */
    private static final String[] columnIds = new String[] {"classification", "maximumSillHeight",
        "requirements" };

    private ClassificationParameter rpClassification =
        new ClassificationParameter(this, "rpClassification");

    private TableParameter cpRequirements = new TableParameter(this, "cpRequirements", columnIds);

    /**
     * Scratch set reused by every `check` call. Because it is static it is shared by all
     * `WindowRule` instances, and `check` empties it after each window.
     */
    private static final HashSet<SSpace> openingSpaces = new HashSet<SSpace>();

    /**
     * Called during deserialization, used to set the column IDs.
     */
    private void readObject(ObjectInputStream in)
    {
        // After default deserialization the static column IDs are applied to the table again, and
        // the classification parameter is rebuilt if the stream left it null.
        try {
            in.defaultReadObject();
            cpRequirements.setColumnIDs(columnIds);
            if (rpClassification == null) {
                rpClassification = new ClassificationParameter(this, "rpClassification");
            }
        } catch (Throwable e) {
            // Any failure, including checked exceptions from reading the stream, leaves unchanged
            // through `sneakyThrow`. The `throw` keyword only satisfies the compiler, since
            // `sneakyThrow` never returns.
            throw WindowRule.<RuntimeException> sneakyThrow(e);
        }
    }

    @Override
    public ConstraintParameter[] getControlParameters()
    {
        return new ConstraintParameter[] {rpClassification, cpRequirements};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initUiComponents()
    {
        // Column classes follow the `columnIds` order, so the editors and renderers registered
        // below are picked per column.
        DefaultTableParameterModel tableModel = cpRequirements.getTableModel();
        tableModel.setColumnClass(0, Classification.class);
        tableModel.setColumnClass(1, LengthFormat.class);
        // The column class needs to be explicitly registered before the cell editor and cell
        // renderer can be set.
        tableModel.setColumnClass(2, AccessibilityRequirement.class);

        JTable table = cpRequirements.getTable();
        TableCellEditor cellEditor = rpClassification.getClassificationTableCellEditor();
        table.setDefaultEditor(Classification.class, cellEditor);
        // Only `CorridorEndRequirement` is offered as a requirement type in the cell editor.
        AccessibilityRequirement[] requirementTypes = { new CorridorEndRequirement() };
        table.setDefaultEditor(AccessibilityRequirement.class,
            new RequirementCellEditor(requirementTypes));
        table.setDefaultRenderer(AccessibilityRequirement.class,
            RequirementTableCellRenderer.INSTANCE);
    }

    private Classification getClassificationValue()
    {
        return rpClassification.getClassification();
    }

    @Override
    public boolean isEvaluationPossible()
    {
        // Evaluation is possible only when `getIrrelevantComment` returns the empty string.
        return getIrrelevantComment().length() == 0;
    }

    @Override
    public String getIrrelevantComment()
    {
        // Cases are tested in order: an empty table first, then no windows and no spaces together,
        // then each alone. For example, 0 checked windows and 3 spaces yields only the window
        // comment.
        if (ConstraintUtils.isEmpty(cpRequirements)) {
            return ConstraintUtils.getCommonIrrelevantComment(cpRequirements);
        } else {
            int checkedComponents = getCheckedComponents().size();
            int allSpaces = getTargetModel().getComponentCount(SSpace.class, true);
            // No windows checked and no spaces in the target model.
            if (checkedComponents == 0 && allSpaces == 0) {
                // When both are missing, the space and window comments are joined by a newline.
                return ConstraintUtils.getCommonIrrelevantComment(false, SSpace.class) + '\n'
                    + ConstraintUtils.getCommonIrrelevantComment(SWindow.class);
            }
            // The target model contains no spaces.
            if (allSpaces == 0) {
                return ConstraintUtils.getCommonIrrelevantComment(false, SSpace.class);
            }
            // No windows checked
            if (checkedComponents == 0) {
                return ConstraintUtils.getCommonIrrelevantComment(SWindow.class);
            } else {
                return "";
            }
        }
    }

    @Override
    protected Class<? extends Entity> getCheckedClass()
    {
        return SWindow.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    @Override
    public boolean accept(Entity entity)
    {
        // Every entity passes the filter, so which entities are checked rests on `getCheckedClass`
        // alone.
        return true;
    }

    @Override
    public void preCheck()
    {
        super.preCheck();
        // The check applies only when no classification is set. The first row whose column 0 is
        // not the match-any string raises one problem and stops the loop, so at most one such
        // problem is created.
        if (rpClassification.getClassification() == null) {
            DefaultTableParameterModel tableParamModel = cpRequirements.getTableModel();
            for (int i = 0; i < tableParamModel.getRowCount(); i++) {
                if (!ConstraintUtils.isMatchAnyString((String) tableParamModel.getValueAt(i, 0))) {
                    // If any of the values contain other than MATCH_ANY_STRING,
                    // missing classification results in failure.
                    ProblemFactory.createMissingClassificationProblem(this, rpClassification);
                    return;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void check(Entity entity)
    {
        SWindow window = (SWindow)entity;
        // Fills the shared set with the spaces this window opens into.
        ConstructionUtils.getOpeningSpaces(window, openingSpaces);
        // Only windows opening into exactly one space are checked. Zero spaces, or two or more,
        // create no problem.
        if (openingSpaces.size() == 1) {
            SSpace space = openingSpaces.iterator().next();
            Classification classification = getClassificationValue();
            String classificationStr = null;
            if (classification != null) {
                // With no classification set, `classificationStr` stays null and that null is what
                // `getMatchingRow` matches against column 0.
                classificationStr = classification.getClassification(space);
            }
            int ruleSelectionRow = cpRequirements.getMatchingRow(classificationStr, 0);
            Number maxSillHeight = (Number)cpRequirements.getValueAt(ruleSelectionRow, 1);
            // An empty sill-height cell skips the sill check. `checkSillHeight` also skips values
            // that are zero or negative.
            if (maxSillHeight != null) {
                checkSillHeight(window, space, maxSillHeight.doubleValue());
            }
            Object[] requirementObjs =
                (Object[])cpRequirements.getValueAt(ruleSelectionRow, 2);
            if (requirementObjs != null) {
                for (int i = 0; i < requirementObjs.length; i++) {
                    // Requirement objects of any other type are ignored.
                    if (requirementObjs[i] instanceof CorridorEndRequirement) {
                        reportCorridorEndProblem(window, space,
                            (CorridorEndRequirement)requirementObjs[i]);
                    }
                }
            }
        }
        // Cleared after each window so the next call starts with an empty set.
        openingSpaces.clear();
    }

    /*
     * Compare this window's actual sill height vs. the maximum sill height defined by the rule.
     */
    private void checkSillHeight(SWindow window, SSpace space, double maxSillHeight)
    {
        // A positive limit is needed, which also keeps the later relative-difference division away
        // from zero.
        if (maxSillHeight > 0) {
            double windowBottomElevation = QtoUtils.getBottomElevation(window, false);
            double spaceBottomElevation = QtoUtils.getBottomElevation(space, false);
            // For example, window bottom 0.9 minus space bottom 0.0 gives a sill of 0.9. With a
            // limit of 0.8 this goes on to the limit check.
            double actualSillHeight = windowBottomElevation - spaceBottomElevation;
            // Passing `false` makes the limit a maximum, so only sills above it are reported.
            checkElevationLimit(window, space, actualSillHeight, maxSillHeight,
                "tooHighSill", false);
        }
    }

    private void reportCorridorEndProblem(SWindow window, SSpace space,
        CorridorEndRequirement cer)
    {
        // A null result means the requirement holds and nothing is reported.
        RequirementViolation eval = cer.check(window, space);
        if (eval != null) {
            String spaceType = space.getType(true);
            ProblemCategory category = getCategory(spaceType);
            category.setName(spaceType);
            String categoryName = "atEndOfCorridor" + spaceType;
            ProblemCategory subCategory = getSubCategory(categoryName, category);
            subCategory.setName(getString("atEndOfCorridor"));
            // The problem ID combines the subcategory key with the space ID, so it is keyed per
            // space rather than per window.
            Problem problem = createProblem(categoryName + space.getId(), IssueSeverity.NORMAL);
            problem.setName(space.getDisplayName());
            problem.addEntity(space);
            problem.addEntity(window);
            ArrayList<SWindow> windowList = new ArrayList<SWindow>();
            // The comment lists every `SWindow` among the problem's involved entities, not only
            // the window passed in.
            for (Object anEntity : problem.getInvolvedEntities()) {
                if (anEntity instanceof SWindow) {
                    windowList.add((SWindow)anEntity);
                }
            }
            Object[] args =
                new Object[] { ConstraintUtils.collectionToString(windowList, true),
                    space.getDisplayName()};
            problem.setGeneratedComment(MessageFormat.format(
                getString("atEndOfCorridorComment"), args));
            subCategory.addIssue(problem);
        }
    }

    private void checkElevationLimit(SWindow window, SSpace space,
        double actualElevation, double maxElevation, String problemName,
        boolean hasMinimumLimits)
    {
        // `hasMinimumLimits` picks the direction: true reports values below the limit, false
        // values above it. This class always passes false.
        boolean limitExceeded =
            (hasMinimumLimits && actualElevation < maxElevation)
                || (!hasMinimumLimits && actualElevation > maxElevation);
        if (limitExceeded) {
            LengthUnitType lengthUnitType =
                UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();

            // Both values are rounded to the current display length unit. If a raw excess vanishes
            // after rounding, for example 0.8004 against 0.8 at three decimals, no problem is
            // created.
            double roundedActual = lengthUnitType.getRoundedInternalValue(actualElevation);
            double roundedMax = lengthUnitType.getRoundedInternalValue(maxElevation);
            // Round values before checking the limit. Do not create problem, if matches the up or
            // down rounded limit value.
            boolean roundedLimitExceeded =
                (hasMinimumLimits && roundedActual < roundedMax)
                    || (!hasMinimumLimits && roundedActual > roundedMax);
            if (roundedLimitExceeded) {
                LengthFormat lengthFormat =
                    UnitSettingPlugin.getInstance().getLengthFormat();
                // For minimum limits the key is negated, so a lower actual value sorts like a
                // larger excess.
                Double sorterKey =
                    new Double(hasMinimumLimits ? -actualElevation : actualElevation);
                double diff = Math.abs(actualElevation - maxElevation);
                // Severity follows the relative excess. With a limit of 0.8, an actual of 0.82
                // gives 0.025, which is MINOR; 1.3 gives 0.625, which is MAJOR; anything in
                // between is NORMAL.
                double relDiff = diff / maxElevation;
                IssueSeverity severity = IssueSeverity.NORMAL;
                if (relDiff < 0.05) {
                    severity = IssueSeverity.MINOR;
                } else if (relDiff > 0.5) {
                    severity = IssueSeverity.MAJOR;
                }
                addProblem(window, space, problemName,
                    lengthFormat.format(actualElevation),
                    lengthFormat.format(maxElevation), sorterKey,
                    severity);
            }
        }
    }

    private void addProblem(SWindow window, SSpace space, String problemName, Object actualValue,
        Object limitValue, Comparable<Double> sorterKey, IssueSeverity severity)
    {
        String spaceType = space.getType(true);
        ProblemCategory category = getCategory(spaceType);
        category.setName(spaceType);
        // `problemName` serves as the resource key for the subcategory name, and with the suffix
        // "Comment" it names the comment text. Its arguments are the window name, the actual value
        // and the limit.
        String categoryName = problemName + spaceType;
        ProblemCategory subCategory = getSubCategory(categoryName, category);
        subCategory.setName(getString(problemName));

        Object[] args = new Object[] { window.getDisplayName(), actualValue, limitValue };

        // The problem ID is keyed per window, unlike the corridor-end problem, which is keyed per
        // space.
        Problem problem = createProblem(categoryName + window.getId(), severity);
        problem.setName(space.getDisplayName());
        problem.setGeneratedComment(MessageFormat.format(getString(problemName + "Comment"), args));
        problem.addEntity(space);
        problem.addEntity(window);
        problem.setSorterKey(sorterKey);
        subCategory.addIssue(problem);
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);
        // After the default visualization, the problem's for-information entities are shown
        // transparently.
        Set<Entity> rooms = problem.getForInformationEntities();
        visualizer.visualize(new TransparentVisualizationTask(rooms));
    }

    /*
     * Rethrows any throwable without wrapping it, so deserialization errors propagate unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast to `T` is erased at runtime, so the original throwable is thrown as
        // is. The declared return type lets callers write `throw sneakyThrow(e)`.
        throw (T) thrown;
    }

}
