package com.renlerex.sae.step;
import com.renlerex.sae.geometry.CoordinateSystem;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.geometry.profile.ProfileFactory;
import com.renlerex.sae.renlerex.SConnectedTo;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SConnectsPathElements;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SOccupiesSpaces;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.buildingservices.SPort;
import com.renlerex.sae.renlerex.construction.buildingservices.SServes;
import com.renlerex.sae.step.ifc2x.IFCACTOR;
import com.renlerex.sae.step.ifc2x.IFCARBITRARYOPENPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCCONNECTIONGEOMETRY;
import com.renlerex.sae.step.ifc2x.IFCCONNECTIONSURFACEGEOMETRY;
import com.renlerex.sae.step.ifc2x.IFCCURVE;
import com.renlerex.sae.step.ifc2x.IFCCURVEBOUNDEDPLANE;
import com.renlerex.sae.step.ifc2x.IFCDISTRIBUTIONPORT;
import com.renlerex.sae.step.ifc2x.IFCELEMENT;
import com.renlerex.sae.step.ifc2x.IFCFEATUREELEMENTSUBTRACTION;
import com.renlerex.sae.step.ifc2x.IFCFLOWDIRECTIONENUM;
import com.renlerex.sae.step.ifc2x.IFCGLOBALLYUNIQUEID;
import com.renlerex.sae.step.ifc2x.IFCLABEL;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYER;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYERSET;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYERSETUSAGE;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLAYER_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCMATERIALLIST;
import com.renlerex.sae.step.ifc2x.IFCMATERIALSELECT;
import com.renlerex.sae.step.ifc2x.IFCMATERIAL_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCOBJECTDEFINITION;
import com.renlerex.sae.step.ifc2x.IFCOBJECTDEFINITION_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCOPENINGELEMENT;
import com.renlerex.sae.step.ifc2x.IFCPLANE;
import com.renlerex.sae.step.ifc2x.IFCPORT;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT;
import com.renlerex.sae.step.ifc2x.IFCPRODUCT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCPROFILEDEF;
import com.renlerex.sae.step.ifc2x.IFCRECTANGULARTRIMMEDSURFACE;
import com.renlerex.sae.step.ifc2x.IFCRELAGGREGATES;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPATHELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPORTS;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPORTS_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCRELCONNECTSPORTTOELEMENT;
import com.renlerex.sae.step.ifc2x.IFCRELCONTAINEDINSPATIALSTRUCTURE;
import com.renlerex.sae.step.ifc2x.IFCRELCOVERSBLDGELEMENTS;
import com.renlerex.sae.step.ifc2x.IFCRELFILLSELEMENT;
import com.renlerex.sae.step.ifc2x.IFCRELOCCUPIESSPACES;
import com.renlerex.sae.step.ifc2x.IFCRELSERVICESBUILDINGS;
import com.renlerex.sae.step.ifc2x.IFCRELSPACEBOUNDARY;
import com.renlerex.sae.step.ifc2x.IFCRELVOIDSELEMENT;
import com.renlerex.sae.step.ifc2x.IFCSPATIALSTRUCTUREELEMENT;
import com.renlerex.sae.step.ifc2x.IFCSPATIALSTRUCTUREELEMENT_VECTOR;
import com.renlerex.sae.step.ifc2x.IFCSURFACE;
import com.renlerex.sae.step.ifc2x.IFCSURFACEOFLINEAREXTRUSION;
import com.renlerex.sae.step.ifc2x.IFCSURFACEORFACESURFACE;
import com.renlerex.sae.step.ifc2x.IFCSYSTEM;
import com.renlerex.saf.plugins.ifcplugin.StepInterface;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.util.extensions.ExtensionInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class Ifc2xInterface extends StepInterface {

  private static final Logger logger = LoggerFactory.getLogger(Ifc2xInterface.class);

  private ArrayList<IFCPRODUCT> products = new ArrayList<>();

  /**
   * Caches the material lists created for material selects, keyed by the hash of the select.
   */
  protected transient HashMap<Integer, List<SMaterial>> materialLayerSetMap = null;

  /**
   * Loaded when the class is initialised. A missing bundle makes class loading fail.
   */
  static final ResourceBundle commonPropertySetBundle = ResourceBundle.getBundle(
      "com.renlerex.sae.step.res.CommonPropertySetsByClasses");

  private final ProfileConverter entityHelper = new ProfileConverter(this);

  private void setSpaceBoundaryGeometry(
      SSpace space, SSpaceBoundary renlerexSpaceBoundary, IFCRELSPACEBOUNDARY aimSpaceBoundary) {
    IFCCONNECTIONGEOMETRY geom = aimSpaceBoundary.getConnectionGeometry();
    if ((Object) geom instanceof IFCCONNECTIONSURFACEGEOMETRY) {
      IFCSURFACEORFACESURFACE surface =
          ((IFCCONNECTIONSURFACEGEOMETRY) (Object) geom).getSurfaceOnRelatingElement();
      if ((Object) surface instanceof IFCSURFACE) {
        double area = 0.0;
        TransformationMatrix boundaryTransform = null;
        Point[] outerPoints = null;
        Vector innerBoundaries = null;

        if ((Object) surface instanceof IFCCURVEBOUNDEDPLANE) {
          IFCCURVEBOUNDEDPLANE boundedPlane = (IFCCURVEBOUNDEDPLANE) (Object) surface;
          outerPoints = getCurvePoints(boundedPlane.getOuterBoundary(), true);
          innerBoundaries = boundedPlane.getInnerBoundaries();
          IFCPLANE plane = boundedPlane.getBasisSurface();
          if (plane != null) {
            boundaryTransform = getCoordinateSystem(plane.getPosition());
          }

        } else if ((Object) surface instanceof IFCRECTANGULARTRIMMEDSURFACE) {
          // Rectangular trimmed surfaces are not converted.
        } else if ((Object) surface instanceof IFCSURFACEOFLINEAREXTRUSION) {
          IFCSURFACEOFLINEAREXTRUSION extrusion = (IFCSURFACEOFLINEAREXTRUSION) (Object) surface;
          boundaryTransform = getCoordinateSystem(extrusion.getPosition());
          double distance = toLengthValue(extrusion.getDepth());
          IFCPROFILEDEF profileDef = extrusion.getSweptCurve();

          Point[] curvePoints = entityHelper.createProfile(profileDef, null).getOuterCurve();

          // At least three points are needed so that the boundary gets at least one segment and
          // four corners. Other profile types leave outerPoints null, so no geometry is set.
          if ((Object) profileDef instanceof IFCARBITRARYOPENPROFILEDEF && curvePoints.length >= 3) {
            // Sums the lengths of the first n-2 segments, i.e. only the segments between the
            // points that become the bottom edge. For example, 4 points give 2 segments; lengths
            // 1000 and 500 with a depth of 3000 give 4,500,000 before unit conversion.
            for (int i = 0; i < curvePoints.length - 2; i++) {
              area += curvePoints[i].distance(curvePoints[i + 1]);
            }
            area *= distance;
            // Treats the length-times-depth product as square millimetres and converts it to the
            // internal area unit.
            area = AreaUnitType.SQUARE_MILLIMETER.getInternalValue(area);

            // The open curve is swept along z: its points form the bottom edge and,
            // in reverse order, the top edge of the boundary polygon.
            int i = 0;
            // For n curve points this holds 2n-2 entries: the first n-1 points fill indices 0..n-2
            // as the bottom edge, and their raised copies fill n-1..2n-3 in reverse as the top
            // edge. For example, 4 points give 6 entries, with point 0 at index 0 and its top copy
            // at index 5. The last curve point is not used, matching the area loop.
            outerPoints = new Point[2 * curvePoints.length - 2];
            while (i < curvePoints.length - 1) {
              int j = outerPoints.length - 1 - i;
              outerPoints[i] = new Point(curvePoints[i]);
              outerPoints[j] = new Point(curvePoints[i]);
              outerPoints[j].z += distance;
              i++;
            }
          }

        }

        // A polygon needs at least three points. Rectangular trimmed surfaces and too-short curves
        // fail this check and leave the boundary's geometry untouched.
        if (outerPoints != null && outerPoints.length > 2) {

          CoordinateSystem coordinateSystem = renlerexSpaceBoundary.getCoordinateSystem();

          // An existing coordinate system is reused and only re-pointed at the space's system. A
          // new one must be added to the model before it is attached to the boundary.
          if (coordinateSystem == null) {
            coordinateSystem = new CoordinateSystem(space, space.getCoordinateSystem());
            getModel().add(coordinateSystem);
            renlerexSpaceBoundary.setCoordinateSystem(coordinateSystem);
          } else {
            coordinateSystem.origin.setValue(space.getCoordinateSystem());
          }

          if (boundaryTransform != null) {
            coordinateSystem.setTransformation(boundaryTransform);
          }

          // Only the extrusion branch computes an area. Curve-bounded planes keep whatever area
          // the boundary already has.
          if (area > 0.0) {
            renlerexSpaceBoundary.area.setValue(area, true);
          }

          // The outer boundary is made counter-clockwise here, and the holes below are made
          // clockwise. The profile relies on this opposite winding.
          if (!GeomUtils2D.isCounterClockWise(outerPoints)) {
            GeomUtils.reverse(outerPoints);
          }

          Point[][] holes = null;

          if (innerBoundaries != null) {
            ArrayList<Point[]> holeBoundaries = new ArrayList<>(innerBoundaries.size());
            for (IFCCURVE curve : (Vector<IFCCURVE>) innerBoundaries) {
              Point[] hole = getCurvePoints(curve, true);
              // Curves that yield no points are dropped. If none remain, holes stays null rather
              // than being an empty array.
              if (hole != null) {
                if (GeomUtils2D.isCounterClockWise(hole)) {
                  GeomUtils.reverse(hole);
                }
                holeBoundaries.add(hole);
              }
            }
            if (!holeBoundaries.isEmpty()) {
              holes = (Point[][]) holeBoundaries.toArray(new Point[holeBoundaries.size()][]);
            }
          }

          Profile profile = ProfileFactory.createArbitraryProfile(
              "", null, outerPoints, holes);
          renlerexSpaceBoundary.profile.setValue(profile);
        }
      }
    }
  }

  protected void exportIfcRelFillsElement(IFCRELFILLSELEMENT aimFillsElement) {
    IFCOPENINGELEMENT relatingOpeningElement = aimFillsElement.getRelatingOpeningElement();
    if (relatingOpeningElement != null) {

      String openingGuid = relatingOpeningElement.getGlobalId().getValue();
      IFCELEMENT relatedBuildingElement = aimFillsElement.getRelatedBuildingElement();
      IFCGLOBALLYUNIQUEID elementGuid =
          relatedBuildingElement != null ? relatedBuildingElement.getGlobalId() : null;
      if (elementGuid != null) {
        String elementGuidValue = elementGuid.getValue();
        Class clas = SFills.class;
        // The filling element is the source and the opening is the target. Without a related
        // element or its global id, nothing is related.
        relate(clas, aimFillsElement, elementGuidValue, openingGuid);
      }
    }
  }

  protected void exportIfcRelVoidsElement(IFCRELVOIDSELEMENT aimVoidsElement) {

    aimVoidsElement.getGuid();
    String buildingElementGuid =
        aimVoidsElement.getRelatingBuildingElement().getGlobalId().getValue();
    IFCFEATUREELEMENTSUBTRACTION relatedOpeningElement =
        aimVoidsElement.getRelatedOpeningElement();
    String openingGuid = relatedOpeningElement.getGlobalId().getValue();
    Class relationClass = SVoids.class;
    IFCLABEL objectType = relatedOpeningElement.getObjectType();
    // An opening whose object type is "Recess" in any letter case only partially voids the
    // element. All other openings fully void it.
    if (objectType != null && objectType.getStringValue().compareToIgnoreCase("Recess") == 0) {
      relationClass = SPartiallyVoids.class;
    }
    // The opening is the source and the voided element is the target.
    relate(relationClass, aimVoidsElement, openingGuid, buildingElementGuid);
  }

  protected void exportIfcRelAggregates(IFCRELAGGREGATES aimAggregates) {
    Vector<String> relatedGuids = new Vector<>();
    IFCOBJECTDEFINITION relatingObjectDef = aimAggregates.getRelatingObject();
    // An element aggregating parts is a decomposition. Any other relating object, such as a
    // spatial structure, is a containment.
    Class relationClass = relatingObjectDef instanceof IFCELEMENT
        ? SDecomposes.class
        : SContains.class;
    String relatingGuid = relatingObjectDef.getGlobalId().getValue();
    Enumeration elements = aimAggregates.getRelatedObjects().elements();
    while (elements.hasMoreElements()) {
      IFCOBJECTDEFINITION relatedObject = (IFCOBJECTDEFINITION) elements.nextElement();
      IFCGLOBALLYUNIQUEID globalId = relatedObject.getGlobalId();
      // Related objects without a global id are left out rather than failing the whole relation.
      if (globalId != null) {
        relatedGuids.add(globalId.getValue());
      }
    }
    relateAll(relationClass, aimAggregates, relatingGuid, relatedGuids);
  }

  protected void exportIfcRelContainedInSpatialStructure(
      IFCRELCONTAINEDINSPATIALSTRUCTURE aimContained) {
    Vector<String> relatedGuids = new Vector<>();
    IFCSPATIALSTRUCTUREELEMENT relatingSpatialStructure = aimContained.getRelatingStructure();
    String relatingGuid = relatingSpatialStructure.getGlobalId().getValue();
    IFCPRODUCT_VECTOR relatedObjects = aimContained.getRelatedElements();
    // With no related elements, no containment relation is created at all.
    if (relatedObjects != null) {
      Enumeration elements = relatedObjects.elements();
      while (elements.hasMoreElements()) {
        Object obj = elements.nextElement();
        if (obj instanceof IFCPRODUCT) {
          IFCGLOBALLYUNIQUEID globalId = ((IFCPRODUCT) obj).getGlobalId();
          if (globalId != null) {
            relatedGuids.add(globalId.getValue());
          }
        } else if (obj != null) {
          logger.error("Invalid IFCRELCONTAINEDINSPATIALSTRUCTURE relation from {} to {}",
              ((Object) relatingSpatialStructure).getClass(),
              obj.getClass());
        }
      }
      relateAll(SContains.class, aimContained, relatingGuid, relatedGuids);
    }
  }

  private void exportIfcRelConnectsElements(IFCRELCONNECTSELEMENTS rel) {
    String source = rel.getRelatingElement().getGuid();
    String target = rel.getRelatedElement().getGuid();
    relate(SConnects.class, rel, source, target);
  }

  private void exportIfcRelServicesBuildings(IFCRELSERVICESBUILDINGS rel) {
    IFCSYSTEM system = rel.getRelatingSystem();
    IFCSPATIALSTRUCTUREELEMENT_VECTOR buildings = rel.getRelatedBuildings();
    if (system != null && buildings != null) {
      String source = system.getGuid();
      // Each product served gets its own relation. Entries that are not products are ignored.
      for (Object object : buildings) {
        if (object instanceof IFCPRODUCT) {
          IFCPRODUCT element = (IFCPRODUCT) object;
          relate(SServes.class, rel, source, element.getGuid());
        }
      }
    }
  }

  protected void exportIfcRelConnectsPathElements(IFCRELCONNECTSPATHELEMENTS aimPathElements) {
    String relatingElement = aimPathElements.getRelatingElement().getGuid();
    String relatedElement = aimPathElements.getRelatedElement().getGuid();
    relate(SConnectsPathElements.class, aimPathElements, relatingElement, relatedElement);
  }

  private void exportIfcRelCoversBldgElements(final IFCRELCOVERSBLDGELEMENTS bldgCoversRelationship)
  {
    Vector<String> relatedGuids = new Vector<>();

    IFCOBJECTDEFINITION relatingBldgElement =
        (IFCOBJECTDEFINITION) bldgCoversRelationship.getRelatingBuildingElement();
    String relatingGuid = relatingBldgElement.getGuid();

    Enumeration elements = ((IFCOBJECTDEFINITION_VECTOR) bldgCoversRelationship
        .getRelatedCoverings()).elements();
    while (elements.hasMoreElements()) {
      IFCOBJECTDEFINITION relatedObjectDef = (IFCOBJECTDEFINITION) elements.nextElement();
      IFCGLOBALLYUNIQUEID relatedGlobalId = relatedObjectDef.getGlobalId();
      if (relatedGlobalId != null) {
        relatedGuids.add(relatedGlobalId.getValue());
      }
    }

    relateAll(SCovering.COVERS_ELEMENTS_RELATION, bldgCoversRelationship,
              relatingGuid, relatedGuids);
  }

  /**
   * Creates an SConnects and an SConnectedTo between two elements when their ports are
   * connected.
   *
   * @param aimConnectsPortsRel rel to export
   */
  private void exportIfcRelConnectsPortToElement(final IFCRELCONNECTSPORTTOELEMENT
                                                     aimConnectsPortsRel) {
    IFCPORT port = aimConnectsPortsRel.getRelatingPort();
    IFCRELCONNECTSPORTS_VECTOR connects = port.getConnectedFrom();
    if (connects == null) {
      return;
    }

    // Each port connection arriving at the relating port produces two relations between the
    // elements that own the two ports: a plain connection, and a port connection that carries the
    // ports.
    for (Iterator iterator = connects.iterator(); iterator.hasNext();) {
      IFCRELCONNECTSPORTS portConn = (IFCRELCONNECTSPORTS) iterator.next();
      IFCPORT relatingPort = portConn.getRelatingPort();
      String relatingElementGuid =
          relatingPort.getContainedIn().getRelatedElement().getGuid();

      IFCPORT relatedPort = portConn.getRelatedPort();
      String relatedElementGuid =
          relatedPort.getContainedIn().getRelatedElement().getGuid();
      // Renlerex connection
      relate(SConnects.class, aimConnectsPortsRel, relatingElementGuid, relatedElementGuid);
      // Renlerex port connection
      SConnectedTo portConnectionRel =
          (SConnectedTo) relate(SConnectedTo.class, aimConnectsPortsRel, relatingElementGuid,
                                relatedElementGuid);
      // Ports
      if (portConnectionRel != null) {
        // Fresh SPort objects are made for every connection, so the same port may be converted
        // more than once.
        portConnectionRel.relatePorts(createPort(relatingPort), createPort(relatedPort));
      }
    }
  }

  /**
   * Converts an IFCPORT to an SPort.
   *
   * @param port the IFCPORT to convert
   * @return the converted SPort instance
   */
  private SPort createPort(final IFCPORT port) {
    String guid = port.getGuid();
    String name = convertLabelToString(port.getName());
    String description = convertLabelToString(port.getDescription());
    String flowDirection = null;
    // Only distribution ports have a flow direction. For other ports it stays null.
    if ((Object) port instanceof IFCDISTRIBUTIONPORT) {
      final IFCFLOWDIRECTIONENUM caValue = ((IFCDISTRIBUTIONPORT) (Object) port).getFlowDirection();
      flowDirection = caValue != null ? caValue.getStringValue() : null;
    }
    final SPort newPort = new SPort(guid, flowDirection, name, description);
    return newPort;
  }

  private void exportIfcRelOccupiesSpaces(final IFCRELOCCUPIESSPACES
                                              aimRelOccupiesSpaces) {
    IFCACTOR actor = aimRelOccupiesSpaces.getRelatingActor();
    IFCOBJECTDEFINITION_VECTOR relatedObjects =
        aimRelOccupiesSpaces.getRelatedObjects();
    // Without an actor or related objects, nothing is related.
    if (actor == null || relatedObjects == null) {
      return;
    }
    Vector<String> targetGuidList = new Vector<>();
    Iterator relatedObjectIterator = relatedObjects.iterator();
    while (relatedObjectIterator.hasNext()) {
      IFCOBJECTDEFINITION relatedObject =
          (IFCOBJECTDEFINITION) relatedObjectIterator.next();
      // Guids are added as returned, without a null check.
      targetGuidList.add(relatedObject.getGuid());
    }
    relateAll(SOccupiesSpaces.class, aimRelOccupiesSpaces, actor.getGuid(), targetGuidList);
  }


  /**
   * Returns a list of materials applied in an element as SMaterial objects.
   *
   * @param materialSelect Material select value
   * @return List of materials
   */
  protected List<SMaterial> getMaterialList(IFCMATERIALSELECT materialSelect) {
    // Tries to retrieve the material list from a hash map.
    if (materialLayerSetMap == null) {
      // Created lazily because the field is transient and may be null.
      materialLayerSetMap = new HashMap<>(51);
    }
    List<SMaterial> materialList = null;
    // Selects that produce equal keys share one cached list. The returned list is the cached
    // instance, so changing it affects later callers.
    Integer key = hashMaterialSelect(materialSelect);
    materialList = materialLayerSetMap.get(key);

    // If the list was not found from the hash map, create it and store it.
    if (materialList == null) {
      if ((Object) materialSelect instanceof IFCMATERIALLAYERSETUSAGE) {
        final IFCMATERIALLAYERSETUSAGE layerSet = (IFCMATERIALLAYERSETUSAGE) (Object) materialSelect;
        final IFCMATERIALLAYERSET forLayerSet = layerSet.getForLayerSet();
        if (forLayerSet != null) {
          materialList = forLayerSet.getMaterialLayers() != null
              ? getMaterialsFromLayers(forLayerSet.getMaterialLayers())
              : null;
        }
      } else if (materialSelect instanceof IFCMATERIAL) {
        final IFCMATERIAL ifcmaterial = (IFCMATERIAL) materialSelect;
        SMaterial layer = getMaterial(ifcmaterial);
        if (layer != null) {
          materialList = new ArrayList<>(1);
          materialList.add(layer);
        }
      } else if ((Object) materialSelect instanceof IFCMATERIALLIST) {
        final IFCMATERIALLIST list = (IFCMATERIALLIST) (Object) materialSelect;
        final IFCMATERIAL_VECTOR materials = list.getMaterials();
        // An empty material list gives null, not an empty list.
        if (materials != null && !materials.isEmpty()) {
          materialList = new ArrayList<>(materials.size());
          final Iterator iterator = materials.iterator();
          while (iterator.hasNext()) {
            final IFCMATERIAL ifcmaterial = (IFCMATERIAL) iterator.next();
            SMaterial layer = getMaterial(ifcmaterial);
            if (layer != null) {
              materialList.add(layer);
            }
          }
        }
      } else if (materialSelect instanceof IFCMATERIALLAYERSET) {
        final IFCMATERIALLAYERSET layerSet = (IFCMATERIALLAYERSET) materialSelect;
        materialList = getMaterialsFromLayers(layerSet.getMaterialLayers());
      }

      // Null results and null keys are not cached, so such selects are rebuilt on every call.
      // Empty lists are cached.
      if (materialList != null && key != null) {
        materialLayerSetMap.put(key, materialList);
      }
    }
    return materialList;
  }

  /**
   * The vector must not be null. Layers without a convertible material are skipped, so the result
   * may be shorter than the vector or empty.
   */
  private List<SMaterial> getMaterialsFromLayers(IFCMATERIALLAYER_VECTOR layerVector) {
    List<SMaterial> layerList = new ArrayList<>(layerVector.size());
    Iterator iterator = layerVector.iterator();
    while (iterator.hasNext()) {
      IFCMATERIALLAYER materialLayer = (IFCMATERIALLAYER) iterator.next();
      SMaterial layer = getMaterial(materialLayer);
      if (layer != null) {
        layerList.add(layer);
      }
    }
    return layerList;
  }
}
