/*
 * Builds and keeps a Java 3D subgraph that draws footprint lines, grid lines and their text labels
 * for each level, all under one root branch group. recreateShapes rebuilds the whole subgraph from
 * the level data: a level switch keyed by level value holds, for each level, a node-key switch
 * with four children (footprint lines, footprint texts, grid lines, grid texts), and everything
 * sits inside a transform that shifts by the negated offset. The visibility methods then toggle
 * entries of these switches, and they call the inherited update first when asked to show something
 * before any shapes exist. The line and grid appearances are built once in the constructor with
 * write capabilities, so the rendering setters change width, color and transparency in place
 * without rebuilding geometry.
 */
package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.java3dplugin.nodes.ObjectSwitch;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.SortedSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Node;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Scene graph node that contains the rendered footprint shapes.
 */
@ExtensionInterface
final class Java3dFootprintNode extends FootprintNode {
    /**
     * This one Appearance instance is passed to every footprint line shape at every level, so a
     * later change to its attributes affects all levels at once.
     */
    private final Appearance lineAppearance = new Appearance();
    /**
     * Starts at transparency 0, which is fully opaque; setFootprintRendering later overwrites the
     * value with a percentage divided by 100.
     */
    private final TransparencyAttributes lineTransparency = new TransparencyAttributes(TransparencyAttributes.NICEST, 0);
    /**
     * Width 1, a solid pattern and antialiasing on; setFootprintRendering changes only the width
     * afterwards.
     */
    private final LineAttributes lineAttributes = new LineAttributes(1, LineAttributes.PATTERN_SOLID, true);
    private final ColoringAttributes lineColoring = new ColoringAttributes();
    /**
     * Grid lines get their own appearance, so their color, width and transparency are set apart
     * from the footprint lines.
     */
    private final Appearance gridAppearance = new Appearance();
    private final TransparencyAttributes gridTransparency = new TransparencyAttributes(TransparencyAttributes.NICEST, 0);
    private final LineAttributes gridAttributes = new LineAttributes(1, LineAttributes.PATTERN_SOLID, true);
    private final ColoringAttributes gridColoring = new ColoringAttributes();
    /**
     * The only node handed out by getNode; its children are replaced on every rebuild, which is
     * why it needs the children read, write and extend capabilities and may be detached.
     */
    private final BranchGroup rootGroup = new BranchGroup();
    /**
     * Null until recreateShapes finds at least one level, and reset to null by clearShapes; every
     * visibility method checks it before touching switches.
     */
    private ObjectSwitch<Double> levelSwitch = null;

    public Java3dFootprintNode() {
        super();

        // Capabilities have to be set before the group goes live, otherwise removeAllChildren and
        // addChild in recreateShapes would fail once the group is attached to a scene.
        rootGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        rootGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        rootGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        rootGroup.setCapability(BranchGroup.ALLOW_DETACH);
        rootGroup.setPickable(true);

        // One RenderingAttributes object is shared by both appearances.
        RenderingAttributes attributes = new RenderingAttributes();

        // These write capabilities let setFootprintRendering change width, color and transparency
        // while the shapes that use this appearance are live.
        lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
        lineColoring.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        lineTransparency.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);

        // Set up the appearance for the lines.
        lineAppearance.setTransparencyAttributes(lineTransparency);
        lineAppearance.setLineAttributes(lineAttributes);
        lineAppearance.setColoringAttributes(lineColoring);
        lineAppearance.setRenderingAttributes(attributes);

        // Same write capabilities for the grid attributes, used by setGridRendering.
        gridAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
        gridColoring.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        gridTransparency.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);

        // Set up the appearance for the grid lines.
        gridAppearance.setTransparencyAttributes(gridTransparency);
        gridAppearance.setLineAttributes(gridAttributes);
        gridAppearance.setColoringAttributes(gridColoring);
        gridAppearance.setRenderingAttributes(attributes);
    }

    /**
     * Returns the Java3D node associated with this PMI node.
     *
     * @return the Java3D node
     */
    @Override
    public Object getNode() {
        // Callers receive the root branch group typed as Object and have to cast it to a Java 3D
        // node.
        return rootGroup;
    }

    /**
     * LineArray draws each consecutive pair of points as one segment, so four points give two
     * segments. A null or empty list yields an empty, non-pickable, compiled group, so the
     * caller's switch still gets a child in this slot and the slot order stays fixed.
     */
    private static Node createLineShape(ArrayList<Point3d> points, Appearance appearance) {
        if (points == null || points.isEmpty()) {
            BranchGroup empty = new BranchGroup();
            empty.setPickable(false);
            empty.compile();
            return empty;
        }

        Point3d[] coordinates = points.toArray(new Point3d[points.size()]);
        LineArray lineArray = new LineArray(coordinates.length, LineArray.COORDINATES);
        lineArray.setCapability(18);
        lineArray.setCapability(8);
        lineArray.setCapability(17);
        lineArray.setCapability(0);
        lineArray.setCapability(4);
        lineArray.setCoordinates(0, coordinates);
        Shape3D shape = new Shape3D(lineArray, appearance);
        shape.setCapability(12);
        shape.setCapability(5);
        shape.setCapability(3);
        shape.setCapability(11);
        return shape;
    }

    /**
     * Each text entity becomes one CachedText2D child. A null or empty list gives an empty group,
     * so the switch slot is still filled, and the group is not pickable so labels never catch
     * picks.
     */
    private static Node createTextGroup(ArrayList<TextEntity> textList) {
        BranchGroup group = new BranchGroup();
        group.setPickable(false);
        if (textList != null && !textList.isEmpty()) {
            for (TextEntity entity : textList) {
                group.addChild(new CachedText2D(entity));
            }
        }
        // Compiled once because nothing is added to the group after this point.
        group.compile();
        return group;
    }

    /**
     * Rebuilds from scratch. The inherited sorted levels set drives the iteration, and each
     * level's data is looked up in levelsInfo, so levelsInfo needs an entry for every level. With
     * no levels the root stays empty, levelSwitch keeps its previous value and the node is still
     * marked up to date.
     */
    @Override
    protected void recreateShapes(HashMap<Double, FootprintNode.LevelInfo> levelsInfo,
                                  Vector3d offset) {
        // Clear the old footprint node and recreate it from the temporary sources
        rootGroup.removeAllChildren();

        if (!levels.isEmpty()) {
            // Keyed by the level values themselves, so the visibility methods can address levels
            // by their value.
            levelSwitch = new ObjectSwitch(levels);
            levelSwitch.setPickable(true);

            for (Double levelValue : levels) {
                // Children are added in a fixed order (footprint lines, footprint texts, grid
                // lines, grid texts); setNodeKeyVisible addresses them through NodeKey.
                ObjectSwitch<FootprintNode.NodeKey> nodeSwitch =
                        new ObjectSwitch<FootprintNode.NodeKey>(FootprintNode.NodeKey.values());
                nodeSwitch.setPickable(true);
                FootprintNode.LevelInfo levelLines = levelsInfo.get(levelValue);
                nodeSwitch.addChild(createLineShape(levelLines.getLines(), lineAppearance));
                nodeSwitch.addChild(createTextGroup(levelLines.getTexts()));
                nodeSwitch.addChild(createLineShape(levelLines.getGridLines(), gridAppearance));
                nodeSwitch.addChild(createTextGroup(levelLines.getGridTexts()));
                levelSwitch.addChild(nodeSwitch);
            }
            // Every level starts hidden; levels appear only through the setVisible methods.
            levelSwitch.setAllVisible(false);
            // Display nodes with current set of configuration variables
            Vector3d invOffset = new Vector3d(offset);
            invOffset.negate();
            Transform3D trans = new Transform3D();
            trans.set(invOffset);
            TransformGroup tgroup = new TransformGroup(trans);
            tgroup.addChild(levelSwitch);
            // Java 3D only accepts a BranchGroup as a new child of a live group, so the transform
            // is wrapped in one before it is added to the root.
            BranchGroup footprintGroup = new BranchGroup();
            Java3dUtils.setGroupCapabilities(footprintGroup);
            footprintGroup.addChild(tgroup);
            rootGroup.addChild(footprintGroup);
        }
        // Marks the inherited flag so the shapes are not rebuilt again until something invalidates
        // them.
        isUpToDate = true;
    }

    /**
     * Applies one key to every level's node switch, so hiding grid lines, for example, hides them
     * at all levels. Nothing happens while no shapes exist.
     */
    private void setNodeKeyVisible(FootprintNode.NodeKey lineType, boolean visible) {
        if (levelSwitch != null && !levels.isEmpty()) {
            Enumeration objectSwitches = levelSwitch.getAllChildren();
            while (objectSwitches.hasMoreElements()) {
                ObjectSwitch<FootprintNode.NodeKey> nodeSwitch =
                        (ObjectSwitch<FootprintNode.NodeKey>) objectSwitches.nextElement();
                nodeSwitch.setVisible(lineType, visible);
            }
        }
    }

    /**
     * When asked to show levels before any shapes exist, update runs first. Only the listed levels
     * change; the others keep their state.
     */
    @Override
    protected void setLevelsVisibleImpl(Collection<Double> levels, boolean visible) {
        // If tries to set visible but not visible at all then update first.
        if (visible && levelSwitch == null) {
            visible = true;
            update();
        }
        if (levelSwitch != null && !this.levels.isEmpty()) {
            levelSwitch.setVisible(levels, visible);
        }
    }

    /**
     * Adds to the caller's collection each level whose current visibility equals the flag; with no
     * shapes nothing is added.
     */
    @Override
    public void getLevels(boolean visible, Collection<Double> levels) {
        if (levelSwitch != null && !this.levels.isEmpty()) {
            for (Double levelVal : this.levels) {
                if (levelSwitch.isVisible(levelVal) == visible) {
                    levels.add(levelVal);
                }
            }
        }
    }

    /**
     * Shows or hides every level at once, running update first when showing before any shapes
     * exist.
     */
    @Override
    protected void setVisibleImpl(boolean visible) {
        // If tries to set visible but not visible at all then update first.
        if (levelSwitch == null && visible) {
            update();
        }
        if (levelSwitch != null && !this.levels.isEmpty()) {
            levelSwitch.setAllVisible(visible);
        }
    }

    /**
     * Maps a height range onto stored levels: from the first level at or above bottom up to, but
     * not including, the first level above top. With levels {0, 3, 6, 9}, bottom 2 and top 7,
     * mostBottomLevel becomes 3 and mostTopLevel 9, so levels 3 and 6 are affected. With exclusive
     * the one-argument setVisible is used; otherwise the given visibility is applied to just those
     * levels.
     */
    @Override
    protected void setVisibleImpl(double bottom, double top, boolean visible, boolean exclusive) {
        // If tries to set visible but not visible at all then update first.
        if (visible && levelSwitch == null) {
            update();
        }
        // Stored even when the range turns out invalid, so the inherited fields always hold the
        // last request.
        this.bottomLevel = bottom;
        this.topLevel = top;

        // The negated comparison also catches NaN bounds; an inverted or NaN range, missing shapes
        // or no levels hides every level.
        if (levelSwitch == null || levels.isEmpty() || !(this.bottomLevel <= topLevel)) {
            if (levelSwitch != null) {
                levelSwitch.setAllVisible(false);
            }
            return;
        }

        // Compute the levels between the given levels. Take all levels that are above 'bottom' or
        // at 'bottom' up to levels that are above 'top'.
        Double bottomValue = new Double(bottomLevel);
        Double topValue = new Double(topLevel);
        Double mostBottomLevel = null;
        Double mostTopLevel = null;

        // The levels set iterates in ascending order, so the first match found is the lowest.
        // Because of the else-if, the level that becomes mostBottomLevel is never also tested
        // against top.
        for (Double level : levels) {
            if (mostBottomLevel == null && bottomValue <= level) {
                mostBottomLevel = level;
            } else if (mostTopLevel == null && topValue < level) {
                mostTopLevel = level;
            }
        }
        // When no level lies above top, for example levels {0, 3} with bottom 2 and top 5, the
        // range runs on to the highest level.
        if (mostBottomLevel == null || mostTopLevel == null || !(mostBottomLevel <= mostTopLevel)) {
            // Can't use a subset, just show all levels from the bottom level.
            if (mostBottomLevel != null) {
                // tailSet includes mostBottomLevel and every level above it.
                SortedSet<Double> set = levels.tailSet(mostBottomLevel);
                if (exclusive) {
                    levelSwitch.setVisible(set);
                } else {
                    levelSwitch.setVisible(set, visible);
                }
            }
        } else {
            // Show the given mapped levels.
            SortedSet<Double> subSet = levels.subSet(mostBottomLevel, mostTopLevel);
            if (exclusive) {
                levelSwitch.setVisible(subSet);
            } else {
                levelSwitch.setVisible(subSet, visible);
            }
        }
    }

    /**
     * Drops the subgraph and the switch, so the visibility calls do nothing until the shapes are
     * recreated.
     */
    @Override
    protected void clearShapes() {
        rootGroup.removeAllChildren();
        levelSwitch = null;
    }

    /**
     * Transparency arrives as a percentage and is mapped to 0.0 to 1.0, so 25 becomes 0.25. Since
     * the attributes are shared, all levels change at once.
     */
    @Override
    protected void setFootprintRendering(boolean visible,
                                         Color color,
                                         int lineWidth,
                                         int transparency) {
        setNodeKeyVisible(FootprintNode.NodeKey.FootprintLine, visible);
        lineColoring.setColor(new Color3f(color));
        lineAttributes.setLineWidth(lineWidth);
        lineTransparency.setTransparency((float) transparency / 100f);
    }

    /**
     * Toggles both the grid lines and the grid texts together, then updates the shared grid
     * attributes with the same percentage-to-fraction mapping as the footprint lines.
     */
    @Override
    protected void setGridRendering(boolean visible,
                                    Color lineColor,
                                    Color textColor,
                                    int lineWidth,
                                    int transparency) {
        setNodeKeyVisible(FootprintNode.NodeKey.GridLine, visible);
        setNodeKeyVisible(FootprintNode.NodeKey.GridText, visible);
        gridColoring.setColor(new Color3f(textColor));
        gridAttributes.setLineWidth(lineWidth);
        gridTransparency.setTransparency((float) transparency / 100f);
    }

    /**
     * Only the SpaceInfo entries are toggled; the color argument is not applied here.
     */
    @Override
    protected void spaceInfoRendering(boolean visible,
                                      Color color) {
        setNodeKeyVisible(FootprintNode.NodeKey.SpaceInfo, visible);
    }
}
