package com.renlerex.saf.plugins.accessibilityplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCurtainWall;
import com.renlerex.sae.renlerex.construction.SFurniture;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SLightFixture;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Class to provide accessible spaces in the building.
 *
 */
@ExtensionInterface
public class AccessibleArea 
{
	/**
	 * Cache for calculated accessible areas.
	 */
	private WeakHashMap accessibleAreaCache = new WeakHashMap();
	
	/**
	 * Cache for calculated Circle areas.
	 */
	private WeakHashMap<SSpace,Circle> largestCircleCache = new WeakHashMap<SSpace,Circle>();
	
  /**
   * The calculated accessible area.
   */
	private ImmutableArea accessibleArea;
	
 /**
  * The space to calculate the accessible area of.
  */
	private final SSpace space;
	
 /**
  * Obstacles which are taken into account when calculating the free area are stored into this set. 
  */
	private HashSet<SEntity> obstacles;
	
	/**
	 * Only components of these types are returned by the obstacle search.
	 */
	private final static Class<? extends SEntity>[] obstacleTypes = new Class[] {
			SObject.class,	
			SFurniture.class,	
			SLightFixture.class,	
			SColumn.class,
			SDistributionElement.class,
			SWall.class,
			SSlab.class };
	
	  /** Tolerance parameter */
  public static final double CORNER_TOLERANCE = 2.0;
	
  /**
   * Largest circle of this space
   */
  private Circle largestCircle = null;
 
	
	/**
	 * Constructs AccessibleSpace for the given space, calculating the accessible area.
	 *  
	 * @param space the space for which this AccessibleSpace is created.
	 */
	public AccessibleArea(SSpace space) 
	{
		this.space = space;
		computeAccessibleArea(space);
	}
	
	/**
	 * Calculates the free area (=accessible area) for the given space.
	 * Obstacle components found within the bounds of the space are collected,
	 * their areas are subtracted from the area of the space and small polygons
	 * are removed from the remaining area.
	 *  
	 * @param sspace the space for which this AccessibleSpace is created.
	 */
	private void computeAccessibleArea(SSpace sspace) 
	{
		// The merged space's area is used, so the accessible area covers every space in the merge
		// and not just the given one.
		Area spaceArea = RoutePlugin.getInstance().getMergedSpace(sspace).getArea();
		Area availableArea = new Area(spaceArea);
		obstacles = new HashSet<SEntity>();		
    
    // Search for obstacle components within the bounds of the space.
		Rectangle clipRect = spaceArea.getBounds();      
		ModelSearchTreePlugin modelSearchTreePlugin = ModelSearchTreePlugin.getInstance();	

    // Sweep range in z-dimension for overlapping objects:
		Point min = new Point();		
		Point max = new Point();	
		modelSearchTreePlugin.getBounds(sspace,min,max);		
		double spaceMinZ = min.z;
		double spaceMaxZ = max.z;
		// Candidates must intersect the band from 100 to 1500 above the space bottom within the
		// plan bounds of the space. Components lying entirely below or above that band are never
		// found.
		min.set( clipRect.getMinX(), clipRect.getMinY(), spaceMinZ + 100.0 );
		max.set( clipRect.getMaxX(), clipRect.getMaxY(), spaceMinZ + 1500.0 );
				
		IComponent[] components = modelSearchTreePlugin.search(min,max,obstacleTypes,0.0);
    
		double spaceArea_ = LayoutPlugin.getArea(spaceArea);
		ArrayList obstacleAreas = new ArrayList();
		// For a space with zero area no obstacles are collected or subtracted.
		if (spaceArea_ > 0) {
			for ( int i = 0; i < components.length; i++ ) {	
				Area polyArea = LayoutPlugin.getAreaCopy(components[i]);
				// Each candidate is clipped to the space, so only its part inside the space can
				// become an obstacle.
				polyArea.intersect(spaceArea);
        if ( polyArea.isEmpty() ) {
          continue;
        }
				if (isObstacle(components[i], polyArea, spaceArea_, spaceMinZ, spaceMaxZ)) {
          // Passable openings in walls are not part of the obstacle.
					if ( components[i] instanceof SWall ) {
						// Wall openings spanning nearly all of the 0..1800 band above the floor,
						// with under 40 left over, are cut out of the wall. Filled openings are
						// excluded here, so they stay part of the wall.
						Area middleOfWall = AccessibilityPlugin.getOpeningsArea(components[i], spaceMinZ, spaceMinZ+1800, 40, false);
 						polyArea.subtract(middleOfWall);
					}

					obstacles.add((SEntity)components[i]);
					obstacleAreas.add(polyArea);					
				}
			}

			// Now that the obstacles are known, we can calculate the accessible area of the space of interest.
			Area result = new Area();						
			// All obstacle areas are unioned first and then subtracted from the space in a single
			// step.
			LayoutPlugin.areaUnion(result,obstacleAreas);		
			availableArea.subtract(result);
		}		

		// Remove small polygons from the remaining area.
		LayoutPlugin.removePolygons(availableArea,100,100);
    
    // Set-calculated accessible area:
		accessibleArea = new ImmutableArea(availableArea);
	}
	
	
	/**
	 * Decides whether the component is an obstacle.
	 * 
	 * @param component the potential obstacle
	 * @param polyArea the area of the component within the space
	 * @param spaceArea the area of the space
	 * @param minZ the bottom of the space
	 * @param maxZ the top of the space
	 */
	protected boolean isObstacle( IComponent component, Area polyArea, double spaceArea, double minZ, double maxZ ) {
		boolean isObstacle = false;
		
		double polyArea_ = LayoutPlugin.getArea(polyArea);
		
		// A component covering 90 percent or more of the space in plan is never an obstacle. For
		// example, 9.5 of a 10 area gives 0.95.
		if ( (polyArea_/spaceArea) < 0.9 ) {
			if (component instanceof SSlab) {
				ModelSearchTreePlugin modelSearchTreePlugin = ModelSearchTreePlugin.getInstance();
				Point min = new Point();		
				Point max = new Point();	
				modelSearchTreePlugin.getBounds(component,min,max);
				double outlineMaxZ = max.z;	
				
				// A slab counts only when its top lies less than 2300 below the top of the space.
				if (maxZ - outlineMaxZ < 2300.0) {				
					// The slab is a slab above the space and should be taken into account as an obstacle
					isObstacle = true;
				}
			}
			else if (component instanceof SCurtainWall) {
			  // Curtain walls are never obstacles.
			  isObstacle = false;
			} else if ( polyArea_ > 0.0009 ) {
				Point[] boundsCorners = RotatingCalipers.getShorterBoundingBoxSegment(LayoutPlugin.getMinumumAreaBoundingRectangle(polyArea));
				// The shorter side of the minimum-area bounding rectangle must exceed 30, compared
				// squared against 900. A 20 by 500 footprint gives 400 and is not an obstacle.
				if ( boundsCorners[0].distanceSquared(boundsCorners[1]) > 900.0 ) {
					isObstacle = true;
				}
			}
		}
		
		return isObstacle;				
	}
	
	/**
	 * Returns the area of the merged space for which the accessible area has been calculated.
	 * 
	 * @return area of the merged space
	 */
	public Area getMergedArea() {
		return RoutePlugin.getInstance().getMergedSpace(space).getArea();
	}
	
	/**
	 * Returns the SSpaces based on which this AccessibleSpace has been calculated.
	 * @return the corresponding SSpaces.
	 */
	public Collection<SSpace> getSpaces() {
		return RoutePlugin.getInstance().getMergedSpace(space).getSpaces();
	}
	
	/**
	 * Returns the obstacles that have been taken into account upon the calculation of the accessible area.
	 * 
	 * @return Set containing the obstacles.
	 */
	public Set<SEntity> getObstacles() {
		return obstacles;
	}
	
	/**
	 * Returns the accessible area of given space (=free area which is not occupied by obstacles)	 
	 * 
	 * @return accessible area
	 */
	public ImmutableArea getAccessibleArea() {
		return accessibleArea;
	}	
	
	
	/**
	 * Retrieves the accessible area for given item size. To be used, for example, 
	 * when finding routes with the given item size. If there isn't yet such existing info, 
	 * calculates the accessible area for the given item size. 
	 * 
	 * @param space the space the accessible area is limited to
	 * @param itemWidth the width of the item
	 * @return the accessible area for the item within the space
	 */
	public ImmutableArea getAccessibleArea(SSpace space, double itemWidth) {
		// The space-specific key and the plain Double key share one map. A CacheKey never equals a
		// Double, so the two lookups cannot collide.
		CacheKey key = new CacheKey(space,itemWidth);
		ImmutableArea accessibleAreaForItemWidth = (ImmutableArea)accessibleAreaCache.get(key);
		if (accessibleAreaForItemWidth == null) {		
			Area availableArea = new Area(getAccessibleArea());
			Area mergedArea = LayoutPlugin.getArea(space);
			availableArea.intersect(mergedArea);
			// Shrinking by half the item width leaves the region where the centre of an item of
			// that width fits. A width of 900 shrinks each edge by 450.
			LayoutPlugin.resizeArea(availableArea,-0.5*itemWidth, CORNER_TOLERANCE);				
			LayoutPlugin.removePolygons(availableArea,100,100);
			accessibleAreaForItemWidth = new ImmutableArea(availableArea);
			accessibleAreaCache.put(key, accessibleAreaForItemWidth);
		}
		return accessibleAreaForItemWidth;
		
	}
	
	/**
	 * Retrieves the accessible area for given item size. To be used, for example, 
	 * when finding routes with the given item size. If there isn't yet such existing info, 
	 * calculates the accessible area for the given item size. 
	 * 
	 * @param itemWidth the width of the item
	 * @return the accessible area for the item
	 */
	public ImmutableArea getAccessibleArea(double itemWidth) {
		Double key = new Double(itemWidth);
		ImmutableArea accessibleAreaForItemWidth = (ImmutableArea)accessibleAreaCache.get(key);
		if (accessibleAreaForItemWidth == null) {		
			Area availableArea = new Area(getAccessibleArea());
			LayoutPlugin.resizeArea(availableArea,-0.5*itemWidth, CORNER_TOLERANCE);				
			LayoutPlugin.removePolygons(availableArea,100,100);
			accessibleAreaForItemWidth = new ImmutableArea(availableArea);
			accessibleAreaCache.put(key, accessibleAreaForItemWidth);
		}
		return accessibleAreaForItemWidth;
		
	}
	
  /**
   * Represents cache key. Used to store and retrieve accessible area (for space, clearance depth)
   *
   */
  private static class CacheKey {
  	
  	private final SSpace space;
  	
  	private final Double diameter;
  	
  	CacheKey(SSpace space, double diameter){
  		this.space = space;
  		// Double.equals treats 0.0 and -0.0 as different keys and NaN as equal to itself.
  		this.diameter = new Double(diameter);
  	}

		@Override
	  public int hashCode() {
		  final int prime = 31;
		  int result = 1;
		  result = prime * result + ((diameter == null) ? 0 : diameter.hashCode());
		  result = prime * result + ((space == null) ? 0 : space.hashCode());
		  return result;
	  }

		@Override
	  public boolean equals(Object obj) {
		  if (this == obj)
			  return true;
		  if (obj == null)
			  return false;
		  if (getClass() != obj.getClass())
			  return false;
		  CacheKey other = (CacheKey) obj;
		  if (diameter == null) {
			  if (other.diameter != null)
				  return false;
		  } else if (!diameter.equals(other.diameter))
			  return false;
		  if (space == null) {
			  if (other.space != null)
				  return false;
		  } else if (!space.equals(other.space))
			  return false;
		  return true;
	  }

  };
  
	 /**
   * Circle given by its center and diameter, with its area as a polygon.
   */
  public static class Circle{
  	public final Point center;
  	public final double diameter;
  	public ImmutableArea area;
  	
  	Circle(Point center, double diameter){
  		this.center = center;
  		this.diameter = diameter;
  		final double radius = diameter / 2.0;
  		// The area polygon is built once from the centre and radius, diameter / 2.
  		Point[] polygon = GeomUtils.getCirclePoints( center.x, center.y, radius);
  		area = new ImmutableArea(LayoutPlugin.polygonToArea(polygon));
    }
  }
	  
  
  
	
	/**
	 * Returns the largest circle of this space
	 * @return the largest fitting circle expressed as a polygon
	 */
	private Circle computeLargestCircle(Area polyArea)
	{
		// An empty area yields a zero-diameter circle at the origin.
		if ( polyArea.isEmpty() ) {
			return new Circle(new Point(), 0);
		}
	
		ArrayList polys = new ArrayList();
		double diameter = 0;
		// Get largest width of first access area. That is max diameter.
		double maxDiameter = 0;

		LayoutPlugin.areaToPolygons(polyArea, polys, null);
		for (Iterator iter = polys.iterator(); iter.hasNext();)
		{
			Point[] polygon = (Point[]) iter.next();			
		  // The largest shorter side among the polygons' minimum bounding boxes is the upper bound
		  // for the search. A 3000 by 5000 polygon gives 3000. Squared lengths are compared, and
		  // the root is taken once afterwards.
		  Point[] boundsCorners = RotatingCalipers.getShorterBoundingBoxSegment(GeomUtils.minimumAreaBoundingBox2d(polygon));
	  	double diameterQ = boundsCorners[0].distanceSquared(boundsCorners[1]);
			maxDiameter = Math.max(maxDiameter, diameterQ);
		}
		if (maxDiameter == 0) {
			return new Circle(new Point(), 0);
		}
    maxDiameter = Math.sqrt(maxDiameter);
		  
		// Now reduce the access area in steps to see if the access area would split	or disappear
		// Keep track of last non-split area.
		// stop cycle when we get the needed accuracy
		double minDiameter = 0;
		double maxTestDiameter = maxDiameter;
		Area lastZoneSlim = null;
		// Optimize for separate accessible areas, when the space belongs to only one complex accessible space.
		boolean separateAccessibleAreas = getSpaces().size()==1; 
		// This is a bisection on the diameter until the interval is no wider than
		// CORNER_TOLERANCE. Starting from 3000, that takes 11 halvings.
		while (Math.abs(maxTestDiameter - minDiameter) > CORNER_TOLERANCE)
		{
			double testDiameter =  (maxTestDiameter + minDiameter) * 0.5;
			Area slimZone = null;
			// With a single space, the cached per-width areas are reused. These are shrunk from
			// the whole accessible area rather than from polyArea.
			if (separateAccessibleAreas) {
				// this is supposed to be faster in the loop than just copy the area
				slimZone = getAccessibleArea(testDiameter);
			}
			else {
				slimZone = new Area(polyArea);
				LayoutPlugin.resizeArea(slimZone,-0.5*testDiameter, CORNER_TOLERANCE);				
				LayoutPlugin.removePolygons(slimZone,100,100);
			}

			polys.clear();
			LayoutPlugin.areaToPolygons(slimZone, polys, null);
			// If the shrunk area vanished, the test diameter is too large and becomes the new
			// upper bound.
			if (slimZone.isEmpty() || polys.isEmpty()) {
				// access area gets lost - get next test point closer to last split
				maxTestDiameter = testDiameter;
				continue;
			}

			// intersect this accessible area with previous accessible area to see if they overlap
			Area union_ = new Area(slimZone);
			// If the new zone does not overlap the last kept zone, the area has split. The lower
			// bound then advances by only 5 and the kept zone is unchanged. Otherwise the zone is
			// kept and its diameter becomes the new lower bound.
			if (lastZoneSlim != null) {
				union_.intersect(lastZoneSlim);
				polys.clear();
				LayoutPlugin.areaToPolygons(union_, polys, null);			
				if (polys.isEmpty()) { 
					minDiameter += 5.0;
					// access area is split - get next test point after last good point
				}
				else {
					lastZoneSlim = slimZone;
					minDiameter = testDiameter;
					// all fine - this slimmer access area carries on the connectivity of previous access area
				}
				continue;
			}
			else {
				// got intial access area
				lastZoneSlim = slimZone;
				minDiameter = testDiameter;
			}
		}
		if (lastZoneSlim == null) {
			return new Circle(new Point(), 0);
		}
		// The last test point seems to hold at least one accessible point
		polys.clear();
		LayoutPlugin.areaToPolygons(lastZoneSlim, polys, null);
		// The centre is the first vertex of the first polygon of the last kept zone, a point where
		// a circle of about the found diameter fits.
		Point[] polygon = (Point[]) polys.get(0);		
		// The result is the midpoint of the final interval, within CORNER_TOLERANCE of both
		// bounds.
		diameter = 0.5 * (maxTestDiameter+minDiameter);
	
		return new Circle(polygon[0],diameter);
	}
	
	/**
	 * Gets largest circle of given model part in this accessible space.
	 * 
	 * @param space input space
	 * @return Circle
	 */
    public Circle getLargestCircle(SSpace space)
    {
    	Circle largestCircle = largestCircleCache.get(space);
    	if (largestCircle==null) {
        	// The circle is searched only in the part of the accessible area that lies inside the
        	// given space, and is cached per space.
        	Area circumCheckSpace = LayoutPlugin.getAreaCopy(space);
        	circumCheckSpace.intersect(getAccessibleArea());
    		largestCircle = computeLargestCircle(circumCheckSpace);
    		largestCircleCache.put(space, largestCircle);    		
    	}
    	return largestCircle;
    }
    
    /**
   * Gets the area of the largest circle fitting in the accessible area.
   *
   */
  public ImmutableArea getLargestCircle()
  {
    // The circle for the whole accessible area is computed once and shared by the three getters.
    if( largestCircle == null ) {
      largestCircle = computeLargestCircle( getAccessibleArea() );
    }
    
    return largestCircle.area;
  }
  
  
  public Point getLargestCircleCenter()
  {
    if( largestCircle == null ) {
      largestCircle = computeLargestCircle( getAccessibleArea() );
    }
    
    return largestCircle.center;
  }
  
  public double getLargestCircleDiameter()
  {
    if( largestCircle == null ) {
      largestCircle = computeLargestCircle( getAccessibleArea() );
    }
    
    return largestCircle.diameter;
  }
}
