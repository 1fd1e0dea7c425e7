package com.renlerex.saf.core;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.CommitablePanel;
import com.renlerex.saf.core.ui.PluginTaskAction;
import com.renlerex.saf.core.ui.PluginTaskWindow;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * This class represents a task that can be performed by a plugin
 */
@ExtensionInterface
public abstract class PluginTask implements PlugInStateChangedListener,
        ActionListener, Serializable, Comparable<PluginTask>
{
    private static final long serialVersionUID = -2949687097003215332L;
    
    /**
     * This changes only through setComplete, which repaints the task window on a real change.
     */
    private boolean isComplete = false;
    
    private String name = null;
    private String description = null;
    private int sortPriority = 0;
    
    /**
     * Checks if completed
     * @return true if completed
     */
    public final boolean isComplete()
    {
        return isComplete;
    }

    /**
     * @param isComplete
     */
    public final void setComplete(boolean isComplete)
    {
        // Repaints only when the value actually flips. Application must have a perspective here,
        // or the window lookup fails.
        if ( this.isComplete != isComplete )
        {
            this.isComplete = isComplete;
            PluginTaskWindow window = Application.getApplication().getPerspective().getPluginTaskWindow();
            if ( window != null && window.isShowing() )
            {
                window.repaint();
            }
        }
    }
    
    /** Get sort priority.
     * @return Sort priority.
     */
    public int getSortPriority()
    {
        // Zero or a negative value means unset and falls back to the default: setSortPriority(0)
        // restores the default order.
        return sortPriority <= 0 ? getDefaultSortPriority() : sortPriority;
    }
    
    /** Set sort priority.
     * @param newSortPriority Sort priority. Determines the order of plugin tasks
     * within the same task category.
     */
    public void setSortPriority(int newSortPriority)
    {
        sortPriority = newSortPriority;
    }
        
    /**
     * Returns the Icon which will be shown on the button.
     * @return the Icon assigned for the button.
     */
    public abstract Icon getIcon();
    
    /**
     * Returns the custom panel to be shown for configuring the task,
     * when the task button is pressed.
     * @return the custom panel assigned for the button or <code>null</code>,
     * if the button is not configurable.
     */
    public CommitablePanel getCustomPanel()
    {
        return null;
    }
    
    /**
     * Returns the type attribute of the task button.
     * @return the type of the task button.
     */
    public abstract String getType();
    
    /**
     * Returns the name of the plugin task
     * @return the name of the plugin task
     */
    protected abstract String getDefaultName();

    /**
     * Returns the description of the plugin task
     * @return the description of the plugin task
     */
    protected abstract String getDefaultDescription();

    /**
     * Returns the priority of the plugin task
     * @return the priority of the plugin task
     */
    protected abstract int getDefaultSortPriority();

    /**
     * Checks if this task is complete and set the completeness 
     * respectively
     */
    public abstract void checkIsComplete();
    
    /**
     * Clones this plugin task
     * @param cloneMap
     * @return the clone
     */
    public abstract PluginTask clone( Map<Entity, Entity> cloneMap );
    
    
    /**
     * Copies the name, description and sort priority
     * from the input 'ruleTaskButton' to this button.
     * @param ruleTaskButton
     */
    protected void set( PluginTask ruleTaskButton )
    {
        // Raw fields are copied, not getters. A source with no description leaves this task's
        // description as it was, since setDescription ignores null.
        setName( ruleTaskButton.name );
        setDescription( ruleTaskButton.description );
        setSortPriority( ruleTaskButton.sortPriority );
    }
    
    /**
     * Returns whether this plugin is editable or not.
     * @return the editability of the button.
     */
    public boolean isEditable()
    {
        return false;
    }
    
    /**
     * Returns the name assigned for the button.
     * @return the name assigned for the button.
     */
    public final String getName()
    {
        // A stored name is used only while the task is editable. Otherwise the default applies,
        // even after setName.
        return ( name != null && isEditable() ) ? name : getDefaultName();
    }

    /**
     * Sets the name to this plugin task
     * @param name
     */
    public final void setName( String name )
    {
        this.name = name;
    }

    /**
     * Returns the description assigned for the button.
     * @return the description assigned for the button.
     */
    public final String getDescription()
    {
        return ( description != null && isEditable() ) ? description : getDefaultDescription();
    }

    /**
     * Sets the description to this plugin task
     * @param description
     */
    public final void setDescription( String description )
    {
        // Null and empty descriptions are ignored.
        if ( description != null && !description.isEmpty() )
            this.description = description;
    }
    
    /**
     * Creates a new action to be associated with a button in the task bar
     * @return a new action to be associated with a button in the task bar.
     */
    public Action createAction()
    {
        // A new action is created on every call.
        return new PluginTaskAction( this );
    }
    
    /**
     * Compares the sort priorities first, and the name second
     * @return a negative integer, zero, or a positive integer as this button
     * is less than, equal to, or greater than the specified object
     */
    public int compareTo( PluginTask o )
    {
        int result = 0;
        // Tasks of the same class are ordered by priority, then by name. Tasks of different
        // classes compare only by default priority, so equal defaults give 0. Priorities are
        // subtracted, so they must stay clear of int overflow.
        if ( getClass() == o.getClass() )
        {
            result = getSortPriority() - o.getSortPriority();
            if ( result == 0 )
                result = getName().compareTo( o.getName() );
        }
        else
            result = getDefaultSortPriority() - o.getDefaultSortPriority();
        
        return result;
    }
    
    /**
     * Returns the name of the button
     * @return the name of the button.
     */
    @Override
    public String toString()
    {
        return getName();
    }
}
