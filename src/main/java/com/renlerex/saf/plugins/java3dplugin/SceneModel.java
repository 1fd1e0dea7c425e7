package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.geometry.primitive3d.Line3d;
import com.renlerex.geometry.primitive3d.Ray3d;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.profile.Profile;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.saf.plugins.java3dplugin.nodes.DefaultDrawingNode;
import com.renlerex.saf.plugins.java3dplugin.nodes.DrawingNode;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelClipNode;
import com.renlerex.saf.plugins.java3dplugin.nodes.ModelTree;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.ui.NavigationMap;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.smc.api.filter.EntityFilter;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * SceneModel contains the scene of the entire model, built from the model tree.
 *
 */
@ExtensionInterface
public abstract class SceneModel implements PickingInterface
{
    private final FootprintNode footPrintNode;
    protected final Transform3D globalToScene = new Transform3D();
    /**
     * Vector locks single calls on its own. Compound steps such as addAll, clear and iteration are
     * wrapped in synchronized on this same object so they do not interleave.
     */
    protected final Vector<IComponent> highlighted = new Vector<IComponent>();
    private final ModelClipNode modelClipNode;
    private final ModelTree modelTree;
    private final NavigationMap navigationMap;
    protected final Transform3D sceneToGlobal = new Transform3D();
    /**
     * The time starts at construction, so a new scene counts as modified from its creation.
     */
    private long modificationTime = System.currentTimeMillis();
    private Color backgroundTopColor;
    private Color backgroundBottomColor;
    private DrawingNode drawingNode;
    
    protected SceneModel(FootprintNode footPrintNode, ModelClipNode modelClipNode, NavigationMap navigationMap,
                         ModelTree modelTree)
    {
        // The initial gradient comes from the plugin's settings at construction. Later changes go
        // through setBackgroundGradient.
        backgroundTopColor = Java3dPlugin.getInstance().backgroundTopColor.getValue();
        backgroundBottomColor = Java3dPlugin.getInstance().backgroundBottomColor.getValue();
        drawingNode = new DefaultDrawingNode();
        this.footPrintNode = footPrintNode;
        this.modelClipNode = modelClipNode;
        this.navigationMap = navigationMap;
        this.modelTree = modelTree;
    }

    public DrawingNode getDrawingNode()
    {
        return drawingNode;
    }

    /**
     * Sets the SAF drawing node for Java3D scene model.
     */
    public void setDrawingNode(DrawingNode drawingNode)
    {
        this.drawingNode = drawingNode;
    }

    /**
     * Returns the latest model modification time in milliseconds since 1970.
     *
     * @return milliseconds since the scene was last modified
     */
    public long getModificationTime()
    {
        return modificationTime;
    }

    /**
     * Sets the current time as the latest model modification time.
     */
    public void setModified()
    {
        modificationTime = System.currentTimeMillis();
    }

    /**
     * Regenerates the appropriate data structures to prepare for rendering from the given selection of
     * VisualizationEntity instances.
     * 
     * @param entity The visualization entity to be added.
     */
    public abstract void addTemporaryVisualization(VisualizationEntity entity);

    public final void renderOnce()
    {
        CanvasPanel canvasPanel = Java3dPlugin.getInstance().getCanvasPanel();
        // The canvas panel may not exist yet, and then nothing is rendered. State changes still
        // take effect and show on the next render.
        if (canvasPanel != null)
        {
            canvasPanel.renderOnce();
        }
    }

    /**
     * Builds model tree from model tree input
     *
     * @param parent
     */
    public void buildModelTree(Component parent)
    {
        Vector3d centerTranslation = new Vector3d();

        //Build ModelTree
        modelTree.build(parent);

        //Model location calculated from ModelTree
        ModelLocation[] modelLocation = modelTree.getLocations();

        //Update translation
        if (modelLocation.length > 0)
        {
            // The centre of the first location becomes the scene origin. For example, a centre of
            // (1000, 2000, 0) maps the global point (1500, 2000, 0) to the scene point (500, 0,
            // 0). With no locations the translation stays zero and both transforms keep the
            // previous rotation part.
            modelLocation[0].getCenter(centerTranslation);
        }

        sceneToGlobal.setTranslation(centerTranslation);

        // This must be recomputed after every change to sceneToGlobal; otherwise the two
        // transforms stop being inverses of each other.
        globalToScene.invert(sceneToGlobal);

        // Highlights refer to the presentations of the previous build, so the list is emptied.
        // Their appearance is not reset here.
        synchronized (highlighted)
        {
            highlighted.clear();
        }

        // Resets run after the tree is built so that the footprint, navigation map and drawing
        // node start from the new geometry.
        getFootPrintNode().reset();
        navigationMap.reset();
        getDrawingNode().reset();

        // force render step
        renderOnce();

        // Fired after the render request, so listeners receive GeometryDone only once the rebuilt
        // tree, transforms and resets are all in place.
        Java3dPlugin.getInstance().firePlugInStateChangedEvent(
            new Java3dPluginStateChangedEvent(this, Java3dPluginStateChangedEvent.Type.GeometryDone));
    }

    public abstract void cameraMoved(Camera camera);

    /**
     * Clears all temporary scene changes, ie., temporarily added/removed elements and color changes.
     */
    public abstract void clearTemporaryVisualization();

    /**
     * Closes the scene model.
     */
    public void close()
    {
        removePresentations();
    }

    /**
     * Checks whether the scene contains a geometric presentation of an component.
     *
     * @param component component to be queried for
     * @return true if presentation exists, false otherwise
     */
    public final boolean contains(IComponent component)
    {
        return modelTree.contains(component);
    }

    /**
     * Creates a geometric presentation of an component and adds it to the scene.
     *
     * @param component component to create a presentation for
     */
    public final void createPresentation(IComponent component)
    {
        modelTree.createPresentation(component);
    }

    /**
     * Returns the bounds for the entire scene.
     *
     * @return the scene bounds
     */
    public final BoundingSphere getBounds()
    {
        return modelTree.getModelTreeBounds();
    }

    /**
     * Calculates the bounding box
     *
     * @param components
     * @param lower
     * @param upper
     * @return
     *          false - if parameter list of components is empty
     *          true - if one or more Components have boundaries
     */

    public final boolean getBounds(Collection<? extends IComponent> components, Tuple3d lower, Tuple3d upper)
    {
        boolean containsBounds = false;
        if (!components.isEmpty())
        {
            // Start with an inverted box so that the first bounds added set both corners. The
            // negated MAX_VALUE is used for the upper corner because Double.MIN_VALUE is the
            // smallest positive double, not the most negative one. If no component yields bounds,
            // the corners stay inverted and false is returned. An empty collection leaves lower
            // and upper untouched.
            lower.set(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            upper.set(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

            for (IComponent component : components)
            {
                boolean updateBounds = modelTree.addBounds(component, lower, upper);

                // If the bounds of the entity could not be calculated through the model
                // tree, try with space boundary profile if entity is a space boundary
                if (!updateBounds && component instanceof SSpaceBoundary)
                {
                    SSpaceBoundary sb = (SSpaceBoundary) component;
                    Profile profile = sb.profile.getProfile();
                    if (profile != null)
                    {
                        Point[] points = profile.getOuterCurve(sb.getGlobalTransformation());
                        GeomUtils.addToBoundingBox(points, lower, upper);
                        updateBounds = true;
                    }
                }
                // OR-accumulate, so the result is true as soon as any single component contributed
                // bounds, even if others did not.
                containsBounds |= updateBounds;
            }
        }
        return containsBounds;
    }

    /**
     * Calculates the bounding box of the given <code>IComponent</code>.
     *
     * @param component given <code>IComponent</code>
     * @param lower minimum corner of the bounding box
     * @param upper maximum corner of the bounding box
     * @return true if the bounding box could be calculated, false
     *  otherwise
     */
    public final boolean getBounds(IComponent component, Tuple3d lower, Tuple3d upper)
    {
        return modelTree.getBounds(component, lower, upper);
    }

    /**
     * Returns the closest model location from the given point.
     * 
     * @param point
     *            given point
     * @return model location with the minimum distance to the point
     */
    public final ModelLocation getClosestLocation(Point3d point)
    {
        Point p = new Point();
        ModelLocation[] modelLocations = modelTree.getLocations();
        // Callers must ensure the model has at least one location: the first entry is read before
        // the loop, so an empty array throws here. When several locations are equally close, the
        // first one found is kept because the test is strictly less-than.
        ModelLocation location = modelLocations[0];
        double minDistSqr = Double.MAX_VALUE;
        double distSqr = 0;

        for (ModelLocation ml : modelLocations)
        {
            ml.getCenter(p);
            distSqr = p.distanceSquared(point);
            if (distSqr < minDistSqr)
            {
                minDistSqr = distSqr;
                location = ml;
            }
        }

        return location;
    }

    /**
     * Provides access to the footprint node of the scene.
     *
     * @return FootprintNode
     */
    public final FootprintNode getFootPrintNode()
    {
        return footPrintNode;
    }

    /**
     * Returns the global to scene transformation of the scene.
     *
     * @return the global to scene transformation
     */
    public final Transform3D getGlobalToScene()
    {
        // This returns the live transform, not a copy, so changing it alters the scene's own
        // mapping.
        return globalToScene;
    }

    /**
     * Copies the currently highlighted components into the given collection.
     *
     * @param highlighting collection to copy highlighted components to
     */
    public final void getHighlighted(Collection<IComponent> highlighting)
    {
        synchronized (highlighted)
        {
            // The copy is made under the lock so that callers can iterate over their own
            // collection without racing highlight or reset.
            highlighting.addAll(highlighted);
        }
    }

    /**
     * Returns a material info object for the given component.
     *
     * @param component component for which to get material info
     * @return material info belonging to given component
     */
    public final MaterialInfo getMaterialInfo(IComponent component)
    {
        return modelTree.getMaterialInfo(component);
    }

    /**
     * Returns the modelClipNode.
     *
     * @return modelClipNode
     */
    public final ModelClipNode getModelClipNode()
    {
        return modelClipNode;
    }

    /**
     * Returns the model locations for this scene model.
     *
     * @return locations
     */
    public final ModelLocation[] getModelLocations()
    {
        return modelTree.getLocations();
    }

    /**
     * Returns estimated scene volume effectively calculating the bounding box volume of the scene
     * and returns the result in cubic meters.
     *
     * @return estimated scene volume in cubic meters
     */
    public final double getVolume()
    {
        ModelLocation[] modelLocations = getModelLocations();
        double volume = 0;
        if (modelLocations.length > 0)
        {
            // Only the first location's box is used. The factor 1E-9 converts cubic millimetres to
            // cubic metres (1 m = 1000 mm, so 1 m³ = 1E9 mm³). For example, a 10000 × 5000 × 3000
            // box is 1.5E11 mm³, which gives 150 m³. With no locations the volume is 0.
            volume = modelLocations[0].getBox().getVolume() * 1E-9d;
        }
        return volume;
    }

    /**
     * Returns Model Tree
     * @return ModelTree
     */

    public ModelTree getModelTree()
    {
        return modelTree;
    }

    /**
     * Provides access to the model navigation map node of the scene.
     *
     * @return NavigationMap
     */
    public final NavigationMap getNavigationMap()
    {
        return navigationMap;
    }

    /**
     * Returns an iterator providing access to the polygon coordinates points of the given component's presentation.
     * <strong>Do not store the iterator beyond the scope of the method since the data will
     * become stale.</strong>
     *
     * @param component component for which the points are wanted
     * @return a point iterator for the specified component
     */
    public final PointIterator getPointIterator(IComponent component)
    {
        return modelTree.getPointIterator(component);
    }

    /**
     * Returns a list of points from the model
     * @param component
     * @param transform - if we do not want to return the points on top of each polygon but in some other location,
     *                  we can transform the points with the transformation matrix.
     * @return
     */
    public List<Point> getPoints(IComponent component, Transform3D transform)
    {
        PointIterator it = Java3dPlugin.getInstance().getSceneModel().getPointIterator(component);
        Point nextPoint = null;
        // it.size() is only a capacity hint. Each point is copied into a fresh Point, so the list
        // stays valid after the iterator's data changes.
        List<Point> pointList = new ArrayList<Point>(it.size());
        while (it.hasNext())
        {
            nextPoint = new Point();
            it.next(nextPoint);
            pointList.add(nextPoint);
            if (transform != null)
            {
                // The point is transformed after it is added. This is fine because the list holds
                // the same object. A null transform leaves the points as the iterator returned
                // them.
                transform.transform(nextPoint);
            }
        }
        return pointList;
    }

    /**
     * Returns the scene to global transformation of the scene.
     *
     * @return the scene to global transformation
     */
    public final Transform3D getSceneToGlobal()
    {
        // This returns the live transform, not a copy. Changing it also leaves globalToScene no
        // longer its inverse.
        return sceneToGlobal;
    }

    /**
     * Returns the local to scene transformation for the geometric model associated to the given
     * component. The model is assumed to be created with respect to some local coordinate system,
     * for which the transformation to this scene model's absolute coordinate system is given by the
     * returned matrix.
     *
     * @param component component the transformation of which is requested
     * @return local to scene transformation
     */
    public final Transform3D getTransform(IComponent component)
    {
        return modelTree.getTransform(component);
    }

    /**
     * Returns an iterator providing access to all the triangular faces of the given component's presentation.
     * <strong>Do not store the iterator beyond the scope of the method since the data will
     * become stale.</strong>
     *
     * @param component component for which to get triangles
     * @return a triangle iterator for the specified component
     */
    public final TriangleIterator getTriangleIterator(IComponent component)
    {
        return modelTree.getTriangleIterator(component);
    }

    /**
     * Collects all visible components to the given collection, from the model tree and
     * from the drawing node.
     *
     * @param components collection to fill up with Components
     * @param clear flag to clear collection first
     */
    public final void getVisible(Collection<IComponent> components, boolean clear)
    {
        // Both sources receive the same clear flag, and their results are gathered into one
        // collection.
        modelTree.getVisible(components, clear);
        drawingNode.getVisible(components, clear);
    }

    /**
     * Returns the visualization entities that exist in the scene. This method will return all
     * geometries present in the scene.
     *
     * @param visualizationEntities collection that will be populated with entities
     */
    public abstract void getVisualizationEntities(Collection<VisualizationEntity> visualizationEntities);

    /**
     * Highlights the given collection of components with the given color. The highlighting is only
     * visual, i.e. is not stored into the components themselves.
     *
     * @param components collection of components to highlight
     * @param color color for highlighting
     */
    public final void highlight(Collection<? extends IComponent> components, Color3f color)
    {
        // Both highlight overloads build the same material. The component is recorded so that
        // resetHighlighted can restore it later.
        MaterialInfo material = new MaterialInfo(color.x, color.y, color.z, 0.0f, 0.5f);
        modelTree.setMaterialInfo(components, material);
        synchronized (highlighted)
        {
            highlighted.addAll(components);
        }
        renderOnce();
    }

    /**
     * Highlights the given component with the given color. The highlighting is only visual, i.e. is
     * not stored into the component itself.
     *
     * @param component component to highlight
     * @param color color for highlighting
     */
    public final void highlight(IComponent component, Color3f color)
    {
        MaterialInfo material = new MaterialInfo(color.x, color.y, color.z, 0.0f, 0.5f);
        modelTree.setMaterialInfo(component, material);
        synchronized (highlighted)
        {
            highlighted.add(component);
        }
        renderOnce();
    }

    /**
     * Checks the visibility status of a component.
     *
     * @param component component for which to check visibility
     * @return visibility status
     */
    public final boolean isVisible(IComponent component)
    {
        return modelTree.isVisible(component);
    }

    /**
     * Removes geometric model related to given item.
     *
     * @param component item to remove
     */
    public final void removePresentation(IComponent component)
    {
        modelTree.removePresentation(component);

        // Clear highlighted components
        synchronized (highlighted)
        {
            // Removing one presentation forgets every highlight, not just the removed one. The
            // other components keep their highlight colour until reset individually.
            highlighted.clear();
        }
    }

    /**
     * Clears all stored data.
     */
    public void removePresentations()
    {
        // The tree is cleared first and temporary visualizations next. The nodes are then reset
        // and all clips disabled, and a single render follows at the end.
        modelTree.clear();
        clearTemporaryVisualization();
        // Reset FootprintNode
        getFootPrintNode().reset();
        // Clear NavigationMap data
        navigationMap.reset();
        // Disable modelclipNode
        modelClipNode.disableAllClips();

        renderOnce();
    }

    /**
     * Removes the temporary visualization based on the provided identifier.
     * 
     * @param visualizationIdentifier The identifier for which entities should be removed.
     */
    public abstract void removeTemporaryVisualization(Object visualizationIdentifier);
    
    /**
     * Removes the temporary visualization based on the provided pattern.
     * 
     * @param visualizationIdentifierPattern The pattern for which entities should be removed.
     */
    public abstract void removeTemporaryVisualizationWithPattern(String visualizationIdentifierPattern);
    

    /**
     * Resets all currently highlighted components' appearance to the default from
     * their components.
     */
    public final void resetHighlighted()
    {
        synchronized (highlighted)
        {
            // Every recorded component is reset while the lock is held, so a concurrent highlight
            // cannot add entries that the clear below would drop without resetting.
            for (IComponent component : highlighted)
            {
                modelTree.resetAppearance(component);
            }

            highlighted.clear();
            renderOnce();
        }
    }

    /**
     * Searches the contents of the geometry model for Components whose bounding box is contained by
     * or touching the query bounding box. The given entityFilter defines what kinds of Components
     * to include in the search.
     *
     * @param lowerBound lower bound of the searched axis-aligned bounding box
     * @param upperBound upper bound of the searched axis-aligned bounding box
     * @param filter    entity type filter to indicate which type of entities the search should be filtered with
     * @param entities collection for the found entities
     */
    public final void search(Tuple3d lowerBound, Tuple3d upperBound, EntityFilter filter, Collection<? extends IComponent> entities)
    {
        modelTree.search(lowerBound, upperBound, filter, entities);
    }

    /**
     * Searches the stuff crossed by given ray
     *
     * @param ray        ray in question
     * @param filter    entity type filter to indicate which type of entities the search should be filtered with
     * @param components set of found components
     */
    public final void searchRay(Ray3d ray, EntityFilter filter, Collection<IComponent> components)
    {
        modelTree.searchRay(ray, filter, components);
    }

    /**
     * Searches the stuff crossed by given line
     *
     * @param line          line segment in question
     * @param filter        entity type filter to indicate which type of entities the search should be filtered with
     * @param components    set of found components
     */
    public final void searchLine(Line3d line, EntityFilter filter, Collection<IComponent> components)
    {
        modelTree.searchLine(line, filter, components);
    }

    /**
     * Sets the visibility status of all the geometric models.
     *
     * @param visible   new visibility status
     */
    public final void setAllVisible(boolean visible)
    {
        modelTree.setAllVisible(visible);

        renderOnce();
    }

    /**
     * Sets rendering appearance mode.
     *
     * @param appearance mode of appearance (polygon mode)
     */
    public abstract void setAppearanceMode(Java3dPlugin.PolygonMode appearance);

    /**
     * Sets backface culling of the scene.
     *
     * @param enabled culling
     */
    public abstract void setBackFaceCulling(boolean enabled);

    public abstract void setBackFaceNormalFlip(boolean enabled);

    /**
     * Sets background gradient
     *
     * @param topColor    background top color
     * @param bottomColor background bottom color
     */
    public void setBackgroundGradient(Color topColor, Color bottomColor)
    {
        // Only the stored colours change here. Nothing is re-rendered, so the new gradient shows
        // on the next render.
        backgroundTopColor = topColor;
        backgroundBottomColor = bottomColor;
    }

    /**
     * Gets background top color
     *
     * @return background top color
     */
    public Color getBackgroundTopColor()
    {
        return backgroundTopColor;
    }

    /**
     * Gets bottom color
     *
     * @return background bottom color
     */
    public Color getBackgroundBottomColor()
    {
        return backgroundBottomColor;
    }

    /**
     * Sets the number of directional light sources.
     *
     * @param directionalLight mode of directional light
     */
    public abstract void setDirectionalLight(Java3dPlugin.LightMode directionalLight);

    /**
     * Sets intensity of light on 3D Canvas.
     *
     * @param intensity intensity of light
     */
    public abstract void setLightIntensity(float intensity);

    /**
     * Sets a material info object to be valid for all the given components. The information is not
     * stored into the components.
     *
     * @param components collection of components for which to set material info
     * @param materialInfo material information to be set
     */
    public final void setMaterialInfo(Collection<? extends IComponent> components, MaterialInfo materialInfo)
    {
        modelTree.setMaterialInfo(components, materialInfo);

        renderOnce();
    }

    /**
     * Sets a material info object to be valid for a given component.
     *
     * @param component component for which to set material info
     * @param material material information to be set
     */
    public final void setMaterialInfo(IComponent component, MaterialInfo material)
    {
        modelTree.setMaterialInfo(component, material);

        renderOnce();
    }

    /**
     * Sets a material info object to be valid for a given component.
     * Does not render the scene after the change. Intended for use when
     * multiple changes to the model are done and rendering is done only
     * after all the changes are complete.
     *
     * @param component component for which to set material info
     * @param material material information to be set
     */
    public final void setMaterialInfoNoRender(IComponent component, MaterialInfo material)
    {
        // Callers must call renderOnce after the last change in a batch, or the change stays
        // invisible until something else renders.
        modelTree.setMaterialInfo(component, material);
    }

    /**
     * Resets the material info of the given component to what the component defines it to be.
     *
     * @param component component the color of which to reset
     */
    public final void resetMaterialInfo(IComponent component)
    {
        modelTree.resetAppearance(component);

        renderOnce();
    }

    /**
     * Resets the material info of the given component to what the component defines it to be.
     * Does not update the scene after the change. Intended for use when multiple
     * changes to the model are done and rendering is done only after all the changes are complete.
     *
     * @param component component the color of which to reset
     */
    public final void resetMaterialInfoNoRender(IComponent component)
    {
        // As with the other NoRender variants, the caller is responsible for triggering a render
        // afterwards.
        modelTree.resetAppearance(component);
    }

    /**
     * Enables or disables specular coloring.
     *
     * @param specularEnabled enabled if true, disabled if false
     */
    public abstract void setSpecularEnabled(boolean specularEnabled);

    /**
     * Sets the visibility status of the geometric models related to the given
     * collection of entities.
     *
     * @param components
     *            collection of components to add to visible components.
     * @param visible
     *            new visibility status
     */
    public final void setVisible(Collection<? extends IComponent> components, boolean visible)
    {
        modelTree.setVisible(components, visible);

        renderOnce();
    }

    public final void setVisibleNoRender(Collection<? extends IComponent> components, boolean visible)
    {
        // No render is triggered; callers batching visibility changes must call renderOnce
        // themselves.
        modelTree.setVisible(components, visible);
    }

    /**
     * Sets the visibility status of the geometric model related to the given entity.
     *
     * @param component item to set visible/not visible
     * @param visible new visibility status
     */
    public final void setVisible(IComponent component, boolean visible)
    {
        modelTree.setVisible(component, visible);

        renderOnce();
    }

    /**
     * Sets the visibility status of the geometric model related to the given entity.
     */
    public final void setVisibleNoRender(IComponent component, boolean visible)
    {
        // No render is triggered; callers batching visibility changes must call renderOnce
        // themselves.
        modelTree.setVisible(component, visible);
    }

    
    /**
     * Populates a collection with components that are considered to be picked between given pixels.
     * @param pointX1     X value of first point
     * @param pointY1     Y value of the first point
     * @param pointX2     X value of second point
     * @param pointY2     Y value of second point
     * @param partialPick defines wheter partial picks are acceptable, true = acceptable, false = only components inside the pick box or plane accepted
     * @param found       collection to populate
     */
    @Override
    public void getPickedComponents(int pointX1, int pointY1, int pointX2, int pointY2, boolean partialPick, 
                                    Collection<IComponent> found)
    {
        // Create pick area planes
        ClipPlane[] pPlanes = createPickPlanes(pointX1, pointY1, pointX2, pointY2);
        ArrayList<IComponent> tmpComponents;
        
        // Construct temporary collection to store found components
        tmpComponents = new ArrayList<IComponent>(512);
        
        // Get all visible components
        getVisible(tmpComponents, true);
        
        // Check all components if wanted components are inside of valid area
        for (IComponent visibleComponent : tmpComponents)
        {
            // ignore components that are clipped by cutplane(hidden geometry)
            if( getModelClipNode().isClippedComponent( visibleComponent ) )
            {
            	// Geometry hidden by a cut plane must never be picked, even when its bounds fall
            	// inside the pick area.
            	continue;
            }
            
            // A partial pick accepts components that are fully or partly inside the planes.
            // Otherwise only components entirely inside are added.
            if (partialPick)
            {
                ClipPlane.Side s = ClipUtils.getClipState(visibleComponent, pPlanes);
                if (s == ClipPlane.Side.Inside || s == ClipPlane.Side.PartiallyInside)
                {
                    found.add(visibleComponent);
                }
            }
            else if (ClipUtils.isInside(visibleComponent, pPlanes))
            {
                found.add(visibleComponent);
            }
        }
    }

    /**
     * Creates four clip planes to represent given pick canvas region.
     *
     * @param pointX1 X value of first point
     * @param pointY1 Y value of first point
     * @param pointX2 X value of second point
     * @param pointY2 Y value of second point
     * @return created planes (start with left, then right, top and bottom)
     */
    private ClipPlane[] createPickPlanes(int pointX1, int pointY1, int pointX2, int pointY2)
    {
        Camera camera;
        Vector3d upVector = new Vector3d();
        Vector3d leftVector = new Vector3d();
        ClipPlane[] pickPlanes;
        Vector3d normal;
        Vector3d tmp1, tmp2;  // Temporay vectors
        Point3d tmpPoint1, tmpPoint2; // Temporary point
        int i;

        tmp1 = new Vector3d();
        tmp2 = new Vector3d();
        tmpPoint1 = new Point3d();
        tmpPoint2 = new Point3d();
        // Get camera
        camera = Java3dPlugin.getInstance().getCanvasPanel().getCamera();
        camera.getUpVector(upVector);
        camera.getLeftVector(leftVector);

        // Create new planes
        pickPlanes = new ClipPlane[4];
        for (i = 0; i < pickPlanes.length; i++)
        {
            // The name and point are placeholders that every branch below overwrites through set.
            // Enabling is required for the planes to take part in the clip test.
            pickPlanes[i] = new ClipPlane("", new Point());
            pickPlanes[i].setEnabled(true);
        }

        // Orthogonal mode uses parallel planes anchored at the two picked points converted to
        // world space. Point 1 anchors the left and top planes and point 2 the right and bottom
        // planes, so the result depends on which corner is passed first.
        if (camera.isOrthogonalMode())
        {
            camera.convertScreenCoordinates(pointX1, pointY1, tmpPoint1);
            camera.convertScreenCoordinates(pointX2, pointY2, tmpPoint2);

            // Left
            pickPlanes[0].set(tmpPoint1, leftVector);
            //Right
            leftVector.negate();
            pickPlanes[1].set(tmpPoint2, leftVector);
            //Top
            pickPlanes[2].set(tmpPoint1, upVector);
            // Bottom
            upVector.negate();
            pickPlanes[3].set(tmpPoint2, upVector);
        }
        else
        {
            normal = new Vector3d();
            tmpPoint1 = new Point3d();
            tmpPoint2 = new Point3d();
            // Point3d is in fact camera eye position
            camera.getPosition(tmpPoint1);
            camera.getPickDirection(tmp1, pointX1, pointY1);
            camera.getPickDirection(tmp2, pointX2, pointY2);
            // Left
            normal.cross(upVector, tmp1);
            normal.normalize();
            pickPlanes[0].set(tmpPoint1, normal);
            // Right
            upVector.negate();
            normal.cross(upVector, tmp2);
            normal.normalize();
            pickPlanes[1].set(tmpPoint1, normal);
            // Top
            normal.cross(leftVector, tmp2);
            normal.normalize();
            pickPlanes[2].set(tmpPoint1, normal);
            // Bottom
            leftVector.negate();
            normal.cross(leftVector, tmp1);
            normal.normalize();
            pickPlanes[3].set(tmpPoint1, normal);
        }
        return pickPlanes;
    }
}
