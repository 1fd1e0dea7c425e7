package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComponentColoring;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The colours of a BCF viewpoint, each with its components.
 */
@ExtensionInterface
public class WComponentColoring implements IComponentColoring {

    private final List<IColor> colors = new ArrayList<>();

    public List<IColor> getColor() {
        return colors;
    }
}
