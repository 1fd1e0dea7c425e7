/*
 * Builds an Excel summary of checking results with one row per entry of the constraints array,
 * where each entry is a single rule (Constraint) or a ruleset (ConstraintModel). Every column is a
 * ReportTemplateKey subclass that finds its row's entry through the shared TemplateKeyGroup: the
 * group's row number indexes constraints, so all keys in a row describe the same entry. Values are
 * rule or ruleset properties, issue counts summed over a ruleset's children, or sizes of sets of
 * distinct components. The report is filled from a loaded template via initTemplateKeys, written
 * as a flat table by writePlainReport, or laid out as a new template by writeDefaultTemplate.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.greenox.ConstraintResultsEnumeration;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.util.HTMLParser;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.util.reporting.AbstractExcelReport;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Keys reach their entries only through the row number of their TemplateKeyGroup, so the order of
 * constraints fixes the order of rows; the array reference is stored as given.
 */
@ExtensionInterface
public class ResultSummaryReport
    extends AbstractExcelReport
{
    /**
     * Row r of the report describes constraints[r]. A null element, or one that is neither a
     * Constraint nor a ConstraintModel, gives "" in the property columns and 0 in every count
     * column.
     */
    private final ConstraintControlInterface[] constraints;
    /**
     * Returned as the report title, and also passed through toValidSheetName by both writer
     * methods to name the sheet.
     */
    private final String title;

    /**
     * Loads a template from a file; if the constructor throws, it shows the matching message over
     * parentComponent and returns null, so callers must check the result.
     */
    public static ResultSummaryReport readTemplate(Component parentComponent,
            File file, ConstraintControlInterface[] ccis, String title) {
        try {
            return new ResultSummaryReport(file, ccis, title);
        } catch (FileNotFoundException ex) {
            showFileNotFoundMessage(parentComponent, file, ex);
        } catch (IOException ex) {
            showIOExceptionMessage(parentComponent, file, ex);
        } catch (InvalidFormatException ex) {
            showInvalidFormatMessage(parentComponent, file, ex);
        }
        return null;
    }

    /**
     * Stream variant of the file loader; the message helpers get a null file because there is no
     * file to name.
     */
    public static ResultSummaryReport readTemplate(Component parentComponent,
            String name, InputStream stream,
            ConstraintControlInterface[] ccis, String title) {
        try {
            if (false) {
                throw (FileNotFoundException) null;
            }
            return new ResultSummaryReport(stream, ccis, title);
        } catch (FileNotFoundException ex) {
            showFileNotFoundMessage(parentComponent, null, ex);
        } catch (IOException ex) {
            showIOExceptionMessage(parentComponent, null, ex);
        } catch (InvalidFormatException ex) {
            showInvalidFormatMessage(parentComponent, null, ex);
        }
        return null;
    }
    
    /**
     * Throws instead of reporting; the readTemplate methods turn these exceptions into messages.
     */
    public ResultSummaryReport(InputStream stream, ConstraintControlInterface[] ccis, String title)
        throws IOException, InvalidFormatException {
        super(stream);
        this.constraints = ccis;
        this.title = title;
    }

    public ResultSummaryReport(File file, ConstraintControlInterface[] ccis, String title)
        throws IOException, InvalidFormatException
    {
        super(file);
        this.constraints = ccis;
        this.title = title;
    }
    
    /**
     * Starts from an empty workbook instead of a template: Format.xlsx gives an XSSF (.xlsx)
     * workbook, any other format an HSSF (.xls) one.
     */
    public ResultSummaryReport(ConstraintControlInterface[] ccis, String title, Format format) {
        super(format == Format.xlsx ? (Workbook) new XSSFWorkbook() : (Workbook) new HSSFWorkbook());
        this.constraints = ccis;
        this.title = title;
    }
    
    @Override
    public String getReportTitle() {
        return title;
    }

    /**
     * Sizes one key group to the number of constraints and registers 24 keys on it: the 20 base
     * keys plus author, date, version and id, which neither writer method uses.
     */
    @Override
    protected void initTemplateKeys()
    {
        super.initTemplateKeys();
        TemplateKeyGroup rows = new TemplateKeyGroup(constraints.length);
        addTemplateKeyGroup(rows);
        for (ReportTemplateKey key : createTemplateKeys(rows)) {
            addTemplateKey(key);
        }
    }

    private ArrayList<ReportTemplateKey> createTemplateKeys(TemplateKeyGroup group)
    {
        ArrayList keys = createBaseKeys(group);
        keys.add(new RuleAuthor(group));
        keys.add(new RuleDate(group));
        keys.add(new RuleVersion(group));
        keys.add(new RuleId(group));
        return keys;
    }

    /**
     * This order is the column order for both writers, and both hard-code positions 2 (ruleset
     * description) and 3 (rule description) as sharing one column; moving a key before index 4
     * shifts that merge onto the wrong keys.
     */
    private ArrayList<ReportTemplateKey> createBaseKeys(TemplateKeyGroup group)
    {
        ArrayList keys = new ArrayList();
        keys.add(new RulesetName(group));
        keys.add(new RuleName(group));
        keys.add(new RulesetDescription(group));
        keys.add(new RuleDescription(group));
        keys.add(new RuleSupportTag(group));
        keys.add(new AllIssues(group));
        keys.add(new RejectedIssues(group));
        keys.add(new AcceptedIssues(group));
        keys.add(new CriticalIssues(group));
        keys.add(new ModerateIssues(group));
        keys.add(new LowSeverityIssues(group));
        keys.add(new CheckedComponents(group));
        keys.add(new PassedComponents(group));
        keys.add(new FailedComponents(group));
        keys.add(new AcceptedComponents(group));
        keys.add(new RejectedComponents(group));
        keys.add(new UndefinedComponents(group));
        keys.add(new CriticalComponents(group));
        keys.add(new ModerateComponents(group));
        keys.add(new LowSeverityComponents(group));
        return keys;
    }

    /**
     * Adds a new sheet with one label row and one value row per constraint, with no styling.
     */
    public void writePlainReport()
    {
        String sheetName = toValidSheetName(title);
        Sheet sheet = workbook.createSheet(sheetName);
        TemplateKeyGroup rows = new TemplateKeyGroup(constraints.length);
        ArrayList keys = createBaseKeys(rows);
        addTemplateKeyGroup(rows);
        int rowIndex = 0;
        Row row = sheet.createRow(rowIndex++);
        int cellIndex = 0;
        for (int i = 0; i < keys.size(); i++) {
            // Skipping key 2 leaves 19 labels for the 20 base keys, so the third label is the rule
            // description's, matching the merged description column below.
            if (i != 2) {
                Cell cell = row.createCell((short) cellIndex++);
                setCellValue(((ReportTemplateKey) keys.get(i)).getLabel(), cell);
            }
        }
        for (int r = 0; r < constraints.length; r++) {
            row = sheet.createRow(rowIndex++);
            cellIndex = 0;
            int valueIndex = 0;
            // Keys are read in order; the third cell consumes two keys, so from then on valueIndex
            // runs one ahead of cellIndex.
            while (valueIndex < keys.size()) {
                Cell cell = row.createCell((short) cellIndex++);
                Object value = ((ReportTemplateKey) keys.get(valueIndex++)).getTemplateValue();
                // cellIndex was already incremented, so 3 means the cell just created is column 2
                // and value holds the ruleset description. For a ruleset row that text is kept if
                // non-empty; for a rule row RulesetDescription returns "", so the rule description
                // from key 3 is written instead.
                if (cellIndex == 3) {
                    Object nextValue = ((ReportTemplateKey) keys.get(valueIndex++)).getTemplateValue();
                    if ((value == null) || ("".equals(value))) {
                        value = nextValue;
                    }
                }
                setCellValue(value, cell);
            }
            // Called once per row after all its cells, so every key in the row reads the same row
            // number when it looks up its entry in constraints.
            rows.update();
        }
    }

    /**
     * Like the other rule property keys, this returns "" when the row holds a ruleset instead of a
     * single rule, so ruleset rows show blanks in rule columns.
     */
    private final class RuleAuthor extends ReportTemplateKey
    {
        private RuleAuthor(TemplateKeyGroup rows)
        {
            super("RULE_AUTHOR", rows);
        }
        @Override
        protected Object getValue() {
            Constraint constraint = getConstraint();
            return constraint != null ? constraint.getAuthor() : "";
        }
    }

    private final class RuleVersion extends ReportTemplateKey
    {
        private RuleVersion(TemplateKeyGroup rows)
        {
            super("RULE_VERSION", rows);
        }
        @Override
        protected Object getValue() {
            Constraint constraint = getConstraint();
            return constraint != null ? constraint.getVersion() : "";
        }
    }

    private final class RuleSupportTag extends ReportTemplateKey
    {
        private RuleSupportTag(TemplateKeyGroup rows)
        {
            super("RULE_SUPPORT_TAG", rows);
        }
        @Override
        protected Object getValue() {
            Constraint constraint = getConstraint();
            return constraint != null ? constraint.getSupportTag() : "";
        }
    }

    private final class RuleDate extends ReportTemplateKey
    {
        private RuleDate(TemplateKeyGroup rows)
        {
            super("RULE_DATE", rows);
        }
        @Override
        protected Object getValue() {
            Constraint constraint = getConstraint();
            return constraint != null ? constraint.getReleaseDate() : "";
        }
    }

    private final class RuleDescription extends ReportTemplateKey
    {
        private RuleDescription(TemplateKeyGroup rows)
        {
            super("RULE_DESCRIPTION", rows);
        }
        /**
         * The explanation may be HTML; stripHtml reduces it to plain text for the cell.
         */
        @Override
        protected Object getValue() {
            Constraint constraint = getConstraint();
            return constraint != null ? stripHtml(constraint.getExplanation()) : "";
        }
    }

    private final class RuleId extends ReportTemplateKey
    {
        private RuleId(TemplateKeyGroup rows)
        {
            super("RULE_ID", rows);
        }
        @Override
        protected Object getValue() {
            Constraint constraint = getConstraint();
            return constraint != null ? constraint.getConstraintUID() : "";
        }
    }

    private final class RuleName extends ReportTemplateKey
    {
        private RuleName(TemplateKeyGroup rows)
        {
            super("RULE_NAME", rows);
        }
        @Override
        protected Object getValue() {
            Constraint constraint = getConstraint();
            return constraint != null ? constraint.getName() : "";
        }
    }

    private final class RulesetDescription extends ReportTemplateKey
    {
        private RulesetDescription(TemplateKeyGroup rows)
        {
            super("RULESET_DESCRIPTION", rows);
        }
        /**
         * Returns "" for a rule row, which is what lets both writers fall back to the rule
         * description in the shared column.
         */
        @Override
        protected Object getValue() {
            ConstraintModel model = getConstraintModel();
            return model != null ? stripHtml(model.getDescription()) : "";
        }
    }

    private final class RulesetName extends ReportTemplateKey
    {
        private RulesetName(TemplateKeyGroup rows)
        {
            super("RULESET_NAME", rows);
        }
        @Override
        protected Object getValue() {
            ConstraintModel model = getConstraintModel();
            return model != null ? model.getDesciptiveName() : "";
        }
    }

    /**
     * Only text starting exactly with "<html>" (case-sensitive, no leading spaces) is parsed to
     * plain text; anything else, including null, is returned unchanged.
     */
    private static String stripHtml(String value) {
        if ((value != null) && (value.startsWith("<html>"))) {
            HTMLParser parser = new HTMLParser(value);
            value = parser.getText();
        }
        return value;
    }

    /**
     * Counts every problem: a ruleset whose two rules report 3 and 2 problems gives 5. Unlike the
     * component keys, issue keys ignore isChecked and the rule's result state.
     */
    private final class AllIssues extends ResultSummaryReport.IssueCountTemplateKey
    {
        private AllIssues(TemplateKeyGroup rows)
        {
            super("ALL_ISSUES", rows);
        }
        @Override
        protected int countProblem(Problem problem) {
            return 1;
        }
    }

    /**
     * Decision columns match a single DecisionState, so a problem in any other state, such as
     * UNDEFINED, is counted in neither the rejected nor the accepted column.
     */
    private final class RejectedIssues extends ResultSummaryReport.IssueCountTemplateKey
    {
        private RejectedIssues(TemplateKeyGroup rows)
        {
            super("REJECTED_ISSUES", rows);
        }
        @Override
        protected int countProblem(Problem problem) {
            return problem.getDecisionState() == DecisionState.REJECTED ? 1 : 0;
        }
    }

    private final class AcceptedIssues extends ResultSummaryReport.IssueCountTemplateKey
    {
        private AcceptedIssues(TemplateKeyGroup rows)
        {
            super("ACCEPTED_ISSUES", rows);
        }
        @Override
        protected int countProblem(Problem problem) {
            return problem.getDecisionState() == DecisionState.ACCEPTED ? 1 : 0;
        }
    }

    /**
     * Severity columns map critical to MAJOR, moderate to NORMAL and low severity to MINOR; since
     * a problem has one severity, it counts in at most one of the three.
     */
    private final class CriticalIssues extends ResultSummaryReport.IssueCountTemplateKey
    {
        private CriticalIssues(TemplateKeyGroup rows)
        {
            super("CRITICAL_ISSUES", rows);
        }
        @Override
        protected int countProblem(Problem problem) {
            return problem.getSeverity() == IssueSeverity.MAJOR ? 1 : 0;
        }
    }

    private final class ModerateIssues extends ResultSummaryReport.IssueCountTemplateKey
    {
        private ModerateIssues(TemplateKeyGroup rows)
        {
            super("MODERATE_ISSUES", rows);
        }
        @Override
        protected int countProblem(Problem problem) {
            return problem.getSeverity() == IssueSeverity.NORMAL ? 1 : 0;
        }
    }

    private final class LowSeverityIssues extends ResultSummaryReport.IssueCountTemplateKey
    {
        private LowSeverityIssues(TemplateKeyGroup rows)
        {
            super("LOW_SEVERITY_ISSUES", rows);
        }
        @Override
        protected int countProblem(Problem problem) {
            return problem.getSeverity() == IssueSeverity.MINOR ? 1 : 0;
        }
    }

    private final class CheckedComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private CheckedComponents(TemplateKeyGroup rows)
        {
            super("CHECKED_COMPONENTS", rows);
        }
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getCheckedComponents();
        }
    }

    /**
     * Counts checked components that have no problems: it gathers the checked set, then the
     * problem set, and subtracts. With checked {A, B, C} and problems on B, the value is 2.
     */
    private final class PassedComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        /**
         * Selects which collection getComponents returns; it has to be set before each
         * collectEntities call and is shared by all calls on this key, so getValue must not run
         * concurrently on one instance.
         */
        private boolean checkedPhase = true;

        private PassedComponents(TemplateKeyGroup rows)
        {
            super("PASSED_COMPONENTS", rows);
        }
        @Override
        protected Object getValue() {
            checkedPhase = true;
            HashSet checkedComponents = new HashSet<Entity>();
            collectEntities(getConstraintControl(), checkedComponents);

            checkedPhase = false;
            HashSet problemComponents = new HashSet<Entity>();
            collectEntities(getConstraintControl(), problemComponents);

            // Both sets span the whole ruleset, so a component that passes one rule but has
            // problems under another rule is not counted as passed.
            checkedComponents.removeAll(problemComponents);
            return checkedComponents.size();
        }
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return checkedPhase ? constraint.getCheckedComponents() : constraint.getComponentsWithProblems(null, null);
        }
    }

    private final class FailedComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private FailedComponents(TemplateKeyGroup rows)
        {
            super("FAILED_COMPONENTS", rows);
        }
        /**
         * Passes null for both the decision state and the severity, whereas each key below fixes
         * exactly one of them.
         */
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getComponentsWithProblems(null, null);
        }
    }

    private final class AcceptedComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private AcceptedComponents(TemplateKeyGroup rows)
        {
            super("ACCEPTED_COMPONENTS", rows);
        }
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getComponentsWithProblems(DecisionState.ACCEPTED, null);
        }
    }

    private final class RejectedComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private RejectedComponents(TemplateKeyGroup rows)
        {
            super("REJECTED_COMPONENTS", rows);
        }
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getComponentsWithProblems(DecisionState.REJECTED, null);
        }
    }

    private final class UndefinedComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private UndefinedComponents(TemplateKeyGroup rows)
        {
            super("UNDEFINED_COMPONENTS", rows);
        }
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getComponentsWithProblems(DecisionState.UNDEFINED, null);
        }
    }

    private final class CriticalComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private CriticalComponents(TemplateKeyGroup rows)
        {
            super("COMPONENTS_IN_CRITICAL_ISSUES", rows);
        }
        /**
         * Uses the same severity mapping as the issue keys: MAJOR for critical, NORMAL for
         * moderate, MINOR for low severity.
         */
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getComponentsWithProblems(null, IssueSeverity.MAJOR);
        }
    }

    private final class ModerateComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private ModerateComponents(TemplateKeyGroup rows)
        {
            super("COMPONENTS_IN_MODERATE_ISSUES", rows);
        }
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getComponentsWithProblems(null, IssueSeverity.NORMAL);
        }
    }

    private final class LowSeverityComponents extends ResultSummaryReport.ComponentsTemplateKey
    {
        private LowSeverityComponents(TemplateKeyGroup rows)
        {
            super("COMPONENTS_IN_LOW_SEVERITY_ISSUES", rows);
        }
        @Override
        protected Collection<? extends Entity> getComponents(Constraint constraint) {
            return constraint.getComponentsWithProblems(null, IssueSeverity.MINOR);
        }
    }

    /**
     * Counts distinct components for a row; subclasses only choose which components each
     * contributing rule supplies.
     */
    private abstract class ComponentsTemplateKey extends ReportTemplateKey
    {
        private ComponentsTemplateKey(String key, TemplateKeyGroup rows)
        {
            super(key, rows);
        }

        protected Object getValue()
        {
            // The HashSet makes a component named by several rules of a ruleset count once, so a
            // ruleset's value can be less than the sum of its rules' values.
            HashSet components = new HashSet<Entity>();
            collectEntities(getConstraintControl(), components);
            return components.size();
        }

        protected abstract Collection<? extends Entity> getComponents(Constraint constraint);

        /**
         * Walks a ruleset tree depth-first: ConstraintModel nodes recurse into their
         * ConstraintControlInterface children, Constraint nodes add their components, and any
         * other node, including null, adds nothing.
         */
        protected final void collectEntities(ConstraintControlInterface node, HashSet<Entity> components)
        {
            if (node instanceof ConstraintModel) {
                Enumeration child = ((ConstraintModel) node).getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
                while (child.hasMoreElements()) {
                    collectEntities((ConstraintControlInterface) child.nextElement(), components);
                }
            } else if (node instanceof Constraint) {
                Constraint constraint = (Constraint) node;
                // Only rules that were checked and ended with ISSUES or PASSED contribute; any
                // other result leaves a rule out of every component column.
                if ((constraint.isChecked()) && ((constraint.getResult() == ConstraintResultsEnumeration.ISSUES) || (constraint.getResult() == ConstraintResultsEnumeration.PASSED)))
                {
                    // Runs immediately before getComponents on each contributing rule, so every
                    // subclass reads the rule after its entity filter is initialized.
                    constraint.initEntityFilter();
                    components.addAll(getComponents(constraint));
                }
            }
        }
    }

    /**
     * Sums countProblem over every problem under a row's entry; the base countProblem returns 0
     * and each subclass returns 1 for the problems it matches.
     */
    private abstract class IssueCountTemplateKey extends ReportTemplateKey
    {
        private IssueCountTemplateKey(String key, TemplateKeyGroup rows) {
            super(key, rows);
        }

        /**
         * Final, so every issue column counts through the same recursion and differs only in
         * countProblem.
         */
        protected final Object getValue() {
            return countIssues(getConstraintControl());
        }
        
        /**
         * A ruleset node adds up its children's counts recursively, a rule node adds one
         * countProblem result per problem, and null or any other node gives 0.
         */
        private int countIssues(ConstraintControlInterface node) {
            int result = 0;
            if (node instanceof ConstraintModel) {
                Enumeration child = ((ConstraintModel) node).getEntities(ConstraintControlInterface.class, Utils.ACCEPT_ALL_FILTER, false);
                while (child.hasMoreElements()) {
                    result += countIssues((ConstraintControlInterface) child.nextElement());
                }
            } else if (node instanceof Constraint) {
                for (Problem problem : ((Constraint) node).getProblems()) {
                    result += countProblem(problem);
                }
            }
            return result;
        }

        protected int countProblem(Problem problem) {
            return 0;
        }
    }

    /**
     * Common base for all columns: resolves the row's entry from the key group's row number and
     * holds a localized header label.
     */
    private abstract class ReportTemplateKey extends AbstractExcelReport.TemplateKey
    {
        private final String label;

        private ReportTemplateKey(String key, TemplateKeyGroup rows)
        {
            super(key, rows);
            // The label is the plugin resource named ResultSummaryReport.TemplateKey. followed by
            // the key, for example ResultSummaryReport.TemplateKey.ALL_ISSUES.
            label = CheckingPlugin.getInstance().getString("ResultSummaryReport.TemplateKey." + key);
        }

        protected ConstraintControlInterface getConstraintControl() {
            int row = getKeyGroup().getRowNumber();
            // A row number below 0 or at or past constraints.length yields null instead of an
            // index exception, which subclasses turn into "" or 0.
            return (row >= 0) && (row < constraints.length) ? constraints[row] : null;
        }

        protected Constraint getConstraint() {
            ConstraintControlInterface cci = getConstraintControl();
            return (cci instanceof Constraint) ? (Constraint) cci : null;
        }

        protected ConstraintModel getConstraintModel() {
            ConstraintControlInterface cci = getConstraintControl();
            return (cci instanceof ConstraintModel) ? (ConstraintModel) cci : null;
        }
        
        private String getLabel() {
            return label;
        }

        /**
         * Default for keys that do not override it; every concrete key supplies its own value.
         */
        protected Object getValue() {
            return null;
        }

        protected Object getTemplateValue() {
            return super.getTemplateValue();
        }
    }

    /**
     * Lays out a template on the first sheet, renamed to the title, or on a new sheet if there is
     * none: existing rows with a first cell get merged across, then come a blank row, a styled
     * label row and a row of key names.
     */
    public void writeDefaultTemplate()
    {
        String sheetName = toValidSheetName(title);
        Sheet sheet = workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
        if (sheet == null) {
            sheet = workbook.createSheet(sheetName);
        } else {
            workbook.setSheetName(0, sheetName);
        }
        TemplateKeyGroup rows = new TemplateKeyGroup(constraints.length);
        ArrayList keys = createBaseKeys(rows);
        addTemplateKeyGroup(rows);
        // The two descriptions share column 2, so there is one column fewer than the 20 base keys:
        // numColumns is 19.
        int numColumns = keys.size() - 1;
        int numRows = sheet.getLastRowNum() + 1;
        int rowIndex = 0;
        for (rowIndex = 0; rowIndex < numRows; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if ((row != null) && (row.getCell(0) != null)) {
                // Columns 1 to 18 of each such row are merged, leaving column 0 alone.
                addMergedRegion(sheet, rowIndex, rowIndex, 1, numColumns - 1);
            }
        }
        // Left empty as a spacer between the existing rows and the label row.
        Row row = sheet.createRow(rowIndex++);
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);

        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerStyle.setFont(boldFont);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        setBorder(headerStyle, (short) 1);

        row = sheet.createRow(rowIndex++);
        int keyIndex = 0;
        // Skips key 2 as writePlainReport does, so column 2 carries the rule description's label
        // and later labels stay aligned.
        for (int columnIndex = 0; columnIndex < numColumns; columnIndex++) {
            if (keyIndex == 2) {
                keyIndex++;
            }
            Cell cell = row.createCell(columnIndex);
            cell.setCellStyle(headerStyle);
            setCellValue(((ReportTemplateKey) keys.get(keyIndex++)).getLabel(), cell);
        }

        CellStyle defaultValueStyle = workbook.createCellStyle();
        defaultValueStyle.setVerticalAlignment(VerticalAlignment.TOP);
        setBorder(defaultValueStyle, (short) 1);
        CellStyle titleValueStyle = workbook.createCellStyle();
        titleValueStyle.setWrapText(true);
        titleValueStyle.setVerticalAlignment(VerticalAlignment.TOP);
        setBorder(titleValueStyle, (short) 1);

        row = sheet.createRow(rowIndex++);
        // 900 twips is 45 points, room for the wrapped text in the first three columns.
        row.setHeight((short) 900);
        keyIndex = 0;
        for (int columnIndex = 0; columnIndex < numColumns; columnIndex++) {
            Cell cell = row.createCell((short) columnIndex);
            // Columns 0 to 2 (ruleset name, rule name, description) wrap text; the rest use the
            // top-aligned style without wrapping.
            cell.setCellStyle(columnIndex < 3 ? titleValueStyle : defaultValueStyle);
            String key = ((ReportTemplateKey) keys.get(keyIndex++)).getKey();
            // Column 2 gets the ruleset description key and the rule description key written back
            // to back, consuming keys 2 and 3 so later columns line up with the labels.
            if (columnIndex == 2) {
                key = key + ((ReportTemplateKey) keys.get(keyIndex++)).getKey();
            }
            setCellValue(key, cell);
        }
    }

    /**
     * Returns true after a successful save; on a file or I/O error it shows a message over
     * parentComponent and returns false.
     */
    @Override
    public boolean save(Component parentComponent, File file)
    {
        try {
            if (false) {
                throw (FileNotFoundException) null;
            }
            save(file);
            return true;
        } catch (FileNotFoundException ex) {
            showFileNotFoundMessage(parentComponent, file, ex);
        } catch (IOException ex) {
            showIOExceptionMessage(parentComponent, file, ex);
        }
        return false;
    }
}
