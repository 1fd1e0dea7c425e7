/*
 * Paints a 16 by 16 icon holding a small filled black triangle, pointing down or to the right
 * according to the flag given at construction.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

@ExtensionInterface
final class ArrowIcon
        implements Icon {

    private final boolean pointDown;

    ArrowIcon(boolean pointDown) {
        this.pointDown = pointDown;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D)g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(Color.BLACK);

        int size = 6;
        // Centers the 6-pixel triangle in the 16-pixel box: (16 - 6) / 2 = 5, so it spans x + 5 to
        // x + 11 and, with the extra pixel, y + 6 to y + 12.
        final int arrowX = x + (getIconWidth() - size) / 2;
        final int arrowY = y + ((getIconHeight() - size) / 2 + 1);

        if (pointDown) {
            Polygon polN = new Polygon();
            polN.addPoint(arrowX + 0, arrowY);
            polN.addPoint(arrowX + size / 2, arrowY + size);
            polN.addPoint(arrowX + size, arrowY);
            // Corners (0,0), (3,6), (6,0) give a downward triangle; the other branch uses (0,0),
            // (6,3), (0,6) to point right.
            g.fillPolygon(polN);
        } else {
            Polygon polE = new Polygon();
            polE.addPoint(arrowX + 0, arrowY);
            polE.addPoint(arrowX + size, arrowY + size / 2);
            polE.addPoint(arrowX + 0, arrowY + size);
            g.fillPolygon(polE);
        }
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }
}
