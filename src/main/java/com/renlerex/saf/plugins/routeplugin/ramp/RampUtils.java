/*
 * Builds a reduced model of a ramp from an element's triangle geometry and adds it to a route
 * graph. createRampProperties either recurses into decomposed parts, when the element has no
 * triangles, or collects upward-facing planar faces into 2D areas. Where two areas overlap, only
 * the higher face is kept. It then classifies each remaining face by slope as a landing or a
 * flight, sorts them by elevation and attaches railings by footprint overlap. addRampToGraph takes
 * the RampProperties from RoutePlugin and turns each flight into a bottom-to-top edge whose ends
 * snap to known elevations. It links consecutive flights through a landing centroid and ties every
 * endpoint to one shared vertical vertex.
 */
package com.renlerex.saf.plugins.routeplugin.ramp;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.PlaneArea;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.routeplugin.HandrailElement;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementLanding;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraph;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RoutePoint;
import com.renlerex.saf.plugins.routeplugin.graph.VerticalEdge;
import com.renlerex.saf.plugins.routeplugin.graph.VerticalVertex;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.buildingelement.HandrailInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Vector3d;

/**
 * Utility class for creating minimal representations of ramps, to be used in the graph analysis.
 */
@ExtensionInterface
public class RampUtils
{

	/**
	 * Comparator for sorting in ascending elevation order.
	 */
	private static final ElevationComparator elevationComparator = new ElevationComparator();

	/**
	 * Comparator for sorting points in ascending z order.
	 */
	private static final ZComparator zComparator = new ZComparator();

	/**
	 * A hard-coded up direction.
	 */
	private static final Vector3d upVector = new Vector3d(0, 0, 1);

	/**
	 * Builds the ramp properties using the given set of aggregated elements.
	 */
	private RampProperties buildRampProperties(Collection<SElement> aggregateElements)
	{
		// Stays null when there are no parts or no part yields a flight or landing; railings alone
		// never produce properties.
		RampProperties rampProperties = null;
		if (!aggregateElements.isEmpty())
		{
			ArrayList<VerticalAccessElement> accessElements = new ArrayList<>();
			ArrayList<HandrailElement> handrailElements = new ArrayList<>();

			for (SElement aggregateElement : aggregateElements)
			{
				// Mutual recursion: createRampProperties calls back into this method for parts
				// that themselves have no triangles, so nested decompositions are flattened into
				// one element list.
				RampProperties aggregateRampProperties = createRampProperties(aggregateElement);
				if (aggregateRampProperties != null)
				{
					VerticalAccessElement[] aggregateElementsArray = aggregateRampProperties.getElements();
					for (int i = 0; i < aggregateElementsArray.length; i++)
					{
						accessElements.add(aggregateElementsArray[i]);
					}
				} else if (aggregateElement instanceof SRailing)
				{
					SRailing railing = (SRailing)aggregateElement;
					double railingHeight = railing.height.getDoubleValue();
					// Railings with a height in the range (0, 300] are skipped here.
					if ((railingHeight <= 0) || (railingHeight > 300))
					{
						// Kept railings have a height of zero or less, or above 300, e.g. 350.
						Point[] points = LayoutPlugin.getFootprint(railing);
						PolygonBrep brep = new PolygonBrep(railing);
						HandrailElement hrElement = new HandrailElement(points, railingHeight, brep);
						handrailElements.add(hrElement);
					}
				}
			}
			if (!accessElements.isEmpty())
			{
				// Sort elements according to elevation
				Collections.sort(accessElements, elevationComparator);

				// Railings are attached only after construction, because attachHandrails reads
				// them back from the properties and needs the elements already sorted.
				rampProperties = new RampProperties(accessElements, handrailElements);
				attachHandrails(rampProperties);
			}
		}

		return rampProperties;
	}

	/**
	 * Tries to attach the handrails to the ramp and sets the handrail side to flights based on
	 * that.
	 */
	private void attachHandrails(RampProperties rampProperties)
	{
		HandrailElement[] handrailElements = rampProperties.getRailings();
		// Without railings, flights and landings keep whatever handrail lists they already had.
		if (handrailElements == null || handrailElements.length == 0)
		{
			return;
		}

		VerticalAccessElement[] subElements = rampProperties.getElements();

		for (VerticalAccessElement subElement : subElements)
		{
			if (subElement instanceof RampFlight)
			{
				RampFlight rampFlight = (RampFlight)subElement;
				attachHandrailsToFlight(rampFlight, handrailElements);
			} else if (subElement instanceof VerticalAccessElementLanding)
			{
				VerticalAccessElementLanding landingSlab = (VerticalAccessElementLanding)subElement;
				// Landings only collect overlapping railings; no handrail side is assigned for
				// them.
				attachHandrailsToLanding(landingSlab, handrailElements);
			}
		}
	}

	/**
	 * Attaches the handrails to landings horizontally when the handrail footprint intersects them.
	 */
	private void attachHandrailsToLanding(VerticalAccessElementLanding landingSlab,
			HandrailElement[] handrailElements)
	{
		// Footprints are compared as 2D areas, so a railing overlapping a landing in plan is
		// attached regardless of its height.
		Area landingArea = LayoutPlugin.polygonToArea(landingSlab.getFootprintPoints());
		List<HandrailElement> elements = new ArrayList<>();
		for (HandrailElement element : handrailElements)
		{
			Area handrailElementArea = LayoutPlugin.polygonToArea(element.getFootprintPoints());

			if (intersects(landingArea, handrailElementArea))
			{
				elements.add(element);
			}
		}
		if (!elements.isEmpty())
		{
			// Set only when something overlaps, so an empty list never replaces an existing one.
			landingSlab.setHandrailElements(elements);
		}
	}

	/**
	 * Attaches the handrails to flights horizontally when the handrail footprint intersects them.
	 * Afterwards sets the handrail side for further inspection
	 */
	private void attachHandrailsToFlight(RampFlight rampFlight, HandrailElement[] handrailElements)
	{
		Vector3d walkingDirection = new Vector3d();
		{
			Vector3d bottomDir = rampFlight.getBottomDir();
			// The horizontal vector across the flight, perpendicular to the bottom edge direction,
			// is used as the offset direction for the side bands.
			walkingDirection.cross(bottomDir, upVector);
			if (!isPerpendicular(walkingDirection, bottomDir))
			{
				return;
			}
		}

		Point[] bottomPoints = rampFlight.getBottomSegmentPoints();
		Point[] topPoints = rampFlight.getTopSegmentPoints();

		// Index 0 of the bottom and top segments is paired as the left edge, and index 1 as the
		// right edge.
		Point[] leftSidePoints = new Point[]{bottomPoints[0], topPoints[0]};
		Point[] rightSidePoints = new Point[]{bottomPoints[1], topPoints[1]};

		// With a depth of 200 each band reaches 200 to both sides of its edge line, 400 wide in
		// total.
		Area leftSideArea = buildSideArea(leftSidePoints, walkingDirection, 200);
		Area rightSideArea = buildSideArea(rightSidePoints, walkingDirection, 200);

		List<HandrailElement> elements = new ArrayList<>();
		for (HandrailElement element : handrailElements)
		{
			Area handrailElementArea = LayoutPlugin.polygonToArea(element.getFootprintPoints());

			// True when the railing footprint overlaps the band, despite the variable name.
			boolean isLeftIntersectionEmpty = intersects(leftSideArea, handrailElementArea);
			boolean isRightIntersectionEmpty = intersects(rightSideArea, handrailElementArea);

			// A railing in only one band gets that side; one in both bands keeps its previous side
			// but is still attached.
			if (isLeftIntersectionEmpty && !isRightIntersectionEmpty)
			{
				element.setHandrailSide(HandrailInfo.HandrailSide.Left);
			} else if (!isLeftIntersectionEmpty && isRightIntersectionEmpty)
			{
				element.setHandrailSide(HandrailInfo.HandrailSide.Right);
			}

			if (isLeftIntersectionEmpty || isRightIntersectionEmpty)
			{
				// The side is set on the shared railing before it is copied, so the entry in the
				// ramp's railing array carries the same side.
				elements.add(new HandrailElement(element));
			}
		}
		if (!elements.isEmpty())
		{
			rampFlight.setHandrailElements(elements);
		}
	}

	private boolean isPerpendicular(Vector3d vec1, Vector3d vec2)
	{
		// The tolerance is absolute, and the vectors are not normalised, so the result depends on
		// their lengths.
		return Math.abs(vec1.dot(vec2)) < 0.001;
	}

	/**
	 * Builds an area with the given edge and direction and the construction depth.
	 */
	private Area buildSideArea(Point[] edgePoints, Vector3d direction, double constructionDepth)
	{
		// Corner order edge0+d, edge1+d, edge1-d, edge0-d gives a simple quadrilateral around the
		// edge.
		Point[] sidePoints = new Point[]{new Point(), new Point(), new Point(), new Point()};
		sidePoints[0].scaleAdd(constructionDepth, direction, edgePoints[0]);
		sidePoints[1].scaleAdd(constructionDepth, direction, edgePoints[1]);
		// Negates the caller's vector in place; the band spans both directions, so its shape is
		// unaffected, but the caller's vector comes back flipped.
		direction.negate();
		sidePoints[2].scaleAdd(constructionDepth, direction, edgePoints[1]);
		sidePoints[3].scaleAdd(constructionDepth, direction, edgePoints[0]);

		return LayoutPlugin.polygonToArea(sidePoints);
	}

	/**
	 * Calculates intersection area in 2D and determines if it is considered empty using the area
	 * precision of AWT.
	 */
	private boolean intersects(Area area1, Area area2)
	{
		// Area.intersect modifies its receiver, so the copy keeps the landing or side area intact
		// for the next railing.
		Area area1Clone = new Area(area1);
		area1Clone.intersect(area2);
		return !area1Clone.isEmpty();
	}

	/**
	 * Adds a region to list if it is not overlapping with any higher region in the list.
	 */
	private void addNonOverlappingRegion(ArrayList<PlaneRegion> regions, PlaneRegion region)
	{
		// True means the region is added; it becomes false only when a higher overlapping region
		// already exists.
		boolean findOverlap = true;
		Area area = region.area;
		double areaValue = LayoutPlugin.getArea(area);

		Iterator<PlaneRegion> it = regions.iterator();
		while (it.hasNext())
		{
			PlaneRegion pr = it.next();
			Area area2 = new Area(pr.area);
			area2.intersect(area);

			double threshold = 0.25;
			// The overlap is measured against the new region's own area, e.g. overlap 3 over area
			// 10 gives 0.3, which exceeds 0.25; the area is nonzero because findWalkableRegions
			// only passes regions above 0.25.
			if (LayoutPlugin.getArea(area2) / areaValue > threshold)
			{
				Point p1 = pr.planeArea.getPoint();
				Vector3d normal = pr.planeArea.getNormal();
				Point p2 = region.planeArea.getPoint();
				double pointPlaneDistance = GeomUtils.pointPlaneDistanceSigned(p2, p1, normal);
				// A positive signed distance puts the new region's point on the normal side of the
				// existing plane, i.e. above it for an upward-facing face.
				if (pointPlaneDistance > 0)
				{
					// The current is lower, replacing
					it.remove();
				} else
				{
					// Current region is covered by this region, don't add
					findOverlap = false;
				}
				// Only the first sufficiently overlapping region decides; later entries in the
				// list are not checked.
				break;
			}
		}

		if (findOverlap)
		{
			regions.add(region);
		}
	}

	/**
	 * Returns upward-facing, shallow faces of the slab as 2D areas, with lower faces that are
	 * mostly hidden by higher ones removed.
	 */
	private List<PlaneRegion> findWalkableRegions(SElement slab)
	{
		ArrayList<PlaneRegion> walkableRegions = new ArrayList<>();
		for (PlaneArea planeArea : PlaneArea.getPlaneAreas(slab, true))
		{
			if (isRampFace(planeArea))
			{
				Point point = planeArea.getPoint();
				Vector3d normal = planeArea.getNormal();
				// A plane area's extent is rebuilt from the actual triangles lying on it,
				// projected to a 2D Area.
				Area area = collectFaceArea(slab, point, normal);
				// Must have area to count as a separate region
				if (!area.isEmpty() && LayoutPlugin.getArea(area) > 0.25)
				{
					addNonOverlappingRegion(walkableRegions, new PlaneRegion(planeArea, area));
				}
			}
		}

		return walkableRegions;
	}

	/**
	 * Builds a profile area of the given element on the comparison plane.
	 */
	private static Area collectFaceArea(IComponent element,
			Point pointOnPlane,
			Vector3d planeNormal)
	{
		ArrayList<Area> profiles = new ArrayList<>();
		// Triangle coordinate buffer.
		Point[] coordBuffer = new Point[]{new Point(), new Point(), new Point()};
		// The three buffer points are refilled on each step, so each triangle's area is built
		// before the next call overwrites them.
		TriangleIterator it = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(element);
		// Create a flat profile for each triangle lying on the plane.
		while (it.hasNext())
		{
			it.next(coordBuffer[0], coordBuffer[1], coordBuffer[2]);
			double distance = 0.0;
			// Tolerance of the coplanarity test is the sum of each vertex-plane distance.
			for (Point p : coordBuffer)
			{
				distance += GeomUtils.pointPlaneDistance(p, pointOnPlane, planeNormal);
			}
			// A triangle counts as coplanar when its three vertex distances to the plane add up to
			// less than 1.0, e.g. 0.3 + 0.3 + 0.3.
			if (distance < 1.0)
			{
				profiles.add(LayoutPlugin.polygonToArea(coordBuffer));
			}
		}

		Area combinedProfile = new Area();
		// All coplanar triangles are merged into a single area, which may contain several disjoint
		// pieces.
		LayoutPlugin.areaUnion(combinedProfile, profiles);

		return combinedProfile;
	}

	/**
	 * Creates a {@link RampProperties} Object from an {@link SElement} which contains a ramp
	 * geometry.
	 */
	public RampProperties createRampProperties(SElement element)
	{
		RampProperties rampProperties = null;

		if (element instanceof SRailing)
		{
			// Rejects handrail car parts.
			return null;
		}

		// An element with triangles is analysed directly; its decomposed parts are then only
		// searched for railings.
		TriangleIterator ti = Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(element);
		if (!ti.hasNext())
		{
			// If there are no triangles, then the element is an aggregated element.
			List<SElement> aggregateElements = new ArrayList<>(element.getRelated(SDecomposes.class, true, SElement.class));
			rampProperties = buildRampProperties(aggregateElements);
		} else
		{
			List<PlaneRegion> walkableRegions = findWalkableRegions(element);

			ArrayList<VerticalAccessElement> accessElements = new ArrayList<>();

			if (!walkableRegions.isEmpty())
			{
				for (PlaneRegion planeRegion : walkableRegions)
				{
					PlaneArea planeArea = planeRegion.planeArea;

					Vector3d normal = planeArea.getNormal();
					Point point = planeArea.getPoint();

					// Calculate the slope.
					double slope = getSlope(planeArea);

					if (slope < 0.01)
					{
						// A landing uses only the largest polygon of its area, so any other
						// disjoint pieces are dropped.
						Point[] polygon = LayoutPlugin.getLargestPolygon(planeRegion.area, 0);
						if (polygon != null)
						{
							// The landing elevation is taken from the plane's reference point,
							// which is valid because the slope is below 0.01.
							accessElements.add(new VerticalAccessElementLanding(polygon, point.z));
						}
					} else
					{
						/*
						 * Flight of ramps require a rectangular footprint oriented in the walking
						 * direction.
						 */
						Point[] rectangle = LayoutPlugin.getMinumumAreaBoundingRectangle(planeRegion.area);

						// Project the rectangle corners vertically onto the plane.
						boolean status = true;
						Vector3d zVector = new Vector3d(0, 0, 1);
						for (Point p : rectangle)
						{
							// Each corner is moved along z onto the inclined plane, e.g. on a
							// plane rising 0.05 per unit along x, corners at x 0 and x 1000 get z
							// 0 and 50.
							p.z += GeomUtils.pointPlaneProjectedDistanceSigned(p, zVector, point, normal);
						}

						if (status)
						{
							// After sorting, the two lowest corners form the bottom segment and
							// the two highest the top segment; rectangle[0].z and rectangle[3].z
							// give the elevation range.
							Arrays.sort(rectangle, zComparator);
							double bottomElevation = rectangle[0].z;
							double topElevation = rectangle[rectangle.length - 1].z;

							// Corner heights are zeroed once the elevations are stored, so the
							// segment points stay in plan.
							for (Point p : rectangle)
							{
								p.z = 0.0;
							}

							Point[] bottomSegmentPoints = {rectangle[0], rectangle[1]};
							Point[] topSegmentPoints = {rectangle[2], rectangle[3]};

							RampFlight rampFlight =
									new RampFlight(bottomSegmentPoints,
											topSegmentPoints,
											bottomElevation,
											topElevation,
											slope);

							accessElements.add(rampFlight);
						}
					}
				}
			}

			if (!accessElements.isEmpty())
			{
				// Sort elements according to elevation
				Collections.sort(accessElements, elevationComparator);

				// Unlike buildRampProperties, railings found here are not filtered by height.
				List<HandrailElement> handrailElements = new ArrayList<>();
				List<SElement> decomposedCarparts =
						new ArrayList<>(element.getRelated(SDecomposes.class, true, SElement.class));
				for (SElement carpart : decomposedCarparts)
				{
					if (carpart instanceof SRailing)
					{
						SRailing srailing = (SRailing)carpart;
						// Uses the original footprint without transforming it to planar.
						double railingHeight = srailing.height.getDoubleValue();
						Point[] points = LayoutPlugin.getFootprint(srailing);
						PolygonBrep brep = new PolygonBrep(srailing);
						HandrailElement hrElement = new HandrailElement(points, railingHeight, brep);
						handrailElements.add(hrElement);
					}
				}

				rampProperties = new RampProperties(accessElements, handrailElements);
				attachHandrails(rampProperties);
			}
		}

		return rampProperties;
	}

	private double getSlope(PlaneArea planeArea)
	{
		Vector3d normal = planeArea.getNormal();
		return Math.sqrt(normal.x * normal.x + normal.y * normal.y) / normal.z;
	}

	private double snapToElevation(double elevation, List<Double> elevations, double maxSnapDistance)
	{
		double best = elevation;
		double minDist = Double.MAX_VALUE;
		for (int i = 0; i < elevations.size(); i++)
		{
			double currentLevelElevation = elevations.get(i);
			double dist = Math.abs(elevation - currentLevelElevation);
			// With equal distances the first level in the list wins because the comparison is
			// strict.
			if (dist < minDist && dist < maxSnapDistance)
			{
				minDist = dist;
				best = currentLevelElevation;
			}
		}

		return best;
	}

	/**
	 * Adds the ramp of the given element to a given route graph.
	 */
	public RouteEndPoint[] addRampToGraph(SElement element,
			Point location,
			List<Double> elevations,
			RouteGraph graph)
	{
		RouteEndPoint[] endPoints = null;
		ArrayList<RouteEndPoint> endPointsList = new ArrayList<>(elevations.size());

		RampProperties rampProperties = RoutePlugin.getInstance().getRampProperties(element);

		// Missing properties give an empty array, while fewer than two endpoints later give null.
		if (rampProperties == null)
		{
			return new RouteEndPoint[0];
		}

		IComponent[] elementArray = new IComponent[]{element};
		VerticalAccessElement[] elements = rampProperties.getElements();
		RouteEndPoint endpointOfPerviousFlight = null;
		RoutePoint midPointOfPrevious = null;

		// One vertex at the given location links all flight endpoints through vertical edges.
		VerticalVertex vertex = new VerticalVertex(location, element);
		for (int i = 0; i < elements.length; i++)
		{
			if (elements[i] instanceof RampFlight)
			{
				RampFlight flight = (RampFlight)elements[i];

				RouteEndPoint bottom = new RouteEndPoint(element, new Vector3d(flight.getBottomDir()), 3);
				RouteEndPoint top = new RouteEndPoint(element, new Vector3d(flight.getTopDir()), 3);
				Point[] bottomPoints = flight.getBottomSegmentPoints();
				Point[] topPoints = flight.getTopSegmentPoints();

				// Each endpoint sits at the midpoint of its segment, its height replaced below by
				// the snapped elevation.
				bottom.interpolate(bottomPoints[0], bottomPoints[1], 0.5);
				top.interpolate(topPoints[0], topPoints[1], 0.5);

				// Snap collected endpoints to the closest elevations
				bottom.z = snapToElevation(flight.getBottomElevation(), elevations, 500.0);
				// The snapping limit of 500 leaves an elevation with no level within that distance
				// as computed.
				top.z = snapToElevation(flight.getTopElevation(), elevations, 500.0);

				endPointsList.add(bottom);
				endPointsList.add(top);

				RouteEdge[] edges = {new RouteEdge(bottom, top, 1)};
				graph.addEdge(new RouteGraphEdge(bottom, top, edges, elementArray));

				graph.addEdge(new VerticalEdge(vertex, bottom));
				graph.addEdge(new VerticalEdge(vertex, top));

				// In case of a ramp with a landing, connect the bottom of the current inclined flight to
				// the top of the previous one.
				if (endpointOfPerviousFlight != null && midPointOfPrevious != null)
				{
					// The link goes previous flight's top, then landing centroid, then this
					// flight's bottom; two flights with no landing between them get no such link.
					RouteEdge[] edges2 = {new RouteEdge(new RoutePoint(endpointOfPerviousFlight), midPointOfPrevious, 1),
							new RouteEdge(midPointOfPrevious, new RoutePoint(bottom), 1)};
					graph.addEdge(new RouteGraphEdge(endpointOfPerviousFlight, bottom, edges2, elementArray));
					// Cleared so one landing links only one pair; a landing seen before the first
					// flight stays stored until used by the second flight or replaced.
					midPointOfPrevious = null;
				}
				endpointOfPerviousFlight = top;

			} else if (elements[i] instanceof VerticalAccessElementLanding)
			{
				VerticalAccessElementLanding landing = (VerticalAccessElementLanding)elements[i];
				Point[] points = landing.getFootprintPoints();
				// The centroid is computed in plan, and its height is then set from the landing
				// elevation.
				RoutePoint midpoint = new RoutePoint(0.0, 0.0, 0.0);
				GeomUtils2D.polygonCentroid(points, midpoint);
				midpoint.z = landing.getElevation();

				// Store for the time an inclined flight is found
				midPointOfPrevious = midpoint;
			}
		}

		// A ramp made only of landings yields no endpoints and returns null.
		if (endPointsList.size() > 1)
		{
			endPoints = endPointsList.toArray(new RouteEndPoint[endPointsList.size()]);
		}

		return endPoints;
	}

	private static boolean isRampFace(PlaneArea planeArea)
	{
		// Give some size to the region
		double thresholdArea = 500.0;
		// The face area must exceed 500 squared, i.e. 250000.
		if (planeArea.getArea() > (thresholdArea * thresholdArea))
		{
			Vector3d normal = planeArea.getNormal();
			// Must be reasonably horizontal
			if (normal.z > 0.001)
			{
				// Ensure a maximum angle from the horizontal plane.
				double tanValue = Math.sqrt(normal.x * normal.x + normal.y * normal.y) / normal.z;
				double maxInclination = 0.5;
				// A tangent of at most 0.5 limits the incline to about 26.6 degrees; e.g. normal
				// (0.4, 0, 0.9165) gives about 0.436 and is accepted.
				if (tanValue <= maxInclination)
				{
					return true;
				}

			}
		}
		return false;
	}

	private static class ZComparator implements Comparator<Point>
	{

		@Override
		public int compare(Point p1, Point p2)
		{
			// Null points compare equal to anything, so they keep their relative order within the
			// stable sort.
			if (p1 == null || p2 == null)
			{
				return 0;
			}

			return Double.compare(p1.z, p2.z);
		}
	}

	/**
	 * Compares RampFlights and VerticalAccessElementLandings based on the elevation.
	 */
	private static class ElevationComparator implements Comparator<VerticalAccessElement>
	{

		@Override
		public int compare(VerticalAccessElement e1, VerticalAccessElement e2)
		{
			double e1Elevation = 0.0;

			if (e1 instanceof RampFlight)
			{
				RampFlight flight = (RampFlight)e1;
				// A flight sorts by its mid elevation, e.g. 0 to 600 sorts at 300, between
				// landings at 0 and 600; other element types sort at 0.0.
				e1Elevation = 0.5 * (flight.getBottomElevation() + flight.getTopElevation());
			} else if (e1 instanceof VerticalAccessElementLanding)
			{
				VerticalAccessElementLanding landing = (VerticalAccessElementLanding)e1;
				e1Elevation = landing.getElevation();
			}

			double e2Elevation = 0.0;

			if (e2 instanceof RampFlight)
			{
				RampFlight flight = (RampFlight)e2;
				e2Elevation = 0.5 * (flight.getBottomElevation() + flight.getTopElevation());
			} else if (e2 instanceof VerticalAccessElementLanding)
			{
				VerticalAccessElementLanding landing = (VerticalAccessElementLanding)e2;
				e2Elevation = landing.getElevation();
			}

			return Double.compare(e1Elevation, e2Elevation);
		}
	}

	/**
	 * Pairs a detected plane with the 2D area of the triangles lying on it, so overlap tests and
	 * plane-distance tests can use both.
	 */
	private static class PlaneRegion
	{
		private final PlaneArea planeArea;
		private final Area area;

		private PlaneRegion(PlaneArea planeArea, Area area)
		{
			this.planeArea = planeArea;
			this.area = area;
		}
	}
}
