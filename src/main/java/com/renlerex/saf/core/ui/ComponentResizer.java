/*
 * Resizes registered components by dragging their edges. mouseMoved computes which edges lie
 * within BORDER pixels of the pointer and shows the matching resize cursor. mousePressed records
 * the screen point and the bounds when the pointer is on an edge. mouseDragged recomputes the
 * bounds from that start, and mouseReleased clears it. The direction field and the saved cursor
 * are shared by every registered component.
 */
package com.renlerex.saf.core.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Lets the user resize a component, such as an undecorated window, by dragging its edges. Sizes
 * change in steps of the snap size and never go below the component's minimum size.
 */
final class ComponentResizer extends MouseAdapter
{
    private static final int BORDER = 5;

    private Dimension snapSize = new Dimension(1, 1);

    /**
     * Holds a sum of the edge flags below. The flags are distinct powers of two, so each sum is
     * unique, for example NORTH + WEST = 3, and a single edge can be tested with &.
     */
    private int direction = 0;

    private static final int NORTH = 1;
    private static final int WEST = 2;
    private static final int SOUTH = 4;
    private static final int EAST = 8;

    private Point pressed = null;

    private Rectangle bounds = null;

    private Cursor sourceCursor = null;

    void setSnapSize(Dimension snapSize)
    {
        this.snapSize = snapSize;
    }

    void registerComponent(Component component)
    {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        Component source = e.getComponent();
        Point p = e.getPoint();
        direction = 0;
        if (p.x < BORDER)
        {
            direction += WEST;
        }
        // With width 100 and BORDER 5, x must be greater than 94, so pixels 95 to 99 count as the
        // east edge.
        if (p.x > source.getWidth() - BORDER - 1)
        {
            direction += EAST;
        }
        if (p.y < BORDER)
        {
            direction += NORTH;
        }
        if (p.y > source.getHeight() - BORDER - 1)
        {
            direction += SOUTH;
        }
        if (direction == 0)
        {
            if (sourceCursor != null)
            {
                source.setCursor(sourceCursor);
            }
        }
        else
        {
            // The cursor is saved only on the first entry into an edge, so the resize cursors
            // never replace the remembered original.
            if (sourceCursor == null)
            {
                sourceCursor = source.getCursor();
            }
            source.setCursor(Cursor.getPredefinedCursor(cursorType(direction)));
        }
    }

    private static int cursorType(int dir)
    {
        switch (dir)
        {
            case NORTH: return Cursor.N_RESIZE_CURSOR;
            case SOUTH: return Cursor.S_RESIZE_CURSOR;
            case WEST: return Cursor.W_RESIZE_CURSOR;
            case EAST: return Cursor.E_RESIZE_CURSOR;
            case NORTH + WEST: return Cursor.NW_RESIZE_CURSOR;
            case NORTH + EAST: return Cursor.NE_RESIZE_CURSOR;
            case SOUTH + WEST: return Cursor.SW_RESIZE_CURSOR;
            // Reached by SOUTH + EAST = 12 and by any other sum not listed above.
            default: return Cursor.SE_RESIZE_CURSOR;
        }
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        // During a drag the pointer can leave the component, so the resize cursor is kept until
        // the button is released.
        if (pressed == null && sourceCursor != null)
        {
            e.getComponent().setCursor(sourceCursor);
        }
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        if (direction != 0)
        {
            pressed = e.getPoint();
            // Uses screen coordinates because a west or north drag moves the component, and its
            // own coordinates would shift with it.
            SwingUtilities.convertPointToScreen(pressed, e.getComponent());
            bounds = e.getComponent().getBounds();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        pressed = null;
        bounds = null;
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        if (pressed == null)
        {
            return;
        }
        Component source = e.getComponent();
        Point now = e.getPoint();
        SwingUtilities.convertPointToScreen(now, source);
        // With a snap width of 10, a 14-pixel drag rounds to 10 and a 15-pixel drag rounds to 20.
        int dx = snap(now.x - pressed.x, snapSize.width);
        int dy = snap(now.y - pressed.y, snapSize.height);
        Dimension min = source.getMinimumSize();
        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.width;
        int h = bounds.height;
        if ((direction & WEST) != 0)
        {
            // The shrink is capped at the minimum width. For example, with width 200, minimum 150
            // and a drag of +80, dx becomes 50, x moves 50 to the right and the width becomes 150,
            // so the right edge stays where it was.
            dx = Math.min(dx, w - min.width);
            x += dx;
            w -= dx;
        }
        if ((direction & EAST) != 0)
        {
            // The left edge stays fixed, and a shrink past the minimum width stops at it.
            w = Math.max(w + dx, min.width);
        }
        if ((direction & NORTH) != 0)
        {
            dy = Math.min(dy, h - min.height);
            y += dy;
            h -= dy;
        }
        if ((direction & SOUTH) != 0)
        {
            h = Math.max(h + dy, min.height);
        }
        // The bounds are always derived from those at press time, not from the current ones, so
        // snapping never accumulates rounding.
        source.setBounds(x, y, w, h);
        source.validate();
    }

    private static int snap(int value, int step)
    {
        // A step of 0 or 1 leaves the value unchanged, which also avoids dividing by zero.
        return (step > 1) ? Math.round((float) value / step) * step : value;
    }
}
