/*
 * Converts in both directions between API visualization items and 3D view entities. Items hold
 * metres, packed ARGB ints and Matrix4d global transforms; entities hold millimetres, a Color3f
 * plus a transparency, and Transform3D objects. Two public dispatchers route by runtime type to
 * per-type converters and return null for types they do not handle, and the collection helpers
 * drop those nulls. At each crossing, coordinates, sizes and the translation column of a matrix
 * are rescaled, while rotation elements pass through unchanged. Polygon entities become a Bitmap
 * when they carry a snapshot and a triangulated Brep otherwise.
 */
package com.renlerex.smc.api.impl.visualization;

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
import com.renlerex.smc.api.impl.units.Converter;
import com.renlerex.smc.api.rendering.ARGBColor;
import com.renlerex.smc.api.rendering.ColorFactory;
import com.renlerex.smc.api.visualization.Bitmap;
import com.renlerex.smc.api.visualization.Brep;
import com.renlerex.smc.api.visualization.Lines;
import com.renlerex.smc.api.visualization.Points;
import com.renlerex.smc.api.visualization.Text;
import com.renlerex.smc.api.visualization.VisualizationItem;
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
 * Converts between visualization items and visualization entities.
 */
@ExtensionInterface
public final class VisualizationItemConverter
{

    /**
     * Returned by toTransform3D for every item without a global transformation, so the same
     * instance ends up set on each such entity.
     */
    private static final Transform3D identityTransform = new Transform3D();

    private VisualizationItemConverter()
    {
    }

    /**
     * Transform3D.get fills the array in row-major order, so elements 3, 7 and 11 are the
     * translation column; only those are scaled. With a coefficient of 0.001, a translation of
     * 1500 becomes 1.5 while the 3x3 rotation part is untouched.
     */
    private static MMatrix4d toMatrix4d(Transform3D transform)
    {
        double[] elements = new double[16];
        transform.get(elements);
        // Translation components are converted from millimetres to metres.
        double scale = Converter.MM_TO_M.getCoefficient();
        elements[3] *= scale;
        elements[7] *= scale;
        elements[11] *= scale;

        return MMatrix4d.create(elements);
    }

    /**
     * Builds new Point3d objects scaled from metres to millimetres, so the caller's list is not
     * modified; an empty list yields an empty array.
     */
    private static Point3d[] toPoint3dArray(List<Vector3d> points)
    {
        int size = points.size();
        Point3d[] vectors = new Point3d[size];

        double scale = Converter.M_TO_MM.getCoefficient();
        for (int i = 0; i < size; ++i) {
            Vector3d v = points.get(i);
            vectors[i] = new Point3d(v.getX(), v.getY(), v.getZ());
            vectors[i].scale(scale);
        }

        return vectors;
    }

    /**
     * Inverse of toPoint3dArray: each point becomes an MVector3d converted from millimetres to
     * metres, keeping input order.
     */
    private static List<MVector3d> toVectorList(Point3d[] vectors)
    {
        return Stream.of(vectors).map(
            vector -> Converter.MM_TO_M.convert(MVector3d.create(vector.getX(),
                vector.getY(),
                vector.getZ()))).collect(Collectors.toList());
    }

    /**
     * Convert the given visualization item to a visualization entity.
     */
    public static VisualizationEntity convertVisualizationItem(VisualizationItem item)
    {
        // Stays null when the item matches none of the five types, including a null item, since
        // instanceof is false for null; toBrepEntity and toTextEntity can also return null.
        VisualizationEntity entity = null;

        if (item instanceof Points) {
            entity = toPointEntity((Points) item);
        } else if (item instanceof Lines) {
            entity = toLineEntity((Lines) item);
        } else if (item instanceof Brep) {
            entity = toBrepEntity((Brep) item);
        } else if (item instanceof Text) {
            entity = toTextEntity((Text) item);
        } else if (item instanceof Bitmap) {
            entity = toBitmapEntity((Bitmap) item);
        }

        return entity;
    }

    /**
     * Entities with no item conversion are skipped, so the result can be shorter than the input
     * and positions need not line up.
     */
    static List<VisualizationItem> toVisualizationItems(
        Collection<VisualizationEntity> entities)
    {
        ArrayList<VisualizationItem> items = new ArrayList<>();
        for (VisualizationEntity entity : entities) {
            VisualizationItem item = convertVisualizationEntity(entity);
            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Despite its name, the parameter holds items; unconvertible items are skipped as in
     * toVisualizationItems.
     */
    static List<VisualizationEntity> toVisualizationEntities(
        Collection<VisualizationItem> entities)
    {
        ArrayList<VisualizationEntity> items = new ArrayList<>();
        for (VisualizationItem item : entities) {
            VisualizationEntity entity = convertVisualizationItem(item);
            if (entity != null) {
                items.add(entity);
            }
        }

        return items;
    }

    /**
     * Convert a visualization entity to a visualization item.
     */
    public static VisualizationItem convertVisualizationEntity(VisualizationEntity entity)
    {
        // Bitmap items leave as PolygonEntity objects and come back through toPolygonItem, so the
        // two dispatchers are not mirror images type for type.
        VisualizationItem item = null;
        if (entity instanceof PointArrayEntity) {
            item = toPoints((PointArrayEntity) entity);
        } else if (entity instanceof LineArrayEntity) {
            item = toLines((LineArrayEntity) entity);
        } else if (entity instanceof BrepEntity) {
            item = convertBrepEntity((BrepEntity) entity);
        } else if (entity instanceof TextEntity) {
            item = toText((TextEntity) entity);
        } else if (entity instanceof PolygonEntity) {
            item = toPolygonItem((PolygonEntity) entity);
        }

        return item;
    }

    static Points toPoints(PointArrayEntity entity)
    {
        Points points = new Points();

        points.setVertices(toVectorList(entity.getPoints()));
        points.setColor(colorArgb(entity));
        // The entity's line thickness doubles as the point size; it is copied without unit
        // scaling.
        points.setPointSize(entity.getLineThickness());

        // Without an entity transform, no global transformation is set and the item keeps its own
        // default.
        if (entity.getTransform() != null) {
            points.setGlobalTransformation(toMatrix4d(entity.getTransform()));
        }

        return points;
    }

    static Lines toLines(LineArrayEntity entity)
    {
        Lines lines = new Lines();

        lines.setVertices(toVectorList(entity.getPoints()));
        lines.setColor(colorArgb(entity));
        lines.setLineThickness(entity.getLineThickness());

        if (entity.getTransform() != null) {
            lines.setGlobalTransformation(toMatrix4d(entity.getTransform()));
        }

        return lines;
    }

    /**
     * Convert a Brep entity to a Brep item.
     */
    public static Brep convertBrepEntity(BrepEntity entity)
    {
        Brep brep = new Brep();

        brep.setVertices(Converter.MM_TO_M.convert(entity.getVertices()));
        // Only vertices are converted to metres; normals are directions, so no length scaling
        // applies to them.
        brep.setNormals(entity.getNormals());
        brep.setColor(colorArgb(entity));

        if (entity.getTransform() != null) {
            brep.setGlobalTransformation(toMatrix4d(entity.getTransform()));
        }

        return brep;
    }

    static Text toText(TextEntity entity)
    {
        Text text = new Text();

        text.setText(entity.getText());
        // Only the font face name is kept; the glyph size travels separately as the text size.
        text.setFont(entity.getFont().getFontName());
        // The size is converted from millimetres to metres and narrowed to float.
        text.setSize((float) Converter.MM_TO_M.convert(entity.getSize()));
        text.setColor(colorArgb(entity));
        text.setGlobalTransformation(textTransform(entity));

        return text;
    }

    /**
     * Builds the item transform from the entity's axes as columns 0, 1 and 2 plus the entity
     * location as translation; toTextEntity later reads columns 1 and 2 back.
     */
    private static MMatrix4d textTransform(TextEntity entity)
    {
        javax.vecmath.Vector3d xAxis = new javax.vecmath.Vector3d();
        javax.vecmath.Vector3d yAxis = new javax.vecmath.Vector3d();
        javax.vecmath.Vector3d zAxis = new javax.vecmath.Vector3d();
        entity.getAxes(xAxis, yAxis, zAxis);

        MMatrix4d matrix = MMatrix4d.create();
        matrix.setColumn(0, MVector3d.create(xAxis.getX(), xAxis.getY(), xAxis.getZ()));
        matrix.setColumn(1, MVector3d.create(yAxis.getX(), yAxis.getY(), yAxis.getZ()));
        matrix.setColumn(2, MVector3d.create(zAxis.getX(), zAxis.getY(), zAxis.getZ()));
        // Copies the location so applying the entity transform below does not alter the point the
        // entity returned.
        Point3d location = new Point3d(entity.getLocation());
        if (entity.getTransform() != null) {
            // The axes are already after the entity transform, the location is before it: the
            // transform places the location, as the 3D view draws the text.
            entity.getTransform().transform(location);
        }
        matrix.setTranslation(MVector3d.create(location.getX(), location.getY(), location.getZ()));

        // The axes matrix has its translation still in millimetres, as the location is not
        // converted. toMatrix4d scales the translation to metres.
        return toMatrix4d(new Transform3D(matrix.getAsDoubleArray16()));
    }

    /**
     * A polygon with a snapshot becomes a Bitmap, otherwise a Brep; if the Bitmap checks fail the
     * result is null, with no fallback to a Brep.
     */
    private static VisualizationItem toPolygonItem(PolygonEntity entity)
    {
        VisualizationItem item = null;
        if (entity.getSnapshot() == null) {
            item = polygonToBrep(entity);
        } else {
            item = toBitmap(entity);
        }
        return item;
    }

    /**
     * Needs exactly one profile of exactly four corners, non-empty PNG bytes, and positive lengths
     * for the edges p0-p1 and p1-p2; anything else returns null. The frame is centred on the
     * polygon mean, with x the unit vector from p1 toward p0, y the polygon normal and z = x × y.
     * Example: corners (0,0,0), (2000,0,0), (2000,1000,0), (0,1000,0) give width 2000, height
     * 1000, centre (1000,500,0) and x = (-1,0,0).
     */
    private static Bitmap toBitmap(PolygonEntity entity)
    {
        Bitmap bitmap = null;
        Snapshot snapshot = entity.getSnapshot();
        if (snapshot != null) {
            byte[] bytes = snapshot.getPngBytes();

            Point3d[][] profiles = entity.getProfiles();
            if (profiles != null && profiles.length == 1 && profiles[0].length == 4 && bytes != null) {
                MVector3d[] points = GeomUtils.toVec3Array(profiles[0]);
                Polygon3d polygon = Polygon3d.create(Arrays.asList(points));
                double width = points[1].getDistance(points[0]);
                double height = points[2].getDistance(points[1]);

                if (bytes != null && bytes.length != 0 && width > 0.0 && height > 0.0) {
                    MVector3d center = polygon.getMean();
                    MVector3d translation = MVector3d.create();
                    MVector3d x = points[0].getDifference(points[1]);
                    MVector3d y = polygon.getNormal();
                    x.normalize();
                    MVector3d z = x.getCrossProduct(y);
                    MMatrix4d rotation = MMatrix4d.create();
                    rotation.setRotation(z, x, y);
                    rotation.setTranslation(center);
                    for (MVector3d p : points) {
                        p.subtract(center);
                    }

                    MMatrix4d transform = rotation;
                    // The entity transform multiplies on the left, so the local rectangle frame is
                    // applied first and the entity transform afterwards.
                    if (entity.getTransform() != null) {
                        transform = Matrix4d.getProduct(MMatrix4d.create(GeomUtils.getDoubleArray(
                            entity.getTransform())), rotation);
                    }

                    bitmap = new Bitmap();
                    bitmap.setPngBytes(bytes);
                    bitmap.setColor(colorArgb(entity));
                    bitmap.setGlobalTransformation(transform);
                    // Edge lengths are stored crosswise: in the example above, the Bitmap width
                    // becomes 1000 and its height 2000.
                    bitmap.setWidth(height);
                    bitmap.setHeight(width);
                }
            }
        }

        return bitmap;
    }

    /**
     * Triangulated vertices are already in metres, since triangulate converts through
     * toVectorList; the resulting Brep carries no normals.
     */
    private static Brep polygonToBrep(PolygonEntity entity)
    {
        Brep brep = new Brep();

        List<MTriangle3d> triangles = triangulate(entity);
        brep.setVertices(GeomUtils.getFloatArrayFromTriangles(triangles));
        brep.setColor(colorArgb(entity));

        if (entity.getTransform() != null) {
            brep.setGlobalTransformation(toMatrix4d(entity.getTransform()));
        }

        return brep;
    }

    /**
     * Each profile is triangulated as one shell, taking its holes only from the hole list at the
     * same index, passed as a one-element slice. With two profiles and one hole list, profile 0
     * gets the holes from holeLists[0] and profile 1 gets none. Null profiles yield an empty list.
     */
    private static List<MTriangle3d> triangulate(PolygonEntity entity)
    {
        List<MTriangle3d> triangles = new ArrayList<>();

        Point3d[][] profiles = entity.getProfiles();
        @SuppressWarnings("unchecked") ArrayList<Point3d[]>[] holeLists = entity.getHoleLists();
        if (profiles != null) {
            for (int i = 0; i < profiles.length; i++) {
                Polygon3d shell = Polygon3d.create(toVectorList(profiles[i]));
                List<Polygon3d> holes = toVectorLists(holeLists != null && i < holeLists.length
                    ? Arrays.copyOfRange(holeLists, i, i + 1) : null).stream().map(
                    hole -> Polygon3d.create(hole)).collect(Collectors.toList());

                triangles.addAll(Triangulation.INSTANCE.triangulate(shell, holes));
            }
        }

        return triangles;
    }

    /**
     * Flattens every list in the array into one list of point lists, each converted to metres in
     * order.
     */
    private static List<List<MVector3d>> toVectorLists(List<Point3d[]>[] arrays)
    {
        List<List<MVector3d>> result = new ArrayList<>();

        if (arrays != null) {
            for (List<Point3d[]> array : arrays) {
                for (Point3d[] vectors : array) {
                    result.add(toVectorList(vectors));
                }
            }
        }

        return result;
    }

    /**
     * Alpha is derived as 1 minus transparency; for example, a transparency of 0.25 gives an alpha
     * of 0.75.
     */
    private static int colorArgb(VisualizationEntity entity)
    {
        Color3f color = entity.getColor();
        ARGBColor renlerexColor = ColorFactory.INSTANCE.createARGBColor(color.getX(),
            color.getY(),
            color.getZ(),
            1.0f - entity.getTransparency());
        return renlerexColor.getARGB();
    }

    /**
     * Reverses toBitmap: column 1 of the global transformation is the in-plane x axis, column 2 is
     * y, and column 3 is the centre, scaled to millimetres. The transform is baked into the four
     * corner positions, and no transform is set on the resulting entity.
     */
    static VisualizationEntity toBitmapEntity(Bitmap item)
    {
        Snapshot snapshot = new Snapshot(item.getPngBytes());

        ARGBColor renlerexColor = ColorFactory.INSTANCE.createARGBColor(item.getColor());

        Color3f color = toColor3f(renlerexColor);
        float transparency = toTransparency(renlerexColor);

        Matrix4d transform = MMatrix4d.create(item.getGlobalTransformation());
        javax.vecmath.Vector3d x =
            new javax.vecmath.Vector3d(transform.getM01(), transform.getM11(), transform.getM21());
        javax.vecmath.Vector3d y =
            new javax.vecmath.Vector3d(transform.getM02(), transform.getM12(), transform.getM22());
        javax.vecmath.Vector3d position =
            new javax.vecmath.Vector3d(transform.getM03(), transform.getM13(), transform.getM23());
        position.scale(Converter.M_TO_MM.getCoefficient());

        javax.vecmath.Vector3d z = new javax.vecmath.Vector3d();
        // z = y × x gives the second in-plane direction along which the width is laid out.
        z.cross(y, x);

        // Create a vertex array where the quad represents the bitmap in world coordinates.
        Point3d[] vertices = {new Point3d(position), new Point3d(position),
            new Point3d(position), new Point3d(position)};
        // Half-extents in millimetres; a 2 m by 1 m bitmap with a coefficient of 1000 gives width
        // 1000 and height 500.
        double width = 0.5 * Converter.M_TO_MM.convert(item.getWidth());
        double height = 0.5 * Converter.M_TO_MM.convert(item.getHeight());

        // Offset each corner from the centre by half the height and half the width.
        vertices[0].scaleAdd(height, x, vertices[0]);
        vertices[1].scaleAdd(-height, x, vertices[1]);
        vertices[2].scaleAdd(-height, x, vertices[2]);
        vertices[3].scaleAdd(height, x, vertices[3]);

        // Combined with the steps above, the corners are centre ±height·x ±width·z in the order
        // (+,+), (−,+), (−,−), (+,−), which traces the rectangle's outline.
        vertices[0].scaleAdd(width, z, vertices[0]);
        vertices[1].scaleAdd(width, z, vertices[1]);
        vertices[2].scaleAdd(-width, z, vertices[2]);
        vertices[3].scaleAdd(-width, z, vertices[3]);

        return new PolygonEntity(vertices,
            (Point3d[][]) null,
            color,
            transparency,
            1.0F,
            snapshot,
            null);

    }

    /**
     * Positions must be a non-empty multiple of 3. A valid index array, non-empty with a length
     * that is a multiple of 3, takes precedence; otherwise positions are read as a triangle soup
     * only when their length is a multiple of 9. Any other shape yields null, which
     * toVisualizationEntities drops.
     */
    static VisualizationEntity toBrepEntity(Brep item)
    {
        int[] indices = item.getIndices();
        float[] positions = item.getVertices();

        PolygonBrep polygonBrep = null;
        if (positions != null && positions.length > 0 && positions.length % 3 == 0) {
            if (indices != null && indices.length > 0 && indices.length % 3 == 0) {
                polygonBrep = indexedBrep(indices, positions);
            } else if (positions.length % 9 == 0) {
                polygonBrep = triangleSoupBrep(positions);
            }
        }

        ARGBColor renlerexColor = ColorFactory.INSTANCE.createARGBColor(item.getColor());
        Color3f color = toColor3f(renlerexColor);
        float transparency = toTransparency(renlerexColor);

        BrepEntity entity = null;
        if (polygonBrep != null) {
            entity = new BrepEntity(polygonBrep, color, transparency, 1.0F);
            entity.setTransform(toTransform3D(item));
        }
        return entity;
    }

    /**
     * Each index triple forms one triangle, and index*3 is the float offset of that vertex, so
     * index 2 reads positions[6..8]. Because the length is a multiple of 3, the loop runs length/3
     * times. An index beyond the positions array throws ArrayIndexOutOfBoundsException.
     */
    private static PolygonBrep indexedBrep(int[] indices, float[] positions)
    {
        PolygonBrep brep = new PolygonBrep();

        double coefficient = Converter.M_TO_MM.getCoefficient();
        int i = 0;
        int index = 0;
        while (i < (indices.length - 1)) {
            Point[] points = new Point[3];

            for (int k = 0; k < 3; ++k) {
                index = indices[i++] * 3;
                points[k] = new Point(positions[index++], positions[index++], positions[index++]);
                points[k].scale(coefficient);
            }

            brep.addPolygon(points, null, null, null);
        }

        return brep;
    }

    /**
     * Every nine floats form one triangle; the caller guarantees a multiple of 9, so the loop
     * stops exactly at the end of the array.
     */
    private static PolygonBrep triangleSoupBrep(float[] positions)
    {
        PolygonBrep brep = new PolygonBrep();

        double coefficient = Converter.M_TO_MM.getCoefficient();
        int i = 0;
        while (i < (positions.length - 1)) {

            Point[] points = {new Point(positions[i++], positions[i++], positions[i++]), new Point(
                positions[i++],
                positions[i++],
                positions[i++]), new Point(positions[i++], positions[i++], positions[i++])};

            for (int k = 0; k < points.length; ++k) {
                points[k].scale(coefficient);
            }

            brep.addPolygon(points, null, null, null);
        }

        return brep;
    }

    /**
     * Vertices are scaled to millimetres, but the line thickness is passed unscaled; setTransform
     * always receives a transform, the shared identity when the item has none.
     */
    static VisualizationEntity toLineEntity(Lines item)
    {
        Point3d[] vertices = toPoint3dArray(item.getVertices());

        ARGBColor renlerexColor = ColorFactory.INSTANCE.createARGBColor(item.getColor());
        Color3f color = toColor3f(renlerexColor);
        float transparency = toTransparency(renlerexColor);

        LineArrayEntity entity = new LineArrayEntity(vertices,
            color,
            transparency,
            item.getLineThickness());
        entity.setTransform(toTransform3D(item));

        return entity;
    }

    /**
     * Same pattern as toLineEntity, with the point size passed unscaled.
     */
    static VisualizationEntity toPointEntity(Points item)
    {
        Point3d[] vertices = toPoint3dArray(item.getVertices());

        ARGBColor renlerexColor = ColorFactory.INSTANCE.createARGBColor(item.getColor());
        Color3f color = toColor3f(renlerexColor);
        float transparency = toTransparency(renlerexColor);

        PointArrayEntity entity = new PointArrayEntity(vertices,
            color,
            transparency,
            item.getPointSize());
        entity.setTransform(toTransform3D(item));

        return entity;
    }

    /**
     * Only the translation column is scaled; for example, 1.5 becomes 1500 with a coefficient of
     * 1000. A null matrix maps to the shared identity instance.
     */
    private static Transform3D toTransform3D(VisualizationItem item)
    {
        Matrix4d transform = item.getGlobalTransformation();
        if (transform == null) {
            return identityTransform;
        }
        // Translation components are converted from metres to millimetres.
        double scale = Converter.M_TO_MM.getCoefficient();
        double[] elements = transform.getAsDoubleArray16();
        elements[3] *= scale;
        elements[7] *= scale;
        elements[11] *= scale;
        return new Transform3D(elements);
    }

    private static Color3f toColor3f(ARGBColor color)
    {
        return new Color3f(color.getFloatRed(), color.getFloatGreen(), color.getFloatBlue());
    }

    /**
     * Opaque alpha 1.0 gives transparency 0; an alpha of 0.6 gives 0.4.
     */
    private static float toTransparency(ARGBColor color)
    {
        return 1.0f - color.getFloatAlpha();
    }

    /**
     * Without a global transformation there is nowhere to place the text, so null is returned and
     * toVisualizationEntities drops it.
     */
    static VisualizationEntity toTextEntity(Text item)
    {
        Matrix4d transform = item.getGlobalTransformation();
        if (transform == null) {
            return null;
        }
        transform = MMatrix4d.create(transform);
        javax.vecmath.Vector3d x =
            new javax.vecmath.Vector3d(transform.getM01(), transform.getM11(), transform.getM21());
        javax.vecmath.Vector3d y =
            new javax.vecmath.Vector3d(transform.getM02(), transform.getM12(), transform.getM22());
        javax.vecmath.Vector3d position =
            new javax.vecmath.Vector3d(transform.getM03(), transform.getM13(), transform.getM23());
        position.scale(Converter.M_TO_MM.getCoefficient());

        ARGBColor renlerexColor = ColorFactory.INSTANCE.createARGBColor(item.getColor());
        Color3f color = toColor3f(renlerexColor);
        float transparency = toTransparency(renlerexColor);

        String fontName = item.getFont();
        // Font.decode resolves the stored face name, then the font is forced to
        // TextEntity.DEFAULT_FONT's size, since the displayed size is carried separately in size.
        Font font = Font.decode(fontName).deriveFont(TextEntity.DEFAULT_FONT.getSize2D());
        // Converts the item size from metres to millimetres for the entity, the inverse of toText.
        float size = Converter.M_TO_MM.convert(item.getSize());
        VisualizationEntity entity = new TextEntity(item.getText(),
            font,
            color,
            size,
            transparency,
            y,
            x,
            position);

        return entity;
    }
}
