/*
 * HTML inline view whose minimum, preferred and maximum spans on axis 1, the vertical axis, are
 * never below 16, while the other axis keeps the superclass result.
 */
package com.renlerex.saf.core.ui;

import javax.swing.text.Element;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.InlineView;

class MinSizeInlineView
        extends InlineView {
    final ViewFactory owner;

    MinSizeInlineView(ViewFactory outer, Element element) {
        super(element);
        owner = outer;
    }

    @Override
    public float getMaximumSpan(int axis) {
        float f = super.getMaximumSpan(axis);
        if (axis == 1) {
            // A run reporting 10 pixels becomes 16, and one reporting 20 stays 20.
            f = Math.max(f, 16F);
        }
        return f;
    }

    @Override
    public float getMinimumSpan(int axis) {
        float f = super.getMinimumSpan(axis);
        if (axis == 1) {
            f = Math.max(f, 16F);
        }
        return f;
    }

    @Override
    public float getPreferredSpan(int axis) {
        float f = super.getPreferredSpan(axis);
        if (axis == 1) {
            f = Math.max(f, 16F);
        }
        return f;
    }
}
