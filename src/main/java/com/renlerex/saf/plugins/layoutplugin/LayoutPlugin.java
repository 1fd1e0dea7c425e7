package com.renlerex.saf.plugins.layoutplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateChangedEvent;
import com.renlerex.saf.plugins.cadplugin.CadPluginStateEventTypes;
import com.renlerex.saf.plugins.java3dplugin.GeometryCache;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.services.footprints.SMCFootprintContainer;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * This plugin is used to retrieve axis-aligned footprints (in the XY-plane) for building model
 * components.
 */
@ExtensionInterface
public final class LayoutPlugin extends DefaultPlugIn
{
	/**
	 * Softly reference to avoid running out of memory. The actual reference will be fetched when
	 * needed.
	 */
	private static SoftReference<Map<IComponent, ImmutableArea>> areaCache = null;
	private static SoftReference<Map<IComponent, Point[]>> footprintCache = null;
	private static SoftReference<Map<IComponent, Point[][]>> footprintHolesCache = null;
	private static SoftReference<Map<IComponent, Point[]>> actualDoorWindowFootprintCache = null;
	private static SoftReference<Map<IComponent, ImmutableArea>> actualDoorWindowAreaCache = null;

	/** Helper to extract footprints. */
	private static final FootprintBuilder footprintHelper = new FootprintBuilder();

	/** The instance of this plugin. This plugin is implemented as a singleton. */
	private static volatile LayoutPlugin instance = null;

	/** A cache for containers. */
	private static final Map<Entity, SMCFootprintContainer> containerCache = new HashMap<>();

	/** A cache for door and window containers. */
	private static final Map<Entity, SMCFootprintContainer> doorWindowContainerCache = new HashMap<>();

	/** The singleton access lock. */
	private static final Object lock = new Object();

	/** Constructor disabled to ensure that this plugin is a singleton. */
	private LayoutPlugin()
	{
	}

	/**
	 * Returns a reference to this plugin instance.
	 * 
	 * @return The instance.
	 */
	public static LayoutPlugin getInstance()
	{
		// The volatile field lets the unlocked first check see a fully built instance; the second
		// check under the lock stops two threads from both creating one.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new LayoutPlugin();
				}
			}
		}
		
		return instance;
	}

	/**
	 * Returns the area map used to store the 2D areas of already handled components.
	 * 
	 * @return Map of 2D areas.
	 */
	static synchronized Map<IComponent, ImmutableArea> getAreaMap()
	{
		// A reference cleared by the garbage collector or dropped by clearCaches yields a new
		// empty map, and entries are computed again on demand.
		Map<IComponent, ImmutableArea> map = areaCache != null ? areaCache.get() : null;
		if (map == null) {
			map = new HashMap<IComponent, ImmutableArea>();
			areaCache = new SoftReference<Map<IComponent, ImmutableArea>>(map);
		}

		return map;
	}

	/**
	 * Returns the footprint map used to store the 2D footprints of already handled components.
	 * 
	 * @return Map of footprints.
	 */
	private static synchronized Map<IComponent, Point[]> getFootprintMap()
	{
		Map<IComponent, Point[]> map =
			footprintCache != null ? footprintCache.get() : null;
		if (map == null) {
			map = new HashMap<IComponent, Point[]>();
			footprintCache = new SoftReference<Map<IComponent, Point[]>>(map);
		}

		return map;
	}

	/**
	 * Returns the footprint hole map used to store the 2D footprint holes of already handled
	 * components.
	 * 
	 * @return Map of footprint holes.
	 */
	private static synchronized Map<IComponent, Point[][]> getFootprintHolesMap()
	{
		Map<IComponent, Point[][]> map =
			footprintHolesCache != null ? footprintHolesCache.get() : null;
		if (map == null) {
			map = new HashMap<IComponent, Point[][]>();
			footprintHolesCache = new SoftReference<Map<IComponent, Point[][]>>(map);
		}
		
		return map;
	}

	/**
	 * Returns map containing actual door - window footprints.
	 * 
	 * @return Map of actual door - window footprints.
	 */
	private static synchronized Map<IComponent, Point[]> getActualDoorWindowFootprintMap()
	{
		Map<IComponent, Point[]> map =
			actualDoorWindowFootprintCache != null ? actualDoorWindowFootprintCache.get() : null;
		if (map == null) {
			map = new HashMap<IComponent, Point[]>();
			actualDoorWindowFootprintCache = new SoftReference<Map<IComponent, Point[]>>(map);
		}

		return map;
	}

	/**
	 * Returns map containing actual door - window areas.
	 * 
	 * @return Map of actual door - window areas.
	 */
	private static synchronized Map<IComponent, ImmutableArea> getActualDoorWindowAreaMap()
	{
		Map<IComponent, ImmutableArea> map =
			actualDoorWindowAreaCache != null ? actualDoorWindowAreaCache.get() : null;
		if (map == null) {
			map = new HashMap<IComponent, ImmutableArea>();
			actualDoorWindowAreaCache = new SoftReference<Map<IComponent, ImmutableArea>>(map);
		}
		
		return map;
	}

	// **************************************
	// //////////////////////////////////////
	// Plugin init/update/exit
	// //////////////////////////////////////
	// **************************************

	@Override
	public void update(PluginStateChangedEvent event)
	{
		// Clear caches when a model is closed or modified, or when an import starts
		if (event.getPlugin() == ProductModelHandlingPlugin.getInstance())
		{
			// Only events from ProductModelHandlingPlugin get here; other event types from it are
			// ignored.
			if (event instanceof ModelHandlingPluginStateChangedEvent) {
				ModelHandlingPluginStateChangedEvent modelEvent =
					(ModelHandlingPluginStateChangedEvent)event;
				if (modelEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_CLOSED ||
					modelEvent.getType() == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
				{
					clearCaches();
				}
			} else if (event instanceof CadPluginStateChangedEvent) {
				CadPluginStateChangedEvent cadEvent = (CadPluginStateChangedEvent)event;
				if (cadEvent.getType() == CadPluginStateEventTypes.IMPORT_STARTED) {
					clearCaches();
				}
			}
		}
	}

	@Override
	public void exit()
	{
		clearCaches();
	}

	@Override
	public ResourceBundle initResources(Locale locale)
	{
		return ResourceBundle.getBundle("com.renlerex.saf.plugins.layoutplugin.res.LayoutPlugin", locale);
	}

	/**
	 * Returns the number of polygons that do not form holes in this {@link Area}. Inner (hole)
	 * polygons don't contribute to the count.
	 * 
	 * @param area An area.
	 * @return Number of outer polygons.
	 */
	public static int getOuterPolygonCount(Area area)
	{
		if (area != null) {
			if (area.isEmpty()) {
				return 0;
			} else if (area.isSingular()) {
				// isSingular means a single closed path, so it is counted without walking the
				// path.
				return 1;
			} else {
				List<Point[]> list = new ArrayList<Point[]>();
				// Only paths with at least three distinct points are counted, and holes are
				// ignored.
				areaToPolygons(area, list, null);
				return list.size();
			}
		}
		return 0;
	}

	/**
	 * Clears all layout caches.
	 */
	private static void clearCaches()
	{
		// The next getter call creates fresh maps; the footprint builder and both container caches
		// are emptied as well.
		synchronized (LayoutPlugin.class) {
			footprintCache = null;
			footprintHolesCache = null;
			areaCache = null;
			actualDoorWindowAreaCache = null;
			actualDoorWindowFootprintCache = null;

			footprintHelper.clear();
		}

		// Locks the same map object that getContainer uses.
		synchronized (containerCache) {
			containerCache.clear();
		}
		
		synchronized (doorWindowContainerCache) {
			doorWindowContainerCache.clear();
		}
	}

	/**
	 * Removes a component from various layout caches.
	 * 
	 * @param component A model component.
	 */
	public static synchronized void clearCache(IComponent component)
	{
		// The door and window maps are not touched here; only clearCaches empties them.
		getFootprintMap().remove(component);
		getFootprintHolesMap().remove(component);
		getAreaMap().remove(component);
	}

	// **************************************
	// //////////////////////////////////////
	// Area Util methods
	// //////////////////////////////////////
	// **************************************

	/**
	 * Returns the area center of a component.
	 * 
	 * @param area An {@link Area}.
	 * @param center An output variable where the center is written.
	 */
	public static void getAreaCenter(Area area, Tuple3d center)
	{
		Rectangle2D bounds = area.getBounds2D();
		// The center of the bounding box, not the centroid, with z always 0.
		center.set(bounds.getCenterX(), bounds.getCenterY(), 0);
	}

	// **************************************
	// //////////////////////////////////////
	// Axis aligned Component Footprint finding
	// methods
	// //////////////////////////////////////
	// **************************************

	/**
	 * Computes the top view area of the component, i.e. its footprint with the footprint holes
	 * removed. Returns the result of this computation for the given component.
	 * 
	 * @param component The given component.
	 * @return The surface of the top view area.
	 */
	public static final synchronized ImmutableArea getArea(IComponent component)
	{
		ImmutableArea area = getAreaMap().get(component);
		if (area == null) {
			// getAreaMap is looked up again after computing because the soft reference can be
			// cleared in between, which swaps in a new empty map.
			Area computedArea = computeArea((SEntity)component);
			area = getAreaMap().get(component);
			if (area == null) {
				// Cached areas are ImmutableArea instances shared with all callers; getAreaCopy
				// gives a mutable one.
				area = new ImmutableArea(computedArea);
				getAreaMap().put(component, area);
			}
		}
		return area;
	}

	/**
	 * Compute the area of the component.
	 * 
	 * @param entity The entity.
	 * @return The computed area.
	 */
	private static Area computeArea(SEntity entity)
	{
		Point[] points = getFootprint(entity);
		Area area = polygonToArea(points);

		Point[][] holes = getFootprintHoles(entity);
		if (holes != null && holes.length > 0) {
			List<Area> holeAreas = new ArrayList<Area>(holes.length);
			for (int i = 0; i < holes.length; ++i) {
				Area holeArea = polygonToArea(holes[i]);
				holeAreas.add(holeArea);
			}
			Area allHoles = new Area();
			// Holes are merged first so only one subtraction hits the footprint area.
			areaUnion(allHoles, holeAreas);
			area.subtract(allHoles);
		}
		
		return area;
	}

	/**
	 * Returns a copy of the 2D area of the component.
	 * 
	 * @param component Component.
	 * @return Copy of area.
	 */
	public static final Area getAreaCopy(IComponent component)
	{
		return new Area(getArea(component));
	}

	/**
	 * Computes the axis-aligned footprint for given component. Returns the result of this
	 * computation for the given component. The returned arrays are shared between the plugin and
	 * the caller, so the users must not change them!
	 * 
	 * @param component The given component.
	 * @return The points of the component in axis-aligned top plane view.
	 */
	public static final synchronized Point[] getFootprint(IComponent component)
	{
		Point[] points = getFootprintMap().get(component);
		if (points == null) {
			// Footprints are cached counter-clockwise whatever orientation the builder returns,
			// and the array is reversed in place before caching.
			points = footprintHelper.getFootprint((SEntity)component, false);
			
			// Ensure counter-clockwise orientation
			if (!GeomUtils2D.isCounterClockWise(points)) {
				GeomUtils.reverse(points);
			}
			
			getFootprintMap().put(component, points);
		}
		
		return points;
	}

	/**
	 * Computes the axis-aligned footprint of a doors or a window, using actual cross section
	 * representations. The result of this computation is returned for the given component.
	 * 
	 * @param component The given component.
	 * @return The points of the component in axis-aligned top plane view.
	 */
	public static final synchronized Point[] getActualDoorWindowFootprint(IComponent component)
	{
		Point[] points = getActualDoorWindowFootprintMap().get(component);
		if (points == null) {
			// The true flag selects the actual cross-section geometry; the result is cached
			// separately from getFootprint.
			points = footprintHelper.getFootprint((SEntity)component, true);

			// Ensure counter-clockwise orientation
			if (!GeomUtils2D.isCounterClockWise(points)) {
				GeomUtils.reverse(points);
			}

			getActualDoorWindowFootprintMap().put(component, points);
		}

		return points;
	}

	/**
	 * Returns an Area object for the actual horizontal cross section of a door or a window,
	 * arranged based on their cross section representations.
	 * 
	 * @param component The requested door or window.
	 * @return Horizontal cross section of the actual geometry.
	 */
	public static final synchronized Area getActualDoorWindowArea(IComponent component)
	{
		ImmutableArea area = getActualDoorWindowAreaMap().get(component);
		if (area == null) {
			Point[] points = getActualDoorWindowFootprint(component);
			// Built from the actual door or window footprint only; holes are not subtracted.
			area = new ImmutableArea(polygonToArea(points));
			getActualDoorWindowAreaMap().put(component, area);
		}
		
		return area;
	}

	/**
	 * Calculates the union of the areas of given components. Optionally expands the component
	 * areas by {@code gap} and/or reduces them with a negative gap.
	 * 
	 * @param components The components whose areas are needed.
	 * @param gap The gap between the component areas.
	 * @return The union area on the XY plane.
	 */
	public static Area areaUnion(Collection<? extends IComponent> components, double gap)
	{
		// Put all areas to a list
		Area unionArea = new Area();
		if (!components.isEmpty()) {
			List<Area> areaList = new ArrayList<Area>(components.size());
			// resizeArea changes its argument, so a non-zero gap works on copies; with zero gap
			// the cached immutable areas are passed directly and unionWithTimeLimit copies before
			// writing.
			if (gap != 0.0) {
				for (IComponent component : components) {
					// Only SEntity components are included
					if (component instanceof SEntity) {
						Area area = getAreaCopy(component);
						resizeArea(area, gap, false);
						areaList.add(area);
					}
				}
			} else {
				for (IComponent component : components) {
					if (component instanceof SEntity) {
						// Components that are not SEntity are skipped; an empty collection gives
						// an empty mutable Area.
						areaList.add(getArea(component));
					}
				}
			}

			areaUnion(unionArea, areaList);
		}

		return unionArea;
	}

	/**
	 * Like {@link Area#add(Area)} but fast for large amounts of overlapping areas of small
	 * complexity (i.e. amount of points). Slow with large complexity, because the complexity grows
	 * non-linearly.
	 * @param area Mutable area.
	 * @param areas Areas to add.
	 */
	public static void areaUnion(Area area, Collection<Area> areas)
	{
		unionWithTimeLimit(area, areas, Long.MAX_VALUE);
	}

	/**
	 * Like {@link Area#add(Area)} but fast for large amounts of overlapping areas of small
	 * complexity (i.e. amount of points). Slow with large complexity, because the complexity grows
	 * non-linearly. Provides the ability to "cancel" the operation if a time limit is exceeded.
	 * @param area Mutable area.
	 * @param areas Areas to add.
	 * @param timeLimitMillis Maximum allowed amount of time in milliseconds before aborting the
	 *            operation.
	 * @return True if the operation was finished succesfully; false otherwise.
	 */
	static boolean unionWithTimeLimit(Area area, Collection<Area> areas, long timeLimitMillis)
	{
		// Check that the area is mutable
		if (area instanceof ImmutableArea) {
			// The result is accumulated into the caller's area, so it must accept add.
			throw new IllegalArgumentException("Immutable area cannot be added to");
		}

		final int areaCount = areas.size();
		// Check for trivial case
		if (areaCount == 1) {
			// A single area is added as is, with no copy and no time check.
			area.add(areas.iterator().next());
			return true;
		} else if (areaCount > 1) {
			// Use a basic balanced algorithm for faster area unioning
			final long enddate =
				Math.max(0, timeLimitMillis == Long.MAX_VALUE ? 0 : timeLimitMillis + System.currentTimeMillis());
			final Area[] array = areas.toArray(new Area[areaCount]);
			// Pairwise balanced union: each pass merges slot j + i into slot j, doubling i (1, 2,
			// 4, ...), so every area is merged into a partial result of similar size instead of
			// into one growing area. For 4 areas: pass i=1 does 0+=1 and 2+=3, pass i=2 does 0+=2,
			// and slot 0 holds the union.
			for (int i = 1; i < areaCount; i *= 2) {
				for (int j = 0; j < areaCount; j += (i + i)) {
					// An enddate of 0 means no limit. That covers Long.MAX_VALUE, and also any
					// limit whose sum with the current time overflows to a negative value, which
					// Math.max turns into 0. The check runs only between merges, so one slow merge
					// can run past the limit.
					if (enddate > 0 && System.currentTimeMillis() > enddate) {
						return false;
					}

					int targetIdx = j;
					int o = j + i;
					if (o >= areaCount) {
						// Only reached for j > 0, because i < areaCount keeps j + i in range when
						// j is 0; since j >= 2i there, j - 2i is never negative. The leftover slot
						// is folded into the partial result two steps back. For 5 areas, pass i=1
						// ends with 2+=4 and pass i=2 with 0+=4; adding an area twice leaves a
						// union unchanged.
						targetIdx = j - i - i;
						o = j;
					}

					// Guarantee "targetIdx" is not an immutable area
					if (array[targetIdx] instanceof ImmutableArea) {
						// Entries may be the shared cached ImmutableArea instances from getArea,
						// so a target slot is replaced by a mutable copy before add and the cached
						// areas are never modified.
						array[targetIdx] = new Area(array[targetIdx]);
					}

					array[targetIdx].add(array[o]);
				}
			}

			// The area result is always in the first index of the array
			area.add(array[0]);
		}

		return true;
	}

	/**
	 * Computes the axis-aligned footprint holes for given component. Returns the result of this
	 * computation for the given component. The returned arrays and points are shared between the
	 * plugin and the caller, so the users must not change them!
	 * 
	 * @param component The given component.
	 * @return The footprint holes of the component in axis-aligned top plane view.
	 */
	public static final synchronized Point[][] getFootprintHoles(IComponent component)
	{
		Point[][] points = getFootprintHolesMap().get(component);
		if (points == null) {
			// A null result is stored as null, which reads as a miss, so it is computed again on
			// the next call.
			points = footprintHelper.getHoles((SEntity)component);
			getFootprintHolesMap().put(component, points);
		}

		return points;
	}

	/**
	 * Sets the footprint holes to the cache. This method is not part of the public API.
	 * 
	 * @param component A model component
	 * @param holes Footprint holes
	 */
	static synchronized void setFootprintHoles(IComponent component, Point[][] holes)
	{
		getFootprintHolesMap().put(component, holes);
	}

	/**
	 * Computes the axis-aligned footprint for given component. Returns the result of this
	 * computation. This method is a safe version of {@link #getFootprint(IComponent)}. The
	 * returned result can be changed by the caller without affecting the internal data of the
	 * plugin.
	 * 
	 * @param component The given component.
	 * @return A clone of the points of the component in axis-aligned top plane view.
	 * @see #getFootprint(IComponent)
	 */
	public static final Point[] getFootprintCopy(IComponent component)
	{
		Point[] footprint = getFootprint(component);
		Point[] result = new Point[footprint.length];
		for (int i = 0; i < result.length; i++) {
			// Each point is copied as well as the array, so the caller can change them without
			// touching the cache.
			result[i] = new Point(footprint[i]);
		}

		return result;
	}

	/**
	 * Calculates the area of the component on the given plane.
	 * 
	 * @param component The given component.
	 * @param planeOrigin A point on the plane.
	 * @param normal The normal of the plane.
	 * @return The polygons on the given plane.
	 */
	public static final Area getAreaOnPlane(IComponent component,
											Point planeOrigin, Vector3d normal)
	{
		return footprintHelper.sliceArea((SEntity)component, planeOrigin, normal, 'n');
	}

	/**
	 * Calculates the touching polygon of the component on the given plane.
	 * 
	 * @param component The given component.
	 * @param planeOrigin A point on the plane.
	 * @param normal The normal of the plane.
	 * @return The polygon(s) on the given plane.
	 */
	public static final Area getTouchingAreaOnPlane(IComponent component, Point planeOrigin,
													Vector3d normal)
	{
		return footprintHelper.sliceArea((SEntity)component, planeOrigin, normal, 's');
	}
	
	/**
	 * Calculates the projected polygon of the component on the given plane.
	 * 
	 * @param component The given component.
	 * @param planeOrigin A point on the plane.
	 * @param normal The normal of the plane.
	 * @return The polygon(s) on the given plane.
	 */
	public static final Area getProjectedAreaOnPlane(IComponent component, Point planeOrigin,
													 Vector3d normal)
	{
		return footprintHelper.sliceArea((SEntity)component, planeOrigin, normal, 'p');
	}

	// **************************************
	// //////////////////////////////////////
	// Conversion methods
	// //////////////////////////////////////
	// **************************************

	/**
	 * Constructs an area path from the given polygon and expands it according to the given gap
	 * value.
	 * 
	 * @param points Polygon defined by the points.
	 * @param gap The gap between wall segment and perpendicular polygon edge is greater or equal to
	 *            the absolute value of gap.
	 * @return An axis free area.
	 */
	public static final Area polygonToArea(Point[] points, double gap)
	{
		Area area = polygonToArea(points);
		if (gap != 0.0) {
			// The band around the polygon edges is added for a positive gap and subtracted for a
			// negative one.
			Area segmentArea = polygonSegmentsToArea(points, gap);
			if (gap < 0.0) {
				area.subtract(segmentArea);
			} else {
				area.add(segmentArea);
			}
		}
		
		return area;
	}

	/**
	 * Removes the points which are at the same hight and on one line from both inner and outer
	 * polygons of the given area. If points were removed, the area is reset to contain the new
	 * values.
	 * 
	 * @param area The area to be cleaned up.
	 * @param areaTolerance The maximum area error allowed.
	 * @return True if the area has been changed.
	 */
	public static final boolean cleanArea(Area area, double areaTolerance)
	{
		List<Point[]> outerPolygons = new ArrayList<Point[]>();
		List<Point[]> holePolygons = new ArrayList<Point[]>();
		
		areaToPolygons(area, outerPolygons, holePolygons);

		boolean changed = false;
		for (int i = 0; i < outerPolygons.size(); i++) {
			Point[] poly = outerPolygons.get(i);
			Point[] purePoly = GeomUtils2D.cleanPolygon(poly, areaTolerance);
			if (poly.length > purePoly.length) {
				outerPolygons.set(i, purePoly);
				changed = true;
			}
		}

		for (int i = 0; i < holePolygons.size(); i++) {
			Point[] poly = holePolygons.get(i);
			Point[] purePoly = GeomUtils2D.cleanPolygon(poly, areaTolerance);
			if (poly.length > purePoly.length) {
				holePolygons.set(i, purePoly);
				changed = true;
			}
		}

		if (changed) {
			// The area is rebuilt from scratch, so outer polygons are added before any hole is
			// subtracted.
			area.reset();
			for (Point[] points : outerPolygons) {
				area.add(polygonToArea(points));
			}

			for (Point[] points : holePolygons) {
				// During a rebuild, holes whose area is at most areaTolerance squared are dropped;
				// for a tolerance of 0.01 that is 0.0001. Holes are untouched if nothing was
				// simplified.
				if (GeomUtils2D.polygonArea(points) > areaTolerance * areaTolerance) {
					area.subtract(polygonToArea(points));
				}
			}
		}
		return changed;
	}

	/**
	 * Shrinks and expands the area from all sides by the given gap value.
	 * 
	 * @param area The original area.
	 * @param gap Gap between the original and the resized edges in all directions perpendicular to
	 *            the edges. Negative gap shrinks the area and positive expands it.
	 */
	public static final void resizeArea(Area area, double gap)
	{
		resizeArea(area, gap, false);
	}

	/**
	 * Shrinks and expands the area from all sides by the given gap value.
	 * 
	 * @param area The original area.
	 * @param gap Gap between the original and the resized edges in all directions perpendicular to
	 *            the edges. Negative gap shrinks the area and positive expands it.
	 * @param squareJoins If true, offset all straight parts of the path as well as all exterior
	 *            corners by gap meters. If false, exterior corners have angles smaller or equal to
	 *            90 degrees and gap is offset directly perpendicular to edges resulting in edges
	 *            always parallel to the original polygon's.
	 * @see {@link #resizeArea(Area, double)}
	 */
	public static final void resizeArea(Area area, double gap, boolean squareJoins)
	{
		if (gap == 0.0 || area.isEmpty()) {
			return;
		}

		List<Point[]> polygons = new ArrayList<Point[]>();
		// Outer paths and holes go into one list, so every boundary gets a band. Subtracting the
		// bands shrinks the outer edges and widens the holes; adding them does the opposite.
		areaToPolygons(area, polygons, polygons);
		List<Area> gapAreas = new ArrayList<Area>(polygons.size());
		for (int i = 0; i < polygons.size(); ++i) {
			gapAreas.add(offsetPolygonArea(polygons.get(i), gap, squareJoins, Double.MAX_VALUE));
		}

		Area gapArea = new Area();
		areaUnion(gapArea, gapAreas);
		if (gap < 0.0) {
			area.subtract(gapArea);
		} else if (gap > 0.0) {
			area.add(gapArea);
		}
	}

	/**
	 * Shrinks and expands the area from all sides by the given gap value.
	 * 
	 * @param area The original area.
	 * @param gap Gap between the original and the resized edges in all directions perpendicular to
	 *            the edges. Negative gap shrinks the area and positive expands it.
	 * @param arcLimit If the straight edge to edge distance of two corner points (the edge ends) is
	 *            strictly greater than this limit, then corners are rounded with an arc created
	 *            between edge ends. Use Double.MAX_VALUE for sharp corners.
	 */
	public static final void resizeArea(Area area, double gap, double arcLimit)
	{
		if (gap == 0.0 || area.isEmpty()) {
			return;
		}

		List<Point[]> polygons = new ArrayList<Point[]>();
		areaToPolygons(area, polygons, polygons);
		List<Area> gapAreas = new ArrayList<Area>();
		for (int i = 0; i < polygons.size(); ++i) {
			gapAreas.add(offsetPolygonArea(polygons.get(i), gap, true, arcLimit));
		}

		Area gapArea = new Area();
		areaUnion(gapArea, gapAreas);
		if (gap < 0.0) {
			area.subtract(gapArea);
		} else if (gap > 0.0) {
			area.add(gapArea);
		}
	}

	/**
	 * Expands the polygon by drawing new lines away from edges by the given distance.
	 * 
	 * @param polygon Original polygon.
	 * @param distance Distance away from the expanded line segments.
	 * @return The newly generated polygon.
	 */
	public static final Point[] enlargePolygon(Point[] polygon, double distance)
	{
		Point[] enlargedPolygon = null;
		// The sign is ignored, so this method only ever enlarges.
		distance = Math.abs(distance);
		if (footprintHelper.isRectangle(polygon)) {
			enlargedPolygon = footprintHelper.expandBoundingBox(polygon, distance);
		} else {
			Area area = polygonToArea(polygon, distance);
			List<Point[]> polygons = new ArrayList<Point[]>();
			// Holes are discarded, and the chosen polygon is the one with the most vertices, not
			// the largest area.
			areaToPolygons(area, polygons, null);
			int count = polygons.size();
			if (!polygons.isEmpty()) {
				// Use the external polygon with the most points as an output
				enlargedPolygon = polygons.get(0);
				for (int i = 1; i < count; i++) {
					Point[] nextPolygon = polygons.get(i);
					if (nextPolygon.length > enlargedPolygon.length) {
						enlargedPolygon = nextPolygon;
					}
				}
			} else {
				// No polygons were produced, so copy the original
				enlargedPolygon = new Point[polygon.length];
				// An empty result returns a point-by-point copy of the input, never the input
				// array itself.
				for (int i = 0; i < polygon.length; i++) {
					enlargedPolygon[i] = new Point(polygon[i]);
				}
			}
		}

		return enlargedPolygon;
	}

	/**
	 * Creates a new area that consists an offset polygon by the given gap value.
	 * 
	 * @param polygon The original area.
	 * @param gap Gap between the original and the offset edges in all directions perpendicular to
	 *            the edges.
	 * @return Offset polygon defined by axis free area.
	 */
	public static final Area polygonSegmentsToArea(Point[] polygon, double gap)
	{
		return offsetPolygonArea(polygon, gap, false, Double.MAX_VALUE);
	}

	/**
	 * Creates a new area that consists an offset polygon by the given absolute gap value.
	 * 
	 * @param points An array of polygon points.
	 * @param absoluteGap Absolute value of the gap between the original and the offset edges in all
	 *            directions perpendicular to the edges.
	 * @param squareJoins If true, offset all straight parts of the path as well as all exterior
	 *            corners by gap meters. If false, exterior corners have angles smaller or equal to
	 *            90 degrees and gap is offset directly perpendicular to edges resulting in edges
	 *            always parallel to the original polygon's.
	 * @param arcLimit If the straight edge to edge distance of two corner points (the edge ends) is
	 *            strictly greater than this limit, then corners are rounded with an arc created
	 *            between edge ends. Use Double.MAX_VALUE for sharp corners.
	 * @return Offset polygon defined by axis free area.
	 * @see {@link #polygonSegmentsToArea(Point[], double)}
	 */
	private static final Area offsetPolygonArea(Point[] points, double absoluteGap,
										  boolean squareJoins, double arcLimit)
	{
		// First filter colinear points to make calculations faster. A big tolerance in the
		// filtering may reduce the size of the point array quite a lot.
		Point[] cleanedPoly = GeomUtils.filterPolyline(points, 1, false);

		final Area area = new Area();
		// Colinear points are dropped first with tolerance 1. A result of two points or fewer
		// gives an empty area.
		int pointCount = cleanedPoly.length;
		if (pointCount > 2) {
			final double tolerance = 0.001;
			// A closing point within 0.001 of the first is ignored so the wrap-around does not
			// produce a zero-length edge.
			if (GeomUtils2D.epsilonEquals(cleanedPoly[0], cleanedPoly[pointCount - 1], tolerance)) {
				--pointCount;
			}

			// Only the magnitude is used; callers decide by the sign whether the band is added or
			// subtracted.
			absoluteGap = Math.abs(absoluteGap);

			// Preallocate helper data structures to avoid memory allocation overhead
			Vector3d pointBisector = new Vector3d();
			Vector3d prevBisector = new Vector3d();
			Vector3d vectPrev = new Vector3d();
			Vector3d vectNext = new Vector3d();
			Point[] corner = new Point[] { new Point(), new Point(), new Point(), new Point() };
			Point[] segment =
				new Point[] { new Point(), new Point(), new Point(), new Point(), new Point(), new Point() };
			// Room for pointCount segments plus up to pointCount + 1 corner pieces, one per pass.
			final List<Area> areaList = new ArrayList<Area>(2 * pointCount + 5);
			final List<Point> fanPoints = new ArrayList<Point>();

			// Create gapped segments replacing initial polygon. Segmentation will include overlaps
			// to connect corners to segments
			for (int i = 0; i <= pointCount; ++i) {
				// The loop runs pointCount + 1 times with modulo indices. Segment i needs the
				// bisector at its start point, which the previous pass computed, so the edge from
				// point 0 to point 1 is only added in the last pass. For 4 points, passes 1..4 add
				// edges 1-2, 2-3, 3-0 and 0-1.
				Point pointPrev = cleanedPoly[i % pointCount];
				Point pointNext = cleanedPoly[(i + 1) % pointCount];
				Point pointFNext = cleanedPoly[(i + 2) % pointCount];

				vectPrev.sub(pointNext, pointPrev);
				// vectNext points from the point after the corner back to the corner, so vectPrev
				// and vectNext have a positive dot product (above the 0.001 tolerance) only when
				// the corner angle is under about 90 degrees. Without squareJoins only those
				// corners get an extra corner piece; with squareJoins every corner gets one.
				vectNext.sub(pointNext, pointFNext);
				vectPrev.normalize();
				vectNext.normalize();
				pointBisector.add(vectPrev, vectNext);

				// Add corner to connect segments
				if (squareJoins || GeomUtils2D.dot(vectPrev, vectNext) > tolerance) {
					// With arcLimit > absoluteGap (the Double.MAX_VALUE default) the corner is a
					// quad; otherwise a fan of points approximates a rounded corner.
					if (arcLimit > absoluteGap) {
						// Regular corners are simplified by creating a square area
						GeomUtils2D.getCornerQuad(pointPrev, pointNext, pointFNext, vectPrev,
												  vectNext, absoluteGap, corner);
						areaList.add(polygonToArea(corner));
					} else {
						// Segmented corner fans are created by rotating around the
						// intersection point to have a radial edge between vertices
						fanPoints.clear();
						GeomUtils2D.getCornerFan(pointPrev, pointNext, pointFNext, vectPrev,
												 vectNext, absoluteGap, arcLimit, fanPoints);
						// Fewer than three fan points cannot form a polygon and are skipped.
						if (fanPoints.size() > 2) {
							areaList.add(polygonToArea(fanPoints.toArray(new Point[fanPoints.size()])));
						}
					}
				}

				// Add segments
				if (i > 0) {
					// Square joins use plain rectangles along the edge. Trapezoids are cut by the
					// bisectors at both ends so that neighbouring segments meet without a corner
					// piece.
					if (squareJoins) {
						GeomUtils2D.getSegmentRectangle(pointPrev, pointNext, vectPrev, absoluteGap,
														segment);
					} else {
						GeomUtils2D.getSegmentTrapezoid(pointPrev, pointNext, vectPrev, prevBisector,
														pointBisector, absoluteGap, segment);
					}
					areaList.add(polygonToArea(segment));
				}

				// Copied, not aliased, because pointBisector is overwritten in the next pass.
				prevBisector.set(pointBisector);
			}

			// Create gap polygons for each segment
			areaUnion(area, areaList);
		}

		return area;
	}

	/**
	 * Constructs an area path from the given polygon.
	 * 
	 * @param polygon The original polygon.
	 * @return An axis free shape.
	 * @see {@link #polygonToArea(Point[], double)} for further details.
	 */
	public static final Area polygonToArea(Tuple3d[] polygon)
	{
		int n = polygon.length;
		// Fewer than three points cannot enclose anything, so an empty area is returned.
		if (n < 3) {
			return new Area();
		}
		// Check if the area requires double precision to be represented, otherwise use float
		// precision.
		boolean useDouble = false;
		// A coordinate that float cannot hold exactly, such as 0.1, switches to double.
		for (int i = 0; i < polygon.length; i++) {
			double x = polygon[i].x;
			double y = polygon[i].y;

			if ((float)x != x) {
				useDouble = true;
				break;
			}

			if ((float)y != y) {
				useDouble = true;
				break;
			}
		}

		// Construct the path itself
		Path2D path =
			useDouble ? new Path2D.Double(Path2D.WIND_NON_ZERO, n) :
						new Path2D.Float(Path2D.WIND_NON_ZERO, n);
		path.moveTo(polygon[0].x, polygon[0].y);
		// A last point within 0.001 of the first is left out because closePath already draws the
		// closing edge.
		if (GeomUtils2D.epsilonEquals(polygon[0], polygon[n - 1], 0.001)) {
			--n;
		}
		for (int i = 1; i < n; i++) {
			path.lineTo(polygon[i].x, polygon[i].y);
		}
		path.closePath();

		return new Area(path);
	}

	/**
	 * Removes the polygons from the list that are smaller than the given threshold.
	 * 
	 * @param polygons Set of polygons.
	 * @param smallAreaThreshold Polygons with area less than threshold are removed.
	 * @return True if any polygons were removed.
	 */
	public static final boolean removePolygons(ArrayList<Point[]> polygons, double smallAreaThreshold)
	{
		boolean changed = false;
		if (!polygons.isEmpty() && smallAreaThreshold > 0) {
			// Check for optimization
			if (smallAreaThreshold == Double.MAX_VALUE) {
				// Double.MAX_VALUE removes everything without computing any polygon area.
				polygons.clear();
				changed = true;
			} else {
				// Process all points
				for (Iterator<Point[]> iterator = polygons.iterator(); iterator.hasNext();) {
					Point[] polygon = iterator.next();
					double polyArea = GeomUtils2D.polygonArea(polygon);
					// Strictly smaller polygons are removed; one exactly at the threshold stays.
					if (polyArea < smallAreaThreshold) {
						iterator.remove();
						changed = true;
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Removes all holes from the given area that are smaller than the given threshold.
	 * 
	 * @param area
	 *            The area to modify.
	 * @param smallHoleThreshold
	 *            All holes smaller than this threshold are removed.
	 */
	public static final void removeHoles(Area area, double smallHoleThreshold)
	{
		removePolygons(area, 0.0, smallHoleThreshold);
	}

	/**
	 * Removes the outer polygons and holes from the given area that are smaller than the given
	 * thresholds. The area is rebuilt only if something was removed.
	 * 
	 * @param area The area to modify.
	 * @param smallAreaThreshold All external polygons with smaller area are removed after this.
	 *            Accepts 0 or Double.MaxValue for never matching and always matching predicate,
	 *            respectively.
	 * @param smallHoleThreshold All holes with smaller area are removed. Accepts 0 or
	 *            Double.MaxValue for never matching and always matching predicate, respectively.
	 */
	public static final void removePolygons(Area area, double smallAreaThreshold,
											double smallHoleThreshold)
	{
		// Create list of polygons forming the given area 
		if (!area.isEmpty() && !area.isSingular() &&
			(smallAreaThreshold > 0.0 || smallHoleThreshold > 0.0))
		{
			// A singular area (one closed path) is returned unchanged even when that path is below
			// smallAreaThreshold.
			ArrayList<Point[]> outerPolygons = new ArrayList<Point[]>();
			ArrayList<Point[]> polygonHoles = new ArrayList<Point[]>();
			areaToPolygons(area, outerPolygons, polygonHoles);

			boolean areaChanged = removePolygons(outerPolygons, smallAreaThreshold);
			// The non-short-circuit | makes both lists always get filtered.
			areaChanged = removePolygons(polygonHoles, smallHoleThreshold) | areaChanged;

			// Reset area only if there were changes
			if (areaChanged) {
				// Recalculate base area
				List<Area> polygons = new ArrayList<Area>(outerPolygons.size());
				for (int i = 0; i < outerPolygons.size(); ++i) {
					polygons.add(polygonToArea(outerPolygons.get(i)));
				}

				// Construct new area
				area.reset();
				areaUnion(area, polygons);

				// Remove the holes
				if (polygonHoles.size() == 1) {
					// A single hole is subtracted directly, which skips the union step.
					area.subtract(polygonToArea(polygonHoles.get(0)));
				} else if (polygonHoles.size() > 1) {
					List<Area> holes = new ArrayList<Area>(polygonHoles.size());
					for (int i = 0; i < polygonHoles.size(); ++i) {
						holes.add(polygonToArea(polygonHoles.get(i)));
					}
					Area hole = new Area();
					areaUnion(hole, holes);
					area.subtract(hole);
				}
			}
		}
	}

	/**
	 * Return the amount external paths in the given area.
	 * 
	 * @param area An axis free area.
	 * @return The external paths.
	 */
	public static final int getNrOuterPaths(Area area)
	{
		ArrayList<Point3d> polyline = new ArrayList<Point3d>();
		int nrOutPaths = 0;
		for (PathIterator pathIter = area.getPathIterator(null);
				!pathIter.isDone(); pathIter.next())
		{
			double[] buffer = new double[6];
			int type = pathIter.currentSegment(buffer);

			switch (type) {
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					polyline.add(new Point(buffer[0], buffer[1], 0.0));
					break;

				case PathIterator.SEG_CLOSE:
					if (polyline.size() > 0) {
						if (GeomUtils2D.epsilonEquals(polyline.get(0), polyline.get(polyline.size() - 1), 0.001)) {
							polyline.remove(polyline.size() - 1);
						}
						// If the polyline points lie clockwise, they represent
						// an outer polygon.
						if (polyline.size() > 2) {
							if (!GeomUtils2D.isCounterClockWise(polyline.toArray(new Point[polyline.size()]))) {
								nrOutPaths++;
							}
						}

						polyline.clear();
					}
					break;

				default:
					break;
			}
		}

		return nrOutPaths;
	}

	/**
	 * Updates the minimum and maximum values according to the given area. Both min and max can be
	 * null if they are not needeed.
	 * 
	 * @param area An area.
	 * @param min Component-wise minimum for the area.
	 * @param max Component-wise maximum for the area.
	 */
	public static void getBounds(Area area, Tuple3d min, Tuple3d max)
	{
		Rectangle2D bounds = area.getBounds2D();
		if (min != null) {
			min.x = bounds.getMinX();
			min.y = bounds.getMinY();
			min.z = 0.0;
		}

		if (max != null) {
			max.x = bounds.getMaxX();
			max.y = bounds.getMaxY();
			max.z = 0.0;
		}
	}

	/**
	 * Computes the minimum area bounding rectangle of an input area.
	 * 
	 * @param area The input area.
	 * @return Four corner points of the smallest rectangle.
	 */
	public static Point[] getMinumumAreaBoundingRectangle(Area area)
	{
		ArrayList<Point> convexHull = new ArrayList<Point>();
		double[] buffer = new double[6];
		for (PathIterator pathIter = area.getPathIterator(null);
				!pathIter.isDone(); pathIter.next())
		{
			pathIter.currentSegment(buffer);
			convexHull.add(new Point(buffer[0], buffer[1], 0.0));
		}

		return GeomUtils.minimumAreaBoundingBox2d(convexHull);
	}

	/**
	 * Calculates the convex hull of the vertices of the area.
	 * 
	 * @param area The given area.
	 * @return The polygon of the convex hull.
	 */
	public static final Point[] areaToConvexHull(Area area)
	{
		List<Point> points = new ArrayList<Point>();
		areaToPoints(area, points);
		
		Collection<Point> convexHull = GeomUtils.convexHull2d(points);
		return convexHull.toArray(new Point[convexHull.size()]);
	}

	/**
	 * Adds the points of the given area to the output point collection.
	 * 
	 * @param area The given area.
	 * @param points Output list of points.
	 */
	public static final void areaToPoints(Area area, Collection<Point> points)
	{
		double[] buffer = new double[6];
		for (PathIterator pathIter = area.getPathIterator(null);
				!pathIter.isDone(); pathIter.next())
		{
			if (pathIter.currentSegment(buffer) == PathIterator.SEG_CLOSE) {
				continue;
			}
			pathIter.currentSegment(buffer);
			points.add(new Point(buffer[0], buffer[1], 0.0));
		}
	}

	/**
	 * Separates the given area to external paths and holes. Use the same collection as second and
	 * third parameter to get all paths. Consecutive points closer than 0.01 to each other are
	 * skipped, and only move and line segments are used.
	 * 
	 * @param area The given area.
	 * @param external The external paths of the area.
	 * @param internal The internal paths of the area.
	 */
	public static final void areaToPolygons(Area area, Collection<Point[]> external,
												   Collection<Point[]> internal)
	{
		ArrayList<Point> polyline = new ArrayList<Point>();
		PathIterator pathIter = area.getPathIterator(null);
		// Starting from Double.MAX_VALUE guarantees the first point of each path is kept.
		double lastX = Double.MAX_VALUE;
		double lastY = Double.MAX_VALUE;
		double x = 0;
		double y = 0;
		double[] buffer = new double[6];

		// Construct paths from all path segments
		while (!pathIter.isDone()) {
			int type = pathIter.currentSegment(buffer);

			switch (type) {
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					x = buffer[0];
					y = buffer[1];

					// Do not save nearly identical consecutive points on the same path
					final double cacheTol = 0.01;
					double xDiff = x - lastX;
					double yDiff = y - lastY;
					// The tolerance is checked per axis, not as a distance. From (0, 0) the point
					// (0.005, 0.02) is kept because y moves by 0.02, but (0.005, 0.008) is
					// dropped.
					if (xDiff < -cacheTol || xDiff > cacheTol ||
						yDiff < -cacheTol || yDiff > cacheTol)
					{
						polyline.add(new Point(x, y, 0.0));
					}

					lastX = x;
					lastY = y;
					break;

				case PathIterator.SEG_CLOSE:
					if (polyline.size() > 0) {
						// Drop the last point if it repeats the first one
						if (GeomUtils2D.epsilonEquals(polyline.get(0), polyline.get(polyline.size() - 1), 0.001)) {
							polyline.remove(polyline.size() - 1);
						}

						// If the polyline points lie clockwise, they represent an outer polygon.
						if (polyline.size() > 2) {
							// Paths left with fewer than three points are discarded. Holes are
							// dropped when internal is null, and passing the same collection twice
							// collects both kinds. Only move and line segments are read.
							Point[] polygon = polyline.toArray(new Point[polyline.size()]);
							if (!GeomUtils2D.isCounterClockWise(polygon)) {
								external.add(polygon);
							} else if (internal != null) {
								internal.add(polygon);
							}
						}

						// Reset the calculation of a new polygon
						lastX = Double.MAX_VALUE;
						// Reset so the first point of the next path is never compared with the
						// previous path.
						lastY = Double.MAX_VALUE;
						polyline.clear();
					}
					break;

				default:
					break;
			}
			pathIter.next();
		}
	}

	/**
	 * Calculates the areas of all the polygons and returns the total surface area of the area,
	 * with the holes subtracted.
	 * 
	 * @param area The area that is calculated.
	 * @return The surface area of the whole area.
	 */
	public static final double getArea(Area area)
	{
		double generalArea = 0.0;
		if (!area.isEmpty()) {
			List<Point[]> polygons = new ArrayList<Point[]>();
			List<Point[]> holes = new ArrayList<Point[]>();
			areaToPolygons(area, polygons, holes);

			// Holes are subtracted only when at least one outer polygon was found.
			if (!polygons.isEmpty()) {
				for (int i = 0; i < polygons.size(); i++) {
					generalArea += GeomUtils2D.polygonArea(polygons.get(i));
				}

				for (int i = 0; i < holes.size(); i++) {
					generalArea -= GeomUtils2D.polygonArea(holes.get(i));
				}
			}
		}

		// Kept non-negative whatever sign polygonArea gives; the sum is then converted as a square
		// millimetre value.
		generalArea = Math.abs(generalArea);
		return AreaUnitType.SQUARE_MILLIMETER.getInternalValue(generalArea);
	}

	/**
	 * Returns a order agnostic hash code for the given area.
	 * 
	 * @param area The input area.
	 * @return The hash code.
	 */
	public static int getHashCode(Area area)
	{
		List<Point[]> polygons = new ArrayList<Point[]>();
		areaToPolygons(area, polygons, polygons);

		// Create a polygon hash array of all polygons in area
		int[] polyHashArray = new int[polygons.size()];
		for (int i = 0; i < polyHashArray.length; i++) {
			// Per-polygon hashes are sorted, so the order in which the area lists its paths does
			// not change the result.
			polyHashArray[i] = getHashCode(polygons.get(i));
		}

		// Sort the array to have an order agnostic hash code
		Arrays.sort(polyHashArray);

		return Arrays.hashCode(polyHashArray);
	}

	/**
	 * Returns an order agnostic hash code for the given polygon.
	 * 
	 * @param poly  The polygon.
	 * @return The hash code.
	 */
	public static int getHashCode(Point[] poly)
	{
		// Get the hash values for each point of polygon
		long[] pntHashArray = new long[poly.length];
		for (int i = 0; i < poly.length; i++) {
			// Point hashes are sorted, so the start point and orientation do not matter. Only the
			// set of vertices counts, so the same vertices in another order hash the same.
			pntHashArray[i] = GeometryCache.getHashValue(poly[i], 31L);
		}

		// Sort the array to have an order agnostic hash code
		Arrays.sort(pntHashArray);

		return Arrays.hashCode(pntHashArray);
	}

	/**
	 * Returns the biggest polygon from given area.
	 * 
	 * @param area The area
	 * @param minArea Limit area for a polygon to be considered largest.
	 * @return The biggest polygon.
	 */
	public static Point[] getLargestPolygon(Area area, double minArea)
	{
		List<Point[]> polygons = new ArrayList<Point[]>();
		areaToPolygons(area, polygons, null);
		return getLargestPolygon(polygons, minArea);
	}

	/**
	 * Finds the polygon with the largest area in an iterable set of polygons.
	 * 
	 * @param polygons  The set of polygons to iterate.
	 * @param minArea  Limit area for a polygon to be considered largest. Note that the largest area
	 *            has to be bigger than this value to be returned.
	 * @return  The biggest polygon or null if none is given, or the area values are less than equal
	 *            to minArea limit value.
	 */
	public static Point[] getLargestPolygon(List<Point[]> polygons, double minArea)
	{
		Point[] largestPolygon = null;
		for (Point[] polygon : polygons) {
			double polyArea = GeomUtils2D.polygonArea(polygon);
			// minArea becomes the running maximum; on equal areas the earlier polygon is kept, and
			// null is returned if none exceeds the limit.
			if (polyArea > minArea) {
				minArea = polyArea;
				largestPolygon = polygon;
			}
		}

		return largestPolygon;
	}

	/**
	 * Returns the longer segment of the rectangle.
	 * 
	 * @param rectanglePoints The rectangle points. It must be a rectangle. For better results
	 *            (constraints) the input rectangle should be in the plane XY.
	 * @param start The start point of the edge.
	 * @param end The end point of the edge
	 */
	public static void getLongerRectangleSegment(Point3d[] rectanglePoints, Point3d start, Point3d end)
	{
		// Only edges 0-1 and 1-2 are compared. For a square the lengths are equal and edge 1-2 is
		// returned.
		if (rectanglePoints[0].distanceSquared(rectanglePoints[1]) >
			rectanglePoints[1].distanceSquared(rectanglePoints[2]) )
		{
			start.set(rectanglePoints[0]);
			end.set(rectanglePoints[1]);
		}
		else {
			start.set(rectanglePoints[1]);
			end.set(rectanglePoints[2]);
		}
	}

	/**
	 * Returns the shorter segment of the rectangle.
	 * 
	 * @param rectanglePoints The rectangle points. It must be a rectangle. For better results
	 *            (constraints) the input rectangle should be in the plane XY.
	 * @param start The start point of the edge.
	 * @param end The end point of the edge
	 */
	public static void getShorterRectangleSegment(Point3d[] rectanglePoints, Point3d start,
												  Point3d end)
	{
		// For a square the lengths are equal and edge 1-2 is returned here too, the same edge as
		// the longer-segment method gives.
		if (rectanglePoints[0].distanceSquared(rectanglePoints[1]) <
			rectanglePoints[1].distanceSquared(rectanglePoints[2]) )
		{
			start.set(rectanglePoints[0]);
			end.set(rectanglePoints[1]);
		}
		else {
			start.set(rectanglePoints[1]);
			end.set(rectanglePoints[2]);
		}
	}

	/**
	 * Finds the largest inscribed rectangle for the given string and font. The rectangle's edges
	 * are parallel to the coordinate axes.
	 * 
	 * @param area The given area.
	 * @param text The string which presents some text.
	 * @param font The font that is used to write the text.
	 * @param horizontalCenterCoef Parameter what describes the best horizontal position space
	 *            available space.
	 * @param verticalCenterCoef Parameter what describes the best vertical position space available
	 *            space.
	 * @return The largest parallel inscribed rectangle to area, or null if the text is empty.
	 */
	public static Rectangle2D findLargestInscribedRectangleForText(Area area, String text, Font font,
												  double horizontalCenterCoef,
												  double verticalCenterCoef)
	{
		if (text != null && text.length() > 0) {
			// Pixel metrics of the default toolkit are used only for their width-to-height ratio.
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			double strWidth = fm.stringWidth(text);
			double strHeight = fm.getAscent() + fm.getDescent();
			return findLargestInscribedRectangle(area, strWidth, strHeight, horizontalCenterCoef,
												 verticalCenterCoef);
		}
		return null;
	}

	/**
	 * Finds largest possible rectangle with the aspect ratio {@code textWidth} x
	 * {@code textHeight} that fits inside the area. Coordinates where a text would be fitting are
	 * defined by the coefficients.
	 * 
	 * @param area The given area.
	 * @param textWidth The text width.
	 * @param textHeight The approximation of the text height.
	 * @param horizontalCenterCoef Parameter what describes the best horizontal position. Range
	 *            [0,1]
	 * @param verticalCenterCoef Parameter what describes the best vertical position. Range [0,1]
	 * @return The largest parallel inscribable rectangle. Null if no limits are given or a
	 *         rectangle can not be inscribed.
	 */
	public static Rectangle2D findLargestInscribedRectangle(Area area, double textWidth, double textHeight,
												  double horizontalCenterCoef,
												  double verticalCenterCoef)
	{
		// Break down for invalid limiting attributes
		if (area.isEmpty() || textWidth <= 0 || textHeight <= 0) {
			return null;
		}

		Rectangle2D boundingBox = area.getBounds2D();

		// Use 100 samples along the dominant axis
		int xSize = 0;
		int ySize = 0;
		double xSpacing = 0.0;
		double ySpacing = 0.0;
		// The grid gets 100 cells along the axis where the bounding box holds more text lengths.
		// Each cell keeps the text aspect ratio, so a square of cells is a rectangle of that
		// ratio. Example: box 200 x 50 and text 10 x 5 gives 20 > 10, so xSpacing = 2, ySpacing =
		// 2 / 10 * 5 = 1 and ySize = 50. Only the ratio of textWidth to textHeight affects the
		// result.
		if (boundingBox.getWidth() / textWidth > boundingBox.getHeight() / textHeight) {
			xSize = 100;
			xSpacing = boundingBox.getWidth() / xSize;
			ySpacing = xSpacing / textWidth * textHeight;
			ySize = (int)(boundingBox.getHeight() / ySpacing);
		} else {
			ySize = 100;
			ySpacing = boundingBox.getHeight() / ySize;
			xSpacing = ySpacing / textHeight * textWidth;
			xSize = (int)(boundingBox.getWidth() / xSpacing);
		}

		// Create points on the grid indicating if they belong to area
		boolean[][] xyPlaneExistance = new boolean[xSize][ySize];
		for (int i = 0; i < xSize; i++) {
			for (int j = 0; j < ySize; j++) {
				double x = boundingBox.getMinX() + i * xSpacing;
				double y = boundingBox.getMinY() + j * ySpacing;
				// A cell counts only when the whole cell lies inside the area, not just its corner
				// point.
				xyPlaneExistance[i][j] = area.contains(x, y, xSpacing, ySpacing);
			}
		}

		// Use the largest squared area in the diagram to find the size
		int maxSquareEdge = 0;
		int xDsc = -1;
		int yDsc = -1;
		double prevMazSqrDsc = Double.MAX_VALUE;
		int[][] xyMtxSquareEdges = new int[xSize][ySize];
		// Target cell for the preferred position; squares of equal size are ranked by their
		// distance to it.
		final double ratioX = Math.round(xSize * horizontalCenterCoef);
		final double ratioY = Math.round(ySize * verticalCenterCoef);
		for (int xi = 0; xi < xSize; xi++) {
			for (int yi = 0; yi < ySize; yi++) {
				// vl is the edge length, in cells, of the square whose highest-index corner is
				// (xi, yi). It grows from the smaller of the left and lower neighbours when the
				// opposite corner cell is inside.
				int vl = 0;
				// If point does not belong to area, the maximum square has zero length on one edge
				if (xyPlaneExistance[xi][yi]) {
					// First index always contains one
					if (xi == 0 || yi == 0) {
						vl = 1;
					} else {
						// If there is a bigger squared on the diagonal, use it as a base
						vl = Math.min(xyMtxSquareEdges[xi - 1][yi], xyMtxSquareEdges[xi][yi - 1]);
						if (xyPlaneExistance[xi - vl][yi - vl]) {
							++vl;
						}
					}
				}

				xyMtxSquareEdges[xi][yi] = vl;
				// Ties with the current best size (>=) are compared on position: a larger square
				// always wins, and an equal one wins only when its rounded Manhattan distance to
				// the target is smaller.
				if (vl >= maxSquareEdge) {
					// Use previous descriptor to find the largest square centered
					double dsc = Math.abs(xi - horizontalCenterCoef * vl - ratioX) + Math.abs(yi - verticalCenterCoef * vl -
						ratioY);
					dsc = Math.round(dsc);
					if (vl > maxSquareEdge || dsc < prevMazSqrDsc) {
						xDsc = xi;
						yDsc = yi;
						prevMazSqrDsc = dsc;
						maxSquareEdge = vl;
					}
				}
			}
		}

		// Grid to coordinates: the best square ends at cell xDsc, so it starts maxSquareEdge - 1
		// cells earlier. Example: xDsc 9 with edge 3 covers cells 7..9, so minX is offset by 7 *
		// xSpacing and the width is 3 * xSpacing. An area too thin to give any grid rows ends here
		// with null.
		if (maxSquareEdge > 0) {
			// Convert the grid square back to coordinates
			double minX = boundingBox.getMinX() + xSpacing * (xDsc - maxSquareEdge + 1);
			double minY = boundingBox.getMinY() + ySpacing * (yDsc - maxSquareEdge + 1);
			return new Rectangle2D.Double(minX, minY, maxSquareEdge * xSpacing, maxSquareEdge
				* ySpacing);
		}
	
		// No rectangle could be inscribed
		return null;

	}

	// **************************************
	// //////////////////////////////////////
	// Instance specific Getters & Setters for various caches
	// //////////////////////////////////////
	// **************************************

	/**
	 * Returns the container used to create the given footprint representations.
	 * 
	 * @param entity An entity.
	 * @return The container.
	 */
	public SMCFootprintContainer getContainer(Entity entity)
	{
		SMCFootprintContainer container = null;
		synchronized (containerCache) {
			container = containerCache.get(entity);
			// Created while the lock is held, so callers for other entities wait until creation
			// finishes; each entity is created at most once until the cache is cleared.
			if (container == null) {
				container = SMCFootprintContainer.create(entity, false);
				containerCache.put(entity, container);
			}
		}

		return container;
	}

	/**
	 * Returns the door and window container used to create the given footprint representations.
	 * 
	 * @param entity An entity.
	 * @return The container.
	 */
	public SMCFootprintContainer getDoorWindowContainer(Entity entity)
	{
		SMCFootprintContainer container = null;
		synchronized (doorWindowContainerCache) {
			container = doorWindowContainerCache.get(entity);
			if (container == null) {
				// The true flag builds the door and window variant, kept in its own map so the two
				// kinds never share an entry.
				container = SMCFootprintContainer.create(entity, true);
				doorWindowContainerCache.put(entity, container);
			}
		}

		return container;
	}
}
