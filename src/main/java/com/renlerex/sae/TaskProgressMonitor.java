package com.renlerex.sae;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

/**
 * Used to monitor the progress of a multi-step task and to provide a message of that progress.
 * The task has <code>n</code> subtasks, and the progress of each subtask is reported as a share of
 * the total progress.
 *
 */
@ExtensionInterface
public class TaskProgressMonitor
{

    /**
     * The status bar always runs from 0 to this value, and every subtask gets an equal share of
     * it.
     */
    protected static final int MAX_PROGRESS = 100;
    protected final int taskCount;
    protected int currentTask;
    
    private final Component component;
    private final String taskName;
    /**
     * Taken from the application when the monitor is created, because the constructor starts
     * progress on it straight away.
     */
    private PerspectiveStatus status = Application.getApplication().getStatus();

    /**
     * Returns a new task progress monitor for the given task.
     * 
     * @param component
     *            The parent component for this progress monitor
     * @param taskName
     *            The name of the task
     * @param taskCount
     *            The number of subtasks
     */
    public TaskProgressMonitor(Component component, String taskName, int taskCount)
    {
        this.component = component;
        this.taskName = taskName;
        this.taskCount = taskCount;

        // The task name is the key for every later update and for ending the progress, so it must
        // not change.
        status.startProgress(taskName, MAX_PROGRESS);
    }

    /**
     * Returns the value of the current task.
     * 
     * @return the currentTask the value of the current task
     */
    public int getCurrentTask()
    {
        return currentTask;
    }

    /**
     * Sets the value of the current task.
     * 
     * @param currentTask
     *            the currentTask to set
     */
    public void setCurrentTask(int currentTask)
    {
        this.currentTask = currentTask;
    }

    /**
     * Moves the progress monitor to the next task.
     */
    public void moveToNextTask()
    {
        // Nothing is shown until the next setProgress call, which then starts from the new
        // subtask's share.
        ++currentTask;
    }

    /**
     * Sets the amount of the current task done as a percentage. If <code>p</code> is less than 0
     * or greater than 1, the progress is capped to 0 or 1, respectively.
     * 
     * @param p
     *            The progress percentage of the current task.
     */
    public void setProgress(double p)
    {
        double limited = Math.min(1.0, Math.max(0.0, p));
        // With 4 subtasks, currentTask 1 and p 0.5, this is 100 * (0.25 + 0.125) = 37.5, truncated
        // to 37.
        double newProgress = 
                (int) (MAX_PROGRESS * ((double) currentTask / taskCount + limited / taskCount));
        status.updateProgress(taskName, (int) newProgress);
    }

    /**
     * Sets the amount of the current task done. If <code>p</code> is less than 0
     * or greater than <code>q</code>, the progress is capped to 0 or 1, respectively.
     * 
     * @param p
     *            The progress of the current task.
     * @param q
     *            The max progress of the current task.
     */
    public void setProgress(int p, int q)
    {
        // If q is 0, a positive p becomes infinity and counts as done; 0/0 is NaN, which the int
        // cast turns into 0.
        setProgress((double) p / (double) q);
    }

    /**
     * Returns the message for the current progress, which is the task name.
     * 
     * @return A progress message for the task
     */
    public String getMessage()
    {
        return taskName;
    }

    /**
     * Informs the progress monitor that the task is finished and ends the progress display.
     */
    public void close()
    {
        status.endProgress(taskName);
    }

    /**
     * Return a bounded range model that adjusts the progress monitor when the value of the model
     * is changed.
     * 
     * @return A new bounded range model
     */
    public BoundedRangeModel getBoundedRangeModel()
    {
        return new TaskBoundedRangeModel();
    }

    private class TaskBoundedRangeModel
            extends DefaultBoundedRangeModel
    {

        private static final long serialVersionUID = 1L;

        @Override
        public void setValue(int n)
        {
            // The model stores its value first, but the raw n is reported, so values above the
            // maximum count as the whole subtask.
            super.setValue(n);
            setProgress(n, getMaximum());
        }
    }

}
