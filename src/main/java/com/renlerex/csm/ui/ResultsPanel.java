/*
 * Shows the outcome of a rule and ruleset search as one of three cards: a panel with the search
 * action, a read-only "no results" text, or a tree table of results. The search view passes a
 * RulesetSearchFilter to setResults. updateRuleSets then reruns that filter, swaps in a new
 * RootNode when the set of result groups has changed, and picks the card. The tree has up to four
 * levels: root, one node per view group, one node per kind (rulesets or rules), then leaves for
 * the entities. Selecting a leaf fires a plugin selection event; double-clicking a leaf asks the
 * owning view to select and scroll to it.
 */
package com.renlerex.csm.ui;

import com.renlerex.csm.CSM;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPlugin;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginEventEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.CSETHandlingPluginStateChangedEvent;
import com.renlerex.csm.plugins.csethandlingplugin.actions.ObjectTransferableWrapper;
import com.renlerex.csm.plugins.csethandlingplugin.actions.ObjectTransferableWrapperStateEnumeration;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETHandlingTree;
import com.renlerex.csm.plugins.csethandlingplugin.ui.CSETTreeModel;
import com.renlerex.csm.plugins.csethandlingplugin.ui.HelpColumnSupport;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETEditingView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETLibraryView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSearchView;
import com.renlerex.csm.plugins.csethandlingplugin.views.CSETSitesView;
import com.renlerex.csm.plugins.csethandlingplugin.views.RuleOrRuleSetSelectionInterface;
import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintControlInterface;
import com.renlerex.sae.greenox.ConstraintModel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableLeafNode;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.ActionLabel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Results panel is a card layout panel that can show 3 types of views:
 * the results table, a "no results" text pane or an action label panel
 */
@ExtensionInterface
public final class ResultsPanel
    extends ViewPanel
    implements ParameterChangedListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by the tree table and updateRuleSets; the table keeps this one model and only its
     * root is replaced.
     */
    private final CSETTreeModel treeModel;
    /**
     * Null until setResults is first called; while null, updateRuleSets leaves the tree alone and
     * shows the empty card with the search action.
     */
    private RulesetSearchFilter filter;
    /**
     * Groups shown in the current tree, compared as a set so a search that yields the same groups
     * in a different order does not rebuild the root.
     */
    private HashSet<RulesetResultGroup> previousResults = new HashSet<RulesetResultGroup>();

    /**
     * Creates a new Results panel instance.
     *
     * @param aView the parent view that uses this panel
     */
    public ResultsPanel( CSETSearchView aView )
    {
        super( aView );

        // The tree starts with an empty root so the model exists before any search has run.
        List<RulesetResultGroup> resultGroup = Collections.emptyList();
        RootNode rootNode = new RootNode( resultGroup );
        treeModel = new CSETTreeModel( rootNode, false );

        DragSourceTreeTable treeTable = new DragSourceTreeTable( treeModel );
        final HelpColumnSupport helpSupport = new HelpColumnSupport();
        // The same HelpColumnSupport object renders URL cells and also receives the table's mouse
        // events.
        treeTable.setDefaultRenderer( URL.class, helpSupport );
        treeTable.addMouseListener( helpSupport );

        TableColumnModel columnModel = treeTable.getColumnModel();
        // Column 0 is the tree column, and node values are read from column 0 throughout this
        // class, so it gets most of the width.
        columnModel.getColumn( 0 ).setPreferredWidth( 400 );
        columnModel.getColumn( 1 ).setPreferredWidth( 70 );
        columnModel.getColumn( 2 ).setPreferredWidth( 40 );

        ItemTreeCellRenderer treeCellRenderer = new ItemTreeCellRenderer();

        // Same icons
        treeCellRenderer.setAllIcons( CSETLibraryView.getInstance().getIcon(), CSETLibraryView.getInstance().getClass() );
        treeCellRenderer.setAllIcons( CSETSitesView.getInstance().getIcon(), CSETSitesView.getInstance().getClass() );
        treeCellRenderer.setAllIcons( CSETEditingView.getInstance().getIcon(), CSETEditingView.getInstance().getClass() );

        treeTable.setTreeCellRenderer( treeCellRenderer );

        final CSETHandlingPlugin plugin = CSETHandlingPlugin.getInstance();
        // The plugin's search action is bound to the table while it has focus; the same action
        // also appears on the empty card's action label below.
        Ui.mapAction( treeTable, plugin.getSearchRSMAction(), JComponent.WHEN_FOCUSED );

        treeTable.addMouseListener( new TreeRowDoubleClickListener( treeTable ) );

        treeTable.addTreeSelectionListener( new TreeSelectionListener()
        {
            @Override
            public void valueChanged( TreeSelectionEvent e )
            {
                // Only the lead selected row is examined. Group and type rows hold classes as user
                // objects, so only leaf rows holding a rule (Constraint) or ruleset
                // (ConstraintModel) fire an event.
                int row = treeTable.getSelectedRow();
                if ( row >= 0 )
                {
                    IObjectTreeTableNode bottomNode =
                        (IObjectTreeTableNode)treeTable.getValueAt( row, 0 );
                    if ( bottomNode != null )
                    {
                        Object obj = bottomNode.getUserObject();
                        if ( ( obj instanceof Constraint ) || ( obj instanceof ConstraintModel ) )
                        {
                            // Walks up to the top-level group node, whose user object is cast to
                            // RuleOrRuleSetSelectionInterface to reach the tree of the view the
                            // item came from; that tree becomes the event source.
                            TreeTableNode rulesetNode = findRulesetNode( bottomNode );
                            CSETHandlingTree tree =
                                ( (RuleOrRuleSetSelectionInterface)( rulesetNode.getUserObject() ) )
                                    .getTree();
                            CSETHandlingPluginStateChangedEvent event =
                                new CSETHandlingPluginStateChangedEvent(
                                    tree,
                                    CSETHandlingPlugin.getInstance(),
                                    obj,
                                    CSETHandlingPluginEventEnumeration.SELECTED_CSET_OR_CONSTRAINT_CHANGED );
                            CSETHandlingPlugin.getInstance().firePlugInStateChangedEvent( event );
                        }
                    }
                }
            }
        } );

        JPanel view1Panel = new JPanel( new BorderLayout() );

        view1Panel.add(
            ActionLabel.createActionLabelPanel( plugin.getSearchRSMAction() ),
            BorderLayout.NORTH );

        // These card names must match the strings chosen in updateCard.
        addCard( view1Panel, "EMPTY_CARD_WITH_TEXT" );
        addCard( createNoResultsPane(), "NO_RESULTS" );
        addCard( Ui.createScrollPane( treeTable ), "SEARCH" );
    }

    /**
     * Create scrollpane that contains the "No Results" text.
     *
     * @return scrollpane showing the text
     */
    private JScrollPane createNoResultsPane()
    {
        String resultsString =
            CSETHandlingPlugin.getInstance().getString( "ResultsPanel.No_Results" );

        JTextPane textPane = new JTextPane();
        textPane.setEditable( false );
        // Takes the panel's background so the read-only text blends into the panel.
        textPane.setBackground( getBackground() );
        textPane.setText( resultsString );
        JScrollPane jScrollPane = new JScrollPane( textPane );
        jScrollPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        jScrollPane.setOpaque( false );
        return jScrollPane;
    }

    /**
     * Find the top-level node (direct child of the root) that contains the given node
     *
     * @param startingNode node with which to start the search looking upwards
     * @return the top-level node
     */
    private TreeTableNode findRulesetNode( TreeTableNode startingNode )
    {
        // Recurses upward until the node's parent is the root, the only node without a parent.
        // Example: from a leaf, the path goes leaf, ConstraintTypeNode, RulesetResultNode,
        // RootNode, and the RulesetResultNode is returned. The starting node must lie below the
        // root.
        TreeTableNode parent = startingNode.getParent();
        return ( parent != null && parent.getParent() == null )
            ? startingNode
            : findRulesetNode( parent );
    }

    /**
     * Set results from the search panel
     *
     * @param searchFilter search filter from the search panel
     */
    public void setResults( RulesetSearchFilter searchFilter )
    {
        // The filter is kept so later parameter changes can rerun the same search through
        // updateRuleSets.
        filter = searchFilter;
        updateRuleSets();
    }

    /**
     * Update the card that is visible depending on results in the table model.
     *
     * @param resultList current results in the table model
     */
    private void updateCard( ArrayList<RulesetResultGroup> resultList )
    {
        // A null list means no search has run yet, so the empty card with the action is shown. An
        // empty list shows NO_RESULTS, and anything else shows the SEARCH card with the tree
        // table.
        String card = "EMPTY_CARD_WITH_TEXT";
        if ( resultList != null )
        {
            card = resultList.isEmpty() ? "NO_RESULTS" : "SEARCH";
        }
        showCard( card );
    }

    /**
     * Signal that repository rules have been updated and available rulesets change
     */
    public void updateRuleSets()
    {
        ArrayList<RulesetResultGroup> resultList = null;
        if ( filter != null )
        {
            // Every call reruns the whole search against the current view trees, so changed
            // repository contents are picked up.
            resultList = filter.collectResults();

            HashSet<RulesetResultGroup> result = null;
            // The tree is rebuilt only when the set of groups differs from what is shown, and
            // equality here depends on RulesetResultGroup's equals. Example: two calls in a row
            // that both return the library and workspace groups rebuild the root only once.
            if ( !previousResults.equals( result = new HashSet<RulesetResultGroup>( resultList ) ) )
            {
                // Result has changed. Create a new tree
                RootNode rootNode = new RootNode( resultList );
                treeModel.setRoot( rootNode );
                // previousResults is refilled in place after the root swap, so the next call
                // compares against the groups now on screen.
                previousResults.clear();
                previousResults.addAll( resultList );
            }
        }
        // The card is chosen on every call, even when the existing tree was kept.
        updateCard( resultList );
    }

    /**
     * Updates the rule sets when a parameter changes
     *
     * @param aEvent the parameter change event
     */
    @Override
    public void parameterChanged( ParameterChangedEvent aEvent )
    {
        // Any parameter change reruns the current filter; if no filter has been set yet, this only
        // shows the empty card.
        updateRuleSets();
    }

    /**
     * Reacts only to double-clicks on rows whose node holds a ConstraintControlInterface, and
     * hands that object to the view found through the row's top-level group node.
     */
    private final class TreeRowDoubleClickListener
        extends MouseAdapter
    {
        private final IObjectTreeTable table;

        public TreeRowDoubleClickListener( IObjectTreeTable table )
        {
            this.table = table;
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {
            if ( e.getClickCount() == 2 )
            {
                final int row = table.rowAtPoint( e.getPoint() );
                // A click outside any row gives -1 and is ignored.
                if ( row < 0 )
                {
                    return;
                }
                IObjectTreeTableNode node = (IObjectTreeTableNode)table.getValueAt( row, 0 );
                if ( node != null && node.getUserObject() instanceof ConstraintControlInterface )
                {
                    RuleOrRuleSetSelectionInterface ruleOrRuleSetSelectionInterface =
                        (RuleOrRuleSetSelectionInterface)findRulesetNode( node ).getUserObject();

                    ruleOrRuleSetSelectionInterface.selectAndScrollTo( (ConstraintControlInterface)node.getUserObject() );
                }
            }
        }
    }

    /**
     * Tree table that is its own drag gesture listener and drag source listener. A drag from a row
     * carries that row's column-0 node wrapped in an ObjectTransferableWrapper. The source
     * listener callbacks are empty, so no drag feedback or end-of-drop handling happens here.
     */
    private static class DragSourceTreeTable
        extends IObjectTreeTable
        implements DragGestureListener,
        DragSourceListener
    {
        private static final long serialVersionUID = 1L;
        DragSource dragSource = null;
        private boolean isModifiable = false;

        public DragSourceTreeTable( IObjectTreeTableModel model )
        {
            super( model );
            this.dragSource = new DragSource();

            // Reports copy or move gestures on this table to dragGestureRecognized.
            this.dragSource.createDefaultDragGestureRecognizer( this, DnDConstants.ACTION_COPY_OR_MOVE, this );
        }

        @Override
        public void dragGestureRecognized( DragGestureEvent dge )
        {
            if ( this != null )
            {
                int row = this.rowAtPoint( dge.getDragOrigin() );
                // A drag that starts outside any row, or on a row with no node, starts nothing.
                Object obj = row >= 0 ? this.getValueAt( row, 0 ) : null;
                if ( obj == null )
                {
                    return;
                }

                // isModifiable is set to false at creation and nowhere else in this class, so the
                // wrapper state here is CUT_BUT_NOT_PASTED.
                ObjectTransferableWrapperStateEnumeration wrappingState = this.isModifiable()
                    ? ObjectTransferableWrapperStateEnumeration.CUT_AND_PASTED_ONCE_OR_COPIED
                    : ObjectTransferableWrapperStateEnumeration.CUT_BUT_NOT_PASTED;
                ObjectTransferableWrapper wrapper = new ObjectTransferableWrapper( obj, wrappingState );

                // A null cursor lets DragSource pick the default cursor for the drag action.
                dragSource.startDrag( dge, null, wrapper, this );
            }
        }

        /**
         * @return the isModifiable
         */
        public boolean isModifiable()
        {
            return isModifiable;
        }

        @Override
        public void dragEnter( DragSourceDragEvent dsdEvent )
        {
        }

        @Override
        public void dragOver( DragSourceDragEvent dsdEvent )
        {
        }

        @Override
        public void dropActionChanged( DragSourceDragEvent dsdEvent )
        {
        }

        @Override
        public void dragExit( DragSourceEvent dseEvent )
        {
        }

        @Override
        public void dragDropEnd( DragSourceDropEvent dsdEvent )
        {
        }
    }

    /**
     * Root of the results tree. getChildren returns a fresh copy of the group list on each call,
     * and create wraps each group in a RulesetResultNode.
     */
    public final class RootNode
        extends IObjectTreeTableNode
    {
        private final List<RulesetResultGroup> resultsGroup;

        public RootNode( List<RulesetResultGroup> resultsGroup )
        {
            super( "Root" );
            this.resultsGroup = resultsGroup;
        }

        @Override
        protected IObjectTreeTableNode create( Object userObject )
        {
            return new RulesetResultNode( (RulesetResultGroup)userObject );
        }

        @Override
        protected Collection<?> getChildren()
        {
            return new ArrayList<>( resultsGroup );
        }
    }

    /**
     * One node per view group, whose user object is the group's owner class; findRulesetNode
     * returns this level. Its children are the classes ConstraintModel and Constraint. Each is
     * present only when the group has items of that kind, with rulesets first, so there are zero
     * to two children.
     */
    private final class RulesetResultNode
        extends IObjectTreeTableNode
    {
        private final RulesetResultGroup group;

        public RulesetResultNode( RulesetResultGroup group )
        {
            super( group.getOwnerClass() );
            this.group = group;
        }

        @Override
        protected IObjectTreeTableNode create( Object userObject )
        {
            // Constraint.class maps to the group's rules, and any other class (here
            // ConstraintModel.class) maps to its rulesets.
            return new ConstraintTypeNode(
                (Class<?>)userObject,
                userObject == Constraint.class ?
                    group.getConstraints() : group.getConstraintModels() );
        }

        @Override
        protected Collection<?> getChildren()
        {
            List<Class<? extends Entity>> children = new ArrayList<>( 2 );
            if ( !group.getConstraintModels().isEmpty() )
            {
                children.add( ConstraintModel.class );
            }
            if ( !group.getConstraints().isEmpty() )
            {
                children.add( Constraint.class );
            }
            return children;
        }

        @Override
        public String toString()
        {
            return group.getOwnerClass().getName();
        }
    }

    /**
     * Middle level that groups a group's rules or its rulesets under a label from resources; each
     * entity becomes a plain leaf node.
     */
    private final class ConstraintTypeNode
        extends IObjectTreeTableNode
    {
        private final ArrayList<?> children;

        public ConstraintTypeNode( Class<?> clazz, ArrayList<?> list )
        {
            super( clazz );
            children = list;
        }

        @Override
        protected IObjectTreeTableNode create( Object userObject )
        {
            return new IObjectTreeTableLeafNode( userObject );
        }

        @Override
        protected Collection<?> getChildren()
        {
            // Deleted entities are removed from the list given to the constructor itself each time
            // children are requested, so they stay out of later calls too. Every element must be
            // an Entity or the cast fails.
            Iterator<?> i = children.iterator();
            while ( i.hasNext() )
            {
                Entity entity = (Entity)i.next();
                if ( entity.isDeleted() )
                {
                    i.remove();
                }
            }
            return children;
        }

        @Override
        public String toString()
        {
            // The resource key is ResultsPanel.Rule for the Constraint class and
            // ResultsPanel.Ruleset for anything else.
            return CSM.getResources().getString(
                getUserObject() == Constraint.class ?
                "ResultsPanel.Rule" : "ResultsPanel.Ruleset" );
        }
    }
}
