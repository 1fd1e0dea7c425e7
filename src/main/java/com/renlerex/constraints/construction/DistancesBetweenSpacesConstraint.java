/*
 * Checks building spaces against a table of requirement rows, each pairing a start-space
 * requirement, a destination-space requirement and a distance requirement. accept passes on only
 * those spaces that match the start column of some row. preCheck then reads the whole table to
 * decide whether a classification and a route graph are needed, and rebuilds the route graph under
 * the selected route generator. check repeats the start match for each space, collects matching
 * destination candidates and reports missing destinations, missing direct access, or distances
 * that are too far or too near. Reported problem keys and entity roles are later read back by
 * visualize. readObject rebuilds older serialized tables into the current three-column layout. The
 * cached weight getter is shared state that preCheck resets, so preCheck must run before check for
 * route distances to use the current generator.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.TableCellRequirement;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.TableCellRequirementArray;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.TableCellRequirementDialog;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.externaldataplugin.ColumnReference;
import com.renlerex.saf.plugins.externaldataplugin.DataSourceSolution;
import com.renlerex.saf.plugins.routeplugin.GraphComponent;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RoutePoint;
import com.renlerex.saf.plugins.routeplugin.graph.SpaceVertex;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.routeplugin.graph.visualizations.GeneratedRouteVisualizationTask;
import com.renlerex.saf.plugins.routeplugin.graph.weightgetters.RouteGraphEdgeWeightGetter;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.vecmath.Color3f;

/**
 * Checks direct access and distance requirements between spaces that match the
 * start and destination requirements of the requirement table.
 */

@ExtensionInterface
public class DistancesBetweenSpacesConstraint
	extends DefaultRule
	implements EntityFilterInterface
{
	/**
	 * The fixed stream identifier lets older serialized rules still load, and readObject then
	 * converts their layout.
	 */
	static final long serialVersionUID = -2801683670915150063L;

	// Cell requirement arrays for defining some default rule values for the table parameters
	private static final TableCellRequirementArray defaultSpaceRequirement =
		new TableCellRequirementArray(
			new TableCellRequirement[] {
				new TableCellRequirement("SPACE_USAGE", "spaceUsage", null),
				new TableCellRequirement("SPACE_TYPE", "spaceType", null),
				new TableCellRequirement("SPACE_NAME", "spaceName", null),
				new TableCellRequirement("SPACE_NUMBER", "spaceNumber", null) });

	/**
	 * The position of each entry fixes the index that check and describeDistanceRequirements read:
	 * 0 directAccess, 1 linearMeasurement, 2 inSameStorey, 3 maximumDistance, 4 minimumDistance.
	 * The values here seed a new requirement cell and are passed as the fallback source when check
	 * reads a row.
	 */
	private static final TableCellRequirementArray defaultDistanceRequirement =
		new TableCellRequirementArray(
			new TableCellRequirement[] {
				new TableCellRequirement("BOOLEAN", "directAccess", Boolean.FALSE),
				new TableCellRequirement(
					"BOOLEAN", "linearMeasurement", Boolean.FALSE),
				new TableCellRequirement("BOOLEAN", "inSameStorey", Boolean.TRUE),
				new TableCellRequirement(
					"LENGTH", "maximumDistance", new Double(5000)),
				new TableCellRequirement("LENGTH", "minimumDistance", new Double(0)) });

	// Column names for control parameter table.
	private static final String[] requirementColumnNames = { "start", "destination", "requirement" };

	/**
	 * Only the exact string "Metric" selects the metric generator, both in getWeightGetter and in
	 * the combo box renderer; any other selection uses the default generator.
	 */
	private static final String[] routeGeneratorNames = { "Default", "Metric" };

	// Control parameters
	private TableParameter cpSpaceRequirements =
		new TableParameter(this, "requiredLocations", requirementColumnNames);
	/**
	 * When this is off, space groups are skipped both as checked spaces in accept and as
	 * destination candidates in findCandidateSpaces.
	 */
	private BooleanParameter cpCheckSpaceGroups = new BooleanParameter(this, "checkSpaceGroups");
	private EnumerationParameter cpRouteGenerator =
		new EnumerationParameter(this, "cpRouteGenerator", routeGeneratorNames);
	/**
	 * Supplies attribute index 0 (usage) of every space; without a classification, that attribute
	 * is null for all spaces.
	 */
	private ClassificationParameter rpClassification =
		new ClassificationParameter(this, "rpClassification");

	/**
	 * Layout version of the requirement table; readObject converts any stream with a version below
	 * 3 and then stamps 3.
	 */
	private int versionInStream = 3;

	/**
	 * Transient, so it is null after deserialization and is rebuilt on first use; preCheck clears
	 * it so that a changed generator selection takes effect on the next run.
	 */
	private transient RouteGraphEdgeWeightGetter weightGetter = null;

	/**
	 * Parallel to the four entries of defaultSpaceRequirement and to the attribute columns of
	 * getSpaceAttrValue, so index i labels the same attribute everywhere.
	 */
	private static final String[] requirementLabelKeys =
		{ "usageIs", "typeIs", "nameIs", "numberIs" };

	// Colors for visualization
	private static final Color3f startColor = new Color3f(0.8f, 0.4f, 0.6f);
	private static final Color3f destinationColor = new Color3f(0.4f, 0.6f, 0.8f);

	/**
	 * Deserialization does not run this constructor or the field initializers, which is why
	 * readObject recreates missing parameters and sets the data source requirement again.
	 */
	public DistancesBetweenSpacesConstraint()
	{
		super();
		cpSpaceRequirements.setDataSourceRequirement( DataSourceRequirements.SPACE_DISTANCES );
	}

	/**
	 * Builds the getter lazily from the current route generator selection and keeps it until
	 * weightGetter is set back to null. preCheck, measureDistance and visualize all install this
	 * same instance as the route graph weight getter, so route lengths are measured under a single
	 * generator.
	 */
	private RouteGraphEdgeWeightGetter getWeightGetter()
	{
		if (weightGetter == null) {
			RouteGenerator routeGenerator;
			if ("Metric".equals(cpRouteGenerator.getEnumValue().getSelectedItem())) {
				routeGenerator = RoutePlugin.getInstance().getMetricRouteGenerator();
			} else {
				routeGenerator = RoutePlugin.getInstance().getDefaultRouteGenerator();
			}
			weightGetter = new RouteGraphEdgeWeightGetter(routeGenerator);
			weightGetter.setWeightForOtherEdges(100000.0);
		}
		return weightGetter;
	}

	/**
	 * Both accept and check cast their entity to SSpace, and they rely on this checked class for
	 * that cast to hold.
	 */
	protected Class<? extends Entity> getCheckedClass()
	{
		return SSpace.class;
	}

	/**
	 * @see com.renlerex.sae.redox.EntityFilterInterface#accept(Entity)
	 */
	@Override
	public boolean accept(Entity e)
	{
		// Returns true only for a space that passes the space-group test and matches the start
		// column of at least one row. check repeats the same match to find which rows apply.
		SSpace checkedSpace = (SSpace) e;

		// Space groups are skipped unless checking space groups is enabled.
		if (!cpCheckSpaceGroups.getBooleanValue() && checkedSpace.isSpaceGroup()) {
			return false;
		}

		String[] checkedSpaceAttrValues = getSpaceAttributes(checkedSpace);

		// Find matching requirements for selected space
		int matchingRequirementRows[] = findMatchingRequirementRows(checkedSpaceAttrValues, 0);
		if (matchingRequirementRows.length == 0) {
			return false; // No matching requirement
		}
		return true;
	}

	@Override
	public EntityFilterInterface getEntityFilter()
	{
		return this;
	}

	/**
	 * Shows the requirement cells as descriptive text and routes editing through a separate
	 * dialog, because the table model itself is made read-only.
	 */
	protected void initUiComponents()
	{
		cpRouteGenerator.setRenderer(new RouteGeneratorComboBoxRenderer());

		JTable table = cpSpaceRequirements.getTable();
		// Use separate dialog for editing requirements.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				handleTableDoubleClick(e);
			}
		});
		DefaultTableParameterModel tableModel = cpSpaceRequirements.getTableModel();
		// Not editable so that we don't get the default editor.
		tableModel.setEditable(false);
		// Declaring all three columns as TableCellRequirementArray makes the single default
		// renderer registered below apply to every column.
		tableModel.setColumnClass(0, TableCellRequirementArray.class);
		tableModel.setColumnClass(1, TableCellRequirementArray.class);
		tableModel.setColumnClass(2, TableCellRequirementArray.class);
		table.setDefaultRenderer(TableCellRequirementArray.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				// A cell that is not an array, such as the null distance cell left by
				// convertDataSourceSolution, falls through to plain default rendering. Columns 0
				// and 1 are rendered as space descriptions and column 2 as a distance description.
				if (value instanceof TableCellRequirementArray) {
					TableCellRequirementArray requirementArray = null;
					if (column == 0 || column == 1) {
						requirementArray = (TableCellRequirementArray) value;
						value = describeSpaceRequirements(requirementArray);
					} else if (column == 2) {
						requirementArray = (TableCellRequirementArray) value;
						value = describeDistanceRequirements(requirementArray);
					}
				}
				return super.getTableCellRendererComponent(
					table,
					value,
					isSelected,
					hasFocus,
					row,
					column);
			}
		});
	}

	/**
	 * Reacts only to a left-button double click. Editing is refused while a data source solution
	 * is attached, because convertDataSourceSolution fills the table from that source instead.
	 */
	private void handleTableDoubleClick(MouseEvent e)
	{
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
			if (cpSpaceRequirements.getDataSourceSolution() != null) {
				return;
			}
			JTable table = cpSpaceRequirements.getTable();
			int column = table.getSelectedColumn();
			int row = table.getSelectedRow();
			// An empty cell opens the dialog preset with the defaults for its column. If any other
			// column is selected, the title stays null and no dialog is shown. The cell is written
			// only after OK, and Cancel leaves it unchanged.
			if (row >= 0 && row < table.getRowCount()) {
				// Get the requirement for the selection.
				TableCellRequirementArray requirementArray =
					(TableCellRequirementArray) table.getValueAt(row, column);

				String title = null;
				if (column == 0) {
					title = getString("StartSpace");
					if (requirementArray == null) {
						requirementArray = defaultSpaceRequirement;
					}
				} else if (column == 1) {
					title = getString("DestinationSpace");
					if (requirementArray == null) {
						requirementArray = defaultSpaceRequirement;
					}
				} else if (column == 2) {
					title = getString("Requirements");
					if (requirementArray == null) {
						requirementArray = defaultDistanceRequirement;
					}
				}
				if (title != null) {
					Classification classification = rpClassification.getClassification();
					TableCellRequirementDialog dialog = new TableCellRequirementDialog(
						title,
						requirementArray,
						classification,
						getResourceBundle());
					Ui.centerInContainer(dialog, table);
					dialog.setVisible(true);
					// The cell is changed only when the dialog reports OK.
					if (dialog.getButton() == OkCancelDialog.OK) {
						table.setValueAt(dialog.getValue(), row, column);
					}
				}
			}
		}
	}

	/**
	 * Evaluation needs at least one requirement row and at least one checked SSpace.
	 * getIrrelevantComment explains whichever condition fails, testing the table first.
	 */
	@Override
	public boolean isEvaluationPossible()
	{
		return !ConstraintUtils.isEmpty(cpSpaceRequirements)
			&& ConstraintUtils.getComponentCount(getCheckedComponents(), SSpace.class) != 0;
	}

	public String getIrrelevantComment()
	{
		if (ConstraintUtils.isEmpty(cpSpaceRequirements)) {
			return ConstraintUtils.getCommonIrrelevantComment(cpSpaceRequirements);
		}
		return ConstraintUtils.getCommonIrrelevantComment(new Class[] { SSpace.class });
	}

	/**
	 * Column 0 is the classification of the space and stays null when no classification is
	 * selected; columns 1 to 3 are its type, name and number. Any other column trips the assertion
	 * and yields null.
	 */
	private String getSpaceAttrValue(SSpace space, int attrColumn)
	{
		String attrValue = null;
		switch (attrColumn) {
			case 0:
				Classification classification = rpClassification.getClassification();
				if (classification != null) {
					attrValue = classification.getClassification(space);
				}
				break;
			case 1:
				attrValue = space.getType(false);
				break;
			case 2:
				attrValue = space.name.getStringValue();
				break;
			case 3:
				attrValue = space.spaceNumber.getStringValue();
				break;
			default:
				assert false;
				break;
		}
		return attrValue;
	}

	private String[] getSpaceAttributes(SSpace space)
	{
		return new String[] { getSpaceAttrValue(space, 0), getSpaceAttrValue(space, 1),
			getSpaceAttrValue(space, 2), getSpaceAttrValue(space, 3) };
	}

	/**
	 * Collects the rows whose cell in the given column matches the attributes, skipping null
	 * cells. Row indices go into an array as long as the table and are then cropped; for example,
	 * if rows 1 and 3 of a five-row table match, the result is [1, 3]. Both callers pass column 0,
	 * the start requirement.
	 */
	private int[] findMatchingRequirementRows(String[] spaceAttributes, int column)
	{
		DefaultTableParameterModel tableModel = cpSpaceRequirements.getTableModel();
		int[] matchingRequirementRows = new int[tableModel.getRowCount()];
		int matchingRequirements = 0;
		for (int requirementRow = 0; requirementRow < tableModel.getRowCount(); requirementRow++) {
			TableCellRequirementArray requirementArray =
				(TableCellRequirementArray) tableModel.getValueAt(requirementRow, column);
			if (requirementArray != null && requirementArray.matches(spaceAttributes)) {
				matchingRequirementRows[matchingRequirements++] = requirementRow;
			}
		}

		// Create a cropped array with just the matching requirements
		int[] matchingReqsCroppedArray = new int[matchingRequirements];
		System.arraycopy(matchingRequirementRows, 0, matchingReqsCroppedArray, 0, matchingRequirements);
		return matchingReqsCroppedArray;
	}

	/**
	 * Makes one pass over the rows to decide two things. A classification is needed once any start
	 * or destination usage entry is not the match-any string. A route graph is needed once any
	 * distance cell holds an explicit FALSE for linearMeasurement. This read does not use the
	 * defaults, so a null entry does not trigger the graph.
	 */
	@Override
	public void preCheck()
	{
		boolean needsClassification = false;
		boolean needsRoomGraph = false;
		DefaultTableParameterModel tableModel = cpSpaceRequirements.getTableModel();
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			TableCellRequirementArray requrementStartSpace =
				(TableCellRequirementArray) tableModel.getValueAt(r, 0);
			TableCellRequirementArray requirementEndSpace =
				(TableCellRequirementArray) tableModel.getValueAt(r, 1);
			TableCellRequirementArray requirementDistance =
				(TableCellRequirementArray) tableModel.getValueAt(r, 2);
			if (!needsClassification) {
				if (requrementStartSpace != null
					&& !ConstraintUtils.isMatchAnyString(requrementStartSpace.getRequirement(0).getValue()))
				{
					needsClassification = true;
				}
				if (requirementEndSpace != null
					&& !ConstraintUtils.isMatchAnyString(requirementEndSpace.getRequirement(0).getValue()))
				{
					needsClassification = true;
				}
			}
			if (!needsRoomGraph && requirementDistance != null) {
				if (Boolean.FALSE.equals(requirementDistance.getValue(1))) {
					needsRoomGraph = true;
				}
			}
		}
		if (needsClassification && rpClassification.getClassification() == null) {
			ProblemFactory.createMissingClassificationProblem(this, rpClassification);
		}
		// The weight getter is cleared before the graph is calculated, so the graph and the
		// generated routes use the generator currently selected.
		weightGetter = null;
		if (needsRoomGraph) {
			RouteGraph.setWeightGetter(getWeightGetter());
			RoutePlugin.getInstance().calculateRouteGraph();
			RoutePlugin.getInstance().generateRoutes(getWeightGetter().getRouteGenerator());
		}
	}

	/**
	 * Handles one checked space for every row whose start column matches it. A row is skipped if
	 * any of its three cells is null, which is the case for the rows created by
	 * convertDataSourceSolution.
	 */
	public void check(Entity e)
	{
		SSpace checkedSpace = (SSpace) e;

		String[] startAttributes = getSpaceAttributes(checkedSpace);
		int[] matchingRequirementRows = findMatchingRequirementRows(startAttributes, 0);
		if (matchingRequirementRows.length == 0) {
			return; // No matching requirement found
		}
		DefaultTableParameterModel tableModel = cpSpaceRequirements.getTableModel();
		for (int i = 0; i < matchingRequirementRows.length; i++) {
			TableCellRequirementArray startSpaceRequirement =
				(TableCellRequirementArray) tableModel.getValueAt(matchingRequirementRows[i], 0);
			TableCellRequirementArray endSpaceRequirement =
				(TableCellRequirementArray) tableModel.getValueAt(matchingRequirementRows[i], 1);
			TableCellRequirementArray distanceRequirementArray =
				(TableCellRequirementArray) tableModel.getValueAt(matchingRequirementRows[i], 2);
			if (startSpaceRequirement == null
				|| endSpaceRequirement == null
				|| distanceRequirementArray == null)
			{
				continue;
			}
			// Each entry is read with defaultDistanceRequirement as its fallback source.
			// routeRequired holds the linearMeasurement entry, so true means straight-line
			// distance, and it is passed on as isLinearMeasure.
			boolean directAccess =
				(Boolean) distanceRequirementArray.getValue(
					0,
					defaultDistanceRequirement);
			boolean isSameStorey =
				(Boolean) distanceRequirementArray.getValue(
					2,
					defaultDistanceRequirement);
			boolean routeRequired =
				(Boolean) distanceRequirementArray.getValue(
					1,
					defaultDistanceRequirement);
			// Math.abs makes a negative limit count as positive, so -300 acts as 300. A limit of 0
			// turns that check off.
			double maxDistance = Math
				.abs(
					((Number) distanceRequirementArray.getValue(
						3,
						defaultDistanceRequirement)).doubleValue());
			double minDistance = Math
				.abs(
					((Number) distanceRequirementArray.getValue(
						4,
						defaultDistanceRequirement)).doubleValue());

			// Restrict the search to the storey of the checked space if required
			SBuildingStorey storey = null;
			// If the storey object of the space is not an SBuildingStorey, storey stays null and
			// the whole model is searched instead.
			if (isSameStorey) {
				SEntity storeyObj = ConstructionUtils.getStoreyObject(checkedSpace);
				if (storeyObj instanceof SBuildingStorey) {
					storey = (SBuildingStorey) storeyObj;
				}
			}

			// Find the candidate room(s)
			SSpace[] candidateSpaces = findCandidateSpaces(endSpaceRequirement, storey, checkedSpace);

			// A requirement that sets only a minimum distance is met when no destination exists,
			// so it is not reported here. With direct access and no candidates, a missing-space
			// issue is raised and reportNoDirectAccess also raises its own issue, because an empty
			// candidate list finds no shared end point.
			if (candidateSpaces.length == 0 && (maxDistance > 0 || directAccess)) {
				reportNoRequiredSpaces(checkedSpace, endSpaceRequirement, storey);
			}

			// Direct access replaces both distance checks for this row.
			if (directAccess) {
				reportNoDirectAccess(checkedSpace, candidateSpaces, startSpaceRequirement, endSpaceRequirement);
			} else {
				// Check space distances
				if (maxDistance > 0) {
					reportMaxDistanceViolation(
						checkedSpace,
						candidateSpaces,
						startSpaceRequirement,
						endSpaceRequirement,
						maxDistance,
						routeRequired);
				}
				if (minDistance > 0) {
					reportMinDistanceViolation(
						checkedSpace,
						candidateSpaces,
						startSpaceRequirement,
						endSpaceRequirement,
						minDistance,
						routeRequired);
				}
			}
		} // End for all matching requirements
	}

	/**
	 * Candidates are the spaces the storey contains through SContains, or every SSpace in the
	 * target model when no storey applies. The checked space itself is always excluded, and space
	 * groups are excluded unless group checking is on.
	 */
	private SSpace[] findCandidateSpaces(
		TableCellRequirementArray endSpaceRequirement,
		SBuildingStorey storey,
		SSpace checkedSpace)
	{
		ArrayList<SSpace> candidateSpaces = new ArrayList<SSpace>();
		if (storey != null) {
			candidateSpaces.addAll(
				storey.getRelated(SContains.class, true, SSpace.class));
		} else {
			// Try all spaces in the model
			Enumeration<SSpace> allSpaces = getTargetModel().getEntities(SSpace.class);
			while (allSpaces.hasMoreElements()) {
				candidateSpaces.add(allSpaces.nextElement());
			}
		}

		// Filter the candidate spaces according to the end space requirement
		ArrayList<SSpace> requiredSpaces = new ArrayList<SSpace>();
		for (SSpace candidateSpace : candidateSpaces) {
			if (candidateSpace == checkedSpace) {
				continue;
			}
			// Space groups are skipped if the control parameter for checking them is not set.
			if (candidateSpace.isSpaceGroup() && !cpCheckSpaceGroups.getBooleanValue()) {
				continue;
			}
			String[] candidateSpaceAttributes = getSpaceAttributes(candidateSpace);
			if (endSpaceRequirement.matches(candidateSpaceAttributes)) {
				requiredSpaces.add(candidateSpace);
			}

		}
		return requiredSpaces.toArray(new SSpace[requiredSpaces.size()]);
	}

	/**
	 * Joins the non-null requirement entries as label, " = ", value, separated by ": ". For
	 * example, the values {null, "Office", null, "101"} give the typeIs label = Office: the
	 * numberIs label = 101. Null entries are left out entirely.
	 */
	private String describeSpaceRequirements(TableCellRequirementArray requirementArray)
	{
		// Describes the class, type, name and number, etc. requirements of a space.
		Serializable[] values = requirementArray.getValues();
		StringBuilder spaceReqDescription = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				if (spaceReqDescription.length() > 0) {
					spaceReqDescription.append(": ");
				}
				spaceReqDescription.append(getString(requirementLabelKeys[i]));
				spaceReqDescription.append(" = ");
				if (values[i] != null) {
					spaceReqDescription.append(values[i]);
				} else {
					spaceReqDescription.append(ConstraintUtils.getUndefinedType());
				}
			}
		}
		return spaceReqDescription.toString();
	}

	/**
	 * When direct access is set, only its label is shown. Otherwise the text lists the same-storey
	 * label if set, then either the straight-line or the route label, then the maximum and minimum
	 * limits if above 0, all joined by ", ". For example, same storey true, linear false, max 5000
	 * and min 0 give the storey label, the route label and the maximum with 5000 formatted as a
	 * length.
	 */
	private String describeDistanceRequirements(TableCellRequirementArray requirementArray)
	{
		// Describes the distance requirements between spaces.
		Boolean dirAccess = (Boolean) requirementArray.getValue(0);
		Boolean isSameStorey = (Boolean) requirementArray.getValue(2);
		Boolean linearMeasureRequired = (Boolean) requirementArray.getValue(1);
		Number max = (Number) requirementArray.getValue(3);
		Number min = (Number) requirementArray.getValue(4);

		StringBuilder spaceDistReqDescription = new StringBuilder();
		if (dirAccess != null && dirAccess) {
			spaceDistReqDescription.append(getString("directAccessIs"));
		} else {
			LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
			if (isSameStorey != null && isSameStorey) {
				spaceDistReqDescription.append(getString("inSameStoreyIs"));
			}
			if (linearMeasureRequired != null && linearMeasureRequired) {
				if (spaceDistReqDescription.length() > 0) {
					spaceDistReqDescription.append(", ");
				}
				spaceDistReqDescription.append(getString("directDistanceIs"));
			} else {
				if (spaceDistReqDescription.length() > 0) {
					spaceDistReqDescription.append(", ");
				}
				spaceDistReqDescription.append(getString("routeIs"));
			}
			if (max != null && max.doubleValue() > 0) {
				if (spaceDistReqDescription.length() > 0) {
					spaceDistReqDescription.append(", ");
				}
				spaceDistReqDescription.append(getString("maximumDistance", new Object[] { lengthFormat.format(max) }));
			}
			if (min != null && min.doubleValue() > 0) {
				if (spaceDistReqDescription.length() > 0) {
					spaceDistReqDescription.append(", ");
				}
				spaceDistReqDescription.append(getString("minimumDistance", new Object[] { lengthFormat.format(min) }));
			}
		}
		return spaceDistReqDescription.toString();
	}

	/**
	 * Uses the same labels as describeSpaceRequirements, but for each non-null requirement entry
	 * it prints the attribute the space actually has. A null attribute is shown as the undefined
	 * type, so the message shows what matched.
	 */
	private String describeSpaceRequirementMatch(SSpace space, TableCellRequirementArray requirementArray)
	{
		// Describes the matching space class, type, name and number.
		String[] spaceAttributes = getSpaceAttributes(space);
		Serializable[] values = requirementArray.getValues();

		StringBuilder spaceReqMatchDescription = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				if (spaceReqMatchDescription.length() > 0) {
					spaceReqMatchDescription.append(": ");
				}
				spaceReqMatchDescription.append(getString(requirementLabelKeys[i]));
				spaceReqMatchDescription.append(" = ");
				if (spaceAttributes[i] != null) {
					spaceReqMatchDescription.append(spaceAttributes[i]);
				} else {
					spaceReqMatchDescription.append(ConstraintUtils.getUndefinedType());
				}
			}
		}
		return spaceReqMatchDescription.toString();
	}

	/**
	 * The subcategory key embeds the destination description, so each distinct destination
	 * requirement gets its own subcategory. The problem key also adds the space, so each space
	 * gets its own key under that subcategory. The comment text refers to either the storey or the
	 * whole model.
	 */
	private void reportNoRequiredSpaces(
		SSpace space, TableCellRequirementArray endSpaceRequirement, SBuildingStorey storey)
	{
		// Report that no space for this requirement exists.
		Object[] parameters =
			new Object[] {
				describeSpaceRequirements(endSpaceRequirement),
				space.getDisplayName(),
				(storey != null) ? storey.getDisplayName() : "" };
		String mainCatKey = "noReqSpaces";
		String subCatKey = mainCatKey + parameters[0];
		Problem issue =
			createProblem(subCatKey + space.toString(), IssueSeverity.NORMAL);
		issue.setName(parameters[1].toString());
		issue.addEntity(space);
		issue.setGeneratedComment(
			getString(
				(storey != null) ? "issueNoSpacesInStoreyComment" : "issueNoSpacesInModelComment",
				parameters));
		ProblemCategory category = getCategory(mainCatKey);
		ProblemCategory subCategory = getSubCategory(subCatKey, category);
		subCategory.addIssue(issue);
		subCategory.setName(parameters[0].toString());
		category.setName(getString("categoryNameNoSpaces"));
	}

	/**
	 * Two spaces count as directly connected when they share a route end point, and one such
	 * candidate is enough to pass. The parameter array keeps the same six positions as the
	 * distance reports, with an empty string in the distance slot, so the subCatName and comment
	 * templates can use the same indices.
	 */
	private void reportNoDirectAccess(
		SSpace checkedSpace,
		SSpace[] candidateSpaces,
		TableCellRequirementArray startSpaceRequirement,
		TableCellRequirementArray endSpaceRequirement)
	{
		boolean hasAdjacentSpace = false;
		for (int i = 0; i < candidateSpaces.length; i++) {
			if (hasSharedEndPoint(checkedSpace, candidateSpaces[i])) {
				// Match
				hasAdjacentSpace = true;
				break;
			}
		}
		if (hasAdjacentSpace) {
			return;
		}
		Object[] parameters =
			new Object[] {
				describeSpaceRequirementMatch(checkedSpace, startSpaceRequirement),
				describeSpaceRequirements(endSpaceRequirement),
				checkedSpace.getDisplayName(),
				describeSpaceRequirements(endSpaceRequirement),
				"",
				getString("directAccessIs") };
		String mainCatKey = "noDirectAccess";
		String subCatKey = mainCatKey + parameters[0] + parameters[1] + parameters[5];
		Problem issue =
			createProblem(
				subCatKey + checkedSpace.toString(),
				IssueSeverity.MAJOR);
		issue.setName(checkedSpace.getDisplayName());
		issue.addEntity(checkedSpace);
		// Candidates are attached with the INFORMATION decision state. visualize relies on this to
		// tell destination spaces from the start space.
		for (int i = 0; i < candidateSpaces.length; i++) {
			issue.addEntity(candidateSpaces[i]);
			issue.assignDecisionState(candidateSpaces[i], DecisionState.INFORMATION);
		}
		issue.setGeneratedComment(
			getString("issueNoDirectAccessComment", parameters));
		ProblemCategory category = getCategory(mainCatKey);
		ProblemCategory subCategory = getSubCategory(subCatKey, category);
		subCategory.addIssue(issue);
		subCategory.setName(getString("subCatName", parameters));
		category.setName(getString("categoryNameNoDirectAccess"));
	}

	/**
	 * Passes as soon as one candidate lies within the limit; otherwise minDist holds the nearest
	 * distance measured. A candidate with no route measures Double.MAX_VALUE, so if no candidate
	 * is reachable or none exists, nothing is reported here.
	 */
	private void reportMaxDistanceViolation(
		SSpace checkedSpace,
		SSpace[] requiredSpaces,
		TableCellRequirementArray startSpaceRequirement,
		TableCellRequirementArray endSpaceRequirement,
		double maxDistance,
		boolean isLinearMeasure)
	{
		boolean hasMatchingStorey = false;
		double minDist = Double.MAX_VALUE;
		for (int i = 0; i < requiredSpaces.length; i++) {
			double dist = measureDistance(checkedSpace, requiredSpaces[i], !isLinearMeasure);
			if (dist <= maxDistance) {
				hasMatchingStorey = true;
				break;
			}
			minDist = Math.min(minDist, dist);
		}
		if (minDist < Double.MAX_VALUE && !hasMatchingStorey) {
			LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
			Object[] parameters =
				new Object[] {
					describeSpaceRequirementMatch(checkedSpace, startSpaceRequirement),
					describeSpaceRequirements(endSpaceRequirement),
					checkedSpace.getDisplayName(),
					describeSpaceRequirements(endSpaceRequirement),
					lengthFormat.format(maxDistance),
					getString(isLinearMeasure ? "directDistanceIs" : "routeIs") };

			// The "direct" or "route" prefix begins the problem key, and visualize uses that
			// prefix to choose between drawing straight lines and drawing routes.
			String mainCatKey = ((isLinearMeasure) ? "direct" : "route");
			String subCatKey = "maxDistance" + parameters[0] + parameters[1] + parameters[5];
			Problem issue =
				createProblem(
					mainCatKey + subCatKey + "maxDistance" + checkedSpace.toString(),
					IssueSeverity.NORMAL);
			issue.setSorterKey(new Double(minDist));
			// With a limit of 5000, a nearest distance of 5400 (below 5500) is MINOR, 12000 (above
			// 10000) is MAJOR, and 8000 stays NORMAL. The sorter key is the nearest distance
			// itself.
			if (minDist < 1.1 * maxDistance) {
				// Less than 10% over the limit; -> minor.
				issue.setSeverity(IssueSeverity.MINOR);
			} else if (minDist > 2 * maxDistance) {
				// More than twice the limit; -> major
				issue.setSeverity(IssueSeverity.MAJOR);
			}
			issue.setName(checkedSpace.getDisplayName() + " " + lengthFormat.format(minDist));
			issue.addEntity(checkedSpace);
			for (int i = 0; i < requiredSpaces.length; i++) {
				issue.addEntity(requiredSpaces[i]);
				issue.assignDecisionState(requiredSpaces[i], DecisionState.INFORMATION);
			}
			String comment =
				getString("issueTooFarAwayComment", parameters);
			if (minDist < Double.MAX_VALUE) {
				comment += " " + getString("issueDistanceToNearest", new Object[] { lengthFormat.format(minDist) });
			}
			issue.setGeneratedComment(comment);
			ProblemCategory category = getCategory("maxDistance");
			ProblemCategory subCategory = getSubCategory(subCatKey, category);
			subCategory.addIssue(issue);
			subCategory.setName(getString("subCatName", parameters));
			category.setName(getString("categoryNameTooFar"));
		}
	}

	/**
	 * Raises one issue for each candidate closer than the limit, with that candidate as its only
	 * information entity. minDist is a running minimum over the violators found so far, so each
	 * issue's name, severity and comment use the smallest distance seen up to that candidate, not
	 * necessarily that candidate's own distance.
	 */
	private void reportMinDistanceViolation(
		SSpace checkedSpace,
		SSpace[] requiredSpaces,
		TableCellRequirementArray startSpaceRequirement,
		TableCellRequirementArray endSpaceRequirement,
		double minDistance,
		boolean isLinearMeasure)
	{
		double minDist = Double.MAX_VALUE;
		for (int i = 0; i < requiredSpaces.length; i++) {
			double dist = measureDistance(checkedSpace, requiredSpaces[i], !isLinearMeasure);
			if (dist >= minDistance) {
				continue; // Ok
			}
			LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
			Object[] parameters =
				new Object[] {
					describeSpaceRequirementMatch(checkedSpace, startSpaceRequirement),
					describeSpaceRequirements(endSpaceRequirement),
					checkedSpace.getDisplayName(),
					describeSpaceRequirements(endSpaceRequirement),
					lengthFormat.format(minDistance),
					getString(isLinearMeasure ? "directDistanceIs" : "routeIs") };

			minDist = Math.min(minDist, dist);
			String mainCatKey = ((isLinearMeasure) ? "direct" : "route");
			String subCatKey =
				"minDistance" + parameters[0] + parameters[1] + parameters[5];
			Problem issue =
				createProblem(
					mainCatKey + subCatKey + "minDistance" + checkedSpace.toString(),
					IssueSeverity.NORMAL);
			// The sorter key is negated, so nearer spaces get larger keys. The severity comes from
			// the ratio to the limit: with a limit of 1000, 950 (0.95) is MINOR, 400 (0.4) is
			// MAJOR and 700 stays NORMAL.
			issue.setSorterKey(new Double(-minDist));
			if ((minDist / minDistance) > 0.9) {
				issue.setSeverity(IssueSeverity.MINOR);
			} else if ((minDist / minDistance) < 0.5) {
				issue.setSeverity(IssueSeverity.MAJOR);
			}
			issue.setName(checkedSpace.getDisplayName() + " " + lengthFormat.format(minDist));
			issue.addEntity(checkedSpace);
			issue.addEntity(requiredSpaces[i]);
			issue.assignDecisionState(requiredSpaces[i], DecisionState.INFORMATION);
			String comment =
				getString("issueTooNearComment", parameters);
			if (minDist < Double.MAX_VALUE) {
				comment += " " + getString("issueDistanceToNearest", new Object[] { lengthFormat.format(minDist) });
			}
			issue.setGeneratedComment(comment);
			ProblemCategory category = getCategory("minDistance");
			ProblemCategory subCategory = getSubCategory(subCatKey, category);
			subCategory.addIssue(issue);
			subCategory.setName(getString("subCatName", parameters));
			category.setName(getString("categoryNameTooNear"));
		}
	}

	/**
	 * Compares every end point of the first space with every end point of the second using equals,
	 * and returns true at the first shared point.
	 */
	private boolean hasSharedEndPoint(SSpace space1, SSpace space2)
	{
		RouteEndPoint[] spaceEndPoints1 = RoutePlugin.getInstance().getEndPoints(space1);
		RouteEndPoint[] spaceEndPoints2 = RoutePlugin.getInstance().getEndPoints(space2);

		for (int i = 0; i < spaceEndPoints1.length; i++) {
			for (int j = 0; j < spaceEndPoints2.length; j++) {
				if (spaceEndPoints1[i].equals(spaceEndPoints2[j])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Route mode returns 0 when both spaces resolve to the same vertex object, including when both
	 * lookups return null. Otherwise it returns the length of the shortest route under the
	 * installed weight getter, or Double.MAX_VALUE when there is no route. Straight-line mode
	 * hands GeomUtils.distance two throwaway points; visualize reuses that call to get the points
	 * the line is drawn between.
	 */
	private double measureDistance(SSpace space1, SSpace space2, boolean isRouteDistance)
	{
		double dist = Double.MAX_VALUE;
		if (isRouteDistance) {
			SpaceVertex spaceVertex1 =
				RoutePlugin.getInstance().getGraphComponent().getSpaceVertex(space1);
			SpaceVertex spaceVertex2 =
				RoutePlugin.getInstance().getGraphComponent().getSpaceVertex(space2);
			if (spaceVertex1 == spaceVertex2) {
				dist = 0.0;
			} else {
				RouteGraph.setWeightGetter(getWeightGetter());
				Route shortestRoute =
					RoutePlugin.getInstance().getGraph().getShortestRoute(
						spaceVertex1,
						spaceVertex2);
				if (shortestRoute != null) {
					double routeLength = shortestRoute.getLength(getWeightGetter().getRouteGenerator());
					if (routeLength < dist) {
						dist = routeLength;
					}
				}
			}
		} else {
			// Measure the direct distance
			dist = GeomUtils.distance(space1, space2, new Point(), new Point());
		}
		return dist;
	}

	/**
	 * Replaces all table rows with one row per source row, building the start requirement from the
	 * SpaceClassification1, SpaceType1, SpaceName1 and SpaceNumber1 columns and the destination
	 * requirement from the matching columns ending in 2. Each distance cell is left null, and
	 * check skips rows with a null cell.
	 */
	public void convertDataSourceSolution(
		DataSourceSolution dataSourceSolution, TableParameter tableParameter)
	{
		ColumnReference spaceTypeReference1 =
			dataSourceSolution.getColumnReference("SpaceType1");
		ColumnReference spaceNameReference1 =
			dataSourceSolution.getColumnReference("SpaceName1");
		ColumnReference spaceNumReference1 =
			dataSourceSolution.getColumnReference("SpaceNumber1");
		ColumnReference classificationReference1 =
			dataSourceSolution.getColumnReference("SpaceClassification1");

		ColumnReference spaceTypeReference2 =
			dataSourceSolution.getColumnReference("SpaceType2");
		ColumnReference spaceNameReference2 =
			dataSourceSolution.getColumnReference("SpaceName2");
		ColumnReference spaceNumReference2 =
			dataSourceSolution.getColumnReference("SpaceNumber2");
		ColumnReference classificationReference2 =
			dataSourceSolution.getColumnReference("SpaceClassification2");

		DefaultTableParameterModel dataSourceModel = dataSourceSolution.getTableModel();
		DefaultTableParameterModel model = tableParameter.getTableModel();
		model.setRowCount(0);

		for (int row = 0; row < dataSourceModel.getRowCount(); row++) {
			String classification =
				(String) dataSourceModel.getValueAt(row, classificationReference1.getSourceColumn());
			String spaceType =
				(String) dataSourceModel.getValueAt(row, spaceTypeReference1.getSourceColumn());
			String spaceName =
				(String) dataSourceModel.getValueAt(row, spaceNameReference1.getSourceColumn());
			String spaceNumber =
				(String) dataSourceModel.getValueAt(row, spaceNumReference1.getSourceColumn());
			String classification2 =
				(String) dataSourceModel.getValueAt(row, classificationReference2.getSourceColumn());
			String spaceType2 =
				(String) dataSourceModel.getValueAt(row, spaceTypeReference2.getSourceColumn());
			String spaceName2 =
				(String) dataSourceModel.getValueAt(row, spaceNameReference2.getSourceColumn());
			String spaceNumber2 =
				(String) dataSourceModel.getValueAt(row, spaceNumReference2.getSourceColumn());

			Vector<Object> row0 = new Vector<Object>();

			row0
				.add(new TableCellRequirementArray(
					defaultSpaceRequirement,
					new Serializable[] {
						classification,
						spaceType,
						spaceName,
						spaceNumber }));
			row0
				.add(new TableCellRequirementArray(
					defaultSpaceRequirement,
					new Serializable[] {
						classification2,
						spaceType2,
						spaceName2,
						spaceNumber2 }));
			row0.add(null);
			model.addRow(row0);
		}
	}

	@Override
	public ConstraintParameter[] getControlParameters()
	{
		return new ConstraintParameter[] { rpClassification,
			cpSpaceRequirements, cpCheckSpaceGroups, cpRouteGenerator };
	}

	@Override
	public void visualize(Problem problem, VisualizerInterface vi)
	{
		// The start spaces are the involved entities minus the information entities, which the
		// reports attach as destinations. Only problems whose key starts with "route" or "direct"
		// also get drawn paths; all problems get both sets of spaces coloured.
		super.visualize(problem, vi);
		TreeSet<SSpace> startComponents =
			new TreeSet(problem.getInvolvedEntities());
		TreeSet<SSpace> endComponents =
			new TreeSet(problem.getForInformationEntities());
		startComponents.removeAll(endComponents);
		String problemKey = (String) problem.getKey();
		boolean visualizeRoutes = problemKey.startsWith("route");
		boolean visualizeLinearDistances = problemKey.startsWith("direct");

		GraphComponent graphComponent = RoutePlugin.getInstance().getGraphComponent();
		if (visualizeRoutes || visualizeLinearDistances) {
			// Holds both routes and linear distance edges
			ArrayList visualizationObjects = new ArrayList();
			for (SSpace startComp : startComponents) {
				SpaceVertex startSpace = graphComponent.getSpaceVertex(startComp);
				if (startSpace == null) {
					continue;
				}

				for (SSpace endComp : endComponents) {
					SpaceVertex endSpace = graphComponent.getSpaceVertex(endComp);
					if (endSpace == null || (startSpace == endSpace)) {
						continue;
					}

					if (visualizeRoutes) { // Draw the routes
						RouteGraph.setWeightGetter(getWeightGetter());
						Route shortestRoute =
							graphComponent.getGraph().getShortestRoute(startSpace, endSpace);
						if (shortestRoute != null) {
							visualizationObjects.add(shortestRoute);
						}
					} else if (visualizeLinearDistances) {
						// Draw the linear distance
						RoutePoint startPtStart = new RoutePoint(0, 0, 0);
						RoutePoint startPtEnd = new RoutePoint(0, 0, 0);
						GeomUtils.distance(startComp, endComp, startPtStart, startPtEnd);
						visualizationObjects.add(
							new RouteEdge(startPtStart, startPtEnd, 1));
					}
				}
			}

			if (!visualizationObjects.isEmpty()) {
				GeneratedRouteVisualizationTask visualizedRoute =
					new GeneratedRouteVisualizationTask(
						visualizationObjects,
						getWeightGetter().getRouteGenerator());
				vi.visualize(visualizedRoute);
			}
		}
		ComponentVisualizationTask v1 =
			new ComponentVisualizationTask(startComponents, startColor);
		ComponentVisualizationTask v2 =
			new ComponentVisualizationTask(endComponents, destinationColor);
		v1.setTransparency(0.8f);
		v2.setTransparency(0.8f);
		vi.visualize(v1);
		vi.visualize(v2);
	}

	/**
	 * Renders each generator choice as an icon only: passing null to the superclass leaves no
	 * text. The cell is sized to the default icon.
	 */
	private static class RouteGeneratorComboBoxRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		private static final Icon defaultIcon =
			RoutePlugin.getInstance().getIcon("defaultRouteGenerator.gif");
		private static final Icon metricIcon =
			RoutePlugin.getInstance().getIcon("metricRouteGenerator.gif");

		private RouteGeneratorComboBoxRenderer()
		{
			this.setPreferredSize(new Dimension(defaultIcon.getIconWidth(), defaultIcon.getIconHeight()));
		}

		@Override
		public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component component =
				super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			if ("Metric".equals(value)) {
				setIcon(metricIcon);
			} else {
				setIcon(defaultIcon);
			}
			return component;
		}
	}

	/**
	 * Deserialize this object.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Reads the fields by name so that streams from any earlier layout can be loaded.
		// Parameters that older versions had but this class no longer has are unregistered, and
		// every current parameter that is absent from the stream is created fresh.
		ObjectInputStream.GetField fields = in.readFields();

		ObjectStreamClass streamClass = fields.getObjectStreamClass();
		if (streamClass.getField("cpCaseSensitiveCheck") != null) {
			removeControlParameter(
				(BooleanParameter) fields.get("cpCaseSensitiveCheck", null));
		}
		if (streamClass.getField("cpUsedKeyType") != null) {
			removeControlParameter(
				(EnumerationParameter) fields.get("cpUsedKeyType", null));
		}

		cpSpaceRequirements =
			(TableParameter) fields.get("cpSpaceRequirements", null);
		if (cpSpaceRequirements == null) {
			cpSpaceRequirements = new TableParameter(this, "requiredLocations", requirementColumnNames);
		}
		cpCheckSpaceGroups =
			(BooleanParameter) fields.get("cpCheckSpaceGroups", null);
		if (cpCheckSpaceGroups == null) {
			cpCheckSpaceGroups = new BooleanParameter(this, "checkSpaceGroups");
		}

		cpRouteGenerator =
			(EnumerationParameter) fields.get("cpRouteGenerator", null);
		if (cpRouteGenerator == null) {
			cpRouteGenerator = new EnumerationParameter(this, "cpRouteGenerator", routeGeneratorNames);
		}

		rpClassification =
			(ClassificationParameter) fields.get("rpClassification", null);
		if (rpClassification == null) {
			rpClassification = new ClassificationParameter(this, "rpClassification");
		}

		// A stream that has no version field reads as 0. Version 0 held type 1, type 2 and a
		// DistanceRequirement; version 1 added number 1; version 2 held type 1, name 1 and number
		// 1. In every old layout the destination name and number come from the
		// DistanceRequirement.
		versionInStream = fields.get("versionInStream", 0);
		if (versionInStream < 3) {
			DefaultTableParameterModel tableModel = cpSpaceRequirements.getTableModel();
			ArrayList<Vector<TableCellRequirementArray>> oldRequirements =
				new ArrayList<Vector<TableCellRequirementArray>>(); // Start space, end space, dist requirements

			for (int row = 0; row < tableModel.getRowCount(); row++) {
				String spaceType1 = null;
				String spaceName1 = null;
				String spaceNumber1 = null;
				String spaceType2 = null;
				String spaceName2 = null;
				String spaceNumber2 = null;
				DistanceRequirement distanceRequirement = null;

				if (versionInStream == 0) {
					// Columns: Type 1, Type 2, Distance requirement
					spaceType1 = (String) tableModel.getValueAt(row, 0);
					spaceType2 = (String) tableModel.getValueAt(row, 1);
					distanceRequirement = (DistanceRequirement) tableModel.getValueAt(row, 2);
				} else if (versionInStream == 1) {
					// Columns: Type 1, Number 1, Type 2, Distance requirement
					spaceType1 = (String) tableModel.getValueAt(row, 0);
					spaceNumber1 = (String) tableModel.getValueAt(row, 1);
					spaceType2 = (String) tableModel.getValueAt(row, 2);
					distanceRequirement = (DistanceRequirement) tableModel.getValueAt(row, 3);
				} else if (versionInStream == 2) {
					// Columns: Type 1, Name 1, Number 1, Distance requirement
					spaceType1 = (String) tableModel.getValueAt(row, 0);
					spaceName1 = (String) tableModel.getValueAt(row, 1);
					spaceNumber1 = (String) tableModel.getValueAt(row, 2);
					distanceRequirement = (DistanceRequirement) tableModel.getValueAt(row, 3);
				}
				if (distanceRequirement != null) {
					// A destination type read from a table column takes precedence; otherwise the
					// type comes from the DistanceRequirement.
					spaceType2 = spaceType2 == null ? distanceRequirement.spaceType : spaceType2;
					spaceName2 = distanceRequirement.spaceName;
					spaceNumber2 = distanceRequirement.spaceNumber;
				}
				Vector<TableCellRequirementArray> row0 = new Vector<TableCellRequirementArray>();

				// Old layouts carried no usage, so entry 0 of both space requirements is null.
				row0.add(
					new TableCellRequirementArray(
						defaultSpaceRequirement,
						new Serializable[] {
							null,
							spaceType1,
							spaceName1,
							spaceNumber1 }));
				row0.add(
					new TableCellRequirementArray(
						defaultSpaceRequirement,
						new Serializable[] { null, spaceType2, spaceName2, spaceNumber2 }));
				if (distanceRequirement != null) {
					Boolean directAccessValue =
						distanceRequirement.directAccessRequired ? Boolean.TRUE : Boolean.FALSE;
					Boolean isSameStorey = distanceRequirement.isSameStorey ? Boolean.TRUE : Boolean.FALSE;
					// The old route flag is inverted into linearMeasurement. A direct-access
					// requirement gets 0 for both limits, which switches the distance checks off.
					// Otherwise a missing maximum becomes 1000000 and a missing minimum becomes 0.
					Boolean linearDistValue =
						distanceRequirement.route ? Boolean.FALSE : Boolean.TRUE;
					Double maxDistance;
					Double minDistance;
					if (distanceRequirement.directAccessRequired) {
						// Direct access required -> the distance requirements have no specific values
						maxDistance = new Double(0);
						minDistance = new Double(0);
					} else {
						maxDistance =
							distanceRequirement.maxDistanceRequired
								? new Double(distanceRequirement.maxDistance)
								: new Double(1000000);
						minDistance =
							distanceRequirement.minDistanceRequired
								? new Double(distanceRequirement.minDistance)
								: new Double(0);
					}
					row0.add(
						new TableCellRequirementArray(
							defaultDistanceRequirement,
							new Serializable[] {
								directAccessValue,
								linearDistValue,
								isSameStorey,
								maxDistance,
								minDistance }));
				} else {
					row0.add(null);
				}
				oldRequirements.add(row0);
			}

			// The old table parameter is unregistered and replaced with a new three-column one,
			// and the converted rows are added in their original order.
			removeControlParameter(cpSpaceRequirements);
			cpSpaceRequirements =
				new TableParameter(this, "requiredLocations", requirementColumnNames);
			DefaultTableParameterModel newModel = cpSpaceRequirements.getTableModel();
			for (int i = 0; i < oldRequirements.size(); i++) {
				newModel.addRow(oldRequirements.get(i));
			}
		}
		// Stamping version 3 keeps the conversion from running again the next time this rule is
		// saved and loaded. The data source requirement is set here because deserialization skips
		// the constructor that normally sets it.
		versionInStream = 3;
		cpSpaceRequirements.setDataSourceRequirement( DataSourceRequirements.SPACE_DISTANCES );
	}

}
