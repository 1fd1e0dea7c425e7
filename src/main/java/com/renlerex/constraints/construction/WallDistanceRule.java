/*
 * Checks walls and beams on each building storey against two distance settings: a maximum distance
 * for floor regions that no element covers, and a minimum distance between parallel elements.
 * preCheck builds the allowed floor area of every storey. check then, for each element, finds
 * nearby elements with the same rounded direction. It adds their combined proximity regions to a
 * shared area per storey and angle, and reports pairs closer than the minimum. postCheck subtracts
 * those areas from the storey areas and reports what remains as remote walls. The transient maps
 * are created in preCheck and set to null in postCheck, so check only works between those two
 * calls.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.AndFilter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupTypes;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class WallDistanceRule extends DefaultRule {

	private static final long serialVersionUID = -6413535591022702341L;

	/**
	 * Maps each storey and rounded wall angle (StoreyDistanceKey) to the union of proximity
	 * regions built in check; postCheck subtracts these from storeyAreas.
	 */
	private transient HashMap distanceAreas = null;
	/**
	 * Maps each SBuildingStorey to its allowed floor Area from computeStoreyAreas; postCheck
	 * subtracts from these Area objects in place, so they are not reusable after it.
	 */
	private transient HashMap storeyAreas = null;
	/**
	 * Cache of element to direction in degrees, or NaN when the footprint is not box-like; filled
	 * lazily by getWallAngle.
	 */
	private transient HashMap wallAngles = null;

	/**
	 * Selects the elements to check; the constructor and readObject both pass it through
	 * ensureWallFilter so it always keeps or gains a wall filter.
	 */
	private FilterParameter rpFilterParameter = new FilterParameter(this, "rpFilterParameter");

	/**
	 * A positive value enables the remote-walls check and is the distance by which each element's
	 * bounding box is grown in buildProximityArea.
	 */
	private LengthMeasureParameter rpWallDistanceMax = new LengthMeasureParameter(this, "rpWallDistanceMax");
	/**
	 * A positive value enables the close-walls check; it is compared with distances already
	 * converted by the current length format.
	 */
	private LengthMeasureParameter rpWallDistanceMin = new LengthMeasureParameter(this, "rpWallDistanceMin");

	// visualizations
	private HashMap<Object, ArrayList<VisualizationEntity>> visualizations;
	private final static Font visualizationFont = new Font("Dialog", Font.BOLD, 76);
	/**
	 * The vertical axis; crossing a line direction with it gives a horizontal perpendicular for
	 * placing distance labels.
	 */
	private final static Vector3d upVector = new Vector3d(0.0, 0.0, 1.0);
	private final static Color3f polygonColor = new Color3f(Color.MAGENTA);
	private final static Color3f lineColor = new Color3f(Color.MAGENTA);
	/**
	 * Groups proximity areas by storey and wall angle, so elements with the same rounded angle on
	 * the same storey add to one shared Area.
	 */
	private static class StoreyDistanceKey {
		private final Double angle;
		private final SBuildingStorey storey;

		private StoreyDistanceKey(SBuildingStorey storey, Double angle) {
			this.storey = storey;
			this.angle = angle;
		}

		@Override
		public int hashCode() {
			// Combines both fields so keys that are equal under equals also hash equally; a null
			// field contributes 0.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((angle == null) ? 0 : angle.hashCode());
			result = prime * result + ((storey == null) ? 0 : storey.hashCode());
			return result;
		}

		/**
		 * Two keys are equal only when both angle and storey are equal, with null matching only
		 * null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StoreyDistanceKey other = (StoreyDistanceKey) obj;
			if (angle == null)
			{
				if (other.angle != null)
				{
					return false;
				}
			}
			else if (!angle.equals(other.angle))
			{
				return false;
			}
			if (storey == null)
			{
				if (other.storey != null)
				{
					return false;
				}
			}
			else if (!storey.equals(other.storey))
			{
				return false;
			}
			return true;
		}
	}; // static class StoreyDistanceKey

	/**
	 * Creates a new instance of WallDistanceRule
	 */
	public WallDistanceRule() {
		// The visualization map is created here so visualize has a map to read; preCheck replaces
		// it on every run.
		visualizations = new HashMap<Object, ArrayList<VisualizationEntity>>();
		ensureWallFilter(rpFilterParameter);
	}

	/**
	 * Restores the parameters by field name rather than with defaultReadObject. When no filter
	 * parameter is present, it builds one from the discipline and classification fields that
	 * streams may still carry. The transient maps stay null until preCheck.
	 */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields = in.readFields();

		rpWallDistanceMax = (LengthMeasureParameter) fields.get("rpWallDistanceMax", null);
		rpWallDistanceMin = (LengthMeasureParameter) fields.get("rpWallDistanceMin", null);

		rpFilterParameter = (FilterParameter) fields.get("rpFilterParameter", null);
		if (rpFilterParameter == null) {
			rpFilterParameter = new FilterParameter(this, "rpFilterParameter");

			EnumerationParameter rpDiscipline = null;
			// Reads each legacy field only when the stream's class descriptor has it, so streams
			// that lack the field leave the local variable null.
			if (fields.getObjectStreamClass().getField("rpDiscipline") != null) {
				rpDiscipline = (EnumerationParameter) fields.get("rpDiscipline", null);
			}
			ClassificationParameter rpClassification = null;
			if (fields.getObjectStreamClass().getField("rpClassification") != null) {
				rpClassification = (ClassificationParameter) fields.get("rpClassification", null);
			}
			TableParameter rpSelectedClassificationNames = null;
			if (fields.getObjectStreamClass().getField("rpSelectedClassificationNames") != null) {
				rpSelectedClassificationNames = (TableParameter) fields.get("rpSelectedClassificationNames", null);
			}
			rpFilterParameter.convertFilterValue(
				rpDiscipline,
				rpClassification,
				rpSelectedClassificationNames,
				-1,
				-1,
				0
			);

			// The legacy parameters have been merged into the filter parameter, so they are
			// dropped from the rule's controls.
			removeControlParameter(rpDiscipline);
			removeControlParameter(rpClassification);
			removeControlParameter(rpSelectedClassificationNames);
		}
		ensureWallFilter(rpFilterParameter);

		// Removes every control parameter and re-adds the three current ones in a fixed order, so
		// stray parameters from the stream do not remain as controls.
		ConstraintParameter[] controlParameters = getControlParameters();
		for (ConstraintParameter controlParameter : controlParameters) {
			removeControlParameter(controlParameter);
		}
		addControlParameter(rpFilterParameter);
		addControlParameter(rpWallDistanceMax);
		addControlParameter(rpWallDistanceMin);
	}

	/**
	 * Leaves the filters unchanged when one already targets SWall, or when one is an include of
	 * Entity with no operator. In every other case it appends a bare SWall filter. For example, a
	 * list holding only an SBeam filter becomes SBeam plus SWall.
	 */
	private void ensureWallFilter(final FilterParameter rpFilterParameter) {
		Vector filters = new Vector();
		rpFilterParameter.getFilters(filters);
		if (filters.isEmpty()) {
			filters.add(createWallFilter());
			rpFilterParameter.setValue(filters);
		} else {
			for (Object object : filters) {
				ClassAndPropertyFilter filter = (ClassAndPropertyFilter) object;
				if (filter.getClazz() == SWall.class
					|| (filter.getFilterState() == ClassAndPropertyFilter.FilterState.include && filter.getClazz() == Entity.class && filter.getOperator() == null)) {
					return;
				}
			}
			filters.add(createWallFilter());
			rpFilterParameter.setValue(filters);
		}
	}

	/**
	 * A class-only filter on SWall: no property, operator or target value, so it matches every
	 * wall.
	 */
	private ClassAndPropertyFilter createWallFilter() {
		ClassAndPropertyFilter filter = new ClassAndPropertyFilter();
		filter.setClazz(SWall.class);
		filter.setPropertyReference(null);
		filter.setOperator(null);
		filter.setTargetValue(null);
		return filter;
	}

	protected void initUiComponents() {
	}

	/**
	 *@return the settings panel of the rule
	 */
	@Override
	protected ConstraintSettingsPanel createSettingsPanel() {
		// create parameter panel
		DefaultConstraintSettingsPanel settingsPanel = new DefaultConstraintSettingsPanel(this);
		// Parameters appear in the panel in the same order readObject re-adds them: filter,
		// maximum, minimum.
		settingsPanel.addParameter(rpFilterParameter, 0,
				1, false);
		settingsPanel.addParameter(rpWallDistanceMax, 0,
				1, false);
		settingsPanel.addParameter(rpWallDistanceMin, 0,
				1, false);

		return settingsPanel;
	}

	/**
	 * return the classes of the rule
	 */
	protected Class<?> getCheckedClass() {
		return (SElement.class);
	}

	/**
	 * check whether it is possible to run the rule
	 */
	@Override
	public boolean isEvaluationPossible() {
		// Evaluation is possible only when the common irrelevant comment for the filter parameter
		// is empty.
		return (getIrrelevantComment().length() == 0);
	}

	/**
	 * @return irrelevant comment
	 */
	public String getIrrelevantComment() {
		return (ConstraintUtils.getCommonIrrelevantComment(rpFilterParameter));
	}


	/** Returns the entity filter to filter out component with proper class */
	@Override
	public EntityFilterInterface getEntityFilter()
	{
		// Compares exact runtime classes, so only instances whose class is exactly SWall or SBeam
		// pass, and subclasses are rejected.
		EntityFilterInterface classFilter = new EntityFilterInterface() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean accept(Entity entity) {
				return (
					(entity.getClass() == SWall.class)
					|| (entity.getClass() == SBeam.class));
			}
		};

		// An element must pass both the user's filter and the class test to be checked or counted
		// as a neighbour.
		AndFilter andFilter = new AndFilter();
		andFilter.addFilter(rpFilterParameter.getFilter());
		andFilter.addFilter(classFilter);
		return andFilter;
	}


	/**
	 * Prepare the model for checking. Find out which parts are to be checked and which
	 * parts are missing and need to be reported.
	 */
	@Override
	public void preCheck() {

		// initialize storage
		distanceAreas = new HashMap();
		// All maps are rebuilt on each run, so areas, angles and visualizations from an earlier
		// run are discarded.
		storeyAreas = new HashMap();
		wallAngles = new HashMap();
		visualizations = new HashMap();

		// check that only the right classes are used in the filter parameter
		if (rpFilterParameter.getFilter() != null) {

			// Removes the three accepted classes; any class left over means the filter selects
			// components this rule cannot check.
			Collection classes = rpFilterParameter.getComponentClasses();
			classes.remove(SWall.class);
			classes.remove(SBeam.class);
			classes.remove(Entity.class);

			if (!classes.isEmpty()) {
				reportWrongClasses(classes);
			}
		}

		String pcomment = getString(
				"NoComponents.ProblemComment",
				new Object[] { rpFilterParameter.getName() });
		// Storey areas are computed only when preCheckCommponents returns true; otherwise
		// storeyAreas stays empty and postCheck finds nothing to report.
		if (preCheckCommponents(getEntityFilter(), pcomment)) {
			computeStoreyAreas();
		}
	}

	/**
	 * Creates one MAJOR problem keyed by the category plus the listed classes and attaches it to
	 * every building in the model.
	 */
	private void reportWrongClasses(Collection<Class< ? extends Entity>> classes) {

		String list = ConstraintUtils.collectionToString(classes, true);

		String category = "WrongClassesInFilterParameter";
		String key = category + list;
		Problem problem = createProblem(key, IssueSeverity.MAJOR);
		problem.setName(getString("WrongClassesInFilterParameter.WrongComponentsSpecified", new Object[] { list }));
		problem.setGeneratedComment(getString("WrongClassesInFilterParameter.ProblemComment", new Object[] { rpFilterParameter.getName(), list }));
		Enumeration enu = getTargetModel().getEntities(SBuilding.class);
		while (enu.hasMoreElements()) {
			problem.addEntity((SBuilding) enu.nextElement());
		}
		ProblemCategory result = getCategory(category);
		result.setName(getString("WrongClassesInFilterParameter.CategoryName",
				new Object[] { rpFilterParameter.getName() }));
		result.addIssue(problem);
	}


	/**
	 * Checks an object against the constraint
	 */
	public void check(Entity iEntity) {
		SElement wall = (SElement)iEntity;

		// Elements whose storey object is not a building storey cannot be placed on a floor and
		// are reported as NoFloors.
		SEntity storeyObj = ConstructionUtils.getStoreyObject(wall);
		if (storeyObj instanceof SBuildingStorey) {
			SBuildingStorey storey = (SBuildingStorey) storeyObj;

			// get the angle of the wall and check that the angle is successfully calculated
			Double angle = getWallAngle(wall);
			// A NaN angle marks a footprint that is not box-like; such elements are reported as
			// IndirectWalls and skipped.
			if (!angle.isNaN())
			{
				Collection wallList = findNearbyWalls(wall, storey, angle);
				if (!wallList.isEmpty())
				{
					// Always returns the stored Area for this storey and angle, so adding to it in
					// addProximityAreas updates distanceAreas directly.
					Area distanceArea = getDistanceArea(wall, storey, angle);


					if (rpWallDistanceMax.getDoubleValue() > 0)
					{
						addProximityAreas(wall, wallList, distanceArea);
					}

			        if (rpWallDistanceMin.getDoubleValue() > 0)
			        {
			        	// Each pair is reached once from each element; reportCloseWalls orders the
			        	// pair by id, so both directions produce the same problem key.
			        	checkMinimumDistance(storeyObj, wall, wallList);
			        }
				}
			}
			else
			{
				// we can't evaluate angles for some walls...
				reportCannotCheck(storey, wall, "IndirectWalls");
			}
		} else {
			reportCannotCheck(null, wall, "NoFloors");
		}
	}


	@Override
	public void postCheck() {

		// Check floor areas for remote walls
		if (rpWallDistanceMax.getDoubleValue() > 0) {
			for (StoreyDistanceKey storeyAngleKey : (Set<StoreyDistanceKey>) distanceAreas.keySet()) {
				Area distanceArea = (Area) distanceAreas.get(storeyAngleKey);
				// One storey can have several angle keys, so its allowed area is reduced once for
				// each direction found on it.
				Object storeyAreaObj = storeyAreas.get(storeyAngleKey.storey);
				if (storeyAreaObj != null) {
					Area storeyArea = (Area)storeyAreaObj;
					storeyArea.subtract(distanceArea);
				}
			}

			for (SBuildingStorey storey : (Set<SBuildingStorey>) storeyAreas.keySet()) {
				Area storeyArea = (Area) storeyAreas.get(storey);
				ArrayList polygons = new ArrayList();
				// Splits what is left of the allowed area into separate polygons; each large
				// enough piece becomes one remote-walls problem.
				LayoutPlugin.areaToPolygons(storeyArea, polygons, null);
				for (Iterator i = polygons.iterator(); i.hasNext(); ) {
					Point[] polygon = (Point[]) i.next();
					double area = GeomUtils2D.polygonArea(polygon);
					area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);
					// Pieces whose converted area is 0.5 or less are ignored as slivers.
					if (area > 0.5) {
						// The involved elements are every filtered element on the storey; no
						// problem is raised when the storey has none.
						SortedSet innerSolids = storey.getRelated(SContains.class, true, SElement.class);
						HashSet wallList = new HashSet(101);
						for (Iterator e = innerSolids.iterator(); e.hasNext(); ) {
							SElement wall = (SElement) e.next();
							if (getEntityFilter().accept(wall)) {
								wallList.add(wall);
							}
						}
						if (!wallList.isEmpty()) {
							reportRemoteWalls(storey, wallList, polygon, area);
						}
					}
				}
			}
		}
		// Only the working maps are released; visualizations is kept so visualize can still show
		// stored geometry after checking.
		distanceAreas = null;
		storeyAreas = null;
		wallAngles = null;
	}


	/**
	 * For every storey, the allowed area is the union of its gross-area space groups. When there
	 * are none, it falls back to the storey's beams, columns and slabs and reports NoGrossArea. A
	 * storey with neither gets an empty Area.
	 */
	private void computeStoreyAreas() {

		SBuildingStorey storeys[] = getTargetModel().findAll(SBuildingStorey.class);
		for (int ix = 0; ix < storeys.length; ix++) {
			Area allowedArea = new Area();
			SBuildingStorey storey = storeys[ix];

			// Get the gross area if possible
			HashSet spaces = new HashSet();
			SortedSet innerSolids = storey.getRelated(SContains.class, true, SSpace.class);
			for (Iterator e = innerSolids.iterator(); e.hasNext(); ) {
				SSpace space = (SSpace) e.next();
				if (space.isSpaceGroup()) {
					Object o = space.spaceGroupType.getValue();
					// Space group types are compared by their string form.
					if (SpaceGroupTypes.GROSS_AREA.toString().equals(o.toString())) {
						spaces.add(space);
					}
				}
			}

			if (spaces.isEmpty()) {
				reportNoGrossArea(storey);
				spaces.addAll(storey.getRelated(SContains.class, true, SBeam.class));
				spaces.addAll(storey.getRelated(SContains.class, true, SColumn.class));
				spaces.addAll(storey.getRelated(SContains.class, true, SSlab.class));
			}

			if (!spaces.isEmpty()) {
				for (Iterator j = spaces.iterator(); j.hasNext(); ) {
					SEntity sspace = (SEntity) j.next();
					allowedArea.add(LayoutPlugin.getArea(sspace));
				}

				// Remove small holes from allowed area
				LayoutPlugin.removeHoles(allowedArea, 100000000);
			}

			// store the allowed area of the storey
			storeyAreas.put(storey, allowedArea);
		}
	}


	/**
	 * First, each element's minimum bounding box is grown by the minimum distance, and the
	 * elements are kept only when the two grown regions overlap. The exact footprint distance is
	 * then computed. A pair is reported when the converted distance is above zero and below the
	 * setting. For example, with a setting of 100, a distance of 60 is reported, while 0 for
	 * touching footprints is not.
	 */
	private void checkMinimumDistance(
			SEntity storey,
			SElement wall,
			Collection wallList) {

		Point wf[] = LayoutPlugin.getFootprint(wall);
        Point wb[] = GeomUtils.minimumAreaBoundingBox2d(wf);
		double range = rpWallDistanceMin.getDoubleValue();
        LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

        Point[] region = LayoutUtils.extendBoundingBox(wb, range, 's');
        Area area1 = LayoutPlugin.polygonToArea(region);
        for (Iterator j = wallList.iterator(); j.hasNext(); ) {
       		SElement otherWall = (SElement) j.next();

       		if (wall != otherWall) {
				Point[] wop = LayoutPlugin.getFootprint(otherWall);
		        Point[] wowb = GeomUtils.minimumAreaBoundingBox2d(wop);
		        Area area2 = LayoutPlugin.polygonToArea(LayoutUtils
							.extendBoundingBox(wowb, range, 's'));
			    area2.intersect(area1);
			    if (!area2.isEmpty()) {
			        // These receive the closest points on the two footprints, which
			        // reportCloseWalls uses for the dimension line.
			        Point t_wop1 = new Point();
			        Point t_woq1 = new Point();
			        double distance = GeomUtils2D.polygonPolygonDistanceSqr(wf, wop, t_wop1, t_woq1);
			        // polygonPolygonDistanceSqr returns a squared distance, so the root gives the
			        // actual gap.
			        distance = Math.sqrt(distance);
			        double distanceConverted = lengthFormat.getFormatValue(distance);
			        if ((distanceConverted < range) && (distanceConverted > 0.0)) {
		        		reportCloseWalls(storey, wall, otherWall, distanceConverted, t_wop1, t_woq1);
			        }
			    }
       		}
        }
	}

	/**
	 * Visualizes the suspicious entities and the problem describing areas for a problem
	 *
	 * @param problem the problem for which to visualize
	 */
	@Override
	public void visualize(Problem problem, VisualizerInterface visualizerInterface)
	{
		// for close walls and remote walls problems, we visualize the stored
		// problem geometry
		String key = problem.getKey().toString();
		// Only close-walls and remote-walls keys have stored geometry; every other problem uses
		// the default visualization.
		if (key.indexOf("RemoteWalls") == -1 && key.indexOf("CloseWalls") == -1)
		{
			super.visualize(problem, visualizerInterface);
		}
		else
		{
			// The stored line and text, or the remote-area polygon, are replayed first; a key with
			// no stored entry shows only the involved elements.
			Collection vizEntityList = (Collection) visualizations.get(key);
			if (vizEntityList != null)
			{
				for (Iterator iterator = vizEntityList.iterator(); iterator.hasNext();)
				{
					Visualizable vizEntity = (Visualizable) iterator.next();
					visualizerInterface.visualize(vizEntity);
				}
			}
			// also show walls
			Set entities = problem.getInvolvedEntities();
			visualizerInterface.visualize(new ComponentVisualizationTask(entities, true));
		}
	}


	/**
	 * One MINOR problem per storey, keyed by storey id.
	 */
	private void reportNoGrossArea(SBuildingStorey storey) {
		String categoryName = "NoGrossArea";
		String key = categoryName + "." + storey.getId();
		String name = storey.getDisplayName();

		Object args[] = { name };

		Problem problem = createProblem(key, IssueSeverity.MINOR);
		problem.setName(name);
		problem.setGeneratedComment(getString("NoGrossArea.ProblemComment", args));
		problem.addEntity(storey);

		ProblemCategory category = getCategory(categoryName);
		category.setName(getString("NoGrossArea.CategoryName"));
		category.addIssue(problem);
	}

	/**
	 * The key depends only on the category and type, not on the wall or storey, so every element
	 * with the same reason uses one key.
	 */
	private void reportCannotCheck(SBuildingStorey storey, SElement wall, String type) {

		String categoryName = "CannotCheck";
		String key = categoryName + "." + type;

		Object args[] = { (storey != null ? storey.getDisplayName() : "")};

		Problem problem = createProblem(key, IssueSeverity.MINOR);
		problem.setName(getString(type + ".ProblemName"));
		problem.setGeneratedComment(getString(type + ".ProblemComment", args));
		problem.addEntity(wall);

		ProblemCategory category = getCategory(categoryName);
		category.setName(getString("CannotCheck.CategoryName"));
		category.addIssue(problem);
	}


	/**
	 * Calculates an average of the bottom elevations of the provided entities. If
	 * the list of entities is empty, the bottom elevation will be calculated for
	 * the provided parent entity.
	 *
	 * @param parentEntity The entity for which the bottom elevation is calculated
	 * if adjacentEntities is empty.
	 * @param adjacentEntities The entities whose bottom elevations are averaged.
	 * @return Average bottom elevation.
	 */
	private static double averageBottomElevation(final SEntity parentEntity,
			final Collection adjacentEntities) {
		// An empty collection would make the average divide by zero, so the parent's own bottom
		// elevation is returned instead. For example, elements at 0 and 3000 give 1500.
		if (adjacentEntities.isEmpty()) {

			return QtoUtils.getBottomElevation(parentEntity, false);

		} else {

			double averageBottomElevation = 0;
			Iterator wnIterator = adjacentEntities.iterator();
			while (wnIterator.hasNext()) {
				SEntity entity = (SEntity) wnIterator.next();
				averageBottomElevation += QtoUtils.getBottomElevation(entity, false);
			}
			return averageBottomElevation / adjacentEntities.size();

		}
	}


	/**
	 * Lifts the polygon to the average bottom elevation of the storey's elements so it is drawn at
	 * floor level. The polygon's points are changed in place. The key combines the storey number
	 * with the polygon centroid, so each leftover region on a storey gets its own problem.
	 */
	private void reportRemoteWalls(
			SBuildingStorey storey,
			HashSet wallList,
			Point[] rop,
			double area) {

		double elevation = averageBottomElevation(storey, wallList);
		Vector3d centroid = new Vector3d();
		GeomUtils2D.polygonCentroid(rop, centroid);
		for (int i = 0; i < rop.length; i++) {
			rop[i].z = elevation;
		}
		centroid.z = elevation;

		String categoryName = "RemoteWalls";
		String storeyCategory = categoryName + "." + storey.number.getValue().toString();
		String key = categoryName + "." + storeyCategory + "." + centroid.toString();

		AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();
		LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

		String areastr = areaFormat.format(area);
		String name = storey.getDisplayName();
		Object args[] = { name, areastr, lengthFormat.format(rpWallDistanceMax.getDoubleValue()) };

		Problem problem = createProblem(key, IssueSeverity.NORMAL);
		problem.setName(name);
		problem.addEntity(storey);
		// Problems sort by the size of the uncovered area.
		problem.setSorterKey(new Double(area));
		problem.setGeneratedComment(getString("RemoteWalls.ProblemComment", args));
		problem.addInvolvedEntities(wallList);

		// The category label comes from the class of one element taken from the HashSet, so with
		// mixed walls and beams it depends on iteration order.
		Class cls = ((SEntity)wallList.iterator().next()).getClass();
		String what = "";
		if (cls == SWall.class) {
			what = getString("Wall");
		} else if (cls == SBeam.class) {
			what = getString("Beam");
		}
		ProblemCategory category = getCategory(categoryName);
		category.setName(getString("RemoteWalls.CategoryName", new Object[] { what }));
		ProblemCategory subcategory = getSubCategory(storeyCategory, category);
		subcategory.setName(name);
		subcategory.addIssue(problem);

		ArrayList vizEntityList = new ArrayList(1);
		PolygonEntity polygonEntity = new PolygonEntity(rop, (Point3d[][]) null, polygonColor, 0.7f, 3.0f, null, null);
		vizEntityList.add(polygonEntity);
		visualizations.put(problem.getKey(), vizEntityList);
	}

	/**
	 * Orders the two elements by id so that both directions of a pair give the same key and name.
	 * The key holds the formatted distance and both ids. Problems are grouped into subcategories
	 * by formatted distance.
	 */
	private void reportCloseWalls(
			SEntity storey,
			SElement element1,
			SElement element2,
			double distance,
			Point p1,
			Point p2) {

		// Ensure the order of entities
		if (element1.getId() > element2.getId()) {

			// swap
			SElement tmp = element1;
			element1 = element2;
			element2 = tmp;
		}
		HashSet wallList = new HashSet(11);
		wallList.add(element1);
		wallList.add(element2);

		LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
        String diststr = (lengthFormat.format(distance));

        String categoryName = "CloseWalls";
        String distanceCategory = categoryName + "." + diststr;

		String key = categoryName + "." + distanceCategory + "." + element1.getId()
				+ "-" + element2.getId();

		String name1 = element1.getDisplayName();
		String name2 = element2.getDisplayName();
		String storeyStr = storey.getDisplayName();
		String dmin = lengthFormat.format(rpWallDistanceMin.getDoubleValue());
		Object args[] = { storeyStr, name1, name2, diststr, dmin };


		Problem problem = createProblem(key, IssueSeverity.NORMAL);
		problem.setName(name1 + " - " + name2);
		problem.setGeneratedComment(getString("CloseWalls.ProblemComment", args));
		problem.addInvolvedEntities(wallList);

		String what = "";
		Class cls1 = element1.getClass();
		Class cls2 = element2.getClass();
		// The label is Wall or Beam only when both elements have that class; a mixed pair gets an
		// empty label.
		if (cls1 == SWall.class && cls2 == SWall.class) {
			what = getString("Wall");
		} else	if (cls1 == SBeam.class && cls2 == SBeam.class) {
			what = getString("Beam");
		}

		ProblemCategory category = getCategory(categoryName);
		category.setName(getString("CloseWalls.CategoryName", new Object[] { what }));
		ProblemCategory subcategory = getSubCategory(distanceCategory, category);
		subcategory.setName(diststr);
		subcategory.addIssue(problem);
		// Subcategories sort by distance.
		subcategory.setSorterKey(new Double(distance));

		// Both closest points are moved to the pair's average bottom elevation so the line is
		// drawn at floor level.
		double elevation = averageBottomElevation(storey, wallList);
		p2.z = elevation;
		p1.z = elevation;

		ArrayList vizEntityList = new ArrayList(1);
		Point[] points = new Point[]{p1, p2};
		LineArrayEntity lineArrayEntity = new LineArrayEntity(points, lineColor, 0.0f, 2.0f);
		vizEntityList.add(lineArrayEntity);

		// display distance text in line midpoint
		Vector3d textLocation = new Vector3d();
		textLocation.interpolate(p1, p2, 0.5);
		// Text height grows with distance but never falls below 100; for example, 20000 gives 200
		// and 5000 gives 100.
		double textSize = Math.max(100.0, distance * 0.01);
		// try to put distance text so it is visible: move it a bit orthogonal to
		// direction of line
		Vector3d upOrtho = new Vector3d(); // horizontal direction orthogonal to the line
		// The cross product of the line direction and the vertical axis is horizontal and
		// perpendicular to the line. After normalizing, the label is shifted 0.75 of its height
		// sideways so it does not sit on the line.
		upOrtho.sub(p1, p2);
		upOrtho.cross(upOrtho, upVector);
		upOrtho.normalize();
		textLocation.scaleAdd(textSize * 0.75, upOrtho, textLocation); // scale=how far to move

		TextEntity textEntity = new TextEntity(diststr, visualizationFont,
				lineColor, textSize, 0.0f, upVector, upOrtho, textLocation);
		vizEntityList.add(textEntity);
		visualizations.put(problem.getKey(), vizEntityList);
	}

	/**
	 * Searches with the larger of the two settings, so one list serves both checks. It then keeps
	 * only elements whose rounded angle equals this element's angle. For example, elements at 90.0
	 * and 90.1 degrees are not compared.
	 */
	private Collection findNearbyWalls(SElement wall, SBuildingStorey storey,
			Double angle) {

		double dwall = Math.max(rpWallDistanceMax.getDoubleValue(), rpWallDistanceMin.getDoubleValue());
		Collection wallList = new HashSet();

        // The search radius is the larger of the maximum and minimum distance settings. The same
        // list also feeds the minimum-distance check.
        ModelSearchTreePlugin.getInstance().search(wall, getEntityFilter(), dwall, -100, wallList);

        // The search can return the element itself; removing it keeps an element from pairing with
        // itself.
        wallList.remove(wall);
        Double angle1 = getWallAngle(wall);
        for (Iterator j = wallList.iterator(); j.hasNext(); ) {
        	SElement wall2 = (SElement) j.next();
        	Double angle2 = getWallAngle(wall2);
    		if (!angle1.equals(angle2)) {
    			j.remove();
    		}
        }
        return wallList;
    }

	/**
	 * Adds each neighbour's proximity region into the given Area, which is the shared per-storey,
	 * per-angle area.
	 */
	private void addProximityAreas(SElement wall, Collection elements, Area distanceAreas) {
		for (Iterator e = elements.iterator(); e.hasNext(); ) {
			SElement wall2 = (SElement) e.next();
	       	if (wall != wall2) {
		       Area pa2 = buildProximityArea(wall, wall2);
		       distanceAreas.add(pa2);
	       	}
		}
	}

	/**
	 * Covers the band between two parallel elements. This is the part of their hull that lies
	 * within the maximum distance of both bounding boxes, plus both footprints. It copies four
	 * corners from each box into one array, so each minimum-area box is used as a four-point
	 * polygon.
	 */
	private Area buildProximityArea(SElement wall1, SElement wall2) {
		Point wp1[] = LayoutPlugin.getFootprint(wall1);
		Point wp2[] = LayoutPlugin.getFootprint(wall2);
		Point wb1[] = GeomUtils.minimumAreaBoundingBox2d(wp1);
		Point wb2[] = GeomUtils.minimumAreaBoundingBox2d(wp2);
		Point allWallPoints[] = new Point[8];
		System.arraycopy(wb1, 0, allWallPoints, 0, 4);
		System.arraycopy(wb2, 0, allWallPoints, 4, 4);
		Point[] hull = GeomUtils.convexHull2d(allWallPoints);
		double distance = rpWallDistanceMax.getDoubleValue();
		Point[] region1 = LayoutUtils.extendBoundingBox(wb1, distance, 's');
		Point[] region2 = LayoutUtils.extendBoundingBox(wb2, distance, 's');
		Area distanceArea1 = LayoutPlugin.polygonToArea(region1);
		Area distanceArea2 = LayoutPlugin.polygonToArea(region2);
		Area convArea = LayoutPlugin.polygonToArea(hull);

		Area pa1 = distanceArea1;
		// Intersecting both grown boxes with the hull limits the region to the space between the
		// elements, not the area around their far sides.
		pa1.intersect(distanceArea2);
		pa1.intersect(convArea);
		pa1.add(LayoutPlugin.getAreaCopy(wall1));
		pa1.add(LayoutPlugin.getAreaCopy(wall2));
		return pa1;
	}

    /**
     * Returns the cached value if present. Otherwise it takes the direction of the longer side of
     * the footprint's minimum bounding box and stores it in the cache.
     */
    private Double getWallAngle(SElement wall) {
        Double angle = (Double) wallAngles.get(wall);
        if (angle == null) {
        	Point connector[] = LayoutPlugin.getFootprint(wall);
        	Point boundingBox[] = GeomUtils.minimumAreaBoundingBox2d(connector);
        	double wallArea = GeomUtils2D.polygonArea(connector);
        	double boxArea = GeomUtils2D.polygonArea(boundingBox);
        	// A footprint filling less than 75 percent of its bounding box, such as an L shape at
        	// 60 percent, gets NaN and is not checked.
        	if (boxArea * 0.75 > wallArea) {
        		angle = new Double(Double.NaN);
        	} else {
	            Point[] longerEdge = RotatingCalipers.getLongerBoundingBoxSegment(boundingBox);
	            double angleNum = Math.atan2(
	                    longerEdge[0].y - longerEdge[1].y,
	                    longerEdge[0].x - longerEdge[1].x);
	            // Folds directions pointing the opposite way onto the same value; for example, -30
	            // degrees becomes 150 degrees, so both ends of a wall give one angle.
	            if (angleNum < 0) {
	                angleNum += Math.PI;
	            }
	            angleNum = Math.toDegrees(angleNum);
	            // Rounds to one decimal place, so 44.96 becomes 45.0. A result of 180.0, such as
	            // from 179.96, is wrapped to 0.0 by the next step.
	            angleNum = 0.1 * (int) (10.0 * angleNum + 0.5);
	            if (angleNum >= 180.0) {
	                angleNum -= 180.0;
	            }
	            angle = new Double(angleNum);
        	}
            wallAngles.put(wall, angle);
        }
        return angle;
    }

	/**
	 * Creates and stores an empty Area the first time a storey and angle pair is seen; later calls
	 * return that same object.
	 */
	private Area getDistanceArea(SElement wall, SBuildingStorey storey, Double angle) {
		StoreyDistanceKey key = new StoreyDistanceKey(storey, angle);
		Area result = (Area) distanceAreas.get(key);
		if (result == null) {
    		result = new Area();
    		distanceAreas.put(key, result);
		}
		return result;
	}
}
