/*
 * Collects show, hide, transparency and color-reset requests for model components in pending sets,
 * and applies them in one batch when rendering restarts. It also adds temporary shapes (lines,
 * polygons, areas, text, points, breps) to the scene model, which it fetches from the Java3dPlugin
 * singleton on every call. visualize(Visualizable) brackets a run: beginVisualization clears the
 * pending sets and stops rendering, the visualizable calls back into this object, and
 * startRendering applies the sets, renders once and resumes. visualize(Visualization) resets the
 * scene unless the visualization is additive, shows footprints and entities, then matches
 * components by id against the current model and colors them. Space boundaries are drawn through a
 * weakly keyed cache of outline and fill entities, and PDF drawing entities through the scene's
 * drawing node.
 */
package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.structure.SAssembly;
import com.renlerex.saf.plugins.analyticsplugin.AnalyticsPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PointArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.WeakHashMap;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * The implementation of VisualizationInterface.
 */
@ExtensionInterface
public class Java3dVisualizer implements VisualizationInterface, VisualizerInterface {

    /**
     * Components queued to become visible. startRendering applies this set after the hidden set,
     * so a component queued both ways ends up visible.
     */
    private final HashSet<IComponent> visibleComponents = new HashSet<IComponent>(1001);
    /**
     * Components queued to be hidden; applied first in startRendering.
     */
    private final HashSet<IComponent> hiddenComponents = new HashSet<IComponent>(1001);
    /**
     * Components whose material is queued to be reset to the scene default. setColor and setColors
     * take a component out of this set, so that a pending reset does not undo a color set later in
     * the same run.
     */
    private final HashSet<IComponent> resetComponents = new HashSet<IComponent>(1001);
    /**
     * Components queued to get their entity's material at MaterialInfo.DEFAULT_TRANSPARENCY.
     * startRendering applies these before the resets, so a component in both sets ends with its
     * reset material.
     */
    private final HashSet<IComponent> transparentComponents = new HashSet<IComponent>(1001);
    /**
     * Current color, used by addArea(IComponent, Area, double) and by the text overload that takes
     * directions.
     */
    private Color3f color = new Color3f();
    /**
     * Current transparency; of the shape methods here, only addArea(IComponent, Area, double)
     * reads it.
     */
    private float transparency = 0.0f;
    /**
     * Current font for text. addText with a Font argument replaces it for all later text.
     */
    private Font font = new Font("Dialog", Font.PLAIN, 76);
    private final BoundaryCache boundaryCache = new BoundaryCache();
    private final DrawingVisibility drawingVisibility = new DrawingVisibility();
    /**
     * The outermost Visualizable being run. It is null when no visualize(Visualizable) call is
     * active, and nested calls see it set.
     */
    private Visualizable currentVisualizable = null;

    @Override
    public void setColor(Color3f color) {
        // Copies the argument, so later changes to the caller's Color3f do not alter shapes added
        // afterwards.
        this.color = new Color3f(color);
    }

    @Override
    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    @Override
    public void setLineThickness(float thickness) {
        // Not implemented.
    }

    @Override
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Draws with the current color and transparency. The component becomes the entity's user data
     * only when it is an SEntity.
     */
    @Override
    public void addArea(IComponent component, Area area, double elevation) {
        addAreaPolygons(component, area, elevation, this.color, this.transparency);
    }

    /**
     * No component is passed, so the resulting entity carries no user data.
     */
    @Override
    public void addArea(Area area, double elevation, Color3f color, float transparency) {
        addAreaPolygons(null, area, elevation, color, transparency);
    }

    /**
     * Turns an Area into one PolygonEntity. It collects outer rings and holes, sets every point's
     * z to the elevation, and assigns each hole to the outer ring that fully contains it. An empty
     * area, or one without outer rings, adds nothing.
     */
    private void addAreaPolygons(IComponent component, Area area, double elevation, Color3f color,
                                 float transparency) {
        if (area.isEmpty()) {
            return;
        }
        // Split the area into outer polygons and holes.
        ArrayList<Point[]> outers = new ArrayList<Point[]>();
        ArrayList<Point[]> inners = new ArrayList<Point[]>();
        // The two lists are filled by the call: outer boundaries go into the first and holes into
        // the second.
        LayoutPlugin.areaToPolygons(area, outers, inners);

        // Move the holes to the given elevation.
        for (Point[] points : inners) {
            // The z value is written into the returned Point objects in place, so the holes passed
            // on to the entity carry the elevation.
            for (int j = 0; j < points.length; ++j) {
                points[j].z = elevation;
            }
        }

        // Holes without any outer ring are dropped together with the rest of the area.
        if (outers.isEmpty()) {
            return;
        }

        // Map each outer polygon to the holes it contains.
        ArrayList<Point[]> appliedOuters = new ArrayList<Point[]>();
        ArrayList<ArrayList<Point[]>> appliedInners = new ArrayList<ArrayList<Point[]>>();
        for (Point[] points : outers) {
            ArrayList<Point[]> inPoints = new ArrayList<Point[]>();
            // a1 is the outer ring's area, built before the z values change; it serves only to
            // test which holes lie inside it.
            Area a1 = LayoutPlugin.polygonToArea(points);
            for (int j = 0; j < points.length; ++j) {
                points[j].z = elevation;
            }

            // With a single outer polygon, all holes belong to it.
            if (outers.size() == 1) {
                // The inners list itself is shared rather than copied, so every hole goes to the
                // single outer ring without any containment test.
                inPoints = inners;
            } else {
                // A hole belongs to this outer ring when subtracting the ring leaves nothing,
                // meaning the hole lies entirely inside it. Example: outers A and B, with hole h
                // inside B. For A, h minus A is not empty, so h stays. For B, h minus B is empty,
                // so h is assigned to B and removed from inners. Removing it stops a later ring
                // from claiming it too, and holes inside no ring end up on no polygon.
                for (ListIterator<Point[]> iter = inners.listIterator(); iter.hasNext(); ) {
                    Point[] points2 = iter.next();
                    Area a2 = LayoutPlugin.polygonToArea(points2);
                    a2.subtract(a1);
                    if (a2.isEmpty()) {
                        // Inner belongs to this outer.
                        inPoints.add(points2);
                        iter.remove();
                    }
                }
            }
            // Reverse the point order of the outer polygon.
            GeomUtils.reverse(points);
            // The reversal happens in place, so the arrays stored here are already in reversed
            // order.
            appliedOuters.add(points);
            appliedInners.add(inPoints);
        }
        // One entity holds every outer ring. appliedInners at index i lists the holes of the outer
        // ring at index i.
        PolygonEntity entity =
                new PolygonEntity(appliedOuters.toArray(new Point3d[appliedOuters.size()][]),
                        appliedInners.toArray(new ArrayList[appliedInners.size()]), color,
                        transparency, 1.0f);
        // Only SEntity components are attached as user data; a null or other component leaves it
        // unset.
        if (component instanceof SEntity) {
            entity.setUserData(component);
        }
        addPolygonEntity(entity);
    }

    private void addPolygonEntity(PolygonEntity entity) {
        // A polygon entity without profiles is dropped instead of being added to the scene.
        if (entity.getProfiles().length == 0) {
            return;
        }

        this.getSceneModel().addTemporaryVisualization(entity);
    }

    private void addBrepEntity(BrepEntity brepEntity) {
        // A brep without vertices is dropped.
        if (brepEntity.getVertices().length == 0) {
            return;
        }

        this.getSceneModel().addTemporaryVisualization(brepEntity);
    }

    @Override
    public void addLine(Tuple3d pos1, Tuple3d pos2, Color3f color, float transparency,
                        float thickness) {
        // Both endpoints are copied, so the caller's tuples can change afterwards without moving
        // the line.
        Point3d[] points = new Point3d[2];
        points[0] = new Point3d(pos1);
        points[1] = new Point3d(pos2);
        addLineEntity(new LineArrayEntity(points, color, transparency, thickness));
    }

    @Override
    public void addPolygon(Tuple3d[] points, Color3f color, float transparency, float thickness) {
        // Builds the closed outline as endpoint pairs, two entries per edge, with the last point
        // wrapping back to the first. Example: points p0, p1, p2 give p0-p1, p1-p2, p2-p0, which
        // is six entries. An empty array gives a zero-length line array, which addLineEntity
        // skips.
        int numLines = 2 * points.length;
        Point3d[] lineArray = new Point3d[numLines];
        for (int i = 0, j = 0; i < points.length; i++) {
            int k = (i + 1) % points.length;
            lineArray[j++] = new Point3d(points[i]);
            lineArray[j++] = new Point3d(points[k]);
        }
        addLineEntity(new LineArrayEntity(lineArray, color, transparency, thickness));
    }

    @Override
    public void addLines(Tuple3d[][] points, Color3f color, float transparency, float thickness) {
        // Each inner array adds only its first two points as one segment, and any further points
        // are ignored. An inner array with fewer than two points throws
        // ArrayIndexOutOfBoundsException.
        Point3d[] lineArray = new Point3d[2 * points.length];
        for (int i = 0, j = 0; i < points.length; i++) {
            lineArray[j++] = new Point3d(points[i][0]);
            lineArray[j++] = new Point3d(points[i][1]);
        }
        addLineEntity(new LineArrayEntity(lineArray, color, transparency, thickness));
    }

    private void addLineEntity(LineArrayEntity entity) {
        // Only a zero-length point array is skipped; a null point array still goes to the scene
        // model.
        if (entity.getPoints() != null && entity.getPoints().length == 0) {
            return;
        }
        getSceneModel().addTemporaryVisualization(entity);
    }

    private void addPointEntity(PointArrayEntity entity) {
        // Unlike addLineEntity, this method reads the point array's length without a null check.
        if (entity.getPoints().length == 0) {
            return;
        }
        getSceneModel().addTemporaryVisualization(entity);
    }

    @Override
    public void addText(String text, Font font, Color color, Tuple3d position, double scale) {
        // The font and color are stored in the fields rather than used once, so later text and
        // addArea(IComponent, Area, double) calls also use them.
        setFont(font);
        setColor(new Color3f(color));
        // The text is laid out with x direction (0, 0, 1) and y direction (0, 1, 0).
        addText(text, position, new Vector3d(0, 0, 1), new Vector3d(0, 1, 0), scale);
    }

    @Override
    public void addText(String text, Tuple3d position, Tuple3d xDir, Tuple3d yDir, double scale) {
        // Uses the current font and color fields rather than per-call values.
        addTextEntity(new TextEntity(text, font, color, scale, 0, new Vector3d(xDir),
                new Vector3d(yDir), new Vector3d(position)));
    }

    private void addTextEntity(TextEntity entity) {
        getSceneModel().addTemporaryVisualization(entity);
    }

    @Override
    public void clearVisualizations() {
        // Clearing the temporary visualizations also removes every boundary outline and fill. That
        // is why the boundary flags are reset afterwards: the next update can then add them again.
        getSceneModel().clearTemporaryVisualization();
        FootprintNode fpn = getSceneModel().getFootPrintNode();
        // The footprint node is checked for null here, while the setFootprintsVisible overloads
        // call it without a check.
        if (fpn != null) {
            if (fpn.isVisible()) {
                fpn.setVisible(false);
            }
        }
        this.boundaryCache.clearHighlights();
    }

    @Override
    public void setColor(IComponent component, Color3f color) {
        setColor(component, color, 0.0f);
    }

    @Override
    public void setColors(Collection components, Color3f color) {
        setColors(components, color, 0.0f);
    }

    /**
     * Routes by component kind. A PDF entity only has its drawing made visible, and its color and
     * transparency are not applied. A space boundary is recolored through the boundary cache. Any
     * other component gets a new material in the scene right away. In every case the component is
     * also queued as visible.
     */
    @Override
    public void setColor(IComponent component, Color3f color, float transparency) {
        if (PdfUtils.isPdfEntity(component)) {
            this.drawingVisibility.setEntityVisible((SEntity) component, color, transparency, true);
        } else if (component instanceof SSpaceBoundary) {
            this.boundaryCache.updateBoundary((SSpaceBoundary) component, color, transparency,
                    true);
        } else {
            this.getSceneModel().setMaterialInfo(component,
                    new MaterialInfo(color, transparency));
        }

        // Takes the component out of any pending reset, so startRendering does not restore its
        // default material over this color.
        if (resetComponents.isEmpty() == false) {
            resetComponents.remove(component);
        }
        this.setVisible(component, true);
    }

    @Override
    public void setColors(Collection components, Color3f color, float transparency) {
        // Applies the material to the whole collection directly in the scene, without the PDF or
        // boundary routing that setColor(IComponent, ...) does.
        this.getSceneModel().setMaterialInfo(components, new MaterialInfo(color, transparency));
        if (resetComponents.isEmpty() == false) {
            resetComponents.removeAll(components);
        }
        this.setVisible(components, true);
    }

    /**
     * Each footprint overload delegates to the scene's footprint node. The forms with a boolean
     * set that state, while the forms without one call the node's own setVisible variant.
     */
    @Override
    public void setFootprintsVisible(IComponent component, boolean visible) {
        getSceneModel().getFootPrintNode().setVisible(component, visible);
    }

    @Override
    public void setFootprintsVisible(double minLevel, double maxLevel, boolean visible) {
        getSceneModel().getFootPrintNode().setVisible(minLevel, maxLevel, visible);
    }

    @Override
    public void setFootprintsVisible(Collection components, boolean visible) {
        getSceneModel().getFootPrintNode().setVisible(components, visible);
    }

    @Override
    public void setFootprintsVisible(boolean visible) {
        getSceneModel().getFootPrintNode().setVisible(visible);
    }

    @Override
    public void setFootprintsVisible(IComponent component) {
        getSceneModel().getFootPrintNode().setVisible(component);
    }

    @Override
    public void setFootprintsVisible(double minLevel, double maxLevel) {
        getSceneModel().getFootPrintNode().setVisible(minLevel, maxLevel);
    }

    @Override
    public void setFootprintsVisible(Collection components) {
        getSceneModel().getFootPrintNode().setVisible(components);
    }

    /**
     * Acts right away rather than being queued. Passing false also hides every cached boundary and
     * all PDF drawings; passing true does not show them again.
     */
    @Override
    public void setVisible(boolean visible) {
        this.getSceneModel().setAllVisible(visible);
        if (visible == false) {
            boundaryCache.removeBoundaryVisuals();
            drawingVisibility.hideAll();
        }
    }

    /**
     * Only queues the request until startRendering. The component is not taken out of the opposite
     * set, and because visible requests are applied after hidden ones, a show request wins.
     */
    @Override
    public void setVisible(IComponent component, boolean visible) {
        if (visible) {
            this.visibleComponents.add(component);
        } else {
            this.hiddenComponents.add(component);
        }
    }

    @Override
    public void setVisible(Collection components, boolean visible) {
        if (visible) {
            this.visibleComponents.addAll(components);
        } else {
            this.hiddenComponents.addAll(components);
        }
    }

    /**
     * Uses the NoRender variant for the scene and updates boundaries and PDF drawings for the same
     * collection. Nothing repaints until renderOnce.
     */
    private void applyVisibility(Collection components, boolean visible) {
        if (components.isEmpty() == false) {
            getSceneModel().setVisibleNoRender(components, visible);
            boundaryCache.updateBoundaries(components, visible);
            drawingVisibility.setVisibleForPdf(components, visible);
        }
    }

    /**
     * Synchronized, so only one thread runs a visualizable at a time. Nested calls from the same
     * thread re-enter and only run the callback.
     */
    @Override
    public synchronized void visualize(Visualizable visualizable) {
        boolean didStopRendering = false;
        try {
            // Only the outermost visualizable stops and restarts rendering.
            if (currentVisualizable == null) {
                currentVisualizable = visualizable;
                // beginVisualization returns true only when it stopped rendering itself. If
                // rendering was already stopped, the finally block leaves it stopped.
                didStopRendering = beginVisualization();
            }
            visualizable.visualize(this);
        } finally {
            // Runs even when the callback throws, so the outer run always clears
            // currentVisualizable and restarts rendering if it stopped it. If the same object is
            // visualized again from inside its own callback, the inner call clears
            // currentVisualizable, and the outer call then skips startRendering.
            if (visualizable == currentVisualizable) {
                currentVisualizable = null;
                if (didStopRendering) {
                    startRendering();
                }
            }
        }
    }

    @Override
    public synchronized void visualize(VisualizationTask visualizationTask) {
        this.visualize((Visualizable) visualizationTask);
    }

    @Override
    public void visualize(VisualizationEntity entity) {
        // Dispatches on the runtime type. An entity of any other subtype is ignored without an
        // error.
        if (entity instanceof LineArrayEntity) {
            addLineEntity((LineArrayEntity) entity);
        } else if (entity instanceof PointArrayEntity) {
            addPointEntity((PointArrayEntity) entity);
        } else if (entity instanceof PolygonEntity) {
            addPolygonEntity((PolygonEntity) entity);
        } else if (entity instanceof TextEntity) {
            addTextEntity((TextEntity) entity);
        } else if (entity instanceof BrepEntity) {
            addBrepEntity((BrepEntity) entity);
        }
    }

    @Override
    public void setHighlighted(Collection components, Color3f highlightColor) {
        SceneModel sceneModel = getSceneModel();
        // Earlier highlights are cleared first, so an empty collection just removes all
        // highlights.
        sceneModel.resetHighlighted();
        if (components.isEmpty() == false) {
            sceneModel.highlight(components, highlightColor);
            this.setVisible(components, true);
            // Space boundaries among the components are redrawn in the highlight color with
            // transparency 0.
            this.boundaryCache.updateBoundaryList(boundaryCache.boundariesOf(components),
                    highlightColor, 0, true);
        }
    }

    @Override
    public void resetHighlighted() {
        getSceneModel().resetHighlighted();
        // Boundaries currently shown are redrawn in BoundaryEntities.DEFAULT_COLOR, blue, at
        // transparency 0.7, and boundaries not shown stay hidden.
        boundaryCache.highlightBoundaries();
    }

    @Override
    public void resetColor(IComponent component) {
        // Components that the scene model does not contain are ignored, so no reset is queued for
        // them.
        if (Java3dPlugin.getInstance().getSceneModel().contains(component)) {
            resetComponents.add(component);
        }
    }

    @Override
    public void resetColors(Collection components) {
        for (Iterator iterator = components.iterator(); iterator.hasNext(); ) {
            IComponent component = (IComponent) iterator.next();
            this.resetColor(component);
        }
    }

    @Override
    public void setTransparent(IComponent component) {
        // Queued only for components the scene contains, and applied in startRendering.
        if (Java3dPlugin.getInstance().getSceneModel().contains(component)) {
            transparentComponents.add(component);
            // By setting a component transparent we automatically make it visible
            visibleComponents.add(component);
        }
    }

    @Override
    public void setTransparent(Collection components) {
        for (Iterator iterator = components.iterator(); iterator.hasNext(); ) {
            IComponent component = (IComponent) iterator.next();
            this.setTransparent(component);
        }
    }

    /**
     * With true, each SEntity gets its own material at the default transparency; with false, its
     * material is reset. Elements that are not SEntity are skipped. The NoRender calls defer
     * repainting to the caller's renderOnce.
     */
    private void applyTransparency(Collection<?> components, boolean applyTransparent) {
        if (components.isEmpty() == false) {
            final SceneModel sceneModel = getSceneModel();
            if (applyTransparent) {
                for (final Object component : components) {
                    if (component instanceof SEntity) {
                        sceneModel.setMaterialInfoNoRender((IComponent) component,
                                ((SEntity) component)
                                        .getMaterialInfo(MaterialInfo.DEFAULT_TRANSPARENCY));
                    }
                }
            } else {
                for (final Object component : components) {
                    if (component instanceof SEntity) {
                        sceneModel.resetMaterialInfoNoRender((IComponent) component);
                    }
                }
            }
        }
    }

    @Override
    public void setTransparent(IComponent component, float transparency) {
        // Applied right away rather than queued. A non-SEntity, or an entity that returns a null
        // MaterialInfo, is left unchanged and is not made visible.
        if (component instanceof SEntity) {
            MaterialInfo info = ((SEntity) component).getMaterialInfo(transparency);
            if (info != null) {
                this.getSceneModel().setMaterialInfo(component, info);
                this.setVisible(component, true);
            }
        }
    }

    @Override
    public void setTransparent(Collection components, float transparency) {
        for (Iterator iterator = components.iterator(); iterator.hasNext(); ) {
            IComponent component = (IComponent) iterator.next();
            this.setTransparent(component, transparency);
        }
    }

    @Override
    public void stopRendering() {
        // Pending requests are discarded without being applied, so requests made before this call
        // have no effect.
        if (visibleComponents.isEmpty() == false) {
            visibleComponents.clear();
        }
        if (hiddenComponents.isEmpty() == false) {
            hiddenComponents.clear();
        }
        if (transparentComponents.isEmpty() == false) {
            transparentComponents.clear();
        }
        if (resetComponents.isEmpty() == false) {
            resetComponents.clear();
        }

        Java3dPlugin.getInstance().stopRendering();
    }

    /**
     * Drops requests left over from outside a run, so only requests made during this visualization
     * are applied at its end.
     */
    private boolean beginVisualization() {
        if (visibleComponents.isEmpty() == false) {
            visibleComponents.clear();
        }
        if (hiddenComponents.isEmpty() == false) {
            hiddenComponents.clear();
        }
        if (transparentComponents.isEmpty() == false) {
            transparentComponents.clear();
        }
        if (resetComponents.isEmpty() == false) {
            resetComponents.clear();
        }

        // If rendering was stopped beforehand, do not start rendering on end
        if (Java3dPlugin.getInstance().isRenderingStopped()) {
            return false;
        } else {
            Java3dPlugin.getInstance().stopRendering();
            return true;
        }
    }

    @Override
    public void startRendering() {
        // Order matters: hidden before visible, so a show request wins, and transparency before
        // reset, so a reset wins. All four use NoRender calls, and renderOnce then paints them
        // together.
        applyVisibility(this.hiddenComponents, false);
        applyVisibility(this.visibleComponents, true);
        applyTransparency(transparentComponents, true);
        applyTransparency(resetComponents, false);

        getSceneModel().renderOnce();

        Java3dPlugin.getInstance().startRendering();

        // The sets are emptied only after applying, so the next run starts with no pending
        // requests.
        if (visibleComponents.isEmpty() == false) {
            visibleComponents.clear();
        }
        if (hiddenComponents.isEmpty() == false) {
            hiddenComponents.clear();
        }
        if (transparentComponents.isEmpty() == false) {
            transparentComponents.clear();
        }
        if (resetComponents.isEmpty() == false) {
            resetComponents.clear();
        }
    }

    private static SceneModel getSceneModel() {
        // Fetched on every call rather than cached, so a replaced scene model is picked up. It is
        // static so the inner classes can call it.
        return Java3dPlugin.getInstance().getSceneModel();
    }

    @Override
    public void visualize(Visualization visualization) {
        // Without a current model nothing happens: no reset, no entities and no colors.
        final SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();

        if (currentModel == null) {
            return;
        }

        final boolean isAdditiveVisualization = visualization.isAdditiveVisualization();

        final SceneModel sceneModel = getSceneModel();
        // Do not reset planes and temporary visualizations in case of additive visualizations
        if (isAdditiveVisualization == false) {
            sceneModel.getModelClipNode()
                    .setPlanes(this, visualization.getClipPlanes());
            sceneModel.getModelClipNode()
                    .setPlanesVisible(!visualization.isHideClipPlanes());
            sceneModel.resetHighlighted();
            sceneModel.clearTemporaryVisualization();
            sceneModel.getFootPrintNode().setVisible(false);
            this.setVisible(false);
        }

        Collection footprintLevels = visualization.getFootprintLevels();
        Collection visualizationEntities = visualization.getVisualizationEntities();

        if (footprintLevels.isEmpty() == false) {
            // The footprint time is measured in milliseconds and reported to analytics.
            long before = System.currentTimeMillis();
            sceneModel.getFootPrintNode().setLevelsVisible(footprintLevels, true);
            long duration = System.currentTimeMillis() - before;
            AnalyticsPlugin.getInstance()
                    .track("FOOTPRINT_VISUALIZE_DURATION", "Execution times", duration);
        }

        for (Iterator iterator = visualizationEntities.iterator(); iterator.hasNext(); ) {
            VisualizationEntity visualizationEntity = (VisualizationEntity) iterator.next();
            this.visualize(visualizationEntity);
        }

        // This local set hides the field of the same name. It holds the entities the visualization
        // reports as visible, and each one is queued as visible and has its material reset at
        // once. applyComponentColors then removes every entity it handles, and the rest get
        // resetColor. The queued requests are applied only by startRendering, for example at the
        // end of visualize(Visualizable), not by the renderOnce below.
        Collection visibleComponents = new HashSet();
        visualization.getVisibleComponents(visibleComponents);
        this.setVisible(visibleComponents, true);
        applyTransparency(visibleComponents, false);

        Collection components = visualization.getVisualizationComponents();

        // Apply new colors/visibilities to assemblies first
        applyComponentColors(sceneModel, components, currentModel, visibleComponents, true);
        // Then apply colors of elements for any potential overrides
        applyComponentColors(sceneModel, components, currentModel, visibleComponents, false);

        // Reset the colors of the remaining visible entities that the visualization did not handle.
        for (SEntity entity : (Collection<SEntity>) visibleComponents) {
            // resetColor queues a reset only for entities the scene contains.
            this.resetColor(entity);
        }

        // Render
        sceneModel.renderOnce();
    }

    /**
     * Apply colors and visibilities for the model components. The color is set for all visible
     * entities of the components.
     *
     * @param sceneModel        the scene model
     * @param zipEntityIdPairs  set of entity ids paired with the planned color and visibility states
     * @param currentModel      current model
     * @param zipVisibleEntites the visible entities of the product model
     * @param processAssemblies whether to process assemblies or their children
     */
    private void applyComponentColors(SceneModel sceneModel,
                                      Collection<VisualizationComponent> zipEntityIdPairs,
                                      SModel currentModel, Collection<SEntity> zipVisibleEntites,
                                      boolean processAssemblies) {
        // Batches consecutive components that share a color and transparency into one setColors
        // call. Example: colors red, red, blue on entities a, b, c give setColors([a, b], red),
        // then setColors([c], blue) after the loop. Only adjacent runs merge, so red, blue, red
        // gives three calls.
        Color3f lastColor = null;
        float lastTransparency = 0.0f;
        ArrayList<Entity> entitiesWithSameColors = new ArrayList<>(256);
        // The id map is rebuilt on each call, so one visualize(Visualization) scans the model
        // twice.
        final HashMap<Integer, Entity> entityMap = mapComponentEntities(zipEntityIdPairs, currentModel);

        for (VisualizationComponent pair : zipEntityIdPairs) {
            // Try to find the entity with the identifier
            final Entity component = entityMap.get(Integer.valueOf(pair.getComponentId()));
            // Components missing from the model, or without geometry, are skipped. The flag
            // selects SAssembly entities on the first pass and all other entities on the second,
            // so element colors applied later override their assembly's color.
            if (component != null && processAssemblies == (component instanceof SAssembly)) {
                // Removing the entity from zipVisibleEntities ensures that we will not attempt to reset the color.
                zipVisibleEntites.remove(component);
                if (pair.isVisible() == false) {
                    // A hidden component is only queued as hidden and is left out of the color
                    // batches.
                    this.setVisible(component, false);
                    continue;
                }
                Color3f color = pair.getColor();
                // A null color shows the component with its current material.
                if (color == null) {
                    this.setVisible(component, true);
                    continue;
                }
                if (pair.isHighlighted()) {
                    // Highlights are applied right away and do not join a batch, so an open batch
                    // continues past this component.
                    sceneModel.highlight(component, color);
                    this.setVisible(component, true);
                    continue;
                }
                float transparency = pair.getTransparency();
                if (lastColor == null) {
                    lastColor = color;
                    lastTransparency = transparency;
                    entitiesWithSameColors.add(component);
                } else {
                    // Color3f.equals compares the color components, and transparency must match
                    // exactly as a float.
                    if (color.equals(lastColor) && transparency == lastTransparency) {
                        entitiesWithSameColors.add(component);
                        continue;
                    }
                    // Flushes the previous run before starting a new one with this component.
                    this.setColors(entitiesWithSameColors, lastColor, lastTransparency);
                    entitiesWithSameColors.clear();
                    entitiesWithSameColors.add(component);
                    lastColor = color;
                    lastTransparency = transparency;
                }
            }
        }
        // Flushes the last run, which the loop leaves unapplied.
        if (entitiesWithSameColors.isEmpty() == false) {
            this.setColors(entitiesWithSameColors, lastColor, lastTransparency);
        }
    }

    private HashMap<Integer, Entity> mapComponentEntities(Collection<VisualizationComponent> zipEntityIdPairs, SModel currentModel) {
        // The ids go into a sorted array so each model entity can be checked by binary search.
        // Duplicate ids are harmless because only membership matters.
        HashMap<Integer, Entity> entityMap = new HashMap<>(zipEntityIdPairs.size());
        int[] ids = new int[zipEntityIdPairs.size()];
        int i = 0;
        for (VisualizationComponent pair : zipEntityIdPairs) {
            final int id = pair.getComponentId();
            ids[i++] = id;
        }
        Arrays.sort(ids);

        for (Enumeration enumeration = currentModel.getEntities(SEntity.class); enumeration
                .hasMoreElements(); ) {
            SEntity couldbe = (SEntity) enumeration.nextElement();
            // Entities without geometry never enter the map, so their components are skipped by
            // the caller.
            if (couldbe.getGeometry() != null) {
                final int id = couldbe.getId();
                if (Arrays.binarySearch(ids, id) >= 0) {
                    entityMap.put(Integer.valueOf(id), couldbe);
                }
            }
        }
        return entityMap;
    }

    /**
     * Hides and drops every cached boundary, and resets the drawing node.
     */
    void resetCaches() {
        this.boundaryCache.clearAll();
        this.drawingVisibility.resetDrawing();
    }

    @Override
    public void resetDefaultColorsAndVisibility() {
        clearVisualizations();
        resetHighlighted();
        setFootprintsVisible(false);
        final Model model = ProductModelFactory.getInstance().getModel();

        boolean elementsExist = false;
        for (Enumeration enumeration = model.getEntities(SEntity.class); enumeration
                .hasMoreElements(); ) {
            SEntity entity = (SEntity) enumeration.nextElement();
            resetColor(entity);
            if (!(entity instanceof SSpace || entity instanceof SSpaceBoundary)) {
                this.setVisible(entity, true);
                // Accumulates across the loop, so one SElement is enough to hide every space.
                elementsExist |= entity instanceof SElement;
            }
        }
        for (Enumeration enumeration = model.getEntities(SSpace.class); enumeration
                .hasMoreElements(); ) {
            IComponent space = (IComponent) enumeration.nextElement();
            // If building had elements, hide spaces by default
            this.setVisible(space, !elementsExist);
        }
    }

    /**
     * Caches the visualization entities of space boundaries, keyed weakly by boundary.
     */
    private final class BoundaryCache {

        /**
         * Weak keys let an entry go once nothing else references the boundary. Deleted boundaries
         * are also pruned whenever the key set is walked.
         */
        private WeakHashMap<SSpaceBoundary, BoundaryEntities> boundaryEntities = new WeakHashMap<>();

        /**
         * Updates the visibility, color and transparency of the boundary entities in the cache and
         * creates the entities if they do not exist, the boundary is to be shown and it has a
         * profile.
         *
         * @param boundary     The boundary to manipulate
         * @param color        The new color for the boundary
         * @param transparency The new transparency for the boundary
         * @param visible      Visibility of the boundary
         */
        private synchronized void updateBoundary(SSpaceBoundary boundary, Color3f color,
                                                 float transparency,
                                                 boolean visible) {
            // Deleted boundaries are ignored here but not removed from the cache.
            if (boundary.isDeleted() == false) {
                BoundaryEntities be = this.boundaryEntities.get(boundary);
                // Entities are created only for a boundary that is being shown and whose profile
                // has a value, so hiding an uncached boundary does nothing.
                if (be == null && visible
                        && boundary.profile.isValue()) {
                    be = new BoundaryEntities(boundary, color, transparency);
                    this.boundaryEntities.put(boundary, be);
                }
                if (be != null) {
                    applyBoundaryEntities(boundary, be, color, transparency, visible);
                }
            }
        }

        /**
         * Finds all the space boundaries in given components and updates them.
         *
         * @param components Components to search and update the eventual boundaries for
         * @param visible    Visibility setting for the boundaries
         */
        private synchronized void updateBoundaries(Collection<?> components, boolean visible) {
            // A null color and a transparency of -1 mean a new entry uses the defaults, while an
            // existing entry keeps its color, because recoloring needs a non-null color.
            updateBoundaryList(boundariesOf(components), null, -1f, visible);
        }

        private Collection<SSpaceBoundary> boundariesOf(Collection<?> components) {
            // A set, so a boundary listed twice is updated once.
            final Collection<SSpaceBoundary> boundaries = new HashSet<>();
            for (final Object component : components) {
                if (component instanceof SSpaceBoundary) {
                    boundaries.add((SSpaceBoundary) component);
                }
            }
            return boundaries;
        }

        private synchronized void updateBoundaryList(Collection<SSpaceBoundary> components,
                                                     Color3f color, float transparency,
                                                     boolean visible) {
            for (final SSpaceBoundary boundary : components) {
                updateBoundary(boundary, color, transparency, visible);
            }
        }

        /**
         * Redraws the boundaries currently shown in the default color at 0.7. Example: a boundary
         * shown in red is hidden, its entry is removed and rebuilt in blue, and the new entry is
         * shown. Boundaries not shown are left alone.
         */
        private synchronized void highlightBoundaries() {
            final Set<SSpaceBoundary> boundaries = this.boundaryEntities.keySet();
            final ArrayList<SSpaceBoundary> visibleBoundaries = new ArrayList<>();
            Iterator<SSpaceBoundary> iterator = boundaries.iterator();
            while (iterator.hasNext()) {
                SSpaceBoundary next = iterator.next();
                if (next.isDeleted()) {
                    iterator.remove();
                } else if (this.boundaryEntities.get(next).highlighted) {
                    visibleBoundaries.add(next);
                }
            }
            updateBoundaryList(visibleBoundaries, BoundaryEntities.DEFAULT_COLOR,
                    0.7f, true);
        }

        /**
         * Shows, recolors or hides the cached entities. A show with a new color or transparency
         * rebuilds the entry. A show with a null or unchanged color adds the entities only if they
         * are not already shown. A hide removes them only if they are shown.
         */
        private synchronized void applyBoundaryEntities(SSpaceBoundary boundary,
                                                        BoundaryEntities boundaryEntities, Color3f color,
                                                        float transparency, boolean visible) {
            if (visible) {
                final PolygonEntity polygonEntity = boundaryEntities.polygonEntity;
                if (color != null && (polygonEntity.getColor().equals(color) == false
                        || polygonEntity.getTransparency() != transparency)) {
                    // Hides the old entities first, then drops the entry so updateBoundary builds
                    // new entities in the requested color.
                    this.applyBoundaryEntities(boundary, boundaryEntities, color, transparency,
                            false);
                    this.boundaryEntities.remove(boundary);
                    updateBoundary(boundary, color, transparency, visible);
                } else if (boundaryEntities.highlighted == false) {
                    // If adding fails, the trace is printed and the flag stays false, so a later
                    // update tries again.
                    try {
                        visualize(boundaryEntities.lineEntity);
                        visualize(polygonEntity);
                        boundaryEntities.highlighted = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (visible == false && boundaryEntities.highlighted) {
                // The boundary object itself is passed, and it is the user data both entities
                // carry.
                getSceneModel()
                        .removeTemporaryVisualization(boundary);
                boundaryEntities.highlighted = false;
            }
        }

        /**
         * Only clears the flags, because clearVisualizations has already removed the temporary
         * shapes from the scene. This method is not synchronized, unlike the update methods.
         */
        private void clearHighlights() {
            final Set<SSpaceBoundary> boundaries = this.boundaryEntities.keySet();
            final Iterator<SSpaceBoundary> iterator = boundaries.iterator();
            while (iterator.hasNext()) {
                final SSpaceBoundary boundary = iterator.next();
                if (boundary.isDeleted()) {
                    iterator.remove();
                } else {
                    BoundaryEntities entities = this.boundaryEntities.get(boundary);
                    entities.highlighted = false;
                }
            }
        }

        /**
         * Removes the boundary entities from the scene model.
         */
        private void removeBoundaryVisuals() {
            // Hides each boundary but keeps its entry, so showing it again reuses the same
            // entities.
            final Set<SSpaceBoundary> boundaries = this.boundaryEntities.keySet();
            final Iterator<SSpaceBoundary> iterator = boundaries.iterator();
            while (iterator.hasNext()) {
                final SSpaceBoundary boundary = iterator.next();
                if (boundary.isDeleted()) {
                    iterator.remove();
                } else {
                    this.updateBoundary(boundary, null, -1f, false);
                }
            }
        }

        /**
         * Clears the whole cache.
         */
        public void clearAll() {
            // Hiding neither adds nor removes map entries, so iterating the live key set here does
            // not change it. Clearing the map afterwards drops every entry.
            Set<SSpaceBoundary> bounds = this.boundaryEntities.keySet();
            updateBoundaryList(bounds, null, -1f, false);
            this.boundaryEntities.clear();
        }
    }

    /**
     * Helper class for controlling visibility of PDF drawing entities.
     */
    private final class DrawingVisibility {

        /**
         * Only visibility is forwarded to the drawing node.
         */
        public void setEntityVisible(SEntity entity, Color3f color, float transparency,
                                     boolean visible) {
            // Color and transparency are not applied.
            Java3dVisualizer.getSceneModel().getDrawingNode()
                    .setVisible(entity, visible);
        }

        public void hideAll() {
            Java3dVisualizer.getSceneModel().getDrawingNode()
                    .setVisible(false);
        }

        public void setVisibleForPdf(Collection<?> comps, boolean visible) {
            // Components that are not PDF entities are filtered out before the drawing node is
            // updated.
            final Collection<IComponent> entities = this.pdfEntitiesOf(comps);
            Java3dVisualizer.getSceneModel().getDrawingNode()
                    .setVisible(entities, visible);
        }

        /**
         * Resets the drawing node.
         */
        public void resetDrawing() {
            Java3dVisualizer.getSceneModel().getDrawingNode()
                    .reset();
        }

        private Collection<IComponent> pdfEntitiesOf(Collection<?> comps) {
            HashSet<IComponent> entities = new HashSet<IComponent>();
            for (Object o : comps) {
                if (PdfUtils.isPdfEntity(o)) {
                    entities.add((IComponent) o);
                }
            }
            return entities;
        }
    }

    private static class BoundaryEntities {

        /**
         * The default color (0, 0, 1), used when no color is given and by highlightBoundaries.
         */
        private static final Color3f DEFAULT_COLOR = new Color3f(0, 0, 1);
        private final LineArrayEntity lineEntity;
        private final PolygonEntity polygonEntity;
        /**
         * True while the outline and fill are in the scene's temporary visualizations.
         */
        boolean highlighted = false;

        public BoundaryEntities(SSpaceBoundary boundary, Color3f color, float transparency) {
            // A null color falls back to the default, and a negative transparency, such as the -1
            // passed when hiding, falls back to 0.7.
            if (color == null) {
                color = BoundaryEntities.DEFAULT_COLOR;
            }
            if (transparency < 0) {
                transparency = 0.7f;
            }
            final Profile profile = (Profile) boundary.profile.getValue();
            // A null profile leaves both entities null.
            if (profile != null) {
                final TransformationMatrix matrix = boundary.getGlobalTransformation();
                final Point[] outer = profile.getOuterCurve(matrix);
                final Point[][] inner = profile.getInnerCurves(matrix);
                // The outline is built with 0.0f and 2.0f, while the fill uses the requested
                // transparency.
                this.lineEntity = new LineArrayEntity(outer, inner, color, 0.0f, 2.0f);
                this.polygonEntity =
                        new PolygonEntity(outer, inner, color, transparency, 1.0f, null, null);

                // Both entities carry the boundary as user data, which is the key
                // removeTemporaryVisualization receives.
                polygonEntity.setUserData(boundary);
                lineEntity.setUserData(boundary);
            } else {
                this.lineEntity = null;
                this.polygonEntity = null;
            }
        }
    }
}
