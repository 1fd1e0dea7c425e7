/*
 * Measures a component's footprint against a table of depths and minimum widths, and reports a
 * result when the recess is too narrow. check reads the footprint and gets width and depth from
 * measure. It then scans the table for the deepest row that the depth exceeds, and calls report if
 * the width falls short of that row's width. measure projects the footprint's vertices onto the
 * direction of the segment from findFacade. findFacade takes the longest bounding-rectangle side
 * among the walls found by the entity's bounds. When no wall with a footprint is found, measure
 * uses the footprint's own bounding rectangle instead.
 */
package com.renlerex.smc.rule.rule242;

import com.renlerex.geometry.linearalgebra.Vector2d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.Rectangle2d;
import com.renlerex.geometry.primitive2d.Segment2d;
import com.renlerex.smc.api.checking.ParameterTable;
import com.renlerex.smc.api.checking.Result;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.model.entities.Wall;
import com.renlerex.smc.api.units.UnitService;

import java.text.Format;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;

/**
 * Checks a recess in the building envelope against the recess table of
 * {@link BuildingEnvelopeRule}: each row gives a depth and the width that a recess deeper than it
 * must at least have. The recess is the component's footprint; its width is measured along the
 * facade, given by the longest side of the nearest wall, and its depth across it. Without a wall,
 * the footprint's minimum bounding rectangle gives the longer side as width and the shorter as
 * depth. Lengths are in metres.
 */
final class RecessChecker
{
    private final BuildingEnvelopeRule rule;

    RecessChecker(BuildingEnvelopeRule rule)
    {
        this.rule = rule;
    }

    void check(Entity entity)
    {
        Area footprint = rule.getContext().getFootprintService().getArea(entity);
        // With no footprint, or an empty one, nothing is measured and no result is created.
        if (footprint == null || footprint.isEmpty())
        {
            return;
        }
        double[] widthAndDepth = measure(entity, footprint);
        double width = widthAndDepth[0];
        double depth = widthAndDepth[1];

        // The deepest exceeded row sets the requirement.
        double exceededDepth = -1.0;
        double requiredWidth = 0.0;
        UnitService unitService = rule.getContext().getUnitService();
        ParameterTable table = rule.recessPropertiesTable.getValue();
        List<PropertyType> types = rule.recessPropertiesTable.getColumnPropertyTypes();
        // Rows are read in table order, but order does not matter because only the deepest
        // exceeded row is kept.
        for (int row = 0; row < table.getRowCount(); row++)
        {
            Object depthCell = table.getValueAt(row, 0);
            Object widthCell = table.getValueAt(row, 1);
            // Only rows whose two cells are both strings are read; cells of any other type skip
            // the row.
            if (!(depthCell instanceof String) || !(widthCell instanceof String))
            {
                continue;
            }
            try
            {
                // Each cell is parsed with its own column's property type; a parse result that is
                // not a Number throws ClassCastException, which the catch below swallows with the
                // row.
                double rowDepth = ((Number) unitService.parse(types.get(0), depthCell.toString())).doubleValue();
                double rowWidth = ((Number) unitService.parse(types.get(1), widthCell.toString())).doubleValue();
                // The depth must be strictly greater than the row's depth. Example: with rows
                // (1.0, 2.0) and (2.0, 3.0), a depth of 2.5 exceeds both, the larger is 2.0, so
                // the width must reach 3.0. A depth of exactly 2.0 exceeds only the first row, so
                // 2.0 is required.
                if (depth > rowDepth && rowDepth > exceededDepth)
                {
                    exceededDepth = rowDepth;
                    requiredWidth = rowWidth;
                }
            }
            catch (ParseException | RuntimeException e)
            {
                // A row that cannot be read sets no requirement.
            }
        }
        // exceededDepth stays below zero when no row was exceeded, or when only rows with negative
        // depths were, and then nothing is reported; a width equal to the requirement passes.
        if (exceededDepth >= 0.0 && width < requiredWidth)
        {
            report(entity, width, depth, exceededDepth, requiredWidth);
        }
    }

    private double[] measure(Entity entity, Area footprint)
    {
        Segment2d facade = findFacade(entity);
        if (facade == null)
        {
            Rectangle2d box = footprint.getMinimumBoundingRectangle();
            return new double[] { box.getLongerRectangleSegmentLength(),
                box.getShorterRectangleSegmentLength() };
        }
        double dx = facade.getEndPoint().getX() - facade.getStartPoint().getX();
        double dy = facade.getEndPoint().getY() - facade.getStartPoint().getY();
        double length = Math.hypot(dx, dy);
        dx /= length;
        dy /= length;
        double minAlong = Double.POSITIVE_INFINITY;
        double maxAlong = Double.NEGATIVE_INFINITY;
        double minAcross = Double.POSITIVE_INFINITY;
        double maxAcross = Double.NEGATIVE_INFINITY;
        for (Vector2d vertex : footprint.getVertices())
        {
            // along is the projection onto the facade direction and across the projection onto its
            // left normal (-dy, dx). Example: a facade from (0,0) to (5,0) gives (1,0), and the
            // vertices (1,0), (4,0), (4,1.5), (1,1.5) give along 1 to 4 and across 0 to 1.5, so
            // the width is 3 and the depth 1.5.
            double along = vertex.getX() * dx + vertex.getY() * dy;
            double across = -vertex.getX() * dy + vertex.getY() * dx;
            minAlong = Math.min(minAlong, along);
            maxAlong = Math.max(maxAlong, along);
            minAcross = Math.min(minAcross, across);
            maxAcross = Math.max(maxAcross, across);
        }
        // Only extents are returned, so the facade's position plays no part, just its direction.
        return new double[] { maxAlong - minAlong, maxAcross - minAcross };
    }

    private Segment2d findFacade(Entity entity)
    {
        // Walls are gathered by the entity's bounds with no further filtering; walls without a
        // footprint are ignored below.
        Collection<Wall> walls = rule.getContext().getSearchService()
            .searchWithEntityBounds(entity, EntityFilter.ACCEPT_ALL, Wall.class);
        Segment2d longest = null;
        for (Wall wall : walls)
        {
            Area wallFootprint = rule.getContext().getFootprintService().getArea(wall);
            if (wallFootprint != null && !wallFootprint.isEmpty())
            {
                // Each wall contributes only the longer side of its minimum bounding rectangle.
                Segment2d side = wallFootprint.getMinimumBoundingRectangle().getLongerRectangleSegment();
                // With equal lengths, the side found first is kept.
                if (longest == null || side.length() > longest.length())
                {
                    longest = side;
                }
            }
        }
        return longest;
    }

    private void report(Entity entity, double width, double depth, double exceededDepth,
        double requiredWidth)
    {
        Format lengthFormat = rule.getContext().getUnitService().getFormat(PropertyType.Length);
        String name = rule.getContext().getDisplayNameService().getDisplayName(entity.getUUID());
        // The key is the entity's UUID followed by RECESS, so the result key for a given entity is
        // the same on every check.
        Result result = rule.getContext().getResultService()
            .createResult(entity.getUUID().toString() + "RECESS");
        result.setName(rule.getString("Result.RecessTooNarrow.Name", name));
        // The arguments follow the name in this order: measured depth, exceeded row depth,
        // measured width, required width, each formatted with the unit service's length format.
        result.setDescription(rule.getString("Result.RecessTooNarrow.Description", name,
            lengthFormat.format(depth), lengthFormat.format(exceededDepth),
            lengthFormat.format(width), lengthFormat.format(requiredWidth)));
        result.addInvolvedEntity(entity);
        result.getVisualization().addEntity(entity, 0.7);
    }
}
