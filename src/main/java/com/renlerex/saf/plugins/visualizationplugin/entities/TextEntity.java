package com.renlerex.saf.plugins.visualizationplugin.entities;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A text in the 3D view, centred on its location. It lies in the plane with the given normal and
 * stands along the up vector, so it reads along up × normal; the size is the height of a line.
 */
@ExtensionInterface
public class TextEntity
    extends VisualizationEntity
{
    private static final long serialVersionUID = 8541203370958420617L;

    public static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 76);

    private static final Color3f DEFAULT_COLOR = new Color3f(0.0f, 0.0f, 0.0f);

    private static final HashMap<Font, FontMetrics> metrics = new HashMap<Font, FontMetrics>();

    private final String text;
    private final Font font;
    private final double size;
    private final Vector3d normal;
    private final Vector3d up;

    /**
     * @param text the text
     * @param font the font
     * @param color the colour
     * @param size the height of a line of text
     * @param transparency the transparency
     * @param normal the normal of the plane the text lies in
     * @param up the direction the letters stand along
     * @param location the centre of the text
     */
    public TextEntity(String text, Font font, Color3f color, double size, float transparency,
                      Vector3d normal, Vector3d up, Tuple3d location)
    {
        super(color, transparency, 1.0f);
        this.text = text;
        this.font = font;
        this.size = size;
        this.normal = new Vector3d(normal);
        this.normal.normalize();
        this.up = new Vector3d(up);
        this.up.normalize();
        offset.set(location);
    }

    /**
     * A black text in the default font.
     */
    public TextEntity(String text, double size, Vector3d normal, Vector3d up, Tuple3d location)
    {
        this(text, DEFAULT_FONT, DEFAULT_COLOR, size, 0.0f, normal, up, location);
    }

    /**
     * @return the metrics of the font, with which the text is laid out
     */
    public static synchronized FontMetrics getMetrics(Font font)
    {
        FontMetrics result = metrics.get(font);
        if (result == null)
        {
            result = new Canvas().getFontMetrics(font);
            metrics.put(font, result);
        }
        return result;
    }

    public String getText()
    {
        return text;
    }

    public Font getFont()
    {
        return font;
    }

    public double getSize()
    {
        return size;
    }

    public Vector3d getNormal()
    {
        return normal;
    }

    public Vector3d getUp()
    {
        return up;
    }

    /**
     * @return the centre of the text, before the transform
     */
    public Vector3d getLocation()
    {
        return new Vector3d(offset);
    }

    /**
     * Returns the reading direction, the up direction and the normal of the text, after the
     * transform.
     */
    @Override
    public boolean getAxes(Vector3d x, Vector3d y, Vector3d z)
    {
        x.cross(up, normal);
        y.set(up);
        z.set(normal);
        Transform3D t = getTransform();
        if (t != null)
        {
            t.transform(x);
            t.transform(y);
            t.transform(z);
            x.normalize();
            y.normalize();
            z.normalize();
        }
        return true;
    }

    /**
     * @return the width of the text in the scene, where a line is size high
     */
    public double getWidth()
    {
        FontMetrics m = getMetrics(font);
        return size * m.stringWidth(text) / (m.getAscent() + m.getDescent());
    }

    /**
     * The corners of the text's box, lower left first, then counter-clockwise.
     */
    @Override
    protected Point3d[] getScenePoints()
    {
        Vector3d side = new Vector3d();
        side.cross(up, normal);
        double w = 0.5 * getWidth();
        double h = 0.5 * size;
        double[][] signs = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        Point3d[] corners = new Point3d[4];
        for (int i = 0; i < 4; i++)
        {
            corners[i] = new Point3d(offset);
            corners[i].scaleAdd(signs[i][0] * w, side, corners[i]);
            corners[i].scaleAdd(signs[i][1] * h, up, corners[i]);
        }
        return toScene(corners);
    }

    /**
     * @return the widths in the scene of the lines of text, where a line is size high
     */
    public static double[] getTextLenghts(Font font, double size, String[] lines)
    {
        FontMetrics m = getMetrics(font);
        double[] lengths = new double[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            lengths[i] = size * m.stringWidth(lines[i]) / (m.getAscent() + m.getDescent());
        }
        return lengths;
    }

    /**
     * Draws the text in its font and colour on the background.
     *
     * @param antialiased whether the letters are drawn smoothed
     * @return the image, or null for an empty text
     */
    public BufferedImage convertToImage(boolean antialiased, Color background)
    {
        FontMetrics m = getMetrics(font);
        int width = m.stringWidth(text);
        int height = m.getAscent() + m.getDescent();
        if (width <= 0 || height <= 0)
        {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiased
            ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(getColor().x, getColor().y, getColor().z, 1.0f - getTransparency()));
        g.drawString(text, 0, m.getAscent());
        g.dispose();
        return image;
    }
}
