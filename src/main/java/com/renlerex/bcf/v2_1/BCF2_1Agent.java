package com.renlerex.bcf.v2_1;

import com.renlerex.bcf.bcfv2_1.Comment;
import com.renlerex.bcf.bcfv2_1.Header;
import com.renlerex.bcf.bcfv2_1.Markup;
import com.renlerex.bcf.bcfv2_1.Project;
import com.renlerex.bcf.bcfv2_1.ProjectExtension;
import com.renlerex.bcf.bcfv2_1.Topic;
import com.renlerex.bcf.bcfv2_1.Version;
import com.renlerex.bcf.bcfv2_1.ViewPoint;
import com.renlerex.bcf.bcfv2_1.VisualizationInfo;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IBCFXMLReportable;
import com.renlerex.bcf.interfaces.IBitmaps;
import com.renlerex.bcf.interfaces.IComment;
import com.renlerex.bcf.interfaces.IObjectFactory;
import com.renlerex.bcf.interfaces.IProject;
import com.renlerex.bcf.interfaces.IProjectExtension;
import com.renlerex.bcf.interfaces.ITopic;
import com.renlerex.bcf.interfaces.IViewPoint;
import com.renlerex.bcf.interfaces.UnsupportedVersionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class converts BCF Topic, Viewpoint and Comment objects to ZIP file
* The operations done by the convert support only BCF 2.1
*/
public class BCF2_1Agent
{
    /** supported Versions */
    public static final List<BCFVersion> supportedVersions = Collections.unmodifiableList(Arrays.asList(BCFVersion.v2_1));

    private static final Logger	LOG = LoggerFactory.getLogger(BCF2_1Agent.class);

    /** agent for transform XML and bcf data */
    protected BCF2_1XMLConverter converter;

    /** Agent used version */
    private final BCFVersion version;

    public BCF2_1Agent(BCFVersion version, IObjectFactory factory) throws UnsupportedVersionException
    {
        this.version = version;

        // Only versions in supportedVersions are accepted. Anything else throws before the
        // converter is created.
        if(!supportedVersions.contains(version)){
            throw new UnsupportedVersionException(
                    version.toString() + " not supported in "+this.getClass().getName());
        }

        converter = new BCF2_1XMLConverter(factory);
    }

    /**
     * Exports given objects to given zip stream.
     *
     * @param out ZIP stream
     * @param iProjectExtension extension of project
     * @param objects Exported objects (Topic, Viewpoint and Comment objects from bcf api)
     *
     * @throws IOException In case of problems creating zip file
     */
    public void exportBCF(OutputStream out, IProjectExtension iProjectExtension, IBCFXMLReportable[] objects) throws IOException
    {
        // A null or empty array writes nothing, not even bcf.version, and leaves the given stream
        // untouched.
        if((objects == null ) || (objects.length == 0)) {
            LOG.error("Nothing to export.");
            return;
        }

        // All three maps are keyed by entry name inside the zip. The order of entries within each
        // group follows HashMap iteration, not input order.
        HashMap<String, Markup> markups = new HashMap<String, Markup>();
        HashMap<String, VisualizationInfo> vinfos = new HashMap<String, VisualizationInfo>();
        HashMap<String, byte[]> snapshots = new HashMap<String, byte[]>();

        // Convert bcf objects to xml presentation
        for (IBCFXMLReportable object : objects) {
            // Null elements are skipped. Objects of any other type are ignored without a log.
            if(object == null) {
                continue;
            }
            if (object instanceof ITopic) {
                exportTopic(markups, (ITopic)object);
            }
            else if(object instanceof IViewPoint) {
                exportViewpoint(markups, vinfos, snapshots, (IViewPoint)object);
            }
            else if(object instanceof IComment) {
                exportComment(markups, (IComment)object);
            }
        }

        // Entries are written in a fixed group order: bcf.version, project.bcfp, markups,
        // visinfos, then snapshots.
        ZipOutputStream zipStream = new ZipOutputStream(out);

        // add bcf version
        addVersion(zipStream);

        // add bcf project
        addProject(zipStream, iProjectExtension);

        // add markup stuff first
        for (Map.Entry<String, Markup> entry : markups.entrySet()) {
            // The marshal methods log failures instead of throwing, so the entry is still closed
            // and the remaining entries are written.
            zipStream.putNextEntry(new ZipEntry(entry.getKey()));
            marshal(zipStream, entry.getValue());
            zipStream.closeEntry();
        }

        // add viewpoint definition stuff
        for (Map.Entry<String, VisualizationInfo> entry : vinfos.entrySet()) {
            zipStream.putNextEntry(new ZipEntry(entry.getKey()));
            marshal(zipStream, entry.getValue());
            zipStream.closeEntry();
        }

        // add snapshot images
        addSnapshots(snapshots, zipStream);

        // Closing the ZipOutputStream writes the central directory and also closes the caller's
        // stream.
        zipStream.close();
    }

    /**
     * Adds snapshot images to given zip stream
     *
     * @param snapshots Filename-ImageBytes pairs
     * @param zipStream ZIP stream
     * @throws IOException
     */
    private final static void addSnapshots(HashMap<String, byte[]> snapshots, ZipOutputStream zipStream) throws IOException
    {
        for (Map.Entry<String, byte[]> entry : snapshots.entrySet()) {
            byte[] bytes = entry.getValue();
            // A snapshot entry is written only when it has at least one byte.
            if((bytes != null) && (bytes.length > 0)) {
                zipStream.putNextEntry(new ZipEntry(entry.getKey()));
                zipStream.write(bytes);
                zipStream.closeEntry();
            }
        }
    }

    /**
     * Export given bcf project extension to zip stream
     *
     * @param zipStream ZIP stream
     * @param iProjectExtension Project extension
     */
    private void addProject(ZipOutputStream zipStream, IProjectExtension iProjectExtension) {
        // With no extension no project.bcfp entry is written. The static overload also skips it
        // when both project and schema are null.
        if(iProjectExtension != null){
            ProjectExtension extension = new ProjectExtension();
            extension.setProject(converter.export2xml(iProjectExtension.getProject()));
            extension.setExtensionSchema(iProjectExtension.getExtensionSchema());
            addProject(zipStream, extension);
        }
    }

    /**
     * Export given bcf comment object to given markups
     *
     * @param markups Markups where bcf comment can be added
     * @param iComment bcf comment
     */
    private void exportComment(HashMap<String, Markup> markups, IComment iComment)
    {
        if(markups == null) {
            LOG.debug("Map for Markups is null");
            return;
        }

        if(iComment == null){
            return;
        }

        // Check Guid
        String commentGuid = iComment.getGuid();
        if((commentGuid == null) || (commentGuid.isEmpty())){
            LOG.error("BCF Error : Cannot export comment without GUID.");
            return;
        }

        // Check Topic Guid
        String topicGuid = iComment.getTopicId();
        if((topicGuid == null) || (topicGuid.isEmpty())){
            LOG.error("BCF Error : Comment (GUID = " + commentGuid + ") is not linked to any topic.");
            return;
        }
        String markupKey = getMarkupKey(topicGuid);

        // find given topic from markups
        Markup markup = markups.get(markupKey);
        // A comment or viewpoint may come before its topic in the array, so the markup is created
        // on demand. exportTopic later fills topic and header into this same markup, which makes
        // input order irrelevant.
        if(markup == null) {
            markup = new Markup();
            markups.put(markupKey, markup);
        }

        // First convert object to xml presentation
        Comment comment = converter.export2xml(iComment);
        // Add xml object to markup
        markup.getComment().add(comment);

        // Set Viewpoint guid to comment
        String viewpointId = iComment.getViewpointId();
        // Without a viewpoint id the comment carries no Viewpoint element. It is still exported.
        if((viewpointId != null) && !viewpointId.isEmpty()) {
            Comment.Viewpoint viewpoint = new Comment.Viewpoint();
            viewpoint.setGuid(viewpointId);
            comment.setViewpoint(viewpoint);
        } else {
            LOG.info("Comment (GUID = " + commentGuid + ") is not linked to any viewpoint.");
        }
    }

    /**
     * Export given bcf viewpoint object to given markups
     *
     * @param markups Markups where bcf viewpoint can be added
     * @param vinfos Bcf visinfo object definitions
     * @param snapshots Images for viewpoints
     * @param  iviewPoint bcf viewpoint
     */
    private void exportViewpoint(HashMap<String, Markup> markups, HashMap<String, VisualizationInfo> vinfos, HashMap<String, byte[]> snapshots, IViewPoint iviewPoint)
    {
        if(markups == null) {
            LOG.debug("Map for Markups is null");
            return;
        }

        if(iviewPoint == null){
            return;
        }

        if(vinfos == null) {
            LOG.debug("Map for Viewpoints is null");
            return;
        }

        // Check viewpoint guid
        String viewpointGuid = iviewPoint.getGuid();
        if((viewpointGuid == null) || (viewpointGuid.isEmpty())){
            LOG.error("BCF Error : Cannot export viewpoint without GUID.");
            return;
        }

        // Check viewpoint Topic
        String topicGuid = iviewPoint.getTopicGuid();
        if((topicGuid == null) || (topicGuid.isEmpty())){
            LOG.error("BCF Error : Viewpoint (GUID = " + viewpointGuid + ") is not linked to any topic.");
            return;
        }
        // The current viewpoint of a topic is always written as "viewpoint.bcfv" in the topic
        // folder, and any other viewpoint as its own GUID plus ".bcfv". For example, topic "abc"
        // with non-current viewpoint "v1" gives "abc/v1.bcfv".
        String vpoint = topicGuid + "/" + "viewpoint.bcfv";
        boolean isCurrent = iviewPoint.isCurrentViewpoint();
        if(!isCurrent) {
            vpoint = topicGuid + "/" + viewpointGuid + ".bcfv";
        }
        String markupKey = getMarkupKey(topicGuid);

        // find given topic from markups
        Markup markup = markups.get(markupKey);
        if(markup == null) {
            markup = new Markup();
            markups.put(markupKey, markup);
        }

        // convert bcf view point object to xml object
        VisualizationInfo vip = converter.export2xml(iviewPoint);
        // vinfos is keyed by entry path, so a second current viewpoint in the same topic replaces
        // the earlier visinfo under "<topic>/viewpoint.bcfv", while both ViewPoint records stay in
        // the markup.
        vinfos.put(vpoint, vip);

        // store view point for client
        ViewPoint vp = new ViewPoint();
        vp.setGuid(viewpointGuid);
        vp.setIndex(iviewPoint.getIndex());
        // Names stored in the markup are relative to the topic folder and carry no topic prefix.
        // importMarkup rebuilds the full path by prefixing the markup's folder.
        if(isCurrent) {
            vp.setViewpoint("viewpoint.bcfv");
            vp.setSnapshot("snapshot.png");
        } else {
            vp.setViewpoint(viewpointGuid + ".bcfv");
            vp.setSnapshot(viewpointGuid + ".png");
        }
        markup.getViewpoints().add(vp);

        // store image
        byte[] snapshotBytes = iviewPoint.getSnapshotBytes();
        // With no snapshot map the viewpoint and its visinfo are still exported, only without
        // images.
        if (snapshots == null) {
            LOG.debug("Map for Snapshots is null");
        } else {
            if ((snapshotBytes != null) && (snapshotBytes.length > 0)) {
                // The snapshot key joins the topic folder with the relative name set above, e.g.
                // "abc/snapshot.png" or "abc/v1.png". Null or empty bytes add no key.
                snapshots.put(topicGuid + "/" + vp.getSnapshot(), snapshotBytes);
            }
            List<IBitmaps> bitmaps = iviewPoint.getBitmaps();
            if (bitmaps != null) {
                for (IBitmaps iBitmaps : bitmaps) {
                    // Bitmap references are used unchanged as full entry names, not joined with
                    // the topic folder. Import reads them the same way. A later bitmap with the
                    // same reference replaces the earlier one.
                    snapshots.put(iBitmaps.getReference(), iBitmaps.getBitmapBytes());
                }
            }
        }
    }

    /**
     * Export given bcf topic object to given markups
     *
     * @param markups Markups that can contain bcf topic
     * @param iTopic bcf topic object
     */
    private void exportTopic(HashMap<String, Markup> markups, ITopic iTopic)
    {
        if(iTopic == null) {
            return;
        }

        // Check Guid
        if ((iTopic.getGuid() == null) || (iTopic.getGuid().isEmpty())) {
            LOG.error("BCF Error : Cannot export topic without GUID.");
            return;
        }

        // find given topic from markups
        String key = getMarkupKey(iTopic.getGuid());
        Markup markup = markups.get(key);
        if(markup == null) {
            markup = new Markup();
            markups.put(key, markup);
        }

        // Convert topic object to xml and set it to markup.
        markup.setTopic(converter.export2xml(iTopic));

        // Convert header object to xml and set it to markup.
        markup.setHeader(converter.exportHeader2xml(iTopic.getHeader()));
    }

    /**
     * Creates topic markup file name from given GUID
     *
     * @param guid topic Guid
     * @return Generated markup file name (guid/markup.bcf)
     */
    private String getMarkupKey(String guid) {
        // Topics, viewpoints and comments share this key, which groups them into one markup. For
        // example, "abc" gives "abc/markup.bcf".
        return guid + "/" + "markup.bcf";
    }

    /**
     * Add bcf version details to given zip stream.
     *
     * @param zipStream ZIP stream
     */
    private void addVersion(ZipOutputStream zipStream)
    {

        try {
            String name = "bcf.version";

            ZipEntry issueEntry = new ZipEntry(name);
            zipStream.putNextEntry(issueEntry);

            JAXBContext jaxbContext = JAXBContext.newInstance(Version.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "version.xsd");
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            Version version = new Version();
            // Both version fields get the same text from the agent's version.
            version.setVersionId(this.version.getText());
            version.setDetailedVersion(this.version.getText());

            jaxbMarshaller.marshal(version, zipStream);
        } catch (Exception e){
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Export given markup xml to zip stream.
     *
     * @param zipStream ZIP stream
     * @param markup Exported markup
     */
    private static void marshal(OutputStream zipStream, Markup markup)
    {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(markup.getClass());
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "markup.xsd");
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            jaxbMarshaller.marshal(markup, zipStream);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Exports extensions
     * @param zipStream
     * @param extension
     */
    private static void addProject(ZipOutputStream zipStream, ProjectExtension extension) {
        if((extension.getProject()) != null || (extension.getExtensionSchema() != null)) {
            try {
                ZipEntry issueEntry = new ZipEntry("project.bcfp");
                zipStream.putNextEntry(issueEntry);
                JAXBContext jaxbContext = JAXBContext.newInstance(extension.getClass());
                Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
                jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "project.xsd");
                jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                jaxbMarshaller.marshal(extension, zipStream);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Export given visinfo object (viewpoint definition) to ZIP stream.
     *
     * @param zipStream ZIP stream
     * @param visinfo Visualization info object
     */
    private static void marshal(OutputStream zipStream, VisualizationInfo visinfo)
    {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(visinfo.getClass());
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "visinfo.xsd");
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            jaxbMarshaller.marshal(visinfo, zipStream);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Imports BCF topics, viewpoints and comments from given zip file.
     *
     * @param zip Imported bcf zip file.
     * @param iProjectExtension Imported bcf project
     * @param list Imported objects added to this list (Topic, Viewpoints and Comments).
     * @throws IOException Thrown in case of issue with IO.
     */
    public void importBCF(File zip, IProjectExtension iProjectExtension, List<IBCFXMLReportable> list) throws IOException
    {
        // The name check is case-sensitive and needs exactly ".bcf". Any other name returns after
        // only a log entry.
        if(!zip.getName().endsWith(".bcf")){
            LOG.error("BCF Error : Bcf file extension should be .bcf");
            return;
        }

        // A null list returns before the zip file is opened.
        if(list == null) {
            return;
        }

        ZipFile zipFile = new ZipFile(zip);
        try {
        Enumeration<? extends ZipEntry> e = zipFile.entries();

        while(e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            if (entry.isDirectory()) {
                continue;
            }

            String name = entry.getName();

            // import project
            if(name.indexOf("project.bcfp")!= -1){
                IProject iProject = iProjectExtension.getProject();
                if(iProject == null) {
                    LOG.error("Missing IProject in IProjectExtension");
                    continue;
                }
                ProjectExtension ext = (ProjectExtension) unmarshal(zipFile.getInputStream(entry), ProjectExtension.class);
                Project p = ext != null ? ext.getProject() : null;

                // fill IProject
                if(p != null) {
                    iProject.setProjectName(p.getName());
                    iProject.setProjectId(p.getProjectId());
                }

                continue;
            }
            // check for folder
            int charIndex = name.indexOf('/');
            if(charIndex == -1){
                charIndex = name.indexOf('\\');
            }

            // If folder exists
            String guid = charIndex != -1 ? importGuid(name.substring(0, charIndex)) : null;
            if(guid != null){
                try {
                    // find markup
                    int indexOf = name.indexOf("/markup");
                    if(indexOf == -1){
                        indexOf = name.indexOf("\\markup");
                    }

                    if(indexOf != -1) {
                        // base keeps the trailing separator. For example, "abc/markup.bcf" has
                        // indexOf 3 and base "abc/", so the viewpoint "v1.bcfv" resolves to
                        // "abc/v1.bcfv".
                        String base = name.substring(0, indexOf+1);
                        list.addAll(importMarkup(zipFile, entry, base));
                    }
                }  catch (Exception ex) {
                    LOG.info(ex.getMessage(), ex);
                }
            }
        }
        } finally {
            zipFile.close();
        }
    }

    /**
     * @param guid folder name holding the guid
     * @return guid in lower case, or null if given guid is null
     */
    private String importGuid(String guid)
    {
        return guid != null ? guid.toLowerCase() : null;
    }

    /**
     * Convert given zip stream to xml presentation
     *
     * @param zipStream ZIP stream
     * @param clazz Class to be marshaled
     * @return xml presentation of class
     */
    private Object unmarshal(InputStream zipStream, Class<?> clazz)
    {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(clazz);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // DTDs and external entities are not resolved from imported files
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(zipStream);
            return jaxbUnmarshaller.unmarshal(reader);

        } catch (JAXBException | XMLStreamException e) {
            LOG.error(e.getMessage(), e);
        }
        // Parse failures are logged and yield null instead of an exception.
        return null;
    }

    /**
     * Imports markups from given zip entry.
     *
     * @param zipFile ZIP file
     * @param entry Exported markup entry
     * @param base
     * @return List of imported markup.
     */
    private List<IBCFXMLReportable> importMarkup(ZipFile zipFile, ZipEntry entry, String base) throws IOException
    {
        ArrayList<IBCFXMLReportable> list = new ArrayList<IBCFXMLReportable>();

        InputStream entryStream = zipFile.getInputStream(entry);
        Markup markup = (Markup) unmarshal(entryStream, Markup.class);

        Topic topic = markup.getTopic();
        ITopic iTopic = converter.importFromXml(topic);

        Header header = markup.getHeader();
        if(header != null) {
            iTopic.setHeader(converter.importFromXml(header.getFile()));
        }

        list.add(iTopic);

        // get view points from markup
        for(ViewPoint vp : markup.getViewpoints()) {
            String vpname = vp.getViewpoint();
            // Only the exact name "viewpoint.bcfv" marks the current viewpoint, mirroring the
            // naming used on export.
            boolean isCurrent = vpname.equals("viewpoint.bcfv");
            VisualizationInfo vi = importViewpoint(isCurrent, zipFile, base + vpname);

            IViewPoint iViewPoint = null;
            iViewPoint = converter.importFromXml(vi, vp.getGuid(), topic.getGuid());
    
            // A viewpoint the converter cannot build is skipped, and so are its snapshot and
            // bitmaps.
            if(iViewPoint == null) {
                continue;
            }

            iViewPoint.setIndex(vp.getIndex());
            iViewPoint.setCurrentViewpoint(isCurrent);
            byte[] bytes = importImageBytes(zipFile, base, vp.getSnapshot());
            iViewPoint.setSnapshot(bytes);
            // Bitmaps already set by the converter are kept, and bitmaps read from the archive are
            // appended to them.
            List<IBitmaps> bitmaps = iViewPoint.getBitmaps();
            if(bitmaps == null) {
                bitmaps = new ArrayList<IBitmaps>();
            }
            // add bitmaps
            for(VisualizationInfo.Bitmap bitmap : vi.getBitmap()) {
                String reference = bitmap.getReference();
                if(reference != null) {
                    // The reference is used as the full entry name without base, matching how
                    // export stores bitmap keys.
                    bytes = importImageBytes(zipFile, reference);
                    IBitmaps iBitmaps = converter.importFromXml(bitmap);
                    iBitmaps.setBitmapBytes(bytes);
                    bitmaps.add(iBitmaps);
                }
            }
            iViewPoint.setBitmaps(bitmaps);
            list.add(iViewPoint);
        }

        // get comments from markup
        for(Comment c : markup.getComment()){
            Comment.Viewpoint viewpoint = c.getViewpoint();
            String vpGuid = null;
            if(viewpoint != null) {
                vpGuid = viewpoint.getGuid();
            }
            // A comment without a Viewpoint element is imported with a null viewpoint GUID.
            list.add(converter.importFromXml(c, vpGuid, topic.getGuid()));
        }

        // For finalizing data
        iTopic.finalizeData();

        return list;
    }

    /**
     * Imports viewpoints from given zip file.
     *
     * @param isCurrent Viewpoint is current or not
     * @param zipFile ZIP file
     * @param entryName Name of zip entry.
     * @return Imported viewpoint.
     */
    private VisualizationInfo importViewpoint(boolean isCurrent, ZipFile zipFile, String entryName) throws IOException
    {
        ZipEntry entry = zipFile.getEntry(entryName);
        InputStream entryStream = zipFile.getInputStream(entry);
        VisualizationInfo visualizationInfo = (VisualizationInfo) unmarshal(entryStream, VisualizationInfo.class);

        return visualizationInfo;
    }

    /**
     * Import bytes from given image file
     *
     * @param zipFile ZIP stream
     * @param base markup folder
     * @param name image file
     * @return loaded bytes
     * @throws IOException Thrown in case of fail reading bytes from given image.
     */
    private static byte[] importImageBytes(ZipFile zipFile, String base, String name) throws IOException
    {
        return importImageBytes(zipFile, base + name);
    }

    /**
     * Import bytes from given image file
     *
     * @param zipFile ZIP stream
     * @param name image file
     * @return loaded bytes
     * @throws IOException Thrown in case of fail reading bytes from given image.
     */
    private static byte[] importImageBytes(ZipFile zipFile, String name) throws IOException
    {
        // The entry is looked up by name only, so base plus name must match the stored path
        // exactly, including the separator.
        ZipEntry entry = new ZipEntry(name);
        InputStream entryStream = zipFile.getInputStream(entry);
        if (entryStream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copy(entryStream, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Copies input stream to output stream. (Imports image.)
     *
     * @param input stream to read
     * @param output stream to write
     * @return The amount of copied bytes. (For example, image size.)
     * @throws IOException Thrown in case of writing to output stream fails
     */
    private static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        // read may return fewer than 4096 bytes, so only n bytes are written each pass. For
        // example, a 10000-byte image could arrive as 4096, 4096 and 1808 bytes, giving a count of
        // 10000.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}
