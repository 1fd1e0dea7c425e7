package com.renlerex.constraints.construction.horizontalcomponentsguarded;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.sae.geometry.bintree.Bintree;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.SingleTriangleIterator;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.Dimension;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FallingGuardFinder
{
  private static final Logger LOGGER = LoggerFactory.getLogger(FallingGuardFinder.class);

  private CoverageChecker coverageChecker;
  final ComponentSelector componentSelector;

  /**
   * Returns the top offset taken from the last guard resolution.
   *
   * @return top offset
   */
  double getTopOffset()
  {
    return topOffset;
  }

  private void setTopOffset(double topOffset)
  {
    this.topOffset = topOffset;
  }

  /**
   * Returns the bottom offset taken from the last guard resolution.
   *
   * @return bottom offset
   */
  double getBottomOffset()
  {
    return bottomOffset;
  }

  private void setBottomOffset(double bottomOffset)
  {
    this.bottomOffset = bottomOffset;
  }

  private double bottomOffset = 0;
  private double topOffset = 0;

  /**
   * The rule's name for {@link #getTopOffset()}: the barrier height (or fall height) measured in
   * the last guard resolution.
   */
  double getMeasuredBarrierHeight()
  {
    return getTopOffset();
  }

  /**
   * The rule's name for {@link #getBottomOffset()}: the landing width measured in the last guard
   * resolution.
   */
  double getMeasuredLandingWidth()
  {
    return getBottomOffset();
  }

  public FallingGuardFinder()
  {
    this.componentSelector = new ComponentSelector();
  }

  /**
   * Collects the surrounding components of the entity and finds the segments that lack a guard.
   *
   * @param entity
   *          - entity {@link SEntity} entity to be investigated
   * @param thresholds
   *          - collected search thresholds
   * @return a list of lacking guards, empty if no segment is left uncovered
   */
  List<LackingGuard> findLackingGuards(
    SEntity entity, GuardThresholds thresholds)
  {
    thresholds.derive();
    // A new checker is made for each entity, so coverage state from a previous entity is not
    // reused.
    coverageChecker = new CoverageChecker(entity);
    PolygonBrep brep = new PolygonBrep(entity);
    Bintree<PolygonBrep.Polygon> bintree = brep.getPolygonBintree();

    // Here we create information structure
    DimensionRequirementSettingPanel panel = new DimensionRequirementSettingPanel(
      entity, thresholds, bintree);

    // Search for entities
    ArrayList<SEntity> upperCandidates = new ArrayList<>();
    ArrayList<SEntity> lowerCandidates = new ArrayList<>();

    collectCandidates(entity, thresholds, upperCandidates, lowerCandidates, panel);

    HashMap<UUID, List<NearbyComponent>> localUCAboveCandidatesMap = new HashMap<>();

    processCandidates(entity, thresholds, panel, upperCandidates, lowerCandidates,
      localUCAboveCandidatesMap);

    // Margins for top and bottom faces, separate control
    List<Point[]> uncoveredTopSegments = GeomUtils.findSegmentsNotCoveredBySegments(
      panel.segments,
      panel.upperUncovered, thresholds.clearance, 1.0, false);
    // Top segments must be longer than segmentTolerance, while bottom segments below must be
    // longer than sideMargin.
    removeShortSegments(uncoveredTopSegments, thresholds.segmentTolerance);
    List<Point[]> uncoveredBottomSegments = GeomUtils.findSegmentsNotCoveredBySegments(
      panel.segments,
      panel.lowerUncovered, thresholds.sideMargin, 1.0, false);
    removeShortSegments(uncoveredBottomSegments, thresholds.sideMargin);

    Set<Point[]> uncoveredTop = findSupportSegments(entity, thresholds, bintree, upperCandidates,
      lowerCandidates, uncoveredTopSegments, uncoveredBottomSegments, panel,
      localUCAboveCandidatesMap);

    GuardResolver guardResolver = new GuardResolver(coverageChecker, panel,
      localUCAboveCandidatesMap);

    // The offsets are updated only when a guard resolution runs. When nothing is uncovered they
    // keep the values from the previous call.
    if(!uncoveredTop.isEmpty())
    {
      List<LackingGuard> handrails =
        guardResolver.resolve(entity, bintree, uncoveredTop, thresholds, new ArrayList<Entity>());
      setBottomOffset(guardResolver.getBottomOffset());
      setTopOffset(guardResolver.getTopOffset());
      return handrails;
    }

    return Collections.emptyList();
  }

  /**
   * Replaces the list's content in place with the segments whose chain is longer than the
   * tolerance. An empty list stays empty.
   */
  private void removeShortSegments(List<Point[]> segments, double tolerance)
  {
    List<Point[]> longSegments = new ArrayList<>();
    segments.forEach(s -> {
      // Measures the whole chain the segment belongs to, so a short piece joined end to end with
      // others is kept when the joined length exceeds the tolerance. For example, pieces
      // (0,0)-(0.5,0) and (0.5,0)-(1,0) are each 0.5 long, but with a tolerance of 0.8 their chain
      // of 1.0 keeps both.
      double segmentLength = chainLength(s, segments);
      // Both sides are rounded to the model's length format, so a length equal to the tolerance at
      // that precision is dropped.
      if(roundLength(segmentLength) > roundLength(tolerance))
      {
        longSegments.add(s);
      }
    });
    segments.clear();
    segments.addAll(longSegments);
  }

  /**
   * Round a length to the length used in the model.
   *
   * @param value
   *          length value to round
   * @return rounded value
   */
  static double roundLength(double value)
  {
    return UnitSettingPlugin.getInstance().getLengthFormat().getRoundedInternalValue(value);
  }

  /**
   * Length of the polyline formed by chaining the given segment with the connected segments.
   */
  private double chainLength(Point[] segment, List<Point[]> segments)
  {
    // Works on a copy so the caller's list stays unchanged. The copy still holds the segment
    // itself, which joins only if its two end points coincide.
    List<Point[]> createdSegments = new ArrayList<>();
    createdSegments.addAll(segments);

    List<Point> chainPoints = new ArrayList<>();
    chainPoints.add(segment[0]);
    chainPoints.add(segment[1]);

    // Repeats until no segment joins either end. Each join removes a segment from the copy, so the
    // loop ends. A segment is joined only if it starts at the chain's last point or ends at its
    // first point; one running the opposite way is not joined.
    boolean foundNext = true;
    while(foundNext)
    {
      foundNext = false;
      Iterator<Point[]> jterator = createdSegments.iterator();
      while(jterator.hasNext())
      {
        Point[] nextSegment = jterator.next();

        Point lastPoint = chainPoints.get(chainPoints.size() - 1);
        Point firstPoint = chainPoints.get(0);
        if(nextSegment[0].epsilonEquals(lastPoint, 0.001))
        {
          chainPoints.add(nextSegment[1]);
          jterator.remove();
          foundNext = true;
        }
        else if(nextSegment[1].epsilonEquals(
          firstPoint, 0.001))
        {
          chainPoints.add(0, nextSegment[0]);
          jterator.remove();
          foundNext = true;
        }
      }
    }

    return GeomUtils2D.polylineLength(chainPoints, false);
  }

  static List<Point> collectEndpoints(Collection<Point[]> segments)
  {
    List<Point> endpoints = new ArrayList<>();
    for(Point[] segment : segments)
    {
      endpoints.add(segment[0]);
      endpoints.add(segment[1]);
    }
    return endpoints;
  }

  /**
   * Finds the segments shared by the uncovered top and bottom segments, lifts them onto the
   * entity's polygons and selects those that are not supported.
   *
   * @param entity
   * @param thresholds
   * @param bintree
   * @param panel
   * @param localUCAboveCandidatesMap
   * @return a set of unique segments that don't have something above or below it that's within the
   *         threshold distance.
   */
  private Set<Point[]> findSupportSegments(
    SEntity entity, GuardThresholds thresholds, Bintree<PolygonBrep.Polygon> bintree,
    ArrayList<SEntity> uAbove, ArrayList<SEntity> uBelow, List<Point[]> topSegments,
    List<Point[]> bottomSegments,
    DimensionRequirementSettingPanel panel, Map<UUID, List<NearbyComponent>> localUCAboveCandidatesMap)
  {
    ArrayList<Point[]> deckCandidates = new ArrayList<>();
    // Only edges uncovered both on top and at the bottom become deck candidates.
    GeomUtils.getSharedSegments(topSegments, bottomSegments, deckCandidates, 1.0,
      0.001);

    // The end points are changed in place; the arrays in deckCandidates keep their identity.
    deckCandidates.forEach(s -> {
      s[0].set(GeomUtils.liftPoint(bintree, s[0]));
      s[1].set(GeomUtils.liftPoint(bintree, s[1]));
    });

    Set<Point[]> uncoveredTop = selectSupportSegments(entity, thresholds, uAbove,
      uBelow, deckCandidates,
      bintree, panel, localUCAboveCandidatesMap);
    return uncoveredTop;
  }

  /**
   * Registers the found components in the information structure and prunes its segments.
   *
   * @param entityWithProps
   *          - the entity under consideration
   * @param thresholds
   *          - formed thresholds of search
   * @param panel
   *          - the information structure supporting the action
   * @param uAbove
   *          - components found above the entity
   * @param uBelow
   *          - components found below the entity
   * @param localUCAboveCandidatesMap
   *          - map filled with the nearby components of each component above
   */
  private void processCandidates(
    SEntity entityWithProps, GuardThresholds thresholds, DimensionRequirementSettingPanel panel,
    ArrayList<SEntity> uAbove, ArrayList<SEntity> uBelow, Map<UUID, List<NearbyComponent>> localUCAboveCandidatesMap)
  {
    registerCandidates(entityWithProps, uAbove, panel, localUCAboveCandidatesMap, thresholds);
    markComponents(uBelow, panel);
    // Top candidates are pruned at the guard height. Bottom candidates are pruned at negative
    // depth, which pruneSegments also checks below the deck at plus depth.
    pruneSegments(panel, thresholds.height, true);
    pruneSegments(panel, -thresholds.depth, false);
  }

  /**
   * Finds the components around the given entity that are within reach of it.
   *
   * @param entityWithProps
   *          - the entity whose surroundings are searched
   * @param otherEntity
   *          - the entity whose bounding box top is used as the vertical base
   * @param thresholds
   *          - info structure with the thresholds
   * @return the nearby components together with their vertical distances
   */
  private List<NearbyComponent> findNearbyComponents(
    SEntity entityWithProps, SEntity otherEntity, GuardThresholds thresholds)
  {
    List<SEntity> uCAboveCandidates = new ArrayList<>();

    ModelSearchTreePlugin.getInstance().search(entityWithProps, thresholds.searchDistance,
      thresholds.maxDistance, thresholds.maxDistance,  uCAboveCandidates);

    List<NearbyComponent> localUCAboveCandidatesList = new ArrayList<>();

    Point p1 = new Point();

    ModelSearchTreePlugin.getInstance().getBounds(otherEntity, new Point(), p1);

    uCAboveCandidates.forEach(candidate ->
    {
      if(!entityWithProps.equals(candidate))
      {
        Point uCAp1 = new Point();
        Point uCAp2 = new Point();

        ModelSearchTreePlugin.getInstance().getBounds(candidate, uCAp1, uCAp2);
        // Height of the candidate's bounding box top above the top of otherEntity.
        double distance = uCAp2.getZ() - p1.getZ();
        if(isWithinReach(candidate, distance, uCAp1, uCAp2, entityWithProps, thresholds))
        {
          localUCAboveCandidatesList.add(new NearbyComponent(candidate, distance));
        }
      }
    });

    return localUCAboveCandidatesList;
  }

  private boolean isWithinReach(
    SEntity candidate, double distance, Point uCAp1, Point uCAp2, SEntity entityWithProps,
    GuardThresholds thresholds)
  {
    // Rejects candidates whose top lies more than verticalGap above the base. Lower tops,
    // including negative distances, pass this check.
    if(distance > thresholds.verticalGap)
    {
      return false;
    }

    double cSizeX = uCAp2.getX() - uCAp1.getX();
    double cSizeY = uCAp2.getY() - uCAp1.getY();
    // A bounding box narrower than minOverlap in either plan direction is rejected.
    if(cSizeX < thresholds.minOverlap || cSizeY < thresholds.minOverlap)
    {
      return false;
    }

    Dimension d = Dimension.createComponentComponentDimension(candidate, entityWithProps,
      Dimension.Direction.Free);
    // Stays zero when no dimension can be built, so only the difference of the tops counts then.
    double hDistance = 0;
    if(d != null)
    {
      // Do not take vertical components into consideration yet in distance calculation
      d.getStart().setZ(0);
      d.getEnd().setZ(0);
      // Squared plan distance, because z was set to zero on both ends.
      hDistance = d.getDistanceSquared();
    }

    Point eP1 = new Point();
    Point eP2 = new Point();
    ModelSearchTreePlugin.getInstance().getBounds(entityWithProps, eP1, eP2);
    double vDistance = eP2.getZ() - uCAp2.getZ();

    // Combine the horizontal distance with the difference of the bounding box tops
    double dist = Math.sqrt(hDistance + vDistance * vDistance);

    if(dist > thresholds.maxDistance)
    {
      return false;
    }

    return true;
  }

  /**
   * Selects the segments that are neither covered nor supported by the surrounding components.
   *
   * @param entityWithProps
   * @param thresholds
   * @param uAbove
   *          - set of entities that lie above the deck
   * @param uBelow
   *          - set of entities that lie below the deck
   * @param segments
   *          - segments lifted onto the entity's polygons
   * @param bintree
   *          - polygon bintree of the entity
   * @param panel
   *          - information structure that's supporting the calculation
   * @param localUCAboveCandidatesMap
   *          - nearby components of the components above
   * @return the uncovered segments
   */
  private Set<Point[]> selectSupportSegments(
    SEntity entityWithProps, GuardThresholds thresholds,
    ArrayList<SEntity> uAbove, ArrayList<SEntity> uBelow,
    ArrayList<Point[]> segments, Bintree<PolygonBrep.Polygon> bintree,
    DimensionRequirementSettingPanel panel,
    Map<UUID, List<NearbyComponent>> localUCAboveCandidatesMap)
  {
    // The set compares Point[] arrays by identity. A segment added by both loops below appears
    // once, but two arrays with equal coordinates both stay.
    Set<Point[]> uncoveredTop = new HashSet<>();
    ArrayList<SamplePoint> topSamplePoints = SamplePoint.sample(segments, thresholds.getClearance());

    // The entity itself is checked among the components below while sampling
    uBelow.add(entityWithProps);

    for(Point[] segment : segments)
    {
      boolean segmentIsCovered = isSegmentCovered(segment, uAbove, thresholds.segmentTolerance);
      if(!segmentIsCovered)
      {
        uncoveredTop.add(segment);
      }
    }

    for(SamplePoint sP : topSamplePoints)
    {
      boolean checkMap = isSupportedByNearby(
        sP, entityWithProps, uAbove, Math.max(thresholds.segmentTolerance * 0.5, thresholds.clearance),
        thresholds.height, thresholds, panel, localUCAboveCandidatesMap);

      // Components below are consulted only when no component above supports the sample point. A
      // point supported by neither marks its whole segment uncovered.
      if(!checkMap)
      {
        boolean checkSupport = isSupportedWithoutMap(
          sP, entityWithProps, uBelow, thresholds.sideMargin,
          -thresholds.depth, thresholds, panel);
        if(!checkSupport)
        {
          uncoveredTop.add(sP.segment);
        }
      }
    }

    uBelow.remove(entityWithProps);
    return uncoveredTop;
  }

  /**
   * Detects whether a segment is covered by the 2D projection of a component above, or whether its
   * end points touch components on the same decomposition root or close enough to each other.
   *
   * @param segment
   *          - the segment to check if it is fully covered
   * @param uAbove
   *          - components above the entity
   * @param segmentTolerance
   *          - maximum distance between the footprints touching the segment's end points
   * @return true if enough coverage
   */
  private boolean isSegmentCovered(
    Point[] segment, ArrayList<SEntity> uAbove, double segmentTolerance)
  {
    SEntity endPointI = null;
    SEntity endPointII = null;
    final double endDistanceSqr = 300.0;
    final double areaTolerance = 10.0;
    for(SEntity e1 : uAbove)
    {
      Area sceneArea = LayoutPlugin.getAreaCopy(e1);
      if(GeomUtils2D.segmentCoveredByArea(segment[0], segment[1], sceneArea,
        areaTolerance))
      {
        return true;
      }

      // Remember the first components touching the segment's end points
      Point[] polygon = LayoutPlugin.getFootprint(e1);
      // Only the first component near each end point is remembered, in list order.
      if(endPointI == null
        && GeomUtils2D.pointPolygonDistanceSqr(segment[0], polygon) < endDistanceSqr)
      {
        endPointI = e1;
      }

      if(endPointII == null
        && GeomUtils2D.pointPolygonDistanceSqr(segment[1], polygon) < endDistanceSqr)
      {
        endPointII = e1;
      }
    }

    boolean onSameFloor = sameStorey(endPointI, endPointII);

    // If both ends touch components that are not on the same storey
    if(endPointI != null && endPointII != null && !onSameFloor)
    {
      return roundLength(GeomUtils2D.polygonPolygonDistanceSqr(LayoutPlugin.getFootprint(endPointI),
        LayoutPlugin.getFootprint(endPointII))) <= roundLength(segmentTolerance * segmentTolerance);
    }

    return true;
  }

  private boolean sameStorey(SEntity endPointI, SEntity endPointII)
  {
    if(endPointI != null && endPointII != null)
    {
      SEntity endI = rootOf(endPointI);
      SEntity endII = rootOf(endPointII);
      return endI == endII;
    }

    return false;
  }

  private SEntity rootOf(SEntity endPointI)
  {
    // Follows the first decomposing entity upward until one has none; that entity is the root.
    SortedSet<?> rootList = endPointI.getRelated(SDecomposes.class, false, SEntity.class);
    if(rootList.isEmpty())
    {
      return endPointI;
    }
    else
    {
      return rootOf((SEntity) rootList.first());
    }
  }

  /**
   * Detects whether a sample point is supported by one of the given components without using the
   * nearby component map.
   *
   * @param segment
   *          - the sample point to deem supported or not
   * @param thresholds
   *          - the settings regarding the segment covering
   * @param panel
   *          - the structure that supports the support data
   * @return true if enough support of this point
   */
  private boolean isSupportedWithoutMap(
    SamplePoint segment, SEntity entityWithProps, ArrayList<SEntity> uBelow, double suppRadius,
    double fenceHeight, GuardThresholds thresholds, DimensionRequirementSettingPanel panel)
  {
    SceneModel sm = Java3dPlugin.getInstance().getSceneModel();

    Point bbSegmentP1 = new Point();
    Point bbSegmentP2 = new Point();
    Vector3d planeDist = new Vector3d();
    for(SEntity candidate : uBelow)
    {
      sm.getBounds(candidate, bbSegmentP1, bbSegmentP2);

      GeomUtils.getBoundingBoxPointDistSqr(segment, bbSegmentP1, bbSegmentP2, planeDist);
      double hDistance = planeDist.x * planeDist.x + planeDist.y * planeDist.y;
      // With fenceHeight passed as negative depth, this is the sample height minus depth.
      double vDistance = segment.z + fenceHeight;

      FallDirection fallDir = new FallDirection(this, segment, fenceHeight, thresholds, false,
        bbSegmentP1, bbSegmentP2, candidate, vDistance, entityWithProps, panel, null);

      if(roundLength(hDistance) > roundLength(suppRadius * suppRadius) || fallDir.isBlocked())
      {
        continue;
      }

      boolean overlapOnXY = fallDir.overlapsHorizontally();

      Point pointOnBB = fallDir.pointA;
      Point pointOnSegment = fallDir.pointB;

      // This squared distance stays in place when the closest points are within depth vertically
      // but do not overlap in plan. It then fails the radius test unless the radius is at least
      // 1000.
      double distCandidateToPoint = 1000000;
      if(roundLength(Math.abs(pointOnBB.z - pointOnSegment.z)) <= roundLength(thresholds.depth))
      {
        if(overlapOnXY)
        {
          distCandidateToPoint = (pointOnBB.x - pointOnSegment.x) * (pointOnBB.x - pointOnSegment.x)
            + (pointOnBB.y - pointOnSegment.y) * (pointOnBB.y - pointOnSegment.y);
        }
      } else
      {
        // When the vertical gap exceeds depth, the plan distance from the sample point, given as a
        // triangle with three equal corners, to the candidate's triangles is used instead. It is
        // squared below to match the other branch.
        SingleTriangleIterator st1 = new SingleTriangleIterator();
        st1.set(segment, segment, segment);
        distCandidateToPoint = GeomUtils.horizontalDistance(st1,
          sm.getTriangleIterator(candidate), new Point(), new Point());
        distCandidateToPoint *= distCandidateToPoint;
      }

      List<Point[]> singleSegment = new ArrayList<>();
      singleSegment.add(segment.segment);
      // A candidate that covers this sample's own segment is not accepted as its support.
      boolean isCandidateClosest =
        coverageChecker.isCovered(candidate, singleSegment, thresholds, false);

      if(roundLength(distCandidateToPoint) <= roundLength(suppRadius * suppRadius)
        && !isCandidateClosest)
      {
        return true;
      }

    }
    return false;
  }

  private void pruneSegments(
    DimensionRequirementSettingPanel panel, double pruneHeight, boolean top)
  {
    List<Point[]> segments = top ? panel.upperCandidates : panel.lowerCandidates;
    List<Point[]> uncovered = top ? panel.upperUncovered : panel.lowerUncovered;
    // Walks backwards so that removing index i leaves the lower, unvisited indices in place. The
    // candidate list and the uncovered list lose the same index, so both must stay aligned one to
    // one.
    for(int i = segments.size() - 1; i >= 0; i--)
    {
      Point[] segment = segments.get(i);
      if(panel.coversAbove(pruneHeight, segment)
        || (!top && panel.coversBelow(-pruneHeight, segment)))
      {
        uncovered.remove(i);
        segments.remove(i);
      }
    }
  }

  private void registerCandidates(
    SEntity entityWithProps, ArrayList<SEntity> uCAboveCandidates, DimensionRequirementSettingPanel panel,
    Map<UUID, List<NearbyComponent>> localUCAboveCandidatesMap, GuardThresholds thresholds)
  {
    for(SEntity aboveCandidate : uCAboveCandidates)
    {
      panel.markComponent(true, aboveCandidate);
      // Nearby components are searched only when useNearby is set. Otherwise the map stays empty.
      if(thresholds.useNearby)
      {
        List<NearbyComponent> localUCAboveCandidatesList =
          findNearbyComponents(aboveCandidate, entityWithProps, thresholds);

        // Empty results are not stored, so lookups fall back to the default list.
        if(!localUCAboveCandidatesList.isEmpty())
        {
          localUCAboveCandidatesMap.put(aboveCandidate.getUUID(), localUCAboveCandidatesList);
        }
      }
    }
  }

  private void markComponents(ArrayList<SEntity> uBelowCandidates, DimensionRequirementSettingPanel panel)
  {
    for(SEntity entity : uBelowCandidates)
    {
      panel.markComponent(false, entity);
    }
  }

  private void removeSelected(
    ArrayList<SEntity> candidates, Point3d p1, Point3d p2, GuardThresholds thresholds)
  {
    Iterator<SEntity> jterator = candidates.iterator();
    while(jterator.hasNext())
    {
      SEntity e3 = jterator.next();
      if(componentSelector.selects(p1, p2, thresholds, e3))
      {
        jterator.remove();
      }
    }
  }

  private void searchEntities(
    SEntity props, GuardThresholds thresholds, Point3d p1, Point3d p2,
    ArrayList<SEntity> uCAboveCandidates,
    ArrayList<SEntity> uCBelowCandidates)
  {

    Point3d uCAp1 = new Point3d();
    Point3d uCAp2 = new Point3d();
    Point3d uCBp1 = new Point3d();
    Point3d uCBp2 = new Point3d();

    uCBp1.set(p1);
    uCBp2.set(p2);

    uCAp1.set(p1);
    uCAp2.set(p2);

    uCAp2.z += thresholds.height + thresholds.verticalGap;
    uCAp2.x += thresholds.clearance;
    uCAp2.y += thresholds.clearance;
    uCAp1.x -= thresholds.clearance;
    uCAp1.y -= thresholds.clearance;
    // The upper box starts at the entity's top and reaches height plus verticalGap above it,
    // widened by clearance on each side. The lower box keeps the entity's top, extends depth below
    // its bottom and is widened by sideMargin.
    uCAp1.z = p2.z;
    uCBp1.z -= thresholds.depth;
    uCBp2.x += thresholds.sideMargin;
    uCBp2.y += thresholds.sideMargin;
    uCBp1.x -= thresholds.sideMargin;
    uCBp1.y -= thresholds.sideMargin;

    ModelSearchTreePlugin.getInstance().search(uCAp1, uCAp2,
      new DecomposedInclusiveFilter(thresholds.upperFilter), 0, 0, uCAboveCandidates);

    ModelSearchTreePlugin.getInstance().search(uCBp1, uCBp2,
      new DecomposedInclusiveFilter(thresholds.lowerFilter), 0, 0, uCBelowCandidates);

    // The searches can return the entity itself, which must not count as its own cover or support.
    uCAboveCandidates.remove(props);
    uCBelowCandidates.remove(props);
  }

  private void collectCandidates(
    SEntity entityWithProps, GuardThresholds thresholds, ArrayList<SEntity> uCAboveCandidates,
    ArrayList<SEntity> uCBelowCandidates, DimensionRequirementSettingPanel panel)
  {
    // Collect the surrounding entities above and below the entity
    Point3d p1 = new Point3d();
    Point3d p2 = new Point3d();
    ModelSearchTreePlugin.getInstance().getBounds(entityWithProps, p1, p2);

    searchEntities(entityWithProps, thresholds, p1, p2, uCAboveCandidates, uCBelowCandidates);

    // The panel gathers from the full search results using the largest of the three margins. The
    // removals below shrink only the lists used in later steps.
    panel.gather(uCAboveCandidates, uCBelowCandidates,
      Math.max(Math.max(thresholds.clearance, thresholds.sideMargin), thresholds.segmentTolerance),
      p1.z, p2.z);

    // Components below that cover the base edges are dropped before the components above are
    // filtered.
    this.removeCoveredEntities(panel.baseSegments, uCBelowCandidates, thresholds);
    removeSelected(uCAboveCandidates, p1, p2, thresholds);
  }

  private void removeCoveredEntities(
    ArrayList<Point[]> edges, ArrayList<SEntity> candidates, GuardThresholds thresholds)
  {
    Iterator<SEntity> jterator = candidates.iterator();
    while(jterator.hasNext())
    {
      SEntity candiate = jterator.next();
      if(coverageChecker.isCovered(candiate, edges, thresholds, false))
      {
        jterator.remove();
      }
    }
  }

  /**
   * Detects whether a sample point is supported by one of the given components, taking the nearby
   * components of each of them into account.
   *
   * @param uSegment
   *          - the sample point of the segment
   * @param entityWithProps
   * @param localUCAboveCandidatesList
   *          - components above the entity
   * @param suppRadius
   *          - found radius of support
   * @param fenceHeight
   *          - height of the fence considered
   * @param thresholds
   *          - info structure with all the thresholds collected on the initial stage
   * @param localUCAboveCandidatesMap
   *          - nearby components of each component above
   * @return true if the point is supported
   */
  private boolean isSupportedByNearby(
    SamplePoint uSegment, SEntity entityWithProps,
    ArrayList<SEntity> localUCAboveCandidatesList, double suppRadius, double fenceHeight,
    GuardThresholds thresholds,
    DimensionRequirementSettingPanel panel,
    Map<UUID, List<NearbyComponent>> localUCAboveCandidatesMap)
  {

    SceneModel sm = Java3dPlugin.getInstance().getSceneModel();

    Point bbSegmentP1 = new Point();
    Point bbSegmentP2 = new Point();
    Vector3d planeDist = new Vector3d();
    for(SEntity candidate : localUCAboveCandidatesList)
    {
      sm.getBounds(candidate, bbSegmentP1, bbSegmentP2);

      // Components without nearby entries get an empty list.
      List<NearbyComponent> prevCandidateList =
        localUCAboveCandidatesMap.getOrDefault(candidate.getUUID(), Collections.emptyList());

      GeomUtils.getBoundingBoxPointDistSqr(uSegment, bbSegmentP1, bbSegmentP2, planeDist);
      double hDistance = planeDist.x * planeDist.x + planeDist.y * planeDist.y;
      double vDistance = uSegment.z + fenceHeight;

      FallDirection fallDir =
        new FallDirection(this, uSegment, fenceHeight, thresholds, true, bbSegmentP1, bbSegmentP2,
          candidate, vDistance, entityWithProps, panel, prevCandidateList);

      if(roundLength(hDistance) > roundLength(suppRadius * suppRadius) || fallDir.isBlocked())
      {
        continue;
      }

      boolean overlapOnXY = fallDir.overlapsHorizontally();
      Point pointOnBB = fallDir.pointA;
      Point pointOnSegment = fallDir.pointB;

      // Unlike the check below the deck, there is no triangle distance fallback; without plan
      // overlap this value makes the candidate fail.
      double distCandidateToPoint = 1000000;
      if(overlapOnXY)
      {
        distCandidateToPoint = (pointOnBB.x - pointOnSegment.x) * (pointOnBB.x - pointOnSegment.x)
          + (pointOnBB.y - pointOnSegment.y) * (pointOnBB.y - pointOnSegment.y);
      }

      if(roundLength(distCandidateToPoint) <= roundLength(suppRadius * suppRadius))
      {
        return true;
      }

    }
    return false;
  }

  @ExtensionInterface
  private static class DecomposedInclusiveFilter implements EntityFilterInterface
  {

    private static final long serialVersionUID = 1L;

    private EntityFilterInterface subFilter;

    public DecomposedInclusiveFilter(EntityFilterInterface subFilter)
    {
      this.subFilter = subFilter;
    }

    @Override
    public boolean accept(Entity candidate)
    {
      if(subFilter.accept(candidate))
      {
        return true;
      }

      // Accept if any decomposing entity is accepted
      boolean itBe = false;
      // Checks every entity related through SDecomposes at any depth, so the candidate is accepted
      // when any of them passes the sub filter.
      for(Entity e : (SortedSet<Entity>) (SortedSet) candidate.getRelated(SDecomposes.class, false,
        Entity.class, Integer.MAX_VALUE))
      {
        itBe |= subFilter.accept(e);
      }

      return itBe;
    }
  }

}
