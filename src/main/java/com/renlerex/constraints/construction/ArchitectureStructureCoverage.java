/*
 * Checks each architectural element picked by the architecture filter against the structural
 * elements picked by the structure filter that overlap it in plan, and measures how much of it
 * those structures leave uncovered. check() finds the overlapping structures, then measures
 * coverage by element type: wall faces in elevation, plan area for slabs, beams, roofs, columns
 * and piles, and height for columns and piles. A missing-component problem is reported when no
 * structure overlaps or when more than 95 % stays uncovered. Otherwise a graded non-conformance
 * problem is raised. Extra highlight geometry is stored per problem key between preCheck() and
 * visualize().
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeomUtils2D;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.greenox.ClassificationParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraintSettingsPanel;
import com.renlerex.sae.greenox.FilterParameter;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.MaterialParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBeam;
import com.renlerex.sae.renlerex.construction.SBuildingElementPart;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SObject;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.structure.SFooting;
import com.renlerex.sae.renlerex.construction.structure.SMember;
import com.renlerex.sae.renlerex.construction.structure.SPile;
import com.renlerex.sae.renlerex.construction.structure.SPlate;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.TriangleIterator;
import com.renlerex.saf.plugins.layoutplugin.FootprintInfo;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualizable;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.geom.Area;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * This control calculates the coverage of structural elements over building components.
 */
@ExtensionInterface
public final class ArchitectureStructureCoverage
    extends DefaultRule
{
    /**
     * Kept fixed so older serialized rules still load; readObject below rebuilds fields that such
     * older streams lack.
     */
    private static final long serialVersionUID = -5121040077060575088L;

    /**
     * Colour of the uncovered-area polygons and arrows built for horizontal non-conformances.
     */
    private static final Color3f highlightColor = new Color3f(Color.MAGENTA);

    /**
     * Default class list for both filters, so the architecture filter also starts on columns,
     * limited to the architecture discipline.
     */
    private static final Class<?>[] columnClasses = { SColumn.class };

    /**
     * Default for rpStructureMaterial, used to colour the involved structural entities in
     * visualize().
     */
    private static final MaterialInfo defaultStructureMaterial =
        new MaterialInfo(1.0f, 0.0f, 0.0f, 0.6f, 0.0f);

    /**
     * Default for rpArchitectureMaterial, used to colour the checked architectural element in
     * visualize().
     */
    private static final MaterialInfo defaultArchitectureMaterial =
        new MaterialInfo(0.0f, 0.0f, 1.0f, 0.6f, 0.0f);

    private MaterialParameter rpStructureMaterial;

    private MaterialParameter rpArchitectureMaterial;

    private FilterParameter rpStructureFilter;

    private FilterParameter rpArchitectureFilter;

    /**
     * Grows each structure's outline before it is subtracted; the plan and face checks use its
     * absolute value capped at 1000, while the vertical check compares against it unchanged.
     */
    private LengthMeasureParameter rpLengthTolerance;

    /**
     * Maps a problem key to the Visualizable objects built for it; filled by reportNonConformance,
     * emptied by preCheck and read by visualize.
     */
    private HashMap visualizations;

    /**
     * check() casts every entity to SElement, so the checked class has to be SElement or one of
     * its subclasses.
     */
    protected Class<? extends Entity> getCheckedClass()
    {
        return SElement.class;
    }

    /**
     * The architecture filter decides which entities reach check(); the structure filter is used
     * only when neighbours are searched.
     */
    @Override
    public EntityFilterInterface getEntityFilter()
    {
        return rpArchitectureFilter.getFilter();
    }

    /**
     * Registers the five parameters, then gives both filters their column and discipline defaults
     * and sets both materials to the static defaults.
     */
    public ArchitectureStructureCoverage()
    {
        this.rpStructureMaterial = new MaterialParameter(this, "rpStructureMaterial");
        this.rpArchitectureMaterial = new MaterialParameter(this, "rpArchitectureMaterial");
        this.rpStructureFilter = new FilterParameter(this, "rpStructureFilter");
        this.rpArchitectureFilter = new FilterParameter(this, "rpArchitectureFilter");
        this.rpLengthTolerance = new LengthMeasureParameter(this, "rpLengthTolerance");

        this.visualizations = new HashMap();

        rpStructureFilter.setDefaultClassesWithDisciplines(
            columnClasses,
            new BuildingIndustryDomains[] { BuildingIndustryDomains.STRUCTURAL_ELEMENTS });
        rpArchitectureFilter.setDefaultClassesWithDisciplines(
            columnClasses,
            new BuildingIndustryDomains[] { BuildingIndustryDomains.ARCHITECTURE });
        rpStructureMaterial.setValue(defaultStructureMaterial);
        rpArchitectureMaterial.setValue(defaultArchitectureMaterial);
    }

    /**
     * Custom deserialization that accepts both current and older stream layouts. Each parameter is
     * read from the stream when present, otherwise it is created fresh. Older separate discipline,
     * classification and class-table fields are converted into the filters. Any Throwable, checked
     * or not, is rethrown unchanged through sneakyThrow.
     */
    private void readObject(ObjectInputStream ois)
    {
        try {
            ObjectInputStream.GetField fields = ois.readFields();
            ObjectStreamClass osc = fields.getObjectStreamClass();

            if (osc.getField("rpStructureMaterial") != null) {
                this.rpStructureMaterial =
                    (MaterialParameter) fields.get("rpStructureMaterial", null);
            } else {
                this.rpStructureMaterial = new MaterialParameter(this, "rpStructureMaterial");
            }
            if (osc.getField("rpArchitectureMaterial") != null) {
                this.rpArchitectureMaterial =
                    (MaterialParameter) fields.get("rpArchitectureMaterial", null);
            } else {
                this.rpArchitectureMaterial = new MaterialParameter(this, "rpArchitectureMaterial");
            }

            // An older stream has no filter field, so a new filter is built from the legacy
            // discipline table, classification and selected-class table.
            if (osc.getField("rpStructureFilter") == null) {
                this.rpStructureFilter = new FilterParameter(this, "rpStructureFilter");

                TableParameter disciplines = null;
                String rpName = "rpStructureDisciplines";
                if (osc.getField(rpName) != null) {
                    disciplines = (TableParameter) fields.get(rpName, null);
                }

                // With no legacy discipline table, one row is created holding the structural
                // discipline, so the conversion still has a discipline to work from.
                if (disciplines == null) {
                    disciplines = new TableParameter(this, rpName, new String[] { "discipline" });
                    disciplines.getTableModel().addRow(new Object[] {
                        BuildingIndustryDomains.STRUCTURAL_ELEMENTS });
                }

                ClassificationParameter cp = null;
                if (osc.getField("rpStructureCP") != null) {
                    cp = (ClassificationParameter) fields.get("rpStructureCP", null);
                }

                TableParameter classes = (TableParameter) fields.get("rpSelectedStructure", null);
                this.rpStructureFilter.convertFilterValue(
                    disciplines,
                    cp,
                    classes,
                    0,
                    -1,
                    1);

                // When the conversion yields no filters at all, the structural discipline is set
                // as the default so the filter is never left empty.
                Collection filters = new Vector();
                this.rpStructureFilter.getFilters(filters);
                if (filters.isEmpty()) {
                    this.rpStructureFilter.setDefaulDiscipline(new BuildingIndustryDomains[] {
                        BuildingIndustryDomains.STRUCTURAL_ELEMENTS });
                }
            } else {
                this.rpStructureFilter = (FilterParameter) fields.get("rpStructureFilter", null);
            }
            // Same migration as for the structure filter, using the architecture fields and the
            // architecture discipline as fallback.
            if (osc.getField("rpArchitectureFilter") == null) {
                this.rpArchitectureFilter = new FilterParameter(this, "rpArchitectureFilter");

                TableParameter disciplines = null;
                String rpName = "rpArchitectureDisciplines";
                if (osc.getField(rpName) != null) {
                    disciplines = (TableParameter) fields.get(rpName, null);
                }

                if (disciplines == null) {
                    disciplines = new TableParameter(this, rpName, new String[] { "discipline" });
                    disciplines.getTableModel().addRow(new Object[] {
                        BuildingIndustryDomains.ARCHITECTURE });
                }

                ClassificationParameter cp = null;
                if (osc.getField("rpArchitectureCP") != null) {
                    cp = (ClassificationParameter) fields.get("rpArchitectureCP", null);
                }

                TableParameter classes = (TableParameter) fields.get("rpSelectedArchitecture", null);
                this.rpArchitectureFilter.convertFilterValue(
                    disciplines,
                    cp,
                    classes,
                    0,
                    -1,
                    1);

                Collection filters = new Vector();
                this.rpArchitectureFilter.getFilters(filters);
                if (filters.isEmpty()) {
                    this.rpArchitectureFilter.setDefaulDiscipline(new BuildingIndustryDomains[] {
                        BuildingIndustryDomains.ARCHITECTURE });
                }
            } else {
                this.rpArchitectureFilter =
                    (FilterParameter) fields.get("rpArchitectureFilter", null);
            }
            // A null from the stream, whether the field was absent or stored as null, leads to a
            // fresh parameter.
            this.rpLengthTolerance = (LengthMeasureParameter) fields.get("rpLengthTolerance", null);
            if (this.rpLengthTolerance == null) {
                this.rpLengthTolerance = new LengthMeasureParameter(this, "rpLengthTolerance");
            }

            // Every registered control parameter is removed and the five current objects are
            // re-added in a fixed order, so the registered list refers to the objects just read.
            ConstraintParameter[] cps = getControlParameters();
            for (ConstraintParameter cp : cps) {
                removeControlParameter(cp);
            }

            addControlParameter(this.rpStructureMaterial);
            addControlParameter(this.rpStructureFilter);
            addControlParameter(this.rpArchitectureMaterial);
            addControlParameter(this.rpArchitectureFilter);
            addControlParameter(this.rpLengthTolerance);

            // Nothing above reads the map from the stream, so it is null at this point and is
            // recreated empty.
            if (this.visualizations == null) {
                this.visualizations = new HashMap();
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows the given throwable as is, without wrapping checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Under erasure the cast to T is not checked at runtime, so the original throwable
        // propagates without wrapping; the RuntimeException return type lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }

    /**
     * Architecture parameters are added with 0 and structure parameters with 1 as the second
     * argument; the length tolerance is added once with each value.
     */
    protected ConstraintSettingsPanel createSettingsPanel()
    {
        DefaultConstraintSettingsPanel defaultPanel = new DefaultConstraintSettingsPanel(this);
        defaultPanel.addParameter(rpArchitectureMaterial, 0, 1, false);
        defaultPanel.addParameter(rpStructureMaterial, 1, 1, false);
        defaultPanel.addParameter(rpArchitectureFilter, 0, 1, false);
        defaultPanel.addParameter(rpStructureFilter, 1, 1, false);
        defaultPanel.addParameter(rpLengthTolerance, 0, 1, false);
        defaultPanel.addParameter(rpLengthTolerance, 1, 1, false);
        return defaultPanel;
    }

    /**
     * Evaluation is refused as soon as either filter produces a non-empty irrelevance comment; the
     * two checks match the texts joined in getIrrelevantComment.
     */
    public boolean isEvaluationPossible()
    {
        if (ConstraintUtils.getCommonIrrelevantComment(rpArchitectureFilter).length() != 0) {
            return false;
        }
        if (ConstraintUtils.getCommonIrrelevantComment(rpStructureFilter).length() != 0) {
            return false;
        }
        return true;
    }

    /**
     * The newline is added only when the architecture text is non-empty. An empty architecture
     * text therefore yields just the structure text, and a non-empty one followed by an empty
     * structure text ends in a newline.
     */
    public String getIrrelevantComment()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ConstraintUtils.getCommonIrrelevantComment(rpArchitectureFilter));
        if (sb.length() > 0) {
            sb.append("\n");
        }
        sb.append(ConstraintUtils.getCommonIrrelevantComment(rpStructureFilter));
        return sb.toString();
    }

    /**
     * Highlights from an earlier run are dropped so they cannot attach to problems that reuse the
     * same key.
     */
    public void preCheck()
    {
        this.visualizations.clear();
    }

    /**
     * Picks a coverage measure by the first matching instanceof branch. Walls are measured in
     * elevation. Slabs, beams and roofs are measured by plan area. Columns and piles get both plan
     * and height measures. The remaining listed types get no measure, so with neighbours present
     * nothing is reported for them.
     */
    public void check(Entity entity)
    {
        SElement architecture = (SElement) entity;

        ArrayList structures = findNeighbors(architecture);

        NonConformance nc1 = null;
        NonConformance nc2 = null;
        if (structures.isEmpty()) {
            reportMissingComponent(architecture);
        } else if (architecture instanceof SWall) {
            nc1 = computeFaceNonConformance(architecture, structures);
        } else if (architecture instanceof SSlab) {
            nc1 = computeHorizontalNonConformance(architecture, structures);
        } else if (architecture instanceof SColumn || architecture instanceof SPile) {
            nc1 = computeHorizontalNonConformance(architecture, structures);
            nc2 = computeVerticalNonConformance(architecture, structures);
        } else if (architecture instanceof SBeam) {
            nc1 = computeHorizontalNonConformance(architecture, structures);
        } else if (architecture instanceof SRoof) {
            nc1 = computeHorizontalNonConformance(architecture, structures);
        } else if (architecture instanceof SObject || architecture instanceof SPlate
            || architecture instanceof SFooting || architecture instanceof SMember
            || architecture instanceof SBuildingElementPart) {
            // no ratio coverage
        }

        // && binds tighter than ||, so either measure above 0.95 counts. For example, 9.8 of 10
        // uncovered gives a ratio of 0.98, which is reported as a missing component, and the other
        // measure is then not reported.
        if (nc1 != null && nc1.getRatio() > 0.95 || nc2 != null && nc2.getRatio() > 0.95) {
            reportMissingComponent(architecture);
        } else if (nc1 != null || nc2 != null) {
            // Runs only after the ratios are computed, so it changes just which structures are
            // attached as involved entities, not the measured coverage.
            filterByOrientation(architecture, structures);
            if (nc1 != null) {
                reportNonConformance(architecture, structures, nc1);
            }
            if (nc2 != null) {
                reportNonConformance(architecture, structures, nc2);
            }
        }
    }

    /**
     * Removes from the list, in place, every structure whose ElementOrientation does not match the
     * architectural element's.
     */
    private void filterByOrientation(SElement architecture, ArrayList structures)
    {
        ElementOrientation ao = new ElementOrientation(architecture);
        Iterator iter = structures.iterator();
        while (iter.hasNext()) {
            SElement structure = (SElement) iter.next();

            ElementOrientation so = new ElementOrientation(structure);
            if (!ao.matchesOrientation(so)) {
                iter.remove();
            }
        }
    }

    /**
     * Classifies an element from the two sides of its minimum-area plan bounding box and its
     * height. If one dimension is under half of both others, horizontal is true and direction
     * points along that thin dimension. Otherwise horizontal is false and direction follows the
     * longest dimension.
     */
    private static class ElementOrientation
    {
        private final boolean horizontal;

        /**
         * Copied from the edge vectors with set(), so it does not share the static scratch vectors
         * below.
         */
        private Vector3d direction = new Vector3d();

        private ElementOrientation(SElement se)
        {
            // The corners are read in order, so mabr[0]→mabr[1] and mabr[1]→mabr[2] are the two
            // adjacent sides of the box.
            Point[] mabr = GeomUtils.minimumAreaBoundingBox2d(LayoutPlugin.getFootprint(se));

            // These static buffers are shared by every instance, so each construction overwrites
            // them and the values are read only inside this constructor.
            Point3d min = boundsMin;
            Point3d max = boundsMax;
            ModelSearchTreePlugin.getInstance().getBounds(se, min, max);

            Vector3d e0 = firstEdge;
            Vector3d e1 = secondEdge;
            e0.sub(mabr[1], mabr[0]);
            e1.sub(mabr[2], mabr[1]);

            double d0 = e0.length();
            double d1 = e1.length();
            double d2 = max.z - min.z;

            // For example, a slab 5000 by 4000 in plan and 200 high is thin in height (400 < 5000
            // and 400 < 4000), so direction is (0, 0, 1). A 400 by 400 by 3000 column is not thin
            // in any dimension and gets direction z with horizontal false.
            if (isThinDimension(d0, d1, d2)) {
                horizontal = true;
                direction.set(e0);
            } else if (isThinDimension(d1, d0, d2)) {
                horizontal = true;
                direction.set(e1);
            } else if (isThinDimension(d2, d0, d1)) {
                horizontal = true;
                direction.set(0, 0, 1);
            } else if (d0 > d1 && d0 > d2) {
                horizontal = false;
                direction.set(e0);
            } else if (d1 > d0 && d1 > d2) {
                horizontal = false;
                direction.set(e1);
            } else {
                horizontal = false;
                direction.set(0, 0, 1);
            }
            direction.normalize();
        }

        /**
         * When both flags are equal, the directions must be near parallel (|dot| > 0.94, within
         * about 20°). When they differ, they must be near perpendicular (|dot| < 0.34). For
         * example, a wall thin across its plan width against a column long in z has dot 0 and
         * matches.
         */
        private boolean matchesOrientation(ElementOrientation ao)
        {
            if (horizontal == ao.horizontal) {
                return Math.abs(direction.dot(ao.direction)) > 0.94;
            }
            return Math.abs(direction.dot(ao.direction)) < 0.34;
        }

        /**
         * True when a is less than half of both b and c; for example a=200, b=500, c=3000 gives
         * true, while a=300, b=500 gives false.
         */
        private static boolean isThinDimension(double a, double b, double c)
        {
            return 2 * a < b && 2 * a < c;
        }

        private static final Point3d boundsMin = new Point3d();

        private static final Point3d boundsMax = new Point3d();

        private static final Vector3d firstEdge = new Vector3d();

        private static final Vector3d secondEdge = new Vector3d();
    }

    /**
     * Searches the spatial index with the structure filter, then drops the element itself and
     * every candidate whose plan area shares less than 0.001 area units with the element's plan
     * area.
     */
    private ArrayList<Entity> findNeighbors(SElement se)
    {
        ImmutableArea envelope = LayoutPlugin.getArea(se);

        ArrayList neighbors = new ArrayList();

        ModelSearchTreePlugin.getInstance().search(
            se,
            getStructureEntityFilter(),
            -1.0,
            -1.0,
            neighbors);

        for (Iterator iter = neighbors.iterator(); iter.hasNext();) {
            Entity e = (Entity) iter.next();

            // An element that passes both filters would otherwise be found as its own neighbour.
            if (e == se) {
                iter.remove();
                continue;
            }

            Area a = LayoutPlugin.getAreaCopy(e);
            a.intersect(envelope);

            if (LayoutPlugin.getArea(a) < 0.001) {
                iter.remove();
                continue;
            }
        }

        return neighbors;
    }

    /**
     * Moves the 2D segment into the face frame given by tm and turns it into an area by building a
     * rectangle on it, with 1e6 and 0.0 passed as extents. Face checks use it to clip trapezoid
     * footprints.
     */
    private static Area segmentArea(Point[] segment, Transform3D tm)
    {
        Point p0 = new Point(segment[0].x, segment[0].y, 0);
        Point p1 = new Point(segment[1].x, segment[1].y, 0);

        tm.transform(p0);
        tm.transform(p1);

        double d = 1e6;

        Point[] rectangle = new Point[] { new Point(), new Point(), new Point(), new Point() };

        GeomUtils2D.getSegmentRectangle(p0, p1, d, 0.0, rectangle);

        return LayoutPlugin.polygonToArea(rectangle);
    }

    /**
     * Projects the wall and each structure into a frame aligned with the wall's longer plan side
     * and subtracts the grown structure silhouettes from the wall face. For a trapezoid footprint,
     * the face is first clipped with the strips from its shortest and longest edges. The reference
     * value is the clipped face area and the actual value is what stays uncovered.
     */
    private NonConformance computeFaceNonConformance(SElement architecture, ArrayList structures)
    {
        TransformationMatrix tm = computeOrientationMatrix(architecture);

        Area faceArea = footprintArea(architecture, tm);

        FootprintInfo info = FootprintInfo.createFootprintInfo(architecture);
        if (info.getType() == FootprintInfo.FootprintType.TRAPEZOID) {
            Point[] segments = info.getMinLengthPoints();
            faceArea.intersect(segmentArea(segments, tm));

            segments = info.getMaxLengthPoints();
            faceArea.intersect(segmentArea(segments, tm));
        }

        double faceSize = LayoutPlugin.getArea(faceArea);

        Area columnArea = new Area();
        Area beamArea = new Area();

        final double maxTolerance = 1000.0;
        // For example, a tolerance of -50 becomes 50 and one of 5000 is capped at 1000.
        double tolerance = Math.min(maxTolerance, Math.abs(rpLengthTolerance.getDoubleValue()));

        for (Iterator iter = structures.iterator(); iter.hasNext();) {
            SEntity structureElement = (SEntity) iter.next();

            Area area = footprintArea(structureElement, tm);

            // Holes are removed before growing, so openings inside a structure's silhouette do not
            // leave parts of the face uncovered.
            LayoutPlugin.removeHoles(area, Double.MAX_VALUE);
            LayoutPlugin.resizeArea(area, tolerance, false);

            faceArea.subtract(area);

            if (structureElement instanceof SColumn) {
                columnArea.add(area);
            } else if (structureElement instanceof SBeam) {
                beamArea.add(area);
            }
        }

        NonConformance nc = null;
        if (!faceArea.isEmpty() && LayoutPlugin.getArea(faceArea) > 1e-5) {
            double size = LayoutPlugin.getArea(faceArea);
            // When more than half the face is still uncovered but both columns and beams are
            // present, their combined minimum-area bounding rectangle is subtracted as well, so
            // the infill of a column-and-beam frame counts as covered.
            if (size / faceSize > 0.5 && LayoutPlugin.getArea(columnArea) > 0.05
                && LayoutPlugin.getArea(beamArea) > 0.05) {
                beamArea.add(columnArea);

                Point[] boundingRectangle = LayoutPlugin.getMinumumAreaBoundingRectangle(beamArea);
                Area beamRectangle = LayoutPlugin.polygonToArea(boundingRectangle);

                faceArea.subtract(beamRectangle);

                size = LayoutPlugin.getArea(faceArea);
            }

            // For example, 30000 uncovered on a face of 12000000 gives 0.0025 and is not reported;
            // 0.005 or less never produces a result.
            if (size / faceSize > 0.005) {
                AreaFormat format = UnitSettingPlugin.getInstance().getAreaFormat();

                nc = new NonConformance("FaceNonConforming", faceSize, size, format, null);
            }
        }
        return nc;
    }

    /**
     * Subtracts each structure's grown plan area from the element's plan area. The reference is
     * the full plan area taken before subtraction, and the actual value is the remainder after
     * cleaning.
     */
    private NonConformance computeHorizontalNonConformance(SElement architecture, ArrayList structures)
    {
        Area faceArea = LayoutPlugin.getAreaCopy(architecture);
        double faceSize = LayoutPlugin.getArea(faceArea);

        final double maxTolerance = 1000.0;
        double tolerance = Math.min(maxTolerance, Math.abs(rpLengthTolerance.getDoubleValue()));

        for (Iterator iter = structures.iterator(); iter.hasNext();) {
            Entity structureElement = (Entity) iter.next();

            Area area = LayoutPlugin.getAreaCopy(structureElement);

            LayoutPlugin.resizeArea(area, tolerance, false);

            faceArea.subtract(area);

            // Once everything is covered, the remaining structures cannot change the result, so
            // the loop stops early.
            if (faceArea.isEmpty()) {
                break;
            }
        }

        double tolerance2 = 0.1;

        NonConformance nc = null;

        double minimum = 100.0;
        // The remainder is cleaned with 1.0 and then filtered with 100.0 before measuring, so only
        // what survives both calls counts as uncovered.
        LayoutPlugin.cleanArea(faceArea, 1.0);
        LayoutPlugin.removePolygons(faceArea, minimum, minimum);

        // The threshold works out to 0.25 × 0.1 × 0.1 = 0.0025 area units; unlike the face check,
        // no minimum ratio is applied.
        if (!faceArea.isEmpty() && LayoutPlugin.getArea(faceArea) > 0.25 * tolerance2 * tolerance2) {
            double size = LayoutPlugin.getArea(faceArea);
            AreaFormat format = UnitSettingPlugin.getInstance().getAreaFormat();

            ArrayList visuals = buildNonConformanceVisuals(architecture, faceArea);

            nc = new NonConformance("HorizontallyNonConforming", faceSize, size, format, visuals);
        }
        return nc;
    }

    /**
     * Builds one highlight polygon of the uncovered area plus an arrow for each uncovered piece of
     * suitable size, all lifted to a single height.
     */
    private ArrayList<VisualizationEntity> buildNonConformanceVisuals(SElement architecture, Area faceArea)
    {
        Point3d min = new Point3d();
        Point3d max = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(architecture, min, max);

        // Elements under 500 high are marked 5 above their top, taller ones 5 above their bottom;
        // a 200 slab with top at 3000 is drawn at 3005.
        boolean top = max.z - min.z < 500;
        double z;
        if (top) {
            z = max.z + 5;
        } else {
                z = min.z + 5;
            }

        ArrayList<Point[]> polygons = new ArrayList();
        ArrayList<VisualizationEntity> output = new ArrayList();

        LayoutPlugin.areaToPolygons(faceArea, polygons, null);

        for (Iterator<Point[]> pIter = polygons.iterator(); pIter.hasNext();) {
            Point[] p = pIter.next();

            double size = GeomUtils2D.polygonArea(p);

            // Only pieces larger than 2500 and smaller than 4000 × 4000 = 16000000 area units get
            // an arrow.
            if (size > 2500.0 && size < 4000 * 4000) {
                Point centroid = new Point();
                GeomUtils2D.polygonCentroid(p, centroid);

                centroid.z = z;

                LineArrayEntity arrowEntity = createArrowEntity(min, max, centroid);

                output.add(arrowEntity);
            }
        }

        PolygonEntity polygonEntity = new PolygonEntity(faceArea, highlightColor, 0.0f, 2.0f);
        polygonEntity.setTranslation(new Point3d(0, 0, z));
        output.add(polygonEntity);
        return output;
    }

    /**
     * Draws a horizontal arrow on the line from the element's bounds centre through the centroid.
     * The tail is 2000 beyond the centroid and the head is 500 beyond it, so the arrow points back
     * toward the centroid.
     */
    private LineArrayEntity createArrowEntity(Point3d min, Point3d max, Point centroid)
    {
        Point p0 = new Point();
        Point p1 = new Point(centroid);

        p0.interpolate(min, max, 0.5);

        Vector3d direction = new Vector3d();
        direction.sub(p1, p0);
        direction.z = 0;
        direction.normalize();

        // scaleAdd uses p1 while it still holds the centroid, so p0 must be set before p1 is
        // overwritten.
        p0.scaleAdd(2000, direction, p1);
        p1.scaleAdd(500, direction, p1);

        // For example, with the centroid at (0, 0) and the centre at (-1000, 0), the tail is
        // (2000, 0) and the head is (500, 0). Then dx = -150 and dy = 0, so the barbs sit at (650,
        // 150) and (650, -150).
        double dx = 0.1 * (p1.x - p0.x);
        double dy = 0.1 * (p1.y - p0.y);

        // Three point pairs: the shaft, then one barb on each side of the head.
        Point[] points =
            new Point[] { new Point(p0.x, p0.y, centroid.z), new Point(p1.x, p1.y, centroid.z),
                new Point(p1.x, p1.y, centroid.z), new Point(p1.x + dy - dx, p1.y - dx - dy, centroid.z),
                new Point(p1.x, p1.y, centroid.z), new Point(p1.x - dy - dx, p1.y + dx - dy, centroid.z) };

        return new LineArrayEntity(points, highlightColor, 0.0f, 3.0f);
    }

    /**
     * Works in one dimension on z ranges held in the x coordinate of Points. Starting from the
     * element's full height, each structure's z range is combined in turn through boolean1d with
     * mode 'c'. The summed length of what remains is the actual value and the height is the
     * reference.
     */
    private NonConformance computeVerticalNonConformance(SElement architecture,
                                                         ArrayList<Entity> structures)
    {
        Point3d min = new Point3d();
        Point3d max = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(architecture, min, max);

        double faceSize = max.z - min.z;

        Collection segmentsCopy = new ArrayList();
        segmentsCopy.add(new Point[] { new Point(min.z, 0, 0), new Point(max.z, 0, 0) });

        for (Iterator<Entity> iter = structures.iterator(); iter.hasNext();) {
            Entity structureElement = iter.next();

            // min and max are reused for each structure, so faceSize has to be taken before the
            // loop.
            ModelSearchTreePlugin.getInstance().getBounds(structureElement, min, max);

            segmentsCopy =
                GeomUtils.boolean1d(segmentsCopy, new Point(min.z, 0, 0), new Point(max.z, 0, 0), 'c');
        }

        double size = 0.0;
        for (Iterator iter = segmentsCopy.iterator(); iter.hasNext();) {
            Point[] segment = (Point[]) iter.next();
            size += segment[0].distance(segment[1]);
        }

        NonConformance nc = null;
        // For example, a height of 3000 with 20 remaining and a tolerance of 10 passes both tests
        // (20 > 10 and about 0.0067 > 0.005) and is reported.
        if (size > rpLengthTolerance.getDoubleValue() && size / faceSize > 0.005) {
            LengthFormat format = UnitSettingPlugin.getInstance().getLengthFormat();

            nc = new NonConformance("VerticallyNonConforming", faceSize, size, format, null);
        }
        return nc;
    }

    /**
     * Files a problem under class, type and non-conformance-kind categories, with localized texts
     * looked up from nc.key. The key includes the formatted value and the volume in hundredths.
     * Visuals from a repeated key are appended to the same list.
     */
    private void reportNonConformance(SElement architecture,
                                      ArrayList structures,
                                      NonConformance nc)
    {
        String ncKey = nc.key;

        String className = architecture.getLocalizedClassName();
        String typeName = architecture.getType(true);
        String valueName = nc.formatValue();

        double ratio = nc.getRatio();
        int index = volumeHundredths(architecture);

        Object[] params = { className, typeName, valueName };

        String classKey = architecture.getClass().toString();
        String typeKey = classKey + "." + typeName;
        String ncTypeKey = typeKey + "." + ncKey;

        String ncTypeName = getString(ncKey + ".categoryName");
        String problemKey = ncTypeKey + "." + valueName + "." + index;
        String problemTitle = getString(ncKey + ".problemName", params);
        String problemDescription = getString(ncKey + ".problemComment", params);

        // For example, a ratio of 0.5 gives MAJOR. Both ratios above 0.8 and ratios in (0.02, 0.2]
        // give NORMAL, and 0.02 or less gives MINOR. Ratios above 0.95 never reach this point.
        IssueSeverity severity;
        if (ratio > 0.8) {
            severity = IssueSeverity.NORMAL;
        } else if (ratio > 0.2) {
            severity = IssueSeverity.MAJOR;
        } else if (ratio > 0.02) {
            severity = IssueSeverity.NORMAL;
        } else {
            severity = IssueSeverity.MINOR;
        }
        Problem problem = createProblem(problemKey, severity);
        problem.setName(problemTitle);
        problem.setGeneratedComment(problemDescription);
        problem.setSorterKey(new Double(ratio));

        problem.addEntity(architecture);
        // Structures are added with INFORMATION state, which visualize later reads back through
        // getForInformationEntities to colour them separately.
        problem.addInvolvedEntities(structures, DecisionState.INFORMATION);

        ProblemCategory classPc = getCategory(classKey);
        classPc.setName(className);

        ProblemCategory typePc = getSubCategory(typeKey, classPc);
        typePc.setSorterKey(getString(ncKey + ".sorter"));
        typePc.setName(typeName);

        ProblemCategory ncPc = getSubCategory(ncTypeKey, typePc);
        ncPc.setName(ncTypeName);
        ncPc.setSorterKey(getString(ncKey + ".sorter"));
        ncPc.addIssue(problem);

        if (nc.visualizations != null && !nc.visualizations.isEmpty()) {
            Collection visualizationList = (Collection) this.visualizations.get(problemKey);
            if (visualizationList == null) {
                visualizationList = new ArrayList(nc.visualizations);
                this.visualizations.put(problemKey, visualizationList);
            } else {
                visualizationList.addAll(nc.visualizations);
            }
        }
    }

    /**
     * Files a NORMAL problem with no involved structures. The formatted volume is appended to the
     * title and the key reuses the kind name plus the volume in hundredths.
     */
    private void reportMissingComponent(SElement architecture)
    {
        String ncKey = "MissingComponents";

        String className = architecture.getLocalizedClassName();
        String typeName = architecture.getType(true);

        int index = volumeHundredths(architecture);

        Object[] params = { className, typeName };

        double volume = architecture.volume.getDoubleValue();
        String volumeName = UnitSettingPlugin.getInstance().getVolumeFormat().format(volume);

        String classKey = architecture.getClass().toString();
        String typeKey = classKey + "." + typeName;
        String ncTypeKey = typeKey + "." + ncKey;

        String ncTypeName = getString(ncKey + ".categoryName");
        String problemKey = ncTypeKey + "." + ncKey + "." + index;
        String problemTitle = getString(ncKey + ".problemName") + ", " + volumeName;
        String problemDescription = getString(ncKey + ".problemComment", params);

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(problemTitle);
        problem.setGeneratedComment(problemDescription);

        problem.addEntity(architecture);
        problem.setSorterKey(new Integer(index));

        ProblemCategory classPc = getCategory(classKey);
        classPc.setName(className);

        ProblemCategory typePc = getSubCategory(typeKey, classPc);
        typePc.setName(typeName);

        ProblemCategory ncPc = getSubCategory(ncTypeKey, typePc);
        ncPc.setName(ncTypeName);
        ncPc.setSorterKey(getString(ncKey + ".sorter"));
        ncPc.addIssue(problem);
    }

    /**
     * Builds a frame from the element's minimum-area plan rectangle, using the longer side as
     * direction, z as up and the shorter side as normal. It is placed at the start of the longer
     * side and inverted, so it maps model coordinates into that frame.
     */
    private static TransformationMatrix computeOrientationMatrix(SEntity architecture)
    {
        Area area = LayoutPlugin.getArea(architecture);
        Point[] rectangle = LayoutPlugin.getMinumumAreaBoundingRectangle(area);

        Point[] lengthSegment = RotatingCalipers.getLongerBoundingBoxSegment(rectangle);
        Vector3d direction = new Vector3d();
        direction.sub(lengthSegment[1], lengthSegment[0]);
        direction.normalize();

        Vector3d up = new Vector3d(0.0, 0.0, 1.0);

        Point[] widthSegment = RotatingCalipers.getShorterBoundingBoxSegment(rectangle);
        Vector3d normal = new Vector3d();
        normal.sub(widthSegment[1], widthSegment[0]);
        normal.normalize();

        TransformationMatrix tm = new TransformationMatrix(direction, up, normal);
        tm.setLocation(lengthSegment[0].x, lengthSegment[0].y, lengthSegment[0].z);
        tm.invert();
        return tm;
    }

    /**
     * Transforms every triangle of the element's scene geometry by tm and keeps those whose
     * transformed normal has |z| > 0.1, then unions their x, y outlines. n is not normalised and
     * its z component is twice the signed projected area, so a triangle is kept when its projected
     * area exceeds 0.05.
     */
    private static Area footprintArea(SEntity se, Transform3D tm)
    {
        Area allTriangles = new Area();

        ArrayList<Area> triangleAreaList = new ArrayList(128);

        TriangleIterator iterator =
            Java3dPlugin.getInstance().getSceneModel().getTriangleIterator(se);

        while (iterator.hasNext()) {
            iterator.next(bufferedTriangleVertex0, bufferedTriangleVertex1, bufferedTriangleVertex2);

            tm.transform(bufferedTriangleVertex0);
            tm.transform(bufferedTriangleVertex1);
            tm.transform(bufferedTriangleVertex2);

            u.sub(bufferedTriangleVertex1, bufferedTriangleVertex0);
            v.sub(bufferedTriangleVertex2, bufferedTriangleVertex0);

            n.cross(u, v);

            if (Math.abs(n.z) > 0.1) {
                // bufferedTriangleVertices holds the same three Point objects just filled and
                // transformed, so the polygon uses the transformed vertices.
                Area triangleArea = LayoutPlugin.polygonToArea(bufferedTriangleVertices);
                triangleAreaList.add(triangleArea);
            }
        }
        LayoutPlugin.areaUnion(allTriangles, triangleAreaList);
        return allTriangles;
    }

    /**
     * The int cast truncates toward zero, so a volume of 1.237 gives 123; values above
     * Integer.MAX_VALUE / 100 clamp to Integer.MAX_VALUE.
     */
    private static int volumeHundredths(SElement architecture)
    {
        return (int) (architecture.volume.getDoubleValue() * 100);
    }

    private EntityFilterInterface getStructureEntityFilter()
    {
        return rpStructureFilter.getFilter();
    }

    /**
     * Static scratch points shared by all instances and calls; each footprintArea call overwrites
     * them.
     */
    private static final Point bufferedTriangleVertex0 = new Point();

    private static final Point bufferedTriangleVertex1 = new Point();

    private static final Point bufferedTriangleVertex2 = new Point();

    private static final Point[] bufferedTriangleVertices =
        { bufferedTriangleVertex0, bufferedTriangleVertex1, bufferedTriangleVertex2 };

    /**
     * Static scratch vectors for the triangle edge and normal computation in footprintArea.
     */
    private static final Vector3d u = new Vector3d();

    private static final Vector3d v = new Vector3d();

    private static final Vector3d n = new Vector3d();

    /**
     * Holds one coverage result: the full reference size, the uncovered actual size, the resource
     * key, the unit format for display and optional highlight visuals, which may be null.
     */
    private static class NonConformance
    {
        private final double referenceValue;

        private final double actualValue;

        private final String key;

        private final UnitFormat format;

        private final ArrayList visualizations;

        private NonConformance(String key,
                               double referenceValue,
                               double actualValue,
                               UnitFormat format,
                               ArrayList visualizations)
        {
            this.key = key;
            this.referenceValue = referenceValue;
            this.actualValue = actualValue;
            this.format = format;
            this.visualizations = visualizations;
        }

        public String formatValue()
        {
            return format.format(actualValue);
        }

        /**
         * Gives the uncovered fraction. With double division, a zero reference yields Infinity, or
         * NaN when the actual value is also zero.
         */
        private double getRatio()
        {
            return actualValue / referenceValue;
        }
    }

    /**
     * Colours a set of entities with the material's diffuse colour and transparency.
     */
    private static class MaterialVisualization
        extends VisualizationTask
    {
        private final Collection entities;

        private final MaterialInfo material;

        private MaterialVisualization(Collection entities, MaterialInfo material)
        {
            this.entities = entities;
            this.material = material;
        }

        public void visualize(VisualizationInterface vc)
        {
            Color3f diffuse = new Color3f();
            material.getColor(diffuse);

            vc.setColors(entities, diffuse, material.transparency);
        }
    }

    /**
     * After the default visualization, involved entities that are for information only, the
     * structures, get the structure material. The rest get the architecture material, and any
     * highlights stored under the problem key are drawn last.
     */
    public void visualize(Problem problem, VisualizerInterface visualizer)
    {
        super.visualize(problem, visualizer);

        Set ranked = problem.getInvolvedEntities();
        Set entitiesForVisualization = problem.getForInformationEntities();
        if (!entitiesForVisualization.isEmpty()) {
            ranked.removeAll(entitiesForVisualization);
            MaterialInfo colors = rpStructureMaterial.getMaterialValue();
            visualizer.visualize(new MaterialVisualization(entitiesForVisualization, colors));
        }

        MaterialInfo colors = rpArchitectureMaterial.getMaterialValue();
        visualizer.visualize(new MaterialVisualization(ranked, colors));

        Collection extraVisuals = (Collection) this.visualizations.get(problem.getKey());
        if (extraVisuals != null && !extraVisuals.isEmpty()) {
            for (Iterator iter = extraVisuals.iterator(); iter.hasNext();) {
                Visualizable extraVisual = (Visualizable) iter.next();
                visualizer.visualize(extraVisual);
            }
        }
    }
}
