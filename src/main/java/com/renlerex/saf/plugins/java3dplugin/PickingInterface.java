package com.renlerex.saf.plugins.java3dplugin;

import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * Finds the components shown in a rectangle of the canvas.
 */
@ExtensionInterface
public interface PickingInterface
{
    /**
     * Adds the visible components in the rectangle between the two canvas points to the
     * collection.
     *
     * @param partialPick true to accept components partly inside the rectangle too
     */
    void getPickedComponents(int pointX1, int pointY1, int pointX2, int pointY2, boolean partialPick,
                             Collection<IComponent> found);
}
