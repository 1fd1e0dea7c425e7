package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.image.Texture;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.math.MathUtils;
import com.ardor3d.math.type.ReadOnlyColorRGBA;
import com.ardor3d.renderer.state.BlendState;
import com.ardor3d.renderer.state.CullState;
import com.ardor3d.renderer.state.TextureState;
import com.ardor3d.scenegraph.hint.TextureCombineMode;
import com.ardor3d.util.TextureManager;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class TextQuad
    extends QuadMesh
{

    /**
     * Field initializers run after super(text) returns, so this is always true when the
     * constructor reads it; changing it later does not resize a texture that has already been
     * built.
     */
    public boolean POWER_TWO_TEXTURES = true;

    /**
     * Shared by all instances and keyed by Font; entries are never removed.
     */
    private static final HashMap<Font, FontMetrics> fontMetricsCache =
        new HashMap<Font, FontMetrics>();

    /**
     * One blend state is shared by every TextQuad. It uses standard source-alpha blending, and the
     * alpha test (greater than 0) drops fully transparent texels.
     */
    private static final BlendState blendState = new BlendState();
    static {
        blendState.setBlendEnabled(true);
        blendState.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        blendState.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
        blendState.setTestEnabled(true);
        blendState.setReference(0);
        blendState.setTestFunction(BlendState.TestFunction.GreaterThan);
    }

    private static final CullState cullState = new CullState();
    static {
        // Back faces are culled, so the text is visible only from the side its normal faces.
        cullState.setCullFace(CullState.Face.Back);
    }

    private final String text;

    /**
     * Creates a new TextQuad.
     */
    public TextQuad(TextEntity entity)
    {
        this(
            entity.getText(),
            entity.getFont(),
            entity.getSize(),
            Ardor3dUtils.fromColor3f(entity.getColor(), entity.getTransparency()));
        // Replace makes only this quad's own texture state apply, not textures inherited from
        // parent nodes.
        getSceneHints().setTextureCombineMode(TextureCombineMode.Replace);
        setRenderState(cullState);
        setRenderState(blendState);

        Transform3D t = new Transform3D();
        Vector3d upVector = new Vector3d();
        // The rotation's columns are (up x normal, up, normal), which map the quad's local X, Y
        // and Z onto them. It is a pure rotation only when up and normal are unit length and
        // perpendicular.
        upVector.cross(entity.getUp(), entity.getNormal());
        Matrix3d m = new Matrix3d();
        m.setColumn(0, upVector);
        m.setColumn(1, entity.getUp());
        m.setColumn(2, entity.getNormal());
        t.setRotation(m);
        // Result is transformWithOffset * rotation, so the rotation is applied first.
        t.mul(entity.getTransformWithOffset(), t);
        Ardor3dUtils.applyTransform(this, t);
    }

    /**
     * Creates a new TextQuad with a transparent background.
     * 
     * @param text
     *            The string of text for the image on the quad.
     * @param font
     *            The font to render the text with.
     * @param height
     *            The height of the quad.
     * @param foregroundColor
     *            The color of the text that will be rendered.
     */
    public TextQuad(final String text, final Font font, final double height,
        final ReadOnlyColorRGBA foregroundColor)
    {
        this(text, font, height, foregroundColor, ColorRGBA.BLACK_NO_ALPHA);
    }

    /**
     * Creates a new TextQuad.
     * 
     * @param text
     *            The string of text for the image on the quad.
     * @param font
     *            The font to render the text with.
     * @param height
     *            The height of the quad.
     * @param foregroundColor
     *            The color of the text that will be rendered.
     * @param backgroundColor
     *            The color of the area around the text.
     */
    public TextQuad(final String text, final Font font, final double height,
        final ReadOnlyColorRGBA foregroundColor, final ReadOnlyColorRGBA backgroundColor)
    {
        super(text);
        this.text = text;

        FontMetrics fontMetrics = fontMetricsCache.get(font);
        if (fontMetrics == null) {
            fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            fontMetricsCache.put(font, fontMetrics);
        }
        final int descender = fontMetrics.getMaxDescent();
        final int attribs = fontMetrics.getMaxAscent();
        final int sWidth = fontMetrics.stringWidth(text);
        final int sHeight = descender + attribs;
        // Ardor3D rounds up to a power of two, e.g. a width of 100 gives 128. The text then fills
        // only part of the image, and setTexCoords selects that part.
        final int tmplWidth = POWER_TWO_TEXTURES? MathUtils.nearestPowerOfTwo(sWidth): sWidth;
        final int tmplHeight = POWER_TWO_TEXTURES ? MathUtils.nearestPowerOfTwo(sHeight) : sHeight;

        // Keeps the text's aspect ratio, e.g. height 2, sWidth 120 and sHeight 30 give a width of
        // 8.
        final double correctWidth = height * sWidth / sHeight;

        // An image with zero or negative size cannot be created, so no texture is made then.
        if (tmplWidth > 0 && tmplHeight > 0) {

            final BufferedImage template = new BufferedImage(tmplWidth, tmplHeight,
                BufferedImage.TYPE_INT_ARGB);

            final Graphics2D tmplGraphics = template.createGraphics();
            // Src writes the background's alpha as given instead of blending it onto the image's
            // initially transparent pixels.
            tmplGraphics.setComposite(AlphaComposite.Src);

            final Color bgColor =
                new Color(backgroundColor.asIntARGB(), true);
            tmplGraphics.setColor(bgColor);
            tmplGraphics.fillRect(0, 0, tmplWidth, tmplHeight);

            tmplGraphics.setFont(font);
            // Glyphs are drawn white. The foreground color is applied to the quad by
            // setSolidColor, not baked into the image.
            tmplGraphics.setColor(Color.WHITE);
            tmplGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // Putting the baseline descender pixels above the bottom places the sHeight-tall text
            // in the image's bottom-left corner.
            tmplGraphics.drawString(text, 0, tmplHeight - descender);
            tmplGraphics.dispose();

            final Texture texture = TextureManager.loadFromImage(
                Ardor3dUtils.toImage(template), Texture.MinificationFilter.Trilinear);

            final TextureState ts = new TextureState();
            ts.setTexture(texture);
            setRenderState(ts);
        }

        final float hw = (float) correctWidth / 2f;
        final float hh = (float) height / 2f;

        setRect(-hw, hw, -hh, hh);

        // The U and V limits select only the rendered text area. For example, sWidth 100 / 128
        // gives 0.78125, and 1 - 20 / 32 gives 0.375.
        setTexCoords(0, (float) sWidth / (float) tmplWidth, 1, 1 - (float) sHeight
            / (float) tmplHeight);

        setSolidColor(foregroundColor);
        setModelBound(new BoundingBox());
    }

    /**
     * @return the text String in use
     */
    public String getText()
    {
        return text;
    }

}
