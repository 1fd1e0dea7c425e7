/*
 * Builds and manages an Ardor3D scene subtree that shows PDF drawing pages as textured tiles in
 * the 3D view. Each page entity maps to one page node in a concurrent map. A node is built the
 * first time its page must be shown, and after that it is hidden or shown by switching its cull
 * hint between Never and Always rather than by detaching it. Visibility requests come per
 * component, for every PDF page of the current model, or for a level range taken from the
 * footprint node. The toggle action and the footprintsVisible flag gate the level-range path. Each
 * page node holds the page image split into quad tiles plus a node of line segments extracted from
 * the PDF; those lines are drawn only when a system property is set. update compares the alignment
 * data stored as node user data to choose between a rebuild and a plain re-transform.
 */
package com.renlerex.saf.plugins.java3dplugin.ardor3d;

import com.ardor3d.bounding.BoundingBox;
import com.ardor3d.image.Texture;
import com.ardor3d.math.ColorRGBA;
import com.ardor3d.math.Matrix3;
import com.ardor3d.math.Transform;
import com.ardor3d.math.Vector3;
import com.ardor3d.renderer.Renderer;
import com.ardor3d.renderer.queue.RenderBucketType;
import com.ardor3d.renderer.state.TextureState;
import com.ardor3d.scenegraph.Line;
import com.ardor3d.scenegraph.Node;
import com.ardor3d.scenegraph.hint.CullHint;
import com.ardor3d.scenegraph.hint.LightCombineMode;
import com.ardor3d.scenegraph.hint.PickingHint;
import com.ardor3d.scenegraph.hint.SceneHints;
import com.ardor3d.scenegraph.hint.TextureCombineMode;
import com.ardor3d.util.TextureManager;
import com.ardor3d.util.geom.BufferUtils;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.DrawingNode;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.pdfplugin.DrawingAlignmentData;
import com.renlerex.saf.plugins.pdfplugin.PDFLineExtractor;
import com.renlerex.saf.plugins.pdfplugin.PdfPlugin;
import com.renlerex.saf.plugins.pdfplugin.PdfUtils;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF drawing visualization.
 */
@ExtensionInterface
final class Ardor3dDrawingNode implements DrawingNode {
    /**
     * Read once at class load from a JVM system property. When true, the line geometry built for
     * picking is also rendered.
     */
    private static final boolean showPickingLines =
            Boolean.getBoolean("show-drawing-picking-lines");

    /**
     * Parent of every page node. The hints set in the constructor apply to the whole subtree
     * unless a child overrides them, as the line node and the tiles do for the bucket type.
     */
    private final Node rootNode = new Node("DrawingNode");

    private static final Logger logger = LoggerFactory.getLogger(Ardor3dDrawingNode.class);
    
    /**
     * An entry means a page node exists, not that it is shown; isShown also checks the cull hint.
     * Entries are added by getOrCreateNode and removed by update and reset.
     */
    private final Map<IComponent, Node> nodesByComponent = new ConcurrentHashMap<IComponent, Node>();

    /**
     * Written only by applyFootprintsEnabled. While it is false, level-range requests return in
     * applyFootprintEntityVisibility without touching any node.
     */
    private boolean footprintsVisible = false;

    private final class ToggleDrawingsAction extends AbstractToggleAction {
        private static final long serialVersionUID = 1L;

        public ToggleDrawingsAction() {
            super(
                    "FootprintNode.ToggleDrawingAction", Java3dPlugin.getInstance().getResources(),
                    !Theme.isCompactLayout());
            setEnabled(true);
        }

        @Override
        public void buttonSelectedStateChanged(boolean selected) {
            // Selection changes that arrive while the action is disabled are ignored, so the flag
            // and the scene stay as they were.
            if (isEnabled()) {
                applyFootprintsEnabled(selected);
            }
        }
    }

    /**
     * Built with the instance, so Java3dPlugin.getInstance() must already return the plugin when
     * this node is constructed.
     */
    private ToggleDrawingsAction toggleDrawingsAction = new ToggleDrawingsAction();

    public Ardor3dDrawingNode() {
        SceneHints sceneHints = rootNode.getSceneHints();
        // Picking is enabled on the root so pick queries can reach the tiles and line segments
        // below it.
        rootNode.getSceneHints().setPickingHint(PickingHint.Pickable, true);
        // The root itself is never frustum-culled. Per-page visibility comes only from each page
        // node's own cull hint.
        sceneHints.setCullHint(CullHint.Never);
        sceneHints.setLightCombineMode(LightCombineMode.Off);
        sceneHints.setRenderBucketType(Ardor3dRenderer.BucketTypes.transparentVisualization);
        // With lighting off and Replace texturing, the tiles show the raw page image colours.
        sceneHints.setTextureCombineMode(TextureCombineMode.Replace);
    }

    @Override
    public AbstractToggleAction getToggleDrawingAction() {
        return toggleDrawingsAction;
    }

    @Override
    public void resetToggles() {
        // The stored show-drawings setting is applied to both the button state and the scene, so
        // the two agree after a reset.
        Boolean value = Java3dPlugin.getInstance().showDrawings.getValue();
        toggleDrawingsAction.setSelected(value);
        applyFootprintsEnabled(value);
    }

    @Override
    public Object getNode() {
        return rootNode;
    }

    @Override
    public void reset() {
        // The map is cleared before the children are detached. The next show request then rebuilds
        // pages from the PDF instead of reusing a detached node.
        nodesByComponent.clear();
        rootNode.detachAllChildren();
    }

    @Override
    public void update(SEntity pdfPageEntity) {
        // A page that was never shown has no node and goes straight to applyEntityVisibility.
        Node pdfNode = nodesByComponent.get(pdfPageEntity);
        if (pdfNode != null) {
            DrawingAlignmentData newAlignmentData =
                    PdfUtils.createDrawingAlignmentData(pdfPageEntity);
            DrawingAlignmentData oldAlignmentData = (DrawingAlignmentData) pdfNode.getUserData();
            // Background and crop are baked into the tile textures, so changing either drops the
            // node. The applyEntityVisibility call below rebuilds it if the page is shown, and a
            // shown footprint page is rebuilt here. Other changes only need the new transform.
            boolean forceRecreated = oldAlignmentData == null
                    || !Objects.equals(newAlignmentData.getBackground(), oldAlignmentData.getBackground())
                    || !Objects.equals(newAlignmentData.getCropRectangle(), oldAlignmentData.getCropRectangle());
            if (forceRecreated) {
                // Captured before removal, because isShown reads the node that is about to be
                // dropped.
                boolean wasShown = isShown(pdfPageEntity);
                pdfNode.removeFromParent();
                nodesByComponent.remove(pdfPageEntity);
                if (wasShown && "Footprint".equals(PdfUtils.getVisualization(pdfPageEntity))) {
                    // Rebuilt here because applyEntityVisibility returns early for Footprint pages
                    // and would otherwise leave a shown page missing.
                    getOrCreateNode(pdfPageEntity, true).getSceneHints().setCullHint(CullHint.Never);
                }
            } else {
                // For an alignment-only change, the node, tiles and textures are reused and only
                // the transform is replaced. Refreshing the geometric state makes the world bounds
                // follow the new placement.
                Ardor3dUtils.applyTransform(pdfNode,
                        PdfUtils.createTransform(newAlignmentData));
                rootNode.updateGeometricState(0);
            }
        }
        // Called with visible true and no range. A Selection page is shown only if it is currently
        // selected; Never and any other value hide an existing node; Footprint pages are left
        // unchanged.
        applyEntityVisibility(pdfPageEntity, true, null);

        Java3dPlugin.getInstance().getSceneModel().renderOnce();
    }

    @Override
    public void setVisible(boolean visible) {
        // While footprints are locked, this global show or hide request does nothing.
        if (!areFootprintsLocked()) {
            applyVisibility(visible, null);
        }
    }

    @Override
    public void setVisible(double bottomLevel, double topLevel, boolean visible,
            boolean allAtEnds) {
        if (areFootprintsLocked()) {
            return;
        }
        // A non-null range sends each PDF page through applyFootprintEntityVisibility instead of
        // the view-setting path.
        applyVisibility(visible, new LevelRange(bottomLevel, topLevel, allAtEnds));
    }

    @Override
    public void setVisible(IComponent component, boolean visible) {
        // Only PDF page entities that belong to a PDF model are handled; any other component is
        // ignored.
        if (PdfUtils.isPdfEntity(component) && PdfUtils.isPdfModel((SModel) component.getIModel())) {
            applyEntityVisibility((SEntity) component, visible, null);
        }
    }
    
    private void applyFootprintsEnabled(boolean visible) {
        // The flag is set before setVisible runs, because applyFootprintEntityVisibility reads it.
        footprintsVisible = visible;
        if (visible) {
            FootprintNode footprintNode =
                    Java3dPlugin.getInstance().getSceneModel().getFootPrintNode();
            // The fourth argument is false, so pages whose clamped elevation lies outside the
            // footprint's range are left unchanged and pages inside it are shown.
            setVisible(
                    footprintNode.getBottomLevel(), footprintNode.getTopLevel(), true, false);
        } else {
            // This uses the null-range path with visible false. The switch is skipped there, so
            // every existing page node, Footprint pages included, gets CullHint.Always and no node
            // is created.
            setVisible(false);
        }
        rootNode.updateGeometricState(0);
        Java3dPlugin.getInstance().getCanvasPanel().renderOnce();
    }

    /**
     * Walks each sub-model of the current model that is a PDF model, and each entity in it. If the
     * plugin or the current model is missing, nothing changes but a frame is still rendered.
     */
    private void applyVisibility(boolean visible, LevelRange range) {
        ProductModelHandlingPlugin pmhp = ProductModelHandlingPlugin.getInstance();
        if (pmhp != null) {
            SModel currentModel = pmhp.getCurrentModel();
            if (currentModel != null) {
                Enumeration structuralModels = currentModel.getEntities(SModel.class);
                while (structuralModels.hasMoreElements()) {
                    SModel structuralModel = (SModel) structuralModels.nextElement();
                    if (PdfUtils.isPdfModel(structuralModel)) {
                        Enumeration pdfEntities = structuralModel.getEntities(SEntity.class);
                        while (pdfEntities.hasMoreElements()) {
                            SEntity pdfEntity = (SEntity) pdfEntities.nextElement();
                            applyEntityVisibility(pdfEntity, visible, range);
                        }
                    }
                }
            }
        }
        Java3dPlugin.getInstance().getSceneModel().renderOnce();
    }

    /**
     * With shouldCreate false this is only a lookup and may return null. After a new node is
     * attached, the root's world transform, bounds and geometric state are refreshed so the node
     * is placed and pickable before the next frame.
     */
    private Node getOrCreateNode(SEntity pdfEntity, boolean shouldCreate) {
        Node pdfNode = nodesByComponent.get(pdfEntity);
        
        if (pdfNode == null && shouldCreate) {
            pdfNode = createPageNode(pdfEntity);
            nodesByComponent.put(pdfEntity, pdfNode);
            rootNode.attachChild(pdfNode);
            rootNode.updateWorldTransform(true);
            rootNode.updateWorldBound(true);
            rootNode.updateGeometricState(0, true);
        }

        return pdfNode;
    }

    private void applyEntityVisibility(SEntity pdfEntity, boolean visible, LevelRange range) {
        if (range != null) {
            applyFootprintEntityVisibility(pdfEntity, visible, range);
        } else {
            boolean show = false;
            
            String visualization = PdfUtils.getVisualization(pdfEntity);
            // With visible false the switch is skipped and show stays false, which hides any
            // existing node whatever its visualization.
            if (visible) {
                switch (visualization) {
                case "Selection":
                    show = SelectionPlugin.getInstance().getSelection().contains(pdfEntity);
                    break;
                case "Never":
                    show = false;
                    break;
                case "Footprint":
                    // Footprint pages change only through level-range requests, so a plain show
                    // request leaves them as they are.
                    return;
                default:
                    break;
                }
            }

            // A node is built only when show is true, so hiding a page that was never built
            // creates nothing.
            Node pdfNode = getOrCreateNode(pdfEntity, show);
            if (pdfNode != null) {
               pdfNode.getSceneHints().setCullHint(show ? CullHint.Never : CullHint.Always); 
            }
        }
    }

    /**
     * Clamps the page elevation into the footprint node's min/max levels. For example, with levels
     * 0 to 30, an elevation of 42 becomes 30 and -5 becomes 0. Without a footprint node, the raw
     * elevation is returned.
     */
    private double getClampedElevation(SEntity pdfEntity) {
        double elevation = PdfUtils.getElevation(pdfEntity);
        FootprintNode footprintNode = Java3dPlugin.getInstance().getSceneModel().getFootPrintNode();
        if (footprintNode != null) {
            elevation = Math.min(Math.max(elevation, footprintNode.getMinLevel()),
                    footprintNode.getMaxLevel());
        }
        return elevation;
    }

    /**
     * Checked by both setVisible overloads that act on every page, before any page is touched.
     */
    private boolean areFootprintsLocked() {
        return Java3dPlugin.getInstance()
                .getSceneModel()
                .getFootPrintNode()
                .isFootprintsLocked();
    }

    private void applyFootprintEntityVisibility(
            SEntity pdfEntity, boolean visible, LevelRange allLevels) {
        if (!footprintsVisible) {
            // footprints not visible
            return;
        }
        
        String visualization = PdfUtils.getVisualization(pdfEntity);
        if (!"Footprint".equals(visualization)) {
            return;
        }

        // Example with range 0..10 and visible true: a page at elevation 5 is shown. A page at 20
        // is hidden when isIncludeAll is true and left alone when it is false.
        boolean inRange = allLevels.contains(getClampedElevation(pdfEntity));
        if (allLevels.isIncludeAll() && !inRange) {
            // inverse all, as layer is not in range
            visible = !visible;
        }

        if (!inRange && !allLevels.isIncludeAll()) {
            // layer not in range
            return;
        }

        // A page flipped to hidden that has no node yet stays unbuilt, since creation follows the
        // final visible value.
        Node footprintNode = getOrCreateNode(pdfEntity, visible);
        if (footprintNode != null) {
            footprintNode.getSceneHints().setCullHint(visible ? CullHint.Never : CullHint.Always);
        }
    }

    @Override
    public void setVisible(Collection<IComponent> components, boolean visible) {
        for (IComponent component : components) {
            setVisible(component, visible);
        }
    }
    
    /**
     * With getVisible true, adds every mapped page whose node is shown. With false, scans the PDF
     * pages of the current model and adds every page not shown, including pages never built.
     */
    @Override
    public void getVisible(Collection<IComponent> components, boolean getVisible) {
        if (getVisible) {
            for (IComponent component : nodesByComponent.keySet()) {
                if (isShown(component)) {
                    components.add(component);
                }
            }
        } else {
            SModel currentModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (currentModel != null) {
                Enumeration structuralModels;
                structuralModels = currentModel.getEntities(SModel.class);

                while (structuralModels.hasMoreElements()) {
                    SModel structuralModel = (SModel) structuralModels.nextElement();
                    if (PdfUtils.isPdfModel(structuralModel)) {
                        Enumeration pdfEntities = structuralModel.getEntities(SEntity.class);
                        while (pdfEntities.hasMoreElements()) {
                            SEntity pdfEntity = (SEntity) pdfEntities.nextElement();
                            if (!isShown(pdfEntity)) {
                                components.add(pdfEntity);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A page whose node exists but is culled counts as hidden, the same as a page with no node.
     */
    private boolean isShown(IComponent component) {
        Node pdfNode = nodesByComponent.get(component);
        return pdfNode != null && pdfNode.getSceneHints().getCullHint() == CullHint.Never;
    }

    /**
     * Returns an empty node when the entity is null, the page number is negative, the page index
     * is past the document, or loading throws. The caller still maps and attaches that empty node.
     */
    private Node createPageNode(SEntity pdfPageEntity) {
        Node pageNode = new Node();

        if (pdfPageEntity == null) {
            logger.warn("PDF page entity is null");
            return pageNode;
        }

        int pageNumber = PdfUtils.getPageNumber(pdfPageEntity);
        if (pageNumber < 0) {
            logger.warn("PDF page entity is missing page number");
            return pageNode;
        }

        DrawingAlignmentData alignmentData = PdfUtils.createDrawingAlignmentData(pdfPageEntity);
        // Stored before loading, so update can compare against it even if loading fails later. The
        // early returns above leave the user data null, which makes update rebuild the page.
        pageNode.setUserData(alignmentData);

        try {
            PDDocument doc = PdfUtils.loadPDDocument(pdfPageEntity.getModel());
            // Page numbers are 1-based here, so page 3 reads document index 2.
            if (pageNumber - 1 >= doc.getNumberOfPages()) {
                logger.warn("PDF page {} / {} doesn't exists", pageNumber - 1,
                        doc.getNumberOfPages());
                return pageNode;
            }
            PDPage pdPage = doc.getPage(pageNumber - 1);

            PdfPlugin pdfPlugin = PdfPlugin.getInstance();
            // The page image is rendered and cached once per entity; later builds of the same page
            // reuse the cached image.
            if (pdfPlugin.getCachedPdfImage(pdfPageEntity) == null) {
                pdfPlugin.cachePdfImage(pdfPageEntity, PdfUtils.renderPdfImage(pdfPageEntity));
            }

            BufferedImage pageImage = pdfPlugin.getCachedPdfImageCopy(pdfPageEntity);
            Color background = alignmentData.getBackground();
            if (background == null) {
                // Color(int) is fully opaque, so a page with no background colour is treated as
                // opaque black when the tile bucket is chosen.
                background = new Color(0);
            }
            Graphics2D g2d = pageImage.createGraphics();
            // DstOver paints only behind existing pixels. Transparent areas of the page image take
            // the background colour, while drawn content stays on top.
            g2d.setComposite(AlphaComposite.DstOver);
            g2d.setColor(background);
            g2d.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
            g2d.dispose();

            Rectangle2D.Double cropRect = alignmentData.getCropRectangle();
            // A crop covering the whole page, (0,0,1,1), would clear nothing, so it is skipped.
            if (cropRect != null && !cropRect.equals(new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0))) {
                pageImage = cropImage(pageImage, cropRect);
            }

            attachTiles(pageNode, pageImage, pdPage, background);
            pageNode.attachChild(createLineNode(pdPage));
            Ardor3dUtils.applyTransform(pageNode, PdfUtils.createTransform(alignmentData));
        } catch (Exception e) {
            logger.error("Error reading PDF document", e);
        }

        return pageNode;
    }

    /**
     * cropRect is in fractions of the image size, and pixels outside it are cleared to transparent
     * on the passed image, which is then returned. Example: for a 2000-pixel-wide image, x 0.25
     * and width 0.5 give x1 500 and x2 1500, so columns 0-499 and 1500 onward are cleared.
     */
    private BufferedImage cropImage(BufferedImage image, Rectangle2D.Double cropRect) {
        int x1 = (int) (cropRect.x * image.getWidth());
        int x2 = (int) ((cropRect.x + cropRect.getWidth()) * image.getWidth());
        int y1 = (int) (cropRect.y * image.getHeight());
        int y2 = (int) ((cropRect.y + cropRect.getHeight()) * image.getHeight());

        Graphics2D g = image.createGraphics();
        // With AlphaComposite.Clear the colour has no effect; the filled pixels end up fully
        // transparent.
        g.setColor(new Color(0));
        g.setComposite(AlphaComposite.Clear);
        if (x1 > 0) {
            g.fillRect(0, 0, x1, image.getHeight());
        }
        if (x2 < image.getWidth() - 1) {
            g.fillRect(x2, 0, image.getWidth(), image.getHeight());
        }
        if (y1 > 0) {
            g.fillRect(0, 0, image.getWidth(), y1);
        }
        if (y2 < image.getHeight() - 1) {
            g.fillRect(0, y2, image.getWidth(), image.getHeight());
        }
        g.dispose();

        return image;
    }

    /**
     * Maps PDF point coordinates to millimetres, rotated by the page rotation and shifted so the
     * page is centred. The order is scale, then rotate, then translate. Example for rotation 0 on
     * a 595×842 page: tx is -297.5 and ty is -421 points, which become about -104.95 and -148.52
     * mm. Rotations other than 0, 90, 180 and 270 get no translation.
     */
    private Transform createPageTransform(PDPage pdPage) {
        int rotation = pdPage.getRotation();
        PDRectangle cropBox = pdPage.getCropBox();

        // Scale from points to millimeters
        Transform scale = new Transform();
        // 25.4 / 72 millimetres per PDF point.
        scale.setScale(0.35277778f);

        // Rotate by the page rotation
        Transform rotate = new Transform();

        // Translate to center the page
        Transform translate = new Transform();

        float tx = 0;
        float ty = 0;
        switch (rotation) {
        case 0:
            tx = -0.5f * cropBox.getWidth();
            ty = -0.5f * cropBox.getHeight();
            break;
        case 90:
            tx = -0.5f * cropBox.getHeight();
            ty = cropBox.getWidth() - 0.5f * cropBox.getWidth();
            break;
        case 180:
            tx = cropBox.getWidth() - 0.5f * cropBox.getWidth();
            ty = cropBox.getHeight() - 0.5f * cropBox.getHeight();
            break;
        case 270:
            tx = cropBox.getHeight() - 0.5f * cropBox.getHeight();
            ty = -0.5f * cropBox.getWidth();
            break;
        }

        Matrix3 r = new Matrix3();
        // The angle is negated because PDF page rotation is clockwise, while a positive angle
        // about Z turns counter-clockwise.
        r.fromAngleAxis(-Math.toRadians(rotation), Vector3.UNIT_Z);
        rotate.setRotation(r);

        translate.setTranslation(
                tx * 0.35277778f,
                ty * 0.35277778f,
                0);

        return translate.multiply(rotate.multiply(scale, null), null);
    }

    /**
     * Groups the extracted segments into a 4×4 grid over the crop box and builds one Line mesh per
     * non-empty cell, so each mesh gets a smaller bound than a single mesh covering the whole
     * page.
     */
    private Node createLineNode(PDPage pdfPage) {
        int segment = 4;
        PDRectangle cropBox = pdfPage.getCropBox();
        final double bucketWidth = cropBox.getWidth() / segment;
        final double bucketHeight = cropBox.getHeight() / segment;
        final double xOffset = cropBox.getLowerLeftX();
        final double yOffset = cropBox.getLowerLeftY();

        PointList[][] buckets = new PointList[segment][segment];
        for (int x = 0; x < segment; x++) {
            for (int y = 0; y < segment; y++) {
                buckets[x][y] = new PointList();
            }
        }

        PDFLineExtractor extractor = new PDFLineExtractor(pdfPage);
        extractor.setFlatness(0.35277778f);
        List pdfLines = extractor.extractLines();
        // The extractor returns consecutive point pairs, one per segment, so i advances by two
        // each pass.
        for (int i = 0; i < pdfLines.size();) {
            Point2D.Float p1 = (Point2D.Float) pdfLines.get(i++);
            Point2D.Float p2 = (Point2D.Float) pdfLines.get(i++);

            double centerX = 0.5 * (p1.x + p2.x);
            double centerY = 0.5 * (p1.y + p2.y);

            // A segment goes wholly into the cell that holds its midpoint, even if it crosses
            // other cells.
            int bucketX = getBucketIndex(segment, bucketWidth, xOffset, centerX);
            int bucketY = getBucketIndex(segment, bucketHeight, yOffset, centerY);

            buckets[bucketX][bucketY].add(p1);
            buckets[bucketX][bucketY].add(p2);
        }

        // The children stay in the graph and take part in picking. Only rendering is skipped
        // unless showPickingLines is set.
        Node lineNode = new Node() {
            @Override
            public void draw(Renderer r) {
                if (showPickingLines) {
                    super.draw(r);
                }
            }
        };
        for (int x = 0; x < segment; x++) {
            for (int y = 0; y < segment; y++) {
                PointList points = buckets[x][y];
                if (points.size() > 0) {
                    lineNode.attachChild(createLine(points));
                }
            }
        }
        // The line points are in PDF points, so the page transform is applied here. The tiles are
        // already in millimetres and only get a translation.
        lineNode.setTransform(createPageTransform(pdfPage));
        lineNode.getSceneHints()
                .setRenderBucketType(Ardor3dRenderer.BucketTypes.transparentVisualization);
        return lineNode;
    }

    private static final class PointList extends ArrayList<Point2D.Float> {
        private static final long serialVersionUID = 1L;
    }

    private Line createLine(PointList points) {
        // Three floats per point with z set to 0, kept in the pair order in which the points were
        // bucketed.
        final FloatBuffer pointBuffer = BufferUtils.createFloatBuffer(points.size() * 3);
        for (Point2D.Float point : points) {
            pointBuffer.put(point.x);
            pointBuffer.put(point.y);
            pointBuffer.put(0.0f);
        }
        Line line = new Line();
        line.getMeshData().setVertexBuffer(pointBuffer);
        line.setDefaultColor(ColorRGBA.RED);

        // Note: It is important to expand the bounding box of the line, especially with short lines!
        // Or else the lines will be culled!
        line.setModelBound(new BoundingBox());
        line.updateModelBound();
        BoundingBox box = (BoundingBox) line.getModelBound();
        // A horizontal segment has a Y extent of 0; after this step it is 1, giving every box some
        // thickness on each axis.
        box.setXExtent(box.getXExtent() + 1);
        box.setYExtent(box.getYExtent() + 1);
        box.setZExtent(box.getZExtent() + 1);

        line.getSceneHints().setPickingHint(PickingHint.Pickable, true);
        return line;
    }

    /**
     * Example: a 595-point width over 4 segments gives a bucketWidth of 148.75. x 300 maps to 2, x
     * 600 is clamped to 3, and a negative x is clamped to 0.
     */
    private int getBucketIndex(int segments, double bucketWidth, double xOffset, double x) {
        return Math.max(0, Math.min((int) ((x - xOffset) / bucketWidth), segments - 1));
    }

    /**
     * Page size is converted to millimetres, with width and height swapped for 90 and 270
     * rotations. tx and ty are minus half that size (0.17638889 is half of 0.35277778), which
     * centres the tiles on the origin. The image is cut into tiles of at most 1024 pixels per
     * side.
     */
    private void attachTiles(
            Node pageNode, BufferedImage image, PDPage pdPage, Color background) {
        PDRectangle cropBox = pdPage.getCropBox();
        int rotation = pdPage.getRotation();

        float pageWidth;
        float pageHeight;
        float tx;
        float ty;
        if (rotation == 90 || rotation == 270) {
            pageWidth = 0.35277778f * cropBox.getHeight();
            pageHeight = 0.35277778f * cropBox.getWidth();
            tx = -0.17638889f * cropBox.getHeight();
            ty = -0.17638889f * cropBox.getWidth();
        } else {
            pageWidth = 0.35277778f * cropBox.getWidth();
            pageHeight = 0.35277778f * cropBox.getHeight();
            tx = -0.17638889f * cropBox.getWidth();
            ty = -0.17638889f * cropBox.getHeight();
        }

        int[] xOffsets = tileOffsets(image.getWidth());
        int[] yOffsets = tileOffsets(image.getHeight());
        // Image rows run top-down while quad y runs up. Example for height 1500: yOffsets is
        // [0,750,1500] and the reversed list is [1500,750,0], so tile j 0 takes rows 0-750 and
        // covers the upper half of the quad.
        int[] yOffsetBottom = tileOffsetsReversed(image.getHeight());

        for (int i = 0; i < xOffsets.length - 1; i++) {
            for (int j = 0; j < yOffsets.length - 1; j++) {

                QuadMesh tile = new QuadMesh(i + "," + j);
                tile.setTexCoords(0, 1, 1, 0);
                tile.setQuad(
                        pageWidth * xOffsets[i] / image.getWidth(),
                        pageWidth * xOffsets[i + 1] / image.getWidth(),
                        pageHeight * yOffsetBottom[j + 1] / image.getHeight(),
                        pageHeight * yOffsetBottom[j] / image.getHeight(),
                        0.005f);

                tile.setTranslation(tx, ty, 0);
                tile.setModelBound(new BoundingBox());
                tile.updateModelBound();

                BufferedImage tileImage = image.getSubimage(xOffsets[i], yOffsets[j],
                        xOffsets[i + 1] - xOffsets[i], yOffsets[j + 1] - yOffsets[j]);
                Texture texture =
                        TextureManager.loadFromImage(Ardor3dUtils.toImage(tileImage),
                                Texture.MinificationFilter.Trilinear);
                // Texture lookups outside the tile hit a fully transparent border instead of
                // wrapping to the opposite edge.
                texture.setWrap(Texture.WrapMode.BorderClamp);
                texture.setBorderColor(new ColorRGBA(1.0f, 1.0f, 1.0f, 0.0f));
                TextureState ts = new TextureState();
                ts.setTexture(texture);
                ts.setEnabled(true);

                // True when the background is fully opaque. Opaque pages go to the drawingBefore
                // bucket and keep depth writes. Any
                // alpha below 255 sends the tiles to drawingsAfter with depth writes off, so
                // geometry drawn later behind a see-through page still passes the depth test.
                boolean isOpaque = background.getAlpha() == 0xFF;
                // Example: the default background from createPageNode has alpha 255, so its tiles
                // go to drawingBefore and keep depth writes.
                RenderBucketType bucketType = isOpaque
                        ? Ardor3dRenderer.BucketTypes.drawingBefore
                        : Ardor3dRenderer.BucketTypes.drawingsAfter;
                tile.getSceneHints().setRenderBucketType(bucketType);
                tile.getSceneHints().setPickingHint(PickingHint.Pickable, true);
                tile.setRenderState(ts);
                tile.setRenderState(RenderStates.BLEND_ON);
                if (!isOpaque) {
                    tile.setRenderState(RenderStates.Z_WRITE_OFF);
                }
                // Every tile shares the page node's alignment data object as its user data.
                tile.setUserData(pageNode.getUserData());

                pageNode.attachChild(tile);
            }
        }
    }

    /**
     * Splits a length into equal tiles of at most 1024 pixels, and the last tile takes the
     * remainder. Example: 2500 gives 3 tiles of width 833, with offsets [0,833,1666,2500]. A
     * length of 0 gives [0,0].
     */
    private static int[] tileOffsets(float l) {
        int tiles = Math.max(1, (int) Math.ceil(l / 1024.0f));
        int w = (int) (l / tiles);
        int[] offsets = new int[tiles + 1];
        int o = 0;
        for (int i = 0; i < tiles; i++) {
            offsets[i] = o;
            o += w;
        }
        offsets[tiles] = (int) l;
        return offsets;
    }

    /**
     * Same tiling counted down from the top. Example: 2500 gives [2500,1667,834,0], so tile i
     * spans from offsets[i+1] up to offsets[i].
     */
    private static int[] tileOffsetsReversed(float l) {
        int tiles = Math.max(1, (int) Math.ceil(l / 1024.0f));
        int w = (int) (l / tiles);
        int[] offsets = new int[tiles + 1];
        int o = (int) l;
        for (int i = 0; i < tiles; i++) {
            offsets[i] = o;
            o -= w;
        }
        offsets[tiles] = 0;
        return offsets;
    }

    /**
     * Both bounds are inclusive, so 0..10 contains 10. If min is greater than max, contains
     * returns false for every value.
     */
    static final class LevelRange {
        private final double min;
        private final double max;
        private final boolean includeAll;

        public LevelRange(double min, double max, boolean includeAll) {
            this.min = min;
            this.max = max;
            this.includeAll = includeAll;
        }

        public boolean isIncludeAll() {
            return includeAll;
        }

        public boolean contains(double value) {
            return value >= min && value <= max;
        }
    }

}
