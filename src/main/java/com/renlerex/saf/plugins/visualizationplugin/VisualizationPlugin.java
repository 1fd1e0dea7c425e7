package com.renlerex.saf.plugins.visualizationplugin;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateChangedEvent;
import com.renlerex.saf.plugins.modelhandling.ModelHandlingPluginStateEventTypes;
import com.renlerex.saf.plugins.visualizationplugin.entities.VisualizationEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Hands out the visualizer of the 3D view, runs visualizations through it and captures the
 * current view as a {@link Visualization}. The filter caches of the stored visualizations are
 * cleared when a model changes or closes.
 */
@ExtensionInterface
public final class VisualizationPlugin extends DefaultPlugIn
{
    private static VisualizationPlugin instance = null;

    private final Java3dVisualizer visualizer = new Java3dVisualizer();

    public static synchronized VisualizationPlugin getInstance()
    {
        if (instance == null)
        {
            instance = new VisualizationPlugin();
        }
        return instance;
    }

    private VisualizationPlugin()
    {
    }

    /**
     * Returns the visualizer of the 3D view.
     */
    public VisualizerInterface getVisualizer()
    {
        return visualizer;
    }

    /**
     * Runs the visualizable, a task or a stored visualization, in the 3D view.
     */
    public void visualize(Visualizable visualizable)
    {
        visualizer.visualize(visualizable);
    }

    /**
     * Adds the entity to the temporary visualizations of the 3D view.
     */
    public void visualize(VisualizationEntity entity)
    {
        visualizer.visualize(entity);
    }

    /**
     * Captures what the 3D view shows now: the visible components with their materials, the clip
     * planes, the visible footprint levels and the temporary visualization entities.
     *
     * @param model the model of the issue the view is captured for; the 3D view draws the
     *            components of the building model, which are all kept
     * @return a new visualization
     */
    public Visualization createVisualization(Model model)
    {
        Visualization visualization = new Visualization();
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        if (sceneModel == null)
        {
            return visualization;
        }
        Collection<IComponent> visible = new ArrayList<IComponent>();
        sceneModel.getVisible(visible, true);
        HashMap<SEntity, MaterialInfo> materials = new HashMap<SEntity, MaterialInfo>();
        for (IComponent component : visible)
        {
            if (component instanceof SEntity)
            {
                materials.put((SEntity) component, sceneModel.getMaterialInfo(component));
            }
        }
        visualization.addVisualizationVCs(materials);

        ArrayList<ClipPlane> planes = new ArrayList<ClipPlane>();
        sceneModel.getModelClipNode().getPlanes(planes, true);
        visualization.addClipPlanes(planes);
        visualization.setHideClipPlanes(!sceneModel.getModelClipNode().isPlanesVisible());

        if (sceneModel.getFootPrintNode().isVisible())
        {
            ArrayList<Double> levels = new ArrayList<Double>();
            sceneModel.getFootPrintNode().getLevels(true, levels);
            visualization.addFootprintLevels(levels);
        }

        ArrayList<VisualizationEntity> entities = new ArrayList<VisualizationEntity>();
        sceneModel.getVisualizationEntities(entities);
        visualization.addVisualizationEntities(entities);
        return visualization;
    }

    @Override
    public ResourceBundle initResources(Locale locale)
    {
        // This plugin has no texts of its own.
        return null;
    }

    @Override
    public void update(PluginStateChangedEvent event)
    {
        if (event instanceof ModelHandlingPluginStateChangedEvent)
        {
            Object type = ((ModelHandlingPluginStateChangedEvent) event).getType();
            if (type == ModelHandlingPluginStateEventTypes.MODEL_CLOSED
                    || type == ModelHandlingPluginStateEventTypes.MODEL_MODIFIED)
            {
                clearCaches();
            }
        }
    }

    @Override
    public void exit()
    {
        clearCaches();
    }

    private void clearCaches()
    {
        visualizer.resetCaches();
        ContainerFilter.clearCache();
        BuildingStoreyFilter.removeStaleFilters();
        SystemFilter.clearCache();
        LayerFilter.clearCache();
    }
}
