package com.renlerex.saf.core;

import com.renlerex.sae.util.ColorUtils;
import com.renlerex.saf.core.ui.Colors;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * Colours of the application's panels. The perspective panel paints a gradient from the top colour
 * to the bottom colour, and labels painted on it take a matching foreground.
 */
@ExtensionInterface
public class ApplicationTheme
{
    /** Style of a view title label. */
    public static final int VIEW_TITLE = 1;
    /** Style of a label on the status bar. */
    public static final int STATUS_LABEL = 3;

    private Color panelTopColor;
    private Color panelBottomColor;

    public ApplicationTheme()
    {
        this(Colors.blueLighter, Colors.white);
    }

    public ApplicationTheme(Color panelTopColor, Color panelBottomColor)
    {
        this.panelTopColor = panelTopColor;
        this.panelBottomColor = panelBottomColor;
    }

    public Color getPanelTopColor()
    {
        return panelTopColor;
    }

    public void setPanelTopColor(Color panelTopColor)
    {
        this.panelTopColor = panelTopColor;
    }

    public Color getPanelBottomColor()
    {
        return panelBottomColor;
    }

    public void setPanelBottomColor(Color panelBottomColor)
    {
        this.panelBottomColor = panelBottomColor;
    }

    /**
     * Makes a component drawn on the themed panel readable: light text on a dark background,
     * dark text on a light one.
     *
     * @param component the component
     * @param style {@link #VIEW_TITLE} takes the colour at the top of the panel, other styles the
     *            colour at its bottom
     */
    public void updateComponent(JComponent component, int style)
    {
        Color background = (style == VIEW_TITLE) ? panelTopColor : panelBottomColor;
        Color foreground = ColorUtils.isDarkColor(background) ? Color.WHITE : Color.BLACK;
        if (!foreground.equals(component.getForeground()))
        {
            component.setForeground(foreground);
        }
        component.setOpaque(false);
    }
}
