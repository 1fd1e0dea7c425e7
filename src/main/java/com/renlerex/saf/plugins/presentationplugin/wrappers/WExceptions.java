package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentVisibility;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The components whose visibility is the opposite of a BCF viewpoint's default visibility.
 */
@ExtensionInterface
public class WExceptions implements IComponentVisibility.IExceptions {

    private final List<IComponent> components = new ArrayList<>();

    public List<IComponent> getComponent() {
        return components;
    }
}
