/*
 * Builds the hyperlink submenu for a click in the 3D view. The component is picked once, in the
 * constructor, from the click position, and the base menu then asks this class whether the
 * selection is valid, which items to show and which filters to apply.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.redox.HyperlinkFilter;
import com.renlerex.sae.redox.Item;
import com.renlerex.saf.plugins.hyperlinkplugin.ui.AbstractHyperlinkMenu;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The hyperlink menu of the 3D view's context menu: the hyperlinks of the component under the
 * click that opened the menu.
 */
@ExtensionInterface
final class ThreeDHyperlinkMenu extends AbstractHyperlinkMenu
{
    private static final long serialVersionUID = 1L;

    private final IComponent component;

    ThreeDHyperlinkMenu(ThreeDView view, MouseEvent event)
    {
        // A null event leaves the component null, which makes isValidSelection false and
        // getSelectedItems empty.
        component = event != null
            ? Java3dPlugin.getInstance().getSceneModel().getPickedComponent(event.getX(), event.getY()) : null;
    }

    @Override
    protected boolean isValidSelection()
    {
        // instanceof is false for null, so both a pick that hit nothing and a null event give
        // false here.
        return component instanceof Item;
    }

    @Override
    protected Collection<Item> getSelectedItems()
    {
        // Holds at most one item, the picked component; it stays empty when the pick gave no Item.
        Collection<Item> items = new ArrayList<Item>(1);
        if (component instanceof Item)
        {
            items.add((Item) component);
        }
        return items;
    }

    @Override
    protected Collection<HyperlinkFilter<Item>> getSelectedFilters()
    {
        // The filter list inherited from the base menu is returned as is; the pick does not change
        // it.
        return fixedFilterList;
    }
}
