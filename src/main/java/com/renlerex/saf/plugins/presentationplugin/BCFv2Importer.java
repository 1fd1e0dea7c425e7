/*
 * Reads a BCF version 2 zip archive and turns each topic folder into a Slide of a Presentation,
 * either inserting the new slides at a position or merging them into slides that already exist
 * with the same GUID. importSlides first indexes the current model's products by unique id and by
 * authoring tool id, then walks the archive entries: the project file sets the presentation's
 * project, every other entry's top folder names a slide, and each markup file is parsed by
 * importMarkup. importMarkup calls importViewpoint for each viewpoint file, which rebuilds the
 * camera, component visibility and colours, clip planes, markup lines and bitmaps. The product
 * maps are instance state that importViewpoint reads, so components only resolve while
 * importSlides has filled them. The merging overloads import into a temporary presentation first
 * and then update, append or drop its slides.
 */
package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.bcf.bcfv2.ClippingPlane;
import com.renlerex.bcf.bcfv2.Component;
import com.renlerex.bcf.bcfv2.Direction;
import com.renlerex.bcf.bcfv2.Line;
import com.renlerex.bcf.bcfv2.Markup;
import com.renlerex.bcf.bcfv2.OrthogonalCamera;
import com.renlerex.bcf.bcfv2.PerspectiveCamera;
import com.renlerex.bcf.bcfv2.Point;
import com.renlerex.bcf.bcfv2.Project;
import com.renlerex.bcf.bcfv2.ProjectExtension;
import com.renlerex.bcf.bcfv2.Topic;
import com.renlerex.bcf.bcfv2.ViewPoint;
import com.renlerex.bcf.bcfv2.VisualizationInfo;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.greenox.DummyViewpoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.DocReference;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueCoordination;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.Refers;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.plugins.checkingplugin.BCFv2Reporter;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.java3dplugin.actions.MarkupAction;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.entities.PolygonEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for loading .bcf zip archives.
 */
@ExtensionInterface
public final class BCFv2Importer
{
    private static final Logger logger = LoggerFactory.getLogger(BCFv2Importer.class);
    private final File bcfFile;
    /**
     * Products of the current model keyed by unique id, the IFC GUID that viewpoint components
     * carry; filled at the start of importSlides and cleared at its normal end, so importViewpoint
     * can only resolve components during that call.
     */
    private final HashMap<String, SProduct> productsByUniqueId = new HashMap<>(1001);
    /**
     * Fallback lookup keyed by SProduct.bimToolId, used when a component's IFC GUID matches no
     * product.
     */
    private final HashMap<String, SProduct> productsByBimToolId = new HashMap<>(1001);
    /**
     * All products of the current model; the default visibility rules in importViewpoint start
     * from this set. Unlike the two maps, it is not cleared after an import.
     */
    private final HashSet<SProduct> products = new HashSet<>(1001);
    /**
     * One instance given to every viewpoint that has no Visualization of its own, so all such
     * viewpoints from this importer share it and everything importViewpoint adds to it.
     */
    private Visualization visualization = new Visualization();

    /**
     * Null-safe lowering in the default locale, applied to folder names and GUIDs so map keys and
     * GUID comparisons match whatever case the archive uses.
     */
    private static String toLowerCase(String string)
    {
        return string != null ? string.toLowerCase() : null;
    }
    
    /**
     * Constructs a new BCF Importer.
     *
     * @param bcfFile The file to load from.
     */
    public BCFv2Importer(File bcfFile)
    {
        this.bcfFile = bcfFile;
    }
    
    /**
     * Imports a BCFv2 archive into the presentation as slides.
     * After the call, the imported slides will appear sequentially from the given insertion
     * point onwards.
     *
     * @param presentation The presentation to insert the slides to.
     * @param insertionIndex The insertion index. If negative, slides will be added to the end.
     * @return True if at least one markup was imported; otherwise false.
     */
    public boolean importSlides(Presentation presentation, int insertionIndex)
    {
        boolean isMarkupsImported = false;
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(bcfFile);

            String zipEntryName;
            InputStream zipIS;

            PerspectiveStatus status = Application.getApplication().getStatus();
            int progress = 0;

            // The progress total counts every entry, directories included, and the loop advances
            // one step per entry, so the bar reaches the total even though directories are
            // skipped.
            int relevantSize = zipFile.size();
            String statusMsg = PresentationPlugin.getInstance().getString("BCFImporter.ImportingBcf");
            status.startProgress(statusMsg, relevantSize);

            // Products are indexed before any entry is read, because importViewpoint resolves
            // viewpoint components through these maps; with no current model the maps stay empty
            // and no component resolves.
            SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (model != null)
            {
                Enumeration iter = model.getEntities(SProduct.class);
                while (iter.hasMoreElements())
                {
                    SProduct entity = (SProduct)iter.nextElement();
                    String guid = entity.getUniqueId();
                    String bimToolId = entity.bimToolId;
                    if (guid != null)
                    {
                        productsByUniqueId.put(guid, entity);
                    }
                    if (bimToolId != null)
                    {
                        productsByBimToolId.put(bimToolId, entity);
                    }
                    products.add(entity);
                }
            }

            // Fetched before the loop creates slides; used after the loop to renumber the slides
            // that were there before the import.
            Collection existingSlides = presentation.getSlides();
            // Keyed by the lowercased topic folder name; LinkedHashMap keeps the order in which
            // folders are first seen in the archive.
            LinkedHashMap<String, Slide> slides = new LinkedHashMap<>();
            for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();)
            {
                status.updateProgress(statusMsg, progress++);
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                
                // We only want files, not directories
                if (zipEntry.isDirectory())
                {
                    continue;
                }
                
                zipEntryName = zipEntry.getName();
                // Any entry whose name contains project.bcfp, in any folder, is read as the
                // project extension; if unmarshal returns null on a parse error, the next
                // dereference throws into the outer handler, which closes the archive and
                // rethrows.
                if (zipEntryName.indexOf("project.bcfp") != -1)
                {
                    zipIS = zipFile.getInputStream(zipEntry);
                    ProjectExtension projExt = (ProjectExtension)
                            unmarshal(zipIS, ProjectExtension.class);
                    BCFProject project = new BCFProject();
                    project.setSchema(projExt.getExtensionSchema());
                    Project proj = projExt.getProject();
                    if (proj != null)
                    {
                        project.setName(proj.getName());
                        project.setId(proj.getProjectId());
                    }
                    presentation.setProject(project);
                    continue;
                }

                String key;
                // The slide key is the first path segment, lowercased, so a GUID folder written in
                // upper case gives the same key as its lower-case form; root-level entries get a
                // null key and are only opened and closed.
                int index = zipEntryName.indexOf('/');
                if (index != -1)
                {
                    key = zipEntryName.substring(0, index);
                    key = toLowerCase(key);
                }
                else
                {
                    key = null;
                }

                zipIS = zipFile.getInputStream(zipEntry);
                try
                {
                    if (key != null)
                    {
                        Slide slide = slides.get(key);
                        if (slide == null)
                        {
                            // A slide is created for the first entry seen in a folder, whatever
                            // that entry is, so a folder without a markup file still yields a
                            // slide. The folder name must parse as a UUID, otherwise
                            // UUID.fromString throws IllegalArgumentException, caught below, and
                            // the loop stops.
                            slide = presentation.createEmptySlide(false);
                            slide.setGuid(UUID.fromString(key));
                            slides.put(key, slide);
                        }
                        // The path passed on keeps the folder's original case plus its trailing
                        // slash, e.g. "AbC/markup.bcf" gives "AbC/", so sibling viewpoint and
                        // snapshot entries are found by exact name even though the slide key is
                        // lowercased.
                        index = zipEntryName.indexOf("/markup");
                        if (index != -1)
                        {
                            importMarkup(slide,
                                         zipEntryName.substring(0, index + 1),
                                         zipFile,
                                         zipIS);
                            // Set only after importMarkup returns normally, so the result is true
                            // once any markup has been fully read.
                            isMarkupsImported = true;
                        }
                    }
                }
                catch (IllegalArgumentException iae)
                {
                    // Any failure in a folder, including a markup that unmarshal could not parse
                    // and whose null result importMarkup then dereferences, is logged and ends the
                    // entry loop; the slides created so far are still numbered below.
                    logger.error("Exception in bcf zip file: {}", bcfFile.getAbsolutePath(), iae);
                    break;
                }
                catch (Exception ex)
                {
                    logger.error("Exception in bcf zip file: {}", bcfFile.getAbsolutePath(), ex);
                    break;
                }
                zipIS.close();
            }
            zipFile.close();
            
            // Compute the insertion indexes: the existing slides after the insertion point
            // are moved forward to leave room for the imported ones.
            Collection imported = slides.values();
            if (!imported.isEmpty())
            {
                Slide importSlides[] = (Slide[])imported.toArray(new Slide[imported.size()]);
                Slide existingSlidesArray[] = (Slide[])existingSlides.toArray(
                        new Slide[existingSlides.size()]);

                // Both arrays are ordered with Slide.SLIDE_COMPATOR before positions are assigned,
                // so the new keys follow that order; imported slides may already carry a sorter
                // key from their topic index set in importMarkup.
                Arrays.sort(importSlides, Slide.SLIDE_COMPATOR);
                Arrays.sort(existingSlidesArray, Slide.SLIDE_COMPATOR);

                if (insertionIndex < 0)
                {
                    insertionIndex = existingSlidesArray.length;
                }

                // Existing slides before the insertion point keep their position and the rest move
                // up by the number of imported slides. E.g. three existing slides, two imported
                // and insertionIndex 1 give existing keys 0, 3, 4 and imported keys 1, 2; a
                // negative index gives 0, 1, 2 and 3, 4. An index past the end leaves a gap before
                // the imported keys.
                for (int i = 0; i < existingSlidesArray.length; i++)
                {
                    int index = i;
                    if (i >= insertionIndex)
                    {
                        // Leaving importSlides.length empty spaces here
                        index += importSlides.length;
                    }
                    existingSlidesArray[i].setSorterKey(new Integer(index));
                }

                for (int i = 0; i < importSlides.length; i++)
                {
                    importSlides[i].setSorterKey(new Integer(insertionIndex + i));
                }
            }
            
            status.endProgress(statusMsg);

            // Only the two id maps are emptied; the products set keeps this import's products, and
            // on an exception nothing is cleared.
            productsByUniqueId.clear();
            productsByBimToolId.clear();
        }
        catch (Throwable t)
        {
            // On any failure the archive is closed, a close failure is attached as suppressed, and
            // the original throwable is rethrown unchanged through sneakyThrow, so callers see the
            // original checked or unchecked exception.
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException e)
                {
                    t.addSuppressed(e);
                }
            }
            throw sneakyThrow(t);
        }
        return isMarkupsImported;
    }

    /**
     * Merges a BCFv2 archive into the presentation. Slides that already exist in the
     * presentation are updated from the archive.
     *
     * @param presentation The presentation to merge the slides into.
     * @param addNew Indicates whether new Slides should be added. If this parameter is false
     *               only slides that exist in the Presentation before import are updated.
     * @param removeStale Indicates whether to remove slides which are not included in the
     *                    BCFv2 archive.
     */
    public void importSlides(Presentation presentation, boolean addNew, boolean removeStale)
    {
        // Delegates with updateExisting set to true.
        importSlides(presentation, addNew, removeStale, true);
    }

    /**
     * Merges a BCF archive into the presentation as {@link #importSlides(Presentation, boolean, boolean)}
     * does; slides that exist in both are updated from the archive only when updateExisting is set.
     */
    public void importSlides(Presentation presentation, boolean addNew, boolean removeStale,
            boolean updateExisting)
    {
        // The archive is first imported into a temporary presentation at index 0, so each slide is
        // fully built before it is compared by GUID with the target's slides; temp is deleted at
        // the end, which takes with it the imported slides that were neither merged nor appended.
        Presentation temp = new Presentation(
                PresentationUtils.getPresentationsModel());
        importSlides(temp, 0);
        temp.setName("Temporary");

        //Remove stale slides
        Collection tempSlides = temp.getSlides();
        Collection existingSlides = presentation.getSlides();
        // GUIDs of the target's slides; when removeStale is set this list shrinks to the ones
        // absent from the archive.
        ArrayList<UUID> guids = new ArrayList<>();
        for (Iterator iter = existingSlides.iterator(); iter.hasNext();)
        {
            Slide slide = (Slide) iter.next();
            guids.add(slide.getGuid());
        }

        // E.g. target slides A, B, C and archive slides B, D: A and C stay in guids and are
        // unrelated from the presentation, B is left for updating and D counts as new.
        if (removeStale)
        {
            for (Iterator iter = tempSlides.iterator(); iter.hasNext();)
            {
                UUID guid = ((Slide) iter.next()).getGuid();
                if (guids.contains(guid))
                {
                    guids.remove(guid);
                }
            }

            for (Iterator iter = existingSlides.iterator(); iter.hasNext();)
            {
                Slide slide = (Slide) iter.next();
                if (guids.contains(slide.getGuid()))
                {
                    presentation.unrelate(Refers.class, slide);
                }
            }
        }

        // Each temp slide either matches a target slide by GUID or not; matched ones are removed
        // from tempSlides after being skipped or merged, so only new slides remain for appending.
        for (Iterator iter = tempSlides.iterator(); iter.hasNext();)
        {
            Slide imported = (Slide) iter.next();
            Slide currentSlide = findSlideByGuid(existingSlides, imported.getGuid());
            // With updateExisting false a matching slide is left as it is and the archive's copy
            // is dropped.
            if (currentSlide != null && !updateExisting)
            {
                iter.remove();
            }
            else if (currentSlide != null)
            {
                // Update existing Slide data
                IssueCoordination currentCoord = currentSlide.getCoordination();
                IssueCoordination importedCoord = imported.getCoordination();
                // Only title, description, resolution and topic type come from the archive;
                // assignee, labels, document references and the rest of the current coordination
                // keep their values. The resolution is also registered through
                // PresentationUtils.addResolution.
                currentCoord.setTitle(importedCoord.getTitle());
                currentCoord.setDescription(importedCoord.getDescription());
                currentCoord.setResolution(importedCoord.getResolution());
                PresentationUtils.addResolution(importedCoord.getResolution());
                currentCoord.setTopicType(importedCoord.getTopicType());

                // Merge ViewPoints
                for (IssueViewpoint importedViewPoint : imported.getIssueViewpoints())
                {
                    // Each imported viewpoint is wrapped in a new IssueViewpoint built from it; a
                    // current viewpoint with the same GUID merges it, otherwise it is added to the
                    // current slide.
                    IssueViewpoint newViewPoint = new IssueViewpoint(importedViewPoint, true);
                    boolean merged = false;
                    List currentIssueViewPoints = currentSlide.getIssueViewpoints();
                    // Runs before the GUID match, so comments that now belong to the incoming
                    // viewpoint are first taken off every other viewpoint of the current slide.
                    removeCommentsFromOthers(currentIssueViewPoints, newViewPoint);
                    for (Iterator iterator = currentIssueViewPoints.iterator(); iterator.hasNext();)
                    {
                        IssueViewpoint currentViewPoint = (IssueViewpoint) iterator.next();
                        if (currentViewPoint.getGuid().equals(newViewPoint.getGuid()))
                        {
                            currentViewPoint.merge(newViewPoint);
                            merged = true;
                            break;
                        }
                    }
                    if (!merged)
                    {
                        currentSlide.addIssueViewPoint(newViewPoint);
                    }
                }

                // After merging, the viewpoints are re-sorted, then the main viewpoint,
                // coordination and components are pushed on through Problem's propagate methods in
                // that order.
                sortIssueViewpoints(currentSlide);
                ArrayList allViewpoints
                        = new ArrayList<>(currentSlide.getIssueViewpoints());
                Problem.propagateIssueViewPoints(currentSlide, currentSlide.getIssueViewpoint(),
                        allViewpoints);
                Problem.propagateCoordination(currentSlide);
                Problem.propagateComponents(currentSlide);

                iter.remove();
            }
        }
        // New slides are appended in SLIDE_COMPATOR order after the existing ones; with addNew
        // false they stay in temp and are deleted with it.
        if (addNew && !tempSlides.isEmpty())
        {
            Slide[] toBeAppended = (Slide[]) tempSlides.toArray(new Slide[tempSlides.size()]);
            Arrays.sort(toBeAppended, Slide.SLIDE_COMPATOR);
            for (Slide slide : toBeAppended)
            {
                appendSlide(presentation, slide);
            }

        }
        temp.delete();
    }
    
    /**
     * Takes the incoming viewpoint's comments off every other viewpoint in the list, matching
     * comments by GUID and skipping the viewpoint with the incoming GUID, which merge handles.
     * E.g. if incoming viewpoint X holds comment c1 and current viewpoint Y also holds c1, c1 is
     * removed from Y.
     */
    private void removeCommentsFromOthers(List<IssueViewpoint> currentIssueViewPoints,
                                          IssueViewpoint newViewPoint)
    {
        ArrayList<UUID> commentGuids = new ArrayList<>();
        for (Comment comment : newViewPoint.getComments())
        {
            commentGuids.add(comment.getGUID());
        }
        
        String newViewpointGuid = newViewPoint.getGuid();
        for (IssueViewpoint viewpoint : currentIssueViewPoints)
        {
            if (!newViewpointGuid.equals(viewpoint.getGuid()))
            {
                // Removal goes through the iterator so the comment collection can be changed while
                // it is walked.
                Iterator iterator = viewpoint.getComments().iterator();
                while (iterator.hasNext())
                {
                    if (commentGuids.contains(((Comment) iterator.next()).getGUID()))
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }

    // Add an issue to the end of the Presentation
    private void appendSlide(Presentation presentation, Slide slide)
    {
        // If the slide belongs to another issue set unrelate it
        for (Iterator iterator = slide.getRelated(Refers.class, false).iterator();
                iterator.hasNext();)
        {
            Item item = (Item) iterator.next();
            item.unrelate(Refers.class, slide);
        }
        // The related-slide set is read before relate, and its size becomes the appended slide's
        // sorter key, placing it after the slides counted there.
        SortedSet sortedSlides = presentation.getRelated(Refers.class, true, Slide.class);
        presentation.relate(Refers.class, slide);
        slide.setSorterKey(new Integer(sortedSlides.size()));
    }

    // Find a Slide with a matching Guid
    private Slide findSlideByGuid(Collection<Slide> slides, UUID guid)
    {
        // Linear search by GUID; null means no slide matches, which the merge treats as a new
        // slide.
        for (Slide slide : slides)
        {
            if (slide.getGuid().equals(guid))
            {
                return slide;
            }
        }
        return null;
    }
    
    /**
     * Copies until end of stream in 4096-byte chunks and returns the byte count; neither stream is
     * closed here.
     */
    private static long copyStream(InputStream is, OutputStream os) throws IOException
    {
        byte[] buf = new byte[4096];
        long count = 0;
        int read = 0;
        while (-1 != (read = is.read(buf)))
        {
            os.write(buf, 0, read);
            count += read;
        }
        return count;
    }
    
    /**
     * Reads the entry named dir + fileName fully into memory, e.g. "AbC/" and "snapshot.png" read
     * "AbC/snapshot.png". A missing entry gives a null stream and so a null result; I/O errors are
     * rethrown unchanged through sneakyThrow.
     */
    private static byte[] readZipEntry(ZipFile zipFile, String dir, String fileName)
    {
        InputStream zis;
        try
        {
            zis = zipFile.getInputStream(new ZipEntry(dir + fileName));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (zis != null)
            {
                copyStream(zis, baos);
                return baos.toByteArray();
            }
            return null;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Builds a new JAXB context for the schema class on each call and parses through a StAX
     * reader; on a JAXB or XML stream error it prints the stack trace and returns null, so callers
     * get null instead of an exception.
     */
    public static Object unmarshal(InputStream inputStream, Class<?> schemaClass)
    {
        try
        {
            JAXBContext context = JAXBContext.newInstance(schemaClass);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Parse without DTDs so that external entities in the archive are not resolved
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = inputFactory.createXMLStreamReader(inputStream);
            return unmarshaller.unmarshal(reader);
        }
        catch (JAXBException | XMLStreamException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Fills the slide from one topic's markup: viewpoints first, then comments grouped by
     * viewpoint GUID, then topic fields and document references, and last each comment group is
     * attached to its viewpoint. path is the topic folder with its trailing slash.
     */
    private Markup importMarkup(Slide slide, String path, ZipFile zipFile, InputStream inputStream)
    {
        Markup markup = (Markup)unmarshal(inputStream, Markup.class);
        IssueViewpoint legacyViewpoint = null;
        if (markup.getViewpoints().isEmpty() && zipFile.getEntry(path + "viewpoint.bcfv") != null)
        {
            // A BCF 1.0 markup lists no viewpoints: its topic has one viewpoint.bcfv and
            // snapshot.png, and its comments refer to no viewpoint.
            legacyViewpoint = importViewpoint(slide, true, zipFile, path + "viewpoint.bcfv");
            // The snapshot comes from snapshot.png in the same folder; legacyViewpoint is kept so
            // comments without a viewpoint reference can be grouped under it below.
            legacyViewpoint.setSnapshot(new Snapshot(readZipEntry(zipFile, path, "snapshot.png")));
            slide.addIssueViewPoint(legacyViewpoint);
            slide.setIssueViewpoint(legacyViewpoint);
        }
        for (ViewPoint xmlViewPoint: markup.getViewpoints())
        {
            String vpFile = xmlViewPoint.getViewpoint();
            // Only the viewpoint whose file is named exactly viewpoint.bcfv becomes the main
            // viewpoint; any other file name makes an extra viewpoint.
            boolean isMainViewpoint = StringUtils.equals(vpFile, "viewpoint.bcfv");
            IssueViewpoint viewPoint = importViewpoint(slide, isMainViewpoint, zipFile,
                    path + vpFile);
            
            byte[] snapshotData = readZipEntry(zipFile, path, xmlViewPoint.getSnapshot());
            
            viewPoint.setSnapshot(new Snapshot(snapshotData));
            // Viewpoint GUIDs are lowercased like the comments' viewpoint references below, so the
            // final commentMap lookup matches even when the XML mixes case.
            viewPoint.setGuid(toLowerCase(xmlViewPoint.getGuid()));
            
            slide.addIssueViewPoint(viewPoint);
            if (isMainViewpoint)
            {
                slide.setIssueViewpoint(viewPoint);
            }
        }
        // When no viewpoint was made main, or the main one has no snapshot object, the first
        // listed viewpoint becomes main, or a dummy viewpoint if the slide has none.
        if (slide.getIssueViewpoint() == null || slide.getIssueViewpoint().getSnapshot() == null)
        {
            List viewpoints = slide.getIssueViewpoints();
            if (viewpoints.isEmpty())
            {
                slide.setIssueViewpoint(DummyViewpoint.getDummyViewpoint(slide));
            }
            else
            {
                slide.setIssueViewpoint((IssueViewpoint) viewpoints.get(0));
            }
        }

        List xmlComments = markup.getComment();
        HashMap<String, CommentSupport> commentMap = new HashMap<>();
        IssueCoordination coord = slide.getCoordination();

        for (Iterator iter = xmlComments.iterator(); iter.hasNext();)
        {
            com.renlerex.bcf.bcfv2.Comment xmlComment
                    = (com.renlerex.bcf.bcfv2.Comment) iter.next();
            String commentText = xmlComment.getComment();
            // Comments with null or empty text are dropped entirely, along with their status and
            // dates.
            if (commentText == null || commentText.isEmpty())
            {
                continue;
            }
            
            String commentGUID = toLowerCase(xmlComment.getGuid());
            String commentStatus = xmlComment.getStatus();
            XMLGregorianCalendar xmlDate = xmlComment.getDate();
            String verbalStatus = xmlComment.getVerbalStatus();
            Date commentDate = CommentSupport.XMLGregorianCalendarToDate(xmlDate);

            String author = xmlComment.getAuthor();
            String viewPointGuid;
            com.renlerex.bcf.bcfv2.Comment.Viewpoint vpRef = xmlComment.getViewpoint();
            // Comments without a viewpoint reference are grouped under the BCF 1.0 viewpoint, or
            // else under the dummy viewpoint's GUID.
            if (vpRef == null)
            {
                viewPointGuid = legacyViewpoint != null ? legacyViewpoint.getGuid()
                    : DummyViewpoint.getDummyViewpoint(slide).getGuid();
            }
            else
            {
                viewPointGuid = toLowerCase(vpRef.getGuid());
            }
            // One CommentSupport per viewpoint GUID; comments are added in XML order.
            CommentSupport comments = commentMap.get(viewPointGuid);
            if (comments == null)
            {
                comments = new CommentSupport();
                commentMap.put(viewPointGuid, comments);
            }
            Comment comment = comments.addComment(commentDate,
                                                        author,
                                                        commentText,
                                                        commentStatus,
                                                        verbalStatus);
            // The XML GUID is applied only when present; the merge later matches comments across
            // viewpoints by this GUID.
            if (commentGUID != null)
            {
                comment.setGUID(commentGUID);
            }
            
            comment.setModifiedAuthor(xmlComment.getModifiedAuthor());
            xmlDate = xmlComment.getModifiedDate();
            if (xmlDate != null)
            {
                comment.setModifiedDate(CommentSupport.XMLGregorianCalendarToDate(xmlDate));
            }
        }
        
        Topic topic = markup.getTopic();
        coord.setTitle(topic.getTitle());
        coord.setAssignee(topic.getAssignedTo());
        coord.setAuthor(topic.getCreationAuthor());
        coord.setDescription(topic.getDescription());
        
        // A topic index, when present, becomes the slide's sorter key, which is in place when
        // importSlides sorts and then renumbers the imported slides; BigInteger.intValue keeps
        // only the low 32 bits of very large values.
        BigInteger index = topic.getIndex();
        if (index != null)
        {
            slide.setSorterKey(index.intValue());
        }

        // The creation date is stored as epoch milliseconds, and only when it converts to a
        // non-null Date.
        Date time = CommentSupport.XMLGregorianCalendarToDate(topic.getCreationDate());
        if (time != null)
        {
            coord.setTimeStamp(time.getTime());
        }
        
        coord.setModifiedAuthor(topic.getModifiedAuthor());
        coord.setModifiedDate(CommentSupport.XMLGregorianCalendarToDate(topic.getModifiedDate()));

        coord.setPriority(topic.getPriority());
        coord.setReferenceLink(topic.getReferenceLink());

        // The topic status is stored as the resolution and also registered through
        // PresentationUtils.addResolution.
        coord.setResolution(topic.getTopicStatus());
        PresentationUtils.addResolution(topic.getTopicStatus());

        coord.setTopicType(topic.getTopicType());
        // Labels and document references are appended to the coordination's existing lists rather
        // than replacing them.
        coord.getLabels().addAll(topic.getLabels());
        
        ArrayList<DocReference> docReferences = coord.getDocReference();
        
        for (Topic.DocumentReferences xmlDocRef : topic.getDocumentReferences())
        {
            DocReference docRef = new DocReference(xmlDocRef.getReferencedDocument(),
                                                   xmlDocRef.getDescription(),
                                                   toLowerCase(xmlDocRef.getGuid()),
                                                   xmlDocRef.isIsExternal());
            docReferences.add(docRef);
        }

        // Each viewpoint receives the comment group stored under its GUID, or null when it has
        // none; groups under a GUID that matches no viewpoint are attached nowhere.
        for (IssueViewpoint vp : slide.getIssueViewpoints())
        {
            CommentSupport commentSupport = commentMap.get(vp.getGuid());
            vp.setComments(commentSupport);
        }
        
        sortIssueViewpoints(slide);

        return markup;
    }
    
    /**
     * Replaces the slide's viewpoint list with a sorted copy ordered by
     * IssueViewpoint.VIEWPOINT_COMPATOR.
     */
    private void sortIssueViewpoints(Slide slide)
    {
        ArrayList viewPoints = new ArrayList<>(slide.getIssueViewpoints());
        Collections.sort(viewPoints, IssueViewpoint.VIEWPOINT_COMPATOR);
        slide.setIssueViewpoints(viewPoints);
    }
    
    /**
     * Builds or updates one IssueViewpoint from a viewpoint file: camera key frame, component
     * visibility and colours, clip planes, markup lines and bitmaps, all written into the
     * viewpoint's Visualization. A missing file gives a fresh viewpoint bound to the shared
     * visualization, returned without being added to the slide.
     */
    private IssueViewpoint importViewpoint(Slide slide,
                                           boolean isMainViewpoint,
                                           ZipFile zipFile,
                                           String viewpointFile)
    {
        InputStream zis;
        try
        {
            IssueViewpoint viewPoint;
            zis = zipFile.getInputStream(new ZipEntry(viewpointFile));
            if (zis == null)
            {
                viewPoint = new IssueViewpoint();
                viewPoint.setVisualization(visualization);
                return viewPoint;
            }

            VisualizationInfo visualizationInfo = (VisualizationInfo)unmarshal(zis,
                    VisualizationInfo.class);

            // For the main viewpoint the slide's current main viewpoint is reused if it has one;
            // any other file starts from a new IssueViewpoint.
            if (isMainViewpoint)
            {
                viewPoint = slide.getIssueViewpoint();
            }
            else
            {
                viewPoint = null;
            }

            if (viewPoint == null)
            {
                viewPoint = new IssueViewpoint();
            }

            // A viewpoint without its own Visualization is bound to the importer's shared
            // instance, and everything below is added to that instance.
            Visualization vis = viewPoint.getVisualization();
            if (vis == null)
            {
                viewPoint.setVisualization(visualization);
                vis = viewPoint.getVisualization();
            }

            Point viewPoint3d = null;
            Direction direction = null;
            Direction upVector = null;
            double worldScale = 0.0;
            PerspectiveCamera perspCam = visualizationInfo.getPerspectiveCamera();
            OrthogonalCamera otrCam = visualizationInfo.getOrthogonalCamera();
            
            // When both camera kinds are present the perspective camera wins and worldScale stays
            // 0.0.
            if (perspCam != null)
            {
                viewPoint3d = perspCam.getCameraViewPoint();
                direction = perspCam.getCameraDirection();
                upVector = perspCam.getCameraUpVector();
            }
            else if (otrCam != null)
            {
                viewPoint3d = otrCam.getCameraViewPoint();
                direction = otrCam.getCameraDirection();
                upVector = otrCam.getCameraUpVector();
                worldScale = otrCam.getViewToWorldScale();
            }
            else
            {
                System.err.println("Camera information is missing from BCF.\n "
                        + "Issue GUID = " + slide.getGuid());
            }

            // Any missing camera vector falls back to DummyViewpoint's default key frame.
            if (viewPoint3d == null || direction == null || upVector == null)
            {
                viewPoint.setAnimationKeyFrame(DummyViewpoint.createAnimationKeyFrame());
            }
            else
            {
                // multiply by 1000 to convert meters to millimeters
                double orthScale = 0.0;
                // Orthographic only with no perspective camera and a positive scale: e.g.
                // ViewToWorldScale 2.5 gives orthScale 2500.0 and an orthographic frame, while 0.0
                // leaves a non-orthographic frame with scale 0.0.
                boolean isOrthogonal = perspCam == null;

                try
                {
                    orthScale = 1000.0 * Math.abs(worldScale);
                    isOrthogonal &= orthScale > 0.0;
                }
                catch (Exception e)
                {
                    System.err.println("Failed read OrthogonalCamera from BCF");
                }

                // Only the position is scaled by toPoint3d; direction and up vectors keep their
                // length.
                Point3d pos = toPoint3d(viewPoint3d);
                Vector3d dir = toVector3d(direction);
                Vector3d up = toVector3d(upVector);
                viewPoint.setAnimationKeyFrame(new AnimationKeyFrame(pos,
                                                                     dir,
                                                                     up,
                                                                     isOrthogonal,
                                                                     orthScale,
                                                                     1000L,
                                                                     false));
            }
            
            SModel currentModel
                    = ProductModelHandlingPlugin.getInstance().getCurrentModel();

            if (currentModel != null)
            {
                VisualizationInfo.Components visInfoComp = visualizationInfo.getComponents();
                
                // Model entities gathered from the listed components: visible and hidden from each
                // visibility flag, selected from each selection flag, and a colour per entity.
                HashSet<SEntity> componentsVisible = new HashSet<>(512);
                HashSet<SEntity> componentsHidden = new HashSet<>(512);
                HashSet<SEntity> componentsSelected = new HashSet<>();
                HashMap<SEntity, MaterialInfo> componentsColor = new HashMap<>();
                
                if (visInfoComp != null)
                {
                    List<Component> visInfoComponents = visInfoComp.getComponent();
                    for (Component component : visInfoComponents)
                    {
                        String ifcGuid = component.getIfcGuid();
                        
                        // A component resolves by IFC GUID first, then by authoring tool id; one
                        // that matches neither is ignored.
                        SEntity e = productsByUniqueId.get(ifcGuid);
                        if (e == null)
                        {
                            String bimToolId = component.getAuthoringToolId();
                            e = productsByBimToolId.get(bimToolId);
                        }
                        
                        if (e != null)
                        {
                            byte[] color = component.getColor();
                            // Only a 4-byte colour is used; it applies to the entity and every
                            // entity reached from it through SDecomposes, so parts take their
                            // assembly's colour. When two components colour the same entity, the
                            // later put wins.
                            if (color != null && color.length == 4)
                            {
                                MaterialInfo materialStyle = colorToMaterialInfo(color);
                                componentsColor.put(e, materialStyle);
                                Iterator iterDecomposing = e.getRelated(SDecomposes.class, true,
                                        SEntity.class, Integer.MAX_VALUE).iterator();
                                while (iterDecomposing.hasNext())
                                {
                                    SEntity entity = (SEntity) iterDecomposing.next();
                                    componentsColor.put(entity, materialStyle);
                                }
                            }
                            
                            Boolean selection = component.isSelected();
                            if(selection != null && selection)
                            {
                                componentsSelected.add(e);
                            }

                            if (componentsSelected.contains(e) || componentsColor.containsKey(e))
                            {
                                /*
                                 * Components that are selected or colored are added to visible
                                 * components later, so that components with default visibility
                                 * can also be colored or selected and added to the visible
                                 * component set.
                                 */
                                continue;
                            }

                            // Accounting for decomposition relationships
                            if (component.isVisible())
                            {
                                componentsVisible.add(e);
                                addDecomposedChildren(e, componentsVisible);
                            }
                            // An invisible component goes to hidden with its decomposed entities
                            // unless it is already visible, e.g. a visible assembly listed earlier
                            // has put its part in the visible set, so the part listed later as
                            // invisible is not hidden.
                            if (!componentsVisible.contains(e)) 
                            {
                                componentsHidden.add(e);
                                addDecomposedChildren(e, componentsHidden);
                            }
                        }
                    }
                    // Called before the selected and coloured entities are added below, so those
                    // are not part of what it receives.
                    BCFv2Reporter.optimizeVisibleComponents(componentsHidden, componentsVisible);
                }

                // Selected components are visible and decomposition is respected
                for (SEntity e : componentsSelected)
                {
                    componentsVisible.add(e);
                    addDecomposedChildren(e, componentsVisible);
                }
                
                // Colored components are visible too and decomposition is respected
                for (SEntity e : componentsColor.keySet())
                {
                    componentsVisible.add(e);
                    addDecomposedChildren(e, componentsVisible);
                }

                if (componentsVisible.isEmpty() && componentsHidden.isEmpty())
                {
                    // There was no instructions, make everything visible except spaces and openings
                    // (only products are added, so we don't have to filter out geometry)
                    for (SEntity e : products)
                    {
                        if (e instanceof SOpening || e instanceof SSpace)
                        {
                            componentsHidden.add(e);
                            continue;
                        }
                        
                        componentsVisible.add(e);
                    }
                }
                else if (componentsVisible.isEmpty())
                {
                    // There was only hidden components, so we have to figure out what should
                    // be visible. Assume, that everything is visible unless explicitely hidden
                    componentsVisible = new HashSet<>(products);
                    // E.g. only a door hidden: visible becomes every product except the door, then
                    // entities decomposing the door move from visible to hidden.
                    componentsVisible.removeAll(componentsHidden);
                    propagateDecompositionToSets(componentsHidden, componentsVisible);
                }
                else if (componentsHidden.isEmpty())
                {
                    // Visible instructions is given. Everything else should be hidden
                    componentsHidden = new HashSet<>(products);
                    componentsHidden.removeAll(componentsVisible);                    
                    // Here propagation runs the other way: entities decomposing a visible one join
                    // visible and leave hidden.
                    propagateDecompositionToSets(componentsVisible, componentsHidden);
                }
                else
                {
                    /* 
                     * We have been given visibility instructions for both visible and hidden
                     * components. Everything that is not hidden is assumed to be visible.
                     */
                    componentsVisible = new HashSet<>(products);
                    // The given visible set is replaced by all products not hidden; hidden
                    // decomposition is pushed first and visible decomposition second, so an entity
                    // reached from both ends up visible.
                    componentsVisible.removeAll(componentsHidden);
                    propagateDecompositionToSets(componentsHidden, componentsVisible);
                    propagateDecompositionToSets(componentsVisible, componentsHidden);
                }

                vis.addComponents(componentsVisible, componentsHidden);
                vis.addVisualizationVCs(componentsColor);
    
                if (!componentsSelected.isEmpty())
                {
                    // Selected components join the slide's associated components, minus any that
                    // are among its problem components.
                    HashSet<Entity> components = new HashSet<>(slide.getAssociatedComponents());
                    components.addAll(componentsSelected);
                    components.removeAll(slide.getProblemComponents());
                    slide.setAssociatedComponents(components);
                }
            }
            
            VisualizationInfo.ClippingPlanes cps = visualizationInfo.getClippingPlanes();
            
            if (cps != null)
            {   
                ArrayList<ClipPlane> vcClipPlanes = new ArrayList<>(512);
                List<ClippingPlane> xmlClippingPlanes = cps.getClippingPlane();
                
                for (ClippingPlane xmlClipPlane : xmlClippingPlanes)
                {
                    Point location = xmlClipPlane.getLocation();
                    Direction xmlDir = xmlClipPlane.getDirection();
                    
                    // Planes without a location or direction are skipped; the location is scaled
                    // to millimetres, the direction is used as read, and each imported plane is
                    // enabled.
                    if (location == null || xmlDir == null)
                    {
                        continue;
                    }
                    
                    Vector3d dir = toVector3d(xmlDir);
                    Point3d pos = toPoint3d(location);
                    ClipPlane cp = new ClipPlane("", pos);
                    cp.set(pos, dir);
                    cp.setEnabled(true);
                    vcClipPlanes.add(cp);
                }
                vis.setClipPlanes(vcClipPlanes);
            }

            // VC Lines
            VisualizationInfo.Lines lines = visualizationInfo.getLines();
            if (lines != null)
            {
                // Line colour and thickness come from the Java3dPlugin settings, not from the
                // file.
                Color3f color = new Color3f(Java3dPlugin.getInstance().markupTextColor.getValue());
                int thickness = Java3dPlugin.getInstance().markupLineThickness.getValue().intValue();
                List<Line> xmlLines = lines.getLine();
                ArrayList<Point3d> lineArray = new ArrayList<>();
                // Each line contributes its start and end as two consecutive points, so the array
                // holds point pairs; a line missing either end is skipped, and all lines of the
                // viewpoint go into one LineArrayEntity.
                for (Line xmlLine : xmlLines)
                {
                    Point startPoint = xmlLine.getStartPoint();
                    Point endPoint = xmlLine.getEndPoint();
                    if (startPoint == null || endPoint == null)
                    {
                        continue;
                    }
                    lineArray.add(toPoint3d(startPoint));
                    lineArray.add(toPoint3d(endPoint));
                }
                if (!lineArray.isEmpty())
                {
                    LineArrayEntity markupLineArrayEntity
                            = new LineArrayEntity(lineArray, color, 0.0f, thickness);
                    // Tagged with a key from MarkupAction.createMarkupKey, as each bitmap entity
                    // below is.
                    markupLineArrayEntity.setUserData(MarkupAction.createMarkupKey());
                    Vector entities = new Vector<>(1);
                    entities.add(markupLineArrayEntity);
                    vis.addVisualizationEntities(entities);
                }
            }

            // VC bitmaps
            List<VisualizationInfo.Bitmaps> bitmaps = visualizationInfo.getBitmaps();
            if (bitmaps != null && bitmaps.size() > 0)
            {
                for (VisualizationInfo.Bitmaps bitmap : bitmaps)
                {
                    PolygonEntity bitmapEntity = createBitmapEntity(bitmap, zipFile);

                    if (bitmapEntity == null)
                    {
                        // Skip loading if the bitmap parameters or the image entry are missing
                        continue;
                    }

                    bitmapEntity.setUserData(MarkupAction.createMarkupKey());
                    Vector entities = new Vector<>(1);
                    entities.add(bitmapEntity);
                    vis.addVisualizationEntities(entities);
                }
            }
            slide.addIssueViewPoint(viewPoint);
            return viewPoint;
        }
        catch (Throwable t)
        {
            // Checked exceptions from reading or parsing escape unchanged through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * For all entities in src, adds their decomposed children to src and removes
     * them from dst.
     */
    private void propagateDecompositionToSets(HashSet<SEntity> src,
                                                     HashSet<SEntity> dst)
    {
        // Iterates over a copy of src because src grows inside the loop; only the entities present
        // at the start drive the walk.
        Iterator<SEntity> iterSrc = new HashSet<>(src).iterator();
        
        while(iterSrc.hasNext())
        {
            SEntity e = iterSrc.next();
            Iterator iterDecomposing = e.getRelated(SDecomposes.class,
                                                              true,
                                                              SEntity.class,
                                                              Integer.MAX_VALUE).iterator();
            while (iterDecomposing.hasNext())
            {
                SEntity entity = (SEntity) iterDecomposing.next();

                if (!(entity instanceof SEntity))
                {
                    continue;
                }
                src.add(entity);
                dst.remove(entity);
            }
        }
    }
    
    /**
     * Adds every entity that getRelated returns for SDecomposes from e to dst; e itself is not
     * added.
     */
    private void addDecomposedChildren(SEntity e, HashSet<SEntity> dst)
    {
        Iterator iterDecomposing = e.getRelated(SDecomposes.class,
                                                      true,
                                                      SEntity.class,
                                                      Integer.MAX_VALUE).iterator();
        while (iterDecomposing.hasNext())
        {
            SEntity entity = (SEntity) iterDecomposing.next();
            dst.add(entity);
        }
    }

    private static MaterialInfo colorToMaterialInfo(byte[] colorRGBA)
    {
        // Each byte is read as unsigned and scaled to 0..1. E.g. bytes 0xFF, 0x80, 0x00, 0x40 give
        // r 1.0, g about 0.502, b 0.0 and alpha about 0.251, so MaterialInfo receives 0.502, 0.0,
        // 0.251, then 1.0 - 1.0 = 0.0, then 0.0.
        float r = (colorRGBA[0] & 0xFF) / 255.f;
        float g = (colorRGBA[1] & 0xFF) / 255.f;
        float b = (colorRGBA[2] & 0xFF) / 255.f;
        float alpha = (colorRGBA[3] & 0xFF) / 255.f;

        // The bytes come in the order opacity, red, green, blue, as BCFv2Reporter writes them, so
        // each name above holds the channel before it.
        return new MaterialInfo(g, b, alpha, 1.0f - r, 0.0f);
    }

    /**
     * Builds a textured polygon for one bitmap, or returns null when location, normal, up vector
     * or reference is missing, or the reference names no archive entry.
     */
    private static PolygonEntity createBitmapEntity(VisualizationInfo.Bitmaps bitmap,
                                                           ZipFile zipFile)
    {
        try
        {
            double imageHeight = bitmap.getHeight();
            Point3d pos = toPoint3d(bitmap.getLocation());
            Vector3d normal = toVector3d(bitmap.getNormal());
            Vector3d upVector = toVector3d(bitmap.getUp());
            String reference = bitmap.getReference();

            if (pos == null || normal == null || upVector == null || reference == null)
            {
                // Missing parameter
                return null;
            }
            // The image's horizontal axis is up × normal: e.g. up (0, 0, 1) and normal (0, -1, 0)
            // give (1, 0, 0).
            Vector3d horizontalVector = new Vector3d();
            horizontalVector.cross(upVector, normal);

            // The reference is used as the entry name exactly as written in the viewpoint file.
            InputStream zis = zipFile.getInputStream(new ZipEntry(reference));
            if (zis != null)
            {
                return PolygonEntity.createImageEntity(ImageIO.read(zis),
                                                       pos,
                                                       upVector,
                                                       horizontalVector,
                                                       imageHeight);
            }

            // Entry could not be found
            return null;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Copies the components without scaling; null maps to null.
     */
    private static Vector3d toVector3d(Direction dir)
    {
        if (dir != null)
        {
            Vector3d vector = new Vector3d();
            vector.x = dir.getX();
            vector.y = dir.getY();
            vector.z = dir.getZ();
            return vector;
        }
        
        return null;
    }

    /**
     * Copies the point and multiplies it by 1000, metres to millimetres: e.g. (1.2, 0, 3.5)
     * becomes (1200, 0, 3500). Null maps to null.
     */
    private static Point3d toPoint3d(com.renlerex.bcf.bcfv2.Point pt)
    {
        if (pt != null)
        {
            Point3d point = new Point3d();
            point.x = pt.getX();
            point.y = pt.getY();
            point.z = pt.getZ();
            point.scale(1000.0);
            return point;
        }
        return null;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original throwable is thrown as is; T is inferred as an
        // unchecked type, so callers need no throws clause, and writing throw sneakyThrow(t) tells
        // the compiler the call never returns.
        throw (T) thrown;
    }
}
