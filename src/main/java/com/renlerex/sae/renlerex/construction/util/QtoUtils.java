package com.renlerex.sae.renlerex.construction.util;

import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.redox.ObjectProperty;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.FootprintInfo;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public final class QtoUtils {

	private QtoUtils() {
	}

	public static double getVoidsArea(SEntity entity) {
		double voidsArea = 0.0;
		ImmutableArea immutableArea = LayoutPlugin.getArea(entity);
		ArrayList<Point[]> outers = new ArrayList<Point[]>();
		ArrayList<Point[]> holes = new ArrayList<Point[]>();
		LayoutPlugin.areaToPolygons(immutableArea, outers, holes);
		// Only hole polygons are summed; the outer boundaries are collected but not used.
		for (Point[] hole : holes) {
			voidsArea += GeomUtils2D.polygonArea(hole);
		}
		// The hole area is converted from square millimetres to the internal area unit.
		return AreaUnitType.SQUARE_MILLIMETER .getInternalValue(voidsArea);
	}

	public static double getVoidsPerimeter(SEntity entity) {
		double voidsPerimeter = 0.0;
		ImmutableArea immutableArea = LayoutPlugin.getArea(entity);
		ArrayList<Point[]> outers = new ArrayList<Point[]>();
		ArrayList<Point[]> holes = new ArrayList<Point[]>();
		LayoutPlugin.areaToPolygons(immutableArea, outers, holes);
		for (Point[] hole : holes) {
			voidsPerimeter += GeomUtils2D.perimeter(hole);
		}
		return voidsPerimeter;
	}

    /**
	 * Returns the volume of entity.
	 * <p>
	 * If the entity itself does not have geometry but is being reconstructed, the volume or volumes of
	 * the entities that have geometry and which are being reconstructed by this element is returned.
	 * In case the volume returned by geometry is larger than what is possible based on bottom
	 * area and height, the latter is used to avoid unrealistic results.
	 * 
	 * @param entity The entity we want volume from.
	 * @return The volume of the entity.
	 */
	public static double getVolume(SEntity entity) {
		double volume = 0.0;
		// Get geometry of the entity
		GEntity geom = getGeometry(entity);
		if (geom != null) {
			volume = GeomUtils.getVolume(entity);
			// The cap applies only when the estimate is positive, so entities with no footprint or
			// no height keep their geometric volume. For example, a bottom area of 2.0 and a
			// height of 3000 give 6.0, so a geometric volume of 7.5 is reduced to 6.0.
			double estimatedVolume = getBottomArea(entity) * getHeight(entity) * 0.001;
			if (volume > estimatedVolume && estimatedVolume > 0.0) {
				volume = estimatedVolume;
			}
		} else {
			// Get volume from child objects
			SortedSet<SEntity> decomposes = entity.getRelated(SDecomposes.class);
			// Without geometry the volume is the recursive sum over decomposing children, each
			// capped on its own. No children gives 0.
			if (!decomposes.isEmpty()) {
				for (SEntity decomposed : decomposes) {
					volume += getVolume(decomposed);
				}
			}
		}
		return volume;
	}

	/**
	 * Returns the bottom area of entity.
	 * 
	 * @param entity The entity we want bottom area from.
	 * @return The bottom area of entity.
	 */
	public static double getBottomArea(SEntity entity) {
		ImmutableArea area = LayoutPlugin.getArea(entity);
		return LayoutPlugin.getArea(area);
	}

	/**
	 * Returns the bottom area of entity without holes.
	 * 
	 * @param entity The entity we want bottom area from.
	 * @return The bottom area without holes of entity.
	 */
	public static double getBottomAreaWithoutHoles(SEntity entity) {
		return LayoutPlugin.getArea(LayoutPlugin.getAreaCopy(entity));
	}

	/**
	 * Get roof area without holes.
	 * 
	 * @param entity The entity we want area from.
	 * @return The area of the roof.
	 */
	public static double getArea(SRoof entity) {
		GEntity geometry = getGeometry(entity);
		// For an extrusion only the profile's outer curve is measured, so profile holes are not
		// subtracted. Other geometry falls back to the layout bottom area.
		if (geometry instanceof Extrusion) {
			double area = GeomUtils2D.polygonArea(((Extrusion)geometry).profile.getOuterCurve());
			return AreaUnitType.SQUARE_MILLIMETER .getInternalValue(area);
		}
		return getBottomArea(entity);
	}

	/**
	 * Get roof perimeter without holes.
	 *
	 * @param entity The entity we want perimeter from.
	 * @return The perimeter of the roof.
	 */
	public static double getPerimeter(SRoof entity) {
		double perimeter = 0.0;
		GEntity geometry = getGeometry(entity);
		if (geometry != null) {
			if (geometry instanceof Extrusion) {
				perimeter = getPolylineLength(((Extrusion)geometry).profile.getOuterCurve());
			} else {
				perimeter = getPolylineLength(LayoutPlugin.getFootprint(entity));
			}
		} else {
			// Without geometry or decomposing children the perimeter stays 0.
			SortedSet<SEntity> decomposes = entity.getRelated(SDecomposes.class);
			if (!decomposes.isEmpty()) {
				ImmutableArea area = LayoutPlugin.getArea(entity);
				ArrayList<Point[]> polygons = new ArrayList<Point[]>();
				// A null holes list collects outer polygons only.
				LayoutPlugin.areaToPolygons(area, polygons, null);
				for(Point[] polygon: polygons) {
					perimeter += getPolylineLength(polygon);
				}
			}
		}
		return perimeter;
	}

	/**
	 * Returns the thickness of a material set, calculated as a sum of the thickness of all material objects in the set.
	 * 
	 * @param property Property to read the material set from.
	 * @return The thickness of the material set.
	 */
	public static double getThicknessFromMaterial(ObjectProperty property) {
		double thickness = 0.0;

		// A null value gives 0; otherwise the value is cast as a list of materials.
		@SuppressWarnings("unchecked")
		List<SMaterial> materials = (List<SMaterial>)property.getValue();
		if (materials != null) {
			for (SMaterial aSMaterial : materials) {
				thickness += aSMaterial.thickness.getDoubleValue();
			}
		}
		return thickness;
	}

	/**
	 * Returns the length of the given wall.
	 * 
	 * @param entity The entity we want the length of.
	 * @return The length of the entity.
	 */
	public static double getLenght(SWall entity) {
		double length = 0.0;

		Point3d[] polyLine = (entity.baseline.getValue() != null) ?
				 entity.baseline.getPointListValue(entity.getGlobalTransformation()) : null;

		double[] dimensions = getBaselineDimensions(entity, polyLine);

		if (dimensions != null) {
			length = dimensions[0];
	   }
		else {  // No baseline, or baseline gave no usable dimensions
			// A baseline that exists but gives no dimensions, such as one with more than two
			// points, is measured as an open polyline. Only a missing baseline triggers sampling.
			if ( polyLine == null) {
				polyLine = sampleWallPoints(entity);
			}
			length = getPolylineLength(polyLine);
		}

		return length;
	}

	/**
	 * Take slices of the wall in the X/Y plane at varying heights probing along length and depth.
	 */
	private static Point3d[] sampleWallPoints(SWall entity)
	{
		PolygonBrep poly = GeomUtils.createPolygonBrep(entity);
		Point3d min = new Point3d();
		Point3d max = new Point3d();
		poly.getBoundingBox().getLower(min);
		poly.getBoundingBox().getUpper(max);
		// There are three probe heights: mid height, and 50 inside the bottom and the top of the
		// bounding box.
		double midHt = min.z+(max.z-min.z)/2.0;
		double lowHt = min.z+50.0;
		double hiHt = max.z-50.0;

		// Get oriented bounding box
		Point3d minPoint3d = null;
		Point3d maxPoint3d = null;
		Point[] boundingBox = GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin.getFootprint(entity));
		double a =  boundingBox[0].distance(boundingBox[1]);
		double b =  boundingBox[1].distance(boundingBox[2]);
		Point aP0 = null;
		Point aP1 = null;
		Point bP0 = null;
		Point bP1 = null;

		// aP0-aP1 is the longer side of the oriented box, taken as the wall's length axis; bP0-bP1
		// is the side across it.
		if ( a>b ) {
			aP0 = boundingBox[0];
			aP1 = boundingBox[1];
			bP0 = boundingBox[1];
			bP1 = boundingBox[2];
		}
		else {
			aP0 = boundingBox[1];
			aP1 = boundingBox[2];
			bP0 = boundingBox[0];
			bP1 = boundingBox[1];
		}

		Vector3d vec1 = new Vector3d();
		Vector3d vec2 = new Vector3d();
		vec1.sub(aP1,aP0);
		vec2.sub(bP1,bP0);
		double aLen = vec1.length();
		vec1.normalize();
		vec2.normalize();
		vec2.negate();

		// Divide A axis for sampling
		int nDiv = 15;
		// There are fifteen divisions. A length under 0.15 makes the spacing below 0.01 and
		// returns two equal points, whose polyline length is 0.
		double spacing = aLen/nDiv;
		double block = 0.01; // Don't compute anything tiny
		if ( spacing < block ) {
			Point3d[] rv = new Point3d[2];
			rv[0] = new Point3d(aP0);
			rv[1] = new Point3d(aP0);
			return rv;
		}
 		ArrayList<Point3d> pointDoubles = new ArrayList<Point3d>();

		// Probe across the wall at intervals along its length
		Point3d p0 = new Point3d(aP0);
        Point3d p1 = new Point3d();
        double denom = -100000.0; // Half-length of the probe segment across the wall
		Vector3d offs = new Vector3d();
		Vector3d offs2 = new Vector3d();
        // For aLen 3000 the spacing is 200 and probes sit at 10, 210, ..., 3010, sixteen in all.
        for ( double len=10.0; len < aLen+11.0; len += spacing) {
        	p0.set(aP0);
        	offs2.set(vec1);
        	offs2.scale(len);
        	p0.add(offs2);
			offs.set(vec2);
        	offs.scale(denom);
        	// The probe runs 100000 to each side of the axis point, far beyond any wall thickness.
        	p1.set(p0);
        	p1.add(offs);
			offs.negate();
        	p0.add(offs);
        	poly.resetIter();
			int num = poly.getNumberOfPolygons();
			Point3d cp = new Point3d();
			boolean handled=false;
			ArrayList<Point3d> findings = new ArrayList<Point3d>();
			for (int ii=0; ii<num && !handled; ii++) {
				Point3d[] pol = poly.getPolygon();
				Vector3d norm = poly.getNormal();
				// Each face is tried at mid height, then low, then high, and the first hit per
				// face is kept. Results 'o' and 'd' and NaN coordinates are rejected.
				p0.z = midHt;
				p1.z = midHt;
				char rrv = GeomUtils.segmentPolygonIntersect3d(p0, p1, pol, norm, cp);
				if ( rrv != 'o' && rrv != 'd' && !Double.isNaN(cp.x) ) {
					// cp is reused for every test, so each hit is copied.
					findings.add(new Point3d(cp));
				}
				else {
					p0.z = lowHt;
					p1.z = lowHt;
					rrv = GeomUtils.segmentPolygonIntersect3d(p0, p1, pol, norm, cp);
					if ( rrv != 'o' && rrv != 'd' && !Double.isNaN(cp.x) ) {
						findings.add(new Point3d(cp));
					}
					else {
						p0.z = hiHt;
						p1.z = hiHt;
						rrv = GeomUtils.segmentPolygonIntersect3d(p0, p1, pol, norm, cp);
						if ( rrv != 'o' && rrv != 'd' && !Double.isNaN(cp.x) ) {
							findings.add(new Point3d(cp));
						}
					}
				}
				poly.advance();
			}
			Point3d[] orderedPoints = findings.toArray(new Point3d[findings.size()]);

			// At each probe pick up the center of the intersections.
			if ( orderedPoints.length > 1 ) {
				Point3d miPoint3d = new Point3d();
				Point3d maPoint3d = new Point3d();
				GeomUtils.getBoundingBox(orderedPoints, miPoint3d, maPoint3d);
				Point3d center = new Point3d(maPoint3d);
				center.sub(miPoint3d);
				center.scale(0.5);
				center.add(miPoint3d);
				// The centreline is flattened to z = 0, so the resulting length is horizontal.
				center.z = 0.0;
				pointDoubles.add(center);
			}
		}
		// Points come out in probe order along the length axis. Probes with fewer than two hits
		// contribute none.
		return pointDoubles.toArray(new Point3d[pointDoubles.size()]);
	}

	/** A wall segment length can be better measured via the underlying wall baseline if possible.
	 *
	 * @param entity The wall.
	 * @param baseline the PointList for this wall in global coordinates
	 * @return Not null for successful implementation
	 * 		[0] length of roughly parallel sides; matching length of baseline if possible,
	 * 			else longer of the two sides
	 * 		[1] length of other side
	 */
	private static double[] getBaselineDimensions(SWall entity, Point3d[] baseline) {
		double[] dimensions = null;

		// Only a two-point baseline is measured against the footprint. A missing baseline, or one
		// with fewer than two points, uses the footprint alone. A baseline with more than two
		// points returns null.
		if (baseline != null && baseline.length >= 2) {
			if (baseline.length == 2) {
				Point[] footPrint = LayoutPlugin.getFootprint(entity);

				// A footprint with fewer than three points gives no usable dimensions
				if ( footPrint.length < 3)
					return null;
				double blLen = getPolylineLength(baseline);
				double shorterSegLen = 0.0;
				Point[] cb = RotatingCalipers.minimumAreaBoundingBox2D(footPrint);
				Point[] longerSeg = RotatingCalipers.getLongerBoundingBoxSegment(cb);
				Point[] shorterSeg = RotatingCalipers.getShorterBoundingBoxSegment(cb);
				double longerSegLen = longerSeg[0].distance(longerSeg[1]);
				shorterSegLen = shorterSeg[0].distance(shorterSeg[1]);
				// A baseline within 1.0 of the longer box side is taken as the length unchanged.
				if (Math.abs(longerSegLen - blLen) < 1.0) {
					dimensions = new double[] { blLen, shorterSegLen };
				} else {
					double dot;
					Vector3d baselineDirection = new Vector3d(baseline[1]);
					baselineDirection.sub(baseline[0]);
					baselineDirection.normalize();
					Vector3d longerSideDirection = new Vector3d(longerSeg[1]);
					longerSideDirection.sub(longerSeg[0]);
					longerSideDirection.normalize();
					Vector3d sideCross = new Vector3d();
					sideCross.cross(baselineDirection, longerSideDirection);
					// The squared length of a cross product of unit vectors is the squared sine of
					// their angle, so the smaller value marks the more nearly parallel side.
					double dotL = sideCross.lengthSquared();

					Vector3d shorterSideDirection = new Vector3d();
					shorterSideDirection.sub(shorterSeg[1], shorterSeg[0]);
					shorterSideDirection.normalize();
					sideCross.cross(baselineDirection, shorterSideDirection);
					dot = sideCross.lengthSquared();
					double rawLen;
					double thickness;
					if (dotL < dot) { // the longer segment is more nearly parallel to baseline
						// The length is capped at the baseline length, and the other box side
						// becomes the thickness.
						rawLen = Math.min(blLen, longerSegLen);
						thickness = shorterSegLen;
					} else {
						rawLen = Math.min(blLen, shorterSegLen);
						thickness = longerSegLen;
					}
					dimensions = new double[] { rawLen, thickness };
				}
			} // a baseline of more than two points gives no dimensions
		} else {
			Point[] footPrint = LayoutPlugin.getFootprint(entity);
			// A footprint with fewer than three points gives no usable dimensions
			if ( footPrint.length < 3)
				return null;

			Point[] cb = GeomUtils.minimumAreaBoundingBox2d(footPrint);
			Point[] longerSeg = RotatingCalipers.getLongerBoundingBoxSegment(cb);
			Point[] shorterSeg = RotatingCalipers.getShorterBoundingBoxSegment(cb);
			double longerSegLen = longerSeg[0].distance(longerSeg[1]);
			double shorterSegLen = shorterSeg[0].distance(shorterSeg[1]);
			// Footprint-only walls must be slender and nearly rectangular. For example, 4000 by
			// 200 gives ratio 0.05 and fill 1.0 and is accepted, while 1000 by 200 gives ratio 0.2
			// and is rejected.
			if ( shorterSegLen > 0.1 && (shorterSegLen/longerSegLen) < 0.15 
					// Footprint must nearly fill its bounding box
					&& GeomUtils2D.polygonArea(footPrint)/(shorterSegLen*longerSegLen) > 0.95 ) {

				dimensions = new double[] { longerSegLen, shorterSegLen };
			} else if ( shorterSegLen < 0.1 && longerSegLen > 10.0 ) { // Very thin but long footprint
				dimensions = new double[] { longerSegLen, shorterSegLen };
			}
		}
		return dimensions;
	}

	/**
	 * Returns the thickness of the given wall.
	 *
	 * @param wall The wall which thickness is asked.
	 * @return The thickness of the given wall.
	 */
	public static double getStraightWallThickness(SWall wall) {
		double thickness = 0.0;

		// Try to get thickness from the baseline dimensions
		Point3d[] baseline = wall.baseline.isValue() ?
				wall.baseline.getPointListValue(wall.getGlobalTransformation()) : null;

		double[] dimensions = getBaselineDimensions(wall, baseline);

        if (dimensions != null) {
			thickness = dimensions[1];
		} else { // Fall back to measuring the footprint segments
			final Point[] footprint = LayoutPlugin.getFootprint(wall);
			if (footprint.length == 0) {
				return 0.0;
			}

			final Point[] boundingBox = GeomUtils.minimumAreaBoundingBox2d(footprint);
			final Point[] shorterSide = RotatingCalipers.getShorterBoundingBoxSegment(boundingBox);

			// Get direction vector of shorter side.
			final Vector3d boundingBoxDirection = new Vector3d();
			boundingBoxDirection.sub(shorterSide[1], shorterSide[0]);
			final double boundingBoxLength = shorterSide[0].distance(shorterSide[1]);
			// Scales the shorter side to a unit vector, against which each WallSegment takes its
			// alignment.
			boundingBoxDirection.scale(1.0d / boundingBoxLength);

			// Get all segments of footprint.
			WallSegment[] segments = new WallSegment[footprint.length - 1];
			for (int i = 0; i < segments.length; i++) {
				segments[i] = new WallSegment(footprint[i], footprint[i + 1], boundingBoxDirection);
			}
			// After sorting, segments running across the shorter side, that is along the wall,
			// come first.
			Arrays.sort(segments, new SegmentComparator());

			// Find the pair of opposite segments least aligned with the shorter side and measure their distance.
			final Vector3d offset = new Vector3d();
			final Point segmentCenter = new Point();
			final Point endPoint1 = new Point();
			final Point endPoint2 = new Point();
			final Point intersectionPoint = new Point();
			double alignment1PlusAlignment2 = Double.MAX_VALUE;
			for (int i = 0; i < segments.length; i++) {
				final WallSegment segment1 = segments[i];
				if (segment1.length < 1) {
					continue;
				}

				// Get a very long line perpendicular on segment1.
				segmentCenter.interpolate(segment1.start, segment1.end, 0.5);
				// The offset is the segment turned a quarter turn and scaled to length 10000, so
				// the probe line spans 20000 centred on the segment midpoint.
				final double scalingFactor = 10000 / segment1.length;
				offset.x = (segment1.end.y - segment1.start.y) * scalingFactor;
				offset.y = -(segment1.end.x - segment1.start.x) * scalingFactor;
				endPoint1.add(segmentCenter, offset);
				endPoint2.sub(segmentCenter, offset);

				// Check against all segments until we find one
				// that lies on mentioned perpendicular line.
				WallSegment segment2 = null;
				// Candidates are searched only after segment1 in sorted order, and the first one
				// crossed is taken.
				for (int j = i + 1; j < segments.length; j++) {
					final WallSegment candidate = segments[j];
					if (candidate.length < 1) {
						continue;
					}

					// Skip check if it can't be better than what we have already.
					if (!(segment1.alignment * segment1.alignment
							+ candidate.alignment * candidate.alignment < alignment1PlusAlignment2)) {
						continue;
					}

					// Any result other than 'n' counts as a crossing, and intersectionPoint then
					// holds the point measured to.
					if (GeomUtils.segmentSegmentIntersection2d(endPoint1, endPoint2, candidate.start,
							candidate.end, intersectionPoint) != 'n') {
						segment2 = candidate;
						break;
					}
				}
				if (segment2 == null) {
					continue;
				}

				// Prefer the pair with the lowest combined alignment.
				final double newAlignment = segment1.alignment * segment1.alignment
						+ segment2.alignment * segment2.alignment;
				if (newAlignment < alignment1PlusAlignment2) {
					double newThickness = segmentCenter.distance(intersectionPoint);
					// Pairs closer than 1 apart are ignored and leave the best alignment
					// unchanged.
					if (newThickness > 1) {
						thickness = newThickness;
						alignment1PlusAlignment2 = newAlignment;
					}
				}
			}
		}
		return thickness;
	}

	/**
	 * Returns the height of the given roof.
	 * 
	 * @param roof The roof which height is asked.
	 * @return The height of the roof.
	 * @deprecated Use getVerticalThickness(SEntity) instead.
	 */
	@Deprecated
	public static double getThickness(SRoof roof) {
		return getVerticalThickness(roof);
	}

	/**
	 * Returns the height of the given slab.
	 * 
	 * @param slab The slab which height is asked.
	 * @return The height of the slab.
	 * @deprecated Use getVerticalThickness(SEntity) instead.
	 */
	@Deprecated
	public static double getThickness(SSlab slab) {
		return getVerticalThickness(slab);
	}

	/**
	 * Returns the vertical thickness of the given entity.
	 * 
	 * If entity itself does not have geometry but is being reconstructed, the thickness of the
	 * entities that have geometry and which are being reconstructed by this element is used.
	 * 
	 * Otherwise the thickness is measured from the geometry, falling back to the height of the
	 * entity's bounding box.
	 * 
	 * @param entity Entity to get the height for.
	 * @return Vertical thickness of 'entity'.
	 */
	public static double getVerticalThickness(SEntity entity) {
		// Get geometry of the entity
		GEntity geom = getGeometry(entity);
		if (geom == null) {
			// Get height from child objects
			SortedSet<SEntity> decomposes = entity.getRelated(SDecomposes.class, true, SEntity.class);
			if (!decomposes.isEmpty()) {
				double max = -Double.MAX_VALUE;
				double sum = 0.0;
				for (SEntity comp : decomposes) {
					double thickness = getVerticalThickness(comp);
					max = Math.max(max, thickness);
					sum += thickness;
				}

				double entityHeight = getTopElevation(entity, true) - getBottomElevation(entity, true);
				// Children whose thicknesses add up to the entity's own height within 0.1 are
				// treated as stacked layers and summed. Otherwise the thickest child is taken. For
				// example, layers of 20, 150 and 30 under an entity 200 high give 200.
				if (Math.abs(entityHeight - sum) < 0.1) {
					return sum;
				} else {
					return max;
				}
			}
			// No geometry and no decomposing children yields 0.
			return 0.0;

		} else if (geom instanceof Extrusion) {
			Extrusion ext = (Extrusion)geom;
			TransformationMatrix lT = entity.getGlobalTransformation();
			// The route is copied because it is transformed in place below.
			Point[] crv = GeomUtils.deepCopy(ext.route.getOuterCurve());

			// Route needs at least two points
			if (crv.length < 2) {
				return 0.0;
			} else if (crv.length == 2) {
				double[] lens = new double[3]; // crv length, profile 1, 2
				lens[0] = crv[0].distance(crv[1]);
				if (lens[0] < 1) { // edge too short to give a reliable measurement
					return lens[0];
				}
				Point[] profileBB =
						GeomUtils.minimumAreaBoundingBox2d(ext.profile.getOuterCurve());
				lens[1] = GeomUtils2D.length(profileBB[0], profileBB[1]);
				lens[2] = GeomUtils2D.length(profileBB[1], profileBB[2]);

				// Determine the axis with largest vertical component
				double[] dp = new double[3];
				Vector3d v3 = new Vector3d(0, 0, 1);

				// Directions are compared in global coordinates, while the lengths in lens were
				// measured before the transformation.
				GeomUtils.transform(crv, lT);
				GeomUtils.transform(profileBB, lT);
				Vector3d v1 = new Vector3d();
				v1.sub(crv[0], crv[1]);
				v1.normalize();
				dp[0] = Math.abs(v1.dot(v3));
				v1.sub(profileBB[0], profileBB[1]);
				v1.normalize();
				dp[1] = Math.abs(v1.dot(v3));
				v1.sub(profileBB[1], profileBB[2]);
				v1.normalize();
				dp[2] = Math.abs(v1.dot(v3));
				// Picks whichever of the route, the first profile side or the second profile side
				// is most vertical, and returns that length. On a tie the route length wins.
				for (int i = 1; i < dp.length; ++i) {
					if (dp[i] > dp[0]) {
						dp[0] = dp[i];
						lens[0] = lens[i];
					}
				}
				return lens[0];
			}
		}

		// Find the normal of the biggest face
		double upwardness = 0.5;
		double objArea = 0.0;
		Point3d rP0 = new Point3d();
		Point3d rP1 = new Point3d();
		Point3d rP2 = new Point3d();
		Point3d rCent = new Point3d();
		Vector3d objNorm = new Vector3d();
		Vector3d tnorm = new Vector3d();
		SceneModel fmodel = Java3dPlugin.getInstance().getSceneModel();
		TriangleIterator itr = fmodel.getTriangleIterator(entity);
		double area2;
		while (itr.hasNext()) {
			itr.next(rP0, rP1, rP2);
			GeomUtils.triangleCrossProduct(rP0, rP1, rP2, tnorm);
			// The cross product length is twice the triangle area, so a squared length above 10000
			// keeps only triangles larger than 50 square units.
			area2 = tnorm.lengthSquared();
			if (area2 > 10000.0) { // Throw out needles and slivers
				tnorm.scale(1.0 / Math.sqrt(area2));
				// Normals are flipped upward so top and bottom faces compete as one orientation.
				if (tnorm.z < 0.0) {
					tnorm.negate();
				}
				if (area2 > objArea) {
					objArea = area2;
					// Only the largest qualifying triangle sets the normal and ray origin. If none
					// qualifies, upwardness stays 0.5, below the threshold, and the bounding box
					// is used.
					upwardness = tnorm.z;
					rCent.add(rP0, rP1);
					rCent.add(rP2);
					rCent.scale(1.0d / 3.0d);
					objNorm.set(tnorm);
				}
			}
		}

		// If the biggest face is mostly horizontal, measure with a ray through the object
		if (upwardness > 0.55) { // reasonable flat slab
			// A normal z above 0.55 is within about 57 degrees of vertical. Above 0.999, within
			// about 2.6 degrees, it is snapped to exactly vertical.
			if (upwardness > 0.999) {
				objNorm.set(0.0, 0.0, 1.0);
			}
			// Move the ray origin well below the face
			rCent.scaleAdd(-100000.0, objNorm, rCent);
			Point3d iPt = new Point3d();
			double dist;
			double dist2 = Double.MAX_VALUE;
			double dist3 = 0.0;
			itr = fmodel.getTriangleIterator(entity);
			while (itr.hasNext()) {
				itr.next(rP0, rP1, rP2);
				char intersect =
						GeomUtils.rayTriangleIntersection(rCent, objNorm, rP0, rP1, rP2, iPt, true);
				if (intersect == 'i') {
					dist = rCent.distanceSquared(iPt);
					dist2 = Math.min(dist2, dist);
					dist3 = Math.max(dist3, dist);
				}
			}
			// Distances are squared along the ray, and the thickness is the gap between the
			// farthest and nearest hits. One hit gives 0 and no hit gives a negative value; both
			// fall through to the bounding box.
			double ht = Math.sqrt(dist3) - Math.sqrt(dist2);
			if (ht > 0.01) {
				return ht;
			}
		} // Otherwise use the bounding box

		Point3d minPoint3d = new Point3d();
		Point3d maxPoint3d = new Point3d();
		ModelSearchTreePlugin.getInstance().getBounds(entity, minPoint3d, maxPoint3d);
		return maxPoint3d.z - minPoint3d.z;
	}

	/**
	 * Get perimeter of polygon. Holes are ignored.
	 *
	 * @param entity The entity we want perimeter from.
	 * @return The perimeter of the entity.
	 */
	public static double getPerimeter(SEntity entity) {
		double perimeter = 0.0d;
		SortedSet<SEntity> decomposes = entity.getRelated(SDecomposes.class);
		// Decomposed entities are measured from their layout area, summing every outer polygon.
		// Others use the single footprint.
		if (!decomposes.isEmpty()) {
			ImmutableArea area = LayoutPlugin.getArea(entity);
			ArrayList<Point[]> polygons = new ArrayList<Point[]>();
			LayoutPlugin.areaToPolygons(area, polygons, null);
			for (Point[] polygon : polygons) {
				perimeter += GeomUtils2D.perimeter(polygon);
			}
		} else {
			perimeter = GeomUtils2D.perimeter(LayoutPlugin.getFootprint(entity));
		}
		return perimeter;
	}

    /**
	 * Returns z-component of the elevation of the storey of given entity.
	 * 
	 * @param entity The entity we want elevation from.
	 * @return The elevation of entity's storey.
	 */
	public static double getStoreyElevation(SEntity entity) {
		double elevation = 0.0d;

		// First, try to find buildingstorey through containments
		SortedSet<? extends SEntity> containment = entity.getRelated(SContains.class, false, SBuildingStorey.class);

		// If not found, try to find space container
		if (!containment.isEmpty()) {
			// The storey elevation is taken absolute, including the building's offset.
			elevation = getBottomElevation(containment.first(), false);
		} else {
			containment = entity.getRelated(SContains.class, false, SSpace.class);
			if (!containment.isEmpty()) {
				// An entity inside a space uses the space's storey; with neither container the
				// result is 0.
				elevation = getStoreyElevation(containment.first());
			}
		}
		return elevation;
	}

	/**
	 * Returns z-component of the top elevation of given entity.
	 * 
	 * @param entity The entity we want top elevation from, relative to floor level if relativeToFloor
	 *            flag is true.
	 * @param relativeToFloor If true, calculates the entity elevation relative to the floor of the
	 *            storey the entity belongs in.
	 * @return The elevation of entity.
	 */
	public static double getTopElevation(SEntity entity, boolean relativeToFloor) {
		if (entity instanceof SBuildingStorey) {
			SBuildingStorey buildingStorey = (SBuildingStorey)entity;
			double bottomElevation = getBottomElevation(buildingStorey, relativeToFloor);
			double height = buildingStorey.height.getDoubleValue();
			return bottomElevation + height;
		}

		// Openings are measured relative to the bottom of the element they void

		double relativeElev = 0.0d;
		double fixedElev = 0.0d;
		if (relativeToFloor) {
			// With relativeToFloor, openings are measured from the absolute bottom of the first
			// element they void, and everything else from its storey elevation.
			if (entity instanceof SOpening) {
				SortedSet<SEntity> voids = entity.getRelated(SVoids.class, true, SEntity.class);
				if (!voids.isEmpty()) {
					relativeElev = getBottomElevation(voids.first(), false);
				}
			} else {
				relativeElev = getStoreyElevation(entity);
			}
		}
		Point3d minPoint3d = null;
		Point3d maxPoint3d = new Point3d();
		ModelSearchTreePlugin.getInstance().getBounds(entity, minPoint3d, maxPoint3d);
		return maxPoint3d.z - relativeElev;
	}

	/**
	 * Returns z-component of the bottom elevation of given entity.
	 * 
	 * @param entity The entity we want bottom elevation from.
	 * @return The bottom elevation of entity.
	 */
	public static double getBottomElevation(SEntity entity, boolean relativeToFloor) {
		double fixedElev = 0.0d;
		double relativeElev = 0.0d;

		if (entity instanceof SBuilding) {
			SBuilding building = (SBuilding)entity;
			CoordinateSystem cs = building.getCoordinateSystem();
			if (cs != null) {
				TransformationMatrix m = cs.getGlobalTransformation();
				// The building's elevation is the global z of its coordinate system origin;
				// without a coordinate system it is 0.
				Point3d point = new Point3d();
				m.transform(point);
				fixedElev = point.z;
			}
		} else if (entity instanceof SBuildingStorey) {
			SBuildingStorey buildingStorey = (SBuildingStorey)entity;
			fixedElev = buildingStorey.bottomElevation.getDoubleValue();
			if (!relativeToFloor) {
				// Include building's bottom elevation, in case the
				// building's coordinate system has been changed
				SProduct container = buildingStorey.getContainer();
				if (container instanceof SBuilding) {
					relativeElev = getBottomElevation(container, relativeToFloor);
				}
			}
		} else {
			if (relativeToFloor) {
				// This is negated so that adding it below subtracts the storey elevation.
				relativeElev = -getStoreyElevation(entity);
			}
			Point3d minPoint3d = new Point3d();
			Point3d maxPoint3d = null;
			ModelSearchTreePlugin.getInstance().getBounds(entity, minPoint3d, maxPoint3d);
			fixedElev = minPoint3d.z;
		}

		return fixedElev + relativeElev;
	}

	/**
	 * Holds a footprint edge and its alignment, the absolute cosine between the edge and the given
	 * unit direction: 0 when perpendicular, 1 when parallel.
	 */
	private static class WallSegment {
		private final Point start;
		private final Point end;
		private final double length;
		private final double alignment;
		private static final Vector3d scratch = new Vector3d();

		private WallSegment(final Point start, final Point end, final Vector3d wallDirection) {
			this.start = start;
			this.end = end;
			length = start.distance(end);
			// The scratch vector is shared by all instances, so its use is synchronized.
			synchronized(scratch) {
				scratch.sub(end, start);
				scratch.scale(1.0d / length);
				alignment = Math.abs(wallDirection.x * scratch.x + wallDirection.y * scratch.y);
			}
		}
	}

	/**
	 * Orders segments by alignment, and equally aligned segments longest first.
	 */
	private static class SegmentComparator implements Comparator {

		@Override
		public int compare(final Object o1, final Object o2) {
			WallSegment a = (WallSegment) o1;
			WallSegment b = (WallSegment) o2;

			// Alignments within 0.001 count as equal and fall back to length, longest first.
			if (Math.abs(a.alignment - b.alignment) < 0.001) {
				return (a.length == b.length) ? 0 : (a.length > b.length) ? -1 : 1;
			}

			return (a.alignment == b.alignment) ? 0 : (a.alignment < b.alignment) ? -1 : 1;
		}
	}

	/**
	 * Returns width of a linear opening.
	 * 
	 * @param opening The object which width we want.
	 * @return The width of the opening.
	 */
	@Deprecated
	public static double getWidth(SOpening opening) {
		return opening.width.getDoubleValue();
	}

	/**
	 * Returns height of a linear opening.
	 * 
	 * @param opening The opening which height is asked.
	 * @return The height of the opening.
	 */
	public static double getHeight(SOpening opening) {
		return getEntityHeight(opening);
	}

	/**
	 * Returns the area of a wall, calculated from its volume and thickness.
	 * 
	 * @param wall The wall which area we want.
	 * @return The area of the wall, or 0 if it has no volume.
	 */
	public static double getArea(SWall wall) {
		double volume = wall.volume.getDoubleValue();
		double thickness = wall.thickness.getDoubleValue();
		// For example, volume 0.6 and thickness 200 give 0.6 / 200 * 1000 = 3.0. A non-positive
		// volume gives 0.
		return volume > 0.0 ? volume / thickness * 1000.0 : 0.0;
	}

	/**
	 * Returns the footprint area of a component.
	 * 
	 * @param component The component which area we want.
	 * @return The footprint area of the component.
	 */
	public static double getArea(IComponent component) {
		double area = GeomUtils2D.polygonArea(LayoutPlugin.getFootprint(component));
		return AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);
	}

	/**
	 * Returns the length of an entity: the route length of an extrusion, otherwise its height.
	 * 
	 * @param entity The entity which length we want.
	 * @return The length of the entity, or 0 if it has no geometry.
	 */
	public static double getLength(SEntity entity) {
		GEntity geom = getGeometry(entity);
		if (geom == null) {
			return 0.0;
		}
		if (geom instanceof Extrusion) {
			Extrusion ext = (Extrusion) geom;
			// The route is taken in the geometry's own transformation, not the entity's global
			// one.
			TransformationMatrix transformation = entity.getGeometry().getTransformation();
			return getPolylineLength(ext.route.getPointListValue(transformation));
		}
		return getEntityHeight(entity);
	}

	/**
	 * Returns the width of a component.
	 * 
	 * @param component The component which width we want.
	 * @return The width of the component.
	 */
	public static double getProfileWidth(SEntity component) {
		double profileWidth = 0.0;

		// With an extrusion but no parametric profile the width is 0. Without an extrusion it is
		// the shorter side of the footprint's minimum-area box.
		Extrusion ext = (Extrusion) GeomUtils.getGeometry(component, Extrusion.class);
		if (ext != null) {
			Profile p = ext.profile.getProfile();
			if (p != null) {
				profileWidth = p.getWidth();
			}
		} else {
			Point[] footprint = LayoutPlugin.getFootprint(component);

			Point[] cb = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
			Point[] shorterSeg = RotatingCalipers.getShorterBoundingBoxSegment(cb);
			profileWidth = shorterSeg[0].distance(shorterSeg[1]);
		}
		return profileWidth;
	}

	/**
	 * Returns the height of a component.
	 * 
	 * @param component The component which height we want.
	 * @return The height of the component.
	 */
	public static double getProfileHeight(SEntity component) {
		double profileHeight = 0.0;

		// As for the width, but without an extrusion the longer side of the box is used.
		Extrusion ext = (Extrusion) GeomUtils.getGeometry(component, Extrusion.class);
		if (ext != null) {
			Profile p = ext.profile.getProfile();
			if (p != null) {
				profileHeight = p.getHeight();
			}
		} else {
			Point[] footprint = LayoutPlugin.getFootprint(component);

			Point[] cb = RotatingCalipers.minimumAreaBoundingBox2D(footprint);
			Point[] longerSeg = RotatingCalipers.getLongerBoundingBoxSegment(cb);
			profileHeight = longerSeg[0].distance(longerSeg[1]);
		}
		return profileHeight;
	}

	private static double getEntityHeight(SEntity entity) {
		return getHeight(entity);
	}

	// Get the height of a component.
	public static double getHeight(SEntity entity) {
		double voids = 0.0;

		// If only child geometry, get it from them 
		Collection<SEntity> children = null;

		// An entity with geometry is measured itself; one without is measured through its
		// decomposing children.
		if ( getGeometry(entity) == null) {
			children = entity.getRelated(SDecomposes.class);
		}
		else {
			children = new ArrayList<SEntity>(1);
			children.add(entity);
		}
		if (!children.isEmpty()) {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			Point3d minPoint3d = new Point3d();
			Point3d maxPoint3d = new Point3d();

			for (SEntity subEntity : children) {
				Java3dPlugin.getInstance().getSceneModel().getBounds(subEntity, minPoint3d, maxPoint3d);
				min = Math.min(minPoint3d.z, min);
				max = Math.max(maxPoint3d.z, max);
			}
			// The result stays 0 unless the bounds span a positive height, including when there
			// are no children.
			if (max > min) {
				voids = max - min;
			}
		} 
		return voids;
	}

	/*------------------------------------------
	 * Helpers
     *-----------------------------------------*/
	private static double getPolylineLength(Tuple3d[] lst) {
		double len = 0.0;
		// Null or a single point gives 0. The polyline is open, with no closing segment.
		if (lst == null || lst.length < 2) {
			return len;
		}
		for (int ii = 0; ii < lst.length - 1; ii++) {
			len += GeomUtils.distance(lst[ii], lst[ii + 1]);
		}
		return len;
	}

	public static GEntity getGeometry(SEntity entity) {
		GEntity geom = entity.getGeometry();
		// A mapped geometry is unwrapped one level to its source.
		if (geom instanceof MappedGeometry) {
			geom = ((MappedGeometry)geom).getSource();
		}
		return geom;
	}

	/**
	 * Checks if a very flat wall is vertically planar.
	 * @param wall wall previously evaluated to have a flat footprint
	 * @param footArea footprint area
	 * @param verticalPlanarCriterion factor applied to the convex footprint area
	 * @return true if the wall is considered upright
	 */
	public static boolean wallIsUpright( SWall wall, double footArea, double verticalPlanarCriterion ) {
		FootprintInfo footInfo = FootprintInfo.createFootprintInfo(wall);

		// A footprint filling more than 85% of the scaled convex area counts as upright without
		// inspecting faces. For example, a convex area of 10 with criterion 1.0 accepts any
		// footArea above 8.5.
		if ( footArea > 0.85*footInfo.getConvexArea()*verticalPlanarCriterion ) {
			return true;
		}

		PolygonBrep rPoly = GeomUtils.createPolygonBrep(wall);

		// Determine horizontal axis perpendicular to the footprint
		double topArea = 0.0;
		double horizontalArea = 0.0;
		int numFaces = rPoly.getNumberOfPolygons();
		Vector3d axialPoint3d = getFootprintDirection(footInfo);
		Vector3d normal = new Vector3d();

		// Compare each face normal to the axis direction
		for(int ii=0; ii<numFaces; ii++) {
			Point3d[] face = rPoly.getPolygon(ii);
			// Only the first three vertices set each face's normal, and the cross product length
			// is twice that triangle's area.
			GeomUtils.triangleCrossProduct(face[0], face[1], face[2], normal);
			double filamentArea = normal.length();
			normal.scale(1.0/filamentArea);
			normal.sub(axialPoint3d);
			// For unit vectors the squared distance is 2 - 2cos of their angle, so both thresholds
			// below are angle limits. A face pointing the opposite way along the axis gives about
			// 4 and is never counted.
			double signedArea = normal.lengthSquared();
			if ( signedArea < 0.518) { // normal within about 42 degrees of the axis
				topArea += filamentArea;
				if ( signedArea < 0.0001 ) { // normal within about 0.6 degrees of the axis
					horizontalArea += filamentArea;
				}
			}
		}
		// The wall is upright when nearly exact faces make up more than half the area of the faces
		// inside the wider cone.
		if ( horizontalArea > 0.5*topArea) { 
			return true;
		}
		else {
			return false;
		}
	}

	private static Vector3d getFootprintDirection(FootprintInfo footInfo) {
		Point[] cb = GeomUtils.minimumAreaBoundingBox2d(footInfo.getFootprint());
		Vector3d axialPoint3d = new Vector3d();
		if ( cb[0].distanceSquared(cb[1]) > cb[1].distanceSquared(cb[2]) ) {
			axialPoint3d.set(cb[1]);
			axialPoint3d.sub(cb[0]);
		}
		else {
			axialPoint3d.set(cb[2]);
			axialPoint3d.sub(cb[1]); 
		}
		axialPoint3d.normalize();
		// Crossing the longer footprint side with Z gives a horizontal vector across the wall.
		// Which of the two across directions comes out depends on the corner order of the box.
		axialPoint3d.cross(axialPoint3d,GeomUtils.Z_VEC);
		return axialPoint3d;
	}

}
