/*
 * Turns problems, problem states, entities or a bounding box into a readable location text naming
 * whole models, storeys and spaces. Entry points first gather entities, then
 * getLocation(Collection, HashSet, HashSet) resolves them into storey and space sets with the help
 * of collectStoreys and SContains / SRelatesToSpaces relations, and getLocation(HashSet, HashSet)
 * renders those sets as text. The passed-in sets are filled as outputs, so callers can read which
 * storeys and spaces were found. getNearestSpace separately picks one space for a component
 * through SingleSpaceSearcher. Results depend on plugin singletons: the current model, the
 * LocationsPlugin spaces option and the model search tree.
 */
package com.renlerex.saf.plugins.checkingplugin.rule;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.ComponentProblemState;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.greenox.RelatedLocations;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SRelatesToSpaces;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SAirTerminal;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.locationsplugin.LocationsPlugin;
import com.renlerex.saf.plugins.locationsplugin.spacesearcher.SingleSpaceSearcher;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.vecmath.Point3d;

@ExtensionInterface
public class LocationUtils
{
	/**
	 * Uses the problem's RelatedLocations when it has any; otherwise it uses its involved
	 * entities.
	 */
	public static String getLocation(Problem p)
	{
		return getLocation(getLocationEntities(p));
	}

	/**
	 * The working sets are reused for every item and cleared at the start, so each item is
	 * resolved on its own; only the union of storeys and spaces is rendered, once, at the end.
	 */
	public static String getLocationFromPsis(Collection<ProblemStateInterface> psis)
	{
		Set<Entity> entities = new HashSet<Entity>();
		HashSet<SBuildingStorey> storeys = new HashSet<SBuildingStorey>();
		HashSet<SSpace> spaces = new HashSet<SSpace>();
		HashSet<SBuildingStorey> allStoreys = new HashSet<SBuildingStorey>();
		HashSet<SSpace> allSpaces = new HashSet<SSpace>();
		for (ProblemStateInterface psi : psis) {
			entities.clear();
			storeys.clear();
			spaces.clear();
			if (psi instanceof Problem) {
				entities.addAll(getLocationEntities((Problem) psi));
			} else if (psi instanceof ProblemCategory) {
				((ProblemCategory) psi).getEntities(entities, null, ItemFilter.ACCEPT_ALL);
			} else if (psi instanceof ComponentProblemState) {
				// The component of a ComponentProblemState is treated as an Entity by cast.
				entities.add((Entity) ((ComponentProblemState) psi).getComponent());
			}
			// The returned text is ignored here; the call is made only to fill storeys and spaces.
			getLocation(entities, storeys, spaces);
			allSpaces.addAll(spaces);
			allStoreys.addAll(storeys);
		}
		return getLocation(allStoreys, allSpaces);
	}

	/**
	 * Returns the explicit RelatedLocations (as created by
	 * createRelationsBetweenProblemAndLocations) when present. Otherwise it returns the involved
	 * entities, with each SModel replaced by the buildings found in it and for-information
	 * entities removed.
	 */
	private static Set<Entity> getLocationEntities(Problem p)
	{
		SortedSet<Entity> locations = p.getRelated(RelatedLocations.class, true, Entity.class);
		if (!locations.isEmpty()) {
			return locations;
		}
		Set<Entity> problemEntities = p.getInvolvedEntities();
		List<Entity> entities = null;
		Iterator<Entity> iter = problemEntities.iterator();
		while (iter.hasNext()) {
			Entity e = iter.next();
			// A model is swapped for its SBuilding entities, collected into the shared list
			// through the findAll overload that fills a collection.
			if (e instanceof SModel) {
				iter.remove();
				if (entities == null) {
					entities = new ArrayList<Entity>();
				}
				((SModel) e).findAll(SBuilding.class, null, true, entities);
			}
		}
		// Buildings are added after this removal, so a building found through a model stays even
		// if it is also a for-information entity.
		problemEntities.removeAll(p.getForInformationEntities());
		if (entities != null) {
			problemEntities.addAll(entities);
		}
		return problemEntities;
	}

	/**
	 * Derives storeys from the given spaces and returns an empty string when neither set has
	 * entries.
	 */
	public static String getLocationWithSpaces(HashSet<SSpace> spaces)
	{
		HashSet<SBuildingStorey> storeys = new HashSet<SBuildingStorey>();
		collectStoreys(spaces, storeys);
		if (storeys.isEmpty() && spaces.isEmpty()) {
			return "";
		}
		return getLocation(storeys, spaces);
	}

	public static String getLocation(Collection<? extends Entity> problemEntities)
	{
		HashSet<SBuildingStorey> storeys = new HashSet<SBuildingStorey>();
		HashSet<SSpace> spaces = new HashSet<SSpace>();
		return getLocation(problemEntities, storeys, spaces);
	}

	/**
	 * Adds directly given spaces and storeys, expands buildings to their storeys, and then,
	 * depending on the LocationsPlugin spaces option, adds either each entity's storey or its
	 * related spaces. Falls back to entity display names when nothing was found.
	 */
	public static String getLocation(Collection<? extends Entity> problemEntities, HashSet<SBuildingStorey> storeys,
			HashSet<SSpace> spaces)
	{
		Point3d origin = new Point3d();
		Point3d corner = new Point3d();
		Java3dPlugin.getInstance().getSceneModel().getBounds(problemEntities, origin, corner);
		collectStoreys(problemEntities, storeys);
		boolean useSpaces = LocationsPlugin.getInstance().isSpaces();
		for (Entity e : problemEntities) {
			if (e instanceof SSpace) {
				spaces.add((SSpace) e);
			} else if (e instanceof SBuildingStorey) {
				storeys.add((SBuildingStorey) e);
			}
			else if (e instanceof SBuilding) {
				// A building contributes the storeys related to it by SContains within one step.
				e.getRelated(SContains.class, true, SBuildingStorey.class, 1, storeys);
			}
			// The size check comes before the add, so with 2 storeys already collected a third is
			// still added; after that no more are added this way.
			if (!useSpaces && storeys.size() <= 2 && e instanceof SEntity) {
				SEntity storeyObject = ConstructionUtils.getStoreyObject((SEntity) e);
				if (storeyObject instanceof SBuildingStorey) {
					storeys.add((SBuildingStorey) storeyObject);
				}
			}
			if (useSpaces && !(e instanceof SSpace)) {
				// As with storeys, the limit is checked before addAll, so 20 collected spaces can
				// still grow by all related spaces of this entity.
				if (spaces.size() <= 20 && storeys.size() <= 2) {
					spaces.addAll(e.getRelated(SRelatesToSpaces.class, true, SSpace.class));
				}
			}
		}
		// With no storey or space, the entities' own or containing storeys and buildings are named
		// instead; an empty input gives an empty string.
		if (storeys.isEmpty() && spaces.isEmpty()) {
			if (!problemEntities.isEmpty()) {
				return getDisplayNames(problemEntities);
			}
			return "";
		}
		return getLocation(storeys, spaces);
	}

	/**
	 * For a storey without spaces, finds the spaces of an architectural storey at about the same
	 * elevation.
	 */
	@SuppressWarnings("unchecked")
	private static Collection<SSpace> findSpacesNearStorey(SBuildingStorey storey)
	{
		// Looks only in architecture models and takes the first storey whose bottom elevation
		// differs by less than 10 and that contains spaces, e.g. elevations 3000 and 3005 match.
		// Returns null when no such storey has spaces.
		Enumeration<Entity> es = (ProductModelHandlingPlugin.getInstance()
				.getCurrentModel()).getEntities(SModel.class, null, false);
		while (es.hasMoreElements()) {
			SModel sModel = (SModel) es.nextElement();
			if (BuildingIndustryDomains.ARCHITECTURE.equals(sModel.getDomain())) {
				Enumeration<Entity> storeyEntities = sModel.getEntities(SBuildingStorey.class, null, false);
				while (storeyEntities.hasMoreElements()) {
					SBuildingStorey curStorey = (SBuildingStorey) storeyEntities.nextElement();
					if (Math.abs(curStorey.bottomElevation.getDoubleValue()
							- storey.bottomElevation.getDoubleValue()) < 10) {
						SortedSet<Entity> spaces = curStorey.getRelated(SContains.class, SSpace.class);
						if (!spaces.isEmpty()) {
							return (Collection<SSpace>) (Collection<?>) spaces;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Prefers storeys and buildings among the entities; only if none are there, collects the
	 * SEntity containers related through SContains. Names are joined with ", ", and an empty
	 * string is returned when nothing is found.
	 */
	private static String getDisplayNames(Collection<? extends Entity> entities)
	{
		HashSet<SEntity> displayEntities = new HashSet<SEntity>();
		for (Entity e : entities) {
			if (ContainerFilter.INSTANCE.accept(e)) {
				displayEntities.add((SEntity) e);
			}
		}
		if (displayEntities.isEmpty()) {
			for (Entity e : entities) {
				e.getRelated(SContains.class, false, SEntity.class, 0, displayEntities);
			}
		}
		if (!displayEntities.isEmpty()) {
			StringBuilder s = new StringBuilder();
			Iterator<SEntity> iter = displayEntities.iterator();
			while (iter.hasNext()) {
				s.append(iter.next().getDisplayName());
				if (iter.hasNext()) {
					s.append(", ");
				}
			}
			return s.toString();
		}
		return "";
	}

	/**
	 * Accepts only storeys and buildings; one shared instance is used.
	 */
	private static class ContainerFilter implements EntityFilterInterface
	{
		static final ContainerFilter INSTANCE = new ContainerFilter();
		private static final long serialVersionUID = 1L;

		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("synthetic-access")
		@Override
		public boolean accept(Entity e)
		{
			return e instanceof SBuildingStorey || e instanceof SBuilding;
		}
	}

	/**
	 * Defines (approximative) location of the given box.
	 *
	 * @param min Min coordinate of AABB box.
	 * @param max Max coordinate of AABB box.
	 * @param spaces Set that receives the spaces found in the box.
	 * @see #getLocation(Collection, HashSet, HashSet)
	 */
	public static String getLocation(Point3d min, Point3d max, HashSet<SSpace> spaces)
	{
		// The searcher fills the caller's spaces set, and the storeys are then derived from those
		// spaces.
		new SingleSpaceSearcher(null).findSpaces(min, max, null, null, spaces);
		HashSet<SBuildingStorey> storeys = new HashSet<SBuildingStorey>();
		collectStoreys(spaces, storeys);
		return getLocation(storeys, spaces);
	}

	/**
	 * These relations are what getLocationEntities reads first for a problem.
	 */
	public static void createRelationsBetweenProblemAndLocations(Problem p, Collection<? extends Entity> locations)
	{
		for (Entity e : locations) {
			p.relate(RelatedLocations.class, e, true);
		}
	}

	/**
	 * A storey is added as is; any other entity adds the storeys reached within 3 SContains steps
	 * and records its model's domain (or its own, for a model). With more than 3 storeys, only
	 * architecture storeys are kept if an architecture entity was seen, else structural storeys if
	 * a structural one was seen; this filtering also covers entries already in the set.
	 */
	private static void collectStoreys(Collection<? extends Entity> entities, HashSet<SBuildingStorey> storeys)
	{
		HashSet<BuildingIndustryDomains> domains = new HashSet<BuildingIndustryDomains>();
		for (Entity e : entities) {
			if (e instanceof SBuildingStorey) {
				storeys.add((SBuildingStorey) e);
			} else {
				e.getRelated(SContains.class, false, SBuildingStorey.class, 3, storeys);
				if (e instanceof SModel) {
					domains.add(((SModel) e).getDomain());
				} else {
					domains.add(((SModel) e.getModel()).getDomain());
				}
			}
		}
		if (storeys.size() > 3) {
			if (domains.contains(BuildingIndustryDomains.ARCHITECTURE)) {
				filterStoreysByDomain(storeys, BuildingIndustryDomains.ARCHITECTURE);
			} else if (domains.contains(BuildingIndustryDomains.STRUCTURAL_ELEMENTS)) {
				filterStoreysByDomain(storeys, BuildingIndustryDomains.STRUCTURAL_ELEMENTS);
			}
		}
	}

	/**
	 * Removes every storey whose model belongs to a different domain.
	 */
	private static void filterStoreysByDomain(HashSet<SBuildingStorey> storeys, BuildingIndustryDomains domain)
	{
		Iterator<SBuildingStorey> iterator = storeys.iterator();
		while (iterator.hasNext()) {
			SBuildingStorey storey = iterator.next();
			if (!domain.equals(storey.getModel().getDomain())) {
				iterator.remove();
			}
		}
	}

	/**
	 * @param component Component that is inside a space or is placed adjacent to a space.
	 * @return Space nearest to the component.
	 */
	public static SSpace getNearestSpace(SEntity component)
	{
		return getNearestSpace(component, false);
	}

	/**
	 * @param component Component that is inside a space or is placed adjacent to a space.
	 * @param squaredMeshSearch Search option passed to the space searcher.
	 * @return Space nearest to the component.
	 */
	public static SSpace getNearestSpace(SEntity component, boolean squaredMeshSearch)
	{
		// Candidate spaces come from the component's first containing storey, or from a nearby
		// architecture storey if that one has none. Doors, windows, openings, walls and air
		// terminals ask the searcher to prefer boundary spaces.
		ModelSearchTreePlugin mst = ModelSearchTreePlugin.getInstance();
		Point3d origin = new Point3d();
		Point3d corner = new Point3d();
		mst.getBounds(component, origin, corner);
		// Equal corners mean the bounds have no extent, so there is nothing to search with.
		if (origin.equals(corner)) {
			return null;
		}
		HashSet<SSpace> spaces = new HashSet<SSpace>();
		boolean preferBoundarySpaces = component instanceof SDoor || component instanceof SWindow
				|| component instanceof SOpening || component instanceof SWall
				|| component instanceof SAirTerminal;
		SortedSet<Entity> storeys = component.getRelated(SContains.class, false, SBuildingStorey.class, 3);
		SBuildingStorey storey = null;
		if (!storeys.isEmpty()) {
			// The storey set is sorted, so the first entry in its order is used when several are
			// found.
			storey = (SBuildingStorey) storeys.first();
		}
		Collection<? extends Entity> nearSpaces = null;
		if (storey != null) {
			nearSpaces = storey.getRelated(SContains.class, SSpace.class);
			if (nearSpaces == null || nearSpaces.isEmpty()) {
				nearSpaces = findSpacesNearStorey(storey);
			}
		}
		ImmutableArea area = LayoutPlugin.getArea(component);
		// For doors and windows the plan footprint widens the search box in x and y only; z keeps
		// the bounds from the search tree.
		if (component instanceof SWindow || component instanceof SDoor) {
			Point[] footprint = LayoutPlugin.getFootprint(component);
			for (int i = 0; i < footprint.length; i++) {
				Point p = footprint[i];
				origin.x = Math.min(p.x, origin.x);
				origin.y = Math.min(p.y, origin.y);
				corner.x = Math.max(p.x, corner.x);
				corner.y = Math.max(p.y, corner.y);
			}
		}
		SingleSpaceSearcher spaceSearcher = new SingleSpaceSearcher(null, squaredMeshSearch);
		spaceSearcher.setPreferBoundary(preferBoundarySpaces);
		@SuppressWarnings("unchecked")
		Collection<SSpace> collection = (Collection<SSpace>) (Collection<?>) nearSpaces;
		spaceSearcher.findSpaces(origin, corner, collection, area, spaces);
		// The retry drops both the boundary preference and the candidate list, and happens only
		// when the first search was limited to candidates.
		if (spaces.isEmpty() && nearSpaces != null && !nearSpaces.isEmpty()) {
			spaceSearcher.setPreferBoundary(false);
			spaceSearcher.findSpaces(origin, corner, null, area, spaces);
		}
		if (spaces.size() == 1) {
			return spaces.iterator().next();
		}
		// With several hits the smallest area wins, e.g. spaces of 40 and 12 give the 12 one; on a
		// tie the first one seen is kept because the test is strict. No hits give null.
		SSpace spaceWithMinimumArea = null;
		double minimumArea = Double.MAX_VALUE;
		for (SSpace space : spaces) {
			double area2 = space.area.getDoubleValue();
			if (area2 < minimumArea) {
				minimumArea = area2;
				spaceWithMinimumArea = space;
			}
		}
		return spaceWithMinimumArea;
	}

	/**
	 * Removes a space group when a space related to it through Groups, at any depth, is also in
	 * the set.
	 */
	private static void removeSpaceGroups(Set<SSpace> spaces)
	{
		for (Iterator<SSpace> iter = spaces.iterator(); iter.hasNext();) {
			SSpace space = iter.next();
			if (space.isSpaceGroup()) {
				SortedSet<Entity> spaceGroups =
					space.getRelated(Groups.class, true, SSpace.class, Integer.MAX_VALUE);
				spaceGroups.retainAll(spaces);
				if (!spaceGroups.isEmpty()) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * A storey whose model has all of its storeys in the set marks that model as whole, and those
	 * storeys are then rendered by the model name. If every model in the current model is whole
	 * and no spaces remain, a single whole-model text is returned.
	 */
	public static String getLocation(HashSet<SBuildingStorey> storeys, HashSet<SSpace> spaces)
	{
		StringBuilder s = new StringBuilder();
		HashSet<SModel> wholeModels = new HashSet<SModel>();
		HashSet<SBuildingStorey> restOfStoreys = new HashSet<SBuildingStorey>(storeys);
		HashSet<SSpace> restOfSpaces = new HashSet<SSpace>(spaces);
		HashSet<SBuildingStorey> handledStoreys = new HashSet<SBuildingStorey>();
		for (SBuildingStorey storey : restOfStoreys) {
			SBuildingStorey[] storeysInModel = storey.getModel().findAll(SBuildingStorey.class);
			List<SBuildingStorey> asList = Arrays.asList(storeysInModel);
			if (restOfStoreys.containsAll(asList)) {
				handledStoreys.addAll(asList);
				wholeModels.add(storey.getModel());
			}
		}
		restOfStoreys.removeAll(handledStoreys);
		SModel mainModel = ProductModelHandlingPlugin
			.getInstance().getCurrentModel();
		HashSet<SModel> models = new HashSet<SModel>();
		mainModel.findAll(SModel.class, models);

		if (wholeModels.containsAll(models) && restOfSpaces.isEmpty()) {
			return CheckingPlugin.getInstance().getString("LocationUtils.WholeModel");
		}

		// With more than 4 remaining storeys only architecture storeys are kept, if there are any,
		// e.g. 6 storeys with 2 from architecture leave those 2; the reduced set is also used by
		// the later steps.
		if (restOfStoreys.size() > 4) {
			HashSet<SBuildingStorey> architectualStoreys = new HashSet<SBuildingStorey>();
			for (SBuildingStorey storey : restOfStoreys) {
				SModel model = storey.getModel();
				if (BuildingIndustryDomains.ARCHITECTURE.equals(model.getDomain())) {
					architectualStoreys.add(storey);
				}
			}
			if (architectualStoreys.size() > 0) {
				restOfStoreys = architectualStoreys;
			}
		}

		if (!wholeModels.isEmpty()) {
			for (Iterator<SModel> iter = wholeModels.iterator(); iter.hasNext();) {
				s.append(iter.next().getDisplayName());
				if (iter.hasNext()) {
					s.append(", ");
				}
			}
		}

		if (!restOfStoreys.isEmpty()) {
			if (s.length() > 0) {
				s.append("\n");
			}
			for (Iterator<SBuildingStorey> iter = restOfStoreys.iterator(); iter.hasNext();) {
				SBuildingStorey storey = iter.next();
				SortedSet<Entity> spacesInStorey = storey.getRelated(SContains.class, true, SSpace.class, Integer.MAX_VALUE);
				// A storey's name stands for its spaces only when all of them are in the set: with
				// 3 contained spaces all present they are dropped, but if just 2 of the 3 are
				// present they stay.
				if (restOfSpaces.containsAll(spacesInStorey)) {
					restOfSpaces.removeAll(spacesInStorey);
				}
				s.append(storey.getDisplayName());
				if (iter.hasNext()) {
					s.append(", ");
				}
			}
		}

		// Spaces are listed only when at most 2 storeys remain and either no model is whole or
		// fewer than 5 spaces remain, e.g. a whole model with 4 spaces lists them but with 5 does
		// not.
		if (restOfStoreys.size() <= 2 && (wholeModels.isEmpty() || restOfSpaces.size() < 5)) {
			if (!restOfSpaces.isEmpty()) {
				removeSpaceGroups(restOfSpaces);
			}
			if (!restOfSpaces.isEmpty()) {
				// Above 20 spaces none are listed, and no line break is added.
				if (restOfSpaces.size() <= 20) {
					s.append("\n");
					for (Iterator<SSpace> iter = restOfSpaces.iterator(); iter.hasNext();) {
						s.append(spaceLabel(iter.next()));
						if (iter.hasNext()) {
							s.append(", ");
						}
					}
				}
			}
		}
		return s.toString();
	}

	/**
	 * Builds "name[number]", just the name, or "[number]" from whichever values are non-empty,
	 * e.g. "Office" and "101" give "Office[101]"; with neither it uses the display name.
	 */
	private static String spaceLabel(SSpace space)
	{
		String spaceNumber = space.spaceNumber.getStringValue();
		String spaceName = space.name.getStringValue();
		boolean hasSpaceName = spaceName != null && spaceName.length() > 0;
		boolean hasSpaceNumber = spaceNumber != null && spaceNumber.length() > 0;
		if (!hasSpaceName && !hasSpaceNumber) {
			return space.getDisplayName();
		} else {
			StringBuilder s = new StringBuilder();
			if (hasSpaceName) {
				s.append(spaceName);
			}
			if (hasSpaceNumber) {
				s.append('[').append(spaceNumber).append(']');
			}
			return s.toString();
		}
	}
}
