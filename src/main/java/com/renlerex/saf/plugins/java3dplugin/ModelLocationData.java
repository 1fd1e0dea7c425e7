package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sai.pmi.IModel;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * The extent of one presented component, from which {@link ModelLocation} finds the clusters of a
 * model.
 */
@ExtensionInterface
public interface ModelLocationData
{
    /**
     * @return the bounding box of the presentation in the scene
     */
    Box getBox();

    IModel getModel();

    /**
     * @return true when the box holds a presentation
     */
    boolean isValid();
}
