package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.redox.ItemFilter;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.checkingplugin.CheckingPlugin;
import com.renlerex.sai.pmi.IObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.ResourceBundle;

/**
 * An <code>InformationNode</code> is an extension of the <code>IObjectTreeTableNode</code> that functions
 * as a information group, containing all information entities for a problem.
 */
class InformationNode extends IObjectTreeTableNode implements IObject
{
    /**
     * Resolved once, when the class loads, so CheckingPlugin must already have an instance by
     * then.
     */
    private static final ResourceBundle resourceBundle = CheckingPlugin.getInstance().getResources();

    InformationNode( Problem problem )
    {
        super( problem );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renlerex.sae.ui.IObjectTreeTableNode#getChildren()
     */
    /**
     * Returns all information entities for the Problem inside this InformationNode.
     */
    @Override
    protected Collection getChildren()
    {
        // The cast relies on the constructor, which only accepts a Problem.
        return ( (Problem)getUserObject() ).getForInformationEntities();
    }

    /**
     * Returns all children of this <code>InformationNode</code>; the filter is ignored.
     *
     * @see com.renlerex.sae.ui.IObjectTreeTableNode#getChildren(ItemFilter)
     */
    @Override
    protected Collection getChildren( ItemFilter filter )
    {
        // Ignoring the filter keeps every information entity listed, even those a filter would
        // hide elsewhere.
        return getChildren();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renlerex.sae.ui.IObjectTreeTableNode#create(java.lang.Object)
     */
    /**
     * Creates a child <code>ResultTreeNode</code> for the given object, which is an Item.
     */
    @Override
    protected IObjectTreeTableNode create( Object object )
    {
        // Children are always in LIST mode, whatever hierarchy the parent node uses.
        return new ResultTreeNode( (Item)object, ResultTreeHierarchy.LIST );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renlerex.sae.ui.IObjectTreeTableNode#getComparator()
     */
    @Override
    protected Comparator getComparator()
    {
        return DISPLAY_NAME_COMPARATOR;
    }

    /**
     * Returns the display name.
     * 
     * @return name
     */
    @Override
    public String toString()
    {
        return getDisplayName();
    }

    /**
     * Always return false.
     * 
     * @see com.renlerex.sai.pmi.IObject#isDeleted()
     */
    @Override
    public boolean isDeleted()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renlerex.sai.pmi.IObject#getDisplayName()
     */
    @Override
    public String getDisplayName()
    {
        // Every information node shows the same localized label, whichever problem it belongs to.
        return resourceBundle.getString( "ConstraintTreeTableModel.INFO_NODE.NAME" );
    }
}
