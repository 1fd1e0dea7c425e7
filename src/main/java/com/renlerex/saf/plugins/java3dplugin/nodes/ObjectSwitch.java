package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;

import javax.media.j3d.Switch;

/**
 * A Java 3D switch whose children are shown and hidden by key: the n-th key given to the
 * constructor names the n-th child added.
 *
 * @param <T> the type of the keys
 */
@ExtensionInterface
public class ObjectSwitch<T>
    extends Switch
{
    private final HashMap<T, Integer> indices = new HashMap<T, Integer>();
    private final BitSet mask = new BitSet();

    public ObjectSwitch(Collection<T> keys)
    {
        super(Switch.CHILD_MASK);
        setCapability(Switch.ALLOW_SWITCH_READ);
        setCapability(Switch.ALLOW_SWITCH_WRITE);
        setCapability(Switch.ALLOW_CHILDREN_READ);
        for (T key : keys)
        {
            indices.put(key, Integer.valueOf(indices.size()));
        }
        // All children are shown until told otherwise.
        mask.set(0, indices.size());
        setChildMask(mask);
    }

    public ObjectSwitch(T[] keys)
    {
        this(Arrays.asList(keys));
    }

    public boolean isVisible(T key)
    {
        Integer index = indices.get(key);
        return index != null && mask.get(index.intValue());
    }

    public void setAllVisible(boolean visible)
    {
        mask.set(0, indices.size(), visible);
        setChildMask(mask);
    }

    /**
     * Shows or hides the child of the key. Unknown keys are ignored.
     */
    public void setVisible(T key, boolean visible)
    {
        if (set(key, visible))
        {
            setChildMask(mask);
        }
    }

    /**
     * Shows or hides the children of the keys, leaving the others as they are.
     */
    public void setVisible(Collection<T> keys, boolean visible)
    {
        boolean changed = false;
        for (T key : keys)
        {
            changed |= set(key, visible);
        }
        if (changed)
        {
            setChildMask(mask);
        }
    }

    /**
     * Shows the children of the keys only, and hides all others.
     */
    public void setVisible(Collection<T> keys)
    {
        mask.clear();
        for (T key : keys)
        {
            set(key, true);
        }
        setChildMask(mask);
    }

    private boolean set(T key, boolean visible)
    {
        Integer index = indices.get(key);
        if (index == null)
        {
            return false;
        }
        mask.set(index.intValue(), visible);
        return true;
    }
}
