/*
 * Compares two versions of a building model and reports which components were removed, added or
 * modified, and builds a summary table of net quantity changes. Before a check, the two models are
 * resolved from the model ids in the settings, or picked by default among the models that have
 * components. For each accepted entity, check looks for a counterpart in the other model, trying
 * strategies in turn from unique id down to geometric overlap. Pairs found from the first model
 * are compared by volume, by the references in the properties table and by matching property sets,
 * and each difference becomes a problem in a category tree. The report builder groups entities of
 * both models into rows and sums each configured numeric reference as second-model total minus
 * first-model total. Several static scratch collections and filters are shared by the lookup
 * methods and emptied after each use.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.IsMappedBy;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.IntegerParameterSettingPanel;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.TimeConsumingCalculator;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.SZone;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.MultiHashMap;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerUtils;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.OperatorInterface;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoubleIdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.DoublePropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.PropertySetPropertyReference;
import com.renlerex.saf.plugins.filteringplugin.ui.PropertyChooserDialog;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.DisciplinePluginTask;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/** This Rule compares model versions based on their geometry, attributes and property sets. */
@ExtensionInterface
public final class ModelComparisonRule extends DefaultRule implements EntityFilterInterface, Cloneable
{
    private static final long serialVersionUID = -1361023481116016257L;
    
    private static final String PROPERTY_SET_TITLE = "PropertySet";
    private static final String PROPERTY_TITLE = "Property";
    
    /**
     * Column identifiers for cpPropertySets: the first column holds a property set name, the
     * second a property name.
     */
    private static final String[] DEFAULT_PSET_COLUMNS = new String[] {PROPERTY_SET_TITLE, PROPERTY_TITLE};
    
    /**
     * Defaults for cpModelMaterial1 and cpModelMaterial2, which visualize hands to
     * ComparisonVisualization as the two highlight materials.
     */
    private static final MaterialInfo DEFAULT_MATERIAL_1 = new MaterialInfo(1f, 0f, 0f, 0.6f, 0f);
    private static final MaterialInfo DEFAULT_MATERIAL_2 = new MaterialInfo(0f, 0f, 1f, 0.6f, 0f);
    
    /**
     * Id of the model to treat as the first model. getFirstModel passes it to findModel, where
     * zero, or an id not among the accepted models, falls back to the first accepted model.
     */
    IntegerParameter cpModelIndex1 = new IntegerParameter(this, "cpModelIndex1");

    /**
     * Id of the second model. It is resolved like the first, but only among models of the first
     * model's domain, and it falls back to the second accepted model.
     */
    IntegerParameter cpModelIndex2 = new IntegerParameter(this, "cpModelIndex2");

    /**
     * The first material colours components of the first model in visualize; the second colours
     * the elements and spaces of every other model.
     */
    MaterialParameter cpModelMaterial1 = new MaterialParameter(this, "cpModelMaterial1", DEFAULT_MATERIAL_1);
    MaterialParameter cpModelMaterial2 = new MaterialParameter(this, "cpModelMaterial2", DEFAULT_MATERIAL_2);
    
    /**
     * When true, findCounterpart stops after the unique-id lookup, so components without a
     * matching unique id are reported as removed or added.
     */
    BooleanParameter cpIdentifyComponentsWithGUID = new BooleanParameter(this, "cpIdentifyComponentsWithGUID");
    
    /**
     * Rows pair a component class (column 0) with a numeric PropertyReference (column 1). The
     * report builder only uses rows that have both, and restoreLegacyParameters replaces class
     * rows whose reference is still null.
     */
    TableParameter cpComponents = new TableParameter(this, "cpComponents", new String[]{"first", "second"});

    /**
     * Volumes and geometry are compared in check only while this is true. Property and property
     * set comparison always run.
     */
    BooleanParameter cpCompareGeometries = new BooleanParameter(this, "cpCompareGeometries");
    
    /**
     * This flag and the three below are written by syncPropertySetsTable from the contents of
     * cpPropertiesTable. They are read back only when a stream without cpPropertiesTable is
     * restored.
     */
    @Deprecated
    BooleanParameter cpCompareLocations = new BooleanParameter(this, "cpCompareLocations");
    
    @Deprecated
    BooleanParameter cpCompareProperties = new BooleanParameter(this, "cpCompareProperties");

    @Deprecated
    BooleanParameter cpCompareQuantities = new BooleanParameter(this, "cpCompareQuantities");
    
    @Deprecated
    BooleanParameter cpComparePsets = new BooleanParameter(this, "cpComparePsets");

    /**
     * One PropertyReference per row. compareProperties compares every row that is not a
     * PropertySetPropertyReference; PropertySetPropertyReference rows instead choose, by pattern,
     * which property sets and properties comparePsets looks at.
     */
    TableParameter cpPropertiesTable = new TableParameter(this, "cpPropertiesTable", new String[]{"values"});
    
    /**
     * Rows of (Boolean, ReportColumnEnumeration). The checked rows, in table order, become the
     * fixed report columns and also the sort priority of report rows.
     */
    TableParameter cpReportColumns = new TableParameter(this, "cpReportColumns", new String[] {"first", "second"});
    
    /**
     * Rows of (set name, property name). syncPropertySetsTable rewrites it from cpPropertiesTable,
     * and addPropertySetReferences turns it back into references when an older stream is restored.
     */
    @Deprecated
    TableParameter cpPropertySets = new TableParameter(this, "cpPropertySets", DEFAULT_PSET_COLUMNS);

    /**
     * Created by initComponentFilter rather than at declaration, so that objects read from a
     * stream without this field still get one. Its class filters feed accept and its domains drive
     * model selection.
     */
    FilterParameter cpComponentFilter;

    /**
     * Cached models, transient so they are resolved again after deserialization.
     * getIrrelevantComment, preCheck and postCheck set them back to null.
     */
    private transient SModel firstModel = null;
    private transient SModel secondModel = null;
    /**
     * Built lazily, because its name mode depends on the storeys of both resolved models. preCheck
     * discards it so each run rebuilds it.
     */
    private transient StoreyComparator storeyComparator;
    
    /**
     * Scratch collections shared by every rule instance because they are static. comparePsets
     * fills them and clears all four at its end, so only one comparison may use them at a time and
     * each caller must leave them empty.
     */
    private static final ArrayList psetNames1 = new ArrayList();
    private static final ArrayList psetNames2 = new ArrayList();
    private static final MultiHashMap psetProps1 = new MultiHashMap(101, 3, true);
    private static final MultiHashMap psetProps2 = new MultiHashMap(101, 3, true);
    /**
     * Filled and cleared within a single findByMappedGeometry call.
     */
    private static final HashSet scratchGeometries = new HashSet();
    /**
     * Decomposed scene transforms reused by findByMappedGeometry and findByGeometryTree. The "1"
     * pair holds the checked entity's transform, the "2" pair the current candidate's.
     */
    private static final Vector3d translation1 = new Vector3d();
    private static final Matrix3d rotation1 = new Matrix3d();
    private static final Vector3d translation2 = new Vector3d();
    private static final Matrix3d rotation2 = new Matrix3d();
    /**
     * searchResults receives the spatial search hits in findByGeometryTree; openingResults
     * receives fill relations in findOpeningCounterpart. Each is cleared after it is read.
     */
    private static final HashSet searchResults = new HashSet();
    private static final HashSet openingResults = new HashSet();

    /**
     * Combo box editor for the reference column of the cpComponents settings table. Each time
     * editing starts, it offers Count plus every DoublePropertyReference of the class in column 0
     * of the edited row. Being static, one editor serves all rule instances.
     */
    private static final TableCellEditor propertyEditor = new DefaultCellEditor(new JComboBox())
    {
        private static final long serialVersionUID = 1L;

        // Rebuilt on every edit, so the options always follow the row's current class.
        private Vector numericProperties = new Vector();
        // The table last edited, remembered so that stopCellEditing can repaint it.
        private JTable table;
        
        @Override
        public Component getTableCellEditorComponent(JTable table_, Object value, boolean isSelected, int row,
            int column)
        {
            table = table_;
            final JComboBox combo = (JComboBox)getComponent();
            
            // Count is always the first option, even when the row has no class yet.
            numericProperties.clear();
            numericProperties.add(CountPropertyReference.INSTANCE);
            
            // Column 0 holds the component class. With a null class only Count is offered.
            Class rowClass = (Class)table_.getValueAt(row, 0);
            
            if (rowClass != null)
            {
                PropertyReference[] properties =
                    FilteringPlugin.getInstance().getPropertiesForClass(rowClass);
                
                for (int i = 0; i < properties.length; ++i)
                {
                    // Only double-valued references are listed, because the report sums the chosen
                    // reference over grouped entities.
                    if (properties[i] instanceof DoublePropertyReference)
                    {
                        numericProperties.add(properties[i]);
                    }
                }
            }
            
            // A fresh model replaces the previous row's options before the superclass positions
            // the editor on the current value.
            combo.setModel(new DefaultComboBoxModel(numericProperties));
            
            return super.getTableCellEditorComponent(table_, value, isSelected, row, column);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean stopCellEditing()
        {
            final boolean stopCellEditing = super.stopCellEditing();

            // Null when stopCellEditing runs before any cell has been edited.
            if (table != null)
            {
                table.repaint();
            }

            return stopCellEditing;
        }

    };
    
    /**
     * Shared filters whose fields findByGeometryTree, findByIntersection and findByUniqueId set
     * right before each search; they carry no state between searches beyond that.
     */
    private static final SameClassFilter sameClassFilter = new SameClassFilter();
    
    private static final UniqueIdFilter uniqueIdFilter = new UniqueIdFilter();
    
    /** The class constructor. */
    public ModelComparisonRule()
    {
        // Default components row: the base Entity class with no numeric reference chosen yet.
        cpComponents.getTableModel().addRow(new Object[] {com.renlerex.sae.redox.Entity.class});
        
        // Default report columns in priority order: component type, construction type and location
        // are shown; the name column is present but off.
        cpReportColumns.getTableModel().addRow(new Object[] {Boolean.TRUE, ReportColumnEnumeration.COMPONENT_TYPE});
        cpReportColumns.getTableModel().addRow(new Object[] {Boolean.TRUE, ReportColumnEnumeration.CONSTRUCTION_TYPE});
        cpReportColumns.getTableModel().addRow(new Object[] {Boolean.TRUE, ReportColumnEnumeration.LOCATION});
        cpReportColumns.getTableModel().addRow(new Object[] {Boolean.FALSE, ReportColumnEnumeration.NAME_TYPE});
    
        // Runs after the table defaults so that a new rule gets the default class filters.
        initComponentFilter();
    }
    
    /**
     * Ensures cpComponentFilter exists and holds at least one filter. When it is empty, it
     * installs class-only filters for Entity and SBuildingStorey. Both the constructor and
     * readObject call it, so new and restored rules end up alike.
     */
    private void initComponentFilter() {
        if (cpComponentFilter == null) {
            cpComponentFilter = new FilterParameter(this, "cpComponentFilter");
        }
        
        Collection filters = new Vector();
        
        // getFilters fills the collection it is given; an empty result triggers the defaults.
        cpComponentFilter.getFilters(filters);
        
        if (filters.isEmpty()) {
            ClassAndPropertyFilter propFilter = new ClassAndPropertyFilter();
            
            propFilter.setClazz(com.renlerex.sae.redox.Entity.class);
            // Null reference and operator make each default a pure class filter with no property
            // condition.
            propFilter.setPropertyReference(null);
            propFilter.setOperator(null);
            
            filters.add(propFilter);
            
            propFilter = new ClassAndPropertyFilter();
            
            propFilter.setClazz(SBuildingStorey.class);
            propFilter.setPropertyReference(null);
            propFilter.setOperator(null);
            
            filters.add(propFilter);
            
            cpComponentFilter.setValue(filters);
        }
    }

    /** {@inheritDoc} */
    protected Class<? extends com.renlerex.sae.redox.Entity> getCheckedClass()
    {
        return SEntity.class;
    }

    /** {@inheritDoc} */
    @Override
    public boolean accept(com.renlerex.sae.redox.Entity entity)
    {
        // An entity is checked only if it is a kind isComparable accepts and the user's component
        // filter also accepts it. The cast assumes only SEntity instances arrive here.
        return isComparable((SEntity)entity) && cpComponentFilter.getFilter().accept(entity);
    }

    /** {@inheritDoc} */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return this;
    }

    /** {@inheritDoc} */
    protected void initUiComponents()
    {
        // The second panel gets the first model's parameter so that its list can be narrowed to
        // the first model's domain. The last argument is the default index shown for the "no
        // model" entry.
        cpModelIndex1.setSettingParameterPanel(
            new ModelIndexSettingPanel(cpModelIndex1, null, 0));

        cpModelIndex2.setSettingParameterPanel(
            new ModelIndexSettingPanel(cpModelIndex2, cpModelIndex1, 1));

        Object[] includedClass = null;
        boolean newLine = false;
        TableParameterSettingPanel settingPanel = (TableParameterSettingPanel)
            ConstraintUtils.setComponentTableParameterSettingsPanel(cpComponents, 0, includedClass,
                newLine, true);
        final JTable settingTable = settingPanel.getTable();
        DefaultTableParameterModel model = (DefaultTableParameterModel)settingTable.getModel();

        // These column classes choose which of the editors and renderers registered below apply to
        // each column.
        model.setColumnClass(0, Class.class);
        model.setColumnClass(1, PropertyReference.class);

        settingTable.setDefaultEditor(Class.class,
            ConstraintUtils.getDefaultClassTableCellEditor(true));
        // The shared static combo editor, so the reference choices follow each row's class.
        settingTable.setDefaultEditor(PropertyReference.class, propertyEditor);

        settingTable.setDefaultRenderer(Class.class,
            ConstraintUtils.getDefaultClassTableCellRenderer());
        settingTable.setDefaultRenderer(PropertyReference.class, new DefaultTableCellRenderer());
        
        cpPropertiesTable.setSettingParameterPanel(new PropertiesTableSettingPanel(cpPropertiesTable));

        JTable table = cpPropertiesTable.getTable();

        // Removing the header leaves the single column unlabeled in the settings panel.
        table.setTableHeader(null);

        cpPropertiesTable.getTableModel().setColumnClass(0, PropertyReference.class);

        table.setDefaultEditor(PropertyReference.class, new ComparedPropertyConstraintCellEditor(cpComponentFilter));
        
        // Boolean makes the first column a check box; the second shows the enumeration's toString,
        // which is its column name.
        cpReportColumns.getTableModel().setColumnClass(0, Boolean.class);
        cpReportColumns.getTableModel().setColumnClass(1, ReportColumnEnumeration.class);
    }

    /**
     * Reads fields by name instead of calling the default read. A parameter missing from the
     * stream comes back as null rather than failing, and the code below recreates the ones that
     * matter. Transient model caches stay null and are resolved again when first needed.
     */
    private void readObject(java.io.ObjectInputStream in)
    {
        try
        {
            // read the entire stream
            ObjectInputStream.GetField gets = in.readFields();
            // The stream's class descriptor lets the restore helpers test which fields an older
            // stream actually contained.
            ObjectStreamClass objectStreamClass = gets.getObjectStreamClass();

            cpModelIndex1 = (IntegerParameter)gets.get("cpModelIndex1", null);
            cpModelIndex2 = (IntegerParameter)gets.get("cpModelIndex2", null);
            cpModelMaterial1 = (MaterialParameter)gets.get("cpModelMaterial1", null);
            cpModelMaterial2 = (MaterialParameter)gets.get("cpModelMaterial2", null);
            cpIdentifyComponentsWithGUID = (BooleanParameter)gets.get("cpIdentifyComponentsWithGUID", null);
            
            // Streams written without this field would otherwise leave it null, and
            // findCounterpart dereferences it.
            if (cpIdentifyComponentsWithGUID == null)
            {
                cpIdentifyComponentsWithGUID = new BooleanParameter(this, "cpIdentifyComponentsWithGUID");
            }
            
            cpComponents = (TableParameter)gets.get("cpComponents", null);
            cpCompareGeometries = (BooleanParameter)gets.get("cpCompareGeometries", null);
            cpReportColumns = (TableParameter)gets.get("cpReportColumns", null);
            cpComponentFilter = (FilterParameter)gets.get("cpComponentFilter", null);
            cpComparePsets = (BooleanParameter)gets.get("cpComparePsets", null);
            
            // Must run before restoreLegacyParameters, because addQuantityReferences reads the
            // component filter while rebuilding the properties table.
            initComponentFilter();
            
            restoreLegacyParameters(gets, objectStreamClass);
        }
        catch (Throwable ex)
        {
            // Turns any read failure, checked or not, into an exception that leaves readObject
            // without declaring it.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Restores the property set table and the boolean flags, rebuilds cpPropertiesTable when
     * absent, and merges an older cpReportedProperties table into cpComponents. Every step reads
     * from the same GetField, so field names here must match the ones written.
     */
    private void restoreLegacyParameters(ObjectInputStream.GetField gets,
            ObjectStreamClass objectStreamClass)
    {
        try
        {
            // A stream without cpPropertySets gets an empty table. It also gets a wildcard row
            // when the pset flag was set, so those settings still select property sets.
            if (objectStreamClass.getField("cpPropertySets") == null)
            {
                cpPropertySets =
                    new TableParameter(this, "cpPropertySets", DEFAULT_PSET_COLUMNS);
                
                if (cpComparePsets.getBooleanValue())
                {
                    addDefaultPropertySet();
                }
            }
            else
            {
                cpPropertySets = (TableParameter)gets.get("cpPropertySets", null);
            }
            
            // These reads must come before restoreLegacyPropertiesTable, which builds the new
            // table from exactly these flags.
            cpPropertiesTable = (TableParameter)gets.get("cpPropertiesTable", null);
            cpCompareProperties = (BooleanParameter)gets.get("cpCompareProperties", null);
            cpCompareLocations = (BooleanParameter)gets.get("cpCompareLocations", null);
            cpCompareQuantities = (BooleanParameter)gets.get("cpCompareQuantities", null);
            cpComparePsets = (BooleanParameter)gets.get("cpComparePsets", null);
            
            restoreLegacyPropertiesTable(gets);
            
            // An older stream kept reported properties in a separate table. Its rows are moved
            // into cpComponents, which now carries the reference in its second column.
            if (objectStreamClass.getField("cpReportedProperties") != null)
            {
                DefaultTableParameterModel componentsTableModel = cpComponents.getTableModel();
                
                // Widens the components table to two columns so that merged rows fit.
                componentsTableModel.setColumnCount(2);
                
                TableParameter reportedProperties = (TableParameter)gets.get("cpReportedProperties", null);
                
                Vector propertiesTableModel = reportedProperties.getTableModel().getDataVector();
                
                ListIterator it = propertiesTableModel.listIterator();
                
                while (it.hasNext())
                {
                    Vector row = (Vector)it.next();
                    
                    // For each merged row, the first component row with the same class and no
                    // reference yet is dropped, so a class does not appear twice. For example,
                    // components [(Wall, null), (Slab, Count)] plus reported (Wall, Area) become
                    // [(Slab, Count), (Wall, Area)]. Component rows that already have a reference
                    // are kept.
                    for (int i = 0; i < componentsTableModel.getRowCount(); ++i)
                    {
                        Object value = componentsTableModel.getValueAt(i, 1);
                        Object key = componentsTableModel.getValueAt(i, 0);
                        
                        if (value == null && key != null && key.equals(row.get(0)))
                        {
                            // Ensure uniqueness
                            componentsTableModel.removeRow(i);
                            
                            break;
                        }
                    }
                    
                    componentsTableModel.addRow(row);
                }
            }
        }
        catch (Throwable ex)
        {
            throw rethrowUnchecked(ex);
        }
    }
    
    /**
     * Builds cpPropertiesTable only when the stream has none. Each flag that is set adds its group
     * of references: identification values, location values, all quantities, then the property set
     * rows. Duplicates are skipped.
     */
    private void restoreLegacyPropertiesTable(ObjectInputStream.GetField gets)
    {
        ObjectStreamClass objectStreamClass = gets.getObjectStreamClass();
        
        if (objectStreamClass.getField("cpPropertiesTable") == null)
        {
            cpPropertiesTable = new TableParameter(this, "cpPropertiesTable", new String[] {"values"});
            
            Vector propertiesTableModel = new Vector();
            
            // Null checks are needed because streams that predate a flag return null for it.
            if (cpCompareProperties != null && cpCompareProperties.getBooleanValue())
            {
                addIdentificationReferences(propertiesTableModel, IdentificationType.getIdentificationValues());
            }
            
            if (cpCompareLocations != null && cpCompareLocations.getBooleanValue())
            {
                addIdentificationReferences(propertiesTableModel, IdentificationType.getLocationValues());
            }
            
            if (cpCompareQuantities != null && cpCompareQuantities.getBooleanValue())
            {
                addQuantityReferences(propertiesTableModel);
            }
            
            if (cpComparePsets != null && cpComparePsets.getBooleanValue())
            {
                addPropertySetReferences(propertiesTableModel);
            }
            
            // Installs the rebuilt rows with a localized column name; the table parameter then
            // uses them as its value.
            DefaultTableParameterModel tableModel = cpPropertiesTable.getTableModel();
            
            Vector columnNames = new Vector(1);
            columnNames.add(getString("cpPropertiesTable.NAME"));
            
            tableModel.setDataVector(propertiesTableModel, columnNames);
        }
    }
    
    /**
     * Converts each cpPropertySets row into a string-typed PropertySetPropertyReference and
     * appends it as a one-element row vector.
     */
    private void addPropertySetReferences(Vector model)
    {
        List references = new ArrayList();
        
        DefaultTableParameterModel propertySetsTableModel = cpPropertySets.getTableModel();
        
        int rowCount = propertySetsTableModel.getRowCount();
        
        for (int i = 0; i < rowCount; ++i)
        {
            String propertySetName = (String)cpPropertySets.getValueAt(i, 0);
            String propertyName = (String)cpPropertySets.getValueAt(i, 1);
            references.add(new PropertySetPropertyReference(propertySetName, propertyName, String.class));
        }
        
        for (Iterator it = references.iterator(); it.hasNext();)
        {
            PropertyReference reference = (PropertyReference)it.next();
            Vector rowVector = new Vector();
            rowVector.add(reference);

            // Vector equality compares element by element, so a reference equal to one already
            // present is not added again.
            if (!model.contains(rowVector))
            {
                model.add(rowVector);
            }

        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone()
    {
        // Brings the flags and cpPropertySets in line with cpPropertiesTable before copying, so
        // the copy carries matching values in both representations.
        syncPropertySetsTable();
        
        return super.clone();
    }
    
    /**
     * Rebuilds the flags and cpPropertySets from cpPropertiesTable: every flag is first reset to
     * false and then set again by the kinds of references found. Does nothing when the properties
     * table is absent.
     */
    private void syncPropertySetsTable()
    {
        if (cpPropertiesTable == null)
        {
            return;
        }
        
        resetComparisonFlags();

        DefaultTableParameterModel propertiesTableModel = cpPropertiesTable.getTableModel();
        int rowCount = propertiesTableModel.getRowCount();
        
        Vector propertySetsTableModel = new Vector();
        List psetPropertyRefs = new ArrayList();
        
        List locationIds = Arrays.asList(IdentificationType.getLocationValues());
        
        List idRefs = new ArrayList();
        List identificationIds = Arrays.asList(IdentificationType.getIdentificationValues());
        
        for (int i = 0; i < rowCount; i++)
        {
            // Branches are tried in order and the first one that matches wins. A reference of none
            // of these kinds sets no flag and adds no row.
            PropertyReference reference = (PropertyReference)propertiesTableModel.getValueAt(i, 0);
            
            if (reference instanceof IdentificationPropertyReference)
            {
                IdentificationPropertyReference identificationReference = (IdentificationPropertyReference) reference;
                
                // An identification type can count as both an identification value and a location
                // value, in which case both flags are set.
                if (identificationIds.contains(identificationReference.getType()))
                {
                    cpCompareProperties.setValue(Boolean.TRUE);
                }
                
                if (locationIds.contains(identificationReference.getType()))
                {
                    cpCompareLocations.setValue(Boolean.TRUE);
                }
            }
            else
            {
                if (reference instanceof DoubleIdentificationPropertyReference)
                {
                    DoubleIdentificationPropertyReference identificationReference = (DoubleIdentificationPropertyReference) reference;
                    
                    if (locationIds.contains(identificationReference.getType()))
                    {
                        cpCompareLocations.setValue(Boolean.TRUE);
                    }
                }
                else if (reference instanceof DoublePropertyReference)
                {
                    cpCompareQuantities.setValue(Boolean.TRUE);
                }
                else if (reference instanceof PropertySetPropertyReference)
                {
                    cpComparePsets.setValue(Boolean.TRUE);
                    
                    PropertySetPropertyReference pSetReference = (PropertySetPropertyReference) reference;
                    
                    String propertySet = pSetReference.getPropertySet();
                    String property = pSetReference.getProperty();
                    
                    // One (set, property) row per pset reference, in cpPropertiesTable order.
                    Vector pivot = new Vector();
                    pivot.add(propertySet);
                    pivot.add(property);
                    
                    propertySetsTableModel.add(pivot);
                }
            }
        }
        
        Vector columnNames = new Vector();
        columnNames.add(getString("cpPropertySets.PropertySet.COLUMN_NAME"));
        columnNames.add(getString("cpPropertySets.Property.COLUMN_NAME"));
        
        // Replaces the whole property sets table, so rows from earlier syncs do not accumulate.
        cpPropertySets.getTableModel().setDataVector(propertySetsTableModel, columnNames);
    }

    /**
     * Empties cpPropertySets in place and sets the four flags to false, so syncPropertySetsTable
     * starts from a blank state.
     */
    private void resetComparisonFlags()
    {
        DefaultTableParameterModel propertySetsTableModel = cpPropertySets.getTableModel();
        
        Vector model = propertySetsTableModel.getDataVector();
        
        model.clear();
        
        propertySetsTableModel.setDataVector(model);
        
        cpCompareQuantities.setValue(Boolean.FALSE);
        cpCompareLocations.setValue(Boolean.FALSE);
        cpCompareProperties.setValue(Boolean.FALSE);
        cpComparePsets.setValue(Boolean.FALSE);
    }

    /**
     * Appends one row for every distinct numeric reference of the classes in the component filter.
     * If Entity is among them, every domain class is added too. Location-type double
     * identification references are skipped.
     */
    private void addQuantityReferences(Vector vector)
    {
        HashSet locationIds = new HashSet();
        
        IdentificationType[] locationValues = IdentificationType.getLocationValues();
        
        for (IdentificationType type : locationValues)
        {
            locationIds.add(type);
        }
        
        List<PropertyReference> allProperties = new ArrayList<PropertyReference>();
        
        Collection filters = new Vector();
        
        cpComponentFilter.getFilters(filters);
        
        if (filters != null && filters.size() > 0)
        {
            List<Class> classes = new ArrayList<Class>(1);

            // The cast assumes the component filter holds only ClassAndPropertyFilter instances.
            for (ClassAndPropertyFilter filter : (Collection<ClassAndPropertyFilter>)filters)
            {
                classes.add(filter.getClazz());
            }

            if (classes != null && classes.size() > 0)
            {
                // Entity stands for everything, so the list is widened to all classes of all
                // building industry domains. Classes already present are not added twice.
                if (classes.contains(com.renlerex.sae.redox.Entity.class))
                {
                    for (Iterator iterator = Arrays.asList(BuildingIndustryDomains.getAllClasses()).iterator(); iterator.hasNext();)
                    {
                        Class clazz = (Class)iterator.next();
                        
                        if (!classes.contains(clazz))
                        {
                            classes.add(clazz);
                        }
                    }
                }
                
                for (Iterator classIterator = classes.iterator(); classIterator.hasNext();)
                {
                    Class clazz = (Class)classIterator.next();

                    PropertyReference[] properties = FilteringPlugin.getInstance().getPropertiesForClass(clazz);

                    for (int i = 0; i < properties.length; ++i)
                    {
                        if (properties[i] instanceof DoubleIdentificationPropertyReference)
                        {
                            DoubleIdentificationPropertyReference propRef = (DoubleIdentificationPropertyReference)properties[i];

                            // Location-type doubles are left out here; the location group is
                            // restored separately from its own flag.
                            if (!locationIds.contains(propRef.getType()))
                            {
                                if (!allProperties.contains(propRef))
                                {
                                    allProperties.add(properties[i]);
                                }
                            }
                        }
                        else if (properties[i] instanceof DoublePropertyReference)
                        {
                            DoublePropertyReference propRef = (DoublePropertyReference)properties[i];

                            if (!allProperties.contains(propRef))
                            {
                                allProperties.add(properties[i]);
                            }
                        }
                    }
                }

                for (PropertyReference reference : allProperties)
                {
                    Vector rowVector = new Vector();
                    rowVector.add(reference);

                    // Row vectors compare by content, so references already present in the target
                    // vector are skipped.
                    if (!vector.contains(rowVector))
                    {
                        vector.add(rowVector);
                    }
                }
            }
        }
    }

    /**
     * Adds one row per identification type not in the exclusion list. Integers and non-numbers
     * become IdentificationPropertyReference; other numbers become
     * DoubleIdentificationPropertyReference, with 2 for area types and 1 otherwise. Rows equal to
     * existing ones are skipped.
     */
    private static void addIdentificationReferences(Vector vector, IdentificationType[] values)
    {
        // Types never added as compared references, whatever group is being restored.
        List excludedList = Arrays.asList(
            new IdentificationType[] 
            { IdentificationType.MODEL, 
                IdentificationType.GUID, 
                IdentificationType.BAT_ID, 
                IdentificationType.SPACE_GROUP_TYPE,
                IdentificationType.ELEVATION_DIFF_TO_NEXT_STOREY,
                IdentificationType.SHORT_NAME,
                IdentificationType.DISPLAY_NAME,
                IdentificationType.NEAREST_SPACE});
        
        for (int i = 0; i < values.length; ++i)
        {
            if (!excludedList.contains(values[i]))
            {
                Vector rowVector = new Vector(); 
                
                if (values[i].isNumber())
                {
                    if (values[i].isInteger())
                    {
                        rowVector.add(new IdentificationPropertyReference(values[i]));
                    }
                    else
                    {
                        if (values[i].isArea())
                        {
                            rowVector.add(new DoubleIdentificationPropertyReference(values[i], 2));
                        }
                        else
                        {
                            rowVector.add(new DoubleIdentificationPropertyReference(values[i], 1));
                        }
                    }
                }
                else
                {
                    rowVector.add(new IdentificationPropertyReference(values[i]));
                }
                
                if (!vector.contains(rowVector))
                {
                    vector.add(rowVector);
                }
            }
        }
    }

    /**
     * Single row with "*" in both columns. Property set selection then covers whatever the pattern
     * operator lets "*" match.
     */
    @Deprecated
    private void addDefaultPropertySet()
    {
        Vector model = new Vector(1);
        
        Vector row = new Vector(1);
        row.add("*"); //$NON-NLS-1$
        row.add("*"); //$NON-NLS-1$
        
        model.add(row);
        
        cpPropertySets.setValue(model);
    }
    
    /** {@inheritDoc} */
    @Override
    public void getDefaultPluginTasks(Collection<PluginTask> queue)
    {
        // With no domain restriction the task is requested without domains; otherwise it is
        // limited to the filter's domains.
        Collection domains = cpComponentFilter.getDomains();
        
        if (domains.isEmpty())
        {
            queue.add(new DisciplinePluginTask(2));
        } else
        {
            queue.add(new DisciplinePluginTask(
                (BuildingIndustryDomains[]) domains.toArray(
                    new BuildingIndustryDomains[domains.size()]), 2));
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        return new ModelComparisonRuleSettingsPanel(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEvaluationPossible()
    {
        // Evaluation is possible exactly when getIrrelevantComment returns an empty string.
        return getIrrelevantComment().length() == 0;
    }

    /** {@inheritDoc} */
    public String getIrrelevantComment()
    {
        // Returns an empty string when both models can be resolved and the common checks pass;
        // otherwise it returns the first applicable localized reason.
        String comment = ""; //$NON-NLS-1$

        // Clears the cached models so the check reflects the current parameters and loaded models
        // rather than an earlier resolution.
        firstModel = null;
        secondModel = null;

        if ((getFirstModel() == null) || (getSecondModel() == null))
        {
            // Identity comparison: getDomainFilter returns this exact shared filter whenever no
            // specific domain is chosen, which selects the message without domains.
            if (getDomainFilter() == Utils.ACCEPT_ALL_FILTER)
            {
                comment = getString("irrelevantCommentModelsAny"); //$NON-NLS-1$
            } else
            {
                comment = getString("irrelevantCommentModels" //$NON-NLS-1$
                    , new Object[]{cpComponentFilter.getDomains()});
            }
        }        
    
        // Generic filter problems are reported only when the models themselves were found.
        if (comment.isEmpty())
        {
            comment = ConstraintUtils.getCommonIrrelevantComment(cpComponentFilter);
        }

        return comment;
    }

    private EntityFilterInterface getDomainFilter()
    {
        // Returns the accept-all filter when the component filter names no domain or includes ANY.
        // Otherwise it returns a filter that accepts models whose domain is among the chosen ones.
        Collection domains = cpComponentFilter.getDomains();

        EntityFilterInterface filter = Utils.ACCEPT_ALL_FILTER;

        if (!domains.isEmpty())
        {
            if (!domains.contains(BuildingIndustryDomains.ANY))
            {
                filter = new EntityFilterInterface()
                {
                    private static final long serialVersionUID = 1L;
                    
                    public boolean accept(com.renlerex.sae.redox.Entity entity)
                    {
                        // The filter is only used on SModel searches, so the cast holds for the
                        // entities it sees.
                        return domains.contains(((SModel)entity).getDomain());
                    }
                };
            }
        }

        return filter;
    }

    /** Returns the first model, indicated by the first model parameter. */
    private SModel getFirstModel()
    {
        // Resolved once and cached until preCheck, postCheck or getIrrelevantComment reset it.
        if (firstModel == null)
        {
            firstModel = findModel(
                ((Integer)cpModelIndex1.getValue()).intValue(), 0);
        }

        return firstModel;
    }

    /** Returns the second model, indicated by the second model parameter. */
    private SModel getSecondModel()
    {
        // Resolved only after the first model, and searched with the first model's domain as the
        // filter so that both versions come from the same discipline. Null whenever the first
        // model cannot be found.
        if (secondModel == null)
        {
            SModel firstModel = getFirstModel();

            if (firstModel != null)
            {
                secondModel = findModel(
                    ((Integer)cpModelIndex2.getValue()).intValue(), 1, firstModel.getDomain());
            }
        }

        return secondModel;
    }

    /**
     * Returns the model the model index points to. If there is no explicit model indicated, the
     * default model is the first or second model (the i:th one starting from zero).
     */
    private SModel findModel(int modelId, int defaultIndex)
    {
        return findModel(modelId, defaultIndex, getDomainFilter());
    }
    
    /**
     * Collects the models the filter accepts, moves those with at least one component to the front
     * of the same array, and picks among them. A positive modelId selects the matching id;
     * otherwise, or when that id is not found, defaultIndex picks the first or second accepted
     * model. Fewer than two accepted models always yields null.
     */
    private SModel findModel(int modelId, int defaultIndex, EntityFilterInterface filter)
    {
        SModel result = null;
        
        SModel model = ProductModelFactory.getInstance().getModel();

        if (model != null)
        {
            SModel[] models = model.findAll(SModel.class, filter);

            // Only models with components are accepted
            int acceptedModels = 0;

            // In-place compaction: for models [A (0 components), B, C], the array front becomes
            // [B, C] and acceptedModels is 2. With modelId 0 and defaultIndex 1, C is returned.
            for (int i = 0; i < models.length; i++)
            {
                SModel searchModel = models[i];

                if (searchModel.getComponentCount() > 0)
                {
                    models[acceptedModels++] = searchModel;
                }
            }

            if (acceptedModels > 1)
            {
                // Ids not found among the accepted models, including those of models without
                // components, drop through to the default index.
                if (modelId > 0)
                {
                    for (int i = 0; i < acceptedModels; i++)
                    {
                        if (models[i].getId() == modelId)
                        {
                            result = models[i];
                            break;
                        }
                    }
                }

                if (result == null)
                {
                    result = models[defaultIndex];
                }
            }
        }

        return result;
    }

    private StoreyComparator getStoreyComparator()
    {
        // Created on demand because the constructor reads both models' storeys, which are
        // available only once the models resolve.
        if (storeyComparator == null)
        {
            storeyComparator = new StoreyComparator();
        }

        return storeyComparator;
    }

    /** Returns the model that is different from the one supplied. */
    private final SModel getOtherModel(SModel model)
    {
        // Any model that is not the first, including a model outside the comparison, is answered
        // with the first model.
        SModel result = null;

        if (model == getFirstModel())
        {
            result = getSecondModel();
        } else
        {
            result = getFirstModel();
        }

        return result;
    }
    
    /** Returns the entity geometry or, if it is mapped, its source geometry. */
    private final GEntity getSourceGeometry(SEntity entity)
    {
        GEntity geometry = entity.getGeometry();

        if (geometry instanceof MappedGeometry)
        {
            geometry = ((MappedGeometry)geometry).getSource();
        }

        return geometry;
    }

    /**
     * Elements, spaces, storeys, buildings, sites and zones are compared. An opening counts only
     * while it has no fill relation; a filled opening is matched through its window or door
     * instead.
     */
    private boolean isComparable(SEntity entity)
    {
        boolean result = false;
        
        if ((entity instanceof SElement) ||
            (entity instanceof SSpace))
        {
            if (entity instanceof SOpening)
            {
                result = entity.getRelated(SFills.class, false).isEmpty();
            }
            else
            {
                result = true;
            }
        }
        else if ((entity instanceof SBuildingStorey) ||
                 (entity instanceof SBuilding) ||
                 (entity instanceof SSite) ||
                 (entity instanceof SZone))
        {
            result = true;
        }
        
        return result;
    }

    private void clearStoreyCache()
    {
    }

    private void clearEntityCache()
    {
    }

    /** {@inheritDoc} */
    @Override
    public void preCheck()
    {
        // Clears every per-run cache so the run uses the current parameters and loaded models.
        firstModel = null;
        secondModel = null;
        storeyComparator = null;
        
        clearStoreyCache();
        clearEntityCache();
        
        String idIfcFileName = "IFC_FILE_NAME"; //$NON-NLS-1$
        String idIfcTimestamp = "TIME_STAMP"; //$NON-NLS-1$
        
        
        // Reads the TIME_STAMP value under IFC_FILE_NAME from each model; either may be missing.
        String timestamp1 = (String)getFirstModel().getPropertyValue(idIfcFileName, idIfcTimestamp);
        String timestamp2 = (String)getSecondModel().getPropertyValue(idIfcFileName, idIfcTimestamp);
        
        // Plain lexicographic string order. When the first model's text sorts after the second's,
        // a major timestamp problem is reported, but the check still runs.
        if ((timestamp1 != null) && (timestamp2 != null) && 
            (timestamp1.compareTo(timestamp2) > 0))
        {
            addTimestampProblem(timestamp1, timestamp2);
        }
    }

    /** {@inheritDoc} */
    public void check(com.renlerex.sae.redox.Entity entity)
    {
        SEntity seEntity = (SEntity)entity;
        SModel model = (SModel)entity.getModel();
        // Looked up in the other model, whichever model the entity belongs to.
        SEntity counterpart = findCounterpart(seEntity);
        
        if (counterpart == null)
        {
            // An unmatched entity of the first model is reported as removed, one of the second as
            // added. Entities of any other model produce nothing.
            if (model == getFirstModel())
            {
                addRemovedProblem(seEntity);
            }
            else if (model == getSecondModel())
            {
                addAddedProblem(seEntity);
            }
        }
        else
        {
            // Matched pairs are examined only from the first model's side, so each pair yields at
            // most one modified problem.
            if (model == getFirstModel())
            {
                SorterList sorter = new SorterList();
                String geoDiff = null;
                String psetDiff = null;
                String propDiff = null;
                
                if (cpCompareGeometries.getBooleanValue())
                {
                    geoDiff = compareGeometry(seEntity, counterpart, sorter);
                }
                
                // Properties and property sets are always compared. The sorter collects one entry
                // per difference so that issues can be ordered.
                propDiff = compareProperties(seEntity, counterpart, sorter);
                psetDiff = comparePsets(seEntity, counterpart, sorter);
            
                if ((geoDiff != null) || (propDiff != null) || (psetDiff != null))
                {
                    addModifiedProblem(seEntity, counterpart, geoDiff, propDiff, psetDiff, sorter);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void postCheck()
    {
        firstModel = null;
        secondModel = null;
    }

    private SEntity findCounterpart(SEntity entity)
    {
        // Unique id is always tried first, because it is the only strategy allowed when
        // identification by GUID is on.
        SEntity result = findByUniqueId(entity);
        
        // Without GUID-only identification, each strategy runs only if the previous ones found
        // nothing. The order runs from shared mapped geometry, storey peers, spatial tree search
        // and opening fills to volume overlap.
        if (!cpIdentifyComponentsWithGUID.getBooleanValue())
        {
            if (result == null)
            {
                result = findByMappedGeometry(entity);
            }
            
            if ((result == null) && (entity instanceof SBuildingStorey))
            {
                result = findPeerBuildingStorey((SBuildingStorey)entity);
            }
            
            if (result == null)
            {
                result = findByGeometryTree(entity);
            }
            
            if (result == null)
            {
                result = findOpeningCounterpart(entity);
            }
            
            if (result == null)
            {
                result = findByIntersection(entity);
            }
        }
        
        return result;
    }

    /**
     * Returns a message when the geometry differs, else null. The same source geometry object on
     * both sides counts as unchanged. Otherwise the volume difference, rounded in the current
     * volume unit, decides; when it rounds to zero, the geometries are compared more closely.
     */
    private String compareGeometry(SEntity entity1, SEntity entity2, SorterList sorter)
    {
        String result = null;

        GEntity geometry1 = getSourceGeometry(entity1);
        GEntity geometry2 = getSourceGeometry(entity2);

        if (geometry1 != geometry2)
        {
            double diff = Math.abs(getVolume(entity1) - getVolume(entity2));

            // Rounding in the user's volume unit means differences too small to show in that unit
            // count as zero.
            diff = UnitSettingPlugin.getInstance().getVolumeFormat().getUnitType().getRoundedInternalValue(diff);
            
            if (diff == 0)
            {
                // Equal volumes can still hide a change of shape. Only when the geometries are
                // unequal, their hash values differ and the volumetric equality test also fails is
                // the difference set to 1.0, which forces a report.
                if (!geometry1.geometryEquals(geometry2))
                {
                    if (GeomUtils.calculateGeometryHashValue(entity1) != GeomUtils.calculateGeometryHashValue(entity2) &&
                        !GeomUtils.checkComponentsVolumetricEquality(entity1, entity2))
                    {
                        diff = 1.0;
                    }
                }
            }

            // The volume difference becomes a sort key, so larger changes sort first among issues
            // with the same number of differences.
            if (diff > 0)
            {
                result = getString("issueModifiedGeometryComment"); //$NON-NLS-1$
                sorter.addSorter(new VolumeDiffSorter(diff));
            }
        }

        return result;
    }
    
    /**
     * Joins lines with "\n" while skipping null lines; the buffer is created only for the first
     * non-null line. With lines null, "a" and "b", the result reads "a\nb", and with only nulls it
     * stays null.
     */
    private static StringBuffer appendLine(String line, StringBuffer buffer)
    {
        StringBuffer result = buffer;
        
        if (line != null)
        {
            if (result == null)
            {
                result = new StringBuffer();
            }
            else
            {
                result.append("\n"); //$NON-NLS-1$
            }
            
            result.append(line);
        }
        
        return result;
    }
    
    /**
     * Groups the entity's extension property sets by name, keeping only names isComparedPset
     * accepts. Several sets may share a name, and the multimap keeps them all. The map's keys are
     * then added to the name list, which is sorted.
     */
    private void collectPsets(SEntity entity, ArrayList psetNames, MultiHashMap psetProps)
    {
        for (Iterator iterator = entity.getExtensionProperties(); iterator.hasNext();)
        {
            PropertySet pset = (PropertySet)iterator.next();
            String psetName = pset.getName();
            
            if (isComparedPset(psetName))
            {
                psetProps.put(psetName, pset);
            }
        }
        
        // The name list must be empty on entry, otherwise names from an earlier entity would
        // remain; comparePsets clears both structures after each use.
        psetNames.addAll(psetProps.keySet());
        
        Collections.sort(psetNames);
    }

    /**
     * Compares the selected property sets of two entities by name. Names only on the first side
     * are reported as removed, names on both sides are compared as groups, and names only on the
     * second side are reported as added. Returns null when nothing differs.
     */
    private String comparePsets(SEntity seEntity1, SEntity seEntity2, SorterList sorter)
    {
        StringBuffer resultText = null;
        
        collectPsets(seEntity1, psetNames1, psetProps1);
        collectPsets(seEntity2, psetNames2, psetProps2);
        
        for (Iterator iterator = psetNames1.iterator(); iterator.hasNext();)
        {
            String psetName = (String)iterator.next();
            List pset1 = psetProps1.getList(psetName);
            List pset2 = psetProps2.getList(psetName);
            
            // No set of this name exists on the second entity.
            if (pset2 == null) // removed property set
            {
                resultText = appendLine(getString("issueRemovedPsetIdentificationComment" //$NON-NLS-1$
                    , new Object[]{psetName}), resultText);
            }
            else // compare properties
            {
                resultText = appendLine(comparePsetGroup(psetName, pset1, pset2, sorter), resultText);
            }
        }
        
        // find added property sets
        for (Iterator iterator = psetNames2.iterator(); iterator.hasNext();)
        {
            String psetName = (String)iterator.next();
            List pset1 = psetProps1.getList(psetName);
            List pset2 = psetProps2.getList(psetName);
            
            // Only names missing from the first entity are reported here; shared names were
            // handled in the loop above.
            if (pset1 == null && pset2 != null && !pset2.isEmpty())
            {
                resultText = appendLine(getString("issueAddedPsetIdentificationComment" //$NON-NLS-1$
                    , new Object[]{psetName}), resultText);
            }
        }

        // Empties the shared static scratch structures so the next pair starts clean.
        psetProps1.clear();
        psetProps2.clear();
        psetNames1.clear();
        psetNames2.clear();

        return resultText == null ? null : resultText.toString();
    }
    
    /**
     * True when some pset reference in the properties table matches both the set's display name
     * and the property's display name with the case-sensitive match operator. Display names are
     * used here, not the internal names that comparePset keys on.
     */
    private boolean isComparedProperty(PropertySet set, Property property)
    {
        String psetDisplayName = set.getDisplayName();
        String propertyDisplayName = property.getDisplayName();
        
        // Rebuilt from the table on every call, so edits to the table take effect at once.
        Collection propertyReferences = getPropertyReferences();
        
        for (Iterator iterator = propertyReferences.iterator(); iterator.hasNext();)
        {
            PropertyReference reference = (PropertyReference)iterator.next();
            
            if (reference instanceof PropertySetPropertyReference)
            {
                PropertySetPropertyReference psetReference =
                    (PropertySetPropertyReference)reference;
                
                String filterPsetName = psetReference.getPropertySet();
                
                if (Operators.MATCHES_CASE.accept(psetDisplayName, filterPsetName))
                {
                    String filterPropName = psetReference.getProperty();
                    
                    if (Operators.MATCHES_CASE.accept(propertyDisplayName, filterPropName))
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * True when the given set name matches the set pattern of any PropertySetPropertyReference in
     * the properties table.
     */
    private boolean isComparedPset(String name)
    {
        Collection propertyReferences = getPropertyReferences();
        
        for (Iterator iterator = propertyReferences.iterator(); iterator.hasNext();)
        {
            PropertyReference reference = (PropertyReference)iterator.next();
            
            if (reference instanceof PropertySetPropertyReference)
            {
                String filterText = ((PropertySetPropertyReference)reference).getPropertySet();
                
                if (Operators.MATCHES_CASE.accept(name, filterText))
                {
                    return true;
                }
            }
            
        }
        
        return false;
    }

    /**
     * Handles several sets with the same name on each side. First, each set of the first list is
     * paired with the first identical set of the second, and both are removed. If the remaining
     * counts differ, only an added or removed line is produced. If they are equal, the leftover
     * sets are compared pairwise in list order.
     */
    private String comparePsetGroup(String psetName, List pset1List, List pset2List, SorterList sorter)
    {
        // remove matching property sets from both
        for (ListIterator iterator1 = pset1List.listIterator(); iterator1.hasNext();)
        {
            // For example, lists [A, B] and [A2, C] with A identical to A2 leave [B] and [C],
            // which are then compared. Lists [A, B] and [A2] leave [B] and [], giving a removed
            // line.
            PropertySet pset1 = (PropertySet)iterator1.next();
            
            for (ListIterator iterator2 = pset2List.listIterator(); iterator2.hasNext();)
            {
                PropertySet pset2 = (PropertySet)iterator2.next();
                String resultText = comparePset(pset1, pset2, sorter);
                
                // Removal through the iterators is required here; removing from the lists directly
                // while iterating would break the iteration.
                if (resultText == null)
                {
                    iterator1.remove();
                    iterator2.remove();
                    
                    break;
                }
            }
        }
        
        // compare remaining pairs and/or find added and removed sets
        StringBuffer resultText = null;
        
        // When the counts differ, the leftover sets are not compared property by property.
        if (pset1List.size() < pset2List.size())
        {
            resultText = appendLine(getString("issueAddedPsetIdentificationComment" //$NON-NLS-1$
                , new Object[]{psetName}), resultText);
        }
        else if (pset1List.size() > pset2List.size())
        {
            resultText = appendLine(getString("issueRemovedPsetIdentificationComment" //$NON-NLS-1$
                , new Object[]{psetName}), resultText);
        }
        else if (pset1List.size() > 0)
        {
            // list sizes match
            ListIterator iterator1 = pset1List.listIterator();
            // The counts match, so both iterators run out together.
            ListIterator iterator2 = pset2List.listIterator();
            
            while (iterator1.hasNext() && iterator2.hasNext())
            {
                String text = comparePset((PropertySet)iterator1.next(), (PropertySet)iterator2.next(), sorter);
                
                if (text != null)
                {
                    resultText = appendLine(text, resultText);
                }
            }
        }
        
        return resultText == null ? null : resultText.toString();
    }

    /**
     * Compares two sets property by property, using only the properties isComparedProperty
     * selects. It reports removed, changed and added properties, and recurses into nested property
     * sets. Returns null when nothing differs.
     */
    private String comparePset(PropertySet pset1, PropertySet pset2, SorterList sorter)
    {
        StringBuffer resultText = null;
        // Local collections, since nested property sets are compared by a recursive call.
        ArrayList props1 = new ArrayList();
        ArrayList props2 = new ArrayList();
        HashMap propsByName1 = new HashMap();
        HashMap propsByName2 = new HashMap();
        
        // List all properties
        for (Iterator iterator = pset1.getProperties(); iterator.hasNext();)
        {
            Property property = (Property)iterator.next();
            
            // Keyed by internal name for lookup and kept in a list for ordering. With duplicate
            // names the map keeps the last one while the list keeps all of them.
            if (isComparedProperty(pset1, property))
            {
                propsByName1.put(property.getName(), property);
                props1.add(property);
            }
        }
        
        for (Iterator iterator = pset2.getProperties(); iterator.hasNext();)
        {
            Property property = (Property)iterator.next();
            
            if (isComparedProperty(pset2, property))
            {
                propsByName2.put(property.getName(), property);
                props2.add(property);
            }
        }
        
        // Sorting by display name keeps the order of the difference lines stable between runs.
        Collections.sort(props1, Item.DISPLAY_NAME_COMPARATOR);
        Collections.sort(props2, Item.DISPLAY_NAME_COMPARATOR);
        
        // Compare properties with matching names
        for (Iterator iterator = props1.iterator(); iterator.hasNext();)
        {
            Property property1 = (Property)iterator.next();
            String name = property1.getName();
            Property property2 = (Property)propsByName2.get(name);
            
            if (property2 == null) // removed property
            {
                resultText = appendLine(getString("issueRemovedIdentificationComment" //$NON-NLS-1$
                    , new Object[]{pset1.getName() + '.' + name}), resultText);
            }
            else
            {
                // Nested sets on both sides are compared recursively. Their lines are appended,
                // and their differences land in the same sorter.
                if (property1 instanceof PropertySet && property2 instanceof PropertySet)
                {
                    String psetDiffText = comparePset((PropertySet)property1, (PropertySet)property2,
                        sorter);
                    
                    resultText = appendLine(psetDiffText, resultText);
                }
                else
                {
                    // A pair where only one side is a nested set produces no line.
                    if (!(property1 instanceof PropertySet) && !(property2 instanceof PropertySet))
                    {
                        // check if property values are available in real time
                        boolean property1Fast = !(property1.getCalculator() instanceof TimeConsumingCalculator)
                            || (property1.getStatus() >= 3);
                            
                        boolean property2Fast = !(property2.getCalculator() instanceof TimeConsumingCalculator)
                            || (property2.getStatus() >= 3);
                        
                        // Values are compared only when both are available without a
                        // time-consuming calculation, that is, when the calculator is not
                        // time-consuming or the status is at least 3. Otherwise the pair is
                        // skipped rather than computed.
                        if (property1Fast && property2Fast)
                        {
                            // Values are formatted the same way as the component viewer before
                            // comparing, so only displayed differences count.
                            Object value1 = ComponentViewerUtils.formatPropertyValue(property1,
                                property1.getValue());
                            Object value2 = ComponentViewerUtils.formatPropertyValue(property2,
                                property2.getValue());
                                
                            String valueText = compareValues(pset1.getName() + '.' + name, value1, value2,
                                getString("issueModifiedIdentificationComment"), sorter); //$NON-NLS-1$
                                
                            resultText = appendLine(valueText, resultText);
                        }
                    }
                }
            }
        }
        
        // find added properties
        for (Iterator iterator = props2.iterator(); iterator.hasNext();)
        {
            Property property2 = (Property)iterator.next();
            String name = property2.getName();
            Property property1 = (Property)propsByName1.get(name);
            
            // A property present only in the second set is reported as added.
            if (property1 == null) // added property
            {
                resultText = appendLine(getString("issueAddedIdentificationComment" //$NON-NLS-1$
                    , new Object[]{pset2.getName() + '.' + name}), resultText);
            }
        }
        
        propsByName1.clear();
        propsByName2.clear();
        props1.clear();
        props2.clear();
        
        return resultText == null ? null : resultText.toString();
    }

    /**
     * Compares every non-pset reference of the properties table through its string value and
     * collects one line per difference. Property set references are left to comparePsets, and null
     * rows are skipped.
     */
    private String compareProperties(SEntity entity1, SEntity entity2, SorterList sorter)
    {
        StringBuffer resultText = null;
        
        for (PropertyReference reference : getPropertyReferences())
        {
            if (reference instanceof PropertySetPropertyReference)
            {
                continue;
            }
            
            if (reference != null)
            {
                resultText = appendLine(compareReference(entity1, entity2, getString("issueModifiedIdentificationComment") //$NON-NLS-1$
                    , reference, sorter), resultText);
            }
        }
        
        return resultText != null ? resultText.toString() : null;
    }

    /**
     * Reads column 0 of every properties table row into a new vector; rows may hold null.
     */
    private Vector<PropertyReference> getPropertyReferences()
    {
        DefaultTableParameterModel propertiesModel = cpPropertiesTable.getTableModel();
        
        int rowCount = propertiesModel.getRowCount();
        
        Vector<PropertyReference> references = new Vector<PropertyReference>();
        
        for (int i = 0; i < rowCount; i++)
        {
            references.add((PropertyReference)propertiesModel.getValueAt(i, 0));
        }
        
        return references;
    }

    private String compareReference(SEntity entity1, SEntity entity2, String diffPattern,
        PropertyReference reference, SorterList sorter)
    {
        // Both sides are compared as formatted strings from the same reference, so the comparison
        // follows the reference's own formatting.
        String text1 = reference.getStringValue(entity1);
        String text2 = reference.getStringValue(entity2);
            
        return compareValues(reference.toString(), text1, text2, diffPattern, sorter);
    }

    /**
     * Returns null when the two values are the same object or are equal. Otherwise it returns the
     * pattern filled with name, first and second value, and records a sort entry for the
     * difference. Null and blank strings are shown as the localized "undefined" text.
     */
    private String compareValues(String name, Object value1, Object value2, String diffPattern, SorterList sorter)
    {
        String resultText = null;
        
        // Blank and null are replaced only after the equality test, so null against "" is still
        // reported, with "undefined" on both sides.
        if (value1 != value2 && (value1 == null || value2 == null || !value1.equals(value2)))
        {
            if (value1 == null || (value1 instanceof String && ((String)value1).trim().length() == 0))
            {
                value1 = getString("undefined"); //$NON-NLS-1$
            }
            
            if (value2 == null || (value2 instanceof String && ((String)value2).trim().length() == 0))
            {
                value2 = getString("undefined"); //$NON-NLS-1$
            }
            
            double valueDiff = 0;
            
            // Doubles give a signed numeric difference; two strings give their compareTo result;
            // any other mix gives 0.
            if (value1 instanceof Double && value2 instanceof Double)
            {
                valueDiff = ((Double)value1).doubleValue() - ((Double)value2).doubleValue();
            }
            else if (value1 instanceof String && value2 instanceof String)
            {
                // String difference follows compareTo: "10" against "9" differs at the first
                // character, giving '1' minus '9', which is -8.
                valueDiff = value1.toString().compareTo(value2.toString());
            }
            
            // The sorter entry is keyed by the reference or property name, so issues compare only
            // against differences in the same property.
            sorter.addSorter(new PropertyDiffSorter(name, valueDiff));
            
            // Placeholders {0}, {1} and {2} in the pattern receive the name and the two values.
            resultText = MessageFormat.format(diffPattern,
                new Object[]{name, value1, value2});
        }
        
        return resultText;
    }

    /**
     * Volume is known only for elements and spaces; every other kind yields 0, which disables
     * findByIntersection for them.
     */
    private double getVolume(SEntity entity)
    {
        double result = 0;

            if (entity instanceof SElement)
            {
                result = ((SElement)entity).volume.getDoubleValue();
            } else if (entity instanceof SSpace)
            {
                result = ((SSpace)entity).volume.getDoubleValue();
            }
        return result;
    }

    /**
     * Finds the counterpart entity for the given entity by using the UniqueId attribute for lookup
     * in the alternative model. This is the fast and preferred method for finding the counterpart
     * entity. If UniqueId is not set, null is returned.
     */
    private SEntity findByUniqueId(SEntity entity)
    {
        SEntity result = null;
        
        String id = entity.getUniqueId();

        if (id != null && id.length() > 0)
        {
            SModel otherModel = getOtherModel(entity.getModel());

            // The shared filter is set just before the search. The search uses the entity's exact
            // runtime class in the other model. Entities with a null or empty unique id are never
            // looked up.
            uniqueIdFilter.uniqueId = id;

            result = (SEntity)otherModel.find(entity.getClass(),
                uniqueIdFilter);
        }
        
        return result;
    }

    /** Finds a peer building storey for the given storey entity. */
    public SEntity findPeerBuildingStorey(SBuildingStorey storey)
    {
        SEntity result = null;

        SModel otherModel = getOtherModel(storey.getModel());

        // Returns the first storey of the other model that compareStoreys treats as equal;
        // enumeration order decides between several candidates.
        Enumeration storeys = otherModel.getEntities(SBuildingStorey.class);

        while (storeys.hasMoreElements())
        {
            SBuildingStorey anotherStorey = (SBuildingStorey)storeys.nextElement();

            if (getStoreyComparator().compareStoreys(storey, anotherStorey) == 0) // match found
            {
                result = anotherStorey;

                break;
            }
        }

        return result;
    }
    
    /** Finds the counterpart entity for the entity with its mapped geometry. */
    private SEntity findByMappedGeometry(SEntity entity)
    {
        SEntity result = null;

        // Collects every geometry mapped from the same source. An entity that is itself a mapping
        // contributes the source's other mappings plus the source, but not its own mapping. Owners
        // of these geometries are accepted only when they share the exact class, belong to another
        // model, and sit at the same place with the same rotation.
        GEntity geometry = entity.getGeometry();
        
        if (geometry instanceof MappedGeometry)
        {
            MappedGeometry mappedGeometry = (MappedGeometry)geometry;
            GEntity sourceGeometry = mappedGeometry.getSource();
            
            // Gathers the mappings related through IsMappedBy into the shared scratch set.
            sourceGeometry.getRelated(IsMappedBy.class, true, MappedGeometry.class, 1, scratchGeometries);
            
            scratchGeometries.remove(mappedGeometry);
            scratchGeometries.add(sourceGeometry);
        }
        else if (geometry != null)
        {
            geometry.getRelated(IsMappedBy.class, true, MappedGeometry.class, 1, scratchGeometries);
        }
        
        if (!scratchGeometries.isEmpty())
        {
            Model model = entity.getModel();
            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
            
            // Splits the entity's scene transform into rotation and translation, so that
            // candidates can be compared part by part.
            sceneModel.getTransform(entity).get(rotation1, translation1);
            
            for (Iterator iterator = scratchGeometries.iterator(); iterator.hasNext() && result == null;)
            {
                GEntity gEntity = (GEntity)iterator.next();
                Item parent = gEntity.getParent();
                
                if (parent instanceof SEntity)
                {
                    SEntity seEntity = (SEntity)parent;
                    
                    // The same exact class and a different model are required, so the entity
                    // cannot match itself or another entity of its own model.
                    if (seEntity != null && seEntity.getClass() == entity.getClass() &&
                        seEntity.getModel() != model)
                    {
                        sceneModel.getTransform(seEntity).get(rotation2, translation2);
                        
                        // Each translation component may differ by at most 10.0 and each rotation
                        // matrix element by at most 0.001.
                        if (translation1.epsilonEquals(translation2, 10.0))
                        {
                            if (rotation1.epsilonEquals(rotation2, 0.001))
                            {
                                result = seEntity;
                            }
                        }
                    }
                }
            }
        }
        
        // Cleared on every path, including when nothing was collected or a match ended the loop
        // early.
        scratchGeometries.clear();
        
        return result;
    }
    
    /** Finds the counterpart entity for the entity with its geometry tree search. */
    private SEntity findByGeometryTree(SEntity entity)
    {
        SEntity result = null;

        GEntity geometry = getSourceGeometry(entity);

        // Only boundary representations take part. The spatial search returns entities of the same
        // class from other models, which are then matched by transform with the same tolerances as
        // findByMappedGeometry.
        if (geometry instanceof BoundaryRepresentation)
        {
            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();

            sceneModel.getTransform(entity).get(rotation1, translation1);

            int modelId = entity.getModel().getId();

            // The shared filter is configured before searching: it accepts entities of this exact
            // class whose model id differs from this one.
            sameClassFilter.clazz = entity.getClass();
            sameClassFilter.modelId = modelId;

            ModelSearchTreePlugin.getInstance().search(entity, sameClassFilter, 0.0, 0.0,
                searchResults);

            // search results contains only matching classes
            for (Iterator iterator = searchResults.iterator(); iterator.hasNext() && result == null;)
            {
                SEntity item = (SEntity)iterator.next();

                GEntity targetGeometry = getSourceGeometry(item);

                if (targetGeometry instanceof BoundaryRepresentation)
                {
                    sceneModel.getTransform(item).get(rotation2, translation2);
                    
                    if (translation1.epsilonEquals(translation2, 10.0))
                    {
                        if (rotation1.epsilonEquals(rotation2, 0.001))
                        {
                            result = item;
                        }
                    }
                }
            }

            // Emptied before returning so the shared set is ready for the next entity.
            searchResults.clear();
        }
        
        return result;
    }
    
    /**
     * Windows and doors are matched through the opening they fill. The opening's counterpart is
     * found with the full findCounterpart cascade, and the window or door of the same class
     * filling that counterpart opening is returned.
     */
    private SEntity findOpeningCounterpart(SEntity entity)
    {
        SEntity result = null;
        
        if (entity instanceof SWindow || entity instanceof SDoor)
        {
            // Only the first related opening is used when several exist.
            entity.getRelated(SFills.class, true, SOpening.class, 1, openingResults);
            
            if (!openingResults.isEmpty())
            {
                SOpening opening = (SOpening)openingResults.iterator().next();
                openingResults.clear();
                
                // Recursive call into the whole cascade. An SOpening is neither a window nor a
                // door, so the recursion stops at this strategy.
                SEntity openingCounterpart = findCounterpart(opening);
                
                if (openingCounterpart != null)
                {
                    // Follows the fill relation in the opposite direction, from the opening to the
                    // element of the checked entity's class.
                    openingCounterpart.getRelated(SFills.class,
                        false, entity.getClass(), 1, openingResults);
                    
                    if (!openingResults.isEmpty())
                    {
                        result = (SEntity)openingResults.iterator().next();
                        openingResults.clear();
                    }
                }
            }
        }
        
        return result;
    }
    
    private SEntity findByIntersection(SEntity entity)
    {
        SEntity result = null;
        
        double volume = getVolume(entity);
        
        // Entities without volume are skipped, because the overlap ratio below divides by it.
        if (volume > 0)
        {
            J3dInterferenceDetector detector = Java3dInterface.getInstance().getInterferenceDetector();
            HashSet intersections = new HashSet();
            
            int modelId = entity.getModel().getId();
            
            // Interference detection is limited to entities of the same class in other models.
            sameClassFilter.clazz = entity.getClass();
            sameClassFilter.modelId = modelId;
            
            detector.getIntersections(entity, sameClassFilter, intersections);
            
            for (Iterator iterator = intersections.iterator(); iterator.hasNext() && result == null;)
            {
                IntersectionInformation info = (IntersectionInformation)iterator.next();
                
                // Overlap is accepted when the intersection volume is within 40 percent of both
                // volumes. For volume 10, volume2 12 and intersection 8, the ratios give 0.2 and
                // about 0.33, so the pair matches.
                double ivolume = info.getVolume(IntersectionInformation.VOLUME_POLYHEDRON);
                GEntity[] intersected = info.getIntersected(entity);
                
                for (int i = 0; i < intersected.length && result == null; ++i)
                {
                    GEntity gEntity = intersected[i];
                    SEntity seEntity = (SEntity)gEntity.getParent();
                    
                    double volume2 = getVolume(seEntity);
                    
                    // A candidate with zero volume yields an infinite or NaN ratio, and both fail
                    // the test.
                    if ((Math.abs(1.0-ivolume/volume) < 0.4) && (Math.abs(1.0-ivolume/volume2) < 0.4))
                    {
                        // Candidates that already have a unique-id partner are skipped, so one
                        // entity is not claimed by two pairings.
                        if (findByUniqueId(seEntity) == null)
                        {
                            result = seEntity;
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /** Adds a new modified component problem. */
    private void addModifiedProblem(
            SEntity entity1, SEntity entity2,
            String differences1, String differences2, String differences3,
            SorterList sorter)
    {
        String modifiedCatId = "MODIFIED"; //$NON-NLS-1$

        // Builds a three-level category path. First comes MODIFIED. Then comes a subcategory named
        // after the class and the kinds of change, for example MODIFIEDWallGEOPSET for geometry
        // and pset changes. Last comes a level per type text, unless the entity is a storey,
        // building, site or zone.
        String className = entity1.getLocalizedClassName();
        String type1 = entity1.getType(true);
        String type2 = entity2.getType(true);
        // The type text is shown as "old -> new" when the type changed, otherwise as the single
        // type.
        String typeText = type1.equals(type2) ? type1 : type1 + " -> " + type2; //$NON-NLS-1$
        Object[] args = new Object[] { entity1.getDisplayName(), entity2.getDisplayName() };
        // Each change kind appends its own marker, so every combination of geometry, property and
        // pset changes gets its own subcategory.
        StringBuilder issueCatId = new StringBuilder(modifiedCatId).append(className);
        StringBuilder subCatText = new StringBuilder(className).append(':');
        StringBuilder message = new StringBuilder(getString("issueModifiedComment", args)); //$NON-NLS-1$
        boolean isfirst = true;

        if (differences1 != null)
        {
            message.append("\n").append(differences1); //$NON-NLS-1$
            issueCatId.append("GEO"); //$NON-NLS-1$
            subCatText.append(isfirst ? " " : ", ").append(getString("geometryCatName")); //$NON-NLS-1$ //$NON-NLS-2$
            isfirst = false;
        }
        if (differences2 != null)
        {
            message.append("\n").append(differences2); //$NON-NLS-1$
            issueCatId.append("PRO"); //$NON-NLS-1$
            subCatText.append(isfirst ? " " : ", ").append(getString("propertyCatName")); //$NON-NLS-1$ //$NON-NLS-2$
            isfirst = false;
        }
        if (differences3 != null)
        {
            message.append("\n").append(differences3); //$NON-NLS-1$
            issueCatId.append("PSET"); //$NON-NLS-1$
            subCatText.append(isfirst ? " " : ", ").append(getString("psetCatName")); //$NON-NLS-1$ //$NON-NLS-2$
            isfirst = false;
        }

        // Sorter keys order the top categories: modified 1, removed 2, added 3.
        ProblemCategory modifiedCat = getCategory(modifiedCatId);
        modifiedCat.setSorterKey(new Integer(1));
        modifiedCat.setName(getString("modifiedCatName")); //$NON-NLS-1$
        ProblemCategory propertyCat = getSubCategory(issueCatId.toString(), modifiedCat);
        propertyCat.setName(subCatText.toString());

        ProblemCategory storeyCat = propertyCat;
        
        issueCatId = new StringBuilder(issueCatId.toString());
        
        if (!(entity1 instanceof SBuildingStorey) &&
            !(entity1 instanceof SBuilding) &&
            !(entity1 instanceof SSite) &&
            !(entity1 instanceof SZone))
        {
            issueCatId.append(typeText);
            storeyCat = getSubCategory(issueCatId.toString(), propertyCat);
            storeyCat.setName(typeText);
        }

        // The entity id makes the problem id unique per modified pair. Both entities are attached,
        // so the issue can be visualized and sorted with its sorter list.
        Problem issue = createProblem(issueCatId.toString() + entity1.getId(),
            IssueSeverity.NORMAL);
        issue.setSorterKey(sorter);
        issue.setName(entity1.getDisplayName() + " - " + entity2.getDisplayName()); //$NON-NLS-1$
        issue.setGeneratedComment(message.toString());
        issue.addEntity(entity1);
        issue.addEntity(entity2);
        storeyCat.addIssue(issue);
    }

    /** Adds a new removed component problem. */
    private void addRemovedProblem(SEntity entity)
    {
        String removedCatId = "REMOVED"; //$NON-NLS-1$

        // Groups removed entities by class and then by type. The problem id combines the class
        // name and the type, so every removed entity with the same class and type shares that id.
        ProblemCategory removedCat = getCategory(removedCatId);
        removedCat.setSorterKey(new Integer(2));
        removedCat.setName(getString("removedCatName")); //$NON-NLS-1$

        String className = entity.getLocalizedClassName();
        String removedCatId2 = removedCatId + className;

        ProblemCategory typeCat = getSubCategory(removedCatId2, removedCat);
        typeCat.setName(className);

        // Storeys are grouped under their class name rather than a per-storey type.
        String typeName = (entity instanceof SBuildingStorey) ? className : 
            entity.getType(true);

        Problem issue = createProblem(removedCatId2 + typeName,
            IssueSeverity.NORMAL);
        issue.addEntity(entity);

        // The count is taken after this entity is added, so it includes it. It becomes both the
        // sort key and the bracketed number in the name.
        Integer count = new Integer(issue.getInvolvedEntities().size());
        Object[] commentArgs = new Object[] { count, className, typeName };

        issue.setSorterKey(count);
        issue.setName(typeName + " [" + count + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        issue.setGeneratedComment((entity instanceof SBuildingStorey) ?
                getString("issueRemovedComment", commentArgs) : //$NON-NLS-1$
                getString("issueRemovedTypeComment", commentArgs)); //$NON-NLS-1$

        typeCat.addIssue(issue);
    }

    /** Adds a new added component problem. */
    private void addAddedProblem(SEntity entity)
    {
        String addedCatId = "ADDED"; //$NON-NLS-1$

        // Mirrors addRemovedProblem under the ADDED category, which sorts third.
        ProblemCategory addedCat = getCategory(addedCatId);
        addedCat.setSorterKey(new Integer(3));
        addedCat.setName(getString("addedCatName")); //$NON-NLS-1$

        String className = entity.getLocalizedClassName();
        String addedCatId2 = addedCatId + className;

        ProblemCategory typeCat = getSubCategory(addedCatId2, addedCat);
        typeCat.setName(className);

        String typeName = (entity instanceof SBuildingStorey) ? className : 
            entity.getType(true);

        Problem issue = createProblem(addedCatId2 + typeName, IssueSeverity.NORMAL);
        issue.addEntity(entity);

        Integer count = new Integer(issue.getInvolvedEntities().size());
        Object[] commentArgs = new Object[] { count, className, typeName };

        issue.setSorterKey(count);
        issue.setName(typeName + " [" + count + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        issue.setGeneratedComment((entity instanceof SBuildingStorey) ?
                getString("issueAddedComment", commentArgs) : //$NON-NLS-1$
                getString("issueAddedTypeComment", commentArgs)); //$NON-NLS-1$

        typeCat.addIssue(issue);
    }

    /** Adds a new Incorrect timestamp problem. */
    private void addTimestampProblem(String firstTimestamp, String secondTimestamp)
    {
        String timestampId = "TIMESTAMP"; //$NON-NLS-1$
        
        // Shares sorter key 3 with the added category.
        ProblemCategory category = getCategory(timestampId);
        category.setSorterKey(new Integer(3)); // Make it third
        category.setName(getString("incorrectTimestamp")); //$NON-NLS-1$
        
        // One fixed problem id, with both models attached as the involved entities.
        Problem issue = createProblem(timestampId + "_PROBLEM", IssueSeverity.MAJOR); //$NON-NLS-1$
        issue.addEntity(getFirstModel());
        issue.addEntity(getSecondModel());
        
        issue.setName(getString("issueTimestampName", //$NON-NLS-1$
                new Object[] {firstTimestamp, secondTimestamp}));
        issue.setGeneratedComment(getString("issueTimestampComment")); //$NON-NLS-1$
        
        category.addIssue(issue);
    }
    
    public ConstraintParameter[] getReportParameters()
    {
        // A new builder each time, so the report reflects the models and tables at the moment of
        // the call.
        ComparisonReportBuilder reportBuilder = new ComparisonReportBuilder();

        return reportBuilder.buildReport();
    }
    
    /** {@inheritDoc} */
    @Override
    public void visualize(Problem issue, VisualizerInterface visualizer)
    {
        Collection c = issue.getInvolvedEntities();

        // Issues without entities produce no visualization.
        if (!c.isEmpty()) {
            MaterialInfo addedMaterial = cpModelMaterial1.getMaterialValue();
            MaterialInfo removedMaterial = cpModelMaterial2.getMaterialValue();

            ComparisonVisualization vizualization = new ComparisonVisualization(getFirstModel(), c,
                addedMaterial, removedMaterial);

            visualizer.visualize(vizualization);
        }
    }

    /**
     * Throws the given throwable unchanged. T is inferred as an unchecked type at each call site,
     * so the unchecked cast lets checked exceptions pass without a throws clause. Callers write
     * throw before the call only so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    /**
     * ComparisonVisualization provides visualization of added and removed components as
     * solid colors.
     */
    private static class ComparisonVisualization extends VisualizationTask
    {
        /**
         * Colours the elements and spaces of an issue. Components of the model given to the
         * constructor get the first material's colour and transparency; every other element or
         * space gets the second's. Other entity kinds, such as storeys, are left alone.
         */
        private final Collection entities;
        /**
         * Built-in colours, overwritten by getColor when a material is supplied; a null material
         * keeps its colour with transparency 0.
         */
        private final Color3f addedColor = new Color3f(1, 0, 0);
        private final Color3f removedColor = new Color3f(0, 0, 1);
        private final float addedTransparency;
        private final float removedTransparency;

        private final SModel model;

        /** Construct an object for comparison visualization. */
        private ComparisonVisualization(SModel model, Collection entities,
            MaterialInfo addedMaterial,
            MaterialInfo removedMaterial)
        {
            this.model = model;
            this.entities = entities;

            if (addedMaterial != null)
            {
                addedMaterial.getColor(addedColor);
                addedTransparency = addedMaterial.transparency;
            } else
            {
                addedTransparency = 0f;
            }

            if (removedMaterial != null)
            {
                removedMaterial.getColor(removedColor);
                removedTransparency = removedMaterial.transparency;
            } else
            {
                removedTransparency = 0f;
            }
        }

        /** {@inheritDoc} */
        public void visualize(VisualizationInterface vi)
        {
            for (Iterator iterator = entities.iterator(); iterator.hasNext();)
            {
                IComponent component = (IComponent)iterator.next();

                if (component instanceof SElement || component instanceof SSpace)
                {
                    // Identity comparison against the model passed in, which visualize supplies as
                    // the first model.
                    if (component.getIModel() == model)
                    {
                        vi.setColor(component, addedColor, addedTransparency);
                    } else
                    {
                        vi.setColor(component, removedColor, removedTransparency);
                    }
                }
            }
        }
    }
    
    /**
     * A property reference used for counting components; its value is always one.
     */
    private static class CountPropertyReference implements PropertyReference
    {
        private static final long serialVersionUID = -3368543607366296335L;

        /**
         * Singleton. Its value is 1 for every entity, so summing it over a report row counts the
         * entities, as the net of second minus first.
         */
        private static final CountPropertyReference INSTANCE = new CountPropertyReference();
        
        private static final Double ONE = new Double(1);
        
        /** {@inheritDoc} */
        public Object deserializeValue(Object value)
        {
            return value;
        }

        /** {@inheritDoc} */
        public OperatorInterface[] getOperators()
        {
            return null;
        }

        /** {@inheritDoc} */
        public TableCellEditor getTableCellEditor(Class clazz, OperatorInterface operator)
        {
            return null;
        }

        /** {@inheritDoc} */
        public Object getValue(com.renlerex.sae.redox.Entity model)
        {
            return ONE;
        }

        /** {@inheritDoc} */
        public Object serializeValue(Object value)
        {
            return value;
        }

        /** {@inheritDoc} */
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean selected, boolean hasFocus, int row, int column)
        {
            return null;
        }
        
        /** {@inheritDoc} */
        @Override
        public String toString()
        {
            return Constraint.getString(ModelComparisonRule.class, "CountPropertyReference.Count"); //$NON-NLS-1$
        }
        
        /**
         * Returns the singleton after deserialization, so the identity test in computeValue still
         * recognizes Count in restored tables.
         */
        Object readResolve() 
        {
            return INSTANCE;
        }

        /**
         * {@inheritDoc}
         */
        public String getStringValue(Object value)
        {
            return value != null ? value.toString() : ""; //$NON-NLS-1$
        }

        /**
         * {@inheritDoc}
         */
        public Class<?> getQuantityType()
        {
            return Double.class;
        }

        /**
         * {@inheritDoc}
         */
        public Object getValues(com.renlerex.sae.redox.Entity arg0)
        {
            return ONE;
        }
    }
    
    /**
     * Orders building storeys and decides whether two storeys of different models are the same
     * storey. Names are used only when the two models share at least one storey name; elevation is
     * always used.
     */
    class StoreyComparator implements Comparator
    {
        private final boolean useNames;
        
        StoreyComparator()
        {
            HashSet names1 = collectStoreyNames(getFirstModel());
            HashSet names2 = collectStoreyNames(getSecondModel());
            boolean commonNames = false;
            
            // Names count only when both models have named storeys and their name sets intersect.
            // retainAll modifies names1, which is local.
            if (names1.size() > 0 && names2.size() > 0)
            {
                names1.retainAll(names2);
                commonNames = names1.size() > 0;
            }
            
            useNames = commonNames;
        }
        
        /**
         * Collects the distinct non-blank storey names of one model.
         */
        private HashSet collectStoreyNames(SModel model)
        {
            HashSet result = new HashSet();
            
            Enumeration storeys = model.getEntities(SBuildingStorey.class);
            
            while (storeys.hasMoreElements())
            {
                SBuildingStorey s = (SBuildingStorey)storeys.nextElement();
                
                Object name = s.name.getValue();
                
                if ((name != null) && (name.toString().trim().length() > 0))
                {
                    result.add(name);
                }
            }
            
            return result;
        }

        /**
         * Returns 0 for identical objects, null pairs and equal unique ids. Otherwise it combines
         * a name difference and a bottom elevation difference. Nulls sort before storeys.
         */
        private int compareStoreys(SBuildingStorey obj1, SBuildingStorey obj2)
        {
            int result = 0;
            
            if (obj1 == obj2)
            {
                return 0;
            }
            if (obj1 == null)
            {
                return -1;
            }
            else if (obj2 == null)
            {
                return 1;
            }
            else
            {
                if (obj1.getUniqueId() != null && obj1.getUniqueId().equals(obj2.getUniqueId()))
                {
                    return 0;
                }
                
                int nameDiff = 0;
                
                // Names are compared only when the models share names and both storeys have one,
                // so models with unrelated naming schemes match on elevation alone.
                if (useNames && obj1.name.isValue() && obj2.name.isValue())
                {
                    nameDiff = obj1.name.getStringValue().compareTo(obj2.name.getStringValue());
                }
                
                // The cast truncates toward zero, so elevation differences smaller than one unit
                // count as equal; 0.9 gives 0 and -1.5 gives -1.
                int elevationDiff =
                    (int)(QtoUtils.getBottomElevation(obj1, false) -
                        QtoUtils.getBottomElevation(obj2, false));

                // Elevation decides whenever it differs; a name difference only decides at equal
                // elevation. Different names at elevations 300 apart return 300; the same name at
                // the same elevation returns 0 and counts as a match.
                if ((nameDiff != 0) && (elevationDiff != 0))
                {
                    // Both are defined and have a difference => combined OK
                    return elevationDiff;
                }
                else if (nameDiff != 0)
                {
                    // Only name worked
                    return nameDiff;
                }
                else
                {
                    // Either only elevation worked or both were similar
                    return elevationDiff;
                }
            }
        }

        /** {@inheritDoc} */
        public int compare(Object o1, Object o2)
        {
            // Non-storey arguments, other than null against a storey, compare as equal.
            if ((o1 instanceof SBuildingStorey) && (o2 instanceof SBuildingStorey))
            {
                return compareStoreys((SBuildingStorey)o1, (SBuildingStorey)o2);
            }
            else if ((o1 instanceof SBuildingStorey) && (o2 == null))
            {
                return 1;
            }
            else if ((o1 == null) && (o2 instanceof SBuildingStorey))
            {
                return -1;
            }

            return 0;
        }
    }
    
    /**
     * One report line: the entities of both models that share a class, storey, construction type
     * and name, as far as the chosen report columns use them.
     */
    private class ReportRow
    {
        final Class entityClass;
        final SBuildingStorey storey;
        final String constructionType;
        /**
         * Holds entities from both models; sumValue tells them apart by model.
         */
        final HashSet entities = new HashSet();
        final String name;
        
        ReportRow(Class entityClass, SBuildingStorey storey, String constructionType, String name,
            SEntity entity)
        {
            this.entityClass = entityClass;
            this.storey = storey;
            this.constructionType = constructionType;
            entities.add(entity);
            this.name = name;
        }
        
        void addEntity(SEntity entity)
        {
            entities.add(entity);
        }
        
        String getStoreyName()
        {
            return storey != null ? storey.storeyName() :
                ConstraintUtils.getUndefinedType();
        }
        
        /**
         * Net change of a numeric reference: second-model values are added, first-model values
         * subtracted, and entities of other models skipped. With Count, 3 walls in the first model
         * and 5 in the second give 2. A null value counts as 0.
         */
        double sumValue(PropertyReference column)
        {
            double result = 0;
            
            for (Iterator iterator = entities.iterator(); iterator.hasNext();)
            {
                SEntity entity = (SEntity)iterator.next();
                Model model = entity.getModel();
                boolean addition = true;
                
                if (model == getFirstModel())
                {
                    addition = false;
                }
                else if (model != getSecondModel())
                {
                    continue;
                }
                
                // The cast assumes the reference yields numbers, as the components editor only
                // offers Count and double references.
                Number value = (Number)column.getValue(entity);
                
                double valueAsDouble = value != null ? value.doubleValue() : 0;
                
                if (addition)
                {
                    result += valueAsDouble;
                }
                else
                {
                    result -= valueAsDouble;
                }
            }
            
            return result;
        }
        
        /**
         * Exact class identity is required. An empty construction type or name matches any row;
         * storeys match through the storey comparator, where two null storeys are equal.
         */
        private boolean matches(Class clazz, SBuildingStorey theStorey, String theConstructionType, String theName)
        {
            return (entityClass == clazz &&
                    (theConstructionType == "" || constructionType.equals(theConstructionType)) &&
                    (theName == "" || name.equals(theName)) &&
                    getStoreyComparator().compareStoreys(theStorey, storey) == 0);
        }
    }
     
    /**
     * Sorts report rows by the enabled report columns in table order, falling through to the next
     * column on ties.
     */
    class ReportRowComparator implements Comparator
    {
        private final ReportColumnEnumeration[] columns;
        
        public ReportRowComparator(ReportColumnEnumeration[] indexes)
        {
            columns = indexes;
        }
        
        /**
         * Compares localized class names, so the order follows the displayed text.
         */
        private int compareClassNames(ReportRow obj1, ReportRow obj2)
        {
            return SEntity.getLocalizedClassName(obj1.entityClass).compareTo(
                SEntity.getLocalizedClassName(obj2.entityClass));
        }
        
        /**
         * The same storey comparator as the lookup, so row order follows elevation, or names where
         * the models share them.
         */
        private int compareStoreys(ReportRow obj1, ReportRow obj2)
        {
            SBuildingStorey storey1 = obj1.storey;
            SBuildingStorey storey2 = obj2.storey;
            
            return getStoreyComparator().compareStoreys(storey1, storey2);
        }
        
        private int compareConstructionTypes(ReportRow obj1, ReportRow obj2)
        {
            return obj1.constructionType.compareTo(obj2.constructionType);
        }
        
        private int compareNames(ReportRow obj1, ReportRow obj2)
        {
            return obj1.name.compareTo(obj2.name);
        }
        
        public int compare(Object o1, Object o2)
        {
            if ((o1 instanceof ReportRow) && (o2 instanceof ReportRow))
            {
                ReportRow obj1 = (ReportRow)o1;
                ReportRow obj2 = (ReportRow)o2;
                
                // With no enabled columns every pair is equal, and the sort keeps the grouping
                // order.
                if (columns.length == 0)
                {
                    return 0;
                }
                
                // check all sorting columns in order
                for (int index = 0; index < columns.length; index++)
                {
                    if (columns[index] == ReportColumnEnumeration.COMPONENT_TYPE)
                    {
                        int compared = compareClassNames(obj1, obj2);
                        
                        if (compared != 0)
                        {    
                            return compared;
                        }
                    }
                    
                    else if (columns[index] == ReportColumnEnumeration.LOCATION)
                    {
                        int compared = compareStoreys(obj1, obj2);
                        
                        if (compared != 0)
                        {    
                            return compared;
                        }
                    }
                    
                    else if (columns[index] == ReportColumnEnumeration.CONSTRUCTION_TYPE)
                    {
                        int compared = compareConstructionTypes(obj1, obj2);
                        
                        if (compared != 0)
                        {    
                            return compared;
                        }
                    }
                    
                    else if (columns[index] == ReportColumnEnumeration.NAME_TYPE)
                    {
                        int compared = compareNames(obj1, obj2);
                        
                        if (compared != 0)
                        {    
                            return compared;
                        }
                    }
                }
            }

            return 0;
        }
    }
    
    /**
     * Turns the current settings into one report table. Entities of both models are grouped into
     * rows, rows are sorted, and repeated fixed cells are blanked. Each configured reference gets
     * a net-difference column, and rows without any difference are dropped.
     */
    private class ComparisonReportBuilder
    {
        private String[] getReferenceNames()
        {
            ArrayList names = new ArrayList();
            
            DefaultTableParameterModel model = cpComponents.getTableModel();
            
            for (int index = 0; index < model.getRowCount(); index++)
            {
                if (model.getValueAt(index, 1) instanceof PropertyReference)
                {
                    // Columns are identified by the reference's toString, so two references with
                    // the same text share one column.
                    String name = ((PropertyReference)model.getValueAt(index, 1)).toString();
                    
                    if (!names.contains(name))
                    {
                        names.add(name);
                    }
                }
            }
            
            return (String[])names.toArray(new String[names.size()]);
        }
        
        private Class[] getComponentClasses()
        {
            ArrayList classes = new ArrayList();
            
            DefaultTableParameterModel model = cpComponents.getTableModel();
            
            for (int index = 0; index < model.getRowCount(); index++)
            {
                Object classObject = model.getValueAt(index, 0);
                
                // Classes without a chosen reference are left out, so they contribute no entities
                // to the report.
                if (classObject instanceof Class && model.getValueAt(index,1) != null)
                {
                    if (!classes.contains(classObject))
                    {
                        classes.add(classObject);
                    }
                }
            }
            
            return (Class[])classes.toArray(new Class[classes.size()]);
        }

        private void collectEntities(SModel model, Vector entities)
        {
            Class[] classes = getComponentClasses();
           
            for (int index = 0; index < classes.length; index++)
            {
                Enumeration eEntities = model.getEntities(classes[index]);
                
                while (eEntities.hasMoreElements())
                {
                    Object entity = eEntities.nextElement();

                    // Entities whose class the filtering plugin does not support are skipped.
                    if (FilteringPlugin.isSupportedClass(entity.getClass()))
                    {
                        entities.add(entity);
                    }
                }
            }
        }

        private Number[] computeNumbers(
            ReportRow row, String[] columns)
        {
            Number[] values = new Number[columns.length];
            
            DefaultTableParameterModel model = cpComponents.getTableModel();
          
            // Uses each components row whose class is a supertype of the row's class and whose
            // reference names a report column. If several rows fill the same column, the later
            // row's value wins.
            for (int index = 0; index < model.getRowCount(); index++)
            {
                // skip rows that don't contain valid field & comparison pairs
                if (!(model.getValueAt(index, 0) instanceof Class &&
                        model.getValueAt(index, 1) instanceof PropertyReference &&
                        ((Class)model.getValueAt(index, 0)).isAssignableFrom(row.entityClass)))
                {
                    continue;
                }
              
                // check if value matches a column field
                PropertyReference valueField = ((PropertyReference)model.getValueAt(index, 1));
                int valueFieldIndex = -1;
              
                for (int index2 = 0; index2 < columns.length; index2++)
                {
                    if (valueField.toString().equals(columns[index2]))
                    {
                        valueFieldIndex = index2;
                        break;
                    }
                }
              
                if (valueFieldIndex == -1)
                {
                    continue;
                }
              
                // compute the value using the given value trait
                Object computedValue = computeValue(row, valueField);
              
                // Columns no row fills stay null here and become 0.0 below.
                values[valueFieldIndex] = (Number)computedValue;
            }
            
            // initialize empty values
            for (int index = 0; index < values.length; index++)
            {
                // Every column ends up with a number, which the zero test in buildReport relies
                // on.
                if (values[index] == null)
                {
                    values[index] = new Double(0.0);
                }
            }
            
            return values;
        }
        
        private Number computeValue(
            ReportRow row,
            PropertyReference reference)
        {
            Number result = null;
           
            double sum = row.sumValue(reference);
            
            // Identity test against the singleton; Count sums are truncated to an Integer.
            if (CountPropertyReference.INSTANCE == reference)
            {
                result = new Integer((int)sum);
            }
            else
            {
                double roundedSum = sum;
                Class quantityType = Double.class;
                
                if (reference instanceof DoublePropertyReference)
                {
                    quantityType = ((DoublePropertyReference)reference).getQuantityType();
                }
                
                // Sums are rounded to millimetres, square metres or cubic metres according to the
                // reference's quantity type. Other quantity types are left unrounded.
                if (quantityType == LengthFormat.class)
                {
                    roundedSum = LengthUnitType.MILLIMETER.getRoundedInternalValue(sum);
                }
                else if (quantityType == AreaFormat.class)
                {
                    roundedSum = AreaUnitType.SQUARE_METER.getRoundedInternalValue(sum);
                }
                else if (quantityType == VolumeFormat.class)
                {
                    roundedSum = VolumeUnitType.CUBIC_METER.getRoundedInternalValue(sum);
                }
                
                result = new Double(roundedSum);
            }

            return result;
        }
        
        /**
         * Column class for a reference, used to pick a renderer: Integer for Count, the quantity
         * type for double references, and UnitFormat otherwise.
         */
        private Class getValueClass(ReportRow row, PropertyReference reference)
        {
            if (reference instanceof CountPropertyReference)
            {
                return Integer.class;
            }
            else if (reference instanceof DoublePropertyReference)
            {
                return ((DoublePropertyReference)reference).getQuantityType();
            }
            else
            {
                return UnitFormat.class;
            }
        }

        /**
         * For each value column, the first components row whose reference text matches and whose
         * class equals some report row's class decides the column class. A column with no such row
         * keeps a null class.
         */
        private Class[] getColumnClasses(ReportRow[] rows, String[] columns)
        {
            Class[] colClasses = new Class[columns.length];

            DefaultTableParameterModel model = cpComponents.getTableModel();

            // loop rows in model
            for (int index = 0; index < columns.length; index++)
            {
                boolean found = false;
              
                for (int index2 = 0; index2 < model.getRowCount(); index2++)
                {
                    // skip invalid rows
                    if (!(model.getValueAt(index2, 0) instanceof Class &&
                          model.getValueAt(index2, 1) instanceof PropertyReference))
                    {
                        continue;
                    }
                  
                    // check if column matches to valuechooser
                    PropertyReference valueField = ((PropertyReference)model.getValueAt(index2, 1));
                  
                    if (valueField.toString().equals(columns[index]))
                    {
                        // assoc. classes, find quantity class
                        Class clazz = (Class)model.getValueAt(index2, 0);
                        
                        for (int index3 = 0; index3 < rows.length; index3++)
                        {
                            if (clazz == rows[index3].entityClass)
                            {
                                colClasses[index] = getValueClass(rows[index3], valueField);
                              
                                found = true;
                              
                                break;
                            }
                        }
                    }
                    
                    if (found)
                    {
                        break;
                    }
                }
            }
          
            return colClasses;
        }
        
        private ReportColumnEnumeration[] getReportColumns()
        {
            DefaultTableParameterModel reportColumnsTableModel = cpReportColumns.getTableModel();
            
            int rowCount = reportColumnsTableModel.getRowCount();
            
            ArrayList reportColumns = new ArrayList(rowCount);
            
            for (int i = 0; i < rowCount; i++)
            {
                // Only checked rows are used, in table order, which is both the column order and
                // the sort priority.
                if (Boolean.TRUE.equals(reportColumnsTableModel.getValueAt(i, 0)))
                {
                    Object value = reportColumnsTableModel.getValueAt(i, 1);
                    reportColumns.add(value);
                }
            }
            
            return (ReportColumnEnumeration[])reportColumns.toArray(new ReportColumnEnumeration[reportColumns.size()]);
        }

        /**
         * Identity search, which is valid because readResolve always hands back the canonical
         * enumeration constants.
         */
        private boolean containsIdentical(Object[] array, Object object)
        {
            for (int i = 0; i < array.length; ++i)
            {
                if (array[i] == object)
                {
                    return true;
                }
            }

            return false;
        }

        public ConstraintParameter[] buildReport()
        {
            ArrayList rows = new ArrayList();
            Vector entities = new Vector();

            // Without two resolved models the report is empty.
            if ((getFirstModel() == null) || (getSecondModel() == null))
            {
                return new ConstraintParameter[0];
            }

            // compute rows and columns to include in report

            // collect all entities
            collectEntities(getFirstModel(), entities);
            // Entities of both models go into one list; sumValue later separates them by model.
            collectEntities(getSecondModel(), entities);

            ReportColumnEnumeration[] columns = getReportColumns();
            int baseColumnCount = columns.length;
            boolean usingConstructionType = containsIdentical(columns, ReportColumnEnumeration.CONSTRUCTION_TYPE);
            boolean usingEntityNames = containsIdentical(columns, ReportColumnEnumeration.NAME_TYPE);
            boolean usingEntityLocations = containsIdentical(columns, ReportColumnEnumeration.LOCATION);

            // collect all entity classes
            for (Iterator iterator = entities.iterator(); iterator.hasNext();)
            {
                SEntity entity = (SEntity)iterator.next();
                // Unused columns get an empty value, so they do not split rows.
                String constructionType = usingConstructionType ? entity.getType(true) : "";
                String name = (usingEntityNames ? IdentificationType.NAME.getStringValue(entity) : "");

                if (name == null)
                {
                    name = "";
                }

                SBuildingStorey buildingStorey = null;
                SEntity constructionObject = ConstructionUtils.getStoreyObject(entity);

                // The storey is kept only when the location column is used and the entity's storey
                // object really is a storey; otherwise it is null.
                if (constructionObject instanceof SBuildingStorey && usingEntityLocations)
                {
                    buildingStorey = (SBuildingStorey)constructionObject;
                }

                // search for matching row
                ReportRow found = null;
                
                // Linear search for the first row with the same grouping keys; a new row is
                // created when none matches.
                for (Iterator iterator2 = rows.iterator(); iterator2.hasNext();)
                {
                    ReportRow row = (ReportRow)iterator2.next();
                    
                    if (row.matches(entity.getClass(), buildingStorey, constructionType, name))
                    {
                        found = row;
                        found.addEntity(entity);
                        
                        break;
                    }
                }
              
                if (found == null)
                {
                    found = new ReportRow(entity.getClass(), buildingStorey, constructionType, name, entity);
                    
                    rows.add(found);
                }
            }
            
            // convert rows to array
            ReportRow[] rowArray = new ReportRow[rows.size()];
            // Sorted once by the enabled columns, so rows with equal leading keys sit next to each
            // other, which the blanking below needs.
            rowArray = (ReportRow[])rows.toArray(rowArray);

            // Row Sort
            Arrays.sort(rowArray, new ReportRowComparator(columns));

            // Column Calculation
            //
            // calculate column headers using name and value/field

            String[] valueReferences = getReferenceNames();
            
            // Fixed columns come first, then one column per distinct reference name.
            String[] columnNames = new String[baseColumnCount + valueReferences.length];
            String[] columnTooltips = new String[baseColumnCount + valueReferences.length];
            
            // add fixed columns
            for (int i = 0; i < baseColumnCount; i++)
            {
                columnNames[i] = columns[i].getColumnName();
                columnTooltips[i] = columns[i].getColumnTooltip();
            }
            
            // Each value column header fills the localized difference pattern with the reference
            // name.
            MessageFormat format = new MessageFormat(getString("rpDifferenceColumnName"));

            // add computed columns
            for (int i = baseColumnCount, j = 0;
                 i < baseColumnCount + valueReferences.length;
                 i++)
            {
                String columnName = format.format(
                        new Object[]{valueReferences[j++]});

                columnNames[i] = columnName;
                columnTooltips[i] = columnName;
            }

            // Table Construction
            //
            // add row data to vector model

            Vector model = new Vector(rowArray.length);
            
            // Values of the last row actually added to the table; skipped rows leave them
            // unchanged.
            String prevTypeName = "";
            String prevLocation = "";
            String prevConstruction = "";
            String prevName = "";
            SBuildingStorey prevStorey = null;
            
            for (int y = 0; y < rowArray.length; y++)
            {
                Object[] row = new Object[baseColumnCount + valueReferences.length];

                // add fixed columns
                String typeName = SEntity.getLocalizedClassName(rowArray[y].entityClass);
                String location = rowArray[y].getStoreyName();
                SBuildingStorey storey = rowArray[y].storey;
                String constructionType = rowArray[y].constructionType;
                String name = rowArray[y].name;

                for (int i = 0; i < baseColumnCount; i++)
                {
                    String columnText = "";
                    boolean columnUpdated = false;

                    if (columns[i] == ReportColumnEnumeration.COMPONENT_TYPE)
                    {
                        // A cell is marked updated when its value differs from the last emitted
                        // row.
                        columnUpdated = !typeName.equals(prevTypeName);
                        columnText = typeName;
                    }
                    else if (columns[i] == ReportColumnEnumeration.LOCATION)
                    {
                        // Location counts as changed only when both the storey name text and the
                        // storey comparison differ.
                        columnUpdated = !location.equals(prevLocation) &&
                            getStoreyComparator().compare(storey, prevStorey) != 0;
                        columnText = location;
                    }
                    else if (columns[i] == ReportColumnEnumeration.CONSTRUCTION_TYPE)
                    {
                        columnUpdated = !constructionType.equals(prevConstruction);
                        columnText = constructionType;
                    }
                    else if (columns[i] == ReportColumnEnumeration.NAME_TYPE)
                    {
                        columnUpdated = !name.equals(prevName);
                        columnText = name;
                    }

                    // A cell is filled when its value changed or when the cell to its left was
                    // filled, so a change repeats all cells to its right. With columns type and
                    // location, after (Wall, Level 1) the row (Wall, Level 2) shows only Level 2,
                    // while (Slab, Level 1) shows both. Cells not filled stay null.
                    if (columnUpdated || 
                        (i > 0 && row[i-1] != null && !"".equals(row[i-1])))
                    {
                        row[i] = columnText;
                    }
                }

                // add all computed columns
                Number[] computedObjects = computeNumbers(rowArray[y], valueReferences);
                boolean hasNonZeroValues = false;

                for (int i = baseColumnCount;
                     i < baseColumnCount + valueReferences.length;
                     i++)
                {
                    Number nonZeroValue = computedObjects[i - baseColumnCount];

                    // Zero sums show as empty cells; the row is kept only if at least one value is
                    // non-zero.
                    if (nonZeroValue.doubleValue() != 0)
                    {
                        hasNonZeroValues = true;
                        row[i] = nonZeroValue;
                    }
                    else
                    {
                        row[i] = "";
                    }
                }

                // Skip rows without any differences
                if (!hasNonZeroValues)
                {
                    continue;
                }
                else
                {
                    model.add(new Vector(Arrays.asList(row)));
                    
                    // Only emitted rows become the comparison base for blanking the next row.
                    prevTypeName = typeName;
                    prevLocation = location;
                    prevConstruction = constructionType;
                    prevName = name;
                    prevStorey = storey;
                }
            }
            
            DefaultTableParameterModel tableModel = 
                new DefaultTableParameterModel(model, new Vector(Arrays.asList(columnNames)));
            
            // A parameter with no columns of its own; the table model set next supplies both data
            // and headers.
            TableParameter parameter = new TableParameter(ModelComparisonRule.this, "rpReport", new String[] { });
            
            parameter.setTableModel(tableModel);
            
            // Keeps the report parameter out of the rule's control parameters.
            removeControlParameter(parameter);
            
            for (int i = 0; i < baseColumnCount; i++)
            {
                tableModel.setColumnClass(i, String.class);
            }

            // Value column classes choose the unit renderers registered below.
            Class[] columnClasses = getColumnClasses(rowArray, valueReferences);

            for (int index = baseColumnCount;
                 index < baseColumnCount + valueReferences.length;
                 index++)
            {
                tableModel.setColumnClass(index, columnClasses[index - baseColumnCount]);
            }
            
            @SuppressWarnings("unchecked")
            TableParameterSettingPanel panel = (TableParameterSettingPanel)parameter.getSettingParameterPanel();
            JTable table = panel.getTable();
            
            // Cells of length, area, volume and percent columns are formatted with the user's
            // current unit settings.
            table.setDefaultRenderer(LengthFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getLengthFormat()));
            table.setDefaultRenderer(AreaFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getAreaFormat()));
            table.setDefaultRenderer(VolumeFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getVolumeFormat()));
            table.setDefaultRenderer(PercentFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getPercentFormat()));
            
            return new ConstraintParameter[] { parameter };
        }
    }
    
    /**
     * Serializable enumeration of the fixed report columns. Names and tooltips are transient and
     * localized, and only the ordinal is stored; readResolve maps it back to the canonical
     * constant, which the identity comparisons throughout the report rely on.
     */
    private static class ReportColumnEnumeration implements Serializable
    {
        private static final long serialVersionUID = -3267038418663386332L;
        private final transient String name;
        private final transient String tooltip;
        /**
         * Construction order number: LOCATION 0, COMPONENT_TYPE 1, CONSTRUCTION_TYPE 2, NAME_TYPE
         * 3.
         */
        private final int ordinal;
        /**
         * Declared before the constants, so static initialization sets it to zero before the first
         * constructor runs.
         */
        private static int nextOrdinal = 0;
        
        private static final ReportColumnEnumeration LOCATION = 
                new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpLocationColumnName"), //$NON-NLS-1$
                Constraint.getString(ModelComparisonRule.class, "rpLocationColumnTooltip")); //$NON-NLS-1$
        private static final ReportColumnEnumeration COMPONENT_TYPE =
                new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpComponentTypeColumnName"), //$NON-NLS-1$
                Constraint.getString(ModelComparisonRule.class, "rpComponentTypeColumnTooltip")); //$NON-NLS-1$
        private static final ReportColumnEnumeration CONSTRUCTION_TYPE =
                new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpConstructionTypeColumnName"), //$NON-NLS-1$
                Constraint.getString(ModelComparisonRule.class, "rpConstructionTypeColumnTooltip")); //$NON-NLS-1$
        private static final ReportColumnEnumeration NAME_TYPE =
                new ReportColumnEnumeration(Constraint.getString(ModelComparisonRule.class, "rpNameTypeColumnName"), //$NON-NLS-1$
                Constraint.getString(ModelComparisonRule.class, "rpNameTypeColumnTooltip")); //$NON-NLS-1$
        
        /**
         * Listed in ordinal order, so VALUES[ordinal] gives back the constant with that ordinal.
         */
        private static ReportColumnEnumeration[] VALUES = { LOCATION, COMPONENT_TYPE, CONSTRUCTION_TYPE, NAME_TYPE };
        
        private ReportColumnEnumeration(String name, String tooltip)
        {
            ordinal = nextOrdinal++;
            this.name = name;
            this.tooltip = tooltip;
        }

        private String getColumnName()
        {
            return name;
        }

        private String getColumnTooltip()
        {
            return tooltip;
        }
        
        public String toString()
        {
            return getColumnName();
        }
        
        /**
         * An ordinal out of range falls back to COMPONENT_TYPE.
         */
        Object readResolve()
        {
            return (ordinal < VALUES.length) ? VALUES[ordinal] : COMPONENT_TYPE;
        }
    }

    /** Renders a model id as the display name of the model. */
    private class ModelIndexRenderer extends DefaultListCellRenderer
    {
        private static final long serialVersionUID = 1L;

        /**
         * Index of the default model, 0 or 1. It picks the placeholder text and the fallback model
         * for findModel.
         */
        private final int prefredded;

        private ModelIndexRenderer(int prefredded)
        {
            this.prefredded = prefredded;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            // Zero means no model is chosen, and the placeholder text is shown.
            int modelId = value != null ? ((Integer)value).intValue() : 0;

            String text = prefredded == 0 ? Constraint.getString(ModelComparisonRule.class, "firstModel") //$NON-NLS-1$
                : Constraint.getString(ModelComparisonRule.class, "secondModel"); //$NON-NLS-1$

            // The name comes from findModel, so an id that is no longer among the accepted models
            // shows the default model's name instead.
            if (modelId > 0)
            {
                SModel model = findModel(modelId, prefredded);

                if (model != null)
                {
                    text = model.getDisplayName();
                }
            }

            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }

    /** Setting panel that lets the user choose a model by its id. */
    private class ModelIndexSettingPanel extends IntegerParameterSettingPanel implements HierarchyListener,
        ItemListener
    {
        /**
         * Model ids to choose from; the first item is always 0, meaning the default model.
         */
        private JComboBox combo = new JComboBox();

        /**
         * Placeholder id for "no explicit model"; findModel treats it as the default.
         */
        private final Integer noModel = new Integer(0);

        private IntegerParameter firstModelParameter;

        // refreshes the model list when the mouse enters the panel
        private final MouseAdapter refreshListener = new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent event)
            {
                // Rebuilds the id list each time the mouse enters the panel, so models loaded
                // after the panel was made still appear.
                refreshItems(ModelIndexSettingPanel.this.parameter.getValue());
            }
        };

        public ModelIndexSettingPanel(IntegerParameter parameter, IntegerParameter firstModelParameter,
            int defaultIndex)
        {
            super(parameter);

            this.firstModelParameter = firstModelParameter;

            // At this point the combo is still empty, so nothing is selected until refreshItems
            // adds the ids.
            setIntegerValue((Integer)parameter.getValue());

            // Starts with only the placeholder selected until the first refresh.
            combo.addItem(noModel);
            combo.setSelectedIndex(0);
            combo.setRenderer(new ModelIndexRenderer(defaultIndex));
            combo.addHierarchyListener(this);
            combo.addItemListener(this);
        }

        protected Component createValueComponent()
        {
            return combo;
        }

        private Integer[] getModelIds()
        {
            // Ids are listed only when the rule is attached to a model whose root holds a model;
            // otherwise only the placeholder is offered.
            Model model = ModelComparisonRule.this.getModel() != null
                ? ModelComparisonRule.this.getModel().getRootModel() : null;

            Integer[] ids;

            if (model != null && model.getModel() != null)
            {
                SModel targetModel = (SModel)ModelComparisonRule.this.getTargetModel();

                EntityFilterInterface filter = null;

                // The second panel lists only models of the chosen first model's domain; the first
                // panel, or an unresolved first model, uses the rule's domain filter.
                if (firstModelParameter != null)
                {
                    int firstModelId = firstModelParameter.getIntValue();

                    SModel selectedFirstModel = findModel(firstModelId, 0);

                    if (selectedFirstModel != null)
                    {
                        filter = selectedFirstModel.getDomain();
                    }
                }

                if (filter == null)
                {
                    filter = getDomainFilter();
                }

                // Unlike findModel, this lists every model the filter accepts, including models
                // without components.
                SModel[] models = targetModel.findAll(SModel.class, filter);

                // Placeholder first, then the model ids in search order.
                ids = new Integer[models.length + 1];
                ids[0] = noModel;

                for (int i = 0; i < models.length; i++)
                {
                    SModel listedModel = models[i];

                    ids[i + 1] = new Integer(listedModel.getId());
                }
            }
            else
            {
                ids = new Integer[] {noModel};
            }

            return ids;
        }

        /**
         * Rebuilds the combo only when the id list changed, comparing item by item. For example,
         * ids [0, 5, 7] against items [0, 5] differ in length and trigger a rebuild. If unchanged,
         * it just reselects the parameter's value when the selection drifted.
         */
        private void refreshItems(Object value)
        {
            Integer[] ids = getModelIds();

            int itemCount = combo.getItemCount();
            Object selectedItem = combo.getSelectedItem();

            boolean changed = true;

            if (itemCount == ids.length)
            {
                changed = false;

                for (int i = 0; i < itemCount && !changed; i++)
                {
                    if (!ids[i].equals(combo.getItemAt(i)))
                    {
                        changed = true;
                    }
                }
            }

            if (changed)
            {
                boolean containsValue = false;

                combo.removeAllItems();

                for (int i = 0; i < ids.length; i++)
                {
                    combo.addItem(ids[i]);
                    containsValue |= ids[i].equals(value);
                }

                // The stored value is reselected only if it is still listed.
                if (containsValue)
                {
                    combo.setSelectedItem(value);
                }
            }
            else if (!selectedItem.equals(value))
            {
                combo.setSelectedItem(value);
            }
        }

        public void cancel()
        {
            // Discards an uncommitted choice by reselecting the parameter's stored value.
            combo.setSelectedItem(parameter.getValue());
        }

        public void setIntegerValue(int value)
        {
            Integer integer = new Integer(value);

            // The combo is null if this runs during the superclass constructor, before this
            // class's field initializers.
            if (combo != null)
            {
                combo.setSelectedItem(integer);
            }
        }

        public int getIntegerValue()
        {
            return (Integer)combo.getSelectedItem();
        }

        @Override
        public void itemStateChanged(ItemEvent event)
        {
            // Only selections are handled. The parameter is written and listeners notified only
            // when the selection differs from the stored value, so reselecting the current value
            // notifies nobody.
            if (event.getStateChange() == ItemEvent.SELECTED)
            {
                Integer value = (Integer)parameter.getValue();
                Object selectedItem = combo.getSelectedItem();

                if (selectedItem != null && !selectedItem.equals(value))
                {
                    parameter.setValue(selectedItem);

                    notifyParameterChange();
                }
            }
        }

        @Override
        public void hierarchyChanged(HierarchyEvent event)
        {
            // Masking with PARENT_CHANGED and counting bits tests whether that flag is set. Once
            // the combo has a parent, the refresh listener is attached to that parent.
            if (Long.bitCount(event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0 && combo.getParent() != null)
            {
                combo.getParent().addMouseListener(refreshListener);
            }
        }
    }

    /**
     * Settings panel for cpPropertiesTable whose add action opens a property chooser instead of
     * adding an empty row.
     */
    private class PropertiesTableSettingPanel extends TableParameterSettingPanel
    {
        public PropertiesTableSettingPanel(TableParameter parameter)
        {
            super(parameter);
        }
        
        /** 
         * {@inheritDoc} 
         */
        public void addRow()
        {
            // Offers references for the filter's classes, expanding Entity to all domain classes
            // as addQuantityReferences does. The chosen reference is added only when the dialog
            // returns one and getButton() is OK; the change notification is sent either way.
            Collection componentClasses = cpComponentFilter.getComponentClasses();
            
            // Copied into a new list, so widening Entity to all domain classes does not change the
            // filter's own collection.
            List classes = new ArrayList();
            classes.addAll(componentClasses);
            
            final PropertyChooserDialog dialog = new PropertyChooserDialog(
                    Application.getApplication().getFrame(), false);

            if (classes.contains(com.renlerex.sae.redox.Entity.class))
            {
                for (Iterator iterator = Arrays.asList(BuildingIndustryDomains.getAllClasses()).iterator(); iterator.hasNext();)
                {
                    Class clazz = (Class)iterator.next();

                    if (!classes.contains(clazz))
                    {
                        classes.add(clazz);
                    }
                }
            }

            dialog.setClass(classes, null);

            // Center the dialog in the table parameter's container
            Container container =
                cpPropertiesTable.getSettingParameterPanel().getValueComponent().getParent();

            if (container != null)
            {
                Ui.centerInContainer(dialog, container);
            }

            dialog.setVisible(true);

            final PropertyReference adjustedFilterObject = dialog.getPropertyReference();
            if (adjustedFilterObject != null && dialog.getButton() == OkCancelDialog.OK)
            {
                PropertyReference chosenFilterObject = adjustedFilterObject;
                
                DefaultTableParameterModel filtersTableModel =
                        cpPropertiesTable.getTableModel();

                Vector row = new Vector();
                row.add(chosenFilterObject);
                filtersTableModel.addRow(row);
            } else if (dialog.getButton() == OkCancelDialog.CANCEL)
            {
                dialog.setVisible(false);
            }
            
            notifyParameterChange();
        }
    }

    /**
     * Accepts entities, or geometries through their parent, whose exact class equals clazz and
     * whose model id differs from modelId. The fields are set by the caller right before each
     * search.
     */
    private static class SameClassFilter implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;
        
        private Class clazz = null;
        private int modelId = 0;
        
        public boolean accept(com.renlerex.sae.redox.Entity entity)
        {
            // Search results may be geometry items; they are judged by the component that owns
            // them.
            if (entity instanceof GEntity)
            {
                entity = ((GEntity)entity).getParent();
            }
            
            int id = ((SModel)entity.getModel()).getId();
            
            return (modelId != id) && (entity.getClass() == clazz);
        }
    }

    /**
     * Accepts SEntity instances whose unique id equals uniqueId; any other entity, or one without
     * a unique id, is rejected.
     */
    private static class UniqueIdFilter implements EntityFilterInterface
    {
        private static final long serialVersionUID = 1L;

        private String uniqueId = null;

        public boolean accept(com.renlerex.sae.redox.Entity entity)
        {
            if (entity instanceof SEntity)
            {
                String entityUniqueId = ((SEntity)entity).getUniqueId();

                return (entityUniqueId != null) && entityUniqueId.equals(uniqueId);
            }

            return false;
        }
    }

    /**
     * Sort key for a volume difference: the larger difference sorts first. Comparing 5.0 with 2.0
     * gives a negative result, so 5.0 comes first. Any other kind of key compares as equal.
     */
    private static class VolumeDiffSorter implements Serializable, Comparable
    {
        private final double volumeDiff;

        private static final long serialVersionUID = -1243974756688126631L;

        VolumeDiffSorter(double diff)
        {
            volumeDiff = diff;
        }

        public int compareTo(Object o)
        {
            if (o instanceof VolumeDiffSorter)
            {
                VolumeDiffSorter other = (VolumeDiffSorter)o;

                return -Double.compare(volumeDiff, other.volumeDiff);
            }

            return 0;
        }
    }

    /**
     * Sort key for a modified issue, made of one entry per recorded difference. Issues with more
     * differences sort first. At equal counts, every entry is compared with every entry of the
     * other list, and the result with the largest magnitude decides.
     */
    private static class SorterList implements Serializable, Comparable
    {
        private final ArrayList sorters = new ArrayList();

        private static final long serialVersionUID = -7971917650296839756L;

        @SuppressWarnings("unchecked")
        private void addSorter(Comparable sorter)
        {
            sorters.add(sorter);
        }

        public int compareTo(Object o)
        {
            if (o instanceof SorterList)
            {
                SorterList other = (SorterList)o;
                // Three entries against one gives -2, so the issue with more differences sorts
                // first.
                int x = -(sorters.size() - other.sorters.size());

                if (x == 0)
                {
                    for (Iterator it1 = sorters.iterator(); it1.hasNext();)
                    {
                        Comparable sorter = (Comparable)it1.next();

                        for (Iterator it2 = other.sorters.iterator(); it2.hasNext();)
                        {
                            int y = sorter.compareTo(it2.next());

                            // Only a strictly larger magnitude replaces the current result, so
                            // among ties the first pairing found decides.
                            if (Math.abs(y) > Math.abs(x))
                            {
                                x = y;
                            }
                        }
                    }
                }

                return x;
            }

            return 0;
        }
    }

    /**
     * Sort key for one value difference; it compares only with differences of the same property
     * name, where the larger difference sorts first.
     */
    private static class PropertyDiffSorter implements Serializable, Comparable
    {
        private static final long serialVersionUID = -7396236198997530825L;

        private final Object propertyId;
        private final double diff;
        
        private PropertyDiffSorter(Object propertyId, double diff)
        {
            this.propertyId = propertyId;
            this.diff = diff;
        }
        
        public int compareTo(Object o)
        {
            if (o instanceof PropertyDiffSorter)
            {
                PropertyDiffSorter other = (PropertyDiffSorter)o;
                
                // Keys for different properties compare as equal, so they do not affect the order.
                if (other.propertyId.equals(this.propertyId))
                {
                    return -Double.compare(diff, other.diff);
                }
            }

            return 0;
        }
    }
}
