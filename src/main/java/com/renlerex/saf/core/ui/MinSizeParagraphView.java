/*
 * Sizes a paragraph from the width of the popup image that owns it, so the text is not laid out
 * narrower than that icon.
 */
package com.renlerex.saf.core.ui;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.html.ParagraphView;

/**
 * Paragraph view whose preferred width is at least the width of the popup's header icon.
 */
class MinSizeParagraphView
        extends ParagraphView {
    final PopupImage owner;

    MinSizeParagraphView(PopupImage outer, Element element) {
        super(element);
        owner = outer;
    }

    @Override
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements sizereq) {
        if (sizereq == null) {
            sizereq = new SizeRequirements();
        }
        float f = owner.iconWidth;
        sizereq.minimum = (int)layoutPool.getMinimumSpan(axis);
        // Takes the larger of the content minimum and the icon width, so minimum 40 and icon 120
        // give 120; the unbounded maximum lets it stretch, and 0.5 centers it.
        sizereq.preferred = Math.max(sizereq.minimum, (int)f);
        sizereq.maximum = 0x7fffffff;
        sizereq.alignment = 0.5F;
        return sizereq;
    }
}
