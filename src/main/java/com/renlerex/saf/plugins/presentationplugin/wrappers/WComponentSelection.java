/*
 * Keeps the selected components in one list created with the object; getComponent returns that
 * live list, and callers change the selection through it since there is no setter.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentSelection;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected components of a BCF viewpoint.
 */
@ExtensionInterface
public class WComponentSelection implements IComponentSelection {

    private final List<IComponent> components = new ArrayList<>();

    public List<IComponent> getComponent() {
        return components;
    }
}
