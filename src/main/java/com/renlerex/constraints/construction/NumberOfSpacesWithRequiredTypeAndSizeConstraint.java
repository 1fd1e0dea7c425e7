/*
 * Checks a building model's spaces against a table of required spaces, where each row gives a
 * classification, type, name and/or number, a required count, a target area and a tolerance.
 * preCheck merges the table rows into requirement groups. accept filters spaces by the space-group
 * option, and check assigns each accepted space to the first group it matches or else to the
 * unmatched list. postCheck then reports either per-group counts and sizes or aggregated area
 * totals, plus the leftover spaces. The requirement groups, the unmatched list and the has* flags
 * are state shared by these calls, so check and postCheck need preCheck to have run first. The
 * class also supplies the Swing editors and renderers for its parameter tables, upgrades older
 * serialized layouts in readObject, and fills the requirement table from an external data source.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.PropertyParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.saf.core.PluginTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPluginTask;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedCellEditor;
import com.renlerex.saf.plugins.unitsettingplugin.FormattedTableCellRenderer;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own entity filter and as the listener for its setting panels, so accept and
 * parameterChanged are reached through the framework rather than called from inside this class.
 */
@ExtensionInterface
public class NumberOfSpacesWithRequiredTypeAndSizeConstraint extends DefaultRule implements EntityFilterInterface,
    ParameterChangedListener
{
	/**
	 * Kept fixed so that stored settings written with older field layouts still deserialize;
	 * readObject absorbs the layout differences.
	 */
	static final long serialVersionUID = -1620920912975051295L;
	
	private static final Logger logger =
	    LoggerFactory.getLogger(NumberOfSpacesWithRequiredTypeAndSizeConstraint.class);

	/**
	 * Column layout of the requirement table, in the order preCheck reads it: 0 classification, 1
	 * type, 2 name, 3 number, 4 required count (Integer), 5 target area (Double), 6 tolerance as a
	 * fraction (Double).
	 */
	private static final String[] columnNames = { "Classification", "SpaceType", "SpaceName",
	  "SpaceNumber", "ReqCount", "TargetArea", "Tolerance" };

	/**
	 * The selected string is compared literally in isSpaceAccepted, updateSpaceGroupTypesEnabled
	 * and SpaceGroupTypesPanel, and readObject maps stored selections by their index in this
	 * array, so both the text and the order of the entries matter.
	 */
	private static final String[] groupOptions =
	    { "ignore groups", "check groups", "only groups" };

	/**
	 * Empty marker classes used only as column classes, so that each of the four key columns of
	 * the requirement table can be bound to its own default editor.
	 */
	private class ClassificationColumn
	{
	}

	private class SpaceTypeColumn
	{
	}

	private class SpaceNameColumn
	{
	}

	private class SpaceNumberColumn
	{
	}

	/**
	 * Supplies the classification that getClassificationOf reads for a space; when none is chosen,
	 * spaces are matched with a null classification.
	 */
	ClassificationParameter cpSpaceClassification =
	    new ClassificationParameter(this, "cpSpaceClassification");

	/**
	 * Holds the requirement rows; preCheck reads its model, and readObject may replace it with a
	 * fresh parameter when converting older layouts.
	 */
	TableParameter cpReqAmounts = new TableParameter(this, "requiredAmounts", columnNames);

	/**
	 * Layout version of the requirement table; readObject upgrades streams holding version 0 or 1
	 * step by step to 2.
	 */
	public int versionInStream = 2;

	/**
	 * When true, postCheck counts matching spaces per group and checks their sizes. When false,
	 * only the total area per group is checked, and the required count column is shown as '-' and
	 * cannot be edited.
	 */
	BooleanParameter cpIndividualSpaceArea =
	    new BooleanParameter(this, "cpIndividualSpaceArea");

	/**
	 * The value of this property for a space groups the unmatched spaces in the aggregated check
	 * and forms the prefix of problem labels.
	 */
	PropertyParameter cpCategorization = new PropertyParameter(this, "cpCategorization");

	EnumerationParameter cpSpaceGroups =
	    new EnumerationParameter(this, "spaceGroups", groupOptions);

	/**
	 * Single-column table of allowed space group types, consulted by isSpaceAccepted only for
	 * space groups that get past the group option.
	 */
	TableParameter cpSpaceGroupTypes =
	    new TableParameter(this, "spaceGroupTypes", new String[] { "spaceGroups" });

	/**
	 * Rebuilt by preCheck from the table and holds RequirementGroup objects to which check adds
	 * spaces; being transient, it is null after deserialization until preCheck runs.
	 */
	private transient Vector<Object> requirementGroups;

	/**
	 * Accepted spaces that check could not assign to any group; postCheck reports them as extra or
	 * wrong-sized.
	 */
	private transient Vector<SSpace> unmatchedSpaces;

	/**
	 * Set in preCheck when any row has a non-blank value in the matching key column, and cleared
	 * by parameterChanged; they decide which parts appear in group descriptions and space labels.
	 */
	transient boolean hasClassification = false;
	transient boolean hasSpaceType = false;
	transient boolean hasSpaceName = false;
	transient boolean hasSpaceNumber = false;


	public NumberOfSpacesWithRequiredTypeAndSizeConstraint()
	{
		// Starts with groups ignored, which also keeps the space group types table disabled.
		cpSpaceGroups.getEnumValue().setSelectedItem("ignore groups");
		// Marks the requirement table as filled from space requirement data sources; readObject
		// repeats this call because this constructor is skipped on deserialization.
		cpReqAmounts.setDataSourceRequirement(DataSourceRequirements.SPACE_REQUIREMENT);
	}
	
	/**
	 * Field initializers and the constructor do not run when a Serializable object is read, so
	 * every parameter absent from the stream is created here. Parameters of older layouts that are
	 * no longer used are unregistered through removeControlParameter.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		ObjectInputStream.GetField gf = stream.readFields();
		
		ObjectStreamClass objectStreamClass = gf.getObjectStreamClass();
		// Take care of old existing parameters
		if (objectStreamClass.getField("cpCaseSensitiveCheck") != null)
		{
			removeControlParameter((BooleanParameter)gf.get("cpCaseSensitiveCheck",
			    null));
		}
		// A stream without this field yields null, so a new parameter with its default value takes
		// its place.
		cpIndividualSpaceArea = (BooleanParameter)gf.get("cpIndividualSpaceArea", null);
		if (cpIndividualSpaceArea == null)
		{
			cpIndividualSpaceArea = new BooleanParameter(this, "cpIndividualSpaceArea");
		}
		cpCategorization = (PropertyParameter)gf.get("cpCategorization", null);
		if (cpCategorization == null)
		{
			cpCategorization = new PropertyParameter(this, "cpCategorization");
			// Older streams default the categorization to the identification property of type
			// TYPE. getProblemLabel compares against exactly this reference to choose between the
			// space name and the space type.
			cpCategorization
			    .setValue("<?xml version=\"1.0\" encoding=\"UTF-8\"?><property "
			        + "type=\"IdentificationProperty\"><params name=\"IdentificationType.TYPE\" />"
			        + "</property>");
		}
		if (objectStreamClass.getField("cpSpaceType") != null)
		{
			removeControlParameter((EnumerationParameter)gf.get("cpSpaceType", null));
		}
		if (objectStreamClass.getField("cpUsedKeyType") != null)
		{
			removeControlParameter((EnumerationParameter)gf.get("cpUsedKeyType",
			    null));
		}
		if (objectStreamClass.getField("cpCheckSpaceGroups") != null)
		{
			removeControlParameter((BooleanParameter)gf.get("cpCheckSpaceGroups", null));
		}
		// Read before the version upgrades so they can rewrite its model in place.
		cpReqAmounts = (TableParameter)gf.get("cpReqAmounts", null);
		versionInStream = gf.get("versionInStream", 0);
		// Version 0 stored a lower and an upper area bound in columns 3 and 4; they become a
		// target area and a relative tolerance. For example, l = 10 and h = 14 give area 12 and
		// tol (14 - 12) / 12 = 0.1666..., which is stored as 0.17.
		if (versionInStream < 1)
		{
			DefaultTableParameterModel model = cpReqAmounts.getTableModel();
			int cnt = model.getRowCount();
			
			// Convert target area to double values
			NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
			f.setMaximumFractionDigits(2);
			for (int i = 0; i < cnt; i++)
			{
				double l = toDouble(model.getValueAt(i, 3));
				double h = toDouble(model.getValueAt(i, 4));
				double area = (l + h) / 2.0;
				double tol = (h - area) / area;
				try
				{
					// Formatting and then parsing with at most two fraction digits rounds the
					// tolerance; if parsing fails, the unrounded value is kept.
					tol = f.parse(f.format(tol)).doubleValue();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				model.setValueAt(new Double(area), i, 3);
				model.setValueAt(new Double(tol), i, 4);
			}
			cpReqAmounts.getTableModel().setColumnIdentifiers(
			    cpReqAmounts.getColumnNames());
			versionInStream = 1;
		}
		// Version 1 lacked the type column. Columns 1 to 3 move one place to the right, copying
		// from the last one backwards so that no value is overwritten before it is copied, and
		// column 1 is left empty.
		if (versionInStream == 1)
		{
			DefaultTableParameterModel model = cpReqAmounts.getTableModel();
			model.setColumnIdentifiers(cpReqAmounts.getColumnNames());
			// Grows the model to five columns so that column 4 exists before values are moved into
			// it.
			model.setColumnCount(5);
			for (int i = 0; i < model.getRowCount(); i++)
			{
				model.setValueAt(model.getValueAt(i, 3), i, 4);
				model.setValueAt(model.getValueAt(i, 2), i, 3);
				model.setValueAt(model.getValueAt(i, 1), i, 2);
				model.setValueAt(null, i, 1);
			}
			versionInStream = 2;
		}
		cpReqAmounts = (TableParameter)gf.get("cpReqAmounts", null);
		// A missing table parameter is replaced by an empty table with the current seven columns.
		if (cpReqAmounts == null)
		{
			cpReqAmounts = new TableParameter(this, "requiredAmounts", columnNames);
		}
		else
		{
		    DefaultTableParameterModel model = cpReqAmounts.getTableModel();
		    int columnCount = model.getColumnCount();
		    ArrayList<Vector<Object>> fileRows = new ArrayList<Vector<Object>>();
		    // Five columns mean a table without the classification and name columns, and six a
		    // table without the classification column only. Both are rebuilt in the seven-column
		    // order with empty strings in the missing columns; tables that already have seven
		    // columns are kept as they are.
		    boolean incompatibleVersion = columnCount == 5;
		    boolean fileBeforeCategorization = columnCount == 6;
		    if (incompatibleVersion || fileBeforeCategorization)
		    {
		        for (int i = 0; i < model.getRowCount(); i++)
		        {
		            Vector<Object> row = new Vector<Object>();
		            row.add(0, "");
		            row.add(1, model.getValueAt(i, 0));
		            row.add(2, incompatibleVersion ? "" : model.getValueAt(i, 1));
		            row.add(3, model.getValueAt(i, incompatibleVersion ? 1 : 2));
		            row.add(4, model.getValueAt(i, incompatibleVersion ? 2 : 3));
		            row.add(5, model.getValueAt(i, incompatibleVersion ? 3 : 4));
		            row.add(6, model.getValueAt(i, incompatibleVersion ? 4 : 5));
		            fileRows.add(row);
		        }
		        // The old parameter is unregistered and a fresh one is created so that the column
		        // names match columnNames; then the copied rows are added.
		        removeControlParameter(cpReqAmounts);
		        cpReqAmounts = new TableParameter(this, "requiredAmounts", columnNames);
		        DefaultTableParameterModel newModel = cpReqAmounts.getTableModel();
		        for (int i = 0; i < fileRows.size(); i++)
		        {
		            newModel.addRow(fileRows.get(i));
		        }
		    }
		}
		// Streams from before the group option get the default selection.
		if (objectStreamClass.getField("cpSpaceGroups") == null)
		{
			cpSpaceGroups = new EnumerationParameter(this, "spaceGroups", groupOptions);
			cpSpaceGroups.getEnumValue().setSelectedItem("ignore groups");
		}
		else
		{
			cpSpaceGroups =
			    (EnumerationParameter)gf.get("cpSpaceGroups", null);

			// refresh the stored options in case the values of groupOptions have changed
			Vector<String> values = (Vector<String>)cpSpaceGroups.getValue();
			int index = values.indexOf(cpSpaceGroups.getEnumValue().getSelectedItem());
			values.clear();
			values.addAll(Arrays.asList(groupOptions));
			
			// reselect the old selection if it is still found
			if (index < 0 || index >= groupOptions.length)
			{
				index = 0;
			}
			cpSpaceGroups.getEnumValue().setSelectedItem(groupOptions[index]);
		}
		if (objectStreamClass.getField("cpSpaceGroupTypes") == null)
		{
			cpSpaceGroupTypes =
			    new TableParameter(this, "spaceGroupTypes",
			        new String[] { "spaceGroups" });
		}
		else
		{
			cpSpaceGroupTypes =
			    (TableParameter)gf.get("cpSpaceGroupTypes", null);
		}
		if (objectStreamClass.getField("cpSpaceClassification") == null)
		{
			cpSpaceClassification =
			    new ClassificationParameter(this, "cpSpaceClassification");
		}
		else
		{
			cpSpaceClassification =
			    (ClassificationParameter)gf.get("cpSpaceClassification", null);
		}
		// Set again because the constructor, which normally sets it, is not run during
		// deserialization.
		cpReqAmounts
		    .setDataSourceRequirement(DataSourceRequirements.SPACE_REQUIREMENT);
	}

	/**
	 * Initializes the UI components of the parameters.
	 */
	protected void initUiComponents()
	{
		// Binds editors and renderers to the requirement table and the group-type table by column
		// class, so the class that the model reports for a column decides which editor its cells
		// get.
		TableParameterSettingPanel panel =
		    (TableParameterSettingPanel)cpReqAmounts.getSettingParameterPanel();
		DefaultTableParameterModel tm = cpReqAmounts.getTableModel();

		// ****************************************
		// Requirement amounts UI initialization
		// ****************************************
		tm.setColumnClass(0, ClassificationColumn.class);
		tm.setColumnClass(1, SpaceTypeColumn.class);
		tm.setColumnClass(2, SpaceNameColumn.class);
		tm.setColumnClass(3, SpaceNumberColumn.class);
		// Column 4 uses Integer, column 5 AreaFormat and column 6 NumberFormat as class keys; the
		// NumberFormat key receives the percent editor and renderer below.
		tm.setColumnClass(4, Integer.class);
		tm.setColumnClass(5, AreaFormat.class);
		tm.setColumnClass(6, NumberFormat.class);

		// Edits made in this table reach parameterChanged, which clears the has* flags.
		panel.addConstraintParameterChangedListener(this);
		JTable reqTable = panel.getTable();
		UnitSettingPlugin usp = UnitSettingPlugin.getInstance();
		PercentFormat percentFormat = usp.getPercentFormat();
		reqTable.setDefaultEditor(ClassificationColumn.class, cpSpaceClassification
		    .getClassificationTableCellEditor());
		reqTable.setDefaultEditor(SpaceTypeColumn.class, ConstraintUtils
		    .getSpaceTypeCellEditor());
		reqTable.setDefaultEditor(SpaceNameColumn.class, ConstraintUtils
		    .getSpaceNameCellEditor());
		reqTable.setDefaultEditor(SpaceNumberColumn.class, ConstraintUtils
		    .getSpaceNumberCellEditor());
		reqTable.setDefaultEditor(NumberFormat.class, new FormattedCellEditor(
		    percentFormat));
		reqTable.setDefaultRenderer(NumberFormat.class, new FormattedTableCellRenderer(
		    percentFormat));

		// While individual space checking is off, the required count is not used, so every count
		// cell shows '-' with a tooltip instead of its value.
		reqTable.setDefaultRenderer(Integer.class, new DefaultTableCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
			    boolean isSelected, boolean hasFocus, int row, int column)
			{
				Object v = null;
				String tt = null;
				if (!cpIndividualSpaceArea.getBooleanValue())
				{
					v = "-";
					tt = getString("requiredCountColumn.Tooltip");
				}
				else
				{
					v = value;
				}
				setHorizontalAlignment(SwingConstants.RIGHT);
				setToolTipText(tt);
				return super.getTableCellRendererComponent(table, v, isSelected,
				    hasFocus, row, column);
			}
		});

		// The editor reads the same boolean parameter each time editing starts, so toggling the
		// option needs no re-registration.
		RequiredCountEditor rce = new RequiredCountEditor(cpIndividualSpaceArea);
		reqTable.setDefaultEditor(Integer.class, rce);

		// Space Group UI initialization
		final SpaceGroupCheckComboBoxRenderer spaceGroupCheckRenderer =
		    ConstraintUtils.getSpaceGroupCheckRenderer();
		cpSpaceGroups.setRenderer(spaceGroupCheckRenderer);

		// The custom panel overrides setEnabled so that the group types table stays disabled while
		// groups are ignored.
		cpSpaceGroupTypes.setSettingParameterPanel(new SpaceGroupTypesPanel(
		    cpSpaceGroupTypes));
		final TableParameterSettingPanel spaceGroupsPanel =
		    (TableParameterSettingPanel)cpSpaceGroupTypes
		        .getSettingParameterPanel();

		cpSpaceGroupTypes.getTableModel().setColumnClass(0, SpaceGroupTypes.class);
		// Default editor for the spaceGroupTypes
		final JTable spaceGroupTypesTable = spaceGroupsPanel.getTable();
		ConstraintUtils.SpaceGroupingTypeListModel spaceGroupingComboTableModel =
		    new ConstraintUtils.SpaceGroupingTypeListModel();
		ComboBoxPanelCellEditor tableComboCell =
		    new ComboBoxPanelCellEditor(spaceGroupingComboTableModel,
		        spaceGroupingComboTableModel, true);
		spaceGroupTypesTable.setDefaultEditor(SpaceGroupTypes.class, tableComboCell);

		// apply the current space group selection to the types table
		updateSpaceGroupTypesEnabled();
		cpReqAmounts.setSettingParameterPanel(panel);
	}

	public void parameterChanged(ParameterChangedEvent event)
	{
		// Casts the event source to a setting panel. Only a change of the space groups option
		// updates the types table, but every change clears the has* flags, so they reflect the
		// current table after the next preCheck.
		ConstraintParameterSettingPanel panel =
		    (ConstraintParameterSettingPanel)event.getSource();
		if (panel.getParameter() == cpSpaceGroups)
		{
			updateSpaceGroupTypesEnabled();
		}
		hasClassification = false;
		hasSpaceName = false;
		hasSpaceType = false;
		hasSpaceNumber = false;
	}

	@Override
	protected ConstraintSettingsPanel createSettingsPanel()
	{
		return new NumberOfSpacesWithRequiredTypeAndSizeConstraintSettingsPanel(this);
	}

	/**
	 * Enables/disables the space group types table - based on cpSpaceGroups param
	 */
	private void updateSpaceGroupTypesEnabled()
	{
		// A selection that is not a String is logged and the types table is disabled.
		String selectedValue = null;
		if (cpSpaceGroups.getEnumValue().getSelectedItem() instanceof String)
		{
			selectedValue = (String)cpSpaceGroups.getEnumValue().getSelectedItem();
		}

		if (selectedValue != null)
		{
			boolean ignoreGroups = "ignore groups".equals(selectedValue);
			cpSpaceGroupTypes.getSettingParameterPanel().setEnabled(!ignoreGroups);
		}
		else
		{
			logger
			    .error("Item selected in 'Space Groups selection component' is not a String");
			cpSpaceGroupTypes.getSettingParameterPanel().setEnabled(false);
		}
	}

	@Override
	public void preCheck()
	{
		// Reuses the transient collections when present; after deserialization they are null and
		// are created here.
		if (requirementGroups == null)
		{
			requirementGroups = new Vector<Object>();
		}
		else
		{
			requirementGroups.clear();
		}
		if (unmatchedSpaces == null)
		{
			unmatchedSpaces = new Vector<SSpace>();
		}
		else
		{
			unmatchedSpaces.clear();
		}
		DefaultTableParameterModel model = cpReqAmounts.getTableModel();
		int count = model.getRowCount();
		for (int i = 0; i < count; i++)
		{
			String classification = (String)model.getValueAt(i, 0);
			String type = (String)model.getValueAt(i, 1);
			String name = (String)model.getValueAt(i, 2);
			String seq = (String)model.getValueAt(i, 3);
			// A key column counts as used as soon as one row has a non-blank value in it.
			if (classification != null && classification.trim().length() > 0)
			{
				hasClassification = true;
			}
			if (type != null && type.trim().length() > 0)
			{
				hasSpaceType = true;
			}
			if (name != null && name.trim().length() > 0)
			{
				hasSpaceName = true;
			}
			if (seq != null && seq.trim().length() > 0)
			{
				hasSpaceNumber = true;
			}
			// Null type, name and number become empty strings, but only after the flags above have
			// been set.
			if (type == null)
			{
				type = "";
			}
			if (name == null)
			{
				name = "";
			}
			if (seq == null)
			{
				seq = "";
			}
			// A missing count or area becomes -1, which checkIndividualSpaces treats as
			// insufficient data; a missing tolerance becomes 0.
			int req = -1;
			if (model.getValueAt(i, 4) != null)
			{
				req = ((Integer)model.getValueAt(i, 4)).intValue();
			}
			double area = -1;
			if (model.getValueAt(i, 5) != null)
			{
				area = ((Double)model.getValueAt(i, 5)).doubleValue();
			}
			double tolerance = 0;
			if (model.getValueAt(i, 6) != null)
			{
				tolerance = ((Double)model.getValueAt(i, 6)).doubleValue();
			}
			// Rows whose four keys match case-insensitively and whose area and tolerance are
			// exactly equal are merged, with the row's count passed to addRequiredCount of the
			// existing group. For example, two rows for type Office with counts 2 and 3, area 12
			// and tolerance 0.1 give one group instead of two.
			RequirementGroup g = null;
			for (Iterator<Object> j = requirementGroups.iterator(); j.hasNext();)
			{
				RequirementGroup o = (RequirementGroup)j.next();
				if (o.getClassification().equalsIgnoreCase(classification)
				    && o.getSpaceType().equalsIgnoreCase(type)
				    && o.getSpaceName().equalsIgnoreCase(name)
				    && o.getSpaceNumber().equalsIgnoreCase(seq) && o.getTargetArea() == area
				    && o.getTolerance() == tolerance)
				{
					g = o;
					g.addRequiredCount(req);
				}
			}
			// A new group is created only when at least one key is non-empty, so rows with all
			// four keys empty are dropped.
			if (g == null
			    && ((classification != null && !"".equals(classification))
			        || (type != null && !"".equals(type)) || (name != null && !""
			        .equals(name)) || (seq != null && !"".equals(seq))))
			{
				RequirementGroup newG =
				    new RequirementGroup(classification, type, name, seq, req, area,
				        tolerance);
				requirementGroups.add(newG);
			}
		}
	}

	@Override
    public void getDefaultPluginTasks(Collection<PluginTask> tasks)
	{
		// Keeps the superclass tasks and adds the classification task named spaceGrouping.
		super.getDefaultPluginTasks(tasks);
		tasks.add(new ClassificationPluginTask("spaceGrouping"));
	}

	/**
	 * The overlaps of space requirements has to be eliminated before the matching of the spaces
	 * start. This function leaves out overlapping spaces from the requirement that has too many
	 * spaces allocated to it.
	 */
	private void distributeSpacesToRequirements()
	{
		// For each group holding more spaces than required, collects its spaces that also appear
		// in another group, then removes at most the surplus of them. For example, with 5 found
		// and 3 required, max is 2, so at most two shared spaces are taken out even if four are
		// shared.
		Enumeration<?> i = requirementGroups.elements();
		while (i.hasMoreElements())
		{
			RequirementGroup g = (RequirementGroup)i.nextElement();
			if (g.getFoundCount() > g.getRequiredCount())
			{
				ArrayList<SSpace> toRemove = new ArrayList<SSpace>();
				for (Iterator<SSpace> j = g.getSpaces().iterator(); j.hasNext();)
				{
					SSpace s = j.next();
					Enumeration<?> e = requirementGroups.elements();
					while (e.hasMoreElements())
					{
						RequirementGroup otherG = (RequirementGroup)e.nextElement();
						if (otherG.equals(g))
						{
							continue;
						}
						for (Iterator<SSpace> f = otherG.getSpaces().iterator(); f.hasNext();)
						{
							Object o = f.next();
							if (o.equals(s))
							{
								toRemove.add(s);
							}
						}
					}
				}
				int max = g.getFoundCount() - g.getRequiredCount();
				for (Iterator<SSpace> j = toRemove.iterator(); j.hasNext();)
				{
					SSpace s = j.next();
					if (max > 0)
					{
						g.removeSpace(s);
						max--;
					}
				}
			}
		}
	}

	@Override
	public void postCheck()
	{
		// A single boolean parameter selects the whole evaluation mode.
		if (cpIndividualSpaceArea.getBooleanValue())
		{
			checkIndividualSpaces();
		}
		else
		{
			checkAggregatedAreas();
		}
	}
	
	private void checkAggregatedAreas()
	{
		Enumeration<?> i = requirementGroups.elements();
		// Group totals are checked only when the requirement table has rows; the unmatched spaces
		// below are reported in either case.
		if (cpReqAmounts.getTable().getRowCount() > 0)
		{
			while (i.hasMoreElements())
			{
				RequirementGroup g = (RequirementGroup)i.nextElement();
				HashSet<SSpace> spaces = g.getSpaces();
				// Sums the areas of all spaces that check assigned to the group and lets the group
				// decide, through isAreaAccepted, whether the total lies in its range.
				double area = 0;
				for (Iterator<SSpace> j = spaces.iterator(); j.hasNext();)
				{
					SSpace space = j.next();
					area += space.area.getDoubleValue();
				}
				if (!g.isAreaAccepted(area))
				{
					reportDifferentArea(g, area);
				}
			}
		}
		// Unmatched spaces are grouped by their categorization value, and each one is reported
		// with its category's count and total area. For example, three spaces of one category with
		// areas 5, 6 and 7 each get the arguments (category, 3, 18) before area formatting.
		Hashtable<String, Vector<SSpace>> nonReqCategorization =
		    groupSpacesByCategorization();
		Enumeration<String> categories = nonReqCategorization.keys();
		while (categories.hasMoreElements())
		{
			double areaSum = 0;
			String categoryName = categories.nextElement();
            Vector<SSpace> spaceList = nonReqCategorization.get(categoryName);
			for (Iterator<SSpace> j = spaceList.iterator(); j.hasNext();)
			{
				SSpace space = j.next();
				areaSum += space.area.getDoubleValue();
			}
			reportExtraSpacesTotal(spaceList, categoryName, areaSum);
		}
	}
	
	private void checkIndividualSpaces()
	{
		// Shared spaces are first removed from over-full groups, so the counts compared below are
		// the ones left after redistribution.
		distributeSpacesToRequirements();
		Enumeration<?> i = requirementGroups.elements();
		while (i.hasMoreElements())
		{
			RequirementGroup g = (RequirementGroup)i.nextElement();
			// Cases in order: an exact count is fine. A missing count or target area (stored as
			// -1) gives insufficient data. Some spaces, but too few or too many, give a count
			// problem. No spaces with a positive requirement is reported as missing and then falls
			// through to look for spaces that match by keys alone.
			if (g.getRequiredCount() == g.getFoundCount())
			{
				continue;
			}
			else if (g.requiredCount < 0 || g.getTargetArea() < 0)
			{
				// The required count or the target area is missing. Do not try to check
				// requirements for it.
				reportInsufficientData(g);
				continue;
			}
			else if (g.getFoundCount() > 0)
			{
				if (g.getFoundCount() < g.getRequiredCount())
				{
					reportNotEnoughSpaces(g);
				}
				else
				{
					reportTooManySpaces(g);
				}
				continue;
			}
			else if (g.getRequiredCount() > 0 && g.getFoundCount() == 0)
			{
				reportNoSpaces(g);
			}
			// Spaces matching the group's keys regardless of area are collected from the whole
			// model. If none match, the group is reported as having no spaces; otherwise the
			// matches are handed on to be reported in subgroups by size.
			int occurences = 0;
			HashSet matches = new HashSet();
			boolean noneMatching = true;
			// Find the spaces of the model that match the requirement regardless of their area
			Enumeration<?> j = getTargetModel().getEntities(SSpace.class);
			while (j.hasMoreElements())
			{
				SSpace space = (SSpace)j.nextElement();
				if (g.matches(getClassificationOf(space), space.getType(false), space.name
				    .getStringValue(), space.spaceNumber.getStringValue()))
				{
					noneMatching = false;
					matches.add(space);
				}
				// Removes the spaces matched so far from the unmatched list, so that they are not
				// reported again as extra.
				unmatchedSpaces.removeAll(matches);
			}
			if (noneMatching)
			{
				reportNoSpaces(g);
			}
			else
			{
				groupSpacesBySize(g, matches);
			}
		}
		// The remaining unmatched spaces are bucketed by getSpaceLabel; for example, with the type
		// and name columns in use, spaces of type A named Office share the label 'A - Office'.
		HashMap<String, Vector<SSpace>> remaining = new HashMap<String, Vector<SSpace>>();
		Enumeration<?> k = unmatchedSpaces.elements();
		while (k.hasMoreElements())
		{
			SSpace space = (SSpace)k.nextElement();
			String label = getSpaceLabel(space);
			if (remaining.containsKey(label))
			{
				Vector<SSpace> l = remaining.get(label);
				l.add(space);
				remaining.put(label, l);
			}
			else
			{
				Vector<SSpace> l = new Vector<SSpace>();
				l.add(space);
				remaining.put(label, l);
			}
		}
		Iterator<String> keySetIter = remaining.keySet().iterator();
		while (keySetIter.hasNext())
		{
			String label = keySetIter.next();
			Vector<SSpace> v = remaining.get(label);
			// Spaces in a bucket that match some group by keys alone have the wrong size. They are
			// reported as such only when a category with that label already exists, they are never
			// reported as extra, and the rest of the bucket is reported as extra.
			Vector<SSpace> fitting = matchSpaces(label, requirementGroups, v);
			if (hasCategory(label) && fitting.size() > 0)
			{
				reportWrongSize(label, fitting);
			}
			v.removeAll(fitting);
			reportExtraSpaces(v);
		}
		// After all extra spaces are filed, each issue in the extraSpaces category gets a comment
		// holding its name and the number of spaces it involves.
		Set<Problem> issues = (Set<Problem>)(Set)getCategory("extraSpaces").getIssues();
		Iterator<Problem> l = issues.iterator();
		while (l.hasNext())
		{
			Problem t = l.next();
			Object[] arguments =
			    { t.getName(), String.valueOf(t.getInvolvedEntities().size()) };
			t.setGeneratedComment(MessageFormat.format(
			    getString("extraSpacesIssueComment"), arguments));
		}
	}

	private Hashtable<String, Vector<SSpace>> groupSpacesByCategorization()
	{
		Hashtable<String, Vector<SSpace>> categorizedSpaces = new Hashtable<String, Vector<SSpace>>();
		// Builds one list per categorization value, keyed by the exact string the property returns
		// for each unmatched space.
		PropertyReference p = cpCategorization.getPropertyReference();
		for (Iterator<SSpace> iter = unmatchedSpaces.iterator(); iter.hasNext();)
		{
			SSpace space = iter.next();
			String category = p.getStringValue(space);
			Vector<SSpace> l = categorizedSpaces.get(category);
			if (l == null)
			{
				l = new Vector<SSpace>();
				categorizedSpaces.put(category, l);
			}
			l.add(space);
		}
		return categorizedSpaces;
	}

	private void reportDifferentArea(RequirementGroup g, double area)
	{
		AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat percentFormat = UnitSettingPlugin.getInstance().getPercentFormat();
		// The arguments are positional for the message templates: label, description, target area,
		// tolerance, found and required counts, the actual total area, the target area again, and
		// the accepted range.
		Object[] arguments =
		    { getProblemLabel(g), g.getDescription(hasClassification, hasSpaceType, hasSpaceName, hasSpaceNumber),
		        af.format(g.getTargetArea()), percentFormat.format(g.getTolerance()),
		        String.valueOf(g.getFoundCount()), String.valueOf(g.getRequiredCount()),
		        String.valueOf(af.format(area)), String.valueOf(af.format(g.getTargetArea())),
		        "(" + af.format(g.getMinArea()) + " - " + af.format(g.getMaxArea()) + ")" };
		String id = "DifferentArea" + arguments[1];
		Problem t = createProblem(id, IssueSeverity.MAJOR);
		t.setName(MessageFormat.format(getString("differentAreasIssue"), arguments));
		// The group's spaces are attached with an undefined decision state; a group without spaces
		// attaches every building instead, so the problem still has entities.
		Iterator<SSpace> j = g.getSpaces().iterator();
		if (j.hasNext())
		{
			while (j.hasNext())
			{
				SSpace space = j.next();
				t.addEntity(space);
				t.assignDecisionState(space, DecisionState.UNDEFINED);
			}
		}
		else
		{
			Entity[] buildings = getTargetModel().findAll(SBuilding.class);
			for (int z = 0; z < buildings.length; z++)
			{
				t.addEntity(buildings[z]);
			}
		}
		t.setGeneratedComment(MessageFormat.format(
				getString("differentAreasIssueComment"), arguments));
		// Problems are filed in a category keyed by the problem label, whose display name is
		// filled from the same arguments.
		ProblemCategory m = getCategory(arguments[0]);
		m.addIssue(t);
		m.setName(MessageFormat.format(getString("categoryName"),
				arguments));
	}

	private String getClassificationOf(SSpace space)
	{
		// Returns null when no classification is chosen, and that null is passed to the group
		// match tests as the space's classification.
		Classification classfication = cpSpaceClassification.getClassification();
		return classfication != null ? classfication.getClassification(space) : null;
	}

	public void check(Entity e)
	{
		// Casts without checking, so it relies on accept having let only spaces through. The space
		// goes to the first group, in table order, whose match test (given its area and the
		// individual-area flag) succeeds, and later groups never see it.
		SSpace s = (SSpace)e;
		double area = s.area.getDoubleValue();
		Enumeration<?> a = requirementGroups.elements();
		RequirementGroup g = null;
		while (a.hasMoreElements())
		{
			RequirementGroup t = (RequirementGroup)a.nextElement();
			if (t.matches(getClassificationOf(s), s.getType(false),
			    s.name.getStringValue(), s.spaceNumber.getStringValue(), area,
			    cpIndividualSpaceArea.getBooleanValue()))
			{
				g = t;
				g.addSpace(s);
				break;
			}
		}
		if (g == null)
		{
			unmatchedSpaces.add(s);
		}
	}

	/**
	 * Checks whether the espcified space is accepted for checking or not.
	 * 
	 * @param space checked space
	 * @return true if the space is accepted and false otherwise
	 */
	private boolean isSpaceAccepted(SSpace space)
	{
		// The group option filters first: 'ignore groups' rejects space groups, 'only groups'
		// rejects plain spaces, and plain spaces that pass are accepted at once.
		boolean isSpaceGroup = space.isSpaceGroup();
		if (cpSpaceGroups.getEnumValue().getSelectedItem().equals("ignore groups")
		    && isSpaceGroup)
		{
			return false;
		}
		if (cpSpaceGroups.getEnumValue().getSelectedItem().equals("only groups")
		    && !isSpaceGroup)
		{
			return false;
		}
		if (!isSpaceGroup)
		{
			return true;
		}

		// Check whether the type is included in the allowed SpaceGroupTypes
		Object spaceGroupType = space.spaceGroupType.getValue();
		DefaultTableParameterModel model = cpSpaceGroupTypes.getTableModel();
		for (int i = 0; i < model.getRowCount(); i++)
		{
			Object type = model.getValueAt(i, 0);
			// check exact matches
			if (type instanceof SpaceGroupTypes && spaceGroupType instanceof SpaceGroupTypes
			    && type.equals(spaceGroupType))
			{
				return true;
			}
			else if (type instanceof SpaceGroupTypes)
			{
				// when using predefined types, compare names
				String allowed = ((SpaceGroupTypes)type).toString();
				String actual = spaceGroupType.toString();
				if (actual.equalsIgnoreCase(allowed))
				{
					return true;
				}
			}

			// Check for wildcard matching
			if (ConstraintUtils
			    .isValueIncluded(type.toString(), spaceGroupType.toString(), false))
			{
				return true;
			}
		}
		return false;
	}

	private String getProblemLabel(RequirementGroup group)
	{
		// Without spaces, the group's description serves as the label. Otherwise the
		// categorization value of whichever space the set yields first is joined with the group's
		// name when categorizing by type, or with its type otherwise. For example, category
		// 'Office' and name 'Meeting' give 'Office - Meeting', and an empty category gives just
		// 'Meeting'.
		if (group.getSpaces().isEmpty())
		{
			return group.getDescription(hasClassification, hasSpaceType, hasSpaceName, hasSpaceNumber);
		}
		else
		{
			SSpace space = group.getSpaces().iterator().next();
			PropertyReference p = cpCategorization.getPropertyReference();
            String label = "";
            String category = p.getStringValue(space);
            String categoryPart = category.length() > 0 ? category : "";
            label += categoryPart;
            if (p.equals(new IdentificationPropertyReference(IdentificationType.TYPE)))
            {
                String h = label + (group.spaceName.length() > 0 && category.length() > 0 ? " - " : "");
                return h + group.spaceName;
            }
            else
            {
                String h = label + (group.spaceType.length() > 0 && category.length() > 0 ? " - " : "");
                return h + group.spaceType;
            }
		}
	}

	private void reportNotEnoughSpaces(RequirementGroup group)
	{
		AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();
		Object[] arguments =
		    { getProblemLabel(group), group.getDescription(hasClassification, hasSpaceType, hasSpaceName, hasSpaceNumber),
		        af.format(group.getTargetArea()), pf.format(group.getTolerance()),
		        String.valueOf(group.getFoundCount()), String.valueOf(group.getRequiredCount()),
		        "(" + af.format(group.getMinArea()) + " - " + af.format(group.getMaxArea()) + ")" };
		// The id includes the target area and tolerance strings, so rows with the same keys but
		// different sizes give separate problems. Found spaces get an information decision state,
		// and all buildings are attached as well.
		String id = "notEnough" + arguments[1] + arguments[2] + arguments[3];
		Problem t = createProblem(id, IssueSeverity.MAJOR);
		t.setName(MessageFormat.format(getString("notEnoughSpacesIssue"), arguments));
		Iterator<SSpace> j = group.getSpaces().iterator();
		while (j.hasNext())
		{
			SSpace space = j.next();
			t.addEntity(space);
			t.assignDecisionState(space, DecisionState.INFORMATION);
		}
		SBuilding[] buildings =
		    getTargetModel().findAll(SBuilding.class);
		for (int z = 0; z < buildings.length; z++)
		{
			t.addEntity(buildings[z]);
		}
		t.setGeneratedComment(MessageFormat.format(
		    getString("notEnoughSpacesIssueComment"), arguments));
		ProblemCategory m = getCategory(arguments[0]);
		m.addIssue(t);
		m.setName(MessageFormat.format(getString("categoryName"), arguments));
	}

	private void reportTooManySpaces(RequirementGroup group)
	{
		AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();		
        Object[] arguments =
            { getProblemLabel(group), group.getDescription(hasClassification, hasSpaceType, hasSpaceName, hasSpaceNumber),
                af.format(group.getTargetArea()), pf.format(group.getTolerance()),
                String.valueOf(group.getFoundCount()),
                String.valueOf(group.getRequiredCount()),
                "(" + af.format(group.getMinArea()) + " - " + af.format(group.getMaxArea()) + ")" };
		// Unlike the not-enough case, only the group's spaces are attached, not the buildings.
		String id = "TooMany" + arguments[1];
		Problem t = createProblem(id, IssueSeverity.MAJOR);
		t.setName(MessageFormat.format(getString("tooManySpacesIssue"), arguments));
		Iterator<SSpace> j = group.getSpaces().iterator();
		while (j.hasNext())
		{
			SSpace space = j.next();
			t.addEntity(space);
			t.assignDecisionState(space, DecisionState.INFORMATION);
		}
		t.setGeneratedComment(MessageFormat.format(
		    getString("tooManySpacesIssueComment"), arguments));
		ProblemCategory m = getCategory(arguments[0]);
		m.addIssue(t);
		m.setName(MessageFormat.format(getString("categoryName"), arguments));
	}

	private void reportNoSpaces(RequirementGroup group)
	{
		AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();		
		Object[] arguments =
		    { getProblemLabel(group), group.getDescription(hasClassification, hasSpaceType, hasSpaceName, hasSpaceNumber),
		        af.format(group.getTargetArea()), pf.format(group.getTolerance()),
		        String.valueOf(group.getFoundCount()), String.valueOf(group.getRequiredCount()),
		        "(" + af.format(group.getMinArea()) + " - " + af.format(group.getMaxArea()) + ")" };
		// With no spaces to show, the problem is attached to every building in the target model.
		String id = "NoTypeAtAll" + arguments[1];
		Problem t = createProblem(id, IssueSeverity.MAJOR);
		t.setName(MessageFormat.format(getString("noSpacesIssue"), arguments));
		Entity[] buildings = getTargetModel().findAll(SBuilding.class);
		for (int z = 0; z < buildings.length; z++)
		{
			t.addEntity(buildings[z]);
		}
		t.setGeneratedComment(MessageFormat.format(getString("noSpacesIssueComment"),
				arguments));
		ProblemCategory m = getCategory(arguments[0]);
		m.addIssue(t);
		m.setName(MessageFormat.format(getString("categoryName"), arguments));
	}

	private void reportWrongSize(String label, Vector<SSpace> spaces)
	{
		AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
		SSpace o = spaces.firstElement();
		// Finds the smallest and largest area in square metres after rounding, so the message
		// shows one value when all agree and a range otherwise. For example, areas 10.5, 12 and 12
		// give the formatted range from 10.5 to 12.
		double minValue = Double.MAX_VALUE;
		double maxValue = 0;
		Enumeration<SSpace> t = spaces.elements();
		while (t.hasMoreElements())
		{
			SSpace space = t.nextElement();
			double value =
			    AreaUnitType.SQUARE_METER.getRoundedInternalValue(space.area
			        .getDoubleValue());
			if (value < minValue)
			{
				minValue = value;
			}
			if (value > maxValue)
			{
				maxValue = value;
			}
		}
		String s = af.format(minValue);
		if (maxValue > minValue)
		{
			s += " - " + af.format(maxValue);
		}
		// Describes the keys from the first space only, since the whole bucket shares one label;
		// the fourth argument is left empty.
		String spaceRequirements = describeSpaceRequirements(o);
		Object[] arguments =
		    { label, spaceRequirements, s, "", String.valueOf(spaces.size()) };
		// Both the problem id and the category key are derived from the label itself.
		String id = "NoRightArea" + label;
		Problem issue = createProblem(id, IssueSeverity.NORMAL);
		issue.setName(MessageFormat.format(getString("wrongSizeSpacesName"), arguments));
		t = spaces.elements();
		while (t.hasMoreElements())
		{
			SSpace space = t.nextElement();
			issue.addEntity(space);
		}
		issue.setGeneratedComment(MessageFormat.format(
		    getString("wrongSizeSpacesComment"), arguments));
		ProblemCategory m = getCategory(arguments[0]);
		m.addIssue(issue);
		m.setName(MessageFormat.format(getString("categoryName"), arguments));
	}

	private void groupSpacesBySize(RequirementGroup g, HashSet<SSpace> spaces)
	{
		// Collect the spaces that are already assigned to some requirement
		Enumeration<?> e = requirementGroups.elements();
		Vector<SSpace> spaceVector = new Vector<SSpace>();
		while (e.hasMoreElements())
		{
			RequirementGroup t = (RequirementGroup)e.nextElement();
			spaceVector.addAll(t.getSpaces());
		}
		HashSet<?> assignedSpaces = new HashSet<Object>(spaceVector);
		ArrayList<SSpace> otherMatchedSpaces = new ArrayList<SSpace>();
		Iterator<SSpace> t = spaces.iterator();
		while (t.hasNext())
		{
			SSpace s = t.next();
			if (!assignedSpaces.contains(s))
			{
				otherMatchedSpaces.add(s);
			}
		}
		// group the remaining accepted spaces by their rounded area
		HashMap<Double, Vector<SSpace>> parentMap = new HashMap<Double, Vector<SSpace>>();
		Iterator<SSpace> it = otherMatchedSpaces.iterator();
		while (it.hasNext())
		{
			SSpace s = it.next();
			if (isSpaceAccepted(s))
			{
			    double v =
			        UnitSettingPlugin.getInstance().getAreaFormat().getUnitType()
			            .getRoundedInternalValue(s.area.getDoubleValue());
				Double value = new Double(v);					
				Iterator<Double> it2 = parentMap.keySet().iterator();
				boolean matchFound = false;
				while (it2.hasNext())
				{
					Double a = it2.next();
					if (value.equals(a))
					{
						Vector<SSpace> l = parentMap.get(a);
						l.add(s);
						parentMap.put(a, l);
						matchFound = true;
						break;
					}
				}
				if (!matchFound)
				{
					Vector<SSpace> l = new Vector<SSpace>();
					l.add(s);
					parentMap.put(value, l);
				}
			}
		}
		Iterator<Double> keys = parentMap.keySet().iterator();
		while (keys.hasNext())
		{
			// create a new subgroup and report it
			Double key = keys.next();
			Vector<SSpace> l = parentMap.get(key);
			HashSet<SSpace> fitting = new HashSet<SSpace>();
			fitting.addAll(l);
			reportWrongSizeGroup(g, fitting, key.doubleValue());
		}
	}

	private void reportWrongSizeGroup(RequirementGroup group, HashSet<SSpace> spaceHash,
	    double area)
	{
		AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
		PercentFormat pf = UnitSettingPlugin.getInstance().getPercentFormat();        
		Object[] arguments =
		    { getProblemLabel(group),
		            group.getDescription(hasClassification, hasSpaceType, hasSpaceName, hasSpaceNumber),
		        af.format(group.getTargetArea()),
		        pf.format(group.getTolerance()),
		        String.valueOf(spaceHash.size()), String.valueOf(group.getRequiredCount()),
		        "(" + af.format(group.getMinArea()) + " - " + af.format(group.getMaxArea()) + ")",
		        af.format(area) };
		// The id joins the description and the area, so each size bucket becomes its own problem;
		// the area also serves as the sorter key.
		String id = "NoRightArea" + arguments[1] + area;
		Problem issue = createProblem(id, IssueSeverity.NORMAL);
		issue.setName(MessageFormat.format(getString("wrongSizeSpacesName2"), arguments));
		issue.addInvolvedEntities(spaceHash);
		issue.setGeneratedComment(MessageFormat.format(
        getString("wrongSizeSpacesComment2"), arguments));
		issue.setSorterKey(new Double(area));

		// category structure: category for constraint, and existing category (for
		// classification/spacetype) as a subcategory containing the extra category (area)

		Object parentCatName = arguments[0];
		// The parent category is keyed by the problem label and the subcategory by the description
		// prefixed with NoRightArea, so area problems of one group collect under one subcategory
		// name.
		String existingCatName = "NoRightArea" + arguments[1];
		ProblemCategory parentCat = getCategory(parentCatName);
		ProblemCategory existingCat = getCategory(existingCatName);
		parentCat.addSubCategory(existingCat);
		existingCat.addIssue(issue);
		parentCat.setName(MessageFormat.format(getString("categoryName"), arguments));
		existingCat.setName(MessageFormat.format(getString("wrongSizeSpacesName"), arguments));
	}

	private void reportInsufficientData(RequirementGroup group)
	{
		// Groups with all four keys blank produce no problem.
		if ((group.classification == null || group.classification.trim().length() == 0)
		    && (group.spaceType == null || group.spaceType.trim().length() == 0)
		    && (group.spaceName == null || group.spaceName.trim().length() == 0)
		    && (group.spaceNumber == null || group.spaceNumber.trim().length() == 0))
		{
			return;
		}
		// Only one missing column is named. A row with a count but no area names the target area
		// column, and a row with no count names the count column even if its area is missing too.
		String reqOrTarget = getString("columnNameReqCount"); 
		if (group.requiredCount >= 0)
		{
			// the required count is given, so the target area is the missing value
			reqOrTarget = getString("columnNameTargetArea");
		}
		Object[] arguments =
		    { group.getDescription(hasClassification, hasSpaceType, hasSpaceName, hasSpaceNumber),
		        reqOrTarget };
		String id = "insufficientData" + arguments[0];
		Problem t = createProblem(id, IssueSeverity.NORMAL);
		t.setName(MessageFormat.format(getString("insufficientDataName"), arguments));
		t.setGeneratedComment(MessageFormat.format(
		    getString("insufficientDataComment"), arguments));
		ProblemCategory m = getCategory("InsufficientData");
		m.addIssue(t);
		m.setName(getString("inSufficientDataCategoryName"));
	}

	private void reportExtraSpacesTotal(Vector<SSpace> spaces, String key, double areaSum)
	{
		// Creates one problem per space, with an id built from its label, filed under
		// totalExtraSpaces. Every problem from the same call gets the same comment, holding the
		// category key, the space count and the total area.
		Enumeration<SSpace> t = spaces.elements();
		while (t.hasMoreElements())
		{
			SSpace s = t.nextElement();
			String label = getSpaceLabel(s);
			// A blank label is replaced by the shared undefined-type text.
			if (label.trim().length() == 0)
			{
				label = ConstraintUtils.getUndefinedType();
			}
			Problem issue = createProblem(label + "totalExtra", IssueSeverity.NORMAL);
			issue.setName(label);
			issue.addEntity(s);
			ProblemCategory category = getCategory("totalExtraSpaces");
			category.addIssue(issue);
			category.setName(getString("extraSpacesCat"));
			AreaFormat af = UnitSettingPlugin.getInstance().getAreaFormat();
			Object[] arguments = { key, String.valueOf(spaces.size()), String.valueOf(af.format(areaSum)) };
			issue.setGeneratedComment(MessageFormat.format(getString("totalExtraSpacesIssueComment"), arguments));			
		}
	}
	
	private void reportExtraSpaces(Vector<SSpace> v)
	{
		// Files each space the same way as the aggregated variant, but under extraSpaces and
		// without a comment; checkIndividualSpaces adds the comments afterwards.
		Enumeration<SSpace> t = v.elements();
		while (t.hasMoreElements())
		{
			SSpace s = t.nextElement();
			String label = getSpaceLabel(s);
			if (label.trim().length() == 0)
			{
				label = ConstraintUtils.getUndefinedType();
			}
			Problem issue = createProblem(label + "extra", IssueSeverity.NORMAL);
			issue.setName(label);
			issue.addEntity(s);
			ProblemCategory m = getCategory("extraSpaces");
			m.addIssue(issue);
			m.setName(getString("extraSpacesCat"));
		}
	}

	private boolean hasCategory(String label)
	{
		// Linear search by display name over the rule's categories, which the report methods name
		// through setName.
		Iterator<Category> l = ((Collection<Category>)(Collection)getCategories()).iterator();
		while (l.hasNext())
		{
			Category e = l.next();
			if (e.getName().equals(label))
			{
				return true;
			}
		}
		return false;
	}

	private String getSpaceLabel(SSpace e)
	{
		// Builds the label from the key columns in use: the type, which is skipped when its raw
		// value is null and names are used too, and the name, joined by ' - '. With neither column
		// in use, or an empty result, the label is the type from getType(true).
		String label = "";
		if (hasSpaceType)
		{
			if (e.getType(false) == null)
			{
				if (!hasSpaceName)
				{
					label = e.getType(true);
				}
			}
			else
			{
				label = e.getType(true);
			}
		}
		if (hasSpaceName)
		{
			if (!label.isEmpty())
			{
				label += " - ";
			}
			label += e.name.getStringValue();
		}
		if (label.isEmpty())
		{
			return e.getType(true);
		}
		return label;
	}

	private Vector<SSpace> matchSpaces(String label, Vector<Object> groups,
	    Vector<SSpace> v)
	{
		// Returns the spaces that match some group by classification, type, name and number alone,
		// ignoring area; a space is added once for each group it matches. Unlike check, the type
		// is taken from getType(true).
		Vector<SSpace> matching = new Vector<SSpace>();
		ArrayList<Object> nonMatching = new ArrayList<Object>();
		Enumeration<SSpace> t = v.elements();
		while (t.hasMoreElements())
		{
			SSpace s = t.nextElement();
			String clazz = getClassificationOf(s);
			String type = s.getType(true);
			String name = s.name.getStringValue();
			String seq = s.spaceNumber.getStringValue();
			Enumeration<?> e = groups.elements();
			while (e.hasMoreElements())
			{
				RequirementGroup g = (RequirementGroup)e.nextElement();
				if (g.matches(clazz, type, name, seq))
				{
					matching.add(s);
				}
				else
				{
					nonMatching.add(s);
				}
			}
		}
		return matching;
	}

	private String describeSpaceRequirements(SSpace space)
	{
		// Joins one localized phrase per key column in use with ': ', so type and number in use
		// give the type phrase, then ': ', then the number phrase.
		String s = "";
		if (hasSpaceType)
		{
			s +=
			    getString("typeIs") + " "
			        + getString("isString") + " " + space.getType(true);
		}
		if (hasSpaceName)
		{
			if (!s.isEmpty())
			{
				s += ": ";
			}
			s +=
			    getString("nameIs") + " "
			        + getString("isString") + " " + space.name.getStringValue();
		}
		if (hasSpaceNumber)
		{
			if (!s.isEmpty())
			{
				s += ": ";
			}
			s +=
			    getString("numberIs") + " "
			        + getString("isString") + " " + space.spaceNumber.getStringValue();
		}
		return s;
	}

	@Override
	public boolean isEvaluationPossible()
	{
		// The rule is applicable only when the checked components contain at least one space.
		return ConstraintUtils.getComponentCount(getCheckedComponents(), SSpace.class) != 0;
	}

	public String getIrrelevantComment()
	{
		return ConstraintUtils.getCommonIrrelevantComment(new Class[] { SSpace.class });
	}

	private double toDouble(Object o)
	{
		// Used only when converting version 0 tables. Numbers are taken as they are and strings
		// are parsed with the default locale's format; null, any other type, or an unparsable
		// string gives 0.0.
		if (o instanceof Number)
		{
			return ((Number)o).doubleValue();
		}
		if (o instanceof Double)
		{
			return ((Double)o).doubleValue();
		}
		if (o instanceof String)
		{
			try
			{
				return NumberFormat.getInstance().parse((String)o)
				    .doubleValue();
			}
			catch (Exception e)
			{
				logger.error("Cannot read values from the table data", e);
			}
		}

		return 0.0;
	}

	public void convertDataSourceSolution(DataSourceSolution solution, TableParameter tp)
	{
		// Looks up each target column in the data source by its fixed reference name and copies
		// the rows into tp in the seven-column order that preCheck reads.
		ColumnReference classificationReference = solution.getColumnReference("SpaceClassi");
		ColumnReference typeReference = solution.getColumnReference("SpaceType");
		ColumnReference nameReference = solution.getColumnReference("SpaceName");
		ColumnReference numberReference = solution.getColumnReference("SpaceNumber");
		ColumnReference countReference = solution.getColumnReference("Count");
		ColumnReference targetAreaReference = solution.getColumnReference("TargetArea");
		ColumnReference toleranceReference = solution.getColumnReference("Tolerance");
		
		DefaultTableParameterModel originalTable = solution.getTableModel();
		DefaultTableParameterModel addedTable = tp.getTableModel();
		
		// Existing rows are removed first, so the table ends up holding only the converted rows.
		addedTable.setRowCount(0);
		
		for (int i =0; i < originalTable.getRowCount(); i++)
		{
		    String classification = (String) originalTable.getValueAt(i, classificationReference.getSourceColumn());
		    String type = (String) originalTable.getValueAt(i, typeReference.getSourceColumn());
		    String name = (String) originalTable.getValueAt(i, nameReference.getSourceColumn());
		    String spaceNumber = (String) originalTable.getValueAt(i, numberReference.getSourceColumn());
		    // The casts require the source cells to already hold Strings, an Integer and Doubles.
		    Integer count = (Integer) originalTable.getValueAt(i, countReference.getSourceColumn());
		    Double area = (Double) originalTable.getValueAt(i, targetAreaReference.getSourceColumn());
		    Double tolerance = (Double) originalTable.getValueAt(i, toleranceReference.getSourceColumn());
		    
			// A row is kept when the classification, type or name is non-blank, or when the number
			// is present at all, even if blank.
			if ((classification != null && classification.trim().length() != 0)
					|| (type != null && type.trim().length() != 0)
					|| (name != null && name.trim().length() != 0)
					|| (spaceNumber != null))
			{
				Vector<Object> row = new Vector<Object>();
				row.add(0, classification);
				row.add(1, type);
				row.add(2, name);
				row.add(3, spaceNumber);
				row.add(4, count);
				row.add(5, area);
				row.add(6, tolerance);
				addedTable.addRow(row);				
			}
		}
	}

	@Override
	public ConstraintParameter[] getControlParameters()
	{
		// Each of these six parameters is created in readObject when it is absent from the stream.
		return new ConstraintParameter[] { cpSpaceClassification, cpReqAmounts,
		    cpIndividualSpaceArea, cpCategorization, cpSpaceGroups, cpSpaceGroupTypes };
	}

	protected Class<? extends Entity> getCheckedClass()
	{
		return SSpace.class;
	}

	/**
	 * Customized setting panel to conditionally disable the table based on the state of an
     * EnumerationParameter. 
	 */
	@SuppressWarnings("serial")
    private class SpaceGroupTypesPanel extends TableParameterSettingPanel
	{
		/**
		 * Constructor for customized ParameterSettingPanel for TableParameter
		 * @param param The table parameter for the panel
		 */
        public SpaceGroupTypesPanel(TableParameter param)
        {
            super(param);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setEnabled(boolean b)
        {
            // Enabling is refused while 'ignore groups' is selected, so callers passing true
            // cannot turn the table on in that mode; disabling always passes through.
            if (b)
            {
                b = true;
                // force disabling of table
                if (cpSpaceGroups.getEnumValue().getSelectedItem()
                    .equals("ignore groups"))
                {
                    b = false;
                }
            }
            super.setEnabled(b);
        }

		public void addRow()
		{
			// New rows start with the pattern '*' rather than an empty cell, and parameter
			// listeners are notified after the row is added.
			String defaultSpaceGroupTypes =
			    "*";
			DefaultTableParameterModel model = cpSpaceGroupTypes.getTableModel();
			Vector<String> addedRow = new Vector<String>(1);
			addedRow.add(defaultSpaceGroupTypes);
			model.addRow(addedRow);
			notifyParameterChange();
		}
	}

	/**
	 * Count editor that refuses editing while individual space checking is off and hands back
	 * Integers, because preCheck casts column 4 to Integer.
	 */
	static class RequiredCountEditor extends FormattedCellEditor
	{
		private static final long serialVersionUID = 1L;

		private BooleanParameter cpIndividualSpaceArea;

		/**
		 * Creates a new cell editor.
		 */

		private RequiredCountEditor(final BooleanParameter cpIndividualSpaceArea)
		{
			super(createCountFormat());
			this.cpIndividualSpaceArea = cpIndividualSpaceArea;
		}

		private static DecimalFormat createCountFormat()
		{
			// No grouping separators and no fraction digits, so counts show as plain whole numbers
			// such as 1200.
			final DecimalFormat format = new DecimalFormat();
			format.setGroupingUsed(false);
			format.setMaximumFractionDigits(0);
			return format;
		}

		@Override
		public boolean isCellEditable(EventObject anEvent)
		{
			if (!cpIndividualSpaceArea.getBooleanValue())
			{
				return false;
			}
			return true;
		}

		@Override
		public Object getCellEditorValue()
		{
			final Object value = super.getCellEditorValue();
			if (value instanceof Number)
			{
				// Any parsed Number is narrowed with intValue, so a Long or a Double from the
				// format becomes an Integer.
				return new Integer(((Number)value).intValue());
			}
			else
			{
				return value;
			}
		}
	}

	@Override
	public EntityFilterInterface getEntityFilter()
	{
		// Returns this rule, so its accept method decides which entities reach check.
		return this;
	}

	@Override
	public boolean accept(Entity e)
	{
		// Casts to SSpace, so entities passed here must be spaces.
		return isSpaceAccepted((SSpace)e);
	}
}
