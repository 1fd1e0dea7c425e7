/*
 * Checks structural building elements against the architectural elements that overlap them in
 * plan, and reports where a structural element is not covered. For each entity passed to check,
 * findNearbyEntities gathers architecture-filtered entities whose footprints overlap it.
 * computeHorizontalDeviation then measures the footprint left after subtracting the
 * tolerance-grown component footprints, and computeVerticalDeviation measures the height range the
 * components leave uncovered. The resulting ratios pick a missing-components problem or a
 * horizontal, vertical or combined problem, filed under a class, type and error-type category
 * chain. Overlay geometry is kept per problem key in a map that preCheck clears and visualize
 * reads, so a check pass must begin with preCheck.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.structure.SMember;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.geom.Area;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class StructureArchitectureConformity
    extends DefaultRule
{
	private static final long serialVersionUID = -6617804307944161107L;

	/**
	 * Drawn for the leftover footprint outline and for the arrows that point at each leftover
	 * region.
	 */
	private static final Color3f highlightColor = new Color3f(Color.MAGENTA);

	/**
	 * Both filters start from these same classes and differ only in discipline, so an element's
	 * discipline decides which side of the comparison it lands on.
	 */
	private static final Class<?>[] checkedClasses = new Class[] {
		SWall.class,
		SSlab.class,
		SRoof.class,
		SColumn.class,
		SBeam.class,
		SObject.class,
		SMember.class,
		SBuildingElementPart.class };

	/**
	 * Defaults for the two material parameters, set only in the constructor; readObject keeps
	 * whatever material values were serialized.
	 */
	private static final MaterialInfo redMaterial = new MaterialInfo(1.0f, 0.0f, 0.0f, 0.6f, 0.0f);
	private static final MaterialInfo blueMaterial = new MaterialInfo(0.0f, 0.0f, 1.0f, 0.6f, 0.0f);

	private MaterialParameter rpStructureMaterial = new MaterialParameter(this, "rpStructureMaterial");
	private MaterialParameter rpArchitectureMaterial = new MaterialParameter(this, "rpArchitectureMaterial");
	private FilterParameter rpStructureFilter = new FilterParameter(this, "rpStructureFilter");
	private FilterParameter rpArchitectureFilter = new FilterParameter(this, "rpArchitectureFilter");
	/**
	 * A negative tolerance turns off that direction's measurement in check. The horizontal value
	 * is also used as an absolute value, capped at 1000.
	 */
	private LengthMeasureParameter rpHorizontalTolerance = new LengthMeasureParameter(this, "rpHorizontalTolerance");
	private LengthMeasureParameter rpVerticalTolerance = new LengthMeasureParameter(this, "rpVerticalTolerance");

	/**
	 * Maps a problem key to the list of Visualizable overlays built for it during check; keys
	 * repeat when two problems share a key, and their lists are merged.
	 */
	private HashMap visualizations = new HashMap();

	public StructureArchitectureConformity()
	{
		this.rpStructureMaterial.setValue(redMaterial);
		this.rpArchitectureMaterial.setValue(blueMaterial);
		this.rpStructureFilter.setDefaultClassesWithDisciplines(checkedClasses, new BuildingIndustryDomains[] { BuildingIndustryDomains.STRUCTURAL_ELEMENTS });
		this.rpArchitectureFilter.setDefaultClassesWithDisciplines(checkedClasses, new BuildingIndustryDomains[] { BuildingIndustryDomains.ARCHITECTURE });
	}

	/**
	 * Java does not run field initializers when it deserializes a Serializable class, so every
	 * field is assigned here, either from the stream or as a fresh default. Older streams without
	 * a filter field are converted from their discipline table, classification and selection
	 * tables into the current filter form.
	 */
	private void readObject(ObjectInputStream inputStream)
	{
		try {
			ObjectInputStream.GetField fields = inputStream.readFields();
			ObjectStreamClass streamClass = fields.getObjectStreamClass();

			if (streamClass.getField("rpStructureMaterial") != null) {
				this.rpStructureMaterial = (MaterialParameter)fields.get("rpStructureMaterial", null);
			} else {
				this.rpStructureMaterial = new MaterialParameter(this, "rpStructureMaterial");
			}

			if (streamClass.getField("rpArchitectureMaterial") != null) {
				this.rpArchitectureMaterial = (MaterialParameter)fields.get("rpArchitectureMaterial", null);
			} else {
				this.rpArchitectureMaterial = new MaterialParameter(this, "rpArchitectureMaterial");
			}

			// This stream predates the filter field, so the filter is rebuilt from the older
			// per-discipline fields.
			if (streamClass.getField("rpStructureFilter") == null) {
				this.rpStructureFilter = new FilterParameter(this, "rpStructureFilter");

				TableParameter rpStructureDisciplines = null;
				String disciplinesField = "rpStructureDisciplines";

				if (streamClass.getField(disciplinesField) != null) {
					rpStructureDisciplines = (TableParameter)fields.get(disciplinesField, null);
				}

				// When the stream has no discipline table, one is built with the structural
				// discipline as its single row, so the conversion below still has a discipline to
				// work from.
				if (rpStructureDisciplines == null) {
					rpStructureDisciplines = new TableParameter(this, disciplinesField, new String[] { "discipline" });
					rpStructureDisciplines.getTableModel().addRow(new Object[] { BuildingIndustryDomains.STRUCTURAL_ELEMENTS });
				}

				ClassificationParameter rpStructureCP = null;

				if (streamClass.getField("rpStructureCP") != null) {
					rpStructureCP = (ClassificationParameter)fields.get("rpStructureCP", null);
				}

				TableParameter rpSelectedStructure = (TableParameter)fields.get("rpSelectedStructure", null);
				this.rpStructureFilter.convertFilterValue(rpStructureDisciplines, rpStructureCP, rpSelectedStructure, 0, -1, 1);

				Collection filters = new Vector();
				this.rpStructureFilter.getFilters(filters);

				// If the conversion produced no filter, the default structural discipline is
				// applied so the rule still selects elements.
				if (filters.isEmpty()) {
					this.rpStructureFilter.setDefaulDiscipline(new BuildingIndustryDomains[] { BuildingIndustryDomains.STRUCTURAL_ELEMENTS });
				}
			} else {
				this.rpStructureFilter = (FilterParameter)fields.get("rpStructureFilter", null);
			}

			if (streamClass.getField("rpArchitectureFilter") == null) {
				this.rpArchitectureFilter = new FilterParameter(this, "rpArchitectureFilter");

				TableParameter rpArchitectureDisciplines = null;
				String disciplinesField = "rpArchitectureDisciplines";

				if (streamClass.getField(disciplinesField) != null) {
					rpArchitectureDisciplines = (TableParameter)fields.get(disciplinesField, null);
				}

				if (rpArchitectureDisciplines == null) {
					rpArchitectureDisciplines = new TableParameter(this, disciplinesField, new String[] { "discipline" });
					rpArchitectureDisciplines.getTableModel().addRow(new Object[] { BuildingIndustryDomains.ARCHITECTURE });
				}

				ClassificationParameter rpArchitectureCP = null;

				if (streamClass.getField("rpArchitectureCP") != null) {
					rpArchitectureCP = (ClassificationParameter)fields.get("rpArchitectureCP", null);
				}

				TableParameter rpSelectedArchitecture = (TableParameter)fields.get("rpSelectedArchitecture", null);
				this.rpArchitectureFilter.convertFilterValue(rpArchitectureDisciplines, rpArchitectureCP, rpSelectedArchitecture, 0, -1, 1);

				Collection filters = new Vector();
				this.rpArchitectureFilter.getFilters(filters);

				if (filters.isEmpty()) {
					this.rpArchitectureFilter.setDefaulDiscipline(new BuildingIndustryDomains[] { BuildingIndustryDomains.ARCHITECTURE });
				}
			} else {
				this.rpArchitectureFilter = (FilterParameter)fields.get("rpArchitectureFilter", null);
			}

			// A missing tolerance yields null here, and a fresh parameter replaces it.
			this.rpHorizontalTolerance = (LengthMeasureParameter)fields.get("rpHorizontalTolerance", null);

			if (this.rpHorizontalTolerance == null) {
				this.rpHorizontalTolerance = new LengthMeasureParameter(this, "rpHorizontalTolerance");
			}

			this.rpVerticalTolerance = (LengthMeasureParameter)fields.get("rpVerticalTolerance", null);

			if (this.rpVerticalTolerance == null) {
				this.rpVerticalTolerance = new LengthMeasureParameter(this, "rpVerticalTolerance");
			}

			// The control parameter list is emptied and rebuilt in a fixed order, so deserialized
			// rules always list the same six parameters, whatever the stream held.
			ConstraintParameter[] parameters = getControlParameters();

			for (ConstraintParameter parameter : parameters) {
				removeControlParameter(parameter);
			}

			addControlParameter(this.rpStructureMaterial);
			addControlParameter(this.rpStructureFilter);
			addControlParameter(this.rpArchitectureMaterial);
			addControlParameter(this.rpArchitectureFilter);
			addControlParameter(this.rpHorizontalTolerance);
			addControlParameter(this.rpVerticalTolerance);

			// The map is not read from the stream, so it is always null at this point and is
			// recreated.
			if (this.visualizations == null) {
				this.visualizations = new HashMap();
			}
		} catch (Throwable ex) {
			// Checked exceptions from readFields or the casts propagate unchanged instead of being
			// wrapped.
			throw sneakyThrow(ex);
		}
	}

	@Override
	protected ConstraintSettingsPanel createSettingsPanel()
	{
		DefaultConstraintSettingsPanel panel = new DefaultConstraintSettingsPanel(this);

		panel.addParameter(this.rpStructureMaterial, 0, 1, false);
		panel.addParameter(this.rpArchitectureMaterial, 1, 1, false);
		panel.addParameter(this.rpStructureFilter, 0, 1, false);
		panel.addParameter(this.rpArchitectureFilter, 1, 1, false);
		panel.addParameter(this.rpHorizontalTolerance, 0, 1, false);
		panel.addParameter(this.rpVerticalTolerance, 0, 1, false);

		return panel;
	}

	protected Class<? extends Entity> getCheckedClass()
	{
		return SElement.class;
	}

	@Override
	public boolean isEvaluationPossible()
	{
		// Evaluation needs both filters to report an empty irrelevance comment, e.g. an unset
		// architecture filter alone blocks it.
		return ConstraintUtils.getCommonIrrelevantComment(this.rpArchitectureFilter).length() == 0 && ConstraintUtils.getCommonIrrelevantComment(this.rpStructureFilter).length() == 0;
	}

	public String getIrrelevantComment()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(ConstraintUtils.getCommonIrrelevantComment(this.rpStructureFilter));

		// The separator is added only when the structure text is non-empty, so a lone architecture
		// comment has no leading newline.
		if (builder.length() > 0) {
			builder.append("\n");
		}

		builder.append(ConstraintUtils.getCommonIrrelevantComment(this.rpArchitectureFilter));

		return builder.toString();
	}

	@Override
	public void preCheck()
	{
		// Overlays from an earlier pass are dropped; visualize only finds those added by the
		// current pass.
		this.visualizations.clear();
	}

	/**
	 * The entity is cast to SElement, which matches getCheckedClass. The order of the branches at
	 * the end sets the priority: missing components first, then both directions, then horizontal,
	 * then vertical.
	 */
	public void check(Entity entity)
	{
		SElement structure = (SElement)entity;

		ArrayList components = findNearbyEntities(structure);

		DeviationResult horizontalDeviation = null;
		DeviationResult verticalDeviation = null;
		double horizontalRatio = 0.0D;
		double verticalRatio = 0.0D;

		// An enabled direction starts at ratio 1.0, so when no nearby component is found the
		// element is reported as missing components. E.g. tolerance 0 with no components gives 1.0
		// > 0.95.
		if (this.rpHorizontalTolerance.getDoubleValue() >= 0.0D) {
			horizontalRatio = 1.0D;
		}

		if (this.rpVerticalTolerance.getDoubleValue() >= 0.0D) {
			verticalRatio = 1.0D;
		}

		if (!components.isEmpty()) {
			if (this.rpHorizontalTolerance.getDoubleValue() >= 0.0D) {
				horizontalDeviation = computeHorizontalDeviation(structure, components);
			}

			// With components present, a disabled direction, or one whose deviation stayed under
			// its limit, gets ratio 0 and cannot trigger a problem.
			horizontalRatio = horizontalDeviation != null ? horizontalDeviation.getRatio() : 0.0D;

			if (this.rpVerticalTolerance.getDoubleValue() >= 0.0D) {
				verticalDeviation = computeVerticalDeviation(structure, components);
			}

			verticalRatio = verticalDeviation != null ? verticalDeviation.getRatio() : 0.0D;
		}

		double missingComponentsThreshold = 0.95D;
		double deviationThreshold = 0.9D;
		double precisionThreshold = 1.0E-4D;

		// A ratio above 0.95 means almost the whole footprint or height is uncovered, e.g. 0.97 of
		// the footprint left over.
		if ((horizontalRatio > 0.95D) || (verticalRatio > 0.95D))
		{
			addMissingComponentsProblem(structure);
		} else if ((horizontalDeviation != null) && (horizontalDeviation.nonConformingMeasure > 1.0E-4D) && (verticalDeviation != null) && (verticalDeviation.nonConformingMeasure > 0.9D))
		{
			// Both deviations are non-null on this path; the vertical one is passed as the second
			// argument.
			addProblem("HorizontallyAndVerticallyNonConforming", structure, components, horizontalDeviation, verticalDeviation);
		} else if ((horizontalDeviation != null) && (horizontalDeviation.nonConformingMeasure > 1.0E-4D))
		{
			addProblem("HorizontallyNonConforming", structure, components, horizontalDeviation, null);
		} else if ((verticalDeviation != null) && (verticalDeviation.nonConformingMeasure > 0.9D))
		{
			// The vertical deviation goes in the first slot because addProblem reads that slot
			// without a null check.
			addProblem("VerticallyNonConforming", structure, components, verticalDeviation, null);
		}
	}

	/**
	 * Removes, in place, every candidate whose orientation does not match the structure's, so the
	 * caller's list is shortened. It runs only when a problem is filed, after the deviations have
	 * been measured with the full list.
	 */
	private void filterByOrientation(SElement structure, ArrayList architecture) {
		OrientedBoundingBox obb = new OrientedBoundingBox(structure);

		Iterator iterator = architecture.iterator();

		while (iterator.hasNext()) {
			Entity entity = (Entity)iterator.next();
			OrientedBoundingBox candidateObb = new OrientedBoundingBox(entity);
			if (!obb.isCompatibleWith(candidateObb))
				iterator.remove();
		}
	}

	private ArrayList<Entity> findNearbyEntities(SElement structure)
	{
		ImmutableArea structureArea = LayoutPlugin.getArea(structure);

		ArrayList components = new ArrayList();
		// The search is driven by the structure and the architecture filter; the resulting list
		// can include the structure itself.
		ModelSearchTreePlugin.getInstance().search(structure, getArchitectureFilter(), -1.0D, -1.0D, components);

		Iterator iterator = components.iterator();
		while (iterator.hasNext()) {
			Entity component = (Entity)iterator.next();

			// The structure is dropped by identity so it is never compared with itself.
			if (component == structure) {
				iterator.remove();
			} else {
				Area areaCopy = LayoutPlugin.getAreaCopy(component);
				areaCopy.intersect(structureArea);

				// A candidate stays only if its footprint overlaps the structure's footprint by at
				// least 0.001 in area; mere bounding-box neighbours are discarded.
				if (LayoutPlugin.getArea(areaCopy) < 0.001D) {
					iterator.remove();
				}
			}
		}

		return components;
	}

	/**
	 * Returns null when the leftover footprint is too small to report. Otherwise the result holds
	 * the original footprint area as total and the leftover area as measure, e.g. 3 left out of 10
	 * gives ratio 0.3.
	 */
	private DeviationResult computeHorizontalDeviation(SElement structure, ArrayList components)
	{
		Area structureArea = LayoutPlugin.getAreaCopy(structure);
		double structureFootprintArea = LayoutPlugin.getArea(structureArea);

		// Takes the absolute tolerance and caps it at 1000, e.g. -50 becomes 50 and 5000 becomes
		// 1000.
		double horizontalTolerance = Math.min(1000.0D, Math.abs(this.rpHorizontalTolerance.getDoubleValue()));

		for (Entity component : (ArrayList<Entity>)components)
		{
			Area componentArea = LayoutPlugin.getAreaCopy(component);
			LayoutPlugin.resizeArea(componentArea, horizontalTolerance, false);

			// Each component footprint, grown by the tolerance, is cut from the structure
			// footprint; what remains is the part no architectural element covers.
			structureArea.subtract(componentArea);

			// Once nothing is left, the remaining components cannot change the result, so the loop
			// stops early.
			if (structureArea.isEmpty()) {
				break;
			}
		}

		double nonConformingFootprintAreaLimit = 0.0025000000000000005D;
		double removedPolygonSize = 100.0D;
		DeviationResult horizontalDeviation = null;

		// Cleaning and then dropping small polygons keeps slivers along shared edges from counting
		// as deviation.
		LayoutPlugin.cleanArea(structureArea, 1.0D);
		LayoutPlugin.removePolygons(structureArea, removedPolygonSize, removedPolygonSize);

		if ((!structureArea.isEmpty()) && (LayoutPlugin.getArea(structureArea) > nonConformingFootprintAreaLimit))
		{
			double nonConformingFootprintArea = LayoutPlugin.getArea(structureArea);
			AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();

			ArrayList visualizables = createAreaVisualizations(structure, structureArea);

			// The overlays are built only when a deviation is reported, and they travel with the
			// result until addProblem stores them.
			horizontalDeviation = new DeviationResult(structureFootprintArea, nonConformingFootprintArea, areaFormat, visualizables);
		}

		return horizontalDeviation;
	}

	/**
	 * Builds one arrow for each mid-sized leftover polygon, plus an outline of the whole leftover
	 * area, all at one drawing height.
	 */
	private ArrayList createAreaVisualizations(SElement structure, Area structureArea)
	{
		Point3d min = new Point3d();
		Point3d max = new Point3d();
		ModelSearchTreePlugin.getInstance().getBounds(structure, min, max);

		// Elements with a height extent under 500 are drawn 5 above their top; taller ones are
		// drawn 5 above their bottom.
		double height = (max.z - min.z) < 500.0D ? max.z + 5.0D : min.z + 5.0D;
		ArrayList polygons = new ArrayList();
		ArrayList visualizables = new ArrayList();

		LayoutPlugin.areaToPolygons(structureArea, polygons, null);

		for (Point[] polygon : (ArrayList<Point[]>)polygons) {
			double polygonArea = GeomUtils2D.polygonArea(polygon);

			// Only polygons whose area lies between 50 squared and 4000 squared get an arrow at
			// their centroid.
			if ((polygonArea > 50.0D * 50.0D) && (polygonArea < 4000.0D * 4000.0D)) {
				Point centroid = new Point();
				GeomUtils2D.polygonCentroid(polygon, centroid);
				centroid.z = height;

				visualizables.add(createArrowEntity(min, max, centroid));
			}

		}

		// The outline is placed at the same height as the arrows.
		PolygonEntity structurePolygon = new PolygonEntity(structureArea, highlightColor, 0.0F, 2.0F);
		structurePolygon.setTranslation(new Point3d(0.0D, 0.0D, height));
		visualizables.add(structurePolygon);

		return visualizables;
	}

	/**
	 * Draws a flat arrow outside the element, pointing inward at the leftover region's centroid,
	 * at the centroid's height.
	 */
	private LineArrayEntity createArrowEntity(Point3d min, Point3d max, Point centroid) {
		Point arrowHead = new Point();
		Point arrowTail = new Point(centroid);
		// The arrow's direction comes from the horizontal line running from the element's
		// bounding-box centre to the centroid.
		arrowHead.interpolate(min, max, 0.5D);

		Vector3d direction = new Vector3d();
		direction.sub(arrowTail, arrowHead);
		direction.z = 0.0D;
		direction.normalize();

		// The head variable ends 2000 beyond the centroid and the tail variable ends 500 beyond
		// it, so the shaft runs from far out to near and the barbs sit at the near end.
		arrowHead.scaleAdd(2000.0D, direction, arrowTail);
		arrowTail.scaleAdd(500.0D, direction, arrowTail);

		// For a direction of (1,0), dx is -150 and dy is 0, which puts the barbs at (+150, +150)
		// and (+150, -150) from the tip.
		double dx = 0.1D * (arrowTail.x - arrowHead.x);
		double dy = 0.1D * (arrowTail.y - arrowHead.y);

		// The six points form three start/end pairs: the shaft, then one barb, then the other.
		Point[] points = { new Point(arrowHead.x, arrowHead.y, centroid.z), new Point(arrowTail.x, arrowTail.y, centroid.z), new Point(arrowTail.x, arrowTail.y, centroid.z), new Point(arrowTail.x + dy - dx, arrowTail.y - dx - dy, centroid.z), new Point(arrowTail.x, arrowTail.y, centroid.z), new Point(arrowTail.x - dy - dx, arrowTail.y + dx - dy, centroid.z) };

		return new LineArrayEntity(points, highlightColor, 0.0F, 3.0F);
	}

	/**
	 * Treats heights as one-dimensional intervals on the x axis of Point and measures how much of
	 * the structure's height the components leave open.
	 */
	private DeviationResult computeVerticalDeviation(SElement structure, ArrayList components) {
		Point3d min = new Point3d();
		Point3d max = new Point3d();
		ModelSearchTreePlugin.getInstance().getBounds(structure, min, max);

		// Taken before the loop because min and max are reused for each component's bounds.
		double heightOfStructure = max.z - min.z;

		Collection tempNodes = new ArrayList();
		// The working interval set starts as the structure's full z range.
		tempNodes.add(new Point[] { new Point(min.z, 0.0D, 0.0D), new Point(max.z, 0.0D, 0.0D) });

		for (SEntity component : (ArrayList<SEntity>)components) {
			ModelSearchTreePlugin.getInstance().getBounds(component, min, max);

			// Each component's z range is combined with the working set through boolean1d, and the
			// result replaces the set.
			tempNodes = GeomUtils.boolean1d(tempNodes, new Point(min.z, 0.0D, 0.0D), new Point(max.z, 0.0D, 0.0D), 'c');
		}

		double heightOfNonConformingGaps = 0.0D;
		// The lengths of the intervals that remain add up to the uncovered height.
		for (Point[] gap : (Collection<Point[]>)tempNodes) {
			heightOfNonConformingGaps += gap[0].distance(gap[1]);
		}

		DeviationResult verticalDeviation = null;
		// A result is made only when the uncovered height exceeds the vertical tolerance. Vertical
		// results carry no overlays.
		if (heightOfNonConformingGaps > this.rpVerticalTolerance.getDoubleValue()) {
			LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();
			verticalDeviation = new DeviationResult(heightOfStructure, heightOfNonConformingGaps, lengthFormat, null);
		}

		return verticalDeviation;
	}

	/**
	 * Files a nonconformity problem. The first deviation must not be null, and the second is
	 * optional. Components are cut down to those oriented like the structure before they are
	 * attached.
	 */
	private void addProblem(String errorType, SElement structure, ArrayList components, DeviationResult horizontalDeviation, DeviationResult verticalDeviation) {
		filterByOrientation(structure, components);

		String classNameText = structure.getLocalizedClassName();
		String typeNameText = structure.getType(true);
		String horizontalDeviationText = horizontalDeviation.formatValue();
		String verticalDeviationText = verticalDeviation != null ? verticalDeviation.formatValue() : "";
		// Severity follows the larger of the two ratios. The ratio also sets the sort key as a
		// whole percent, e.g. 0.376 gives 37.
		double severityMeasure = horizontalDeviation.getRatio();
		if (verticalDeviation != null) {
			severityMeasure = Math.max(severityMeasure, verticalDeviation.getRatio());
		}
		// The key combines class, type, error type, the formatted deviations and the volume
		// bucket, so equal elements with equal deviations share one problem key.
		int volumeInCubicHundredthMillimeters = getVolumeBucket(structure);

		Object[] messageParameters = { classNameText, typeNameText, horizontalDeviationText, verticalDeviationText };

		String elementKey = structure.getClass().toString();
		String typeKey = elementKey + "." + typeNameText;
		String errorTypeKey = typeKey + "." + errorType;
		String categoryName = getString(errorType + ".categoryName");

		String problemKey = errorTypeKey + "." + horizontalDeviationText + "." + verticalDeviationText + "." + volumeInCubicHundredthMillimeters;
		String problemName = getString(errorType + ".problemName", messageParameters);
		String problemComment = getString(errorType + ".problemComment", messageParameters);
		IssueSeverity severity;
		// Traced values: 0.9 gives NORMAL, 0.5 gives MAJOR, 0.05 gives NORMAL, and 0.01 gives
		// MINOR.
		if (severityMeasure > 0.8D) {
			severity = IssueSeverity.NORMAL;
		} else {
			if (severityMeasure > 0.2D) {
				severity = IssueSeverity.MAJOR;
			} else {
				if (severityMeasure > 0.02D)
					severity = IssueSeverity.NORMAL;
				else {
					severity = IssueSeverity.MINOR;
				}
			}
		}

		Problem problem = createProblem(problemKey, severity);
		problem.setName(problemName);
		problem.setGeneratedComment(problemComment);
		problem.setSorterKey(new Double((int)(severityMeasure * 100.0D)));
		problem.addEntity(structure);
		// The orientation-matched components are attached as information entities; visualize
		// colours them with the architecture material.
		problem.addInvolvedEntities(components, DecisionState.INFORMATION);

		// Categories nest as element class, then type, then error type, and each level's name is
		// set every time it is looked up.
		ProblemCategory classCategory = getCategory(elementKey);
		classCategory.setName(classNameText);

		ProblemCategory typeCategory = getSubCategory(typeKey, classCategory);
		typeCategory.setName(typeNameText);

		ProblemCategory errorCategory = getSubCategory(errorTypeKey, typeCategory);
		errorCategory.setName(categoryName);
		errorCategory.addIssue(problem);
		errorCategory.setSorterKey(getString(errorType + ".sorter"));

		// Overlays are stored under the problem key; if a list already exists for that key, the
		// new overlays are appended to it.
		if ((horizontalDeviation != null) && (horizontalDeviation.visualizables != null) && (!horizontalDeviation.visualizables.isEmpty()))
		{
			Collection storedVisualizations = (Collection)this.visualizations.get(problemKey);

			if (storedVisualizations == null) {
				ArrayList list = new ArrayList(horizontalDeviation.visualizables);
				this.visualizations.put(problemKey, list);
			} else {
				storedVisualizations.addAll(horizontalDeviation.visualizables);
			}
		}

		if ((verticalDeviation != null) && (verticalDeviation.visualizables != null) && (!verticalDeviation.visualizables.isEmpty()))
		{
			Collection storedVisualizations = (Collection)this.visualizations.get(problemKey);

			if (storedVisualizations == null) {
				ArrayList list = new ArrayList(verticalDeviation.visualizables);
				this.visualizations.put(problemKey, list);
			} else
				storedVisualizations.addAll(verticalDeviation.visualizables);
		}
	}

	/**
	 * Files a NORMAL problem for an element that lacks matching architectural coverage. It carries
	 * no deviation text, no components and no overlays.
	 */
	private void addMissingComponentsProblem(SElement structure)
	{
		String errorType = "MissingComponents";

		String classNameText = structure.getLocalizedClassName();
		String typeNameText = structure.getType(true);
		int volumeInCubicHundredthMillimeters = getVolumeBucket(structure);

		Object[] messageParameters = { classNameText, typeNameText };

		String elementKey = structure.getClass().toString();
		String typeKey = elementKey + "." + typeNameText;
		String errorTypeKey = typeKey + "." + errorType;
		String categoryName = getString(errorType + ".categoryName");

		// Besides the type and error type, the volume bucket is the only part of the key that
		// tells elements apart, so elements of one type with equal buckets share a key.
		String problemKey = errorTypeKey + "." + errorType + "." + volumeInCubicHundredthMillimeters;
		String problemName = getString(errorType + ".problemName");
		String problemComment = getString(errorType + ".problemComment", messageParameters);

		Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
		problem.setName(problemName);
		problem.setGeneratedComment(problemComment);
		problem.addEntity(structure);
		// Problems sort by volume bucket instead of by ratio.
		problem.setSorterKey(new Integer(volumeInCubicHundredthMillimeters));

		ProblemCategory classCategory = getCategory(elementKey);
		classCategory.setName(classNameText);

		ProblemCategory typeCategory = getSubCategory(typeKey, classCategory);
		typeCategory.setName(typeNameText);

		ProblemCategory errorCategory = getSubCategory(errorTypeKey, typeCategory);
		errorCategory.setName(categoryName);
		errorCategory.addIssue(problem);
		errorCategory.setSorterKey(getString(errorType + ".sorter"));
	}

	/**
	 * Scales the volume by 100 and truncates it to an int; Java clamps values past the int range,
	 * e.g. 3e7 gives 2147483647.
	 */
	private int getVolumeBucket(SElement structure) {
		double volumeInCubicMillimeters = structure.volume.getDoubleValue();
		int volumeInCubicHundredthMillimeters = (int)(volumeInCubicMillimeters * 100.0D);

		return volumeInCubicHundredthMillimeters;
	}

	/**
	 * Colours the involved entities, excluding information entities, with the structure material.
	 * It colours the information entities with the architecture material and then draws any
	 * overlays stored under the problem's key.
	 */
	@Override
	public void visualize(Problem problem, VisualizerInterface visualizer) {
		super.visualize(problem, visualizer);

		Set involved = problem.getInvolvedEntities();
		Set forInfo = problem.getForInformationEntities();

		if (!forInfo.isEmpty())
		{
			// Without this removal, information entities would be in both sets and would be
			// coloured with both materials.
			involved.removeAll(forInfo);

			MaterialInfo architectureMaterial = this.rpArchitectureMaterial.getMaterialValue();
			visualizer.visualize(new MaterialVisualization(forInfo, architectureMaterial));
		}

		MaterialInfo structureMaterial = this.rpStructureMaterial.getMaterialValue();
		visualizer.visualize(new MaterialVisualization(involved, structureMaterial));

		// This finds nothing if the problem came from an earlier pass, since preCheck clears the
		// map.
		Collection visualizables = (Collection)this.visualizations.get(problem.getKey());

		if ((visualizables != null) && (!visualizables.isEmpty())) {
			for (Visualizable visualizable : (Collection<Visualizable>)visualizables)
				visualizer.visualize(visualizable);
		}
	}

	@Override
	public EntityFilterInterface getEntityFilter()
	{
		// The structure filter picks the entities passed to check; the architecture filter is used
		// only for the neighbour search.
		return this.rpStructureFilter.getFilter();
	}

	private EntityFilterInterface getArchitectureFilter()
	{
		return this.rpArchitectureFilter.getFilter();
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}

	/**
	 * Holds one direction's measurement: the total measure and the uncovered part, the unit format
	 * used to print the uncovered part, and any overlays.
	 */
	private static class DeviationResult
	{
		private final double totalMeasure;
		private final double nonConformingMeasure;
		private final ArrayList visualizables;
		private final UnitFormat format;

		private DeviationResult(double totalMeasure, double nonConformingMeasure, UnitFormat format, ArrayList visualizables)
		{
			this.totalMeasure = totalMeasure;
			this.nonConformingMeasure = nonConformingMeasure;
			this.format = format;
			this.visualizables = visualizables;
		}

		public String formatValue()
		{
			return this.format.format(this.nonConformingMeasure);
		}

		/**
		 * The uncovered share of the total. A zero total gives Infinity, or NaN when the uncovered
		 * part is also zero, by Java's double division.
		 */
		private double getRatio()
		{
			return this.nonConformingMeasure / this.totalMeasure;
		}
	}

	/**
	 * Reduces an entity to one direction, used to decide whether two entities are laid out alike.
	 * The direction is either the entity's thin dimension (aligned) or its longest dimension (not
	 * aligned).
	 */
	private static class OrientedBoundingBox
	{
		/**
		 * These scratch vectors are shared by every instance and overwritten on each construction;
		 * they are read only inside the constructor.
		 */
		private static final Point3d minBounds = new Point3d();
		private static final Point3d maxBounds = new Point3d();
		private static final Vector3d firstEdgeVector = new Vector3d();
		private static final Vector3d secondEdgeVector = new Vector3d();
		private final boolean aligned;
		private Vector3d orientation;

		/**
		 * Uses the plan's minimum-area rectangle for the two horizontal edges and the bounds' z
		 * extent for the height.
		 */
		private OrientedBoundingBox(Entity entity)
		{
			orientation = new Vector3d();

			Point[] minimalBox = GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin.getFootprint(entity));
			ModelSearchTreePlugin.getInstance().getBounds(entity, minBounds, maxBounds);

			firstEdgeVector.sub(minimalBox[1], minimalBox[0]);
			secondEdgeVector.sub(minimalBox[2], minimalBox[1]);

			double lengthOfFirstEdge = firstEdgeVector.length();
			double lengthOfSecondEdge = secondEdgeVector.length();
			double height = maxBounds.z - minBounds.z;

			// A dimension counts as thin when it is under half of both others. E.g. edges 200 and
			// 5000 with height 3000 make the first edge thin, so it becomes the orientation.
			if (isThinnestDimension(lengthOfFirstEdge, lengthOfSecondEdge, height))
			{
				aligned = true;
				orientation.set(firstEdgeVector);
			}
			else if (isThinnestDimension(lengthOfSecondEdge, lengthOfFirstEdge, height))
			{
				aligned = true;
				orientation.set(secondEdgeVector);
			}
			else if (isThinnestDimension(height, lengthOfFirstEdge, lengthOfSecondEdge))
			{
				aligned = true;
				orientation.set(0.0D, 0.0D, 1.0D);
			}
			else if ((lengthOfFirstEdge > lengthOfSecondEdge) && (lengthOfFirstEdge > height))
			{
				// When no dimension is thin, the longest dimension gives the orientation; ties
				// fall through to vertical.
				aligned = false;
				orientation.set(firstEdgeVector);
			}
			else if ((lengthOfSecondEdge > lengthOfFirstEdge) && (lengthOfSecondEdge > height))
			{
				aligned = false;
				orientation.set(secondEdgeVector);
			}
			else {
				aligned = false;
				orientation.set(0.0D, 0.0D, 1.0D);
			}

			// Normalizing makes the dot products below equal to cosines of the angle between the
			// directions.
			orientation.normalize();
		}

		/**
		 * Two boxes of the same kind match when nearly parallel (|cos| > 0.94). A thin-direction
		 * box and a long-axis box match when nearly perpendicular (|cos| < 0.34), i.e. the long
		 * axis lies in the other box's plane.
		 */
		private boolean isCompatibleWith(OrientedBoundingBox other) {
			double angleThreshold = 0.34D;
			double opposingAngleThreshold = 0.94D;

			if (aligned == other.aligned)
			{
				double cosAngle = Math.abs(orientation.dot(other.orientation));
				return cosAngle > opposingAngleThreshold;
			}

			double cosAngle = Math.abs(orientation.dot(other.orientation));
			return cosAngle < angleThreshold;
		}

		/**
		 * True when x, doubled, is still smaller than both y and z.
		 */
		private static boolean isThinnestDimension(double x, double y, double z)
		{
			double thicknessThreshold = 2.0D;

			return (x * thicknessThreshold < y) && (x * thicknessThreshold < z);
		}
	}

	/**
	 * Applies one material colour and transparency to a whole set of entities in a single
	 * visualization task.
	 */
	private static class MaterialVisualization extends VisualizationTask
	{
		private final Collection entities;
		private final MaterialInfo material;

		private MaterialVisualization(Collection entities, MaterialInfo material)
		{
			this.entities = entities;
			this.material = material;
		}

		public void visualize(VisualizationInterface visualizer)
		{
			Color3f color = new Color3f();
			this.material.getColor(color);

			visualizer.setColors(this.entities, color, this.material.transparency);
		}
	}
}
