package com.renlerex.sae.renlerex.schedule;

import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SOperatesOn;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Timer;
import javax.vecmath.Color3f;

/**
 * The animator executes a schedule, given by relations between work tasks and building
 * components.
 */
@ExtensionInterface
public class ScheduleAnimator
{
    /** The default color of untouched elements. */
    public final static Color DEFAULT_COLOR = new Color(0);

    /** The timer for series of time steps. */
    private AnimationTimer timer = new AnimationTimer();

    /** Which step of the timer we are in. */
    private int currentIndex = -1;

    /** The observers. */
    private transient Vector listeners;

    /** A structure for holding and indexing all the animated objects. */
    private ElementIndex index = new ElementIndex();

    /** Colors for different types of element status. */
    Color highlightColors[] = { null, Color.blue, Color.cyan, Color.red, DEFAULT_COLOR };

    /** javax.vecmath.Color3f representations of the highlight colors. */
    Color3f highlightColors3f[] = new Color3f[5];

    /** The collection of tasks animated by the animator. */
    private SortedSet tasks = new TreeSet();

    /** The dates (ticks) when events occur. */
    private Date[] dates;

    /** The collection of animated elements. */
    private Collection animatedElements;

    /** The start date of the schedule. */
    private Date startDate;

    /** The end date of the schedule. */
    private Date endDate;

    /** The date that the animation is currently showing. */
    private Date currentDate;

    /** The task that actually visualizes the schedule through the visualization plugin. */
    private final ScheduleVisualization visualTask = new ScheduleVisualization();

    /** Used to keep track of whether colors have changed and need to be cached. */
    private boolean colorsDirty = true;

    /**
     * Sets the colors of the 3d displays.
     *
     * <p>
     * This method should be called on a regular basis, when visualization is being done to make sure
     * that colors are set correctly.
     * </p>
     */
    private void updateColorCache()
    {
        // The flag is cleared by showElementStatuses after this call, not here.
        if (!colorsDirty)
            return;

        for (int i = 0; i < highlightColors.length; i++)
        {
            Color color = highlightColors[i];
            // Both null (hide) and DEFAULT_COLOR (reset) slots get no Color3f. visualize handles
            // those two cases before reading the cache. DEFAULT_COLOR is matched by identity, so
            // another Color(0) counts as an ordinary color.
            if (color == null || color == DEFAULT_COLOR)
                highlightColors3f[i] = null;
            else
                highlightColors3f[i] = new Color3f(new Color(color.getRed(), color.getGreen(),
                    color.getBlue()));
        }
    }

    /**
     * Returns the color assigned for status.
     *
     * <p>
     * 0 = not started <br />
     * 1 = on schedule <br />
     * 2 = ahead of schedule <br />
     * 3 = late <br />
     * 4 = important
     * </p>
     *
     * @param status an integer representing the status of the element.
     */
    public Color getHighlightColor(int status)
    {
        // No range check here. A status outside 0..4 throws ArrayIndexOutOfBoundsException.
        return highlightColors[status];
    }

    /**
     * Sets the default highlight color for given status.
     *
     * <p>
     * This causes the elements in this status not to be visualized.
     * </p>
     *
     * <p>
     * 0 = not started <br />
     * 1 = on schedule <br />
     * 2 = ahead of schedule <br />
     * 3 = late <br />
     * 4 = important
     * </p>
     */
    public void setHighlightColor(int status)
    {
        // The two-argument call validates the status range before the marker is stored.
        colorsDirty = true;
        // First, reset the color.
        setHighlightColor(status, null);
        // Then set the reset marker.
        highlightColors[status] = DEFAULT_COLOR;
    }

    /**
     * Sets the highlight color for given status.
     *
     * <p>
     * If color is <code>null</code>, then this causes the elements in this status not to be
     * visualized.
     * </p>
     *
     * <p>
     * 0 = not started <br />
     * 1 = on schedule <br />
     * 2 = ahead of schedule <br />
     * 3 = late <br />
     * 4 = important
     * </p>
     */
    public void setHighlightColor(int status, Color c)
    {
        colorsDirty = true;
        if (status < 0 || status > 4)
            throw new RuntimeException("Status " + status + " out of range.");
        highlightColors[status] = c;
    }

    /**
     * Sets the tasks that are animated by the animator.
     *
     * @param tasks the collection of SWorkTasks
     */
    public void setTasks(Collection tasks)
    {
        // Together these leave this.tasks equal to the given collection. When neither changes it,
        // the ticks are kept as they are. Every element must be an SWorkTask because of the cast
        // below.
        if (this.tasks.addAll(tasks) | this.tasks.retainAll(tasks))
        {
            // Non-short-circuit OR so that both operations are always performed.
            currentIndex = -1;
            colorsDirty = true;
        }
        else
        {
            // no change
            return;
        }

        // Get a list of the time throttles: i.e. the start and ending times sorted.
        // Tasks without both dates are skipped.
        TreeSet t = new TreeSet();
        for (Iterator i = this.tasks.iterator(); i.hasNext();)
        {
            SWorkTask task = (SWorkTask)i.next();
            // Only tasks with both dates add ticks. The TreeSet sorts the dates ascending and
            // drops duplicates.
            if (task.startTime.isValue() && task.endTime.isValue())
            {
                t.add(task.startTime.getDateValue());
                t.add(task.endTime.getDateValue());
            }
        }

        dates = new Date[t.size()];
        dates = (Date[])t.toArray(dates);

        // Find the start and the end dates.
        if (dates.length > 0)
        {
            // Copies are taken because the timer advances currentDate in place. Sharing objects
            // would move startDate or the ticks along with it.
            startDate = new Date(dates[0].getTime());
            endDate = new Date(dates[dates.length - 1].getTime());
            currentDate = new Date(startDate.getTime());
            index.rebuild();
        }
    }

    /**
     * Returns the starting time of the schedule.
     */
    public Date getStartDate()
    {
        // Returns a copy so callers cannot change the schedule's start.
        return startDate != null ? new Date(startDate.getTime()) : null;
    }

    /**
     * Returns the ending time of the schedule.
     */
    public Date getEndDate()
    {
        return endDate != null ? new Date(endDate.getTime()) : null;
    }

    /**
     * Sets the objects that will be animated.
     */
    public void setAnimatedElements(Collection animatedElements)
    {
        this.animatedElements = animatedElements;
        // rebuild does nothing until both the elements and the tasks are set.
        index.rebuild();
    }

    /**
     * Updates the current index and returns <code>true</code> if the time of the new index is
     * different from the time of the old index.
     */
    private boolean updateCurrentIndex(Date newDate)
    {
        // Needs startDate, endDate and dates from setTasks. Inside the range, the index is the
        // first window [dates[i-1], dates[i]] containing the date. Example: with ticks d0..d3 a
        // date equal to d1 gives 1, and one just after d1 gives 2. With a single tick the result
        // is 0.
        int newIndex;
        if (newDate.compareTo(startDate) < 0)
        {
            newIndex = 0;
        }
        else if (newDate.compareTo(endDate) > 0)
        {
            newIndex = dates.length - 1;
        }
        else
        {
            newIndex = 0;
            // Locate the correct time window.
            for (int i = 1; i < dates.length; i++)
            {
                if (newDate.compareTo(dates[i - 1]) >= 0 && newDate.compareTo(dates[i]) <= 0)
                {
                    newIndex = i;
                    break;
                }
            }
        }
        // Moving within the same window does not count as a change.
        if (newIndex != currentIndex)
        {
            currentIndex = newIndex;
            return true;
        }
        return false;
    }

    /**
     * Recalculate the schedules relative to the given date, and display it.
     *
     * @param date
     */
    public void showElementStatuses(Date date)
    {
        // Listeners are told of every call, even when nothing is redrawn.
        fireDateChanged(new DateChangedEvent(this, date));

        boolean dateChanged = updateCurrentIndex(date);

        // Also execute if the date has not changed, but the colors have changed since the
        // last execution.
        if (!dateChanged && !colorsDirty)
            return;

        updateColorCache();
        // Cleared only after the cache has been rebuilt, so a color change always reaches the next
        // redraw.
        colorsDirty = false;
        // The single visualization task is reused, so its date must be set before each visualize
        // call.
        visualTask.date = date;

        // Visualize the schedule.
        VisualizationPlugin.getInstance().getVisualizer().visualize(visualTask);
    }

    /**
     * Stops the animation.
     */
    public void pause()
    {
        timer.stop();
    }

    /**
     * Continues a stopped animation.
     */
    public void resume()
    {
        timer.start();
    }

    /**
     * Steps the animation one step forward or backward.
     */
    public void step(boolean direction)
    {
        pause();

        // Locate the correct time window.
        int forwardCorrection = direction ? 0 : 2;
        int newIndex = currentIndex - forwardCorrection;
        if (newIndex < 0)
        {
            newIndex = 0;
            // With -1 as the index, the following update always counts as a change and redraws.
            currentIndex = -1;
        }
        else if (newIndex > dates.length - 1)
        {
            newIndex = dates.length - 1;
        }
        // Add 100 ms to the time, so that the step is sure to be visible.
        Date date = new Date(dates[newIndex].getTime() + 100L);

        // Show the time.
        currentDate = date;
        showElementStatuses(currentDate);
    }

    /**
     * Sets the current date to be used.
     */
    public void setCurrentDate(Date date)
    {
        // Copied so the timer's in-place advance does not alter the caller's Date. This does not
        // redraw.
        currentDate = new Date(date.getTime());
    }

    /**
     * Sets the jump size of animation steps. Default value is 1 day = 86400000 ms.
     */
    public void setStep(long step)
    {
        // Takes effect from the next timer tick.
        this.timer.step = step;
    }

    /**
     * Starts automatic executation of the schedule, either from the beginning, or from the last
     * stopped frame.
     */
    public void play()
    {
        // Continues from currentDate. After playback has ended, the next tick shows the end date
        // again and stops.
        if (!timer.isRunning())
            timer.start();
    }

    /**
     * Steps the animation to the first frame.
     */
    public void stepToStart()
    {
        pause();
        // startDate is set only once setTasks has found at least one dated task.
        currentDate = new Date(startDate.getTime());
        showElementStatuses(currentDate);
    }

    /**
     * Steps the animation to the last frame.
     */
    public void stepToEnd()
    {
        pause();
        currentDate = new Date(endDate.getTime());
        showElementStatuses(currentDate);
    }

    /**
     * Remove a DateChangedListener from this model.
     *
     * @param listener the DateChangedListener to remove
     */
    public synchronized void removeDateChangedListener(DateChangedListener listener)
    {
        // Copy-on-write: the vector is replaced rather than edited, so fireDateChanged can iterate
        // an old snapshot without locking.
        if (listeners == null || !listeners.contains(listener))
        {
            return;
        }
        Vector listeners2 = (Vector)listeners.clone();
        listeners2.removeElement(listener);
        listeners = listeners2;
    }

    /**
     * Add a DateChangedListener to this model.
     *
     * @param listener the DateChangedListener to add
     */
    public synchronized void addDateChangedListener(DateChangedListener listener)
    {
        // A duplicate add leaves the listener list untouched.
        Vector listeners2 = listeners == null ? new Vector(2) : (Vector)listeners.clone();
        // if this is already a listener, don't do anything
        if (listeners2.contains(listener))
        {
            return;
        }
        listeners2.addElement(listener);
        listeners = listeners2;
    }

    /**
     * Reports an event.
     *
     * @param event the event to be reported
     */
    protected void fireDateChanged(DateChangedEvent event)
    {
        if (listeners == null)
        {
            return;
        }
        // Listeners added or removed during dispatch do not affect this event.
        Vector reportingListeners = this.listeners;
        // The listener vector is replaced on every change, so iterating a local reference is safe.
        int size = reportingListeners.size();
        for (int i = 0; i < size; i++)
        {
            DateChangedListener listener = (DateChangedListener)reportingListeners.elementAt(i);
            listener.dateChanged(event);
        }
    }

    /**
     * An inner class for linking the building elements to different work tasks on the timeline.
     */
    class ElementIndex
    {
        /** Indexing of elements' work tasks. */
        Hashtable relatedTasks = new Hashtable(200);

        /** Indexing of elements' geometries. */
        Hashtable geometries = new Hashtable(200);

        /**
         * Creates a new element index.
         */
        ElementIndex()
        {
            // empty constructor
        }

        /**
         * Indexes elements.
         *
         * <p>
         * Indexes all elements on the list of animated elements with the aid of the work tasks that
         * are animated by this animator. <em>Note:</em> if elements are added, deleted or their
         * geometry changes, this method must be called again. If work tasks change, the animator
         * must be changed by resetting the work tasks package by using the appropriate setter method.
         * </p>
         *
         */
        void rebuild()
        {
            if (animatedElements == null || tasks == null)
                // The collections have not been initialized yet. Postpone until they are.
                return;

            // We may already have indices, which need to be cleared.
            relatedTasks.clear();
            geometries.clear();

            // Index animated elements.
            for (Iterator i = animatedElements.iterator(); i.hasNext();)
            {
                SEntity component = (SEntity)i.next();
                indexEntity(component);
            }
        }

        /**
         * Indexes a single element.
         */
        void indexEntity(SEntity component)
        {
            // Only elements with related work tasks or with geometry get entries. visualize treats
            // a missing task list as empty.
            Collection processes = component.getRelated(SOperatesOn.class, false,
                SWorkTask.class);
            if (processes.size() > 0)
                relatedTasks.put(component, processes);
            GEntity geom = component.getGeometry();
            if (geom != null)
                geometries.put(component, geom);
        }
    }

    /**
     * A class for playing time-based schedules.
     */
    private class AnimationTimer extends Timer
    {
        private static final long serialVersionUID = 1L;

        /** The milliseconds number that the timer steps each time. */
        long step = 24 * 60 * 60 * 1000; // 1 day

        /**
         * Creates a new animation timer.
         */
        AnimationTimer()
        {
            // Fires every 500 ms with the listener added below. With the default step, one
            // schedule day passes per half second.
            super(500, null);
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Advances the private copy in place, so the ticks and startDate are
                    // untouched.
                    currentDate.setTime(currentDate.getTime() + step);
                    // On reaching or passing endDate, shows exactly endDate and stops. currentDate
                    // is left past the end.
                    if (currentDate.before(endDate))
                    {
                        showElementStatuses(currentDate);
                    }
                    else
                    {
                        showElementStatuses(endDate);
                        stop();
                    }
                }
            });
        }
    } // inner class AnimationTimer

    /**
     * A visualization task for drawing the element representations with an appropriate color/status.
     */
    private class ScheduleVisualization extends VisualizationTask
    {
        /** The date to be visualized. */
        private Date date = null;

        /**
         * Creates a new ScheduleVisualization
         */
        private ScheduleVisualization()
        {
            // empty constructor
        }

        /**
         * The call-back method called by the <code>VisualizationTask</code> to visualize schedule.
         */
        public void visualize(VisualizationInterface visu)
        {
            // Needs setAnimatedElements to have been called before visualization runs.
            for (Iterator i = animatedElements.iterator(); i.hasNext();)
            {
                SEntity component = (SEntity)i.next();
                Collection processes = (Collection)index.relatedTasks.get(component);
                if (processes == null)
                    processes = Collections.EMPTY_SET;
                int status = component.getScheduleStatus(date, processes);
                // The status indexes highlightColors, so it must be in 0..4. A null color hides
                // the element, DEFAULT_COLOR restores its own color, and any other color uses the
                // cached Color3f.
                if (highlightColors[status] == null)
                    visu.setVisible(component, false);
                else if (highlightColors[status] != DEFAULT_COLOR)
                    visu.setColor(component, highlightColors3f[status], 0.6F);
                else
                    visu.resetColor(component);
            }
        }
    }
}
