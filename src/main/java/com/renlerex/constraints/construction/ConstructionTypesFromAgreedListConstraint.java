/*
 * Checks building model entities against an agreed list whose rows pair a component class and a
 * checked property with accepted values, and reports entities whose resolved value is missing or
 * not listed. For each entity passed to check, the rule gathers the properties of every row whose
 * class matches, resolves each property to a string through CheckedProperty, and files a problem
 * in a category grouped by class and property. The same rows drive a report of value counts per
 * class and property, a settings table with custom editors and a property dialog, and an import
 * from an external data table. The transient class filter must be built by initEntityFilter before
 * check or getEntityFilter is used. Custom deserialization turns older stored layouts into the
 * current three-column table and parameter order.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.CheckedClassesFilter;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ui.ClassSelectionDialog;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Implementation of rule that test whether a given property - in case of classifications -
 * contains specified values.
 */
@ExtensionInterface
public final class ConstructionTypesFromAgreedListConstraint extends DefaultRule {

    static final long serialVersionUID = 3007801621215091955L;

    /**
     * Column names of the agreed list table.
     */
    private static final String[] columnNames = {
        "componentType", "property", "constructionType"
    };

    /**
     * User-defined entity filter; it is ANDed with the class filter in getEntityFilter and applied
     * per entity when counting values for the report.
     */
    private FilterParameter cpFilterParameter = new FilterParameter(this, "cpFilterParameter");

    /**
     * Rows of the agreed list: column 0 holds the entity class, column 1 a CheckedProperty and
     * column 2 the accepted value text, in the order of columnNames.
     */
    private TableParameter aggreedList = new TableParameter(this, "constructionTypeList",
        columnNames);

    /**
     * Passed to ConstraintUtils.isValueIncluded when a resolved value is compared with a row's
     * accepted value text.
     */
    private BooleanParameter cpCaseSens = new BooleanParameter(this, "caseSensitivenss");

    /**
     * Built from column 0 of the agreed list by initEntityFilter and not serialized, so it is null
     * until that method runs after construction or deserialization.
     */
    private transient CheckedClassesFilter classesFilter;
    /**
     * Maps an entity class to the properties collected for it; preCheck sets it to null so a new
     * check run starts with a fresh map.
     */
    private transient HashMap<Class<? extends Entity>, CheckedProperty[]> propertiesCache;

    public ConstructionTypesFromAgreedListConstraint() {
        // Declares which kind of external data this table expects; convertDataSourceSolution reads
        // it as three text columns: class name, property and value.
        aggreedList.setDataSourceRequirement(DataSourceRequirements.COMPONENT_PROPERY_VALUES);
    }

    @Override
    protected void initUiComponents() {
        // Values handed to the settings panel for the three columns: the wall class, the default
        // identification property and the "*" text.
        Object[] columnTypes = new Object[] {SWall.class, CheckedProperty.defaultProperty, "*"};

        JTable table = ((TableParameterSettingPanel) ConstraintUtils.setComponentTableParameterSettingsPanel(
            aggreedList, 0, columnTypes, false, false,
            ClassSelectionDialog.ContainerOption.All_Containers)).getTable();

        // Distinct column classes let the editor and renderer registrations below target single
        // columns: classes in column 0, properties in column 1 and value text in column 2.
        DefaultTableParameterModel model = aggreedList.getTableModel();
        model.setColumnClass(0, Class.class);
        model.setColumnClass(1, CheckedProperty.class);
        model.setColumnClass(2, String.class);
        table.setDefaultEditor(Class.class,
            ConstraintUtils.getDefaultClassTableCellEditor(false, ClassSelectionDialog.ContainerOption.All_Containers));
        // Value text is edited in a combo panel that offers values resolved from model entities of
        // the row's class and property.
        table.setDefaultEditor(String.class, new ValueCellEditor(model));
        table.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
        table.setDefaultRenderer(CheckedProperty.class, new ClassificationRenderer());
        // Column 1 has no registered editor; it is changed through the dialog that
        // handleMouseClick opens on a right-click or a double-click.
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                handleMouseClick(e);
            }
        });

        // The class filter depends on the table rows, so it is rebuilt whenever the settings UI is
        // built.
        initEntityFilter();
    }

    /**
     * Handler for mouse clicks on the table of the constraint settings.
     *
     * @param e Event from the table.
     */
    private void handleMouseClick(MouseEvent e) {
        // if the model is derived from an external data source, which is selected, the combos should not be
        // functional.
        if (aggreedList.getDataSourceSolution() == null
            && (SwingUtilities.isRightMouseButton(e) || e.getClickCount() == 2)) {
            // Reads the selection rather than the click point, so the cell the click selected is
            // the one edited.
            JTable table = aggreedList.getTable();
            int column = table.getSelectedColumn();
            int row = table.getSelectedRow();

            // Only column 1, the checked property, is handled here, and only within the table's
            // rows while it is enabled.
            if (!table.isEnabled() || row < 0 || row >= table.getRowCount() || column != 1) {
                return;
            }

            Class<? extends Entity> clazz = (Class<? extends Entity>) table.getValueAt(row, 0);
            CheckedProperty property = (CheckedProperty) table.getValueAt(row, 1);

            // The dialog offers property-set names found on entities of the row's class and starts
            // from the row's current property.
            CheckedPropertyDialog settingsDlg = new CheckedPropertyDialog(clazz, property);
            Ui.centerInContainer(settingsDlg, table);
            settingsDlg.setVisible(true);

            if (settingsDlg.getButton() == OkCancelDialog.OK) {
                CheckedProperty newValue = settingsDlg.getSelectedProperty();
                // getSelectedProperty returns null when the property-set option has a blank name,
                // in which case the row keeps its old property.
                if (newValue != null) {
                    table.setValueAt(newValue, row, column);
                }
            }
        }
    }

    /**
     * Builds filters that allow only anything that is tagged with the one of the given domains
     *
     * @param domains List of domains allowed. If the domains list is empty or contains
     *                BuildingIndustryDomains.ANY, no domain property filter is built.
     * @return Filters that allow the given domains.
     */
    private Vector<ClassAndPropertyFilter> buildDomainFilters(
        Vector<Object> domains) {

        // Always returns exactly one filter, on the Entity class, so entities of any class pass
        // the class part.
        Vector<ClassAndPropertyFilter> filters = new Vector<>(1);
        ClassAndPropertyFilter classFilter = new ClassAndPropertyFilter();

        classFilter.setClazz(Entity.class);
        classFilter.setPropertyReference(null);
        classFilter.setOperator(null);
        classFilter.setTargetValue(null);

        // An empty list or one containing ANY leaves the property reference, operator and target
        // null, so the filter does not test the domain.
        if (domains.contains(BuildingIndustryDomains.ANY) || domains.isEmpty()) {
            // "Any" domain means no domain property filter
        } else {
            // With domains such as [A, B] the filter accepts entities whose DOMAIN identification
            // value is one of A or B.
            IdentificationPropertyReference idPropReference =
                new IdentificationPropertyReference(IdentificationType.DOMAIN);
            classFilter.setPropertyReference(idPropReference);
            classFilter.setOperator(Operators.ONE_OF);
            classFilter.setTargetValue(domains);
        }

        filters.add(classFilter);
        return filters;
    }

    /**
     * Initiates correct model after deserialization
     *
     * @param in ObjectInputStream
     */
    @SuppressWarnings("cast")
    private void readObject(ObjectInputStream in) {
        // Any failure while reading is passed on through rethrowUnchecked, since this method
        // declares no checked exceptions.
        try {
            // Fields are read by name so that streams written by older layouts, with different
            // fields, can still be converted below.
            ObjectInputStream.GetField f = in.readFields();
            ObjectStreamClass oc = f.getObjectStreamClass();

            // Defaults to Wall
            Class<? extends Entity> componentType = SWall.class;

            // An older stream has no filter field; a new filter is then built from the stored
            // discipline selection, or with no domain test if there is none.
            cpFilterParameter = (FilterParameter) f.get("cpFilterParameter", null);
            if (cpFilterParameter == null) {
                cpFilterParameter = new FilterParameter(this, "cpFilterParameter");
                // getField returns null when the stored class layout had no field of that name.
                if (oc.getField("cpDiscipline") == null) {
                    // Without a stored discipline parameter there is no domain filtering.
                    cpFilterParameter.setValue(buildDomainFilters(new Vector<Object>()));
                } else {
                    EnumerationParameter oldDisciplineParameter = (EnumerationParameter) f.get("cpDiscipline", null);

                    Vector<Object> selectedDomains = oldDisciplineParameter.getSelectedItems();
                    cpFilterParameter.setValue(buildDomainFilters(selectedDomains));

                    // The old discipline parameter is removed from the control parameters because
                    // its selection now lives in the filter.
                    super.removeControlParameter(oldDisciplineParameter);
                }
            }

            // In older layouts a single component class was stored apart from the table; its
            // selection becomes the class of each row converted from a one-column table.
            if (oc.getField("componentType") != null) {
                ComponentParameter ptr = (ComponentParameter) f.get("componentType", null);
                componentType = (Class<? extends Entity>) ptr.getEnumValue().getSelectedItem();
                super.removeControlParameter(ptr);
            }

            // The stored case-sensitivity flag is copied into a parameter created under the
            // current name, and the old parameter is removed.
            if (oc.getField("cpCaseSens") != null) {
                BooleanParameter param = (BooleanParameter) f.get("cpCaseSens", null);
                boolean value = param.getBooleanValue();
                super.removeControlParameter(param);

                // Replace the old parameter with one under the current name.
                this.cpCaseSens = new BooleanParameter(this, "caseSensitivenss");
                this.cpCaseSens.setValue(value ? Boolean.TRUE : Boolean.FALSE);
            }

            aggreedList = (TableParameter) f.get("aggreedList", null);
            // The column count tells the stored layout apart: one column held only values, two
            // held class and value, three is the current layout and is kept as read.
            if (aggreedList.getTableModel().getColumnCount() == 1) {
                TableParameter old_aggreedList = (TableParameter) f.get("aggreedList", null);
                // Example: a one-column table with rows "X" and "Y" and a stored wall class
                // becomes rows (SWall, default property, "X") and (SWall, default property, "Y").
                aggreedList = new TableParameter(this, "constructionTypeList", columnNames);

                DefaultTableParameterModel model = aggreedList.getTableModel();
                DefaultTableParameterModel old_model = old_aggreedList.getTableModel();
                Vector<Object> row;
                for (int i = 0; i < old_model.getRowCount(); i++) {
                    // componentType, 0
                    row = new Vector<>(3);
                    row.add(0, componentType);
                    // property, 1
                    row.add(1, CheckedProperty.defaultProperty);
                    // constructionType, 2
                    row.add(2, old_model.getValueAt(i, 0));
                    model.addRow(row);
                }
                super.removeControlParameter(old_aggreedList);
            } else if (aggreedList.getTableModel().getColumnCount() == 2) {
                // Example: a two-column row (SWall, "X") becomes (SWall, default property, "X");
                // the class column is copied as stored.
                TableParameter old_aggreedList = (TableParameter) f.get("aggreedList", null);
                aggreedList = new TableParameter(this, "constructionTypeList", columnNames);

                DefaultTableParameterModel model = aggreedList.getTableModel();
                DefaultTableParameterModel old_model = old_aggreedList.getTableModel();
                Vector<Object> row;
                for (int i = 0; i < old_model.getRowCount(); i++) {
                    // componentType, 0
                    row = new Vector<>(3);
                    row.add(0, old_model.getValueAt(i, 0));
                    // property, 1
                    row.add(1, CheckedProperty.defaultProperty);
                    // constructionType, 2
                    row.add(2, old_model.getValueAt(i, 1));
                    model.addRow(row);
                }
                super.removeControlParameter(old_aggreedList);
            }

            // Re-add the control parameters in a fixed order.
            for (ConstraintParameter param : super.getControlParameters()) {
                // All control parameters are removed and the three current ones are added back in
                // a fixed order: filter, agreed list, case sensitivity.
                super.removeControlParameter(param);
            }

            // The data source requirement is set again here because a table converted above is
            // newly created.
            aggreedList.setDataSourceRequirement(DataSourceRequirements.COMPONENT_PROPERY_VALUES);

            super.addControlParameter(cpFilterParameter);
            super.addControlParameter(aggreedList);
            super.addControlParameter(cpCaseSens);
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    @Override
    public void preCheck() {
        super.preCheck();
        // Dropping the map makes getPropertiesForClass start over from the current table rows for
        // the coming run.
        propertiesCache = null;
    }

    /**
     * Returns the distinct non-null properties of every row whose class is the given class or one
     * of its superclasses; with no such row the array is empty.
     */
    private CheckedProperty[] getPropertiesForClass(Class<? extends Entity> clazz) {

        if (propertiesCache == null) {
            propertiesCache = new HashMap<>();
        }

        CheckedProperty[] array = propertiesCache.get(clazz);
        if (array == null) {
            DefaultTableParameterModel model = aggreedList.getTableModel();
            HashSet<CheckedProperty> values = new HashSet<>();

            // Example: rows (Entity, TYPE), (SWall, TYPE) and (SWall, P.Q) give a wall class the
            // two properties TYPE and P.Q, since the set drops the duplicate TYPE.
            for (int i = 0; i < model.getRowCount(); i++) {

                Class<? extends Entity> compareClazz = (Class<? extends Entity>) model.getValueAt(i, 0);

                if (compareClazz != null && compareClazz.isAssignableFrom(clazz)) {
                    CheckedProperty property = (CheckedProperty) model.getValueAt(i, 1);

                    if (property != null) {
                        values.add(property);
                    }
                }
            }
            array = values.toArray(new CheckedProperty[values.size()]);
        }
        return array;
    }

    @Override
    public void check(Entity entity) {
        // Entities whose class does not match column 0 of any row are not checked; classesFilter
        // must have been built by initEntityFilter first.
        if (!classesFilter.accept(entity)) {
            return;
        }

        CheckedProperty[] properties = getPropertiesForClass(entity.getClass());
        for (int i = 0; i < properties.length; i++) {
            // More than one property for the class makes the report group issues into a
            // subcategory per property.
            checkEntityValue(entity, properties[i], properties.length > 1);
        }
    }


    /**
     * Reports a missing value or a value not accepted by any matching row; a value accepted by a
     * row is not reported.
     */
    private void checkEntityValue(Entity entity, CheckedProperty property, boolean multiProperty) {
        String value = property.resolveValue(entity);

        // resolveValue also returns null for an empty string or the undefined-type marker, so
        // these count as no value.
        if (value == null) {

            // special handling when the checked classification is not loaded
            if (property.getType() == CheckedProperty.Type.Classification
                && ClassificationPlugin.getInstance().getClassification(property.toString()) == null) {
                ProblemFactory.createMissingClassificationProblemWithName(this, property.toString());
                return;
            }

            reportNoValue(entity, property, multiProperty);
            return;
        }

        boolean applicable = false;
        DefaultTableParameterModel model = aggreedList.getTableModel();

        // The first row that accepts the value ends the search; when none does, the value is
        // reported as unknown.
        for (int i = 0; i < model.getRowCount(); i++) {
            Class<? extends Entity> compareClazz = (Class<? extends Entity>) model.getValueAt(i, 0);

            // Accepted values come from rows whose class is the entity's class or a superclass of
            // it, as in getPropertiesForClass. The row's property column is not compared, so a
            // value listed for a matching class under any property passes.
            if (compareClazz != null && compareClazz.isAssignableFrom(entity.getClass())
                && ConstraintUtils.isValueIncluded((String) model.getValueAt(i, 2), value,
                cpCaseSens.getBooleanValue())) {
                applicable = true;
                break;
            }
        }

        if (applicable) {
            return;
        }

        // Example: a wall with value "X" for TYPE gives the category key "UNKNOWN_VALUES" plus the
        // class text, and the problem key that text plus "TYPE" plus "X", so each class, property
        // and value gets its own key.
        String categoryKey = "UNKNOWN_VALUES" + entity.getClass().toString();
        String subCategoryKey = categoryKey + property.toString();
        Problem issue = createProblem(subCategoryKey + value, IssueSeverity.NORMAL);

        // Message parameters in order: the value, the property text and the localized class name.
        Object[] params = new Object[] {value, property.toString(), SEntity.getLocalizedClassName(entity.getClass())};
        issue.setName(value);
        issue.addEntity(entity);
        issue.setGeneratedComment(getString("problemUnknownValueComment", params));

        ProblemCategory category = getCategory(categoryKey);
        // With several properties per class, issues go into a subcategory named after the
        // property; with one, they go straight into the class's category.
        if (multiProperty) {
            category.setName(getString("categoryUnknownValueName", params));
            ProblemCategory suggestionSubCategory = getSubCategory(subCategoryKey, category);
            suggestionSubCategory.setName(property.toString());
            suggestionSubCategory.addIssue(issue);
        } else {
            category.setName(getString("categoryUnknownPropertyValueName", params));
            category.addIssue(issue);
        }
    }

    /**
     * Files a problem for an entity whose property resolves to no value, keyed by property and
     * then by class.
     */
    private void reportNoValue(Entity entity, CheckedProperty property, boolean multiProperty) {

        // All no-value issues share this one category key, unlike unknown values, which are
        // grouped by class.
        String categoryKey = "NO_VALUE";
        String subCategoryKey = categoryKey + property.toString();

        // Example: a wall with no TYPE value gives the key "NO_VALUE" + "TYPE" + the class text,
        // one key for each property and class.
        Problem issue = createProblem(subCategoryKey + entity.getClass().toString(), IssueSeverity.NORMAL);

        Object[] params = new Object[] {SEntity.getLocalizedClassName(entity.getClass()), property.toString()};
        issue.setName(getString("problemNoValueName", params));
        issue.addEntity(entity);
        issue.setGeneratedComment(getString("problemNoValueComment", params));

        ProblemCategory category = getCategory(categoryKey);
        if (multiProperty) {
            category.setName(getString("categoryNoValueName"));
            ProblemCategory suggestionSubCategory = getSubCategory(subCategoryKey, category);
            suggestionSubCategory.setName(property.toString());
            suggestionSubCategory.addIssue(issue);
        } else {
            category.setName(getString("categoryNoPropertyValueName", params));
            category.addIssue(issue);
        }
    }

    @Override
    public ConstraintParameter[] getReportParameters() {
        // Returns null when the rule has not been checked or no product model is loaded.
        if (!super.isChecked() || ProductModelFactory.getInstance().getModel() == null) {
            return null;
        }

        Vector<ConstructionTypeCount> valueCountArray = new Vector<>();
        // The class filter is rebuilt so the report follows the current table rows.
        initEntityFilter();
        for (Class<? extends Entity> compClazz
            : (Collection<Class<? extends Entity>>) (Collection) classesFilter.getClasses()) {
            if (compClazz != null) {
                // For each checked class and each property found for it, counts are added to the
                // same growing list.
                CheckedProperty[] properties = getPropertiesForClass(compClazz);

                for (CheckedProperty property : properties) {
                    valueCountArray = collectValueCounts(compClazz, property, valueCountArray);
                }
            }
        }

        List<Object[]> reportValueCounts = new ArrayList<>();
        for (ConstructionTypeCount vc : valueCountArray) {
            Object[] data = {vc.getComponentType(), vc.getPropertyName(), vc.getValue(),
                Integer.valueOf(vc.getCount())};
            reportValueCounts.add(data);
        }

        // Report table with four columns; each row holds class, property text, value and count.
        TableParameter par = new TableParameter(this, "par", new String[] {
            "componentType", "property", "constructionType", "nameCount"
        });
        super.removeControlParameter(par);

        Object[][] tableData = reportValueCounts.toArray(new Object[reportValueCounts.size()][]);
        // Rows are sorted by the text of their cells, so the report order does not depend on model
        // order.
        Arrays.sort(tableData, StringUtils.getToStringArrayComparator());
        for (int i = 0; i < tableData.length; i++) {
            par.getTableModel().addRow(tableData[i]);
        }

        return new ConstraintParameter[] {
        par
        };
    }

    /**
     * Counts the entities of the given class by the values of the given property.
     *
     * @param clazz checked class
     * @param property checked property
     * @param valueCountArray Values counters
     * @return array of the number of times the property values can be found
     */
    private Vector<ConstructionTypeCount> collectValueCounts(Class<? extends Entity> clazz,
        CheckedProperty property, Vector<ConstructionTypeCount> valueCountArray) {

        // Counts are matched on the property text, so two properties with the same text share
        // counters for a class.
        String propertyName = property.toString();
        EntityFilterInterface entityFilter = cpFilterParameter.getFilter();

        // Entities that fail the user filter are skipped, so the counts cover only what the rule
        // checks.
        for (Enumeration<?> i = getTargetModel().getEntities(clazz); i.hasMoreElements();) {
            Entity entity = (Entity) i.nextElement();
            if (!entityFilter.accept(entity)) {
                continue;
            }

            // A null value is counted as well; the null-tolerant equals groups all entities
            // without a value into one counter.
            String value = property.resolveValue(entity);

            ConstructionTypeCount counter = null;
            // Linear search for a counter with the same class, compared by identity, the same
            // property text and the same value; a match is incremented and the search stops.
            for (ConstructionTypeCount valueCount : valueCountArray) {
                String nextTargetValue = valueCount.getValue();
                if (valueCount.getComponentClass() == clazz
                    && propertyName.equals(valueCount.getPropertyName())
                    && org.apache.commons.lang.StringUtils.equals(nextTargetValue, value)) {
                    counter = valueCount;
                    counter.increment();
                    break;
                }
            }

            // Example: values "A", "A", "B" for one class and property give counters A=2 and B=1.
            if (counter == null) {
                counter = new ConstructionTypeCount(clazz, propertyName, value);
                counter.increment();
                valueCountArray.add(counter);
            }
        }
        return valueCountArray;
    }

    @Override
    public boolean isEvaluationPossible() {
        // An empty comment means nothing prevents evaluation.
        return getIrrelevantComment().length() == 0;
    }

    @Override
    public String getIrrelevantComment() {
        // A problem found with the filter settings is returned before the classes are examined.
        String errorString = ConstraintUtils.getCommonIrrelevantComment(cpFilterParameter);
        if (!errorString.isEmpty()) {
            return errorString;
        }

        // The class list comes from column 0 of the current rows, so the filter is rebuilt first.
        initEntityFilter();
        Collection<Class<? extends Entity>> classes =
            (Collection<Class<? extends Entity>>) (Collection) classesFilter.getClasses();
        errorString = ConstraintUtils.getCommonIrrelevantComment(classes.toArray(new Class[classes.size()]));
        return errorString;
    }

    @Override
    public void convertDataSourceSolution(DataSourceSolution solution, TableParameter tableParameter) {
        DefaultTableParameterModel externalTable = solution.getTableModel();
        DefaultTableParameterModel model = tableParameter.getTableModel();

        // Existing rows are replaced, not merged, by the imported rows.
        model.setRowCount(0);

        for (int i = 0; i < externalTable.getRowCount(); i++) {
            String one = (String) externalTable.getValueAt(i, 0);
            String two = (String) externalTable.getValueAt(i, 1);
            String three = (String) externalTable.getValueAt(i, 2);

            // Rows with an empty or blank class, property or value are skipped.
            if (one == null || one.trim().length() == 0
                || two == null || two.trim().length() == 0 || three == null
                || three.trim().length() == 0) {
                continue;
            }

            String boClassName = one.trim();
            String property = two.trim();
            String constructionType = three.trim();

            // A class name that does not resolve leaves boClass null, and the row is then dropped
            // below.
            Class<?> boClass = BuildingIndustryDomains.getClass(boClassName);
            CheckedProperty cProperty = null;

            // An identification type whose text equals the property, ignoring case, is taken
            // first; the loop does not stop, so a later match would replace an earlier one.
            for (IdentificationType idType : IdentificationType.getIdentificationValues()) {
                if (idType.toString().equalsIgnoreCase(property)) {
                    cProperty = new CheckedProperty(CheckedProperty.Type.IdentificationType, idType);
                }
            }

            // The dot splits property-set and property names; the "C$" prefix forces the text to
            // be read as a classification name.
            int index = property.indexOf('.');
            // Classifications may be given with a "C$" prefix
            boolean isClassification = property.startsWith("C$");
            // Example: "Pset.Name" has its dot at 4, below 9 - 2, and becomes PropertySet {"Pset",
            // "Name"}; "A.b" has its dot at 1, not below 1, and so is taken as a classification.
            if (cProperty == null && index > 0 && index < property.length() - 2 && !isClassification) {
                String psetName = property.substring(0, index);
                String psetPropertyName = property.substring(index + 1);
                String[] name = new String[] {psetName, psetPropertyName};
                cProperty = new CheckedProperty(CheckedProperty.Type.PropertySet, name);
            }

            // Text not read as an identification type or a property set names a classification,
            // with any "C$" prefix removed: "C$Abc" becomes "Abc".
            if (cProperty == null) {
                if (isClassification) {
                    property = property.substring(2);
                }
                cProperty = new CheckedProperty(CheckedProperty.Type.Classification, property);
            }

            if (cProperty != null && boClass != null) {
                Vector<Object> csvRow = new Vector<>();
                csvRow.add(0, boClass);
                csvRow.add(1, cProperty);
                csvRow.add(2, constructionType);
                model.addRow(csvRow);
            }
        }
    }

    @Override
    protected Class<Entity> getCheckedClass() {
        return Entity.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter() {
        // Both filters must accept: the entity's class matches a row, and it passes the user
        // filter; initEntityFilter must have run so classesFilter is set.
        AndFilter filter = new AndFilter();
        filter.addFilter(classesFilter);
        filter.addFilter(cpFilterParameter.getFilter());

        return filter;
    }

    @Override
    public void initEntityFilter() {
        // Column 0 of the agreed list supplies the classes that are checked.
        classesFilter = new CheckedClassesFilter(aggreedList, 0);
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter inferred at the call site lets any throwable, checked
        // ones included, leave a method that declares none; the declared return type lets callers
        // write "throw".
        throw (T) thrown;
    }

    /**
     * Describes what a table row checks: an identification type, a property-set and property name
     * pair, or a classification name, and turns it into a string value for an entity.
     */
    private static final class CheckedProperty implements Serializable {
        private static final long serialVersionUID = -5731077344898805390L;
        /**
         * Used for new and converted rows: the TYPE identification value.
         */
        private static final CheckedProperty defaultProperty = new CheckedProperty(Type.IdentificationType,
            IdentificationType.TYPE);

        enum Type {
            IdentificationType, PropertySet, Classification
        }

        private Type type;
        private Object value;

        /**
         * Set only for classification properties; serialization stores the classification name in
         * this field.
         */
        private String classificationName = null;

        private CheckedProperty(Type type, Object value) {
            this.type = type;
            this.value = value;

            // For a classification the value must be a String, since it is cast here and used as
            // the name.
            if (type == Type.Classification) {
                classificationName = (String) value;
            }
        }

        private Type getType() {
            return type;
        }

        /**
         * A non-null stored classificationName makes the property a classification; otherwise type
         * and value are read from their own fields.
         */
        @SuppressWarnings("cast")
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            ObjectInputStream.GetField f = in.readFields();
            ObjectStreamClass oc = f.getObjectStreamClass();

            if (oc.getField("classificationName") != null) {
                classificationName = (String) f.get("classificationName", null);
                if (classificationName != null) {
                    type = Type.Classification;
                    value = classificationName;
                }
            }

            if (type == null || value == null) {
                type = (Type) f.get("type", null);
                value = f.get("value", null);
            }
        }

        /**
         * A classification is written with type and value set to identification TYPE, and only
         * classificationName carries the name; the finally block puts the fields back even if
         * writing fails.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            String tmpClassificationName = null;

            if (classificationName != null) {
                tmpClassificationName = classificationName;

                type = Type.IdentificationType;
                value = IdentificationType.TYPE;
            }

            try {
                out.defaultWriteObject();
            } finally {
                if (tmpClassificationName != null) {
                    type = Type.Classification;
                    value = tmpClassificationName;
                }
            }
        }

        /**
         * Returns null when no value can be found: for an unloaded classification, a missing
         * property, an empty string or the undefined-type marker.
         */
        private String resolveValue(Entity e) {
            String result = null;
            switch (type) {
                case IdentificationType:
                    IdentificationType globalId = (IdentificationType) value;
                    result = globalId.getStringValue(e);
                    break;

                case PropertySet:
                    String[] names = (String[]) value;
                    Object propertyValue = e.getPropertyValue(names[0], names[1]);
                    // Boolean property values become the localized TRUE or FALSE text, so agreed
                    // values are compared with that text.
                    if (propertyValue instanceof Boolean) {
                        propertyValue = SaeRes.getString(((Boolean) propertyValue).booleanValue()
                            ? "TRUE"
                            : "FALSE");
                    }
                    result = propertyValue != null ? propertyValue.toString() : null;
                    break;

                case Classification:
                    Classification classification = ClassificationPlugin.getInstance().getClassification(
                        value.toString());
                    if (classification != null) {
                        result = classification.getClassification(e);
                    }
                    break;

                default:
                    break;
            }

            if (result == null || (result.length() == 0 || result.equals(ConstraintUtils.getUndefinedType()))) {
                result = null;
            }
            return result;
        }

        @Override
        public String toString() {
            String result = null;
            switch (type) {
                case IdentificationType:
                    // Gives the text used for matching counts, grouping problems and display: the
                    // identification type or classification name as is, and "set.property" for a
                    // property set.
                    result = value.toString();
                    break;

                case PropertySet:
                    String[] names = (String[]) value;
                    result = names[0] + "." + names[1];
                    break;

                case Classification:
                    result = value.toString();
                    break;

                default:
                    break;
            }
            return result;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            // The value is wrapped in an array so deepHashCode hashes a String[] value by its
            // contents, keeping it consistent with equals below.
            result = prime * result + ((value == null) ? 0 : Arrays.deepHashCode(new Object[] {value}));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CheckedProperty other = (CheckedProperty) obj;
            if (type != other.type)
                return false;
            // deepEquals on wrapped values compares property-set name arrays element by element,
            // so {"A","B"} equals another {"A","B"}.
            if (value == null) {
                if (other.value != null)
                    return false;
            } else if (!Arrays.deepEquals(new Object[] {value}, new Object[] {other.value}))
                return false;
            return true;
        }
    }

    /**
     * Lists the values found on model entities for the editor; clazz and checkedProperty are set
     * by ValueCellEditor for each edit.
     */
    private class ValueListModel extends AbstractComboBoxPanelModel {
        private static final long serialVersionUID = 1L;
        private Class<? extends Entity> clazz = null;
        private CheckedProperty checkedProperty = null;

        @Override
        protected Class<? extends Entity> getInfoClass() {
            return clazz;
        }

        @Override
        protected Object getInfoValue(Object object) {
            String value = null;
            // Only entities resolve to a value, and only once both the class and the property are
            // set; otherwise no value is given.
            if (clazz != null && object instanceof Entity && checkedProperty != null) {
                value = checkedProperty.resolveValue((Entity) object);
            }
            return value;
        }
    }

    /**
     * Editor for column 2 that offers values from the model for the row being edited.
     */
    private class ValueCellEditor extends ComboBoxPanelCellEditor {
        private static final long serialVersionUID = 1L;
        private final ValueListModel listModel;
        private final TableModel tableModel;

        private ValueCellEditor(TableModel tableModel) {
            this(tableModel, new ValueListModel());
        }

        /**
         * The same list model serves as both models of the combo panel.
         */
        private ValueCellEditor(TableModel tableModel, ValueListModel listModel) {
            super(listModel, listModel, true);
            this.listModel = listModel;
            this.tableModel = tableModel;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Component getTableCellEditorComponent(JTable table, Object object, boolean isSelected,
            int row, int column) {

            Class<? extends Entity> clazz = (Class<? extends Entity>) tableModel.getValueAt(row, 0);
            CheckedProperty checkedProperty = (CheckedProperty) tableModel.getValueAt(row, 1);

            // The shared list model is repointed to the edited row's class and property before the
            // combo is built, so each row offers its own values.
            listModel.clazz = clazz;
            listModel.checkedProperty = checkedProperty;

            return super.getTableCellEditorComponent(table, object, isSelected, row, column);
        }

    }

    /**
     * Lets the user pick one of the three property kinds through radio buttons that switch cards,
     * and builds the chosen CheckedProperty from the combos.
     */
    private final class CheckedPropertyDialog extends OkCancelDialog implements ActionListener, ItemListener {
        private static final long serialVersionUID = 1L;

        private final JRadioButton identityRB =
            new JRadioButton(ConstructionTypesFromAgreedListConstraint.this.getString(
                "CheckedPropertyDialog.identityRB.NAME"));
        private final JRadioButton psetRB = new JRadioButton(ConstructionTypesFromAgreedListConstraint.this.getString(
            "CheckedPropertyDialog.psetRB.NAME"));
        private final JRadioButton classificationRB =
            new JRadioButton(ConstructionTypesFromAgreedListConstraint.this.getString(
                "CheckedPropertyDialog.Classification"));

        private final JComboBox<IdentificationType> propertyCombo =
            new JComboBox<>(IdentificationType.getIdentificationValues());
        private final JComboBox<String> psetNameCombo;
        private final JComboBox<String> psetPropertyNameCombo = new JComboBox<>();
        private final JComboBox<String> classificationCombo;

        private final CardLayout cardLayout = new CardLayout();
        private final JPanel cardPanel = new JPanel(cardLayout);
        /**
         * Maps each property-set name found on model entities of the row's class to its sorted
         * property names.
         */
        private final HashMap<String, TreeSet<String>> propertyNamesMap = new HashMap<>(101);

        @SuppressWarnings("unchecked")
        private CheckedPropertyDialog(Class<? extends Entity> clazz, CheckedProperty property) {
            super(ConstructionTypesFromAgreedListConstraint.this.getString("CheckedPropertyDialog.TITLE"));

            // Classification names come from the loaded classifications; the combo is editable so
            // names not loaded can still be typed.
            Vector<String> classifications = new Vector<>();
            for (Classification cls
                : (Collection<Classification>) (Collection) ClassificationPlugin.getInstance().getClassifications()) {
                classifications.add(cls.getName());
            }
            this.classificationCombo = new JComboBox<>(classifications);
            this.classificationCombo.setEditable(true);

            // The map must be filled before the set-name combo is built from its keys.
            populatePropertyNameMap(clazz);

            Set<String> psetNames = propertyNamesMap.keySet();
            String[] psetNameArray = psetNames.toArray(new String[psetNames.size()]);
            this.psetNameCombo = new JComboBox<>(psetNameArray);
            // The property-name combo starts with the names of the first set, before item
            // listeners are attached.
            if (psetNameArray.length > 0) {
                refreshPropertyNames(psetNameArray[0]);
            }
            this.psetNameCombo.addItemListener(this);
            this.psetPropertyNameCombo.addItemListener(this);

            ButtonGroup grp = new ButtonGroup();
            grp.add(identityRB);
            grp.add(psetRB);
            grp.add(classificationRB);

            identityRB.setFocusPainted(false);
            psetRB.setFocusPainted(false);
            classificationRB.setFocusPainted(false);

            if (property.type == CheckedProperty.Type.IdentificationType) {
                identityRB.setSelected(true);
                propertyCombo.setFocusable(false);
                propertyCombo.setSelectedItem(property.value);
            } else if (property.type == CheckedProperty.Type.PropertySet) {
                psetRB.setSelected(true);
                String[] names = (String[]) property.value;

                // A stored set or property name missing from the model is added to its combo so
                // the current choice can still be shown and kept.
                if (!psetNames.contains(names[0])) {
                    psetNameCombo.addItem(names[0]);
                }

                psetNameCombo.setSelectedItem(names[0]);

                TreeSet<String> setProperties = propertyNamesMap.get(names[0]);
                if (setProperties == null || !setProperties.contains(names[1])) {
                    psetPropertyNameCombo.addItem(names[1]);
                }

                psetPropertyNameCombo.setSelectedItem(names[1]);
            } else if (property.type == CheckedProperty.Type.Classification) {
                classificationRB.setSelected(true);
                classificationCombo.setSelectedItem(property.value);
            }

            psetNameCombo.setEditable(true);
            psetPropertyNameCombo.setEditable(true);
            // The selected radio button must be set before this, since getCustomComponent shows
            // the card for the selected button.
            initialize();

            // Action listeners are added after setup so the choices made above do not switch
            // cards.
            identityRB.addActionListener(this);
            psetRB.addActionListener(this);
            classificationRB.addActionListener(this);
        }

        @Override
        protected JComponent getCustomComponent() {
            JPanel propertyGroupPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 1, 1);

            propertyGroupPanel.add(identityRB, gbc);
            ++gbc.gridy;
            propertyGroupPanel.add(psetRB, gbc);
            ++gbc.gridy;
            gbc.weighty = 1;
            gbc.insets.bottom = 5;

            propertyGroupPanel.add(classificationRB, gbc);
            // Each card is keyed by its radio button's text, the key actionPerformed uses to show
            // it.
            cardPanel.add(createIdentityPanel(), identityRB.getText());
            cardPanel.add(createPropertySetPanel(), psetRB.getText());
            cardPanel.add(createClassificationPanel(), classificationRB.getText());

            if (identityRB.isSelected()) {
                cardLayout.show(cardPanel, identityRB.getText());
            } else if (psetRB.isSelected()) {
                cardLayout.show(cardPanel, psetRB.getText());
            } else if (classificationRB.isSelected()) {
                cardLayout.show(cardPanel, classificationRB.getText());
            }

            propertyGroupPanel.setBorder(BorderFactory.createTitledBorder(
                ConstructionTypesFromAgreedListConstraint.this.getString("CheckedPropertyDialog.PropertyGroup")));
            cardPanel.setBorder(BorderFactory.createTitledBorder(
                ConstructionTypesFromAgreedListConstraint.this.getString("CheckedPropertyDialog.Property")));

            JPanel content = new JPanel(new BorderLayout(5, 0));
            content.add(propertyGroupPanel, BorderLayout.WEST);
            content.add(cardPanel, BorderLayout.CENTER);

            return content;
        }

        private JPanel createIdentityPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 1, 1);
            panel.add(new JLabel(ConstructionTypesFromAgreedListConstraint.this.getString(
                "CheckedPropertyDialog.Property")), gbc);
            ++gbc.gridx;
            gbc.weightx = 1;
            gbc.insets.right = 10;

            panel.add(propertyCombo, gbc);
            return panel;
        }

        private JPanel createPropertySetPanel() {
            JPanel panel = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 1, 1);
            panel.add(new JLabel(ConstructionTypesFromAgreedListConstraint.this.getString(
                "CheckedPropertyDialog.PropertySet")), gbc);
            ++gbc.gridy;
            gbc.insets = new Insets(10, 10, 0, 0);
            panel.add(new JLabel(ConstructionTypesFromAgreedListConstraint.this.getString(
                "CheckedPropertyDialog.PropertyName")), gbc);
            ++gbc.gridy;
            gbc.weighty = 1;
            panel.add(new JPanel(), gbc);

            gbc = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 1, 1);
            panel.add(psetNameCombo, gbc);

            ++gbc.gridy;
            gbc.insets.top = 10;
            gbc.weighty = 1;
            panel.add(psetPropertyNameCombo, gbc);

            return panel;
        }

        private JPanel createClassificationPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 1, 1);
            panel.add(new JLabel(ConstructionTypesFromAgreedListConstraint.this.getString(
                "CheckedPropertyDialog.Classification")),
                gbc);
            ++gbc.gridx;
            gbc.insets.right = 10;
            gbc.weightx = 1;
            panel.add(classificationCombo, gbc);

            ++gbc.gridy;
            panel.add(new JPanel(), gbc);
            return panel;
        }

        /**
         * Returns null when no button is selected or a property-set name is blank after trimming;
         * a missing classification choice becomes an empty name.
         */
        private CheckedProperty getSelectedProperty() {
            if (identityRB.isSelected()) {
                IdentificationType valueType = (IdentificationType) propertyCombo.getSelectedItem();
                return new CheckedProperty(CheckedProperty.Type.IdentificationType, valueType);
            } else if (psetRB.isSelected()) {
                Object pSet = psetNameCombo.getSelectedItem();
                Object pSetName = psetPropertyNameCombo.getSelectedItem();

                if (pSet != null && pSetName != null) {
                    String psetName = pSet.toString().trim();
                    String psetPropertyName = pSetName.toString().trim();

                    if (psetName.length() > 0 && psetPropertyName.length() > 0) {
                        String[] names = new String[] {psetName, psetPropertyName};
                        return new CheckedProperty(CheckedProperty.Type.PropertySet, names);
                    }
                }
            } else if (classificationRB.isSelected()) {
                String classification = (String) classificationCombo.getSelectedItem();
                return new CheckedProperty(CheckedProperty.Type.Classification, classification != null
                    ? classification
                    : "");
            }
            return null;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() instanceof JRadioButton) {
                JRadioButton rb = (JRadioButton) e.getSource();
                cardLayout.show(cardPanel, rb.getText());
            }
        }

        /**
         * Only a change of set name refreshes the property names; changes in the property-name
         * combo have no effect.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            String selectedPSetName;
            if (e.getSource() == psetNameCombo) {
                selectedPSetName = (String) psetNameCombo.getSelectedItem();
                if (selectedPSetName == null) {
                    selectedPSetName = "";
                }
                refreshPropertyNames(selectedPSetName);
            }
        }

        /**
         * Clears the property-name combo and fills it with the sorted names of the given set,
         * selecting the first; an unknown set leaves it empty.
         */
        private void refreshPropertyNames(String pSetName) {
            TreeSet<String> properties = propertyNamesMap.get(pSetName);
            psetPropertyNameCombo.removeAllItems();
            if (properties != null && !properties.isEmpty()) {
                for (String property : properties) {
                    psetPropertyNameCombo.addItem(property);
                }
                psetPropertyNameCombo.setSelectedIndex(0);
            }
        }

        /**
         * Collects property-set names over all entities of the class in the loaded model, merging
         * the property names of sets with equal names; without a model the map stays empty.
         */
        private void populatePropertyNameMap(Class<? extends Entity> clazz) {
            Model model = (Model) ProductModelFactory.getInstance().getModel();
            if (model != null) {
                Enumeration<?> i = model.getEntities(clazz);
                while (i.hasMoreElements()) {
                    Iterator<?> extensions = ((Entity) i.nextElement()).getExtensionProperties();
                    while (extensions.hasNext()) {
                        Property p = (Property) extensions.next();
                        if (p instanceof PropertySet) {
                            PropertySet propertySet = (PropertySet) p;
                            String propertySetName = propertySet.getName();
                            // Property sets with this name are not offered.
                            if ("SMC_CLASSIFICATION".equals(propertySetName)) {
                                continue;
                            }
                            TreeSet<String> propertyNames = getPropertyNames(propertySet);
                            TreeSet<String> existingNames = propertyNamesMap.get(propertySetName);
                            if (existingNames != null) {
                                existingNames.addAll(propertyNames);
                            } else {
                                propertyNamesMap.put(propertySetName, propertyNames);
                            }
                        }
                    }
                }
            }
        }

        private TreeSet<String> getPropertyNames(PropertySet propertySet) {
            TreeSet<String> names = new TreeSet<>();

            for (Iterator<?> i = propertySet.getProperties(); i.hasNext();) {
                Property property = (Property) i.next();
                names.add(property.getName());
            }

            return names;
        }
    }

    /**
     * Shows classification properties whose classification is not loaded with the not-loaded text
     * appended; other cells are rendered as usual.
     */
    private final class ClassificationRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            if (value instanceof CheckedProperty) {
                CheckedProperty checkedProperty = (CheckedProperty) value;

                if (checkedProperty.getType() == CheckedProperty.Type.Classification) {
                    String classificationName = value.toString();
                    Classification classification =
                        ClassificationPlugin.getInstance().getClassification(classificationName);

                    if (classification == null) {
                        classificationName += " " + SaeRes.getString("ClassificationParameter."
                                + "ClassificationNotLoaded");
                    }

                    value = classificationName;
                }
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }
}
