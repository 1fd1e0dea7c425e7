/*
 * Translates between the library's interface-based BCF model (the I-prefixed types, built through
 * an IObjectFactory) and the JAXB classes of the BCF 2.1 XML schema, in both directions. The
 * export2xml overloads walk a model object from the top down: they create fresh JAXB objects, copy
 * the fields across and turn dates into XMLGregorianCalendar through BCFDate. The package-private
 * entry points handle projects, topics, comments, viewpoints and the header. The importFromXml
 * overloads go the other way and ask the factory for model objects; for projects, document
 * references, viewpoints and topics they first look up an existing object by GUID, so importing
 * the same data again updates that object in place. Lists of JAXB children are imported through
 * one raw-list method that dispatches on each element's runtime type to a private update helper.
 * The only shared state is the factory given to the constructor, which import needs and export
 * never uses.
 */
package com.renlerex.bcf.v2_1;

import com.renlerex.bcf.BCFDate;
import com.renlerex.bcf.bcfv2_1.BimSnippet;
import com.renlerex.bcf.bcfv2_1.ClippingPlane;
import com.renlerex.bcf.bcfv2_1.Comment;
import com.renlerex.bcf.bcfv2_1.Component;
import com.renlerex.bcf.bcfv2_1.ComponentColoring;
import com.renlerex.bcf.bcfv2_1.ComponentSelection;
import com.renlerex.bcf.bcfv2_1.ComponentVisibility;
import com.renlerex.bcf.bcfv2_1.Components;
import com.renlerex.bcf.bcfv2_1.Direction;
import com.renlerex.bcf.bcfv2_1.Header;
import com.renlerex.bcf.bcfv2_1.Line;
import com.renlerex.bcf.bcfv2_1.OrthogonalCamera;
import com.renlerex.bcf.bcfv2_1.PerspectiveCamera;
import com.renlerex.bcf.bcfv2_1.Point;
import com.renlerex.bcf.bcfv2_1.Project;
import com.renlerex.bcf.bcfv2_1.Topic;
import com.renlerex.bcf.bcfv2_1.ViewSetupHints;
import com.renlerex.bcf.bcfv2_1.VisualizationInfo;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.BitmapFormat;
import com.renlerex.bcf.interfaces.IBimSnippet;
import com.renlerex.bcf.interfaces.IBitmaps;
import com.renlerex.bcf.interfaces.ICamera;
import com.renlerex.bcf.interfaces.IClippingPlane;
import com.renlerex.bcf.interfaces.IComment;
import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentColoring;
import com.renlerex.bcf.interfaces.IComponentColoring.IColor;
import com.renlerex.bcf.interfaces.IComponentSelection;
import com.renlerex.bcf.interfaces.IComponentVisibility;
import com.renlerex.bcf.interfaces.IComponents;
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
import com.renlerex.bcf.interfaces.IViewSetupHints;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide the necessary methods to convert internal BCF objects into JAXB-generated objects to be
 * marshalled into xml, and vice-versa.
 */
public class BCF2_1XMLConverter {
    /**
     * Supplies every model object created on import and the GUID lookup used to reuse existing
     * ones; none of the export methods read it.
     */
    private IObjectFactory factory = null;
    private static final Logger LOG = LoggerFactory.getLogger(BCF2_1XMLConverter.class);
    /**
     * Passed to the viewpoint's getComponents and setComponents, so components are read and
     * written against BCF 2.1.
     */
    private final BCFVersion VERSION = BCFVersion.v2_1;

    /**
     * Stores the factory as given; nothing checks it for null, so every import that creates or
     * looks up objects depends on a non-null factory.
     */
    public BCF2_1XMLConverter(IObjectFactory initFactory) {
        factory = initFactory;
    }

    public IObjectFactory getFactory() {
        return factory;
    }

    /**
     * Returns an empty direction that update(IDirection, Direction) is meant to fill.
     */
    private IDirection createDirection() {
        return factory.createDirection();
    }

    /**
     * Copies x, y and z from the JAXB direction and returns the same dir. When d is null it
     * returns null, so the freshly created dir is dropped and the caller's setter receives null
     * rather than a zero vector.
     */
    private IDirection update(IDirection dir, Direction d) {
        if (d == null) {
            return null;
        }
        dir.setX(d.getX());
        dir.setY(d.getY());
        dir.setZ(d.getZ());
        return dir;
    }

    /**
     * Returns an empty point that update(IPoint, Point) is meant to fill.
     */
    private IPoint createPoint() {
        return factory.createPoint();
    }

    /**
     * Same contract as the direction overload: a null JAXB point gives null, not an empty point.
     */
    private IPoint update(IPoint p, Point pt) {
        if (pt == null) {
            return null;
        }
        p.setX(pt.getX());
        p.setY(pt.getY());
        p.setZ(pt.getZ());
        return p;
    }

    /**
     * Builds a new JAXB Point from the model coordinates; the effect is the same as
     * export2xml(IPoint), and clipping planes and bitmaps use this one.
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
     * Direction counterpart of convertPoint with the same effect as export2xml(IDirection); it is
     * static because it reads no instance state.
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
     * Copies only the name and the id; on export the project id is written as given, with no
     * lookup.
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

    /**
     * Copies the three identifiers of a component; a null component gives a null entry in the
     * caller's list.
     */
    private Component export2xml(IComponent iComponent) {
        if (iComponent == null) {
            return null;
        }

        Component comp = new Component();
        comp.setAuthoringToolId(iComponent.getAuthoringToolId());
        comp.setIfcGuid(iComponent.getIfcGuid());
        comp.setOriginatingSystem(iComponent.getOriginatingSystem());

        return comp;
    }

    /**
     * Used for the camera vectors; a null model vector leaves that camera field null.
     */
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
     * Converts one header file entry. The date is converted only when present, so a file without a
     * date leaves the JAXB date unset and BCFDate is never called with null.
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
        file.setIsExternal(iFile.isExternal() ? null : false);
        file.setReference(iFile.getReference());
        return file;
    }

    /**
     * Both the direction and the location stay null in the result when they are missing on the
     * model plane.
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
     * Only the GUID of the related topic is written; the target topic itself is not exported here.
     */
    private Topic.RelatedTopic export2xml(IRelatedTopic iRelatedTopic) {
        if (iRelatedTopic == null) {
            return null;
        }
        Topic.RelatedTopic relatedTopic = new Topic.RelatedTopic();
        relatedTopic.setGuid(iRelatedTopic.getGuid());
        return relatedTopic;
    }

    /**
     * A missing format falls back to PNG before mapping. The model enum and the JAXB enum are
     * bridged through their shared value string, so each model constant needs a JAXB constant with
     * the same value.
     */
    private VisualizationInfo.Bitmap export2xml(IBitmaps iBitmaps) {
        if (iBitmaps == null) {
            return null;
        }
        VisualizationInfo.Bitmap bitmaps = new VisualizationInfo.Bitmap();
        BitmapFormat bitmapFormat = iBitmaps.getBitmapFormat();
        if (bitmapFormat == null) {
            bitmapFormat = BitmapFormat.PNG;
        }
        bitmaps.setBitmap(com.renlerex.bcf.bcfv2_1.BitmapFormat.fromValue(bitmapFormat.value()));
        bitmaps.setGuid(iBitmaps.getGuid());
        bitmaps.setHeight(iBitmaps.getHeight());
        bitmaps.setLocation(convertPoint(iBitmaps.getLocation()));
        bitmaps.setNormal(convertDirection(iBitmaps.getNormal()));
        bitmaps.setUp(convertDirection(iBitmaps.getUp()));
        bitmaps.setReference(iBitmaps.getReference());
        return bitmaps;
    }

    /**
     * Always returns a list and never null, because the caller passes it straight to addAll on the
     * VisualizationInfo's bitmap list; a null or empty input gives an empty list. A null entry in
     * the input becomes a null entry in the output, since export2xml(IBitmaps) returns null for
     * it.
     */
    private List<VisualizationInfo.Bitmap> exportBitmaps2xml(List<IBitmaps> iBitmapsList) {
        List<VisualizationInfo.Bitmap> bitmaps = new ArrayList<VisualizationInfo.Bitmap>(1);
        if (iBitmapsList == null || iBitmapsList.isEmpty()) {
            return bitmaps;
        }
        for (IBitmaps iBitmap : iBitmapsList) {
            bitmaps.add(export2xml(iBitmap));
        }
        return bitmaps;
    }

    /**
     * Copies a model topic into a new JAXB Topic. The creation author and creation date are
     * checked: a missing one is logged as an error and left unset, and the export still completes.
     * Optional dates are converted only when non-null. Labels and reference links are copied
     * element by element into the JAXB object's own lists, and document references and related
     * topics each go through their own export2xml overload.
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

        // The model index is a BigInteger and the XML field is an int. intValue keeps only the low
        // 32 bits, so an index above Integer.MAX_VALUE does not survive unchanged. getIndex must
        // not return null here.
        topic.setIndex(iTopic.getIndex().intValue());

        String creationAuthor = iTopic.getCreationAuthor();
        // An empty author counts as missing, the same as null, so it is logged and not written.
        if (creationAuthor != null && !creationAuthor.isEmpty()) {
            topic.setCreationAuthor(creationAuthor);
        } else {
            LOG.error(
                        "BCF Error : ITopic (GUID = " + iTopic.getGuid()
                                    + " does not have Creation Author.");
        }
        Date creationDate = iTopic.getCreationDate();
        if (creationDate != null) {
            topic.setCreationDate(BCFDate.dateToXMLGregorianCalendar(creationDate));
        } else {
            LOG.error(
                        "BCF Error : ITopic (GUID = " + iTopic.getGuid()
                                    + " does not have Creation Date.");
        }

        topic.setModifiedAuthor(iTopic.getModifiedAuthor());
        Date modifiedDate = iTopic.getModifiedDate();
        if (modifiedDate != null) {
            topic.setModifiedDate(BCFDate.dateToXMLGregorianCalendar(modifiedDate));
        }

        List<String> referenceLinks = iTopic.getReferenceLink();
        if (referenceLinks != null) {
            // Writes through the list returned by the getter rather than a setter; clearing it
            // first means the result holds exactly the model's links, in the same order.
            List<String> list = topic.getReferenceLink();
            list.clear();
            for (String rl : referenceLinks) {
                list.add(rl);
            }
        }

        topic.setPriority(iTopic.getPriority());
        topic.setStage(iTopic.getStage());

        Date dueDate = iTopic.getDueDate();
        if (dueDate != null) {
            topic.setDueDate(BCFDate.dateToXMLGregorianCalendar(dueDate));
        }

        // The labels are cleared even when the model has none, so a topic without labels exports
        // an empty label list.
        topic.getLabels().clear();
        if (iTopic.getLabels() != null) {
            topic.getLabels().addAll(iTopic.getLabels());
        }

        // A snippet object is created only when the model has one, and its four fields are copied
        // as they are.
        IBimSnippet iBimSnippet = iTopic.getBimSnippet();
        if (iBimSnippet != null) {
            BimSnippet bs = new BimSnippet();
            topic.setBimSnippet(bs);
            bs.setIsExternal(iBimSnippet.isExternal());
            bs.setReference(iBimSnippet.getReference());
            bs.setReferenceSchema(iBimSnippet.getReferenceSchema());
            bs.setSnippetType(iBimSnippet.getSnippetType());
        }
        // A null collection of document references or related topics is skipped; each entry is
        // converted through its own overload and appended in order.
        if (iTopic.getDocumentReferences() != null) {
            for (IDocumentReferences idr : iTopic.getDocumentReferences()) {
                topic.getDocumentReference().add(export2xml(idr));
            }
        }
        if (iTopic.getRelatedTopics() != null) {
            for (IRelatedTopic irt : iTopic.getRelatedTopics()) {
                topic.getRelatedTopic().add(export2xml(irt));
            }
        }

        return topic;
    }

    /**
     * Returns Object because the two JAXB camera classes are unrelated types here. Orthogonal
     * cameras carry a view-to-world scale and perspective cameras a field of view; the direction,
     * up vector and view point are copied the same way for both. Callers must cast according to
     * isOrthogonal, as export2xml(IViewPoint) does.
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
        }
        PerspectiveCamera camera = new PerspectiveCamera();
        camera.setCameraDirection(export2xml(iCamera.getCameraDirection()));
        camera.setCameraUpVector(export2xml(iCamera.getCameraUpVector()));
        camera.setCameraViewPoint(export2xml(iCamera.getCameraViewPoint()));
        camera.setFieldOfView(iCamera.getFieldOfView());
        return camera;
    }

    /**
     * Copies the four document reference fields directly; no GUID lookup happens on export.
     */
    private Topic.DocumentReference export2xml(IDocumentReferences iDocumentReferences) {
        if (iDocumentReferences == null) {
            return null;
        }
        Topic.DocumentReference ref = new Topic.DocumentReference();
        ref.setDescription(iDocumentReferences.getDescription());
        ref.setGuid(iDocumentReferences.getGuid());
        ref.setIsExternal(iDocumentReferences.isExternal());
        ref.setReferencedDocument(iDocumentReferences.getReferencedDocument());

        return ref;
    }

    /**
     * Handles a missing author or creation date the same way as topics: it logs an error and
     * leaves the field unset. The Viewpoint child is always created and given the model's
     * viewpoint id, even when that id is null, so every exported comment carries a Viewpoint
     * object.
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
            LOG.error(
                        "BCF Error : IComment (GUID = " + iComment.getGuid()
                                    + " does not have Creation Author.");
        }
        Date date = iComment.getDate();
        if (date != null) {
            comment.setDate(BCFDate.dateToXMLGregorianCalendar(date));
        } else {
            LOG.error(
                        "BCF Error : IComment (GUID = " + iComment.getGuid()
                                    + " does not have Creation Date.");
        }

        comment.setModifiedAuthor(iComment.getModifiedAuthor());
        Date modifiedDate = iComment.getModifiedDate();
        if (modifiedDate != null) {
            comment.setModifiedDate(BCFDate.dateToXMLGregorianCalendar(modifiedDate));
        }

        Comment.Viewpoint viewpoint = new Comment.Viewpoint();
        viewpoint.setGuid(iComment.getViewpointId());
        comment.setViewpoint(viewpoint);
        return comment;
    }

    /**
     * Builds the visualization info of one viewpoint. Clipping planes and lines become null when
     * there are none, while bitmaps are always added as a possibly empty list, and components are
     * fetched for VERSION. The camera is exported only when present; isOrthogonal picks which of
     * the two camera fields is filled, matching the branch inside export2xml(ICamera), so the cast
     * always agrees with the object returned.
     */
    VisualizationInfo export2xml(IViewPoint iViewPoint) {
        if (iViewPoint == null) {
            return null;
        }

        VisualizationInfo vi = new VisualizationInfo();
        vi.setClippingPlanes(exportClipPlanes2xml(iViewPoint.getClippingPlanes()));
        vi.setComponents(export2xml(iViewPoint.getComponents(VERSION)));
        vi.setLines(exportLines2xml(iViewPoint.getLines()));
        vi.getBitmap().addAll(exportBitmaps2xml(iViewPoint.getBitmaps()));
        vi.setGuid(iViewPoint.getGuid());
        ICamera iCamera = iViewPoint.getCamera();
        if (iCamera != null) {
            if (iCamera.isOrthogonal()) {
                vi.setOrthogonalCamera((OrthogonalCamera)export2xml(iViewPoint.getCamera()));
            } else {
                vi.setPerspectiveCamera((PerspectiveCamera)export2xml(iViewPoint.getCamera()));
            }
        }
        return vi;
    }

    /**
     * Each of the four parts goes through its own overload and stays null when the model part is
     * null.
     */
    private Components export2xml(IComponents iComponents) {
        if (iComponents == null) {
            return null;
        }
        Components components = new Components();

        components.setViewSetupHints(export2xml(iComponents.getViewSetupHints()));
        components.setColoring(export2xml(iComponents.getColoring()));
        components.setSelection(export2xml(iComponents.getSelection()));
        components.setVisibility(export2xml(iComponents.getVisibility()));
        return components;
    }

    /**
     * Copies the default visibility flag together with the list of components that are exceptions
     * to it.
     */
    private ComponentVisibility export2xml(IComponentVisibility iComponentVisibility) {
        if (iComponentVisibility == null) {
            return null;
        }
        ComponentVisibility componentVisibility = new ComponentVisibility();
        componentVisibility.setDefaultVisibility(iComponentVisibility.isDefaultVisibility());
        componentVisibility.setExceptions(export2xml(iComponentVisibility.getExceptions()));
        return componentVisibility;
    }

    /**
     * Expects the model's exception component list to be non-null, because the converted list is
     * passed straight to addAll.
     */
    private ComponentVisibility.Exceptions export2xml(
                                                      IComponentVisibility.IExceptions iExceptions) {
        if (iExceptions == null) {
            return null;
        }
        ComponentVisibility.Exceptions exceptions = new ComponentVisibility.Exceptions();
        exceptions.getComponent().addAll(exportComponents2xml(iExceptions.getComponent()));
        return exceptions;
    }

    /**
     * Expects a non-null component list on the model selection, for the same addAll reason as the
     * visibility exceptions.
     */
    private ComponentSelection export2xml(IComponentSelection iComponentSelection) {
        if (iComponentSelection == null) {
            return null;
        }
        ComponentSelection componentSelection = new ComponentSelection();
        componentSelection.getComponent().addAll(exportComponents2xml(iComponentSelection.getComponent()));
        return componentSelection;
    }

    /**
     * Expects a non-null color list on the model coloring, because exportColor2xml returns null
     * for null and that result goes straight to addAll.
     */
    private ComponentColoring export2xml(IComponentColoring iComponentColoring) {
        if (iComponentColoring == null) {
            return null;
        }
        ComponentColoring componentColoring = new ComponentColoring();
        componentColoring.getColor().addAll(exportColor2xml(iComponentColoring.getColor()));
        return componentColoring;
    }

    /**
     * Converts each color in order; a null list returns null rather than an empty list.
     */
    private List<ComponentColoring.Color> exportColor2xml(List<IColor> iColors) {
        if (iColors == null) {
            return null;
        }
        List<ComponentColoring.Color> colors = new ArrayList<ComponentColoring.Color>();
        for (IColor iColor : iColors) {
            colors.add(export2xml(iColor));
        }
        return colors;
    }

    /**
     * A color entry carries its color value plus the components drawn in that color.
     */
    private ComponentColoring.Color export2xml(IColor iColor) {
        if (iColor == null) {
            return null;
        }
        ComponentColoring.Color color = new ComponentColoring.Color();
        color.setColor(iColor.getColor());
        color.getComponent().addAll(exportComponents2xml(iColor.getComponent()));
        return color;
    }

    /**
     * Copies the three visibility hints one to one.
     */
    private ViewSetupHints export2xml(IViewSetupHints iViewSetupHints) {
        if (iViewSetupHints == null) {
            return null;
        }
        ViewSetupHints viewSetupHints = new ViewSetupHints();
        viewSetupHints.setSpaceBoundariesVisible(iViewSetupHints.isSpaceBoundariesVisible());
        viewSetupHints.setOpeningsVisible(iViewSetupHints.isOpeningsVisible());
        viewSetupHints.setSpacesVisible(iViewSetupHints.isSpacesVisible());
        return viewSetupHints;
    }

    /**
     * Keeps the order and passes null entries through as null; a null input returns null, not an
     * empty list.
     */
    private List<Component> exportComponents2xml(List<IComponent> iComponents) {
        if (iComponents == null) {
            return null;
        }
        List<Component> components = new ArrayList<Component>();
        for (IComponent iComponent : iComponents) {
            components.add(export2xml(iComponent));
        }
        return components;
    }

    /**
     * A null or empty input gives null, so the VisualizationInfo gets no ClippingPlanes wrapper at
     * all. Otherwise the wrapper's own list is cleared and filled in input order.
     */
    private VisualizationInfo.ClippingPlanes exportClipPlanes2xml(
                                                                  List<IClippingPlane> iClippingPlanes) {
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
     * Package-level entry point for the header: a null or empty file list yields no Header;
     * otherwise there is one Header.File per model file, in order.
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
     * Same rule as the clipping planes: no lines gives null, otherwise one JAXB Line per model
     * line, in order.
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
     * Converts both end points; a missing point stays null.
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
     * An existing project with this id is reused. The id and the name are copied onto it.
     */
    public IProject importFromXml(Project xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        // The object the factory holds under this GUID must be an IProject, or the cast throws
        // ClassCastException. If nothing is found, a new project is created and then given the id.
        String guid = xmlObj.getProjectId();
        IProject project = (IProject)factory.getObjectWithGUID(guid);
        if (project == null) {
            project = factory.createProject();
        }
        project.setProjectId(guid);
        project.setProjectName(xmlObj.getName());
        return project;
    }

    /**
     * Reuses the document reference stored under the XML GUID when there is one, otherwise creates
     * one, and then overwrites all four fields. Importing the same reference twice therefore
     * updates one object instead of adding a second.
     */
    public IDocumentReferences importFromXml(Topic.DocumentReference xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IDocumentReferences iDocref =
                                    (IDocumentReferences)factory.getObjectWithGUID(xmlObj.getGuid());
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
     * Always creates a new plane. A missing direction or location in the XML ends up null on the
     * plane rather than as a zero vector, because update returns null for null input.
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
     * Builds a perspective camera through createCamera(false). If the XML field of view has a
     * fraction, the int cast drops it, so 60.7 becomes 60.
     */
    public ICamera importFromXml(PerspectiveCamera xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        ICamera c = factory.createCamera(false);
        c.setCameraDirection(update(createDirection(), xmlObj.getCameraDirection()));
        c.setCameraUpVector(update(createDirection(), xmlObj.getCameraUpVector()));
        c.setCameraViewPoint(update(createPoint(), xmlObj.getCameraViewPoint()));
        c.setFieldOfView((int)xmlObj.getFieldOfView());
        return c;
    }

    /**
     * Builds an orthogonal camera through createCamera(true); the view-to-world scale is copied
     * unchanged.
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
     * Maps the JAXB format to the model format through their shared value string. Unlike
     * update(IBitmaps, Bitmap), it has no PNG fallback, so the XML bitmap format must be present
     * here.
     */
    public IBitmaps importFromXml(VisualizationInfo.Bitmap xmlObj) {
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
     * Passes the comment, topic and viewpoint GUIDs to createComment and returns null if the
     * factory gives null. A missing author or creation date is logged and skipped. The GUID and
     * the topic and viewpoint ids are then also set explicitly on the result. A ClassCastException
     * anywhere in the block makes the method return null instead of a partly filled comment.
     */
    public IComment importFromXml(Comment xmlObj, String viewpointGuid, String topicGuid) {
        if (xmlObj == null) {
            return null;
        }
        IComment iComment = null;
        String commentGuid = xmlObj.getGuid();
        try {
            iComment = factory.createComment(commentGuid, topicGuid, viewpointGuid);
            if (iComment != null) {
                String author = xmlObj.getAuthor();
                if (author != null && !author.isEmpty()) {
                    iComment.setAuthor(author);
                } else {
                    LOG.error(
                                "BCF Error : Comment (GUID = " + commentGuid
                                            + " does not have Creation Author.");
                }
                iComment.setComment(xmlObj.getComment());
                XMLGregorianCalendar date = xmlObj.getDate();
                if (date != null) {
                    iComment.setDate(BCFDate.XMLGregorianCalendarToDate(date));
                } else {
                    LOG.error(
                                "BCF Error : Comment (GUID = " + commentGuid
                                            + " does not have Creation Date.");
                }
                iComment.setGuid(commentGuid);
                iComment.setModifiedAuthor(xmlObj.getModifiedAuthor());
                XMLGregorianCalendar modifiedDate = xmlObj.getModifiedDate();
                if (modifiedDate != null) {
                    iComment.setModifiedDate(BCFDate.XMLGregorianCalendarToDate(modifiedDate));
                }
                iComment.setTopicId(topicGuid);
                iComment.setViewpointId(viewpointGuid);
            }
        } catch (ClassCastException cce) {
            return null;
        }
        return iComment;
    }

    /**
     * Always creates a new component; components are not looked up by GUID.
     */
    public IComponent importFromXml(Component xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IComponent comp = factory.createComponent();
        comp.setAuthoringToolId(xmlObj.getAuthoringToolId());
        comp.setIfcGuid(xmlObj.getIfcGuid());
        comp.setOriginatingSystem(xmlObj.getOriginatingSystem());
        return comp;
    }

    /**
     * Imports a topic and overwrites all its fields; it is the same as calling importFromXml(t,
     * true).
     */
    public ITopic importFromXml(Topic t) {
        return importFromXml(t, true);
    }

    /**
     * The date is converted only when present; the other fields are copied as they are.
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
     * Looks up the viewpoint by its GUID and creates it for the given topic when it is absent,
     * then fills it from vp. A null vp still returns the looked-up or new viewpoint, left
     * unchanged.
     */
    public IViewPoint importFromXml(VisualizationInfo vp, String viewpointGuid, String topicGuid) {
        IViewPoint iViewPoint = (IViewPoint)factory.getObjectWithGUID(viewpointGuid);
        if (iViewPoint == null) {
            iViewPoint = factory.createViewPoint(viewpointGuid, topicGuid);
        }
        updateViewPoint(vp, iViewPoint);
        return iViewPoint;
    }

    /**
     * If the XML has both kinds of camera, the perspective camera wins. With neither, an error is
     * logged and the viewpoint keeps whatever camera it already had. Missing clipping planes or
     * lines are replaced by empty lists, so importing again into an existing viewpoint clears the
     * old ones. Components are always set, to null when the XML has none.
     */
    private void updateViewPoint(VisualizationInfo vp, IViewPoint iViewPoint) {
        if (vp == null) {
            return;
        }

        PerspectiveCamera pcamera = vp.getPerspectiveCamera();
        OrthogonalCamera ocamera = vp.getOrthogonalCamera();
        if (pcamera != null) {
            iViewPoint.setCamera(importFromXml(pcamera));
        } else if (ocamera != null) {
            iViewPoint.setCamera(importFromXml(ocamera));
        } else {
            LOG.error(
                        "No Camera information available for Viewpoint GUID = "
                                    + iViewPoint.getGuid() + " of Topic GUID = "
                                    + iViewPoint.getTopicGuid());
        }
        if (vp.getClippingPlanes() != null) {
            // The generic list import turns each JAXB plane into a new model plane through
            // update(IClippingPlane, ClippingPlane).
            iViewPoint.setClippingPlanes(importFromXml(vp.getClippingPlanes().getClippingPlane()));
        } else {
            iViewPoint.setClippingPlanes(new ArrayList<IClippingPlane>());
        }
        if (vp.getLines() != null) {
            // Lines go through the same generic import; each one is built by update(ILine, Line).
            iViewPoint.setLines(importFromXml(vp.getLines().getLine()));
        } else {
            iViewPoint.setLines(new ArrayList<ILine>());
        }
        iViewPoint.setComponents(importFromXml(vp.getComponents()), VERSION);
    }

    /**
     * Creates a new components object and fills coloring, selection, hints and visibility; each
     * one stays null when it is missing in the XML.
     */
    private IComponents importFromXml(Components xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IComponents iComponents = factory.createComponents();
        iComponents.setColoring(importFromXml(xmlObj.getColoring()));
        iComponents.setSelection(importFromXml(xmlObj.getSelection()));
        iComponents.setViewSetupHints(importFromXml(xmlObj.getViewSetupHints()));
        iComponents.setVisibility(importFromXml(xmlObj.getVisibility()));
        return iComponents;
    }

    /**
     * The colors go through the generic list import, which builds each color with update(IColor,
     * Color).
     */
    private IComponentColoring importFromXml(ComponentColoring xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IComponentColoring iComponentColoring = factory.createComponentColoring();
        iComponentColoring.getColor().addAll(importFromXml(xmlObj.getColor()));
        return iComponentColoring;
    }

    /**
     * The selected components are appended as new model components built by the generic list
     * import.
     */
    private IComponentSelection importFromXml(ComponentSelection xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IComponentSelection iComponentSelection = factory.createComponentSelection();
        iComponentSelection.getComponent().addAll(importFromXml(xmlObj.getComponent()));
        return iComponentSelection;
    }

    /**
     * Copies the three visibility hints one to one.
     */
    private IViewSetupHints importFromXml(ViewSetupHints xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IViewSetupHints iViewSetupHints = factory.createViewSetupHints();
        iViewSetupHints.setOpeningsVisible(xmlObj.isOpeningsVisible());
        iViewSetupHints.setSpaceBoundariesVisible(xmlObj.isSpaceBoundariesVisible());
        iViewSetupHints.setSpacesVisible(xmlObj.isSpacesVisible());
        return iViewSetupHints;
    }

    /**
     * Copies the default flag and converts the exceptions, which stay null when the XML has none.
     */
    private IComponentVisibility importFromXml(ComponentVisibility xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IComponentVisibility iComponentVisibility = factory.createComponentVisibility();
        iComponentVisibility.setDefaultVisibility(xmlObj.isDefaultVisibility());
        iComponentVisibility.setExceptions(importFromXml(xmlObj.getExceptions()));
        return iComponentVisibility;
    }

    /**
     * The exception components are appended as new model components built by the generic list
     * import.
     */
    private IComponentVisibility.IExceptions importFromXml(ComponentVisibility.Exceptions xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IComponentVisibility.IExceptions iExceptions = factory.createExceptions();
        iExceptions.getComponent().addAll(importFromXml(xmlObj.getComponent()));
        return iExceptions;
    }

    /**
     * Converts a list of JAXB objects of any of eight supported types into model objects, keeping
     * their order. Each element picks its branch by runtime type, gets a new object from the
     * matching factory method and is filled by the matching update overload. Null entries are
     * skipped and elements of other types are dropped without notice, so the result can be shorter
     * than the input: [plane, null, line] yields [IClippingPlane, ILine]. item must not be null.
     */
    @SuppressWarnings("unchecked")
    public List importFromXml(List item) {
        List list = new ArrayList();
        for (int i = 0; i < item.size(); ++i) {
            Object obj = item.get(i);
            if (obj == null) {
                continue;
            }
            if (obj instanceof ClippingPlane) {
                list.add(update(factory.createClippingPlane(), (ClippingPlane)obj));
            } else if (obj instanceof Line) {
                list.add(update(factory.createLine(), (Line)obj));
            } else if (obj instanceof Component) {
                list.add(update(factory.createComponent(), (Component)obj));
            } else if (obj instanceof Topic.DocumentReference) {
                list.add(update(factory.createDocumentReferences(), (Topic.DocumentReference)obj));
            } else if (obj instanceof Header.File) {
                list.add(update(factory.createFile(), (Header.File)obj));
            } else if (obj instanceof VisualizationInfo.Bitmap) {
                list.add(update(factory.createBitmaps(), (VisualizationInfo.Bitmap)obj));
            } else if (obj instanceof BimSnippet) {
                list.add(update(factory.createBimSnippet(), (BimSnippet)obj));
            } else if (obj instanceof ComponentColoring.Color) {
                list.add(update(factory.createColor(), (ComponentColoring.Color)obj));
            }
        }
        return list;
    }

    /**
     * Returns Object only so the result fits the raw list. With a null color the new IColor is
     * returned empty; the components are appended to the existing list, not put in its place.
     */
    private Object update(IColor iColor, ComponentColoring.Color color) {
        if (color != null) {
            iColor.setColor(color.getColor());
            iColor.getComponent().addAll(importFromXml(color.getComponent()));
        }
        return iColor;
    }

    /**
     * Copies the reference, schema and snippet type; the external flag is left as the factory
     * created it.
     */
    private IBimSnippet update(IBimSnippet iBimSnippet, BimSnippet bimSnippet) {
        if (bimSnippet != null) {
            iBimSnippet.setReference(bimSnippet.getReference());
            iBimSnippet.setReferenceSchema(bimSnippet.getReferenceSchema());
            iBimSnippet.setSnippetType(bimSnippet.getSnippetType());
        }
        return iBimSnippet;
    }

    /**
     * Fills the plane the factory just created; a missing direction or location ends up null on
     * it.
     */
    private IClippingPlane update(IClippingPlane iClippingPlane, ClippingPlane clippingPlane) {
        if (clippingPlane != null) {
            iClippingPlane.setDirection(update(createDirection(), clippingPlane.getDirection()));
            iClippingPlane.setLocation(update(createPoint(), clippingPlane.getLocation()));
        }
        return iClippingPlane;
    }

    /**
     * The start point and the end point are each filled into a fresh factory point; a missing
     * point becomes null.
     */
    private ILine update(ILine iLine, Line line) {
        if (line != null) {
            iLine.setStartPoint(update(factory.createPoint(), line.getStartPoint()));
            iLine.setEndPoint(update(factory.createPoint(), line.getEndPoint()));
        }
        return iLine;
    }

    /**
     * Copies the three identifiers; a null component leaves the new model component as the factory
     * made it.
     */
    private IComponent update(IComponent iComponent, Component component) {
        if (component != null) {
            iComponent.setAuthoringToolId(component.getAuthoringToolId());
            iComponent.setIfcGuid(component.getIfcGuid());
            iComponent.setOriginatingSystem(component.getOriginatingSystem());
        }
        return iComponent;
    }

    /**
     * Always fills the object it is given, unlike importFromXml(Topic.DocumentReference). The
     * generic list import therefore produces new references rather than reusing ones found by
     * GUID.
     */
    private IDocumentReferences update(IDocumentReferences iDocumentReferences,
                                       Topic.DocumentReference documentReference) {
        if (documentReference != null) {
            iDocumentReferences.setDescription(documentReference.getDescription());
            iDocumentReferences.setExternal(documentReference.isIsExternal());
            iDocumentReferences.setGuid(documentReference.getGuid());
            iDocumentReferences.setReferencedDocument(documentReference.getReferencedDocument());
        }
        return iDocumentReferences;
    }

    /**
     * The date is set only when present, so a file without a date keeps the factory's default; the
     * other fields are copied as they are.
     */
    private IFile update(IFile iFile, Header.File file) {
        if (file != null) {
            XMLGregorianCalendar date = file.getDate();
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

    /**
     * Only JPG maps to JPG; any other value, including null, becomes PNG.
     */
    private IBitmaps update(IBitmaps iBitmaps, VisualizationInfo.Bitmap bitmaps) {
        if (bitmaps != null) {
            com.renlerex.bcf.bcfv2_1.BitmapFormat bitmap = bitmaps.getBitmap();
            if (com.renlerex.bcf.bcfv2_1.BitmapFormat.JPG == bitmap) {
                iBitmaps.setBitmapFormat(BitmapFormat.JPG);
            } else {
                iBitmaps.setBitmapFormat(BitmapFormat.PNG);
            }
            iBitmaps.setGuid(bitmaps.getGuid());
            iBitmaps.setHeight(bitmaps.getHeight());
            iBitmaps.setLocation(update(createPoint(), bitmaps.getLocation()));
            iBitmaps.setNormal(update(createDirection(), bitmaps.getNormal()));
            iBitmaps.setReference(bitmaps.getReference());
            iBitmaps.setUp(update(createDirection(), bitmaps.getUp()));
        }
        return iBitmaps;
    }

    /**
     * Only the GUID is carried across; the related topic itself is neither looked up nor created.
     */
    public IRelatedTopic importFromXml(Topic.RelatedTopic xmlObj) {
        if (xmlObj == null) {
            return null;
        }
        IRelatedTopic relatedTopic = factory.createRelatedTopic();
        relatedTopic.setGuid(xmlObj.getGuid());
        return relatedTopic;
    }

    /**
     * Builds a new snippet and, unlike update(IBimSnippet, BimSnippet), also sets the external
     * flag.
     */
    public IBimSnippet importFromXml(BimSnippet bimSnippet) {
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

    /**
     * Finds the topic by GUID or creates it with that GUID. With update false nothing else
     * happens, so a caller can get the topic object without overwriting its fields; with update
     * true the fields are copied from the XML.
     */
    public ITopic importFromXml(Topic topic, boolean update) {
        ITopic iTopic = null;
        if (topic == null) {
            return iTopic;
        }
        iTopic = (ITopic)factory.getObjectWithGUID(topic.getGuid());
        if (iTopic == null) {
            iTopic = factory.createTopic(topic.getGuid());
        }
        if (update) {
            iTopic.setAssignedTo(topic.getAssignedTo());
            // An absent snippet leaves any snippet the topic already has untouched instead of
            // clearing it.
            if (topic.getBimSnippet() != null) {
                iTopic.setBimSnippet(importFromXml(topic.getBimSnippet()));
            }
            String creationAuthor = topic.getCreationAuthor();
            if (creationAuthor != null && !creationAuthor.isEmpty()) {
                iTopic.setCreationAuthor(creationAuthor);
            } else {
                LOG.error(
                            "BCF Error : Topic (GUID = " + topic.getGuid()
                                        + " does not have Creation Author.");
            }
            // A missing creation date is logged and the topic keeps its existing date.
            XMLGregorianCalendar creationDate = topic.getCreationDate();
            if (creationDate != null) {
                iTopic.setCreationDate(BCFDate.XMLGregorianCalendarToDate(creationDate));
            } else {
                LOG.info(
                            "BCF Error : Topic (GUID = " + topic.getGuid()
                                        + " does not have Creation Date.");
            }
            iTopic.setDescription(topic.getDescription());
            // The XML index is an Integer and the model keeps a BigInteger: 7 becomes BigInteger
            // 7, and a missing index becomes 0.
            Integer index = topic.getIndex();
            if (index != null) {
                iTopic.setIndex(new BigInteger(Integer.toString(index)));
            } else {
                iTopic.setIndex(new BigInteger("0"));
            }
            iTopic.setLabels(topic.getLabels());
            iTopic.setModifiedAuthor(topic.getModifiedAuthor());
            XMLGregorianCalendar modifiedDate = topic.getModifiedDate();
            if (modifiedDate != null) {
                iTopic.setModifiedDate(BCFDate.XMLGregorianCalendarToDate(modifiedDate));
            }
            iTopic.setPriority(topic.getPriority());
            iTopic.setReferenceLink(topic.getReferenceLink());
            iTopic.setTitle(topic.getTitle());
            iTopic.setTopicStatus(topic.getTopicStatus());
            iTopic.setTopicType(topic.getTopicType());
            // Document references go through the generic list import, so they are new objects even
            // when references with the same GUID already exist.
            iTopic.setDocumentReferences(importFromXml(topic.getDocumentReference()));
            iTopic.setDueDate(BCFDate.XMLGregorianCalendarToDate(topic.getDueDate()));
            iTopic.setStage(topic.getStage());
        }

        return iTopic;
    }
}
