package com.renlerex.sae.ui;

import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.TimeConsumingCalculator;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.modelhandling.ui.MaterialTableCellRenderer;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;

/**
 * The alternate row color highlighter. Alternates colors between rows and highlights rows under the
 * mouse pointer
 */
@ExtensionInterface
public class AlternateColorHighlighter extends CompoundHighlighter
{
    /**
     * The colors are read once when the class loads. Later changes to the application color
     * settings do not affect existing constants.
     */
    public static final Color BASE_COLOR = Application.getColor(
        "AlternateColorHighlighter.BaseColor",
        Color.WHITE);

    public static final Color ALTERNATE_COLOR = Application.getColor(
        "AlternateColorHighlighter.AlternateColor",
        new Color(225, 233, 255));

    public static final Color ROLLOVER_COLOR = Application.getColor(
        "AlternateColorHighlighter.RolloverColor",
        new Color(225, 204, 51));

    private Color linkColor = Color.BLUE;
    private Font underlinedFont = null;
    private final int column;

    /**
     * Default constructor
     */
    public AlternateColorHighlighter()
    {
        // -2 equals neither -1 nor any real column index. This instance therefore never applies
        // link styling and only applies row and rollover colors.
        this(-2);
    }

    /**
     * Constructor specifying the column
     *
     * @param column    The column index, or -1 for all columns
     */
    public AlternateColorHighlighter(int column)
    {
        // The highlighters run in this order, so the rollover color overrides the even/odd row
        // color on the hovered cell.
        super(
            // Row colors
            new ColorHighlighter(HighlightPredicate.EVEN, BASE_COLOR, Color.BLACK),
            new ColorHighlighter(HighlightPredicate.ODD, ALTERNATE_COLOR, Color.BLACK),
            // Row under mouse color
            new ColorHighlighter(HighlightPredicate.ROLLOVER_CELL, ROLLOVER_COLOR, Color.BLACK));
        this.column = column;
    }

    /**
     * Constructor for a custom predicate
     *
     * @param   column      The column index, or -1 for all columns
     * @param   predicate   The highlight predicate for the rollover color highlighter
     */
    public AlternateColorHighlighter(int column, HighlightPredicate predicate)
    {
        // Row colors
        super(
            new ColorHighlighter(HighlightPredicate.EVEN, BASE_COLOR, Color.BLACK),
            new ColorHighlighter(HighlightPredicate.ODD, ALTERNATE_COLOR, Color.BLACK),
            new ColorHighlighter(predicate, ROLLOVER_COLOR, Color.BLACK));
        this.column = column;
    }

    /**
     * Highlights the component, if necessary
     *
     * @param renderer  The cell renderer
     * @param adapter   The renderer configurator
     * @return The new renderer
     */
    @Override
    public Component highlight(Component renderer, ComponentAdapter adapter)
    {
        // A material renderer with its own cell color returns early with that background. It skips
        // the row and rollover colors.
        if (renderer instanceof MaterialTableCellRenderer)
        {
            MaterialTableCellRenderer materialRenderer
                = (MaterialTableCellRenderer)renderer;
            Color cellColor = materialRenderer.getCellColor();
            if (cellColor != null)
            {
                renderer.setBackground(cellColor);
                return renderer;
            }
        }
        else if ((this.column == -1)
                  || (adapter.column == this.column))
        {
            Object value = adapter.getValue();
            // Convert Property to value
            if (value instanceof Property &&
                !(((Property)value).getCalculator() instanceof TimeConsumingCalculator)
                && ((Property)value).isValue())
            {
                value = ((Property)value).getValue();
            }

            String stringValue = null;
            if (value != null)
            {
                stringValue = value.toString();
            }

            // Text that is a URL or a file path is shown as a link with the link color and an
            // underlined font.
            if ((stringValue != null) &&
                (Utils.isUrl(value.toString()) || Utils.isFile(value.toString())))
            {
                renderer.setForeground(this.linkColor);
                Font font = renderer.getFont();
                // The underlined font is derived once from the first renderer font. Later cells
                // get that same cached font whatever their own font is.
                if (this.underlinedFont == null)
                {
                    this.underlinedFont = Ui.getUnderlinedFont(font);
                }
                renderer.setFont(this.underlinedFont);
            }
        }

        return super.highlight(renderer, adapter);
    }

    /**
     * Sets the foreground color for the highlighter
     *
     * @param highlighter   The color highlighter to set color for
     * @param color         The color
     */
    public static void setForeground(Highlighter highlighter, Color color)
    {
        // Nested compound highlighters are handled recursively. Other highlighter types are left
        // unchanged.
        if (highlighter instanceof ColorHighlighter)
        {
            ((ColorHighlighter)highlighter).setForeground(color);
        }
        else if (highlighter instanceof CompoundHighlighter)
        {
            Highlighter[] highlighters = ((CompoundHighlighter)highlighter).getHighlighters();
            for (Highlighter highlighter1 : highlighters)
            {
                setForeground(highlighter1, color);
            }
        }
    }
}
