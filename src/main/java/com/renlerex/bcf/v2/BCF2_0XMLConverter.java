/*
 * Converts BCF 2.0 data in both directions between the library's interface objects and the bcfv2
 * XML binding classes. The export2xml overloads and the export…2xml list helpers build fresh
 * binding objects. They work down from a topic, comment, viewpoint or header to its points and
 * directions, and return null for null input. The importFromXml overloads and the private update
 * helpers go the other way. Projects, document references, topics and viewpoints are first looked
 * up by GUID in the factory and reused. Other objects come from factory create methods. Dates pass
 * through BCFDate, and a missing creation author or date is logged rather than stopping the
 * conversion.
 */
package com.renlerex.bcf.v2;

import com.renlerex.bcf.BCFDate;
import com.renlerex.bcf.bcfv2.BimSnippet;
import com.renlerex.bcf.bcfv2.ClippingPlane;
import com.renlerex.bcf.bcfv2.Comment;
import com.renlerex.bcf.bcfv2.Component;
import com.renlerex.bcf.bcfv2.Direction;
import com.renlerex.bcf.bcfv2.Header;
import com.renlerex.bcf.bcfv2.Line;
import com.renlerex.bcf.bcfv2.OrthogonalCamera;
import com.renlerex.bcf.bcfv2.PerspectiveCamera;
import com.renlerex.bcf.bcfv2.Point;
import com.renlerex.bcf.bcfv2.Project;
import com.renlerex.bcf.bcfv2.Topic;
import com.renlerex.bcf.bcfv2.VisualizationInfo;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.BitmapFormat;
import com.renlerex.bcf.interfaces.IBimSnippet;
import com.renlerex.bcf.interfaces.IBitmaps;
import com.renlerex.bcf.interfaces.ICamera;
import com.renlerex.bcf.interfaces.IClippingPlane;
import com.renlerex.bcf.interfaces.IComment;
import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.bcf.interfaces.IDocumentReferences;
import com.renlerex.bcf.interfaces.IFile;
import com.renlerex.bcf.interfaces.ILine;
import com.renlerex.bcf.interfaces.IObjectFactory;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.bcf.interfaces.IProject;
import com.renlerex.bcf.interfaces.IRelatedTopic;
import com.renlerex.bcf.interfaces.ITopic;
import com.renlerex.bcf.interfaces.IViewPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BCF2_0XMLConverter {

    /**
     * Source of every interface object created on import, and of the GUID lookups that let imports
     * reuse existing objects; it is set once by the constructor and never changed here.
     */
    private IObjectFactory factory = null;
    private final static Logger LOG = LoggerFactory.getLogger(BCF2_0XMLConverter.class);

    /**
     * Passed to the viewpoint's getComponents and setComponents so component reads and writes on a
     * viewpoint go through the 2.0 variant.
     */
    private final BCFVersion VERSION = BCFVersion.v2_0;

    /**
     * Creates a converter that uses the given factory for new instances.
     *
     * @param factory Factory used to create and look up BCF objects.
     */
    public BCF2_0XMLConverter(IObjectFactory factory) {
        this.factory = factory;
    }

    public IObjectFactory getFactory() {
        return factory;
    }

    /* ---------------------------------------------------------------------- *
     * Helper functions *
     * ---------------------------------------------------------------------- */
    /**
     * Creates new Direction instance using {@link #factory}
     */
    private IDirection createDirection() {
        return factory.createDirection();
    }

    /**
     * Updates IDirection instance <code>dir</code> with values from
     * <code>d</code>.
     *
     * @return <code>dir</code>, or null if <code>d</code> is null
     */
    private IDirection update(IDirection dir, Direction d) {
        // A missing XML direction yields null rather than a zeroed direction, so callers store
        // null for an absent vector and the freshly created instance is discarded.
        if (d == null) {
            return null;
        }
        dir.setX(d.getX());
        dir.setY(d.getY());
        dir.setZ(d.getZ());
        return dir;
    }

    /**
     * Creates new Point instance using {@link #factory}
     */
    private IPoint createPoint() {
        return factory.createPoint();
    }

    /**
     * Updates IPoint instance <code>p</code> with values from <code>pt</code>.
     *
     * @return <code>p</code>, or null if <code>pt</code> is null
     */
    private IPoint update(IPoint p, Point pt) {
        // As with directions, an absent XML point makes the caller set null, not an origin point.
        if (pt == null) {
            return null;
        }
        p.setX(pt.getX());
        p.setY(pt.getY());
        p.setZ(pt.getZ());
        return p;
    }

    /* -- Helper functions for exports ----------------------------------------- */
    /**
     * Converts IPoint to Point
     */
    private Point convertPoint(IPoint iPoint) {
        if (iPoint == null) {
            return null;
        }
        Point p = new Point();
        p.setX(iPoint.getX());
        p.setY(iPoint.getY());
        p.setZ(iPoint.getZ());
        return p;
    }

    /**
     * Converts IDirection to Direction
     */
    private static Direction convertDirection(IDirection iDirection) {
        if (iDirection == null) {
            return null;
        }
        Direction d = new Direction();
        d.setX(iDirection.getX());
        d.setY(iDirection.getY());
        d.setZ(iDirection.getZ());
        return d;
    }

    /**
     * Copies only the name and id, so a project with a null name gives a Project whose name is
     * null.
     */
    Project export2xml(IProject iProject) {
        if (iProject == null) {
            return null;
        }
        Project project = new Project();
        project.setName(iProject.getProjectName());
        project.setProjectId(iProject.getProjectId());
        return project;
    }

    private Component export2xml(IComponent iComponent) {
        if (iComponent == null) {
            return null;
        }
        Component comp = new Component();
        comp.setAuthoringToolId(iComponent.getAuthoringToolId());
        comp.setColor(iComponent.getColor());
        comp.setIfcGuid(iComponent.getIfcGuid());
        comp.setOriginatingSystem(iComponent.getOriginatingSystem());
        comp.setSelected(iComponent.isSelected());
        comp.setVisible(iComponent.isVisible());
        return comp;
    }

    private Direction export2xml(IDirection iDirection) {
        if (iDirection == null) {
            return null;
        }
        Direction dir = new Direction();
        dir.setX(iDirection.getX());
        dir.setY(iDirection.getY());
        dir.setZ(iDirection.getZ());
        return dir;
    }

    /**
     * Builds one header file entry; the date is converted only when present, so a null date leaves
     * the XML date unset instead of failing in BCFDate.
     */
    private Header.File export2xml(IFile iFile) {
        if (iFile == null) {
            return null;
        }
        Header.File file = new Header.File();

        Date date = iFile.getDate();
        if (date != null) {
            file.setDate(BCFDate.dateToXMLGregorianCalendar(date));
        }
        file.setFilename(iFile.getFileName());
        file.setIfcProject(iFile.getIfcProject());
        file.setIfcSpatialStructureElement(iFile.getIfcSpatialStructureElement());
        // IsExternal is only written when the file is not external
        file.setIsExternal(iFile.isExternal() ? null : false);
        file.setReference(iFile.getReference());
        return file;
    }

    /**
     * Direction and location are converted independently, so a plane missing either still exports
     * with that part null.
     */
    private ClippingPlane export2xml(IClippingPlane iClippingPlane) {
        if (iClippingPlane == null) {
            return null;
        }
        ClippingPlane cp = new ClippingPlane();
        cp.setDirection(convertDirection(iClippingPlane.getDirection()));
        cp.setLocation(convertPoint(iClippingPlane.getLocation()));
        return cp;
    }

    private Point export2xml(IPoint iPoint) {
        if (iPoint == null) {
            return null;
        }
        Point point = new Point();
        point.setX(iPoint.getX());
        point.setY(iPoint.getY());
        point.setZ(iPoint.getZ());
        return point;
    }

    /**
     * Only the GUID is carried over, since a related-topic entry holds nothing else here.
     */
    private Topic.RelatedTopics export2xml(IRelatedTopic iRelatedTopic) {
        if (iRelatedTopic == null) {
            return null;
        }
        Topic.RelatedTopics relatedTopics = new Topic.RelatedTopics();
        relatedTopics.setGuid(iRelatedTopic.getGuid());
        return relatedTopics;
    }

    /**
     * Converts one snapshot entry; the interface format enum is mapped to the XML enum by its
     * string value, and a null format falls back to PNG, so a bitmap with no format set still
     * exports as PNG.
     */
    private VisualizationInfo.Bitmaps export2xml(IBitmaps iBitmaps) {
        if (iBitmaps == null) {
            return null;
        }
        final VisualizationInfo.Bitmaps bitmaps = new VisualizationInfo.Bitmaps();
        BitmapFormat bitmapFormat = iBitmaps.getBitmapFormat();
        if (bitmapFormat == null) {
            bitmapFormat = BitmapFormat.PNG;
        }
        bitmaps.setBitmap(com.renlerex.bcf.bcfv2.BitmapFormat.fromValue(bitmapFormat.value()));
        bitmaps.setGuid(iBitmaps.getGuid());
        bitmaps.setHeight(iBitmaps.getHeight());
        bitmaps.setLocation(convertPoint(iBitmaps.getLocation()));
        bitmaps.setNormal(convertDirection(iBitmaps.getNormal()));
        bitmaps.setUp(convertDirection(iBitmaps.getUp()));
        bitmaps.setReference(iBitmaps.getReference());
        return bitmaps;
    }

    /**
     * Unlike the other list exporters this one returns an empty list, never null, because the
     * caller adds its result to the viewpoint's existing bitmap list; a null element in the input
     * becomes a null element in the output.
     */
    private List<VisualizationInfo.Bitmaps> exportBitmaps2xml(List<IBitmaps> iBitmapsList) {
        final List<VisualizationInfo.Bitmaps> bitmaps = new ArrayList<>(1);
        if (iBitmapsList == null || iBitmapsList.isEmpty()) {
            return bitmaps;
        }

        for (IBitmaps iBitmap : iBitmapsList) {
            bitmaps.add(export2xml(iBitmap));
        }

        return bitmaps;
    }

    /**
     * Builds a Topic from an ITopic; required fields that are missing are logged and left unset,
     * and the partly filled Topic is still returned.
     */
    Topic export2xml(ITopic iTopic) {
        if (iTopic == null) {
            return null;
        }

        Topic topic = new Topic();
        topic.setAssignedTo(iTopic.getAssignedTo());
        topic.setGuid(iTopic.getGuid());
        topic.setPriority(iTopic.getPriority());
        topic.setTitle(iTopic.getTitle());
        topic.setDescription(iTopic.getDescription());
        topic.setTopicStatus(iTopic.getTopicStatus());
        topic.setTopicType(iTopic.getTopicType());
        topic.setIndex(iTopic.getIndex());

        String creationAuthor = iTopic.getCreationAuthor();
        // An empty author counts as missing, so "" is logged the same way as null and the XML
        // author stays unset.
        if (creationAuthor != null && !creationAuthor.isEmpty()) {
            topic.setCreationAuthor(creationAuthor);
        } else {
            LOG.error("BCF Error : ITopic (GUID = " + iTopic.getGuid() + " does not have Creation Author.");
        }

        Date creationDate = iTopic.getCreationDate();
        if (creationDate != null) {
            topic.setCreationDate(BCFDate.dateToXMLGregorianCalendar(creationDate));
        } else {
            LOG.error("BCF Error : ITopic (GUID = " + iTopic.getGuid() + " does not have Creation Date.");
        }
        topic.setModifiedAuthor(iTopic.getModifiedAuthor());
        Date modifiedDate = iTopic.getModifiedDate();
        if (modifiedDate != null) {
            topic.setModifiedDate(BCFDate.dateToXMLGregorianCalendar(modifiedDate));
        }

        // The XML topic holds a single link, so only the first entry is exported; a list ["a",
        // "b"] writes "a" and drops "b".
        List<String> referenceLink = iTopic.getReferenceLink();
        if (referenceLink != null && !referenceLink.isEmpty()) {
            topic.setReferenceLink(referenceLink.get(0));
        }

        topic.setPriority(iTopic.getPriority());

        // Support for Labels
        topic.getLabels().clear();
        // Labels are copied into the topic's own list; a null label list on the interface side
        // leaves it empty.
        if (iTopic.getLabels() != null) {
            topic.getLabels().addAll(iTopic.getLabels());
        }

        // Support for BimSnippet
        IBimSnippet iBimSnippet = iTopic.getBimSnippet();
        // The snippet is copied field by field into a new BimSnippet; with no snippet the topic
        // gets none.
        if (iBimSnippet != null) {
            IBimSnippet ibs = iBimSnippet;
            BimSnippet bs = new BimSnippet();
            bs.setIsExternal(ibs.isExternal());
            bs.setReference(ibs.getReference());
            bs.setReferenceSchema(ibs.getReferenceSchema());
            bs.setSnippetType(ibs.getSnippetType());
            topic.setBimSnippet(bs);
        }

        if (iTopic.getDocumentReferences() != null) {
            // Each entry goes through the document-reference overload, so a null entry becomes a
            // null element in the XML list.
            for (IDocumentReferences idr : iTopic.getDocumentReferences()) {
                topic.getDocumentReferences().add(export2xml(idr));
            }
        }
        if (iTopic.getRelatedTopics() != null) {
            for (IRelatedTopic irt : iTopic.getRelatedTopics()) {
                topic.getRelatedTopics().add(export2xml(irt));
            }
        }

        return topic;
    }

    /**
     * Returns either an OrthogonalCamera or a PerspectiveCamera depending on isOrthogonal. The
     * caller must cast to the matching type. Only the value that belongs to the chosen kind is
     * written: view-to-world scale for orthogonal, field of view for perspective.
     */
    private Object export2xml(ICamera iCamera) {
        if (iCamera == null) {
            return null;
        }

        if (iCamera.isOrthogonal()) {
            OrthogonalCamera camera = new OrthogonalCamera();
            camera.setCameraDirection(export2xml(iCamera.getCameraDirection()));
            camera.setCameraUpVector(export2xml(iCamera.getCameraUpVector()));
            camera.setCameraViewPoint(export2xml(iCamera.getCameraViewPoint()));
            camera.setViewToWorldScale(iCamera.getViewToWorldScale());
            return camera;
        } else {
            PerspectiveCamera camera = new PerspectiveCamera();
            camera.setCameraDirection(export2xml(iCamera.getCameraDirection()));
            camera.setCameraUpVector(export2xml(iCamera.getCameraUpVector()));
            camera.setCameraViewPoint(export2xml(iCamera.getCameraViewPoint()));
            camera.setFieldOfView(iCamera.getFieldOfView());
            return camera;
        }
    }

    private Topic.DocumentReferences export2xml(IDocumentReferences iDocumentReferences) {
        if (iDocumentReferences == null) {
            return null;
        }
        Topic.DocumentReferences ref = new Topic.DocumentReferences();
        ref.setDescription(iDocumentReferences.getDescription());
        ref.setGuid(iDocumentReferences.getGuid());
        ref.setIsExternal(iDocumentReferences.isExternal());
        ref.setReferencedDocument(iDocumentReferences.getReferencedDocument());
        return ref;
    }

    /**
     * Builds a Comment; missing author or date is logged and left unset, and the result is still
     * returned.
     */
    Comment export2xml(IComment iComment) {
        if (iComment == null) {
            return null;
        }
        Comment comment = new Comment();
        comment.setGuid(iComment.getGuid());
        comment.setComment(iComment.getComment());

        String author = iComment.getAuthor();
        if (author != null && !author.isEmpty()) {
            comment.setAuthor(author);
        } else {
            LOG.error("BCF Error : IComment (GUID = " + iComment.getGuid() + " does not have Creation Author.");
        }
        Date date = iComment.getDate();
        if (date != null) {
            comment.setDate(BCFDate.dateToXMLGregorianCalendar(date));
        } else {
            LOG.error("BCF Error : IComment (GUID = " + iComment.getGuid() + " does not have Creation Date.");
        }
        comment.setModifiedAuthor(iComment.getModifiedAuthor());
        Date modifiedDate = iComment.getModifiedDate();
        if (modifiedDate != null) {
            comment.setModifiedDate(BCFDate.dateToXMLGregorianCalendar(modifiedDate));
        }

        comment.setStatus(iComment.getStatus());
        comment.setVerbalStatus(iComment.getVerbalStatus());

        // A Viewpoint wrapper is always attached, even when the comment has no viewpoint id, in
        // which case its GUID is null.
        Comment.Viewpoint viewpoint = new Comment.Viewpoint();
        viewpoint.setGuid(iComment.getViewpointId());
        comment.setViewpoint(viewpoint);
        return comment;
    }

    /**
     * Builds the visualization info for a viewpoint. Planes, components and lines become null
     * wrappers when empty, and bitmaps are appended to the list the object already owns.
     */
    VisualizationInfo export2xml(IViewPoint iViewPoint) {
        if (iViewPoint == null) {
            return null;
        }
        VisualizationInfo vi = new VisualizationInfo();
        vi.setClippingPlanes(exportClipPlanes2xml(iViewPoint.getClippingPlanes()));
        vi.setComponents(exportComponents2xml(iViewPoint.getComponents(VERSION).getComponent()));
        vi.setLines(exportLines2xml(iViewPoint.getLines()));
        vi.getBitmaps().addAll(exportBitmaps2xml(iViewPoint.getBitmaps()));

        ICamera iCamera = iViewPoint.getCamera();
        if (iCamera != null) {
            // The same isOrthogonal test decides both which object export2xml(ICamera) builds and
            // which cast and setter are used here, so the cast matches the object built. With no
            // camera, neither camera element is set.
            if (iCamera.isOrthogonal()) {
                vi.setOrthogonalCamera((OrthogonalCamera) export2xml(iViewPoint.getCamera()));
            } else {
                vi.setPerspectiveCamera((PerspectiveCamera) export2xml(iViewPoint.getCamera()));
            }
        }
        return vi;
    }

    /**
     * A null or empty list returns null, so the visualization info gets no ClippingPlanes wrapper
     * rather than an empty one; otherwise each plane is exported in order.
     */
    private VisualizationInfo.ClippingPlanes exportClipPlanes2xml(List<IClippingPlane> iClippingPlanes) {
        if (iClippingPlanes == null || iClippingPlanes.isEmpty()) {
            return null;
        }

        VisualizationInfo.ClippingPlanes result = new VisualizationInfo.ClippingPlanes();
        List<ClippingPlane> planes = result.getClippingPlane();
        planes.clear();
        for (IClippingPlane iClippingPlane : iClippingPlanes) {
            planes.add(export2xml(iClippingPlane));
        }
        return result;
    }

    /**
     * Returns null for no files, so a topic without file references has no header; otherwise one
     * Header.File per IFile, order kept.
     */
    Header exportHeader2xml(List<IFile> iFiles) {
        if (iFiles == null || iFiles.isEmpty()) {
            return null;
        }

        Header result = new Header();
        List<Header.File> files = result.getFile();
        files.clear();
        for (IFile iFile : iFiles) {
            files.add(export2xml(iFile));
        }
        return result;
    }

    /**
     * Same pattern as the clipping planes: null for none, otherwise one Line per ILine in order.
     */
    private VisualizationInfo.Lines exportLines2xml(List<ILine> iLines) {
        if (iLines == null || iLines.isEmpty()) {
            return null;
        }

        VisualizationInfo.Lines result = new VisualizationInfo.Lines();
        List<Line> lines = result.getLine();
        lines.clear();
        for (ILine iLine : iLines) {
            lines.add(export2xml(iLine));
        }
        return result;
    }

    /**
     * Start and end points are converted separately, so a missing point exports as null.
     */
    private Line export2xml(ILine iLine) {
        if (iLine == null) {
            return null;
        }
        Line line = new Line();
        line.setEndPoint(export2xml(iLine.getEndPoint()));
        line.setStartPoint(export2xml(iLine.getStartPoint()));
        return line;
    }

    /**
     * Null for no components, otherwise one Component per IComponent in input order.
     */
    private VisualizationInfo.Components exportComponents2xml(List<IComponent> iComponents) {
        if (iComponents == null || iComponents.isEmpty()) {
            return null;
        }

        VisualizationInfo.Components result = new VisualizationInfo.Components();
        List<Component> components = result.getComponent();
        components.clear();
        for (IComponent iComponent : iComponents) {
            components.add(export2xml(iComponent));
        }
        return result;
    }

    /**
     * Imports object from given {@link com.renlerex.bcf.bcfv2.Project}. An
     * existing project with the same id is reused.
     *
     * @param xmlObj The object to import.
     * @return Object created or updated, or null if <code>xmlObj</code> is
     * null.
     * @see #factory Used for creating new instances
     */
    public IProject importFromXml(Project xmlObj) {
        if (xmlObj == null) {
            return null;
        }

        String guid = xmlObj.getProjectId();

        // Reuses whatever object the factory holds under this GUID, and the cast throws if it is
        // not an IProject. The id and the name are copied onto the result.
        IProject project = (IProject) factory.getObjectWithGUID(guid);
        if (project == null) {
            project = factory.createProject();
        }
        project.setProjectId(guid);
        project.setProjectName(xmlObj.getName());
        return project;
    }

    /**
     * Imports object from given {@link com.renlerex.bcf.bcfv2.Topic.DocumentReferences}
     *
     * @param xmlObj The object to import.
     * @return Object created or updated, or null if <code>xmlObj</code> is
     * null.
     * @see #factory Used for creating new instances
     */
    public IDocumentReferences importFromXml(Topic.DocumentReferences xmlObj) {
        if (xmlObj == null) {
            return null;
        }

        // An object already registered under this GUID is reused and overwritten. The cast throws
        // ClassCastException if that GUID belongs to a different kind of object.
        IDocumentReferences iDocref = (IDocumentReferences) factory.getObjectWithGUID(xmlObj.getGuid());
        if (iDocref == null) {
            iDocref = factory.createDocumentReferences();
        }

        iDocref.setDescription(xmlObj.getDescription());
        iDocref.setExternal(xmlObj.isIsExternal());
        iDocref.setGuid(xmlObj.getGuid());
        iDocref.setReferencedDocument(xmlObj.getReferencedDocument());
        return iDocref;
    }

    /**
     * Always creates a new plane; there is no GUID lookup for clipping planes. A missing direction
     * or location becomes null through update.
     */
    public IClippingPlane importFromXml(ClippingPlane xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IClippingPlane ref = factory.createClippingPlane();
        ref.setDirection(update(createDirection(), xmlObj.getDirection()));
        ref.setLocation(update(createPoint(), xmlObj.getLocation()));
        return ref;
    }

    /**
     * Builds a perspective camera through the factory. The cast to int narrows the field of view
     * and drops any fractional part, so 60.9 becomes 60.
     */
    public ICamera importFromXml(PerspectiveCamera xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        ICamera c = factory.createCamera(false);
        c.setCameraDirection(update(createDirection(), xmlObj.getCameraDirection()));
        c.setCameraUpVector(update(createDirection(), xmlObj.getCameraUpVector()));
        c.setCameraViewPoint(update(createPoint(), xmlObj.getCameraViewPoint()));
        c.setFieldOfView((int) xmlObj.getFieldOfView());
        return c;
    }

    /**
     * Orthogonal counterpart: the view-to-world scale is copied as is, and the factory is told the
     * camera is orthogonal.
     */
    public ICamera importFromXml(OrthogonalCamera xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        ICamera c = factory.createCamera(true);
        c.setCameraDirection(update(createDirection(), xmlObj.getCameraDirection()));
        c.setCameraUpVector(update(createDirection(), xmlObj.getCameraUpVector()));
        c.setCameraViewPoint(update(createPoint(), xmlObj.getCameraViewPoint()));
        c.setViewToWorldScale(xmlObj.getViewToWorldScale());
        return c;
    }

    /**
     * Reads the format through getBitmap().value(), so the XML object must carry a format. The
     * list path via update(IBitmaps, …) instead maps anything other than JPG to PNG.
     */
    public IBitmaps importFromXml(VisualizationInfo.Bitmaps xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IBitmaps bmap = factory.createBitmaps();
        bmap.setGuid(xmlObj.getGuid());
        bmap.setBitmapFormat(BitmapFormat.fromValue(xmlObj.getBitmap().value()));
        bmap.setHeight(xmlObj.getHeight());
        bmap.setLocation(update(createPoint(), xmlObj.getLocation()));
        bmap.setNormal(update(createDirection(), xmlObj.getNormal()));
        bmap.setReference(xmlObj.getReference());
        bmap.setUp(update(createDirection(), xmlObj.getUp()));
        return bmap;
    }

    /**
     * Creates the comment through the factory with its own GUID and the given topic and viewpoint
     * GUIDs, then fills it. A null from the factory is returned as is. A ClassCastException raised
     * while creating or filling gives null instead of propagating.
     */
    public IComment importFromXml(Comment xmlObj, String viewpointGuid, String topicGuid) {
        if (xmlObj == null) {
            return null;
        }
        String commentGuid = xmlObj.getGuid();

        try {
            IComment iComment = factory.createComment(commentGuid, topicGuid, viewpointGuid);

            if (iComment != null) {
                String author = xmlObj.getAuthor();
                // An empty author is treated like null: it is logged and the comment's author is
                // not set.
                if (author != null && !author.isEmpty()) {
                    iComment.setAuthor(author);
                } else {
                    LOG.error("BCF Error : Comment (GUID = " + commentGuid + " does not have Creation Author.");
                }
                iComment.setComment(xmlObj.getComment());

                XMLGregorianCalendar date = xmlObj.getDate();
                if (date != null) {
                    iComment.setDate(BCFDate.XMLGregorianCalendarToDate(date));
                } else {
                    LOG.error("BCF Error : Comment (GUID = " + commentGuid + " does not have Creation Date.");
                }

                // Topic and viewpoint GUIDs are written again after creation, so the comment
                // carries the parameters' values whatever the factory set.
                iComment.setGuid(commentGuid);
                iComment.setModifiedAuthor(xmlObj.getModifiedAuthor());
                XMLGregorianCalendar modifiedDate = xmlObj.getModifiedDate();
                if (modifiedDate != null) {
                    iComment.setModifiedDate(BCFDate.XMLGregorianCalendarToDate(modifiedDate));
                }
                iComment.setStatus(xmlObj.getStatus());
                iComment.setVerbalStatus(xmlObj.getVerbalStatus());
                iComment.setTopicId(topicGuid);
                iComment.setViewpointId(viewpointGuid);
            }
            return iComment;
        } catch (ClassCastException cce) {
            return null;
        }
    }

    public IComponent importFromXml(Component xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IComponent comp = factory.createComponent();
        comp.setAuthoringToolId(xmlObj.getAuthoringToolId());
        comp.setColor(xmlObj.getColor());
        comp.setIfcGuid(xmlObj.getIfcGuid());
        comp.setOriginatingSystem(xmlObj.getOriginatingSystem());
        comp.setSelected(xmlObj.isSelected());
        comp.setVisible(xmlObj.isVisible());
        return comp;
    }

    /**
     * Imports with update set to true, so all attributes are copied.
     */
    public ITopic importFromXml(Topic t) {
        return importFromXml(t, true);
    }

    /**
     * Looks up the topic by GUID, or creates it. When update is false the topic is only found or
     * created and returned without touching any attribute, which lets a caller obtain the instance
     * for a GUID without overwriting it.
     */
    public ITopic importFromXml(Topic topic, boolean update) {
        if (topic == null) {
            return null;
        }
        ITopic iTopic = (ITopic) factory.getObjectWithGUID(topic.getGuid());
        if (iTopic == null) {
            iTopic = factory.createTopic(topic.getGuid());
        }

        if (update) {
            // update topic attributes
            iTopic.setAssignedTo(topic.getAssignedTo());
            // A topic without a snippet keeps whatever snippet the reused ITopic already had,
            // since the setter is skipped.
            if (topic.getBimSnippet() != null) {
                iTopic.setBimSnippet(importFromXml(topic.getBimSnippet()));
            }

            // Missing or empty creation author is logged and the existing value on a reused topic
            // is left as it was.
            String creationAuthor = topic.getCreationAuthor();
            if (creationAuthor != null && !creationAuthor.isEmpty()) {
                iTopic.setCreationAuthor(creationAuthor);
            } else {
                LOG.error("BCF Error : Topic (GUID = " + topic.getGuid() + " does not have Creation Author.");
            }

            // A missing creation date is logged at info level and the current date on the topic is
            // left unchanged.
            XMLGregorianCalendar creationDate = topic.getCreationDate();
            if (creationDate != null) {
                iTopic.setCreationDate(BCFDate.XMLGregorianCalendarToDate(creationDate));
            } else {
                LOG.info("BCF Error : Topic (GUID = " + topic.getGuid() + " does not have Creation Date.");
            }

            iTopic.setDescription(topic.getDescription());
            iTopic.setIndex(topic.getIndex());
            iTopic.setLabels(topic.getLabels());

            iTopic.setModifiedAuthor(topic.getModifiedAuthor());
            XMLGregorianCalendar modifiedDate = topic.getModifiedDate();
            if (modifiedDate != null) {
                iTopic.setModifiedDate(BCFDate.XMLGregorianCalendarToDate(modifiedDate));
            }

            iTopic.setPriority(topic.getPriority());

            // A 2.0 topic carries at most one reference link, so the imported list has at most one
            // entry. Arrays.asList gives a fixed-size list, and copying it into an ArrayList keeps
            // the list growable.
            iTopic.setReferenceLink(topic.getReferenceLink() == null ? new ArrayList<String>()
                    : new ArrayList<>(Arrays.asList(topic.getReferenceLink())));

            iTopic.setTitle(topic.getTitle());
            iTopic.setTopicStatus(topic.getTopicStatus());
            iTopic.setTopicType(topic.getTopicType());
        }
        return iTopic;
    }

    /**
     * Always creates a new file; a null date leaves the file's date untouched rather than setting
     * null.
     */
    public IFile importFromXml(Header.File xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IFile f = factory.createFile();

        XMLGregorianCalendar date = xmlObj.getDate();
        if (date != null) {
            f.setDate(BCFDate.XMLGregorianCalendarToDate(date));
        }
        f.setFileName(xmlObj.getFilename());
        f.setIfcProject(xmlObj.getIfcProject());
        f.setIfcSpatialStructureElement(xmlObj.getIfcSpatialStructureElement());
        f.setExternal(xmlObj.isIsExternal());
        f.setReference(xmlObj.getReference());
        return f;
    }

    /**
     * Reuses or creates the viewpoint for viewpointGuid, creating it under topicGuid. A null
     * VisualizationInfo still returns that viewpoint, with nothing updated.
     */
    public IViewPoint importFromXml(VisualizationInfo vp, String viewpointGuid, String topicGuid) {
        IViewPoint iViewPoint = (IViewPoint) factory.getObjectWithGUID(viewpointGuid);
        if (iViewPoint == null) {
            iViewPoint = factory.createViewPoint(viewpointGuid, topicGuid);
        }
        updateViewPoint(vp, iViewPoint);
        return iViewPoint;
    }

    /**
     * Overwrites camera, clipping planes, lines and components of the viewpoint from the XML
     * object.
     */
    private void updateViewPoint(VisualizationInfo vp, IViewPoint iViewPoint) {
        if (vp == null) {
            return;
        }
        PerspectiveCamera pcamera = vp.getPerspectiveCamera();
        OrthogonalCamera ocamera = vp.getOrthogonalCamera();
        // When both cameras are present the perspective one wins. With neither, the error is
        // logged and an existing camera on a reused viewpoint stays.
        if (pcamera != null) {
            iViewPoint.setCamera(importFromXml(pcamera));
        } else if (ocamera != null) {
            iViewPoint.setCamera(importFromXml(ocamera));
        } else {
            LOG.error("No Camera information available for Viewpoint GUID = " + iViewPoint.getGuid() + " of Topic GUID = " + iViewPoint.getTopicGuid());
        }

        // Absent wrappers reset the lists to empty, so a reused viewpoint loses earlier planes and
        // lines instead of keeping them.
        if (vp.getClippingPlanes() != null) {
            iViewPoint.setClippingPlanes(importFromXml(vp.getClippingPlanes().getClippingPlane()));
        } else {
            iViewPoint.setClippingPlanes(new ArrayList<>());
        }

        if (vp.getLines() != null) {
            iViewPoint.setLines(importFromXml(vp.getLines().getLine()));
        } else {
            iViewPoint.setLines(new ArrayList<>());
        }

        if (vp.getComponents() != null) {
            // Components are always replaced; an absent wrapper goes through the list import with
            // an empty list and so sets an empty component list.
            iViewPoint.setComponents(importFromXml(vp.getComponents().getComponent()), VERSION);
        } else {
            iViewPoint.setComponents(importFromXml(new ArrayList()), VERSION);
        }
    }

    /**
     * Dispatches each element by its runtime class to the matching factory create method and
     * update helper. Null elements and elements of any other class are skipped, so the result can
     * be shorter than the input. Order of the converted elements is kept; for example
     * [ClippingPlane, null, Line] gives two entries.
     */
    public List importFromXml(List item) {
        List list = new ArrayList<>();
        for (int i = 0; i < item.size(); i++) {
            Object obj = item.get(i);
            if (obj != null) {
                if (obj instanceof ClippingPlane) {
                    list.add(update(factory.createClippingPlane(), (ClippingPlane) obj));
                } else if (obj instanceof Line) {
                    list.add(update(factory.createLine(), (Line) obj));
                } else if (obj instanceof Component) {
                    list.add(update(factory.createComponent(), (Component) obj));
                } else if (obj instanceof Topic.DocumentReferences) {
                    list.add(update(factory.createDocumentReferences(), (Topic.DocumentReferences) obj));
                } else if (obj instanceof Header.File) {
                    list.add(update(factory.createFile(), (Header.File) obj));
                } else if (obj instanceof VisualizationInfo.Bitmaps) {
                    list.add(update(factory.createBitmaps(), (VisualizationInfo.Bitmaps) obj));
                }
            }
        }
        return list;
    }

    /**
     * Unlike the point and direction helpers, a null source returns the given instance unchanged
     * instead of null, so the list import never adds null for these types.
     */
    private IClippingPlane update(IClippingPlane iClippingPlane, ClippingPlane clippingPlane) {
        if (clippingPlane != null) {
            iClippingPlane.setDirection(this.update(createDirection(), clippingPlane.getDirection()));
            iClippingPlane.setLocation(this.update(createPoint(), clippingPlane.getLocation()));
        }
        return iClippingPlane;
    }

    /**
     * Each endpoint gets its own new point from the factory; a missing endpoint is set as null.
     */
    private ILine update(ILine iLine, Line line) {
        if (line != null) {
            iLine.setStartPoint(this.update(factory.createPoint(), line.getStartPoint()));
            iLine.setEndPoint(this.update(factory.createPoint(), line.getEndPoint()));
        }
        return iLine;
    }

    private IComponent update(IComponent iComponent, Component component) {
        if (component != null) {
            iComponent.setAuthoringToolId(component.getAuthoringToolId());
            iComponent.setColor(component.getColor());
            iComponent.setIfcGuid(component.getIfcGuid());
            iComponent.setOriginatingSystem(component.getOriginatingSystem());
            Boolean selected = component.isSelected();
            // A null selected flag is stored as false, while visible is passed through as read.
            iComponent.setSelected(selected != null ? selected : false);
            iComponent.setVisible(component.isVisible());
        }
        return iComponent;
    }

    /**
     * Overwrites all four fields, including the GUID, on the instance created by the caller.
     */
    private IDocumentReferences update(IDocumentReferences iDocumentReferences, Topic.DocumentReferences documentReferences) {
        if (documentReferences != null) {
            iDocumentReferences.setDescription(documentReferences.getDescription());
            iDocumentReferences.setExternal(documentReferences.isIsExternal());
            iDocumentReferences.setGuid(documentReferences.getGuid());
            iDocumentReferences.setReferencedDocument(documentReferences.getReferencedDocument());
        }
        return iDocumentReferences;
    }

    private IFile update(IFile iFile, Header.File file) {
        if (file != null) {
            XMLGregorianCalendar date = file.getDate();
            // As in the single-file import, a null date leaves the file's date unset instead of
            // clearing it.
            if (date != null) {
                iFile.setDate(BCFDate.XMLGregorianCalendarToDate(date));
            }
            iFile.setExternal(file.isIsExternal());
            iFile.setFileName(file.getFilename());
            iFile.setIfcProject(file.getIfcProject());
            iFile.setIfcSpatialStructureElement(file.getIfcSpatialStructureElement());
            iFile.setReference(file.getReference());
        }
        return iFile;
    }

    private IBitmaps update(IBitmaps iBitmaps, VisualizationInfo.Bitmaps bitmaps) {
        if (bitmaps != null) {
            com.renlerex.bcf.bcfv2.BitmapFormat bitmap = bitmaps.getBitmap();
            // Only JPG maps to JPG; PNG, null or any other value gives PNG, so an unset format
            // imports as PNG.
            if (com.renlerex.bcf.bcfv2.BitmapFormat.JPG.equals(bitmap)) {
                iBitmaps.setBitmapFormat(BitmapFormat.JPG);
            } else {
                iBitmaps.setBitmapFormat(BitmapFormat.PNG);
            }

            iBitmaps.setGuid(bitmaps.getGuid());
            iBitmaps.setHeight(bitmaps.getHeight());
            iBitmaps.setLocation(this.update(createPoint(), bitmaps.getLocation()));
            iBitmaps.setNormal(this.update(createDirection(), bitmaps.getNormal()));
            iBitmaps.setReference(bitmaps.getReference());
            iBitmaps.setUp(this.update(createDirection(), bitmaps.getUp()));
        }
        return iBitmaps;
    }

    /**
     * Imports object from given {@link com.renlerex.bcf.bcfv2.Topic.RelatedTopics}
     *
     * @param xmlObj The object to import.
     * @return Object created, or null if <code>xmlObj</code> is null.
     * @see #factory Used for creating new instances
     */
    public IRelatedTopic importFromXml(Topic.RelatedTopics xmlObj) {
        if (xmlObj == null) {
            return null;
        }

        IRelatedTopic relatedTopic = factory.createRelatedTopic();
        relatedTopic.setGuid(xmlObj.getGuid());
        return relatedTopic;
    }

    /**
     * Imports object from given {@link com.renlerex.bcf.bcfv2.BimSnippet}
     *
     * @param bimSnippet The object to import.
     * @return Object created, or null if <code>bimSnippet</code> is null.
     * @see #factory Used for creating new instances
     */
    public IBimSnippet importFromXml(BimSnippet bimSnippet) {
        // Copies the four snippet fields onto a new factory instance; there is no lookup by GUID
        // or reference.
        if (bimSnippet == null) {
            return null;
        }
        IBimSnippet iBimSnippet = factory.createBimSnippet();

        iBimSnippet.setIsExternal(bimSnippet.isIsExternal());
        iBimSnippet.setReference(bimSnippet.getReference());
        iBimSnippet.setReferenceSchema(bimSnippet.getReferenceSchema());
        iBimSnippet.setSnippetType(bimSnippet.getSnippetType());

        return iBimSnippet;
    }

}
