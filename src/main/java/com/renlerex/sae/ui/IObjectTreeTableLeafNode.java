package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

/**
 * A node of an {@link IObjectTreeTable} that has no children.
 */
@ExtensionInterface
public class IObjectTreeTableLeafNode extends IObjectTreeTableNode
{
    public IObjectTreeTableLeafNode(Object userObject)
    {
        super(userObject);
    }

    @Override
    public boolean getAllowsChildren()
    {
        return false;
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }
}
