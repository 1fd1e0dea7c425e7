/*
 * Collects footprint geometry from the current product model and shows it per floor level, meaning
 * per z elevation, in the 3D view through a subclass that builds the actual shapes. update() walks
 * every product and grid, turning walls, doors and stairs into line segment end points, spaces
 * into centred label texts, and grid axes into lines with labels at both ends. It groups them by
 * elevation through getLevelInfo, which also keeps the sorted level set and the min/max span
 * current, and then passes them to recreateShapes. Visibility works by elevation window: the
 * component and range setters and the two percentage range models all call applyVisibility. That
 * call updates the drawing node and the subclass shapes, and the lock toggle turns every
 * non-forced request into a no-op.
 */
package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.GeometryFactory;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SGrid;
import com.renlerex.sae.renlerex.construction.SGridAxis;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SStair;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.settings.Setting;
import com.renlerex.saf.core.settings.StringSetting;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.filteringplugin.PropertyReference;
import com.renlerex.saf.plugins.filteringplugin.PropertyReferenceSerializer;
import com.renlerex.saf.plugins.java3dplugin.Engine;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.layoutplugin.FootprintFactory;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Collects footprint lines, space texts and grids per floor level to be visualized.
 */
@ExtensionInterface
public abstract class FootprintNode implements ChangeListener
{
    /**
     * Per-level buckets filled by update() and handed to recreateShapes; the lists are exposed
     * directly, so callers see and can change the live contents.
     */
    public static final class LevelInfo
    {
        /** One of the elements of the pair is one end point of a line to show. */
        private final ArrayList<Point3d> lines = new ArrayList<Point3d>(1024);

        /**
         * Space label texts, one entry per non-blank property row, placed above the level's
         * footprint lines.
         */
        private final ArrayList<TextEntity> texts = new ArrayList<TextEntity>(128);

        /** One of the elements of the pair is one end point of a line to show. */
        private final ArrayList<Point3d> gridLines = new ArrayList<Point3d>(128);

        /**
         * Axis labels, two per labelled grid axis, placed at the first and last point of the axis
         * curve.
         */
        private final ArrayList<TextEntity> gridTexts = new ArrayList<TextEntity>(128);

        /**
         * Only created by getLevelInfo, so each instance is registered in the owning node's level
         * set.
         */
        protected LevelInfo()
        {
        }

        public ArrayList<Point3d> getLines()
        {
            return lines;
        }

        public ArrayList<TextEntity> getTexts()
        {
            return texts;
        }

        public ArrayList<Point3d> getGridLines()
        {
            return gridLines;
        }

        public ArrayList<TextEntity> getGridTexts()
        {
            return gridTexts;
        }

        @Override
        public String toString()
        {
            // Gives only the four list sizes, which is enough to compare levels without dumping
            // geometry.
            return "Lines: " + lines.size() + " Texts: " + texts.size() + " Grid Lines: " +
                gridLines.size() + " Grid Texts: " + gridTexts.size();
        }

    }

    /**
     * Footprint line toggle; its selected state is also read by isFootprintsVisible and is synced
     * from the showFootprintLines setting by updateRendering and resetToggles.
     */
    private final class ToggleFootprintsAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        public ToggleFootprintsAction()
        {
            super("FootprintNode.ToggleFootprintsAction", Java3dPlugin.getInstance().getResources(),
                !Theme.isCompactLayout());
            setEnabled(true);
        }

        @Override
        public void buttonSelectedStateChanged(boolean selected)
        {
            // Changes made while the action is disabled are ignored, so nothing is sent to the
            // subclass.
            if (isEnabled()) {
                Java3dPlugin plugin = Java3dPlugin.getInstance();
                // Reads colour, thickness and transparency fresh from the plugin settings, so
                // turning the toggle on picks up any setting changed while it was off.
                setFootprintRendering(selected,
                    plugin.footprintLineColor.getValue(),
                    plugin.footprintLineThickness.getValue().intValue(),
                    plugin.footprintLineTransparency.getValue().intValue());

                if (selected) {
                    // Turning lines on can reveal every level, so the current visible-level
                    // selection is applied again to keep only the chosen floors shown.
                    applyLevelVisibility(true);
                }
            }
        }
    }

    /**
     * Grid toggle; it works like the footprint toggle but passes the grid text and line styling.
     */
    private final class ToggleGridsAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        public ToggleGridsAction()
        {
            super("FootprintNode.ToggleGridsAction", Java3dPlugin.getInstance().getResources(),
                !Theme.isCompactLayout());
            setEnabled(true);
        }

        @Override
        public void buttonSelectedStateChanged(boolean selected)
        {
            if (isEnabled()) {
                Java3dPlugin plugin = Java3dPlugin.getInstance();
                setGridRendering(selected,
                    plugin.gridTextColor.getValue(),
                    plugin.gridLineColor.getValue(),
                    plugin.gridLineThickness.getValue().intValue(),
                    plugin.gridLineTransparency.getValue().intValue());

                // Limits freshly shown grids to the floors already selected.
                if (selected) {
                    applyLevelVisibility(true);
                }
            }
        }
    }

    /**
     * Space label toggle; only the text colour applies, because text size is fixed when update()
     * builds the texts.
     */
    private final class ToggleSpaceInfosAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        public ToggleSpaceInfosAction()
        {
            super("FootprintNode.ToggleSpaceInfosAction", Java3dPlugin.getInstance().getResources(),
                !Theme.isCompactLayout());
            setEnabled(true);
        }

        @Override
        public void buttonSelectedStateChanged(boolean selected)
        {
            if (isEnabled()) {
                Java3dPlugin plugin = Java3dPlugin.getInstance();
                spaceInfoRendering(selected, plugin.textColor.getValue());

                // Limits freshly shown labels to the floors already selected.
                if (selected) {
                    applyLevelVisibility(true);
                }
            }
        }
    }

    /**
     * Lock toggle with an empty change handler; its effect comes from isFootprintsLocked, which
     * applyVisibility, setVisible, setLevelsVisible and setComponentsVisible check before doing
     * anything.
     */
    private final class LockFootprintsAction extends AbstractToggleAction
    {
        private static final long serialVersionUID = 1L;

        public LockFootprintsAction()
        {
            super("FootprintNode.LockFootprintsAction", Java3dPlugin.getInstance().getResources(),
                !Theme.isCompactLayout());
            setEnabled(true);
            // Starts unlocked; reset() also clears it, so a new model is never locked from the
            // start.
            setSelected(false);
        }

        @Override
        public void buttonSelectedStateChanged(boolean selected)
        {
        }
    }

    /**
     * Half-height of the elevation window shown around a storey or component, e.g. a storey at
     * 3000 shows 2500 to 3500. getElevation multiplies it by 10 for storey snapping.
     */
    protected static final double TOLERANCE = 500;

    /**
     * Used both to measure a space's text block in font pixels and as the font of every TextEntity
     * created here.
     */
    private static final Font textFont = new Font("Dialog", Font.PLAIN, 76);

    private final ToggleFootprintsAction toggleFootprintsAction = new ToggleFootprintsAction();

    private final ToggleGridsAction toggleGridsAction = new ToggleGridsAction();

    private final ToggleSpaceInfosAction toggleSpaceInfosAction = new ToggleSpaceInfosAction();

    /**
     * Sorted set of every elevation registered in the last update(). Being a TreeSet lets the grid
     * pass walk floors from lowest to highest and lets first() give the lowest floor.
     */
    protected TreeSet<Double> levels = new TreeSet<Double>();

    private final LockFootprintsAction lockFootprintsAction = new LockFootprintsAction();

    /**
     * Both range models keep the default 0..100 range and hold a position as a percentage of the
     * minLevel..maxLevel span; stateChanged reacts to both.
     */
    private final DefaultBoundedRangeModel bottomRangeModel = new DefaultBoundedRangeModel();

    private final DefaultBoundedRangeModel topRangeModel = new DefaultBoundedRangeModel();

    /**
     * minLevel and maxLevel are the span used for the percent conversions. update() sets them to
     * MAX_VALUE and -MAX_VALUE, and getLevelInfo then narrows them to the real extremes.
     */
    protected double minLevel = 0;

    protected double maxLevel = 0;

    /**
     * Set at the end of update() and cleared by reset() and resetUpToDate(); all three
     * is...Visible queries return false while it is false.
     */
    protected boolean isUpToDate = false;

    /**
     * Node-level visibility flag; updateLevelRange keeps it true while any level is visible or
     * showing was requested.
     */
    private boolean visible = true;

    /**
     * Guards update() against re-entry, e.g. if a rendering or setting call made during the
     * rebuild asks for another update.
     */
    private boolean updating = false;

    /**
     * Currently shown elevation range. Set from the visible levels by updateLevelRange, and reset
     * to the full span whenever getLevelInfo registers a new level.
     */
    protected double bottomLevel;
    protected double topLevel;

    public enum NodeKey
    {
        FootprintLine, SpaceInfo, GridLine, GridText;
    }

    public abstract Object getNode();

    /**
     * Toggle visibility of all footprints, disregarding any other settings.
     * 
     * @param visible Whether the footprints should be shown.
     */
    protected abstract void setVisibleImpl(boolean visible);

    /**
     * Shows or hides exactly the listed levels; setLevelsVisible passes its collection through
     * unchanged.
     */
    protected abstract void setLevelsVisibleImpl(Collection<Double> levelList, boolean visible);

    /**
     * Adds level elevations to the list; with onlyVisible true, which is how every call here uses
     * it, only the levels now shown are expected.
     */
    public abstract void getLevels(boolean onlyVisible, Collection<Double> list);

    /**
     * Called by applyVisibility with the elevation window; the last flag is its updateFootprint
     * argument.
     */
    protected abstract void setVisibleImpl(double bottom, double top, boolean visible,
        boolean showOnlyFootprint);

    /**
     * Creates Java3D shapes for the given floor levels.
     * 
     * @param levels Floor levels to recreate the footprint shapes for.
     * @param offset Offset applied to the shapes.
     */
    protected abstract void recreateShapes(HashMap<Double, LevelInfo> levels, Vector3d offset);

    /** Removes existing Java3D shapes for all levels. */
    protected abstract void clearShapes();

    /**
     * Toggle footprint rendering on or off. Turns all levels to the requested visibility.
     * 
     * @param show Whether footprints should be shown or not.
     * @param color The color of footprint's lines.
     * @param thickness The thickness of footprint's lines.
     * @param transparency Footprint's line transparency.
     */
    protected abstract void setFootprintRendering(boolean show, Color color, int thickness,
        int transparency);

    /**
     * Toggle grid rendering on or off.
     * 
     * @param show Whether grids should be shown or not.
     * @param thickness The thickness of grid lines.
     * @param transparency Grid line transparency.
     * @param lineColor The color of grid lines.
     * @param textColor The color of text.
     */
    protected abstract void setGridRendering(boolean show, Color textColor, Color lineColor,
        int thickness, int transparency);

    /**
     * Toggle space information rendering on or off.
     * 
     * @param show Whether space information should be shown or not.
     * @param color The color of text.
     */
    protected abstract void spaceInfoRendering(boolean show, Color color);

    public final boolean isFootprintsVisible()
    {
        // Being visible needs three things at once: footprints built for the current model, the
        // node not hidden, and the toggle selected.
        return isUpToDate && isVisible() && toggleFootprintsAction.isSelected();
    }

    public final boolean isGridsVisible()
    {
        return isUpToDate && isVisible() && toggleGridsAction.isSelected();
    }

    public final boolean isSpaceInfosVisible()
    {
        return isUpToDate && isVisible() && toggleSpaceInfosAction.isSelected();
    }

    public final boolean isFootprintsLocked()
    {
        // Read by every non-forced visibility path; only slider moves through stateChanged bypass
        // it.
        return lockFootprintsAction.isSelected();
    }

    public double getMaxLevel()
    {
        return maxLevel;
    }

    public double getMinLevel()
    {
        return minLevel;
    }

    /**
     * Shared path for level-window changes. updateFootprint goes to both the drawing node and
     * setVisibleImpl. updateRange re-syncs the sliders from the resulting visible levels. force
     * skips the lock check and is only passed by stateChanged.
     */
    private void applyVisibility(double lowLevel, double highLevel, boolean visible,
        boolean updateFootprint, boolean updateRange, boolean force)
    {
        if (force || !isFootprintsLocked()) {
            Java3dPlugin plugin = Java3dPlugin.getInstance();
            // The drawing node is changed first, with the same window as the footprints, so
            // drawings and footprints stay on the same floors.
            plugin.getSceneModel().getDrawingNode().setVisible(lowLevel, highLevel, visible,
                updateFootprint);

            // Update the footprints
            setVisibleImpl(lowLevel, highLevel, visible, updateFootprint);

            // Update the range models
            ArrayList<Double> levelList = new ArrayList<Double>();
            // Visible levels are read after setVisibleImpl, so they reflect the window just
            // applied.
            getLevels(true, levelList);
            if (updateRange) {
                // Slider-driven calls pass updateRange false, so moving a slider does not write
                // back into the models and start another stateChanged.
                updateLevelRange(visible, levelList);
            }
        }
    }

    /**
     * Stores the extremes of the given levels as bottomLevel/topLevel and moves the sliders there.
     * For example, levels {0, 3000, 6000} give bottom 0 and top 6000. An empty collection only
     * updates the visible flag.
     */
    private void updateLevelRange(boolean canBeVisible, Collection<Double> levels)
    {
        // The node counts as hidden only when nothing was requested visible and no level is shown.
        visible = canBeVisible || !levels.isEmpty();
        if (!levels.isEmpty()) {
            // Find full range in floor levels
            double lowLevel = Double.MAX_VALUE;
            double highLevel = -Double.MAX_VALUE;
            for (Double level : levels) {
                double zValue = level.doubleValue();
                lowLevel = Math.min(zValue, lowLevel);
                highLevel = Math.max(zValue, highLevel);
            }
            topLevel = highLevel;
            bottomLevel = lowLevel;
            updateRangeModel(bottomRangeModel, bottomLevel, false);
            updateRangeModel(topRangeModel, topLevel, true);
        }
    }

    /**
     * Converts an elevation to a slider percentage, rounding down for the bottom and up for the
     * top so the window never shrinks. For example, with span 0..9000 the value 3000 gives 33.33,
     * so bottom 33 and top 34. The value is only set when it changes, which avoids needless
     * stateChanged calls.
     */
    private void updateRangeModel(DefaultBoundedRangeModel model, double value, boolean roundUp)
    {
        // Convert to percent
        double valueInPct = (value - minLevel) * 100 / (maxLevel - minLevel);
        int valueInt = roundUp ? (int) Math.ceil(valueInPct) : (int) Math.floor(valueInPct);
        if (valueInt != model.getValue()) {
            model.setValue(valueInt);
        }
    }

    protected FootprintNode()
    {
        // Both sliders report to stateChanged, which keeps them ordered and applies the chosen
        // window.
        bottomRangeModel.addChangeListener(this);
        topRangeModel.addChangeListener(this);
    }

    /**
     * Asks the canvas for a single repaint; there may be no canvas panel yet, in which case the
     * call is skipped.
     */
    protected final void renderOnce()
    {
        CanvasPanel canvasPanel = Java3dPlugin.getInstance().getCanvasPanel();
        if (canvasPanel != null) {
            canvasPanel.renderOnce();
        }
    }

    /**
     * Inclusive on both ends, and ascending because levels is sorted; e.g. with levels {0, 3000,
     * 6000}, the range 0..3000 gives [0, 3000].
     */
    protected ArrayList<Double> getLevelsBetween(double bottom, double top)
    {
        ArrayList<Double> result = new ArrayList<Double>(levels.size());
        for (Double d : levels) {
            if (d >= bottom && d <= top) {
                result.add(d);
            }
        }
        return result;
    }

    /**
     * Rebuilds all footprint data from the current model. It registers levels, collects outlines
     * and space texts, then places grids, creates the shapes, applies rendering settings and
     * restores the visible range. It must run before the is...Visible queries can return true.
     */
    public final void update()
    {
        if (updating) {
            // Already recreating the footprints, bail
            return;
        }
        updating = true;

        // Resolved once per rebuild; if no space row is enabled the array is empty and no space
        // texts are made.
        PropertyReference[] allRefs = getPropertyReferences();
        Model m = ProductModelFactory.getInstance().getModel();

        minLevel = Double.MAX_VALUE;
        maxLevel = -Double.MAX_VALUE;
        // Field and local share the name levels: the field is the sorted elevation set, the local
        // below maps each elevation to its LevelInfo, and getLevelInfo fills both.
        levels.clear();

        HashMap<Double, LevelInfo> levels = new HashMap<Double, LevelInfo>();

        Color3f textColor = new Color3f(Java3dPlugin.getInstance().textColor.getValue());
        Color3f gridTextColor = new Color3f(Java3dPlugin.getInstance().gridTextColor.getValue());
        double textSizeMin = Java3dPlugin.getInstance().spaceInfoTextSizeMin.getValue().doubleValue();
        double textSizeMax = Java3dPlugin.getInstance().spaceInfoTextSizeMax.getValue().doubleValue();

        Vector3d offset = new Vector3d();
        // Translation from global model coordinates to scene coordinates; it is added to every
        // generated point and text position.
        Java3dPlugin.getInstance().getSceneModel().getGlobalToScene().get(offset);

        // Reused for every space to collect its non-blank property rows.
        ArrayList<String> row = new ArrayList<String>(3);

        FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(textFont);

        // Find out if we have IFC Space text in Architecture domain also
        boolean isArcSpaceAvailable = false;
        // Architecture-domain spaces take priority: if any architectural model has a space, spaces
        // from other domains get no label, which avoids duplicate labels from overlapping
        // discipline models.
        for (Enumeration<SModel> archSpaces = m.getEntities(SModel.class); archSpaces
            .hasMoreElements();) {
            SModel archModel = archSpaces.nextElement();
            if (archModel.getDomain() == BuildingIndustryDomains.ARCHITECTURE) {
                // Check if it's archSpace
                if (archModel.find(SSpace.class) != null) {
                    isArcSpaceAvailable = true;
                    break;
                }
            }
        }

        for (Enumeration<SProduct> products = m.getEntities(SProduct.class); products
            .hasMoreElements();) {
            SProduct product = products.nextElement();
            BuildingIndustryDomains indModelDomain = product.getModel().getDomain();
            // All product geometry is flattened to this elevation, which getElevation snaps to the
            // containing storey's elevation when the product is near it.
            double absoluteZ = getElevation(product);
            if (product instanceof SWall || product instanceof SDoor) {
                Double floorPlanLevel = new Double(absoluteZ);
                // The outline comes back as consecutive end point pairs, ready to append to the
                // level's line list.
                Point3d[] outline = getProductOutline(product, floorPlanLevel.doubleValue(), offset);
                if (outline != null) {
                    LevelInfo info = getLevelInfo(floorPlanLevel, levels);
                    info.lines.addAll(Arrays.asList(outline));
                }
            } else if (product instanceof SStair) {
                SStair stair = (SStair) product;
                Double floorPlanLevel = new Double(absoluteZ);
                // Stair outlines come from the rendered triangles viewed along +z rather than from
                // a stored footprint.
                Point3d[] outline = getStairOutline(stair, floorPlanLevel.doubleValue(), offset);
                if (outline != null) {
                    LevelInfo info = getLevelInfo(floorPlanLevel, levels);
                    info.lines.addAll(Arrays.asList(outline));
                }
            } else if (product instanceof SSpace) {
                SSpace space = (SSpace) product;
                // Labels only single spaces, not space groups, from the chosen domain, and only if
                // at least one text row is configured.
                if (!space.isSpaceGroup() && //
                    (isArcSpaceAvailable && indModelDomain == BuildingIndustryDomains.ARCHITECTURE ||
                    !isArcSpaceAvailable) && allRefs.length > 0) {
                    row.clear();
                    getRows(product, allRefs, row);

                    // Block size in pixels of the 76-point measuring font: rows times line height
                    // by the widest row. It only serves as the box size passed to
                    // findLargestInscribedRectangle.
                    int textBlockHeight = (fm.getAscent() + fm.getDescent()) * row.size();
                    int textBlockWidth = 0;
                    for (String str : row) {
                        int strWidth = fm.stringWidth(str);
                        textBlockWidth = Math.max(textBlockWidth, strWidth);
                    }

                    // Find largest inscribed rectangle
                    Area area = LayoutPlugin.getArea(product);
                    Rectangle2D inscribed =
                        LayoutPlugin
                            .findLargestInscribedRectangle(area, textBlockWidth, textBlockHeight,
                                0.5, 0.5);
                    Rectangle2D r = area.getBounds2D();

                    // Fall back to the bounds when no inscribed rectangle was found
                    if (inscribed == null) {
                        inscribed = r;
                    }

                    // Now calculate size of the text block
                    double textSize =
                        Math.min(textSizeMax,
                            Math.max(textSizeMin,
                                Math.min(0.05 * r.getHeight(), //
                                    inscribed.getHeight() / row.size())));

                    // If no rows are non-blank the row loop adds nothing, so only a positive size
                    // with rows produces texts.
                    if (textSize > 0) {
                        double spaceLevel = absoluteZ;
                        Vector3d v = new Vector3d();
                        v.x = inscribed.getCenterX();
                        // Moves the first row up by half the block height. With 3 rows of size 300
                        // the rows sit at +300, 0 and -300 around the rectangle centre, so the
                        // block is vertically centred.
                        v.y = inscribed.getCenterY() + (textSize * 0.5 * (row.size() - 1));
                        // Raises texts 10 units above the level so they are not hidden by the
                        // footprint lines drawn exactly at the level.
                        v.z = spaceLevel + 10;
                        v.add(offset);
                        LevelInfo info = getLevelInfo(spaceLevel, levels);
                        for (String text : row) {
                            TextEntity text3D =
                                new TextEntity(text, textFont, textColor, textSize, 0, new Vector3d(
                                    0, 0, 1), new Vector3d(0, 1, 0), new Vector3d(v));
                            info.texts.add(text3D);

                            // Next
                            v.y -= textSize;
                        }
                    }
                }
            }
        }

        // Now the grids
        HashMap<Double, ArrayList<SGrid>> levelsToGrids = new HashMap<Double, ArrayList<SGrid>>();
        // Grids are grouped by the z of their global placement; this elevation is not snapped,
        // unlike product elevations.
        for (SGrid grid : m.findAll(SGrid.class)) {
            TransformationMatrix matrix = grid.getGlobalTransformation();
            Double floorPlanLevel = new Double(matrix.getLocation().z);

            // Add new floor level reference
            getLevelInfo(floorPlanLevel, levels);

            // Remember in which floor levels we have grids
            ArrayList<SGrid> entities = levelsToGrids.get(floorPlanLevel);
            if (entities == null) {
                entities = new ArrayList<SGrid>();
                levelsToGrids.put(floorPlanLevel, entities);
            }
            entities.add(grid);
        }

        if (!levelsToGrids.isEmpty()) {
            ArrayList<SGridAxis> axes = new ArrayList<SGridAxis>();

            // Sort currently known floor levels
            TreeSet<Double> sortedLevelsForGrid = new TreeSet<Double>(levelsToGrids.keySet());

            // Last floor level with grid axes
            Double lastLevelWithGrids = sortedLevelsForGrid.first();

            // Last user visible floor level with grid axes - check that the level is close enough
            Double lastShownFloorLevelWithGrids = lastLevelWithGrids;
            // If the lowest grid is within 2000 of the lowest floor, the -MAX_VALUE marker lets
            // the lowest floor pass the distance test. For example, with floors {0, 1500} and
            // grids only at 1500, floor 0 gets a copy of the 1500 grids.
            if (lastLevelWithGrids.doubleValue() - this.levels.first().doubleValue() < 2000) {
                lastShownFloorLevelWithGrids = -Double.MAX_VALUE;
            }

            // Walks all floors in ascending order, carrying forward the most recent floor that
            // owns grids.
            for (Double floorLevelDbl : this.levels) {

                // Do we have grids for this floor level?
                if (levelsToGrids.containsKey(floorLevelDbl)) {
                    lastLevelWithGrids = floorLevelDbl;
                }

                LevelInfo floorPlanLevel = getLevelInfo(floorLevelDbl, levels);

                // getLevelInfo never returns null, so this is true exactly when the floor owns its
                // own grids.
                boolean drawHere =
                    (floorPlanLevel != null && //
                    lastLevelWithGrids.equals(floorLevelDbl));

                // Repeats the last grids on floors more than 2000 above the last floor that showed
                // grids. For example, with floors {0, 3000, 6000} and grids only at 0, all three
                // floors get them, but with floors {0, 1000} floor 1000 does not.
                if (!drawHere) {
                    // If we don't yet have grid lines on this floor, but
                    // there are grids in the vicinity, we want to draw the grids.
                    if ((floorLevelDbl - lastShownFloorLevelWithGrids) > 2000)
                        drawHere = true;
                }

                // Get the list of grids for the floor
                if (drawHere) {
                    // Copies from lastLevelWithGrids but places everything at floorLevelDbl, so
                    // repeated grids sit flat on the current floor.
                    ArrayList<SGrid> grids = levelsToGrids.get(lastLevelWithGrids);
                    for (SGrid grid : grids) {
                        axes.clear();
                        grid.getAllAxes(axes);

                        addGridShapes(axes, floorPlanLevel, grid.getGlobalTransformation(),
                            floorLevelDbl, offset, gridTextColor);
                    }
                    // Remember this floor level to avoid drawing duplicate grids
                    lastShownFloorLevelWithGrids = floorLevelDbl;
                }
            }
        }

        // The shapes are rebuilt from the collected data before rendering settings and visibility
        // are applied to them.
        recreateShapes(levels, offset);
        // A null setting applies the footprint, grid and space-text settings all at once.
        updateRendering(null, false);

        // We are now up-to-date
        isUpToDate = true;

        // Make sure the right floors are shown from the state we were left in
        updateLevelRange(visible, getLevelsBetween(bottomLevel, topLevel));

        renderOnce();
        // Cleared only when the rebuild completes.
        updating = false;
    }

    /**
     * Adds each axis curve as consecutive point pairs, so n points give n - 1 segments. A
     * non-empty label is added at both curve ends if the configured grid text size is positive.
     */
    private void addGridShapes(ArrayList<SGridAxis> axes, LevelInfo floorPlanLevel,
        TransformationMatrix matrix, double floorPlanLevelDbl, Vector3d offset, Color3f gridTextColor)
    {
        double textSize = Java3dPlugin.getInstance().gridTextSize.getValue().doubleValue();
        Vector3d textDir2D = new Vector3d(0, 0, 1);
        for (SGridAxis axis : axes) {
            Point3d[] points = getFootPrintLines(axis, matrix, floorPlanLevelDbl, offset);
            // Draw grid lines
            if (points.length > 1) {
                for (int i = 0; i < points.length - 1; i++) {
                    floorPlanLevel.gridLines.add(points[i]);
                    floorPlanLevel.gridLines.add(points[i + 1]);
                }
            }
            // Draw text markers
            String axisName = trimOrEmpty(axis.getLabel());
            // Blank labels and a size of 0 skip the markers, and the grid lines are still drawn.
            if (axisName.length() > 0 && textSize > 0.0) {
                floorPlanLevel.gridTexts.add(new TextEntity(axisName, textFont, gridTextColor,
                    textSize, 0, textDir2D, new Vector3d(0, 1, 0), new Vector3d(points[0])));
                floorPlanLevel.gridTexts.add(new TextEntity(axisName, textFont, gridTextColor,
                    textSize, 0, textDir2D, new Vector3d(0, 1, 0), new Vector3d(
                        points[points.length - 1])));
            }
        }
    }

    /**
     * Returns the bucket for an elevation, creating it on first use. New levels are also added to
     * the sorted set, widen minLevel/maxLevel, and reset bottomLevel/topLevel to the full span.
     * Keys are compared as exact Double values, so 3000.0 and 3000.0001 become separate levels.
     */
    protected LevelInfo getLevelInfo(Double levelKey, HashMap<Double, LevelInfo> levels)
    {
        LevelInfo floorPlanLevel = levels.get(levelKey);

        if (floorPlanLevel == null) {
            // Never before floor level reference
            floorPlanLevel = new LevelInfo();
            levels.put(levelKey, floorPlanLevel);

            this.levels.add(levelKey);

            minLevel = Math.min(minLevel, levelKey.doubleValue());
            maxLevel = Math.max(maxLevel, levelKey.doubleValue());

            // Update minimum and maximum levels
            bottomLevel = minLevel;
            topLevel = maxLevel;
        }
        return floorPlanLevel;
    }

    private Point3d[] getStairOutline(SStair stair, double level, Vector3d offset)
    {
        // Outline points are searched in the stair's rendered triangles using +z as the viewing
        // direction.
        Point3d[] points =
            GeometryFactory.findOutlines(Java3dPlugin.getInstance().getSceneModel()
                .getTriangleIterator(stair), new Vector3d(0, 0, 1));
        if (points != null) {
            // The points are changed in place: their z is replaced by the floor level and the
            // scene offset is added.
            for (Point3d pt : points) {
                pt.z = level;
                pt.add(offset);
            }
        }
        return points;
    }

    /**
     * Works on a deep copy of the axis curve, so transforming and flattening never changes the
     * grid's stored curve.
     */
    protected Point3d[] getFootPrintLines(SGridAxis axis, TransformationMatrix matrix,
        double level, Vector3d offset)
    {
        Point[] points = GeomUtils.deepCopy(axis.curve.getOuterCurve());
        // Moves the axis from grid-local to global coordinates before its z is replaced by the
        // level.
        GeomUtils.transform(points, matrix);

        for (Point pt : points) {
            pt.z = level;
            pt.add(offset);
        }

        return points;
    }

    /**
     * Drops all levels and shapes, marks the data stale and unlocks; update() has to run again
     * before anything is shown.
     */
    public final void reset()
    {
        isUpToDate = false;
        levels.clear();
        lockFootprintsAction.setSelected(false);
        clearShapes();
        renderOnce();
    }

    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * Turns the footprint polygon into segment end point pairs: n points give 2(n - 1) entries,
     * e.g. p0,p1,p1,p2,p2,p3 for four points. The same Point3d objects are shared between pairs.
     */
    private static Point3d[] getProductOutline(SProduct product, double level, Vector3d offset)
    {
        Point3d[] points = getFootprint(product);
        if (points != null) {
            // We generate twice the size and pair up the points differently
            int outlineIndex = (points.length - 1) * 2;
            // At least two points are needed for one segment; otherwise null is returned and the
            // product adds no lines.
            if (outlineIndex >= 2) {
                for (int i = 0; i < points.length; i++) {
                    // The footprint points themselves are flattened to the level and shifted into
                    // scene coordinates.
                    points[i].z = level;
                    points[i].add(offset);
                }

                Point3d[] outline = new Point3d[outlineIndex];
                int index = 0;
                for (int i = 0; i < points.length - 1; i++) {
                    outline[index++] = points[i];
                    outline[index++] = points[i + 1];
                }
                return outline;
            }
        }
        return null;
    }

    public final double getBottomLevel()
    {
        return bottomLevel;
    }

    public final double getTopLevel()
    {
        return topLevel;
    }

    public final boolean isUpToDate()
    {
        return isUpToDate;
    }

    public final void resetUpToDate()
    {
        isUpToDate = false;
    }

    /**
     * Hides or shows every footprint regardless of level. When showing from a hidden state, the
     * sliders are re-synced from the levels now visible.
     */
    public final void setVisible(boolean visible)
    {
        if (!isFootprintsLocked()) {
            setVisibleImpl(visible);
            if (visible && this.visible != visible) {
                ArrayList<Double> levels = new ArrayList<Double>();
                getLevels(true, levels);
                updateLevelRange(visible, levels);
            }
        }
    }

    /**
     * Keeps the top slider at or above the bottom one. If they cross, the other model is moved to
     * match, which fires this method again with equal values, and that second call applies the
     * window. Slider windows are forced past the lock and do not write back into the models.
     */
    @Override
    public void stateChanged(ChangeEvent event)
    {
        int topLevelPct = topRangeModel.getValue();
        int bottomLevelPct = bottomRangeModel.getValue();

        if (topLevelPct < bottomLevelPct) {
            if (event.getSource() == topRangeModel) {
                bottomRangeModel.setValue(topLevelPct);
            } else {
                topRangeModel.setValue(bottomLevelPct);
            }
        } else {
            double topLevel = levelFromPercent(topLevelPct);
            double bottomLevel = levelFromPercent(bottomLevelPct);
            applyVisibility(bottomLevel, topLevel, true, true, false, true);
        }
    }

    private double levelFromPercent(int value)
    {
        // Inverse of updateRangeModel, e.g. 33 percent of the span 0..9000 gives 2970.
        return ((value / 100.0) * (maxLevel - minLevel)) + minLevel;
    }

    /**
     * Shows or hides the given levels and moves the sliders to their extremes; a locked node
     * ignores the call.
     */
    public final void setLevelsVisible(Collection<Double> levels, boolean visible)
    {
        if (!isFootprintsLocked()) {
            setLevelsVisibleImpl(levels, visible);
            updateLevelRange(visible, levels);
        }
    }

    /**
     * Re-applies the visible-level selection after a toggle turns a layer on. With no visible
     * levels it shows the last bottom..top range instead, and then the visible argument is not
     * used.
     */
    void applyLevelVisibility(boolean visible)
    {
        ArrayList<Double> levels = new ArrayList<Double>();
        getLevels(true, levels);
        if (levels.isEmpty()) {
            setVisible(bottomLevel, topLevel, true);
        } else {
            setLevelsVisible(levels, visible);
        }
    }

    /**
     * Shows the window and passes updateFootprint true, unlike the three-argument overload, which
     * passes false.
     */
    public final void setVisible(double bottom, double top)
    {
        applyVisibility(bottom, top, true, true, true, false);
    }

    public final void setVisible(double bottom, double top, boolean visible)
    {
        applyVisibility(bottom, top, visible, false, true, false);
    }

    public final void setVisible(Collection<? extends IComponent> components, boolean visible)
    {
        setComponentsVisible(components, visible, false);
    }

    public final void setVisible(IComponent component, boolean visible)
    {
        setComponentVisible(component, visible, false);
    }

    /**
     * The overloads without a flag show the components and pass true for the floor plan flag.
     */
    public final void setVisible(Collection<? extends IComponent> components)
    {
        setComponentsVisible(components, true, true);
    }

    public final void setVisible(IComponent component)
    {
        setComponentVisible(component, true, true);
    }

    /**
     * Shows the floor of a component: an entity inside a storey is replaced by its first
     * containing storey. Then the window is the storey's bottom elevation plus or minus TOLERANCE,
     * or else the low z of the component's bounds plus or minus TOLERANCE.
     */
    private void setComponentVisible(IComponent component, boolean visible, boolean showFloorPlan)
    {
        // Use the containing storey when there is one
        if (component instanceof Entity) {
            SortedSet<?> containingStoreys =
                ((Entity) component).getRelated(SContains.class, false, SBuildingStorey.class);
            if (!containingStoreys.isEmpty()) {
                component = (IComponent) containingStoreys.first();
            }
        }
        if (component instanceof SBuildingStorey) {
            double zVal = ((SBuildingStorey) component).bottomElevation.getDoubleValue();
            applyVisibility(zVal - TOLERANCE, zVal + TOLERANCE, visible, showFloorPlan, true, false);
        } else {
            ModelSearchTreePlugin searchPlugin = ModelSearchTreePlugin.getInstance();
            Point3d p = new Point3d();
            searchPlugin.getBounds(component, p, null);
            applyVisibility(p.z - TOLERANCE, p.z + TOLERANCE, visible, showFloorPlan, true, false);
        }
    }

    /**
     * Elevation used to group products by floor. Storeys give their bottom elevation. Other
     * entities give the rounded low z of their bounds, snapped to their storey's elevation when
     * within 5000 (TOLERANCE * 10). For example, a wall at 3150.4 on a storey at 3000 gives 3000.
     */
    public static double getElevation(SEntity entity)
    {
        if (entity instanceof SBuildingStorey) {
            return QtoUtils.getBottomElevation(entity, false);
        }
        Point3d lowPoint = new Point3d();
        ModelSearchTreePlugin.getInstance().getBounds(entity, lowPoint, null);
        double productZ = Math.round(lowPoint.z);

        // Check if entity's bottom is closer to a floor level elevation
        SEntity containingFloor = ConstructionUtils.getStoreyObject(entity);
        if (containingFloor instanceof SBuildingStorey) {
            double floorElevation = QtoUtils.getBottomElevation((SBuildingStorey) containingFloor, false);
            if (Math.abs(floorElevation - productZ) < TOLERANCE * 10) {
                // Snap to the storey elevation
                productZ = floorElevation;
            }
        }
        return productZ;
    }

    /**
     * Shows the band from the lowest to the highest component elevation, widened by TOLERANCE,
     * e.g. elevations 0 and 3000 give -500 to 3500. Elements that are not SEntity are ignored.
     */
    private void setComponentsVisible(Collection<? extends IComponent> components, boolean visible,
        boolean showFloorPlan)
    {
        if (!components.isEmpty() && !isFootprintsLocked()) {
            double zMin = Double.MAX_VALUE;
            double zMax = -Double.MAX_VALUE;
            for (Object o : components) {
                if (o instanceof SEntity) {
                    final SEntity entity = (SEntity) o;
                    double productZ = getElevation(entity);
                    zMin = Math.min(zMin, productZ);
                    zMax = Math.max(zMax, productZ);
                }
            }
            applyVisibility(zMin - TOLERANCE, zMax + TOLERANCE, visible, showFloorPlan, true, false);
        }
    }

    /**
     * Doors use the door polygon and fall back to the layout footprint. Walls and spaces use the
     * layout footprint, and any other product gives null.
     */
    public static Point3d[] getFootprint(SProduct product)
    {
        Point[] points = null;
        if (product instanceof SDoor) {
            SDoor door = (SDoor) product;
            points = FootprintFactory.createDoorPolygon(door);
            if (points == null)
                points = LayoutPlugin.getFootprintCopy(door);
        } else if (product instanceof SWall || product instanceof SSpace) {
            points = LayoutPlugin.getFootprintCopy(product);
        }
        return points;
    }

    private static String trimOrEmpty(String str)
    {
        return str != null ? str.trim() : "";
    }

    /**
     * Appends one row per property reference whose trimmed value is non-empty, in reference order,
     * so rows can be fewer than references.
     */
    public static final void getRows(final Entity entity, final PropertyReference[] allRefs,
        ArrayList<String> rows)
    {
        for (int i = 0; i < allRefs.length; i++) {
            final String value = trimOrEmpty(allRefs[i].getStringValue(entity));
            if (value.length() > 0) {
                rows.add(value);
            }
        }
    }

    /**
     * Gives up to three references from the three space row settings, in order, keeping only rows
     * that are enabled and parse to a reference.
     */
    public static PropertyReference[] getPropertyReferences()
    {
        ArrayList<PropertyReference> result = new ArrayList<PropertyReference>();
        Java3dPlugin plugin = Java3dPlugin.getInstance();
        StringSetting[] rows = new StringSetting[] { plugin.spaceRow1, plugin.spaceRow2, plugin.spaceRow3 };
        for (StringSetting row : rows) {
            if (isRowEnabled(row)) {
                PropertyReference ref = getPropertyReference(row);
                if (ref != null) {
                    result.add(ref);
                }
            }
        }
        return result.toArray(new PropertyReference[result.size()]);
    }

    public static boolean isRowEnabled(StringSetting row)
    {
        final String value = row.getValue();
        // A row setting stores an enabled flag as its first character, 't' or 'f', followed by the
        // serialized reference; only 't' counts as enabled.
        return value != null && value.length() > 0 && value.charAt(0) == 't';
    }

    public static PropertyReference getPropertyReference(StringSetting row)
    {
        String value = row.getValue();
        if (value != null && value.length() > 0) {
            // The flag is removed only if present, so a value without the 't'/'f' prefix is parsed
            // whole.
            if (value.charAt(0) == 't' || value.charAt(0) == 'f') {
                value = value.substring(1);
            }
            return PropertyReferenceSerializer.getPropertyReference(value);
        }
        return null;
    }

    public static void setValue(boolean selected, PropertyReference propRef, StringSetting row)
    {
        // Writes the flag and the serialized reference together, and only when this changes the
        // stored value, which avoids needless setting change events.
        final String value = (selected ? "t" : "f") + PropertyReferenceSerializer.toXmlString(propRef);
        if (!value.equals(row.getValue())) {
            row.setValue(value);
        }
    }

    /**
     * Applies a changed setting. Null means reapply footprint, grid and space-text rendering all
     * together; a specific setting only reapplies its own group. Nothing is done while no model is
     * loaded.
     */
    public final void updateRendering(Setting setting, boolean isDefault)
    {
        ProductModelHandlingPlugin modelPlugin = ProductModelHandlingPlugin.getInstance();
        if (modelPlugin.getCurrentModel() == null)
            return;

        Java3dPlugin plugin = Java3dPlugin.getInstance();
        // Keep the toggles in sync with the settings
        if (setting == plugin.showFootprintLines) {
            toggleFootprintsAction.setSelected(plugin.showFootprintLines.getValue(isDefault));
        } else if (setting == plugin.showGridLines) {
            toggleGridsAction.setSelected(plugin.showGridLines.getValue(isDefault));
        } else if (setting == plugin.showSpaceText) {
            toggleSpaceInfosAction.setSelected(plugin.showSpaceText.getValue(isDefault));
        }

        // Footprint lines
        if (setting == null || setting == plugin.showFootprintLines
            || setting == plugin.footprintLineColor || setting == plugin.footprintLineThickness
            || setting == plugin.footprintLineTransparency) {
            setFootprintRendering(plugin.showFootprintLines.getValue(isDefault),
                plugin.footprintLineColor.getValue(isDefault),
                plugin.footprintLineThickness.getValue(isDefault).intValue(),
                plugin.footprintLineTransparency.getValue(isDefault).intValue());
        }

        // Grid lines
        if (setting == null || setting == plugin.showGridLines
            || setting == plugin.gridTextColor
            || setting == plugin.gridLineColor
            || setting == plugin.gridLineThickness
            || setting == plugin.gridLineTransparency
            || setting == plugin.gridTextSize) {
            setGridRendering(plugin.showGridLines.getValue(isDefault),
                plugin.gridTextColor.getValue(isDefault),
                plugin.gridLineColor.getValue(isDefault),
                plugin.gridLineThickness.getValue(isDefault).intValue(),
                plugin.gridLineTransparency.getValue(isDefault).intValue());
        }

        // Space information text
        if (setting == null || setting == plugin.showSpaceText
            || setting == plugin.textColor) {
            spaceInfoRendering(plugin.showSpaceText.getValue(isDefault),
                plugin.textColor.getValue(isDefault));
        }

        // Row choice and grid text size are baked into the texts built by update(), so they need a
        // full rebuild. In SafeMode the text colours need one too, according to the existing
        // comment.
        if (!isDefault) {
            // Update footprints for certain settings
            if (setting == plugin.spaceRow1
                || setting == plugin.spaceRow2
                || setting == plugin.spaceRow3
                || setting == plugin.gridTextSize) {
                update();
                // In safe mode, the nodes are recreated to get the new colors
            } else if (plugin.getEngine().getMode() == Engine.Mode.SafeMode
                && (setting == plugin.gridTextColor || setting == plugin.textColor)) {
                update();
            }
        }
    }

    /**
     * Syncs the three toggles with their current setting values. With isDefault it reapplies all
     * rendering; otherwise, if the node is visible, it re-applies the level selection.
     */
    public void resetToggles(boolean isDefault)
    {
        Java3dPlugin plugin = Java3dPlugin.getInstance();
        toggleFootprintsAction.setSelected(plugin.showFootprintLines.getValue());
        toggleGridsAction.setSelected(plugin.showGridLines.getValue());
        toggleSpaceInfosAction.setSelected(plugin.showSpaceText.getValue());
        if (isDefault) {
            updateRendering(null, false);
        } else {
            if (isVisible()) {
                applyLevelVisibility(true);
            }
        }
    }

    public AbstractToggleAction getToggleSpaceInfosAction()
    {
        return toggleSpaceInfosAction;
    }

    public AbstractToggleAction getToggleGridsAction()
    {
        return toggleGridsAction;
    }

    public AbstractToggleAction getToggleFootprintsAction()
    {
        return toggleFootprintsAction;
    }

    public AbstractToggleAction getLockFootprintsAction()
    {
        return lockFootprintsAction;
    }

    public DefaultBoundedRangeModel getBottomRangeModel()
    {
        return bottomRangeModel;
    }

    public DefaultBoundedRangeModel getTopRangeModel()
    {
        return topRangeModel;
    }

}
