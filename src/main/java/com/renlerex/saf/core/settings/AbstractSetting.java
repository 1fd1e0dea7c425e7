/*
 * Holds one typed setting as three values: the committed value, a pending edit value, and a
 * default fixed at construction. Editors write through setEditValue, which changes only the edit
 * value and notifies listeners. setValue commits a value by setting both the committed and the
 * edit value, and resetValue puts the default back into the committed value. Registered listeners
 * hear about each of these changes through the three fire methods, in the order they were added.
 */
package com.renlerex.saf.core.settings;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;

@ExtensionInterface
public abstract class AbstractSetting<T> implements Setting
{
    /**
     * Lower-cased once in the constructor, so a null key there throws NullPointerException.
     */
    protected       String                          key;
    protected       T                               value;
    /**
     * Pending value from an editor: setEditValue changes only this, while setValue overwrites it
     * with the committed value.
     */
    protected       T                               editValue;
    /**
     * The same object as the constructor's initial value; resetValue copies it back into value.
     */
    protected final T                               defaultValue;
    protected       boolean                         isEnabled         = true;
    protected       boolean                         isHidden          = false;
    protected       boolean                         isReadOnly        = false;
    protected       boolean                         isRestartNeeded   = false;
    protected       boolean                         useCustomStrings  = false;
    private         String                          description       = null;
    private         String                          name              = null;
    /**
     * Each listener is held at most once, as checked by equals in addSettingChangeListener, and is
     * notified in the order it was added.
     */
    private final   ArrayList<SettingChangeListener>listeners         = new ArrayList<>();

    @Override
    public boolean isRestartNeeded()
    {
        return isRestartNeeded;
    }
    
    public void setRestartNeeded(boolean isRestartNeeded)
    {
        this.isRestartNeeded = isRestartNeeded;
    }

    /**
     * The initial value must be non-null, because setValue and resetValue call equals on the
     * current value.
     */
    public AbstractSetting(String key, T value)
    {
        this.key = key.toLowerCase();
        this.value = value;
        editValue = value;
        defaultValue = value;
    }

    @Override
    public final String getKey()
    {
        return key;
    }

    public void setHidden(boolean isHidden)
    {
        this.isHidden = isHidden;
    }

    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    public void setReadOnly(boolean isReadOnly)
    {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public boolean isEnabled()
    {
        return isEnabled;
    }

    @Override
    public boolean isHidden()
    {
        return isHidden;
    }
    
    @Override
    public boolean isReadOnly()
    {
        return isReadOnly;
    }
    
    @Override
    public void addSettingChangeListener(SettingChangeListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    protected void fireValueCommited()
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).valueCommited(this);
        }
    }

    protected void fireValueReseted()
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).valueReseted(this);
        }
    }

    protected void fireValueEdited()
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).valueEdited(this);
        }
    }

    /**
     * Picks the pending value when isEdit is true, and the committed value otherwise.
     */
    public final T getValue(boolean isEdit)
    {
        return isEdit ? getEditValue() : getValue();
    }

    public T getValue()
    {
        return value;
    }

    public T getEditValue()
    {
        return editValue;
    }

    public T getDefaultValue()
    {
        return defaultValue;
    }

    public void setValue(T value)
    {
        // Also fires when the value is unchanged but an edit is pending, so a commit always brings
        // the edit value in line: with value 5 and editValue 7, setValue(5) sets editValue to 5
        // and notifies listeners.
        if (!this.value.equals(value) || !this.value.equals(this.editValue))
        {
            this.value = value;
            this.editValue = value;
            fireValueCommited();
        }
    }

    public void resetValue()
    {
        // Only the committed value is restored; editValue keeps what it held, and listeners
        // receive valueReseted rather than valueCommited.
        if (!value.equals(defaultValue) || value.equals(editValue))
        {
            value = defaultValue;
            fireValueReseted();
        }
    }

    public void setEditValue(T editValue)
    {
        // Notifies listeners on every call, even if the value is the same; the committed value
        // stays as it is until setValue.
        this.editValue = editValue;
        fireValueEdited();
    }

    @Override  
    public boolean isUseCustomStrings()
    {
        return useCustomStrings;
    }

    @Override
    public void setUseCustomStrings(boolean useCustomStrings)
    {
        this.useCustomStrings = useCustomStrings;
    }

    @Override
    public String getDescription()
    {
        return description;
    }
    
    @Override
    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

}
