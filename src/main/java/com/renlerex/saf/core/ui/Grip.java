/*
 * Paints a drag handle as a grid of one-pixel dots, each with a white dot below and right of it so
 * the dot looks raised. Alternate rows are shifted by half a step to stagger the dots, and the
 * move cursor marks the handle as draggable.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * A handle to drag a view or a tool bar by: a field of dots.
 */
@ExtensionInterface
public class Grip extends JLabel
{
    private static final long serialVersionUID = 1L;

    private static final int STEP = 4;

    public Grip()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Color dark = getForeground().darker();
        int h = getHeight();
        int w = getWidth();
        // Centers the leftover height. With h = 14, 14 % 4 = 2, so the first row is at y = 2 and
        // the next rows follow at 6 and 10.
        int top = (h % STEP) / 2 + 1;
        for (int y = top; y + 1 < h; y += STEP)
        {
            for (int x = 2 + ((y / STEP) % 2) * (STEP / 2); x + 1 < w; x += STEP)
            {
                g.setColor(Color.WHITE);
                g.fillRect(x + 1, y + 1, 1, 1);
                g.setColor(dark);
                g.fillRect(x, y, 1, 1);
            }
        }
    }
}
