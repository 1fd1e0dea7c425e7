package com.renlerex.sae.step.ifc4import;
import com.renlerex.ifc.ifc.INTEGER;
import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.BoundingBox;
import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MappedGeometry;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.step.ifc4.IFCARCINDEX;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINT;
import com.renlerex.sae.step.ifc4.IFCCARTESIANPOINTLIST3D;
import com.renlerex.sae.step.ifc4.IFCCIRCLE;
import com.renlerex.sae.step.ifc4.IFCCOMPOSITECURVE;
import com.renlerex.sae.step.ifc4.IFCCOMPOSITECURVESEGMENT;
import com.renlerex.sae.step.ifc4.IFCCONIC;
import com.renlerex.sae.step.ifc4.IFCCURVE;
import com.renlerex.sae.step.ifc4.IFCDOOR;
import com.renlerex.sae.step.ifc4.IFCDOORSTYLE;
import com.renlerex.sae.step.ifc4.IFCELLIPSE;
import com.renlerex.sae.step.ifc4.IFCINDEXEDPOLYCURVE;
import com.renlerex.sae.step.ifc4.IFCLINE;
import com.renlerex.sae.step.ifc4.IFCLINEINDEX;
import com.renlerex.sae.step.ifc4.IFCMAPPEDITEM;
import com.renlerex.sae.step.ifc4.IFCPARAMETERVALUE;
import com.renlerex.sae.step.ifc4.IFCPOLYLINE;
import com.renlerex.sae.step.ifc4.IFCPRODUCT;
import com.renlerex.sae.step.ifc4.IFCRELDEFINESBYTYPE;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONITEM;
import com.renlerex.sae.step.ifc4.IFCREPRESENTATIONMAP;
import com.renlerex.sae.step.ifc4.IFCSEGMENTINDEXSELECT;
import com.renlerex.sae.step.ifc4.IFCSHAPEREPRESENTATION;
import com.renlerex.sae.step.ifc4.IFCTRIMMEDCURVE;
import com.renlerex.sae.step.ifc4.IFCTRIMMINGPREFERENCE;
import com.renlerex.sae.step.ifc4.IFCTYPEOBJECT;
import com.renlerex.sae.step.ifc4.IFCVECTOR;
import com.renlerex.sae.step.ifc4.IFCWINDOW;
import com.renlerex.sae.step.ifc4.IFCWINDOWSTYLE;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports IFC4 STEP models into the SAE model.
 */
@ExtensionInterface
public class Ifc4Interface extends StepInterface
{
	static final ResourceBundle commonPropertySets =
		ResourceBundle.getBundle("com.renlerex.sae.step.res.CommonPropertySetsByClasses");

	private static final Logger logger = LoggerFactory.getLogger(Ifc4Interface.class);

	private final BuildingServicesImporter attributeMapper = new BuildingServicesImporter(this);
	
	private final OpeningGeometryBuilder relationHelper = new OpeningGeometryBuilder(this);

	final Ifc4GeomUtils geomUtils = new Ifc4GeomUtils(this);
	
	private boolean initialized = false;

	/**
	 * Import a mapped item from the IFC step file.
	 * 
	 * @param parent the parent of the mapped item (for SAE).
	 * @param ifcMappedItem IFC mapped item object from STEP-model to map to StepInterface.
	 * @param gEntity geometry to reuse for the mapped representation, may be null.
	 * @return Mapped geometry object.
	 */
	private GEntity importMappedItem(Entity parent, IFCMAPPEDITEM ifcMappedItem, GEntity gEntity)
	{
		// Throws NullPointerException if the mapped item has no mapping source; that happens
		// outside the try, so it is not caught and logged below.
		IFCREPRESENTATIONMAP ifcRepresentationMap = ifcMappedItem.getMappingSource();
		try
		{
			IFCREPRESENTATION ifcRepresentation = ifcRepresentationMap.getMappedRepresentation();
			if (ifcRepresentation instanceof IFCSHAPEREPRESENTATION)
			{
				IFCSHAPEREPRESENTATION ifcShapeRepresentation = (IFCSHAPEREPRESENTATION)ifcRepresentation;
				// A reused geometry is reset to identity first, so the placement built below
				// starts from the representation alone and does not stack on a transformation left
				// from an earlier use.
				if (gEntity != null)
					gEntity.setTransformation(IDENT);
				gEntity = importShapeRepresentation(parent, ifcShapeRepresentation, gEntity);

				// Apply the mapped item's own material, if it has one.
				if (gEntity != null)
				{
					MaterialInfo materialInfo = getMaterialInfoFromItem((IFCREPRESENTATIONITEM) ifcMappedItem);
					if (materialInfo != null)
						gEntity.setImportedMaterialInfo(materialInfo);
					// The order matters. The mapping origin is multiplied onto the geometry's own
					// transformation first, then the mapping target is applied on top of that
					// product. Matrix products do not commute, so swapping these steps moves the
					// item.
					TransformationMatrix T = getCoordinateSystem(ifcRepresentationMap.getMappingOrigin());
					TransformationMatrix M = gEntity.getTransformation();
					M.mul(T);
					T = createTransformation(ifcMappedItem.getMappingTarget());
					T.mul(M);
					gEntity.setTransformation(T);
				}
			}
		}
		catch (Exception ex)
		{
			// After a failure this returns whatever gEntity held at that point. That may be the
			// caller's geometry reset to identity, or a new geometry without its final placement.
			logger.error("Problem in importing the mappedItem on line {}", 
			             Integer.valueOf(ifcMappedItem.getReference()), ex);
		}
		return gEntity;
	}
	
	private GEntity importShapeRepresentation(
		Entity parent, IFCSHAPEREPRESENTATION ifcRepresentation, GEntity gEntity)
	{
		GEntity mappedGEntity = null;
		// A representation that was already imported is shared through a MappedGeometry that wraps
		// its geometry rather than being built again. In that case the passed gEntity is ignored.
		SEntity sEntity = geomUtils.shapeEntities.get(ifcRepresentation);
		if (sEntity != null)
		{
			GEntity referenceEntity = sEntity.getGeometry();
			if (referenceEntity != null)
			{
				mappedGEntity = new MappedGeometry(parent, referenceEntity);
				geomUtils.mappedItemCount++;
			}
		}
		if (mappedGEntity == null)
		{
			// The types are tried in this order and the first non-null result wins. The fallback
			// path casts parent to SEntity, so parent must be one there.
			Class[] allowedClasses = new Class[] {Extrusion.class, 
			                                      BoundaryRepresentation.class, BoundingBox.class};
			for (int i = 0; i<allowedClasses.length && mappedGEntity == null; i++)
				mappedGEntity = getRepresentationGeometry(
					ifcRepresentation, (SEntity)parent, allowedClasses[i], gEntity);
		}
		return mappedGEntity;
	}

	/**
	 * Builds door or window geometry from the product's door style or window style. The GUIDs of
	 * other products of the same type with the same overall height and width are added to
	 * toImport, since they can share the shape. Returns null for an unknown GUID, for other type
	 * objects, or after any exception, which is only printed.
	 */
	public GEntity getProductParametricShape(String ifcGuid, Collection toImport)
	{
		GEntity result = null;
		try 
		{
			if (stepModel.getIdToInstances().containsKey(ifcGuid)) 
			{
				IFCPRODUCT ifcProduct = (IFCPRODUCT)stepModel.getIdToInstances().get(ifcGuid);
				if (ifcProduct != null) {
					// Look for ifcTypeObjects related to the product. If it's a door or window
					// type, see if there's a known generator that can be used for the product.
					Iterator ifcRelIterator = ifcProduct.getIsDefinedBy().iterator();
					while (ifcRelIterator.hasNext())
					{
						Object next = ifcRelIterator.next();
						if (next instanceof IFCRELDEFINESBYTYPE)
						{
							IFCRELDEFINESBYTYPE ifcRelDefine = (IFCRELDEFINESBYTYPE)next;
							IFCTYPEOBJECT ifcType = ifcRelDefine.getRelatingType();
							if (ifcType != null)
							{
								if (ifcType instanceof IFCDOORSTYLE)
								{
									IFCDOORSTYLE ifcDoorStyle = (IFCDOORSTYLE)ifcType;
									result = relationHelper.createDoorGeometry(
										(IFCDOOR) ifcProduct, ifcDoorStyle);
								}
								else if (ifcType instanceof IFCWINDOWSTYLE)
								{
									IFCWINDOWSTYLE ifcWindowStyle = (IFCWINDOWSTYLE)ifcType;
									result = relationHelper.createWindowGeometry(
										(IFCWINDOW) ifcProduct, ifcWindowStyle);
								}
							}

							// If we have a geometry, collect the other related objects of the
							// same size as potential users of the same parametric shape.
							if (result != null) {
								Iterator relatedObjects = ifcRelDefine.getRelatedObjects().iterator();
								while (relatedObjects.hasNext()) {
									Object relatedObject = relatedObjects.next();
									if (relatedObject instanceof IFCDOOR)
									{
										IFCDOOR ifcDoorDef = (IFCDOOR)ifcProduct;
										IFCDOOR ifcDoorUse = (IFCDOOR)relatedObject;
										// The two sides use different defaults, 0.0 and 1.0. When
										// both lack a dimension they differ by 1, which exceeds
										// the 0.001 tolerance, so products without sizes never
										// count as the same size.
										if (Math.abs(lengthOrDefault(ifcDoorDef.getOverallHeight(), 0.0) 
											- lengthOrDefault(ifcDoorUse.getOverallHeight(), 1.0)) < 0.001 &&
											Math.abs(lengthOrDefault(ifcDoorDef.getOverallWidth(), 0.0)
											- lengthOrDefault(ifcDoorUse.getOverallWidth(), 1.0)) < 0.001)
										{
											String toImportId = ifcDoorUse.getGlobalId().getStringValue();
											// The product itself is left out. Duplicates depend on
											// what kind of collection toImport is.
											if (ifcGuid.compareTo(toImportId) != 0)
												toImport.add(toImportId);
										}
									}
									else if (relatedObject instanceof IFCWINDOW)
									{
										IFCWINDOW ifcWindowDef = (IFCWINDOW)ifcProduct;
										IFCWINDOW ifcWindowUse = (IFCWINDOW)relatedObject;
										if (Math.abs(lengthOrDefault(ifcWindowDef.getOverallHeight(), 0.0)
											- lengthOrDefault(ifcWindowUse.getOverallHeight(), 1.0)) < 0.001 &&
											Math.abs(lengthOrDefault(ifcWindowDef.getOverallWidth(), 0.0)
											- lengthOrDefault(ifcWindowUse.getOverallWidth(), 1.0)) < 0.001)
										{
											String toImportId = ifcWindowUse.getGlobalId().getStringValue();
											if (ifcGuid.compareTo(toImportId) != 0)
												toImport.add(toImportId);
										}
									}
								} 
							}
						} 
					} 
				} 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the curve as a point list, or null for curve types not handled here. sameSense false
	 * reverses the direction.
	 */
	Point[] getCurvePoints(IFCCURVE ifcCurve, boolean sameSense)
	{
		Point[] retval = null;
		if (ifcCurve instanceof IFCPOLYLINE)
		{
			IFCPOLYLINE ifcPolyline = (IFCPOLYLINE)ifcCurve;
			List points = ifcPolyline.getPoints();
			retval = new Point[points.size()];
			for (int i = 0; i<retval.length; i++)
				retval[i] = toPoint((IFCCARTESIANPOINT) points.get(i));
			if (!sameSense)
				GeomUtils.reverse(retval);
		}
		else if (ifcCurve instanceof IFCINDEXEDPOLYCURVE)
		{
			return getIndexedPolyCurvePoints(ifcCurve, sameSense, retval);
		}
		else if (ifcCurve instanceof IFCCOMPOSITECURVE) 
		{
			IFCCOMPOSITECURVE ifcCompositeCurve = (IFCCOMPOSITECURVE)ifcCurve;
			ArrayList list = new ArrayList();
			Iterator segs = ifcCompositeCurve.getSegments().iterator();
			while (segs.hasNext()) 
			{
				IFCCOMPOSITECURVESEGMENT seg = (IFCCOMPOSITECURVESEGMENT)segs.next();
				// A segment's own sense decides the direction of its part.
				Point[] p = getCurvePoints(seg.getParentCurve(), seg.getSameSense().getBooleanValue());
				if (p != null)
				{
					for (int i = 0; i < p.length; i++)
						list.add(p[i]);
				}
			}
			retval = (Point[])list.toArray(new Point[list.size()]);
			// Each join between segments is usually repeated at the end of one part and the start
			// of the next. The concatenated list is passed through filterPolyline with tolerance
			// 0.01.
			retval = GeomUtils.filterPolyline(retval, 1e-2, false);
		}
		else if (ifcCurve instanceof IFCTRIMMEDCURVE) 
		{
			IFCTRIMMEDCURVE ifcTrimmedCurve = (IFCTRIMMEDCURVE)ifcCurve;
			IFCCURVE basisCurve = ifcTrimmedCurve.getBasisCurve();

			Point[] trimPoints = getTrimmedCurvePoints(ifcTrimmedCurve);
			IFCTRIMMINGPREFERENCE trimPreference = ifcTrimmedCurve.getMasterRepresentation();
			if (trimPoints != null)
			{
				boolean sense = ifcTrimmedCurve.getSenseAgreement().getBooleanValue();
				// The curve's sense agreement is inverted when the caller asks for the reverse
				// direction.
				if (!sameSense)
					sense = !sense;
				Vector3d T = new Vector3d();
				// Only cartesian trims on a conic need the conic's centre offset here. For
				// parameter trims T stays zero: the points are built around the origin and moved
				// into the conic's plane as a whole at the end.
				if (basisCurve instanceof IFCCONIC
					&& trimPreference.equals(IFCTRIMMINGPREFERENCE.CARTESIAN))
					getCoordinateSystem(((IFCCONIC)basisCurve).getPosition()).get(T);

				double p0x = trimPoints[0].x;
				double p0y = trimPoints[0].y;
				double p0z = trimPoints[0].z;
				double p1x = trimPoints[1].x;
				double p1y = trimPoints[1].y;
				double p1z = trimPoints[1].z;
				if (basisCurve instanceof IFCCIRCLE)
				{
					IFCCIRCLE ifcCircle = (IFCCIRCLE)basisCurve;
					double radius = writeReference(ifcCircle.getRadius());
					// Trim points that coincide within 1e-5 mean a full circle. Ellipses below use
					// a looser 1e-3.
					if (Math.abs(p0x-p1x)<1e-5 && Math.abs(p0y-p1y) < 1e-5)
					{
						retval = GeomUtils.getCirclePoints(T.x, T.y, radius);
					}
					else
					{
						// The arc is requested from the second trim point to the first, and it is
						// reversed when the combined sense is true.
						retval = GeomUtils.getCirclePoints(p1x, p1y, p0x, p0y, T.x, T.y, radius, false);
					}
					if (sense) 
						GeomUtils.reverse(retval);
				}
				else if (basisCurve instanceof IFCELLIPSE)
				{
					IFCELLIPSE ifcEllipse = (IFCELLIPSE)basisCurve;
					double radius1 = writeReference(ifcEllipse.getSemiAxis1());
					double radius2 = writeReference(ifcEllipse.getSemiAxis2());
					if (Math.abs(p0x-p1x)<1e-3 && Math.abs(p0y-p1y) < 1e-3)
					{
						retval = GeomUtils.getEllipsePoints(T.x, T.y, radius1, radius2);
					}
					else
					{
						retval = GeomUtils.getEllipsePoints(p1x, p1y, p0x, p0y, T.x, T.y,
							radius1, radius2, false);
					}
					if (sense) 
						GeomUtils.reverse(retval);
				}
				else if (basisCurve instanceof IFCLINE)
				{
					retval = new Point[] {new Point(p0x, p0y, p0z), new Point(p1x, p1y, p1z)};
				}
			}
			if (basisCurve instanceof IFCCONIC
				&& trimPreference.equals(IFCTRIMMINGPREFERENCE.PARAMETER))
			{
				TransformationMatrix toPlane = getCoordinateSystem(((IFCCONIC)basisCurve).getPosition());
				for (int i = 0; i<retval.length; i++)
					toPlane.transform(retval[i]);
			}
		}
		else if (ifcCurve instanceof IFCCIRCLE)
		{
			IFCCIRCLE ifcCircle = (IFCCIRCLE)ifcCurve;
			double radius = writeReference(ifcCircle.getRadius());
			Point center = getCoordinateSystem(ifcCircle.getPosition()).getLocation();
			retval = GeomUtils.getCirclePoints(center.x, center.y, radius);
		} 
		else if (ifcCurve instanceof IFCELLIPSE)
		{
			IFCELLIPSE ifcEllipse = (IFCELLIPSE)ifcCurve;
			double radius1 = writeReference(ifcEllipse.getSemiAxis1());
			double radius2 = writeReference(ifcEllipse.getSemiAxis2());
			Point center = getCoordinateSystem(ifcEllipse.getPosition()).getLocation();
			retval = GeomUtils.getEllipsePoints(center.x, center.y, radius1, radius2);
		}
		else if (ifcCurve instanceof IFCLINE)
		{
			// Create a virtual line from the point
			// and using the vector's magnitude as the scale with the direction
			// vector.
			IFCLINE ifcLine = (IFCLINE)ifcCurve;
			IFCCARTESIANPOINT ifcCartesianPoint = ifcLine.getPnt();
			IFCVECTOR ifcVector = ifcLine.getDir();
			double scale = lengthValue(ifcVector.getMagnitude());
			// A zero magnitude would give a zero-length line, so one unit along the direction is
			// used instead.
			if (scale == 0.0)
				scale = 1.0;
			Point point = toPoint(ifcCartesianPoint);
			Point dir = toDirectionPoint(ifcVector.getOrientation());
			dir.scale(scale);
			Point endPoint = new Point();
			endPoint.add(point, dir);
			if (sameSense)
				retval = new Point[] {point, endPoint};
			else
				retval = new Point[] {endPoint, point};
		}
		return retval;
	}

	/**
	 * The point list's coordinates are addressed by 1-based indices, as IFC uses them.
	 */
	private Point[] getIndexedPolyCurvePoints(IFCCURVE ifcCurve, boolean sameSense,
	                                              Point[] retval)
	{
		IFCINDEXEDPOLYCURVE ifcIndexedPolyCurve = (IFCINDEXEDPOLYCURVE) ifcCurve;
		// The indexed segments refer to the coordinates of the 3D point list.
		List coordList = ((IFCCARTESIANPOINTLIST3D)ifcIndexedPolyCurve.getPoints()).getCoordList();
		Point[] points = new Point[coordList.size()];
		for (int i = 0; i < coordList.size(); i++)
			points[i] = toPointFromCoordinates((List)coordList.get(i));
		if (!sameSense)
			GeomUtils.reverse(retval);
		List list = ifcIndexedPolyCurve.getSegments();
		ArrayList coordinates = new ArrayList();
		Iterator segments = list.iterator();
		while (segments.hasNext()) 
		{
			IFCSEGMENTINDEXSELECT segment = (IFCSEGMENTINDEXSELECT) segments.next();
			if (segment instanceof IFCLINEINDEX) 
			{
				IFCLINEINDEX lineIndex = (IFCLINEINDEX) segment;
				Iterator indexes = lineIndex.iterator();
				while (indexes.hasNext()) 
				{
					INTEGER index = (INTEGER) indexes.next();
					int pointIndex = index.getValue();
					// Line indices outside 1..points.length are skipped without notice.
					if (pointIndex > 0 && pointIndex <= points.length)
						coordinates.add(points[pointIndex - 1]);
				}				
			} 
			else if (segment instanceof IFCARCINDEX) 
			{
				IFCARCINDEX arcIndex = (IFCARCINDEX) segment;
				if (arcIndex.size() == 3)
				{
					Point p0 = points[((INTEGER)arcIndex.get(0)).getValue()-1];
					Point p1 = points[((INTEGER)arcIndex.get(1)).getValue()-1];
					Point p2 = points[((INTEGER)arcIndex.get(2)).getValue()-1];
					Point center = new Point();
					// Three points with no circle through them are kept as a straight polyline.
					if (GeomUtils2D.circleCenter(p0, p1, p2, center))
					{
						double radius = GeomUtils2D.length(center, p0);
						if (radius > 0.0)
						{
							Point p[] = GeomUtils.getCirclePoints(p0.x, p0.y, 
								p2.x, p2.y, center.x, center.y, radius, true);
							// The arc is generated in 2D, so all of its points take the height of
							// its first point.
							GeomUtils.liftPoints(p, p0.z);
							coordinates.addAll(Arrays.asList(p));
						}
					}
					else
					{
						coordinates.add(p0);
						coordinates.add(p1);
						coordinates.add(p2);
					}					
				}
				else
				{
					// An arc index that does not have exactly three entries is followed as a plain
					// polyline.
					Iterator indexes = arcIndex.iterator();
					while (indexes.hasNext())
					{
						INTEGER index = (INTEGER) indexes.next();
						int pointIndex = index.getValue();
						if (pointIndex > 0 && pointIndex <= points.length)
							coordinates.add(points[pointIndex - 1]);
					}
				}
			} 
		}
		retval = (Point[])coordinates.toArray(new Point[coordinates.size()]);
		return retval;
	}

	/**
	 * Returns the two trim points, swapped when the sense agreement is false. Returns null if
	 * either trim list is empty or either end cannot be resolved. Parameter trims on conics give
	 * points relative to the conic's own centre, with z 0.
	 */
	public Point[] getTrimmedCurvePoints(IFCTRIMMEDCURVE ifcTrimmedCurve)
	{
		Point startPoint = null;
		Point endPoint = null;
		Double startValue = null;
		Double endValue = null;
		List trimList1 = ifcTrimmedCurve.getTrim1();
		List trimList2 = ifcTrimmedCurve.getTrim2();
		if (!trimList1.isEmpty() && !trimList2.isEmpty())
		{
			boolean isCartesianTrim = ((IFCTRIMMINGPREFERENCE) 
				ifcTrimmedCurve.getMasterRepresentation()).equals(IFCTRIMMINGPREFERENCE.CARTESIAN);
			// A trim list may hold both a parameter and a point. The last of each kind wins.
			for (Object obj : trimList1)
			{
				if (obj instanceof IFCPARAMETERVALUE)
					startValue =  new Double(((IFCPARAMETERVALUE)obj).getValue());
				else if (obj instanceof IFCCARTESIANPOINT)
					startPoint =  toPoint((IFCCARTESIANPOINT)obj);
			}
			for (Object obj : trimList2)
			{
				if (obj instanceof IFCPARAMETERVALUE)
					endValue =  new Double(((IFCPARAMETERVALUE)obj).getValue());
				else if (obj instanceof IFCCARTESIANPOINT)
					endPoint =  toPoint((IFCCARTESIANPOINT)obj);
			}
			// With the cartesian preference, a given point overrides the parameter. Otherwise a
			// parameter, where present and convertible, replaces a given point.
			if (isCartesianTrim)
			{
				if (startPoint != null)
					startValue = null;
				if (endPoint != null)
					endValue = null;
			}
			// The startpoint or endpoint is assigned directly from the trim lists.
			// The parameter values are calculated using the basis curve.
			// Parameters are handled for IfcLine, IfcCircle and IfcEllipse.
			if (startValue != null || endValue != null)
			{
				IFCCURVE basisCurve = ifcTrimmedCurve.getBasisCurve();
				if (basisCurve instanceof IFCLINE)
				{
					IFCLINE ifcLine = (IFCLINE)basisCurve;
					IFCCARTESIANPOINT ifcCartesianPoint = ifcLine.getPnt();
					IFCVECTOR ifcVector = ifcLine.getDir();
					if (ifcCartesianPoint != null && ifcVector != null) {
						// Unlike getCurvePoints, a zero magnitude is kept here, so every parameter
						// maps onto pnt. For example, parameter 2 with magnitude 0.5 lies 1 unit
						// along the direction.
						double scale = lengthValue(ifcVector.getMagnitude());
						Point point = toPoint(ifcCartesianPoint);
						Point dir = toDirectionPoint(ifcVector.getOrientation());
						if (startValue != null) 
						{
							startPoint = new Point();
							startPoint.scaleAdd(startValue * scale, dir, point);
						}
						if (endValue != null) 
						{
							endPoint = new Point();
							endPoint.scaleAdd(endValue * scale, dir, point);
						}
					}
				}
				else if (basisCurve instanceof IFCCIRCLE)
				{
					IFCCIRCLE ifcCircle = (IFCCIRCLE) basisCurve;
					double radius = writeReference(ifcCircle.getRadius());
					double angle;
					if (startValue != null)
					{
						// The parameter is converted from the model's plane angle unit before
						// Math.cos and Math.sin, which take radians. For example, radius 2 at 90
						// degrees gives about (0, 2, 0).
						angle = planeAngleUnitConverter.getInternalValue(startValue);
						double x = radius * Math.cos(angle);
						double y = radius * Math.sin(angle);
						startPoint = new Point(x, y, 0);
					}
					if (endValue != null)
					{
						angle = planeAngleUnitConverter.getInternalValue(endValue);
						double x = radius * Math.cos(angle);
						double y = radius * Math.sin(angle);
						endPoint = new Point(x, y, 0);
					}
				}
				else if (basisCurve instanceof IFCELLIPSE)
				{
					IFCELLIPSE ifcEllipse = (IFCELLIPSE) basisCurve;
					double radius1 = writeReference(ifcEllipse.getSemiAxis1());
					double radius2 = writeReference(ifcEllipse.getSemiAxis2());
					double angle;
					if (startValue != null)
					{
						angle = planeAngleUnitConverter.getInternalValue(startValue);
						// The first semi-axis scales x and the second scales y, in the ellipse's
						// local frame.
						double x = radius1 * Math.cos(angle);
						double y = radius2 * Math.sin(angle);
						startPoint = new Point(x, y, 0);
					}
					if (endValue != null)
					{
						angle = planeAngleUnitConverter.getInternalValue(endValue);
						double x = radius1 * Math.cos(angle);
						double y = radius2 * Math.sin(angle);
						endPoint = new Point(x, y, 0);
					}
				}
			}
			Point[] result = null;
			if (startPoint != null && endPoint != null)
			{
				if (ifcTrimmedCurve.getSenseAgreement().getBooleanValue())
					result = new Point[] {startPoint, endPoint};
				else
					result = new Point[] {endPoint, startPoint};
			}		
			return result;
		}
		else
		{
			return null;
		}
	}

}
