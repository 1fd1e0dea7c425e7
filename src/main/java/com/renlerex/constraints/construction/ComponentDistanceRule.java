/*
 * Checks the distances between building components chosen by a source filter and candidate
 * components chosen by a target filter, and files the results as problems. preCheck reports
 * missing spaces or space groups and creates the visualization map. check then gathers candidates
 * from the model search tree, either inside the source's matching spaces or groups or in a box
 * padded along the chosen direction, and drops the source and its decomposition relatives. It
 * measures each candidate with one of eight distance methods and splits the candidates by a
 * minimum or maximum threshold. It then reports components that are too close or too few in range,
 * and stores the measured point pairs that visualize later draws as dimensions. readObject
 * rebuilds the parameters from older serialized forms.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.accessibilityplugin.visualizations.AreaVisualizationTask;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.classificationplugin.Classification;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.componentdistanceplugin.ComponentDistancePlugin;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.FootprintFactory;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.DimensionVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Area;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Distance rule whose settings are the rp parameter fields below. Each check call measures one
 * source entity against its candidates. Results accumulate in problems and in visualizationMap,
 * which preCheck must create before any report registers points.
 */
@ExtensionInterface
public class ComponentDistanceRule extends DefaultRule
{
	/**
	 * Defines what to do with entity candidates located in the given spaces defined in the building information
	 * model: ignore any space, limit to spaces or limit to space groups.
	 */
	public enum SpaceOrSpaceGroupContainmentType
	{
		/**
		 * Ignore any spaces or space group containment relation. The check will be run for all building
		 * components, regardless of their relation to a space or space group.
		 */
		IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT,
		/**
		 * Limit check to components contained in a space.
		 */
		SPACE,
		/**
		 * Limit check to components contained in a space group. Space group types are matched against the
		 * configured type names.
		 */
		SPACE_GROUP;
		/**
		 * Looks up the resource string under the prefixed key, e.g. SPACE reads
		 * SpaceOrSpaceGroupContainmentType.SPACE.DESCRIPTION. toString returns this text, so views
		 * that call toString show the description rather than the label.
		 */
		final String getDescription()
		{
			String key = getMessageKeyPrefix() + ".DESCRIPTION";
			return Constraint.getString(ComponentDistanceRule.class, key);
		}

		final String getExample()
		{
			String key = getMessageKeyPrefix() + ".EXAMPLE";
			return Constraint.getString(ComponentDistanceRule.class, key);
		}

		private String getMessageKeyPrefix()
		{
			return "SpaceOrSpaceGroupContainmentType" + "." + name();
		}

		/**
		 * Labels use the bare constant name as key, unlike the description and example, which use
		 * the prefixed key.
		 */
		private String getLabel()
		{
			return Constraint.getString(ComponentDistanceRule.class, name());
		}

		@Override
		public String toString()
		{
			return getDescription();
		}

		/**
		 * @return A tooltip that can be used with e.g. Swing components to explain the purpose of a given
		 * value.
		 */
		public String getTooltipText()
		{
			// Builds an HTML tooltip from a bold label, a line break, the description, a line
			// break and the example; Swing renders text starting with <html> as HTML.
			StringBuilder sb = new StringBuilder();
			sb.append("<html><b>").append(getLabel()).append("</b><br/>").append(getDescription()).append("<br/>")
					.append(getExample()).append("</html>");
			return sb.toString();
		}
	}

	/**
	 * Distance methods offered by rpOverlappingProjection. The flag marks the four Above and Below
	 * variants; getVerticalTriangleDistance and getVerticalDistanceFromPlane reject any method
	 * without it, and check stretches its search box upward or downward for them.
	 */
	public enum DistanceCalculationMethodType
	{
		Minimum2D(false),
		Minimum3D(false),
		Overlapping2D(false),
		Above(true),
		Below(true),
		Horizontal(false),
		AboveWithinOffsetFootprint(true),
		BelowWithinOffsetFootprint(true),;

		private final boolean isVertical;
		private DistanceCalculationMethodType(boolean isVertical)
		{
			this.isVertical = isVertical;
		}

		boolean isVertical()
		{
			return isVertical;
		}

		/**
		 * Icon names follow the constant name, e.g. Above.gif.
		 */
		final String getIconFileName()
		{
			return name() + ".gif";
		}

		String getLabel()
		{
			return Constraint.getString(ComponentDistanceRule.class, name());
		}

		private final String getMessageKeyPrefix()
		{
			return "DistanceCalculationMethodType" + "." + name();
		}

		final String getDescription()
		{
			String key = getMessageKeyPrefix() + ".DESCRIPTION";
			return Constraint.getString(ComponentDistanceRule.class, key);
		}

		final String getExample()
		{
			String key = getMessageKeyPrefix() + ".EXAMPLE";
			return Constraint.getString(ComponentDistanceRule.class, key);
		}

		/**
		 * Vertical distances are measured between chosen surfaces, so their image depends on the
		 * surface pair.
		 */
		boolean isSurfaceDependent()
		{
			return isVertical;
		}

		/**
		 * @return the icon key of a method whose image does not depend on the surfaces
		 */
		String getBaseImageKey()
		{
			return name();
		}

		String getTooltip()
		{
			return getTooltipText();
		}

		final String getTooltipText()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<html><b>").append(getLabel()).append("</b><br/>").append(getDescription()).append("<br/>")
					.append(getExample()).append("</html>");
			return sb.toString();
		}

		@Override
		public String toString()
		{
			return getDescription();
		}
	}

	/**
	 * Surface pairs for the vertical measurements. The first word picks the source component's
	 * surface: Bottom gives its lower bound in addFootprintToArea and a bottom plane in
	 * getVerticalDistanceFromPlane. The second word, together with the direction, decides how the
	 * candidate is represented.
	 */
	public enum ComponentSurfaces
	{
		TopToBottom,
		BottomToTop,
		TopToTop,
		BottomToBottom;

		/**
		 * Icon names use .png, e.g. TopToBottom.png, unlike the .gif icons of the distance
		 * methods.
		 */
		final String getIconFileName()
		{
			return name() + ".png";
		}

		/**
		 * @return the code of the surface pair in icon keys
		 */
		String getSurfaceCode()
		{
			return name();
		}

		String getLabel()
		{
			return Constraint.getString(ComponentDistanceRule.class, name());
		}

		final String getTooltipText()
		{
			return getLabel();
		}

		@Override
		public String toString()
		{
			return getLabel();
		}
	}

	/**
	 * Light blue used for the door-swing polygons drawn in visualizeEntities.
	 */
	private static final Color3f HIGHLIGHT_COLOR = new Color3f(0.5f, 0.5f, 1f);
	private static final long serialVersionUID = -1399417570892318738L;
	/**
	 * The combo entries are constant names, not enum values; getSpaceOrSpaceGroupContainmentType
	 * parses the selected name back and the renderer turns it into a label. Index 2 is
	 * SPACE_GROUP, which readObject relies on.
	 */
	private static final Object[] SPACE_CONTAINMENT_OPTIONS =
			{SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT.name(),
					SpaceOrSpaceGroupContainmentType.SPACE.name(), SpaceOrSpaceGroupContainmentType.SPACE_GROUP.name()};
	private static final Object[] OVERLAPPING_PROJECTION_OPTIONS;
	private static final Object[] COMPONENT_SURFACES_OPTIONS;
	private static final HashSet<String> LEGACY_PARAMETER_NAMES;

	/**
	 * Fills the option arrays from values() in declaration order, so
	 * OVERLAPPING_PROJECTION_OPTIONS[m.ordinal()] always holds m's name, as readObject assumes.
	 * LEGACY_PARAMETER_NAMES lists the control parameters that readObject deletes after loading.
	 */
	static
	{
		DistanceCalculationMethodType[] values = DistanceCalculationMethodType.values();
		OVERLAPPING_PROJECTION_OPTIONS = new Object[values.length];
		for (int i = 0; i < values.length; i++)
		{
			OVERLAPPING_PROJECTION_OPTIONS[i] = values[i].name();
		}

		ComponentSurfaces[] surfaces = ComponentSurfaces.values();
		COMPONENT_SURFACES_OPTIONS = new Object[surfaces.length];
		for (int i = 0; i < surfaces.length; i++)
		{
			COMPONENT_SURFACES_OPTIONS[i] = surfaces[i].name();
		}

		LEGACY_PARAMETER_NAMES = new HashSet<>();
		LEGACY_PARAMETER_NAMES.add("rpSelectedClassificationNames1");
		LEGACY_PARAMETER_NAMES.add("rpSelectedClassificationNames2");
		LEGACY_PARAMETER_NAMES.add("rpSelectedClassification1");
		LEGACY_PARAMETER_NAMES.add("rpSelectedClassification2");
		LEGACY_PARAMETER_NAMES.add("rpClassification1");
		LEGACY_PARAMETER_NAMES.add("rpClassification2");
	}

	/**
	 * The source filter chooses the entities that check runs on (see getEntityFilter); the target
	 * filter restricts the candidates the search tree returns.
	 */
	FilterParameter rpSourceComponentFilter = new FilterParameter(this, "rpSourceComponentFilter");
	FilterParameter rpTargetComponentFilter = new FilterParameter(this, "rpTargetComponentFilter");
	/**
	 * When true, rpDistanceMax is the threshold and at least rpMinimumAmount candidates must lie
	 * within it. When false, rpDistanceMin is the threshold and every closer candidate is
	 * reported.
	 */
	BooleanParameter rpCheckMaximumDistance = new BooleanParameter(this, "rpCheckMaximumDistance");
	IntegerParameter rpMinimumAmount = new IntegerParameter(this, "rpMinimumAmount");
	LengthMeasureParameter rpDistanceMax = new LengthMeasureParameter(this, "rpDistanceMax");
	LengthMeasureParameter rpDistanceMin = new LengthMeasureParameter(this, "rpDistanceMin");
	/**
	 * Makes doors use their swing polygon in the 2D footprint and in the 3D distance. It also adds
	 * UseDoorSwingKey to the problem keys, so visualize draws the swing.
	 */
	BooleanParameter rpUseDoorSwingFootprint = new BooleanParameter(this, "rpUseDoorSwingFootprint");

	EnumerationParameter rpSpaceOrSpaceGroupContainmentIn =
			new EnumerationParameter(this, "rpSpaceOrSpaceGroupContainmentIn", SPACE_CONTAINMENT_OPTIONS);

	TableParameter rpSpaceGroupTypeNames = new TableParameter(this, "rpSpaceGroupTypeNames", new String[] {"SpaceGroupType"});

	EnumerationParameter rpOverlappingProjection =
			new EnumerationParameter(this, "rpOverlappingProjection", OVERLAPPING_PROJECTION_OPTIONS);
	public EnumerationParameter rpComponentSurfaces =
			new EnumerationParameter(this, "rpComponentSurfaces", COMPONENT_SURFACES_OPTIONS);

	/**
	 * Horizontal growth applied to the source footprint by the WithinOffsetFootprint methods, both
	 * for the search extent and for the plane intersection.
	 */
	LengthMeasureParameter rpHorizontalFootprintOffset =
			new LengthMeasureParameter(this, "rpHorizontalFootprintOffset");

	// Calculation details
	private HashMap<String, CandidateAndPoints[]> visualizationMap = null;

	@Override
	protected ConstraintSettingsPanel createSettingsPanel()
	{
		return new ComponentDistanceRuleSettingsPanel(this);
	}

	/**
	 * The renderers turn stored option names into labels with tooltips. The type-name table gets
	 * the spaceGrouping classification's editor when that classification exists, and a plain
	 * text-field editor otherwise; either way getSpaceGroupTypeNames reads the cells through
	 * toString.
	 */
	protected void initUiComponents()
	{
		rpOverlappingProjection.setRenderer(new OverlappingProjectionComboBoxRenderer());
		rpSpaceOrSpaceGroupContainmentIn.setRenderer(new SpaceOrSpaceGroupContainmentInComboBoxRenderer());
		rpComponentSurfaces.setRenderer(new ComponentSurfacesInComboBoxRenderer());

		rpSpaceGroupTypeNames.setSettingParameterPanel(new SpaceGroupTypeSettingPanel(rpSpaceGroupTypeNames, "spaceGrouping"));
		rpSpaceGroupTypeNames.getTableModel().setColumnClass(0, Classification.class);
		rpSpaceGroupTypeNames.getTable().setTableHeader(null);
		Classification classification = ClassificationPlugin.getInstance().getClassification("spaceGrouping");
		if (classification != null)
		{
			TableCellEditor editor = classification.getClassificationTableCellEditor();
			rpSpaceGroupTypeNames.getTable().setDefaultEditor(Classification.class, editor);
		}
		else
		{
			rpSpaceGroupTypeNames.getTable().setDefaultEditor(Classification.class, new DefaultCellEditor(new JTextField()));
		}

	}

	protected Class<?> getCheckedClass()
	{
		return SProduct.class;
	}

	/**
	 * The source filter alone decides which entities reach check; the target filter is applied
	 * only inside the searches.
	 */
	@Override
	public EntityFilterInterface getEntityFilter()
	{
		return rpSourceComponentFilter.getFilter();
	}

	/**
	 * Runs before the entity checks. With SPACE it files one problem when the model has no spaces,
	 * and with SPACE_GROUP when no space passes SpaceGroupFilter. It then replaces
	 * visualizationMap, which drops point pairs from an earlier run and gives
	 * registerVisualization a map to write to.
	 */
	@Override
	public void preCheck()
	{
		SpaceOrSpaceGroupContainmentType containmentType = getSpaceOrSpaceGroupContainmentType();
		if (containmentType == SpaceOrSpaceGroupContainmentType.SPACE)
		{
			if (!getTargetModel().getEntities(SSpace.class).hasMoreElements())
			{
				reportMissingSpaces();
			}
		}
		else if (containmentType == SpaceOrSpaceGroupContainmentType.SPACE_GROUP)
		{
			if (!getTargetModel().getEntities(SSpace.class, new SpaceGroupFilter()).hasMoreElements())
			{
				reportMissingSpaceGroups();
			}
		}
		visualizationMap = new HashMap<>();
	}

	/**
	 * Reads the first column, trims each value and skips null or blank cells; the rows Apartment,
	 * blank and null give a one-element array. An empty table gives an empty array, so no group
	 * type can match.
	 */
	private String[] getSpaceGroupTypeNames()
	{
		DefaultTableParameterModel model = rpSpaceGroupTypeNames.getTableModel();

		ArrayList<String> typeNames = new ArrayList<>();
		for (int i = 0; i < model.getRowCount(); i++)
		{
			Object value = model.getValueAt(i, 0);
			if (value != null)
			{
				String typeName = value.toString().trim();
				if (typeName.length() > 0)
				{
					typeNames.add(typeName);
				}
			}
		}

		return typeNames.toArray(new String[typeNames.size()]);
	}

	/**
	 * Files one problem whose comment lists each configured type name on its own "- " line. It
	 * attaches every model of the architecture domain; when no model has that domain, it attaches
	 * all models so the issue still points at something.
	 */
	private void reportMissingSpaceGroups()
	{
		String categoryId = getString("requiredSpaceGroupAreMissing.CategoryName");
		String issueId = getString("requiredSpaceGroupAreMissing.ProblemName");
		Problem issue = createProblem(issueId, IssueSeverity.NORMAL);
		issue.setName(issueId);
		StringBuilder comment = new StringBuilder(getString("requiredSpaceGroupAreMissing.ProblemComment"));
		for (String spaceGroupType : getSpaceGroupTypeNames())
		{
			comment.append("\n").append("- ");
			comment.append(spaceGroupType);
		}
		issue.setGeneratedComment(comment.toString());

		ProblemCategory category = getCategory(categoryId);
		category.setName(categoryId);
		category.addIssue(issue);
		boolean found = false;
		SModel[] architecturalModels = getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
		for (int i = 0; i < architecturalModels.length; i++)
		{
			if (architecturalModels[i].getDomain() == BuildingIndustryDomains.ARCHITECTURE)
			{
				issue.addEntity(architecturalModels[i]);
				found = true;
			}
		}
		if (!found)
		{
			for (int i = 0; i < architecturalModels.length; i++)
			{
				issue.addEntity(architecturalModels[i]);
			}
		}
	}

	/**
	 * Files the same way as reportMissingSpaceGroups, without the list of type names.
	 */
	private void reportMissingSpaces()
	{
		String categoryId = getString("requiredSpacesAreMissing.CategoryName");
		String issueId = getString("requiredSpacesAreMissing.ProblemName");
		Problem issue = createProblem(issueId, IssueSeverity.NORMAL);
		issue.setName(issueId);
		StringBuilder comment = new StringBuilder(getString("requiredSpacesAreMissing.ProblemComment"));
		issue.setGeneratedComment(comment.toString());

		ProblemCategory category = getCategory(categoryId);
		category.setName(categoryId);
		category.addIssue(issue);
		boolean found = false;
		SModel[] architecturalModels = getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
		for (int i = 0; i < architecturalModels.length; i++)
		{
			if (architecturalModels[i].getDomain() == BuildingIndustryDomains.ARCHITECTURE)
			{
				issue.addEntity(architecturalModels[i]);
				found = true;
			}
		}
		if (!found)
		{
			for (int i = 0; i < architecturalModels.length; i++)
			{
				issue.addEntity(architecturalModels[i]);
			}
		}
	}

	/**
	 * Parses the selected option name; any failure, including a name that is not a constant, falls
	 * back to ignoring containment.
	 */
	private SpaceOrSpaceGroupContainmentType getSpaceOrSpaceGroupContainmentType()
	{
		String name = rpSpaceOrSpaceGroupContainmentIn.getEnumValue().getSelectedItem().toString();
		try
		{
			return SpaceOrSpaceGroupContainmentType.valueOf(name);
		}
		catch (Throwable t)
		{
			return SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT;
		}
	}

	/**
	 * Collects the candidates for one source entity. With containment on and at least one matching
	 * space or group, each of them is searched; otherwise the search box is the entity's own
	 * bounds. The entity itself and its decomposition relatives are then removed before
	 * classification.
	 */
	public void check(Entity entity)
	{
		Collection<SSpace> spaceOrSpaceGroups = Collections.emptyList();
		SpaceOrSpaceGroupContainmentType containmentType = getSpaceOrSpaceGroupContainmentType();
		if (containmentType != SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT)
		{
			spaceOrSpaceGroups = getSpaceOrSpaceGroup(entity, containmentType);
		}
		LinkedHashSet<SEntity> candidates = new LinkedHashSet<>();
		if (!spaceOrSpaceGroups.isEmpty())
		{
			// The same fixed value is passed as both search extents for every space or group.
			double entireModelDiagonal = 500d;
			for (SSpace spaceOrSpaceGroup : spaceOrSpaceGroups)
			{
				ModelSearchTreePlugin.getInstance().search(spaceOrSpaceGroup, rpTargetComponentFilter.getFilter(),
						entireModelDiagonal, entireModelDiagonal, candidates);
			}
		}
		else
		{
			// No Space or No Space Group. Search from around the object.
			Point min = new Point();
			Point max = new Point();
			ModelSearchTreePlugin.getInstance().getBounds(entity, min, max);
			// The padding is twice the active threshold but never less than 100: a threshold of
			// 300 gives 600, and one of 20 gives 100.
			double extraForSearch = Math.max(100, Math.abs(2.0 * getDistanceThreshold()));
			double extraForSearch2d = 0;
			DistanceCalculationMethodType distanceType = getDistanceCalculationMethodType();
			// The vertical methods stretch the box only in their own direction and replace the
			// padding with the horizontal extent: 0 for Above and Below, the footprint offset for
			// the offset variants. Minimum3D pads both z ends. The 2D and horizontal methods keep
			// the z range and pass the padding unchanged.
			switch (distanceType)
			{
			case Above:
				max.z += extraForSearch;
				extraForSearch = extraForSearch2d;
				break;
			case AboveWithinOffsetFootprint:
				max.z += extraForSearch;
				extraForSearch = rpHorizontalFootprintOffset.getDoubleValue();
				break;
			case Below:
				min.z -= extraForSearch;
				extraForSearch = extraForSearch2d;
				break;
			case BelowWithinOffsetFootprint:
				min.z -= extraForSearch;
				extraForSearch = rpHorizontalFootprintOffset.getDoubleValue();
				break;
			case Minimum3D:
				min.z -= extraForSearch;
				max.z += extraForSearch;
				break;
			case Horizontal:
			case Minimum2D:
			case Overlapping2D:
			default:
				break;
			}
			ModelSearchTreePlugin.getInstance().search(min, max, rpTargetComponentFilter.getFilter(),
					extraForSearch, extraForSearch2d, candidates);

		}
		// The search can return the source itself, which would otherwise be measured against
		// itself.
		candidates.remove(entity);
		removeRelatedEntities(entity, candidates);

		classifyCandidates((SEntity)entity, candidates, spaceOrSpaceGroups, containmentType);
	}

	/**
	 * Returns the raw value of the active bound; the search padding, the footprint expansion and
	 * the report texts all use it.
	 */
	private double getDistanceThreshold()
	{
		if (rpCheckMaximumDistance.getBooleanValue())
		{
			return rpDistanceMax.getDoubleValue();
		}
		else
		{
			return rpDistanceMin.getDoubleValue();
		}
	}

	/**
	 * Drops candidates tied to the entity by decomposition: a direct SDecomposes link in either
	 * direction, or any entity shared by both sides' SDecomposes relations followed to unlimited
	 * depth. This keeps parts of the same assembly from being measured against each other.
	 */
	private void removeRelatedEntities(Entity entity, Collection<SEntity> candidates)
	{
		for (Iterator<SEntity> iterator = candidates.iterator(); iterator.hasNext();)
		{
			SEntity candidate = iterator.next();
			// Direct relation
			if (candidate.getRelated(SDecomposes.class).contains(entity)
					|| entity.getRelated(SDecomposes.class).contains(candidate))
			{
				iterator.remove();
			}
			else
			{
				SortedSet<SEntity> relatedSources =
						entity.getRelated(SDecomposes.class, false, SEntity.class, Integer.MAX_VALUE);
				relatedSources.retainAll(candidate.getRelated(SDecomposes.class, false, SEntity.class, Integer.MAX_VALUE));
				if (relatedSources.size() > 0)
				{
					iterator.remove();
				}
			}
		}
	}

	/**
	 * An unrecognised name falls back to Minimum3D, the same default the combo renderer shows.
	 */
	DistanceCalculationMethodType getDistanceCalculationMethodType()
	{
		DistanceCalculationMethodType result = null;
		try
		{
			result = DistanceCalculationMethodType
					.valueOf(rpOverlappingProjection.getEnumValue().getSelectedItem().toString());
		}
		catch (IllegalArgumentException e)
		{
			result = DistanceCalculationMethodType.Minimum3D;
		}
		return result;
	}

	/**
	 * An unrecognised name falls back to TopToBottom.
	 */
	public ComponentSurfaces getComponentSurfacesValue()
	{
		ComponentSurfaces result = null;
		try
		{
			result = ComponentSurfaces.valueOf(rpComponentSurfaces.getEnumValue().getSelectedItem().toString());
		}
		catch (IllegalArgumentException e)
		{
			result = ComponentSurfaces.TopToBottom;
		}
		return result;
	}

	/**
	 * Measures each candidate and drops negative results, which mean there is no measurable
	 * relation. Each distance is converted with the current length format before the comparison,
	 * so the threshold is compared in that format's unit. In maximum mode a candidate at or under
	 * the threshold is in range; in minimum mode one at or over it is. Example: with a minimum of
	 * 500, distances of 300 and 800 leave 300 out of range, and that candidate is reported as too
	 * close.
	 */
	private void classifyCandidates(SEntity candidatesOrigin, Collection<SEntity> candidates,
	                                Collection<SSpace> spaceOrSpaceGroups,
	                                SpaceOrSpaceGroupContainmentType containmentType)
	{
		ArrayList<CandidateAndPoints> inrange = new ArrayList<>();
		ArrayList<CandidateAndPoints> outOfRange = new ArrayList<>();
		LengthFormat formater = UnitSettingPlugin.getInstance().getLengthFormat();
		for (SEntity candidate : candidates)
		{
			Point p1 = new Point();
			Point p2 = new Point();
			double distance = measureDistance(candidatesOrigin, candidate, p1, p2);
			if (distance >= 0)
			{
				double distanceInFormat = formater.getFormatValue(distance);
				double distanceThreshold = getDistanceThreshold();
				boolean inRange =
						rpCheckMaximumDistance.getBooleanValue() ? distanceInFormat <= distanceThreshold
								: distanceInFormat >= distanceThreshold;
				if (inRange)
				{
					inrange.add(new CandidateAndPoints(candidate, p1, p2));
				}
				else
				{
					outOfRange.add(new CandidateAndPoints(candidate, p1, p2));
				}
			}
		}
		// Maximum mode counts the in-range candidates against the minimum amount. Minimum mode
		// reports the out-of-range ones, keeping only those that share a space or group with the
		// source when containment is on; a source without a matching space leaves that filter
		// nothing to report.
		if (rpCheckMaximumDistance.getBooleanValue())
		{
			dispatchCandidates(candidatesOrigin, inrange, outOfRange, spaceOrSpaceGroups, containmentType);
		}
		else
		{
			if (!outOfRange.isEmpty())
			{
				if (containmentType != SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT)
				{
					filterCandidatesBySpace(outOfRange, spaceOrSpaceGroups, containmentType);
				}
				if (!outOfRange.isEmpty())
				{
					reportTooCloseComponents(candidatesOrigin, spaceOrSpaceGroups, outOfRange);
				}
			}
		}
	}

	/**
	 * Draws a dimension line for each stored pair unless a point is missing or epsilonEquals finds
	 * the two ends equal within 1.0.
	 */
	private void visualizeCandidatePoints(String problemKey, VisualizerInterface vi)
	{
		if (visualizationMap != null)
		{
			CandidateAndPoints[] values = visualizationMap.get(problemKey);
			if (values != null && values.length > 0)
			{
				for (CandidateAndPoints next : values)
				{
					if (next.pointA != null && next.pointB != null && !next.pointA.epsilonEquals(next.pointB, 1.0))
					{
						Point from = next.pointA;
						Point to = next.pointB;
						// For the 2D methods both points carry the source's lower z, which may lie
						// outside the candidate; copies are then moved to 1 above the candidate's
						// bottom. Example: a candidate from 0 to 2400 with points at -50 gives a
						// line at z 1. The stored pair stays unchanged. The entity is transient
						// and is null after deserialization, hence the null check.
						if (next.entity != null
								&& (problemKey.contains(DistanceCalculationMethodType.Overlapping2D.name()) || problemKey
										.contains(DistanceCalculationMethodType.Minimum2D.name())))
						{
							double lowerElevation =
									QtoUtils.getBottomElevation((SEntity)next.entity, false);
							double upperElevation =
									QtoUtils.getTopElevation((SEntity)next.entity, false);
							if (next.pointA.z < lowerElevation || next.pointA.z > upperElevation
									|| next.pointB.z < lowerElevation || next.pointB.z > upperElevation)
							{
								from = new Point(next.pointA);
								to = new Point(next.pointB);
								from.z = lowerElevation + 1;
								to.z = lowerElevation + 1;
							}
						}

						vi.visualize(new DimensionVisualizationTask(from, to));
					}
				}
			}
		}
	}

	/**
	 * Draws the stored dimensions, the problem's own entities highlighted and its for-information
	 * entities transparent, and then the source footprint. The source id is parsed from the text
	 * after the last ';' of the key, which the distance reports build as ...;id.
	 */
	@Override
	public void visualize(Problem issue, VisualizerInterface vi)
	{
		super.visualize(issue, vi);
		Object key = issue.getKey();
		String problemKey = key.toString();
		visualizeCandidatePoints(problemKey, vi);
		// Entities
		Collection<Entity> entities = issue.getAllInvolvedEntities();
		Collection<Entity> candidates = issue.getForInformationEntities();
		entities.removeAll(candidates);
		if (!entities.isEmpty())
		{
			// UseDoorSwingKey in the key turns on the door-swing drawing.
			visualizeEntities(vi, entities, problemKey.contains("UseDoorSwingKey"));
		}
		if (!candidates.isEmpty())
		{
			TransparentVisualizationTask task = new TransparentVisualizationTask(candidates);
			vi.visualize(task);
		}
		// Footprint
		int index = problemKey.lastIndexOf(';');
		if (index >= 0)
		{
			int antecedentId = Integer.parseInt(problemKey.substring(index + 1));
			Entity antecedent = getTargetModel().find(antecedentId);
			visualizeFootprint(antecedent, vi);
		}
	}

	/**
	 * With door swing on, each door's swing polygon is drawn as a translucent light-blue shape
	 * before all entities are highlighted.
	 */
	private void visualizeEntities(VisualizerInterface vi, Collection<Entity> entities, boolean useDoorSwing)
	{
		if (useDoorSwing)
		{
			for (Entity entity : entities)
			{
				if (entity instanceof SDoor)
				{
					SDoor door = (SDoor)entity;
					TriangleIterator doorSwingFootprint = ConstructionUtils.getDoorSwingTriangleIterator(door);
					PolygonBrep polygon = new PolygonBrep(doorSwingFootprint);
					BrepEntity brepEntity = new BrepEntity(polygon, HIGHLIGHT_COLOR, 0.3f, 1.0f);
					vi.visualize(brepEntity);
				}
			}
		}
		vi.visualize(new ComponentVisualizationTask(entities, true));
	}

	/**
	 * Picks the area to draw from the method. The offset methods draw the footprint grown by the
	 * offset at the chosen surface elevation. Overlapping2D draws the footprint widened by
	 * threshold rectangles. Minimum2D draws the footprint grown by the threshold in red over the
	 * plain one in gray. The other methods draw nothing. Double.MAX_VALUE marks that no elevation
	 * was chosen, so the source's bottom is used.
	 */
	private void visualizeFootprint(Entity antecedent, VisualizerInterface vi)
	{
		Area areaToHighlight = null;
		Area base = null;
		DistanceCalculationMethodType distanceType = getDistanceCalculationMethodType();
		double elevation = Double.MAX_VALUE;
		switch (distanceType)
		{
		case AboveWithinOffsetFootprint:
		case BelowWithinOffsetFootprint:
			areaToHighlight = new Area();
			elevation = addFootprintToArea(antecedent, areaToHighlight);
			break;
		case Overlapping2D:
			areaToHighlight = getExpandedFootprintArea(antecedent);
			break;
		case Minimum2D:
			areaToHighlight = LayoutPlugin.getAreaCopy(antecedent);
			LayoutPlugin.resizeArea(areaToHighlight, getDistanceThreshold(), true);
			base = LayoutPlugin.getAreaCopy(antecedent);
			break;
		case Above:
		case Below:
		case Horizontal:
		case Minimum3D:
		default:
			break;
		}
		if (areaToHighlight != null)
		{
			AreaVisualizationTask avt = new AreaVisualizationTask();
			if (base != null)
			{
				avt.addAreaAndColor(base, new Color3f(Color.GRAY));
			}
			avt.addAreaAndColor(areaToHighlight, new Color3f(Color.RED));
			avt.setElevation(elevation != Double.MAX_VALUE ? elevation : QtoUtils.getBottomElevation((SEntity)antecedent, false));
			vi.visualize(avt);
		}
	}

	/**
	 * Adds the source footprint to the area, grows it by the offset and returns the elevation of
	 * the surface named first in the option: the lower bound for BottomToBottom and BottomToTop,
	 * the upper bound otherwise.
	 */
	private double addFootprintToArea(Entity antecedent, Area areaToHighlight)
	{
		areaToHighlight.add(LayoutPlugin.getArea(antecedent));
		LayoutPlugin.resizeArea(areaToHighlight, rpHorizontalFootprintOffset.getDoubleValue());
		ComponentDistanceRule.ComponentSurfaces csOption = getComponentSurfacesValue();
		boolean useBottom =
				csOption == ComponentDistanceRule.ComponentSurfaces.BottomToBottom
						|| csOption == ComponentDistanceRule.ComponentSurfaces.BottomToTop;
		Point3d elevationMin = new Point3d();
		Point3d elevationMax = new Point3d();
		ModelSearchTreePlugin.getInstance().getBounds(antecedent, elevationMin, elevationMax);
		return useBottom ? elevationMin.z : elevationMax.z;
	}

	/**
	 * Files one problem per source; the storey falls back to getStoreyObject when no nearest
	 * storey is found. The key joins TooCloseComponents, the method name, the optional
	 * UseDoorSwingKey and ;id, e.g. TooCloseComponentsMinimum2D;42; visualize later reads the door
	 * flag and the id back from it.
	 */
	private void reportTooCloseComponents(Entity antecedent, Collection<SSpace> spaceOrSpaceGroups, ArrayList<CandidateAndPoints> outOfRange)
	{
		SEntity storey = ConstructionUtils.getNearestStorey((SProduct)antecedent);
		if (storey == null)
		{
			storey = ConstructionUtils.getStoreyObject((SEntity)antecedent);
		}

		String issueId = "TooCloseComponents";
		String methodName = getDistanceCalculationMethodType().name();
		String byFootprint = rpUseDoorSwingFootprint.getBooleanValue() ? "UseDoorSwingKey" : "";
		String problemKey = issueId + methodName + byFootprint + ";" + antecedent.getId();
		Problem issue = createProblem(problemKey, IssueSeverity.NORMAL);
		issue.addEntity(antecedent);
		registerVisualization(problemKey, issue, outOfRange, DecisionState.UNDEFINED);
		StringBuilder sb = new StringBuilder();
		sb.append(antecedent.getDisplayName());
		issue.setName(sb.toString());
		LengthFormat formater = UnitSettingPlugin.getInstance().getLengthFormat();
		// The message arguments are the number of too-close candidates, the storey name, the
		// source name and the formatted threshold; each candidate is then listed with its measured
		// distance.
		Object[] parameters =
				new Object[] {new Integer(outOfRange.size()), storey.getDisplayName(), sb.toString(),
						formater.format(getDistanceThreshold())};
		sb = new StringBuilder();
		sb.append(getString("TooCloseComponents.ProblemComment", parameters));
		for (CandidateAndPoints candidate : outOfRange)
		{
			sb.append("\n- ").append(candidate.entity.getDisplayName());
			appendDistance(sb, candidate.pointA, candidate.pointB);
		}
		issue.setGeneratedComment(sb.toString());
		// Spaces or groups are marked as information only. The TooCloseComponents category for
		// this storey is nested under a STOREY category named after the storey.
		for (SSpace spaceOrSpaceGroup : spaceOrSpaceGroups)
		{
			issue.assignDecisionState(spaceOrSpaceGroup, DecisionState.INFORMATION);
		}
		ProblemCategory category = getCategory(issueId + storey.getId());
		category.setName(getString(issueId + ".CategoryName"));
		category.addIssue(issue);
		ProblemCategory storeyCategory = getCategory("STOREY" + storey.getId());
		storeyCategory.setName(storey.getDisplayName());
		storeyCategory.addSubCategory(category);
	}

	/**
	 * Recomputes the distance from the stored pair in 3D rather than taking the measured value;
	 * for the 2D methods both points share one z, so this equals the planar distance.
	 */
	private void appendDistance(StringBuilder sb, Point p1, Point p2)
	{
		LengthFormat formater = UnitSettingPlugin.getInstance().getLengthFormat();
		double distance = p1.distance(p2);
		sb.append("  ").append(getString("TooCloseComponents.Distance.Name"));
		sb.append("  ").append(formater.format(distance));
	}

	/**
	 * In maximum mode without containment, fewer in-range candidates than rpMinimumAmount triggers
	 * the general report; e.g. a minimum amount of 2 with one in-range candidate files
	 * TooFewComponents. With containment, both lists are first cut to the candidates sharing a
	 * space or group with the source, and a source with no matching space or group is not reported
	 * at all.
	 */
	private void dispatchCandidates(Entity antecedent, ArrayList<CandidateAndPoints> inrange,
	                                ArrayList<CandidateAndPoints> outOfRange, Collection<SSpace> spaceOrSpaceGroups,
	                                SpaceOrSpaceGroupContainmentType containmentType)
	{
		if (containmentType == SpaceOrSpaceGroupContainmentType.IGNORE_SPACE_OR_SPACE_GROUP_CONTAINMENT)
		{
			if (inrange.size() < rpMinimumAmount.getIntValue())
			{
				reportNoOrTooFewComponents(antecedent, inrange, outOfRange);
			}
		}
		else if (!spaceOrSpaceGroups.isEmpty())
		{
			filterCandidatesBySpace(outOfRange, spaceOrSpaceGroups, containmentType);
			filterCandidatesBySpace(inrange, spaceOrSpaceGroups, containmentType);

			if (inrange.size() < rpMinimumAmount.getIntValue())
			{
				reportTooFewComponentsInApartment(antecedent, spaceOrSpaceGroups, inrange, outOfRange);
			}
		}
	}

	/**
	 * Keeps a candidate only when its own spaces or groups, found the same way as the source's,
	 * intersect the source's collection.
	 */
	private void filterCandidatesBySpace(ArrayList<CandidateAndPoints> candidates,
	                                     Collection<SSpace> spaceOrSpaceGroups,
	                                     SpaceOrSpaceGroupContainmentType containmentType)
	{
		for (Iterator<CandidateAndPoints> iterator = candidates.iterator(); iterator.hasNext();)
		{
			CandidateAndPoints candidate = iterator.next();
			Collection<SSpace> containingSpaces = getSpaceOrSpaceGroup(candidate.entity, containmentType);
			containingSpaces.retainAll(spaceOrSpaceGroups);
			if (containingSpaces.isEmpty())
			{
				iterator.remove();
			}
		}
	}

	/**
	 * Converts the group's type value to a string and tests it against each configured name with
	 * the MATCHES operator; a null type is passed on as null.
	 */
	private boolean matchesSpaceGroupType(SSpace space)
	{
		Object value = space.spaceGroupType.getValue();
		if (value != null)
		{
			value = value.toString();
		}
		String[] groupTypes = getSpaceGroupTypeNames();
		for (String groupType : groupTypes)
		{
			if (Operators.MATCHES.accept(value, groupType))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A space counts as its own container, other SEntity objects use their SRelatesToSpaces
	 * relation, and anything else has no container.
	 */
	private Collection<SSpace> getContainingSpaces(Entity antecedent)
	{
		if (antecedent instanceof SSpace)
		{
			ArrayList<SSpace> spaces = new ArrayList<>();
			spaces.add((SSpace)antecedent);
			return spaces;
		}
		else if (antecedent instanceof SEntity)
		{
			return antecedent.getRelated(SRelatesToSpaces.class, true, SSpace.class);
		}
		else
		{
			return Collections.emptyList();
		}
	}

	private void removeSpaceGroups(Collection<SSpace> containingSpaces)
	{
		if (!containingSpaces.isEmpty())
		{
			for (Iterator<SSpace> iterator = containingSpaces.iterator(); iterator.hasNext();)
			{
				SSpace space = iterator.next();
				if (space.isSpaceGroup())
				{
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Collects the groups linked to each containing space through Groups whose type matches a
	 * configured name; the set keeps a group once when two spaces share it.
	 */
	private Collection<SSpace> collectMatchingGroupSpaces(Collection<SSpace> containingSpaces)
	{
		HashSet<SSpace> containingSpaceGroups = new HashSet<>();
		for (Iterator<SSpace> iterator = containingSpaces.iterator(); iterator.hasNext();)
		{
			SSpace space = iterator.next();
			SortedSet<SSpace> spaceGroups = space.getRelated(Groups.class, false, SSpace.class);
			for (Iterator<SSpace> iterator2 = spaceGroups.iterator(); iterator2.hasNext();)
			{
				SSpace spaceGroup = iterator2.next();
				if (matchesSpaceGroupType(spaceGroup))
				{
					containingSpaceGroups.add(spaceGroup);
				}
			}
		}
		return containingSpaceGroups;
	}

	/**
	 * SPACE_GROUP returns the matching groups of the containing spaces. The other types return the
	 * containing spaces, with any group entries removed from that collection in place.
	 */
	public Collection<SSpace> getSpaceOrSpaceGroup(Entity antecedent, SpaceOrSpaceGroupContainmentType containmentType)
	{
		Collection<SSpace> containingSpaces = getContainingSpaces(antecedent);
		if (containmentType == SpaceOrSpaceGroupContainmentType.SPACE_GROUP)
		{
			containingSpaces = collectMatchingGroupSpaces(containingSpaces);
		}
		else
		{
			removeSpaceGroups(containingSpaces);
		}
		return containingSpaces;
	}

	/**
	 * Marks every candidate with the decision state and stores those with both points under the
	 * problem key. A later call with the same key and a non-empty result replaces the stored
	 * array; the two report methods below each make two such calls. Needs the map that preCheck
	 * creates.
	 */
	private void registerVisualization(String problemKey, Problem issue, Collection<CandidateAndPoints> outOfRange,
	                                   DecisionState decisionState)
	{
		ArrayList<CandidateAndPoints> visualizableCandidates = new ArrayList<>(outOfRange.size());
		for (Iterator<CandidateAndPoints> iterator = outOfRange.iterator(); iterator.hasNext();)
		{
			CandidateAndPoints candidate = iterator.next();
			issue.assignDecisionState(candidate.entity, decisionState);
			if (candidate.pointA != null && candidate.pointB != null)
			{
				visualizableCandidates.add(candidate);
			}
		}
		if (!visualizableCandidates.isEmpty())
		{
			visualizationMap.put(problemKey, visualizableCandidates.toArray(new CandidateAndPoints[visualizableCandidates.size()]));
		}
	}

	/**
	 * Files a problem keyed by the source's spaces or groups, the method and the id. In-range
	 * candidates are registered as undefined and out-of-range ones as information. The category is
	 * per key prefix and storey, nested under the storey category.
	 */
	private void reportTooFewComponentsInApartment(Entity antecedent, Collection<SSpace> spaceOrSpaceGroups,
	                                               Collection<CandidateAndPoints> inrangeCandidates,
	                                               ArrayList<CandidateAndPoints> corrects)
	{
		// dispatchCandidates calls this only with a non-empty collection, so the first branch is
		// taken there.
		Collection<SSpace> spaceOrSpaceGroupsToReport =
				!spaceOrSpaceGroups.isEmpty() ? spaceOrSpaceGroups : antecedent.getRelated(SRelatesToSpaces.class, true, SSpace.class);
		SEntity storey = ConstructionUtils.getNearestStorey((SProduct)antecedent);
		if (storey == null)
		{
			storey = ConstructionUtils.getStoreyObject((SEntity)antecedent);
		}
		// Embeds a key built from the spaces, giving the form
		// TooFewComponentsInApartment:K:.Above;42 with K from ConstraintUtils, so each space set
		// and method gets its own problem and category.
		String issueId =
				"TooFewComponentsInApartment:"
						+ (!spaceOrSpaceGroupsToReport.isEmpty() ? ConstraintUtils.createKeyFromCollection(spaceOrSpaceGroupsToReport
								.toArray(new SSpace[spaceOrSpaceGroupsToReport.size()])) : "") + ":";
		String methodName = getDistanceCalculationMethodType().name();
		String problemKey = issueId + "." + methodName + ";" + antecedent.getId();
		Problem issue = createProblem(problemKey, IssueSeverity.NORMAL);
		// createProblem already set NORMAL; the severity becomes MAJOR when no candidate lies
		// beyond the threshold either.
		if (corrects.size() > 0)
		{
			issue.setSeverity(IssueSeverity.NORMAL);
		}
		else
		{
			issue.setSeverity(IssueSeverity.MAJOR);
		}
		issue.addEntity(antecedent);

		registerVisualization(problemKey, issue, inrangeCandidates, DecisionState.UNDEFINED);

		StringBuilder sb = new StringBuilder();
		sb.append(antecedent.getDisplayName());
		issue.setName(sb.toString());
		LengthFormat formater = UnitSettingPlugin.getInstance().getLengthFormat();
		// The arguments are the in-range count, the storey name, the source name, the formatted
		// threshold and the required minimum amount.
		Object[] parameters =
				new Object[] {new Integer(inrangeCandidates.size()), storey.getDisplayName(), sb.toString(),
						formater.format(getDistanceThreshold()), rpMinimumAmount.getIntValue()};
		sb = new StringBuilder();
		sb.append(getString("TooFewComponentsInApartment.ProblemComment", parameters));
		for (CandidateAndPoints candidate : inrangeCandidates)
		{
			sb.append("\n- ").append(candidate.entity.getDisplayName());
			appendDistance(sb, candidate.pointA, candidate.pointB);
		}
		issue.setGeneratedComment(sb.toString());
		for (SSpace spaceOrSpaceGroup : spaceOrSpaceGroupsToReport)
		{
			issue.assignDecisionState(spaceOrSpaceGroup, DecisionState.INFORMATION);
		}

		registerVisualization(problemKey, issue, corrects, DecisionState.INFORMATION);
		ProblemCategory category = getCategory(issueId + storey.getId());
		category.setName(getString("TooFewComponentsInApartment.CategoryName", new Object[] {ConstraintUtils
				.collectionToString(spaceOrSpaceGroupsToReport, true)}));
		category.addIssue(issue);
		ProblemCategory storeyCategory = getCategory("STOREY" + storey.getId());
		storeyCategory.setName(storey.getDisplayName());
		storeyCategory.addSubCategory(category);
	}

	/**
	 * Uses NoCloseComponents when nothing is in range and TooFewComponents otherwise. The first
	 * comment lists the out-of-range candidates with their distances, and the second lists the
	 * in-range ones. Out-of-range candidates get the undefined state and in-range ones
	 * information, the reverse of the apartment report.
	 */
	private void reportNoOrTooFewComponents(Entity antecedent, ArrayList<CandidateAndPoints> inrangeCandidates,
	                                        ArrayList<CandidateAndPoints> corrects)
	{
		SEntity storey = ConstructionUtils.getNearestStorey((SProduct)antecedent);
		if (storey == null)
		{
			storey = ConstructionUtils.getStoreyObject((SEntity)antecedent);
		}

		String issueId = inrangeCandidates.isEmpty() ? "NoCloseComponents" : "TooFewComponents";
		String methodName = getDistanceCalculationMethodType().name();
		String byFootprint = rpUseDoorSwingFootprint.getBooleanValue() ? "UseDoorSwingKey" : "";
		// E.g. TooFewComponents.Minimum3D;42, with UseDoorSwingKey placed before the ';' when door
		// swing is on.
		String problemKey = issueId + "." + methodName + byFootprint + ";" + antecedent.getId();
		Problem issue = createProblem(problemKey, IssueSeverity.NORMAL);
		issue.addEntity(antecedent);

		registerVisualization(problemKey, issue, corrects, DecisionState.UNDEFINED);

		registerVisualization(problemKey, issue, inrangeCandidates, DecisionState.INFORMATION);

		StringBuilder sb = new StringBuilder();
		LengthFormat formater = UnitSettingPlugin.getInstance().getLengthFormat();
		StringBuilder comment = new StringBuilder();
		if (issueId.contains("NoCloseComponents"))
		{
			sb.append(antecedent.getDisplayName());
			issue.setName(sb.toString());
			comment.append(getString("NoCloseComponents.ProblemComment",
					new Object[] {formater.format(getDistanceThreshold()), sb.toString()}));
			for (CandidateAndPoints candidate : corrects)
			{
				comment.append("\n- ").append(candidate.entity.getDisplayName());
				appendDistance(comment, candidate.pointA, candidate.pointB);
			}
		}
		else if (issueId.contains("TooFewComponents"))
		{
			sb.append(antecedent.getDisplayName());
			issue.setName(sb.toString());
			comment.append(getString("TooFewComponents.ProblemComment", new Object[] {sb.toString(),
					new Integer(inrangeCandidates.size()), formater.format(getDistanceThreshold()), rpMinimumAmount.getIntValue()}));
			for (CandidateAndPoints candidate : inrangeCandidates)
			{
				comment.append("\n- ").append(candidate.entity.getDisplayName());
				appendDistance(comment, candidate.pointA, candidate.pointB);
			}
		}
		issue.setGeneratedComment(comment.toString());

		ProblemCategory category = getCategory(issueId + storey.getId());
		category.setName(getString(issueId + ".CategoryName"));
		category.addIssue(issue);
		ProblemCategory storeyCategory = getCategory("STOREY" + storey.getId());
		storeyCategory.setName(storey.getDisplayName());
		storeyCategory.addSubCategory(category);
	}

	/**
	 * Dispatches on the method. A result below zero makes the caller skip the candidate, and
	 * Double.MAX_VALUE from Overlapping2D means the candidate lies outside the widened footprint.
	 */
	private double measureDistance(SEntity antecedent, SEntity candidate, Point p1, Point p2)
	{
		double distance = 0;
		switch (getDistanceCalculationMethodType())
		{
		case Minimum2D:
			// getBounds writes the source's lower corner into p1. Its z is saved because the 2D
			// measurement overwrites p1 and p2, and both ends are then set back to that z.
			Java3dPlugin.getInstance().getSceneModel().getBounds(antecedent, p1, null);
			double zFromTriangulation = p1.z;
			distance = measurePolygonDistance(antecedent, candidate, p1, p2);
			p1.z = zFromTriangulation;
			p2.z = zFromTriangulation;
			break;
		case AboveWithinOffsetFootprint:
		case Above:
		case BelowWithinOffsetFootprint:
		case Below:
			distance = getVerticalTriangleDistance(antecedent, candidate,
					getDistanceCalculationMethodType(), p1, p2);
			break;
		case Horizontal:
			distance = measureHorizontalDistance(antecedent, candidate, p1, p2);
			break;
		case Overlapping2D:
			// The 2D points take the lower bound z of the antecedent.
			Java3dPlugin.getInstance().getSceneModel().getBounds(antecedent, p1, null);
			zFromTriangulation = p1.z;
			distance = measureOverlapping2DDistance(antecedent, candidate, p1, p2);
			p1.z = zFromTriangulation;
			p2.z = zFromTriangulation;
			break;
		case Minimum3D:
		default:
			distance = measure3DDistance(antecedent, candidate, p1, p2);
			break;
		}
		return distance;
	}

	/**
	 * Returns -1 when either footprint is empty. If the first vertex of one polygon lies inside
	 * the other and the areas really intersect, the distance is 0, with both points at the
	 * source's first vertex. Otherwise it is the square root of the squared polygon gap, with the
	 * closest points written into p1 and p2; e.g. 90000 gives 300.
	 */
	private double measurePolygonDistance(Entity antecedent, Entity candidate, Point p1, Point p2)
	{
		Point[] footprint1 = getFootprintOrDoorSwing(antecedent);
		Point[] footprint2 = getFootprintOrDoorSwing(candidate);
		if (footprint1.length == 0 || footprint2.length == 0)
		{
			return -1;
		}
		if (GeomUtils2D.pointInPolygon(footprint1[0], footprint2) || GeomUtils2D.pointInPolygon(footprint2[0], footprint1))
		{
			Area areaCopy = LayoutPlugin.getAreaCopy(antecedent);
			areaCopy.intersect(LayoutPlugin.getArea(candidate));
			if (!areaCopy.isEmpty())
			{
				p1.set(footprint1[0]);
				p2.set(footprint1[0]);
				return 0d;
			}
		}
		return Math.sqrt(GeomUtils2D.polygonPolygonDistanceSqr(footprint1, footprint2, p1, p2));
	}

	/**
	 * Doors use the swing polygon when the option is on; a null polygon falls back to the layout
	 * footprint.
	 */
	private Point[] getFootprintOrDoorSwing(Entity antecedent)
	{
		Point[] footprint1 = null;
		if (antecedent instanceof SDoor && rpUseDoorSwingFootprint.getBooleanValue())
		{
			footprint1 = FootprintFactory.createDoorPolygon((SDoor)antecedent);
		}
		if (footprint1 == null)
		{
			footprint1 = LayoutPlugin.getFootprint(antecedent);
		}
		return footprint1;
	}

	/**
	 * Delegates to the plugin's Minimum3D distance and passes the door-swing option.
	 */
	private double measure3DDistance(Entity antecedent, Entity candidate, Point p1, Point p2)
	{
		return ComponentDistancePlugin.getInstance().getThreeDdistance((SEntity)antecedent, (SEntity)candidate,
				p1, p2, ComponentDistancePlugin.DistanceType.Minimum3D, rpUseDoorSwingFootprint.getBooleanValue());
	}

	/**
	 * A candidate whose area misses the source footprint widened by threshold rectangles gets
	 * Double.MAX_VALUE, which is out of range in maximum mode and never too close in minimum mode.
	 * The others get the plain polygon distance.
	 */
	private double measureOverlapping2DDistance(Entity antecedent, Entity candidate, Point p1, Point p2)
	{
		Area expandedArea = getExpandedFootprintArea(antecedent);
		expandedArea.intersect(LayoutPlugin.getArea(candidate));
		if (expandedArea.isEmpty())
		{
			return Double.MAX_VALUE;
		}
		return measurePolygonDistance(antecedent, candidate, p1, p2);
	}

	/**
	 * Unions the source area with one rectangle per footprint segment built from the threshold, so
	 * n points give n-1 rectangles. The four-point array is refilled on each pass, so each
	 * rectangle becomes an Area before the next segment overwrites it.
	 */
	private Area getExpandedFootprintArea(Entity antecedent)
	{
		Point[] footprint1 = LayoutPlugin.getFootprint(antecedent);
		Area expandedArea = LayoutPlugin.getAreaCopy(antecedent);
		double distanceThreshold = getDistanceThreshold();
		Point[] rectangle = new Point[] {new Point(), new Point(), new Point(), new Point()};
		ArrayList<Area> segments = new ArrayList<>();
		for (int i = 0; i < footprint1.length - 1; i++)
		{
			GeomUtils2D.getSegmentRectangle(footprint1[i], footprint1[i + 1], distanceThreshold, 0.0, rectangle);
			Area next = LayoutPlugin.polygonToArea(rectangle);
			segments.add(next);
		}
		LayoutPlugin.areaUnion(expandedArea, segments);
		return expandedArea;
	}

	/**
	 * Measures the vertical distance between two entities.
	 *
	 * @return distance, or -1 when none was found
	 */
	public double getVerticalTriangleDistance(SEntity object1, SEntity object2,
	                                          DistanceCalculationMethodType threeDimensionalExtent, Point p1, Point p2)
	{
		// Rejects the four non-vertical methods before any bounds are read.
		if (!threeDimensionalExtent.isVertical)
		{
			throw new IllegalArgumentException("Distance Method should be vertical. It is:" + threeDimensionalExtent);
		}
		Point3d elevationAMin = new Point3d();
		Point3d elevationAMax = new Point3d();
		Java3dPlugin.getInstance().getSceneModel().getBounds(object1, elevationAMin, elevationAMax);
		Point3d elevationBMin = new Point3d();
		Point3d elevationBMax = new Point3d();
		Java3dPlugin.getInstance().getSceneModel().getBounds(object2, elevationBMin, elevationBMax);
		double distance = -1;
		// Example: A's top at 3000 and B's bottom at 3000.5 differ by 0.5, which is below 1, so -1
		// is returned and the candidate is skipped.
		if ((threeDimensionalExtent == DistanceCalculationMethodType.Above
				|| threeDimensionalExtent == DistanceCalculationMethodType.AboveWithinOffsetFootprint)
				&& Math.abs(elevationAMax.z - elevationBMin.z) < 1)
		{
			// Treated as touching when less than 1 unit apart
			return distance;
		}
		if ((threeDimensionalExtent == DistanceCalculationMethodType.Below
				|| threeDimensionalExtent == DistanceCalculationMethodType.BelowWithinOffsetFootprint)
				&& Math.abs(elevationAMin.z - elevationBMax.z) < 1)
		{
			// Treated as touching when less than 1 unit apart
			return distance;
		}
		// Above with TopToBottom and Below with BottomToTop use the plugin's directional 3D
		// distance, but only when the footprints overlap; disjoint footprints leave -1. All other
		// surface pairs, and every offset method, go through the plane measurement.
		ComponentDistanceRule.ComponentSurfaces csOption = getComponentSurfacesValue();
		if ((threeDimensionalExtent == DistanceCalculationMethodType.Above &&
				(csOption == ComponentSurfaces.TopToBottom)) ||
				(threeDimensionalExtent == DistanceCalculationMethodType.Below &&
						(csOption == ComponentSurfaces.BottomToTop)))
		{
			ImmutableArea object1Area = LayoutPlugin.getArea(object1);
			ImmutableArea object2Area = LayoutPlugin.getArea(object2);
			Area intersection = new Area(object1Area);
			intersection.intersect(object2Area);
			if (!intersection.isEmpty())
			{
				distance =
						ComponentDistancePlugin
								.getInstance()
								.getThreeDdistance(
										object1,
										object2,
										p1,
										p2,
										threeDimensionalExtent == DistanceCalculationMethodType.Above ? ComponentDistancePlugin.DistanceType.Above
												: ComponentDistancePlugin.DistanceType.Below, false
								);
			}
		}
		else
		{
			// The footprint offset applies only to the WithinOffsetFootprint methods; plain Above
			// and Below pass 0. A null result leaves -1.
			GeomUtils.VerticalDistanceInfo info = getVerticalDistanceFromPlane(object1, object2, threeDimensionalExtent,
					(threeDimensionalExtent == DistanceCalculationMethodType.Above || threeDimensionalExtent ==
							DistanceCalculationMethodType.Below) ? 0 :
							rpHorizontalFootprintOffset.getDoubleValue());
			if (info != null)
			{
				p1.set(info.getP1());
				p2.set(info.getP2());
				return info.getAbsDist();
			}
		}
		return distance;
	}

	/**
	 * Measures vertically from a flat plane cut from the source footprint at its top or bottom,
	 * either to a flat plane at the candidate's top or bottom or to the candidate's full
	 * triangles. Returns null unless the footprints (the source's optionally grown) overlap, a
	 * source plane can be built, and the result order is SecondAbove for Above methods or
	 * FirstAbove for Below methods.
	 */
	public GeomUtils.VerticalDistanceInfo getVerticalDistanceFromPlane(SEntity object1, SEntity object2,
	                                                         DistanceCalculationMethodType verticalDistanceType,
	                                                         double extraFootprintOffset)
	{
		if (!verticalDistanceType.isVertical)
		{
			throw new IllegalArgumentException("Distance Method should be vertical. It is:" + verticalDistanceType);
		}
		Area area1 = LayoutPlugin.getArea(object1);
		ImmutableArea area2 = LayoutPlugin.getArea(object2);
		if (extraFootprintOffset != 0)
		{
			// The area from getArea is copied before resizing, so only the copy grows.
			area1 = new Area(area1);
			LayoutPlugin.resizeArea(area1, extraFootprintOffset, true);
		}
		Area intersection = new Area(area1);
		intersection.intersect(area2);
		if (!intersection.isEmpty())
		{
			ComponentSurfaces csOption = getComponentSurfacesValue();
			// The source plane lies at the bottom for BottomToBottom and BottomToTop and at the
			// top otherwise.
			TriangleIterator iterator1 = createTriangleIterator(area1,
					object1, csOption == ComponentSurfaces.BottomToBottom || csOption == ComponentSurfaces.BottomToTop);
			if (iterator1 != null)
			{
				TriangleIterator iterator2 = null;
				// Above with a ToBottom pair and Below with a ToTop pair measure against the
				// candidate's full mesh. Above with a ToTop pair gets a plane at the candidate's
				// top, and Below with a ToBottom pair a plane at its bottom.
				switch (verticalDistanceType)
				{
				case Above:
				case AboveWithinOffsetFootprint:
					switch (csOption)
					{
					case BottomToBottom:
					case TopToBottom:
						iterator2 = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(object2);
						break;
					case BottomToTop:
					case TopToTop:
						iterator2 = createTriangleIterator(area2, object2, false);
						break;
					default:
						break;
					}
					break;
				case Below:
				case BelowWithinOffsetFootprint:
					switch (csOption)
					{
					case BottomToBottom:
					case TopToBottom:
						iterator2 = createTriangleIterator(area2, object2, true);
						break;
					case BottomToTop:
					case TopToTop:
						iterator2 = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(object2);
						break;
					default:
						break;
					}
					break;
				case Horizontal:
				case Minimum2D:
				case Minimum3D:
				case Overlapping2D:
					break;
				default:
					break;
				}
				GeomUtils.VerticalDistanceInfo result = GeomUtils.verticalDistance(iterator1, iterator2);
				boolean invertFootprintTest =
						verticalDistanceType == DistanceCalculationMethodType.AboveWithinOffsetFootprint
								|| verticalDistanceType == DistanceCalculationMethodType.Above;
				boolean correct =
						invertFootprintTest ? result.getOrder() == GeomUtils.VerticalDistanceOrder.SecondAbove :
								result.getOrder() == GeomUtils.VerticalDistanceOrder.FirstAbove;
				if (correct)
				{
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Splits the area into rings and holes, keeps the largest ring as the shell and flattens the
	 * shell and every hole to the container's lower or upper bound before triangulating. Returns
	 * null for an area with no rings, which getVerticalDistanceFromPlane treats as no result. The
	 * z values are written into the point arrays that areaToPolygons filled.
	 */
	private TriangleIterator createTriangleIterator(Area area, SEntity container, boolean createAtBottom)
	{
		List<Point[]> rings = new ArrayList<>();
		List<Point[]> holes = new ArrayList<>();
		LayoutPlugin.areaToPolygons(area, rings, holes);
		if (rings.size() > 0)
		{
			Point[] shell = LayoutPlugin.getLargestPolygon(rings, 0);
			Point3d min = new Point3d();
			Point3d max = new Point3d();
			ModelSearchTreePlugin.getInstance().getBounds(container, min, max);
			double zElevation = createAtBottom ? min.z : max.z;
			for (Point point : shell)
			{
				point.z = zElevation;
			}
			for (Point[] hole : holes)
			{
				for (Point point : hole)
				{
					point.z = zElevation;
				}
			}
			GeometryArray geometry = GeometryFactory.getInstance().createPolygon(shell, holes, null);
			return new Java3dTriangleIterator(geometry, null);
		}
		return null;
	}

	/**
	 * Compares only entities whose z ranges overlap: A from 0 to 3000 and B from 3100 to 4000 give
	 * -1 and are skipped. Touching ranges, e.g. B starting at 3000, still count as overlapping.
	 */
	private double measureHorizontalDistance(SEntity antecedent, SEntity candidate, Point p1, Point p2)
	{
		Point3d elevationAMin = new Point3d();
		Point3d elevationAMax = new Point3d();
		Java3dPlugin.getInstance().getSceneModel().getBounds(antecedent, elevationAMin, elevationAMax);
		Point3d elevationBMin = new Point3d();
		Point3d elevationBMax = new Point3d();
		Java3dPlugin.getInstance().getSceneModel().getBounds(candidate, elevationBMin, elevationBMax);
		if (elevationAMin.z > elevationBMax.z || elevationAMax.z < elevationBMin.z)
		{
			// No vertical overlap between the two entities.
			return -1;
		}
		return ComponentDistancePlugin.getInstance().getThreeDdistance(antecedent, candidate,
				p1, p2, ComponentDistancePlugin.DistanceType.Horizontal, rpUseDoorSwingFootprint.getBooleanValue());
	}

	/**
	 * Pairs a candidate with its two measured points and is serializable so visualizationMap can
	 * be stored. The entity is transient and is null after deserialization, which
	 * visualizeCandidatePoints checks before reading elevations.
	 */
	private static class CandidateAndPoints implements Serializable
	{
		private static final long serialVersionUID = -5508759184235203964L;
		private final transient Entity entity;
		private final Point pointA;
		private final Point pointB;

		private CandidateAndPoints(Entity candidate, Point a, Point b)
		{
			entity = candidate;
			pointA = a;
			pointB = b;
		}
	}

	/**
	 * Accepts space groups whose type matches a configured name; the names are read once, when
	 * preCheck builds the filter.
	 */
	private final class SpaceGroupFilter implements EntityFilterInterface
	{
		private static final long serialVersionUID = 1L;
		private final String[] groupType;

		private SpaceGroupFilter()
		{
			groupType = getSpaceGroupTypeNames();
		}

		@Override
		public boolean accept(Entity entity)
		{
			if (entity instanceof SSpace)
			{
				SSpace space = (SSpace)entity;
				if (space.isSpaceGroup())
				{
					String type = space.spaceGroupType.getValue().toString();
					for (int i = 0; i < groupType.length; i++)
					{
						if (Operators.MATCHES.accept(type, groupType[i]))
						{
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Shows a stored method name as its label with the HTML tooltip; an unrecognised name shows as
	 * Minimum3D, the same fallback getDistanceCalculationMethodType uses.
	 */
	private static final class OverlappingProjectionComboBoxRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			if (value != null && value instanceof String)
			{
				String stringValue = (String)value;
				DistanceCalculationMethodType cc = null;
				try
				{
					cc = DistanceCalculationMethodType.valueOf(stringValue);
				}
				catch (IllegalArgumentException e)
				{
					cc = DistanceCalculationMethodType.Minimum3D;
				}



				if (cc != null)
				{
					setToolTipText(cc.getTooltipText());
					value = cc.getLabel();
				}
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}

	}

	/**
	 * Converts stored containment names into labels with tooltips in the same way.
	 */
	private static final class SpaceOrSpaceGroupContainmentInComboBoxRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			if (value != null && value instanceof String)
			{
				String stringValue = (String)value;
				SpaceOrSpaceGroupContainmentType cc = SpaceOrSpaceGroupContainmentType.valueOf(stringValue);
				if (cc != null)
				{
					setToolTipText(cc.getTooltipText());
					value = cc.getLabel();
				}
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}

	}

	/**
	 * Converts stored surface names into labels; for surfaces the tooltip is just the label.
	 */
	private static final class ComponentSurfacesInComboBoxRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			if (value != null && value instanceof String)
			{
				String stringValue = (String)value;
				ComponentSurfaces cs = ComponentSurfaces.valueOf(stringValue);
				if (cs != null)
				{
					setToolTipText(cs.getTooltipText());
					value = cs.getLabel();
				}
			}
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}

	}

	/**
	 * Table panel for the space group type names whose new rows start from a classification value.
	 */
	private final static class SpaceGroupTypeSettingPanel extends TableParameterSettingPanel
	{
		private final ClassificationParameter classificationParameter = null;
		private final String classificationName;

		private SpaceGroupTypeSettingPanel(TableParameter tableParameter, String classificationName)
		{
			super(tableParameter);
			this.classificationName = classificationName;
		}

		/**
		 * A new row defaults to the first key of the named classification, or to * when no
		 * classification or key exists. It is inserted above the selected row, or appended when no
		 * row is selected, and then listeners are notified.
		 */
		public void addRow()
		{
			String defaultValue = "*";
			Classification classification = null;
			if (classificationName != null)
			{
				classification = ClassificationPlugin.getInstance().getClassification(classificationName);
			}
			else if (classificationParameter != null)
			{
				classification = classificationParameter.getClassification();
			}
			if (classification != null)
			{
				String[] classificationKeys = classification.getAllClassifications();
				if (classificationKeys.length > 0)
				{
					defaultValue = classificationKeys[0];
				}
			}
			DefaultTableParameterModel model = getParameter().getTableModel();
			Vector<String> rowData = new Vector<>(1);
			rowData.add(defaultValue);
			int row = getTable().getSelectedRow();
			if (row != -1)
			{
				model.insertRow(row, rowData);
			}
			else
			{
				model.addRow(rowData);
			}
			notifyParameterChange();
		}


	}

	/**
	 * Reads the fields by name instead of through defaultReadObject, so each parameter is assigned
	 * from the stream or rebuilt when absent. Field initializers do not run for a deserialized
	 * object, so a field left null here stays null. Older forms are converted: classification
	 * pairs to filters, a boolean overlap flag to the method choice, a boolean apartment flag to
	 * containment, and a single group type to the table.
	 */
	private void readObject(ObjectInputStream s)
	{
		try
		{
			ObjectInputStream.GetField oldGet = s.readFields();
			// Discipline parameters found in the stream are only unregistered from the control
			// parameters, not kept.
			if (oldGet.getObjectStreamClass().getField("rpDiscipline1") != null)
			{
				EnumerationParameter rpDiscipline1 =
						(EnumerationParameter)oldGet.get("rpDiscipline1", null);
				if (rpDiscipline1 != null)
				{
					removeControlParameter(rpDiscipline1);
				}
			}
			if (oldGet.getObjectStreamClass().getField("rpDiscipline2") != null)
			{
				EnumerationParameter rpDiscipline2 =
						(EnumerationParameter)oldGet.get("rpDiscipline2", null);
				if (rpDiscipline2 != null)
				{
					removeControlParameter(rpDiscipline2);
				}
			}
			// Direct copies
			rpUseDoorSwingFootprint = (BooleanParameter)oldGet.get("rpUseDoorSwingFootprint", null);
			if (rpUseDoorSwingFootprint == null)
			{
				rpUseDoorSwingFootprint = new BooleanParameter(this, "rpUseDoorSwingFootprint");
			}
			rpMinimumAmount = (IntegerParameter)oldGet.get("rpMinimumAmount", null);
			rpDistanceMax = (LengthMeasureParameter)oldGet.get("rpDistanceMax", null);
			rpDistanceMin = (LengthMeasureParameter)oldGet.get("rpDistanceMin", null);
			rpSpaceOrSpaceGroupContainmentIn =
					(EnumerationParameter)oldGet.get("rpSpaceOrSpaceGroupContainmentIn", null);
			rpSpaceGroupTypeNames = (TableParameter)oldGet.get("rpSpaceGroupTypeNames", null);
			rpOverlappingProjection = (EnumerationParameter)oldGet.get("rpOverlappingProjection", null);
			rpComponentSurfaces = (EnumerationParameter)oldGet.get("rpComponentSurfaces", null);
			rpCheckMaximumDistance = (BooleanParameter)oldGet.get("rpCheckMaximumDistance", null);
			rpHorizontalFootprintOffset = (LengthMeasureParameter)oldGet.get("rpHorizontalFootprintOffset", null);
			// <Old Classification> -> <New Classification>
			rpSourceComponentFilter = (FilterParameter)oldGet.get("rpSourceComponentFilter", null);
			rpTargetComponentFilter = (FilterParameter)oldGet.get("rpTargetComponentFilter", null);
			// If either filter is absent, both are rebuilt; the old classification parameters 1
			// and 2 are converted into the source and target filters and then unregistered.
			if (rpSourceComponentFilter == null || rpTargetComponentFilter == null)
			{
				rpSourceComponentFilter = new FilterParameter(this, "rpSourceComponentFilter");
				rpTargetComponentFilter = new FilterParameter(this, "rpTargetComponentFilter");
				if (oldGet.getObjectStreamClass().getField("rpClassification1") != null)
				{
					ClassificationParameter rpClassification =
							(ClassificationParameter)oldGet.get("rpClassification1", null);
					TableParameter rpSelectedClassificationNames =
							(TableParameter)oldGet.get("rpSelectedClassificationNames1", null);
					rpSourceComponentFilter.convertFilterValue(null, rpClassification,
							rpSelectedClassificationNames, -1, -1, 0);

					removeControlParameter(rpSelectedClassificationNames);
					removeControlParameter(rpClassification);
				}
				if (oldGet.getObjectStreamClass().getField("rpClassification2") != null)
				{
					ClassificationParameter rpClassification =
							(ClassificationParameter)oldGet.get("rpClassification2", null);
					TableParameter rpSelectedClassificationNames =
							(TableParameter)oldGet.get("rpSelectedClassificationNames2", null);
					rpTargetComponentFilter.convertFilterValue(null, rpClassification,
							rpSelectedClassificationNames, -1, -1, 0);

					removeControlParameter(rpSelectedClassificationNames);
					removeControlParameter(rpClassification);
				}
			}
			if (rpHorizontalFootprintOffset == null)
			{
				rpHorizontalFootprintOffset = new LengthMeasureParameter(this, "rpHorizontalFootprintOffset");
			}
			// <Only one> -> <Range>
			if (rpDistanceMin == null)
			{
				// An older single distance seeds the minimum from the maximum, e.g. 500 gives a
				// minimum and a maximum of 500.
				rpDistanceMin = new LengthMeasureParameter(this, "rpDistanceMin");
				rpDistanceMin.setValue(rpDistanceMax.getDoubleValue());
			}
			// Bool -> Enumeration
			if (rpOverlappingProjection == null)
			{
				// A true overlap flag selects Overlapping2D through its ordinal index; otherwise
				// the new parameter keeps whatever its constructor selects.
				rpOverlappingProjection =
						new EnumerationParameter(this, "rpOverlappingProjection", OVERLAPPING_PROJECTION_OPTIONS);
				if (oldGet.getObjectStreamClass().getField("rpIsOverlappingProjectionRequired") != null)
				{
					BooleanParameter rpIsOverlappingProjectionRequired =
							(BooleanParameter)oldGet.get("rpIsOverlappingProjectionRequired", null);
					if (rpIsOverlappingProjectionRequired.getBooleanValue())
					{
						rpOverlappingProjection.getEnumValue().setSelectedItem(
								OVERLAPPING_PROJECTION_OPTIONS[DistanceCalculationMethodType.Overlapping2D.ordinal()]);
					}
				}
			}
			if (rpComponentSurfaces == null)
			{
				// Without a stored surface choice, a Below method defaults to BottomToTop and any
				// other method to TopToBottom.
				rpComponentSurfaces =
						new EnumerationParameter(this, "rpComponentSurfaces", COMPONENT_SURFACES_OPTIONS);
				if (DistanceCalculationMethodType.Below.name().equals(
						rpOverlappingProjection.getEnumValue().getSelectedItem()))
				{
					rpComponentSurfaces.getEnumValue().setSelectedItem(
							ComponentDistanceRule.ComponentSurfaces.BottomToTop.name());
				}
				else
				{
					rpComponentSurfaces.getEnumValue().setSelectedItem(
							ComponentDistanceRule.ComponentSurfaces.TopToBottom.name());
				}
			}
			// Update existing / new options
			DefaultComboBoxModel model = rpComponentSurfaces.getEnumValue();
			// A stored model with a different number of options is refilled from the current
			// arrays and keeps its stored selection. With no selection, the same Below rule picks
			// the surfaces, and the method falls back to Minimum2D.
			if (model.getSize() != COMPONENT_SURFACES_OPTIONS.length)
			{
				Object selectedItem = model.getSelectedItem();
				model.removeAllElements();
				for (Object object : COMPONENT_SURFACES_OPTIONS)
				{
					model.addElement(object);
				}
				if (selectedItem != null)
				{
					model.setSelectedItem(selectedItem);
				}
				else
				{
					if (DistanceCalculationMethodType.Below.name().equals(
							rpOverlappingProjection.getEnumValue().getSelectedItem()))
					{
						model.setSelectedItem(ComponentDistanceRule.ComponentSurfaces.BottomToTop.name());
					}
					else
					{
						model.setSelectedItem(ComponentDistanceRule.ComponentSurfaces.TopToBottom.name());
					}
				}
			}
			model = rpOverlappingProjection.getEnumValue();
			if (model.getSize() != OVERLAPPING_PROJECTION_OPTIONS.length)
			{
				Object selectedItem = model.getSelectedItem();
				model.removeAllElements();
				for (Object object : OVERLAPPING_PROJECTION_OPTIONS)
				{
					model.addElement(object);
				}
				if (selectedItem != null)
				{
					model.setSelectedItem(selectedItem);
				}
				else
				{
					model.setSelectedItem(OVERLAPPING_PROJECTION_OPTIONS[DistanceCalculationMethodType.Minimum2D.ordinal()]);
				}
			}
			// Bool -> Enumeration - Option 2
			if (rpSpaceOrSpaceGroupContainmentIn == null)
			{
				// A true legacy apartment flag selects SPACE_GROUP, which is index 2.
				rpSpaceOrSpaceGroupContainmentIn =
						new EnumerationParameter(this, "rpSpaceOrSpaceGroupContainmentIn", SPACE_CONTAINMENT_OPTIONS);
				if (oldGet.getObjectStreamClass().getField("rpIsComponentsInSameApartment") != null)
				{
					BooleanParameter rpIsApartmentInSpace =
							(BooleanParameter)oldGet.get("rpIsComponentsInSameApartment", null);
					if (rpIsApartmentInSpace.getBooleanValue())
					{
						rpSpaceOrSpaceGroupContainmentIn.getEnumValue().setSelectedItem(SPACE_CONTAINMENT_OPTIONS[2]);
					}
				}
			}
			if (rpSpaceGroupTypeNames == null)
			{
				// A missing table is created with the old single group type as its only row, or
				// with * when there was none.
				rpSpaceGroupTypeNames =
						new TableParameter(this, "rpSpaceGroupTypeNames", new String[] {"SpaceGroupType"});
				if (oldGet.getObjectStreamClass().getField("rpSpaceGroupType") != null)
				{
					EnumerationParameter rpSpaceGroupType =
							(EnumerationParameter)oldGet.get("rpSpaceGroupType", null);
					Object groupType = rpSpaceGroupType.getEnumValue().getSelectedItem();
					rpSpaceGroupTypeNames.getTableModel().addRow(new Object[] {groupType.toString()});
				}
				else
				{
					rpSpaceGroupTypeNames.getTableModel().addRow(new Object[] {"*"});
				}
			}
			if (rpCheckMaximumDistance == null)
			{
				rpCheckMaximumDistance = new BooleanParameter(this, "rpCheckMaximumDistance");
			}
			// Older streams may hold point pairs; their entities are transient and come back null.
			if (oldGet.getObjectStreamClass().getField("visualizationMap") != null)
			{
				visualizationMap = (HashMap<String, ComponentDistanceRule.CandidateAndPoints[]>)oldGet.get(
						"visualizationMap", null);

			}
			// Parameters still registered under the legacy names are removed last.
			for (ConstraintParameter cp : getControlParameters())
			{
				if (LEGACY_PARAMETER_NAMES.contains(cp.getNameID()))
				{
					removeControlParameter(cp);
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure, including a checked IOException or ClassNotFoundException, propagates
			// unchanged through sneakyThrow.
			throw sneakyThrow(e);
		}
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so it checks nothing at run time and the original throwable is
		// thrown as is; the RuntimeException return type lets callers write throw.
		throw (T)thrown;
	}

}
