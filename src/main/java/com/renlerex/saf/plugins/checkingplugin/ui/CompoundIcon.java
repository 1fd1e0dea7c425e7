package com.renlerex.saf.plugins.checkingplugin.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon drawn over another one, in its lower right corner; e.g. a decision or severity mark
 * over a component icon.
 */
final class CompoundIcon implements Icon
{
    private final Icon overlay;

    private final Icon base;

    CompoundIcon(Icon overlay, Icon base)
    {
        this.overlay = overlay;
        this.base = base;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        if (base != null) {
            base.paintIcon(c, g, x, y);
        }
        overlay.paintIcon(c, g, x + getIconWidth() - overlay.getIconWidth(),
            y + getIconHeight() - overlay.getIconHeight());
    }

    @Override
    public int getIconWidth()
    {
        return Math.max(overlay.getIconWidth(), base != null ? base.getIconWidth() : 0);
    }

    @Override
    public int getIconHeight()
    {
        return Math.max(overlay.getIconHeight(), base != null ? base.getIconHeight() : 0);
    }
}
