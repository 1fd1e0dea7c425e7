/*
 * Builds a tree table of the current model's spaces that have related spaces through Groups, each
 * listing those spaces. It also offers three selection basket actions that act on the selected
 * rows. updateData scans the model again and replaces the whole tree model, so it must run again
 * for the view to reflect a changed model. The three actions are created on first request and
 * cached. Each takes its components from getSelectedSpaces, which also collects the spaces below
 * selected group rows.
 */
package com.renlerex.saf.plugins.spacegroupingplugin.ui;

import com.renlerex.sae.redox.Groups;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.plugins.modelhandling.ProductModelHandlingPlugin;
import com.renlerex.saf.plugins.selectionplugin.actions.AddToSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.RemoveFromSelectionAction;
import com.renlerex.saf.plugins.selectionplugin.actions.SetToSelectionAction;
import com.renlerex.saf.plugins.spacegroupingplugin.SpaceGroupingPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * The view of the space groups: the spaces that group other spaces, each with the spaces it
 * groups, and actions that put the selected spaces into the selection basket. Its cards are
 * "MODEL", "NO_MODEL" and "CLASSIFICATION_NOT_LOADED".
 */
@ExtensionInterface
public class SpaceGroupingPluginPanel
    extends ViewPanel
{
    private static final long serialVersionUID = 1L;

    private final SpaceGroupingPlugin plugin;
    private final IObjectTreeTable treeTable = new IObjectTreeTable();
    private Action addToSelectionAction = null;
    private Action removeFromSelectionAction = null;
    private Action setToSelectionAction = null;

    public SpaceGroupingPluginPanel(DefaultView view, SpaceGroupingPlugin plugin)
    {
        super(view);
        this.plugin = plugin;
        // These names are the keys the view uses to pick which card shows.
        addCard(new JScrollPane(treeTable), "MODEL");
        addCard(new JLabel(plugin.getResources().getString("SpaceGroupingView.NO_MODEL"),
            SwingConstants.CENTER), "NO_MODEL");
        addCard(new JLabel(plugin.getResources().getString("SpaceGroupingView.CLASSIFICATION_NOT_LOADED"),
            SwingConstants.CENTER), "CLASSIFICATION_NOT_LOADED");
        // The tree is filled once here, so the view already has content when it is created.
        updateData();
    }

    /** Reads the space groups of the current model again. */
    public void updateData()
    {
        Model model = ProductModelHandlingPlugin.getInstance().getCurrentModel();
        List<SSpace> groups = new ArrayList<SSpace>();
        // With no model, groups stays empty and the tree is replaced by an empty one rather than
        // keeping rows from an earlier model.
        if (model != null) {
            Enumeration<?> spaces = model.getEntities(SSpace.class);
            while (spaces.hasMoreElements()) {
                SSpace space = (SSpace)spaces.nextElement();
                // A space is a group only when this relation is not empty, and GroupNode uses the
                // same call for its children. A space that both groups others and is grouped
                // appears at the top level and again as a leaf under its group.
                if (!space.getRelated(Groups.class, true, SSpace.class).isEmpty()) {
                    groups.add(space);
                }
            }
        }
        // The root has a null user object, which GroupNode.create uses to tell the root from a
        // group.
        IObjectTreeTableNode root = new GroupNode(groups);
        treeTable.setTreeTableModel(new IObjectTreeTableModel(root,
            plugin.getResources().getString("SpaceGroupingView.NAME")));
        // Hiding the root puts the groups on the top level.
        treeTable.setRootVisible(false);
    }

    /** @return the selected spaces, with the spaces of the selected groups */
    private Collection<?> getSelectedSpaces()
    {
        return treeTable.getSelectedUserObjects(false, SSpace.class, true);
    }

    public Action getAddToSelectionAction()
    {
        // Every caller gets the same cached action. getIncrement reads the table selection each
        // time it is called, not when the action is made.
        if (addToSelectionAction == null) {
            addToSelectionAction = new AddToSelectionAction()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Collection getIncrement()
                {
                    return getSelectedSpaces();
                }
            };
        }
        return addToSelectionAction;
    }

    public Action getRemoveFromSelectionAction()
    {
        if (removeFromSelectionAction == null) {
            removeFromSelectionAction = new RemoveFromSelectionAction()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Collection getIncrement()
                {
                    return getSelectedSpaces();
                }
            };
        }
        return removeFromSelectionAction;
    }

    public Action getSetToSelectionAction()
    {
        if (setToSelectionAction == null) {
            setToSelectionAction = new SetToSelectionAction()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Collection getIncrement()
                {
                    return getSelectedSpaces();
                }
            };
        }
        return setToSelectionAction;
    }

    /** The root lists the groups; a group lists the spaces it groups. */
    private static final class GroupNode
        extends IObjectTreeTableNode
    {
        /**
         * Fixed at construction, so changes to the relations in the model show only after
         * updateData builds new nodes.
         */
        private final Collection<?> children;

        private GroupNode(Collection<?> children)
        {
            super(null);
            this.children = children;
        }

        private GroupNode(SSpace group)
        {
            super(group);
            // The same relation as in updateData, so a group's children are exactly the spaces
            // that made it count as a group.
            this.children = group.getRelated(Groups.class, true, SSpace.class);
        }

        @Override
        protected Collection<?> getChildren()
        {
            return children;
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            // Children of the root become GroupNodes, and children of a group become plain nodes,
            // so the tree stops at two levels even when a grouped space groups others. The cast
            // holds because updateData puts only SSpace objects under the root.
            return getUserObject() == null ? new GroupNode((SSpace)child) : new IObjectTreeTableNode(child);
        }
    }
}
