/*
 * Checks spaces that a table of rows marks as storage against a required shelf running length,
 * measured in shelf strip length per level times the number of levels. A space is checked only
 * when its classification, type, name and number match a row of the storage table, and that row
 * supplies the required length. For each checked space, computeShelfLayout keeps floor area clear
 * for the space's doors, lays parallel shelf strips in two candidate directions and keeps
 * whichever ShelfLayout gives more running length. check reports spaces too low for the top shelf
 * and spaces with too little running length, and preCheck reports table rows that no space in the
 * model matches. The same layouts feed the report table, problem visualization and the storey
 * tools panel.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.EntityListCellRenderer;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.problems.ProblemFactory;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNameListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceNumberListModel;
import com.renlerex.saf.plugins.checkingplugin.rule.ui.SpaceTypeListModel;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.VisualizationEntityTask;
import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * Rule over SSpace entities that is also its own entity filter, so only spaces matching a storage
 * row reach check.
 */
@ExtensionInterface
public class ShelfRunningMetreRule extends DefaultRule implements
	EntityFilterInterface
{
    private static final long serialVersionUID = 6814737829430006268L;
    /**
     * Colour for shelf outlines and uprights in visualizations.
     */
    private static final Color3f blackColor = new Color3f(0, 0, 0);
    /**
     * Colour for the usable floor outline in visualizations.
     */
    private static final Color3f blueColor = new Color3f(0, 0, 1);
    /**
     * Storage table columns compared when matching a space; column 4 holds the required length and
     * is left out of matching.
     */
    private static final int[] matchColumns = { 0, 1, 2, 3 };
    /**
     * Column order is relied on elsewhere: findStorageRow builds its values in the order of
     * columns 0 to 3, and checkShelfCount reads column 4 as a Double.
     */
    private static final String[] tableColumnNames = { "spaceUsage", "type", "name", "number", "runningMetre" }; 
    /**
     * Not final because readObject may have to create it after deserialization.
     */
    private ClassificationParameter rpClassification =
	new ClassificationParameter(this, "rpClassification");
    private	TableParameter cpStorages =
	new TableParameter(this, "cpStorages", tableColumnNames);
    /**
     * Width of the clear zone kept free at doors; zero or less skips door collection entirely.
     */
    private final LengthMeasureParameter cpDoorFreeSpace =
	new LengthMeasureParameter(this, "cpDoorFreeSpace");
    /**
     * Gap between neighbouring shelf strips on the floor plan.
     */
    private final LengthMeasureParameter cpHorizontalSpacing =
	new LengthMeasureParameter(this, "cpHorizontalSpacing");
    /**
     * Height between shelf levels, also added on top of the top elevation to get the needed space
     * height.
     */
    private final LengthMeasureParameter cpVerticalSpacing =
	new LengthMeasureParameter(this, "cpVerticalSpacing");
    /**
     * Shelf depth; it sets the strip width, the minimum piece size and the divisor when area is
     * turned into running length.
     */
    private final LengthMeasureParameter cpDepth =
	new LengthMeasureParameter(this, "cpDepth");
    /**
     * Height of the lowest shelf above the floor.
     */
    private final LengthMeasureParameter cpBottomElevation =
	new LengthMeasureParameter(this, "cpBottomElevation");
    /**
     * Height of the top shelf bottom above the floor; checkLowSpace and computeShelfLayout read it
     * as such.
     */
    private final LengthMeasureParameter cpTopElevation =
	new LengthMeasureParameter(this, "cpTopElevation");	
    /**
     * Length used to stretch lines far beyond any space and to bound the strip loops in
     * computeShelfArea.
     */
    private final double SPACE_MAX = 100000;

    /**
     * Column 5 holds each space's computed running length and is given the LengthFormat class.
     */
    private static final String[] reportColumnNames =
	    {"space", "type", "name", "number", "classification", "runningMetres"};

    protected Class<? extends Entity> getCheckedClass()
    {
        return SSpace.class;
    }

    /**
     * Seeds one storage row so a new rule has a working default: the storage classification text,
     * no type, name or number, and a required length of 50000.
     */
    public ShelfRunningMetreRule()
    {
	DefaultTableParameterModel model = cpStorages.getTableModel();

	Vector data = new Vector();
	data.add(ClassificationPlugin.getInstance().getResources().
	    getString("Classification.STORAGE"));
	// Columns 1 to 3 are left null; how a null cell takes part in matching is decided by
	// getMatchingRow.
	data.add(null); // type
	data.add(null); // name
	data.add(null); // number
	data.add(new Double(50000));
	model.addRow(data);
    }


    /**
     * Custom deserialization: when the stream carried no rpClassification, the parameter is
     * created and every parameter is removed and added again in the listed order, so the
     * classification comes first among the control parameters.
     */
    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
        // Must run first so the other parameter fields are restored before they are re-registered.
        in.defaultReadObject();
	if (rpClassification == null) {
	    rpClassification = new ClassificationParameter(this, "rpClassification");
	    ConstraintParameter[] parameters = new ConstraintParameter[] {
		rpClassification,
		cpStorages,
		cpDoorFreeSpace,
		cpHorizontalSpacing,
		cpVerticalSpacing,
		cpDepth,
		cpBottomElevation,
		cpTopElevation
	    };
	    // Removing all before adding any is what makes the final order follow the array.
	    for (ConstraintParameter p : parameters) {
		removeControlParameter(p);
	    }
	    for (ConstraintParameter p : parameters) {
		addControlParameter(p);
	    }
	}
    }

    /**
     * Gives each storage column a class so the table picks the matching cell editor; columns 0 to
     * 3 get editors here, and column 4 only gets its LengthFormat class.
     */
    protected void initUiComponents()
    {
        DefaultTableParameterModel model = cpStorages.getTableModel();
	model.setColumnClass(0, Classification.class);
	model.setColumnClass(1, SpaceTypeListModel.class);
	model.setColumnClass(2, SpaceNameListModel.class);
	model.setColumnClass(3, SpaceNumberListModel.class);
	model.setColumnClass(4, LengthFormat.class);

	JTable table = cpStorages.getTable();
	table.setDefaultEditor(Classification.class,
	    rpClassification.getClassificationTableCellEditor());
	table.setDefaultEditor(SpaceTypeListModel.class,
	    ConstraintUtils.getSpaceTypeCellEditor());
	table.setDefaultEditor(SpaceNameListModel.class,
	    ConstraintUtils.getSpaceNameCellEditor());
	table.setDefaultEditor(SpaceNumberListModel.class,
	    ConstraintUtils.getSpaceNumberCellEditor());
    }


    /**
     * Returning this makes accept the filter that findAll and checkStorey use.
     */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
	return this;
    }

    /**
     * A space passes only when findStorageRow finds a row for it.
     */
    @Override
    public boolean accept(Entity entity)
    {
	int row = findStorageRow((SSpace)entity);
	return (row >= 0);
    }


    /**
     * This rule is not relevant if there are no spaces to be checked.
     */
    @Override
    public boolean isEvaluationPossible()
    {
	// Also needs at least one storage row, because with an empty table no space can match.
	if (ConstraintUtils.getComponentCount(getCheckedComponents(), SSpace.class) == 0) {
	    return false;
	}
	DefaultTableParameterModel model = cpStorages.getTableModel();
	return (model.getRowCount() > 0);
    }


    /**
     * Checks the same two conditions as isEvaluationPossible, giving the empty-table message
     * first.
     */
    public String getIrrelevantComment()
    {
	if (cpStorages.getTableModel().getRowCount() < 1) {
	    return getString("irrelevantNoRows");
	}
        return ConstraintUtils.getCommonIrrelevantComment(new Class[] { SSpace.class } );	
    }

    /**
     * Returns the index of the storage row matching the space, or -1.
     */
    private int findStorageRow(SSpace space)
    {
	// Space groups never match a row.
	if (!space.isSpaceGroup()) {
	    Classification classification = rpClassification.getClassification();
	    // Without a chosen classification no row can match, so every space is rejected and
	    // preCheck reports the missing classification instead.
	    if (classification != null) {
		// Values are in the same order as matchColumns: classification, type, name, number.
		String[] values = new String[] {
		    classification.getClassification(space),
		    space.getType(false),
		    space.name.getStringValue(),
		    space.spaceNumber.getStringValue()
		};

		return cpStorages.getMatchingRow(values, matchColumns);
	    }
	}

	return -1;
    }

    @Override
    public void preCheck()
    {
	// With no classification the uncovered-storage report is skipped, since findStorageRow would
	// return -1 for every space.
	if (rpClassification.getClassification() == null) {
	    ProblemFactory.createMissingClassificationProblem(this, rpClassification);
	} else {
	    reportUncoveredStorages();
	}
    }
    
    public void check(Entity entity)
    {
	SSpace space = (SSpace) entity;

	// The layout is computed once per space and used only by the shelf count check; checkLowSpace
	// reads the height attribute instead.
	ShelfLayout layout = computeShelfLayout(space);
	checkLowSpace(space);
	checkShelfCount(space, layout);
    }

    /**
     * Marks every storage row matched by at least one space anywhere in the current model, then
     * raises a MAJOR problem on the model for each row left unmarked.
     */
    private void reportUncoveredStorages()
    {
	IModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
	if (!(model instanceof SModel))
	    return;
	// One flag per storage table row, false until a matching space is seen.
	boolean[] spaceExists = new boolean[cpStorages.getTable().getRowCount()];

	SModel smodel = (SModel) model;
	for (Enumeration e = smodel.getEntities(SSpace.class);
	    e.hasMoreElements();
	) {
	    int row = findStorageRow((SSpace)e.nextElement());
	    // The upper bound check keeps a row index beyond the flag array from throwing.
	    if ((row >= 0) && (row < spaceExists.length))
		spaceExists[row] |= true;
	}

	for (int j = 0; j < spaceExists.length; j++) {
	    if (spaceExists[j])
		continue;

	    String catKey = "catNoRequiredSpaces";
	    ProblemCategory cat = getCategory(catKey);
	    cat.setName(getString(catKey));
	    
	    String baseKey = "probNoRequiredSpaces";
	    String shelfName = (String) cpStorages.getValueAt(j, 0);
	    // The key includes the row's column 0 text, so two rows with the same text produce the
	    // same key.
	    String probKey = catKey + baseKey + shelfName;
	    IssueSeverity severity = IssueSeverity.MAJOR;
	    Object[] message_params = new Object[] { shelfName };
	    
	    Problem problem = createProblem(probKey, severity);
	    problem.setName(shelfName);
	    problem.setGeneratedComment(getString(baseKey, message_params));
	    // The problem is attached to the whole model, as there is no space to point at.
	    problem.addEntity(smodel);
	    
	    cat.addIssue(problem);
	}
    }

    /**
     * Reports a space whose height attribute is below the top shelf elevation plus one shelf
     * spacing.
     */
    private void checkLowSpace(SSpace space)
    {
	LengthFormat lengthFormat =
	    UnitSettingPlugin.getInstance().getLengthFormat();

	// Uses the stored height attribute, not the bounding box height that computeShelfLayout uses.
	double spaceHeight = space.height.getDoubleValue();
	double heightForShelfBottom =
	    Math.abs(cpTopElevation.getDoubleValue());
	double shelfSpacing = Math.abs(cpVerticalSpacing.getDoubleValue());
	double requiredSpaceHeight = heightForShelfBottom + shelfSpacing;

	// Both sides are compared after formatting, so a shortfall smaller than the display precision
	// raises nothing.
	if (lengthFormat.getFormatValue(spaceHeight) <
		lengthFormat.getFormatValue(requiredSpaceHeight))
	{
	    String catKey = "catTooLowSpace";
	    ProblemCategory cat = getCategory(catKey);
	    cat.setName(getString(catKey));

	    String baseKey = "probTooLowSpace";
	    String probKey = catKey + baseKey + space.getId();
		    
	    IssueSeverity issueSeverity = IssueSeverity.NORMAL;
	    // Example: top elevation 2000 and spacing 400 require 2400; a height under 2000 is MAJOR,
	    // under 2200 MINOR, and from 2200 up to 2400 NORMAL.
	    if (spaceHeight < heightForShelfBottom * 0.8 + shelfSpacing)
		issueSeverity = IssueSeverity.MAJOR;
	    else if (spaceHeight < heightForShelfBottom * 0.9 + shelfSpacing)
		issueSeverity = IssueSeverity.MINOR;
    
	    // The sorter key is the shortfall, so larger shortfalls sort apart from small ones.
	    Double sorterKey =
		new Double(requiredSpaceHeight - spaceHeight);

	    Object[] message_params = new Object[] { 
		    space.getDisplayName(),
		    lengthFormat.format(spaceHeight),
		    lengthFormat.format(heightForShelfBottom),
		    lengthFormat.format(shelfSpacing),
		    lengthFormat.format(requiredSpaceHeight) };

	    Problem problem = createProblem(probKey, issueSeverity);
	    problem.setName(space.getDisplayName()
		    + ", " + lengthFormat.format(spaceHeight));
	    problem.setGeneratedComment(getString(baseKey, message_params));
	    problem.addEntity(space);
	    problem.setSorterKey(sorterKey);

	    cat.addIssue(problem);
	}
    }

    /**
     * Compares the layout's running length with the required length in the space's storage row and
     * reports a shortfall.
     */
    private void checkShelfCount(SSpace space, ShelfLayout layout)
    {
	// The row is looked up again; no row or a column 4 value that is not a Double means no
	// requirement, so nothing is reported.
	int row = findStorageRow(space);
	if (row < 0)
	    return;
	Object value = cpStorages.getValueAt(row, 4);
	if (!(value instanceof Double))
	    return;

	double requiredRunningMetres = ((Double)value).doubleValue();

	LengthFormat lengthFormat =
			UnitSettingPlugin.getInstance().getLengthFormat();

	double runningMetres = layout.getRunningMetres();

	// Compared after formatting, as in checkLowSpace.
	if (lengthFormat.getFormatValue(requiredRunningMetres) >
	    lengthFormat.getFormatValue(runningMetres))
	{
	    String catKey = "catNotEnoughShelves";
	    ProblemCategory cat = getCategory(catKey);
	    cat.setName(getString(catKey));
	
	    String baseKey = "probNotEnoughShelves";
	    String probKey = catKey + baseKey + space.getId();
		    
	    IssueSeverity issueSeverity = IssueSeverity.NORMAL;
	    // Example: required 50000; 30000 gives 45000 after the 1.5 factor, below 50000, so MAJOR;
	    // 42000 gives 46200 after the 1.1 factor, so MINOR; 48000 stays NORMAL.
	    if (runningMetres * 1.5 < requiredRunningMetres)
		issueSeverity = IssueSeverity.MAJOR;
	    else if (runningMetres * 1.1 < requiredRunningMetres)
		issueSeverity = IssueSeverity.MINOR;
    
	    Double sorterKey =
		new Double(requiredRunningMetres - runningMetres);

	    Object[] message_params = new Object[] { 
		    space.getDisplayName(),
		    lengthFormat.format(runningMetres),
		    lengthFormat.format(requiredRunningMetres) };

	    Problem problem = createProblem(probKey, issueSeverity);
	    problem.setName(space.getDisplayName()
		    + ", " + lengthFormat.format(runningMetres));
	    problem.setGeneratedComment(getString(baseKey, message_params));
	    problem.addEntity(space);
	    problem.setSorterKey(sorterKey);

	    cat.addIssue(problem);
	}
    }


    /**
     * Builds two candidate layouts and returns the one with the greater running length; the level
     * count is shared by both, only the floor strips differ.
     */
    private ShelfLayout computeShelfLayout(SSpace space)
    {
	Point spaceMin = new Point();
	Point spaceMax = new Point();

	// The vertical extent of the space comes from its bounding box.
	ModelSearchTreePlugin.getInstance().getBounds(space, spaceMin, spaceMax);

	double spaceMinZ = spaceMin.z;
	double spaceMaxZ = spaceMax.z;

	double shelfSize = Math.abs(cpDepth.getDoubleValue());
	double heightForShelfBottom = 
	    Math.abs(cpTopElevation.getDoubleValue());
	double heightAboveFloorForShelfBottom = 
	    Math.abs(cpBottomElevation.getDoubleValue());
	double shelfSpacing = Math.abs(cpVerticalSpacing.getDoubleValue());
	double spaceHeight = Math.abs(spaceMaxZ - spaceMinZ);
	double doorFreeSpace = Math.abs(cpDoorFreeSpace.getDoubleValue());
	// Tolerance that lets a level falling up to 50 short of the available height still count.
	double deltaZ = 50;

	// Highest point a shelf needs: the higher of the two elevations plus one spacing.
	double maxShelfHeight = Math.max(heightForShelfBottom,
	    heightAboveFloorForShelfBottom) + shelfSpacing;
	
	// Example: top 2000, bottom 300, spacing 400, space height 2600: min(2400, 2600) = 2400, then
	// (2400 - 300 + 50) / 400 = 5.375, truncated to 5 levels.
	int shelfCount = (int)((Math.min(maxShelfHeight,
		spaceHeight) - heightAboveFloorForShelfBottom + deltaZ) /
	    shelfSpacing);

	TreeSet doors = new TreeSet();

	// With no door clear space, doors stay empty and the else branch subtracts an empty area.
	if (doorFreeSpace > 0) {
	    collectSpaceDoors(space, doors);
	}

	ArrayList shelfLayouts = new ArrayList();

	// A single door gives two candidates, each with its own clear zone and strip direction; zero
	// or several doors share one reduced area.
	if (doors.size() == 1) {
	    ImmutableArea spaceArea = LayoutPlugin.getArea(space);

	    Area leftArea = new Area(spaceArea);
	    Area rightArea = new Area(spaceArea);

	    Point[] boundingBox =
		LayoutPlugin.getMinumumAreaBoundingRectangle(spaceArea);

	    // The left candidate removes a band along the door's normal, the right one a band along
	    // the door's direction.
	    Area leftDoorArea = buildDoorBlockArea(doors, doorFreeSpace, false);
	    Area rightDoorArea = buildDoorBlockArea(doors, doorFreeSpace, true);

	    leftArea.subtract(leftDoorArea);
	    rightArea.subtract(rightDoorArea);

	    // Only one door exists here, so first is that door.
	    Vector3d doorDirection = ConstructionUtils.getDoorGlobalDirection(
		(SDoor)doors.first());

	    // Perpendicular to the door direction in the plan, used to lay the right candidate's
	    // strips.
	    Vector3d doorDirectionNormal = new Vector3d();
	    doorDirectionNormal.x = doorDirection.y;
	    doorDirectionNormal.y = -doorDirection.x;

	    Area shelfAreaLeft = computeShelfAreaByDirection(
		leftArea, boundingBox[0], doorDirection);
	    Area shelfAreaRight = computeShelfAreaByDirection(
		rightArea, boundingBox[0], doorDirectionNormal);

	    shelfLayouts.add(new ShelfLayout(leftArea, shelfAreaLeft,
		shelfCount, spaceMinZ, heightAboveFloorForShelfBottom,
		shelfSpacing, shelfSize));
	    shelfLayouts.add(new ShelfLayout(rightArea, shelfAreaRight,
		shelfCount, spaceMinZ, heightAboveFloorForShelfBottom,
		shelfSpacing, shelfSize));
	} else {
	    // The copy is changed by subtract below, so the space's own area stays as it was.
	    Area spaceAreaCopy = LayoutPlugin.getAreaCopy(space);

	    Area doorArea = buildDoorBlockArea(doors, doorFreeSpace, false);
	    spaceAreaCopy.subtract(doorArea);

	    Point[] boundingBox =
		LayoutPlugin.getMinumumAreaBoundingRectangle(spaceAreaCopy);

	    // Strips run along the bounding rectangle edge from corner 0 to corner 1 in one candidate
	    // and along the edge from corner 1 to corner 2 in the other.
	    Area shelfAreaAlongBoundingBox = computeShelfArea(
		spaceAreaCopy, boundingBox[0], boundingBox[1]);
	    Area shelfAreaAcrossBoundingBox = computeShelfArea(
		spaceAreaCopy, boundingBox[1], boundingBox[2]);

	    shelfLayouts.add(new ShelfLayout(spaceAreaCopy, shelfAreaAlongBoundingBox,
		shelfCount, spaceMinZ, heightAboveFloorForShelfBottom,
		shelfSpacing, shelfSize));
	    shelfLayouts.add(new ShelfLayout(spaceAreaCopy, shelfAreaAcrossBoundingBox,
		shelfCount, spaceMinZ, heightAboveFloorForShelfBottom,
		shelfSpacing, shelfSize));
	}

	// The list always holds two layouts, and compareTo picks the one with more running length.
	return (ShelfLayout)Collections.max(shelfLayouts);
    }

    /**
     * Unites, for each door, a long rectangle through the door centroid that is removed from the
     * usable floor.
     */
    private Area buildDoorBlockArea(Collection doors, double width,
	boolean isWalkable)
    {
	Area doorArea = new Area();
	Point[] doorPolygon = new Point[] { new Point(), new Point(), new Point(), new Point() };

	Iterator itr = doors.iterator();
	while (itr.hasNext()) {
	    SDoor door = (SDoor) itr.next();
	    Vector3d doorDirection = ConstructionUtils.getDoorGlobalDirection(door);

	    // Doors whose direction has little horizontal part, with the absolute x and y summing to
	    // 0.5 or less, add no zone.
	    if (Math.abs(doorDirection.x) + Math.abs(doorDirection.y) > 0.5) {
		Vector3d centroid = new Vector3d();
		GeomUtils2D.polygonCentroid(LayoutPlugin.getFootprint(door), centroid);

		Point longDoorMin = new Point(centroid);
		Point longDoorMax = new Point(centroid);
		// The walkable band runs along the door direction and passes half the width to
		// getSegmentRectangle; the other band runs along the normal and passes the full width.
		if (isWalkable) {
		    longDoorMin.scaleAdd(SPACE_MAX, doorDirection, longDoorMin);
		    longDoorMax.scaleAdd(-SPACE_MAX, doorDirection, longDoorMax);
		    GeomUtils2D.getSegmentRectangle(longDoorMin, longDoorMax,
			0.5 * width, 0, doorPolygon);
		} else {
		    Vector3d doorDirectionNormal = new Vector3d(doorDirection.y,
			-doorDirection.x, doorDirection.z);
		    longDoorMin.scaleAdd(SPACE_MAX, doorDirectionNormal, longDoorMin);
		    longDoorMax.scaleAdd(-SPACE_MAX, doorDirectionNormal, longDoorMax);
		    GeomUtils2D.getSegmentRectangle(longDoorMin, longDoorMax,
			width, 0, doorPolygon);
		}

		// Rectangles of several doors are united, so overlaps count once.
		doorArea.add(LayoutPlugin.polygonToArea(doorPolygon));
	    }
	}

	return doorArea;
    }

    /**
     * Turns a direction into a second point so computeShelfArea can take the line from origin to
     * origin plus direction.
     */
    private Area computeShelfAreaByDirection(Area area, Point origin,
	Vector3d direction)
    {
	Point longDir = new Point();

	longDir.add(origin, direction);
	
	return computeShelfArea(area, origin, longDir);
    }

    /**
     * Lays strips of shelf depth parallel to the line from o to l, stepping sideways on both
     * sides, then keeps only the parts inside the area that are large enough to hold a shelf.
     */
    private Area computeShelfArea(Area area, Point o, Point l)
    {
	// Both parameters are read as absolute values, like everywhere else in the rule.
	double delta = Math.abs(cpHorizontalSpacing.getDoubleValue());
	double shelfSize = Math.abs(cpDepth.getDoubleValue());
	double shelfSizeHalf = 0.5 * shelfSize;

	Area shelfArea = new Area();

	Rectangle2D tmpRect = area.getBounds2D();

	// The direction is normalized, rotated a quarter turn to get the sideways step and then
	// stretched by SPACE_MAX so each strip crosses the whole space.
	Vector3d longDir = new Vector3d();
	Vector3d shortDir = new Vector3d();

	longDir.sub(l, o);
	longDir.normalize();
	
	shortDir.x = longDir.y;
	shortDir.y = -longDir.x;

	longDir.scale(SPACE_MAX);

	Point segmentStart = new Point();
	Point segmentEnd = new Point();
	Point[] tmpPolygon = new Point[] { new Point(), new Point(), new Point(), new Point() };
	Line2D.Double tmpLine = new Line2D.Double();

	int shelfPositiveCount = 0;

	// The first strip centre is half a depth out, so the strip starts on the reference line;
	// example depth 500 and spacing 800 give centres at 250, 1550, 2850 and so on.
	for (double xpos = shelfSizeHalf; xpos < SPACE_MAX;
	     xpos += delta + shelfSize)
	{
	    segmentStart.sub(o, longDir);
	    segmentEnd.sub(l, shortDir);
	    segmentStart.scaleAdd(xpos, shortDir, segmentStart);
	    segmentEnd.scaleAdd(xpos, shortDir, segmentEnd);
	    
	    tmpLine.setLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y);
	    // Stops once a strip line no longer meets the area's bounding rectangle, because later
	    // strips lie further out.
	    if (!tmpLine.intersects(tmpRect))
		break;

	    GeomUtils2D.getSegmentRectangle(segmentStart, segmentEnd, shelfSizeHalf,
		SPACE_MAX, tmpPolygon);
	    shelfArea.add(LayoutPlugin.polygonToArea(tmpPolygon));
	    shelfPositiveCount += 1;
	}

	// When the positive side placed strips, the negative side starts one extra spacing away, so
	// the gap across the reference line equals the spacing; otherwise its first strip also starts
	// on the line.
	double xposStart = -shelfSizeHalf;
	if (shelfPositiveCount > 0)
	    xposStart -= delta;

	for (double xpos = xposStart; xpos > -SPACE_MAX;
	     xpos -= delta + shelfSize)
	{
	    segmentStart.sub(o, longDir);
	    segmentEnd.sub(l, shortDir);
	    segmentStart.scaleAdd(xpos, shortDir, segmentStart);
	    segmentEnd.scaleAdd(xpos, shortDir, segmentEnd);

	    tmpLine.setLine(segmentStart.x, segmentStart.y, segmentEnd.x, segmentEnd.y);
	    if (!tmpLine.intersects(tmpRect))
		break;

	    GeomUtils2D.getSegmentRectangle(segmentStart, segmentEnd, shelfSizeHalf,
		SPACE_MAX, tmpPolygon);
	    shelfArea.add(LayoutPlugin.polygonToArea(tmpPolygon));
	}

	// Clips the strips to the usable floor, which may cut them into several pieces.
	shelfArea.intersect(area);

	ArrayList polygons = new ArrayList();
	
	LayoutPlugin.areaToPolygons(shelfArea, polygons, null);
	// Squared threshold for the side lengths, so no square root is needed; depth 500 gives 450
	// squared, 202500.
	double minSquareSide = 0.9*0.9*shelfSize*shelfSize;

	Area filteredShelfArea = new Area();

	Iterator itr = polygons.iterator();
	while (itr.hasNext()) {
	    // Throw out too small shelves
	    Point[] shelfPolygon = (Point[])itr.next();
	    Point[] shelfBoundingBox = GeomUtils.minimumAreaBoundingBox2d(shelfPolygon);

	    // Both sides of a piece's minimum bounding box must be longer than 0.9 depth, so thin
	    // slivers and short stubs are dropped.
	    if (GeomUtils2D.lengthSquared(shelfBoundingBox[0], shelfBoundingBox[1])
		> minSquareSide &&
		GeomUtils2D.lengthSquared(shelfBoundingBox[1], shelfBoundingBox[2])
		> minSquareSide)
	    {
		filteredShelfArea.add(LayoutPlugin.polygonToArea(shelfPolygon));
	    }
	}

	return filteredShelfArea;
    }

    /**
     * Adds the shelf layout, the floor outline and the space's doors to the normal problem view
     * for the too-low and not-enough-shelves problems.
     */
    @Override
    public void visualize(Problem problem, VisualizerInterface viz)
    {
	super.visualize(problem, viz);
	// Problem keys start with their category key, so startsWith picks out the two kinds.
	String baseKey = (String)problem.getKey();
	boolean notEnoughShelves =  baseKey.startsWith("catNotEnoughShelves");
	boolean tooLowSpace = baseKey.startsWith("catTooLowSpace");

	if (notEnoughShelves || tooLowSpace) {
	    Set entities = problem.getInvolvedEntities();
	    if (entities.size() > 0) {
		// Only the first involved entity is drawn; the layout is recomputed with the current
		// parameter values.
		Object e = entities.iterator().next();
		if (e instanceof SSpace) {
		    SSpace space = (SSpace) e;
		    HashSet doors = new HashSet();
		    collectSpaceDoors(space, doors);
		    
		    ArrayList shelfLines = new ArrayList();
		    ArrayList spaceLines = new ArrayList();
		    addShelfLines(space, shelfLines, spaceLines);

		    LineArrayEntity shelfLineEntity =
			new LineArrayEntity(shelfLines, blackColor, 0.6F, 2);
		    LineArrayEntity spaceLineEntity =
			new LineArrayEntity(spaceLines, blueColor, 0.4F, 3);

		    viz.visualize(new VisualizationEntityTask(shelfLineEntity));
		    viz.visualize(new VisualizationEntityTask(spaceLineEntity));
		    viz.visualize(new ComponentVisualizationTask(doors));
		}
	    }
	}
    }

    /**
     * Recomputes the space's layout and adds its outline lines to spaceLines and its shelf lines
     * to shelfLines as pairs of points.
     */
    private void addShelfLines(SSpace space, ArrayList shelfLines, ArrayList spaceLines)
    {
	ShelfLayout layout = computeShelfLayout(space);
	if (layout != null) {
	    layout.addFootprintLines(spaceLines);
	    layout.addShelfLevelLines(shelfLines);
	}
    }

    /**
     * Adds the space's door fills to the caller's set, so several spaces can gather their doors
     * into one set.
     */
    private static void collectSpaceDoors(SSpace space, Set doors)
    {
	HashSet openings = new HashSet();
	ConstructionUtils.getSpaceOpenings(space, openings);
	ConstructionUtils.getFillsFromOpenings(openings, SDoor.class, doors);
    }
    
    /**
     * Draws the layouts of every space in the current model that the filter accepts; it raises no
     * problems.
     */
    private void checkAllSpaces()
    {
	IModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
	if (model instanceof SModel) {
	    SModel creaModel = (SModel) model;
	    checkSpaces(creaModel.findAll(SSpace.class, getEntityFilter()));
	}
    }

    /**
     * Draws the layouts of the accepted spaces contained in the given storey.
     */
    private void checkStorey(SBuildingStorey storey)
    {
	ArrayList tmpSpaces = new ArrayList();
	SortedSet spaces = storey.getRelated(SContains.class, true, SSpace.class);
	EntityFilterInterface filter = getEntityFilter();

	Iterator itr = spaces.iterator();
	while (itr.hasNext()) {
	    Object o = itr.next();
	    // The same filter as the rule itself, so only storage spaces are drawn.
	    if (filter.accept((SSpace)o))
		tmpSpaces.add(o);
	}

	checkSpaces((SSpace[])tmpSpaces.toArray(new SSpace[tmpSpaces.size()]));
    }

    /**
     * Merges the lines of all given spaces into one shelf entity and one outline entity, then
     * focuses the view on the spaces and their doors.
     */
    private void checkSpaces(SSpace[] spaces)
    {
	// An empty selection draws nothing and leaves the view as it was.
	if (spaces.length == 0)
	    return;

	ArrayList shelfLines = new ArrayList();
	ArrayList spaceLines = new ArrayList();
	ArrayList focusComponents = new ArrayList();
	// A set, so a door shared by two spaces is focused once.
	HashSet doors = new HashSet();

	for (int i = 0; i < spaces.length; ++i) {
	    focusComponents.add(spaces[i]);

	    collectSpaceDoors(spaces[i], doors);
	    addShelfLines(spaces[i], shelfLines, spaceLines);
	}

	focusComponents.addAll(doors);

	VisualizerInterface viz = VisualizationPlugin.getInstance().getVisualizer();

	LineArrayEntity shelfLineEntity =
	    new LineArrayEntity(shelfLines, blackColor, 0.6F, 2);
	LineArrayEntity spaceLineEntity =
	    new LineArrayEntity(spaceLines, blueColor, 0.4F, 3);

	viz.visualize(new VisualizationEntityTask(shelfLineEntity));
	viz.visualize(new VisualizationEntityTask(spaceLineEntity));
	viz.visualize(new ComponentVisualizationTask(focusComponents));
    }


    /**
     * Running length of the space's best layout, or 0.0 with no layout.
     */
    private double getRunningMetres(SSpace space)
    {
	double ret = 0.0;

	ShelfLayout layout = computeShelfLayout(space);
	if (layout != null)
	    ret = layout.getRunningMetres();

	return ret;
    }
        
    
    public ConstraintParameter[] getReportParameters()
    {
	//we need a separate instance of TableParameter,
	// or else the data would also show up as control data
        TableParameter rpRunningMeters =
	    new TableParameter( this, "rpRunningMeters", reportColumnNames);
        DefaultTableParameterModel model = rpRunningMeters.getTableModel();
	model.setColumnClass(5, LengthFormat.class);
	// The table is built again on each call and filled with one row per accepted space.
	removeControlParameter(rpRunningMeters);

	IModel im = ProductModelHandlingPlugin.getInstance().getCurrentModel();
	if (im instanceof SModel) {
	    Classification classification = rpClassification.getClassification();
	    SModel smodel = (SModel) im;
	    // With no classification the filter rejects every space, so the table stays empty.
	    Entity[] spaces = smodel.findAll(SSpace.class, getEntityFilter());
	    for (int j = 0; j < spaces.length; ++j) {
		SSpace space = (SSpace) spaces[j];
		Vector data = new Vector();
		data.add(space.getDisplayName());
		data.add(space.getType(false));
		data.add(space.name.getStringValue());
		data.add(space.spaceNumber.getStringValue());
		data.add((classification != null) ? classification.getClassification(space) : null);
		// Each value is recomputed here from the current geometry and parameters.
		data.add(new Double(getRunningMetres(space)));
		model.addRow(data);
	    }
	}
	
	ConstraintParameter[] reportParams = new ConstraintParameter[] {
						    rpRunningMeters
	};
	
	
	return reportParams;
    }


    public boolean hasToolsPanel()
    {
	return true;
    }


    /**
     * A new panel is made on each call.
     */
    public ConstraintToolsPanel getToolsPanel()
    {
	return new ToolsPanel();
    }

    
    /**
     * Constructs the tools panel.
     */
    private class ToolsPanel extends ConstraintToolsPanel
    {
	private static final long serialVersionUID = 1L;

	/**
	 * Offers a storey list and a button that draws shelf layouts; item 0 is a text entry for all
	 * storeys, which the listener tells apart by type.
	 */
	private ToolsPanel()
	{
	    setLayout(new FlowLayout());
	    
	    IModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
	    if (model instanceof SModel) {
		SModel creaModel = (SModel) model;
		SBuildingStorey[] allStoreys = creaModel.findAll(
		    SBuildingStorey.class);
		// One extra slot at index 0 for the all-storeys text.
		Object[] storeys = new Object[allStoreys.length + 1];
		System.arraycopy(allStoreys, 0, storeys, 1, allStoreys.length);
		storeys[0] = ShelfRunningMetreRule.this.getString("allStoreys");
		final JComboBox storeyComboBox = new JComboBox(storeys);
		storeyComboBox.setRenderer(new EntityListCellRenderer());
		JButton showButton = new JButton(ShelfRunningMetreRule.this.getString("visualize"));
		showButton.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e)
		    {
			Object storey = storeyComboBox.getSelectedItem();
			// The text entry draws every accepted space, and a storey entry draws only that
			// storey's spaces.
			if (storey instanceof String) {
			    checkAllSpaces();
			} else if (storey instanceof SBuildingStorey) {
			    checkStorey((SBuildingStorey)storey);
			}
		    }
		});
		add(storeyComboBox);
		add(showButton);
	    }
	}
    }


    /**
     * Class for encapsulating computation of the shelf positions.
     */
    private static class ShelfLayout implements Comparable
    {
	/**
	 * Usable floor after door zones are removed; addFootprintLines draws it.
	 */
	private final ImmutableArea area;
	/**
	 * Clipped and filtered shelf strips; their area drives the running length.
	 */
	private final ImmutableArea shelfArea;
	private final int shelfCount;
	/**
	 * Floor level, taken from the space's minimum z.
	 */
	private final double baseHeight;
	/**
	 * Height of the lowest shelf above the floor.
	 */
	private final double baseElevation;
	private final double shelfSpacing;
	private final double shelfAreaSize;
	private final double runningMetres;

	private ShelfLayout(Area area, Area shelfArea, int shelfCount,
	    double baseHeight, double baseElevation, double shelfSpacing, double shelfSize)
	{
	    this.shelfCount = shelfCount;
	    this.baseHeight = baseHeight;
	    this.baseElevation = baseElevation;
	    this.shelfSpacing = shelfSpacing;
	    this.area = new ImmutableArea(area);

	    this.shelfArea = new ImmutableArea(shelfArea);
	    this.shelfAreaSize = LayoutPlugin.getArea(shelfArea);

	    // Example: shelf area 2.0, depth 500 and 3 levels give 2.0 * 1000 * 1000 / 500 * 3 =
	    // 12000.
	    runningMetres = shelfAreaSize * 1000. * 1000. / shelfSize * shelfCount;
	}

	private double getRunningMetres()
	{
	    return runningMetres;
	}

	/**
	 * Adds each polygon edge of the usable floor at floor height as a start and end point pair.
	 */
	private void addFootprintLines(ArrayList lines)
	{
	    ArrayList polygons = new ArrayList();
	    LayoutPlugin.areaToPolygons(this.area, polygons, polygons);

	    Iterator itr = polygons.iterator();
	    while (itr.hasNext()) {
		Point[] polygon = (Point[]) itr.next();

		for (int j = 0; j < polygon.length; ++j) {
		    polygon[j].z = baseHeight;
		    // The modulo closes each polygon with an edge from its last point back to its first.
		    int k = (j + 1) % polygon.length;
		    lines.add(polygon[j]);
		    lines.add(polygon[k]);
		}
	    }
	}

	/**
	 * Draws an upright at each shelf corner and one outline per level.
	 */
	private void addShelfLevelLines(ArrayList lines2)
	{
	    // Example: bottom 300, spacing 400 and 5 levels give uprights of 300 + 2000 = 2300.
	    double levelSpace = baseElevation + (shelfCount * shelfSpacing);

	    ArrayList polygons = new ArrayList();
	    LayoutPlugin.areaToPolygons(this.shelfArea, polygons, polygons);

	    Iterator itr = polygons.iterator();
	    while (itr.hasNext()) {
		Point[] polygon = (Point[]) itr.next();

		for (int j = 0; j < polygon.length; ++j) {
		    // A fresh Point is made before each z change, so points already added keep their own
		    // height.
		    polygon[j] = new Point(polygon[j]);
		    polygon[j].z = baseHeight;
		    lines2.add(polygon[j]);
		    polygon[j] = new Point(polygon[j]);
		    polygon[j].z = baseHeight + levelSpace;
		    lines2.add(polygon[j]);
		}

		// Levels sit at the floor plus bottom elevation plus j spacings; with the figures above
		// that is 300, 700, 1100, 1500 and 1900.
		for (int j = 0; j < shelfCount; ++j) {
		    for (int k = 0; k < polygon.length; ++k) {
			polygon[k] = new Point(polygon[k]);
			polygon[k].z = baseHeight + baseElevation + (j * shelfSpacing);
		    }

		    for (int k = 0; k < polygon.length; ++k) {
			int k_next = (k + 1) % polygon.length;
			lines2.add(polygon[k]);
			lines2.add(polygon[k_next]);
		    }
		}
	    }
	}

	/**
	 * Orders by running length, which Collections.max in computeShelfLayout uses.
	 */
	@Override
	public int compareTo(Object o)
	{
	    ShelfLayout other = (ShelfLayout) o;
	    return Double.compare(runningMetres, other.runningMetres);
	}
    }
}
