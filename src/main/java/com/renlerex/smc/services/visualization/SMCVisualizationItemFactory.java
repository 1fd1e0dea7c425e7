package com.renlerex.smc.services.visualization;

import com.renlerex.geometry.impl.algorithms.CircleUtils;
import com.renlerex.geometry.impl.triangulation.Triangulation;
import com.renlerex.geometry.linearalgebra.MMatrix4d;
import com.renlerex.geometry.linearalgebra.MVector3d;
import com.renlerex.geometry.linearalgebra.Matrix4d;
import com.renlerex.geometry.linearalgebra.Vector3d;
import com.renlerex.geometry.primitive2d.Area;
import com.renlerex.geometry.primitive2d.Polygon2d;
import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.MTriangle3d;
import com.renlerex.geometry.primitive3d.Polygon3d;
import com.renlerex.geometry.primitive3d.Rectangle3d;
import com.renlerex.geometry.primitive3d.Segment3d;
import com.renlerex.geometry.primitive3d.Triangle3d;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.smc.api.AbstractSMCOwner;
import com.renlerex.smc.api.SMC;
import com.renlerex.smc.api.color.IntColor;
import com.renlerex.smc.api.model.PropertyType;
import com.renlerex.smc.api.visualization.Bitmap;
import com.renlerex.smc.api.visualization.Brep;
import com.renlerex.smc.api.visualization.Lines;
import com.renlerex.smc.api.visualization.Text;
import com.renlerex.smc.api.visualization.VisualizationItem;
import com.renlerex.smc.api.visualization.VisualizationItemFactory;
import com.renlerex.smc.services.units.Converter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The factory for creating visualization items.
 */
@ExtensionInterface
public final class SMCVisualizationItemFactory extends AbstractSMCOwner implements VisualizationItemFactory
{
    /** Translucent purple color used for area and brep visualizations. */
    private static final int translucentPurple = new IntColor(192, 0, 192, 150).getARGB();
    private static final Logger logger = LoggerFactory.getLogger(SMCVisualizationItemFactory.class);

    /**
     * The setting is in millimetres and is returned in metres.
     */
    private float getMinTextSize()
    {
        return Converter.MM_TO_M.convert(
            Java3dPlugin.getInstance().dimensionTextSizeMin.getValue().floatValue());
    }

    private float getMaxTextSize()
    {
        return Converter.MM_TO_M.convert(
            Java3dPlugin.getInstance().dimensionTextSizeMax.getValue().floatValue());
    }

    /**
     * The setting is read as an int, so any fractional part is dropped before widening to float.
     */
    private float getLineThickness()
    {
        return Java3dPlugin.getInstance().dimensionLineThickness.getValue().intValue();
    }

    private int getTextColor()
    {
        return new IntColor(Java3dPlugin.getInstance().dimensionTextColor.getValue()).getARGB();
    }

    private int getLineColor()
    {
        return new IntColor(Java3dPlugin.getInstance().dimensionLineColor.getValue()).getARGB();
    }

    /**
     * Instantiates {@link SMCVisualizationItemFactory}.
     *
     * @param smc the SMC instance to be used throughout the class
     */
    public SMCVisualizationItemFactory(SMC smc)
    {
        super(smc);
    }

    /**
     * Formats the given value into a String. This function may add formatting symbols, and may
     * perform required conversions.
     *
     * @param type the type of value to be formatted
     * @param value the value to be formatted
     * @return a formatted String representation of the value
     */
    private String formatValue(PropertyType type, double value)
    {
        return getSMC().getUnitService().format(type, value);
    }

    /**
     * Limits the given text size to the range specified within global settings.
     * @param size The text size to clamp.
     * @return The clamped value.
     */
    private float clampTextSize(float size)
    {
        // If the minimum setting exceeds the maximum, the minimum wins because Math.max is applied
        // last. Example with limits 0.01 and 0.1: 0.5 gives 0.1 and 0.002 gives 0.01.
        return Math.max(getMinTextSize(), Math.min(size, getMaxTextSize()));
    }

    @Override
    public Bitmap createBitmap(BufferedImage image, Matrix4d transform, double width, double height)
    {
        // Stays null if ImageIO finds no PNG writer for the image (write returns false) or the
        // write throws; a Bitmap is still returned in both cases.
        byte[] pngBytes = null;
        try (ByteArrayOutputStream pngBuffer = new ByteArrayOutputStream())
        {
            // Write a PNG to a ByteArrayOutputStream instance.
            if (ImageIO.write(image, "png", pngBuffer))
            {
                pngBuffer.flush();
                pngBytes = pngBuffer.toByteArray();
            }
        }
        catch (IOException ex)
        {
            logger.error("Failed to create Bitmap", ex);
        }

        Bitmap bitmap = new Bitmap();
        bitmap.setWidth(width);
        bitmap.setHeight(height);
        bitmap.setPngBytes(pngBytes);
        bitmap.setGlobalTransformation(transform);
        bitmap.setColor(new IntColor(0, 0, 0, 0).getARGB());
        return bitmap;
    }

    /**
     * Angle labels are sized by getTextSize rather than by createText, and take the line color.
     */
    private Text createAngleText(
        double angle, Vector3d xAxis, Vector3d yAxis, Vector3d zAxis, Vector3d translation)
    {
        MMatrix4d transform = MMatrix4d.create();
        transform.setRotation(xAxis, yAxis, zAxis);
        transform.setTranslation(translation);

        float textSize = getTextSize(xAxis, yAxis, zAxis);

        Text text = new Text();
        text.setColor(getLineColor());
        text.setSize(textSize);
        text.setText(formatValue(PropertyType.PlaneAngle, angle));
        text.setGlobalTransformation(transform);
        return text;
    }

    /**
     * Returns a clamped text size derived from the shortest of the given axis vectors.
     * @param xAxis x-axis vector.
     * @param yAxis y-axis vector.
     * @param zAxis z-axis vector.
     * @return Clamped size value.
     */
    private float getTextSize(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis)
    {
        double distX = xAxis.getLengthSquared();
        double distY = yAxis.getLengthSquared();
        double distZ = zAxis.getLengthSquared();

        // Uses squared lengths. Unit axes give 300 before clamping, and an axis of length 0.01
        // gives 0.0001 * 300 = 0.03.
        return clampTextSize((float)Math.min(Math.min(distX, distY), distZ) * 300);
    }

    /**
     * Creates the line vertices of an arrow head whose tip is at startPoint and which opens
     * towards endPoint.
     *
     * @param startPoint The tip of the arrow
     * @param endPoint The point the arrow head opens towards
     * @param sideLength The side length for the arrow
     * @return The vertices of the arrow
     */
    private List<MVector3d> createArrowVertices(Vector3d startPoint, Vector3d endPoint,
                                               double sideLength)
    {
        // startPoint and endPoint must differ, or the direction has no length to normalize.
        MVector3d lineDirection = endPoint.getDifference(startPoint);
        lineDirection.normalize();
        MVector3d coordinate1 = MVector3d.create();
        MVector3d coordinate2 = MVector3d.create();
        SMCVisualizationItemFactory
            .findOrthonormalCoordinates(lineDirection, coordinate1, coordinate2);
        // Pick the perpendicular direction with the smaller z component.
        MVector3d coordSide1 = MVector3d
            .create(Math.abs(coordinate1.getZ()) < Math.abs(coordinate2.getZ()) ? coordinate1
                                                                                : coordinate2);
        // Choosing the perpendicular with the smaller z keeps the head as close to horizontal as
        // this basis allows.
        coordSide1.scale(sideLength);
        // The opposite side point.
        MVector3d coordSide2 = MVector3d.create(coordSide1);
        coordSide2.negate();

        // Translate the base of the arrow
        coordSide1.add(startPoint);
        coordSide2.add(startPoint);

        // Both barbs reach sideLength along the line, and the bar across the tip extends
        // sideLength to each side.
        lineDirection.scale(sideLength);
        MVector3d arrowEndPoint1 = MVector3d.create(coordSide1);
        arrowEndPoint1.add(lineDirection);
        MVector3d arrowEndPoint2 = MVector3d.create(coordSide2);
        arrowEndPoint2.add(lineDirection);

        // Three segments as vertex pairs: the bar across the tip, then the tip to each barb end.
        return Arrays
            .asList(coordSide1, coordSide2, MVector3d.create(startPoint), arrowEndPoint1,
                MVector3d.create(startPoint), arrowEndPoint2);
    }

    /**
     * Creates a double arrow to visualize a dimension line. The length of the arrow is limited if
     * the distance between points is small.
     *
     * @param startPoint The start point of a line
     * @param endPoint The end point of a line
     * @return Double arrow
     */
    private List<Vector3d> createDoubleArrowVertices(Vector3d startPoint, Vector3d endPoint)
    {
        // Heads are a tenth of the line length, capped at 300. A line of length 2 gets 0.2, and a
        // line of length 5000 gets 300.
        double arrowSideLength = Math.min(
            300,
            startPoint.getDistance(endPoint) / 10.0);

        // Output is 14 vertices (7 segments): the main line, then three segments per head.
        ArrayList<Vector3d> vertices = new ArrayList<>();
        vertices.add(MVector3d.create(startPoint));
        vertices.add(MVector3d.create(endPoint));
        vertices.addAll(createArrowVertices(startPoint, endPoint, arrowSideLength));
        vertices.addAll(createArrowVertices(endPoint, startPoint, arrowSideLength));

        return vertices;
    }

    /**
     * Combines the transform with a rotation of 180 degrees around the Y axis, translated to the
     * given position.
     * @param pos Text position.
     * @param transform transform of annotation.
     * @return transform with rotation.
     */
    private Matrix4d createArrowTransform(Vector3d pos, Matrix4d transform)
    {
        // diag(-1, 1, -1) is a 180-degree turn about Y. Multiplying it on the right applies the
        // turn and the offset pos in the local frame of transform.
        MMatrix4d rot = MMatrix4d.create();
        rot.setColumn(0, -1, 0, 0, 0);
        rot.setColumn(1, 0, +1, 0,  0);
        rot.setColumn(2, 0, 0, -1,  0);
        rot.setTranslation(pos);
        return Matrix4d.getProduct(transform, rot);
    }
    
    /**
     * Creates vertices for the outlines of a box that is constructed from the given rectangle,
     * the given minimum z-value, and the given maximum z-value.
     *
     * @param rectangle3D the rectangle
     * @param minZ the minimum z-value
     * @param maxZ the maximum z-value
     * @return The vertices for the outlines of the box
     */
    private MVector3d[] createBoxVertices(Rectangle3d rectangle3D, double minZ, double maxZ)
    {
        // Needs at least four rectangle vertices. Their z values are overwritten below, so the
        // rectangle's own height is ignored. The 24 entries are 12 edges as vertex pairs.
        List<Vector3d> vertices = rectangle3D.getVertices();
        MVector3d[] boxVertices =
            {
                // Edges of the lower part.
                MVector3d.create(vertices.get(0)), MVector3d.create(vertices.get(1)),
                MVector3d.create(vertices.get(1)), MVector3d.create(vertices.get(2)),
                MVector3d.create(vertices.get(2)), MVector3d.create(vertices.get(3)),
                MVector3d.create(vertices.get(3)), MVector3d.create(vertices.get(0)),
                // Edges of the upper part.
                MVector3d.create(vertices.get(0)), MVector3d.create(vertices.get(1)),
                MVector3d.create(vertices.get(1)), MVector3d.create(vertices.get(2)),
                MVector3d.create(vertices.get(2)), MVector3d.create(vertices.get(3)),
                MVector3d.create(vertices.get(3)), MVector3d.create(vertices.get(0)),
                // Edges between the upper and lower part.
                MVector3d.create(vertices.get(0)), MVector3d.create(vertices.get(0)),
                MVector3d.create(vertices.get(1)), MVector3d.create(vertices.get(1)),
                MVector3d.create(vertices.get(2)), MVector3d.create(vertices.get(2)),
                MVector3d.create(vertices.get(3)), MVector3d.create(vertices.get(3))
            };

        for (int i = 0; i < 8; i++)
        {
            boxVertices[i].setZ(minZ);
            boxVertices [i + 8].setZ(maxZ);
            // Vertical edges repeat each corner twice. Even slots get minZ and odd slots get maxZ,
            // turning each pair into a bottom-to-top edge.
            boxVertices [i + 16].setZ(((i & 1) == 0) ? minZ : maxZ);
        }

        return boxVertices;
    }

    @Override
    public Text createText(String text, Matrix4d transform, float fontSize)
    {
        // All text sizes in this class end up clamped, either here or in getTextSize.
        float clampedFontSize = clampTextSize(fontSize);

        Text textItem = new Text();
        textItem.setColor(getTextColor());
        textItem.setGlobalTransformation(transform);
        textItem.setText(text);
        textItem.setSize(clampedFontSize);
        return textItem;
    }

    @Override
    public List<VisualizationItem> createDimension(Vector3d dimensionStart, Vector3d dimensionEnd)
    {
        List<VisualizationItem> output = new ArrayList<>();
        double length = dimensionStart.getDistance(dimensionEnd);
        // Lengths under 1e-6 give an empty list instead of normalizing a degenerate direction.
        if (length < 0.000001)
        {
            return output;
        }

        MVector3d dimensionDir = dimensionEnd.getDifference(dimensionStart);
        dimensionDir.scale(1 / length);

        // With |z| below 0.707 (about sin 45 degrees), the direction is far enough from the Z axis
        // for a cross product with UNIT_Z. Otherwise UNIT_X is used so the product does not vanish.
        boolean isZUpOrtho = Math.abs(dimensionDir.getZ()) < 0.707;

        double unitScale = length / 15;
        double textSize = clampTextSize((float)unitScale);
        // This only raises unitScale to the minimum text size. A value above the maximum is kept
        // for the side offset, and createText clamps the font separately. Example: length 3 gives
        // 0.2.
        unitScale = Math.max(unitScale, textSize);
        Lines lineItem = new Lines();
        lineItem.setColor(getLineColor());
        lineItem.setVertices(createDoubleArrowVertices(dimensionStart, dimensionEnd));
        lineItem.setLineThickness(this.getLineThickness());
        output.add(lineItem);

        MVector3d textupdir = MVector3d.create();
        MVector3d textrightdir = MVector3d.create();
        if (isZUpOrtho)
        {
            textupdir = Vector3d.UNIT_Z.getCrossProduct(dimensionDir);
            textrightdir = dimensionDir.getCrossProduct(textupdir);
        }
        else
        {
            textrightdir = Vector3d.UNIT_X.getCrossProduct(dimensionDir);
            textupdir = dimensionDir.getCrossProduct(textrightdir);
        }
        // Moves the label half a unitScale to the side of the line so it does not sit on it.
        MVector3d textSideOffset = MVector3d.create(textupdir);
        textSideOffset.scale(0.5 * unitScale);

        MMatrix4d transform = MMatrix4d.create();
        transform.setRotation(dimensionDir, textupdir, textrightdir);

        // Negating x and z while keeping y turns the second label 180 degrees about its up axis,
        // so it reads from the opposite side. These negations alter dimensionDir and textrightdir,
        // so they must follow the first setRotation.
        textrightdir.negate();
        dimensionDir.negate();
        MMatrix4d flippedTransform = MMatrix4d.create();
        flippedTransform.setRotation(dimensionDir, textupdir, textrightdir);

        // The anchor is the midpoint of the line plus the side offset.
        MVector3d textpos = MVector3d.create();
        textpos.set(dimensionStart);
        textpos.interpolate(dimensionEnd, 0.5);
        textpos.add(textSideOffset);

        transform.setTranslation(textpos);
        String txt = formatValue(PropertyType.Length, length);
        output.add(this.createText(txt, transform, (float)unitScale));

        // Same text and anchor as the first label, with the flipped orientation.
        flippedTransform.setTranslation(textpos);
        output.add(this.createText(txt, flippedTransform, (float)unitScale));

        return output;
    }

    @Override
    public Lines createOrientedBoundingBox(Rectangle3d rectangle, double minHeight, double maxHeight)
    {
        MVector3d[] boxVertices = createBoxVertices(rectangle, minHeight, maxHeight);

        Lines lineItem = new Lines();
        lineItem.setColor(0xFF0000C4);
        lineItem.setLineThickness(this.getLineThickness());
        lineItem.setVertices(Arrays.asList(boxVertices));
        return lineItem;
    }

    @Override
    public Lines createBoundingBox(AABB3d boundingBox)
    {
        Collection<Segment3d> edges = boundingBox.getEdges();
        // Two vertices per edge, since Lines takes consecutive pairs as segments.
        Vector3d[] vertices = new Vector3d[2 * edges.size()];

        int index = 0;
        for (Segment3d edge : edges)
        {
            vertices[index++] = edge.getStartPoint();
            vertices[index++] = edge.getEndPoint();
        }

        Lines lineItem = new Lines();
        lineItem.setColor(0xFF0000C4);
        lineItem.setLineThickness(this.getLineThickness());
        lineItem.setVertices(Arrays.asList(vertices));
        return lineItem;
    }

    @Override
    public Brep createBrep(List<Triangle3d> triangles)
    {
        // Nine floats per triangle (three xyz points). An empty list yields empty arrays.
        float[] vertices = new float[3 * 3 * triangles.size()];
        float[] normals = new float[3 * 3 * triangles.size()];


        int idx = 0;
        for (Triangle3d triangle : triangles)
        {
            final Vector3d v1 = triangle.getFirstPoint();
            final Vector3d v2 = triangle.getSecondPoint();
            final Vector3d v3 = triangle.getThirdPoint();

            // Every normal is (0, 0, 1) whatever the triangle's orientation, which fits flat
            // horizontal faces such as those from createArea.
            normals[idx] = 0;
            vertices[idx++] = (float) v1.getX();
            normals[idx] = 0;
            vertices[idx++] = (float) v1.getY();
            normals[idx] = 1;
            vertices[idx++] = (float) v1.getZ();
            normals[idx] = 0;
            vertices[idx++] = (float) v2.getX();
            normals[idx] = 0;
            vertices[idx++] = (float) v2.getY();
            normals[idx] = 1;
            vertices[idx++] = (float) v2.getZ();
            normals[idx] = 0;
            vertices[idx++] = (float) v3.getX();
            normals[idx] = 0;
            vertices[idx++] = (float) v3.getY();
            normals[idx] = 1;
            vertices[idx++] = (float) v3.getZ();
        }

        final Brep b = new Brep();
        b.setNormals(normals);
        b.setVertices(vertices);
        b.setColor(translucentPurple);
        return b;
    }

    private static List<MTriangle3d> triangulateArea(Area area)
    {
        List<MTriangle3d> output = new ArrayList<>();
        List<? extends Polygon2d> polygons = area.getPolygons();
        List<? extends Polygon2d> holes = area.getHoles();
        for (Polygon2d polygon : polygons)
        {
            List<List<MVector3d>> actualHoles = new ArrayList<>();
            // Each hole is passed to every polygon that contains it.
            for (Polygon2d hole : holes)
            {
                if (polygon.contains(hole))
                {
                    actualHoles.add(MVector3d.to3dVectors(hole.getVertices()));
                }
            }

            List<MVector3d> boundary = MVector3d.to3dVectors(polygon.getVertices());
            output.addAll(Triangulation.INSTANCE.triangulate(boundary, actualHoles));
        }
        return output;
    }

    @Override
    public Brep createArea(Area area, double height)
    {
        List<MTriangle3d> triangles = triangulateArea(area);
        // This is only an initial capacity; the list grows to one entry per triangle.
        List<Triangle3d> output = new ArrayList<>(triangles.size() / 3);
        for (MTriangle3d triangle : triangles)
        {
            // Keeps x and y and replaces z with the requested height.
            output.add(MTriangle3d.create(
                MVector3d.create(
                    triangle.getFirstPoint().getX(), triangle.getFirstPoint().getY(), height),
                MVector3d.create(
                    triangle.getSecondPoint().getX(), triangle.getSecondPoint().getY(), height),
                MVector3d.create(
                    triangle.getThirdPoint().getX(), triangle.getThirdPoint().getY(), height)));
        }
        return createBrep(output);
    }

    @Override
    public List<VisualizationItem> createArea(Area area, Matrix4d transform)
    {
        ArrayList<VisualizationItem> output = new ArrayList<>();
        // Move in Z direction to avoid z-fighting.
        double ZOFFSET = 0.0005;
        MMatrix4d motion = MMatrix4d.create();
        motion.setTranslation(MVector3d.create(0.0, 0.0, ZOFFSET));
        // The offset is applied in the area's local frame before transform, raising the fill
        // 0.0005 along local Z.
        MMatrix4d transformWithZOffset = Matrix4d.getProduct(transform, motion);
        
        // The fill is built at local height 0 and is raised only by transformWithZOffset.
        Brep bl = createArea(area, 0.0);
        bl.setColor(translucentPurple);
        bl.setGlobalTransformation(transformWithZOffset);
        output.add(bl);

        // The labels are centred on the bounding box of the area vertices.
        List<Point3d> queries = new ArrayList<>();
        area.getVertices().forEach((x) -> queries.add(new Point3d(x.getX(), x.getY(), 0.0)));
        Point3d[] queriesArray = queries.toArray(new Point3d[queries.size()]);
        Point3d min = new Point3d();
        Point3d max = new Point3d();
        GeomUtils.getBoundingBox(queriesArray, min, max);
        double dimX = (max.getX() - min.getX());
        double dimY = (max.getY() - min.getY());
        double x = min.getX() + dimX / 2;
        double y = min.getY() + dimY / 2;
        // 0.001 lies above the fill's 0.0005 offset, so the label sits over the fill.
        double z = 0.001;
        MVector3d text1Pos = MVector3d.create(x, y, z);
        // The global position replaces the translation of a copy of transform, which keeps its
        // rotation.
        text1Pos.set(transform.getTransformed(text1Pos));
        MMatrix4d transform1 = MMatrix4d.create(transform);
        transform1.setTranslation(text1Pos);
        // Example: a 3 by 1.5 bounding box gives (3 + 1.5) / 30 = 0.15 before createText clamps
        // it.
        float textHeight = (float)(dimX + dimY) / 30;
        double areaValue = area.getSize();
        String areaString = formatValue(PropertyType.Area, areaValue);
        output.add(this.createText(areaString, transform1, textHeight));

        // This position stays local because createArrowTransform applies transform itself. Both
        // labels therefore share one point, and the second is turned 180 degrees about local Y.
        MVector3d text2Pos = MVector3d.create(x, y, z);
        Matrix4d transform2 = createArrowTransform(text2Pos, transform);
        output.add(this.createText(areaString, transform2, textHeight));

        return output;
    }

    @Override
    public List<VisualizationItem> createAngle(Vector3d vertex, Vector3d arm1, Vector3d arm2)
    {
        ArrayList<VisualizationItem> output = new ArrayList<>();
        MMatrix4d globalTransform = MMatrix4d.create();
        // Arms and arc are built relative to vertex, and this translation places them.
        globalTransform.setTranslation(vertex);

        // Draw the two lines forming the angle.
        Lines armsItem = new Lines();
        armsItem.setColor(this.getLineColor());
        armsItem.setGlobalTransformation(globalTransform);
        armsItem.setLineThickness(this.getLineThickness());
        MVector3d arm1Elongated = MVector3d.create(arm1);
        // Arms are drawn at twice the length of arm1 and arm2.
        arm1Elongated.scale(2);
        MVector3d arm2Elongated = MVector3d.create(arm2);
        arm2Elongated.scale(2);
        armsItem.setVertices(Arrays.asList(arm1Elongated, Vector3d.ZERO,
                                           Vector3d.ZERO, arm2Elongated));
        output.add(armsItem);

        // Draw the arc of the angle.
        Lines arcItem = new Lines();
        arcItem.setColor(this.getLineColor());
        arcItem.setGlobalTransformation(globalTransform);
        arcItem.setLineThickness(this.getLineThickness());
        MVector3d[] arcPolyline = CircleUtils.getCircleArc(Vector3d.ZERO, arm1, arm2, 20);
        ArrayList<Vector3d> arcVertices = new ArrayList<>();
        addLineSegments(Arrays.asList(arcPolyline), arcVertices);
        // addLineSegments closes the loop, so removing the last pair drops the segment from the
        // arc end back to its start. The arc must have at least two points, or the list is empty
        // and these removals throw.
        arcVertices.remove(arcVertices.size()-1);
        arcVertices.remove(arcVertices.size()-1);
        arcItem.setVertices(arcVertices);
        output.add(arcItem);

        // Position the text items between the two arms of the angle.
        MVector3d xAxis = MVector3d.create(arm1);
        xAxis.normalize();
        MVector3d zAxis = MVector3d.create();
        zAxis = arm1.getCrossProduct(arm2);
        // Parallel or zero arms give a zero cross product, so world Z is used as the normal
        // instead.
        if (zAxis.getLengthSquared() > 0)
        {
            zAxis.normalize();
        }
        else
        {
            zAxis.set(0, 0, 1);
        }

        MVector3d yAxis = MVector3d.create();
        yAxis = zAxis.getCrossProduct(xAxis);
        // Flipping y and x together keeps x cross y equal to z while making the label's up axis
        // point upward.
        if (yAxis.getZ() < 0)
        {
            yAxis.negate();
            xAxis.negate();
        }

        // Midpoint of the two arm ends, moved from vertex-relative to world coordinates.
        MVector3d textPos = MVector3d.create(arm1);
        textPos.add(arm2);
        textPos.scale(0.5);
        textPos.add(vertex);

        double angle = arm1.getAngle(arm2);
        output.add(this.createAngleText(angle, xAxis, yAxis, zAxis, textPos));
        // Negating x and z turns the second label 180 degrees about y, so it reads from the other
        // side and stays upright.
        xAxis.negate();
        zAxis.negate();
        output.add(this.createAngleText(angle, xAxis, yAxis, zAxis, textPos));

        return output;
    }

    @Override
    public VisualizationItem createPolygon(Polygon3d polygon, Matrix4d transform)
    {
        // Draw outline.
        ArrayList<Vector3d> outlineVertices = new ArrayList<>();
        // The outline is closed back to the first vertex, and a repeated closing vertex is not
        // drawn twice.
        addLineSegments(polygon.getVertices(), outlineVertices);
        Lines outlineItem = new Lines();
        outlineItem.setColor(this.getLineColor());
        outlineItem.setVertices(outlineVertices);
        outlineItem.setLineThickness(this.getLineThickness());
        outlineItem.setGlobalTransformation(transform);
        return outlineItem;
    }

    /**
     * Add points representing lines to given vector of points. Ensures the succeeding points
     * specify line segments.
     * @param input List of all vertices.
     * @param output Vector to store the points defining line segments.
     */
    private static void addLineSegments(List<Vector3d> input, ArrayList<Vector3d> output)
    {
        // Fewer than two vertices produce no segments.
        int count = input.size();
        if (count > 1)
        {
            // Skip the closing point if it repeats the first one.
            double tol = 0.000001;
            if (input.get(0).equalsWithTolerance(input.get(count - 1), tol))
            {
                // Dropping the repeated point avoids a zero-length closing segment. Example: A, B,
                // C, A gives AB, BC, CA.
                --count;
            }

            for (int i = 0; i < count; ++i)
            {
                output.add(input.get(i));
                // The modulo wraps the last vertex back to the first, closing the loop.
                output.add(input.get((i + 1) % count));
            }
        }
    }

    /**
     * Computes two unit vectors that form an orthonormal basis together with the given vector.
     *
     * @param normal the vector to complete; it is normalized in place
     * @param coord1 receives the first perpendicular unit vector
     * @param coord2 receives the second perpendicular unit vector
     */
    public static void findOrthonormalCoordinates(MVector3d normal,
                                                  MVector3d coord1,
                                                  MVector3d coord2)
    {
        // Mutates the caller's vector, so callers see it normalized afterwards.
        normal.normalize(); // just to be sure; most often 'normal' is received already unit vector
        double x = normal.getDotProduct(Vector3d.UNIT_X); // get projections on the axes directions
        double y = normal.getDotProduct(Vector3d.UNIT_Y);
        double z = normal.getDotProduct(Vector3d.UNIT_Z);
        x = Math.abs(x);
        y = Math.abs(y);
        z = Math.abs(z);
        // Crossing with an axis other than the dominant one keeps the product from vanishing. With
        // x dominant, |z| is at most about 0.707, so the cross with UNIT_Z is at least about 0.707
        // long.
        if ((x >= y) && (x >= z)) // in case x projection is the greatest one
        {
            coord1.set(Vector3d.UNIT_Z.getCrossProduct(normal));
        }
        else if ((y >= x) && (y >= z)) // in case y projection is the greatest one
        {
            coord1.set(Vector3d.UNIT_X.getCrossProduct(normal));
        }
        else // in case z projection is the greatest one
        {
            coord1.set(Vector3d.UNIT_Y.getCrossProduct(normal));
        }
        coord1.normalize();
        coord2.set(normal.getCrossProduct(coord1)); // cross product of two orthogonal unit vectors is unit
    }
}
