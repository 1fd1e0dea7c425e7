package com.renlerex.rules.accessibility;

import com.renlerex.constraints.construction.ConstraintUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;

/**
 * This class contains common utility methods for accessibility rules
 */
@ExtensionInterface
public class AccessibilityRuleUtils
{
	private static ResourceBundle resourceBundle = null;

	// returns a string associated with a key
	public static String getString(String key)
	{
		// The bundle is loaded once, on the first call, with the default locale at that moment.
		// Later locale changes do not reload it. A key missing from the bundle makes
		// ResourceBundle.getString throw MissingResourceException.
		if (resourceBundle == null) {
			resourceBundle = ResourceBundle.getBundle(
					"com.renlerex.rules.accessibility.res.AccessibityRuleUtils",
					Locale.getDefault(),
					AccessibilityRuleUtils.class.getClassLoader());
		}

		return resourceBundle.getString(key);
	}

	/**
	 * Check that all the entities defined by <classification> are also classified. Otherwise this
	 * function adds problems off type MISSING_CLASSIFICATION_PROBLEM_DESCRIPTION to <constraint>.
	 * 
	 * @param constraint
	 *            to get issues
	 * @param classification
	 *            to filter out entities
	 */
	public static void checkClassification(Constraint constraint, Classification classification)
	{
		SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
		EntityFilter ruleFilter = constraint.getEntityFilter();
		// A rule without a filter checks every entity that the classification filter returns.
		if (ruleFilter == null) {
			ruleFilter = Utils.ACCEPT_ALL_FILTER;
		}
		// With no model or no classification, no problems are added.
		if (model == null || classification == null) {
			return;
		}

		Enumeration enumClassEntities =
				model.getEntities(SEntity.class, classification.getFilter());
		while (enumClassEntities.hasMoreElements()) {

			SEntity se = (SEntity) enumClassEntities.nextElement();

			if (ruleFilter.accept(se)) {
				// create problem if entity is not classified
				if (classification.getClassification(se) == null) {

					String type = se.getType(true);
					Object[] args = new Object[] { classification.getLocalizedName(), type };
					ProblemCategory inadequateInformationCategory =
							ConstraintUtils.getInadequateInformationCategory(constraint);
					// The sub-category id uses only the classification name. The problem id adds
					// the entity type, so entities of one type share a problem id.
					String cid = "MISSING_CLASSIFICATION" + classification.getName();
					ProblemCategory subCat =
							constraint.getSubCategory("MISSING_CLASSIFICATION"
									+ classification.getName(), inadequateInformationCategory);
					// The same sub-category is renamed for every unclassified entity found, using
					// the current entity's type in the arguments.
					subCat.setName(MessageFormat.format(
							getString("MISSING_CLASSIFICATION_SUB_CATEGORY_NAME"), args));
					Problem p = constraint.createProblem(cid + type, IssueSeverity.MINOR);
					p.setGeneratedComment(MessageFormat.format(
							getString("MISSING_CLASSIFICATION_PROBLEM_DESCRIPTION"), args));
					p.setName(type);
					p.addEntity(se);
					subCat.addIssue(p);
				}
			}
		}
	}

	/**
	 * Checks if a classification with the given name is available. If not, returns a comment that
	 * explains that the classification is missing.
	 * 
	 * @param classificationName
	 *            name of the classification to check
	 * @return "" if the classification was found, otherwise an error message
	 * @deprecated use a classification object directly.
	 * @see #checkClassification(Constraint, Classification) for new method
	 */
	@Deprecated
	public static String getClassificationMissingComment(String classificationName)
	{
		Classification classification =
				ClassificationPlugin.getInstance().getClassification(classificationName);
		// Callers tell success apart from failure only by the returned text being empty.
		if (classification != null) {
			return "";
		}

		return MessageFormat.format(getString("MISSING_CLASSICATION"), classificationName);
	}

	public static void checkTableContent(Constraint constraint, TableParameter tableParameter)
	{
		checkTableContent(constraint, tableParameter, null);
	}

	public static void checkTableContent(Constraint constraint, TableParameter tableParameter,
			boolean[] columnsToCheck)
	{
		DefaultTableParameterModel tableModel = tableParameter.getTableModel();
		// holds column indices first, replaced by column names below
		ArrayList missingColumnIndices = new ArrayList();
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			// One list is reused for every row and is emptied before each row. Its contents are
			// overwritten with names further down.
			missingColumnIndices.clear();
			for (int c = 0; c < tableModel.getColumnCount(); c++) {
				// When columnsToCheck is given it needs an entry for every column index of the
				// table model. Null means every column is checked.
				if ((columnsToCheck == null || columnsToCheck[c])
						&& tableModel.getValueAt(r, c) == null) {
					missingColumnIndices.add(new Integer(c));
				}
			}
			if (!missingColumnIndices.isEmpty()) {
				ProblemCategory inadequateInformationCategory =
						ConstraintUtils.getInadequateInformationCategory(constraint);
				ProblemCategory category =
						constraint.getSubCategory(tableParameter.getNameID(),
								inadequateInformationCategory);
				category.setName(getString("MISSING_PARAMETER_SUB_CATEGORY_NAME"));
				Object rowName = tableModel.getValueAt(r, 0);
				// Rows whose first column is empty are named by their 1-based position, so row
				// index 4 becomes "5".
				if (rowName == null) {
					rowName = Integer.toString(r + 1);
				}
				Problem problem =
						constraint.createProblem(tableParameter.getNameID() + rowName,
								IssueSeverity.MINOR);
				problem.setName(MessageFormat.format(
						getString("MISSING_TABLE_PARAMETER_PROBLEM_NAME"), tableParameter.getName(),
						rowName));
				problem.setSorterKey(new Integer(-r)); // Start from bottom.
				category.addIssue(problem);
				// Table problems are attached to the current model itself rather than to a
				// building element.
				problem.addEntity((Entity) ProductModelHandlingPlugin.getInstance().getCurrentModel());

				for (ListIterator iter = missingColumnIndices.listIterator(); iter
						.hasNext();) {
					// next() has to run before set() so that set replaces the element just read.
					// The index is turned into that column's name in place.
					iter.set(tableModel.getColumnName(((Integer) iter.next()).intValue()));
				}

				String columnNames = ConstraintUtils.collectionToString(missingColumnIndices, false);
				problem.setGeneratedComment(MessageFormat.format(
						getString("MISSING_TABLE_PARAMETER_PROBLEM_DESCRIPTION"),
						tableParameter.getName(), columnNames, rowName));
			}
		}
	}

	/**
	 * Calculates the shortest gap distance between a door and opposite components.
	 * 
	 * @param doorPolygon
	 *            Outline polygon of the door
	 * @param doorBoundaryPolygon
	 *            Door polygon expanded to the direction of the opposite components
	 * @param oppositeComponents
	 *            Components on the opposite side of the space of which door it is considering.
	 * @param horizontalDoor
	 *            true if door polygon is horizontal
	 * @param touching
	 *            receives the components that intersect the probes
	 * @return The minimum gap distance between the opposite components and the polygon (square
	 *         root of Double.MAX_VALUE if no distance exceeds the threshold).
	 */
	static double minimumGapDistance(Point[] doorPolygon, Point[] doorBoundaryPolygon,
			Collection<? extends IComponent> oppositeComponents, boolean horizontalDoor,
			Collection<IComponent> touching)
	{

		// Squared distances are collected here. The square root is taken only once, on return.
		double minGapDistance = Double.MAX_VALUE;

		// Get points from left and right boundaries to create extrusions
		Point[] probeLeft = computeHalfSidePoints(doorBoundaryPolygon, true, horizontalDoor);
		Point[] probeRight = computeHalfSidePoints(doorBoundaryPolygon, false, horizontalDoor);

		// Intersect points from extruded probe geometries with opposite components
		ArrayList<Point3d> leftPoints = new ArrayList<Point3d>();
		ArrayList<Point3d> rightPoints = new ArrayList<Point3d>();
		// Every component adds points to both lists, including probe corners when it misses, so
		// the same corners can appear once per component. With no opposite components both lists
		// stay empty and the result is the square root of Double.MAX_VALUE.
		for (IComponent component : oppositeComponents) {
			// Left list of points
			Point3d[] intersectionLeft =
					intersectExtrusionWithComponent(doorPolygon, probeLeft, component);
			if (intersectionLeft == null) {
				// No intersection, add probe as it is
				leftPoints.add(probeLeft[0]);
				leftPoints.add(probeLeft[1]);
			} else {
				// Add all intersection points except the first one
				touching.add(component);
				for (int i = 1; i < intersectionLeft.length; i++) {
					leftPoints.add(intersectionLeft[i]);
				}
			}

			// Right list of points
			Point3d[] intersectionRight =
					intersectExtrusionWithComponent(doorPolygon, probeRight, component);
			if (intersectionRight == null) {
				// Indices 2 and 3 of the right half, like 0 and 1 of the left half, are corners
				// copied from the boundary polygon rather than midpoints. A missing component
				// therefore contributes the outer edge of the probe.
				rightPoints.add(probeRight[2]);
				rightPoints.add(probeRight[3]);
			} else {
				touching.add(component);
				for (int i = 1; i < intersectionRight.length; i++) {
					rightPoints.add(intersectionRight[i]);
				}
			}
		}

		// Calculate minimum distance with square of distance
		for (Point3d left : leftPoints) {
			for (Point3d right : rightPoints) {
				// Squared lengths are compared so that only the single final result needs a square
				// root. For example, points 150 apart give 22500, which is not above 40000 and is
				// skipped. Points 300 apart give 90000, which is kept, and 300 is returned.
				double dist = GeomUtils2D.lengthSquared(left, right);
				if (dist > 200.0 * 200.0) {
					// Note: distances lesser or equal to 200 are ignored
					minGapDistance = Math.min(minGapDistance, dist);
				}
			}
		}

		// Return distance (not the square of distance)
		return Math.sqrt(minGapDistance);
	}

	/**
	 * Computes a 2D polygon representation of the probe for gap distance calculation (a half of
	 * the door boundary polygon).
	 * 
	 * @param boundaryPolygon
	 *            Input polygon for the probe source
	 * @param computeLeft
	 *            true if the left polygon will be computed, else right half of the polygon
	 * @param onFirstSegment
	 *            true to invert the orientation derived from the polygon dimensions
	 * @return Polygon of the probe representation
	 */
	private static Point[] computeHalfSidePoints(Point[] boundaryPolygon, boolean computeLeft,
			boolean onFirstSegment)
	{
		// The probe is always four points: two corners of the boundary polygon and the midpoints
		// of the two segments that join them to the opposite side. The boundary polygon must have
		// at least four points.
		Point[] probePolygon = new Point[] { new Point(), new Point(), new Point(), new Point() };

		// Orientation is decided by which of the first two segments is shorter
		boolean horizontal =
				boundaryPolygon[0].distanceSquared(boundaryPolygon[1]) < boundaryPolygon[1]
						.distanceSquared(boundaryPolygon[2]);

		// Invert the orientation if requested
		if (onFirstSegment) {
			horizontal = !horizontal;
		}

		if (horizontal) {
			if (computeLeft) {
				// Create the probe polygon to left-hand side of boundary polygon
				probePolygon[0].set(boundaryPolygon[0]);
				probePolygon[1].set(boundaryPolygon[1]);
				probePolygon[2].interpolate(boundaryPolygon[1], boundaryPolygon[2], 0.5);
				probePolygon[3].interpolate(boundaryPolygon[3], boundaryPolygon[0], 0.5);
			} else {
				// Mirror
				probePolygon[0].interpolate(boundaryPolygon[3], boundaryPolygon[0], 0.5);
				probePolygon[1].interpolate(boundaryPolygon[1], boundaryPolygon[2], 0.5);
				probePolygon[2].set(boundaryPolygon[2]);
				probePolygon[3].set(boundaryPolygon[3]);
			}
		} else {
			if (computeLeft) {
				// Create the probe polygon to left-hand side of boundary polygon
				probePolygon[0].set(boundaryPolygon[1]);
				probePolygon[1].set(boundaryPolygon[2]);
				probePolygon[2].interpolate(boundaryPolygon[3], boundaryPolygon[2], 0.5);
				probePolygon[3].interpolate(boundaryPolygon[0], boundaryPolygon[1], 0.5);
			} else {
				// Mirror
				probePolygon[0].interpolate(boundaryPolygon[3], boundaryPolygon[2], 0.5);
				probePolygon[1].interpolate(boundaryPolygon[0], boundaryPolygon[1], 0.5);
				probePolygon[2].set(boundaryPolygon[0]);
				probePolygon[3].set(boundaryPolygon[3]);
			}
		}

		return probePolygon;
	}

	/**
	 * Create a three-dimensional probe geometry and use it to intersect with the component
	 * 
	 * @param doorPolygon
	 *            Base polygon to create a three-dimensional geometry
	 * @param polygon2d
	 *            Object dimensions of the probe
	 * @param component
	 *            Component to intersect the probe with
	 * @return List of points of the intersection or null if there was no usable intersection.
	 */
	private static Point3d[] intersectExtrusionWithComponent(Point[] doorPolygon,
			Point[] polygon2d, IComponent component)
	{

		Point3d[] intersectionPoints = null;
		PolygonBrep compBrep = new PolygonBrep((SEntity) component);
		// A component whose boundary representation has no points is never intersected. It yields
		// null, like a miss.
		if (compBrep.getNumberOfPoints() > 0) {
			GeometryArray extrusion = GeometryFactory.getInstance().createExtrusion(polygon2d,
					Collections.EMPTY_LIST, doorPolygon);
			PolygonBrep probeBrep = new PolygonBrep(extrusion, null);
			intersectionPoints = SolidOperation.intersection(probeBrep,
					new PolygonBrep[] { compBrep }).getPoints();

			// Fewer than four points, including an empty array, count as no intersection. The
			// caller then uses the untouched probe edge and does not record the component as
			// touching.
			if (intersectionPoints != null && intersectionPoints.length <= 3) {
				// Discard intersections with less than four points
				intersectionPoints = null;
			}
		}

		return intersectionPoints;
	}
}
