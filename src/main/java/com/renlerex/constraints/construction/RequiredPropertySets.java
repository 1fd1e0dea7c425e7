/*
 * Checks components of the target model against a six-column table whose rows each name a
 * component class, a property set pattern, a property pattern, an existence rule and an optional
 * value condition. Problems are filed under categories for missing sets, properties and values,
 * for forbidden values and for wrong values. preCheck must run before check: it fills the rowValid
 * flags that check reads, and it reports sets or properties that no component of a class has. The
 * nested condition classes match values and supply Swing editors, readObject moves older stored
 * tables to the current layout and filter, and the tools panel colours matching components in the
 * 3D view.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.DateUtils;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.core.ui.DefaultModifiableTableModel;
import com.renlerex.saf.core.ui.SafDatePicker;
import com.renlerex.saf.core.ui.SafTable;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.typefilter.SpaceTypeFilter;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelhandling.ui.MaterialTableCellRenderer;
import com.renlerex.saf.plugins.selectionplugin.ui.ContainmentTree;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.ValueWithUnitField;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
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
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;
import javax.vecmath.Color3f;

/**
 * Rule that checks that components have the required property sets and properties.
 */
@ExtensionInterface
public class RequiredPropertySets extends DefaultRule {

    /**
     * Fixed stream identifier; readObject depends on instances stored under this identifier still
     * being accepted, which requires the value to stay unchanged.
     */
    private static final long serialVersionUID = -6455886664250272518L;
    /**
     * Column order of the rule table, used by index throughout: 0 component class, 1 property set
     * name, 2 property name, 3 existence key, 4 value condition, 5 visualization material.
     * readObject reapplies these ids after moving old tables to this layout.
     */
    private static final String[] columnIds = { "componentType", "propertySetName",
        "propertyName", "valueExists", "valueCondition", "visualization" };
    /**
     * Filter that limits which entities are checked. getEntityFilter hands out its filter, and
     * readObject rebuilds it from the old type column when a stored instance has no such field.
     */
    private FilterParameter rpFilter = new FilterParameter(this, "rpFilter");
    /**
     * Holds the rule rows. Its data-source requirement is set in the constructor and again in
     * readObject, because deserialization does not run this class's constructor.
     */
    private TableParameter cpRequiredPropertySets = new TableParameter(this, "requiredPropertySets", columnIds);
    /**
     * Index 4 matches "valueCondition" in columnIds, and index 5 below matches "visualization";
     * both must move together with columnIds.
     */
    protected static final int VALUECONDITIONSSCOLUMN = 4;
    protected static final int VISUALIZATIONCOLUMN = 5;
    /**
     * One applicability flag per table row, filled by preCheck and read by check. It is transient
     * and stays null until preCheck runs, so check needs preCheck first and needs the row count
     * unchanged in between.
     */
    private transient boolean[] rowValid = null;

    /**
     * Name of the length units.
     */
    private static final HashSet<String> lengthUnitNames = new HashSet<String>(Arrays.asList(new String[] {
        "mm", "cm", "m", "ft", "'", "ft-", "'-", "in", "inch", "\"" }));
    /**
     * Name of the area units.
     */
    private static final HashSet<String> areaUnitNames = new HashSet<String>(Arrays.asList(new String[] {
        "mm2", "cm2", "m2", "sq ft", "ft2", "'2", "sq in", "sq inch", "in2", "inch2", "\"2" }));

    /**
     * Name of the volume units.
     */
    private static final HashSet<String> volumeUnitNames = new HashSet<String>(Arrays.asList(new String[] {
        "mm3", "cm3", "m3", "cu ft", "ft3", "'3", "cu in", "cu inch", "in3", "inch3", "\"3", "l", "liters",
        "liter", "gal", "gallons", "gallon" }));

    /**
     * Constructs a new rule.
     */
    public RequiredPropertySets() {
        // Deserialization skips this constructor, so readObject repeats this call for stored
        // rules.
        cpRequiredPropertySets.setDataSourceRequirement(DataSourceRequirements.REQUIRED_PROPERTYSETS);
    }

    /**
     * Entities of any SEntity subclass are candidates; the table rows narrow them by exact class
     * later.
     */
    protected Class<? extends Entity> getCheckedClass() {
        return SEntity.class;
    }

    /**
     * Extends the superclass collection with components of every table class whenever a model-wide
     * missing-property-set problem exists. Such problems carry buildings rather than components,
     * so the components they stand for are collected from all loaded models here instead.
     */
    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> components) {
        super.collectComponentsFromModelWithFilter(components);
        DefaultTableParameterModel table = cpRequiredPropertySets.getTableModel();
        EntityFilterInterface filter = getEntityFilter();
        // The double cast through the raw Collection only changes the static element type; no
        // elements are converted.
        for (Problem problem : (Collection<Problem>)(Collection)getProblems()) {
            // Keys starting with "NO_PROPERTYSET" come from reportMissingPropertySet, for both its
            // per-entity and its model-wide form.
            if (problem.getKey().toString().startsWith("NO_PROPERTYSET")) {
                for (SModel model : (List<SModel>)(List)ProductModelHandlingPlugin.getInstance().getModels()) {
                    for (int i = 0; i < table.getRowCount(); i++) {
                        // Adds every entity of the row's class that passes the rule filter; this
                        // runs once per matching problem, per model and per row.
                        model.findAll((Class)table.getValueAt(i, 0), filter, true, components);
                    }
                }
            }
        }
    }

    /**
     * Widens the superclass result with contained components that the model-wide problems stand
     * for. Global missing-set and missing-property problems are attached to SBuilding entities, so
     * each flagged building is expanded into its contained children that lack the property of a
     * matching row.
     */
    @Override
    public Collection<Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity) {
        // A HashSet, so a component reached through several problems or rows is listed once.
        Collection<Entity> result = new HashSet<Entity>(super
            .getComponentsWithProblems(state, severity));
        DefaultTableParameterModel table = cpRequiredPropertySets.getTableModel();
        for (Problem problem : (Collection<Problem>)(Collection)getProblems()) {
            // A null severity accepts every problem; otherwise only problems of exactly that
            // severity are used.
            if (severity != null && severity != problem.getSeverity()) {
                continue;
            }
            Collection<? extends Entity> problemEntities;
            // With no state given, every entity except those in the INFORMATION decision state is
            // taken.
            if (state != null) {
                problemEntities = problem.getEntitiesWithState(state);
            } else {
                problemEntities = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
            }
            for (Entity problemEntity : problemEntities) {
                // Only buildings are expanded; other problem entities are already covered by the
                // superclass result.
                if (problemEntity instanceof SBuilding) {
                    // Follows SContains relations with the depth bound Integer.MAX_VALUE, so
                    // components nested at any level below the building are reached.
                    SortedSet<SEntity> children = (SortedSet<SEntity>)(SortedSet)problemEntity.getRelated(
                        SContains.class, true, SEntity.class, Integer.MAX_VALUE);
                    for (SEntity child : children) {
                        for (int i = 0; i < table.getRowCount(); i++) {
                            Class<? extends SEntity> componentClass =
                                (Class<? extends SEntity>)table.getValueAt(i, 0);
                            // Exact class equality, so a subclass of the row's class does not
                            // match the row.
                            if (!child.getClass().equals(componentClass)) {
                                continue;
                            }
                            String propertySetName = (String)table.getValueAt(i, 1);
                            String propertyName = (String)table.getValueAt(i, 2);
                            // The child is added when no property matching both name patterns is
                            // found; a child that does have it is left out, even if the problem
                            // was filed for its class.
                            Property property = findProperty(child, propertySetName, propertyName);
                            if (property == null) {
                                result.add(child);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityFilterInterface getEntityFilter() {
        // The filter comes from rpFilter, so changes made in that parameter take effect here
        // directly.
        return rpFilter.getFilter();
    }

    /**
     * Builds the editing table: column classes choose the editors and renderers registered below,
     * so the setColumnClass calls and the setDefaultEditor/setDefaultRenderer calls must agree.
     */
    protected void initUiComponents() {
        // New rows start as SSpace with blank names, the "optional" existence key, a match-any
        // StringCondition and no material, one value per column of columnIds.
        Object[] defaultRow = {
            SSpace.class, "", "", "optional", new StringCondition(), null //$NON-NLS-1$
        };
        ConstraintUtils.ClassTableSettingPanel panel =
            ConstraintUtils.setComponentTableParameterSettingsPanel(
                cpRequiredPropertySets,
                0,
                defaultRow,
                false /*extensive*/,
                true /*contains properties*/);
        cpRequiredPropertySets.setSettingParameterPanel(panel);
        JTable table = cpRequiredPropertySets.getTable();
        DefaultTableParameterModel model = (DefaultTableParameterModel)table.getModel();
        // Column classes are picked to route each column to its editor; column 4 is typed
        // EnumerationCondition even though cells hold any condition type, so every condition cell
        // gets the non-editing dummy editor below.
        model.setColumnClass(0, Class.class);
        model.setColumnClass(1, PropertySet.class);
        model.setColumnClass(2, Property.class);
        model.setColumnClass(3, String.class);
        model.setColumnClass(4, EnumerationCondition.class);
        model.setColumnClass(5, MaterialInfo.class);

        // The combo stores the plain keys "optional", "mustHave" and "mustNotHave" in the cells,
        // while both renderers show the localized text from getLocalizedExistsCondition.
        ExistenceTableRenderer existsRenderer = new ExistenceTableRenderer();
        ExistenceComboBoxRenderer existsComboRenderer = new ExistenceComboBoxRenderer();
        JComboBox existsCombo = new JComboBox();
        existsCombo.setRenderer(existsComboRenderer);
        existsCombo.addItem("optional");
        existsCombo.addItem("mustHave");
        existsCombo.addItem("mustNotHave");
        DefaultCellEditor existsChooser = new DefaultCellEditor(existsCombo);

        // Double clicks on columns 4 and 5 open the condition and material dialogs; those cells
        // cannot be edited inline.
        table.addMouseListener(new TableDoubleClickListener());

        // Condition and visualization cells are edited through dialogs opened by double click.
        DefaultCellEditor dummyEditor = new DefaultCellEditor(new JTextField()) {

            private static final long serialVersionUID = 1L;

            // Returning false for every event keeps JTable from starting an in-place editor on the
            // condition and material cells, leaving the double-click listener as the only way to
            // change them.
            @Override
            public boolean isCellEditable(EventObject anEvent) {
                return false;
            }
        };

        // Two list models share one type: one gathers property set names, the other plain property
        // names. Each editor reads the component class from column 0 of the edited row before
        // listing names.
        PropertyListModel psm = new PropertyListModel(PropertySet.class);
        PropertyListModel pm = new PropertyListModel(Property.class);
        table.setDefaultEditor(PropertySet.class, new PropertyListEditor(psm, model, 0));
        table.setDefaultEditor(Property.class, new PropertyListEditor(pm, model, 0));
        // Column 0 uses the shared class editor and renderer from ConstraintUtils; the flag passed
        // here is handed on unchanged.
        table.setDefaultEditor(Class.class, ConstraintUtils.getDefaultClassTableCellEditor(true));
        table.setDefaultEditor(String.class, existsChooser);
        table.setDefaultEditor(EnumerationCondition.class, dummyEditor);
        table.setDefaultEditor(MaterialInfo.class, dummyEditor);

        table.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
        table.setDefaultRenderer(String.class, existsRenderer);

        table.setDefaultRenderer(MaterialInfo.class, new MaterialTableCellRenderer());

        setIsCheckDecomposedParts(true);
    }

    /**
     * Custom deserialization that reads fields by name, so older stored forms can be loaded and
     * turned into the current table layout and filter. Stored instances without rpFilter had a
     * type column in the table and possibly a space-group setting.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = stream.readFields();
        ObjectStreamClass objectStreamClass = fields.getObjectStreamClass();

        // cpSpaceGroupsCheck exists only in older streams; getField returns null when the stream
        // class lacks it, so the value is read only if present.
        EnumerationParameter cpSpaceGroupsCheck = null;
        if (objectStreamClass.getField("cpSpaceGroupsCheck") != null) {
            cpSpaceGroupsCheck =
                (EnumerationParameter)fields.get("cpSpaceGroupsCheck", null);
        }

        // May be null for a stream that stored no table; the migration branch then creates an
        // empty one.
        cpRequiredPropertySets =
            (TableParameter)fields.get("cpRequiredPropertySets", null);
        // A stream without rpFilter marks the old layout, where column 1 held a type filter. Its
        // contents become ClassAndPropertyFilter entries before that column is dropped.
        if (fields.getObjectStreamClass().getField("rpFilter") == null) {
            // Create the filter and migrate the component types of the old table
            // to the new filter.
            rpFilter = new FilterParameter(this, "rpFilter");
            // Collects the migrated filters for all rows; one row may add none, one or several
            // entries.
            Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>(3);
            // Nothing to migrate, so a fresh table with the current columns is used, and the new
            // filter stays empty.
            if (cpRequiredPropertySets == null) {
                cpRequiredPropertySets = new TableParameter(this, "requiredPropertySets",
                    columnIds);
            } else {
                // Binds the stored table to this rule instance before its model is read.
                cpRequiredPropertySets.setRule(this);
                DefaultTableParameterModel table = cpRequiredPropertySets.getTableModel();
                // Declared outside the row loop, so once any SSpace row has produced a space
                // filter, later SSpace rows no longer add a plain class filter.
                boolean hasSpaceFilter = false;
                for (int row = 0; row < table.getRowCount(); row++) {
                    // Old layout: column 0 is the component class and column 1 the type object,
                    // which may be null.
                    Object typeObj = table.getValueAt(row, 1);
                    Object componentClassObj = table.getValueAt(row, 0);
                    Class<?> componentClass = null;
                    if (componentClassObj instanceof Class<?>) {
                        componentClass = (Class<?>)componentClassObj;
                    }

                    // SSpace rows with a SpaceTypeFilter turn each non-empty identification field
                    // into its own MATCHES filter. For example, number "A1" with empty type and
                    // name yields a single NUMBER filter.
                    if (componentClass == SSpace.class) {
                        if (typeObj instanceof SpaceTypeFilter) {
                            SpaceTypeFilter typeFilter = (SpaceTypeFilter)typeObj;

                            String identificationNumber = typeFilter.getNumber();
                            if (identificationNumber != null
                                && identificationNumber.length() > 0) {
                                ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                                f.setClazz(componentClass);
                                f.setPropertyReference(new IdentificationPropertyReference(
                                    IdentificationType.NUMBER));
                                f.setOperator(Operators.MATCHES);
                                f.setTargetValue(identificationNumber);
                                filters.add(f);
                            }
                            String identificationType = typeFilter.getTargetType();
                            if (identificationType != null && identificationType.length() > 0) {
                                ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                                f.setClazz(SSpace.class);
                                f.setPropertyReference(new IdentificationPropertyReference(
                                    IdentificationType.TYPE));
                                f.setOperator(Operators.MATCHES);
                                f.setTargetValue(identificationType);
                                filters.add(f);
                            }
                            String identificationName = typeFilter.getName();
                            if (identificationName != null && identificationName.length() > 0) {
                                ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                                f.setClazz(componentClass);
                                f.setPropertyReference(new IdentificationPropertyReference(
                                    IdentificationType.NAME));
                                f.setOperator(Operators.MATCHES);
                                f.setTargetValue(identificationName);
                                filters.add(f);
                            }

                            // Only null fields trigger this fallback; empty strings produce no
                            // filter above and do not reach this branch either.
                            if (identificationNumber == null && identificationType == null
                                && identificationName == null) {
                                // At least one filter is needed.
                                ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                                f.setClazz(componentClass);
                                filters.add(f);
                            }
                            hasSpaceFilter = true;
                        } else if (typeObj != null) {
                            ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                            f.setClazz(componentClass);
                            if (typeObj.toString().length() > 0) {
                                f.setPropertyReference(new IdentificationPropertyReference(
                                    IdentificationType.TYPE));
                                f.setOperator(Operators.MATCHES);
                                f.setTargetValue(typeObj.toString());
                            }
                            filters.add(f);
                            hasSpaceFilter = true;
                        }
                        // The old space-group choice applies only when its value component was
                        // enabled. ALSO_SPACEGROUPS adds a plain class filter if none exists yet;
                        // NO_SPACE_GROUPS requires the space-group type to be undefined;
                        // ONLY_SPACEGROUPS excludes spaces whose space-group type is undefined.
                        if (cpSpaceGroupsCheck != null
                            && cpSpaceGroupsCheck.getSettingParameterPanel().getValueComponent().isEnabled()) {
                            Object o = cpSpaceGroupsCheck.getEnumValue().getSelectedItem();
                            if ("ALSO_SPACEGROUPS".equals(o) && !hasSpaceFilter) {
                                ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                                f.setClazz(componentClass);
                                filters.add(f);
                            } else if ("NO_SPACE_GROUPS".equals(o)) {
                                ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                                f.setClazz(componentClass);
                                f.setPropertyReference(new IdentificationPropertyReference(
                                    IdentificationType.SPACE_GROUP_TYPE));
                                f.setOperator(Operators.IS_UNDEFINED);
                                filters.add(f);
                            } else if ("ONLY_SPACEGROUPS".equals(o)) {
                                ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                                f.setFilterState(ClassAndPropertyFilter.FilterState.exclude);
                                f.setClazz(componentClass);
                                f.setPropertyReference(new IdentificationPropertyReference(
                                    IdentificationType.SPACE_GROUP_TYPE));
                                f.setOperator(Operators.IS_UNDEFINED);
                                // The exclude entry is preceded by a plain include for the class
                                // when no space filter exists yet, so the exclusion has a set to
                                // subtract from.
                                if (!hasSpaceFilter) {
                                    ClassAndPropertyFilter f2 =
                                        new ClassAndPropertyFilter();
                                    f2.setClazz(componentClass);
                                    filters.add(f2);
                                }
                                filters.add(f);
                            }
                        } else if (!hasSpaceFilter) {
                            ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                            f.setClazz(componentClass);
                            filters.add(f);
                            hasSpaceFilter = true;
                        }
                    }
                    // Add other filters for other classes.
                    else {
                        // Non-space rows keep their class and, when the old type text is
                        // non-empty, match it against the TYPE identification.
                        ClassAndPropertyFilter f = new ClassAndPropertyFilter();
                        f.setClazz(componentClass);
                        if (typeObj != null && typeObj.toString().length() > 0) {
                            f.setPropertyReference(new IdentificationPropertyReference(
                                IdentificationType.TYPE));
                            f.setOperator(Operators.MATCHES);
                            f.setTargetValue(typeObj.toString());
                        }
                        filters.add(f);
                    }
                }
                // The filter is set once, after every row has been processed.
                rpFilter.setValue(filters);
                // The width is read before any change, so the two branches below act on the stored
                // width: a 7-column table loses its type column and becomes the current 6, and a
                // 5-column table gets an empty visualization cell appended.
                int columnCount = table.getColumnCount();
                // Remove the type column
                if (columnCount == 7 || columnCount == 6) {
                    Vector data = table.getDataVector();
                    for (int r = 0; r < data.size(); r++) {
                        Vector row = (Vector)data.get(r);
                        // Removing index 1 shifts every later cell one column left, which aligns
                        // the old cells with columnIds.
                        row.remove(1);
                    }
                }
                // Add the visualization column
                if (columnCount == 5) {
                    Vector data = table.getDataVector();
                    for (int r = 0; r < table.getRowCount(); r++) {
                        Vector row = (Vector)data.get(r);
                        row.add(null);
                    }
                }
                // Column identifiers are replaced only after the data vectors have been reshaped
                // to match.
                cpRequiredPropertySets.setColumnIDs(columnIds);
                // Convert PropertyConditions to conditions.
                for (int row = 0; row < table.getRowCount(); row++) {
                    Object valueAt = table.getValueAt(row, VALUECONDITIONSSCOLUMN);
                    if (valueAt instanceof PropertyCondition) {
                        PropertyCondition pc = (PropertyCondition)valueAt;
                        table.setValueAt(pc.toCondition(), row, VALUECONDITIONSSCOLUMN);
                    }
                    // Rows typed as the generic Entity are narrowed to SSpace.
                    if (table.getValueAt(row, 0) == Entity.class) {
                        table.setValueAt(SSpace.class, row, 0);
                    }
                }
            }
        } else {
            // Current form: the stored filter is used as is, and the stored table needs no
            // reshaping.
            rpFilter = (FilterParameter)fields.get("rpFilter", null);
        }

        // Every control parameter is removed and the two parameters are re-added, filter first and
        // table second, so the settings show them in that order whatever was stored.
        for (ConstraintParameter cp : getControlParameters()) {
            removeControlParameter(cp);
        }
        addControlParameter(rpFilter);
        // Make sure ordering is preserved.
        addControlParameter(cpRequiredPropertySets);

        cpRequiredPropertySets.setDataSourceRequirement(DataSourceRequirements.REQUIRED_PROPERTYSETS);
    }

    protected TableParameter getTableParameter() {
        return cpRequiredPropertySets;
    }

    /**
     * The tools panel is offered under the same conditions as evaluation.
     */
    public boolean hasToolsPanel() {
        return isEvaluationPossible();
    }

    /**
     * Returns the UI for the tools panel.
     * 
     * @return the UI for the tools panel
     */
    public ConstraintToolsPanel getToolsPanel() {
        // A new panel is built on each call, so it reflects the current table and target model.
        return new RequiredPropertySetsToolsPanel();
    }

    /**
     * Returns the localized strings for the value existence conditions.
     * 
     * @param existsCondition value existence condition ("mustHave", "mustNotHave" or "optional")
     * @return localized string describing the value existence condition
     */
    protected String getLocalizedExistsCondition(String existsCondition) {
        // Prefix test on the key: "optional".startsWith("opt") is true, and for "must" the first
        // test fails and "mustHave".startsWith("must") gives the "mustExists" text. A key matching
        // none is returned unchanged.
        if ("optional".startsWith(existsCondition)) { //$NON-NLS-1$
            return getString("optional"); //$NON-NLS-1$
        } else if ("mustHave".startsWith(existsCondition)) { //$NON-NLS-1$
            return getString("mustExists"); //$NON-NLS-1$
        } else if ("mustNotHave".startsWith(existsCondition)) { //$NON-NLS-1$
            return getString("mustNotExists"); //$NON-NLS-1$
        }
        return existsCondition;
    }

    @Override
    public boolean isEvaluationPossible() {
        // Evaluation is ruled out when the filter reports an irrelevance comment or the table has
        // no usable rows.
        if (ConstraintUtils.getCommonIrrelevantComment(rpFilter).length() > 0
            || ConstraintUtils.isEmpty(cpRequiredPropertySets)) {
            return false;
        }
        // Without a target model the method falls through and returns false.
        if (getTargetModel() != null) {
            DefaultTableParameterModel table = cpRequiredPropertySets.getTableModel();
            for (int i = 0; i < table.getRowCount(); i++) {
                Class<?> componentClass = (Class<?>)table.getValueAt(i, 0);
                // True as soon as one row's class has at least one component that passes the rule
                // filter; rows are scanned in table order.
                if (getTargetModel().getComponentCount(componentClass, getEntityFilter(), true) > 0) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Checks the same two parameters in the same order as isEvaluationPossible, so the first
     * blocking reason is the one reported. When neither gives a reason, a generic message naming
     * both parameters is returned.
     */
    public String getIrrelevantComment() {
        String commonIrrelevantComment =
            ConstraintUtils.getCommonIrrelevantComment(rpFilter);
        if (commonIrrelevantComment.length() > 0) {
            return commonIrrelevantComment;
        }
        commonIrrelevantComment = ConstraintUtils.getCommonIrrelevantComment(cpRequiredPropertySets);
        if (commonIrrelevantComment.length() > 0) {
            return commonIrrelevantComment;
        }
        return getString("irrelevantNothingToCheck", new Object[] { //$NON-NLS-1$
            rpFilter.getName(), cpRequiredPropertySets.getName()
        });
    }

    /**
     * Preprocesses the model data before the actual checking will be started. Determines which
     * table rows are applicable.
     */
    @Override
    public void preCheck() {
        // Runs once before the per-entity checks. isRowApplicable also files the model-wide
        // missing-set and missing-property problems, so those originate here rather than in check.
        DefaultTableParameterModel table = cpRequiredPropertySets.getTableModel();
        int rowCount = table.getRowCount();
        // Sized to the current row count; check indexes it by row, so rows must not be added
        // between preCheck and check.
        rowValid = new boolean[rowCount];
        for (int i = 0; i < rowCount; i++) {
            Class<?> componentClass = (Class<?>)table.getValueAt(i, 0);
            String propertySetName = (String)table.getValueAt(i, 1);
            String propertyName = (String)table.getValueAt(i, 2);
            rowValid[i] = isRowApplicable(componentClass, propertySetName, propertyName);
        }
    }

    /**
     * Performs the actual checking for one entity.
     * 
     * @param entity entity to be checked against the constraint.
     */
    public void check(Entity entity) {
        // Evaluates each applicable row against one entity: existence of the set and property
        // first, then the existence rule, then the value condition, each reporting its own
        // problems.
        DefaultTableParameterModel table = cpRequiredPropertySets.getTableModel();
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String propertySetName = (String)table.getValueAt(i, 1);
            String propertyName = (String)table.getValueAt(i, 2);
            Class<?> componentClass = (Class<?>)table.getValueAt(i, 0);
            // Rows that failed preCheck are skipped here; preCheck has already reported why.
            if (!rowValid[i]) {
                continue;
            }
            // Exact class comparison: a row for a superclass does not apply to its subclasses,
            // while a row typed as Entity applies to every entity.
            if (componentClass == null
                || (componentClass != entity.getClass() && componentClass != Entity.class)) {
                continue;
            }
            Entity component = entity;
            String condition = (String)table.getValueAt(i, 3);
            // isValuePresent reports a missing set or property for this entity itself. With an
            // empty property name it returns false without a report, so rows naming only a set
            // stop here once the set exists.
            if (!isValuePresent(component, propertySetName, propertyName)) {
                continue;
            }
            // Blank strings come back as null and single-element collections as their element, so
            // "mustHave" treats a blank string as missing.
            Object value = getPropertyValue(component, propertySetName, propertyName);
            // Example: condition "mustHave" with a value of "  " gives a null value and a
            // missing-value problem; "optional" triggers neither report.
            if ("mustHave".equals(condition) && value == null) {
                reportMissingValue(component, propertySetName, propertyName);
            } else if ("mustNotHave".equals(condition) && value != null) {
                reportForbiddenValue(component, propertySetName, propertyName);
            }
            // Column 4 holds a PropertyConditionInterface; legacy PropertyCondition cells were
            // converted in readObject.
            PropertyConditionInterface pc = (PropertyConditionInterface)table.getValueAt(i, VALUECONDITIONSSCOLUMN);
            // Value conditions run only on non-null values and only when not marked as ignored;
            // the condition files its own wrong-value problem.
            if (value != null && pc != null && !pc.isIgnoreChecking()) {
                pc.reportWrongValue(this, component, condition, propertySetName, propertyName, value);
            }
        }
    }

    /**
     * Checks if the rule defined by the arguments is applicable. If no component of the type has
     * the property set or the property, an issue is reported.
     * 
     * @param componentClass component type
     * @param propertySetName property set name for the row, or empty string
     * @param propertyName property name for the row, or empty string
     * @return <code>true</code> if the arguments are valid for this constraint, <code>false</code>
     *         otherwise
     */
    private boolean isRowApplicable(Class<?> componentClass, String propertySetName,
        String propertyName) {
        // A row missing any of its three values is not applicable, and nothing is reported for it.
        if (componentClass == null || propertySetName == null || propertyName == null) {
            return false;
        }
        // Names are trimmed here, and a blank property set name makes the row not applicable
        // without a report.
        String ps = propertySetName.trim();
        String p = propertyName.trim();
        if (ps.length() == 0) {
            return false;
        }
        // An empty property name means the row only asks for the property set to exist.
        boolean nameSpecified = !p.isEmpty();
        ArrayList<PropertySet> propertySets = new ArrayList<PropertySet>(3);
        // Scans all entities of the class in the target model, without the rule filter.
        Enumeration<?> components = getTargetModel().getEntities(componentClass);
        // A class with no entities yields false with no problem filed.
        if (components.hasMoreElements()) {
            boolean hasPropertySet = false;
            while (components.hasMoreElements()) {
                Entity component = (Entity)components.nextElement();
                // The list is reused per component, so it is cleared before collectPropertySets
                // appends to it.
                propertySets.clear();
                collectPropertySets(component, ps, propertySets);
                if (!propertySets.isEmpty()) {
                    // There is at least one property set with the correct name
                    hasPropertySet = true;
                    if (!nameSpecified) {
                        // Without a property name, the first component carrying a matching set is
                        // enough.
                        return true;
                    }
                }
                Property property = findProperty(component, ps, p);
                if (property != null) {
                    // Any single component holding the property makes the row applicable.
                    return true;
                }
            }
            // Reached only when no component matched. If some component had the set, a model-wide
            // missing-property problem is filed; otherwise a model-wide missing-set problem.
            // Example: three walls, none with a set matching "Pset_X", give one MAJOR missing-set
            // problem.
            if (hasPropertySet) {
                reportMissingProperty(componentClass, ps, p, null);
            } else {
                reportMissingPropertySet(componentClass, ps, (SEntity)null);
            }
        }
        return false;
    }

    /**
     * Checks if a property with the given parameters exists for the given component. If either the
     * property set or the property does not exist, an issue is reported.
     * 
     * @param entity the component being considered
     * @param propertySetName name of the property set, possibly a filter for multiple property sets
     * @param propertyName name of the property, possibly a filter for multiple properties
     * @return <code>true</code> if a property set was found and a property with the given name
     *         exists, <code>false</code> otherwise
     */
    private boolean isValuePresent(Entity entity, String propertySetName, String propertyName) {
        // Returns true only when a matching set exists and a property matching a non-empty name is
        // found in one.
        boolean valuePresent = false;
        ArrayList<PropertySet> propertySets = new ArrayList<PropertySet>(3);
        collectPropertySets(entity, propertySetName, propertySets);
        // No matching set: a per-entity missing-set problem is filed and false is returned.
        if (propertySets.isEmpty()) {
            reportMissingPropertySet(entity.getClass(), propertySetName, entity);
        } else if (!propertyName.isEmpty()) {
            Property property = findProperty(entity, propertySetName, propertyName);
            if (property != null) {
                valuePresent = true; // property with given name exists
            } else {
                reportMissingProperty(entity.getClass(), propertySetName, propertyName, entity);
            }
        }
        return valuePresent;
    }

    /**
     * @param entity component whose value is requested
     * @param propertySetName property set name
     * @param propertyName property name
     * @return the value of the property, or <code>null</code> if the property set or property does
     *         not exist or the value is a blank string; a collection with a single element is
     *         replaced by that element
     */
    private Object getPropertyValue(Entity entity, String propertySetName, String propertyName) {
        // Looks the property up again with the same patterns, so the value belongs to the first
        // matching property that findProperty returns.
        Object value = null;
        Property property = findProperty(entity, propertySetName, propertyName);
        if (property != null) {
            value = property.getValue();

            // Whitespace-only strings count as no value.
            if (value instanceof String && ((String)value).trim().length() == 0) {
                value = null;
            } else if (value instanceof Collection && ((Collection<?>)value).size() == 1) {
                value = ((Collection<?>)value).iterator().next();
            }
        }
        return value;
    }

    /**
     * Returns the property with the given name in a property set with the given name. Both the
     * property set name and the property name can include wildcards.
     * 
     * @param entity entity whose property is requested
     * @param propertySetName name of the property set, may include wildcards
     * @param propertyName name of the property, may include wildcards
     * @return property, or <code>null</code> if the property does not exist
     */
    private Property findProperty(Entity entity, String propertySetName, String propertyName) {
        // Returns the first property, in set order and then property order, whose name matches the
        // pattern, even if later sets hold other matches.
        ArrayList<PropertySet> propertySets = new ArrayList<PropertySet>(3);
        collectPropertySets(entity, propertySetName, propertySets);
        if (!propertySets.isEmpty()) {
            for (PropertySet ps : propertySets) {
                Iterator<Property<?>> properties = ps.getProperties();
                while (properties.hasNext()) {
                    Property property = properties.next();
                    if (ConstraintUtils.isValueIncluded(propertyName, property.getName(), false)) {
                        return property;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects all property sets with a matching name from a component.
     * 
     * @param entity component whose property sets are requested
     * @param propertySetName name of the property set, may include wildcards
     * @param propertySets collection where the property sets are added to
     */
    private void collectPropertySets(Entity entity, String propertySetName,
        ArrayList<PropertySet> propertySets) {
        // Only extension properties that are PropertySets are considered; plain extension
        // properties are skipped. The list is appended to and never cleared here.
        Iterator<?> extens = entity.getExtensionProperties();
        while (extens.hasNext()) {
            Property property = (Property)extens.next();
            if (!(property instanceof PropertySet)) {
                continue;
            }
            PropertySet ps = (PropertySet)property;
            if (ConstraintUtils.isValueIncluded(propertySetName, ps.getName(), false)) {
                propertySets.add(ps);
            }
        }
    }

    /**
     * Reports a missing value for a given property.
     * 
     * @param entity component for which the value is missing
     * @param propertySetName property set name
     * @param propertyName property name
     */
    private void reportMissingValue(Entity entity, String propertySetName, String propertyName) {
        // The problem key joins the localized class name, set name and property name; it does not
        // include the entity, which is added to the problem separately.
        String entityName = SEntity.getLocalizedClassName(entity.getClass());
        Problem issue =
            createProblem("NO_VALUE" + entityName + propertySetName + propertyName,
                IssueSeverity.NORMAL);
        Object[] args = new Object[] {
            entityName, propertySetName, propertyName
        };
        issue.setName(getString("issueNoValueName", args)); //$NON-NLS-1$
        issue.addEntity(entity);
        issue.setGeneratedComment(getString("issueNoValueComment", args)); //$NON-NLS-1$

        // One top-level category for all missing values, with one subcategory per localized class
        // name; both names are set again on every report.
        ProblemCategory category = getCategory("NO_PROPERTY_VALUE"); //$NON-NLS-1$
        ProblemCategory subCategory =
            getSubCategory("NO_PROPERTY_VALUE" + entityName, category); //$NON-NLS-1$
        subCategory.addIssue(issue);
        subCategory.setName(getString("categoryComponents", args)); //$NON-NLS-1$
        category.setName(getString("categoryMissingValues")); //$NON-NLS-1$
    }

    /**
     * Reports a found value when required to be missing.
     * 
     * @param entity component that has the value
     * @param propertySetName property set name
     * @param propertyName property name
     */
    private void reportForbiddenValue(Entity entity, String propertySetName, String propertyName) {
        // Same key and category scheme as reportMissingValue, under the "FORBIDDEN_VALUE" prefix.
        String entityName = SEntity.getLocalizedClassName(entity.getClass());
        Problem issue =
            createProblem("FORBIDDEN_VALUE" + entityName + propertySetName + propertyName,
                IssueSeverity.NORMAL);
        Object[] args = new Object[] {
            entityName, propertySetName, propertyName
        };
        issue.setName(getString("issueHasValueName", args)); //$NON-NLS-1$
        issue.addEntity(entity);
        issue.setGeneratedComment(getString("issueHasValueComment", args)); //$NON-NLS-1$

        ProblemCategory category = getCategory("FORBIDDEN_VALUE"); //$NON-NLS-1$
        ProblemCategory subCategory =
            getSubCategory("FORBIDDEN_VALUE" + entityName, category); //$NON-NLS-1$
        subCategory.addIssue(issue);
        subCategory.setName(getString("categoryComponents", args)); //$NON-NLS-1$
        category.setName(getString("categoryHasValues")); //$NON-NLS-1$
    }

    /**
     * Reports a missing property set.
     * 
     * @param componentClass component class for which the property set is missing
     * @param propertySetName property set name
     * @param component specific component in the component class which is missing the property set,
     *            or <code>null</code> to denote all (possible) components
     */
    private void reportMissingPropertySet(Class<?> componentClass, String propertySetName,
        Entity component) {
        // A null component marks a model-wide problem. The global flag is part of the key
        // ("...true" or "...false"), so per-entity and model-wide problems for the same class and
        // set stay distinct.
        String entityName = SEntity.getLocalizedClassName(componentClass);
        boolean global = component == null;
        Problem issue =
            createProblem("NO_PROPERTYSET" + entityName + propertySetName + global,
                IssueSeverity.NORMAL);
        // Model-wide problems are raised from NORMAL to MAJOR after creation.
        if (global) {
            issue.setSeverity(IssueSeverity.MAJOR);
        }
        Object[] args = new Object[] {
            entityName, propertySetName
        };
        issue.setName(getString("issueNoPropertySetName", args)); //$NON-NLS-1$
        // Model-wide problems are attached to the buildings of the target model whose domain
        // passes the rule filter's domains, since no single component can carry them.
        if (global) {
            Collection<BuildingIndustryDomains> domains = rpFilter.getDomains();
            Enumeration<?> components = getTargetModel().getEntities(SBuilding.class);
            while (components.hasMoreElements()) {
                SBuilding building = (SBuilding)components.nextElement();
                if (appliesToDomains(building, domains)) {
                    issue.addEntity(building);
                }
            }
        } else {
            issue.addEntity(component);
        }
        // The "AtAll" text is the default, replaced by the per-component text when a component is
        // given.
        String comment = getString("issueNoPropertySetAtAllComment", args); //$NON-NLS-1$
        if (!global) {
            comment = getString("issueNoPropertySetComment", args); //$NON-NLS-1$
        }
        issue.setGeneratedComment(comment);

        ProblemCategory category = getCategory("NO_PROPERTY_SETS"); //$NON-NLS-1$
        ProblemCategory subCategory =
            getSubCategory("NO_PROPERTY_SETS" + entityName, category); //$NON-NLS-1$
        subCategory.addIssue(issue);
        subCategory.setName(getString("categoryComponents", args)); //$NON-NLS-1$
        category.setName(getString("categoryMissingPropertySets")); //$NON-NLS-1$
    }

    /**
     * An empty domain set or one holding ANY accepts every entity; otherwise the entity's DOMAIN
     * identification value must be in the set.
     */
    private static boolean appliesToDomains(SEntity entity, Collection<BuildingIndustryDomains> domains) {
        return domains.isEmpty() || domains.contains(BuildingIndustryDomains.ANY) ||
            domains.contains(IdentificationType.DOMAIN.getValue(entity));
    }

    /**
     * Reports a missing property.
     * 
     * @param componentClass component class for which the property is missing
     * @param propertySetName property set name
     * @param propertyName property name
     * @param component specific component in the component class which is missing the property, or
     *            <code>null</code> to denote all (possible) components
     */
    private void reportMissingProperty(Class<?> componentClass, String propertySetName,
        String propertyName, Entity component) {
        // Mirrors reportMissingPropertySet, with the property name added to the key and to the
        // message arguments.
        String entityName = SEntity.getLocalizedClassName(componentClass);
        boolean global = component == null;
        Problem issue =
            createProblem("NO_PROPERTY" + entityName + propertySetName + propertyName + global,
                IssueSeverity.NORMAL);
        if (global) {
            issue.setSeverity(IssueSeverity.MAJOR);
        }
        Object[] args = new Object[] {
            entityName, propertySetName, propertyName
        };
        issue.setName(getString("issueNoPropertyName", args)); //$NON-NLS-1$
        if (global) {
            Collection<BuildingIndustryDomains> domains = rpFilter.getDomains();
            Enumeration<?> components = getTargetModel().getEntities(SBuilding.class);
            while (components.hasMoreElements()) {
                SBuilding building = (SBuilding)components.nextElement();
                if (appliesToDomains(building, domains)) {
                    issue.addEntity(building);
                }
            }
        } else {
            issue.addEntity(component);
        }
        String comment = getString("issueNoPropertyAtAllComment", args); //$NON-NLS-1$
        if (!global) {
            comment = getString("issueNoPropertyComment", args); //$NON-NLS-1$
        }
        issue.setGeneratedComment(comment);

        ProblemCategory category = getCategory("NO_PROPERTIES"); //$NON-NLS-1$
        ProblemCategory subCategory =
            getSubCategory("NO_PROPERTIES" + entityName, category); //$NON-NLS-1$
        subCategory.addIssue(issue);
        subCategory.setName(getString("categoryComponents", args)); //$NON-NLS-1$
        category.setName(getString("categoryMissingProperties")); //$NON-NLS-1$
    }

    /**
     * Converts selection-based conditions to condition-based conditions.
     * 
     * @param text condition value
     * @return condition representing the given text
     */
    private static String toExistenceCondition(String text) {
        // Maps data source text to an existence key; null and unknown text give "optional".
        if (text == null) {
            return "optional"; //$NON-NLS-1$
        }
        // "true" must match exactly, ignoring case, while "false" is a prefix test, so "false."
        // also maps to "mustNotHave".
        if ("true".equalsIgnoreCase(text)) { //$NON-NLS-1$
            return "mustHave"; //$NON-NLS-1$
        } else if (text.toLowerCase().startsWith("false")) { //$NON-NLS-1$
            return "mustNotHave"; //$NON-NLS-1$
        } else if (text.toLowerCase().startsWith("must not")) { //$NON-NLS-1$
            return "mustNotHave"; //$NON-NLS-1$
        } else if (text.toLowerCase().startsWith("must")) { //$NON-NLS-1$
            return "mustHave"; //$NON-NLS-1$
        } else {
            return "optional"; //$NON-NLS-1$
        }
    }

    /**
     * Converts the data source solution to a table parameter.
     * 
     * @param dsSolution a data source solution
     * @param parameter the table parameter whose rows are replaced
     */
    public void convertDataSourceSolution(
        DataSourceSolution dsSolution,
        TableParameter parameter) {
        // Replaces every row of the target table with rows built from the solution table, whose
        // fourteen columns are read by position in a fixed order. Each cell must hold the type it
        // is cast to.
        DefaultTableParameterModel solutionModel = dsSolution.getTableModel();
        DefaultTableParameterModel tableModel = parameter.getTableModel();
        // Existing rows are dropped before conversion, so rows skipped below leave no trace.
        tableModel.setRowCount(0);
        for (int row = 0; row < solutionModel.getRowCount(); row++) {
            int column = 0;
            String componentType = (String)solutionModel.getValueAt(row, column++);
            String propertySetName = (String)solutionModel.getValueAt(row, column++);
            String propertyName = (String)solutionModel.getValueAt(row, column++);
            String existsCondition = (String)solutionModel.getValueAt(row, column++);
            String valueType = (String)solutionModel.getValueAt(row, column++);
            MaterialInfo mi = (MaterialInfo)solutionModel.getValueAt(row, column++);
            Boolean ignoreChecking = (Boolean)solutionModel.getValueAt(row, column++);
            String text = (String)solutionModel.getValueAt(row, column++);
            String unit = (String)solutionModel.getValueAt(row, column++);
            String operator = (String)solutionModel.getValueAt(row, column++);
            Number value = (Number)solutionModel.getValueAt(row, column++);
            String operator2 = (String)solutionModel.getValueAt(row, column++);
            Number value2 = (Number)solutionModel.getValueAt(row, column++);
            String perUnit = (String)solutionModel.getValueAt(row, column++);
            // Resolves the component type text to a class; text equal to the localized name of
            // Entity, after trimming and ignoring case, maps to Entity.class.
            Class<?> componentClass = BuildingIndustryDomains.getClass(componentType);
            if (componentClass == null
                && componentType != null
                && componentType.trim().equalsIgnoreCase(
                    SEntity.getLocalizedClassName(Entity.class))) {
                componentClass = Entity.class;
            }
            // Rows without a class or with a blank set name are dropped.
            if (componentClass == null || propertySetName == null || propertySetName.trim().length() == 0) {
                continue;
            }
            // Later code calls isEmpty on the property name, so null is replaced by an empty
            // string.
            if (propertyName == null) {
                propertyName = ""; //$NON-NLS-1$
            }
            existsCondition = toExistenceCondition(existsCondition);

            PropertyConditionInterface condition = createCondition(
                valueType, ignoreChecking, text, unit, operator, value, operator2, value2, perUnit);

            // Cell order follows columnIds: class, set, property, existence key, condition,
            // material.
            Vector rowData = new Vector();
            rowData.add(componentClass);
            rowData.add(propertySetName);
            rowData.add(propertyName);
            rowData.add(existsCondition);
            rowData.add(condition);
            rowData.add(mi);

            tableModel.addRow(rowData);
        }
    }

    /**
     * Creates a value condition from the columns of a data source row.
     * 
     * @param valueType type of the value (date, numeric, boolean, text or enumeration)
     * @param ignoreChecking whether the condition is ignored when checking
     * @param text text, boolean or enumeration values
     * @param unit unit of the numeric values
     * @param operator first operator
     * @param value first value
     * @param operator2 second operator
     * @param value2 second value
     * @param perUnit unit the value is divided by
     * @return the created condition
     */
    private PropertyConditionInterface createCondition(
        String valueType,
        Boolean ignoreChecking,
        String text,
        String unit,
        String operator,
        Number value,
        String operator2,
        Number value2,
        String perUnit) {
        // The value type is matched case-insensitively against an English literal or its localized
        // name. Any other text builds an EnumerationCondition from the type text itself, split on
        // ';'. Example: "red;green" gives the values green and red.
        PropertyConditionInterface pc = null;
        if ("Date".equalsIgnoreCase(valueType) || getString("dateValueType").equalsIgnoreCase(valueType)) {
            // Date conditions take the numbers as plain doubles; the unit and per-unit columns are
            // not used.
            pc = new NumericCondition(java.text.DateFormat.class, operator, value, operator2, value2);
        } else if ("Numeric".equalsIgnoreCase(valueType) || getString("numericValueType").equalsIgnoreCase(valueType)) {
            pc =
                new NumericCondition(unit, operator, value, operator2, value2, perUnit);
        } else if ("Boolean".equalsIgnoreCase(valueType) || getString("booleanValueType").equalsIgnoreCase(valueType)) {
            pc = new BooleanCondition(text);
        } else if ("Text".equalsIgnoreCase(valueType) || getString("stringValueType").equalsIgnoreCase(valueType)) {
            pc = new StringCondition(text);
        } else if ("Enumeration".equalsIgnoreCase(valueType) || getString("enumerationValueType").equalsIgnoreCase(valueType)) {
            pc = new EnumerationCondition(text);
        } else {
            pc = new EnumerationCondition(valueType);
        }
        // A null flag counts as false.
        pc.setIgnoreChecking(Boolean.TRUE.equals(ignoreChecking));
        return pc;
    }

    /**
     * Builds one report table per distinct component class named in the rule, ordered by the
     * class-name comparator. Each table lists the property sets found on that class's entities
     * with the union of their property names. Returns null when there is no target model.
     */
    public ConstraintParameter[] getReportParameters() {
        if (getTargetModel() == null) {
            return null;
        } else {
            HashSet<Class<?>> entityClassList = new HashSet<Class<?>>();
            DefaultTableParameterModel table = cpRequiredPropertySets.getTableModel();
            int count = table.getRowCount();
            for (int i = 0; i < count; i++) {
                Object value = table.getValueAt(i, 0);
                if (value != null) {
                    entityClassList.add((Class<?>)value);
                }
            }
            Class<?>[] entityClasses = new Class<?>[entityClassList.size()];
            entityClasses = entityClassList.toArray(entityClasses);
            // Sorting fixes the order of the report tables regardless of HashSet iteration order.
            Arrays.sort(entityClasses, SEntity.getClassNameComparor());

            TableParameter reportParameter;
            ConstraintParameter[] reportParameters = new ConstraintParameter[entityClasses.length];
            Class<?> entityClass;
            Enumeration<?> entities;
            Iterator<?> properties;
            HashSet<PropertySetSummary> summarySet;
            Object controlParameter;
            String conditionStr;
            for (int i = 0; i < entityClasses.length; i++) {
                entityClass = entityClasses[i];
                entities = getTargetModel().getEntities(entityClass);
                summarySet = new HashSet<PropertySetSummary>();
                while (entities.hasMoreElements()) {
                    properties = ((Entity)entities.nextElement()).getExtensionProperties();
                    while (properties.hasNext()) {
                        controlParameter = properties.next();
                        if (!(controlParameter instanceof PropertySet)) {
                            continue;
                        }
                        // summaryFound stays true only when no summary with this set name exists
                        // yet; a match clears it and merges the property names instead.
                        boolean summaryFound = true;
                        conditionStr = ((PropertySet)controlParameter).getName();
                        for (PropertySetSummary psSummary : summarySet) {
                            if (psSummary.getCondition().equals(conditionStr)) {
                                // Existing summary is extended
                                summaryFound = false;
                                psSummary.addPropertyNames(((PropertySet)controlParameter).getProperties());
                                break;
                            }
                        }
                        if (summaryFound) {
                            // New summary
                            summarySet.add(new PropertySetSummary((PropertySet)controlParameter));
                        }
                    }
                }
                // A fresh parameter per class, with one column for the set name and one for the
                // property name.
                reportParameter = new TableParameter(this, "reportTable", new String[] {
                    "PropertySet", "propertyName"
                });
                reportParameter.setDisplayName(new LocalizedString("en", getString("reportTable.NAME",
                        new Object[] {
                            SEntity.getLocalizedClassName(entityClasses[i])
                        })));
                DefaultTableParameterModel psTable = reportParameter.getTableModel();
                String name;
                String[] properyNames;
                Vector<String> newRow;
                PropertySetSummary[] summaryArray = summarySet.toArray(new PropertySetSummary[summarySet
                    .size()]);
                // Summaries are ordered by set name; getComponent already returns property names
                // sorted.
                Arrays.sort(summaryArray, new PropertySetSummaryComparator());
                for (int j = 0; j < summaryArray.length; j++) {
                    name = summaryArray[j].name;
                    properyNames = summaryArray[j].getComponent();
                    for (int k = 0; k < properyNames.length; k++) {
                        newRow = new Vector<String>(2);
                        newRow.add(name);
                        newRow.add(properyNames[k]);
                        psTable.addRow(newRow);
                        // The set name appears only on the first row of its group. Example: set
                        // "P" with properties a and b gives rows ("P","a") and ("","b").
                        name = ""; //$NON-NLS-1$
                    }
                }
                // Detached from this rule's control parameters before it is returned.
                removeControlParameter(reportParameter);
                reportParameters[i] = reportParameter;
            }
            return reportParameters;
        }
    }

    /**
     * Value condition stored by older versions of the rule; converted to a
     * {@link PropertyConditionInterface} when read.
     */
    private class PropertyCondition implements Serializable {

        private static final long serialVersionUID = 7424793638077602728L;

        /**
         * Legacy flags; toCondition checks them in the order enumeration, string, boolean,
         * numeric, and the first one set wins.
         */
        private boolean isEnumeration;
        private boolean isString;
        private boolean isBoolean;
        private boolean isNumeric;
        private Vector enumerationValues;

        /**
         * Called by readObject when converting old value-condition cells; the numeric and string
         * results carry no pattern or operator, so they accept any value of their kind.
         */
        public PropertyConditionInterface toCondition() {
            if (isEnumeration) {
                return new EnumerationCondition(enumerationValues);
            }
            if (isString) {
                return new StringCondition();
            }
            if (isBoolean) {
                return new BooleanCondition();
            }
            if (isNumeric) {
                return new NumericCondition();
            }
            // No flag set yields null, so the converted cell holds no condition.
            return null;
        }

        @Override
        public String toString() {
            // The label falls back to the string type for both the string and boolean flags.
            if (isEnumeration) {
                return RequiredPropertySets.this.getString("enumerationValueType");
            }
            if (isNumeric) {
                return RequiredPropertySets.this.getString("numericValueType");
            }
            return RequiredPropertySets.this.getString("stringValueType");
        }
    }

    /**
     * Implementation of {@link PropertyConditionInterface} for matching of number values.
     */
    static final class NumericCondition extends AbstractPropertyCondition {

        private static final long serialVersionUID = 2985923745788211205L;

        /**
         * Operator used to compare a measured value with the pre-selected value. Matches any number
         * if {@code null}.
         */
        private OperatorInterface operator = null;

        /** Target value for the operator. */
        private Double targetValue = null;

        /**
         * Second operator used to compare a measured value with the pre-selected value.
         */
        private OperatorInterface operator2 = null;

        /** Target value for the second operator. */
        private Double targetValue2 = null;

        /**
         * Unit type of the values. Points to {@link DateFormat} if this value is a date.
         */
        private Class<?> unitType = null;

        /** Unit used in the dividing the value. May be {@code null} if no division is made. */
        private Class<?> dividor = null;

        /**
         * Cached editor, created by createEditor on first use; transient, so it is rebuilt after
         * deserialization.
         */
        private transient NumericConditionEditor editor = null;

        /**
         * Array of possible unit class.
         */
        private static final Object[] unitChoices = new Object[] {
            null,
            LengthUnitType.class,
            AreaUnitType.class,
            VolumeUnitType.class
        };

        /**
         * The leading null stands for "no operator" in the editor combos; a condition without a
         * first operator accepts any number.
         */
        private static final Object[] operatorChoices = new Object[] {
            null, Operators.EQUALS, Operators.GREATER, Operators.SMALLER, Operators.AT_LEAST,
            Operators.AT_MOST
        };

        /**
         * The leading null means the value is not divided.
         */
        private static final Object[] dividorChoices = new Object[] {
            null, AreaUnitType.class, VolumeUnitType.class
        };

        /**
         * No unit, operators or targets, so matches accepts any number.
         */
        public NumericCondition() {
        }

        public NumericCondition(Class<?> unitName) {
            unitType = unitName;
        }

        /**
         * Builds a condition from data source text. parseWithUnit also sets unitType from the unit
         * text, so the targets are stored without date conversion. The divisor defaults to length
         * for unknown or null names, and convertValue does not divide for length.
         */
        public NumericCondition(String unitText, String firstOperator, Number firstValue,
            String secondOperator,
            Number secondValue, String dividorValue) {
            operator = parseOperator(firstOperator);
            if (firstValue != null) {
                setTargetValue(parseWithUnit(unitText, firstValue));
            }
            if (secondValue != null) {
                setTargetValue2(parseWithUnit(unitText, secondValue));
            }
            operator2 = parseOperator(secondOperator);
            dividor = getUnitTypeByName(dividorValue);
        }

        /**
         * unitType is set before the target values because setTargetValue converts to UTC only for
         * date conditions.
         */
        public NumericCondition(Class<DateFormat> dateType, String firstOperator, Number firstValue,
            String secondOperator,
            Number secondValue) {
            unitType = dateType;
            operator = parseOperator(firstOperator);
            operator2 = parseOperator(secondOperator);
            setTargetValue(firstValue != null ? Double.valueOf(firstValue.doubleValue()) : null);
            setTargetValue2(secondValue != null ? Double.valueOf(secondValue.doubleValue()) : null);
        }

        /**
         * Parses a number with the given unit and sets the unit type accordingly.
         * 
         * @param unitText unit name
         * @param textValue number to parse
         * @return parsed value, or {@code null} if the unit is unknown
         */
        private Double parseWithUnit(String unitText, Number textValue) {
            // Formats the number with the decimal format, appends the unit and parses the text
            // with the format for that unit's family. Example: 2.5 with "m" parses "2.5 m" with
            // the length format and sets unitType to LengthUnitType.
            Double value = null;
            UnitSettingPlugin unitPlugin =
                UnitSettingPlugin.getInstance();
            String decValue = unitPlugin.getDecimalFormat().format(textValue.doubleValue());
            String txt = decValue + " " + (unitText != null ? unitText : ""); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                // A unit outside all three name sets leaves both the value and unitType unchanged,
                // so the target becomes null.
                if (lengthUnitNames.contains(unitText)) {
                    value = unitPlugin.getLengthFormat().parse(txt);
                    unitType = LengthUnitType.class;
                } else if (areaUnitNames.contains(unitText)) {
                    value = unitPlugin.getAreaFormat().parse(txt);
                    unitType = AreaUnitType.class;
                } else if (volumeUnitNames.contains(unitText)) {
                    value = unitPlugin.getVolumeFormat().parse(txt);
                    unitType = VolumeUnitType.class;
                }
            } catch (Exception ex) {
                // A parse failure is printed and null is returned, leaving the corresponding
                // target unset.
                ex.printStackTrace();
            }
            return value;
        }

        /**
         * Returns the unit type for a localized unit name; length by default.
         */
        private Class<?> getUnitTypeByName(String unitName) {
            // Length is the result for null and for any name that matches none of the localized
            // unit names.
            Class<?> utype = LengthUnitType.class;
            if (getLocalizedString(
                "NumericCondition.LENGTH_UNIT_NAME").equalsIgnoreCase(unitName)) { //$NON-NLS-1$
                utype = LengthUnitType.class;
            } else if (getLocalizedString(
                "NumericCondition.AREA_UNIT_NAME").equalsIgnoreCase(unitName)) { //$NON-NLS-1$
                utype = AreaUnitType.class;
            } else if (getLocalizedString(
                "NumericCondition.VOLUME_UNIT_NAME").equalsIgnoreCase(unitName)) { //$NON-NLS-1$
                utype = VolumeUnitType.class;
            } else if (getLocalizedString(
                "NumericCondition.DATE_UNIT_NAME").equalsIgnoreCase(unitName)) { //$NON-NLS-1$
                utype = DateFormat.class;
            }
            return utype;
        }

        /**
         * Returns the operator matching the given text, or {@code null}.
         */
        private OperatorInterface parseOperator(String firstOperator) {
            // Substring tests run two-character operators first, since ">=" also contains ">".
            // Examples: "X >= 5" gives AT_LEAST, "eq" gives EQUALS, and a bare "=" or null gives
            // null.
            if (firstOperator != null) {
                if (firstOperator.contains(">=")) {
                    return Operators.AT_LEAST;
                } else if (firstOperator.contains("<=")) {
                    return Operators.AT_MOST;
                } else if (firstOperator.contains("<")) {
                    return Operators.SMALLER;
                } else if (firstOperator.contains(">")) {
                    return Operators.GREATER;
                } else if (firstOperator.contains("eq")) {
                    return Operators.EQUALS;
                }
            }
            return null;

        }

        /**
         * Converts a {@link Number} or a {@link Date} to a {@link Double}. Otherwise returns
         * {@code null}.
         * 
         * @param o an object that should represent a number
         * @return object as a <code>Double</code> value
         */
        private static Double toDouble(Object o) {
            // Dates become milliseconds since the epoch; other types give null.
            if (o instanceof Double) {
                return (Double)o;
            } else if (o instanceof Number) {
                return new Double(((Number)o).doubleValue());
            } else if (o instanceof Date) {
                return new Double(((Date)o).getTime());
            } else {
                return null;
            }
        }

        /**
         * @return <code>true</code> if two filter operations are connected with OR relation (e.g. A < X
         *         or B > X), <code>false</code> if they are connected with AND relation (e.g. A < X and
         *         B > X).
         */
        private boolean isOrCombined() {
            // Both operators must be set. OR when they are the same operator, when either is
            // EQUALS, when the first is < or <=, or when the second is > or >=. Example: >= 10
            // then <= 20 is AND (a range), < 10 then > 20 is OR, and > 5 then > 8 is OR.
            boolean or = false;
            if (operator != null && operator2 != null) {
                or = operator == operator2 ||
                    (operator == Operators.EQUALS || operator2 == Operators.EQUALS) ||
                    operator == Operators.SMALLER || operator == Operators.AT_MOST ||
                    operator2 == Operators.GREATER || operator2 == Operators.AT_LEAST;
            }
            return or;
        }

        /** {@inheritDoc} */
        @Override
        public String formatValue(Object value) {
            // Numbers and dates go through the format of this condition's unit; other values use
            // toString and null uses the base formatting.
            if (value == null) {
                return super.formatValue(value);
            }
            if (value instanceof Number || value instanceof Date) {
                return getFormat().format(value);
            } else {
                return value.toString();
            }
        }

        private String getUnitLabel(Class<?> unitName) {
            // A single space is returned for null or unknown units.
            String str = " "; //$NON-NLS-1$
            if (unitName == LengthUnitType.class) {
                str = getLocalizedString("NumericCondition.LENGTH_UNIT_NAME"); //$NON-NLS-1$
            } else if (unitName == AreaUnitType.class) {
                str = getLocalizedString("NumericCondition.AREA_UNIT_NAME"); //$NON-NLS-1$
            } else if (unitName == VolumeUnitType.class) {
                str = getLocalizedString("NumericCondition.VOLUME_UNIT_NAME"); //$NON-NLS-1$
            } else if (unitName == DateFormat.class) {
                str = getLocalizedString("NumericCondition.DATE_UNIT_NAME"); //$NON-NLS-1$
            }
            return str;
        }

        /**
         * Convert the value of the component in matches().
         */
        @Override
        protected Object convertValue(Entity component, Object value) {
            // Divides a numeric value by the component's area or volume when a divisor is set.
            // Example: 120 with an area divisor on an SSpace of area 40 gives 3.0.
            if (value instanceof Number) {
                value = toDouble((Number)value);
                double area = 1.0;
                if (dividor == AreaUnitType.class) {
                    if (component instanceof SSpace) {
                        area = ((SSpace)component).area.getDoubleValue();
                    } else if (component instanceof SWall) {
                        area = ((SWall)component).area.getDoubleValue();
                    } else if (component instanceof SSlab) {
                        area = ((SSlab)component).area.getDoubleValue();
                    }
                } else if (dividor == VolumeUnitType.class) {
                    if (component instanceof SElement) {
                        area = ((SElement)component).volume.getDoubleValue();
                    }
                }
                // An area of exactly 1.0 or not positive leaves the value undivided; components
                // without an area or volume keep the initial 1.0.
                if (area != 1.0 && area > 0) {
                    value = ((Number)value).doubleValue() / area;
                    value = new Double(((Double)value).doubleValue());
                }

            }
            return value;
        }

        @Override
        public boolean matches(Object value, Entity component) {
            boolean ans = false;

            // Numeric strings are parsed to a double; an unparsable string stays a String and does
            // not match.
            if (value instanceof String) {
                try {
                    value = Double.parseDouble(value.toString());
                } catch (Exception iex) {
                }

            }

            // Dates are cut to the start of their day in milliseconds before comparison.
            if (value instanceof Date) {
                long date = DateUtils.startOfDayInMillis(((Date)value).getTime());
                value = new Double((double)date);
            }
            if (value instanceof Number) {
                // Without a first operator or target every number matches; the value is divided by
                // area or volume first when a divisor is set.
                if (operator != null && getTargetValue() != null) {
                    Object dValue = convertValue(component, value);
                    ans = operator.accept(dValue, getTargetValue());
                    // if there is a second condition
                    if (operator2 != null && getTargetValue2() != null) {
                        boolean secondValid = operator2.accept(dValue, getTargetValue2());
                        // The two results are combined with OR or AND according to isOrCombined.
                        if (isOrCombined()) {
                            ans = ans || secondValid;
                        } else {
                            ans = ans && secondValid;
                        }
                    }
                } else {
                    ans = true;
                }
            }
            return ans;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (isIgnoreChecking()) {
                sb.append("("); //$NON-NLS-1$
            }
            if (operator != null && getTargetValue() != null) {
                sb.append(" X ").append(operator).append(" "); //$NON-NLS-1$ //$NON-NLS-2$

                Format format = getFormat();

                if (format != null) {
                    sb.append(format.format(getTargetValue()));
                } else {
                    sb.append(getTargetValue().toString());
                }
                if (operator2 != null && getTargetValue2() != null) {
                    if (isOrCombined()) {
                        sb.append(" ").append(getLocalizedString("or")); //$NON-NLS-1$
                    } else {
                        sb.append(" ").append(getLocalizedString("and")); //$NON-NLS-1$
                    }
                    sb.append(" X ").append(operator2).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
                    if (format != null) {
                        sb.append(format.format(getTargetValue2()));
                    } else {
                        sb.append(getTargetValue2().toString());
                    }
                }
            }
            if (isIgnoreChecking()) {
                sb.append(")");
            }

            return sb.toString();
        }

        /**
         * isDateType is tested on this condition's own unit before the argument, so a date
         * condition gets the date-only format whatever unit is passed.
         */
        private Format getFormatForUnit(Class<?> unitName) {

            Format dateFormat = null;

            if (isDateType()) {
                dateFormat = UnitSettingPlugin.getInstance().getDateOnlyFormat();
            } else if (unitName == LengthUnitType.class) {
                dateFormat = UnitSettingPlugin.getInstance().getLengthFormat();
            } else if (unitName == AreaUnitType.class) {
                dateFormat = UnitSettingPlugin.getInstance().getAreaFormat();
            } else if (unitName == VolumeUnitType.class) {
                dateFormat = UnitSettingPlugin.getInstance().getVolumeFormat();
            } else {
                dateFormat = UnitSettingPlugin.getInstance().getDecimalFormat();
            }

            return dateFormat;
        }

        private Format getFormat() {
            return getFormatForUnit(unitType);
        }

        /**
         * @return <code>true</code> if the values of this condition are dates
         */
        public boolean isDateType() {
            // Dates are marked by the DateFormat class standing in the unitType field.
            return unitType == DateFormat.class;
        }

        /** {@inheritDoc} */
        @Override
        public ConditionEditor createEditor() {
            // Returns the same editor on each call once created, so its widgets keep their state
            // between dialogs.
            if (editor == null) {
                editor = new NumericConditionEditor(this);
            }
            return editor;
        }

        /**
         * @return the targetValue
         */
        public Double getTargetValue() {
            // Date targets are stored in UTC form and converted back on every read; other targets
            // are returned as stored.
            Double value = targetValue;
            if (targetValue != null && isDateType()) {
                value = new Double(DateUtils.convertDateFromUTCDate(targetValue.longValue()));
            }
            return value;
        }

        /**
         * @param argTargetValue the targetValue to set
         */
        public void setTargetValue(Double argTargetValue) {
            // Conversion to UTC applies only to date conditions, so unitType must be set before a
            // target is.
            if (isDateType() && argTargetValue != null) {
                this.targetValue =
                    new Double(DateUtils.convertDateToUTCDate(argTargetValue.longValue()));
            } else {
                this.targetValue = argTargetValue;
            }
        }

        /**
         * @return the targetValue2
         */
        public Double getTargetValue2() {
            Double value = targetValue2;
            if (targetValue2 != null && isDateType()) {
                value = new Double(DateUtils.convertDateFromUTCDate(targetValue2.longValue()));
            }
            return value;
        }

        /**
         * @param argTargetValue2 the targetValue2 to set
         */
        public void setTargetValue2(Double argTargetValue2) {
            if (isDateType() && argTargetValue2 != null) {
                this.targetValue2 =
                    new Double(DateUtils.convertDateToUTCDate(argTargetValue2.longValue()));
            } else {
                this.targetValue2 = argTargetValue2;
            }
        }

        /**
         * Swing editor for a numeric or date condition. Widgets are created lazily and preselected
         * from the edited condition, and getCondition builds a new condition from them without
         * changing the original.
         */
        private class NumericConditionEditor implements ConditionEditor, ItemListener {

            /**
             * Shows unit classes by their localized labels; shared by the unit and divisor combos.
             */
            private final ListCellRenderer unitRenderer = new DefaultListCellRenderer() {

                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(
                    JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {
                    value = getUnitLabel((Class<?>)value);
                    return super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);
                }
            };

            private JPanel panel = null;

            private JComboBox unitCombo = null;
            private JComboBox operatorCombo = null;
            private JComponent value1Component = null;

            private JComboBox operator2Combo = null;

            private JComponent value2Component = null;
            private JComboBox dividorCombo = null;

            private final NumericCondition condition;

            /**
             * Handles state changes of the combo boxes.
             * 
             * @param ie change event
             */
            @Override
            public void itemStateChanged(ItemEvent ie) {
                // Operator changes enable or disable the value fields; unit changes swap the field
                // formatters.
                if (ie.getSource() == getOperatorCombo() || ie.getSource() == getOperator2Combo()) {
                    updateEnabledState();
                } else if (ie.getSource() == getDividorCombo()) {
                    // nothing to update for the dividor
                } else if (ie.getSource() == getUnitCombo()) {
                    updateFormatters();
                }
            }

            public NumericConditionEditor(NumericCondition condition) {
                this.condition = condition;
            }

            private JLabel createLabel(String string) {
                return new JLabel(getLocalizedString(string));
            }

            private JComboBox getUnitCombo() {
                if (unitCombo == null) {
                    unitCombo = new JComboBox(unitChoices);
                    unitCombo.setSelectedItem(condition.unitType);
                    unitCombo.setRenderer(unitRenderer);
                    unitCombo.addItemListener(this);
                }
                return unitCombo;
            }

            private JComboBox getOperatorCombo() {
                if (operatorCombo == null) {
                    operatorCombo = new JComboBox(operatorChoices);
                    operatorCombo.setSelectedItem(condition.operator);
                    operatorCombo.addItemListener(this);
                }
                return operatorCombo;
            }

            /**
             * The field kind is fixed at first creation: a date picker for date conditions, a
             * unit-formatted field otherwise.
             */
            private JComponent getValue1Component() {
                if (value1Component == null) {
                    if (condition.isDateType()) {
                        SafDatePicker safDatePicker = new SafDatePicker();
                        if (condition.getTargetValue() != null) {
                            long timeMillis = condition.getTargetValue().longValue();
                            safDatePicker.setDate(new Date(timeMillis));
                        }
                        value1Component = safDatePicker;
                    } else {
                        ValueWithUnitField valueWithUnitField = new ValueWithUnitField(condition.getFormat());
                        if (condition.getTargetValue() != null) {
                            valueWithUnitField.setValue(condition.getTargetValue());
                        }
                        value1Component = valueWithUnitField;
                    }
                }
                return value1Component;
            }

            private JComboBox getOperator2Combo() {
                if (operator2Combo == null) {
                    operator2Combo = new JComboBox(operatorChoices);
                    operator2Combo.setSelectedItem(condition.operator2);
                    operator2Combo.addItemListener(this);
                }
                return operator2Combo;
            }

            private JComponent getValue2Component() {
                if (value2Component == null) {
                    if (condition.isDateType()) {
                        SafDatePicker safDatePicker = new SafDatePicker();
                        if (condition.getTargetValue2() != null) {
                            long timeMillis = condition.getTargetValue2().longValue();
                            safDatePicker.setDate(new Date(timeMillis));
                        }
                        value2Component = safDatePicker;
                    } else {
                        ValueWithUnitField valueWithUnitField = new ValueWithUnitField(condition.getFormat());
                        if (condition.getTargetValue2() != null) {
                            valueWithUnitField.setValue(condition.getTargetValue2());
                        }
                        value2Component = valueWithUnitField;
                    }
                }
                return value2Component;
            }

            private JComboBox getDividorCombo() {
                if (dividorCombo == null) {
                    dividorCombo = new JComboBox(dividorChoices);
                    dividorCombo.setSelectedItem(condition.dividor);
                    dividorCombo.setRenderer(unitRenderer);
                    dividorCombo.addItemListener(this);
                }
                return dividorCombo;
            }

            private void updateEnabledState() {
                Object operatorTemp = getOperatorCombo().getSelectedItem();
                Object operator2Temp = getOperator2Combo().getSelectedItem();
                getValue1Component().setEnabled(operatorTemp != null);
                // The second value is enabled only when both operators are chosen.
                getValue2Component().setEnabled(operatorTemp != null && operator2Temp != null);
            }

            private void updateFormatters() {
                Class<?> unit = (Class<?>)getUnitCombo().getSelectedItem();
                // The format follows the unit selected in the combo, not the unit stored in the
                // condition.
                Format format = getFormatForUnit(unit);
                DefaultFormatterFactory formatFactory =
                    new DefaultFormatterFactory(new InternationalFormatter(format));
                JComponent value1Comp = getValue1Component();
                if (value1Comp instanceof ValueWithUnitField) {
                    ((ValueWithUnitField)value1Comp).setFormatterFactory(formatFactory);
                }
                JComponent value2Comp = getValue2Component();
                if (value2Comp instanceof ValueWithUnitField) {
                    ((ValueWithUnitField)value2Comp).setFormatterFactory(formatFactory);
                }
            }

            private void commitComponent(JComponent comp) {
                try {
                    // Disabled fields are not committed, so they keep their last committed value.
                    // A parse error is printed and the field's previous value is read instead.
                    if (comp.isEnabled()) {
                        if (comp instanceof ValueWithUnitField) {
                            ((ValueWithUnitField)comp).commitEdit();
                        } else if (comp instanceof SafDatePicker) {
                            ((SafDatePicker)comp).commitEdit();
                        }
                    }
                } catch (ParseException parseException) {
                    parseException.printStackTrace();
                }
            }

            /**
             * Unit fields give their value as a double and date pickers their time in
             * milliseconds; anything else gives null.
             */
            private Double readComponentValue(JComponent comp) {
                Object val = null;
                if (comp instanceof ValueWithUnitField) {
                    val = ((ValueWithUnitField)comp).getValue();
                    return toDouble(val);
                }
                if (comp instanceof SafDatePicker) {
                    val = ((SafDatePicker)comp).getDate();
                    if (val instanceof Date) {
                        return new Double(((Date)val).getTime());
                    }
                }
                return null;
            }

            @Override
            public PropertyConditionInterface getCondition() {
                // unitType is assigned before the targets so that setTargetValue applies UTC
                // conversion to date values.
                NumericCondition condition = new NumericCondition();
                condition.operator = (OperatorInterface)getOperatorCombo().getSelectedItem();
                condition.operator2 =
                    (OperatorInterface)getOperator2Combo().getSelectedItem();
                // Date conditions keep the date unit and no divisor, since the date panel shows no
                // unit or divisor combo.
                if (this.condition.isDateType()) {
                    condition.unitType = java.text.DateFormat.class;
                    condition.dividor = null;
                } else {
                    condition.unitType = (Class<?>)getUnitCombo().getSelectedItem();
                    condition.dividor = (Class<?>)getDividorCombo().getSelectedItem();
                }
                commitComponent(getValue1Component());
                condition.setTargetValue(readComponentValue(getValue1Component()));
                commitComponent(getValue2Component());
                condition.setTargetValue2(readComponentValue(getValue2Component()));
                return condition;
            }

            @Override
            public JComponent getComponent() {
                return buildPanel();
            }

            /**
             * Three-column grid: label, operator, value. Unit and divisor rows are omitted for
             * date conditions, where an empty filler panel with vertical weight keeps the rows at
             * the top.
             */
            private JPanel buildPanel() {
                if (panel == null) {
                    panel = new JPanel(new GridBagLayout());
                    int row = 0;
                    Insets lowerInsets = null;
                    if (NumericCondition.this.unitType != java.text.DateFormat.class) {
                        lowerInsets = new Insets(10, 10, 0, 0);
                        GridBagConstraints lbc =
                            new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE, lowerInsets, 0, 0);
                        GridBagConstraints fbc =
                            new GridBagConstraints(1, row, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0);
                        panel.add(createLabel("NumericConditionEditor.UNIT"), lbc); //$NON-NLS-1$
                        panel.add(getUnitCombo(), fbc);
                        ++row;
                    }
                    lowerInsets =
                        new Insets(5, 10, 0, 0);
                    GridBagConstraints lbc =
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, lowerInsets, 0, 0);
                    GridBagConstraints ofbc =
                        new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                            0, 0);
                    GridBagConstraints vfbc =
                        new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0);
                    panel.add(createLabel("NumericConditionEditor.OPERATOR_1"), lbc); //$NON-NLS-1$
                    panel.add(getOperatorCombo(), ofbc);
                    panel.add(getValue1Component(), vfbc);
                    ++row;
                    lowerInsets =
                        new Insets(5, 10, 0, 0);
                    lbc =
                        new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, lowerInsets, 0, 0);
                    ofbc =
                        new GridBagConstraints(1, row, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0),
                            0, 0);
                    vfbc =
                        new GridBagConstraints(2, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 10), 0, 0);
                    panel.add(createLabel("NumericConditionEditor.OPERATOR_2"), lbc); //$NON-NLS-1$
                    panel.add(getOperator2Combo(), ofbc);
                    panel.add(getValue2Component(), vfbc);
                    ++row;
                    if (NumericCondition.this.unitType != java.text.DateFormat.class) {
                        lowerInsets = new Insets(10, 10, 10, 0);
                        lbc =
                            new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.NONE, lowerInsets, 0, 0);
                        GridBagConstraints dfbc =
                            new GridBagConstraints(1, row, 2, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                                GridBagConstraints.HORIZONTAL, new Insets(10, 5, 10, 10), 0, 0);
                        panel.add(createLabel("NumericConditionEditor.DIVIDED_BY"), lbc); //$NON-NLS-1$
                        panel.add(getDividorCombo(), dfbc);
                    } else {
                        lbc =
                            new GridBagConstraints(0, row, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
                        panel.add(new JPanel(), lbc);
                    }
                    // Called once after the widgets exist so the value fields start with the right
                    // enabled state.
                    updateEnabledState();
                }
                return panel;
            }

        }
    }

    /**
     * Implementation of {@link PropertyConditionInterface} for matching of boolean values.
     */
    static class BooleanCondition extends AbstractPropertyCondition {

        private static final long serialVersionUID = 8043671846256124531L;

        private Boolean targetValue = null;
        private transient BooleanConditionEditor editor = null;

        /**
         * Accepts the localized TRUE or FALSE text ignoring case; any other text leaves the target
         * null, which accepts either value.
         */
        public BooleanCondition(String str) {
            if (getLocalizedString("BooleanConditionEditor.FALSE").equalsIgnoreCase(str)) {
                targetValue = Boolean.FALSE;
            } else if (getLocalizedString("BooleanConditionEditor.TRUE").equalsIgnoreCase(str)) {
                targetValue = Boolean.TRUE;
            }
        }

        public BooleanCondition() {
        }

        @Override
        public String toString() {
            String valueStr = null;
            if (targetValue == null) {
                valueStr = getLocalizedString("BooleanConditionEditor.TRUE_OR_FALSE");
            } else if (Boolean.TRUE.equals(targetValue)) {
                valueStr = getLocalizedString("BooleanConditionEditor.TRUE");
            } else {
                valueStr = getLocalizedString("BooleanConditionEditor.FALSE");
            }
            String str = "X = " + valueStr;
            return isIgnoreChecking() ? "(" + str + ")" : str;
        }

        @Override
        public ConditionEditor createEditor() {
            if (editor == null) {
                editor = new BooleanConditionEditor(this);
            }
            return editor;
        }

        @Override
        public boolean matches(Object oValue, Entity component) {
            boolean ans = false;

            // A null target accepts any Boolean; a string such as "true" is not a Boolean and does
            // not match.
            if (targetValue == null) {
                ans = oValue instanceof Boolean;
            } else {
                ans = targetValue.equals(oValue);
            }

            return ans;
        }

        /**
         * Radio-button editor with true, false and either choices, preselected from the edited
         * condition.
         */
        private class BooleanConditionEditor implements ConditionEditor {

            private JPanel panel = null;

            private JRadioButton trueButton;
            private JRadioButton falseButton;
            private JRadioButton eitherButton;

            private final BooleanCondition condition;

            public BooleanConditionEditor(BooleanCondition condition) {
                this.condition = condition;
            }

            @Override
            public PropertyConditionInterface getCondition() {
                // Builds a new condition from the selected button; if none is selected the result
                // is FALSE.
                BooleanCondition condition1 = new BooleanCondition();
                if (getEitherButton().isSelected()) {
                    condition1.targetValue = null;
                } else if (getTrueButton().isSelected()) {
                    condition1.targetValue = Boolean.TRUE;
                } else {
                    condition1.targetValue = Boolean.FALSE;
                }
                // The cached editor is dropped so the next createEditor builds a fresh panel.
                condition.editor = null;
                return condition1;
            }

            @Override
            public JComponent getComponent() {
                return buildPanel();
            }

            /**
             * The three buttons share one group so only one can be selected; the last row gets the
             * vertical weight and holds the others at the top.
             */
            private JPanel buildPanel() {
                if (panel == null) {
                    panel = new JPanel(new GridBagLayout());

                    ButtonGroup buttonGroup = new ButtonGroup();
                    buttonGroup.add(getTrueButton());
                    buttonGroup.add(getFalseButton());
                    buttonGroup.add(getEitherButton());

                    if (condition.targetValue == null) {
                        getEitherButton().setSelected(true);
                    } else if (condition.targetValue.booleanValue()) {
                        getTrueButton().setSelected(true);
                    } else {
                        getFalseButton().setSelected(true);
                    }

                    Insets insets = new Insets(5, 5, 5, 5);
                    GridBagConstraints bc =
                        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, insets, 0, 0);
                    panel.add(getTrueButton(), bc);
                    bc =
                        new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, insets, 0, 0);
                    panel.add(getFalseButton(), bc);
                    bc =
                        new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, insets, 0, 0);
                    panel.add(getEitherButton(), bc);
                }
                return panel;
            }

            private JRadioButton getTrueButton() {
                if (trueButton == null) {
                    trueButton = new JRadioButton(getLocalizedString("BooleanConditionEditor.TRUE")); //$NON-NLS-1$
                }
                return trueButton;
            }

            private JRadioButton getFalseButton() {
                if (falseButton == null) {
                    falseButton = new JRadioButton(getLocalizedString("BooleanConditionEditor.FALSE")); //$NON-NLS-1$
                }
                return falseButton;
            }

            private JRadioButton getEitherButton() {
                if (eitherButton == null) {
                    eitherButton =
                        new JRadioButton(getLocalizedString("BooleanConditionEditor.TRUE_OR_FALSE")); //$NON-NLS-1$
                }
                return eitherButton;
            }

        }
    }

    /**
     * Implementation of {@link PropertyConditionInterface} for matching of string values.
     */
    static class StringCondition extends AbstractPropertyCondition {

        private static final long serialVersionUID = -8415427510058686111L;

        /**
         * "*" is the default pattern; readObject and initUiComponents create conditions with this
         * default.
         */
        private String pattern = "*"; //$NON-NLS-1$

        private transient StringConditionEditor editor = null;

        public StringCondition(String pattern) {
            this.pattern = pattern;
        }

        public StringCondition() {
        }

        @Override
        public String toString() {
            boolean nullOrEmpty = pattern == null || pattern.length() == 0;
            // An empty or null pattern is shown as the localized string type label.
            String str = "X = " + (nullOrEmpty ? getLocalizedString("stringValueType") : pattern);
            return isIgnoreChecking() ? "(" + str + ")" : str;
        }

        @Override
        public ConditionEditor createEditor() {
            if (editor == null) {
                editor = new StringConditionEditor(this);
            }
            return editor;
        }

        @Override
        public boolean matches(Object oValue, Entity component) {
            boolean ans = false;

            // Only String values can match; a null or empty pattern accepts any string, otherwise
            // Operators.MATCHES compares it with the value.
            if (oValue instanceof String) {
                if (pattern != null && pattern.length() > 0) {
                    ans = Operators.MATCHES.accept(oValue, pattern);
                } else {
                    ans = true;
                }
            }

            return ans;
        }

        /**
         * Single text-field editor for the pattern; its cached instance keeps the edited text
         * between dialogs.
         */
        private class StringConditionEditor implements ConditionEditor {

            private JPanel panel = null;

            private JTextField textField = null;

            private final StringCondition condition;

            public StringConditionEditor(StringCondition condition) {
                this.condition = condition;
            }

            @Override
            public PropertyConditionInterface getCondition() {
                // The new condition takes the raw field text, so clearing the field yields an
                // empty pattern that accepts any string.
                StringCondition condition1 = new StringCondition();
                condition1.pattern = getTextField().getText();
                return condition1;
            }

            @Override
            public JComponent getComponent() {
                return buildPanel();
            }

            private JLabel createLabel(String string) {
                return new JLabel(getLocalizedString(string));
            }

            private JTextField getTextField() {
                if (textField == null) {
                    textField = new JTextField();
                    if (condition.pattern != null) {
                        textField.setText(condition.pattern);
                    }
                }
                return textField;
            }

            private JPanel buildPanel() {
                if (panel == null) {
                    panel = new JPanel(new GridBagLayout());

                    Insets insets = new Insets(5, 10, 5, 10);
                    GridBagConstraints lbc =
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.NONE, insets, 0, 0);
                    GridBagConstraints fbc =
                        new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.HORIZONTAL, insets, 0, 0);

                    panel.add(createLabel("StringConditionEditor.PATTERN"), lbc); //$NON-NLS-1$
                    panel.add(getTextField(), fbc);
                }
                return panel;
            }
        }
    }

    /**
     * Implementation of {@link PropertyConditionInterface} for matching of enumeration values.
     */
    static final class EnumerationCondition extends AbstractPropertyCondition {

        private static final long serialVersionUID = 2875439850435039961L;

        /**
         * Kept sorted and free of duplicates by setValues.
         */
        private Vector<String> enumerationValues = null;
        private transient EnumerationConditionEditor editor = null;

        EnumerationCondition(Vector<String> values) {
            setValues(values);
        }

        /**
         * Splits on ';' and trims each token. Example: "b; a;b" gives a and b. Null or blank text
         * gives an empty list, which matches nothing.
         */
        EnumerationCondition(String commaSeparatedValues) {
            ArrayList<String> values = new ArrayList<String>();
            if (commaSeparatedValues != null && !commaSeparatedValues.trim().isEmpty()) {
                StringTokenizer st = new StringTokenizer(commaSeparatedValues, ";");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken().trim();
                    values.add(token);
                }
            }
            setValues(values);
        }

        /**
         * A HashSet removes duplicates before the Vector is sorted.
         */
        private void setValues(Collection<String> values) {
            HashSet<String> valueSet = new HashSet<String>(values);
            enumerationValues = new Vector<String>(valueSet);
            Collections.sort(enumerationValues);
        }

        /**
         * Returns the stored vector itself rather than a copy.
         */
        Vector<String> getValues() {
            return enumerationValues;
        }

        @Override
        public boolean matches(Object value, Entity entity) {
            boolean ans = false;
            String strValue = value != null ? value.toString() : null;
            for (Iterator<String> iterator = enumerationValues.iterator(); !ans && iterator.hasNext();) {
                String eValue = iterator.next();
                if (ConstraintUtils.isValueIncluded(eValue, strValue, false)) {
                    ans = true;
                }
            }
            return ans;
        }

        @Override
        public String toString() {
            String str = getLocalizedString("enumerationValueType");
            return isIgnoreChecking() ? "(" + str + ")" : str;
        }

        @Override
        public ConditionEditor createEditor() {
            if (editor == null) {
                editor = new EnumerationConditionEditor(this);
            }
            return editor;
        }

        /**
         * Editable one-column table of accepted values; getCondition turns the current rows into a
         * new condition.
         */
        private class EnumerationConditionEditor implements ConditionEditor {

            private JPanel panel = null;
            private DefaultTableModel tableModel = null;
            private SafTable table = null;

            private final EnumerationCondition condition;

            public EnumerationConditionEditor(EnumerationCondition condition) {
                this.condition = condition;
            }

            private SafTable getTable() {
                if (table == null) {
                    table = new SafTable() {

                        private static final long serialVersionUID = 1L;

                        // Supplies a new one-cell row holding an empty string.
                        public Vector<Object> getDataRow() {
                            Vector<Object> rowData = new Vector<Object>(1);
                            String str = ""; //$NON-NLS-1$
                            rowData.add(str);
                            return rowData;
                        }
                    };
                    table.setModel(getTableModel());
                }
                return table;
            }

            private DefaultTableModel getTableModel() {
                if (tableModel == null) {
                    // A one-column model, filled once from the edited condition's values.
                    tableModel = new DefaultModifiableTableModel(1);
                    String name = getLocalizedString("EnumerationConditionEditor.acceptableValues"); //$NON-NLS-1$
                    tableModel.setColumnIdentifiers(new Object[] {
                        name
                    });

                    for (String element : condition.getValues()) {
                        tableModel.addRow(new Object[] {
                            element
                        });
                    }
                }
                return tableModel;
            }

            private JPanel getPanel() {
                if (panel == null) {
                    // Wraps the table in a panel with a tool bar; the arguments are passed through
                    // as given.
                    panel = getTable().createPanelWithToolBar(true, false, false, -1);
                    panel.setName("enumerationPanel");
                    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                }
                return panel;
            }

            @Override
            public PropertyConditionInterface getCondition() {
                // Rows become a new condition whose values are deduplicated and sorted again by
                // setValues.
                Vector<String> values = new Vector<String>();
                DefaultTableModel model = getTableModel();
                for (int i = 0; i < model.getRowCount(); i++) {
                    values.add((String)model.getValueAt(i, 0));
                }
                return new EnumerationCondition(values);
            }

            @Override
            public JComponent getComponent() {
                return getPanel();
            }
        }
    }

    /**
     * Base class of the property conditions; reports the values that do not match.
     */
    abstract static class AbstractPropertyCondition implements PropertyConditionInterface {

        private static final long serialVersionUID = 4138257195351743433L;

        /**
         * When true, check skips this condition entirely; toString marks it with parentheses.
         */
        protected boolean ignoreChecking = false;

        @Override
        public boolean isIgnoreChecking() {
            return ignoreChecking;
        }

        @Override
        public void setIgnoreChecking(boolean ignoreChecking) {
            this.ignoreChecking = ignoreChecking;
        }

        /**
         * Converts the value of a component before it is reported; by default unchanged.
         */
        protected Object convertValue(Entity component, Object value) {
            return value;
        }

        @Override
        public void reportWrongValue(
            RequiredPropertySets constraint,
            Entity component,
            String existenceCondition,
            String propertySetName,
            String propertyName,
            Object value) {
            // Files a problem only for values that do not match. The key includes the formatted
            // converted value, so different values give different problems. Example: a numeric
            // condition with an area divisor reports the divided value.
            if (!matches(value, component)) {
                Object convertedValue = convertValue(component, value);
                String entityName = SEntity.getLocalizedClassName(component.getClass());
                String valueText = formatValue(convertedValue);
                Problem issue = constraint.createProblem(
                    "WRONG_VALUE" + entityName + propertySetName + propertyName + valueText,
                    IssueSeverity.NORMAL);
                Object[] args = new Object[] {
                    entityName, propertySetName, propertyName, valueText, toString()
                };
                issue.setName(constraint.getString("issueWrongTypeValueName", args)); //$NON-NLS-1$
                // The converted value becomes the sorter key when it is Comparable, so problems
                // can be sorted by value.
                if (convertedValue instanceof Comparable) {
                    issue.setSorterKey((Comparable)convertedValue);
                }
                issue.addEntity(component);
                issue.setGeneratedComment(constraint.getString("issueWrongTypeValueComment", args)); //$NON-NLS-1$
                ProblemCategory category = constraint.getCategory("WRONG_VALUE"); //$NON-NLS-1$
                ProblemCategory subCategory =
                    constraint.getSubCategory("WRONG_VALUE" + entityName, category); //$NON-NLS-1$
                subCategory.addIssue(issue);
                subCategory.setName(constraint.getString("categoryComponents", args)); //$NON-NLS-1$
                category.setName(constraint.getString("categoryWrongTypeValues")); //$NON-NLS-1$
            }
        }

        /**
         * Uses the rule's resource bundle, so these static nested classes share the rule's
         * strings.
         */
        String getLocalizedString(String key) {
            return Constraint.getResourceBundle(RequiredPropertySets.class).getString(key);
        }

        public String formatValue(Object value) {
            // Null is formatted as an empty string.
            return value != null ? value.toString() : "";
        }
    }

    /**
     * Common interface for property conditions.
     */
    interface PropertyConditionInterface extends Serializable {

        /**
         * Called by check only for non-null values of conditions not marked as ignored;
         * implementations decide through matches whether to report.
         */
        void reportWrongValue(
            RequiredPropertySets constraint,
            Entity component,
            String existenceCondition,
            String propertySetName,
            String propertyName,
            Object value);

        /**
         * Implementations return a cached editor; BooleanCondition clears its cache once a
         * condition is taken.
         */
        ConditionEditor createEditor();

        /**
         * Checks if the conditions of value matches the given property value.
         * 
         * @param value property value to be tested
         * @param entity component with the value of interest.
         * @return <code>true</code> if the value is accepted, <code>false</code>
         *         if value does not match
         */
        boolean matches(Object value, Entity entity);

        /**
         * @return if this condition is ignored when checking attached model.
         */
        boolean isIgnoreChecking();

        /**
         * Set from the data source column through createCondition.
         */
        void setIgnoreChecking(boolean doIgnore);

    }

    /**
     * Common editor interface for the editors of property conditions.
     */
    interface ConditionEditor {

        /**
         * @return component with the editor
         */
        JComponent getComponent();

        /**
         * Creates a {@link PropertyConditionInterface} based on the values parsed from the user
         * interface.
         * 
         * @return a property condition corresponding to the data selected in the user interface
         */
        PropertyConditionInterface getCondition();
    }

    /**
     * List of the property set or property names found in the components of the selected type.
     */
    private static class PropertyListModel extends AbstractListModel implements ActionListener {

        private static final long serialVersionUID = 1L;

        /**
         * Ordered names for the list, paired with a set used to skip duplicates.
         */
        private final ArrayList<String> values = new ArrayList<String>();
        private final HashSet<String> valueSet = new HashSet<String>();
        /**
         * Set by PropertyListEditor from the edited row before each edit; a null class gives an
         * empty list.
         */
        private Class<?> clazz = null;
        private final Class<?> propertyClass;

        private PropertyListModel(Class<?> propertyClass) {
            this.propertyClass = propertyClass;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Rebuilds the list: clears it, gathers names from every entity of clazz in the
            // factory's current model, sorts them and notifies listeners of the removed and added
            // ranges.
            int size = getSize();
            if (size > 0) {
                values.clear();
                valueSet.clear();
                fireIntervalRemoved(this, 0, size - 1);
            }
            Model model = (Model)ProductModelFactory.getInstance().getModel();
            if (model != null && clazz != null) {
                Enumeration<?> entities = model.getEntities(clazz);
                while (entities.hasMoreElements()) {
                    Iterator<?> properties = ((Entity)entities.nextElement()).getExtensionProperties();
                    while (properties.hasNext()) {
                        Object property = properties.next();
                        if (property instanceof Property) {
                            addProperty((Property)property);
                        }
                    }
                }
            }
            int newSize = getSize();
            if (newSize > 0) {
                Collections.sort(values);
                fireIntervalAdded(this, 0, newSize - 1);
            }
        }

        /**
         * Recurses into sets. The set list skips "SMC_CLASSIFICATION" together with its nested
         * sets, while the property list still includes the properties inside it.
         */
        private void addProperty(Property property) {
            String name = null;
            if (propertyClass == PropertySet.class) {
                if (property instanceof PropertySet) {
                    name = property.getName();
                    if ("SMC_CLASSIFICATION".equals(name)) {
                        return;
                    }
                }
            } else if (!(property instanceof PropertySet) && propertyClass.isInstance(property)) {
                name = property.getName();
            }
            if (property instanceof PropertySet) {
                Iterator<?> properties = ((PropertySet)property).getProperties();
                while (properties.hasNext()) {
                    addProperty((Property)properties.next());
                }
            }
            // Each name appears once, in first-seen order until actionPerformed sorts the list.
            if (name != null && !valueSet.contains(name)) {
                valueSet.add(name);
                values.add(name);
            }
        }

        @Override
        public int getSize() {
            return values.size();
        }

        @Override
        public Object getElementAt(int index) {
            return values.get(index);
        }
    }

    /**
     * Cell editor offering the names of a {@link PropertyListModel} for the component type of the
     * edited row.
     */
    private static class PropertyListEditor extends ComboBoxPanelCellEditor {

        /**
         * Combo cell editor backed by a PropertyListModel, which it passes twice to the superclass
         * constructor.
         */
        private static final long serialVersionUID = 1L;

        private final PropertyListModel listModel;
        private final TableModel tableModel;
        private final int typeColumn;

        private PropertyListEditor(PropertyListModel listModel, TableModel tableModel, int typeColumn) {
            super(listModel, listModel, true);
            this.listModel = listModel;
            this.tableModel = tableModel;
            this.typeColumn = typeColumn;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
            // The class in the type column of the edited row decides which entities the list is
            // gathered from.
            listModel.clazz = (Class<?>)tableModel.getValueAt(row, typeColumn);
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    /**
     * Shows localized existence text in the combo while the items remain the plain keys.
     */
    private class ExistenceComboBoxRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
            if (value != null && value instanceof String) {
                value = RequiredPropertySets.this.getLocalizedExistsCondition((String)value);
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Same key-to-text mapping as the combo renderer, applied to table cells.
     */
    private class ExistenceTableRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
            if (value != null && value instanceof String) {
                value = RequiredPropertySets.this.getLocalizedExistsCondition((String)value);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Sorter for {@link PropertySetSummary}.
     */
    private static final class PropertySetSummaryComparator implements Comparator {

        /**
         * Orders summaries by set name; objects of other types compare as equal.
         */
        @Override
        public int compare(Object o1, Object o2) {
            if (o1 instanceof PropertySetSummary && o2 instanceof PropertySetSummary) {
                String name1 = ((PropertySetSummary)o1).getCondition();
                String name2 = ((PropertySetSummary)o2).getCondition();
                return name1.compareTo(name2);
            }
            return 0;
        }
    }

    /**
     * Summary of a property set. Includes only the property set name and the set of property names
     * in the property set.
     */
    private static final class PropertySetSummary {

        /** Name of the property set. */
        String name;

        /** Set of property names in the property set. */
        HashSet propertyNames;

        /**
         * @param ps property set, whose summary is to be created
         */
        PropertySetSummary(PropertySet ps) {
            // Starts from the set's own property names; further names are merged by
            // addPropertyNames.
            name = ps.getName();
            propertyNames = new HashSet();
            for (Iterator<Property<?>> i = ps.getProperties(); i.hasNext();) {
                propertyNames.add(i.next().getName());
            }
        }

        /**
         * Returns the name of the property set.
         * 
         * @return the name of the property set
         */
        public String getCondition() {
            return name;
        }

        /**
         * Adds a property name to the summary.
         * 
         * @param propertyName
         */
        public void addPropertyName(String propertyName) {
            propertyNames.add(propertyName);
        }

        /**
         * Returns the sorted property names in the property set.
         * 
         * @return the property names in the property set
         */
        public String[] getComponent() {
            // Returns a new sorted array of the names.
            String[] pns = new String[propertyNames.size()];
            pns = (String[])propertyNames.toArray(pns);
            Arrays.sort(pns);
            return pns;
        }

        /**
         * Adds property names to this summary.
         * 
         * @param properties an iterator of properties to be added to this summary
         */
        public void addPropertyNames(Iterator<Property<?>> properties) {
            // Adds each property's name from the iterator, consuming it.
            while (properties.hasNext()) {
                Property p = properties.next();
                String name = p.getName();
                if (!this.propertyNames.contains(name)) {
                    addPropertyName(name);
                }
            }
        }
    }

    /**
     * UI tools panel.
     */
    private final class RequiredPropertySetsToolsPanel extends ConstraintToolsPanel implements
        ListSelectionListener {

        /**
         * Tools panel with the rule rows on top and the component tree below; selecting rows shows
         * matching components in the 3D view.
         */
        private static final long serialVersionUID = 1L;

        private ContainmentTree tree = null;
        private JTable table = null;

        /**
         * getPropertyTable initializes the table field, which the row-count test below uses.
         * Selecting the first row triggers valueChanged, so a visualization appears at once.
         */
        private RequiredPropertySetsToolsPanel() {
            JScrollPane scrollPaneComponent = Ui.createScrollPane(getPropertyTable());
            scrollPaneComponent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            JScrollPane scrollPaneProperty = new JScrollPane(getContainmentTree());
            scrollPaneProperty.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            setLayout(new BorderLayout());
            add(scrollPaneComponent, BorderLayout.NORTH);
            add(scrollPaneProperty, BorderLayout.CENTER);
            if (table.getRowCount() > 0) {
                table.getSelectionModel().setSelectionInterval(0, 0);
            }
        }

        /**
         * Created once; selection changes on this table drive valueChanged.
         */
        private JTable getPropertyTable() {
            if (table == null) {
                table = new SafTable(new ToolPanelTableModel());
                table.setDefaultRenderer(MaterialInfo.class, new MaterialTableCellRenderer());
                table.setPreferredScrollableViewportSize(new Dimension(200, 100));
                table.getSelectionModel().addListSelectionListener(this);
            }
            return table;
        }

        /**
         * Lists components of every class named in the rule table, except null and Entity, from
         * the target model. Without a target model the tree is left empty.
         */
        private ContainmentTree getContainmentTree() {
            if (tree == null) {
                tree = new ContainmentTree(false, this);
                tree.setPreferredScrollableViewportSize(new Dimension(200, 100));
                // Check if target model exists
                if (getTargetModel() != null) {
                    // Get all components classes
                    HashSet<Object> componentClasses = new HashSet<Object>();
                    int rows = cpRequiredPropertySets.getTable().getRowCount();
                    for (int i = 0; i < rows; i++) {
                        componentClasses.add(cpRequiredPropertySets.getValueAt(i, 0));
                    }

                    // Collect all components of these types
                    HashSet<SEntity> components = new HashSet<SEntity>(501);
                    for (Object componentClass : componentClasses) {
                        if (componentClass != null && componentClass != Entity.class) {
                            HashSet<SEntity> found = new HashSet<SEntity>(101);
                            getTargetModel().findAll((Class)componentClass, found);
                            components.addAll(found);
                        }
                    }

                    tree.setComponents(components);
                }
            }
            return tree;
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Only the final selection event is handled, not intermediate ones during a drag.
            if (e.getValueIsAdjusting()) {
                return;
            }
            // Visualization
            Java3dPlugin.getInstance().getSceneModel().setAllVisible(false);
            Java3dPlugin.getInstance().getSceneModel().getFootPrintNode().setVisible(false);
            Collection<SEntity> selectedStrays = getContainmentTree().getSelectedUserObjects(true);
            DefaultTableParameterModel installationTable =
                cpRequiredPropertySets.getTableModel();
            int[] selectedRows = getPropertyTable().getSelectedRows();
            for (int i = 0; i < selectedRows.length; i++) {
                int row = selectedRows[i];
                // Selected row indexes are used directly as rule-table rows, since the tool model
                // has one row per rule row in the same order.
                Class<?> componentClass = (Class<?>)installationTable.getValueAt(row, 0);
                String propertySetName = (String)installationTable.getValueAt(row, 1);
                String propertyName = (String)installationTable.getValueAt(row, 2);
                PropertyConditionInterface condition = (PropertyConditionInterface)installationTable.getValueAt(row, VALUECONDITIONSSCOLUMN);
                MaterialInfo mi = (MaterialInfo)installationTable.getValueAt(row, VISUALIZATIONCOLUMN);
                ArrayList<SEntity> visualized = new ArrayList<SEntity>(501);
                // Matching components are filtered
                if (condition != null) {
                    for (SEntity stray : selectedStrays) {
                        // Besides filtering, isValuePresent files missing-set and missing-property
                        // problems for the components it tests.
                        if (stray.getClass() == componentClass
                            && isValuePresent(stray, propertySetName, propertyName)
                            && condition.matches(getPropertyValue(stray, propertySetName,
                                propertyName), stray)) {
                            visualized.add(stray);
                        }
                    }
                }

                // Visualize all components with correct color
                if (!visualized.isEmpty()) {
                    ComponentVisualizationTask visualizationTask = null;
                    // With a material, its colour and transparency are used; otherwise the task's
                    // default appearance.
                    if (mi != null) {
                        Color3f diffuseColor = new Color3f();
                        mi.getColor(diffuseColor);
                        visualizationTask = new ComponentVisualizationTask(visualized, diffuseColor);
                        visualizationTask.setTransparency(mi.transparency);
                    } else {
                        visualizationTask = new ComponentVisualizationTask(visualized);
                    }

                    VisualizationPlugin.getInstance().getVisualizer().visualize(visualizationTask);
                    // The footprint node is shown for the visualized components only.
                    Java3dPlugin.getInstance().getSceneModel().getFootPrintNode().setVisible(
                        visualized);
                    ArrayList<SEntity> openings = new ArrayList<SEntity>(501);
                }

            }
        }
    }

    /**
     * Read-only view of the rule table with three columns: "set.property", the value condition and
     * the visualization material.
     */
    private final class ToolPanelTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private static final int CONDITION_COLUMN = 1;
        private static final int VISUALIZATION_COLUMN = 2;

        private final String propertyColumnName =
            RequiredPropertySets.this
                .getString("requiredPropertySets.propertyName.COLUMN_NAME"); //$NON-NLS-1$
        private final String conditionColumnName =
            RequiredPropertySets.this
                .getString("requiredPropertySets.valueCondition.COLUMN_NAME"); //$NON-NLS-1$
        private final String visualizationColumnName =
            RequiredPropertySets.this
                .getString("requiredPropertySets.visualization.COLUMN_NAME"); //$NON-NLS-1$

        /**
         * {@inheritDoc}
         */
        @Override
        public int getColumnCount() {
            return 3;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getColumnName(int columnIndex) {
            String name = ""; //$NON-NLS-1$
            switch (columnIndex) {
                case 0:
                    name = propertyColumnName;
                    break;
                case CONDITION_COLUMN:
                    name = conditionColumnName;
                    break;
                case VISUALIZATION_COLUMN:
                    name = visualizationColumnName;
                    break;
                default:
                    break;
            }
            return name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            Class<?> columnClass = null;
            switch (columnIndex) {
                case 0:
                    // The first two columns are typed Object, so they are shown through toString;
                    // the third uses the material renderer.
                    columnClass = Object.class;
                    break;
                case CONDITION_COLUMN:
                    columnClass = Object.class;
                    break;
                case VISUALIZATION_COLUMN:
                    columnClass = MaterialInfo.class;
                    break;
                default:
                    break;
            }
            return columnClass;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Object value = null;
            switch (columnIndex) {
                case 0: {
                    Object propertySetName = cpRequiredPropertySets.getValueAt(rowIndex, 1);
                    Object propertyName = cpRequiredPropertySets.getValueAt(rowIndex, 2);
                    // Example: set "P" and property "x" give "P.x"; null names appear as "null".
                    value = propertySetName + "." + propertyName; //$NON-NLS-1$
                    break;
                }
                case CONDITION_COLUMN:
                    value = cpRequiredPropertySets.getValueAt(rowIndex, VALUECONDITIONSSCOLUMN);
                    break;
                case VISUALIZATION_COLUMN:
                    value = cpRequiredPropertySets.getValueAt(rowIndex, VISUALIZATIONCOLUMN);
                    break;
                default:
                    break;
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getRowCount() {
            return cpRequiredPropertySets.getTableModel().getRowCount();
        }
    }

    private final class TableDoubleClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Reacts only to a left double click, and only when the table is not fed by a data
            // source solution.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                && cpRequiredPropertySets.getDataSourceSolution() == null) {
                JTable table =
                    ((TableParameterSettingPanel)cpRequiredPropertySets.getSettingParameterPanel())
                        .getTable();
                int column = table.getSelectedColumn();
                int row = table.getSelectedRow();
                // Value condition column
                if (column == VALUECONDITIONSSCOLUMN) {
                    PropertyConditionInterface condition =
                        (PropertyConditionInterface)cpRequiredPropertySets.getValueAt(row, column);
                    ValueConditionDialog dialog =
                        new ValueConditionDialog(condition, RequiredPropertySets.this, row);
                    Ui.centerInContainer(dialog, table);
                    dialog.setVisible(true);
                    DefaultTableModel model = (DefaultTableModel)table.getModel();
                    model.fireTableCellUpdated(row, column);
                } else if (column == VISUALIZATIONCOLUMN) {
                    MaterialInfo mi =
                        (MaterialInfo)cpRequiredPropertySets.getValueAt(row, column);
                    if (mi == null) {
                        // An empty cell opens the dialog with the default material. The cell
                        // changes only when getButton() returns OK.
                        mi = MaterialInfo.DEFAULT_MATERIAL;
                    }
                    MaterialSettingDialog dialog =
                        Java3dPlugin.getInstance().getMaterialSettingDialog();
                    dialog.setMaterialInfo(mi);
                    dialog.setVisible(true);
                    // Only an OK result writes the new material to the cell; cancelling leaves the
                    // cell as it was, including empty.
                    if (dialog.getButton() == OkCancelDialog.OK) {
                        MaterialInfo miNew = dialog.getMaterialInfo();
                        cpRequiredPropertySets.getTableModel().setValueAt(miNew, row, column);
                    }
                }
            }
        }
    }
}
