package com.renlerex.sae.greenox;

import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The GUI panel for a <code>ConstraintParameter</code>, made of a name component and a value
 * component.
 */
@ExtensionInterface
public abstract class ConstraintParameterSettingPanel<T extends ConstraintParameter>
{
    /** The component displaying the parameter name. */
    private Component nameComponent = null;

    /** The component editing the parameter value. */
    private Component valueComponent;

    /**
     * The flag denoting whether the name component should be visible in the parameters table. True
     * by default.
     */
    private boolean showNameComponent = true;

    /**
     * True means an update of the value component is pending. This is set when the parameter value
     * changes after the value component has been created.
     */
    private boolean updatePending;

    /** Listener list for parameter changes. */
    private transient Vector<ParameterChangedListener> listeners;

    /** The value of the parameter before any user changes. */
    private Object originalValue;

    /** The parameter whose UI component this one is. */
    protected T parameter;


    /**
     * The constructor giving the parameter for which the GUI components are created.
     *
     * @param parameter
     *            The <code>ConstraintParameter</code> for which this
     *            <code>ConstraintParameterSettingPanel</code> is used. Null is not accepted.
     */
    public ConstraintParameterSettingPanel(T parameter)
    {
        // cloneValue is called before the field is assigned, so a null parameter fails here with a
        // NullPointerException. cancel later restores whatever cloneValue returned at this point,
        // not the live value object.
        setOriginalValue(parameter.cloneValue());
        this.parameter = parameter;
    }

    /**
     * Creates and returns the component that is displaying the parameter name.
     *
     * @return The name component.
     */
    protected Component createNameComponent()
    {
        JLabel nameLabel = new JLabel(getParameter().getName());
        // Add the tooltip text for the label.
        String desc = parameter.getDescription();
        // A tooltip is set only for a non-empty description. Null or "" leaves the label without
        // one.
        if (desc != null && desc.length() != 0) {
            nameLabel.setToolTipText(desc);
        }

        return nameLabel;
    }

    /**
     * Creates and returns the component responsible for the display and modification of the
     * parameter value.
     *
     * @return The component to be used for the parameter value modification.
     */
    protected abstract Component createValueComponent();

    /**
     * Updates the value component for the new parameter value.
     *
     * @param newValue the value with which to update the value component.
     */
    protected abstract void updateValue(Object newValue);

    /**
     * Sets the flag denoting whether update of the value component is pending.
     *
     * @param updatePending true means an update is pending.
     */
    final void setUpdatePending(boolean updatePending)
    {
        this.updatePending = updatePending;
    }

    /**
     * Returns the component displaying the parameter name.
     *
     * @return The name component of the parameter view.
     */
    public Component getNameComponent()
    {
        // The name component is created once and reused, so later name changes do not reach an
        // existing label.
        if (nameComponent == null) {
            nameComponent = createNameComponent();
        }
        return nameComponent;
    }

    /**
     * Returns the component editing the parameter value. The component is created on the first
     * call and updated afterwards if an update is pending.
     *
     * @return The value component for the parameter.
     */
    public Component getValueComponent()
    {
        // Creating the component does not clear updatePending. A value change made before the
        // first call still triggers updateValue on the second call.
        if (valueComponent == null) {
            valueComponent = createValueComponent();
        } else if (updatePending) {
            // The current parameter value is read, not the value at the time the flag was set. The
            // flag is cleared only after updateValue returns, so if it throws, the next call
            // retries.
            updateValue(parameter.getValue());
            updatePending = false;
        }
        return valueComponent;
    }

    /**
     * Returns the components of the parameter view: the name component, when it is shown, and the
     * value component.
     *
     * @return the components to lay out
     */
    public Component[] getComponents()
    {
        return isShowNameComponent() ? new Component[] { getNameComponent(), getValueComponent() }
            : new Component[] { getValueComponent() };
    }

    /**
     * Returns the layout fill policy for this parameter panel. This decides the behavior of the GUI
     * components when the container width has more space available.
     *
     * @return The fill policy defined by the parameter.
     */
    public int getLayoutFillPolicy()
    {
        // Better fill the cell with the component.
        return GridBagConstraints.HORIZONTAL;
    }

    /**
     * Cancels the UI changes and sets the original value of the parameter canceling the user
     * changes.
     */
    public void cancel()
    {
        // A null snapshot means there is nothing to restore. Both the value and the component stay
        // as edited.
        if (getOriginalValue() != null) {
            if (parameter instanceof EnumerationParameter) {
                // The renderer is read before setValue and written back after. A null renderer is
                // not written back.
                Object renderer = ((EnumerationParameter) parameter).getRenderer();
                parameter.setValue(getOriginalValue());
                if (renderer != null) {
                    // Keep the renderer that was set before restoring the value.
                    ((EnumerationParameter) parameter).setRenderer(renderer);
                }
            } else {
                parameter.setValue(getOriginalValue());
            }

            // Update the value component
            Component valueComponent = getValueComponent();
            if (valueComponent instanceof JComponent) {
                ((JComponent) valueComponent).updateUI();
            }
        }
    }

    /**
     * Returns the <code>ConstraintParameter</code> for which this
     * <code>ConstraintParameterSettingPanel</code> is used.
     *
     * @return the <code>ConstraintParameter</code> for which this
     * <code>ConstraintParameterSettingPanel</code> is used. Never returns null.
     */
    public T getParameter()
    {
        return parameter;
    }

    /**
     * This sends a parameter change event to all listeners. Each object
     * interested in listening a parameter change of the parameter must be added
     * with <code>addConstraintParameterChangedListener(ParameterChangedListener listener)</code>.
     */
    public void notifyParameterChange()
    {
        fireParameterChanged(new ParameterChangedEvent(this, getParameter()));
    }

    /**
     * Removes the listener from the listeners list.
     *
     * @param listener the parameter listener, which must be removed from the list.
     */
    public synchronized void removeConstraintParameterChangedListener(
        ParameterChangedListener listener)
    {
        // The listener list is copy-on-write. add and remove replace the vector with a modified
        // clone under the lock, so fireParameterChanged can iterate without locking. Removing an
        // absent listener does nothing.
        if (listeners != null && listeners.contains(listener)) {
            @SuppressWarnings("unchecked")
            Vector<ParameterChangedListener> cloned =
                (Vector<ParameterChangedListener>) listeners.clone();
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
        Vector<ParameterChangedListener> cloned =
                listeners == null ? new Vector<ParameterChangedListener>(2)
                : (Vector<ParameterChangedListener>) listeners.clone();
        // Duplicates by equals are ignored. Insertion order is kept, so listeners are notified in
        // the order they were added.
        if (!cloned.contains(listener)) {
            cloned.addElement(listener);
            listeners = cloned;
        }
    }

    /**
     * Notifies all listeners that have registered interest for the parameter change events.
     *
     * @param paramEvent the parameter change event object, which must be sent
     * to each listener for this instance of the <code>ConstraintParameterSettingPanel</code>.
     */
    protected void fireParameterChanged(ParameterChangedEvent paramEvent)
    {
        if (this.listeners != null) {
            // The field is read once. Listeners added or removed during a notification take effect
            // from the next event. A listener that throws stops delivery to the ones after it.
            Vector<ParameterChangedListener> targets = this.listeners;

            int count = targets.size();
            for (int i = 0; i < count; i++) {
                ParameterChangedListener target = targets.elementAt(i);
                target.parameterChanged(paramEvent);
            }
        }
    }

    /**
     * Sets the enabled state of the components.
     *
     * @param enabled the new enabled state for the setting panel. This should be true when the
     * parameter should be editable.
     */
    public void setEnabled(boolean enabled)
    {
        // Both components are created here if they do not exist yet.
        getNameComponent().setEnabled(enabled);
        getValueComponent().setEnabled(enabled);
    }

    /**
     * Returns the enabled state of the components.
     *
     * @return the enabled state of the components.
     */
    public boolean isEnabled()
    {
        // Only the name component is checked. It matches the value component as long as the
        // enabled state changes only through setEnabled.
        return getNameComponent().isEnabled();
    }

    /**
     * Returns <code>true</code> if the name component of the parameter panel should be
     * visible in the parameters table.
     *
     * @return <code>true</code>, if the name component of the parameter panel should be
     * visible in the parameters table, otherwise <code>false</code>.
     */
    public boolean isShowNameComponent()
    {
        return showNameComponent;
    }

    /**
     * Sets whether the name component of the parameter panel should be visible in
     * the parameters table or not.
     *
     * @param showNameComponent <code>true</code>, if the name component of the parameter panel
     * should be visible in the parameters table, otherwise <code>false</code>
     */
    public void setShowNameComponent(boolean showNameComponent)
    {
        this.showNameComponent = showNameComponent;
    }

    /**
     * Returns the original value of the parameter.
     * @return the original value of the parameter.
     */
    public Object getOriginalValue()
    {
        return originalValue;
    }

    /**
     * Sets the value of a parameter before any user changes.
     *
     * @param originalValue the value of a parameter before any user changes.
     */
    public void setOriginalValue(Object originalValue)
    {
        this.originalValue = originalValue;
    }
}
