package com.renlerex.saf.plugins.filteringplugin.ui;

import java.awt.CardLayout;
import java.awt.Container;

import javax.swing.JToggleButton;

/**
 * Button model of a property kind in the property chooser: it refers to the chooser panel of
 * the kind, and selecting it shows that panel, whose card carries the button's label.
 */
final class PanelReferringButtonModel extends JToggleButton.ToggleButtonModel
{
    private static final long serialVersionUID = 1L;

    final AbstractPropertyChooserPanel panel;

    private final String label;

    PanelReferringButtonModel(AbstractPropertyChooserPanel panel, String label)
    {
        this.panel = panel;
        this.label = label;
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        Container cards = panel.getParent();
        if (selected && cards != null && cards.getLayout() instanceof CardLayout) {
            ((CardLayout) cards.getLayout()).show(cards, label);
        }
    }
}
