/*
 * Builds a quantity take-off report: the user lists component classes with a quantity property for
 * each, and the rule totals those properties over groups of matching model components.
 * getReportParameters gathers entities of the listed classes from the sub-models of the chosen
 * discipline. getReportParameter groups them into ComponentInfo rows by concrete class, storey and
 * a type key, sorts the rows with ComponentInfoComparator according to the three priority strings,
 * and fills a TableParameter whose value columns are rendered through unit formats. readObject
 * upgrades older serialized layouts into the current reportedProperties table, and
 * initUiComponents attaches editors, renderers and a change listener to that table. Almost every
 * helper reads the same reportedProperties table model; percentage columns also use the
 * classValues cache of per-class totals.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.CancelParametersSupport;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.StringParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewFactory;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.sai.pmi.IComponent;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A DefaultRule whose check method does nothing, so its visible output comes only from the report
 * tables built by getReportParameters.
 */
public class QuantityTakeOffReportConstraint extends DefaultRule
{
    @SuppressWarnings("hiding")
    static final long serialVersionUID = 6592379378930546013L;

    /**
     * Settings table with one row per reported entry: the CLASSCOLUMN cell holds a Class of
     * component and the PROPERTYCOLUMN cell holds a PropertyObject. Rows may repeat a class or a
     * property; the helpers that read the table remove duplicates themselves.
     */
    TableParameter cpReportedProperties = new TableParameter(this, "reportedProperties", new String[] {
            "columnComponentType", "columnProperty" });

    /**
     * The selected discipline limits which sub-models getComponents scans; an ANY selection, or a
     * value that is not a BuildingIndustryDomains, scans them all.
     */
    EnumerationParameter cpDomain = new EnumerationParameter(this, "cpDomain",
        ConstraintUtils.getDisciplines(true));

    /**
     * Decides how spaces are keyed in getSpaceIdentifier: "Type" uses the space type, "Name" the
     * name property, and every other selection, "Number" included, the space number.
     */
    EnumerationParameter cpUsedKeyType = new EnumerationParameter(this, "usedKeyType", new Object[] {
            "Type", "Name", "Number" });

    /**
     * Holds "1", "2" or "3" to place the component-type column in the sort and column order, or a
     * single space " " to leave that column out.
     */
    StringParameter compTypePriority = new StringParameter(this, "compTypePriority");

    /**
     * Same encoding as compTypePriority; " " also sets every group's storey to null, so components
     * are no longer split by storey.
     */
    StringParameter locationPriority = new StringParameter(this, "locationPriority");

    /**
     * Same encoding as compTypePriority; " " also clears the type key of every component to "", so
     * groups are split only by class and storey.
     */
    StringParameter consTypePriority = new StringParameter(this, "consTypePriority");
    
    /**
     * When false, spaces that report isSpaceGroup are skipped before grouping, so they appear in
     * no row and add to no sum.
     */
    BooleanParameter cpIncludeSpaceGroups = new BooleanParameter(this, "includeSpaceGroups");

    /**
     * Order codes stored in the arrays from getSortingOrder; both the comparator and the
     * column-filling loop branch on them.
     */
    static final transient int COMPONENTTYPEORDER = 1;

    static final transient int LOCATIONORDER = 2;

    static final transient int CONSTRUCTIONTYPEORDER = 3;

    /**
     * Created in createSettingsPanel; cancelParameterValues dereferences it, so it must run after
     * the settings panel has been created.
     */
    private transient CancelParametersSupport cancelSupport = null;

    /**
     * Lazy two-level cache mapping a component class to a table of property name to Double total,
     * filled by getTotalSum. Being transient, it starts out null after deserialization.
     */
    private transient Hashtable classValues = null;

    /**
     * Column indices in the reportedProperties table model; addRow in initUiComponents depends on
     * CLASSCOLUMN being 0 and PROPERTYCOLUMN being 1.
     */
    static final int CLASSCOLUMN = 0;

    static final int PROPERTYCOLUMN = 1;

    /**
     * Layout version of the serialized form. readObject upgrades a stream step by step (0 to 1,
     * then 1 to 2), so after reading, the value is 2 unless the stream carried a higher one.
     */
    public int versionInStream = 2;

    protected Class<? extends Entity> getCheckedClass()
    {
        // Every product entity is in scope, although the report itself only looks at the classes
        // listed in cpReportedProperties.
        return SProduct.class;
    }

    @SuppressWarnings("deprecation")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        java.io.ObjectInputStream.GetField gf = ois.readFields();
        // A stream without this field yields 0, which is treated as the oldest layout and goes
        // through the full conversion below.
        versionInStream = gf.get("versionInStream", 0);

        // The three priority parameters are taken as stored; a stream that lacks one leaves that
        // field null.
        compTypePriority = (StringParameter)gf.get("compTypePriority", null);
        locationPriority = (StringParameter)gf.get("locationPriority", null);
        consTypePriority = (StringParameter)gf.get("consTypePriority", null);
        
        // The stream's class descriptor tells which fields the writer actually had. GetField.get
        // throws IllegalArgumentException for a name that is not a serializable field of the
        // stream, so each optional field is checked here before it is read.
        java.io.ObjectStreamClass osc = gf.getObjectStreamClass();
        if (osc.getField("cpSpaceTypeKey") != null)
        {
            Object test = gf.get("cpSpaceTypeKey", null);
            // Remove space type parameter, not used any more
            removeControlParameter((EnumerationParameter)test);
        }
        // Layout 0 stored a separate boolean "report" flag and a separate property string for each
        // component class. This block folds them into a class-to-property map and then into a
        // newly built reportedProperties table.
        if (versionInStream < 1)
        {
            // Converting boolean values
            String[] oldBooleanFieldNames = {
                    "reportWalls",
                    "reportSlabs",
                    "reportRoofs",
                    "reportColumns",
                    "reportBeams",
                    "reportWindows",
                    "reportDoors",
                    "reportObjects",
                    "reportStairs",
                    "reportFurnitures",
                    "reportLightFixtures",
                    "reportSpaces" };

            // Parallel to oldBooleanFieldNames: entry i of the names belongs to entry i of the
            // classes, so both arrays must change together.
            @SuppressWarnings("unchecked")
            Class<? extends SEntity>[] oldBooleanFieldClasses = new Class[] {
                    SWall.class,
                    SSlab.class,
                    SRoof.class,
                    SColumn.class,
                    SBeam.class,
                    SWindow.class,
                    SDoor.class,
                    SObject.class,
                    SStair.class,
                    SFurniture.class,
                    SLightFixture.class,
                    SSpace.class };

            // Enabled classes enter this map with an empty property; the string conversions
            // afterwards fill in the property only for classes that are already present.
            Hashtable<Class<? extends SEntity>, String> reportedProperties = new Hashtable<Class<? extends SEntity>, String>();
            for (int i = 0; i < oldBooleanFieldNames.length; i++)
            {
                // Each old boolean is optional in the stream; classes whose flag was false or
                // absent never enter the map.
                convertOldBooleanParameters(osc, gf, oldBooleanFieldNames[i], oldBooleanFieldClasses[i], reportedProperties);
            }

            // Walls are handled on their own because their old value "areaWithoutHoles" is
            // renamed. Traced: "areaWithoutHoles" becomes "areaWithHoles" here, and because
            // versionInStream is then set to 1, the next block in this same call turns it into
            // "grossArea".
            if (osc.getField("wallProperty") != null)
            {
                StringParameter test = (StringParameter)gf.get("wallProperty", null);
                String wallprop = test.getValueAsString();
                if (wallprop.equals("areaWithoutHoles"))
                    wallprop = "areaWithHoles";

                // The property is stored only if the wall flag was set; a wall property without
                // the flag is dropped, but the old parameter is still removed.
                if (reportedProperties.get(SWall.class) != null)
                {
                    reportedProperties.put(SWall.class, wallprop);
                }
                removeControlParameter(test);
            }

            // Converting string values
            String[] oldStringFieldNames = {
                    "slabProperty",
                    "roofProperty",
                    "columnProperty",
                    "beamProperty",
                    "windowProperty",
                    "doorProperty",
                    "objectProperty",
                    "stairProperty",
                    "furnitureProperty",
                    "lightFixtureProperty",
                    "spaceProperty" };

            // Parallel to oldStringFieldNames; SWall has no entry here because its property was
            // converted above.
            @SuppressWarnings("unchecked")
            Class<? extends SEntity>[] oldStringFieldClasses = new Class[] {
                    SSlab.class,
                    SRoof.class,
                    SColumn.class,
                    SBeam.class,
                    SWindow.class,
                    SDoor.class,
                    SObject.class,
                    SStair.class,
                    SFurniture.class,
                    SLightFixture.class,
                    SSpace.class };

            for (int i = 0; i < oldStringFieldNames.length; i++)
            {
                convertOldStringParameters(osc, gf, oldStringFieldNames[i], oldStringFieldClasses[i], reportedProperties);
            }

            // Saving values
            final TableParameter cpReportedProperties = new TableParameter(this, "reportedProperties", new String[] {
                    "columnComponentType",
                    "columnProperty" });

            // The row count is set before the cells are written, so that each setValueAt call
            // addresses an existing row.
            DefaultTableParameterModel mod = cpReportedProperties.getTableModel();
            mod.setRowCount(reportedProperties.size());
            // Hashtable enumeration order is unspecified, so the order of the migrated rows does
            // not follow the order of the old fields.
            Enumeration<Class<? extends SEntity>> enu = reportedProperties.keys();
            int i = 0;
            while (enu.hasMoreElements())
            {
                Class<? extends SEntity> aClass = enu.nextElement();
                mod.setValueAt(aClass, i, CLASSCOLUMN);
                // Migrated entries are all absolute, not percentage, values. A class that was
                // enabled without a matching string field keeps the empty property name.
                PropertyObject propOb = new PropertyObject(reportedProperties.get(aClass), false);
                mod.setValueAt(propOb, i, PROPERTYCOLUMN);
                i++;
            }
            // The local variable of the same name shadows the field inside this block, so the new
            // table becomes live only through this explicit assignment.
            this.cpReportedProperties = cpReportedProperties;
            // Marking the data as layout 1 lets the version-1 upgrade below run on the freshly
            // converted table in the same call.
            versionInStream = 1;
        }
        else
        {
            // In layouts 1 and later the table is stored under the field name
            // cpReportedProperties.
            this.cpReportedProperties = (TableParameter)gf.get("cpReportedProperties", null);
        }

        // Layout 1 upgrade: if the stream held no table, an empty one is created so the loop and
        // later code have a model to read.
        if (versionInStream == 1)
        {
            // Replace the wall property areaWithHoles with grossArea
            if (this.cpReportedProperties == null)
            {
                this.cpReportedProperties = new TableParameter(this, "reportedProperties",
                    new String[] {
                            "columnComponentType",
                            "columnProperty" });
            }
            DefaultTableParameterModel mod = this.cpReportedProperties.getTableModel();
            for (int i = 0; i < mod.getRowCount(); i++)
            {
                if (mod.getValueAt(i, CLASSCOLUMN).equals(SWall.class))
                {
                    Object test = mod.getValueAt(i, PROPERTYCOLUMN);
                    if (test instanceof PropertyObject)
                    {
                        PropertyObject po = (PropertyObject)test;
                        String nimi = po.getName();
                        if (nimi.equals("areaWithHoles"))
                        {
                            // The relative (percentage) flag of the old entry is carried over, so
                            // only the property name changes.
                            PropertyObject propOb = new PropertyObject("grossArea",
                                po.isRelativeValue());
                            mod.setValueAt(propOb, i, PROPERTYCOLUMN);
                        }
                    }
                }
            }
            versionInStream = 2;
        }

        cpUsedKeyType = (EnumerationParameter)gf.get("cpUsedKeyType", null);

        // Streams written before the key-type option existed get a fresh parameter with the
        // default choices.
        if (osc.getField("cpUsedKeyType") == null)
        {
            cpUsedKeyType = new EnumerationParameter(this, "usedKeyType", new Object[] {
                    "Type", "Name", "Number" });
        }
        else
        {
            cpUsedKeyType = (EnumerationParameter)gf.get("cpUsedKeyType", null);
            // A stored selection of "UniqueIdentification" is no longer one of the offered
            // choices, so it is mapped to "Number".
            if (cpUsedKeyType.getEnumValue().getSelectedItem().equals(
                "UniqueIdentification"))
            {
                cpUsedKeyType.getEnumValue().setSelectedItem("Number");
            }
        }
        
        // Streams written before the space-group option existed get a fresh flag parameter.
        if (osc.getField("cpIncludeSpaceGroups") == null)
        {
            cpIncludeSpaceGroups = new BooleanParameter(this, "includeSpaceGroups");
        }
        else
        {
            cpIncludeSpaceGroups = (BooleanParameter)gf.get("cpIncludeSpaceGroups", null);
        }

        // A stream without a stored discipline gets a new parameter; both paths then go through
        // updateDisciplineParameter.
        cpDomain = (EnumerationParameter)gf.get("cpDomain", null);
        if (cpDomain == null)
        {
            cpDomain = new EnumerationParameter(this, "cpDomain",
                ConstraintUtils.getDisciplines(true));
        }
        ConstraintUtils.updateDisciplineParameter(cpDomain, true);
    }

    /**
     * Reads an old boolean field when the stream has it: a true value enters the class into the
     * map with an empty property. The old parameter is removed from the rule whether it was true
     * or false, and an absent field leaves both the map and the rule untouched.
     */
    private void convertOldBooleanParameters(ObjectStreamClass osc,
            java.io.ObjectInputStream.GetField gf,
            String fieldName,
            Class<? extends SEntity> clazz,
            Hashtable<Class<? extends SEntity>, String> reportedProperties) throws IOException
    {
        if (osc.getField(fieldName) != null)
        {
            BooleanParameter test = (BooleanParameter)gf.get(fieldName, null);
            if (test.getBooleanValue())
            {
                reportedProperties.put(clazz, "");
            }
            removeControlParameter(test);
        }
    }

    /**
     * Copies an old per-class property string into the map, but only for classes the boolean pass
     * already entered; for a disabled class the string is discarded. The old parameter is removed
     * either way.
     */
    private void convertOldStringParameters(ObjectStreamClass osc,
            java.io.ObjectInputStream.GetField gf,
            String fieldName,
            Class<? extends SEntity> clazz,
            Hashtable<Class<? extends SEntity>, String> reportedProperties) throws IOException
    {
        if (osc.getField(fieldName) != null)
        {
            StringParameter test = (StringParameter)gf.get(fieldName, null);
            if (reportedProperties.get(clazz) != null)
            {
                reportedProperties.put(clazz, test.getValueAsString());
            }
            removeControlParameter(test);
        }
    }

    /**
     * Builds the settings table: it replaces the table's setting panel with a subclass that has
     * its own add and remove behaviour, sets column classes so that class-based editors and
     * renderers apply, and listens for class edits to keep each row's property valid.
     */
    protected void initUiComponents()
    {
        cpDomain.setRenderer(Ui.getDomainListCellRenderer());
        TableParameterSettingPanel setPan = new TableParameterSettingPanel(cpReportedProperties)
        {
            // New rows start as an absolute wall area; the user then edits the class or property
            // cell.
            public void addRow()
            {
                // Vector.add(index, element) on an empty vector must receive indices in ascending
                // order, which holds because CLASSCOLUMN is 0 and PROPERTYCOLUMN is 1.
                Vector addedRow = new Vector();
                addedRow.add(CLASSCOLUMN, SWall.class);
                addedRow.add(PROPERTYCOLUMN, new PropertyObject("area", false));
                parameter.getTableModel().addRow(addedRow);
                notifyParameterChange();
            }

            @Override
            public void removeRow()
            {
                super.removeRow();
                ((QuantityTakeOffReportSettingsPanel)QuantityTakeOffReportConstraint.this.getSettingsPanel())
                    .showSpaceValues(QuantityTakeOffReportConstraint.this.hasSpace());
            }
        };
        cpReportedProperties.setSettingParameterPanel(setPan);

        // Reads the panel back through the parameter, so the table and model used below are those
        // of the subclassed panel just installed.
        final TableParameterSettingPanel pan = (TableParameterSettingPanel)cpReportedProperties.getSettingParameterPanel();
        JTable myTable = pan.getTable();
        final DefaultTableParameterModel tableModel = (DefaultTableParameterModel)myTable.getModel();

        // JTable looks up editors and renderers by column class, so these two calls are what make
        // the Class and PropertyObject editors and renderers registered below take effect.
        tableModel.setColumnClass(CLASSCOLUMN, Class.class);
        tableModel.setColumnClass(PROPERTYCOLUMN, PropertyObject.class);

        // Reacts only to edits of the class column; property-column updates, including those this
        // listener makes itself, fail the column test and return at once.
        TableModelListener list = new TableModelListener()
        {
            public void tableChanged(TableModelEvent event)
            {
                if (event.getColumn() == CLASSCOLUMN)
                {
                    int row = event.getFirstRow();
                    Class clazz = (Class)tableModel.getValueAt(event.getFirstRow(), CLASSCOLUMN);
                    // isAssignableFrom also counts subclasses of SSpace here, while hasSpace, used
                    // in the other branch, counts only rows holding exactly SSpace.
                    if (clazz != null && SSpace.class.isAssignableFrom(clazz))
                    {
                        ((QuantityTakeOffReportSettingsPanel)getSettingsPanel()).showSpaceValues(true);                        
                    }
                    else
                    {
                        ((QuantityTakeOffReportSettingsPanel)getSettingsPanel()).showSpaceValues(hasSpace());
                    }
                    
                    // After a class change, the row keeps its property if the new class offers one
                    // whose toString matches; otherwise the property becomes the first offered
                    // choice, which getProperties makes the first absolute quantity property, or
                    // the absolute count when the class has none.
                    if(clazz != null)
                    {
                        PropertyObject[] props = getProperties(clazz);
                        Object currentValue = tableModel.getValueAt(row, PROPERTYCOLUMN);
                        if(props.length > 0 && currentValue != null)
                        {
	                        boolean changeProp = true;
	                        for (int i = 0; i < props.length; i++)
	                        {
	                            if(currentValue.toString().equals(props[i].toString()))
	                            {
	                                changeProp = false;
	                            }
	                        }
	                        if(changeProp)
	                        {
	                            tableModel.setValueAt(props[0], row, PROPERTYCOLUMN);                        
	                        }
                        }
                    }
                }
            }
        };
        tableModel.addTableModelListener(list);

        // Class cells are edited and drawn with the shared class editor and renderer from
        // ConstraintUtils, and property cells with the combo editor defined in this class.
        myTable.setDefaultEditor(Class.class,
            ConstraintUtils.getDefaultClassTableCellEditor(false));
        // The combo editor rebuilds its choices from the row's class each time editing starts, so
        // the choices always follow the current class cell.
        myTable.setDefaultEditor(PropertyObject.class, new PropertyCellEditor(new JComboBox()));

        PropertyTableCellRenderer cellRenderer = new PropertyTableCellRenderer();
        myTable.setDefaultRenderer(Class.class, ConstraintUtils.getDefaultClassTableCellRenderer());
        myTable.setDefaultRenderer(PropertyObject.class, cellRenderer);
    }

    /**
     * Collects every entity of each listed class from each SModel found in the product model whose
     * domain matches the selection; with no model the result is empty. An entity returned for two
     * listed classes is added twice, and the HashSet inside ComponentInfo absorbs the repeat
     * later.
     */
    private Vector getComponents()
    {
        Vector comps = new Vector(100);
        SModel model = ProductModelFactory.getInstance().getModel();
        if (model != null)
        {
            Class<?>[] classes = getReportedClasses();

            Object checkDomain = cpDomain.getEnumValue().getSelectedItem();
            SModel[] subModels = model.findAll(SModel.class);
            for (int i = 0; i < subModels.length; i++)
            {
                if (checkDomain instanceof BuildingIndustryDomains
                    && !BuildingIndustryDomains.ANY.equals(checkDomain)
                    && subModels[i].getDomain() != checkDomain)
                {
                    continue;
                }
                for (int j = 0; j < classes.length; j++)
                {
                    Enumeration enu = subModels[i].getEntities(classes[j]);
                    while (enu.hasMoreElements())
                        comps.add(enu.nextElement());
                }
            }
        }
        return comps;
    }
    
    /**
     * True only when some row's class cell equals SSpace.class exactly; a row holding a subclass
     * of SSpace does not count.
     */
    boolean hasSpace()
    {
        DefaultTableParameterModel mod = cpReportedProperties.getTableModel();
        for (int i = 0; i < mod.getRowCount(); i++)
        {
            Object cellObject = mod.getValueAt(i, CLASSCOLUMN);
            if (cellObject != null && cellObject.equals(SSpace.class))
            {
                return true;
            }
        }
        return false;       
    }

    @SuppressWarnings("deprecation")
    private PropertyObject[] getProperties(Class clazz)
    {
        if (clazz == null)
            return new PropertyObject[0];
        ComponentViewFactory viewFactory = ComponentViewerPlugin.getInstance().getViewFactory();
        try
        {
            Property[] properties = viewFactory.getQuantityProperties((IComponent)clazz.newInstance());
            // Add normal and % values
            PropertyObject[] result = new PropertyObject[properties.length * 2 + 2];
            int j = 0;
            for (int i = 0; i < properties.length; i++)
            {
                String name = properties[i].getName();
                result[j++] = new PropertyObject(name, false);
            }
            result[j++] = new PropertyObject("count", false);
            for (int i = 0; i < properties.length; i++)
            {
                String name = properties[i].getName();
                result[j++] = new PropertyObject(name, true);
            }
            result[j++] = new PropertyObject("count", true);
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new PropertyObject[] { new PropertyObject("count", false),
                    new PropertyObject("count", true) };
        }
    }

    /**
     * Space keys replace the entity type as the grouping code; a null key becomes "" so the later
     * equals comparisons on componentType never meet null.
     */
    private String getSpaceIdentifier(SSpace aSpace)
    {
        String value = "";
        if (cpUsedKeyType.getEnumValue().getSelectedItem().equals("Type"))
        {
            value = aSpace.getType(true);
        }
        else if (cpUsedKeyType.getEnumValue().getSelectedItem().equals("Name"))
        {
            value = aSpace.name.getStringValue();
        }
        else
        {
            value = aSpace.spaceNumber.getStringValue();
        }
        if (value == null)
        {
            value = "";
        }
        return value;
    }

    /**
     * Returns null when the rule is not checked, there is no target model, or no components match.
     * Otherwise it returns the full report and, when the current selection contains at least one
     * of the components, a second report limited to them; for example 40 components with 5 of them
     * selected give two tables, while a selection outside them gives one.
     */
    public ConstraintParameter[] getReportParameters()
    {
        ConstraintParameter[] reports = null;
        if (isChecked() && getTargetModel() != null)
        {
            Set selection = SelectionPlugin.getInstance().getSelection();

            Vector components = getComponents();
            if (!components.isEmpty())
            {
                Vector components2 = new Vector(components.size());
                if (!selection.isEmpty())
                {
                    Iterator iter = components.iterator();
                    while (iter.hasNext())
                    {
                        Object object = iter.next();
                        if (selection.contains(object))
                            components2.add(object);
                    }
                }
                if (components2.isEmpty())
                {
                    reports = new ConstraintParameter[1];
                    reports[0] = getReportParameter(components, "rpReport");
                }
                else
                {
                    reports = new ConstraintParameter[2];
                    reports[0] = getReportParameter(components, "rpReport");
                    reports[1] = getReportParameter(components2, "rpSelectedReport");
                }
            }
        }
        return reports;
    }

    /**
     * Groups the components into rows, sorts the rows, lays out the key columns and value columns,
     * fills in sums, and wraps the result in a new TableParameter named reportName; null when the
     * rule cannot run.
     */
    private ConstraintParameter getReportParameter(Vector reportedComps, String reportName)
    {
        if (isChecked() && getTargetModel() != null)
        {

            // First, we determine the number of unique
            // combinations of the componentType-storey-componentClass
            // combos.
            ArrayList compInfos = new ArrayList();

            Iterator ite = reportedComps.iterator();
            while (ite.hasNext())
            {
                SEntity ent = (SEntity)ite.next();
                if(ent instanceof SSpace && !cpIncludeSpaceGroups.getBooleanValue() && ((SSpace)ent).isSpaceGroup())
                {
                    continue;
                }
                // The grouping code is the entity type, or the configured key for spaces; when the
                // construction-type column is disabled the code is blanked so those groups merge.
                String code = ent.getType(true);
                if (ent instanceof SSpace)
                {
                    code = getSpaceIdentifier((SSpace)ent);
                }
                if (consTypePriority.getValueAsString().equals(" "))
                {
                    code = "";
                }

                SBuildingStorey sto = null;
                // Only a building storey counts as a location; any other storey object, or the
                // disabled location column, leaves sto null, which the location column shows as
                // the undefined label.
                SEntity storeyObject = ConstructionUtils.getStoreyObject(ent);
                if (storeyObject instanceof SBuildingStorey)
                {
                    sto = (SBuildingStorey)storeyObject;
                }
                if (locationPriority.getValueAsString().equals(" "))
                {
                    sto = null;
                }

                // Linear search for an existing group with the same storey and code whose class is
                // the entity's class or a superclass of it. Example: two walls of type "W1" on
                // storey 1 share a row, while a third "W1" wall on storey 2 starts a new one.
                ComponentInfo info = null;
                Iterator currentInfos = compInfos.iterator();
                while (currentInfos.hasNext())
                {
                    ComponentInfo testInfo = (ComponentInfo)currentInfos.next();
                    if (testInfo.componentClass.isAssignableFrom(ent.getClass())
                        && (sto == testInfo.storey || (testInfo.storey != null && testInfo.storey
                                .equals(sto))) && testInfo.componentType.equals(code))
                    {
                        info = testInfo;
                        info.addComponent(ent);
                        break;
                    }
                }
                if (info == null)
                {
                    // There was not a representative row for this
                    // component, create one
                    compInfos.add(new ComponentInfo(ent.getClass(), sto, code, ent));
                }
            }
            // The groups keep first-appearance order until they are sorted. Arrays.sort on objects
            // is stable, so groups that compare equal on every configured key stay in that order.
            ComponentInfo[] compInfoArray = (ComponentInfo[])compInfos.toArray(new ComponentInfo[compInfos
                    .size()]);

            // Sort by the configured priority order
            Arrays.sort(compInfoArray, new ComponentInfoComparator(getSortingOrder()));

            // Second, init result data with the size of unique combos 
            // and correct amount of first columns (all properties + enabled fields)

            int numberOfConfigurableColumns = getPriorityAmount();

            // Value columns are the distinct localized property names from the settings table,
            // placed after the key columns, which number zero to three.
            String[] valueColumnNames = getValueNames();

            int numberOfValueColumns = valueColumnNames.length;

            // One data row per group and one cell per key or value column; every cell is written
            // below.
            Object[][] data = new Object[compInfoArray.length][numberOfConfigurableColumns
                    + numberOfValueColumns];
            String[] columns = new String[numberOfConfigurableColumns + numberOfValueColumns];
            String[] columnTooltips = new String[numberOfConfigurableColumns
                    + numberOfValueColumns];

            // Third, set the column names for
            // ComponentType Location Construction type
            
            int[] confColumns = getSortingOrder();

            // Key column headers follow the sorting order, so the highest-priority key is the
            // leftmost column.
            for (int i = 0; i < numberOfConfigurableColumns; i++)
            {
                if (confColumns[i] == COMPONENTTYPEORDER)
                {
                    columns[i] = getString("rpReport.ComponentType.COLUMN_NAME");
                    columnTooltips[i] = getString("rpReport.ComponentType.COLUMN_TOOLTIP");
                }
                else if (confColumns[i] == LOCATIONORDER)
                {
                    columns[i] = getString("rpReport.Location.COLUMN_NAME");
                    columnTooltips[i] = getString("rpReport.Location.COLUMN_TOOLTIP");
                }
                else if (confColumns[i] == CONSTRUCTIONTYPEORDER)
                {
                    columns[i] = getString("rpReport.ConstructionType.COLUMN_NAME");
                    columnTooltips[i] = getString("rpReport.ConstructionType.COLUMN_TOOLTIP");
                }
            }
            
            // Store the key names to the data model and set the tool tips
            for (int i = numberOfConfigurableColumns, j = 0; i < numberOfConfigurableColumns
                    + numberOfValueColumns; i++, j++)
            {

                // Avoid multiple references to a key string by forcing
                // copies
                String st = new String(valueColumnNames[j]);
                // A value column's header and its tooltip are both the localized property name.
                columns[i] = st;
                columnTooltips[i] = st;
            }

            // Previous row's values, used to blank key cells that repeat the row above; the empty
            // start values mean the first row always shows its keys.
            String currentCompType = "";
            String currentStoreyName = "";
            String currentCode = "";

            // All the columns have to be filled
            for (int compInfoIndex = 0; compInfoIndex < compInfoArray.length; compInfoIndex++)
            {
                String newCompType = SEntity.getLocalizedClassName(compInfoArray[compInfoIndex].componentClass);
                String newStoreyName = compInfoArray[compInfoIndex].getLocation();
                String newCode = compInfoArray[compInfoIndex].componentType;

                // A key is written when it differs from the previous row; when it repeats, it is
                // written only if the cell to its left in this row is non-empty, so after an outer
                // key changes every inner key is shown again. Example with type then location:
                // (Wall, St1), (Wall, St2), (Door, St2) gives ("Wall","St1"), ("","St2"),
                // ("Door","St2").
                for (int column = 0; column < numberOfConfigurableColumns; column++)
                {
                    if (confColumns[column] == COMPONENTTYPEORDER)
                    {
                        // Component type
                        if (!newCompType.equals(currentCompType))
                        {
                            // Component type changed
                            data[compInfoIndex][column] = newCompType;
                        }
                        else
                        {
                            // In the first key column a repeated value is always blanked, because
                            // column > 0 fails.
                            data[compInfoIndex][column] = (column > 0
                                                           && !((String)data[compInfoIndex][column - 1])
                                .equals("") ? newCompType : "");
                        }
                    }
                    else if (confColumns[column] == LOCATIONORDER)
                    {
                        // Storey
                        if (!newStoreyName.equals(currentStoreyName))
                        {
                            // Storey changed
                            data[compInfoIndex][column] = newStoreyName;
                        }
                        else
                        {
                            data[compInfoIndex][column] = (column > 0
                                                           && !((String)data[compInfoIndex][column - 1])
                                .equals("") ? newStoreyName : "");
                        }
                    }
                    else if (confColumns[column] == CONSTRUCTIONTYPEORDER)
                    {
                        // Construction type
                        if (!newCode.equals(currentCode))
                        {
                            // Construction type changed
                            data[compInfoIndex][column] = newCode;
                        }
                        else
                        {
                            data[compInfoIndex][column] = (column > 0
                                                           && !((String)data[compInfoIndex][column - 1])
                                .equals("") ? newCode : "");
                        }
                    }
                }

                // Sums are aligned with valueColumnNames; a column whose property does not apply
                // to this group's class arrives as 0.0.
                Number[] valueStrings = getPropertySumValues(compInfoArray[compInfoIndex],
                    valueColumnNames);

                for (int column = numberOfConfigurableColumns; column < numberOfConfigurableColumns
                        + numberOfValueColumns; column++)
                {
                    Number vv = valueStrings[column - numberOfConfigurableColumns];
                    // Zero sums, including those for properties that do not apply, show as empty
                    // cells rather than 0.
                    data[compInfoIndex][column] = (vv.doubleValue() == 0.0) ? "" : vv;
                }

                currentCompType = newCompType;
                currentStoreyName = newStoreyName;
                currentCode = newCode;
            }

            TableParameter par = new TableParameter(this,
                reportName, new String[] { "ComponentType", "Location", "ConstructionType" });

            DefaultTableParameterModel mod = par.getTableModel();

            // The grouped data and the headers built above replace the model's contents, and
            // column classes are then set column by column.
            mod.setDataVector(data, columns);
            for(int column = 0; column < numberOfConfigurableColumns ; column ++)
            {
                mod.setColumnClass(column, String.class);
            }
            // The unit class of each value column selects which of the formatted renderers
            // registered below draws it, so lengths, areas, volumes and percentages follow the
            // unit settings.
            Class[] columnClasses = getPropertyUnitClasses(compInfoArray, valueColumnNames);
            for(int column = numberOfConfigurableColumns; column < numberOfConfigurableColumns + numberOfValueColumns; column ++)
            {
                mod.setColumnClass(column, columnClasses[column-numberOfConfigurableColumns]);
            }
            JTable table = ((TableParameterSettingPanel)par.getSettingParameterPanel()).getTable();
            table.setDefaultRenderer(LengthFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getLengthFormat()));
            table.setDefaultRenderer(AreaFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getAreaFormat()));
            table.setDefaultRenderer(VolumeFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getVolumeFormat()));
            table.setDefaultRenderer(PercentFormat.class, new FormattedReportTableCellRenderer(
                UnitSettingPlugin.getInstance().getPercentFormat()));

            return par;
        }
        return null;
    }

    /**
     * Distinct localized property names in row order; rows with the same property on different
     * classes share one column. Rows (Wall, area), (Slab, area), (Door, count) give two columns:
     * area and count.
     */
    private String[] getValueNames()
    {
        ArrayList names = new ArrayList();
        DefaultTableParameterModel mod = cpReportedProperties.getTableModel();
        for (int i = 0; i < mod.getRowCount(); i++)
        {
            if(mod.getValueAt(i, PROPERTYCOLUMN) instanceof PropertyObject)
            {
                String name = ((PropertyObject)mod.getValueAt(i, PROPERTYCOLUMN)).getLocalizedName();
                if (!names.contains(name))
                    names.add(name);
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    /**
     * Distinct classes in row order; cells that do not hold a Class are skipped.
     */
    private Class[] getReportedClasses()
    {
        ArrayList classes = new ArrayList();
        DefaultTableParameterModel mod = cpReportedProperties.getTableModel();
        for (int i = 0; i < mod.getRowCount(); i++)
        {
            if(mod.getValueAt(i, CLASSCOLUMN) instanceof Class)
            {
                Class clazz = (Class)mod.getValueAt(i, CLASSCOLUMN);
                if (!classes.contains(clazz))
                    classes.add(clazz);
            }
        }
        return (Class[])classes.toArray(new Class[classes.size()]);
    }

    /**
     * For each value column, finds the first settings row with that localized property name whose
     * class covers some group, and derives the unit class from that group. A column with no such
     * row and group stays null.
     */
    private Class[] getPropertyUnitClasses(ComponentInfo[] compInfoArray, String[] columnNames)
    {
        Class[] returnedValues = new Class[columnNames.length];
        DefaultTableParameterModel mod = cpReportedProperties.getTableModel();
        for (int i = 0; i < columnNames.length; i++)
        {
            boolean status = false;
            for (int j = 0; j < mod.getRowCount(); j++)
            {
                if (mod.getValueAt(j, CLASSCOLUMN) instanceof Class && mod.getValueAt(j, PROPERTYCOLUMN) instanceof PropertyObject)
                {
                    PropertyObject propOb = (PropertyObject)mod.getValueAt(j, PROPERTYCOLUMN);
                    if (propOb.getLocalizedName().equals(columnNames[i]))
                    {
                        Class compClass = (Class)mod.getValueAt(j, CLASSCOLUMN);
                        for(int k = 0; k < compInfoArray.length; k++)
                        {
                            if(compClass.isAssignableFrom(compInfoArray[k].componentClass))
                            {
                                returnedValues[i] = getPropertyUnitClass(compInfoArray[k], propOb);
                                status = true;
                                break;
                            }
                        }
                    }
                    // Stops scanning further rows for this column once a unit class has been
                    // found.
                    if(status)
                    {
                        break;
                    }
                }
            }
        }
        return returnedValues;
    }

    /**
     * Settings rows whose class is the group's class or a superclass of it contribute; if two such
     * rows map to the same column, the later row's sum replaces the earlier one. Columns no row
     * fills become 0.0.
     */
    private Number[] getPropertySumValues(ComponentInfo info, String[] names)
    {

        Number[] returnedValues = new Number[names.length];
        DefaultTableParameterModel mod = cpReportedProperties.getTableModel();
        for (int i = 0; i < mod.getRowCount(); i++)
        {
            if (mod.getValueAt(i, CLASSCOLUMN) instanceof Class && mod.getValueAt(i, PROPERTYCOLUMN) instanceof PropertyObject
                && ((Class)mod.getValueAt(i, CLASSCOLUMN)).isAssignableFrom(info.componentClass))
            {
                PropertyObject propOb = (PropertyObject)mod.getValueAt(i, PROPERTYCOLUMN);
                int index = -1;
                for (int j = 0; j < names.length; j++)
                {
                    if (propOb.getLocalizedName().equals(names[j]))
                    {
                        index = j;
                        break;
                    }
                }
                if (index != -1)
                {
                    Number value = getPropertySumValue(info, propOb);
                    returnedValues[index] = value;
                }
            }
        }

        for (int i = 0; i < returnedValues.length; i++)
        {
            if (returnedValues[i] == null)
                returnedValues[i] = new Double(0.0);
        }
        return returnedValues;
    }

    /**
     * For relative entries, returns the group's share of the total over the whole target model for
     * the group's class, passed through the percent format and parsed back so it is rounded to
     * that format's precision. Example: 12.5 of a 50.0 total gives 0.25 before formatting. Any
     * exception from parsing yields 0.0.
     */
    private Number getPropertySumValue(ComponentInfo info, PropertyObject propOb)
    {
        double sum = info.getPropertySumValue(propOb);
        if (propOb.isRelativeValue())
        {
            double totalSum = getTotalSum(info.componentClass, propOb.getName());
            NumberFormat percentForm = UnitSettingPlugin.getInstance().getPercentFormat();
            try
            {
                return percentForm.parse(percentForm.format(sum / totalSum));
            }
            catch (Exception e)
            {
                return new Double(0.0);
            }
        }
        else
        {
            // Counts are returned as Integer, truncating the double sum.
            if (propOb.getName().equals("count"))
                return new Integer((int)sum);
            // The unit is taken from one arbitrary member of the group's HashSet, so all members
            // are expected to share the property's quantity type.
            Object[] obs = info.components.toArray();
            SEntity ent = (SEntity)obs[0];
            Property prop = ent.getProperty(propOb.getName());
            int type = 0;
            if (prop instanceof DoubleProperty)
            {
                type = ((DoubleProperty)prop).getQuantityType();
            }
            double retVal = 0.0;
            // Quantity type 1 is rounded through LengthUnitType.MILLIMETER, 2 through
            // AreaUnitType.SQUARE_METER and 3 through VolumeUnitType.CUBIC_METER; any other type,
            // including a property that is not a DoubleProperty, gives 0.0, which the report shows
            // as an empty cell.
            switch (type)
            {
                case 1:
                    retVal = LengthUnitType.MILLIMETER.getRoundedInternalValue(sum);
                    break;
                case 2:
                    retVal = AreaUnitType.SQUARE_METER.getRoundedInternalValue(sum);
                    break;
                case 3:
                    retVal = VolumeUnitType.CUBIC_METER.getRoundedInternalValue(sum);
                    break;
                default:
                    retVal = 0.0;
            }
            return new Double(retVal);
        }
    }

    /**
     * Uses the same type switch as getPropertySumValue, so each column's renderer matches how its
     * values were rounded: percent for relative values, Integer for counts, and UnitFormat for any
     * other quantity type.
     */
    private Class getPropertyUnitClass(ComponentInfo info, PropertyObject propOb)
    {
        if (propOb.isRelativeValue())
            return PercentFormat.class;
        else
        {
            if (propOb.getName().equals("count"))
                return Integer.class;
            Object[] obs = info.components.toArray();
            SEntity ent = (SEntity)obs[0];
            Property prop = ent.getProperty(propOb.getName());
            int type = 0;
            if (prop instanceof DoubleProperty)
            {
                type = ((DoubleProperty)prop).getQuantityType();
            }
            switch (type)
            {
                case 1:
                    return LengthFormat.class;
                case 2:
                    return AreaFormat.class;
                case 3:
                    return VolumeFormat.class;
                default:
                    return UnitFormat.class;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private double getTotalSum(Class clazz, String propertyName)
    {
        if (classValues == null)
            classValues = new Hashtable();
        if (classValues.containsKey(clazz))
        {
            Hashtable valueTable = (Hashtable)classValues.get(clazz);
            if (valueTable.containsKey(propertyName))
            {
                return ((Double)valueTable.get(propertyName)).doubleValue();
            }
            double value = calcTotalSum(clazz, propertyName);
            valueTable.put(propertyName, new Double(value));
            classValues.put(clazz, valueTable);
            return value;
        }
        double value = calcTotalSum(clazz, propertyName);
        Hashtable valueTable = new Hashtable();
        valueTable.put(propertyName, new Double(value));
        classValues.put(clazz, valueTable);
        return value;
    }

    /**
     * Counts through getComponentCount, or sums the Double property value over every entity of the
     * class in the target model. Unlike ComponentInfo.getPropertySumValue, negative values are
     * included here, and neither the discipline filter nor the selection applies, so a selected
     * report of 2 of 10 walls holding 20 of 100 area shows 20%.
     */
    private double calcTotalSum(Class clazz, String propertyName)
    {
        Model model = getTargetModel();
        if (propertyName.equals("count"))
            return model.getComponentCount(clazz, true);
        Enumeration enu = model.getEntities(clazz);
        double value = 0.0;
        while (enu.hasMoreElements())
        {
            SEntity ent = (SEntity)enu.nextElement();
            value += ((Double)ent.getProperty(propertyName).getValue()).doubleValue();
        }
        return value;
    }

    /**
     * The cancel support is created together with the panel, and the casts to
     * QuantityTakeOffReportSettingsPanel elsewhere rely on this panel type.
     */
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        cancelSupport = new CancelParametersSupport(this);
        return new QuantityTakeOffReportSettingsPanel(this);
    }

    void cancelParameterValues()
    {
        cancelSupport.cancel();
    }

    /**
     * Possible when the chosen discipline exists in the product model and at least one listed
     * class has a component there; with an empty settings table the result is false.
     */
    public boolean isEvaluationPossible()
    {
        Object checkDomain = cpDomain.getEnumValue().getSelectedItem();
        SModel model = ProductModelFactory.getInstance().getModel();
        if (ConstraintUtils.hasDomain(model, checkDomain))
        {
            Class[] classes = getReportedClasses();
            for (int i = 0; i < classes.length; i++)
            {
                int number = model.getComponentCount(classes[i], true);
                if (number > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Reports the absent discipline first; otherwise it gives the common comment for the listed
     * classes.
     */
    public String getIrrelevantComment()
    {
        Object checkDomain = cpDomain.getEnumValue().getSelectedItem();
        SModel model = ProductModelFactory.getInstance().getModel();
        if (!ConstraintUtils.hasDomain(model, checkDomain))
        {
            Object[] args = { checkDomain };
            return getString("irrelevantCommentNoModel", args);
        }
        Class[] classes = getReportedClasses();
        return ConstraintUtils.getCommonIrrelevantComment(classes);
    }
    
    public void check(Entity entity)
    {
        // Not in use
    }

    /**
     * Lists the enabled key columns by priority value, with 1 first. Example: component type "2",
     * location "1", construction type " " give [LOCATIONORDER, COMPONENTTYPEORDER]. Ties keep the
     * order component type, location, construction type.
     */
    private int[] getSortingOrder()
    {
        int[] sortArray = new int[getPriorityAmount()];
        int j = 0;
        int[] first = getOrdersOfPriority(1);
        for (int i = 0; i < first.length; i++)
        {
            sortArray[j] = first[i];
            j++;
        }
        int[] second = getOrdersOfPriority(2);
        for (int i = 0; i < second.length; i++)
        {
            sortArray[j] = second[i];
            j++;
        }
        int[] third = getOrdersOfPriority(3);
        for (int i = 0; i < third.length; i++)
        {
            sortArray[j] = third[i];
            j++;
        }
        return sortArray;
    }

    /**
     * Three minus the number of priority strings set to " ", so between 0 and 3.
     */
    private int getPriorityAmount()
    {
        int amount = 3;
        if (compTypePriority.getValueAsString().equals(" "))
            amount--;
        if (locationPriority.getValueAsString().equals(" "))
            amount--;
        if (consTypePriority.getValueAsString().equals(" "))
            amount--;
        return amount;
    }

    /**
     * Collects the keys whose priority string equals the given number, in the fixed order
     * component type, location, construction type, and converts each parameter to its order code.
     */
    private int[] getOrdersOfPriority(int priority)
    {
        ArrayList orderings = new ArrayList();
        if (compTypePriority.getValueAsString().equals("" + priority))
            orderings.add(compTypePriority);
        if (locationPriority.getValueAsString().equals("" + priority))
            orderings.add(locationPriority);
        if (consTypePriority.getValueAsString().equals("" + priority))
            orderings.add(consTypePriority);

        int[] retArray = new int[orderings.size()];
        int i = 0;
        Iterator ite = orderings.iterator();
        while (ite.hasNext())
        {
            Object item = ite.next();
            if (item.equals(compTypePriority))
                retArray[i] = COMPONENTTYPEORDER;
            if (item.equals(locationPriority))
                retArray[i] = LOCATIONORDER;
            if (item.equals(consTypePriority))
                retArray[i] = CONSTRUCTIONTYPEORDER;
            i++;
        }
        return retArray;
    }

    /**
     * A comparator for the ComponentInfo class
     */
    private static class ComponentInfoComparator implements Comparator
    {
        /**
         * Order codes from getSortingOrder, highest priority first; the array length decides how
         * many keys are compared.
         */
        final int[] priorityOrder;

        public ComponentInfoComparator(int[] priorityOrder)
        {
            this.priorityOrder = priorityOrder;
        }

        /**
         * Localized class names are compared with String.compareTo, so the order depends on the
         * current language and on letter case.
         */
        private int compareByComponentType(ComponentInfo inf1, ComponentInfo inf2)
        {
            String class1 = SEntity.getLocalizedClassName(inf1.componentClass);
            String class2 = SEntity.getLocalizedClassName(inf2.componentClass);
            return class1.compareTo(class2);
        }

        private int compareByLocation(ComponentInfo inf1, ComponentInfo inf2)
        {
            SBuildingStorey sto1 = inf1.storey;
            SBuildingStorey sto2 = inf2.storey;
            // A missing storey sorts after every storey, and two missing storeys compare equal.
            // Storeys are ordered by their number, not their name.
            if (sto1 != null && sto2 != null)
                return sto1.number.getIntValue() - sto2.number.getIntValue();
            if (sto1 == null && sto2 == null)
                return 0;
            return sto1 == null ? 1 : -1;
        }

        /**
         * Type codes are compared as plain strings; when the construction-type column is disabled
         * they are all "" and compare equal.
         */
        private int compareByConstructionType(ComponentInfo inf1, ComponentInfo inf2)
        {
            String code1 = inf1.componentType;
            String code2 = inf2.componentType;
            return code1.compareTo(code2);
        }

        /**
         * Compares up to three keys in the configured order, moving on only when the previous key
         * ties; keys beyond the array length are never consulted. In each branch, a second key
         * other than the one tested is taken to be the remaining key. An empty order, or a pair of
         * objects that are not ComponentInfo, compares equal.
         */
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof ComponentInfo && o2 instanceof ComponentInfo)
            {
                ComponentInfo inf1 = (ComponentInfo)o1;
                ComponentInfo inf2 = (ComponentInfo)o2;
                if (priorityOrder.length == 0)
                {
                }
                else if (priorityOrder[0] == COMPONENTTYPEORDER)
                {
                    int value = compareByComponentType(inf1, inf2);
                    if (value == 0 && priorityOrder.length > 1)
                    {
                        if (priorityOrder[1] == LOCATIONORDER)
                        {
                            value = compareByLocation(inf1, inf2);
                            if (value == 0 && priorityOrder.length > 2)
                            {
                                return compareByConstructionType(inf1, inf2);
                            }
                        }
                        else
                        {
                            value = compareByConstructionType(inf1, inf2);
                            if (value == 0 && priorityOrder.length > 2)
                            {
                                return compareByLocation(inf1, inf2);
                            }
                        }
                        return value;
                    }
                    else
                    {
                        return value;
                    }
                }
                else if (priorityOrder[0] == LOCATIONORDER)
                {
                    int value = compareByLocation(inf1, inf2);
                    if (value == 0 && priorityOrder.length > 1)
                    {
                        if (priorityOrder[1] == COMPONENTTYPEORDER)
                        {
                            value = compareByComponentType(inf1, inf2);
                            if (value == 0 && priorityOrder.length > 2)
                            {
                                return compareByConstructionType(inf1, inf2);
                            }
                        }
                        else
                        {
                            value = compareByConstructionType(inf1, inf2);
                            if (value == 0 && priorityOrder.length > 2)
                            {
                                return compareByComponentType(inf1, inf2);
                            }
                        }
                        return value;
                    }
                    else
                    {
                        return value;
                    }
                }
                else if (priorityOrder[0] == CONSTRUCTIONTYPEORDER)
                {
                    int value = compareByConstructionType(inf1, inf2);
                    if (value == 0 && priorityOrder.length > 1)
                    {
                        if (priorityOrder[1] == LOCATIONORDER)
                        {
                            value = compareByLocation(inf1, inf2);
                            if (value == 0 && priorityOrder.length > 2)
                            {
                                return compareByComponentType(inf1, inf2);
                            }
                        }
                        else
                        {
                            value = compareByComponentType(inf1, inf2);
                            if (value == 0 && priorityOrder.length > 2)
                            {
                                return compareByLocation(inf1, inf2);
                            }
                        }
                        return value;
                    }
                    else
                    {
                        return value;
                    }
                }
            }
            return 0;
        }
    }

    @Override
    public ConstraintParameter[] getControlParameters()
    {
        // Returns the settings table, the three priority strings, the key type and the space-group
        // flag.
        return new ConstraintParameter[] { cpReportedProperties, compTypePriority, locationPriority,
                consTypePriority, cpUsedKeyType, cpIncludeSpaceGroups };
    }

    /**
     * Shows a Class cell as its localized class name and a PropertyObject cell as its localized
     * name before the default rendering; the branch is chosen by the column index passed in.
     */
    private static class PropertyTableCellRenderer extends DefaultTableCellRenderer
    {
        @SuppressWarnings("hiding")
        private static final long serialVersionUID = 1L;

        PropertyTableCellRenderer()
        {
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            switch (column) {
            case CLASSCOLUMN:
                if(value instanceof Class)
                {
                    value = SEntity.getLocalizedClassName((Class)value);
                }
                break;
            case PROPERTYCOLUMN:
                if(value instanceof PropertyObject)
                {
                    value = ((PropertyObject)value).getLocalizedName();
                }
                break;
            default:
                System.err.println("Unhandled column");
                break;
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                column);
        }
    }

    /**
     * Gives the property combo's list items the same localized text as the table renderer.
     */
    private static class PropertyTableComboRenderer extends BasicComboBoxRenderer
    {
        @SuppressWarnings("hiding")
        private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            if(value instanceof Class)
            {
                value = SEntity.getLocalizedClassName((Class)value);
            }
            else if(value instanceof PropertyObject)
            {
                value = ((PropertyObject)value).getLocalizedName();
            }
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    /**
     * An inner class, so that it can read the outer rule's settings table and its getProperties
     * method.
     */
    private class PropertyCellEditor extends DefaultCellEditor
    {
        @SuppressWarnings("hiding")
        private static final long serialVersionUID = 1L;

        /**
         * The combo's own model, refilled on every edit; the PropertyTableComboRenderer installed
         * with it shows entries by localized name.
         */
        private DefaultComboBoxModel model = null;

        private JComboBox comboBox = null;

        private PropertyCellEditor(JComboBox comboBox)
        {
            super(comboBox);
            this.comboBox = comboBox;
            model = new DefaultComboBoxModel();
            this.comboBox.setModel(model);
            this.comboBox.setRenderer(new PropertyTableComboRenderer());
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column)
        {
            // For a valid row, the choices are rebuilt from that row's current class before the
            // default editor takes over; a null class gives an empty list.
            if (row >= 0)
            {
                DefaultTableParameterModel tableModel = cpReportedProperties.getTableModel();
                Class selectedClass = (Class)tableModel.getValueAt(row, CLASSCOLUMN);
                PropertyObject[] props = getProperties(selectedClass);
                model.removeAllElements();
                for (int i = 0; i < props.length; i++)
                {
                    model.addElement(props[i]);
                }
            }
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    /**
     * Class for combining components having the same storey, component class
     * type and code
     */
    private static class ComponentInfo
    {
        /**
         * Concrete class of the entity that started the group; entities of subclasses may join it
         * later.
         */
        transient Class componentClass;

        /**
         * Null when the entity has no building storey or the location column is disabled.
         */
        transient SBuildingStorey storey;

        /**
         * Grouping code, "" when the construction-type column is disabled.
         */
        transient String componentType;

        /**
         * A HashSet, so an entity added twice counts once in sums and counts.
         */
        transient HashSet components;

        ComponentInfo(Class compClass, SBuildingStorey sto, String componentTypeCode,
                SEntity component)
        {
            componentClass = compClass;
            storey = sto;
            componentType = componentTypeCode;
            components = new HashSet();
            components.add(component);
        }

        void addComponent(SEntity comp)
        {
            components.add(comp);
        }

        /**
         * A group without a storey uses the undefined-type label, which the key columns then
         * compare like any storey name.
         */
        String getLocation()
        {
            if (storey != null)
                return storey.getDisplayName();
            return ConstraintUtils.getUndefinedType();
        }

        /**
         * Adds 1 per distinct member for "count"; otherwise it adds each member's Double value and
         * skips negative ones. Values 2.0, -1.0 and 3.5 sum to 5.5. The cast requires the property
         * value to be a Double.
         */
        double getPropertySumValue(PropertyObject propOb)
        {
            double sum = 0.0;
            String propName = propOb.getName();
            Iterator ite = components.iterator();
            while (ite.hasNext())
            {
                SEntity ent = (SEntity)ite.next();
                if (propName.equals("count"))
                    sum += 1.0;
                else
                {
                    double vv = ((Double)ent.getProperty(propName).getValue()).doubleValue();
                    if (vv >= 0.0)
                        sum += vv;
                }
            }
            return sum;
        }
    }
}
