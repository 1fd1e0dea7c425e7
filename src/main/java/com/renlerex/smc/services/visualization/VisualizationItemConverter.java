/*
 * Translates display items in both directions between an item model in metres with packed ARGB
 * colours and 4x4 global matrices, and an entity model in millimetres with separate RGB colour,
 * transparency and Transform3D. The public dispatchers, convertVisualizationItem and
 * convertVisualizationEntity, pick a per-type converter by instanceof and return null for types
 * they do not handle. Going either way, a converter rescales vertex coordinates and only the
 * translation part of the transform, leaving rotation entries unchanged, and splits or joins alpha
 * as one minus transparency. Bitmaps travel as a snapshot polygon entity of four corners.
 */
package com.renlerex.smc.services.visualization;

import com.renlerex.geometry.impl.triangulation.Triangulation;
import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.PolygonBrep;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.visualizationplugin.entities.BrepEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PointArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.smc.api.color.IntColor;
import com.renlerex.smc.api.visualization.Bitmap;
import com.renlerex.smc.api.visualization.Brep;
import com.renlerex.smc.api.visualization.Lines;
import com.renlerex.smc.api.visualization.Points;
import com.renlerex.smc.api.visualization.Text;
import com.renlerex.smc.api.visualization.VisualizationItem;
import com.renlerex.smc.services.units.Converter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * A class responsible for converting between external VisualizationItem and internal
 * VisualizationEntity objects.
 */
@ExtensionInterface
public final class VisualizationItemConverter {

    /**
     * Returned by getGlobalTransform whenever an item has no global transformation, so the same
     * instance ends up on every such entity.
     */
    private static final Transform3D identity = new Transform3D();

    private VisualizationItemConverter() {}


    /**
     * Reads the transform row-major, so elements 3, 7 and 11 are the translation column; only
     * those are scaled from millimetres to metres, while the 3x3 rotation part and the bottom row
     * are kept. getGlobalTransform applies the inverse scaling to the same three elements.
     */
    private static MMatrix4d toMeterMatrix(Transform3D transform) {
        double[] transformArray = new double[16];
        transform.get(transformArray);

        double scale = Converter.MM_TO_M.getCoefficient();
        transformArray[3] *= scale;
        transformArray[7] *= scale;
        transformArray[11] *= scale;

        return MMatrix4d.create(transformArray);
    }


    /**
     * Builds one new Point3d per vector in list order and scales all three coordinates by the
     * metre-to-millimetre coefficient; an empty list gives an empty array.
     */
    private static Point3d[] toScaledPoints(List<Vector3d> vector3ds) {

        int numberOfVectors = vector3ds.size();
        Point3d[] points = new Point3d[numberOfVectors];
        double scale = Converter.M_TO_MM.getCoefficient();

        for (int i = 0; i < numberOfVectors; i++) {
            Vector3d vector = vector3ds.get(i);
            points[i] = new Point3d(vector.getX(), vector.getY(), vector.getZ());
            points[i].scale(scale);
        }

        return points;
    }


    /**
     * Inverse of toScaledPoints: each millimetre point becomes a metre MVector3d, in array order.
     */
    private static List<MVector3d> toMeterVectors(Point3d[] entityPoints) {
        return Stream.of(entityPoints)
                .map(p -> Converter.MM_TO_M.convert(MVector3d.create(p.getX(), p.getY(), p.getZ())))
                .collect(Collectors.toList());
    }


    /**
     * Converts the given visualization item into an
     * {@link com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity} object of
     * the internal API.
     *
     * @param item the item to convert
     * @return the converted object, or {@code null} if the conversion fails for some reason
     */
    public static VisualizationEntity convertVisualizationItem(VisualizationItem item) {
        // Stays null when the item matches none of the five handled types, which is how
        // unsupported items are reported.
        VisualizationEntity entity = null;
        if (item instanceof Points) {
            entity = toPointArrayEntity((Points)item);
        } else if (item instanceof Lines) {
            entity = toLineArrayEntity((Lines)item);
        } else if (item instanceof Brep) {
            entity = toBrepEntity((Brep)item);
        } else if (item instanceof Text) {
            entity = toTextEntity((Text)item);
        } else if (item instanceof Bitmap) {
            entity = toPolygonEntity((Bitmap)item);
        }

        return entity;
    }


    /**
     * Entities that convert to null are dropped, so the result can be shorter than the input and
     * its positions need not match the input's.
     */
    static List<VisualizationItem> convertVisualizationEntities(Collection<VisualizationEntity> entities) {
        List<VisualizationItem> visualizationItems = new ArrayList<>();

        for (VisualizationEntity entity : entities) {
            VisualizationItem visualizationItem = convertVisualizationEntity(entity);
            if (visualizationItem != null) {
                visualizationItems.add(visualizationItem);
            }
        }

        return visualizationItems;
    }


    /**
     * Like convertVisualizationEntities, items that convert to null are skipped rather than kept
     * as null entries.
     */
    static List<VisualizationEntity> convertVisualizationItems(Collection<VisualizationItem> items) {
        List<VisualizationEntity> visualizationEntities = new ArrayList<>();

        for (VisualizationItem item : items) {
            VisualizationEntity visualizationEntity = convertVisualizationItem(item);
            if (visualizationEntity != null) {
                visualizationEntities.add(visualizationEntity);
            }
        }

        return visualizationEntities;
    }


    /**
     * Converts the given internal visualization entity into an {@link VisualizationItem} object.
     *
     * @param entity the visualization entity to convert
     * @return the converted object, or {@code null} if the conversion fails for some reason
     */
    public static VisualizationItem convertVisualizationEntity(VisualizationEntity entity) {
        // An entity of a type not tested below leaves the result null.
        VisualizationItem item = null;

        if (entity instanceof PointArrayEntity) {
            item = toPoints((PointArrayEntity)entity);
        } else if (entity instanceof LineArrayEntity) {
            item = toLines((LineArrayEntity)entity);
        } else if (entity instanceof BrepEntity) {
            item = convertBrepEntity((BrepEntity)entity);
        } else if (entity instanceof TextEntity) {
            item = toText((TextEntity)entity);
        } else if (entity instanceof PolygonEntity) {
            item = convertPolygonEntity((PolygonEntity)entity);
        }

        return item;
    }


    static Points toPoints(PointArrayEntity pointArrayEntity) {
        Points visualizationPoint = new Points();

        visualizationPoint.setVertices(toMeterVectors(pointArrayEntity.getPoints()));
        visualizationPoint.setColor(getArgbColor(pointArrayEntity));
        // The entity's line thickness is used as the point size; toPointArrayEntity passes the
        // point size back into the same constructor slot.
        visualizationPoint.setPointSize(pointArrayEntity.getLineThickness());
        // Without an entity transform no global transformation is set, whereas the reverse
        // direction fills in identity.
        if (pointArrayEntity.getTransform() != null) {
            visualizationPoint.setGlobalTransformation(toMeterMatrix(pointArrayEntity.getTransform()));
        }

        return visualizationPoint;
    }


    static Lines toLines(LineArrayEntity lineArrayEntity) {
        Lines visualizationLine = new Lines();

        visualizationLine.setVertices(toMeterVectors(lineArrayEntity.getPoints()));
        visualizationLine.setColor(getArgbColor(lineArrayEntity));
        visualizationLine.setLineThickness(lineArrayEntity.getLineThickness());
        if (lineArrayEntity.getTransform() != null) {
            visualizationLine.setGlobalTransformation(toMeterMatrix(lineArrayEntity.getTransform()));
        }

        return visualizationLine;
    }


    /**
     * Converts the given {@link BrepEntity} into a {@link Brep} object.
     *
     * @param entity the brep entity to convert
     * @return the converted object
     */
    public static Brep convertBrepEntity(BrepEntity entity) {
        // Only vertex positions are scaled to metres; normals are directions and are copied
        // unscaled.
        Brep brep = new Brep();
        brep.setVertices(Converter.MM_TO_M.convert(entity.getVertices()));
        brep.setNormals(entity.getNormals());
        brep.setColor(getArgbColor(entity));

        if (entity.getTransform() != null) {
            brep.setGlobalTransformation(toMeterMatrix(entity.getTransform()));
        }

        return brep;
    }


    static Text toText(TextEntity textEntity) {
        Text text = new Text();

        text.setText(textEntity.getText());
        // Only the font name travels; style and point size of the AWT font are not carried, and
        // toTextEntity rebuilds the font from this name at the default size.
        text.setFont(textEntity.getFont().getFontName());
        text.setSize((float)Converter.MM_TO_M.convert(textEntity.getSize()));
        text.setColor(getArgbColor(textEntity));
        // Always set, because the text's axes and location exist only in this matrix; toTextEntity
        // returns null without it.
        text.setGlobalTransformation(createTextTransform(textEntity));

        return text;
    }


    private static MMatrix4d createTextTransform(TextEntity textEntity) {
        // Filled in by getAxes, which writes into the three vectors passed to it.
        javax.vecmath.Vector3d xDirection = new javax.vecmath.Vector3d();
        javax.vecmath.Vector3d yDirection = new javax.vecmath.Vector3d();
        javax.vecmath.Vector3d zDirection = new javax.vecmath.Vector3d();
        textEntity.getAxes(xDirection, yDirection, zDirection);

        // The three axes become columns 0, 1 and 2 of the rotation part, with the location later
        // placed in the translation column.
        MMatrix4d rotationMatrix = MMatrix4d.create();
        rotationMatrix.setColumn(0, MVector3d.create(xDirection.getX(), xDirection.getY(), xDirection.getZ()));
        rotationMatrix.setColumn(1, MVector3d.create(yDirection.getX(), yDirection.getY(), yDirection.getZ()));
        rotationMatrix.setColumn(2, MVector3d.create(zDirection.getX(), zDirection.getY(), zDirection.getZ()));

        Point3d location = new Point3d(textEntity.getLocation());
        if (textEntity.getTransform() != null) {
            // The axes are already after the entity's own transform, the location is before it:
            // the transform places the location, as the 3D view draws the text.
            textEntity.getTransform().transform(location);
        }
        rotationMatrix.setTranslation(MVector3d.create(location.getX(), location.getY(), location.getZ()));

        // The location is still in millimetres here, so the matrix is passed through Transform3D
        // to toMeterMatrix, which scales just its translation.
        return toMeterMatrix(new Transform3D(rotationMatrix.getAsDoubleArray16()));
    }


    /**
     * Entities with a snapshot are images and become a Bitmap; those without are filled polygons
     * and become a triangulated Brep.
     */
    private static VisualizationItem convertPolygonEntity(PolygonEntity polygonEntity) {
        VisualizationItem item = null;
        if (polygonEntity.getSnapshot() == null) {
            item = createPolygonBrep(polygonEntity);
        } else {
            item = createSnapshotBitmap(polygonEntity);
        }

        return item;
    }


    private static Bitmap createSnapshotBitmap(PolygonEntity polygonEntity) {
        Bitmap bitmap = null;
        Snapshot snapshot = polygonEntity.getSnapshot();
        if (snapshot != null) {

            byte[] pngBytes = snapshot.getPngBytes();
            // Only the first profile is used and it must hold exactly four corners, as
            // toPolygonEntity produces.
            Point3d[][] polygon = polygonEntity.getProfiles();

            // The snapshot has only one rectangular polygon.
            if (polygon == null || polygon.length != 1 || polygon[0].length != 4 || pngBytes == null) {
                return null;
            }

            // PolygonEntity has 4 corner points defining the rectangle. Bitmap
            // rectangle needs to be centered

            MVector3d[] rectangle = GeomUtils.toVec3Array(polygon[0]);
            // Built from the same corner vectors so that its mean and normal below describe the
            // rectangle.
            Polygon3d poly = Polygon3d.create(Arrays.asList(rectangle));
            // Height is the edge from corner 0 to corner 1 and width the edge from corner 1 to
            // corner 2, matching how toPolygonEntity lays the corners out; for corners (0,0,0),
            // (0,10,0), (20,10,0), (20,0,0) in millimetres, height is 10 mm and width 20 mm, each
            // times the millimetre-to-metre coefficient.
            double height = rectangle[1].getDistance(rectangle[0]) * Converter.MM_TO_M.getCoefficient();
            double width = rectangle[2].getDistance(rectangle[1]) * Converter.MM_TO_M.getCoefficient();

            if (pngBytes == null || pngBytes.length == 0 || width <= 0 || height <= 0) {
                return null;
            }

            // The mean of the four corners is the rectangle's centre, (10,5,0) in the example
            // above, and becomes the bitmap's origin.
            MVector3d center = poly.getMean();
            MVector3d direction = MVector3d.create();
            // The corner 1 to corner 0 direction, (0,-1,0) after normalising in the example, is
            // the height axis; with the polygon normal as z, their cross product gives the third
            // axis.
            MVector3d xAxis = rectangle[0].getDifference(rectangle[1]);
            MVector3d zAxis = poly.getNormal();
            xAxis.normalize();
            MVector3d yAxis = xAxis.getCrossProduct(zAxis);

            MMatrix4d transform = MMatrix4d.create();
            transform.setRotation(yAxis, xAxis, zAxis);
            double meterScale = Converter.MM_TO_M.getCoefficient();
            // The centre is in millimetres, so each component is scaled to metres before it
            // becomes the translation.
            transform.setTranslation(MVector3d.create(center.getX() * meterScale, center.getY() * meterScale,
                    center.getZ() * meterScale));

            for (MVector3d vector : rectangle) {
                vector.subtract(center);
            }

            if (polygonEntity.getTransform() != null) {
                // The entity's own transform is multiplied on the left, so it is applied after the
                // bitmap's local placement around the centre.
                Matrix4d oldMatrix = toMeterMatrix(polygonEntity.getTransform());
                MMatrix4d newMatrix = Matrix4d.getProduct(oldMatrix, transform);
                transform = newMatrix;
            }

            // Create the bitmap.
            bitmap = new Bitmap();
            bitmap.setPngBytes(pngBytes);
            bitmap.setColor(getArgbColor(polygonEntity));
            // The matrix's translation is the bitmap centre, not a corner; toPolygonEntity
            // likewise builds the corners around the translation.
            bitmap.setGlobalTransformation(transform);
            bitmap.setWidth(width);
            bitmap.setHeight(height);
        }

        return bitmap;
    }


    private static Brep createPolygonBrep(PolygonEntity polygonEntity) {
        Brep brep = new Brep();
        // The triangles are already in metres because triangulatePolygon converts every profile
        // and hole with toMeterVectors.
        brep.setVertices(GeomUtils.getFloatArrayFromTriangles(triangulatePolygon(polygonEntity)));
        brep.setColor(getArgbColor(polygonEntity));
        if (polygonEntity.getTransform() != null) {
            // Without an entity transform the brep keeps no global transformation.
            brep.setGlobalTransformation(toMeterMatrix(polygonEntity.getTransform()));
        }

        return brep;
    }


    /**
     * Flattens the triangles of every profile into one list, in profile order.
     */
    private static List<MTriangle3d> triangulatePolygon(PolygonEntity polygonEntity) {
        List<MTriangle3d> triangles = new ArrayList<>();

        Point3d[][] profiles = polygonEntity.getProfiles();
        List<Point3d[]>[] holes = polygonEntity.getHoleLists();

        if (profiles != null) {
            // Every profile is triangulated against its own holes. Null profiles give an empty
            // triangle list.
            for (int i = 0; i < profiles.length; i++) {
                List<MVector3d> profile = toMeterVectors(profiles[i]);
                // copyOfRange(holes, i, i + 1) is a one-element array holding only profile i's
                // hole list, so profiles are never triangulated against another profile's holes;
                // when the hole array is missing or shorter than the profiles, an empty hole list
                // is passed.
                List<List<MVector3d>> holeVectors = toHoleVectorLists(holes != null && i < holes.length
                    ? Arrays.copyOfRange(holes, i, i + 1) : null);
                triangles.addAll(Triangulation.INSTANCE.triangulate(profile, holeVectors));
            }
        }

        return triangles;
    }


    /**
     * Flattens the outer array and each inner list into one list of holes, each point array
     * becoming one hole in metres; a null array yields no holes.
     */
    private static List<List<MVector3d>> toHoleVectorLists(List<Point3d[]>[] holeLists) {
        List<List<MVector3d>> holeVectors = new ArrayList<>();
        if (holeLists != null) {
            for (List<Point3d[]> holeList : holeLists) {
                for (Point3d[] triangleList : holeList) {
                    holeVectors.add(toMeterVectors(triangleList));
                }
            }
        }

        return holeVectors;
    }


    /**
     * Alpha is derived as one minus transparency, so a transparency of 0.25 gives alpha 0.75 and a
     * fully opaque entity (transparency 0) gives alpha 1.
     */
    private static int getArgbColor(VisualizationEntity entity) {
        Color3f color = entity.getColor();
        return new IntColor(color.getX(), color.getY(), color.getZ(), 1 - entity.getTransparency()).getARGB();
    }


    /**
     * Reverses createSnapshotBitmap: the bitmap's size and placement become four millimetre
     * corners around the translation, with the PNG bytes wrapped in a Snapshot.
     */
    static VisualizationEntity toPolygonEntity(Bitmap bitmap) {
        Snapshot snapshot = new Snapshot(bitmap.getPngBytes());

        IntColor colorARGB = new IntColor(bitmap.getColor());
        Color3f color = toColor3f(colorARGB);
        float transparency = getTransparency(colorARGB);

        double halfWidth;
        double halfHeight;

        // Local axes and translation are taken from the columns of the global transformation.
        Matrix4d globalTransformation = MMatrix4d.create(bitmap.getGlobalTransformation());
        // Column 1 is taken as the height direction and column 2 as the second in-plane direction,
        // the translation being column 3; column 0 is not read.
        javax.vecmath.Vector3d xAxis = new javax.vecmath.Vector3d(globalTransformation.getM01(),
                globalTransformation.getM11(), globalTransformation.getM21());
        javax.vecmath.Vector3d yAxis = new javax.vecmath.Vector3d(globalTransformation.getM02(),
                globalTransformation.getM12(), globalTransformation.getM22());
        javax.vecmath.Vector3d translation = new javax.vecmath.Vector3d(globalTransformation.getM03(),
                globalTransformation.getM13(), globalTransformation.getM23());
        // The translation is in metres in the matrix and is scaled here to millimetres, the unit
        // of the corners.
        translation.scale(Converter.M_TO_MM.getCoefficient());
        javax.vecmath.Vector3d zAxis = new javax.vecmath.Vector3d();
        // The cross product of column 2 with column 1 gives the width direction along which the
        // corners are offset.
        zAxis.cross(yAxis, xAxis);

        // The four corner points of the rectangle in millimetres, placed around the translation.
        Point3d[] profile = { new Point3d(translation), new Point3d(translation), new Point3d(translation),
                new Point3d(translation) };
        halfWidth = 0.5 * Converter.M_TO_MM.convert(bitmap.getWidth());
        halfHeight = 0.5 * Converter.M_TO_MM.convert(bitmap.getHeight());
        // Corners 0 and 3 go half a height along xAxis and corners 1 and 2 half a height against
        // it, so corners 0 to 1 span the height; for a 20 mm by 10 mm bitmap the offsets are 5 mm.
        profile[0].scaleAdd(halfHeight, xAxis, profile[0]);
        profile[1].scaleAdd(-halfHeight, xAxis, profile[1]);
        profile[2].scaleAdd(-halfHeight, xAxis, profile[2]);
        profile[3].scaleAdd(halfHeight, xAxis, profile[3]);
        // Corners 0 and 1 go half a width along zAxis and corners 2 and 3 against it, so corners 1
        // to 2 span the width, giving 10 mm offsets in the example.
        profile[0].scaleAdd(halfWidth, zAxis, profile[0]);
        profile[1].scaleAdd(halfWidth, zAxis, profile[1]);
        profile[2].scaleAdd(-halfWidth, zAxis, profile[2]);
        profile[3].scaleAdd(-halfWidth, zAxis, profile[3]);

        // No holes are passed, since a bitmap is always a plain rectangle.
        return new PolygonEntity(profile, (Point3d[][]) null, color, transparency, 1.0F, snapshot, null);
    }


    static VisualizationEntity toBrepEntity(Brep brep) {
        int[] indices = brep.getIndices();
        float[] vertices = brep.getVertices();
        PolygonBrep geomBrep = null;

        // Vertices must be a non-empty whole number of xyz triples; with valid indices the mesh is
        // indexed, otherwise the floats must split into whole triangles of nine floats, so 18
        // floats give two triangles while 12 floats give none.
        if (vertices != null && vertices.length > 0 && vertices.length % 3 == 0) {
            if (indices != null && indices.length > 0 && indices.length % 3 == 0) {
                geomBrep = createIndexedPolygonBrep(indices, vertices);
            } else if (vertices.length % 9 == 0) {
                geomBrep = createTriangleBrep(vertices);
            }
        }

        IntColor colorARGB = new IntColor(brep.getColor());
        Color3f color = toColor3f(colorARGB);
        float transparency = getTransparency(colorARGB);

        BrepEntity brepEntity = null;
        // When neither layout fits, no brep is built and null is returned, which the dispatchers
        // treat as a failed conversion.
        if (geomBrep != null) {
            brepEntity = new BrepEntity(geomBrep, color, transparency, 1.0F);
            brepEntity.setTransform(getGlobalTransform(brep));
        }

        return brepEntity;
    }


    /**
     * Each index picks the vertex whose x is at float offset index times 3, so index 2 reads
     * floats 6, 7 and 8; each index must be below vertices.length / 3 or the array access throws.
     */
    private static PolygonBrep createIndexedPolygonBrep(int[] indices, float[] vertices) {
        PolygonBrep geomBrep = new PolygonBrep();
        int indexPointer = 0;
        int verticesPointer = 0;
        double scale = Converter.M_TO_MM.getCoefficient();

        // Indices are consumed three per triangle; because toBrepEntity only calls this with a
        // length divisible by 3, the loop ends after the last full triple.
        while (indexPointer < indices.length - 1) {
            Point[] geomPolygon = new Point[3];
            for (int j = 0; j < 3; j++) {
                verticesPointer = indices[indexPointer++] * 3;
                geomPolygon[j] = new Point(vertices[verticesPointer++], vertices[verticesPointer++],
                        vertices[verticesPointer++]);
                // Vertices are stored in metres and scaled to millimetres per point.
                geomPolygon[j].scale(scale);
            }
            geomBrep.addPolygon(geomPolygon, null, null, null);
        }

        return geomBrep;
    }


    private static PolygonBrep createTriangleBrep(float[] vertices) {
        PolygonBrep geomBrep = new PolygonBrep();
        double scale = Converter.M_TO_MM.getCoefficient();
        int pointer = 0;

        // Nine consecutive floats form one triangle; toBrepEntity only calls this with a length
        // divisible by 9, so every pass reads a full triangle.
        while (pointer < vertices.length - 1) {
            Point[] geomPolygon = new Point[3];
            geomPolygon[0] = new Point(vertices[pointer++], vertices[pointer++], vertices[pointer++]);
            geomPolygon[1] = new Point(vertices[pointer++], vertices[pointer++], vertices[pointer++]);
            geomPolygon[2] = new Point(vertices[pointer++], vertices[pointer++], vertices[pointer++]);
            for (int j = 0; j < geomPolygon.length; j++) {
                geomPolygon[j].scale(scale);
            }
            geomBrep.addPolygon(geomPolygon, null, null, null);
        }

        return geomBrep;
    }


    static VisualizationEntity toLineArrayEntity(Lines lines) {
        // Vertices are converted from metres to millimetres, the entity model's unit.
        Point3d[] pointsMM = toScaledPoints(lines.getVertices());
        IntColor colorARGB = new IntColor(lines.getColor());
        Color3f color = toColor3f(colorARGB);
        float transparency = getTransparency(colorARGB);

        LineArrayEntity lineArrayEntity = new LineArrayEntity(pointsMM, color, transparency, lines.getLineThickness());
        // Receives identity when the item has no global transformation.
        lineArrayEntity.setTransform(getGlobalTransform(lines));

        return lineArrayEntity;
    }


    static VisualizationEntity toPointArrayEntity(Points points) {
        Point3d[] pointsMM = toScaledPoints(points.getVertices());
        IntColor colorARGB = new IntColor(points.getColor());
        Color3f color = toColor3f(colorARGB);
        float transparency = getTransparency(colorARGB);

        // The point size fills the same constructor slot that toPoints reads back as line
        // thickness.
        PointArrayEntity pointArrayEntity = new PointArrayEntity(pointsMM, color, transparency, points.getPointSize());
        pointArrayEntity.setTransform(getGlobalTransform(points));

        return pointArrayEntity;
    }


    /**
     * Returns the shared identity when there is no matrix; otherwise elements 3, 7 and 11 of the
     * row-major array, the translation column, are scaled from metres to millimetres and the
     * rotation part is kept.
     */
    private static Transform3D getGlobalTransform(VisualizationItem entity) {
        Matrix4d transformMeters = entity.getGlobalTransformation();
        if (transformMeters == null) {
            return identity;
        } else {
            double scale = Converter.M_TO_MM.getCoefficient();
            double[] data = transformMeters.getAsDoubleArray16();
            data[3] *= scale;
            data[7] *= scale;
            data[11] *= scale;
            return new Transform3D(data);
        }
    }


    /**
     * Alpha is dropped here and carried separately by getTransparency.
     */
    private static Color3f toColor3f(IntColor colorARGB) {
        return new Color3f(colorARGB.getFloatRed(), colorARGB.getFloatGreen(), colorARGB.getFloatBlue());
    }


    private static float getTransparency(IntColor colorARGB) {
        // An alpha of 0.75 gives a transparency of 0.25, the inverse of getArgbColor.
        return 1.0f - colorARGB.getFloatAlpha();
    }


    static VisualizationEntity toTextEntity(Text text) {
        Matrix4d globalTransform = text.getGlobalTransformation();
        if (globalTransform == null) {
            // Text without a global transformation has no location or axes, so no entity is
            // created.
            return null;
        } else {
            MMatrix4d transformMatrixM = MMatrix4d.create(globalTransform);
            // Column 1 and column 2 are read as the text directions and column 3 as the location,
            // which is scaled to millimetres; column 0 is not read.
            javax.vecmath.Vector3d xAxis = new javax.vecmath.Vector3d(transformMatrixM.getM01(), transformMatrixM.getM11(),
                    transformMatrixM.getM21());
            javax.vecmath.Vector3d yAxis = new javax.vecmath.Vector3d(transformMatrixM.getM02(), transformMatrixM.getM12(),
                    transformMatrixM.getM22());
            javax.vecmath.Vector3d translation = new javax.vecmath.Vector3d(transformMatrixM.getM03(),
                    transformMatrixM.getM13(), transformMatrixM.getM23());
            translation.scale(Converter.M_TO_MM.getCoefficient());

            IntColor colorARGB = new IntColor(text.getColor());
            Color3f color = toColor3f(colorARGB);
            float transparency = getTransparency(colorARGB);

            // The name is decoded into a font and given the default font's size, since the visible
            // size travels separately in size.
            Font font = Font.decode(text.getFont()).deriveFont(TextEntity.DEFAULT_FONT.getSize2D());
            float size = Converter.M_TO_MM.convert(text.getSize());
            // The direction read from column 2 is passed before the one read from column 1.
            return new TextEntity(
                    text.getText(),
                    font,
                    color,
                    size,
                    transparency,
                    yAxis,
                    xAxis,
                    translation);
        }
    }
}
