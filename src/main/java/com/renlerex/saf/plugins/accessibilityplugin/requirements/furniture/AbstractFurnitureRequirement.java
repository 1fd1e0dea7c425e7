package com.renlerex.saf.plugins.accessibilityplugin.requirements.furniture;

import com.renlerex.sae.redox.Item;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.accessibilityplugin.requirements.AbstractRectangleRequirement;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A requirement of a free rectangle beside a piece of furniture. Any component standing in it
 * violates, except spaces, openings, the furniture itself, its parts and what it is a part of.
 */
@ExtensionInterface
public abstract class AbstractFurnitureRequirement
    extends AbstractRectangleRequirement
{
    private static final long serialVersionUID = 4969021637215184342L;

    protected AbstractFurnitureRequirement()
    {
    }

    protected AbstractFurnitureRequirement(AbstractFurnitureRequirement template)
    {
        super(template);
    }

    @Override
    public boolean isViolatingComponent(IComponent furniture, IComponent other)
    {
        if (other == furniture || other instanceof SSpace || other instanceof SOpening) {
            return false;
        }
        return !isPartOf(other, furniture) && !isPartOf(furniture, other);
    }

    private static boolean isPartOf(IComponent part, IComponent whole)
    {
        return whole instanceof Item
            && ((Item)whole).getRelated(SDecomposes.class, true, Item.class, Integer.MAX_VALUE).contains(part);
    }

    /** Components that rise less than 20 above the floor, such as rugs, do not violate. */
    @Override
    public double getBottomTolerance()
    {
        return 20;
    }
}
