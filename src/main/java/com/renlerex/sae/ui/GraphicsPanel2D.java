/*
 * Collects drawing items, each with its bounds in model coordinates, and paints them scaled to fit
 * the panel with y pointing up. Every add method turns points into a shape or text item and hands
 * it to add, which grows one shared bounding rectangle and asks for a repaint. paintComponent
 * builds one transform from those bounds and the panel size, so texts stay upright while shapes
 * are fitted. Only x and y of the points are used.
 */
package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * A panel that draws lines, polygons, areas and texts given in model coordinates, seen from above
 * (x to the right, y up), scaled to fit the panel.
 */
@ExtensionInterface
public class GraphicsPanel2D extends JPanel
{
    private static final long serialVersionUID = 1L;

    private static final int MARGIN = 10;

    /**
     * Items in drawing order, so later items paint over earlier ones.
     */
    private final List<Item> items = new ArrayList<Item>();

    private final Rectangle2D.Double bounds = new Rectangle2D.Double();

    /**
     * True while there are no items; bounds then holds nothing valid, and add replaces it instead
     * of growing it.
     */
    private boolean empty = true;

    public GraphicsPanel2D()
    {
        setBackground(Color.WHITE);
    }

    /**
     * A panel shown in a window of its own with the given title, to look at geometry.
     */
    public GraphicsPanel2D(String title)
    {
        this();
        // The window opens at once; pack sizes it to the 600 by 600 preferred size set just
        // before.
        JFrame frame = new JFrame(title);
        setPreferredSize(new Dimension(600, 600));
        frame.getContentPane().add(this);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Either a shape, stroked or filled, or a text with its anchor, height in model units and
     * alignment; shape is null for a text, and paintComponent tells the two kinds apart by that.
     */
    private static final class Item
    {
        final Shape shape;
        final Color color;
        final float thickness;
        final boolean fill;
        final String text;
        final Font font;
        final double x;
        final double y;
        final double size;
        final boolean centered;

        Item(Shape shape, Color color, double thickness, boolean fill)
        {
            this.shape = shape;
            this.color = color;
            this.thickness = (float) thickness;
            this.fill = fill;
            this.text = null;
            this.font = null;
            this.x = 0;
            this.y = 0;
            this.size = 0;
            this.centered = false;
        }

        Item(String text, Color color, Font font, double x, double y, double size, boolean centered)
        {
            this.shape = null;
            this.color = color;
            this.thickness = 1f;
            this.fill = false;
            this.text = text;
            this.font = font;
            this.x = x;
            this.y = y;
            this.size = size;
            this.centered = centered;
        }
    }

    /**
     * Shares the panel's monitor with paintComponent and clear, so a paint never sees the list and
     * bounds half updated.
     */
    private synchronized void add(Item item, Rectangle2D itemBounds)
    {
        items.add(item);
        if (empty)
        {
            // The first item's bounds replace the rectangle, since growing the initial or cleared
            // rectangle would keep its old corner inside the bounds.
            bounds.setRect(itemBounds);
            empty = false;
        }
        else
        {
            bounds.add(itemBounds);
        }
        repaint();
    }

    /**
     * Joins the points in order using only x and y; a single point gives a path with just a
     * moveTo.
     */
    private static Path2D.Double path(Point3d[] points, boolean close)
    {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.length; i++)
        {
            if (i == 0)
            {
                path.moveTo(points[i].x, points[i].y);
            }
            else
            {
                path.lineTo(points[i].x, points[i].y);
            }
        }
        if (close)
        {
            path.closePath();
        }
        return path;
    }

    public void addLine(Point3d start, Point3d end, Color color, double thickness)
    {
        Line2D.Double line = new Line2D.Double(start.x, start.y, end.x, end.y);
        add(new Item(line, color, thickness, false), line.getBounds2D());
    }

    /**
     * Adds lines between the points taken two by two.
     */
    public void addLines(Point3d[] points, Color color, double thickness)
    {
        // Pairs points 0-1, 2-3 and so on; an odd last point has no partner and is left out.
        for (int i = 0; i + 1 < points.length; i += 2)
        {
            addLine(points[i], points[i + 1], color, thickness);
        }
    }

    /**
     * Adds a line through the points.
     */
    public void addPolyLine(Point3d[] points, Color color, double thickness)
    {
        if (points.length > 0)
        {
            Path2D.Double path = path(points, false);
            add(new Item(path, color, thickness, false), path.getBounds2D());
        }
    }

    public void addPolygon(Point3d[] points, Color color, double thickness)
    {
        addPolygon(points, color, thickness, false);
    }

    /**
     * Adds a closed polygon, filled or as an outline.
     */
    public void addPolygon(Point3d[] points, Color color, double thickness, boolean fill)
    {
        if (points.length > 0)
        {
            Path2D.Double path = path(points, true);
            add(new Item(path, color, thickness, fill), path.getBounds2D());
        }
    }

    /**
     * Adds the outline of an area.
     */
    public void addArea(Area area, Color color, double thickness)
    {
        // Stores a copy, so later changes to the caller's area do not alter what is drawn.
        Area copy = new Area(area);
        add(new Item(copy, color, thickness, false), copy.getBounds2D());
    }

    public void addString(Tuple3d location, String text, Color color, Font font, double size)
    {
        addString(location, text, color, font, size, false);
    }

    /**
     * Adds a text whose height is the given size in model units.
     *
     * @param centered true to centre the text on the location, false to start it there
     */
    public void addString(Tuple3d location, String text, Color color, Font font, double size,
        boolean centered)
    {
        // A text counts in the bounds as its anchor point only, so text reaching past it can fall
        // outside the fitted view.
        add(new Item(text, color, font, location.x, location.y, size, centered),
            new Rectangle2D.Double(location.x, location.y, 0, 0));
    }

    /**
     * Removes everything drawn.
     *
     * @param repaint whether the panel is repainted at once
     */
    public synchronized void clear(boolean repaint)
    {
        items.clear();
        empty = true;
        if (repaint)
        {
            repaint();
        }
    }

    @Override
    protected synchronized void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (empty)
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        // Clamps zero extents so the divisions stay finite: for a line from (0,0) to (100,0) in a
        // 220 pixel wide panel, the height term becomes huge and the scale is 200/100 = 2.
        double w = Math.max(1e-9, bounds.width);
        double h = Math.max(1e-9, bounds.height);
        double scale = Math.min((getWidth() - 2.0 * MARGIN) / w, (getHeight() - 2.0 * MARGIN) / h);
        // When all items sit on one point, as with a single text, both terms are huge, so a scale
        // of 1 is used instead.
        if (bounds.width == 0 && bounds.height == 0)
        {
            scale = 1.0;
        }
        AffineTransform toScreen = new AffineTransform();
        // Applied right to left to each point: move the bounds' lower left corner to the origin,
        // scale and flip y, then shift to the bottom left margin. With bounds 0..100 by 0..50 in a
        // 220 by 120 panel, scale is min(200/100, 100/50) = 2, so (0,0) lands at (10,110) and
        // (100,50) at (210,10).
        toScreen.translate(MARGIN, getHeight() - MARGIN);
        toScreen.scale(scale, -scale);
        toScreen.translate(-bounds.x, -bounds.y);
        for (Item item : items)
        {
            g2.setColor(item.color);
            if (item.shape != null)
            {
                Shape shape = toScreen.createTransformedShape(item.shape);
                g2.setStroke(new BasicStroke(item.thickness));
                if (item.fill)
                {
                    g2.fill(shape);
                }
                else
                {
                    g2.draw(shape);
                }
            }
            else
            {
                // The font height follows the zoom, at least one pixel: a size of 5 at scale 2
                // gives a 10 pixel font.
                float height = (float) Math.max(1.0, item.size * scale);
                Font font = (item.font != null ? item.font : getFont()).deriveFont(height);
                g2.setFont(font);
                // Only the anchor is transformed, not the graphics, so text is drawn upright with
                // its baseline at the anchor.
                java.awt.geom.Point2D p = toScreen.transform(new java.awt.geom.Point2D.Double(item.x, item.y), null);
                double x = p.getX();
                if (item.centered)
                {
                    x -= g2.getFontMetrics().stringWidth(item.text) / 2.0;
                }
                g2.drawString(item.text, (float) x, (float) p.getY());
            }
        }
        // Disposes the copy made by create, so the stroke, font and color set here do not stay on
        // the caller's graphics.
        g2.dispose();
    }
}
