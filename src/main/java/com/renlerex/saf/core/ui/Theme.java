/*
 * Holds process-wide UI styling: two fonts built once when the class loads, fixed colours, and
 * mutable static padding and row-height values that callers read through the getters.
 * setCompactLayout(true) overwrites all the sizing values together with smaller ones. Each
 * individual setter changes only its own value and recomputes nothing derived from it. init puts
 * tree entries into the Swing UI defaults, which affect trees whose UI is installed after it runs.
 */
package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * The theme class contains constants for customizing look & feels. Padding values can be modified
 * to make the user interface more compact.
 *
 */
@ExtensionInterface
public final class Theme {

    public static final Font LAYOUT_FONT;
    public static final Font VIEW_FONT;

    static {
        // This runs before the JLabel fonts are read below, so anything it changes in the defaults
        // is already seen by them.
        Fonts.installUserInterfaceFont();

        Map<TextAttribute, Object> fontAttributes = new HashMap<TextAttribute, Object>();
        // TRACKING 0.05 adds letter spacing of 5% of the point size. Both fonts are then fixed at
        // 13 points, so the two constants end up alike.
        fontAttributes.put(TextAttribute.TRACKING, 0.05);
        LAYOUT_FONT = new JLabel().getFont().deriveFont(fontAttributes).deriveFont(13f);
        VIEW_FONT = new JLabel().getFont().deriveFont(fontAttributes).deriveFont(13f);
    }

    private static int padding = 7;
    /**
     * The derived values are computed once at class load from padding 7, which gives 14 and 28.
     * setPadding does not update them; only setCompactLayout recomputes them.
     */
    private static int doublePadding = 2 * padding;
    private static int quadPadding = 4 * padding;
    private static int tableRowHeight = 22;
    private static int recentTableRowHeight = 48;
    private static int viewPadding = doublePadding;
    private static int statusPadding = 5;

    public static final Color SELECTED_LAYOUT_COLOR = Colors.yellow;
    public static final Color UNSELECTED_LAYOUT_COLOR = Colors.blueLighter;
    public static final Color VIEW_BORDER_COLOR = Colors.greyLight;
    public static final Color LAYOUT_PANEL_COLOR = Colors.blueDarker;
    public static final Color DISABLED_TEXT_COLOR = Colors.grey;

    private static boolean compactLayout = false;

    public static int getPadding()
    {
        return padding;
    }

    public static void setPadding(int padding)
    {
        Theme.padding = padding;
    }

    public static int getDoublePadding()
    {
        return doublePadding;
    }

    public static void setDoublePadding(int doublePadding)
    {
        Theme.doublePadding = doublePadding;
    }

    public static int getQuadPadding()
    {
        return quadPadding;
    }

    public static void setQuadPadding(int quadPadding)
    {
        Theme.quadPadding = quadPadding;
    }

    public static int getTableRowHeight()
    {
        return tableRowHeight;
    }

    public static void setTableRowHeight(int tableRowHeight)
    {
        Theme.tableRowHeight = tableRowHeight;
    }

    public static int getRecentTableRowHeight()
    {
        return recentTableRowHeight;
    }

    public static void setRecentTableRowHeight(int recentTableRowHeight)
    {
        Theme.recentTableRowHeight = recentTableRowHeight;
    }

    public static int getViewPadding()
    {
        return viewPadding;
    }

    public static void setViewPadding(int viewPadding)
    {
        Theme.viewPadding = viewPadding;
    }

    public static int getStatusPadding()
    {
        return statusPadding;
    }

    public static void setStatusPadding(int statusPadding)
    {
        Theme.statusPadding = statusPadding;
    }

    public static boolean isCompactLayout()
    {
        return compactLayout;
    }

    public static void setCompactLayout(boolean compactLayout)
    {
        Theme.compactLayout = compactLayout;
        // Only true applies new values: padding 3 gives doublePadding 6, quadPadding 12 and
        // viewPadding 6. Passing false clears the flag but keeps the current sizes, so the
        // defaults are not restored.
        if (compactLayout) {
            padding = 3;
            doublePadding = 2 * padding;
            quadPadding = 4 * padding;
            tableRowHeight = 20;
            recentTableRowHeight = 42;
            viewPadding = doublePadding;
            statusPadding = 3;
        }
    }

    public static void init()
    {
        UIDefaults defaults = UIManager.getDefaults();
        defaults.put("Tree.rendererFillBackground", false);
        // A fully transparent colour hides the tree's connecting lines. The ColorUIResource
        // wrapper marks the colour as a look-and-feel default.
        defaults.put("Tree.hash", new ColorUIResource(new Color(0, 0, 0, 0)));
        defaults.put("Tree.expandedIcon", new ArrowIcon(true));
        defaults.put("Tree.collapsedIcon", new ArrowIcon(false));
    }
}
