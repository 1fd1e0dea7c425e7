/*
 * Keeps a long menu within the screen by showing only a run of consecutive items that fits its
 * height, moved by the mouse wheel and reset to the top whenever the popup opens.
 */
package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * A menu that does not grow taller than the screen: when it has more items than fit, the mouse
 * wheel scrolls them.
 */
@ExtensionInterface
public class ScrollMenu extends JMenu
{
    private static final long serialVersionUID = 1L;

    private int first = 0;

    public ScrollMenu(String text)
    {
        super(text);
        getPopupMenu().addMouseWheelListener(e -> scroll(e.getWheelRotation()));
    }

    private int visibleCount()
    {
        // Every item is taken to be as tall as the first; with no items or a first entry that is
        // not a menu item, 20 pixels is used. A 1040-pixel screen and 20-pixel items give 1040 /
        // 20 - 1 = 51 rows, and never fewer than one.
        int itemHeight = (getItemCount() > 0 && getItem(0) != null)
            ? Math.max(1, getItem(0).getPreferredSize().height) : 20;
        Rectangle screen = GraphicsEnvironment.isHeadless() ? new Rectangle(0, 0, 800, 600)
            : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return Math.max(1, screen.height / itemHeight - 1);
    }

    private void scroll(int delta)
    {
        // first stays between 0 and the item count minus the visible rows, so wheel turns past
        // either end change nothing.
        int max = Math.max(0, getMenuComponentCount() - visibleCount());
        first = Math.max(0, Math.min(max, first + delta));
        updateVisibleItems();
    }

    private void updateVisibleItems()
    {
        int count = visibleCount();
        for (int i = 0; i < getMenuComponentCount(); i++)
        {
            getMenuComponent(i).setVisible(i >= first && i < first + count);
        }
        JPopupMenu popup = getPopupMenu();
        popup.pack();
    }

    @Override
    public void setPopupMenuVisible(boolean visible)
    {
        if (visible)
        {
            first = 0;
            updateVisibleItems();
        }
        super.setPopupMenuVisible(visible);
    }
}
