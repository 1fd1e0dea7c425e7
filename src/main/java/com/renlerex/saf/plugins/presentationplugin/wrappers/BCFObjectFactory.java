/*
 * Builds and caches the wrapper objects that map presentation slides, issue viewpoints and
 * comments onto the BCF interfaces. It serves two directions: import, where objects are created
 * from GUIDs read in, and export, where existing slides are wrapped. A private GUID-keyed cache
 * holds topics, viewpoints, comments and projects, so repeated requests for one GUID return the
 * same object. setPresentation clears the cache and refills it from every slide of the new
 * presentation, and fillCache adds single slides later. The supported model entities are gathered
 * at construction from whichever model is current then. Simple elements such as cameras, points
 * and bitmaps are created fresh on each call and are not cached.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IBimSnippet;
import com.renlerex.bcf.interfaces.IBitmaps;
import com.renlerex.bcf.interfaces.ICamera;
import com.renlerex.bcf.interfaces.IClippingPlane;
import com.renlerex.bcf.interfaces.IComment;
import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentColoring;
import com.renlerex.bcf.interfaces.IComponentSelection;
import com.renlerex.bcf.interfaces.IComponentVisibility;
import com.renlerex.bcf.interfaces.IComponents;
import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.bcf.interfaces.IDocumentReferences;
import com.renlerex.bcf.interfaces.IExtensions;
import com.renlerex.bcf.interfaces.IFile;
import com.renlerex.bcf.interfaces.ILine;
import com.renlerex.bcf.interfaces.IObjectFactory;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.bcf.interfaces.IProject;
import com.renlerex.bcf.interfaces.IProjectExtension;
import com.renlerex.bcf.interfaces.IRelatedTopic;
import com.renlerex.bcf.interfaces.ITopic;
import com.renlerex.bcf.interfaces.IViewPoint;
import com.renlerex.bcf.interfaces.IViewSetupHints;
import com.renlerex.sae.greenox.DummyViewpoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Property;
import com.renlerex.sae.redox.PropertySet;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.saf.plugins.checkingplugin.BCFDate;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.BCFProject;
import com.renlerex.saf.plugins.presentationplugin.Comment;
import com.renlerex.saf.plugins.presentationplugin.Presentation;
import com.renlerex.saf.plugins.presentationplugin.Slide;
import com.renlerex.saf.plugins.visualizationplugin.Visualization;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExtensionInterface
public class BCFObjectFactory implements IObjectFactory
{
    private Logger logger = LoggerFactory.getLogger(BCFObjectFactory.class);

    /**
     * Keys are GUID strings and values are wrappers of every kind. A lookup cast to the wrong
     * interface therefore throws ClassCastException.
     */
    Cache cache = new Cache();

    /** presentation whose slides are wrapped */
    Presentation presentation;

    /** supported entities of the current model */
    private SEntity[] components;

    public BCFObjectFactory()
    {
        // Components are collected only here and in explicit calls to populateComponents. A later
        // change of the current model is not seen until populateComponents runs again.
        populateComponents();
    }

    /**
     * Rebuilds the components array from the current model, keeping space boundaries and entities
     * whose class the filtering plugin supports. With no current model the array is empty rather
     * than null.
     */
    public final void populateComponents()
    {
        SModel model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        List<SEntity> list = new ArrayList<SEntity>();

        if (model != null)
        {
            Enumeration<SEntity> ents = model.getEntities(SEntity.class);

            while (ents.hasMoreElements())
            {
                SEntity e = ents.nextElement();
                if (e instanceof SSpaceBoundary || FilteringPlugin.isSupportedClass(e.getClass()))
                {
                    list.add(e);
                }
            }
        }

        components = list.toArray(new SEntity[list.size()]);
    }

    public void setPresentation(Presentation presentation)
    {
        this.presentation = presentation;

        // Clearing first drops the wrappers of the previous presentation, so a null presentation
        // leaves the cache empty.
        cache.clear();

        if (this.presentation != null)
        {
            // Registers each slide's topic, its viewpoints and their comments, so later GUID
            // lookups find these wrappers instead of building new ones.
            cache.addSlides(presentation.getSlides());
        }
    }

    public Presentation getPresentation()
    {
        return this.presentation;
    }

    public SEntity[] getAllComponents()
    {
        return components;
    }

    /**
     * Creates a project wrapper from the presentation's project data, or an unnamed one when
     * project is null. The wrapper is cached under its project id so getObjectWithGUID can find
     * it.
     */
    public IProject createProject(BCFProject project)
    {
        IProject result;

        result = new WProject();

        if (project != null)
        {
            result.setProjectName(project.getName());
            result.setProjectId(project.getId());
        }

        cache.putWithGuid(result.getProjectId(), result);

        return result;
    }

    @Override
    public ITopic createTopic(String guid)
    {
        if (guid == null || guid.isEmpty())
        {
            logger.info("BCF Error : Cannot create topic without GUID.");
            return null;
        }
        if (presentation == null)
        {
            logger.error("Error : No Presentation to import BCF.");
            return null;
        }

        // A GUID already cached as a topic returns that topic. A cached object of another type
        // makes this cast throw.
        ITopic result = (ITopic)getObjectWithGUID(guid);

        if (result == null)
        {
            // A new topic gets a fresh empty slide from the presentation as its issue. The cache
            // entry keeps every later call with this GUID pointed at the same slide.
            result = new WTopic();
            ((WTopic)result).setIssue(presentation.createEmptySlide(false));
            result.setGuid(guid);
            cache.putWithGuid(guid, result);
        }


        return result;
    }

    /**
     * Runs backward propagation on the slide of the cached topic; GUIDs that are not cached are
     * ignored.
     */
    public void propagateTopic(String guid)
    {
        WTopic topic = (WTopic)getObjectWithGUID(guid);
        if (topic != null)
            Problem.propagateBackward(topic.getIssue());
    }

    @Override
    public IViewPoint createViewPoint(String guid, String topicGuid)
    {
        // Only a non-empty GUID is looked up, so a call without one always builds a new viewpoint.
        IViewPoint result = null;

        // check if provided GUID exists.
        if (guid != null && !guid.isEmpty())
        {
            result = (IViewPoint)getObjectWithGUID(guid);
        }

        if (result == null)
        {
            IssueViewpoint issueViewPoint = new IssueViewpoint();
            // if GUID is provided, set it here.
            if (guid != null && !guid.isEmpty())
            {
                issueViewPoint.setGuid(guid);
            }
            else
                // generate a dummy viewpoint and return for later use.
            {
                // Without a GUID the topic's dummy viewpoint is used, so a topic that arrives
                // without a viewpoint still gets one.
                issueViewPoint = DummyViewpoint
                        .getDummyViewpoint(((WTopic)createTopic(topicGuid)).getIssue());
            }
            // This second createTopic call returns the topic cached by the first call, so both
            // refer to the same slide.
            result = new WViewPoint(issueViewPoint, ((WTopic)createTopic(topicGuid)).getIssue(),
                    this);
            ((WViewPoint)result).setTopicGuid(topicGuid);

            // a viewpoint without a GUID gets this fixed placeholder GUID
            String magicGUID = "cc028e41-5c13-4800-969a-74a61aa17cae";

            // in case, the value of guid is NULL
            result.setGuid(guid == null || guid.isEmpty() ? magicGUID : guid);

            // register the viewpoint to be able to use it for the future.
            cache.putWithGuid(result.getGuid(), result);
        }

        return result;
    }

    /**
     * it is used for BCF, which does not have viewpoint.
     */
    public void createDummyViewpoint(ITopic topic)
    {
        // The viewpoint returned by getDummyViewpoint is not kept or cached here.
        DummyViewpoint.getDummyViewpoint(((WTopic)topic).getIssue());
    }

    @Override
    public ICamera createCamera(boolean isOrthogonal)
    {
        WCamera camera = new WCamera();
        camera.setOrthogonal(isOrthogonal);
        return camera;
    }

    @Override
    public IDocumentReferences createDocumentReferences()
    {
        return new WDocumentReferences();
    }

    @Override
    public IComponent createComponent()
    {
        return new WComponent();
    }

    @Override
    public IProject createProject()
    {
        return new WProject();

    }

    @Override
    public IBitmaps createBitmaps()
    {
        return new WBitmaps();
    }

    @Override
    public IProjectExtension createProjectExtension(IProject project, String plugin)
    {
        return new WProjectExtension(project, plugin);
    }

    @Override
    public IFile createFile()
    {
        return new WFile();
    }

    @Override
    public IClippingPlane createClippingPlane()
    {
        return new WClippingPlane();
    }

    @Override
    public ILine createLine()
    {
        return new WLine();
    }

    @Override
    public IPoint createPoint()
    {
        return new WPoint();
    }

    @Override
    public IDirection createDirection()
    {
        return new WDirection();
    }

    @Override
    public IRelatedTopic createRelatedTopic()
    {
        return new WRelatedTopic();
    }

    /**
     * Returns the cached wrapper for the GUID, or null. The key is used exactly as given, so GUIDs
     * that differ only in letter case are different keys.
     */
    @Override
    public Object getObjectWithGUID(String guid)
    {
        return cache.get(guid);
    }

    @Override
    public IProject createProject(String guid, String name)
    {
        // Unlike createProject(BCFProject), this overload does not put the project into the cache.
        return new WProject(guid, name);
    }

    @Override
    public IExtensions createExtensions()
    {
        return new WExtensions();
    }

    @Override
    public IBimSnippet createBimSnippet()
    {
        return new WBimSnippet();
    }

    /**
     * create BCFProject from a project extension; null if it has neither project nor schema.
     */
    public BCFProject createProjectExtension(IProjectExtension ext)
    {
        BCFProject result = new BCFProject();
        IProject bcfProject = ext.getProject();

        if (bcfProject != null)
        {
            result.setId(bcfProject.getProjectId());
            result.setName(bcfProject.getProjectName());
        }

        String schema = ext.getExtensionSchema();
        result.setSchema(schema);

        // Returns null only when both the project and the schema are missing. A project with an
        // empty schema still yields a result.
        if (bcfProject == null && (schema == null || schema.isEmpty()))
        {
            return null;
        }
        else
        {
            return result;
        }
    }

    /**
     * create Topic object for BCF writing. source : Slide
     */
    public ITopic createTopic(Slide slide)
    {
        // On export each slide maps to one topic, looked up by the string form of the slide GUID.
        ITopic result = (ITopic)getObjectWithGUID(slide.getGuid().toString());

        if (result == null)
        {
            // create the object if it is not in the cache!
            result = new WTopic(slide);
            // The header lists one file entry per model that has a component visible in any of the
            // slide's viewpoints.
            result.setHeader(this.createFiles(slide));
            cache.putWithGuid(result.getGuid(), result);
        }

        return result;
    }

    /**
     * Collects the union of visible components over every viewpoint that has a visualization. The
     * set drops entities that are shown in several viewpoints.
     */
    private Collection<SEntity> collectVisibleEntities(Slide slide)
    {
        Set<SEntity> result = new HashSet<SEntity>();
        for (IssueViewpoint viewPoint : slide.getIssueViewpoints())
        {
            Visualization visuals = viewPoint.getVisualization();

            if (visuals != null)
            {
                visuals.getVisibleComponents(result);
            }
        }
        return result;
    }

    /**
     * create one IFile object per model involved in the slide. source : Slide
     */
    private List<IFile> createFiles(Slide slide)
    {
        // Create a set containing the model of each visible component.
        // Duplicates are ruled out automatically so the resulting set
        // consists of all involved IFC models.
        Set<SModel> modelSet = new HashSet<SModel>();

        for (SEntity component : collectVisibleEntities(slide))
        {
            SModel model = component.getModel();
            modelSet.add(model);
        }


        // The models come from a HashSet, so the order of the returned files is not fixed between
        // runs.
        List<IFile> fileList = new ArrayList<IFile>();

        for (SModel model : modelSet)
        {

            IFile iFile = createFile();

            Property property;
            fileList.add(iFile);

            SProject ifcProject = model.find(SProject.class);
            if (ifcProject != null)
            {
                iFile.setIfcProject(ifcProject.getUniqueId());
            }

            // File name and date come from the model's IFC_FILE_NAME property set. Each is set
            // only when its property exists and holds a value. A model without this set yields a
            // file carrying at most the IFC project id.
            PropertySet ps = (PropertySet)model.getExtensionProperty("IFC_FILE_NAME");
            if (ps != null)
            {
                property = ps.getProperty("NAME");

                if (property != null && property.isValue())
                {
                    iFile.setFileName(property.getValue().toString());
                }

                property = ps.getProperty("TIME_STAMP");

                if (property != null && property.isValue())
                {
                    iFile.setDate(BCFDate.parseIfcDate(property.getValue().toString()));
                }
            }
        }

        return fileList;
    }

    /**
     * Wraps an existing presentation comment for export, keyed by its GUID. A comment already in
     * the cache is returned as it is, without updating its topic or viewpoint ids.
     */
    public IComment create(Comment comment, String topicId, String viewpointId)
    {
        IComment result = (IComment)getObjectWithGUID(comment.getGUID().toString());

        if (result == null)
        {
            result = new WComment(comment, viewpointId, topicId);

            cache.putWithGuid(result.getGuid(), result);

            result.setViewpointId(viewpointId);
            result.setTopicId(topicId);
        }

        return result;
    }

    @Override
    public IComment createComment(String guid, String topicId, String viewpointId)
    {
        // This is the same placeholder GUID that createViewPoint assigns to viewpoints created
        // without a GUID.
        String magicGUID = "cc028e41-5c13-4800-969a-74a61aa17cae";

        if (magicGUID.equals(viewpointId))
        { // viewpoint is null
            // Mapping the placeholder to null makes the comment refer to no viewpoint.
            viewpointId = null;
        }

        if (guid == null || guid.isEmpty())
        {
            logger.info(
                    "BCF Error : Cannot create comment without GUID.\n topicGuid = {} viewpointGuid = {}",
                    topicId, viewpointId);
            return null;
        }
        IComment comment = (IComment)getObjectWithGUID(guid);
        if (comment == null)
        {
            comment = new WComment(guid);
            comment.setViewpointId(viewpointId);
            comment.setTopicId(topicId);

            // With a null viewpoint id, createViewPoint builds a new dummy viewpoint for the topic
            // and the comment is attached to it. With a cached GUID, the existing viewpoint
            // receives the comment.
            IViewPoint viewpoint = createViewPoint(viewpointId, topicId);

            if (viewpoint != null)
            {
                ((WViewPoint)viewpoint).addComment(((WComment)comment).getSMCComment());
            }

            cache.putWithGuid(guid, comment);
        }
        else
        {
            // A cached comment is not attached again; only its ids are overwritten with the ones
            // passed in.
            comment.setViewpointId(viewpointId);
            comment.setTopicId(topicId);
        }
        return comment;
    }

    /**
     * Export counterpart of createViewPoint: wraps an existing slide viewpoint and caches the
     * wrapper under its GUID.
     */
    public IViewPoint create(IssueViewpoint viewpoint, Slide slide)
    {
        IViewPoint result = (IViewPoint)getObjectWithGUID(viewpoint.getGuid().toString());

        if (result == null)
        {
            result = new WViewPoint(viewpoint, slide, this);

            cache.putWithGuid(result.getGuid(), result);
        }

        return result;
    }

    public void replace(String oldIdentifier, String newIdentifier, Object replacement)
    {
        // The old entry is removed before the put. When both identifiers are equal, the value is
        // overwritten without logging a duplicate.
        cache.replaceEntry(oldIdentifier, newIdentifier, replacement);
    }

    public void fillCache(Slide slide)
    {
        // Adds one slide without clearing, so the entries of earlier slides stay.
        cache.addSlides(Arrays.asList(new Slide[] {slide}));
    }

    public void clearCache()
    {
        cache.clear();
    }

    /**
     * Returns the cached viewpoint wrappers of a topic in the order of its slide's viewpoints.
     * Viewpoints not in the cache are skipped. A GUID cached as another type prints its stack
     * trace and is skipped.
     */
    public IViewPoint[] getViewpoints(ITopic topic)
    {
        List<IViewPoint> result = new ArrayList<IViewPoint>(10);

        List<IssueViewpoint> viewpoints = ((WTopic)topic).getViewpoints();

        for (IssueViewpoint vp : viewpoints)
        {
            try
            {
                IViewPoint comment = (IViewPoint)getObjectWithGUID(vp.getGuid());

                if (comment != null)
                    result.add(comment);
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }

        return result.toArray(new IViewPoint[result.size()]);
    }

    /**
     * Goes through createComment, so comments not yet cached are created and registered. Cached
     * comments get their ids reset to this topic and viewpoint.
     */
    public IComment[] getComments(ITopic topic)
    {
        List<IComment> result = new ArrayList<IComment>(10);

        List<IssueViewpoint> viewpoints = ((WTopic)topic).getViewpoints();

        for (IssueViewpoint vp : viewpoints)
        {
            List<Comment> comments = vp.getComments();
            for (Comment c : comments)
            {
                IComment comment;
                try
                {
                    comment = this.createComment(c.getGUID().toString(), topic.getGuid(),
                            vp.getGuid());
                    result.add(comment);
                }
                catch (ClassCastException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result.toArray(new IComment[result.size()]);
    }

    /**
     * HashMap whose get and put pass every key through normalizeGuid and log duplicate keys. Keys
     * must be Strings, since both overrides cast them.
     */
    private class Cache extends HashMap<Object, Object>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Returns the GUID unchanged; it is the one point every key passes through before use.
         */
        private String normalizeGuid(String guid)
        {
            return guid;
        }

        @Override
        public Object get(Object key)
        {
            return super.get(normalizeGuid((String)key));
        }

        public Object putWithGuid(String key, Object value)
        {
            String k = normalizeGuid(key);
            // A duplicate is only logged; the put still overwrites it and returns the old value.
            if (super.get(k) != null)
                logger.info("Duplicate guid found: {}", key);

            return super.put(k, value);
        }

        @Override
        public Object put(Object key, Object value)
        {
            return this.putWithGuid((String)key, value);
        }

        /**
         * Calls the factory's create methods, each of which stores its own result. Wrappers
         * already cached are reused rather than replaced.
         */
        public void addSlides(Collection<Slide> slides)
        {
            for (Slide slide : slides)
            {
                createTopic(slide);
                for (IssueViewpoint viewpoint : slide.getIssueViewpoints())
                {
                    create(viewpoint, slide);
                    for (com.renlerex.saf.plugins.presentationplugin.Comment comment : viewpoint
                            .getComments())
                    {
                        create(comment, slide.getGuid().toString(), viewpoint.getGuid());
                    }
                }
            }
        }

        public void replaceEntry(String oldGuid, String newGuid, Object replacement)
        {
            this.remove(normalizeGuid(oldGuid));
            putWithGuid(normalizeGuid(newGuid), replacement);
        }

        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            for (Map.Entry<Object, Object> entry : entrySet())
            {
                // Writes one line per entry, giving the key and the class name of its value.
                result.append(entry.getKey() + " : " + entry.getValue().getClass().getName() + "\n");
            }
            return result.toString();
        }
    }

    @Override
    public IComponents createComponents()
    {
        return new WComponents();
    }

    @Override
    public IComponentColoring createComponentColoring()
    {
        return new WComponentColoring();
    }

    @Override
    public IComponentSelection createComponentSelection()
    {
        return new WComponentSelection();
    }

    @Override
    public IComponentVisibility createComponentVisibility()
    {
        return new WComponentVisibility();
    }

    @Override
    public IViewSetupHints createViewSetupHints()
    {
        return new WViewSetupHints();
    }

    @Override
    public IComponentVisibility.IExceptions createExceptions()
    {
        return new WExceptions();
    }

    @Override
    public IComponentColoring.IColor createColor()
    {
        return new WColor();
    }

}
