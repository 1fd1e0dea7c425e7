/*
 * Converts rule-API visualization items to scene entities and back: a bitmap must keep its size
 * and placement through the round trip, and a text's own transform must enter its global
 * transformation, the scene's millimetre values coming back as metres.
 */
package com.renlerex.smc.services.visualization;

import static org.junit.Assert.assertEquals;

import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.smc.api.visualization.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/**
 * The scene's snapshots and texts as the rule API gets them: in metres, where the 3D view shows them.
 */
public class VisualizationItemConverterTest
{
    @Test
    public void snapshotBitmapComesBackInMetresAtItsPlace() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 4 by 3 pixel ARGB image encoded as PNG bytes for the bitmap to carry; its model
        // size is set separately below.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
        Bitmap bitmap = new Bitmap();
        bitmap.setPngBytes(png.toByteArray());
        bitmap.setWidth(2.0);
        bitmap.setHeight(1.5);
        MMatrix4d placement = MMatrix4d.create();
        placement.setTranslation(MVector3d.create(10, 20, 3));
        bitmap.setGlobalTransformation(placement);

        // Goes to the scene's polygon entity and back, so the values below hold only if both
        // directions agree.
        Bitmap back = (Bitmap) VisualizationItemConverter.convertVisualizationEntity(
            VisualizationItemConverter.toPolygonEntity(bitmap));
        assertEquals(2.0, back.getWidth(), 1e-9);
        assertEquals(1.5, back.getHeight(), 1e-9);
        Matrix4d m = back.getGlobalTransformation();
        // The translation sits in the last column, m03, m13 and m23.
        assertEquals(10, m.getM03(), 1e-9);
        assertEquals(20, m.getM13(), 1e-9);
        assertEquals(3, m.getM23(), 1e-9);
    }

    /** A text turned a quarter about Z by its own transform reads along Y and stands at the turned location. */
    @Test
    public void textWithItsOwnTransformIsPlacedAsDrawn()
    {
        // Location 1000 on X; the quarter turn takes it to 1000 on Y, and the expected translation
        // (0, 1, 0) shows that value coming back as 1 m.
        TextEntity text = new TextEntity("A", 100, new Vector3d(0, -1, 0), new Vector3d(0, 0, 1), new Point3d(1000, 0, 0));
        Transform3D quarterTurn = new Transform3D();
        quarterTurn.rotZ(Math.PI / 2);
        text.setTransform(quarterTurn);

        Matrix4d m = VisualizationItemConverter.convertVisualizationEntity(text).getGlobalTransformation();
        // The first column (0, 1, 0) is the turned X axis, so the text reads along Y.
        assertEquals(0, m.getM00(), 1e-9);
        assertEquals(1, m.getM10(), 1e-9);
        assertEquals(0, m.getM03(), 1e-9);
        assertEquals(1, m.getM13(), 1e-9);
        assertEquals(0, m.getM23(), 1e-9);
    }
}
