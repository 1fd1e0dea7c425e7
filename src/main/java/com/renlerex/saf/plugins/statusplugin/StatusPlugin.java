/*
 * Holds one shared status, a task name and a whole percentage, and fires a plug-in state change
 * event whenever either of them changes. Progress can be set directly as a number or taken from a
 * Swing BoundedRangeModel that this object listens to. The model path converts the model's
 * position and then calls the numeric setStatus, so both paths send the same event.
 */
package com.renlerex.saf.plugins.statusplugin;

import com.renlerex.saf.core.DefaultPlugIn;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

@ExtensionInterface
public class StatusPlugin extends DefaultPlugIn implements ChangeListener
{
    /**
     * Created lazily by getInstance, and every caller of getInstance gets this object.
     */
    private static StatusPlugin instance;

    private String task;

    private int progress;

    /**
     * The model currently listened to; each call to setStatus with a model replaces it and
     * unsubscribes the old one.
     */
    private BoundedRangeModel model;

    /**
     * Returns the singleton instance of StatusPlugin. This will automatically instantiate the
     * StatusPlugin. This method can be used by somewhere else to access the methods of this plugin.
     * 
     * @return instance of StatusPlugin
     */
    public static StatusPlugin getInstance()
    {
        if (instance == null) {
            instance = new StatusPlugin();
        }
        return instance;
    }
    
    @Override
    public ResourceBundle initResources(Locale locale)
    {
        return null;
    }

    @Override
    public void exit()
    {
    }

    @Override
    public void update(PluginStateChangedEvent stateChangedEvent)
    {
    }

    /**
     * Only the task name is stored here; no event fires until the model next changes, because
     * progress is computed in stateChanged. The model must not be null, since a listener is added
     * to it.
     */
    public void setStatus(String task, BoundedRangeModel model)
    {
        this.task = task;
        // Unsubscribing first stops an earlier progress source from overwriting the status after a
        // switch.
        if (this.model != null) {
            this.model.removeChangeListener(this);
        }
        this.model = model;
        this.model.addChangeListener(this);
    }

    public void setStatus(String task, int progress)
    {
        // Fire an event only if the task or the progress has changed.
        if (!StringUtils.equals(this.task, task) || (this.progress != progress)) {
            firePlugInStateChangedEvent(new StatusPluginStateChangedEvent(this, task, progress));
        }
        // The fields are stored after the comparison, so the check above compares against the
        // previous values.
        this.task = task;
        this.progress = progress;
    }

    public String getTask()
    {
        return task;
    }

    public float getProgress()
    {
        return progress;
    }

    @Override
    public void stateChanged(ChangeEvent event)
    {
        // Converts the model's position to a percentage: min 0, max 200, value 50 gives 100*50/200
        // = 25. Integer division truncates, and an empty range (max equals min) gives 0 instead of
        // dividing by zero. The stored task name is reused.
        if (event.getSource() instanceof BoundedRangeModel) {
            BoundedRangeModel model = (BoundedRangeModel)event.getSource();
            int dif = model.getValue() - model.getMinimum();
            int ran = model.getMaximum() - model.getMinimum();
            setStatus(task, (ran == 0) ? 0 : (100 * dif) / ran);
        }
    }
}
