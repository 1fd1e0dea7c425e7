package com.renlerex.saf.plugins.pdfplugin;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Vector3d;

/**
 * How a drawing (one page of an imported PDF) is placed in the model: the drawing scale (model
 * millimetres per paper millimetre), the rotation about the vertical axis and the tilt about the
 * drawing's x axis in radians, the translation of the page centre in millimetres, the background
 * colour, when it is shown ("Never", "Selection", "Footprint") and the shown part of the page as
 * fractions of its size. Two data objects are equal when they belong to the same drawing.
 */
@ExtensionInterface
public final class DrawingAlignmentData
{
    private SEntity drawingEntity = null;
    private double scale = 100.0;
    private double rotation = 0.0;
    private double tilt = 0.0;
    private Vector3d translation = new Vector3d();
    private Color background = Color.WHITE;
    private String visualization = PdfUtils.VISUALIZATION_SELECTION;
    private Rectangle2D.Double cropRectangle = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);

    public DrawingAlignmentData()
    {
    }

    public DrawingAlignmentData(SEntity drawingEntity)
    {
        this.drawingEntity = drawingEntity;
    }

    /**
     * @return a copy with its own translation and crop rectangle
     */
    public DrawingAlignmentData copy()
    {
        DrawingAlignmentData c = new DrawingAlignmentData(drawingEntity);
        c.scale = scale;
        c.rotation = rotation;
        c.tilt = tilt;
        c.translation = new Vector3d(translation);
        c.background = background;
        c.visualization = visualization;
        c.cropRectangle = (Rectangle2D.Double) cropRectangle.clone();
        return c;
    }

    public SEntity getDrawingEntity()
    {
        return drawingEntity;
    }

    public double getScale()
    {
        return scale;
    }

    public void setScale(double scale)
    {
        this.scale = scale;
    }

    public double getRotation()
    {
        return rotation;
    }

    public void setRotation(double rotation)
    {
        this.rotation = rotation;
    }

    public double getTilt()
    {
        return tilt;
    }

    public void setTilt(double tilt)
    {
        this.tilt = tilt;
    }

    /**
     * @return the translation itself, so changing it changes this data
     */
    public Vector3d getTranslation()
    {
        return translation;
    }

    public void setTranslation(Vector3d translation)
    {
        this.translation = translation;
    }

    public Color getBackground()
    {
        return background;
    }

    public void setBackground(Color background)
    {
        this.background = background;
    }

    public String getVisualization()
    {
        return visualization;
    }

    public void setVisualization(String visualization)
    {
        this.visualization = visualization;
    }

    public Rectangle2D.Double getCropRectangle()
    {
        return cropRectangle;
    }

    public void setCropRectangle(Rectangle2D.Double cropRectangle)
    {
        this.cropRectangle = cropRectangle;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof DrawingAlignmentData
            && ((DrawingAlignmentData) obj).drawingEntity == drawingEntity;
    }

    @Override
    public int hashCode()
    {
        return drawingEntity != null ? drawingEntity.hashCode() : 0;
    }
}
