package com.renlerex.saf.plugins.pdfplugin;

import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.redox.DoubleProperty;
import com.renlerex.sae.redox.ExternalFile;
import com.renlerex.sae.redox.IntegerProperty;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.redox.StringProperty;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Drawings of imported PDF files. A PDF model is a sub-model with an external file of the role
 * {@link PdfPlugin#EXTERNAL_FILE_ROLE_PDF}; each page of it is an entity whose property set
 * {@link #PROPERTY_SET} holds the page number and the {@link DrawingAlignmentData} of the page.
 */
@ExtensionInterface
public final class PdfUtils
{
    public static final String PROPERTY_SET = "PDF";
    public static final String PAGE_NUMBER = "PageNumber";
    public static final String SCALE = "Scale";
    public static final String ROTATION = "Rotation";
    public static final String TILT = "Tilt";
    public static final String X = "X";
    public static final String Y = "Y";
    public static final String Z = "Z";
    public static final String BACKGROUND = "Background";
    public static final String VISUALIZATION = "Visualization";
    public static final String CROP = "Crop";

    public static final String VISUALIZATION_NEVER = "Never";
    public static final String VISUALIZATION_SELECTION = "Selection";
    public static final String VISUALIZATION_FOOTPRINT = "Footprint";

    /** Millimetres per PDF point. */
    public static final double MM_PER_POINT = 0.35277778;

    /** Resolution of the rendered page images. */
    private static final float RENDER_DPI = 150f;

    private PdfUtils()
    {
    }

    public static boolean isPdfModel(SModel model)
    {
        return model != null && model.getExternalFile(PdfPlugin.EXTERNAL_FILE_ROLE_PDF) != null;
    }

    /**
     * @return true for the page entities of PDF models
     */
    public static boolean isPdfEntity(Object object)
    {
        return object instanceof SEntity && getPageNumber((SEntity) object) > 0;
    }

    /**
     * @return the number of the page, from 1, or -1 for other entities
     */
    public static int getPageNumber(SEntity entity)
    {
        Object value = entity.getPropertyValue(PROPERTY_SET, PAGE_NUMBER);
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /**
     * @return the label of the page entity, or "Page n"
     */
    public static String getPdfDisplayName(SEntity entity)
    {
        String label = entity.label.getStringValue();
        if (label != null && label.length() > 0) {
            return label;
        }
        return PdfPlugin.getInstance().getString("PdfUtils.Page", getPageNumber(entity));
    }

    public static String getVisualization(SEntity entity)
    {
        Object value = entity.getPropertyValue(PROPERTY_SET, VISUALIZATION);
        return value != null ? value.toString() : VISUALIZATION_SELECTION;
    }

    /**
     * @return the height of the page centre in the model
     */
    public static double getElevation(SEntity entity)
    {
        return getDouble(entity, Z, 0.0);
    }

    /**
     * @return the alignment stored in the page entity, defaults where none is stored
     */
    public static DrawingAlignmentData createDrawingAlignmentData(SEntity entity)
    {
        DrawingAlignmentData data = new DrawingAlignmentData(entity);
        data.setScale(getDouble(entity, SCALE, data.getScale()));
        data.setRotation(getDouble(entity, ROTATION, 0.0));
        data.setTilt(getDouble(entity, TILT, 0.0));
        data.setTranslation(new Vector3d(getDouble(entity, X, 0.0), getDouble(entity, Y, 0.0),
            getDouble(entity, Z, 0.0)));
        Object background = entity.getPropertyValue(PROPERTY_SET, BACKGROUND);
        if (background instanceof Number) {
            data.setBackground(new Color(((Number) background).intValue(), true));
        }
        data.setVisualization(getVisualization(entity));
        Object crop = entity.getPropertyValue(PROPERTY_SET, CROP);
        if (crop != null) {
            // Stored as "x y width height".
            String[] values = crop.toString().trim().split("\\s+");
            if (values.length == 4) {
                data.setCropRectangle(new Rectangle2D.Double(Double.parseDouble(values[0]),
                    Double.parseDouble(values[1]), Double.parseDouble(values[2]),
                    Double.parseDouble(values[3])));
            }
        }
        return data;
    }

    /**
     * Stores all the alignment data in its page entity.
     */
    public static void setDrawingAlignmentData(DrawingAlignmentData data)
    {
        PropertySet set = getPropertySet(data.getDrawingEntity());
        set.setValue(SCALE, DoubleProperty.class, data.getScale(), true);
        set.setValue(ROTATION, DoubleProperty.class, data.getRotation(), true);
        set.setValue(TILT, DoubleProperty.class, data.getTilt(), true);
        set.setValue(X, DoubleProperty.class, data.getTranslation().x, true);
        set.setValue(Y, DoubleProperty.class, data.getTranslation().y, true);
        set.setValue(Z, DoubleProperty.class, data.getTranslation().z, true);
        setBackground(data);
        setVisualization(data);
        Rectangle2D.Double crop = data.getCropRectangle();
        set.setValue(CROP, StringProperty.class,
            crop.x + " " + crop.y + " " + crop.width + " " + crop.height, true);
    }

    public static void setBackground(DrawingAlignmentData data)
    {
        Color background = data.getBackground();
        if (background != null) {
            getPropertySet(data.getDrawingEntity()).setValue(BACKGROUND, IntegerProperty.class,
                background.getRGB(), true);
        }
    }

    public static void setVisualization(DrawingAlignmentData data)
    {
        getPropertySet(data.getDrawingEntity()).setValue(VISUALIZATION, StringProperty.class,
            data.getVisualization(), true);
    }

    /**
     * Stores the page number of a new page entity.
     */
    static void setPageNumber(SEntity entity, int pageNumber)
    {
        getPropertySet(entity).setValue(PAGE_NUMBER, IntegerProperty.class, pageNumber, false);
    }

    /**
     * Transformation from the page, in paper millimetres about its centre, into the model: the
     * drawing scale, then the tilt about the x axis, the rotation about the z axis and the
     * translation.
     */
    public static TransformationMatrix createTransform(DrawingAlignmentData data)
    {
        TransformationMatrix transform = new TransformationMatrix();
        transform.setTranslation(data.getTranslation());

        TransformationMatrix rotation = new TransformationMatrix();
        rotation.rotZ(data.getRotation());
        transform.mul(rotation);

        TransformationMatrix tilt = new TransformationMatrix();
        tilt.rotX(data.getTilt());
        transform.mul(tilt);

        TransformationMatrix scale = new TransformationMatrix();
        scale.setScale(data.getScale());
        transform.mul(scale);
        return transform;
    }

    /**
     * @return the unit normal of the drawing plane in the model
     */
    public static Vector3d getNormal(DrawingAlignmentData data)
    {
        Vector3d normal = new Vector3d(0.0, 0.0, 1.0);
        TransformationMatrix rotation = new TransformationMatrix();
        rotation.rotZ(data.getRotation());
        TransformationMatrix tilt = new TransformationMatrix();
        tilt.rotX(data.getTilt());
        rotation.mul(tilt);
        rotation.transform(normal);
        normal.normalize();
        return normal;
    }

    /**
     * @return the alignment data of every page of the PDF models in the model and its sub-models
     */
    public static ArrayList<DrawingAlignmentData> findAllDrawings(SModel model)
    {
        ArrayList<DrawingAlignmentData> drawings = new ArrayList<>();
        if (model != null) {
            addDrawings(model, drawings);
            Enumeration<SModel> subModels = model.getEntities(SModel.class);
            while (subModels.hasMoreElements()) {
                addDrawings(subModels.nextElement(), drawings);
            }
        }
        return drawings;
    }

    private static void addDrawings(SModel model, ArrayList<DrawingAlignmentData> drawings)
    {
        if (isPdfModel(model)) {
            Enumeration<SEntity> entities = model.getEntities(SEntity.class);
            while (entities.hasMoreElements()) {
                SEntity entity = entities.nextElement();
                if (isPdfEntity(entity)) {
                    drawings.add(createDrawingAlignmentData(entity));
                }
            }
        }
    }

    /**
     * @return the parsed PDF file of the model, cached in the plug-in
     */
    public static PDDocument loadPDDocument(SModel model) throws IOException
    {
        PdfPlugin plugin = PdfPlugin.getInstance();
        PDDocument document = plugin.getCachedDocument(model);
        if (document == null) {
            ExternalFile file = model.getExternalFile(PdfPlugin.EXTERNAL_FILE_ROLE_PDF);
            if (file == null) {
                throw new IOException("Model " + model.getName() + " has no PDF file");
            }
            document = PDDocument.load(file.getFile());
            plugin.cacheDocument(model, document);
        }
        return document;
    }

    /**
     * @return the page rendered with a transparent background
     */
    public static BufferedImage renderPdfImage(SEntity pageEntity) throws IOException
    {
        PDDocument document = loadPDDocument(pageEntity.getModel());
        return new PDFRenderer(document).renderImageWithDPI(getPageNumber(pageEntity) - 1,
            RENDER_DPI, ImageType.ARGB);
    }

    /**
     * Turns the 3D view to look at the whole drawing.
     *
     * @return false when the page or the view is not available
     */
    public static boolean zoomToDrawing(SEntity pageEntity)
    {
        Camera camera = Java3dPlugin.getInstance().getCamera();
        int pageNumber = getPageNumber(pageEntity);
        if (camera == null || pageNumber < 1) {
            return false;
        }
        PDRectangle cropBox;
        int pageRotation;
        try {
            PDDocument document = loadPDDocument(pageEntity.getModel());
            if (pageNumber > document.getNumberOfPages()) {
                return false;
            }
            PDPage page = document.getPage(pageNumber - 1);
            cropBox = page.getCropBox();
            pageRotation = page.getRotation();
        }
        catch (IOException e) {
            return false;
        }
        double width = MM_PER_POINT * cropBox.getWidth();
        double height = MM_PER_POINT * cropBox.getHeight();
        if (pageRotation == 90 || pageRotation == 270) {
            double swap = width;
            width = height;
            height = swap;
        }
        // The page lies centred on the origin of its own frame; its corners give the box.
        TransformationMatrix transform = createTransform(createDrawingAlignmentData(pageEntity));
        Point3d lower = new Point3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Point3d upper = new Point3d(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (int i = 0; i < 4; i++) {
            Point3d corner = new Point3d((i % 2 == 0 ? -0.5 : 0.5) * width,
                (i < 2 ? -0.5 : 0.5) * height, 0.0);
            transform.transform(corner);
            lower.set(Math.min(lower.x, corner.x), Math.min(lower.y, corner.y),
                Math.min(lower.z, corner.z));
            upper.set(Math.max(upper.x, corner.x), Math.max(upper.y, corner.y),
                Math.max(upper.z, corner.z));
        }
        camera.lookAtBox(lower, upper, true);
        return true;
    }

    private static double getDouble(SEntity entity, String name, double defaultValue)
    {
        Object value = entity.getPropertyValue(PROPERTY_SET, name);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    private static PropertySet getPropertySet(SEntity entity)
    {
        PropertySet set = (PropertySet) entity.getExtensionProperty(PROPERTY_SET);
        if (set == null) {
            set = new PropertySet(entity);
            set.setSource(PROPERTY_SET);
            entity.addExtensionProperty(PROPERTY_SET, set);
        }
        return set;
    }
}
