package com.renlerex.saf.plugins.accessibilityplugin.requirements.door;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Optional;

/**
 * Gives the dimensions of a door that the door requirements place their free areas by. The rule
 * that checks the doors hands it in, since it decides where the dimensions are read from.
 */
@ExtensionInterface
public interface AccessibleDoorDimensionGetter
{
    /** @return the clear width of the door opening, in mm */
    double getClearWidth(SEntity door);

    /** @return the total thickness of the door leaves, in mm, if known */
    Optional<? extends Number> getTotalPanelThickness(SEntity door);
}
