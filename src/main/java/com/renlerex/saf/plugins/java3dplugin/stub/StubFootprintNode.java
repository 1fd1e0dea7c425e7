/*
 * Fills in the footprint node's hooks with empty bodies, so no shapes, levels or rendering state
 * ever exist. Visibility, level, shape and rendering calls change nothing, and getNode returns
 * null. Callers of getLevels get their collection back untouched.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;

import javax.vecmath.Vector3d;

@ExtensionInterface
final class StubFootprintNode extends FootprintNode {

    @Override
    public Object getNode() {
        // No scene graph object stands behind this node, so anything that asks for one gets null.
        return null;
    }

    @Override
    protected void setVisibleImpl(final boolean visible) {
    }

    @Override
    protected void setLevelsVisibleImpl(final Collection<Double> levels, final boolean visible) {
    }

    /**
     * The levels collection is not touched, so it holds only what the caller put in, and it stays
     * empty if it started empty. onlyVisible has no effect.
     */
    @Override
    public void getLevels(boolean onlyVisible, Collection<Double> levels) {
    }

    @Override
    protected void setVisibleImpl(final double minElevation,
                                  final double maxElevation,
                                  final boolean visible,
                                  final boolean refreshIfAlreadyVisible) {
    }

    /**
     * The footprints map and position are ignored and nothing is stored, so later visibility or
     * rendering calls have no shapes to act on.
     */
    @Override
    protected void recreateShapes(final HashMap<Double, FootprintNode.LevelInfo> footprints,
                                  final Vector3d position) {
    }

    @Override
    protected void clearShapes() {
    }

    @Override
    protected void setFootprintRendering(final boolean on,
                                         final Color fillColor,
                                         final int rendering,
                                         final int transparency) {
    }

    @Override
    protected void setGridRendering(final boolean on,
                                    final Color gridColor,
                                    final Color gridCornerColor,
                                    final int gridStepSize,
                                    final int transparency) {
    }

    @Override
    protected void spaceInfoRendering(final boolean visible, final Color color) {
    }

}
