/*
 * Models a ceiling covering whose area is its bottom area and whose thickness comes from its
 * material, with the vertical thickness of its geometry used instead when the material gives zero
 * or less.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public final class SCeiling extends SCovering
{
    private static final long serialVersionUID = -7868492583895168550L;

    @Override
    protected double calculateArea()
    {
        return QtoUtils.getBottomArea(this);
    }

    @Override
    protected double calculateThickness()
    {
        double thickness = QtoUtils.getThicknessFromMaterial(material);

        if (thickness <= 0)
        {
            thickness = QtoUtils.getVerticalThickness(this);
        }

        return thickness;
    }

}
