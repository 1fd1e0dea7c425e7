package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Color3f;

/**
 * Actions related to material paints.
 */
@ExtensionInterface
final class MaterialPaintActions
{
    /**
     * The message is looked up through the plugin's getString with the count as its argument, and
     * the result is shown as the status info text.
     */
    private static void showStatusMessage(String message, int changedMaterialCount)
    {
        String statusText = Java3dPlugin.getInstance().getString(message,
            changedMaterialCount);
        Application.getApplication().getStatus().setInfoText(statusText);
    }

    /**
     * Sums the changes over all components and reports the total. An empty collection still shows
     * the status with a count of 0.
     */
    static void applySceneMaterials(Collection<IComponent> components)
    {
        int changedMaterialCount = 0;
        for (IComponent component : components)
        {
            changedMaterialCount += applySceneMaterial(component);
        }

        showStatusMessage("PaintStatus", changedMaterialCount);
    }

    /**
     * Removes paint from the given components.
     *
     * @param components
     *            The components to remove paint from.
     */
    static void removePaint(Collection<IComponent> components)
    {
        RemovePaintTask removePaint = new RemovePaintTask(components);
        // Model materials are changed before the task is passed to visualize, so the count covers
        // only model changes. The canvas colors are reset by the task's own visualize.
        int removedMaterialCount = removePaint.removeAll();
        VisualizationPlugin.getInstance().visualize(removePaint);
        showStatusMessage("RemovePaintStatus", removedMaterialCount);
        // Nothing is flagged when no material actually changed.
        if (removedMaterialCount > 0)
        {
            ProductModelHandlingPlugin.getInstance().setModelModified(false);
        }
    }

    /**
     * Paints given components with the given color.
     *
     * @param components
     *            The components to be painted.
     * @param c
     *            The color to be painted with.
     * @param alpha
     *            The alpha value to be used to determine the transparency.
     */
    static void applyPaint(Collection<IComponent> components, Color c,
        float alpha)
    {
        PaintTask paintTask = new PaintTask(components, c, alpha);
        // Model materials are changed before visualizing, so the count covers only model changes
        // and does not depend on the canvas.
        int changedMaterialCount = paintTask.paintAll();
        VisualizationPlugin.getInstance().visualize(paintTask);
        showStatusMessage("PaintStatus", changedMaterialCount);
        if (changedMaterialCount > 0)
        {
            ProductModelHandlingPlugin.getInstance().setModelModified(false);
        }
    }

    /**
     * Applies the material found in the 3D visualization to the given entity
     * and its sub-components.
     *
     * @param component
     *            The component which serves as a starting point for applying the
     *            materials.
     * @return The number of changed materials.
     */
    private static int applySceneMaterial(IComponent component)
    {
        // Every traversal in this class follows the same rule. An entity with geometry is changed
        // only when its presentation type is 0. An entity without geometry is not changed itself,
        // and each of its decomposition children is visited instead. Components that are not
        // SEntity are skipped and count 0.
        int changedMaterialCount = 0;
        if (component instanceof SEntity)
        {
            SEntity entity = (SEntity)component;
            GEntity geometricEntity = entity.getGeometry();
            if (geometricEntity != null)
            {
                if (geometricEntity.getPresentationType() == GEntity.VISIBLE)
                {
                    MaterialInfo sceneMaterialInfo =
                        Java3dPlugin.getInstance().getSceneModel().getMaterialInfo(
                            component);
                    MaterialInfo currentMaterialInfo =
                        geometricEntity.material.getValue();
                    // A null scene material, or one equal to the current material, leaves the
                    // geometry untouched and uncounted.
                    if (sceneMaterialInfo != null
                        && !sceneMaterialInfo.equals(currentMaterialInfo))
                    {
                        geometricEntity.material.setValue(sceneMaterialInfo,
                            true);
                        ++changedMaterialCount;
                    }
                }
            }
            else
            {
                Iterator<?> dIter = entity.getRelated(
                    SDecomposes.class, true, SEntity.class).iterator();
                while (dIter.hasNext())
                {
                    SEntity sub_entity = (SEntity)dIter.next();
                    changedMaterialCount += applySceneMaterial(sub_entity);
                }
            }
        }

        // This check runs at every recursion level, so a change in a nested child also triggers it
        // once for each ancestor that returns a positive count.
        if (changedMaterialCount > 0)
        {
            ProductModelHandlingPlugin.getInstance().setModelModified(false);
        }

        return changedMaterialCount;
    }

    /**
     * Painting happens in two passes over the same traversal. paintAll changes model materials and
     * returns the count, and visualize colors the same entities on the canvas.
     */
    private static final class PaintTask extends VisualizationTask
    {
        private final Collection<IComponent> components;
        private final Color3f color;
        private final float opacity;
        private final MaterialInfo material;

        /**
         * @param components
         *            The IComponent list to be painted.
         * @param color
         *            The color for painting.
         * @param opacity
         *            The opacity value.
         */
        private PaintTask(Collection<IComponent> components, Color color,
            float opacity)
        {
            this.components = components;
            this.color = new Color3f(color);
            this.opacity = opacity;
            // The material is built once from the converted color and opacity, and each geometry's
            // current material is compared against it.
            this.material = new MaterialInfo(this.color, opacity);
        }

        /**
         * Paints the components recursively to the visualization canvas.
         *
         * @param vi
         *            The visualization canvas for the components to be painted.
         */
        @Override
        public void visualize(VisualizationInterface vi)
        {
            // Resets the highlighting.
            vi.resetHighlighted();

            // Paints the components to the canvas.
            for (IComponent component : components)
            {
                // Components that are not SEntity are not colored, which matches paintAll.
                if (component instanceof SEntity)
                {
                    paintEntityView(vi, (SEntity)component);
                }
            }
        }

        /**
         * Paints the geometry or the children of the SEntity recursively to the
         * visualization canvas for entities.
         *
         * @param vi
         *            The visualization canvas for the components to be painted.
         * @param entity
         *            The IComponent entity to be painted.
         */
        private void paintEntityView(VisualizationInterface vi, SEntity entity)
        {
            GEntity geometryToBePainted = entity.getGeometry();
            if (geometryToBePainted != null)
            {
                if (geometryToBePainted.getPresentationType() == GEntity.VISIBLE)
                {
                    vi.setColor(entity, color, opacity);
                }
            }
            else
            {
                Iterator<?> dIter = entity.getRelated(
                    SDecomposes.class, true, SEntity.class).iterator();
                while (dIter.hasNext())
                {
                    SEntity sub_entity = (SEntity)dIter.next();
                    paintEntityView(vi, sub_entity);
                }
            }
        }

        /**
         * Paints the given components with the color specified with the
         * constructor.
         *
         * @return The number of changed materials.
         */
        public int paintAll()
        {
            int changedMaterialCount = 0;
            for (IComponent component : components)
            {
                if (component instanceof SEntity)
                {
                    changedMaterialCount +=
                        paintEntityMaterial((SEntity)component);
                }
            }
            return changedMaterialCount;
        }

        /**
         * Paints the geometry or the children of the SEntity, if colors have
         * changed.
         *
         * @param entity
         *            The entity to be painted.
         * @return The number of changed materials.
         */
        private int paintEntityMaterial(SEntity entity)
        {
            int changedMaterialCount = 0;
            GEntity geometryToBePainted = entity.getGeometry();
            if (geometryToBePainted != null)
            {
                if (geometryToBePainted.getPresentationType() == GEntity.VISIBLE)
                {
                    MaterialInfo currentMaterialInfo =
                        geometryToBePainted.material.getValue();
                    // A geometry whose material already equals the requested one is not counted,
                    // so repainting with the same color and alpha gives 0.
                    if (!material.equals(currentMaterialInfo))
                    {
                        ++changedMaterialCount;
                        geometryToBePainted.material.setValue(material, true);
                    }
                }
            }
            else
            {
                Iterator<?> dIter = entity.getRelated(
                    SDecomposes.class, true, SEntity.class).iterator();
                while (dIter.hasNext())
                {
                    SEntity sub_entity = (SEntity)dIter.next();
                    changedMaterialCount += paintEntityMaterial(sub_entity);
                }
            }
            return changedMaterialCount;
        }
    }

    /**
     * Mirrors PaintTask. removeAll clears model materials and counts the real changes, and
     * visualize resets the canvas colors of the same entities.
     */
    private static final class RemovePaintTask extends VisualizationTask
    {
        private final Collection<IComponent> components;

        private RemovePaintTask(Collection<IComponent> components)
        {
            this.components = components;
        }

        @Override
        public void visualize(VisualizationInterface vi)
        {
            // Resets the highlighting.
            vi.resetHighlighted();

            // Resets the colors of the components on the canvas.
            for (IComponent component : components)
            {
                if (component instanceof SEntity)
                {
                    resetEntityColor(vi, (SEntity)component);
                }
            }
        }

        /**
         * Resets the color given to the entity in the visualization.
         *
         * @param entity
         *            The SEntity entity to be reset.
         */
        private void resetEntityColor(VisualizationInterface vi, SEntity entity)
        {
            GEntity geometryToBeResetted = entity.getGeometry();
            if (geometryToBeResetted != null)
            {
                if (geometryToBeResetted.getPresentationType() == GEntity.VISIBLE)
                {
                    // Only geometries with presentation type 0 have their canvas color reset,
                    // matching the geometries removeEntityPaint changes.
                    vi.resetColor(entity);
                }
            }
            else
            {
                Iterator<?> dIter = entity.getRelated(
                    SDecomposes.class, true, SEntity.class).iterator();
                while (dIter.hasNext())
                {
                    SEntity sub_entity = (SEntity)dIter.next();
                    resetEntityColor(vi, sub_entity);
                }
            }
        }

        /**
         * Removes the paint from the components.
         *
         * @return The number of changed materials.
         */
        private int removeAll()
        {
            int changedMaterialCount = 0;
            for (IComponent component : components)
            {
                if (component instanceof SEntity)
                {
                    changedMaterialCount +=
                        removeEntityPaint((SEntity)component);
                }
            }

            return changedMaterialCount;
        }

        /**
         * Removes the paint from the specified entity.
         *
         * @param entity
         *            The entity to remove the material from.
         * @return The number of changed materials.
         */
        private int removeEntityPaint(SEntity entity)
        {
            int changedMaterialCount = 0;
            GEntity geometricEntity = entity.getGeometry();
            if (geometricEntity != null)
            {
                if (geometricEntity.getPresentationType() == GEntity.VISIBLE)
                {
                    MaterialInfo currentMaterialInfo =
                        geometricEntity.material.getValue();
                    // The current material must be read before removeValue; otherwise both reads
                    // would see the state after removal.
                    geometricEntity.material.removeValue();
                    MaterialInfo newMaterialInfo =
                        geometricEntity.material.getValue();
                    // Paint counts as removed only when the material read back after removeValue
                    // differs from the one read before, so clearing an unpainted geometry adds
                    // nothing to the count.
                    if (!currentMaterialInfo.equals(newMaterialInfo))
                    {
                        ++changedMaterialCount;
                    }
                }
            }
            else
            {
                Iterator<?> dIter = entity.getRelated(
                    SDecomposes.class, true, SEntity.class).iterator();
                while (dIter.hasNext())
                {
                    SEntity sub_entity = (SEntity)dIter.next();
                    changedMaterialCount += removeEntityPaint(sub_entity);
                }
            }

            return changedMaterialCount;
        }
    }
}
