/*
 * Adapts one issue viewpoint of a slide to the BCF view point interface, converting components,
 * camera, markup lines, clipping planes and bitmaps in both directions between BCF objects and the
 * scene's visualization. The constructor registers the viewpoint with its slide and then takes a
 * VisibilityState snapshot of the previous visibility, coloring and selection. Component export
 * reads only that snapshot, while the component, line, plane and bitmap setters write into the
 * viewpoint's Visualization (creating one when absent) and, for selections, into the slide's
 * associated components. Components take two paths: BCF 2.0 uses a flat list with per-component
 * visible, selected and color flags, and BCF 2.1 uses a default visibility with exceptions, view
 * setup hints, a selection and color groups. Incoming BCF points are multiplied by 1000 before
 * reaching the scene, while directions are copied unscaled.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.google.common.collect.HashMultimap;
import com.renlerex.bcf.interfaces.BCFVersion;
import com.renlerex.bcf.interfaces.IBitmaps;
import com.renlerex.bcf.interfaces.ICamera;
import com.renlerex.bcf.interfaces.IClippingPlane;
import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentColoring;
import com.renlerex.bcf.interfaces.IComponentColoring.IColor;
import com.renlerex.bcf.interfaces.IComponentSelection;
import com.renlerex.bcf.interfaces.IComponentVisibility;
import com.renlerex.bcf.interfaces.IComponents;
import com.renlerex.bcf.interfaces.IDirection;
import com.renlerex.bcf.interfaces.ILine;
import com.renlerex.bcf.interfaces.IPoint;
import com.renlerex.bcf.interfaces.IViewPoint;
import com.renlerex.bcf.interfaces.IViewSetupHints;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.DummyViewpoint;
import com.renlerex.sae.greenox.IssueViewpoint;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProduct;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.saf.plugins.checkingplugin.BCFv2Reporter;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.java3dplugin.AnimationKeyFrame;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.java3dplugin.actions.MarkupAction;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.presentationplugin.Comment;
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
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.xml.bind.DatatypeConverter;

/**
 * Wraps an issue viewpoint of a slide as a BCF view point.
 * 
 */
@ExtensionInterface
public class WViewPoint
    extends WBase
    implements IViewPoint
{
    private IssueViewpoint issueViewpoint; // the wrapped issue viewpoint
    /**
     * Built once in the constructor. getComponents reads it, and collectComponents changes its
     * selected and expanded sets in place, so those changes carry over into later calls on this
     * wrapper.
     */
    private VisibilityState state;
    private Slide slide; // the slide owning the viewpoint
    private String topicGuid; // the GUID of the parent topic
    private String guid; // the GUID of this viewpoint
    /**
     * Creates the IColor objects for BCF 2.1 color groups and supplies every component that
     * applyComponents indexes by unique id.
     */
    private BCFObjectFactory objectFactory;

    /**
     * Registers the viewpoint with the slide before reading any state. If the slide's current
     * viewpoint is an EmptyViewpoint, its list is replaced by a fresh one and the current
     * viewpoint is cleared, so the placeholder stops being current. The new viewpoint becomes
     * current only if no other one is set. Its index is its position in the slide's list, so the
     * first viewpoint added after the placeholder gets 0. VisibilityState is built last because it
     * reads this viewpoint's visualization.
     */
    public WViewPoint(
        IssueViewpoint issueViewpoint,
        Slide slide,
        BCFObjectFactory objectFactory)
    {
        setNew(true);
        // add the view point to the slide
        this.objectFactory = objectFactory;
        this.slide = slide;
        if (slide.getIssueViewpoint() instanceof EmptyViewpoint)
        {
            slide.setIssueViewpoints(new ArrayList<IssueViewpoint>(3));
            slide.setIssueViewpoint(null);
        }

        slide.addIssueViewPoint(issueViewpoint);
        if (slide.getIssueViewpoint() == null)
        {
            slide.setIssueViewpoint(issueViewpoint);
        }

        this.issueViewpoint = issueViewpoint;
        issueViewpoint.setIndex(slide.getIssueViewpoints().indexOf(issueViewpoint));
        state = new VisibilityState(slide, this.issueViewpoint);
    }

    /** {@inheritDoc} */
    public String getTopicGuid()
    {
        // ignore the "topicGuid" field as it might not have been set
        return slide.getGuid().toString();
    }

    /** {@inheritDoc} */
    public byte[] getSnapshotBytes()
    {
        // Returns null when the viewpoint has no snapshot; otherwise returns the snapshot's PNG
        // encoding.
        Snapshot snapshot = issueViewpoint.getSnapshot();
        return snapshot == null ? null : snapshot.getPngBytes();
    }

    /** {@inheritDoc} */
    public void setSnapshot(byte[] bytes)
    {
        issueViewpoint.setSnapshot(new Snapshot(bytes));
    }

    /** {@inheritDoc} */
    @Override
    public String getGuid()
    {
        // The wrapped viewpoint's GUID takes precedence; the field is only a fallback. setGuid
        // writes both values, so the two agree after any call to it.
        if (issueViewpoint != null)
        {
            return issueViewpoint.getGuid();
        }
        return guid;
    }

    /** {@inheritDoc} */
    @Override
    public void setGuid(String guid)
    {
        this.guid = guid;
        issueViewpoint.setGuid(guid);
    }

    /**
     * @return the wrapped issue viewpoint
     */
    public IssueViewpoint getIssueViewPoint()
    {
        return issueViewpoint;
    }

    /** {@inheritDoc} */
    public IComponents getComponents(BCFVersion version)
    {
        // BCF 2.0 gets a flat list from collectComponents, and BCF 2.1 gets the structured
        // visibility, hints, selection and coloring from fillComponents. Any other version yields
        // null rather than an empty container.
        IComponents components = new WComponents();
        if (BCFVersion.v2_0.equals(version))
        {
            components.getComponent().addAll(collectComponents());
            return components;
        }
        else if (BCFVersion.v2_1.equals(version))
        {
            return fillComponents(components);
        }
        else
        {
            // unsupported version
            return null;
        }
    }

    /**
     * Checks whether the given set contains any space or opening.
     * 
     * @param entities the <code>HashSet</code> to be checked
     * @return <tt>true</tt> if there is a space or an opening in the set, <tt>false</tt> otherwise.
     */
    private boolean containsSpaceOrOpening(HashSet<SEntity> entities)
    {
        // Uses instanceof, so subclasses of SSpace or SOpening count too.
        // containsOnlySpacesAndOpenings, by contrast, compares exact classes. An empty set gives
        // false.
        for (SEntity entity : entities)
        {
            if ((entity instanceof SOpening) || (entity instanceof SSpace))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the given set consists only of spaces and openings.
     * 
     * @param entities the <code>HashSet</code> to be checked
     * @return <tt>false</tt> if the set is empty or contains anything whose class is not exactly
     *         space or opening, <tt>true</tt> otherwise.
     */
    static boolean containsOnlySpacesAndOpenings(HashSet<SEntity> entities)
    {
        if (entities.isEmpty())
        {
            return false;
        }
        for (SEntity entity : entities)
        {
            // Exact class comparison: {space, opening} gives true, {space, wall} gives false, and
            // an instance of a subclass of SSpace also gives false.
            Class<? extends SEntity> clazz = entity.getClass();
            if (!(SSpace.class.equals(clazz)) && !(SOpening.class.equals(clazz)))
            {
                return false;
            }
        }
        return true;
    }

    private IComponents fillComponents(IComponents components)
    {
        // The exception list is whichever set deviates from the default. With default visibility
        // on, the candidates (components not visible) are listed as hidden exceptions; with it
        // off, the visible components are listed. Example: 300 visible against 120 candidates
        // turns the default on and writes the 120 candidates.
        HashSet<SEntity> listToFill = new HashSet<SEntity>(1);
        boolean defaultVisible = state.defaultVisibility;
        if (defaultVisible)
        {
            listToFill = state.candidates;
        }
        else
        {
            listToFill = state.visibleComponents;
        }

        components.getVisibility().setDefaultVisibility(defaultVisible);
        components.getVisibility().getExceptions().getComponent().addAll(
            toComponents(listToFill));

        // The hints come from the snapshot. Space boundaries are always reported hidden, and
        // toComponents never writes them as exceptions either.
        components.getViewSetupHints().setSpacesVisible(state.spacesVisible);
        components.getViewSetupHints().setOpeningsVisible(state.openingsVisible);
        components.getViewSetupHints().setSpaceBoundariesVisible(false);

        // Selection and coloring go through the same conversion as the exceptions, so space
        // boundaries are dropped from them as well.
        components.getSelection().getComponent().addAll(toComponents(state.selectedComponents));

        components.getColoring().getColor().addAll(toColorings(state.coloredComponents));

        return components;
    }

    private Collection<IColor> toColorings(HashMap<SEntity, MaterialInfo> coloredComponents)
    {
        // Inverts the entity-to-material map so that all entities with an equal MaterialInfo end
        // up in one IColor, and entities mapped to null are left out. Example: transparency 0 with
        // red 1, green 0 and blue 0 gives the bytes FF FF 00 00 and the hex string FFFF0000.
        Collection<IColor> retval = new ArrayList<IColor>(1);
        HashMultimap<MaterialInfo, SEntity> elementsByColor = HashMultimap.create();
        for (Iterator<Entry<SEntity, MaterialInfo>> iter =
            coloredComponents.entrySet().iterator(); iter.hasNext();)
        {
            Entry<SEntity, MaterialInfo> mapEntry = iter.next();
            elementsByColor.put(mapEntry.getValue(), mapEntry.getKey());
        }
        for (MaterialInfo materialInfo : elementsByColor.keySet())
        {
            if (materialInfo != null)
            {
                IColor color = objectFactory.createColor();
                color.setColor(DatatypeConverter.printHexBinary(toColorBytes(materialInfo)));
                Set<SEntity> entities = elementsByColor.get(materialInfo);
                color.getComponent().addAll(toComponents(entities));
                retval.add(color);
            }
        }
        return retval;
    }

    private Collection<IComponent> toComponents(Set<SEntity> candidates)
    {
        // Space boundaries are skipped, so the result can be shorter than the input. The IFC GUID
        // is always set. The originating system and the authoring tool id are set only when
        // non-empty, and a tool id exists only for SProduct instances.
        List<IComponent> retval = new ArrayList<IComponent>();
        for (SEntity element : candidates)
        {
            if (element instanceof SSpaceBoundary)
            {
                continue;
            }
            WComponent c = new WComponent();
            retval.add(c);
            c.setIfcGuid(element.getUniqueId());
            String originatingSystem = IdentificationType.APPLICATION.getStringValue(element);
            if (originatingSystem != null && !originatingSystem.isEmpty())
            {
                c.setOriginatingSystem(originatingSystem);
            }
            String toolId = null;
            if (element instanceof SProduct)
            {
                toolId = ((SProduct)element).bimToolId;
            }
            if (toolId != null && toolId.length() > 0)
            {
                c.setAuthoringToolId(toolId);
            }
        }
        return retval;
    }

    /**
     * Invoked by {@link #getComponents(BCFVersion)}: collects and returns a list of components.
     * 
     * @return a list of components that are visible, selected or colored
     */
    private List<IComponent> collectComponents()
    {
        // Builds the BCF 2.0 flat list, where each entry carries its own visible, selected and
        // color flags instead of relying on a default visibility.
        List<IComponent> list = new ArrayList<IComponent>();
        Set<SEntity> colored = state.coloredComponents.keySet();

        // make sure that all selected components are also visible
        state.selectedComponents.retainAll(state.visibleComponents);

        // The expanded set starts as the colored plus the selected components. It lives in the
        // shared state and is never cleared, so a second call starts from the set left by the
        // first.
        state.expandedComponents.addAll(colored);
        state.expandedComponents.addAll(state.selectedComponents);
        // Branch choice, traced. If anything is colored or selected, all visible components are
        // added too. If nothing is, and the candidates are only spaces and openings with no
        // visible space or opening, an empty list is written. With 10 visible against 40
        // candidates, the 10 visible ones are written. With 50 visible against 5 candidates, or
        // with no visible ones at all, the candidates are written.
        if (!state.expandedComponents.isEmpty())
        {
            // there are colored or selected components: add the visible ones as well
            state.expandedComponents.addAll(state.visibleComponents);
        }
        else if (containsOnlySpacesAndOpenings(state.candidates)
            && !containsSpaceOrOpening(state.visibleComponents))
        {
            // only spaces and openings are hidden and none is visible: nothing to add
        }
        else if ((state.visibleComponents.size() > 0)
            && (state.visibleComponents.size() < state.candidates.size()))
        {
            // the visible components are fewer than the candidates, this list would be smaller
            state.expandedComponents.addAll(state.visibleComponents);
        }
        else
        {
            // otherwise choose the candidates
            state.expandedComponents.addAll(state.candidates);
        }
        // now run again through the list and fill in appropriate values

        if (!state.expandedComponents.isEmpty())
        {
            for (Iterator<SEntity> iter = state.expandedComponents.iterator(); iter.hasNext();)
            {
                SEntity element = iter.next();
                if (element instanceof SSpaceBoundary)
                {
                    // SpaceBoundaries must not be written to XML
                    continue;
                }
                WComponent c = new WComponent();
                list.add(c);
                c.setIfcGuid(element.getUniqueId());
                String originatingSystem = IdentificationType.APPLICATION.getStringValue(element);
                if (originatingSystem != null && !originatingSystem.isEmpty())
                {
                    c.setOriginatingSystem(originatingSystem);
                }
                String toolId = null;
                if (element instanceof SProduct)
                {
                    toolId = ((SProduct)element).bimToolId;
                }
                if (toolId != null && toolId.length() > 0)
                {
                    c.setAuthoringToolId(toolId);
                }
                // Membership in the candidates decides first: such a component is written hidden,
                // with no selection or color. Otherwise it is visible, and selection wins over
                // color, so a selected component never carries its color bytes.
                if (state.candidates.contains(element))
                {
                    c.setVisible(false);
                }
                else
                {
                    c.setVisible(true);
                    if (state.selectedComponents.contains(element))
                    {
                        c.setSelected(true);
                    }
                    else
                    {
                        MaterialInfo material = state.coloredComponents.get(element);
                        if (material != null)
                        {
                            // The color goes out as four bytes (alpha, red, green, blue) from
                            // toColorBytes.
                            c.setColor(toColorBytes(material));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Imports a BCF 2.1 components block. Each known component first gets a state from the view
     * setup hints (for spaces, space boundaries and openings) or from the default visibility.
     * Listed exceptions then flip that state together with their parts, and only after that are
     * selection and colors applied.
     */
    private void applyComponents(IComponents components)
    {
        // fill the elements that shall make visible
        HashSet<SEntity> visibleSet = new HashSet<SEntity>();
        // fill the elements that shall hide
        HashSet<SEntity> hiddenSet = new HashSet<SEntity>();
        // fill the elements that shall select
        HashSet<SEntity> selectionSet = new HashSet<SEntity>();
        // fill the elements that shall colored
        HashMap<SEntity, MaterialInfo> coloredSet = new HashMap<SEntity, MaterialInfo>();

        // if components is null, show the sites and all products whose type is supported by
        // the filtering plug-in
        if (components == null)
        {
            // With no components block, every product of the current model is shown if it is a
            // site or if its class is supported by the filtering plug-in; nothing is hidden. With
            // no current model, both sets stay empty.
            SModel sModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            if (sModel != null)
            {
                Enumeration<SProduct> productEnumeration =
                    sModel.getEntities(SProduct.class);
                while (productEnumeration.hasMoreElements())
                {
                    SProduct product = productEnumeration.nextElement();
                    if (!(product instanceof SSite))
                    {
                        Class<? extends SProduct> productClass = product.getClass();
                        if (!FilteringPlugin.isSupportedClass(productClass))
                        {
                            // the filtering plug-in does not support this product's type
                            continue;
                        }
                    }
                    visibleSet.add(product);
                }
            }
        }
        else
        {
            // index all components by their GUID
            HashMap<String, SEntity> gid = new HashMap<String, SEntity>();

            // A later component with the same unique id overwrites an earlier one, so each GUID
            // resolves to exactly one entity.
            for (SEntity entity : objectFactory.getAllComponents())
            {
                gid.put(entity.getUniqueId(), entity);
            }

            // retrieve visibility hints
            IViewSetupHints setupHits = components.getViewSetupHints();
            IComponentVisibility visibility = components.getVisibility();
            // The value is unboxed below for each component that is not a space, space boundary or
            // opening, so it needs to be non-null whenever such a component is indexed.
            Boolean defaultVis = visibility.isDefaultVisibility();
            for (Entry<String, SEntity> mapEntry : gid.entrySet())
            {
                SEntity sEntity = mapEntry.getValue();
                // The type checks use instanceof, so subclasses of SSpace, SSpaceBoundary and
                // SOpening follow their hint rather than the default visibility.
                if (sEntity instanceof SSpace)
                {
                    if (setupHits.isSpacesVisible())
                    {
                        visibleSet.add(sEntity);
                    }
                    else
                    {
                        hiddenSet.add(sEntity);
                    }
                }
                else if (sEntity instanceof SSpaceBoundary)
                {
                    if (setupHits.isSpaceBoundariesVisible())
                    {
                        visibleSet.add(sEntity);
                    }
                    else
                    {
                        hiddenSet.add(sEntity);
                    }
                }
                else if (sEntity instanceof SOpening)
                {
                    if (setupHits.isOpeningsVisible())
                    {
                        visibleSet.add(sEntity);
                    }
                    else
                    {
                        hiddenSet.add(sEntity);
                    }
                }
                else
                {
                    // for other elements
                    if (defaultVis)
                    {
                        visibleSet.add(sEntity);
                    }
                    else
                    {
                        hiddenSet.add(sEntity);
                    }
                }
            }

            List<IComponent> exceptions = visibility.getExceptions().getComponent();
            // Exceptions are applied after the hints, so an exception can flip a space or opening
            // as well. Example: with default visibility off and spaces hidden by the hint, a space
            // listed as an exception becomes visible. GUIDs unknown to the object factory are
            // ignored.
            for (IComponent fromBCF : exceptions)
            {
                SEntity viewer = gid.get(fromBCF.getIfcGuid());
                if (viewer != null)
                {
                    if (defaultVis)
                    {
                        hiddenSet.add(viewer);
                        visibleSet.remove(viewer);
                        // we need to fill all the parts in the list of hidden components.
                        addPartsToList(viewer, hiddenSet);
                    }
                    else
                    {
                        visibleSet.add(viewer);
                        hiddenSet.remove(viewer);
                        // we need to fill all the parts in the list of visible components.
                        addPartsToList(viewer, visibleSet);
                    }
                }
            }

            // Collects the selected components and their parts. A missing selection element leaves
            // the set empty.
            IComponentSelection selection = components.getSelection();
            if (selection != null)
            {
                List<IComponent> selected = selection.getComponent();
                for (IComponent fromBCF : selected)
                {
                    // get the associated products
                    SEntity viewer = gid.get(fromBCF.getIfcGuid());
                    if (viewer != null)
                    {
                        selectionSet.add(viewer);
                        addPartsToList(viewer, selectionSet);
                    }
                }
            }

            // colors of invalid length are skipped without affecting the valid ones

            IComponentColoring coloring = components.getColoring();
            if (coloring != null)
            {
                List<IColor> colors = coloring.getColor();

                // The length check sits inside the component loop, so a string of the wrong length
                // skips every component of that color. Only the length is checked, not whether the
                // characters are hex digits.
                for (IColor forEachColor : colors)
                {
                    String realString = forEachColor.getColor();
                    List<IComponent> componentList = forEachColor.getComponent();
                    for (IComponent iComponent : componentList)
                    {
                        if ((realString == null)
                            || (realString.length() != 6 && realString.length() != 8))
                        {
                            continue;
                        }
                        SEntity viewer = gid.get(iComponent.getIfcGuid());
                        if (viewer != null)
                        {
                            // a six-digit color carries no opacity and is taken as fully opaque
                            byte[] bytes = DatatypeConverter.parseHexBinary(
                                realString.length() == 6 ? "FF" + realString : realString);
                            // Example: 00FF00 becomes FF00FF00, giving the bytes FF 00 FF 00,
                            // which convertBytesToMaterialInfo reads as fully opaque green with
                            // transparency 0.
                            MaterialInfo info = convertBytesToMaterialInfo(bytes);
                            coloredSet.put(viewer, info);
                            // Every decomposition part receives the same MaterialInfo instance. A
                            // component listed under two colors ends up with the later one,
                            // because put overwrites.
                            SortedSet<SEntity> parts =
                                viewer.getRelated(SDecomposes.class,
                                    true,
                                    SEntity.class,
                                    Integer.MAX_VALUE);
                            for (Iterator<SEntity> iterParts = parts.iterator(); iterParts
                                .hasNext();)
                            {
                                SEntity part = iterParts.next();
                                coloredSet.put(part, info);
                            }
                        }
                    }
                }
            }

        }

        // Collapses hidden parts into their root wherever every part with geometry is hidden, and
        // removes that root from the visible set. This happens before the sets reach the
        // visualization.
        VisibilityState.mergeIntoParents(hiddenSet, visibleSet);
        // The sets are passed to the existing visualization's addComponents and
        // addVisualizationVCs. If there is no visualization, a new one receives the same content
        // and is attached.
        Visualization visualization = issueViewpoint.getVisualization();

        if (visualization == null)
        {
            // add the components to a new visualization
            Visualization newVisualization = new Visualization();
            newVisualization.addComponents(visibleSet, hiddenSet);
            newVisualization.addVisualizationVCs(coloredSet);
            issueViewpoint.setVisualization(newVisualization);
        }
        else
        {
            visualization.addComponents(visibleSet, hiddenSet);
            visualization.addVisualizationVCs(coloredSet);
        }

        // Handle the selections if any
        if (!selectionSet.isEmpty())
        {
            // Selected entities join the slide's associated components, but any entity that is
            // also a problem component is removed from the result. Afterwards the associated list
            // holds no problem component.
            HashSet<Entity> assoc = new HashSet<Entity>(slide.getAssociatedComponents());
            assoc.addAll(selectionSet);
            assoc.removeAll(slide.getProblemComponents());
            slide.setAssociatedComponents(assoc);
        }

    }

    /** {@inheritDoc} */
    public void setComponents(IComponents components, BCFVersion version)
    {
        // For BCF 2.0 the flat list inside the container is used; for BCF 2.1 the whole container
        // is used. Any other version changes nothing.
        if (BCFVersion.v2_0.equals(version))
        {
            List<IComponent> list = components.getComponent();
            applyComponentList(list);
        }
        else if (BCFVersion.v2_1.equals(version))
        {
            applyComponents(components);
        }
    }

    /** {@inheritDoc} */
    public void setComponents(List<IComponent> list, BCFVersion version)
    {
        // The flat component list is the BCF 2.0 form; other versions leave the viewpoint as is.
        if (BCFVersion.v2_0.equals(version))
        {
            applyComponentList(list);
        }
    }

    private void applyComponentList(List<IComponent> list)
    {
        // Imports a BCF 2.0 flat list. Without a current model nothing happens at all, not even
        // the default fill below. Products lacking both ids are still counted as known and take
        // part in that default fill.
        SModel sModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        if (sModel != null)
        {
            List<IComponent> componentList = list;
            // index all products by GUID and by authoring tool id
            HashMap<String, SProduct> gid = new HashMap<String, SProduct>();
            HashMap<String, SProduct> aid = new HashMap<String, SProduct>();
            HashSet<SProduct> knownObjects = new HashSet<SProduct>(1001);
            Enumeration<SProduct> productEnumeration = sModel.getEntities(SProduct.class);
            while (productEnumeration.hasMoreElements())
            {
                SProduct product = productEnumeration.nextElement();
                String guid = product.getUniqueId();
                String aidObject = product.bimToolId;
                // When two products share a GUID or a tool id, the one enumerated later wins.
                if (guid != null)
                {
                    gid.put(guid, product);
                }
                if (aidObject != null)
                {
                    aid.put(aidObject, product);
                }
                knownObjects.add(product);
            }

            // fill the elements that shall make visible
            HashSet<SEntity> visibleSet = new HashSet<SEntity>(512);
            // fill the elements that shall hide
            HashSet<SEntity> hiddenSet = new HashSet<SEntity>(512);
            // fill the elements that shall select
            HashSet<SEntity> selectionSet = new HashSet<SEntity>();
            // fill the elements that shall colored
            HashMap<SEntity, MaterialInfo> coloredSet = new HashMap<SEntity, MaterialInfo>();
            if (componentList != null)
            {
                for (IComponent iComponent : componentList)
                {
                    // A component is matched by IFC GUID first, and by authoring tool id only when
                    // the GUID is unknown. A component matching neither is ignored.
                    SEntity viewer = gid.get(iComponent.getIfcGuid());
                    if (viewer == null)
                    {
                        viewer = aid.get(iComponent.getAuthoringToolId());
                    }
                    if (viewer != null)
                    {

                        // Only exactly four bytes, read as opacity, red, green and blue, count as
                        // a color. The color also goes to every decomposition part.
                        byte[] sourceBytes = iComponent.getColor();
                        if (sourceBytes != null && sourceBytes.length == 4)
                        {
                            MaterialInfo info = convertBytesToMaterialInfo(sourceBytes);
                            coloredSet.put(viewer, info);
                            SortedSet<SEntity> parts =
                                viewer.getRelated(SDecomposes.class,
                                    true,
                                    SEntity.class,
                                    Integer.MAX_VALUE);
                            for (Iterator<SEntity> iterParts = parts.iterator(); iterParts
                                .hasNext();)
                            {
                                SEntity part = iterParts.next();
                                coloredSet.put(part, info);
                            }
                        }

                        Boolean selected = iComponent.isSelected();
                        if (selected != null && selected)
                        {
                            selectionSet.add(viewer);
                        }
                        // we give preferences to selection, than colored, finally to visibility
                        // states.
                        if (selectionSet.contains(viewer) || coloredSet.containsKey(viewer))
                        {
                            // Selected and colored components skip the visibility flags here,
                            // because they are forced visible further down.
                            continue;
                        }
                        if (iComponent.isVisible())
                        {
                            visibleSet.add(viewer);
                            // we need to fill all the parts in the list of visible components.
                            addPartsToList(viewer, visibleSet);
                        }
                        // A component flagged invisible is hidden only if it is not already
                        // visible, for example as a part of an earlier visible component. When it
                        // is hidden, its parts are hidden as well.
                        if (!visibleSet.contains(viewer))
                        {
                            hiddenSet.add(viewer);
                            // we need to fill all the parts in the list of hidden components.
                            addPartsToList(viewer, hiddenSet);
                        }
                    }
                }
                // use the BCF reporter class to optimize the sets of visible and hidden components
                BCFv2Reporter.optimizeVisibleComponents(hiddenSet, visibleSet);

            }

            // fill the default state. Also, as a service, make sure that both sets are non-empty
            if (visibleSet.isEmpty() && hiddenSet.isEmpty())
            {
                // Both sets empty, which also covers a null list or a list with no matches: every
                // known product is shown except openings and spaces, which start hidden.
                for (SEntity elem : knownObjects)
                {
                    if (elem instanceof SOpening || elem instanceof SSpace)
                    {
                        hiddenSet.add(elem);
                    }
                    else
                    {
                        visibleSet.add(elem);
                    }
                }
            }
            else if (visibleSet.isEmpty())
            {
                // Only hidden components were given. Everything else known becomes visible, and
                // then every part of a hidden entity moves from visible to hidden: a hidden entity
                // with parts P1 and P2 pulls both out of the visible set.
                visibleSet = new HashSet<SEntity>(knownObjects);
                visibleSet.removeAll(hiddenSet);
                addParts(hiddenSet, visibleSet);
            }
            else if (hiddenSet.isEmpty())
            {
                // Only visible components were given. The complement of the known products becomes
                // hidden, and the parts of visible entities move from hidden to visible.
                hiddenSet = new HashSet<SEntity>(knownObjects);
                hiddenSet.removeAll(visibleSet);
                addParts(visibleSet, hiddenSet);
            }
            else
            {
                // Both sets were given. The visible set is rebuilt as the complement of the hidden
                // one, so only the hidden list decides which known products start visible. Hidden
                // parts then move to hidden, and afterwards the parts of anything visible move
                // back, so an entity that is a part of something visible ends up visible.
                visibleSet = new HashSet<SEntity>(knownObjects);
                visibleSet.removeAll(hiddenSet);
                addParts(hiddenSet, visibleSet);
                addParts(visibleSet, hiddenSet);
            }

            // force visibility of selected and colored
            for (Iterator<SEntity> iterSelection = selectionSet.iterator(); iterSelection.hasNext();)
            {
                SEntity selected = iterSelection.next();
                // Selected and colored entities, with their parts, join the visible set whatever
                // their visibility flags said.
                visibleSet.add(selected);
                addPartsToList(selected, visibleSet);
            }
            for (Iterator<SEntity> iterColored = coloredSet.keySet().iterator(); iterColored
                .hasNext();)
            {
                SEntity colored = iterColored.next();
                visibleSet.add(colored);
                addPartsToList(colored, visibleSet);
            }

            Visualization visualization = issueViewpoint.getVisualization();
            if (visualization == null)
            {
                // add the components to a new visualization
                Visualization newVisualization = new Visualization();
                newVisualization.addComponents(visibleSet, hiddenSet);
                newVisualization.addVisualizationVCs(coloredSet);
                issueViewpoint.setVisualization(newVisualization);
            }
            else
            {
                visualization.addComponents(visibleSet, hiddenSet);
                visualization.addVisualizationVCs(coloredSet);
            }
            if (!selectionSet.isEmpty())
            {
                // Same merge into the slide's associated components as in applyComponents.
                HashSet<Entity> assoc = new HashSet<Entity>(slide.getAssociatedComponents());
                assoc.addAll(selectionSet);
                assoc.removeAll(slide.getProblemComponents());
                slide.setAssociatedComponents(assoc);
            }
        }
    }

    /** {@inheritDoc} */
    public ICamera getCamera()
    {
        return WCamera.createCamera(issueViewpoint);
    }

    /** {@inheritDoc} */
    public void setCamera(ICamera camera)
    {
        // Converts a BCF camera into an animation key frame. The view-to-world scale is read only
        // for orthogonal cameras, and the frame stays orthogonal only if the scaled value is
        // positive.
        IPoint origin = null;
        IDirection direction = null;
        IDirection up = null;
        double viewScale = 0;
        boolean isOrtho = camera.isOrthogonal();
        origin = camera.getCameraViewPoint();
        direction = camera.getCameraDirection();
        up = camera.getCameraUpVector();
        if (camera.isOrthogonal())
        {
            viewScale = camera.getViewToWorldScale();
        }
        if ((origin != null) && (direction != null) && (up != null))
        {
            double angle = 0;
            // Example: an orthogonal camera with scale 2.5 gives 2500 and stays orthogonal. Scale
            // 0 gives 0 and turns into a non-orthogonal frame. A non-orthogonal camera always
            // passes 0.
            angle = 1000.00 * Math.abs(viewScale);
            isOrtho &= angle > 0;

            // convertPoint multiplies the position by 1000, while the direction and the up vector
            // are copied unscaled.
            Point3d originLocal = convertPoint(origin);
            Vector3d directionLocal = convertDirection(direction);
            Vector3d upLocal = convertDirection(up);

            issueViewpoint.setAnimationKeyFrame(new AnimationKeyFrame(originLocal, directionLocal,
                upLocal, isOrtho, angle, 1000, false));
        }
        else
        {
            // Insert a dummy camera position here, in case we want to insert a snapshot
            // but the camera parameters cannot provide a valid view point.
            issueViewpoint.setAnimationKeyFrame(DummyViewpoint.createAnimationKeyFrame());
        }

    }

    /** {@inheritDoc} */
    public List<ILine> getLines()
    {
        // Markup lines come from the viewpoint's visualization, leaving out any entity whose user
        // data is the string TemporaryKey. Without a visualization the list is empty.
        Visualization visualization = issueViewpoint.getVisualization();
        List<ILine> list = new ArrayList<ILine>();
        if (visualization != null)
        {
            Collection<VisualizationEntity> set = visualization.getVisualizationEntities();
            if (!set.isEmpty())
            {
                for (VisualizationEntity elem : set)
                {
                    Object key = elem.getUserData();
                    if (key instanceof String && "TemporaryKey".equals(key))
                    {
                        // ignore temporary entities
                        continue;
                    }
                    if (elem instanceof LineArrayEntity)
                    {
                        LineArrayEntity entity = (LineArrayEntity)elem;
                        Point3d[] points = entity.getPoints();
                        // Points are taken in pairs (0,1), (2,3) and so on. With an odd count the
                        // last point is dropped, so five points give two lines.
                        for (int i = 0; i < points.length - 1;)
                        {
                            IPoint p1 = createPoint(points[i++]);
                            IPoint p2 = createPoint(points[i++]);
                            list.add(new WLine(p1, p2));
                        }
                    }
                    else if (elem instanceof PolygonEntity)
                    {
                        // only polygons without a bitmap are exported as lines
                        PolygonEntity entity = (PolygonEntity)elem;
                        // A polygon carrying a snapshot is an image markup; getBitmaps exports it
                        // instead.
                        if (entity.getSnapshot() != null)
                        {
                            // this polygon contains only a 2D bitmap
                            continue;
                        }
                        // Each profile is emitted as a closed loop: n points give n lines, the
                        // last one joining back to the first. A triangle therefore gives three
                        // lines, and a single point gives one zero-length line.
                        Point3d[][] profiles = entity.getProfiles();
                        for (int i = 0; i < profiles.length; i++)
                        {
                            Point3d[] profile = profiles[i];
                            for (int j = 0; j < profile.length; j++)
                            {
                                IPoint p1 = createPoint(profile[j]);
                                IPoint p2;
                                if (j + 1 == profile.length)
                                {
                                    p2 = createPoint(profile[0]);
                                }
                                else
                                {
                                    p2 = createPoint(profile[j + 1]);
                                }
                                list.add(new WLine(p1, p2));
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /** {@inheritDoc} */
    public void setLines(List<ILine> lines)
    {
        // All lines go into one LineArrayEntity that uses the configured markup color and
        // thickness and is tagged with a markup key. A null list, or a list in which every line
        // lacks an end, adds nothing. Coordinates get the factor 1000 from convertPoint.
        if (lines != null)
        {
            Color3f color = new Color3f(Java3dPlugin.getInstance().markupTextColor.getValue());
            int thickness = Java3dPlugin.getInstance().markupLineThickness.getValue().intValue();
            ArrayList<Point3d> points = new ArrayList<Point3d>();
            for (ILine line : lines)
            {
                IPoint start = line.getStartPoint();
                IPoint end = line.getEndPoint();
                if (start == null || end == null)
                {
                    // sanity check: ignore lines w/o start or end
                    continue;
                }
                points.add(convertPoint(start));
                points.add(convertPoint(end));
            }
            if (!points.isEmpty())
            {
                LineArrayEntity lineEntity = new LineArrayEntity(points, color, 0, thickness);
                lineEntity.setUserData(MarkupAction.createMarkupKey());

                Vector<VisualizationEntity> entities = new Vector<VisualizationEntity>(1);
                entities.add(lineEntity);
                Visualization visualization = issueViewpoint.getVisualization();
                if (visualization == null)
                {
                    visualization = new Visualization();
                    issueViewpoint.setVisualization(visualization);
                }
                visualization.addVisualizationEntities(entities);
            }

        }
    }

    /** {@inheritDoc} */
    public List<IClippingPlane> getClippingPlanes()
    {
        Visualization visualization = issueViewpoint.getVisualization();
        List<IClippingPlane> list = new ArrayList<IClippingPlane>();
        if (visualization != null)
        {
            // Get all clip planes
            Collection<ClipPlane> set = visualization.getClipPlanes();
            if (!set.isEmpty())
            {
                // The two buffers are reused for every plane. This works because createPoint and
                // createDirection copy the coordinates into new objects.
                Point3d point3d = new Point3d();
                Vector3d vector3d = new Vector3d();
                for (ClipPlane elem : set)
                {
                    elem.get(point3d, vector3d);
                    IPoint location = createPoint(point3d);
                    IDirection direction = createDirection(vector3d);
                    IClippingPlane clippingPlane = new WClippingPlane();
                    clippingPlane.setLocation(location);
                    clippingPlane.setDirection(direction);
                    list.add(clippingPlane);
                }
            }
        }
        return list;
    }

    /** {@inheritDoc} */
    public void setClippingPlanes(List<IClippingPlane> clippingPlanes)
    {
        // A null list leaves the current planes alone. An empty list, or one whose planes all lack
        // a location or direction, sets an empty list of planes. Locations are scaled by 1000,
        // directions are not, and every plane is enabled with an empty name.
        if (clippingPlanes != null)
        {
            ArrayList<ClipPlane> planes = new ArrayList<ClipPlane>(512);

            for (IClippingPlane iPlane : clippingPlanes)
            {
                IPoint location = iPlane.getLocation();
                IDirection direction = iPlane.getDirection();

                if (location != null && direction != null)
                {
                    Vector3d directionLocal = convertDirection(direction);
                    Point3d locationLocal = convertPoint(location);
                    ClipPlane clipPlane = new ClipPlane("", locationLocal);
                    clipPlane.set(locationLocal, directionLocal);
                    clipPlane.setEnabled(true);
                    planes.add(clipPlane);
                }
            }

            // create the visualization if there is none yet
            if (issueViewpoint.getVisualization() == null)
            {
                // The visualization is created before setClipPlanes so that the call below always
                // has a target.
                Visualization vis = new Visualization();
                issueViewpoint.setVisualization(vis);
            }
            issueViewpoint.getVisualization().setClipPlanes(planes);
        }
    }

    /** {@inheritDoc} */
    public List<IBitmaps> getBitmaps()
    {
        Visualization visualization = issueViewpoint.getVisualization();
        List<IBitmaps> list = new ArrayList<IBitmaps>();

        if (visualization != null)
        {
            // receives the rescaled PNG bytes of each bitmap by its reference
            HashMap<String, byte[]> rendererBitmaps = new HashMap<String, byte[]>();

            // Polygon and text entities become entries referenced as slide GUID/bitmaps-viewpoint
            // GUID-i.png. The counter advances only when createBimBitmaps returns an entry, so if
            // the first polygon has no image, the next one still gets index 0 and the numbers stay
            // without gaps.
            int i = 0;
            for (VisualizationEntity entity : visualization.getVisualizationEntities())
            {
                if (entity instanceof PolygonEntity || entity instanceof TextEntity)
                {
                    WBitmaps bitmaps;
                    String path =
                        slide.getGuid().toString() + "/bitmaps-" + issueViewpoint.getGuid() + "-"
                            + i + ".png";
                    bitmaps = createBimBitmaps(entity, path, rendererBitmaps);
                    if (bitmaps != null)
                    {
                        ++i;
                        list.add(bitmaps);
                    }
                }
            }
        }

        return list;
    }

    /** {@inheritDoc} */
    public void addComment(Comment c)
    {
        issueViewpoint.getComments().add(c);
    }

    /** {@inheritDoc} */
    public void setBitmaps(List<IBitmaps> bitmaps)
    {
        // Each bitmap that converts becomes its own tagged polygon entity in the visualization,
        // which is created on first need. Bitmaps that fail to convert are skipped without notice.
        if ((bitmaps != null) && (bitmaps.size() > 0))
        {
            for (IBitmaps entity : bitmaps)
            {
                PolygonEntity polygon = toPolygonEntity(entity);
                if (polygon != null)
                {
                    // make sure that the entity is tagged
                    polygon.setUserData(MarkupAction.createMarkupKey());
                    Vector<VisualizationEntity> entities = new Vector<VisualizationEntity>(1);
                    entities.add(polygon);
                    if (issueViewpoint.getVisualization() == null)
                    {
                        issueViewpoint.setVisualization(new Visualization());
                    }
                    issueViewpoint.getVisualization().addVisualizationEntities(entities);
                }
            }
        }
    }

    private static PolygonEntity toPolygonEntity(IBitmaps entity)
    {
        // create the polygon entity for this bitmap reference
        byte[] bytes;
        double scale;
        Point3d origin = null;
        Vector3d dir = null;
        Vector3d up = null;
        Vector3d right = null;

        // The height passes straight through as the scale, and the location gets the factor 1000.
        // The right vector is up × normal: up (0,0,1) and normal (0,1,0) give right (-1,0,0). A
        // missing location, normal, up or reference yields null.
        scale = entity.getHeight();
        origin = convertPoint(entity.getLocation());
        dir = convertDirection(entity.getNormal());
        up = convertDirection(entity.getUp());
        String ref = entity.getReference();
        if ((origin == null) || (dir == null) || (up == null) || (ref == null))
        {
            return null;
        }
        right = new Vector3d();
        right.cross(up, dir);
        bytes = entity.getBitmapBytes();
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        try
        {
            // ImageIO picks the decoder from the bytes themselves. Only an IOException is turned
            // into a null result here.
            BufferedImage map = ImageIO.read(stream);
            return PolygonEntity.createImageEntity(map, origin, up, right, scale);
        }
        catch (IOException ioe)
        {
        }
        return null;
    }

    /** {@inheritDoc} */
    public boolean isCurrentViewpoint()
    {
        // Compares against the slide's current viewpoint with equals. No current viewpoint means
        // false.
        IssueViewpoint currentViewpoint = slide.getIssueViewpoint();
        return currentViewpoint == null ? false : currentViewpoint.equals(issueViewpoint);
    }

    /** {@inheritDoc} */
    public void setCurrentViewpoint(boolean current)
    {
        // Only true has an effect. Passing false does not clear the slide's current viewpoint;
        // another viewpoint has to be made current instead.
        if (current)
        {
            slide.setIssueViewpoint(issueViewpoint);
        }
    }

    /**
     * Converts a material info into a dedicated byte array.
     * 
     * @param materialInfo The material to be converted.
     * @return The converted material info in a byte array.
     */
    private static byte[] toColorBytes(MaterialInfo materialInfo)
    {
        // Each channel is scaled to 0–255 and rounded by adding 0.5 before the cast, and alpha is
        // the opacity, one minus the transparency. Example: red 1, green 0.5, blue 0 and
        // transparency 0.2 give CC FF 80 00.
        byte a = (byte)(0xFF * (1.0f - materialInfo.transparency) + 0.5f);
        byte r = (byte)(0xFF * materialInfo.red + 0.5f);
        byte g = (byte)(0xFF * materialInfo.green + 0.5f);
        byte b = (byte)(0xFF * materialInfo.blue + 0.5f);

        return new byte[] {
            a,
            r,
            g,
            b };
    }

    /**
     * Convert the byte Array to MaterialInfo
     * 
     * @param colorBytes the 4 byte opacity, red, green, blue to be convert
     * @return the the material info
     */
    public static MaterialInfo convertBytesToMaterialInfo(byte[] colorBytes)
    {
        // Needs at least four bytes. Each is masked to 0–255 so that values above 127 do not turn
        // negative. The first byte is opacity and becomes transparency 1 − opacity. Example: CC FF
        // 80 00 gives red 1, green about 0.502, blue 0 and transparency 0.2, reversing
        // toColorBytes up to rounding.
        float opacity = (colorBytes[0] & 0xFF) / 255.0f;
        float red = (colorBytes[1] & 0xFF) / 255.0f;
        float green = (colorBytes[2] & 0xFF) / 255.0f;
        float blue = (colorBytes[3] & 0xFF) / 255.0f;

        return new MaterialInfo(red, green, blue, 1 - opacity, 0);

    }

    public static void addParts(HashSet<SEntity> first, HashSet<SEntity> second)
    {
        // Moves every decomposition part of each entity in first into first and out of second,
        // while the entities themselves stay where they are. It iterates a copy because first
        // grows during the loop. Parts added this way are not expanded again, so the depth reached
        // is whatever getRelated returns for Integer.MAX_VALUE.
        HashSet<SEntity> filtered = new HashSet<SEntity>(first);
        for (Iterator<SEntity> iter = filtered.iterator(); iter.hasNext();)
        {
            SEntity e = iter.next();
            SortedSet<SEntity> parts =
                e.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
            for (Iterator<SEntity> iterParts = parts.iterator(); iterParts.hasNext();)
            {
                SEntity part = iterParts.next();
                if (part instanceof SEntity)
                {
                    first.add(part);
                    second.remove(part);
                }

            }
        }
    }

    /**
     * Method to add the parts of a part object in a SproductComponent into a list for visible or
     * hidden components.
     * 
     * @param entity the SProductComponent entity object that has parts
     * @param list list of components that eventually shall contain this entity and parts
     */
    public static void addPartsToList(SEntity entity, HashSet<SEntity> list)
    {

        // Adds only the parts, not the entity itself. Each caller in this class adds the entity
        // separately just before.
        SortedSet<SEntity> parts =
            entity.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
        for (Iterator<SEntity> iterParts = parts.iterator(); iterParts.hasNext();)
        {
            SEntity part = iterParts.next();
            list.add(part);
        }
    }

    static public IDirection convertDirection2(IDirection theInput)
    {
        // Copies a direction into a new WDirection without scaling; null gives null.
        if (theInput != null)
        {
            WDirection inOutDirection = new WDirection();
            inOutDirection.setX(theInput.getX());
            inOutDirection.setY(theInput.getY());
            inOutDirection.setZ(theInput.getZ());
            return inOutDirection;
        }
        return null;
    }

    static public Point3d convertPoint(Point theInput)
    {
        // The copy is multiplied by 1000, so x = 1.25 becomes 1250; null gives null.
        if (theInput != null)
        {
            Point3d javaInput = new Point3d();
            javaInput.x = theInput.getX();
            javaInput.y = theInput.getY();
            javaInput.z = theInput.getZ();
            javaInput.scale(1000.0D);
            return javaInput;
        }
        return null;
    }

    static public Vector3d convertDirection(IDirection theInput)
    {
        // Unlike the point conversions, no factor is applied; null gives null.
        if (theInput != null)
        {
            Vector3d javaInput = new Vector3d();
            javaInput.x = theInput.getX();
            javaInput.y = theInput.getY();
            javaInput.z = theInput.getZ();
            return javaInput;
        }
        return null;
    }

    static public Point3d convertPoint(IPoint theInput)
    {
        if (theInput != null)
        {
            Point3d javaInput = new Point3d();
            javaInput.x = theInput.getX();
            javaInput.y = theInput.getY();
            javaInput.z = theInput.getZ();
            javaInput.scale(1000.0D);
            return javaInput;
        }
        return null;
    }

    static public IPoint convertPoint2(IPoint theInput)
    {
        // A plain copy into a WPoint, without the factor 1000 that convertPoint applies.
        if (theInput != null)
        {
            IPoint inOutPoint = new WPoint();
            inOutPoint.setX(theInput.getX());
            inOutPoint.setY(theInput.getY());
            inOutPoint.setZ(theInput.getZ());
            return inOutPoint;
        }
        return null;
    }

    static public IDirection createDirection(IDirection up)
    {
        // Copies without a null check, so, unlike convertDirection2, a null argument fails with a
        // NullPointerException.
        IDirection bimUp = new WDirection();
        bimUp.setX(up.getX());
        bimUp.setY(up.getY());
        bimUp.setZ(up.getZ());
        return bimUp;
    }

    static public IPoint createPoint(Point p)
    {
        // Copies the coordinates unchanged, with no unit conversion, unlike the Tuple3d overload.
        IPoint bimP = new WPoint();
        bimP.setX(p.getX());
        bimP.setY(p.getY());
        bimP.setZ(p.getZ());
        return bimP;
    }

    static public IPoint createPoint(IPoint location)
    {
        IPoint bimLocation = new WPoint();
        bimLocation.setX(location.getX());
        bimLocation.setY(location.getY());
        bimLocation.setZ(location.getZ());
        return bimLocation;
    }

    static public IPoint createPoint(Tuple3d origin)
    {
        // Point3d arguments resolve to this overload because Point3d is a Tuple3d. getLines,
        // getClippingPlanes and createBimBitmaps therefore pass outgoing scene coordinates through
        // LengthUnitType.METER.getExternalValue.
        WPoint retval = new WPoint();
        LengthUnitType unit = LengthUnitType.METER;
        retval.setX(unit.getExternalValue(origin.x));
        retval.setY(unit.getExternalValue(origin.y));
        retval.setZ(unit.getExternalValue(origin.z));
        return retval;
    }

    static public WDirection createDirection(Tuple3d dir3d)
    {
        // Copies a vecmath vector into a WDirection unscaled. It is used for outgoing normals, up
        // vectors and clip-plane directions.
        WDirection retval = new WDirection();
        retval.setX(dir3d.x);
        retval.setY(dir3d.y);
        retval.setZ(dir3d.z);
        return retval;
    }

    /**
     * For a VisualizationEntity creates a WBitmaps instance which is either a PNG file exported
     * from the polygon entity or the text content of a TextEntity rendered as an image. If the
     * current entity (polygon or text) doesn't contain a bitmap, null is returned.
     * 
     * @param entity The current entity to be translated into a WBitmaps instance.
     * @param reference The path under which the created bitmap shall be saved (relative to the
     *            .bcfzip archive's root).
     * @param rendererBitmaps map receiving the rescaled PNG bytes under the bitmap's reference.
     * @return A WBitmaps instance matching the given entity.
     */
    static public WBitmaps createBimBitmaps(
        VisualizationEntity entity,
        String reference,
        HashMap<String, byte[]> rendererBitmaps)
    {
        Snapshot snap = null;
        if (entity instanceof PolygonEntity)
        {
            snap = ((PolygonEntity)entity).getSnapshot();
        }
        else if (entity instanceof TextEntity)
        {
            // render the text onto a transparent background
            BufferedImage image =
                ((TextEntity)entity).convertToImage(true, new Color(0.0f, 0.0f, 0.0f, 0.0f));
            if (image != null)
            {
                snap = new Snapshot(image);
            }
        }

        if (snap == null)
        {
            return null;
        }

        // now get the view direction/angle.
        Vector3d side = new Vector3d();
        Vector3d up = new Vector3d();
        Vector3d view = new Vector3d();
        // The entity needs an image, all three axes and a bounding rectangle. Missing any of them
        // gives null, and getBitmaps then neither lists the entity nor advances its counter.
        if (!entity.getAxes(side, up, view))
        {
            return null;
        }
        // get the center and rectangle size of the bitmap
        Point3d[] rect = entity.getBoundingRectangle();
        if (rect == null)
        {
            return null;
        }
        // The location is the mean of the rectangle corners. Width runs from corner 0 to corner 1
        // and height from corner 0 to corner 3, so the corners must come in order around the
        // rectangle. Example: (0,0,0), (2,0,0), (2,1,0), (0,1,0) give the location (1,0.5,0),
        // width 2 and height 1.
        Point3d location = new Point3d();
        GeomUtils.mean(rect, location);
        double width = rect[0].distance(rect[1]);
        double height = rect[0].distance(rect[3]);

        // The information collected -> file content
        WDirection wNormal = createDirection(view);
        WDirection wUp = createDirection(up);

        IPoint wLocation = createPoint(location);

        // The IBitmaps instance
        WBitmaps wBitmaps = new WBitmaps();
        wBitmaps.setLocation(wLocation);
        wBitmaps.setNormal(wNormal);
        wBitmaps.setUp(wUp);
        wBitmaps.setReference(reference);
        wBitmaps.setHeight(height);
        // The exported bytes are the snapshot's own PNG. Only the separately rescaled copy goes
        // into rendererBitmaps.
        wBitmaps.setBitmapBytes(snap.getPngBytes());

        // rescale the image to the aspect ratio of the bounding rectangle
        int rw = snap.getHeight();
        int rh = snap.getWidth();
        double ratio = height / width;
        if (ratio < (double)rw / rh)
        {
            rh = (int)(rw / ratio);
        }
        else if (ratio > (double)rw / rh)
        {
            rw = (int)(ratio * rh);
        }
        byte[] rendererBytes = snap.getPngBytes(rh, rw);
        rendererBitmaps.put(wBitmaps.getReference(), rendererBytes);

        return wBitmaps;
    }

    public void setTopicGuid(String topicGuid)
    {
        this.topicGuid = topicGuid;
    }

    public Integer getIndex()
    {
        // The index lives on the wrapped viewpoint; the constructor sets it to the viewpoint's
        // position in the slide's list.
        return issueViewpoint.getIndex();
    }

    public void setIndex(Integer index)
    {
        issueViewpoint.setIndex(index);
    }

    /**
     * Holds the slide's previous state, computed once from the viewpoint's visualization, the
     * slide's associated and problem components, and the current model. The steps run in a fixed
     * order: candidates, then merges into parents, then default visibility, then the space and
     * opening flags that decide which set loses its spaces and openings.
     */
    private static final class VisibilityState
    {
        /** Components that were labeled "visible" in the previous visual representation. */
        private final HashSet<SEntity> visibleComponents = new HashSet<SEntity>();
        /** Components that were colored in the previous visual representation. */
        private final HashMap<SEntity, MaterialInfo> coloredComponents =
            new HashMap<SEntity, MaterialInfo>();
        /** Supported components with geometry that are not visible. */
        private final HashSet<SEntity> candidates = new HashSet<SEntity>();
        /** Components that should be set as selected (or as problem components). */
        private final HashSet<SEntity> selectedComponents = new HashSet<SEntity>();
        /** Components that are written by the BCF 2.0 export. */
        private final HashSet<SEntity> expandedComponents = new HashSet<SEntity>();

        private final boolean spacesVisible;
        private final boolean openingsVisible;
        private final boolean spaceBoundariesVisible = false;
        /**
         * True when the exceptions list hidden components (the candidates); false when they list
         * visible ones.
         */
        private final boolean defaultVisibility;

        private VisibilityState(Slide s, IssueViewpoint vp)
        {
            // load the state information from the previous step
            Visualization previous = vp.getVisualization();
            if (previous != null)
            {
                previous.getVisibleComponents(visibleComponents);
                previous.getColoredComponens(coloredComponents);
            }

            // Associated and problem components both count as selected. Entries that are not
            // SEntity are ignored.
            for (Entity elem : s.getAssociatedComponents())
            {
                if (elem instanceof SEntity)
                {
                    selectedComponents.add((SEntity)elem);
                }
            }
            for (Entity elem : s.getProblemComponents())
            {
                if (elem instanceof SEntity)
                {
                    selectedComponents.add((SEntity)elem);
                }
            }

            // Use the model to collect all elements that were not visible, but could be made
            // visible
            SModel sModel = ProductModelHandlingPlugin.getInstance().getCurrentModel();
            // Candidates are every model entity with geometry that is not visible and whose exact
            // class the filtering plug-in supports. With no current model there are none.
            if (sModel != null)
            {
                Enumeration<SEntity> en = sModel.getEntities(SEntity.class);
                while (en.hasMoreElements())
                {
                    SEntity el = en.nextElement();
                    if (el.getGeometry() != null && !visibleComponents.contains(el))
                    {
                        Class<? extends SEntity> elemclass = el.getClass();
                        if (FilteringPlugin.isSupportedClass(elemclass))
                        {
                            candidates.add(el);
                        }
                    }
                }
            }

            // merge components into their parents if they satisfy the conditions
            mergeIntoParents(visibleComponents, candidates);
            // Visible and selected sets are collapsed before defaultVisibility is computed, so the
            // comparison counts merged roots rather than parts: a root whose parts are all visible
            // counts as one entry.
            mergeIntoParents(selectedComponents, candidates);
            mergeColorsIntoParents(coloredComponents, candidates);

            // Example: an empty visible set does not count as only spaces and openings, so the
            // default becomes 0 > candidates, which is false. 300 visible against 120 candidates
            // gives true.
            if (containsOnlySpacesAndOpenings(visibleComponents))
            {
                // only spaces/openings are visible: hide everything by default
                defaultVisibility = false;
            }
            else
            {
                defaultVisibility = visibleComponents.size() > candidates.size();
            }

            boolean isVisible = defaultVisibility;
            // Spaces are reported visible only when a visible space exists and default visibility
            // is on. The same rule applies to openings.
            spacesVisible =
                containsInstanceOf(visibleComponents, SSpace.class)
                    ? isVisible : false;
            openingsVisible =
                containsInstanceOf(visibleComponents, SOpening.class)
                    ? isVisible : false;

            // remove unnecessary spaces and openings from the visible or the candidates list
            removeInstancesOf(spacesVisible ? visibleComponents : candidates, SSpace.class);
            // When spacesVisible is set, spaces leave the visible set; otherwise they leave the
            // candidates. Openings follow the same rule, and matching uses exact classes.
            removeInstancesOf(openingsVisible ? visibleComponents : candidates, SOpening.class);
        }

        private void removeInstancesOf(
            HashSet<SEntity> list,
            Class<? extends SEntity> classToRemove)
        {
            // Removes through the iterator so the set can shrink while it is being walked.
            // Subclasses are kept because classes are compared exactly.
            for (Iterator<SEntity> iter = list.iterator(); iter.hasNext();)
            {
                SEntity next = iter.next();
                if (classToRemove.equals(next.getClass()))
                {
                    iter.remove();
                }
            }
        }

        private boolean containsInstanceOf(
            Collection<SEntity> list,
            Class<? extends SEntity> classToFind)
        {
            // Matches exact classes only, so an instance of a subclass of SSpace is not found.
            for (SEntity next : list)
            {
                if (classToFind.equals(next.getClass()))
                {
                    return true;
                }
            }
            return false;
        }

        // replaces the parts of a root entity by the root itself if the set contains all of its
        // parts that have a geometry; the root is then removed from the other set.
        private static void mergeIntoParents(HashSet<SEntity> visibleList, HashSet<SEntity> list)
        {
            // Walks a copy because visibleList changes during the loop, and skips entries already
            // removed by an earlier merge. findRootEntity reaches the top of the decomposition, so
            // merging never happens at an intermediate parent. Only parts with geometry must be
            // present, but all parts are removed. Example: root R with parts A and B that have
            // geometry and S that has none turns {A, B} into {R}, and R leaves the other set.
            HashSet<SEntity> firsts = new HashSet<SEntity>(visibleList);
            for (SEntity next : firsts)
            {
                if (visibleList.contains(next))
                {
                    SEntity e = findRootEntity(next);
                    if (e != null && (e instanceof SEntity))
                    {
                        // Use SEntity class to retrieve parts, because opening (for example) is
                        // not a detail of site
                        SortedSet<SEntity> parts =
                            e.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
                        Collection<?> requiredParts = filterWithGeometry(parts);
                        if (visibleList.containsAll(requiredParts))
                        {
                            visibleList.add(e);
                            visibleList.removeAll(parts);
                            list.remove(e);
                        }
                    }
                }
            }
        }

        private static void mergeColorsIntoParents(
            HashMap<SEntity, MaterialInfo> colored,
            HashSet<SEntity> list)
        {
            // Like mergeIntoParents, except that every part, with or without geometry, must be
            // colored, and all with an equal MaterialInfo. The root then takes the color of the
            // entry that triggered the merge. Removing through keySet also drops those map
            // entries.
            HashMap<SEntity, MaterialInfo> firsts = new HashMap<SEntity, MaterialInfo>(colored);
            for (SEntity next : firsts.keySet())
            {
                Set<SEntity> colest = colored.keySet();
                if (colest.contains(next))
                {
                    SEntity e = findRootEntity(next);
                    if (e != null)
                    {
                        SortedSet<SEntity> parts =
                            e.getRelated(SDecomposes.class, true, SEntity.class, Integer.MAX_VALUE);
                        if (hasUniformColor(parts, colored) && colest.containsAll(parts))
                        {
                            colored.put(e, colored.get(next));
                            colored.keySet().removeAll(parts);
                            list.remove(e);
                        }
                    }
                }

            }
        }

        private static boolean hasUniformColor(
            SortedSet<SEntity> parts,
            HashMap<SEntity, MaterialInfo> colored)
        {
            // Compares each part's color, using equals, with the first non-null one. A null after
            // that breaks uniformity, and an empty set of parts counts as uniform.
            MaterialInfo retval = null;
            for (SEntity part : parts)
            {
                MaterialInfo c = colored.get(part);
                if (retval == null)
                {
                    retval = c;
                }
                else
                {
                    if (!retval.equals(c))
                    {
                        return false;
                    }
                }
            }
            return true;
        }

        private static SEntity findRootEntity(SEntity elem)
        {
            // Climbs one decomposition level at a time until an entity has no parent, taking
            // whichever parent the HashSet yields first when there are several. An entity without
            // a parent is its own root.
            SEntity retval = elem;
            HashSet<SEntity> parents = new HashSet<SEntity>();
            retval.getRelated(SDecomposes.class, false, SEntity.class, 1, parents);
            while (!parents.isEmpty())
            {
                retval = parents.iterator().next();
                parents.clear();
                retval.getRelated(SDecomposes.class, false, SEntity.class, 1, parents);
            }
            return retval;
        }

        // only support SEntity elements that have an explicit geometry
        private static Collection<?> filterWithGeometry(SortedSet<SEntity> sortedSet)
        {
            // Parts without geometry are left out, so mergeIntoParents does not require them to be
            // present.
            Collection<SEntity> retval = new HashSet<SEntity>();
            for (SEntity next : sortedSet)
            {
                if (next.getGeometry() != null)
                {
                    retval.add(next);
                }
            }
            return retval;
        }
    }
}
