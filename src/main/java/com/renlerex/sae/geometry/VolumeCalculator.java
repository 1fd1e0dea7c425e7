/*
 * Estimates the volume of a set of entities by slicing their shared height range into horizontal
 * layers, unioning the plan areas of the entities that overlap each layer, and summing area times
 * layer height. computeAreas builds one BoundedArea per entity that lies in the first model
 * location and sorts them by decreasing bounding diagonal. layerAreas then cuts the z range into
 * layers, and unionLayer merges, shrinks, cleans and filters each layer's area. The same layer
 * slices feed both the volume sum and the extruded visualization, and progress is reported through
 * the application status.
 */
package com.renlerex.sae.geometry;

import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ModelLocation;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.media.j3d.GeometryArray;
import javax.vecmath.Color3f;

@ExtensionInterface
public class VolumeCalculator
{
    /**
     * Immutable settings: maxLayers caps the number of slices, layerHeight is the wanted slice
     * thickness, and offset is a grow distance whose half is added around each entity and later
     * removed from each layer. cleanTolerance is passed to area cleaning, and minPolygonArea is
     * scaled by 1000000 before small polygons are removed.
     */
    public static final class Parameters
    {
        private final int maxLayers;
        private final double cleanTolerance;
        private final double offset;
        private final double minPolygonArea;
        private final double layerHeight;

        public Parameters(
            int maxLayers,
            double layerHeight,
            double cleanTolerance,
            double offset,
            double minPolygonArea)
        {
            this.maxLayers = maxLayers;
            this.layerHeight = layerHeight;
            this.cleanTolerance = cleanTolerance;
            this.offset = offset;
            this.minPolygonArea = minPolygonArea;
        }
    }

    /**
     * Returns 0 when there is no current model or when no entity lies in the default location,
     * since both cases yield no slices.
     */
    public static double calculateLayeredVolume(
        Collection<SEntity> entities,
        Parameters parameters)
    {
        double totalVolume = 0;
        for (BoundedArea area : computeAreas(entities, parameters))
            totalVolume += area.getVolume();

        return totalVolume;
    }

    /**
     * Adds one extruded solid per outer contour of each slice, plus edge lines when the thickness
     * is positive; the list is empty in the same cases where the volume is 0.
     */
    public static Collection<VisualizationEntity> createLayeredVolumeVisualization(
        Collection<SEntity> entities,
        Parameters parameters,
        Color3f color,
        float transparency,
        float edgeLineThickness)
    {
        ArrayList<VisualizationEntity> entries = new ArrayList<VisualizationEntity>();
        BoundedArea[] areas = computeAreas(entities, parameters);
        for (BoundedArea area : areas)
            area.addVisualization(entries, color, transparency, edgeLineThickness);

        return entries;
    }

    private static BoundedArea[] computeAreas(
        Collection<SEntity> entities,
        Parameters parameters)
    {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (model == null)
            return new BoundedArea[0];

        PerspectiveStatus progress = Application.getApplication().getStatus();
        String progressTitle =
            SaeRes.getString("VolumeCalculator.CALCULATING_VOLUMES");
        progress.startProgress(progressTitle, 0);

        ModelLocation[] locations = Java3dPlugin.getInstance().getSceneModel()
                .getModelLocations();

        // Only the first model location bounds the entities; with no locations, every entity is
        // accepted, because intersectsLocation returns true for null.
        ModelLocation defaultLocation = locations.length > 0 ? locations[0] : null;

        // Each entity area is grown by this half offset, and unionLayer shrinks each layer union
        // by the same half offset again.
        double overlap = 0.5 * parameters.offset;

        ArrayList<BoundedArea> areas = new ArrayList<BoundedArea>();

        // The z range covers only the accepted entities; if none is accepted, these stay at their
        // sentinels, but layerAreas returns before using them.
        double maxZ = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        for (SEntity entity : entities) {
            BoundedArea area = new BoundedArea(entity, overlap);
            if (area.intersectsLocation(defaultLocation)) {
                areas.add(area);
                maxZ = Math.max(maxZ, area.max.z);
                minZ = Math.min(minZ, area.min.z);
            }
        }

        // compareTo orders by decreasing squared bounding-box diagonal, so larger entities come
        // first when each layer is unioned.
        Collections.sort(areas); // from larger ones to smaller ones

        progress.endProgress(progressTitle);

        ArrayList<BoundedArea> areaSlices = new ArrayList<BoundedArea>();

        layerAreas(Collections.unmodifiableList(areas), minZ, maxZ, parameters, areaSlices);

        return areaSlices.toArray(new BoundedArea[areaSlices.size()]);
    }

    private static void layerAreas(
        List<BoundedArea> areas,
        double minZ,
        double maxZ,
        Parameters parameters,
        ArrayList<BoundedArea> areaSlices)
    {
        if (areas.isEmpty())
            return;
        final double range = maxZ - minZ;
        // The layer count is the range divided by the wanted height, clamped to [1, maxLayers],
        // and the height is then recomputed so the layers exactly fill the range; for example,
        // range 10, layerHeight 3 and maxLayers 8 give 3 layers of about 3.33 each.
        int layers = Math.max(1,
                Math.min(parameters.maxLayers, (int) (range / parameters.layerHeight)));
        final double layerHeight = range / layers;

        PerspectiveStatus progress = Application.getApplication().getStatus();
        String progressTitle =
            SaeRes.getString("VolumeCalculator.CALCULATING_VOLUMES");
        progress.startProgress(progressTitle, layers);

        for (int i = 0; i < layers; ++i) {
            progress.updateProgress(progressTitle, i);

            double floorZ = minZ + layerHeight * i;
            double roofZ = floorZ + layerHeight;

            Area layer = unionLayer(areas, floorZ, roofZ, parameters);
            // Each slice keeps its union area with its floor and roof, so its volume is that area
            // times the layer height.
            areaSlices.add(new BoundedArea(layer, floorZ, roofZ));
        }

        progress.endProgress(progressTitle);
    }

    private static Area unionLayer(
        List<BoundedArea> areaSlices,
        double floorZ,
        double roofZ,
        Parameters parameters)
    {
        Area slice = BoundedArea.unionWithin(areaSlices, floorZ, roofZ, parameters);
        if (!slice.isEmpty()) {
            // The scaled minimum is used as both thresholds passed to removePolygons.
            final double minArea = parameters.minPolygonArea * 1000000;

            // Removes the half offset that computeAreas added around each entity area.
            LayoutPlugin.resizeArea(slice, -0.5 * parameters.offset);
            LayoutPlugin.cleanArea(slice, parameters.cleanTolerance);
            LayoutPlugin.removePolygons(slice, minArea, minArea);
        }
        return slice;
    }

    /**
     * Holds either one entity, with its 3D bounds and a plan area computed on first use, or one
     * finished layer slice, with only the z bounds set and a fixed area.
     */
    public static final class BoundedArea
        implements
        Comparable<BoundedArea>
    {
        private final SEntity entity;
        private final double margin;
        private final double diagonalSq;

        private final Point min = new Point();
        private final Point max = new Point();

        private ImmutableArea immutableArea = null;

        /**
         * Slice constructor: the x and y bounds stay zero and diagonalSq is 0, so only the z range
         * and the area carry meaning.
         */
        BoundedArea(Area area, double minZ, double maxZ)
        {
            this.entity = null;
            this.margin = 0;

            this.immutableArea = new ImmutableArea(area);
            this.min.set(0, 0, minZ);
            this.max.set(0, 0, maxZ);
            this.diagonalSq = 0;
        }

        public BoundedArea(SEntity entity, double margin)
        {
            this.entity = entity;
            this.margin = margin;

            this.immutableArea = null; // Defer the area retrieval

            ModelSearchTreePlugin modelsearch = ModelSearchTreePlugin.getInstance();
            modelsearch.getBounds(entity, min, max);
            diagonalSq = GeomUtils2D.lengthSquared(max, min);
        }

        /**
         * The area is computed once and cached; with a nonzero margin, the copy from getAreaCopy
         * is resized by the margin and wrapped, and with a zero margin the result of getArea is
         * kept as it is.
         */
        ImmutableArea getArea()
        {
            if (immutableArea == null) {
                if (margin == 0) {
                    immutableArea = LayoutPlugin.getArea(entity);
                } else {
                    Area area = LayoutPlugin.getAreaCopy(entity);

                    LayoutPlugin.resizeArea(area, margin);
                    immutableArea = new ImmutableArea(area);
                }
            }
            return immutableArea;
        }

        boolean intersectsLocation(ModelLocation location)
        {
            if (location != null) {
                // Both bound corners must lie in the location box, so an entity that is partly
                // outside is rejected.
                return location.getBox().intersect(min) && location.getBox().intersect(max);
            }

            return true;
        }

        void addVisualization(
            ArrayList<VisualizationEntity> entries,
            Color3f color,
            float transparency,
            float edgeLineThickness)
        {
            ArrayList<Point[]> contours = new ArrayList<Point[]>();
            ArrayList<Point[]> holes = new ArrayList<Point[]>();
            LayoutPlugin.areaToPolygons(getArea(), contours, holes);

            for (Point[] contour : contours) {
                // Each outer contour is extruded from the slice floor to its roof, and all holes
                // of the slice are passed with every contour.
                Point[] extrude = new Point[] {new Point(0, 0, min.z), new Point(0, 0, max.z)};
                GeometryArray geom =
                        GeometryFactory.getInstance().createExtrusion(contour, holes, extrude);
                PolygonBrep brep = new PolygonBrep(geom, null);
                entries.add(new BrepEntity(brep, color, transparency, 1.0F));

                if (edgeLineThickness > 0) {
                    // Six points per contour vertex give three segments: the vertical edge at that
                    // vertex, plus the bottom and top edges to the next vertex, wrapping from the
                    // last vertex to the first.
                    Point[] lines = new Point[contour.length * 6];

                    int i = 0;
                    for (int j = 0; j < contour.length; ++j) {
                        Point p1 = contour[j];
                        Point p2 = contour[(j + 1) % contour.length];

                        lines[i++] = new Point(p1.x, p1.y, min.z);
                        lines[i++] = new Point(p1.x, p1.y, max.z);

                        lines[i++] = new Point(p1.x, p1.y, min.z);
                        lines[i++] = new Point(p2.x, p2.y, min.z);

                        lines[i++] = new Point(p1.x, p1.y, max.z);
                        lines[i++] = new Point(p2.x, p2.y, max.z);
                    }
                    entries.add(new LineArrayEntity(lines, color, transparency, edgeLineThickness));
                }
            }
        }

        double getHeight()
        {
            return max.z - min.z;
        }

        boolean overlapsRange(double floorZ, double roofZ)
        {
            return !(max.z < floorZ || min.z > roofZ);
        }

        /**
         * Tests whether the bounding rectangle, grown by the margin on every side, lies inside the
         * given area; an empty area contains nothing.
         */
        public boolean isContainedIn(Area area)
        {
            if (area.isEmpty()) {
                return false;
            }
            return area.contains(
                min.x - margin,
                    min.y - margin,
                    max.x - min.x + margin + margin,
                    max.y - min.y + margin + margin);
        }

        double getVolume()
        {
            // The 0.001 factor scales area times height into the reported volume unit.
            return LayoutPlugin.getArea(getArea()) * getHeight() * 0.001;
        }

        /**
         * Entries whose grown bounds already lie inside the target are skipped, since adding them
         * would not change the union.
         */
        static void unionInto(Collection<BoundedArea> layer, Area into)
        {
            if (layer.isEmpty()) {
                return;
            }

            ArrayList<Area> othersUnbounded = new ArrayList<Area>(256);
            for (BoundedArea layeredArea : layer) {
                // if the part is contained in the bounds of the target, it is not necessary to union
                if (!layeredArea.isContainedIn(into)) {
                    othersUnbounded.add(layeredArea.getArea());
                }
            }

            LayoutPlugin.areaUnion(into, othersUnbounded);
        }

        /** Builds a layer of parts within [floorZ, roofZ] constraints */
        static Area unionWithin(
            Collection<BoundedArea> layer,
            double floorZ,
            double roofZ,
            Parameters parameters)
        {
            ArrayList<BoundedArea> all = new ArrayList<BoundedArea>(256);
            for (BoundedArea tuple : layer) {
                if (tuple.overlapsRange(floorZ, roofZ)) {
                    all.add(tuple);
                }
            }

            // The batch size is a tenth of the overlapping entries, clamped to [25, 100]; for
            // example, 600 entries give 60, and each batch is unioned once it holds nSeries + 1
            // entries.
            final int nSeries = Math.min(Math.max(all.size() / 10, 25), 100);

            Area area = new Area();
            ArrayList<BoundedArea> newPart = new ArrayList<BoundedArea>(nSeries);
            for (BoundedArea entry : all) {
                newPart.add(entry);
                if (newPart.size() > nSeries) {
                    unionInto(newPart, area);
                    newPart.clear();
                }
            }
            // Unions the remaining partial batch; unionInto returns at once if that batch is
            // empty.
            unionInto(newPart, area);

            LayoutPlugin.cleanArea(area, parameters.cleanTolerance);
            return area;
        }

        @Override
        public int compareTo(BoundedArea second)
        {
            // Equal diagonals compare as 0, and larger diagonals sort first.
            if (diagonalSq == second.diagonalSq) {
                return 0;
            }
            return this.diagonalSq > second.diagonalSq ? -1 : 1;
        }
    }
}
