/*
 * Runs camera framing and visualization requests on the Java 3D behavior thread while the calling
 * thread blocks. setVisualization stores a task and an entity collection, clears both done flags
 * and waits on the task's monitor. Each processStimulus pass does one step: aim the camera at the
 * entities, run the visualizer on the task, notify and drop the entities, then notify and drop the
 * task, which releases the caller. The task, the entities and the two flags are shared between the
 * two threads and guarded by the monitors of the task and the collection.
 */
package com.renlerex.saf.plugins.java3dplugin.behaviors;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupOnElapsedTime;
import javax.vecmath.Vector3d;

@ExtensionInterface
public class VisualizationBehavior
    extends Behavior
{
    /**
     * Delays are in milliseconds. The fast one re-arms the behavior between steps and while idle,
     * and the slow one follows a visualize call.
     */
    private static final WakeupOnElapsedTime fastWakeup = new WakeupOnElapsedTime(250);
    private static final WakeupOnElapsedTime slowWakeup = new WakeupOnElapsedTime(500);

    private VisualizationTask task;
    private Collection entities;
    private boolean cameraDone = false;
    private boolean visualizationDone = false;
    private final Vector3d upVector = new Vector3d(0.0, 0, 1.0);
    /**
     * The constructor normalizes and negates this, so the stored view direction is the unit vector
     * opposite (2, -3, 1).
     */
    private final Vector3d direction = new Vector3d(2.0, -3.0, 1.0);


    /**
     * {@inheritDoc}
     */
    public void initialize()
    {
        // Java 3D calls processStimulus only after a wakeup condition is armed, and every branch
        // there re-arms one, so the behavior keeps polling.
        wakeupOn(fastWakeup);
    }

    public VisualizationBehavior()
    {
        direction.normalize();
        direction.negate();
    }

    public void setDirection(Vector3d direction)
    {
        this.direction.set(direction);
        this.direction.normalize();
        this.direction.negate();
    }

    public void processStimulus(Enumeration stimuli)
    {
        // After setVisualization, the passes run in the order camera, visualize, notify entities,
        // notify task, so the caller is released on the fourth wakeup, or on the second when
        // entities is null.
        if (entities != null && !cameraDone)
        {
            synchronized(entities)
            {
                CanvasPanel canvas =
                    Java3dPlugin.getInstance().getThreeDView().getCanvasPanel();
                // Without a canvas panel the camera is left alone, but the step still counts as
                // done.
                if(canvas != null)
                    canvas.getCamera().lookAtComponents(entities, direction, upVector, false);
                wakeupOn(fastWakeup);
                cameraDone = true;
            }
        }
        else if (task != null && !visualizationDone)
        {
            synchronized(task)
            {
                VisualizationPlugin.getInstance().getVisualizer().visualize(task);
                wakeupOn(slowWakeup);
                visualizationDone = true;
            }
        }
        else if (entities != null && cameraDone)
        {
            synchronized (entities)
            {
                entities.notify();
                entities = null;
            }
            wakeupOn(fastWakeup);
        }
        else if (task != null && visualizationDone)
        {
            synchronized(task)
            {
                task.notify();
                task = null;
            }
            wakeupOn(fastWakeup);
        }
        else
        {
            wakeupOn(fastWakeup);
        }
    }

    public void setVisualization(VisualizationTask task, Collection entities)
    {
        this.task = task;
        this.entities = entities;
        cameraDone = false;
        visualizationDone = false;

        try
        {
            synchronized (task)
            {
                // Blocks until processStimulus calls task.notify after the visualization step.
                // wait must hold the task's monitor, which is why it sits in the synchronized
                // block.
                task.wait();
            }
        }
        catch (InterruptedException ex)
        {
            // Clearing the shared state sends later wakeups to the idle branch, and the interrupt
            // flag is restored for the caller.
            this.task = null;
            this.entities = null;
            cameraDone = false;
            visualizationDone = false;
            System.err.println("VisualizationBehavior Interrupted!");
            Thread.currentThread().interrupt();
        }
    }
}
