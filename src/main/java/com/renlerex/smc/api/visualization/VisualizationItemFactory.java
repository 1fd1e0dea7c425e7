/*
 * Declares how rules build visualization items from geometry, images and text. Each method returns
 * either one item or a list of items, depending on the shape it makes.
 */
package com.renlerex.smc.api.visualization;

import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.primitive3d.Rectangle3d;
import com.renlerex.geometry.primitive3d.Triangle3d;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Creates visualization items. Coordinates and lengths are in metres.
 */
public interface VisualizationItemFactory
{
    Bitmap createBitmap(BufferedImage image, Matrix4d transform, double width, double height);

    Text createText(String text, Matrix4d transform, float fontSize);

    /**
     * createDimension, createAngle and the transform form of createArea return lists of items; the
     * other methods return a single item.
     */
    List<VisualizationItem> createDimension(Vector3d dimensionStart, Vector3d dimensionEnd);

    Lines createOrientedBoundingBox(Rectangle3d rectangle, double minHeight, double maxHeight);

    Lines createBoundingBox(AABB3d boundingBox);

    Brep createBrep(List<Triangle3d> triangles);

    /**
     * createArea has two overloads: the one taking a height returns a single Brep, and the one
     * taking a transform returns a list of items.
     */
    Brep createArea(Area area, double height);

    List<VisualizationItem> createArea(Area area, Matrix4d transform);

    List<VisualizationItem> createAngle(Vector3d vertex, Vector3d arm1, Vector3d arm2);

    VisualizationItem createPolygon(Polygon3d polygon, Matrix4d transform);
}
