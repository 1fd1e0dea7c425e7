package com.renlerex.constraints.construction;

import com.renlerex.constraints.construction.generalinterferencerule.SpecialCase;
import com.renlerex.sae.cad.IntersectionInformation;
import com.renlerex.sae.cad.Java3dInterface;
import com.renlerex.sae.cad.java3d.J3dInterferenceDetector;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.Layer;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.MinimumBox;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultTableParameterModel;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.VolumeMeasureParameter;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.OrFilter;
import com.renlerex.sae.renlerex.SConnects;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SPartiallyVoids;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SCovering;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SDistributionFlowElement;
import com.renlerex.sae.renlerex.construction.buildingservices.SSystem;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.renlerex.res.Res;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.ClassAndPropertyFilter;
import com.renlerex.saf.plugins.filteringplugin.FilteringUtils;
import com.renlerex.saf.plugins.filteringplugin.Operators;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.properties.IdentificationPropertyReference;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.AreaUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.PercentFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.unitsettingplugin.UnitType;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeFormat;
import com.renlerex.saf.plugins.unitsettingplugin.VolumeUnitType;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * Geometric Intersection constraint which allows checking of intersection also
 * between MEP components (e.g. ducts and walls etc.).
 *
 */
@ExtensionInterface
public class GeneralInterferenceConstraint extends GeometricIntersectionConstraint implements
        EntityFilterInterface, Cloneable {
    /**
     * Fixed so stored constraints keep deserializing through readObject; changing it makes
     * existing streams unreadable.
     */
    private static final long serialVersionUID = -7066486177216029647L;

    BooleanParameter cpCheckDuplicate = new BooleanParameter(this, "checkDuplicate");
    BooleanParameter cpCheckInside = new BooleanParameter(this, "checkInside");
    BooleanParameter cpCheckOverlapping = new BooleanParameter(this, "checkOverlapping");
    /**
     * The field name and the parameter name differ. readObject looks the value up by the field
     * name and recreates the parameter under the parameter name.
     */
    LengthMeasureParameter cpMinDirection = new LengthMeasureParameter(this, "minDirection");
    LengthMeasureParameter cpHeightSameStorey = new LengthMeasureParameter(this, "heightSameStorey");

    BooleanParameter cpIgnoreIntersectionsInSameSystem = new BooleanParameter(this,
            "ignoreIntersectionsInSystem");
    BooleanParameter cpIgnoreIntersectionsInSameLayer = new BooleanParameter(this,
            "cpIgnoreIntersectionsInSameLayer");
    BooleanParameter cpUseVolume = new BooleanParameter(this, "cpUseVolume");

    public FilterParameter intersectingFilter = new FilterParameter(this, "intersectingFilter");
    public FilterParameter intersectedFilter = new FilterParameter(this, "intersectedFilter");

    VolumeMeasureParameter cpVolumeTolerance = new VolumeMeasureParameter(this, "cpVolumeTolerance");

    // Parameters that handle severity definition
    private BooleanParameter spUseDimensionsToDefineSeverity = new BooleanParameter(this, "spUseDimensionsToDefineSeverity");
    private BooleanParameter spDuplicateIntersectionsAreMajor = new BooleanParameter(this, "spDuplicateIntersectionsAreMajor");

    /**
     * Per-check copies of the three switches, set in preCheck.
     */
    private transient boolean checkInside = false;
    private transient boolean checkDuplicate = false;
    private transient boolean checkOverlapping = false;

    // Intersecting entity pairs together with their intersection information.
    private transient HashSet<EntityPairIntersection> intersectionPairs;
    /**
     * Not transient, so a computed report table is stored with the constraint and read back by
     * readObject.
     */
    private Object[][] reportData;

    /**
     * Serialized. readObject builds the four defaults when a stream lacks it.
     */
    private Vector<SpecialCase> specialCasesVector = null;

    private transient GeneralInterferenceToolsPanel toolsPanel = null;
    /**
     * Transient, and set only in preCheck.
     */
    private transient MessageFormat problemNameFormat;

    /**
     * Transient, so the initializer does not run on deserialization; visualize recreates it.
     */
    private transient ProblemVisualization visualization = new ProblemVisualization();

    public GeneralInterferenceConstraint() {
        super();
        addSeverityParameter(spUseDimensionsToDefineSeverity);
        addSeverityParameter(spDuplicateIntersectionsAreMajor);

        initSpecialCases();
    }

    private void initSpecialCases() {
        // Creates exactly four cases with ids 0 to 3. getSpecialCase finds them by id, and
        // updateControlParameters counts four parameters for each.
        specialCasesVector = new Vector<SpecialCase>(4);
        for (int i = 0; i < 4; i++) {
            specialCasesVector.add(new SpecialCase(this, i));
        }
    }

    @Override
    public Object clone() {
        // Each special case of the clone takes this one's settings through set(). The clone must
        // hold a case for every id, because getSpecialCase returns null otherwise.
        GeneralInterferenceConstraint clone = (GeneralInterferenceConstraint) super.clone();
        for (SpecialCase sc : this.specialCasesVector) {
            clone.getSpecialCase(sc.getId()).set(sc);
        }
        return clone;
    }

    public SpecialCase getSpecialCase(int scid) {
        for (SpecialCase sc : specialCasesVector) {
            if (sc.getId() == scid) {
                return sc;
            }
        }
        return null;
    }

    @Override
    Vector<SpecialCase> getSpecialCases() {
        return specialCasesVector;
    }

    /**
     * <p>Returns <code>SProduct.class</code> to ensure construction components of all domains
     * should be considered. Components that are not relevant are then eliminated in
     * {@link #isForbiddenIntersection}.</p>
     * @return <code>SProduct.class</code>
     */
    protected Class<? extends Entity> getCheckedClass() {
        return SProduct.class;
    }

    @Override
    public EntityFilterInterface getEntityFilter() {
        return this;
    }

    @Override
    public boolean accept(Entity entity) {
        // As the entity filter, this accepts only the intersecting side; collecting components
        // uses both filters.
        return intersectingFilter.getFilter().accept(entity);
    }

    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> components) {
        // Components matching either filter are collected, so both intersecting and intersected
        // candidates are gathered.
        OrFilter filter = new OrFilter();
        filter.addFilter(intersectingFilter.getFilter());
        filter.addFilter(intersectedFilter.getFilter());
        Class entityClass = getEntityClass();
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        Enumeration entities = model.getEntities(entityClass, filter, true);
        while (entities.hasMoreElements()) {
            components.add((Entity) entities.nextElement());
        }
    }

    @Override
    public Collection<? extends Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity) {
        Collection<Entity> result = new HashSet<Entity>();
        OrFilter filter = new OrFilter();
        filter.addFilter(intersectingFilter.getFilter());
        filter.addFilter(intersectedFilter.getFilter());

        for (Problem p : (Collection<Problem>) (Collection) getProblems()) {
            // A null severity takes every severity, and a null state takes every entity except
            // those marked INFORMATION. Only entities passing one of the two filters are returned.
            if (severity != null && severity != p.getSeverity()) {
                continue;
            }
            Collection<? extends Entity> entities;
            if (state != null) {
                entities = p.getEntitiesWithState(state);
            } else {
                entities = p.getEntitiesWithoutState(DecisionState.INFORMATION);
            }
            for (Entity e : entities) {
                if (filter.accept(e)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {
        return new GeneralInterferenceConstraintSettingsPanel(this);
    }

    /**
     * For each unordered pair of non-information entities, every intersection widens the box
     * vertically from 1000 below its lowest point to 1000 above its top, and its convex hull joins
     * the plan area. The horizontal offset is also 1000. For example, origin z 3000, lower offset
     * 200 and height 500 give a lowest point of 2800 and extents 1800 to 4300.
     */
    public void addSectionBox(Problem problem, MinimumBox minimumBox) {
        Collection<Entity> entities = problem.getAllInvolvedEntities();
        entities.removeAll(problem.getForInformationEntities());
        Entity[] entityArray = entities.toArray(new Entity[entities.size()]);

        J3dInterferenceDetector intDetector = Java3dInterface.getInstance()
                .getInterferenceDetector();
        java.awt.geom.Area area = new java.awt.geom.Area();
        Vector3d t = new Vector3d();
        for (int i = 0; i < entityArray.length; i++) {
            for (int j = 0; j < i; j++) {
                Set<IntersectionInformation> intersections = (Set<IntersectionInformation>) (Set) intDetector
                        .getIntersectionInfo((SEntity) entityArray[i], (SEntity) entityArray[j]);
                for (IntersectionInformation info : intersections) {
                    Point[] convexHullPoints = info.getConvexHullPoints((SEntity) entityArray[i]);

                    double h = info.getHeight();
                    double lowerOffset = info.getOriginOffsetFromLower();

                    info.getIntersecting().getGlobalTransformation().get(t);

                    double lowerPoint = t.z - lowerOffset;

                    minimumBox.add(lowerPoint - 1000);
                    minimumBox.add(lowerPoint + h + 1000);

                    area.add(LayoutPlugin.polygonToArea(convexHullPoints, 0));
                }
            }
        }
        minimumBox.setHorizontalOffset(1000);
        minimumBox.add(area);
    }

    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer) {
        // The field is transient, so it is null after deserialization and recreated here. The
        // problem is set only for this call and cleared afterwards, so the shared task holds no
        // problem between calls.
        if (visualization == null) {
            visualization = new ProblemVisualization();
        }
        visualization.setProblem(problem);
        visualizer.visualize(visualization);
        visualization.setProblem(null);
    }

    /**
     * An opening counts as unfilled when it has no SFills relation in the false direction.
     */
    private boolean isUnfilled(SOpening opening) {
        if (opening.getRelated(SFills.class, false).size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * <p>Returns the reason string for the case when no problems can be generated.</p>
     * @return Comment string
     */
    public String getIrrelevantComment() {
        String comment = ConstraintUtils.getCommonIrrelevantComment(intersectingFilter);
        // A newline separates the two parts only when the first is non-empty. When both are empty,
        // a generic reason is used.
        if (comment.length() > 0) {
            comment += "\n";
        }
        comment += ConstraintUtils.getCommonIrrelevantComment(intersectedFilter);
        if (comment.length() == 0) {
            comment = getString("irrelevantNoComponentsToCheck");
        }
        return comment;
    }

    @Override
    protected boolean isIntersectingClass(Entity entity) {
        return intersectingFilter.getFilter().accept(entity);
    }

    @Override
    protected boolean isUseVolume() {
        return cpUseVolume.getBooleanValue();
    }

    @Override
    protected RelevantIntersectionFilter getRelevantIntersectionFilter() {
        // Creates a new filter on each call, capturing the options as they are now.
        return new MyRelevantIntersectionFilter(cpIgnoreIntersectionsInSameSystem.getBooleanValue(),
                cpIgnoreIntersectionsInSameLayer.getBooleanValue());
    }

    @Override
    public void preCheck() {
        setForbiddenClasses(intersectedFilter.getComponentClasses());
        setIsCheckDecomposedParts(true);
        super.preCheck();

        // Created on first use and emptied by the classifiers at the end of
        // categorizeUncategorizedIssues.
        if (duplicate == null) {
            duplicate = new HashSet<>();
        }
        if (inside == null) {
            inside = new HashSet<>();
        }
        if (intersection == null) {
            intersection = new HashSet<>();
        }
        // Snapshot of the three switches for isCheckedClass, which runs once per candidate pair.
        checkDuplicate = cpCheckDuplicate.getBooleanValue();
        checkInside = cpCheckInside.getBooleanValue();
        checkOverlapping = cpCheckOverlapping.getBooleanValue();

        // Cleared so getReportParameters rebuilds the table from this check's intersectionPairs.
        reportData = null;
        if (intersectionPairs == null) {
            intersectionPairs = new HashSet<EntityPairIntersection>();
        } else {
            intersectionPairs.clear();
        }

        // This is the union of both filters' classes. Its size, not the intersected classes alone,
        // steers the classifier choice below.
        HashSet<Class<? extends Entity>> forbidden = new HashSet<Class<? extends Entity>>(
                intersectingFilter.getComponentClasses());
        forbidden.addAll(intersectedFilter.getComponentClasses());

        HashSet<BuildingIndustryDomains> domains = new HashSet<BuildingIndustryDomains>();
        SModel[] models = getTargetModel().findAll(SModel.class);
        EntityFilterInterface intersectedEntityFilter = intersectedFilter.getFilter();
        EntityFilterInterface intersectingEntityFilter = intersectingFilter.getFilter();
        // A model's domain counts only if the model holds an entity accepted by either filter. The
        // contains test skips both find calls for a domain already counted.
        for (SModel model : models) {
            if (!domains.contains(model.getDomain())
                    && (model.find(SEntity.class, intersectedEntityFilter) != null || model.find(
                            SEntity.class, intersectingEntityFilter) != null)) {
                domains.add(model.getDomain());
            }
        }

        int buildingServiceCount = 0;
        int otherCount = 0;
        for (BuildingIndustryDomains d : domains) {
            if (BuildingIndustryDomains.isBuildingServiceDomain(d)) {
                buildingServiceCount += 1;
            } else {
                otherCount += 1;
            }
        }

        // A filter covering Entity.class adds 10, which puts forbidSize past every "< 3" test
        // below. NullClassifier and DomainClassifier are therefore never chosen for such a filter.
        // For example, {SWall, SSlab} gives 2, while {Entity} gives 1 + 10 = 11.
        int forbidSize = forbidden.size();
        if (forbidden.contains(Entity.class)) {
            forbidSize += 10;
        }
        // The branches are tried in order and the first match wins. Service domains only gives
        // MixedDomainClassifier. Up to two domains with fewer than three classes gives
        // NullClassifier. One non-service domain with three or more classes gives ClassClassifier.
        // Three or more domains with fewer than three classes gives DomainClassifier. Service and
        // other domains mixed gives ServiceSplitClassifier. Anything else, such as two non-service
        // domains with three or more classes, falls back to MixedDomainClassifier.
        if (buildingServiceCount > 0 && otherCount == 0) {
            topLevelClassifier = new MixedDomainClassifier(domains.size(), buildingServiceCount);
        } else if (domains.size() < 3 && forbidSize < 3) {
            topLevelClassifier = new NullClassifier();
        } else if (domains.size() == 1 && buildingServiceCount == 0 && forbidSize > 2) {
            topLevelClassifier = new ClassClassifier();
        } else if (domains.size() > 2 && forbidSize < 3) {
            topLevelClassifier = new DomainClassifier();
        } else if (buildingServiceCount > 0 && otherCount > 0) {
            topLevelClassifier = new ServiceSplitClassifier();
        } else {
            topLevelClassifier = new MixedDomainClassifier(domains.size(), buildingServiceCount);
        }
        topLevelClassifier.useDimensionsToSetSeverities = spUseDimensionsToDefineSeverity.getBooleanValue();

        // Any building service domain among the counted ones switches to the distribution creator,
        // which groups problems by system and by connection.
        problemCreator = buildingServiceCount == 0 ? new ProblemCreator()
                : new DistributionProblemCreator();
        problemCreator.useMajorSeverity = this.spDuplicateIntersectionsAreMajor.getBooleanValue();
        // nameInsideIssues uses this format, so postCheck must follow preCheck.
        problemNameFormat = new MessageFormat(getString("component1InsideComponent2Name"));
    }

    @Override
    public void check(Entity entity) {
        super.check(entity);
    }

    @Override
    protected boolean isForbiddenIntersection(SEntity intersected, SEntity intersecting,
            IntersectionInformation info) {
        // An intersecting entity outside the intersecting filter is still considered when one of
        // its SDecomposes relatives is inside it. These are the relatives reached in the false
        // direction, the one topAncestor walks. If no relative matches, the pair is not reported;
        // "checked" stays true only in that case.
        if (!intersectingFilter.getFilter().accept(intersecting)) {
            SortedSet<Item> ancestries = intersecting.getRelated(SDecomposes.class, false);
            boolean checked = true;
            for (Item ancestor : ancestries) {
                if (intersectingFilter.getFilter().accept((Entity) ancestor)) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                return false;
            }
        }

        // The intersected side follows the same rule, tested against the intersected filter.
        if (!intersectedFilter.getFilter().accept(intersected)) {
            SortedSet<Item> ancestries = intersected.getRelated(SDecomposes.class, false);
            boolean checked = true;
            for (Item ancestor : ancestries) {
                if (intersectedFilter.getFilter().accept((Entity) ancestor)) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                return false;
            }
        }

        boolean result = true;

        IntersectionClass ic = classifyIntersection(intersecting, intersected, info);

        if (isCheckedClass(ic)) {
            // Tested in both argument orders. If either call returns true, the pair is not
            // reported.
            if (isMemberOfDecomposedParent(intersected, intersecting)
                    || isMemberOfDecomposedParent(intersecting, intersected)) {
                result = false;
            } else if (cpIgnoreIntersectionsInSameSystem.getBooleanValue()) {
                SSystem a = intersecting.getSystem();
                SSystem b = intersected.getSystem();
                // Two entities that both lack a system are not treated as sharing one.
                if ((a != null) && (a == b)) {
                    result = false;
                }
            } else if (intersecting instanceof SDistributionFlowElement
                    && intersected instanceof SDistributionFlowElement) {
                // Connected flow elements are not reported, whichever side holds the SConnects
                // relation.
                if (intersecting.getRelated(SConnects.class).contains(intersected) || intersected.getRelated(SConnects.class).contains(intersecting)) {
                    result = false;
                }
            }

            if (result) {
                // Only pairs with a positive polyhedron volume reach the report table. They are
                // recorded before the tolerance and opening tests, so pairs those tests leave
                // unreported still add to the reported volumes.
                if (info.getVolume(IntersectionInformation.VOLUME_POLYHEDRON) > 0.0) {
                    intersectionPairs.add(new EntityPairIntersection(intersecting, intersected, info));
                }

                // Check for super thin intersections...
                LengthUnitType lengthUnitType = UnitSettingPlugin.getInstance().getLengthFormat().getUnitType();
                double minDirectionTolerance = cpMinDirection.getDoubleValue();
                double heightTolerance = cpHeightSameStorey.getDoubleValue();
                // Tolerances apply only to plain INTERSECTION. DUPLICATE, INSIDE and CONTAINS are
                // reported however thin or small they are.
                if (ic == IntersectionClass.INTERSECTION && (hasThinDimension(info, minDirectionTolerance, lengthUnitType)
                        || hasLowHeight(info, heightTolerance, lengthUnitType) || hasSmallVolume(info))) {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        // This runs after the class and tolerance tests and can only turn a reported pair into an
        // unreported one. It affects only pairs where exactly one side is an SOpening.
        if (!isSignificantOpeningOverlap(intersected, intersecting, cpMinDirection.getDoubleValue())) {
            return false;
        }
        return result;
    }

    /**
     * Checks if there is a significant two-dimensional intersection between at least two entities where one is an SOpening.
     * The criterion used is that the smallest side of the two-dimensional intersection region is larger than the tolerance.
     */
    private static boolean isSignificantOpeningOverlap(SEntity entity1, SEntity entity2, double tolerance) {
        if (!(entity2 instanceof SOpening) && !(entity1 instanceof SOpening)) {
            return true;
        }
        if (entity2 instanceof SOpening && entity1 instanceof SOpening) {
            return true;
        }
        // area1 is entity2's footprint and area2 is entity1's. The emptiness test pairs each with
        // its own entity.
        Area area1 = getEntityArea(entity2);
        Area area2 = getEntityArea(entity1);
        // An opening whose clipped area is empty, for example one with no voiding relations, has
        // no footprint to compare, so the pair is kept.
        if (entity1 instanceof SOpening && area2.isEmpty() || entity2 instanceof SOpening && area1.isEmpty()) {
            return true;
        }
        Area intArea = new Area(area1);
        intArea.intersect(area2);
        // Footprints that do not overlap in plan leave the pair unreported, even when the 3D check
        // found an intersection.
        if (intArea.isEmpty()) {
            return false;
        }
        double width = intArea.getBounds2D().getWidth();
        double height = intArea.getBounds2D().getHeight();
        // The pair is kept only when the shorter side of the overlap's bounding box exceeds the
        // tolerance after rounding. With tolerance 10, a 9.6 × 250 overlap rounds 9.6 to 10 and is
        // dropped, while 10.6 × 250 rounds to 11 and is kept. A tolerance of 0 keeps every
        // overlapping pair.
        return !isWithinTolerance(tolerance, width, height);
    }

    /**
     * An opening's footprint is clipped to the union of the footprints of the entities it voids or
     * partially voids. Only the part inside those hosts counts, and with no such entities the
     * result is empty. Other entities use their own footprint.
     */
    private static Area getEntityArea(SEntity entity) {
        if (entity instanceof SOpening) {
            Set<SEntity> voiders1 = entity.getRelated(SPartiallyVoids.class, true, SEntity.class);
            Set<SEntity> voiders2 = entity.getRelated(SVoids.class, true, SEntity.class);
            Area area = new Area();
            for (SEntity ent : voiders1) {
                area.add(LayoutPlugin.getArea(ent));
            }
            for (SEntity ent : voiders2) {
                area.add(LayoutPlugin.getArea(ent));
            }
            Area opening = new Area(area);
            opening.intersect(LayoutPlugin.getArea(entity));
            return opening;
        }
        return LayoutPlugin.getArea(entity);
    }

    /**
     * If the 2D smallest side of the intersection area is smaller than the given tolerance,
     * then it is ok to tolerate the thin intersection.
     */
    private static boolean isWithinTolerance(double tolerance, double... lengths) {
        // Sorts the caller's array in place. Callers pass fresh arrays with at least one element,
        // since lengths[0] would throw on an empty one.
        Arrays.sort(lengths);
        double smallSide = lengths[0];
        // Math.round rounds half up to a long. With tolerance 5, a side of 5.4 rounds to 5 and is
        // tolerated, but 5.5 rounds to 6 and is not. A zero or negative tolerance never tolerates
        // anything.
        return //
        tolerance > 0 // a zero tolerance disables this feature
                && Math.round(smallSide) <= tolerance; // small side is quite small...
    }

    /**
     * The intersection is thin when the smaller of depth and width is within tolerance. Height is
     * judged separately by hasLowHeight against its own tolerance.
     */
    private static boolean hasThinDimension(IntersectionInformation info, double tolerance, LengthUnitType unit) {
        double[] lengths = { info.getDepth(), info.getWidth() };
        return isWithinTolerance(tolerance, lengths);
    }

    private static boolean hasLowHeight(IntersectionInformation hitInfo, double tolerance, LengthUnitType unitType) {
        double[] heights = { hitInfo.getHeight() };
        return isWithinTolerance(tolerance, heights);
    }

    /**
     * Active only when volume checking is on. Either the convex-hull-tube or the polyhedron
     * volume falling below the tolerance counts as small.
     */
    private boolean hasSmallVolume(IntersectionInformation info) {
        if (cpUseVolume.getBooleanValue()) {
            double tolerance = cpVolumeTolerance.getDoubleValue();
            return (info.getVolume(IntersectionInformation.VOLUME_CONVEX_HULL_TUBE) < tolerance)
                    || (info.getVolume(IntersectionInformation.VOLUME_POLYHEDRON) < tolerance);
        }
        return false;
    }

    /**
     * CONTAINS and INSIDE share the checkInside switch. Any IntersectionClass not listed is never
     * checked.
     */
    private boolean isCheckedClass(IntersectionClass ic) {
        boolean result = false;
        switch (ic) {
        case CONTAINS:
            if (checkInside) {
                result = true;
            }
            break;
        case DUPLICATE:
            if (checkDuplicate) {
                result = true;
            }
            break;
        case INSIDE:
            if (checkInside) {
                result = true;
            }
            break;
        case INTERSECTION:
            if (checkOverlapping) {
                result = true;
            }
            break;
        }
        return result;
    }

    @Override
    public void delete() {
        super.delete();
        // Drops per-check state and the panel; the next preCheck recreates intersectionPairs.
        intersectionPairs = null;
        reportData = null;
        toolsPanel = null;
    }

    /**
     * Fields are read by name, so streams lacking any of them still load, and each missing
     * parameter is recreated under the name its field initializer uses. Field initializers do not
     * run during deserialization, so every field is assigned here. Transient fields stay null or
     * false until preCheck.
     */
    private void readObject(ObjectInputStream ois) {
        try {
            ObjectInputStream.GetField fields = ois.readFields();
            // Only this stored parameter is re-bound to the constraint with setRule. It is stored
            // under its field name but created under "ignoreIntersectionsInSystem".
            cpIgnoreIntersectionsInSameSystem = (BooleanParameter) fields.get(
                    "cpIgnoreIntersectionsInSameSystem", null);
            if (cpIgnoreIntersectionsInSameSystem == null) {
                cpIgnoreIntersectionsInSameSystem = new BooleanParameter(this,
                        "ignoreIntersectionsInSystem");
            } else {
                cpIgnoreIntersectionsInSameSystem.setRule(this);
            }
            cpIgnoreIntersectionsInSameLayer = (BooleanParameter) fields.get("cpIgnoreIntersectionsInSameLayer", null);
            if (cpIgnoreIntersectionsInSameLayer == null) {
                cpIgnoreIntersectionsInSameLayer = new BooleanParameter(this, "cpIgnoreIntersectionsInSameLayer");
            }
            cpCheckDuplicate = (BooleanParameter) fields.get("cpCheckDuplicate", null);
            if (cpCheckDuplicate == null) {
                cpCheckDuplicate = new BooleanParameter(this, "checkDuplicate");
            }
            cpCheckInside = (BooleanParameter) fields.get("cpCheckInside", null);
            if (cpCheckInside == null) {
                cpCheckInside = new BooleanParameter(this, "checkInside");
            }
            cpCheckOverlapping = (BooleanParameter) fields.get("cpCheckOverlapping", null);
            if (cpCheckOverlapping == null) {
                cpCheckOverlapping = new BooleanParameter(this, "checkOverlapping");
            }

            // cpVolumeTolerance is created only together with a missing cpUseVolume. A stream that
            // holds cpUseVolume is expected to hold the tolerance as well.
            cpUseVolume = (BooleanParameter) fields.get("cpUseVolume", null);
            cpVolumeTolerance = (VolumeMeasureParameter) fields.get("cpVolumeTolerance", null);
            if (cpUseVolume == null) {
                cpUseVolume = new BooleanParameter(this, "cpUseVolume");
                cpVolumeTolerance = new VolumeMeasureParameter(this, "cpVolumeTolerance");
            }

            // cpMinDirection may be stored as a RealParameter. Its value, which must be a Double,
            // is carried into a new LengthMeasureParameter. Any other stored object is cast to
            // LengthMeasureParameter.
            Object mdp = fields.get("cpMinDirection", null);
            if (mdp == null) {
                cpMinDirection = new LengthMeasureParameter(this, "minDirection");
            } else if (mdp instanceof RealParameter) {
                double distance = (Double) ((RealParameter) mdp).getValue();
                cpMinDirection = new LengthMeasureParameter(this, "minDirection");
                cpMinDirection.setValue(new Double(distance));
            } else {
                cpMinDirection = (LengthMeasureParameter) mdp;
            }

            // Same conversion as for cpMinDirection, under the name "heightSameStorey".
            Object hsp = fields.get("cpHeightSameStorey", null);
            if (hsp == null) {
                cpHeightSameStorey = new LengthMeasureParameter(this, "heightSameStorey");
            } else if (hsp instanceof RealParameter) {
                double distance = (Double) ((RealParameter) hsp).getValue();
                cpHeightSameStorey = new LengthMeasureParameter(this, "heightSameStorey");
                cpHeightSameStorey.setValue(new Double(distance));
            } else {
                cpHeightSameStorey = (LengthMeasureParameter) hsp;
            }

            // Severity
            spUseDimensionsToDefineSeverity = (BooleanParameter) fields.get("spUseDimensionsToDefineSeverity", null);
            // Severity parameters are registered only when newly created, as in the constructor.
            if (spUseDimensionsToDefineSeverity == null) {
                spUseDimensionsToDefineSeverity = new BooleanParameter(this, "spUseDimensionsToDefineSeverity");
                addSeverityParameter(spUseDimensionsToDefineSeverity);
            }
            spDuplicateIntersectionsAreMajor = (BooleanParameter) fields.get("spDuplicateIntersectionsAreMajor", null);
            if (spDuplicateIntersectionsAreMajor == null) {
                spDuplicateIntersectionsAreMajor = new BooleanParameter(this, "spDuplicateIntersectionsAreMajor");
                addSeverityParameter(spDuplicateIntersectionsAreMajor);
            }

            // Filters
            ObjectStreamClass storedClass = fields.getObjectStreamClass();
            // Without a stored intersectingFilter, the filter is rebuilt from cpDomain1 and
            // cpComponentType1 when the latter exists; otherwise it keeps its default value. A
            // missing cpDomain1 passes null, which domainsFromParameter turns into an empty set,
            // meaning no domain condition.
            if (storedClass.getField("intersectingFilter") == null) {
                FilterParameter filterParameter = new FilterParameter(this, "intersectingFilter");
                intersectingFilter = filterParameter;

                ObjectStreamField cpDomain1 = storedClass.getField("cpDomain1");

                if (storedClass.getField("cpComponentType1") != null) {
                    Object domain1Value = cpDomain1 == null ? cpDomain1 : fields.get("cpDomain1", null);
                    Object componentType1 = fields.get("cpComponentType1", null);
                    setFiltersFromParameters(intersectingFilter, domain1Value, componentType1);
                }
            } else {
                intersectingFilter = (FilterParameter) fields.get("intersectingFilter", null);
            }

            // Same conversion for the intersected side, using cpDomain2 and cpComponentType2.
            if (storedClass.getField("intersectedFilter") == null) {
                FilterParameter filterParameter = new FilterParameter(this, "intersectedFilter");
                intersectedFilter = filterParameter;

                ObjectStreamField cpDomain2 = storedClass.getField("cpDomain2");

                if (storedClass.getField("cpComponentType2") != null) {
                    Object domain2Value = cpDomain2 == null ? cpDomain2 : fields.get("cpDomain2", null);
                    Object componentType2 = fields.get("cpComponentType2", null);
                    setFiltersFromParameters(intersectedFilter, domain2Value, componentType2);
                }
            } else {
                intersectedFilter = (FilterParameter) fields.get("intersectedFilter", null);
            }

            // A stored report table is kept as it is. It may have four columns, which
            // padReportRows widens when the table is next read.
            reportData = (Object[][]) fields.get("reportData", null);

            //Special Cases
            if (storedClass.getField("specialCasesVector") == null) {
                initSpecialCases();
                ensureSpaceGroupExclusion(intersectedFilter);
                ensureSpaceGroupExclusion(intersectingFilter);
            } else {
                specialCasesVector = (Vector<SpecialCase>) fields.get("specialCasesVector", null);
            }
            // Runs last so the control parameter list is reconciled against the final parameter
            // objects.
            updateControlParameters();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Makes the registered control parameters equal to the 11 listed here plus four per special
     * case, removing stale entries and adding missing ones. With four distinct special cases that
     * is 11 + 4 × 4 = 27. Any other count is only printed to stderr.
     */
    private void updateControlParameters() {
        ConstraintParameter[] cps = { cpCheckDuplicate, cpCheckInside, cpCheckOverlapping,
                cpHeightSameStorey, cpIgnoreIntersectionsInSameLayer,
                cpIgnoreIntersectionsInSameSystem, cpMinDirection, cpUseVolume, cpVolumeTolerance,
                intersectedFilter, intersectingFilter };
        HashSet<ConstraintParameter> ideal = new HashSet<ConstraintParameter>(Arrays.asList(cps));
        for (SpecialCase sc : getSpecialCases()) {
            ideal.add(sc.getFilter1());
            ideal.add(sc.getFilter2());
            ideal.add(sc.getCaseSelected());
            ideal.add(sc.getToleranceParameter());
        }
        HashSet<ConstraintParameter> existing = new HashSet<ConstraintParameter>(
                Arrays.asList(getControlParameters()));
        for (ConstraintParameter cp : existing) {
            if (!ideal.contains(cp)) {
                this.removeControlParameter(cp);
            }
        }
        for (ConstraintParameter cp : ideal) {
            if (!existing.contains(cp)) {
                this.addControlParameter(cp);
            }
        }
        if (getControlParameters().length != 27) {
            System.err.println("wrong number of control parameters");
        }
    }

    /**
     * <p>Ensures that Space Group Types of Spaces are by default not checked.</p>
     * @param filterParameter Filter parameter
     */
    private void ensureSpaceGroupExclusion(FilterParameter filterParameter) {
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>();
        filterParameter.getFilters(filters);
        // An empty filter gets the exclusion as its only rule.
        if (filters.isEmpty()) {
            filters.add(createExcludeSpaceGroupsFilter());
            filterParameter.setValue(filters);
            return;
        } else {
            // A rule including Entity.class covers the whole model, so the exclusion is appended
            // to the end.
            boolean checkEntireModel = false;
            for (ClassAndPropertyFilter cpf : filters) {
                if (cpf.getFilterState() == ClassAndPropertyFilter.FilterState.include && cpf.getClazz() == Entity.class) {
                    checkEntireModel = true;
                    break;
                }
            }
            if (checkEntireModel) {
                filters.add(createExcludeSpaceGroupsFilter());
                filterParameter.setValue(filters);
                return;
            }
            // An exclude rule for SSpace without an operator already exists, so nothing is added.
            boolean checksAllSpacesAnyway = false;
            for (ClassAndPropertyFilter cpf : filters) {
                if (cpf.getFilterState() == ClassAndPropertyFilter.FilterState.exclude && cpf.getClazz() == SSpace.class && cpf.getOperator() == null) {
                    checksAllSpacesAnyway = true;
                    break;
                }
            }
            if (checksAllSpacesAnyway) {
                return;
            }
            // An SSpace rule on space group type that is not ignored already exists, so nothing is
            // added.
            boolean checksSpaceGroupsAlready = false;
            for (ClassAndPropertyFilter cpf : filters) {
                PropertyReference propertyReference = cpf.getPropertyReference();
                if (cpf.getFilterState() != ClassAndPropertyFilter.FilterState.ignore && cpf.getClazz() == SSpace.class && propertyReference instanceof IdentificationPropertyReference && ((IdentificationPropertyReference) propertyReference).getType() == IdentificationType.SPACE_GROUP_TYPE) {
                    checksSpaceGroupsAlready = true;
                    break;
                }
            }
            if (checksSpaceGroupsAlready) {
                return;
            }
            // Otherwise the exclusion goes directly after the first rule including SSpace. This
            // applies only to filters with no domain, or with an architecture or inventory domain
            // and without ANY. Filters with no SSpace include rule are left unchanged.
            Collection<BuildingIndustryDomains> domains = FilteringUtils.getDomains(filters);
            if (domains.isEmpty() || domains.contains(BuildingIndustryDomains.ARCHITECTURE) || domains.contains(BuildingIndustryDomains.INVENTORY)) {
                if (!domains.contains(BuildingIndustryDomains.ANY)) {
                    for (int i = 0; i < filters.size(); i++) {
                        ClassAndPropertyFilter cpf = filters.get(i);
                        if (cpf.getFilterState() == ClassAndPropertyFilter.FilterState.include && cpf.getClazz() == SSpace.class) {
                            filters.add(i + 1, createExcludeSpaceGroupsFilter());
                            filterParameter.setValue(filters);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Excludes every SSpace whose space group type is defined.
     */
    public ClassAndPropertyFilter createExcludeSpaceGroupsFilter() {
        ClassAndPropertyFilter cnpf = new ClassAndPropertyFilter();
        cnpf.setFilterState(ClassAndPropertyFilter.FilterState.exclude);
        cnpf.setClazz(SSpace.class);
        cnpf.setPropertyReference(new IdentificationPropertyReference(IdentificationType.SPACE_GROUP_TYPE));
        cnpf.setOperator(Operators.IS_DEFINED);
        return cnpf;
    }

    /**
     * Reads a class from column 0 of each table row, or the enumeration's selected item. Any other
     * value, null included, yields an empty set.
     */
    private Set<Class<? extends Entity>> classesFromParameter(Object value) {
        Set<Class<? extends Entity>> entityClasses = new HashSet<Class<? extends Entity>>();
        if (value instanceof TableParameter) {
            TableParameter tableParameter = (TableParameter) value;
            DefaultTableParameterModel tableModel = tableParameter.getTableModel();
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                Class<? extends Entity> componentClass = (Class<? extends Entity>) tableModel.getValueAt(i, 0);
                entityClasses.add(componentClass);
            }
        } else if (value instanceof EnumerationParameter) {
            EnumerationParameter enumPar = (EnumerationParameter) value;
            Class<? extends Entity> componentClass = (Class<? extends Entity>) enumPar.getEnumValue().getSelectedItem();
            entityClasses.add(componentClass);
        }
        return entityClasses;
    }

    @SuppressWarnings("deprecation")
    private Set<BuildingIndustryDomains> domainsFromParameter(Object value) {
        Set<BuildingIndustryDomains> domainsFromParameter = new HashSet<BuildingIndustryDomains>();
        if (value instanceof TableParameter) {
            TableParameter tableParameter = (TableParameter) value;
            DefaultTableParameterModel tableModel = tableParameter.getTableModel();
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                Object domainRawValue = tableModel.getValueAt(i, 0);
                if (GenericBuildingIndustryDomains.ANY_DOMAIN == domainRawValue) { // Replace the generic "any" domain value with BuildingIndustryDomains.ANY
                    tableModel.setValueAt(BuildingIndustryDomains.ANY, i, 0);
                }
                BuildingIndustryDomains bid = (BuildingIndustryDomains) tableModel.getValueAt(i, 0);
                if (bid == BuildingIndustryDomains.ANY) {
                    domainsFromParameter.clear();
                    return domainsFromParameter;
                }
                domainsFromParameter.add(bid);
            }
        } else if (value instanceof EnumerationParameter) {
            EnumerationParameter enumPar = (EnumerationParameter) value;
            Object enumValue = enumPar.getEnumValue().getSelectedItem();
            if (enumValue instanceof String || enumValue == BuildingIndustryDomains.ANY) {
                domainsFromParameter.clear();
                return domainsFromParameter;
            } else if (enumValue instanceof BuildingIndustryDomains) {
                BuildingIndustryDomains bid = (BuildingIndustryDomains) enumValue;
                domainsFromParameter.add(bid);
            }
        }
        return domainsFromParameter;
    }

    /**
     * <p>Sets filter to parameter from the deprecated domain and component type parameters.</p>
     * @param filterParameter FilterParameter that gets set
     * @param domainValue Deprecated domain parameter
     * @param componentClass Deprecated class parameter
     */
    private void setFiltersFromParameters(FilterParameter filterParameter, Object domainValue, Object componentClass) {
        Set<BuildingIndustryDomains> domains = domainsFromParameter(domainValue);
        Set<Class<? extends Entity>> componentClasses = Collections.emptySet();
        if (componentClass != null) {
            componentClasses = classesFromParameter(componentClass);
        }
        setFilters(filterParameter, domains, componentClasses);
    }

    /**
     * <p>Sets filter to parameter for the given domains and component classes.</p>
     * @param filterParameter FilterParameter that gets set
     * @param domains Set of building industry domains
     * @param componentClasses Set of component classes
     */
    private void setFilters(FilterParameter filterParameter, Set<BuildingIndustryDomains> domains, Set<Class<? extends Entity>> componentClasses) {
        // Creates one rule per class; when domains are given, each rule also requires DOMAIN to be
        // one of them. No classes gives an empty filter list.
        Vector<ClassAndPropertyFilter> filters = new Vector<ClassAndPropertyFilter>(componentClasses.size());
        for (Class<? extends Entity> componentClass : componentClasses) {
            ClassAndPropertyFilter cnpf = new ClassAndPropertyFilter();
            cnpf.setClazz(componentClass);
            if (!domains.isEmpty()) {
                cnpf.setPropertyReference(new IdentificationPropertyReference(IdentificationType.DOMAIN));
                cnpf.setOperator(Operators.ONE_OF);
                Vector target = new Vector(1);
                for (BuildingIndustryDomains domain : domains) {
                    target.add(domain);
                }
                cnpf.setTargetValue(target);
            }
            filters.add(cnpf);
        }
        filterParameter.setValue(filters);
    }

    @Override
    public void postCheck() {
        // Redundant issues are cleared and the rest categorized first, because the loops below
        // walk the resulting categories.
        problemCreator.clearRedundantIssues();
        topLevelClassifier.categorizeUncategorizedIssues();

        // Categories are matched on the first eight characters of the trimmed duplicate and inside
        // names. A name shorter than eight characters makes substring throw
        // StringIndexOutOfBoundsException.
        String duplicateKey = getDuplicateCategoryName().trim().substring(0, 8);
        String insideKey = getInsideCategoryName().trim().substring(0, 8);
        // Naming runs before the decision loop, and both read the same inside categories.
        nameInsideIssues();
        for (Category cat : (Collection<Category>) (Collection) getCategories()) {
            if (cat.getName().startsWith(duplicateKey)) {
                for (Issue issue : (Set<Issue>) (Set) cat.getIssues(true)) {
                    Set<SEntity> set = issue.getInvolvedEntities();
                    // Issues with a single entity are left alone.
                    if (set.size() > 1) {
                        String[] differentValueNames = getDifferentValueNames(set);
                        Problem problem = (Problem) issue;
                        // With no differing type or rounded quantity, the first entity from the
                        // set's iterator keeps its state and every other one is marked REJECTED.
                        if (differentValueNames.length == 0) {
                            Iterator<SEntity> iterator = set.iterator();
                            iterator.next();
                            while (iterator.hasNext()) {
                                SEntity entity = iterator.next();
                                problem.assignDecisionState(entity, DecisionState.REJECTED);
                            }
                        } else {
                            String value = differentValueNames[0];
                            for (int i = 1; i < differentValueNames.length; i++) {
                                value += ", " + differentValueNames[i];
                            }
                            // When the type is the only differing property, the shorter comment is
                            // used. Otherwise the sorted, comma-joined property names go into the
                            // message.
                            boolean onlyType = false;
                            if (differentValueNames.length == 1
                                    && differentValueNames[0].equals(Res.getString("TYPE"))) {
                                onlyType = true;
                            }
                            if (onlyType) {
                                problem.setGeneratedComment(problem.getGeneratedComment() + "  "
                                        + getString("differentValuesCommentOnlyType", new Object[] { value }));
                            } else {
                                problem.setGeneratedComment(problem.getGeneratedComment() + "  "
                                        + getString("differentValuesComment", new Object[] { value }));
                            }
                        }
                    }
                }
            }
            if (cat.getName().startsWith(insideKey)) {
                for (Issue issue : (Set<Issue>) (Set) cat.getIssues(true)) {
                    Set set = issue.getInvolvedEntities();
                    if (set.size() > 1) {
                        boolean different = hasDifferentTypes(set);
                        Problem problem = (Problem) issue;
                        // For same-type entities, those below the largest volume are REJECTED.
                        // Volumes 2.0, 0.5, 0.5 reject both 0.5 entities, while 1.0, 1.0 reject
                        // none. Mixed types change nothing.
                        if (!different) {
                            Set<SEntity> smaller = smallerVolumeEntities(set);
                            Iterator<SEntity> iterator = smaller.iterator();
                            while (iterator.hasNext()) {
                                SEntity entity = iterator.next();
                                problem.assignDecisionState(entity, DecisionState.REJECTED);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Renames two-entity inside issues so the smaller entity comes first. Format arguments 0 and 1
     * are the smaller entity's name and type, and 2 and 3 the larger one's. On equal volume, the
     * iterator's first entity is taken as the smaller. Requires problemNameFormat from preCheck.
     */
    private void nameInsideIssues() {
        String insideKey = getInsideCategoryName().trim().substring(0, 8);
        for (Category cat : (Collection<Category>) (Collection) getCategories()) {
            if (cat.getName().startsWith(insideKey)) {
                for (Issue issue : (Set<Issue>) (Set) cat.getIssues()) {
                    if (issue.getInvolvedEntities().size() == 2) {
                        Iterator<SEntity> iterator = issue.getInvolvedEntities().iterator();
                        SEntity entity1 = iterator.next();
                        SEntity entity2 = iterator.next();
                        GEntity geometry1 = entity1.getGeometry();
                        GEntity geometry2 = entity2.getGeometry();
                        String[] nameObjects = new String[4];
                        if (geometry1.getVolume() > geometry2.getVolume()) {
                            nameObjects[0] = entity2.getDisplayName();
                            nameObjects[1] = entity2.getType(true);
                            nameObjects[2] = entity1.getDisplayName();
                            nameObjects[3] = entity1.getType(true);
                        } else {
                            nameObjects[0] = entity1.getDisplayName();
                            nameObjects[1] = entity1.getType(true);
                            nameObjects[2] = entity2.getDisplayName();
                            nameObjects[3] = entity2.getType(true);
                        }
                        issue.setName(problemNameFormat.format(nameObjects));
                    }
                }
            }
        }
    }

    /**
     * Rounds with the current unit setting, so quantities that differ only below that rounding
     * count as one value.
     */
    private void addRoundedValue(DoubleProperty property, UnitType unit,
            HashSet<Double> values) {
        double d = unit.getRoundedInternalValue(property.getDoubleValue());
        values.add(new Double(d));
    }

    /**
     * @param set
     *          Involved entities
     * @return Array of strings determining property names which have different values
     */
    public String[] getDifferentValueNames(Set set) {
        AreaFormat areaFormat = UnitSettingPlugin.getInstance().getAreaFormat();
        VolumeFormat volumeFormat = UnitSettingPlugin.getInstance().getVolumeFormat();
        LengthFormat lengthFormat = UnitSettingPlugin.getInstance().getLengthFormat();

        AreaUnitType auType = areaFormat.getUnitType();
        VolumeUnitType vuType = volumeFormat.getUnitType();
        LengthUnitType luType = lengthFormat.getUnitType();

        HashSet<String> type = new HashSet<String>();
        HashSet<Double> area = new HashSet<Double>();
        HashSet<Double> volume = new HashSet<Double>();
        HashSet<Double> perimeter = new HashSet<Double>();
        HashSet<Double> length = new HashSet<Double>();
        try {
            for (SEntity element : (Set<SEntity>) set) {
                type.add(element.getType(true));
                if (element instanceof SWall) {
                    addRoundedValue(((SWall) element).area, auType, area);
                    addRoundedValue(((SWall) element).volume, vuType, volume);

                } else if (element instanceof SSlab) {
                    addRoundedValue(((SSlab) element).area, auType, area);
                    addRoundedValue(((SSlab) element).perimeter, luType, perimeter);

                } else if (element instanceof SRoof) {
                    addRoundedValue(((SRoof) element).area, auType, area);
                    addRoundedValue(((SRoof) element).volume, vuType, volume);

                } else if (element instanceof SSpace) {
                    addRoundedValue(((SSpace) element).area, auType, area);

                } else if (element instanceof SWindow) {
                    addRoundedValue(((SWindow) element).area, auType, area);

                } else if (element instanceof SDoor) {
                    addRoundedValue(((SDoor) element).area, auType, area);

                } else if (element instanceof SBeam) {
                    addRoundedValue(((SBeam) element).length, luType, length);

                } else if (element instanceof SColumn) {
                    addRoundedValue(((SColumn) element).length, luType, length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HashSet<String> diffSet = new HashSet<String>();
        if (type.size() > 1) {
            diffSet.add(Res.getString("TYPE"));
        }
        if (area.size() > 1) {
            diffSet.add(Res.getString("AREA"));
        }
        if (volume.size() > 1) {
            diffSet.add(Res.getString("VOLUME"));
        }
        if (perimeter.size() > 1) {
            diffSet.add(Res.getString("PERIMETER"));
        }
        if (length.size() > 1) {
            diffSet.add(Res.getString("LENGTH"));
        }

        String[] array = diffSet.toArray(new String[diffSet.size()]);
        Arrays.sort(array);
        return array;
    }

    private static String typeOf(Entity e) {
        return (e instanceof SEntity) ? ((SEntity) e).getType(true) : "none";
    }

    /**
     * Types are compared ignoring case, and entities that are not SEntity count as type "none".
     * Empty and single-entity sets give false.
     */
    private boolean hasDifferentTypes(Set<Entity> set) {
        String currentType = null;
        for (Entity element : set) {
            String type = typeOf(element);
            if (currentType == null || currentType.equalsIgnoreCase(type)) {
                currentType = type;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every entity whose volume is strictly below the largest, so all-equal volumes give
     * an empty set. Every element must be an SEntity.
     */
    private Set<SEntity> smallerVolumeEntities(Set<Entity> set) {
        double maxVolume = 0.0;
        Set<SEntity> smaller = new HashSet<SEntity>();
        for (SEntity element : (Set<SEntity>) (Set) set) {
            double cur = QtoUtils.getVolume(element);
            maxVolume = cur > maxVolume ? cur : maxVolume;
        }
        for (SEntity element : (Set<SEntity>) (Set) set) {
            double cur = QtoUtils.getVolume(element);
            if (cur < maxVolume) {
                smaller.add(element);
            }
        }
        return smaller;
    }

    /**
     * Returns <code>true</code> if this constraint has a specific tools panel.
     * The tools panel provides statistical information of the results of constraint evaluation.
     *
     * @return <code>true</code> if it has an own tools panel
     */
    public boolean hasToolsPanel() {
        // Requires a target model and report parameters. After a check, it also needs at least one
        // category and a possible evaluation. An unchecked constraint never shows the panel.
        if (getTargetModel() == null) {
            return false;
        }
        if (getCalculatedReportParameters().length == 0) {
            return false;
        }
        if (isChecked() && getCategories().size() == 0) {
            // does not have tools panel when evaluation finds no problems
            return false;
        }
        if (isChecked() && isEvaluationPossible()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the constraint specific tools panel.
     *
     * @return the tools panel
     */
    public ConstraintToolsPanel getToolsPanel() {
        // Created lazily, since the field is transient and delete clears it.
        if (toolsPanel == null) {
            toolsPanel = new GeneralInterferenceToolsPanel(this);
        }
        return toolsPanel;
    }

    // Shifts rows with four columns into rows with five columns, leaving the first column empty.
    private void padReportRows() {
        // Only the first row's width is tested. Four-column data gets an empty column 0, so {type,
        // full, part, share} becomes {null, type, full, part, share}.
        if (reportData != null && reportData.length > 0 && reportData[0].length == 4) {
            for (int i = 0; i < reportData.length; i++) {
                Object[] o = reportData[i];
                Object[] n = new Object[5];
                reportData[i] = n;
                for (int j = 0; j < o.length; j++) {
                    n[j + 1] = o[j];
                }
            }
        }
    }

    public ConstraintParameter[] getReportParameters() {
        // No categories means no report, and callers get null rather than an empty array.
        if (getCategories().size() == 0) {
            return null;
        }
        // The table is built once per check. preCheck clears reportData, and a deserialized table
        // with rows is reused as it is.
        if ((reportData == null || reportData.length == 0) && intersectionPairs != null) {
            Collection<ReportEntry> reportEntries = collectReportEntries();

            ReportEntry[] entries = reportEntries.toArray(new ReportEntry[reportEntries.size()]);
            Arrays.sort(entries, new ReportEntryComparator());

            reportData = new Object[reportEntries.size()][5];
            for (int i = 0; i < entries.length; i++) {
                try {
                    String type = entries[i].getType();
                    double fullVolume = entries[i].getMaxVolume();
                    double volume = entries[i].getTotalVolume();
                    // The intersected volume is capped at the total volume of matching entities,
                    // and the share at 1.0. For example, 3.0 of 12.0 gives 0.25.
                    if (volume > fullVolume) {
                        volume = fullVolume;
                    }

                    reportData[i][0] = SEntity.getLocalizedClassName(entries[i].getComponentClass());
                    reportData[i][1] = type;
                    reportData[i][2] = new Double(fullVolume);
                    reportData[i][3] = new Double(volume);
                    double percent = volume / fullVolume;
                    if (percent > 1.0) {
                        percent = 1.0;
                    }
                    reportData[i][4] = new Double(percent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (reportData == null) {
            return null;
        }

        padReportRows();

        // Five columns, matching the row layout above; padReportRows gives reportData the same
        // width.
        TableParameter parameter = new TableParameter(this, "reportTable", new String[] { "Component", "IntTypes", "TotCompVol", "IntVol", "Perc" });
        DefaultTableParameterModel tableModel = parameter.getTableModel();

        Vector rows = new Vector();
        for (Object[] array : reportData) {
            Vector row = new Vector(array.length);
            for (Object object : array) {
                row.add(object);
            }
            rows.add(row);
        }
        tableModel.setDataVector(rows);
        tableModel.setColumnClass(2, VolumeFormat.class);
        tableModel.setColumnClass(3, VolumeFormat.class);
        tableModel.setColumnClass(4, PercentFormat.class);
        ConstraintParameter[] result = new ConstraintParameter[1];
        result[0] = parameter;
        return result;
    }

    private Collection<ReportEntry> collectReportEntries() {
        if ((intersectionPairs == null) && isChecked()) {
            return Collections.emptyList();
        }

        // Entries are grouped by component class and then by type name, so each class and type
        // pair gets one ReportEntry.
        HashMap<Class<?>, HashMap<String, ReportEntry>> map = new HashMap<Class<?>, HashMap<String, ReportEntry>>();

        for (EntityPairIntersection intersection : intersectionPairs) {
            IntersectionInformation info = intersection.information;

            SEntity e = intersection.first;
            // Half of the pair's polyhedron volume is credited to each side. For example, a pair with
            // 0.8 adds 0.4 to the first entity's entry and 0.4 to the second's. When second is
            // null, only the first half is counted.
            double vol = info.getVolume(IntersectionInformation.VOLUME_POLYHEDRON) / 2;
            reportEntryFor(map, e).addVolume(vol);

            e = intersection.second;
            if (e != null) {
                reportEntryFor(map, e).addVolume(vol);
            }
        }

        ArrayList<ReportEntry> result = new ArrayList<ReportEntry>();
        for (HashMap<String, ReportEntry> hs : map.values()) {
            result.addAll(hs.values());
        }
        return result;
    }

    private ReportEntry reportEntryFor(HashMap<Class<?>, HashMap<String, ReportEntry>> map, SEntity e) {
        // A decomposed part is credited to the first entity it relates to through SDecomposes in
        // the false direction, one level only. Parts therefore add up under that entity's class
        // and type.
        SortedSet<SEntity> decomposedParts = e.getRelated(SDecomposes.class, false, SEntity.class);
        if (!decomposedParts.isEmpty()) {
            e = decomposedParts.first();
        }

        HashMap<String, ReportEntry> h = map.get(e.getClass());
        if (h == null) {
            h = new HashMap<String, ReportEntry>();
            map.put(e.getClass(), h);
        }
        String name = e.getType(true);
        ReportEntry r = h.get(name);
        if (r == null) {
            // Starts at volume 0 and the caller adds each share. Creating an entry scans the
            // target model for its total volume, once per class and type.
            r = new ReportEntry(e.getClass(), name, 0.0);
            h.put(name, r);
        }
        return r;
    }

    /**
     * Each distinct problem subtracts its weight times its share of the checked components.
     * Weights are 10 for MAJOR, 2 for NORMAL, 1 for MINOR and 1 for any other severity. For
     * example, 50 checked components and one MAJOR problem with 2 entities give 1 − 10 × 2/50 =
     * 0.6. The score never drops below 0, and it is 1.0 with no categories.
     */
    public double getScore() {
        Collection categories = getCategories();
        if (categories.size() == 0) {
            return 1.0;
        }
        Iterator iterator = categories.iterator();
        // A set, so a problem found in several categories is subtracted only once.
        HashSet problems = new HashSet();
        HashSet involvedEntities = new HashSet();
        while (iterator.hasNext()) {
            Category category = (Category) iterator.next();
            problems.addAll(category.getIssues());
            for (Problem problem : (Set<Problem>) (Set) category.getIssues()) {
                involvedEntities.addAll(problem.getAllInvolvedEntities());
            }
        }
        double majorWeight = 10.0;
        double normalWeight = 2.0;
        double minorWeight = 1.0;
        double score = 1.0;
        for (Problem problem : (HashSet<Problem>) problems) {
            IssueSeverity severity = problem.getSeverity();
            double share = (double) problem.getAllInvolvedEntities().size() / getCheckedComponents().size();
            if (severity == IssueSeverity.MAJOR) {
                share = majorWeight * share;
            } else if (severity == IssueSeverity.NORMAL) {
                share = normalWeight * share;
            } else if (severity == IssueSeverity.MINOR) {
                share = minorWeight * share;
            }
            score -= share;
        }
        if (score < 0.0) {
            score = 0.0;
        }
        return score;
    }

    class ReportEntryComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) { //compares double so it has to be broken because the result can only be integer
            int result = 0;
            if (arg0 instanceof ReportEntry && arg1 instanceof ReportEntry) {
                double volume1 = ((ReportEntry) arg0).getTotalVolume();
                double volume2 = ((ReportEntry) arg1).getTotalVolume();
                double percent1 = 1000 * Math.min(1.0, volume1 / ((ReportEntry) arg0).getMaxVolume());
                double percent2 = 1000 * Math.min(1.0, volume2 / ((ReportEntry) arg1).getMaxVolume());
                // Shares are capped at 1 and scaled by 1000 before the int cast, so entries are
                // ordered by descending share in steps of 0.001. For example, shares 0.4567 and
                // 0.4563 give 456.7 − 456.3 = 0.4, which truncates to 0 and falls through to the
                // type name.
                result = (int) (percent2 - percent1);

                if (result == 0) {
                    int r1 = ((ReportEntry) arg0).getType().compareTo(((ReportEntry) arg1).getType());
                    result = r1;
                }
            }
            return result;
        }
    }

    /**
     * Accumulates intersected volume for one component class and type name, measured against the
     * total volume of that class and type in the target model.
     */
    private class ReportEntry {
        private double totalVolume;
        private String type;
        private Class componentClass;
        private final double maxVolume;

        public ReportEntry(Class component, String type, double volume) {
            this.type = type;
            this.componentClass = component;
            this.totalVolume = volume;
            maxVolume = computeMaxVolume(component, type);
        }

        public void addVolume(double volume) {
            totalVolume += volume;
        }

        public String getType() {
            return type;
        }

        public Class getComponentClass() {
            return componentClass;
        }

        private double getTotalVolume() {
            return totalVolume;
        }

        /**
         * Returns the total volume of matching entities in the model.
         *
         * @return double Sum of volumes of matching entities in the model.
         */
        public double getMaxVolume() {
            return maxVolume;
        }

        /**
         * Sums QtoUtils volumes over all target-model entities of the class whose type equals
         * typeName exactly, case included. Openings with a filling are skipped, so only unfilled
         * openings count.
         */
        private double computeMaxVolume(Class clazz, String typeName) {
            double fullVolume = 0.0;
            Model model = getTargetModel();
            Enumeration entities = model.getEntities(clazz);
            while (entities.hasMoreElements()) {
                SEntity entity = (SEntity) entities.nextElement();

                if (entity instanceof SOpening && !isUnfilled((SOpening) entity)) {
                    continue;
                }
                String entityType = entity.getType(true);
                if (entityType.equals(typeName)) {
                    fullVolume += QtoUtils.getVolume(entity);
                }
            }
            return fullVolume;
        }
    }

    /**
     * Groups problems into categories by component class or distribution type,
     * optionally split by domain first.
     */
    private class MixedDomainClassifier extends TopLevelClassifier {

        private HashSet primaryKeys = new HashSet();
        private HashSet secondaryKeys = new HashSet();
        private final boolean allServiceDomains;
        private final boolean splitByDomain;

        /**
         * Splits by domain first when there are more than two domains or more than one service
         * domain. For example, (3, 0) splits and (2, 1) does not. allServiceDomains holds when
         * every counted domain is a service domain, as with (2, 2).
         */
        private MixedDomainClassifier(int domainCount, int serviceDomainCount) {
            if (domainCount > 2 || serviceDomainCount > 1) {
                splitByDomain = true;
            } else {
                splitByDomain = false;
            }
            allServiceDomains = domainCount == serviceDomainCount;
        }

        @Override
        protected CategoryAndKey getSecondLevelCategory(
                Collection intersections, String suffix) {
            // The key sets are shared fields cleared on each call, so calls must not overlap.
            primaryKeys.clear();
            secondaryKeys.clear();
            // Each element is the two-slot array from classify. Slot 1 is null when not splitting
            // by domain, which leaves secondaryKeys empty.
            for (Iterator i = intersections.iterator(); i.hasNext();) {
                Object[] pair = (Object[]) i.next();
                primaryKeys.add(pair[0]);
                if (pair[1] != null) {
                    secondaryKeys.add(pair[1]);
                }
            }
            String primary = ConstraintUtils.collectionToString(primaryKeys,
                    true);
            ProblemCategory secondLevelCategory = getCategory(primary);
            String categoryName = categoryNameFormat.format(new Object[] { primary });
            secondLevelCategory.setName(categoryName);

            String key = primary;
            // With only service domains, the second split is skipped and the key is just the
            // primary level plus the suffix.
            if (!secondaryKeys.isEmpty() && !allServiceDomains) {
                String secondary = ConstraintUtils.collectionToString(
                        secondaryKeys, true);
                secondLevelCategory = getSubCategory(primary + secondary,
                        secondLevelCategory);
                categoryName = categoryNameFormat
                        .format(new Object[] { secondary });
                secondLevelCategory.setName(categoryName);
                key += secondary;
            }
            // The suffix is appended last, so different intersection kinds under the same
            // classifiers get separate subcategories.
            key += suffix;
            return new CategoryAndKey(getSubCategory(key, secondLevelCategory),
                    key);
        }

        @Override
        Object classify(Object o) {
            Object c1;
            Object c2;
            if (!splitByDomain) {
                c1 = typeOrClassOf(o);
                c2 = null;
            } else {
                c1 = domainOf(o);
                c2 = typeOrClassOf(o);
            }
            // Returns [domain, type or class] when splitting by domain, otherwise [type or class,
            // null].
            return new Object[] { c1, c2 };
        }

        @Override
        public void categorizeUncategorizedIssues() {
            // With only service domains, the superclass step is skipped and only the storey groups
            // below are categorized.
            if (!allServiceDomains) {
                super.categorizeUncategorizedIssues();
            }
            if (intersectionsInOneStorey != null) {
                for (Iterator i = intersectionsInOneStorey.keySet().iterator(); i
                        .hasNext();) {
                    Object key = i.next();
                    IntersectionGroup ig = (IntersectionGroup) intersectionsInOneStorey.get(key);
                    // One-storey groups get "IC" plus the group name as their suffix. Duplicate
                    // groups go one level deeper, under the duplicate category name.
                    String suffix = "IC" + ig.getName();
                    for (Iterator j = ig.getProblems().iterator(); j.hasNext();) {
                        Problem p = (Problem) j.next();
                        setSeverity(p, ig);
                        CategoryAndKey channel = getSecondLevelCategory(p,
                                suffix);
                        ProblemCategory pc = channel.category;
                        pc.setName(ig.getName());
                        if (ig.getIntersectionClass() == IntersectionClass.DUPLICATE) {
                            pc = getSubCategory(channel
                                    + "DUPLICATE", pc);
                            pc.setName(getDuplicateCategoryName());
                        }
                        pc.addIssue(p);
                    }
                }
            }
            // Different-storey groups are categorized before the collections are cleared.
            if (intersectionsInDifferentStories != null) {
                categorizeIntersectionsInDifferentStories();
            }

            // Everything collected during the check is emptied here, so the next check starts from
            // nothing.
            if (intersectionsInDifferentStories != null) {
                intersectionsInDifferentStories.clear();
            }

            if (intersectionsInOneStorey != null) {
                intersectionsInOneStorey.clear();
            }

            if (pendingIntersectionProblems != null) {
                pendingIntersectionProblems.clear();
            }

            if (volumes != null) {
                volumes.clear();
            }

            if (contains != null) {
                contains.clear();
            }

            if (duplicate != null) {
                duplicate.clear();
            }

            if (inside != null) {
                inside.clear();
            }
            if (intersection != null) {
                intersection.clear();
            }

            if (inters_list != null) {
                inters_list.clear();
            }
        }

        Object domainOf(Object o) {
            Entity e = o instanceof IntersectionRecord ? ((IntersectionRecord) o).getEntity()
                    : (Entity) o;
            SModel model = (SModel) e.getModel();
            return model.getDomain();
        }

        Object typeOrClassOf(Object o) {
            SEntity e = o instanceof IntersectionRecord ? ((IntersectionRecord) o).getEntity()
                    : (SEntity) o;
            // Distribution elements are grouped by their best type, other components by their
            // class.
            return e instanceof SDistributionElement ? getBestType(e)
                    : e.getClass();
        }
    }

    /**
     * Groups problems into categories on the first level by the classes of the
     * involved non-service components and on the lower levels by the involved
     * components themselves.
     */
    private class ServiceSplitClassifier extends TopLevelClassifier {

        private final MessageFormat topLevelFormat;
        private final MessageFormat secondLevelFormat;
        private HashSet classes = new HashSet();
        private HashSet nonServiceEntities = new HashSet();
        private HashSet allClassifiers = new HashSet();

        private ServiceSplitClassifier() {
            super();
            topLevelFormat = new MessageFormat(
                    getString("TOP_LEVEL_CATEGORY_NAME"));
            secondLevelFormat = new MessageFormat(
                    getString("SECOND_LEVEL_CATEGORY_NAME"));
        }

        @Override
        public CategoryAndKey getSecondLevelCategory(Problem problem,
                String suffix) {
            // Builds three nested levels: classes of non-service components, then those
            // components, then all classifiers. Each level appends its key to the previous one, so
            // a key names the whole path.
            Collection classifiers = getTopLevelClassifiers(problem);
            classes.clear();
            nonServiceEntities.clear();
            allClassifiers.clear();

            boolean serviceType = false;
            for (Iterator i = classifiers.iterator(); i.hasNext();) {
                Object classifier = i.next();
                // Service-domain entities and classifiers that are not entities, such as the best
                // types from classify, go only to the last level.
                boolean classifierIsServiceEntity = classifier instanceof SEntity
                        && BuildingIndustryDomains
                                .isBuildingServiceDomain((SEntity) classifier);
                serviceType |= classifierIsServiceEntity;
                if (!(classifier instanceof SEntity)
                        || classifierIsServiceEntity) {
                    allClassifiers.add(classifier);
                } else {
                    classes.add(classifier.getClass());
                    nonServiceEntities.add(classifier);
                    allClassifiers.add(classifier);
                }
            }
            // With no non-service classifier, the first level takes the classes of the involved
            // non-service entities, leaving out for-information ones.
            if (classes.isEmpty()) {
                // only building service components are among the classifiers
                collectNonServiceClasses(problem, classes);
            }
            String primary = getClassifierKey(classes);
            ProblemCategory secondLevelCategory = getCategory(primary);
            secondLevelCategory.setName(topLevelFormat
                    .format(new Object[] { getClassifierPrettyString(classes,
                            false) }));

            String key = primary;
            // The middle level exists only when non-service entities were among the classifiers.
            if (!nonServiceEntities.isEmpty()) {
                String secondary = getClassifierKey(nonServiceEntities);
                key += secondary;
                secondLevelCategory = getSubCategory(key,
                        secondLevelCategory);
                secondLevelCategory.setName(secondLevelFormat
                        .format(new Object[] { getClassifierPrettyString(
                                nonServiceEntities, true) }));
                primary += secondary;
            }

            if (!allClassifiers.isEmpty()) {
                String secondary = getClassifierKey(allClassifiers);
                key = primary + secondary;
                secondLevelCategory = getSubCategory(key,
                        secondLevelCategory);
                secondLevelCategory.setName(categoryNameFormat
                        .format(new Object[] { getClassifierPrettyString(
                                allClassifiers, false) }));
                primary += secondary;
            }
            key = primary + suffix;
            return new CategoryAndKey(secondLevelCategory, key);
        }

        private void collectNonServiceClasses(Problem problem, HashSet classes) {
            Collection involved = problem.getAllInvolvedEntities();
            involved.removeAll(problem.getForInformationEntities());
            for (Iterator i = involved.iterator(); i.hasNext();) {
                Object e = i.next();
                if (e instanceof SEntity
                        && !BuildingIndustryDomains
                                .isBuildingServiceDomain((SEntity) e)) {
                    classes.add(e.getClass());
                }
            }
        }

        @Override
        Object classify(Object o) {
            SEntity e = o instanceof IntersectionRecord ? ((IntersectionRecord) o).getEntity()
                    : (SEntity) o;
            return e instanceof SDistributionElement ? getBestType(e) : e;
        }

        @Override
        protected void categorizeIntersectionsInDifferentStories() {

            for (Iterator i = intersectionsInDifferentStories.values()
                    .iterator(); i.hasNext();) {
                IntersectionGroup ig = (IntersectionGroup) i.next();

                // A single-problem group is labelled by its name, a larger one by its key.
                String label = "IDS"
                        + (ig.getProblems().size() == 1 ? ig.getName()
                                : ig.key);
                for (Iterator j = ig.getProblems().iterator(); j.hasNext();) {
                    Problem p = (Problem) j.next();
                    ProblemCategory pc = getSecondLevelCategory(p, label).category;
                    pc.setName(ig.getName());
                    setSeverity(p, ig);
                    pc.addIssue(p);
                }
            }
        }

        /**
         * Does not call the superclass. Both storey maps are categorized through
         * topLevelClassifier with fixed suffixes, and each such category takes the INTERSECTION
         * sorter key.
         */
        @Override
        public void categorizeUncategorizedIssues() {
            if (intersectionsInOneStorey != null) {
                for (Iterator i = intersectionsInOneStorey.keySet().iterator(); i
                        .hasNext();) {
                    Object key = i.next();
                    IntersectionGroup ig = (IntersectionGroup) intersectionsInOneStorey.get(key);
                    for (Iterator j = ig.getProblems().iterator(); j.hasNext();) {
                        Problem p = (Problem) j.next();
                        setSeverity(p, ig);
                        ProblemCategory pc = topLevelClassifier
                                .getSecondLevelCategory(p,
                                        "INTERSECTINGCOMPONENTS").category;
                        pc.setName(ig.getName());
                        pc
                                .setSorterKey(IntersectionClass.INTERSECTION
                                        .getSorterKey());
                        pc.addIssue(p);
                    }
                }
            }
            if (intersectionsInDifferentStories != null) {
                for (Iterator i = intersectionsInDifferentStories.values()
                        .iterator(); i.hasNext();) {
                    IntersectionGroup ig = (IntersectionGroup) i.next();
                    String key = "INTERSECTING DIFFERENT STOREY";
                    for (Iterator j = ig.getProblems().iterator(); j.hasNext();) {
                        Problem p = (Problem) j.next();
                        setSeverity(p, ig);
                        ProblemCategory pc = topLevelClassifier
                                .getSecondLevelCategory(p, key).category;
                        pc.setName(ig.getName());
                        pc
                                .setSorterKey(IntersectionClass.INTERSECTION
                                        .getSorterKey());
                        pc.addIssue(p);
                    }
                }
            }

            if (intersectionsInDifferentStories != null) {
                intersectionsInDifferentStories.clear();
            }

            if (intersectionsInOneStorey != null) {
                intersectionsInOneStorey.clear();
            }

            if (pendingIntersectionProblems != null) {
                pendingIntersectionProblems.clear();
            }

            if (volumes != null) {
                volumes.clear();
            }

            if (contains != null) {
                contains.clear();
            }

            if (duplicate != null) {
                duplicate.clear();
            }

            if (inside != null) {
                inside.clear();
            }
            if (intersection != null) {
                intersection.clear();
            }

            if (inters_list != null) {
                inters_list.clear();
            }
        }
    }

    private class DomainClassifier extends TopLevelClassifier {

        @Override
        protected CategoryAndKey getSecondLevelCategory(
                Collection intersections, String suffix) {
            // The second level is just the category for the suffix; the intersections are not
            // examined.
            ProblemCategory secondLevelCategory = getCategory(suffix);
            return new CategoryAndKey(secondLevelCategory, suffix);
        }

        @Override
        Object classify(Object o) {
            Entity e = o instanceof IntersectionRecord ? ((IntersectionRecord) o).getEntity()
                    : (Entity) o;
            SModel model = (SModel) e.getModel();
            return model.getDomain();
        }
    }

    private class ClassClassifier extends TopLevelClassifier {

        @Override
        Object classify(Object o) {
            Entity e = o instanceof IntersectionRecord ? ((IntersectionRecord) o).getEntity()
                    : (Entity) o;
            return e.getClass();
        }
    }

    private class NullClassifier extends TopLevelClassifier {

        @Override
        protected CategoryAndKey getSecondLevelCategory(
                Collection intersections, String suffix) {
            ProblemCategory secondLevelCategory = getCategory(suffix);
            return new CategoryAndKey(secondLevelCategory, suffix);
        }

        @Override
        Object classify(Object o) {
            // Every component gets the same null classifier, so nothing is grouped by component.
            return null;
        }
    }

    /**
     * Creates problems grouped by the distribution systems of the involved
     * components, and by connected components for those without a system.
     */
    private class DistributionProblemCreator extends ProblemCreator {

        private HashSet<IntersectionRecord> elements = new HashSet<IntersectionRecord>(101);
        private HashSet<SSystem> systems = new HashSet<SSystem>();
        private HashMap<Entity, IntersectionRecord> elementsWithSystem = new HashMap<Entity, IntersectionRecord>();
        private HashMap<Entity, IntersectionRecord> elementsWithoutSystem = new HashMap<Entity, IntersectionRecord>();

        /**
         * Synchronized because the four collections are shared fields, cleared and refilled on
         * every call.
         */
        @Override
        public synchronized void createProblemsFromElements(SEntity component,
                Set<IntersectionRecord> contains, Set<IntersectionRecord> duplicates,
                Set<IntersectionRecord> insides, Set<IntersectionRecord> itscts) {

            elements.clear();
            systems.clear();
            elementsWithSystem.clear();
            elementsWithoutSystem.clear();

            elements.addAll(contains);
            elements.addAll(duplicates);
            elements.addAll(insides);
            elements.addAll(itscts);

            // Entities from the contains records. A group whose every entity is among them becomes
            // DUPLICATE, otherwise INTERSECTION.
            HashSet<SEntity> hs = new HashSet<SEntity>();
            for (Iterator<IntersectionRecord> iterator = contains.iterator(); iterator.hasNext();) {
                IntersectionRecord ir = iterator.next();
                hs.add(ir.getEntity());
            }
            if (!elements.isEmpty()) {
                // The component's own system is included, so elements in that system also get a
                // problem.
                SSystem system = component.getSystem();
                if (system != null) {
                    systems.add(system);
                }
                for (Iterator<IntersectionRecord> i = elements.iterator(); i
                        .hasNext(); ) {
                    IntersectionRecord ir = i.next();
                    SEntity element = ir.getEntity();
                    // Records without an entity are skipped.
                    if (element != null) {
                        system = element.getSystem();
                        if (system != null) {
                            systems.add(system);
                            elementsWithSystem.put(ir.getEntity(), ir);
                        } else {
                            elementsWithoutSystem.put(ir.getEntity(), ir);
                        }
                    }
                }

                // System problems are created first, then one problem per connected group of
                // elements without a system.
                createProblemsForSystems(component, hs);
                createProblemsForGroups(component, hs);
            }
        }

        private void createProblemsForGroups(SEntity component,
                Collection containers) {
            HashMap<Entity, IntersectionRecord> map = new HashMap<Entity, IntersectionRecord>(
                    elementsWithoutSystem.size());
            HashSet hs = new HashSet();
            IntersectionClass ic;
            for (Iterator<Entity> i = elementsWithoutSystem.keySet().iterator(); i
                    .hasNext();) {
                // map starts each round from all system-less elements and keeps those in key's
                // SConnects neighbourhood, in both directions, key included, so it is never empty.
                // Members of one group rebuild the same set, and createProblemFromElements names
                // and groups a pending problem only once.
                map.clear();
                map.putAll(elementsWithoutSystem);
                Entity key = i.next();

                hs.clear();

                key.getRelated(SConnects.class, true, SDistributionElement.class,
                        30, hs);
                key.getRelated(SConnects.class, false,
                        SDistributionElement.class, 30, hs);
                hs.add(key);
                map.keySet().retainAll(hs);

                ic = containers.containsAll(map.keySet()) ? IntersectionClass.DUPLICATE
                        : IntersectionClass.INTERSECTION;

                createProblemFromElements(component, new HashSet<IntersectionRecord>(map.values()), ic);
            }
        }

        private void createProblemsForSystems(SEntity component,
                Collection containers) {
            IntersectionClass ic;
            Problem p;
            SSystem system;
            Collection elements;
            for (Iterator i = systems.iterator(); i.hasNext();) {
                system = (SSystem) i.next();
                HashMap map = new HashMap(elementsWithSystem);
                SortedSet ss = getSystemGroupEntities(system);
                // Keeps only records whose entity belongs to the system group, or is covered by a
                // grouped item.
                map.keySet().retainAll(ss);
                ic = containers.containsAll(map.keySet()) ? IntersectionClass.DUPLICATE
                        : IntersectionClass.INTERSECTION;

                elements = map.values();
                // A system with no matching element, such as the component's own system when
                // nothing else shares it, gives no problem.
                if (!elements.isEmpty()) {
                    p = createProblemFromElements(component, new HashSet<IntersectionRecord>(elements), ic);
                    // Systems are attached as INFORMATION, which getComponentsWithProblems leaves
                    // out when no state is given.
                    p.assignDecisionState(system, DecisionState.INFORMATION);
                    system = component.getSystem();
                    if (system != null) {
                        p.assignDecisionState(system, DecisionState.INFORMATION);
                    }
                }
            }
        }

        /**
         * Returns the entities grouped by the system, extended with the elements covered through
         * the SCovering relation of those grouped items.
         */
        private SortedSet getSystemGroupEntities(SSystem s) {
            SortedSet ss = s.getRelated(Groups.class);

            HashSet<SEntity> hs = null;
            for (Iterator i = ss.iterator(); i.hasNext();) {
                Item e = (Item) i.next();
                SortedSet elements = e
                        .getRelated(SCovering.COVERS_ELEMENTS_RELATION,
                                SCovering.class);
                if (!elements.isEmpty()) {
                    if (hs == null) {
                        hs = new HashSet<SEntity>();
                    }
                    hs.addAll(elements);
                }
            }
            if (hs != null) {
                ss.addAll(hs);
            }
            return ss;
        }

        @Override
        protected Problem createProblemFromElements(SEntity component,
            Set<IntersectionRecord> others, IntersectionClass ic) {
            // Returns null for no records; the callers here always pass at least one.
            if (others.size() == 0) {
                return null;
            }
            IntersectionRecord a = others.iterator().next();

            // The component joins the given set as a record carrying the intersection information
            // of whichever record the iterator returned first. The caller's set is changed.
            IntersectionRecord ir = new IntersectionRecord(component, a.getInformation());
            others.add(ir);

            SEntity[] entities = new SEntity[others.size()];

            int i = 0;
            IntersectionRecord rec;
            for (Iterator<IntersectionRecord> j = others.iterator(); j.hasNext();) {
                rec = j.next();
                // A record's parent entity, when present, stands in for the record's own entity.
                entities[i++] = rec.getParentEntity() == null ? rec.getEntity() : rec.getParentEntity();
            }
            // MAJOR only with the switch on and for DUPLICATE or INSIDE; every other case is
            // NORMAL.
            IssueSeverity severity = useMajorSeverity && (ic == IntersectionClass.DUPLICATE || ic == IntersectionClass.INSIDE) ? IssueSeverity.MAJOR : IssueSeverity.NORMAL;
            Problem problem = createProblem(ConstraintUtils.createKeyFromCollection(entities),
                    severity);
            mapKeyToContainingComponents(problem, entities);
            initLocation(component, problem, a.getInformation());
            addInvolvedEntitiesAndComment(problem, entities, ic);
            // An equal problem already pending is returned without being renamed or regrouped.
            if (!pendingIntersectionProblems.contains(problem)) {
                pendingIntersectionProblems.add(problem);

                Object[] arguments = new Object[] { createListFromCollection(others) };
                String key = (IntersectionClass.DUPLICATE == ic) ? "duplicateProblemName"
                        : "intersectProblemName";
                problem.setName(getString(key, arguments));

                // add to intersection group
                VolumeAndKey vk = createKeyForCategory(others, false);
                problem.setSorterKey(vk.volume);

                // Problems with the same category key share one IntersectionGroup. The first
                // problem seeds it with its class, type string and the component record's
                // polyhedron volume.
                IntersectionGroup group = (IntersectionGroup) intersectionsInOneStorey.get(vk.key);
                if (group != null) {
                    group.addProblem(problem);
                } else {
                    group = new IntersectionGroup(problem, ic, vk.key,
                            vk.typeString, ir.getInformation().getVolume(IntersectionInformation.VOLUME_POLYHEDRON));
                    intersectionsInOneStorey.put(vk.key, group);
                }
            }
            return problem;
        }

        /**
         * Adds every entity, and for each pair found intersecting, appends one line per
         * IntersectionInformation after the header.
         */
        private void addInvolvedEntitiesAndComment(Problem problem,
                SEntity[] entities, IntersectionClass ic) {
            StringBuffer buffer = new StringBuffer(
                    getString("intrusionDimensionHeader"));
            SEntity second;
            SEntity first;
            for (int outer = 0; outer < entities.length; outer++) {
                first = entities[outer];
                problem.addEntity(first);
                for (int inner = 0; inner < outer; inner++) {
                    second = entities[inner];
                    problem.addEntity(second);
                    if (second != first && areIntersected(second, first)
                            || areIntersected(first, second)) {
                        Java3dInterface j3dInt = Java3dInterface
                                .getInstance();
                        J3dInterferenceDetector id = j3dInt
                                .getInterferenceDetector();
                        Set infos = id.getIntersectionInfo(first, second);
                        if (infos != null && !infos.isEmpty()) {
                            for (Iterator j = infos.iterator(); j.hasNext();) {
                                IntersectionInformation info = (IntersectionInformation) j
                                        .next();
                                appendIntersectionInformationToComment(
                                        buffer, first, second, info, ic);
                                if (inner < entities.length - 2) {
                                    buffer.append("\n");
                                }
                            }
                        }
                    }
                }
            }
            problem.setGeneratedComment(buffer.toString());
        }
    }

    private class MyRelevantIntersectionFilter extends RelevantIntersectionFilter {

        private static final long serialVersionUID = 1L;
        private final boolean ignoreIntersectionsInSystem;
        private final boolean ignoreIntersectionsInSameLayer;
        private SSystem currentSystem = null;
        private Layer currentLayer;

        MyRelevantIntersectionFilter(boolean ignoreIntersectionsInSystem,
                boolean ignoreIntersectionsInLayer) {
            this.ignoreIntersectionsInSystem = ignoreIntersectionsInSystem;
            this.ignoreIntersectionsInSameLayer = ignoreIntersectionsInLayer;
        }

        /**
         * Captures the intersecting entity's system and layer once, so isRelevant can compare
         * every candidate against them.
         */
        @Override
        public void setIntersectingEntity(SEntity se) {
            super.setIntersectingEntity(se);
            currentSystem = se.getSystem();
            currentLayer = layerOf(se);
        }

        private Layer layerOf(Entity e) {
            if (e instanceof SEntity) {
                return ((SEntity) e).getLayer();
            } else if (e instanceof GEntity) {
                return ((GEntity) e).getLayer();
            }
            return null;
        }

        @Override
        public boolean accept(Entity entity) {
            Entity component = entity instanceof SEntity ? entity
                    : entity.getParent();
            if (component instanceof SEntity) {
                // An opening is judged only by itself. Other components are relevant when they, or
                // their top decomposition ancestor, are.
                if (component instanceof SOpening) {
                    return isRelevant((SEntity) component);
                }
                if (isRelevant((SEntity) component)) {
                    return true;
                }
                return isRelevant(topAncestor((SEntity) component));
            }
            return false;
        }

        /**
         * Follows SDecomposes in the false direction one level at a time, taking the first related
         * entity at each step, until none remains. An entity without that relation is its own top
         * ancestor.
         */
        private SEntity topAncestor(SEntity entity) {
            SEntity temp = entity;
            TreeSet<SEntity> ancestry = new TreeSet<SEntity>();
            temp.getRelated(SDecomposes.class, false, SEntity.class, 1,
                    ancestry);
            while (!ancestry.isEmpty()) {
                temp = ancestry.first();
                ancestry.clear();
                temp.getRelated(SDecomposes.class, false, SEntity.class, 1,
                        ancestry);
            }
            return temp;
        }

        private boolean isRelevant(SEntity entity) {
            Entity intent = getIntersectingEntity();
            // The intersecting entity never counts as intersecting itself.
            if (entity == intent) {
                return false;
            }
            // Candidates outside the intersected filter are never relevant.
            if (!intersectedFilter.getFilter().accept(entity)) {
                return false;
            }
            // System and layer are looked up only when their option is on, and stay null
            // otherwise.
            SSystem system = ignoreIntersectionsInSystem ? entity.getSystem()
                    : null;
            Layer layer = ignoreIntersectionsInSameLayer ? layerOf(entity)
                    : null;
            String currentLabel = currentSystem != null ? currentSystem
                    .getLabel() : null;
            String systemLabel = system != null ? system.getLabel() : null;

            // With both options on, two entities without a system are skipped when on the same
            // layer, two null layers counting as the same. Otherwise a candidate is skipped when
            // the system object or the system label is the same.
            if (ignoreIntersectionsInSystem && ignoreIntersectionsInSameLayer) {
                if ((system == null && currentSystem == null)) {
                    if (layer == currentLayer) {
                        return false;
                    }
                } else if (system == currentSystem) {
                    return false;
                } else if (systemLabel != null && currentLabel != null
                        && systemLabel.equals(currentLabel)) {
                    return false;
                }
            } else if (ignoreIntersectionsInSystem && currentSystem != null) {
                if (system == currentSystem) {
                    return false;
                } else if (systemLabel != null && currentLabel != null
                        && systemLabel.equals(currentLabel)) {
                    return false;
                }
            } else if (ignoreIntersectionsInSameLayer && currentLayer != null) {
                if (system == null && layer == currentLayer) {
                    return false;
                }
            }
            // An SConnects relation from the intersecting side counts only between walls and
            // distribution elements. One from the candidate's side counts for any classes.
            if (((intent instanceof SDistributionElement) || (intent instanceof SWall))
                    && ((entity instanceof SDistributionElement) || (entity instanceof SWall))) {
                if (intent.getRelated(SConnects.class).contains(entity)) {
                    return false;
                }
            }

            if (entity.getRelated(SConnects.class).contains(intent)) {
                return false;
            }

            // The accepted candidate is recorded through setAcceptedParent before returning true.
            setAcceptedParent(entity);
            return true;
        }
    }

    private final class ProblemVisualization extends VisualizationTask {
        private final Color3f defaultColor = new Color3f(0.5882353f, 0.5882353f, 0.5882353f);
        private Problem problem;

        public void setProblem(Problem problem) {
            this.problem = problem;
        }

        public void visualize(VisualizationInterface vi) {
            Collection<Entity> entities = problem.getAllInvolvedEntities();
            entities.removeAll(problem.getForInformationEntities());

            Color3f color = new Color3f(defaultColor);

            // componentsByKey maps a problem key to ";"-separated entity ids such as "12;57", and
            // a token that is not a decimal integer makes new Integer throw NumberFormatException.
            // A key with no entry highlights nothing. With no map at all, the containing
            // components are highlighted.
            final String key = problem.getKey().toString();
            Set<SEntity> sel = Collections.EMPTY_SET;
            if (componentsByKey != null) {
                String composList = componentsByKey.get(key);
                if (composList != null) {
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    StringTokenizer strTok = new StringTokenizer(composList,
                            ";");
                    while (strTok.hasMoreElements()) {
                        final String token = strTok.nextToken();
                        ids.add(new Integer(token));
                    }
                    sel = new HashSet<SEntity>(ids.size());

                    for (Entity entity1 : entities) {
                        if (ids.contains(new Integer(entity1.getId()))) {
                            sel.add((SEntity) entity1);
                        }
                    }
                }
            } else {
                sel = getContainingComponents(entities
                        .toArray(new Entity[entities.size()]));
            }
            Set<SEntity> handledEntities = new HashSet<SEntity>();
            Set<SEntity> explodedEntities = new HashSet<SEntity>();
            ItemFilter visFilter = Constraint.getVisualizationFilter();
            // Only SEntity instances whose decision state passes the visualization filter are
            // coloured; with no filter, all of them are.
            for (Entity e : entities) {
                if (e instanceof SEntity
                        && (visFilter == null || visFilter.accept(problem
                                .getComponentState(e)))) {
                    SEntity se = (SEntity) e;

                    handledEntities.clear();
                    collectGeometries(se, handledEntities);
                    // Geometry already coloured for an earlier entity is skipped, so shared parts
                    // are set only once.
                    handledEntities.removeAll(explodedEntities);
                    for (SEntity exploded : handledEntities) {
                        MaterialInfo mi = exploded.getMaterialInfo();
                        float transparency = 0.0f;
                        if (mi != null) {
                            mi.getColor(color);
                            transparency = mi.transparency;
                            // Highlighted components get a transparency between 0.6 and 0.7,
                            // others at most 0.7. Material 0.2 gives 0.6 highlighted and 0.2
                            // otherwise, while material 0.9 gives 0.7 either way. Without material
                            // info the transparency stays 0.
                            if (sel.contains(se)) {
                                transparency = Math.min(0.7f, Math.max(
                                        mi.transparency, 0.6f));
                            } else {
                                transparency = Math.min(mi.transparency, 0.7f);
                            }
                        }
                        vi.setColor(exploded, color, transparency);
                        explodedEntities.add(exploded);
                    }
                }
            }
        }

        /**
         * Collects the nearest entities that have geometry: the entity itself when it has one,
         * otherwise its SDecomposes relatives in the true direction, descending through those
         * without geometry.
         */
        private void collectGeometries(SEntity ce, Set<SEntity> original) {
            if (ce.getGeometry() != null) {
                original.add(ce);
            } else {
                for (SEntity e : ce.getRelated(
                        SDecomposes.class, true, SEntity.class)) {
                    if (e.getGeometry() == null) {
                        collectGeometries(e, original);
                    } else {
                        original.add(e);
                    }
                }
            }
        }
    }

    private static class EntityPairIntersection {
        private final SEntity first;
        private final SEntity second;
        private final IntersectionInformation information;

        EntityPairIntersection(SEntity e1, SEntity e2,
                IntersectionInformation info) {
            this.information = info;
            // Orders the pair by id, lower first, so (a, b) and (b, a) build equal objects.
            // hashCode and equals look only at the two entities, so intersectionPairs holds one
            // entry per unordered pair. HashSet.add keeps the first entry, so a later
            // IntersectionInformation for the same pair is not stored.
            boolean swap = e1.getId() < e2.getId();
            first = swap ? e1 : e2;
            second = swap ? e2 : e1;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((first == null) ? 0 : first.hashCode());
            result = prime * result
                    + ((second == null) ? 0 : second.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            EntityPairIntersection other = (EntityPairIntersection) obj;
            if (first == null) {
                if (other.first != null) {
                    return false;
                }
            } else if (!first.equals(other.first)) {
                return false;
            }
            if (second == null) {
                if (other.second != null) {
                    return false;
                }
            } else if (!second.equals(other.second)) {
                return false;
            }
            return true;
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased at run time, so
     * any Throwable, checked or not, propagates unchanged without being declared. Callers write
     * "throw rethrowUnchecked(t)" so the compiler treats the path as ending; the method itself
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
