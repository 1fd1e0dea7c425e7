package com.renlerex.saf.plugins.java3dplugin.java3d;

import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color4f;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;

/**
 * A text of the scene: a quad over the text's box, textured with the text drawn in its font and
 * colour. The appearance of each text, font and colour is made once and shared.
 */
final class CachedText2D
    extends Shape3D
{
    private static final HashMap<String, Appearance> appearanceCache = new HashMap<String, Appearance>();

    CachedText2D(TextEntity entity)
    {
        Point3d[] corners = entity.getBoundingRectangle();
        if (corners != null)
        {
            QuadArray quad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
            quad.setCoordinates(0, corners);
            // Lower left first, then counter-clockwise, as the box of the text is given.
            quad.setTextureCoordinates(0, 0, new TexCoord2f[] {
                new TexCoord2f(0, 0), new TexCoord2f(1, 0), new TexCoord2f(1, 1), new TexCoord2f(0, 1)
            });
            setGeometry(quad);
            setAppearance(getAppearance(entity));
        }
        setUserData(entity);
    }

    private static synchronized Appearance getAppearance(TextEntity entity)
    {
        String key = entity.getText() + '\u0000' + entity.getFont() + '\u0000' + entity.getColor()
            + '\u0000' + entity.getTransparency();
        Appearance appearance = appearanceCache.get(key);
        if (appearance == null)
        {
            appearance = new Appearance();
            BufferedImage image = entity.convertToImage(true, new Color(0, 0, 0, 0));
            if (image != null)
            {
                Texture2D texture = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA,
                    powerOfTwo(image.getWidth()), powerOfTwo(image.getHeight()));
                BufferedImage scaled = new BufferedImage(texture.getWidth(), texture.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
                scaled.createGraphics().drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
                texture.setImage(0, new ImageComponent2D(ImageComponent.FORMAT_RGBA, scaled));
                texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
                texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
                appearance.setTexture(texture);
            }
            appearance.setTextureAttributes(new TextureAttributes(TextureAttributes.REPLACE,
                new Transform3D(), new Color4f(), TextureAttributes.NICEST));
            appearance.setTransparencyAttributes(
                new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f));
            appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
                PolygonAttributes.CULL_NONE, 0.0f));
            appearanceCache.put(key, appearance);
        }
        return appearance;
    }

    private static int powerOfTwo(int size)
    {
        int result = 1;
        while (result < size)
        {
            result <<= 1;
        }
        return result;
    }
}
