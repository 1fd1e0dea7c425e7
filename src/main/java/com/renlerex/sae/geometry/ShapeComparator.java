package com.renlerex.sae.geometry;

import com.renlerex.sae.renlerex.SEntity;

import java.util.ArrayList;
import java.util.HashSet;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Decides similarity from each entity's mass center, its nearest vertex beyond a threshold, and
 * merged plane areas keyed by their distance from the mass center.
 */
class ShapeComparator
{

	private static final double VERTEX_DISTANCE_TH = 0.1;               //lower limit for the nearest point search and tolerance for mass center distances
	private static final double DISTANCE_DIFFERENCE_TH = 0.1;           //if difference between relative distances is below this
	private static final double AREA_TOLERANCE = 1.0;                   //area difference tolerance in square meters
	private static final double NORMAL_VECTOR_THRESHOLD = 0.001;        //threshold for normal vector direction
	

	/**
	 * 
	 * Combines PlaneAreas with similar normal vectors and placed
	 * in the same coordinate.
	 */
	private static PlaneArea[] mergeCoplanarAreas(PlaneArea[] areas)
	{
		ArrayList<PlaneArea> newAreas = new ArrayList<PlaneArea>();
		HashSet<Integer> removeList = new HashSet<Integer>();

		for (int i=0;i<areas.length;i++)
		{
			// Areas already absorbed into an earlier area are skipped, so each input area is
			// counted in exactly one output area.
			if(!removeList.contains(i))
			{
				// A new PlaneArea is built so summing areas leaves the input array unchanged; the
				// merged area keeps the point and normal of the first area in its group.
				PlaneArea thisArea = new PlaneArea(areas[i].getPoint(), areas[i].getNormal());
				thisArea.setArea(areas[i].getArea());
				areaLoop:
					for (int j=i+1;j<areas.length;j++)
					{
						if(!removeList.contains(j))
						{
							PlaneArea next = areas[j];
							// Later areas are compared with the first area of the group, so the
							// grouping cannot drift; epsilonEquals allows 0.001 per normal
							// component.
							boolean vectorsEqual = thisArea.getNormal().epsilonEquals(next.getNormal(), NORMAL_VECTOR_THRESHOLD);
							double distance = GeomUtils.pointPlaneDistance(thisArea.getPoint(), next.getPoint(), next.getNormal());

							if(vectorsEqual && distance<0.1)
							{
								thisArea.setArea(thisArea.getArea()+next.getArea());
								removeList.add(j);
								continue areaLoop;
							}
						}
					}
				newAreas.add(thisArea);
			}
		}

		return newAreas.toArray(new PlaneArea[newAreas.size()]);
	}

	/**
	 * 
	 * @return Coordinate point that best matches given coordinate 
	 */
	private static Point3d findNearestPoint(SEntity entity, Point3d baseParam, double lowerLimit)
	{
		PolygonBrep entityBrep = new PolygonBrep(entity);
		ArrayList<Point3d> potentialNearestPoints = new ArrayList<Point3d>();
		double bestDistance = Double.MAX_VALUE;
		for (Point3d p : entityBrep.getPoints()) 
		{
			// Squared distances are tested against lowerLimit, so only vertices whose squared
			// distance exceeds it become candidates.
			double distance = p.distanceSquared(baseParam);
			if (distance < bestDistance && distance>lowerLimit)
			{
				bestDistance = distance;
				potentialNearestPoints.clear();
			}
			// Ties need exact equality; tied vertices are averaged, e.g. two at equal distance on
			// opposite corners give their midpoint.
			if (distance == bestDistance)
			{
				potentialNearestPoints.add(p);
			}
		}
		if (potentialNearestPoints.size() == 1)
		{
			return potentialNearestPoints.get(0);
		} 
		else if (potentialNearestPoints.size() > 1)
		{
			return GeomUtils.averagePoint(potentialNearestPoints);
		} 
		else
		{
			// With no vertex beyond the limit the base point itself is returned, which makes the
			// caller's direction vector zero.
			return baseParam;
		}

	}

	/**
	 * 
	 * @param areas1 Contains areas and distances to the base point.
	 * @param areas2
	 * @param distances1 Must be same size as areas1
	 * @param distances2 Must be same size as areas2
	 * @return True if all the areas and distances in the first list
	 * have equal counterparts in the second list.
	 */
	private static boolean areaListsMatch(ArrayList<PlaneArea> areas1, ArrayList<Double> distances1, ArrayList<PlaneArea> areas2, ArrayList<Double> distances2 ) {

		//return false as soon as one distance and area has no counterpart
		for (int i=0; i<distances1.size(); i++) {
			double distance1 = distances1.get(i);
			PlaneArea area1 = areas1.get(i); 
			boolean match = false;
			// The search is one-sided and one entry of the second list may match many entries of
			// the first, so callers check both ways; an empty first list always matches.
			for (int j = 0; j<distances2.size(); j++) {
				double distance2 = distances2.get(j);
				PlaneArea area2 = areas2.get(j);
				if (Math.abs(distance1-distance2)<DISTANCE_DIFFERENCE_TH && Math.abs(area1.getArea()-area2.getArea())<AREA_TOLERANCE) {
					match = true;
					break;
				}
			}
			//area with same distance and close enough area ids not found
			if(!match) {
				return false;
			}
		}
		//each area found counterpart
		return true;
	}

	/**
	 * Splits the areas into those lying along the direction vector (with signed
	 * distances) and those lying beside it (with absolute distances).
	 */
	private static void partitionAreas(Point3d mean, Vector3d dirVector, PlaneArea[] areas, ArrayList<PlaneArea> sideAreas, ArrayList<Double> sideDistances, ArrayList<PlaneArea> flankAreas, ArrayList<Double> flankDistances) {

		Vector3d areaDirVector = new Vector3d();
		for (PlaneArea area : areas) {
			//measure distance from mass center to the plane containing plane area
			double signedDistance = GeomUtils.pointPlaneDistanceSigned(mean, area.getPoint(), area.getNormal());
			double distance = Math.abs(signedDistance);
			areaDirVector.set(area.getNormal());
			// areaDirVector is reused across iterations to avoid one allocation per area.
			areaDirVector.scale(signedDistance);
			// Any nonzero dot product counts as along the direction; only an exactly perpendicular
			// area, a plane through the mean or a zero direction vector gives 0.
			double relativeDirection = Math.signum(areaDirVector.dot(dirVector));

			//recognize if the area lies in either parallel or perpendicular direction from mean
			if (relativeDirection==1||relativeDirection==-1) {
				// The sign keeps areas in front of and behind the mean apart, e.g. +2.0 and -2.0
				// differ by 4.0 and never match.
				sideDistances.add(distance * relativeDirection);
				sideAreas.add(area);
			} else {
				if (areaDirVector.lengthSquared() > 0.1) { //skip areas whose plane is too close to the mass center point
					flankDistances.add(distance);
					flankAreas.add(area);
				}
			}
		}
	}


	/**
	 * 
	 * @return True if two entities have similar dimensions.
	 */
	static boolean isSameGeometry(SEntity entity1, SEntity entity2)
	{
		Point3d mean1 = GeomUtils.getEntityShellMassCenter(entity1);
		Point3d mean2 = GeomUtils.getEntityShellMassCenter(entity2);

		Point3d entity1NearestPoint = findNearestPoint(entity1, mean1, VERTEX_DISTANCE_TH);
		Point3d entity2NearestPoint = findNearestPoint(entity2, mean2, VERTEX_DISTANCE_TH);

		//Check that a shape is analogous to the estimated shape base in both directions: If the found point matches the mass center point,
		//start testing the remaining dimensions directly by comparing two lists of areas in different perpendicular directions to each others.
		if(Math.abs(mean1.distance(entity1NearestPoint) - mean2.distance(entity2NearestPoint)) > VERTEX_DISTANCE_TH) {
			return false;
		}

		Vector3d dirVector1 = new Vector3d(entity1NearestPoint);
		dirVector1.sub(mean1);
		Vector3d dirVector2 = new Vector3d(entity2NearestPoint);
		dirVector2.sub(mean2);

		//Differences between areas can be measured only correctly integrating co-linear areas
		PlaneArea[] areas1 = ShapeComparator.mergeCoplanarAreas(PlaneArea.getPlaneAreas(entity1, false));
		PlaneArea[] areas2 = ShapeComparator.mergeCoplanarAreas(PlaneArea.getPlaneAreas(entity2, false));

		//Parts of the areas disclosed in the dimension do not have to match by number.
		//Therefore Area and distance lists are populated according to the plane area coordinate
		//position and sum of the areas.		

		//Collect the relative distance and areas of the shapes in two directions
		//for comparison of list pairs.		
		ArrayList<PlaneArea> areaList1 = new ArrayList<PlaneArea>();
		ArrayList<PlaneArea> flankAreas1 = new ArrayList<PlaneArea>();
		ArrayList<Double> areaDistances1 = new ArrayList<Double>();
		ArrayList<Double> flankDistances1 = new ArrayList<Double>();

		ArrayList<PlaneArea> areaList2 = new ArrayList<PlaneArea>();
		ArrayList<PlaneArea> flankAreas2 = new ArrayList<PlaneArea>();
		ArrayList<Double> areaDistances2 = new ArrayList<Double>();
		ArrayList<Double> flankDistances2 = new ArrayList<Double>();


		partitionAreas(mean1, dirVector1, areas1, areaList1, areaDistances1, flankAreas1, flankDistances1);
		partitionAreas(mean2, dirVector2, areas2, areaList2, areaDistances2, flankAreas2, flankDistances2);

		//Check the direction that takes the user to the measured point.
		if(mean1.distanceSquared(entity1NearestPoint)>VERTEX_DISTANCE_TH*VERTEX_DISTANCE_TH) {
			boolean match = areaListsMatch(areaList1, areaDistances1, areaList2, areaDistances2);
			if(!match) {
				return false;
			}

			//in case the two shapes are not of the same scale only their size of similarity can be determined
			//by comparing the opposite direction
			match = areaListsMatch(areaList2, areaDistances2, areaList1, areaDistances1);
			if(!match) {
				return  false;
			}
		}
		//Check the rest of the directions

		boolean match = areaListsMatch(flankAreas1, flankDistances1, flankAreas2, flankDistances2);
		if(!match) {
			return  false;
		}

		//always compare the opposite direction
		match = areaListsMatch(flankAreas2, flankDistances2, flankAreas1, flankDistances1);
		if(!match) {
			return  false;
		}		

		return true;
	}	

}
