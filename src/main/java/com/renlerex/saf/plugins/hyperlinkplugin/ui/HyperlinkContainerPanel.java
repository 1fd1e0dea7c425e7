/*
 * Shows a container's hyperlinks as a flat tree table. The root node wraps the container, and each
 * of its hyperlinks becomes a leaf.
 */
package com.renlerex.saf.plugins.hyperlinkplugin.ui;

import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.hyperlinkplugin.HyperlinkContainer;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Lists the hyperlinks of a {@link HyperlinkContainer}.
 */
@ExtensionInterface
public final class HyperlinkContainerPanel extends HyperlinkPanel
{
    private static final long serialVersionUID = 1L;

    public HyperlinkContainerPanel(final HyperlinkContainer container)
    {
        setName(getClass().getSimpleName());
        setRoot(new IObjectTreeTableNode(container)
        {
            @Override
            protected IObjectTreeTableNode create(Object object)
            {
                // Children are leaves, so a hyperlink row cannot be expanded any further.
                return new IObjectTreeTableLeafNode(object);
            }

            @Override
            protected Collection getChildren()
            {
                // Copies the container's hyperlinks into a new list each time the children are
                // requested.
                return new ArrayList<Object>(container.getHyperlinks());
            }
        });
    }
}
