/*
 * Adapts calls on the public Visualization API onto a plugin visualization object held for the
 * instance's lifetime. Items, entities, footprint levels and section planes are each converted to
 * the plugin's types and passed on in one batch call. Single-item methods wrap their argument in a
 * one-element list and delegate to the collection form.
 */
package com.renlerex.smc.api.impl.visualization;

import com.renlerex.geometry.primitive3d.AABB3d;
import com.renlerex.geometry.primitive3d.Plane;
import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.ClipPlane;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.smc.api.model.Entity;
import com.renlerex.smc.api.rendering.ARGBColor;
import com.renlerex.smc.api.visualization.Visualization;
import com.renlerex.smc.api.visualization.VisualizationItem;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

@ExtensionInterface
public class SMCVisualization
    implements Visualization
{
    /**
     * Every method ends in a call on this object; it is set once in the constructor and never
     * replaced.
     */
    private final com.renlerex.saf.plugins.visualizationplugin.Visualization pluginVisualization;

    public SMCVisualization( com.renlerex.saf.plugins.visualizationplugin.Visualization pluginVisualization )
    {
        this.pluginVisualization = pluginVisualization;
    }

    @Override
    public void addVisualizationItem( VisualizationItem item )
    {
        pluginVisualization.addVisualizationEntity( VisualizationItemConverter.convertVisualizationItem( item ) );
    }

    @Override
    public void addVisualizationItems( Collection<VisualizationItem> items )
    {
        // The whole collection is converted in one step and handed over as a single batch rather
        // than item by item.
        pluginVisualization.addVisualizationEntities(
            VisualizationItemConverter.toVisualizationEntities( items ) );
    }

    @Override
    public void addEntity( Entity item, double transparency )
    {
        // A null item becomes a one-element list holding null, which fails the SEntity check
        // below, so nothing is added.
        addEntities( Arrays.asList( item ), transparency );
    }

    @Override
    public void addEntities( Collection<Entity> items, double transparency )
    {
        HashMap<SEntity, MaterialInfo> visualizationEntities = new HashMap<>();
        for ( Entity item : items )
        {
            // Entities that are not SEntity instances are skipped without notice, since only
            // SEntity supplies material info here.
            if ( item instanceof SEntity )
            {
                SEntity sItem = (SEntity)item;
                // Each entity gets its own material built from the transparency narrowed to float;
                // an entity passed twice keeps the later map entry.
                visualizationEntities.put( sItem, sItem.getMaterialInfo( (float)transparency ) );
            }
        }

        // An empty map, from empty input or from input with no SEntity items, skips the plugin
        // call entirely.
        if ( !visualizationEntities.isEmpty() )
        {
            pluginVisualization.addVisualizationVCs( visualizationEntities );
        }
    }

    @Override
    public void addEntityWithColor( Entity item, ARGBColor color )
    {
        addEntitiesWithColor( Arrays.asList( item ), color );
    }

    @Override
    public void addEntitiesWithColor( Collection<? extends Entity> items, ARGBColor color )
    {
        // One MaterialInfo, built from the packed ARGB value, is shared by every entity in this
        // call.
        MaterialInfo itemStyle = new MaterialInfo( color.getARGB() );
        HashMap<SEntity, MaterialInfo> visualizationEntities = new HashMap<>();
        for ( Entity item : items )
        {
            if ( item instanceof SEntity )
            {
                visualizationEntities.put( (SEntity)item, itemStyle );
            }
        }

        if ( !visualizationEntities.isEmpty() )
        {
            pluginVisualization.addVisualizationVCs( visualizationEntities );
        }
    }

    @Override
    public void addFootprints( double lowerBound, double upperBound )
    {
        ArrayList<Double> levels = new ArrayList<>();

        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        // Levels from both flag settings of the footprint node are collected into the same list
        // before filtering.
        sceneModel.getFootPrintNode().getLevels( false, levels );
        sceneModel.getFootPrintNode().getLevels( true, levels );

        // Keep only the levels within the inclusive range
        ArrayList<Double> filteredLevels = new ArrayList<>();
        for ( Double level : levels )
        {
            // Both bounds are inclusive: with bounds 0 and 3, levels 0, 3 and 6 keep 0 and 3. If
            // lowerBound exceeds upperBound nothing passes, and an empty list is still handed to
            // the plugin.
            if ( level >= lowerBound && level <= upperBound )
            {
                filteredLevels.add( level );
            }
        }
        pluginVisualization.addFootprintLevels( filteredLevels );
    }

    @Override
    public void addFootprints( Entity referenceEntity )
    {
        // The footprint range is the vertical (Z) extent of the entity's bounding box as reported
        // by the search service.
        AABB3d bounds = Application.getApplication().getSMC().getSearchService().getBounds( referenceEntity );
        // When the search service reports no bounds, no footprints are added.
        if ( bounds != null )
        {
            addFootprints( bounds.getLowerBound().getZ(), bounds.getUpperBound().getZ() );
        }
    }

    public void addSection( Plane section )
    {
        addSections( Arrays.asList( section ) );
    }

    @Override
    public void addSections( Collection<Plane> sections )
    {
        // Unlike the entity methods, an empty collection still results in a plugin call, with an
        // empty list.
        final ArrayList<ClipPlane> pSections = new ArrayList<>( sections.size() );
        sections.forEach( section -> {
            ClipPlane clipPlane = new ClipPlane();
            // Each plane's point and normal are wrapped in new Point objects to define the clip
            // plane.
            clipPlane.set( new Point( section.getPoint() ), new Point( section.getNormal() ) );
            pSections.add( clipPlane );
        } );
        pluginVisualization.addClipPlanes( pSections );
    }
}
