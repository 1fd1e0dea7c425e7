package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

import javax.swing.JPanel;

/**
 * The abstract base class for constraint settings panels.
 */

@ExtensionInterface
public abstract class ConstraintSettingsPanel extends JPanel
{
    /** Serial version UID for serialization. */
    private static final long serialVersionUID = 1L;


    /** Listener list for parameter changes. */
    private transient Vector listeners;


    /**
     * Sets the constraint values to the constraint. Must be overridden by the extending class;
     * the default implementation throws.
     *
     * @return the result defined by the extending class.
     * @throws UnsupportedOperationException if not overridden.
     */
    public boolean setConstraintValues()
    {
        // A subclass that does not override this method throws on every call.
        throw new UnsupportedOperationException("com.renlerex.sae.greenox.ConstraintSettingsPanel#"
           + "setConstraintValues() not implemented");
    }


    /**
     * Resets the changes done to the parameter values. Must be overridden by the extending
     * class; the default implementation throws.
     *
     * @throws UnsupportedOperationException if not overridden.
     */
    public void cancelParameterValues()
    {
        throw new UnsupportedOperationException("com.renlerex.sae.greenox.ConstraintSettingsPanel#"
          + "cancelParameterValues() not implemented");
    }


    /**
     * Sets whether the panel is editable. The extending class can disable some of its fields
     * when <code>editable</code> is <code>false</code> and enable those when it is <code>true</code>.
     *
     * @param editable <code>true</code> when the panel is editable and <code>false</code>
     * otherwise.
     */
    public abstract void setEditable(boolean editable);

    /**
     * This sends a parameter change event to all listeners. Each object
     * interested in listening a parameter change of the parameter must be added
     * with <code>
     * addConstraintParameterChangedListener(ParameterChangedListener listener)</code>.
     */
    public void notifyParameterChange()
    {
        // The event carries only this panel as its source and no parameter, unlike
        // ConstraintParameterSettingPanel's event.
        fireParameterChanged(new ParameterChangedEvent(this));
    }

    /**
     * Removes the listener from the listeners list.
     *
     * @param listener the parameter listener, which must be removed from the list.
     */
    public synchronized void removeConstraintParameterChangedListener(
        ParameterChangedListener listener)
    {
        // Copy-on-write: the vector is replaced by a modified clone, so fireParameterChanged can
        // iterate without locking. Removing an absent listener does nothing.
        if (listeners != null && listeners.contains(listener)) {
            Vector cloned = (Vector) listeners.clone();
            cloned.removeElement(listener);
            listeners = cloned;
        }
    }

    /**
     * Adds a parameter change listener to the object.
     *
     * @param listener the listener, which must be added to the list.
     */
    public synchronized void addConstraintParameterChangedListener(
        ParameterChangedListener listener)
    {
        // Duplicates by equals are ignored. listeners is transient, so after deserialization it is
        // null and events go nowhere until a listener is added.
        Vector cloned = listeners == null ? new Vector(2) : (Vector) listeners.clone();
        if (!cloned.contains(listener)) {
            cloned.addElement(listener);
            listeners = cloned;
        }
    }

    /**
     * Notifies all listeners that have registered interest for the parameter change events.
     *
     * @param paramEvent the parameter change event object, which must be sent
     * to each listener for this instance of the <code>ConstraintSettingsPanel</code>.
     */
    protected void fireParameterChanged(ParameterChangedEvent paramEvent)
    {
        if (this.listeners != null) {
            Vector targets = this.listeners;

            int count = targets.size();
            for (int i = 0; i < count; i++) {
                // The raw Vector is filled only by addConstraintParameterChangedListener, so every
                // element is a ParameterChangedListener.
                ParameterChangedListener target = (ParameterChangedListener) targets.elementAt(i);
                target.parameterChanged(paramEvent);
            }
        }
    }
}
