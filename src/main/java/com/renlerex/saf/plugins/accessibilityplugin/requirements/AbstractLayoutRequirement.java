package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.SolidOperation;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.saf.plugins.accessibilityplugin.AccessibilityPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;

/**
 * Base for requirements that check a search area around a component against neighbouring
 * components. The bounds, polygon buffer and related-entity set are static, so every instance
 * shares them.
 */
@ExtensionInterface
public abstract class AbstractLayoutRequirement
		implements LayoutRequirement
{
	private static final long serialVersionUID = -1160497452537302821L;
	/**
	 * Shared scratch list. check fills, reads and clears it while holding its lock, and
	 * isReal3dIntersection overwrites it.
	 */
	private static final ArrayList<Point[]> polygonBuffer = new ArrayList<Point[]>();
	/**
	 * minBound's monitor guards both bound points.
	 */
	private static final Point maxBound = new Point();
	private static final Point minBound = new Point();
	private double horizontalTolerance = 20.0d;
	/**
	 * Zero means the checked component's own height is used; see getRequirementHeight.
	 */
	private double height = 1500.0d;
	private static final HashSet<SEntity> relatedEntities = new HashSet<SEntity>();
	
	protected AbstractLayoutRequirement()
	{
		setHorizontalTolerance(20d);
	}

	protected AbstractLayoutRequirement(AbstractLayoutRequirement template)
	{
		this.setHorizontalTolerance(template.getHorizontalTolerance());
		// Copies the raw field, so a zero (component-derived) height stays zero in the copy.
		this.setRequirementHeight(template.height);
	}
	
	@Override
	public RequirementViolation check(IComponent component)
	{
		return check(component, getRequirementFootPrint(component));
	}

	/**
	 * Returns null when the search area is empty, when the vertical range is empty or inverted, or
	 * when no neighbour qualifies. Otherwise it returns one violation that lists every qualifying
	 * neighbour.
	 */
	public RequirementViolation check(IComponent component, Area searchArea)
	{
		RequirementViolation rSum = null;

		if (!searchArea.isEmpty())
		{
			double minz, maxz;

			IComponent[] intersectingComponentArray;

			synchronized (minBound)
			{
				// Get the bounds for the search area and set the bottom and top elevations.
				// NOTE: It is possible, that the bottom containerElevation is greater than
				// the top containerElevation.
				// In this case no score change is necessary.
				LayoutPlugin.getBounds(searchArea, minBound, maxBound);
				minBound.z = getGlobalBottomElevationWithTolerance(component);
				maxBound.z = getGlobalTopElevationWithTolerance(component);

				// Example: requirement height 0 and a component of zero thickness give equal z
				// values, so no search is made.
				if (maxBound.z > minBound.z)
				{
					intersectingComponentArray = ModelSearchTreePlugin.getInstance().search(minBound,
							maxBound, 0.0d);

					// Copied to locals so the shared bounds are released before the candidate
					// loop.
					maxz = maxBound.z;
					minz = minBound.z;
				}
				else
				{
					return rSum;
				}
			}

			ArrayList<ViolatingComponent> violations = new ArrayList<ViolatingComponent>();

			// Check whether the element is too close to some of the adjacent elements.
			for (IComponent intersectingComponent: intersectingComponentArray)
			{
				// Can't check against oneself, and, skip the component if it is not a
				// violating component. Skipping the component here is potentially less wasteful
				// than computing the geometric intersection for non-violating components.
				if ((intersectingComponent != component) && isViolatingComponent(component, intersectingComponent))
				{
					// Check the elevations of the intersection.
					// If the elevation ranges between the considered component and the
					// candidate intersecting components are intersecting, the
					// XY intersection is of importance.

					double elevation2 = QtoUtils.getTopElevation((SEntity) intersectingComponent, false);
					double elevation1 = QtoUtils.getBottomElevation((SEntity) intersectingComponent, false);

					// Overlap of the two vertical ranges. Example: search 20..1520 and candidate
					// 1600..2000 give 1520 - 1600 = -80, so the candidate is skipped. A candidate
					// at 1520..2000 gives 0 and is kept.
					double volume = Math.min(maxz, elevation2) - Math.max(minz, elevation1);

					// NOTE: if volume == 0.0 then it's just an edge-adjacency
					// so there is no 3d-intersection => just use the 2d-intersection
					if (volume < 0.0d)
					{
						continue;
					}

					// Fetch the intersection area (global horizontal plane intersection).
					Area intersection = getIntersectionArea(component, intersectingComponent,
							searchArea);

					if (!intersection.isEmpty())
					{
						synchronized (polygonBuffer)
						{
							LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();
							boolean overMinLength = false;

							// Check the length of the intersection is at least the horizontalTolerance.
							// Passage below the door should not count as an intersection.
							// NOTE: use a 10mm tolerance to accommodate for rounding errors when
							// splitting lines etc.
							LayoutPlugin.areaToPolygons(intersection, polygonBuffer, null);
							LayoutPlugin.removePolygons(polygonBuffer, 10.0d);

							ViolatingIntersectionComponent vcIntersection = new ViolatingIntersectionComponent(
									intersectingComponent);

							for (Point[] points: polygonBuffer)
							{
								Point[] boxPoints = GeomUtils.minimumAreaBoundingBox2d(points);
								Point[] shortSide = RotatingCalipers.getShorterBoundingBoxSegment(boxPoints);

								double length = GeomUtils2D.length(shortSide[0], shortSide[1]);

								// The difference is rounded in the current length format, so a
								// short side that matches the tolerance within rounding does not
								// count. Example: tolerance 20 and short side 25 leave 5, which is
								// over the limit.
								boolean polygonOverMinLength = (format.getRoundedInternalValue(length - getHorizontalTolerance()) > 0.0d);
								overMinLength |= polygonOverMinLength;

								if (polygonOverMinLength)
								{
									// The calipers algorithm is not very robust, so
									// check the length first and add
									// the bbox only in case we have violations
									vcIntersection.addBoundingBox(boxPoints);
								}
							}

							// Called only after the polygon loop, because it overwrites
							// polygonBuffer. The clear below then empties what it left.
							if (overMinLength && isReal3dIntersection(searchArea, intersectingComponent,
									minz, maxz))
							{
								violations.add(vcIntersection);
							}

							polygonBuffer.clear();
						}
					}
				}
			}

			String violationDescription = createViolationDescription(component);

			if (!violations.isEmpty())
			{
				rSum = createRequirementViolation(component, violations, violationDescription);
			}
		}

		return rSum;
	}
	
	protected boolean isReal3dIntersection(Area searchArea, IComponent intersectingComponent,
			double minz, double maxz)
	{
		// Replaces the shared buffer's content with the search-area polygons.
		polygonBuffer.clear();
		LayoutPlugin.areaToPolygons(searchArea, polygonBuffer, null);
		// The two points span minz to maxz for the extrusion.
		Point3d[] normal = new Point3d[]{new Point(0, 0, minz), new Point(0, 0, maxz)};
		// Check the intersection of all the related components of the intersecting component.
		// This catches the situation than a door frame occludes the passage below.
		SEntity container = (SEntity) intersectingComponent;
		relatedEntities.clear();
		// Optimization
		if (container.getGeometry() != null)
		{
			relatedEntities.add(container);
		}
		else
		{
			container.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE,
					relatedEntities);
		}
		for (SEntity decomposedEntity: relatedEntities)
		{
			PolygonBrep doorBrep = new PolygonBrep(decomposedEntity);
			for (Point[] polygon: polygonBuffer)
			{
				// Compute the 3d intersection between the reduced area
				// and the door/window brep.
				GeometryArray solid = GeometryFactory.getInstance().createExtrusion(polygon, null,
						normal);
				PolygonBrep solidBrep = new PolygonBrep(solid, null);

				// Stops at the first non-empty solid overlap.
				if (SolidOperation.intersection(solidBrep, doorBrep).getNumberOfPolygons() > 0)
				{
					return true;
				}
			}
		}
		relatedEntities.clear();
		return false;
	}

	protected RequirementViolation createRequirementViolation(
			IComponent component,
			Collection<ViolatingComponent> violations,
			String violationDescription)
	{
		return new RequirementViolation(component, violations, violationDescription);
	}

	protected abstract String createViolationDescription(IComponent component);

	/**
	 * Computes the global footprint intersection between the two adjacent components.
	 * The first given component is the selected component, for the second one can be
	 * an arbitrary adjacent component (or a selected component in case of bidirectional checking).
	 * 
	 * If the search area is given, it will guide the clipping.
	 * 
	 * @param component1
	 * @param component2
	 * @param searchArea
	 * @return geometric area representing the footprint intersection in XY plane.
	 */
	@Override
	public Area getIntersectionArea(IComponent component1, IComponent component2, Area searchArea)
	{
		Area intersection;

		// An empty search area yields a new empty Area, never null.
		if (!searchArea.isEmpty())
		{
			// This should be always between adjacent components, so there is always
			// only one component that governs the parameters of the checking.

			// Get the original intersection first.
			intersection = LayoutPlugin.getAreaCopy(component2);
			intersection.intersect(searchArea);

			// If much is left of the intersection, and it is a wall, we have to check
			// if there is something protruding.

			if ((component2 instanceof SWall) && !intersection.isEmpty())
			{
				double bottomHeight = getGlobalBottomElevation(component1);
				double topHeight = bottomHeight + getRequirementHeight(component1);
				Area openingVolumes = AccessibilityPlugin.getOpeningsArea(component2,
						bottomHeight + getBottomTolerance(), topHeight, getBottomTolerance() * 2d, false);

				// Clip the intersected area with the ones that feel are protruded.
				// We use a 2*tolerance here to account relevant protrudings over the tolerance.
				intersection.subtract(openingVolumes);
			}
		}
		else
		{
			intersection = new Area();
		}

		return intersection;
	}

	public void setHorizontalTolerance(double horizontalTolerance)
	{
		this.horizontalTolerance = horizontalTolerance;
	}
	
	/**
	 * Returns the light horizontal tolerance of corridor.
	 * 
	 * @return horizontal tolerance the light horizontal tolerance of corridor.
	 */
	@Override
	public double getHorizontalTolerance()
	{
		return horizontalTolerance;
	}

	/**
	 * Returns the global bottom elevation for the specified entity (using QtoUtils).
	 * 
	 * @param component the component to get the elevation for.
	 * @return the global bottom elevation of the checked component.
	 */
	@Override
	public double getGlobalBottomElevation(IComponent component)
	{
		return QtoUtils.getBottomElevation((SEntity) component, false);
	}

	/**
	 * Computes the global bottom elevation of the component together with the vertical tolerance.
	 * 
	 * @param component the component to get the elevation for.
	 * @return the global floor elevation of the checked component.
	 */
	public double getGlobalBottomElevationWithTolerance(IComponent component)
	{
		return getGlobalBottomElevation(component) + getBottomTolerance();
	}

	/**
	 * Computes the global top elevation including the vertical tolerance.
	 * 
	 * @param component the component to get the elevation for.
	 * @return elevation of component + tolerance + requirement height.
	 */
	public double getGlobalTopElevationWithTolerance(IComponent component)
	{
		return getGlobalBottomElevationWithTolerance(component)
				+ getRequirementHeight(component);
	}

	/**
	 * Returns the corridor height.
	 * 
	 * @param component the component to get the height for.
	 * @return the corridor height.
	 */
	@Override
	public double getRequirementHeight(IComponent component)
	{
		// Example: height 0 with top 2100 and bottom 0 gives 2100.
		if (height == 0d)
		{
			return QtoUtils.getTopElevation((SEntity) component, false)
					- QtoUtils.getBottomElevation((SEntity) component, false);
		}
		else
		{
			return height;
		}
	}

	public void setRequirementHeight(double height)
	{
		this.height = height;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		long temp;
		// Same mixing as Double.hashCode, consistent with equals comparing bit patterns.
		temp = Double.doubleToLongBits(height);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(horizontalTolerance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so instances of different subclasses never compare
		// equal.
		if (getClass() != obj.getClass())
			return false;
		AbstractLayoutRequirement other = (AbstractLayoutRequirement) obj;
		// Comparing bits makes NaN equal NaN and makes 0.0 differ from -0.0.
		if (Double.doubleToLongBits(height) != Double.doubleToLongBits(other.height))
			return false;
		if (Double.doubleToLongBits(horizontalTolerance) != Double
				.doubleToLongBits(other.horizontalTolerance))
			return false;
		return true;
	}
}
