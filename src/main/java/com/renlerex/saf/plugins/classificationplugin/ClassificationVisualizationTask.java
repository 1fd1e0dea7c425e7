/*
 * Colors model entities in a visualization interface, in one of two modes set by the constructor.
 * In one mode each entity is handed to its classification's visualize method. In the other, each
 * group of entities gets an explicit material through the static visualize method. That method
 * draws a space as an area in the material's color at its bounds' z, recurses into the contents of
 * classifiable container classes, and recolors any other entity, or resets its color when no
 * material is given. The views can be cleared and hidden before drawing.
 */
package com.renlerex.saf.plugins.classificationplugin;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.layoutplugin.ImmutableArea;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedSet;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Visualization task for the classification of the given entities or entities by material.
 *
 *
 */
@ExtensionInterface
public class ClassificationVisualizationTask extends VisualizationTask {

    /**
     * Set only by the first constructor. It is null in material mode.
     */
    private final Classification classification;
    private final Collection<? extends Entity> entities;
    private final Map<MaterialInfo, Collection<SEntity>> entitiesByMaterial;
    private final boolean clearBeforeVisualize;
    /**
     * Holds the exact classes from BuildingIndustryDomains. Since lookups use getClass(),
     * subclasses don't match.
     */
    private static final HashSet<Class<? extends Entity>> CLASSIFIABLE_CONTAINER_CLASSES;

    static {
        CLASSIFIABLE_CONTAINER_CLASSES = new HashSet<Class<? extends Entity>>();
        for (Class c : BuildingIndustryDomains.getClassifiableContainerClasses()) {
            CLASSIFIABLE_CONTAINER_CLASSES.add(c);
        }
    }

    public ClassificationVisualizationTask(Classification classification,
            Collection<? extends Entity> entities, boolean clearBeforeVisualize) {
        this.classification = classification;
        this.entities = entities;
        this.entitiesByMaterial = null;
        this.clearBeforeVisualize = clearBeforeVisualize;
    }

    public ClassificationVisualizationTask(
            Map<MaterialInfo, Collection<SEntity>> entitiesByMaterial, boolean clearBeforeVisualize) {
        this.classification = null;
        this.entities = null;
        this.entitiesByMaterial = entitiesByMaterial;
        this.clearBeforeVisualize = clearBeforeVisualize;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renlerex.saf.plugins.visualizationplugin.VisualizationTask#visualize(com.renlerex.saf.plugins
     * .visualizationplugin.VisualizationInterface)
     */
    @Override
    public void visualize(VisualizationInterface vi) {
        // Hides everything first, so only the entities handled below are shown again.
        if (this.clearBeforeVisualize) {
            vi.clearVisualizations();
            vi.setVisible(false);
            vi.setFootprintsVisible(false);
        }
        // The entity list takes precedence. In that constructor the material map is null, so an
        // empty list draws nothing beyond the optional clearing.
        if (this.entities != null && !this.entities.isEmpty()) {
            vi.setFootprintsVisible(this.entities, true);
            for (Entity entity : this.entities) {
                this.classification.visualize(entity, vi);
            }
        }
        else if (this.entitiesByMaterial != null) {
            for (MaterialInfo material : this.entitiesByMaterial.keySet()) {
                Collection<SEntity> entities = this.entitiesByMaterial.get(material);
                // Shows the group's footprints, then applies the same material to each entity in
                // it.
                vi.setFootprintsVisible(entities, true);
                for (SEntity entity : entities) {
                    visualize(entity, material, vi);
                }
            }
        }
    }

    public static void visualize(Entity entity, MaterialInfo material, VisualizationInterface vi) {
        // Within a space, a null material means the space's own material is used.
        if (entity instanceof SSpace) {
            SSpace space = (SSpace) entity;
            ImmutableArea area = LayoutPlugin.getArea(entity);
            Point3d bounds = new Point3d();
            // Fills the bounds. Only its z value is used, as the height at which the area is
            // added.
            ModelSearchTreePlugin.getInstance().getBounds(entity, bounds, null);

            if (material == null) {
                material = space.getMaterialInfo();
            }

            Color3f color = new Color3f();
            color.set(material.red, material.green, material.blue);
            vi.setColor(color);
            vi.setTransparency(material.transparency);
            vi.addArea(entity, area, bounds.z);
        }
        else if (isClassifiableContainer(entity)) {
            // The material, null or not, is passed through unchanged to the contents.
            visualizeRelated(entity, material, vi);
        }
        else // If material is null, we have to reset entities to their own color
        {
            // With no material, the entity gets its own color back and is made visible again.
            if (material == null) {
                vi.resetColor(entity);
                vi.setVisible(entity, true);
            }
            else {
                Color3f color = new Color3f();
                color.set(material.red, material.green, material.blue);
                vi.setColor(entity, color, material.transparency);
            }
        }
    }

    private static void visualizeRelated(Entity entity, MaterialInfo material,
            VisualizationInterface vi) {
        // Contents come from SContains relations first. Groups relations are used only when none
        // are found.
        SortedSet<SEntity> subObjects =
            entity.getRelated(SContains.class, true, SEntity.class, Integer.MAX_VALUE);

        if (subObjects.isEmpty()) {
            subObjects = entity.getRelated(Groups.class, true, SEntity.class, Integer.MAX_VALUE);
        }

        for (SEntity subObject : subObjects) {
            // Each child goes back through visualize, so nested spaces and containers are handled
            // recursively.
            visualize(subObject, material, vi);
        }

    }

    private static boolean isClassifiableContainer(Entity entity) {
        return CLASSIFIABLE_CONTAINER_CLASSES.contains(entity.getClass());
    }
}
