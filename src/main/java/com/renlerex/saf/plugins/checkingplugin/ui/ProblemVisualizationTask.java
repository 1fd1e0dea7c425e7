/*
 * Abstract base for a visualization task that holds the state it works on: a visualizer, problem
 * and entity collections given through setters, a set of components, and a compartment
 * visualization task built with false. clearCollections drops the problems and entities and
 * empties the component set while holding that set's lock.
 */
package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.saf.plugins.compartmentationplugin.CompartmentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.HashSet;

import javax.vecmath.Color3f;

@ExtensionInterface
abstract class ProblemVisualizationTask extends VisualizationTask
{

    protected VisualizerInterface visualizer = null;
    protected CompartmentVisualizationTask compartmentVisualizationTask = new CompartmentVisualizationTask( false );
    /**
     * Final, so the same monitor object is used every time clearCollections locks on it.
     */
    protected final HashSet components = new HashSet( 101 );
    protected Collection problems = null;
    protected Collection entities = null;
    protected Color3f red = new Color3f( 1.0F, 0.0F, 0.0F );

    public void setVisualizer( VisualizerInterface newVisualizer )
    {
        visualizer = newVisualizer;
    }

    public void setProblems( Collection problems )
    {
        this.problems = problems;
    }

    public void setEntities( Collection entities )
    {
        this.entities = entities;
    }

    protected void clearCollections()
    {
        synchronized( components ) {
            problems = null;
            entities = null;
            components.clear();
        }
    }

}
