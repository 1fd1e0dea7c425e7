/*
 * Exports slides and their issue viewpoints as a BCF 2.0 zip archive. The archive holds a
 * bcf.version entry and an optional project.bcfp entry. For each slide it adds a folder named by
 * the slide GUID with markup.bcf, then a .bcfv visualization file for each viewpoint that has a
 * snapshot, a PNG snapshot when it has image bytes, and any bitmap PNGs. Both report methods
 * prepare the shared IdentityRecord, write the entries in that order through one ZipOutputStream,
 * and then reset the record; a GUID the record rejects as a repeat is replaced on the source
 * object. ViewpointComponents and the static helpers reduce a viewpoint's visible, colored and
 * selected entities to a compact component list, while JAXB marshals each XML entry.
 */
package com.renlerex.saf.plugins.checkingplugin;

import com.renlerex.bcf.bcfv2.BitmapFormat;
import com.renlerex.bcf.bcfv2.ClippingPlane;
import com.renlerex.bcf.bcfv2.Direction;
import com.renlerex.bcf.bcfv2.Header;
import com.renlerex.bcf.bcfv2.Line;
import com.renlerex.bcf.bcfv2.Markup;
import com.renlerex.bcf.bcfv2.OrthogonalCamera;
import com.renlerex.bcf.bcfv2.PerspectiveCamera;
import com.renlerex.bcf.bcfv2.Point;
import com.renlerex.bcf.bcfv2.Project;
import com.renlerex.bcf.bcfv2.ProjectExtension;
import com.renlerex.bcf.bcfv2.Topic;
import com.renlerex.bcf.bcfv2.Version;
import com.renlerex.bcf.bcfv2.ViewPoint;
import com.renlerex.bcf.bcfv2.VisualizationInfo;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.DummyViewpoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.BCFProject;
import com.renlerex.saf.plugins.presentationplugin.CommentSupport;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.PresentationContentFilter;
import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.TextEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

@ExtensionInterface
public class BCFv2Reporter
{
    /**
     * Destination of the archive; each report call opens a new FileOutputStream on it, which
     * replaces any earlier content of the file.
     */
    private final File outputFile;
    /**
     * Remembers the GUIDs written during the current export; when it is enabled, writeMarkup and
     * collectComments replace any GUID it refuses to register. Each report method prepares it
     * before writing and resets it afterwards, so it covers one archive.
     */
    private final IdentityRecord identityRecord;

    public BCFv2Reporter(File outputFile, ReportingSettings reportingSettings)
    {
        this.identityRecord = new IdentityRecord();

        this.outputFile = outputFile;
    }

    /**
     * Writes the given slides in array order. The project entry is chosen from all presentations
     * open in the presentation panel, not only those owning the slides. Returns false without
     * creating the file when the identity record refuses preparation.
     */
    public boolean report(Slide[] slides) throws IOException
    {
        boolean rv = identityRecord.prepareForSlides(slides);
        if (rv)
        {
            FileOutputStream outputFileStream = new FileOutputStream(outputFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
                outputFileStream));

            // bcf.version is written first, then the optional project.bcfp, then each slide's
            // folder; both report methods keep this order.
            writeVersionFile(zipOutputStream);

            BCFProject project = selectProject(PresentationPlugin.getInstance().getPanel()
                .getCurrentPresentations());
            if (project != null)
            {
                writeProjectFile(project, zipOutputStream);
            }

            for (Slide slide : slides)
            {
                // The sorter key's text becomes the topic index, so it must parse as a decimal
                // integer (key 3 gives index 3); otherwise writeMarkup fails with a
                // NumberFormatException.
                writeSlide(slide, slide.getSorterKey().toString(), zipOutputStream);

            }
            rv = true;
            // Closing the zip stream writes the archive's central directory; until then the
            // archive cannot be read.
            zipOutputStream.close();
            outputFileStream.close();
        }
        // Clearing the record lets the next export start with no registered GUIDs. This line is
        // not reached if an exception escapes the writes above.
        identityRecord.reset();
        return rv;
    }

    /**
     * Exports each slide of the filter's presentations that the filter accepts. A filter that is
     * not a PresentationContentFilter only decides acceptance, and a new default
     * PresentationContentFilter supplies the presentations. A null filter accepts every slide of
     * those presentations.
     */
    public boolean report(ItemFilter filter)
    {
        try
        {
            boolean rv;
            PresentationContentFilter presentationContentFilter;
            if (filter instanceof PresentationContentFilter)
            {
                presentationContentFilter = (PresentationContentFilter)filter;
            }
            else
            {
                presentationContentFilter = new PresentationContentFilter();
            }

            Presentation[] presentations = presentationContentFilter.getPresentations();
            // Preparation gets the same presentations and filter that the loop below uses; a false
            // result skips all writing and is returned unchanged.
            rv = identityRecord.prepareForPresentations(presentations, filter);

            if (rv)
            {
                BCFProject project = selectProject(presentations);

                FileOutputStream outputFileStream = new FileOutputStream(outputFile);
                ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
                    outputFileStream));

                writeVersionFile(zipOutputStream);

                if (project != null)
                {
                    writeProjectFile(project, zipOutputStream);
                }

                for (Presentation presentation : presentations)
                {
                    for (Slide slide : presentation.getSlides())
                    {
                        // Skip slides rejected by the filter
                        if (filter != null && !filter.accept(slide))
                        {
                            continue;
                        }
                        writeSlide(slide, slide.getSorterKey().toString(), zipOutputStream);
                    }
                }

                zipOutputStream.close();
                outputFileStream.close();
            }
            identityRecord.reset();
            return rv;
        }
        catch (Throwable exc)
        {
            // Any failure, including the checked IOException from the stream calls, leaves through
            // rethrow unchanged, even though this method declares no exceptions.
            throw rethrow(exc);
        }
    }


    /**
     * Chooses the BCF project for project.bcfp. Projects whose name and schema are both empty are
     * ignored, and the HashSet merges duplicates. No candidate gives null and no project entry;
     * one candidate is used directly. Several candidates either prompt the user or, when modal
     * dialogs are off, take whichever the set iterates first.
     */
    private BCFProject selectProject(Presentation[] presentations)
    {
        Set<BCFProject> projects = new HashSet<BCFProject>(3);
        for (Presentation p : presentations)
        {
            BCFProject project = p.getProject();
            if (project != null)
            {
                if ((!project.getName().isEmpty()) ||
                    (!project.getSchema().isEmpty()))
                {
                    projects.add(project);
                }
            }
        }
        BCFProject project = null;
        if (projects.size() == 1)
        {
            project = projects.iterator().next();
        }
        else if (projects.size() > 1)
        {
            if (Application.getApplication().showModalPopupDialogs())
            {
                CheckingPlugin checkingPlugin = CheckingPlugin.getInstance();
                final String msg = checkingPlugin.getString("SelectBCFProject.MSG");
                final String title = checkingPlugin.getString("SelectBCFProject.TITLE");
                // showInputDialog returns null when the user cancels, and then no project entry is
                // written.
                project =
                    (BCFProject)JOptionPane.showInputDialog(Application.getApplication().getFrame(),
                        msg, title, JOptionPane.WARNING_MESSAGE, null, projects.toArray(),
                        projects.iterator().next());
            }
            else
            {
                project = projects.iterator().next();
            }
        }
        return project;
    }

    /**
     * The first pass collects the models so that the markup header, written before any viewpoint
     * file, can list them. The second pass writes each viewpoint's .bcfv and PNG. Both passes use
     * the same test (has a snapshot, not a dummy), so the header models and the written files
     * cover the same viewpoints.
     */
    private void writeSlide(Slide slide, String index, ZipOutputStream zipOutputStream)
        throws IOException
    {
        HashSet<SModel> models = new HashSet<SModel>();
        final List<IssueViewpoint> issueViewpoints = slide.getIssueViewpoints();
        // The markup header lists the models of the viewpoints written below.
        for (IssueViewpoint iv : issueViewpoints)
        {
            if (iv.getSnapshot() != null && !DummyViewpoint.isDummyViewpoint(iv))
            {
                ViewpointComponents.collectModels(iv, models);
            }
        }
        writeMarkup(slide, index, models, zipOutputStream);
        for (IssueViewpoint iv : issueViewpoints)
        {
            if (iv.getSnapshot() != null && !DummyViewpoint.isDummyViewpoint(iv))
            {
                writeViewpoint(slide, iv, models, zipOutputStream);
                writeSnapshot(slide, iv, zipOutputStream);
            }
        }
    }

    /**
     * Builds project.bcfp from the project's name and id; the extension schema is added only when
     * it is not null.
     */
    private void writeProjectFile(BCFProject bcfProject, ZipOutputStream zipOutputStream)
    {
        try
        {
            ProjectExtension projectExtension = new ProjectExtension();
            Project project = new Project();
            project.setName(bcfProject.getName());
            project.setProjectId(bcfProject.getId());
            projectExtension.setProject(project);
            String schema = bcfProject.getSchema();
            if (schema != null)
            {
                projectExtension.setExtensionSchema(schema);
            }
            zipOutputStream.putNextEntry(new ZipEntry("project.bcfp"));
            marshalProjectExtension(zipOutputStream, projectExtension);
            zipOutputStream.closeEntry();
        }
        catch (Throwable exc)
        {
            throw rethrow(exc);
        }
    }

    private void writeVersionFile(ZipOutputStream zipOutputStream)
    {
        try
        {
            Version version = new Version();
            version.setVersionId("2.0");
            version.setDetailedVersion("2.0 RC");
            zipOutputStream.putNextEntry(new ZipEntry("bcf.version"));
            marshalVersion(zipOutputStream, version);
            zipOutputStream.closeEntry();
        }
        catch (Throwable exc)
        {
            throw rethrow(exc);
        }
    }

    /**
     * Marshals the version as formatted XML whose root names version.xsd as its schema location,
     * building a new JAXBContext on each call. Exceptions are printed and not propagated, so the
     * caller still closes the entry and the export goes on.
     */
    private void marshalVersion(OutputStream oStream, Version version)
    {
        try
        {
            JAXBContext jaxbContext = JAXBContext.newInstance(version.getClass());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty("jaxb.noNamespaceSchemaLocation", "version.xsd");
            marshaller.setProperty("jaxb.formatted.output", true);
            marshaller.marshal(version, oStream);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Builds and writes <slide GUID>/markup.bcf: a header listing the given models, a topic filled
     * from the slide's coordination data, a viewpoint reference for each non-dummy viewpoint, and
     * the comments of all viewpoints. GUIDs of the slide, viewpoints, comments and document
     * references are registered as they are written. A repeat is replaced by a random UUID that is
     * stored back on the source object.
     */
    private void writeMarkup(
        Slide slide, String index, Collection<SModel> models,
        ZipOutputStream zipOutputStream)
    {
        try
        {
            Markup markup = new Markup();
            Header header = createHeader(models);
            markup.setHeader(header);

            Topic topic = new Topic();
            String sGuid = slide.getGuid().toString();
            // The replacement must happen before sGuid is used, because the topic GUID, this
            // entry's folder and the file names built later by writeViewpoint and writeSnapshot
            // all read slide.getGuid().
            if (identityRecord.isEnabled() && !identityRecord.register(sGuid))
            {
                slide.setGuid(UUID.randomUUID());
                sGuid = slide.getGuid().toString();
                identityRecord.register(sGuid);
                ProductModelHandlingPlugin.getInstance().setModelModified(false);
            }

            List<ViewPoint> viewpoints = markup.getViewpoints();
            for (IssueViewpoint iv : slide.getIssueViewpoints())
            {
                if (!DummyViewpoint.isDummyViewpoint(iv))
                {
                    ViewPoint bcfViewpoint = new ViewPoint();
                    String ivGuid = iv.getGuid();
                    // Storing the new GUID on the viewpoint keeps it consistent with the .bcfv and
                    // .png names and the comment references, which are built later from
                    // iv.getGuid().
                    if (identityRecord.isEnabled() && !identityRecord.register(ivGuid))
                    {
                        ivGuid = UUID.randomUUID().toString();
                        iv.setGuid(ivGuid);
                        identityRecord.register(ivGuid);
                        ProductModelHandlingPlugin.getInstance().setModelModified(false);
                    }
                    bcfViewpoint.setGuid(ivGuid);
                    // These names must match those built in writeViewpoint and writeSnapshot:
                    // fixed names for the slide's own viewpoint, GUID-based names for the others.
                    // writeSlide writes neither file for a viewpoint without a snapshot, so its
                    // entry names none and keeps only the GUID that its comments refer to.
                    if (iv.getSnapshot() != null && iv == slide.getIssueViewpoint())
                    {
                        // Slide view --> no GUID in file names
                        bcfViewpoint.setViewpoint("viewpoint.bcfv");
                        bcfViewpoint.setSnapshot("snapshot.png");
                    }
                    else if (iv.getSnapshot() != null)
                    {
                        // Other viewpoints --> use GUID in file names
                        bcfViewpoint.setViewpoint(ivGuid + ".bcfv");
                        bcfViewpoint.setSnapshot(ivGuid + ".png");
                    }
                    viewpoints.add(bcfViewpoint);
                }
            }

            // Comments of every viewpoint, dummy ones included, go into this one markup; each call
            // also registers the comment GUIDs.
            for (IssueViewpoint iv : slide.getIssueViewpoints())
            {
                Collection<com.renlerex.bcf.bcfv2.Comment> comments =
                    collectComments(slide, iv, sGuid);

                markup.setTopic(topic);
                markup.getComment().addAll(comments);
            }

            IssueCoordination issueCoordination = slide.getCoordination();

            topic.setGuid(sGuid);
            topic.setTitle(issueCoordination.getTitle());
            topic.setAssignedTo(issueCoordination.getAssignee());
            topic.setCreationAuthor(issueCoordination.getAuthor());
            topic.setCreationDate(CommentSupport
                .dateToXMLGregorianCalendar(issueCoordination.getDate()));
            topic.setDescription(issueCoordination.getDescription());
            // new BigInteger rejects an index that is not a decimal integer, and the exception
            // propagates through rethrow.
            topic.setIndex(new BigInteger(index));

            topic.setModifiedAuthor(issueCoordination.getModifiedAuthor());
            topic.setModifiedDate(CommentSupport
                .dateToXMLGregorianCalendar(issueCoordination.getModifiedDate()));
            topic.setPriority(issueCoordination.getPriority());
            topic.setReferenceLink(issueCoordination.getReferenceLink());
            topic.setTopicStatus(issueCoordination.getResolution());
            topic.setTopicType(issueCoordination.getTopicType());

            List<String> labels = topic.getLabels();
            labels.addAll(issueCoordination.getLabels());

            List<Topic.DocumentReferences> references = topic.getDocumentReferences();
            for (com.renlerex.sae.redox.DocReference docReference : issueCoordination
                .getDocReference())
            {
                String docGuid = docReference.getId();
                // Empty document ids are never registered, so several references without an id are
                // kept as they are and are not reassigned as duplicates.
                if (identityRecord.isEnabled())
                {
                    if (!docGuid.isEmpty() && !identityRecord.register(docGuid))
                    {
                        docReference.setId(UUID.randomUUID());
                        docGuid = docReference.getId();
                        identityRecord.register(docGuid);
                        ProductModelHandlingPlugin.getInstance().setModelModified(false);
                    }
                }
                Topic.DocumentReferences bcfDocRef = new Topic.DocumentReferences();
                bcfDocRef.setGuid(docGuid);
                bcfDocRef.setDescription(docReference.getDescription());
                bcfDocRef.setIsExternal(docReference.isExternal());
                bcfDocRef.setReferencedDocument(docReference.getReferencedDocument());
                references.add(bcfDocRef);
            }

            // The folder is the slide GUID, possibly replaced above, which writeViewpoint and
            // writeSnapshot reuse for their entries.
            zipOutputStream.putNextEntry(new ZipEntry(sGuid + "/markup.bcf"));
            marshalMarkup(zipOutputStream, markup);
            zipOutputStream.closeEntry();
        }
        catch (Throwable exc)
        {
            throw rethrow(exc);
        }
    }

    /**
     * Same pattern as marshalVersion, with markup.xsd as the schema location.
     */
    private void marshalMarkup(OutputStream oStream, Markup markup)
    {
        try
        {
            JAXBContext jaxbContext = JAXBContext.newInstance(markup.getClass());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty("jaxb.noNamespaceSchemaLocation", "markup.xsd");
            marshaller.setProperty("jaxb.formatted.output", true);
            marshaller.marshal(markup, oStream);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Same pattern as marshalVersion, with visinfo.xsd as the schema location.
     */
    private void marshalVisualizationInfo(OutputStream oStream, VisualizationInfo visInfo)
    {
        try
        {
            JAXBContext jaxbContext = JAXBContext.newInstance(visInfo.getClass());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty("jaxb.noNamespaceSchemaLocation", "visinfo.xsd");
            marshaller.setProperty("jaxb.formatted.output", true);
            marshaller.marshal(visInfo, oStream);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Same pattern as marshalVersion, with project.xsd as the schema location.
     */
    private void marshalProjectExtension(OutputStream oStream, ProjectExtension projectExtension)
    {
        try
        {
            JAXBContext jaxbContext = JAXBContext.newInstance(projectExtension.getClass());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty("jaxb.noNamespaceSchemaLocation", "project.xsd");
            marshaller.setProperty("jaxb.formatted.output", true);

            marshaller.marshal(projectExtension, oStream);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Converts one viewpoint's comments into BCF comments. A missing verbal status, author or
     * creation date falls back to the slide's coordination data, and an empty author is left
     * unset. A viewpoint without comments still yields exactly one generated comment.
     */
    private Collection<com.renlerex.bcf.bcfv2.Comment> collectComments(
        Slide slide, IssueViewpoint viewpoint, String topicGuid)
    {
        ArrayList<com.renlerex.bcf.bcfv2.Comment> comments = new ArrayList<com.renlerex.bcf.bcfv2.Comment>();

        CommentSupport commentSupport = viewpoint.getComments();
        IssueCoordination coord = slide.getCoordination();

        if (commentSupport != null && !commentSupport.isEmpty())
        {
            for (com.renlerex.saf.plugins.presentationplugin.Comment comment : commentSupport)
            {
                // A repeated comment GUID is replaced on the comment itself, so the archive and
                // the in-memory comment keep the same identity.
                String commentId = comment.getGUID().toString();
                if (identityRecord.isEnabled() && !identityRecord.register(commentId))
                {
                    commentId = UUID.randomUUID().toString();
                    comment.setGUID(commentId);
                    identityRecord.register(commentId);
                    ProductModelHandlingPlugin.getInstance().setModelModified(false);
                }
                com.renlerex.bcf.bcfv2.Comment bcfComment = new com.renlerex.bcf.bcfv2.Comment();
                bcfComment.setGuid(commentId);

                // Dummy viewpoints get no .bcfv file and no markup viewpoint entry, so their
                // comments carry no viewpoint reference.
                if (!DummyViewpoint.isDummyViewpoint(viewpoint))
                {
                    com.renlerex.bcf.bcfv2.Comment.Viewpoint viewpoint2 =
                        new com.renlerex.bcf.bcfv2.Comment.Viewpoint();
                    viewpoint2.setGuid(viewpoint.getGuid());
                    bcfComment.setViewpoint(viewpoint2);
                }

                bcfComment.setComment(comment.getText());

                String vstat = comment.getVstat();
                // The comment's own verbal status wins; only a null one falls back to the slide's
                // resolution.
                bcfComment.setVerbalStatus(vstat != null ? vstat : coord.getResolution());
                String author = (comment.getAuthor() != null) ? comment.getAuthor() : coord
                    .getAuthor();
                if (author != null && author.length() > 0)
                {
                    bcfComment.setAuthor(author);
                }

                bcfComment.setStatus(comment.getStat());
                bcfComment.setDate(CommentSupport.dateToXMLGregorianCalendar(comment.getDate() != null ? comment
                    .getDate() : coord.getDate()));
                bcfComment.setModifiedAuthor(comment.getModifiedAuthor());
                bcfComment.setModifiedDate(CommentSupport.dateToXMLGregorianCalendar(comment.getModifiedDate()));

                comments.add(bcfComment);
            }
        }
        else
        {
            // The generated comment gets a fresh random GUID on each export and is not registered
            // with the identity record. It carries status Error and uses the coordination date as
            // both its creation and its modification date.
            com.renlerex.bcf.bcfv2.Comment comment = new com.renlerex.bcf.bcfv2.Comment();
            comment.setGuid(UUID.randomUUID().toString());
            comment.setComment(viewpoint.getComments().toString());
            comment.setVerbalStatus(coord.getResolution());
            comment.setAuthor(coord.getAuthor());
            Date date = coord.getDate();

            comment.setStatus("Error");
            comment.setDate(CommentSupport.dateToXMLGregorianCalendar(date));
            comment.setModifiedAuthor(null);
            comment.setModifiedDate(CommentSupport.dateToXMLGregorianCalendar(date));
            comments.add(comment);
        }

        return comments;
    }

    /**
     * Adds one header file entry per model, in the set's iteration order. The IFC project id comes
     * from the model's SProject. The file name and date come from the NAME and TIME_STAMP entries
     * of the IFC_FILE_NAME property set, and each is left out when the property is absent or
     * isValue is false.
     */
    private Header createHeader(Collection<SModel> models)
    {
        Header bcfHeader = new Header();

        for (SModel sModel : models)
        {
            Header.File file = new Header.File();
            bcfHeader.getFile().add(file);

            SProject project = sModel.find(SProject.class);
            if (project != null)
            {
                file.setIfcProject(project.getUniqueId());
            }

            PropertySet fileData =
                (PropertySet)sModel.getExtensionProperty("IFC_FILE_NAME");
            if (fileData != null)
            {
                Property nameProp = fileData.getProperty("NAME");
                if (nameProp != null && nameProp.isValue())
                {
                    file.setFilename(nameProp.getValue().toString());
                }
                Property timeStampProp = fileData.getProperty("TIME_STAMP");
                if (timeStampProp != null && timeStampProp.isValue())
                {
                    String timeStamp = timeStampProp.getValue().toString();
                    Date stampDate = BCFDate.parseIfcDate(timeStamp);
                    file.setDate(CommentSupport.dateToXMLGregorianCalendar(stampDate));
                }
            }
        }
        return bcfHeader;
    }

    /**
     * Works out, for one viewpoint, which entities go into the .bcfv component list and in what
     * state; writeViewpoint reads its fields directly. All work happens in the constructor, so an
     * instance reflects the viewpoint, the slide's associated and problem components, and the
     * current model at construction time.
     */
    private static final class ViewpointComponents
    {
        /**
         * Entities the visualization reports as visible; after optimization, a fully visible
         * decomposition appears as its topmost parent instead of its parts.
         */
        private final HashSet<SEntity> visibleComponents = new HashSet<SEntity>();
        /**
         * Color for each entity from the visualization, with associated components removed;
         * propagateColors may merge uniformly colored parts into their parent.
         */
        private final HashMap<SEntity, MaterialInfo> coloredComponents =
            new HashMap<SEntity, MaterialInfo>();
        /**
         * Entities of the current model that have geometry, are of a class FilteringPlugin
         * supports and are not visible; writeViewpoint writes them as hidden.
         */
        private final HashSet<SEntity> otherComponents = new HashSet<SEntity>();
        /**
         * The entities actually written as components; when it is empty, the .bcfv gets no
         * component list.
         */
        private final HashSet<SEntity> exportedComponents = new HashSet<SEntity>();

        /**
         * The slide's associated and problem components, later narrowed to visible ones;
         * writeViewpoint writes these as selected.
         */
        private final HashSet<SEntity> associatedComponents = new HashSet<SEntity>();

        private ViewpointComponents(Slide slide, IssueViewpoint viewpoint)
        {
            // Without a visualization, the visible and colored collections stay empty, so every
            // supported entity with geometry in the current model becomes a hidden candidate.
            Visualization visualization = viewpoint.getVisualization();
            if (visualization != null)
            {
                visualization.getVisibleComponents(visibleComponents);
                visualization.getColoredComponens(coloredComponents);
            }

            Set<Entity> associatedComponents = slide.getAssociatedComponents();
            for (Entity entity : associatedComponents)
            {
                if (entity instanceof SEntity)
                {
                    this.associatedComponents.add((SEntity)entity);
                }
            }
            Set<Entity> problemComponents = slide.getProblemComponents();
            for (Entity entity : problemComponents)
            {
                if (entity instanceof SEntity)
                {
                    this.associatedComponents.add((SEntity)entity);
                }
            }

            // Associated components are exported without color
            for(SEntity associatedComponent : this.associatedComponents)
            {
                coloredComponents.remove(associatedComponent);
            }

            // Hidden candidates are taken from the currently loaded model only; with no model
            // loaded, otherComponents stays empty.
            SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (model != null)
            {
                for (Enumeration<SEntity> e = model.getEntities(SEntity.class); e
                    .hasMoreElements();)
                {
                    SEntity entity = e.nextElement();
                    // Entities without geometry cannot be seen, so they are never listed as
                    // hidden.
                    if (entity.getGeometry() == null)
                    {
                        continue;
                    }
                    if (!visibleComponents.contains(entity))
                    {
                        Class<?> entityClass = entity.getClass();
                        if (FilteringPlugin.isSupportedClass(entityClass))
                        {
                            otherComponents.add(entity);
                        }
                    }
                }
            }

            // Both sets are collapsed to topmost parents before colors are propagated and before
            // associated is intersected with visible, so the intersection compares entities at the
            // same level.
            optimizeVisibleComponents(visibleComponents, otherComponents);
            optimizeVisibleComponents(this.associatedComponents, otherComponents);
            propagateColors(coloredComponents, otherComponents);

            Set<SEntity> colored = coloredComponents.keySet();

            // Only selections that are also visible remain; a problem component hidden in the view
            // is not written as selected.
            this.associatedComponents.retainAll(visibleComponents);

            exportedComponents.addAll(colored);
            exportedComponents.addAll(this.associatedComponents);

            // When any colors or selections exist, every visible entity is listed as well.
            // Otherwise a list is written only if some hidden candidate is not an opening or
            // space, or some visible entity is one. A view hiding only openings and spaces (or
            // nothing) exports no components.
            if (!exportedComponents.isEmpty())
            {
                exportedComponents.addAll(visibleComponents);
            }
            else if (!containsOnlyOpeningsOrSpaces(otherComponents)
                || containsOpeningOrSpace(visibleComponents))
            {
                // The shorter description is chosen: 10 visible against 200 hidden lists the 10
                // visible entities, while 150 visible against 50 hidden, or no visible entity at
                // all, lists the hidden ones, which writeViewpoint marks invisible.
                if ((visibleComponents.size() > 0)
                    && (visibleComponents.size() < otherComponents.size()))
                {
                    exportedComponents.addAll(visibleComponents);
                }
                else
                {
                    exportedComponents.addAll(otherComponents);
                }
            }

        }

        /**
         * Returns true at the first opening or space; an empty set gives false.
         */
        private boolean containsOpeningOrSpace(HashSet<SEntity> components)
        {
            for (SEntity entity : components)
            {
                if (entity instanceof SOpening || entity instanceof SSpace)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true for an empty set, so a view with no hidden candidates is treated like one
         * that hides only openings and spaces.
         */
        private boolean containsOnlyOpeningsOrSpaces(HashSet<SEntity> components)
        {
            for (SEntity entity : components)
            {
                if (entity instanceof SOpening || entity instanceof SSpace)
                {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * Only models of visible components are collected; a viewpoint without a visualization
         * adds none.
         */
        private static void collectModels(IssueViewpoint viewpoint, HashSet<SModel> models)
        {
            Collection<SEntity> visibleComponents = new HashSet<SEntity>();
            Visualization visualization = viewpoint.getVisualization();
            if (visualization != null)
            {
                visualization.getVisibleComponents(visibleComponents);
            }
            for (SEntity entity : visibleComponents)
            {
                // Entities whose model is not an SModel add nothing, so such models never reach
                // the header.
                Model model = entity.getModel();
                if (model instanceof SModel)
                {
                    models.add((SModel)model);
                }
            }
        }
    }

    /**
     * Merges colors upward. When all related decomposition entities of a colored entity's topmost
     * parent are colored with one material, they are replaced by the parent with that color. The
     * parent also leaves otherComponents, so it is not written as hidden. Iterating a copy allows
     * keys to be removed during the loop. Example: parent P with parts A and B, both red, becomes
     * the single entry P red; if B were blue, A and B stay.
     */
    private static void propagateColors(
        HashMap<SEntity, MaterialInfo> colored, HashSet<SEntity> otherComponents)
    {
        HashMap<SEntity, MaterialInfo> coloredClone = new HashMap<SEntity, MaterialInfo>(colored);
        Set<SEntity> keySet = coloredClone.keySet();
        for (SEntity entity : keySet)
        {
            Set<SEntity> newKeySet = colored.keySet();
            if (!newKeySet.contains(entity))
            {
                // This means that this was already removed when checking the
                // parent entity, so it is not necessary to try to check that
                // entity.
                continue;
            }
            SEntity parent = findTopmostParent(entity);
            if (parent == null)
            {
                continue;
            }
            SortedSet<SEntity> related = parent
                .getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
            // containsAll is the check that every related entity is colored; hasUniformMaterial
            // only compares the materials it finds.
            if (hasUniformMaterial(related, colored) && newKeySet.containsAll(related))
            {
                colored.put(parent, colored.get(entity));
                // This also removes entries the loop has not reached yet, and the containment
                // check at the start of the loop skips those.
                colored.keySet().removeAll(related);
                otherComponents.remove(parent);
            }
        }
    }

    /**
     * Uses the first non-null material as the reference. A later entity whose material differs, or
     * is missing once a reference exists, gives false. An empty set, or one with no colored
     * entries, gives true.
     */
    private static boolean hasUniformMaterial(
        SortedSet<SEntity> entitySet, HashMap<SEntity, MaterialInfo> colored)
    {
        MaterialInfo materialInfo = null;
        for (SEntity entity : entitySet)
        {
            MaterialInfo info = colored.get(entity);
            if (materialInfo == null)
            {
                materialInfo = info;
            }
            else
            {
                if (!materialInfo.equals(info))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Follows one-level SDecomposes links from the entity until none remain and returns the last
     * entity reached; an entity with no such link returns itself. When several are found,
     * whichever the HashSet yields first is followed.
     */
    private static SEntity findTopmostParent(SEntity sEntity)
    {
        SEntity parent = sEntity;
        HashSet<SEntity> relatedParents = new HashSet<SEntity>();
        parent.getRelated(SDecomposes.class, false, SEntity.class, 1, relatedParents);
        while (!relatedParents.isEmpty())
        {
            parent = relatedParents.iterator().next();
            // Clearing before each lookup ensures that only the links of the current entity decide
            // the next step.
            relatedParents.clear();
            parent.getRelated(SDecomposes.class, false, SEntity.class, 1, relatedParents);
        }
        return parent;
    }

    /**
     * Collapses fully visible decompositions in place. When every geometry-bearing related entity
     * of an entity's topmost parent is in the set, those entities are replaced by the parent. The
     * parent also leaves otherComponents, so it is not listed as hidden. Example: assembly W with
     * parts P1 and P2, both with geometry and both visible, becomes {W}; if P2 is not visible, P1
     * stays. Iterating a copy allows the removals.
     */
    public static void optimizeVisibleComponents(
        HashSet<SEntity> visibleComponents, HashSet<SEntity> otherComponents)
    {
        HashSet<SEntity> visibleComponentsClone = new HashSet<SEntity>(visibleComponents);
        for (SEntity entity : visibleComponentsClone)
        {
            if (!visibleComponents.contains(entity))
            {
                continue; // this means that this was already removed when checking the parent
                          // entity, so it is not necessary to try to check that entity.
            }
            SEntity parent = findTopmostParent(entity);
            if (parent == null)
            {
                continue;
            }
            if (parent instanceof SEntity)
            {
                SortedSet<SEntity> related = parent
                    .getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
                if (visibleComponents.containsAll(filterWithGeometry(related)))
                {
                    visibleComponents.add(parent);
                    // Related entities without geometry are removed as well, even though their
                    // presence was not required for the collapse.
                    visibleComponents.removeAll(related);
                    otherComponents.remove(parent);
                }
            }
        }
    }

    /**
     * Keeps only entities with geometry, so parts that can never be drawn do not block the
     * collapse in optimizeVisibleComponents.
     */
    private static Collection<?> filterWithGeometry(SortedSet<SEntity> related)
    {
        HashSet<SEntity> set = new HashSet<SEntity>();
        for (SEntity entity : related)
        {
            Object geometry = entity.getGeometry();
            if (geometry != null)
            {
                set.add(entity);
            }
        }
        return set;
    }

    /**
     * Writes the viewpoint's .bcfv entry and its bitmap PNGs. Components come from
     * ViewpointComponents, the camera from the animation key frame, and lines from line and
     * polygon entities. Clipping planes and bitmaps come from the visualization. Bitmap entries
     * are written before the .bcfv that references them, all inside the slide GUID folder.
     */
    private void writeViewpoint(
        Slide slide, IssueViewpoint viewpoint, HashSet<SModel> models,
        ZipOutputStream zipOutputStream)
    {
        try
        {
            VisualizationInfo viewpointVis = new VisualizationInfo();

            ViewpointComponents infoModel = new ViewpointComponents(slide, viewpoint);
            infoModel.collectModels(viewpoint, models);

            if (!infoModel.exportedComponents.isEmpty())
            {
                VisualizationInfo.Components components = new VisualizationInfo.Components();
                viewpointVis.setComponents(components);

                for (SEntity component : infoModel.exportedComponents)
                {
                    Object geometry = component.getGeometry();
                    // Space boundaries are never written as components, not even as hidden ones.
                    if (component instanceof SSpaceBoundary)
                    {
                        continue;
                    }

                    com.renlerex.bcf.bcfv2.Component viewpointComponent =
                        new com.renlerex.bcf.bcfv2.Component();

                    components.getComponent().add(viewpointComponent);
                    viewpointComponent.setIfcGuid(component.getUniqueId());

                    // The originating system and authoring tool id are set only when they are
                    // non-empty; otherwise the attributes are left out.
                    String originatingSystem = IdentificationType.APPLICATION.getStringValue(
                        component);
                    if (originatingSystem != null && !originatingSystem.isEmpty())
                    {
                        viewpointComponent.setOriginatingSystem(originatingSystem);
                    }

                    String authoringToolId = null;
                    if (component instanceof SProduct)
                    {
                        authoringToolId = ((SProduct)component).bimToolId;
                    }
                    if (authoringToolId != null && authoringToolId.length() > 0)
                    {
                        viewpointComponent.setAuthoringToolId(authoringToolId);
                    }

                    // Hidden components carry only their identification and visible false;
                    // selection and color are written only for visible ones.
                    if (infoModel.otherComponents.contains(component))
                    {
                        viewpointComponent.setVisible(false);
                        continue;
                    }

                    viewpointComponent.setVisible(true);

                    boolean selected = infoModel.associatedComponents.contains(component);
                    viewpointComponent.setSelected(selected);

                    MaterialInfo materialInfo = infoModel.coloredComponents.get(component);
                    if (materialInfo != null)
                    {
                        // The color is written as four bytes in alpha, red, green, blue order, as
                        // built by toColorBytes.
                        byte[] rgba = toColorBytes(materialInfo);
                        viewpointComponent.setColor(rgba);
                    }
                }
            }

            // Without a key frame, the .bcfv gets no camera.
            AnimationKeyFrame keyFrame = viewpoint.getAnimationKeyFrame();
            if (keyFrame != null)
            {
                boolean orthogonalMode = keyFrame.isOrthogonalMode();

                Point3d location = keyFrame.getTargetLocation();
                Point point = toPoint(location);

                Vector3d direction = keyFrame.getTargetDirection();
                Direction vector = toDirection(direction);

                Vector3d upVector = keyFrame.getTargetUpDirection();
                Direction upDir = toDirection(upVector);

                if (orthogonalMode)
                {
                    OrthogonalCamera camera = new OrthogonalCamera();
                    viewpointVis.setOrthogonalCamera(camera);
                    {
                        camera.setCameraDirection(vector);
                        camera.setCameraUpVector(upDir);
                        camera.setCameraViewPoint(point);

                        // Ortho scale uses the milli prefix
                        double value = keyFrame.getOrthoScale();
                        // For example, an ortho scale of 5000 is written as a view-to-world scale
                        // of 5.0.
                        value *= 1.0e-3;
                        camera.setViewToWorldScale(value);
                    }
                }
                else
                {
                    PerspectiveCamera camera = new PerspectiveCamera();
                    viewpointVis.setPerspectiveCamera(camera);
                    {
                        camera.setCameraDirection(vector);
                        camera.setCameraUpVector(upDir);
                        camera.setCameraViewPoint(point);

                        Java3dPlugin java3dPlugin = Java3dPlugin.getInstance();
                        // The field of view is the application-wide Java3dPlugin setting truncated
                        // to a whole number, not a value stored with the key frame.
                        int fov = java3dPlugin.fieldOfView.getValue().intValue();
                        camera.setFieldOfView(fov);
                    }
                }
            }

            Visualization visualization = viewpoint.getVisualization();

            if (visualization != null)
            {
                Collection<VisualizationEntity> entities = visualization.getVisualizationEntities();
                if (!entities.isEmpty())
                {
                    VisualizationInfo.Lines lines = new VisualizationInfo.Lines();
                    viewpointVis.setLines(lines);

                    for (VisualizationEntity ve : entities)
                    {
                        Object userData = ve.getUserData();
                        if (userData instanceof String)
                        {
                            // Skip temporary entities
                            if ("TemporaryKey".equals(userData))
                            {
                                continue;
                            }
                        }
                        if (ve instanceof LineArrayEntity)
                        {
                            LineArrayEntity line = (LineArrayEntity)ve;
                            Point3d[] points = line.getPoints();

                            // The index advances twice per iteration, so points are taken as
                            // separate pairs: points p0 to p3 give the segments p0-p1 and p2-p3.
                            // With five points, the last one has no partner and is left out.
                            for (int i = 0; i < points.length - 1; ++i)
                            {
                                Point startPoint = toPoint(points[i++]);
                                Point endPoint = toPoint(points[i]);

                                Line bcfLine = new Line();
                                bcfLine.setStartPoint(startPoint);
                                bcfLine.setEndPoint(endPoint);

                                lines.getLine().add(bcfLine);
                            }
                        }
                        else if (ve instanceof PolygonEntity)
                        {
                            PolygonEntity polygon = (PolygonEntity)ve;
                            if (polygon.getSnapshot() != null)
                            {
                                // Exported as an image
                                continue;
                            }
                            Point3d[][] profiles = polygon.getProfiles();
                            // Each profile is written as a closed loop, with the last point joined
                            // back to the first: a triangle p0, p1, p2 gives p0-p1, p1-p2 and
                            // p2-p0. A profile of one point gives one zero-length line.
                            for (int j = 0; j < profiles.length; ++j)
                            {
                                for (int i = 0; i < profiles[j].length; ++i)
                                {
                                    Point startPoint = toPoint(profiles[j][i]);
                                    Point endPoint = null;
                                    if (i + 1 == profiles[j].length)
                                    {
                                        endPoint = toPoint(profiles[j][0]);
                                    }
                                    else
                                    {
                                        endPoint = toPoint(profiles[j][i + 1]);
                                    }
                                    Line bcfLine = new Line();
                                    bcfLine.setStartPoint(startPoint);
                                    bcfLine.setEndPoint(endPoint);

                                    lines.getLine().add(bcfLine);
                                }
                            }
                        }
                    }
                }
            }

            if (visualization != null)
            {
                Collection<ClipPlane> clipPlanes = visualization.getClipPlanes();
                if (!clipPlanes.isEmpty())
                {
                    // One point and one vector are reused for every plane; this works because
                    // toPoint and toDirection copy the coordinates into new BCF objects.
                    Point3d point = new Point3d();
                    Vector3d direction = new Vector3d();

                    VisualizationInfo.ClippingPlanes cplanes =
                        new VisualizationInfo.ClippingPlanes();
                    viewpointVis.setClippingPlanes(cplanes);

                    for (ClipPlane plane : clipPlanes)
                    {
                        plane.get(point, direction);

                        Point bcfPoint = toPoint(point);
                        Direction bcfDirection = toDirection(direction);

                        ClippingPlane clippingPlane = new ClippingPlane();
                        clippingPlane.setLocation(bcfPoint);
                        clippingPlane.setDirection(bcfDirection);

                        cplanes.getClippingPlane().add(clippingPlane);
                    }
                }
            }

            String sGuid = slide.getGuid().toString();
            String vGuid = viewpoint.getGuid();

            if (visualization != null)
            {
                // Bitmap images are gathered by entry name and written after all bitmaps are
                // built, in the map's iteration order.
                HashMap<String, byte[]> bitmapFiles = new HashMap<String, byte[]>();
                // construct Bitmaps list:
                int counter = 0;

                List<VisualizationInfo.Bitmaps> bitmaps = viewpointVis.getBitmaps();
                Collection<VisualizationEntity> entities = visualization.getVisualizationEntities();
                for (VisualizationEntity ve : entities)
                {
                    if (ve instanceof PolygonEntity || ve instanceof TextEntity)
                    {
                        VisualizationInfo.Bitmaps vizBitmaps = createBitmaps(ve, sGuid + "/bitmaps-" + vGuid + "-"
                            + counter + ".png", bitmapFiles);
                        if (vizBitmaps != null)
                        {
                            // The counter advances only for successful bitmaps, so names stay
                            // consecutive: with slide S and viewpoint V, the second bitmap created
                            // is S/bitmaps-V-1.png.
                            counter++;

                            bitmaps.add(vizBitmaps);
                        }
                    }
                }

                Set<String> keySet = bitmapFiles.keySet();
                for (String key : keySet)
                {
                    byte[] bytes = bitmapFiles.get(key);
                    zipOutputStream.putNextEntry(new ZipEntry(key));
                    zipOutputStream.write(bytes);
                    zipOutputStream.closeEntry();
                }
            }

            String fileName = sGuid + "/" + vGuid + ".bcfv";
            if (viewpoint == slide.getIssueViewpoint())
            {
                // Slide view -> use simpler filename without GUID
                fileName = sGuid + "/viewpoint.bcfv";
            }

            zipOutputStream.putNextEntry(new ZipEntry(fileName));
            marshalVisualizationInfo(zipOutputStream, viewpointVis);
            zipOutputStream.closeEntry();
        }
        catch (Throwable exc)
        {
            throw rethrow(exc);
        }
    }

    /**
     * Turns a polygon's attached snapshot, or a text entity rendered on a fully transparent
     * background, into a BCF bitmap. The bitmap is centred on the entity's bounding rectangle,
     * with the z axis as normal and the y axis as up. Returns null, and adds no file, when there
     * is no image, no axes or no bounding rectangle; otherwise it stores the PNG bytes in
     * bitmapFiles under the reference name.
     */
    private static VisualizationInfo.Bitmaps createBitmaps(
        VisualizationEntity ve, String reference, HashMap<String, byte[]> bitmapFiles)
    {
        Snapshot snapshot = null;
        if (ve instanceof PolygonEntity)
        {
            PolygonEntity polygon = (PolygonEntity)ve;
            snapshot = polygon.getSnapshot();
        }
        else if (ve instanceof TextEntity)
        {
            TextEntity textEntity = (TextEntity)ve;

            BufferedImage image = textEntity.convertToImage(true, new Color(0.0f, 0.0f, 0.0f, 0.0f));
            if (image != null)
            {
                snapshot = new Snapshot(image);
            }
        }
        if (snapshot == null)
        {
            return null;
        }

        Vector3d xAxis = new Vector3d();
        Vector3d yAxis = new Vector3d();
        Vector3d zAxis = new Vector3d();
        if (!ve.getAxes(xAxis, yAxis, zAxis))
        {
            return null;
        }

        Point3d[] boundingRectangle = ve.getBoundingRectangle();
        if (boundingRectangle == null)
        {
            return null;
        }
        Point3d center = new Point3d();
        GeomUtils.mean(boundingRectangle, center);

        // Corners 0 to 1 are taken as the width edge and corners 0 to 3 as the height edge, so the
        // rectangle's corners must run in order around its outline.
        double width = boundingRectangle[0].distance(boundingRectangle[1]);
        double height = boundingRectangle[0].distance(boundingRectangle[3]);

        Direction normal = toDirection(zAxis);
        Direction up = toDirection(yAxis);
        Point location = toPoint(center);

        VisualizationInfo.Bitmaps bitmaps = new VisualizationInfo.Bitmaps();

        bitmaps.setBitmap(BitmapFormat.PNG);
        bitmaps.setLocation(location);
        bitmaps.setNormal(normal);
        bitmaps.setUp(up);
        bitmaps.setReference(reference);
        // Only the height is written, so the PNG is stretched below to the rectangle's proportions
        // to carry the width.
        bitmaps.setHeight(height);

        int snapHeight = snapshot.getHeight();
        int snapWidth = snapshot.getWidth();
        double heightWidthRatio = height / width;

        // Scale to same aspect ratio
        if (heightWidthRatio < (double)snapHeight / snapWidth)
        {
            snapWidth = (int)(snapHeight / heightWidthRatio);
        }
        else if (heightWidthRatio > (double)snapHeight / snapWidth)
        {
            snapHeight = (int)(snapWidth * heightWidthRatio);
        }

        byte[] pngBytes = snapshot.getPngBytes(snapWidth, snapHeight);
        bitmapFiles.put(bitmaps.getReference(), pngBytes);

        return bitmaps;
    }

    /**
     * Copies the components unchanged; unlike toPoint it applies no unit conversion, because
     * directions carry no length.
     */
    private static Direction toDirection(Tuple3d vector)
    {
        Direction dir = new Direction();
        dir.setX(vector.x);
        dir.setY(vector.y);
        dir.setZ(vector.z);
        return dir;
    }

    /**
     * Each coordinate goes through the fixed METER unit type's getExternalValue, so the written
     * points do not depend on any other unit setting.
     */
    private static Point toPoint(Tuple3d point)
    {
        Point pt = new Point();
        LengthUnitType unitType = LengthUnitType.METER;
        pt.setX(unitType.getExternalValue(point.x));
        pt.setY(unitType.getExternalValue(point.y));
        pt.setZ(unitType.getExternalValue(point.z));
        return pt;
    }

    /**
     * Builds the bytes in alpha, red, green, blue order, with alpha as 1 minus transparency and
     * each channel rounded to the nearest value. Example: transparency 0.25 gives 255 * 0.75 + 0.5
     * = 191.75, truncated to 191 and stored as the signed byte -65, whose bits are 0xBF; red 1.0
     * gives 255, that is 0xFF.
     */
    private static byte[] toColorBytes(MaterialInfo rgba)
    {
        final float scale = 255.0f;

        byte a = (byte)(scale * (1.0f - rgba.transparency) + 0.5f);
        byte r = (byte)(scale * (rgba.red) + 0.5f);
        byte g = (byte)(scale * (rgba.green) + 0.5f);
        byte b = (byte)(scale * (rgba.blue) + 0.5f);

        return new byte[] {a, r, g, b};
    }

    /**
     * writeSlide calls this only for viewpoints with a snapshot, so snapshot is not null here.
     * Missing or empty image bytes write no entry; otherwise the PNG goes into the slide folder
     * under the name writeMarkup listed.
     */
    private void writeSnapshot(Slide slide, IssueViewpoint viewpoint,
        ZipOutputStream zipOutputStream)
        throws IOException
    {
        final Snapshot snapshot = viewpoint.getSnapshot();
        final byte[] pngBytes = snapshot.getPngBytes();

        if ((pngBytes != null) && (pngBytes.length > 0))
        {
            String sGuid = slide.getGuid().toString();
            String prefix = sGuid + "/";

            String fileName = prefix;
            if (viewpoint == slide.getIssueViewpoint())
            {
                // Slide view --> no GUID in file names
                fileName += "snapshot.png";
            }
            else
            {
                // Other viewpoints --> use GUID in file names
                fileName += viewpoint.getGuid() + ".png";
            }

            zipOutputStream.putNextEntry(new ZipEntry(fileName));
            zipOutputStream.write(pngBytes);
            zipOutputStream.closeEntry();
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call, so the compiler accepts rethrowing a
        // checked throwable, and the erased cast does no runtime check. The RuntimeException
        // return type lets callers write throw rethrow(exc), so they need no return statement
        // after it.
        throw (T)thrown;
    }
}
