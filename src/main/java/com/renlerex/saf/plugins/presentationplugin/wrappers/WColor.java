package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentColoring;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * One colour of a BCF viewpoint's coloring (an ARGB hex string) and the components shown in it.
 */
@ExtensionInterface
public class WColor implements IComponentColoring.IColor {

    private String color;

    private final List<IComponent> components = new ArrayList<>();

    public String getColor() {
        return color;
    }

    public void setColor(String value) {
        color = value;
    }

    public List<IComponent> getComponent() {
        return components;
    }
}
