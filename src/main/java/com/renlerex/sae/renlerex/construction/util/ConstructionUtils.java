package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SContainsReferenced;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.saf.plugins.checkingplugin.rule.LocationUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.java3d.Java3dTriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.FootprintFactory;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Utilities for construction package.
 */
@ExtensionInterface
public class ConstructionUtils
{
	/*
	 * This map contains localized names for properties and values starting
	 * with a lower case letter. They should be contained in the localized
	 * property file. Names starting with an upper case letter are dynamic
	 * and not localized.
	 */
	private static HashMap localizedPropertyNames = new HashMap(101);
	static
	{
		localizedPropertyNames.put("area", Res.getString("AREA"));
		localizedPropertyNames.put("code", SaeRes.getString("CODE"));
		localizedPropertyNames.put("fireRating", Res.getString("FIRERATING"));
		localizedPropertyNames.put("isExternal", Res.getString("BUILDING_ENVELOPE"));
		localizedPropertyNames.put("volume", Res.getString("VOLUME"));
		localizedPropertyNames.put("areaOfDoors", Res.getString("AREAOFDOORS"));
		localizedPropertyNames.put("areaOfWindows", Res.getString("AREAOFWINDOWS"));
		// Both opening keys share one localized label.
		localizedPropertyNames.put("areaOfOpenings", Res.getString("AREAOFHOLES"));
		localizedPropertyNames.put("areaOfEmptyOpenings", Res.getString("AREAOFHOLES"));

		localizedPropertyNames.put("length", Res.getString("LENGTH"));
		localizedPropertyNames.put("height", Res.getString("HEIGHT"));
		localizedPropertyNames.put("thickness", Res.getString("THICKNESS"));
		localizedPropertyNames.put("width", Res.getString("WIDTH"));
		localizedPropertyNames.put("profWidth", Res.getString("PROFWIDTH"));
		localizedPropertyNames.put("profHeight", Res.getString("PROFHEIGHT"));
		localizedPropertyNames.put("bottomArea", Res.getString("BOTTOMAREA"));
		// doorArea and windowArea reuse the labels of areaOfDoors and areaOfWindows.
		localizedPropertyNames.put("doorArea", Res.getString("AREAOFDOORS"));
		localizedPropertyNames.put("diameter", Res.getString("DIAMETER"));
		localizedPropertyNames.put("windowArea", Res.getString("AREAOFWINDOWS"));
		localizedPropertyNames.put("perimeter", Res.getString("PERIMETER"));
		localizedPropertyNames.put("perimeterOfOpenings", Res.getString("PERIMETEROFHOLES"));
		localizedPropertyNames.put("hardwareGroup", Res.getString("HARDWAREGROUP"));
		localizedPropertyNames.put("xDimension", Res.getString("XDIMENSION"));
		localizedPropertyNames.put("yDimension", Res.getString("YDIMENSION"));
		localizedPropertyNames.put("zDimension", Res.getString("ZDIMENSION"));
		localizedPropertyNames.put("index", Res.getString("INDEX"));
		localizedPropertyNames.put("edgeArea", Res.getString("EDGEAREA"));
		localizedPropertyNames.put("grossArea", Res.getString("AREAWITHHOLES"));
		localizedPropertyNames.put("distance", Res.getString("DISTANCE"));
		localizedPropertyNames.put("perimeterTotal", Res.getString("PERIMETERTOTAL"));
		localizedPropertyNames.put("jointingQuantity", Res.getString("JOINTINGQUANTITY"));
		localizedPropertyNames.put("bottomElevation", Res.getString("BOTTOMELEVATION"));
		localizedPropertyNames.put("topElevation", Res.getString("TOPELEVATION"));
		localizedPropertyNames.put("angle", Res.getString("ANGLE"));
		localizedPropertyNames.put("skinArea", Res.getString("SKINAREA"));
		localizedPropertyNames.put("sheetThickness", Res.getString("SHEETTHICKNESS"));
		localizedPropertyNames.put("directionOfHollows", Res.getString("DIRECTIONOFHOLLOWS"));
		localizedPropertyNames.put("areaOfBottomSurface", Res.getString("AREAOFBOTTOMSURFACE"));
		localizedPropertyNames.put("areaOfTopSurface", Res.getString("AREAOFTOPSURFACE"));
		localizedPropertyNames.put("areaOfLeftSurface", Res.getString("AREAOFLEFTSURFACE"));
		localizedPropertyNames.put("areaOfRightSurface", Res.getString("AREAOFRIGHTSURFACE"));
		localizedPropertyNames.put("areaRoofInside", Res.getString("AREAROOFINSIDE"));
		localizedPropertyNames.put("areaRoofOverhang", Res.getString("AREAROOFOVERHANG"));
		localizedPropertyNames.put("elevationRidge", Res.getString("ELEVATIONRIDGE"));
		localizedPropertyNames.put("lengthRidges", Res.getString("LENGTHRIDGES"));
		localizedPropertyNames.put("lengthEaves", Res.getString("LENGTHEAVES"));
		localizedPropertyNames.put("lengthValleys", Res.getString("LENGTHVALLEYS"));
		localizedPropertyNames.put("lengthVerges", Res.getString("LENGTHVERGES"));
		localizedPropertyNames.put("roofPitch", Res.getString("ROOFPITCH"));
		localizedPropertyNames.put("endHeight", Res.getString("ENDHEIGHT"));
		localizedPropertyNames.put("wallArea", Res.getString("WALLAREA"));
		localizedPropertyNames.put("doorWidth", Res.getString("DOORWIDTH"));
		localizedPropertyNames.put("subFloorThickness", Res.getString("SUBFLOORTHICKNESS"));
		localizedPropertyNames.put("weight", Res.getString("WEIGHT"));

		localizedPropertyNames.put("sprinklered", Res.getString("SPRINKLERED"));
		localizedPropertyNames.put("useClass", Res.getString("USAGE"));
		localizedPropertyNames.put("type", Res.getString("TYPE"));
		localizedPropertyNames.put("frameLength", Res.getString("FRAMELENGTH"));
		localizedPropertyNames.put("minLength", Res.getString("LENGTH_MIN"));
		localizedPropertyNames.put("minHeight", Res.getString("HEIGHT_MIN"));
		localizedPropertyNames.put("minThickness", Res.getString("THICKNESS_MIN"));
		localizedPropertyNames.put("minArea", Res.getString("AREA_MIN"));
		localizedPropertyNames.put("minGrossArea", Res.getString("GROSS_AREA_MIN"));

		localizedPropertyNames.put("latitude", Res.getString("LATITUDE"));
		localizedPropertyNames.put("longitude", Res.getString("LONGITUDE"));
		localizedPropertyNames.put("daturmElevation", Res.getString("ELEVATION"));
		localizedPropertyNames.put("elevationWithFlooring", Res.getString("ELEVATION_WITH_FLOORING"));
		localizedPropertyNames.put("phase", Res.getString("PHASE"));
	}

	/**
	 * No public constructor available.
	 */
	private ConstructionUtils()
	{
		// nothing to do
	}

	/**
	 * Returns localized name for a property.
	 *
	 * @param propertyId name of the property. In addition to real
	 * property names starting with lower case, also names starting with
	 * upper case for non-standard properties can be passed as well. These
	 * names will be returned as-is, because those are not defined in the
	 * localized property file.
	 * @return localized property name.
	 */
	public static String getPropertyLocalizedName(String propertyId)
	{
		// Ids without an entry are reported on standard error and returned unchanged.
		String propertyName = (String)localizedPropertyNames.get(propertyId);
		if (propertyName == null)
		{
			System.err.println("Property " + propertyId + " hasn't been localized!");
			propertyName = propertyId;
		}
		return propertyName;
	}

	/**
	 * Puts all related objects of specified type from space boundaries
	 * into a given collection starting from root objects.
	 *
	 * @param spaceBoundaries the space boundaries to use as root objects.
	 * @param targetType the requested target type
	 * @param results where the results will be put to.
	 * @see com.renlerex.sae.renlerex.construction.SSpaceBoundary
	 */
	public static void getItemsFromSpaceBoundaries(Collection spaceBoundaries, Class targetType, Set results)
	{
		if (!spaceBoundaries.isEmpty()) {
	        Iterator iterator = spaceBoundaries.iterator();
	        while (iterator.hasNext()) {
	            SSpaceBoundary sb = (SSpaceBoundary)iterator.next();
	            results.addAll(sb.getRelated(SProvides.class, false, targetType));
	        }
		}
    }

	/**
	 * Puts walls related to given elements through an opening to given collection.
	 *
	 * @param root the set of elements to use as root objects.
	 * @param results where the results will be put to.
	 */
	public static void getWallsFromFills(Collection root, Set results)
	{
        if (!root.isEmpty()) {
            HashSet openings = new HashSet();
            Iterator elements = root.iterator();
            while (elements.hasNext()) {
                SElement element = (SElement)elements.next();
                // Every root must be an SElement; fills lead to openings, and those openings'
                // voided walls are collected, one level each.
                element.getRelated(SFills.class, true, SOpening.class, 1, openings);
            }

            Iterator i = openings.iterator();
            while (i.hasNext()) {
                SOpening opening = (SOpening)i.next();
                opening.getRelated(SVoids.class, true, SWall.class, 1, results);
            }
        }
    }

	/**
	 * Adds all elements filled by openings voiding the given objects into the given set.
	 *
	 */
	public static void getFillsFromWalls(Collection root, Set results)
	{
        if (!root.isEmpty()) {
            HashSet openings = new HashSet();
            Iterator i = root.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                // Non-element entries in root are ignored.
                if (o instanceof SElement) {
                    SElement element = (SElement)o;
                    element.getRelated(SVoids.class, false, SOpening.class, 1, openings);
                }
            }

            i = openings.iterator();
            while (i.hasNext()) {
                SOpening opening = (SOpening)i.next();
                opening.getRelated(SFills.class, false, SElement.class, 1, results);
            }
        }
    }

	/**
	 * Puts openings on the object into a given collection.
	 */
	public static void getOpenings(SEntity object, Set results)
	{
		object.getRelated(SVoids.class, false, SOpening.class, 1, results);
	}

	/**
	 * Puts objects related to given openings by a fills relation to to given collection.
	 */
	public static void getFillsFromOpenings(Collection roots, Class targetType, Set results)
	{
        for (Iterator openings = roots.iterator(); openings.hasNext();) {
        	SOpening opening = (SOpening)openings.next();
            IComponent component = ConstructionUtils.getFillFromOpening(opening, targetType);
            if (component != null) {
                results.add(component);
            }
        }
    }

	/**
	 * Get the related fill of a given opening as an instance of a given class.
	 * Returns the fill if its instance of the class or null otherwise.
	 */
	public static IComponent getFillFromOpening(SOpening rootOpening, Class targetType)
	{
		SortedSet fills = rootOpening.getRelated(SFills.class, false);
		if (!fills.isEmpty()) {
			// Only the first fill is checked; null results if there are no fills or the first is
			// of another type.
			IComponent component = (IComponent)fills.first();
			if (targetType.isInstance(component))
				return component;
		}

		return null;
    }

	/**
	 * Puts openings which are not filled into a given collection.
	 *
	 * @param root the opening set to test.
	 * @param results where the results will be put to.
	 */
	public static void getEmptyOpeningsFromOpenings(Collection root, Set results)
	{
		for (Iterator openings = root.iterator(); openings.hasNext();) {
			SOpening opening = (SOpening)openings.next();
			SortedSet fills = opening.getRelated(SFills.class, false);
			// An opening with no fills relation at all counts as empty.
			if (fills.isEmpty())
				results.add(opening);
		}
	}

	/**
	 * Puts components overlapping given area to a given collection.
	 *
	 * @param components the component array to be used.
	 * @param results where the results will be put to.
	 */
	private static void addComponentsInArea(
		Area area,
		double minZ,
		double maxZ,
		IComponent[] components,
		Set results)
	{
		// Nothing to do for an empty array.
		final int length = components.length;
		if (length == 0)
			return;

		double sizeZ = maxZ - minZ;

		Point p1 = new Point();
		Point p2 = new Point();

		ModelSearchTreePlugin sceneModel = ModelSearchTreePlugin.getInstance();
		for (int i = 0; i < length; i++) {
			IComponent component = components[i];
			// Already collected components are skipped before any bounds or geometry work.
			if (results.contains(component))
				continue;
			// Components without bounds in the search tree are ignored.
			if (!sceneModel.getBounds(component, p1, p2))
				continue;

			// A component ending at or below minZ never counts, whatever the range height.
			if (p2.z <= minZ)
				continue;
			// Components starting at or above maxZ are dropped only when the range is at least
			// 1000 tall. For a shallower range, anything whose top is above minZ passes on to the
			// area test.
			if (sizeZ >= 1000.0 && p1.z >= maxZ)
				continue;

			Point[] polygon = RotatingCalipers.minimumAreaBoundingBox2D(LayoutPlugin.getFootprintCopy(component));
			// The box is enlarged by 400.0 with 0.0 as the second amount before the area test. The
			// component therefore need not lie inside the space area, only close enough for the
			// enlarged box to overlap it.
			RotatingCalipers.extendBoundingBox(polygon, 400.0, 0.0);
			Area componentArea = LayoutPlugin.polygonToArea(polygon);
			componentArea.intersect(area);
			if (!componentArea.isEmpty())
				results.add(component);
		}
	}

	/**
	 * Returns openings, doors and windows on the given space. This method
	 * can search also objects which are not currently included in any
	 * space boundary.
	 *
	 * <p>If you aren't interested in certain component type pass null
	 * instead of proper Set for that type. That way this method will
	 * operate quicker.
	 *
	 * @param space the space to check.
	 * @param doors result set for doors.
	 * @param windows result set for windows.
	 * @param openings result set for openings.
	 */
	public static void getSpaceDoorsWindowsOpenings(
		SSpace space,
		Set<? super SDoor> doors,
		Set<? super SWindow> windows,
		Set<? super SOpening> openings)
	{
		/*
		 * Algorithm is based on selecting all doors, windows and
		 * openings that lie on some space boundary and by precalculating
		 * boundaries for a search of components in approximately correct
		 * space Z range
		 */

		ModelSearchTreePlugin scene = ModelSearchTreePlugin.getInstance();

		// Get space bounds

		Point p1 = new Point();
		Point p2 = new Point();
		scene.getBounds(space, p1, p2);

		double spaceFloor = p1.z;
		double spaceCeiling = p2.z;

		// Taller spaces are searched between floor+400 and ceiling-400, e.g. 0..3000 gives
		// 400..2600. Lower ones use floor+400 to floor+1400, e.g. 0..800 gives 400..1400, reaching
		// above the ceiling.
		if (spaceCeiling - spaceFloor > 1000.0) {
			// case A: Get boundaries according to space headroom.
			p1.z = p1.z + 400.0;
			p2.z = p2.z - 400.0;
		} else {
			// case B: Get boundaries according to space floor level.
			p1.z = p1.z + 400.0;
			p2.z = spaceFloor + 1400.0;
		}

		SortedSet spaceBoundaries = space.getRelated(SBoundedBy.class, true, SSpaceBoundary.class);

		ImmutableArea spaceArea = LayoutPlugin.getArea(space);

		// A null result set skips every query for that type.
		if (doors != null) {
			space.getRelated(SContainsReferenced.class, true, SDoor.class, 1, doors);
			getItemsFromSpaceBoundaries(spaceBoundaries, SDoor.class, doors);

			// Add other doors.
			addComponentsInArea(
				spaceArea,
				spaceFloor,
				spaceCeiling,
				scene.search(p1, p2, SDoor.class, 500.0, 0.0),
				doors);

			// Add doors decomposed by curtain walls.

			IComponent[] candidates = scene.search(p1, p2, SCurtainWall.class, 500.0, 0.0);

			// Doors that decompose curtain walls found in the range go through the same area and
			// height filter.
			final int length = candidates.length;
			for (int i = 0; i < length; i++) {
				SortedSet decomposed =
					((SCurtainWall)candidates[i]).getRelated(SDecomposes.class, true, SDoor.class, 1);
				addComponentsInArea(
					spaceArea,
					spaceFloor,
					spaceCeiling,
					(IComponent[])decomposed.toArray(new IComponent[decomposed.size()]),
					doors);

			}
		}
		if (windows != null) {
			space.getRelated(SContainsReferenced.class, true, SWindow.class, 1, windows);
			getItemsFromSpaceBoundaries(spaceBoundaries, SWindow.class, windows);

			// Add other windows.
			IComponent[] componentsNearSpace = scene.search(p1, p2, SWindow.class, 500.0, 0.0);
			addComponentsInArea(
				spaceArea,
				spaceFloor,
				spaceCeiling,
				componentsNearSpace,
				windows);

			// Add windows nearest to the space.
			addComponentsNearestToSpace(space, windows, componentsNearSpace);


			// Add windows decomposed by curtain walls.
			IComponent[] candidates = scene.search(p1, p2, SCurtainWall.class, 500.0, 0.0);

			// Windows that decompose curtain walls found in the range are filtered the same way as
			// doors.
			for (int i = 0; i < candidates.length; i++) {
				SortedSet decomposed =
					((SCurtainWall)candidates[i]).getRelated(SDecomposes.class, true, SWindow.class, 1);
				addComponentsInArea(
					spaceArea,
					spaceFloor,
					spaceCeiling,
					(IComponent[])decomposed.toArray(new IComponent[decomposed.size()]),
					windows);
			}
		}

		if (openings != null) {
			space.getRelated(SContainsReferenced.class, true, SOpening.class, 1, openings);
			getItemsFromSpaceBoundaries(spaceBoundaries, SOpening.class, openings);

			// Add other openings.
			IComponent[] componentsNearSpace = scene.search(p1, p2, SOpening.class, 500.0, 0.0);

			addComponentsInArea(
				spaceArea,
				spaceFloor,
				spaceCeiling,
				componentsNearSpace,
				openings);

			// Add openings nearest to the space.
			addComponentsNearestToSpace(space, openings, componentsNearSpace);
		}
	}

	/**
	 * Adds each searched component whose nearest space is this exact space instance. Components
	 * already present are skipped, so a List does not get duplicates.
	 */
	private static void addComponentsNearestToSpace(SSpace space, Collection components,
			IComponent[] componentsNearSpace)
	{
		for (IComponent componentNearSpace : componentsNearSpace) {
			// Add the component if it is not yet in the given collection and the given space is its nearest space.
			if (!components.contains(componentNearSpace) && LocationUtils.getNearestSpace(
					(SEntity)componentNearSpace) == space) {
				components.add(componentNearSpace);
			}
		}
	}

	/**
	 * Returns all component openings on the given space. This method can
	 * add also objects which are not currently included in any space
	 * boundary or are not fully on currently evaluated space.
	 *
	 * @param space the space where openings are evaluated.
	 * @param openings result set for openings.
	 */
	public static void getSpaceOpenings(SSpace space, Set openings) {
		// Add openings which are already related with space boundaries.

		openings.addAll(space.getRelated(SContainsReferenced.class, true, SOpening.class));
		// Doors and windows are gathered only to reach the openings they fill; they are not
		// returned.
		SortedSet doors = space.getRelated(SContainsReferenced.class, true, SDoor.class);
		SortedSet windows = space.getRelated(SContainsReferenced.class, true, SWindow.class);

		SortedSet spaceBoundaries = space.getRelated(SBoundedBy.class, true, SSpaceBoundary.class);
		if (!spaceBoundaries.isEmpty()) {
			getItemsFromSpaceBoundaries(spaceBoundaries, SOpening.class, openings);
			getItemsFromSpaceBoundaries(spaceBoundaries, SDoor.class, doors);
			getItemsFromSpaceBoundaries(spaceBoundaries, SWindow.class, windows);
		}

		// Add openings on space's boundaries which are not included in
		// the given set. This category consists of openings filled
		// with elements having a fills relation.

		if (!doors.isEmpty()) {
    		Iterator i = doors.iterator();
    		while (i.hasNext()) {
    			SDoor door = (SDoor)i.next();
    			openings.addAll(door.getRelated(SFills.class, true, SOpening.class));
    		}
		}

		if (!windows.isEmpty()) {
    		Iterator i = windows.iterator();
    		while (i.hasNext()) {
    			SWindow window = (SWindow)i.next();
    			openings.addAll(window.getRelated(SFills.class, true, SOpening.class));
    		}
		}

		// Add openings which overlap well defined space. Misdetections
		// are possible.

       	ModelSearchTreePlugin scene = ModelSearchTreePlugin.getInstance();

        Point sp1 = new Point();
        Point sp2 = new Point();
        Point o1 = new Point();
        Point o2 = new Point();

        scene.getBounds(space, sp1, sp2);

		double spaceFloor = sp1.z;
		double spaceCeiling = sp2.z;
		double sizeZ = spaceCeiling - spaceFloor;

		// Same range rule as for doors and windows. At exactly 1000 the range follows case B,
		// while the ceiling test below still applies.
		if (sizeZ > 1000.0) {
        	// case A: Get boundaries according to space headroom.
            sp1.z = sp1.z + 400.0;
            sp2.z = sp2.z - 400.0;
        } else {
        	// case B: Get boundaries according to space floor level.
            sp1.z = sp1.z + 400.0;
            sp2.z = spaceFloor + 1400.0;
        }

        // Get walls on search space.

		IComponent[] walls = scene.search(sp1, sp2, SWall.class, 500.0, 0.0);

        // Candidates are openings that void walls found in the search range.
        HashSet candidates = new HashSet(101);
        for (int i = 0; i < walls.length; i++) {
        	SWall wall = (SWall)walls[i];
        	candidates.addAll(wall.getRelated(SVoids.class, false, SOpening.class));
		}

		//  Get directly openings and select ones voiding a wall.

		IComponent[] foreignOpenings = scene.search(sp1, sp2, SOpening.class, 500.0, 0.0);

        for (int i = 0; i < foreignOpenings.length; i++) {
        	SOpening opening = (SOpening)foreignOpenings[i];
        	// Openings already collected or already candidates are skipped.
        	if (openings.contains(opening) || candidates.contains(opening))
        		continue;
        	// Only openings that void a wall become candidates.
        	SortedSet relation = opening.getRelated(SVoids.class, true, SWall.class);
        	if (!relation.isEmpty())
        		candidates.add(opening);
		}

		// Filter candidates.

        candidates.removeAll(openings);
        // The space area is fetched lazily, only when a candidate reaches the area test.
        ImmutableArea spaceArea = null;
        if (!candidates.isEmpty()) {
            Iterator i = candidates.iterator();
            while (i.hasNext()) {
                SOpening candidate = (SOpening)i.next();

            	if (openings.contains(candidate))
            		continue;

                // Get component bounds
                scene.getBounds(candidate, o1, o2);

                if (o2.z <= spaceFloor)
                    continue;
                // Uses >= where the range choice uses >, so a space exactly 1000 tall gets the
                // floor-based range but still rejects openings starting at or above its ceiling.
                if (sizeZ >= 1000.0 && o1.z >= spaceCeiling)
                    continue;

                Point[] polygon = RotatingCalipers.minimumAreaBoundingBox2D(
                        LayoutPlugin.getFootprintCopy(candidate));
                RotatingCalipers.extendBoundingBox(polygon, 400.0, 0.0);
                Area tracker = LayoutPlugin.polygonToArea(polygon);

                if (spaceArea == null) {
                	spaceArea = LayoutPlugin.getArea(space);
                }
                tracker.intersect(spaceArea);
                if (!tracker.isEmpty())
                	openings.add(candidate);
            }
        }
    }

	/**
	 * Returns all spaces which a closing element (door) connects.
	 *
	 * @param opening the door or a window.
	 * @param spaces result set for spaces.
	 */
	public static void getOpeningSpaces(SElement opening, Set spaces)
	{
		getOpeningSpaces(opening, spaces, false);
	}

	/**
	 * Returns all spaces which a closing element (door) connects.
	 *
	 * @param opening The door or window.
	 * @param spaces Set of the connected spaces. Connected spaces will be added to this Set.
	 * @param includeSpaceGroups True, if space groups should be included in the returned set. If false, only actual
	 * spaces are returned.
	 */
	public static void getOpeningSpaces(SElement opening,
	                                    Set spaces,
	                                    boolean includeSpaceGroups)
	{
		SOpening voidObject = null;
		if (opening instanceof SOpening) {
			voidObject = (SOpening)opening;
		} else if ((opening instanceof SDoor) || (opening instanceof SWindow)) {
			SortedSet openings = opening.getRelated(SFills.class, true, SOpening.class);
			if (!openings.isEmpty()) {
				voidObject = (SOpening)openings.first();
			}
		}
		// Don't continue, if voidObject is an opening that is not connected into any SWall
		if (voidObject != null && voidObject.getRelated(SVoids.class, true, SWall.class).isEmpty()) {
			// An opening or fill opening that voids no wall ends the search with nothing added. A
			// door or window without an opening still goes on to the geometric search.
			return;
		}

		ModelSearchTreePlugin scene = ModelSearchTreePlugin.getInstance();

		// Do not use referenced elements or bounds of openings.
		// Use bounds of the door or window.

		Point p1 = new Point();
		Point p2 = new Point();
		// Bounds of the door or window itself, not of its opening.
		scene.getBounds(opening, p1, p2);

        Point sp1 = new Point();
        Point sp2 = new Point();

        IComponent[] spaceComponents = scene.search(p1, p2, SSpace.class, 400.0, 0.0);


        Point[] polygon =
            RotatingCalipers.minimumAreaBoundingBox2D(LayoutPlugin.getFootprintCopy(opening));
        // The box is enlarged by 400 and given a negative second amount equal to 20% of its longer
        // side. For example, sides 900 and 200 give -180.
        RotatingCalipers.extendBoundingBox(polygon,
            400.0,
            -(0.20 * Math.max(
                polygon[0].distance(polygon[1]),
                polygon[1].distance(polygon[2]))));


        for (int i = 0; i < spaceComponents.length; i++) {
        	SEntity space = (SEntity)spaceComponents[i];
        	scene.getBounds(space, sp1, sp2);

            // Get space bounds

			double spaceFloor = sp1.z;
			double spaceCeiling = sp2.z;
			double sizeZ = spaceCeiling - spaceFloor;

			if (sizeZ < 1000.0) {
	        	// Case B: Get boundaries according to space floor level
	            sp1.z = spaceFloor + 400.0;
	            sp2.z = spaceFloor + 1400.0;
	        }

	        // Check if door lies close to the space top

	        if (p2.z <= spaceFloor)
	            continue;
	        // The ceiling test applies only to spaces at least 1000 tall, so an element reaching
	        // above a low space's floor is never rejected for height here.
	        if (sizeZ >= 1000.0 && p1.z >= spaceCeiling)
	            continue;

	        // A fresh Area is made for each space because intersect changes it in place; the
	        // enlarged polygon itself is shared by all spaces.
	        Area doorArea = LayoutPlugin.polygonToArea(polygon);

	        // Do simple 3D overlap test.

	        double commonZ = Math.min(p2.z, spaceCeiling) - Math.max(p1.z, spaceFloor);
	        // Fraction of the element's height that lies inside the space's z range. For example,
	        // a door from 0 to 2100 in a space from 1500 to 4500 shares 600, giving about 0.29, so
	        // it is rejected. A zero-height element gives NaN, which fails the 0.5 test.
	        double relativeDoorHeight = commonZ / (p2.z - p1.z);

		    boolean doorFitsSpaceHeight = true;
			// Spaces 200 tall or less skip the height-overlap test entirely and go straight to the
			// area test.
			if (sizeZ > 200.0) {
				doorFitsSpaceHeight = relativeDoorHeight > 0.5;
			}

			if (!doorFitsSpaceHeight) {
				continue;
			}

	        // Test the enlarged door area against the space area.

	        doorArea.intersect(LayoutPlugin.getArea(space));

	        if (!doorArea.isEmpty()) {
	        	spaces.add(space);
	        }
        }

        // Group removal runs over the whole result set, including entries added before this call,
        // and every entry must be an SSpace.
        if (!includeSpaceGroups) {
	        // Don't return space group elements.
	        Iterator spaceIterator = spaces.iterator();
	        while (spaceIterator.hasNext()) {
	            SSpace space = (SSpace)spaceIterator.next();
	            if (space.isSpaceGroup()) {
	            	spaceIterator.remove();
	            }
	        }
        }
	}

	/**
	 * Resolves the highest containing element for an object.
	 *
	 * Resolving criteria: Storey, Site, Building, Door in a wall -> storey.
	 */
	@SuppressWarnings("unchecked")
	private static SEntity resolveContainingEntity(SEntity object, boolean resolveThroughSpaces)
	{
		// If nothing resolves, the object itself is returned.
		SEntity storeyObject = object;

		// Resolve the containing higher object

		SortedSet contains = object.getRelated(SContains.class, false);

		if (contains.isEmpty()) {
			if ((object instanceof SDoor) || (object instanceof SWindow)) {
				// Related through an opening?
				SortedSet openings = object.getRelated(SFills.class, true, SOpening.class);
				if (!openings.isEmpty()) {
					storeyObject = getStoreyObject((SEntity)openings.first());
				}
			} else if (object instanceof SSpaceBoundary) {
				// Related through a space?
				SortedSet spaces = object.getRelated(SBoundedBy.class, false, SEntity.class);
				if (!spaces.isEmpty()) {
					storeyObject = getStoreyObject((SEntity)spaces.first());
				}
			}

			// Resolve through a decomposing aggregate

			SortedSet aggregates = storeyObject.getRelated(SDecomposes.class, false);
			if (!aggregates.isEmpty()) {
				storeyObject = resolveContainingEntity((SEntity)aggregates.first(), false);
			}
		} else {
			SEntity containingEntity = (SEntity)contains.first();
			// Available in containment
			if ((containingEntity instanceof SBuildingStorey)
				|| (containingEntity instanceof SBuilding)
				|| (containingEntity instanceof SSite))
			{
				// The final solution
				storeyObject = containingEntity;
			} else if (containingEntity instanceof SSpace) {
				// Continue through the space only if requested.
				storeyObject = resolveThroughSpaces ? resolveContainingEntity(containingEntity, false) : containingEntity;
			}
		}

		return storeyObject;
	}

	/**
	 * Returns the higher geometry-containing objects as a compound spatial
	 * objects. Storeys, Buildings and Sites are not forced to root objects
	 * of any tree but can be attached to other nodes. Spaces or their
	 * space groups are returned if given product is their boundary object
	 * and they are used.
	 */
	public static SEntity getStoreyObject(SEntity object)
	{
		// Resolve the containing higher object and respect voided object if an opening and containment is not found.

		SEntity storeyObject;
		if (object instanceof SOpening) {
			storeyObject = resolveContainingEntity(object, true);
			// For an opening not placed on a storey, the element it voids is tried. Its result is
			// used only if resolving actually moved away from that element.
			if (!(storeyObject instanceof SBuildingStorey)) {
				SortedSet voids = object.getRelated(SVoids.class, true);
				if (voids.size() > 0) {
					SEntity otherEndOfOpening = (SEntity)voids.first();
					SEntity rrole = resolveContainingEntity(otherEndOfOpening, true);
					if (rrole != otherEndOfOpening) {
						// Available through resolving containing higher object
						// of a voided object.
						storeyObject = rrole;
					}
				}
			}
		} else {
			storeyObject = resolveContainingEntity(object, true);
		}
		return storeyObject;
	}


	/**
	 * Returns the nearest storey for the product.
	 *
	 */
	public static SBuildingStorey getNearestStorey(SProduct product) {
		// First get standard storey for the product
		SEntity spatialObj = getStoreyObject(product);
		if (spatialObj instanceof SBuildingStorey) {
			// We found homonymic storey for product, just returned it.
			return (SBuildingStorey)spatialObj;
		}
		// Else try to search nearest storey by bottom elevation of product.
		SBuildingStorey result = null;
		double bottomElevation = product.bottomElevation.getDoubleValue();
		Enumeration structures = product.getModel().getEntities(SBuildingStorey.class);
		double distance = Double.MAX_VALUE;
		while (structures.hasMoreElements()) {
			SBuildingStorey storey = (SBuildingStorey) structures.nextElement();
			double storeyElevation = storey.bottomElevation.getDoubleValue();
			// If elevation is equal, we need to return this storey
			if (storeyElevation == bottomElevation) {
				return storey;
			} else {
				// Else calculate difference and if it's less then earlier found one, set new nearest distance
				double newDistance = Math.abs(bottomElevation - storeyElevation);
				if (newDistance < distance) {
					distance = newDistance;
					result = storey;
				}
			}
		}
		return result;
	}

	/**
	 * Fills the set with components inside another component. Elements
	 * contained by a space are collected first.
	 *
	 * @param spatialObject the spatial object to use.
	 * @param filter specification object for filtering components to search.
	 * @param foundObjects set where found components will be filled.
	 */
	@SuppressWarnings("unchecked")
	public static void findComponentsInsideComponent(IComponent spatialObject, EntityFilterInterface filter, Set foundObjects)
	{
		// Special space case. Containment relations are considered first

		if (spatialObject instanceof SSpace) {
			((SSpace)spatialObject).getRelated(SContainsReferenced.class, true, SEntity.class, 1, foundObjects);
			// The filter is applied to everything in the set at this point, including entries
			// present before the call.
			Iterator i = foundObjects.iterator();
			// Use only selected components.
			while (i.hasNext()) {
				if (!filter.accept((Entity)i.next()))
					i.remove();
			}
		}

		ModelSearchTreePlugin plugin = ModelSearchTreePlugin.getInstance();
		plugin.search(spatialObject, filter, 0.0, 0.0, foundObjects);

		// Test vertical locus using entity bounds. Additional test is
		// using simple 2D test for objects having dimension.

		Point3d p1 = new Point();
		Point3d p2 = new Point();

		plugin.getBounds(spatialObject, p1, p2);
		double theirFloor = p1.z;
		double theirCeiling = p2.z;

		ImmutableArea theirArea = LayoutPlugin.getArea(spatialObject);

		Iterator i = foundObjects.iterator();
		while (i.hasNext()) {
			Entity child = (Entity)i.next();

			plugin.getBounds(child, p1, p2);
			double ourFloor = p1.z;
			double ourCeiling = p2.z;

			double common =
				Math.min(theirCeiling, ourCeiling) - Math.max(theirFloor, ourFloor);

			// Overlap is measured against the child's own height, not the parent's.
			double child2ParentHeight = common / (ourCeiling - ourFloor);

			// A child with less than 80% of its height inside the parent's z range is removed.
			if (child2ParentHeight < 0.8) {
				i.remove();
				continue;
			}

			Area ourArea = LayoutPlugin.getAreaCopy(child);

			double ourOriginalArea = LayoutPlugin.getArea(ourArea);
			ourArea.intersect(theirArea);

			// Fraction of the child's footprint inside the parent's, e.g. 7 of 10 square units
			// gives 0.7, below the 0.8 limit.
			double matchingOfXYArea = LayoutPlugin.getArea(ourArea) / ourOriginalArea;
			if (matchingOfXYArea < 0.8)
				i.remove();
		}

		// The parent is removed in case the search returned it.
		foundObjects.remove(spatialObject);
	}

	/**
	 * Returns opening end points of the door or window. The door must be
	 * inserted in a horizontally placed opening.
	 *
	 * @param doorOrWindow the door or window.
	 * @param centralPointOfOpening the direction used to select the
	 * segment of the opening.
	 * @return points corresponding to the corners of the door
	 * opening, ordered so that the Z of the cross product of the vector
	 * from the first point to the second point and the given direction
	 * is not negative.
	 */
	public static Point[] getDoorCornerPoints(SEntity doorOrWindow, Vector3d centralPointOfOpening)
	{
		return getDoorCornerPoints(doorOrWindow, centralPointOfOpening, false);
	}

	public static Point[] getDoorCornerPoints(SEntity doorOrWindow, Vector3d centralPointOfOpening, boolean takeDoorLinings)
	{
		// Get footprint and global origin of given door.

        Point[] corners = LayoutPlugin.getFootprint(doorOrWindow);

		Vector3d origin = getDoorGlobalOrigin(doorOrWindow);

		Point[][] segments =
			RotatingCalipers.getLongSegmentsFromBoundingBox(
				RotatingCalipers.minimumAreaBoundingBox2D(corners));

		// Get the long segment farthest along the given direction.

		Vector3d vDoorToAnchor = new Vector3d();
		// Chooses the long side whose first point lies farthest along the given direction,
		// measured from the door's global origin.
		int bestDirection = 0;
		double maxValue = -Double.MAX_VALUE;
		for (int i = 0; i < segments.length; i++) {
			vDoorToAnchor.sub(segments[i][0], origin);
			double distance = centralPointOfOpening.dot(vDoorToAnchor);
			if (distance > maxValue) {
				maxValue = distance;
				bestDirection = i;
			}
		}

        // Get door corners and align door corners to the given direction.

		corners = segments[bestDirection];
		vDoorToAnchor.sub(corners[1], corners[0]);
		// origin is reused as scratch for the cross product, so it no longer holds the door origin
		// after this line.
		origin.cross(vDoorToAnchor, centralPointOfOpening);
		// Ensures the z of (second - first) x direction is not negative, as the public method's
		// contract states.
		if (origin.z < 0) {
			// Swap positions
			Point p = corners[0];
			corners[0] = corners[1];
			corners[1] = p;
		}

		if (takeDoorLinings) {
			applyDoorLiningThickness(doorOrWindow, corners);
		}

		return corners;
	}

	/**
	 * Alters corners of the door by using lining thickness property.
	 *
	 * @param doorOrWindow the door or window object
	 * @param cornerPoints set of corner points to be affected
	 */
	private static void applyDoorLiningThickness(SEntity doorOrWindow,
		Point[] cornerPoints)
	{
		Object thicknessValue =
			doorOrWindow.getPropertyValue("IfcDoorLiningProperties", "LiningThickness");

		if (cornerPoints.length == 2 && (thicknessValue instanceof Number)) {

			// Compute opening length and check that thickness is valid
			double cornerDistance =
				GeomUtils2D.length(cornerPoints[0], cornerPoints[1]);
			double liningThickness = ((Number)thicknessValue).doubleValue();

			// If no thickness has been defined, or if thickness is over 35% of opening length, ignore thickness
			if ((liningThickness > 0) && (cornerDistance > 0) &&
				(liningThickness < (0.35 * cornerDistance)))
			{
			    // Both ends move inward by the lining thickness. For example, corners 1000 apart
			    // with a 50 lining give ratio 0.05 and a remaining span of 900. A lining of 350 or
			    // more on that span is ignored.
			    double thicknessRatio = (liningThickness / cornerDistance);
			    Point innerPoint = new Point();
			    Point outerPoint = new Point();
			    innerPoint.interpolate(cornerPoints[0], cornerPoints[1], thicknessRatio);
			    outerPoint.interpolate(cornerPoints[1], cornerPoints[0], thicknessRatio);
			    // The caller's array is changed in place; the new points replace the old entries
			    // instead of the old Point objects being mutated.
			    cornerPoints[0] = innerPoint;
			    cornerPoints[1] = outerPoint;
			}
		}
	}


	/**
	 * Returns global direction of a door relative to it's host wall.
	 * Direction is vector (0, 1, 0) is aligned to door's local coordinate
	 * system and transformed by matrix.
	 *
	 * @param door the door to check.
	 * @return global direction of door.
	 */
	public static Vector3d getDoorGlobalDirection(SEntity door)
	{
		TransformationMatrix matrix = getGlobalMatrix(door);

		// Local +Y axis. It is normalized after transforming, so any scaling in the matrix does
		// not change the returned length.
		Vector3d direction = new Vector3d(0.0, 1.0, 0.0);

		matrix.transform(direction);
		direction.normalize();

		return direction;
	}

	/**
	 * Returns the global origin of a door.
	 *
	 * @param door the door to check.
	 * @return global translation of door.
	 */
	public static Vector3d getDoorGlobalOrigin(SEntity door)
	{
		TransformationMatrix matrix = getGlobalMatrix(door);

		Vector3d translation = new Vector3d(0.0, 0.0, 0.0);
		matrix.get(translation);

		return translation;
	}

	/**
	 * Returns global transformation of the given element. Global
	 * matrix is gotten trough referenced coordinate system or directly
	 * from element.
	 *
	 * @param opening the door or window.
	 * @return global transformation of the element.
	 */
	private static final TransformationMatrix getGlobalMatrix(SEntity opening) {
		// The referenced coordinate system takes precedence over the element's own transformation.
		CoordinateSystem cs = opening.getCoordinateSystem();
		return (cs != null ? cs.getGlobalTransformation() : opening.getGlobalTransformation());
	}

	/**
	 * Finds the most relevant space for the given element.
	 */
	public static SSpace findRelatedSpace(SElement element) {
		SSpace result = null;
		ImmutableArea elementArea = LayoutPlugin.getArea(element);
		// A space must cover at least 70% of the element's footprint area. The first qualifying
		// space in search order wins, not the one with the largest overlap; null results when none
		// qualifies.
		double minArea = 0.7 * LayoutPlugin.getArea(elementArea);

		IComponent[] neighbours = ModelSearchTreePlugin.getInstance().search(element,
		    SSpace.class, 0.0);
		for (int i = 0; i < neighbours.length; i++) {
			SSpace candidate = (SSpace)neighbours[i];
			// Space groups never qualify here.
			if (candidate.isSpaceGroup()) {
				continue;
			}

			// Accept the first space covering at least 70% of the element area.
			Area spaceArea = LayoutPlugin.getAreaCopy(candidate);
			spaceArea.intersect(elementArea);
			if (LayoutPlugin.getArea(spaceArea) >= minArea) {
				result = candidate;
				break;
			}
		}
		return result;
	}

	/**
	 * Creates TriangleIterator for a 2D swing of SDoor.
	 *
	 * @return TriangleIterator, or null if SDoor is not valid.
	 */
	public static TriangleIterator getDoorSwingTriangleIterator(SDoor door)
	{
		TriangleIterator swingTriangleIterator = null;

		GeometryArray swingGeometry = createDoorSwingGeometry(door);
		if (swingGeometry != null) {
			swingTriangleIterator = new Java3dTriangleIterator(swingGeometry, null);
		}

		return swingTriangleIterator;
	}

	/**
	 * Creates geometry for a 2D swing of SDoor.
	 *
	 * @param door Door to create swing geometry for
	 * @return geometry for a 2D swing of SDoor
	 */
	private static GeometryArray createDoorSwingGeometry(SDoor door)
	{
		GeometryArray swingGeometry = null;

		// Compute the 2D swing polygon
		Point[] swingPolygon = FootprintFactory.createDoorPolygon(door);
		// Fewer than four points, or no polygon, yields null, and then no triangle iterator is
		// created.
		if (swingPolygon != null && swingPolygon.length > 3) {
			// Create extrusion
			Point bottomZ = new Point();
			Point bottomZ1 = new Point();
			Java3dPlugin.getInstance().getSceneModel().getBounds(door, bottomZ, bottomZ1);

			// Keep only the Z of the bounds and flatten the polygon to Z=0.0
			bottomZ.setX(0.0);
			bottomZ.setY(0.0);
			bottomZ1.setX(0.0);
			bottomZ1.setY(0.0);
			for (int i = 0; i < swingPolygon.length; i++) {
				// The polygon returned by the factory is flattened in place before extrusion.
				swingPolygon[i].setZ(0.0);
			}

			GeometryFactory geometryFactory = GeometryFactory.getInstance();
			swingGeometry = geometryFactory.createExtrusion(swingPolygon, null, new Point[] { bottomZ, bottomZ1 });
		}

		return swingGeometry;
	}

}
