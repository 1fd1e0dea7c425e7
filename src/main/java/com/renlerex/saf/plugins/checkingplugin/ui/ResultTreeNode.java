package com.renlerex.saf.plugins.checkingplugin.ui;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.EntityStateWrapper;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.ProblemStateInterface;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Item;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sai.pmi.IObject;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A <code>ResultTreeNode</code> is a <code>IObjectTreeTableNode</code> for
 * feeding into the results tree table. Thus, a
 * <code>ResultTreeNode</code> can be in <code>HIERARCHY</code> or in
 * <code>LIST</code> state that depends on the giving
 * <code>ResultTreeHierarchy</code>.
 */
@ExtensionInterface
class ResultTreeNode extends IObjectTreeTableNode
{

    /**
     * Shared by all nodes and cleared on every Problem getChildren call, so those calls must not
     * overlap. Being a set, it also drops duplicate entities.
     */
    private static final Set pendingChildren = new HashSet();

    /**
     * Two shared comparators, one per hierarchy mode, chosen in getComparator.
     */
    private static final ResultTreeNodeComparator hierarchyComparator = new ResultTreeNodeComparator( ResultTreeHierarchy.HIERARCHY );
    private static final ResultTreeNodeComparator listComparator = new ResultTreeNodeComparator( ResultTreeHierarchy.LIST );

    private ResultTreeHierarchy hierarchy;

    /**
     * Creates a <code>ResultTreeNode</code>.
     *
     * @param item Considering Item
     * @param hierarchy New ResultTreeHierarchy
     */
    ResultTreeNode( Item item, ResultTreeHierarchy hierarchy )
    {
        super( item );
        this.hierarchy = hierarchy;
    }

    /**
     * Changes the ResultTreeHierarchy state.
     * 
     * @param hierarchy <code>HIERARCHY</code> or <code>LIST</code> state
     *                  enumeration
     */
    void setHierarchy( ResultTreeHierarchy hierarchy )
    {
        this.hierarchy = hierarchy;
    }

    /**
     * Gets the ResultTreeHierarchy of this node.
     *
     * @return ResultTreeHierarchy current hierarchy state
     */
    ResultTreeHierarchy getHierarchy()
    {
        return hierarchy;
    }

    /**
     * Returns the name of the node.
     * 
     * @return name
     */
    @Override
    public String toString()
    {
        // A user object that is not an Item yields an empty name.
        String name = "";
        if( userObject instanceof Item ) {
            Item item = (Item)userObject;
            if( item instanceof ProblemCategory ) {
                ProblemCategory category = (ProblemCategory)item;
                // Categories show resolved over total issues under the current filter, e.g. "Walls
                // [3/7]" for 3 resolved of 7.
                name = item.getDisplayName() + " [" + category.getResolvedProblemsCount( filter ) + '/' + category.getIssuesCount( filter ) + ']';
            }
            else {
                name = item.getDisplayName();
            }
        }
        return name;
    }

    /**
     * Returns the children's collection for this node.
     *
     * @return children existed in the node.
     */
    @Override
    protected Collection getChildren()
    {
        if( userObject instanceof Constraint ) {
            // Constraint nodes display different children depending on the
            // active hierarchy method
            if( hierarchy == ResultTreeHierarchy.LIST ) {
                // In the list, display all problems for this constraint.
                return new ArrayList( ( (Constraint)userObject ).getProblems() );
            }
            else {
                // In the categorized result tree, display main categories
                // that may also represent issues.
                return ( (Constraint)userObject ).getMainCategories();
            }
        }
        else if( userObject instanceof ProblemCategory ) {
            // Issues and subcategories are children of this category.
            return ( (ProblemCategory)userObject ).getIssuesAndCategories();
        }
        else if( userObject instanceof Problem ) {
            // Always return collection of entities that are contained by the particular problem
            Problem problem = (Problem)userObject;
            // The loop below removes entries through this collection's iterator, so the collection
            // must support removal.
            Collection entities = problem.getAllInvolvedEntities();

            if( !( filter instanceof ConstraintResultsPanel.ResultFilter ) || !ConstraintResultsPanel.GroupingState.current.isGroupingByRelations()
                || ConstraintResultsPanel.GroupingState.current.filterGrouped ) {
                //filter non-matching entities. Do not filter them if grouping with relations
                //is used, because otherwise it would be impossible to group related components if only some of them matched the filtering.
                Iterator iterator = entities.iterator();

                while( iterator.hasNext() ) {
                    Entity entity = (Entity)iterator.next();
                    // An entity stays only if the filter accepts both the entity and its component
                    // state in this problem. A null filter keeps all.
                    if( ( filter != null ) && !( filter.accept( entity ) && filter.accept( problem.getComponentState( entity ) ) ) ) {
                        iterator.remove();
                    }
                }
            }

            pendingChildren.clear();
            pendingChildren.addAll( entities );

            // Remove out the the information collection for this problem.
            Collection informations = ( (Problem)userObject ).getForInformationEntities();
            // Information entities move under a single InformationNode child, which is added only
            // when the problem has at least one.
            if( informations.size() > 0 ) {
                pendingChildren.removeAll( informations );
                pendingChildren.add( new InformationNode( (Problem)userObject ) );
            }

            // Create the entity list from the pending children objects.
            Collection resultChildren = new ArrayList( pendingChildren.size() );
            // Entities are wrapped with this problem's state; the InformationNode passes through
            // unchanged.
            for( Object o : pendingChildren ) {
                if( o instanceof Entity ) {
                    resultChildren.add( problem.wrapEntityState( (Entity)o ) );
                }
                else if( o instanceof InformationNode ) {
                    resultChildren.add( o );
                }
            }

            return resultChildren;
        }
        else {
            // Any other item type is a leaf.
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Creates new child result tree nodes.
     *
     * @param child child object.
     *
     * @return the IObjectTreeTableNode.
     */
    @Override
    protected IObjectTreeTableNode create( Object child )
    {
        if( child instanceof InformationNode ) {
            // An InformationNode is already a tree node and is reused as is.
            return (IObjectTreeTableNode)child;
        }
        else if( child instanceof EntityStateWrapper ) {
            // The wrapper is unwrapped to its entity, and the child inherits this node's
            // hierarchy.
            return new ResultTreeNode( ( (EntityStateWrapper)child ).getEntity(), hierarchy );
        }
        else {
            return new ResultTreeNode( (Item)child, hierarchy );
        }
    }

    /**
     * Get the comparator for children of given node.
     *
     * @return the comparator correspondent to the current hierarchy list.
     */
    @Override
    protected Comparator getComparator()
    {
        // The current hierarchy decides the child ordering, so setHierarchy also changes how
        // children compare.
        return ResultTreeHierarchy.LIST == getHierarchy() ? listComparator : hierarchyComparator;
    }

    /**
     * Comparator for the children of a <code>ResultTreeNode</code>.
     */
    private static class ResultTreeNodeComparator implements Comparator
    {
        private final ResultTreeHierarchy hierarchy;

        public ResultTreeNodeComparator( ResultTreeHierarchy hierarchy )
        {
            this.hierarchy = hierarchy;
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            // Order: InformationNode after everything else, then problem states by severity, then
            // mode-specific tie-breaks, and display name as the last resort.
            int result = 0;

            //put information node always last
            if( o1 instanceof InformationNode ) {
                result = 1;
            }
            else if( o2 instanceof InformationNode ) {
                result = -1;
            }
            else if( ( o1 instanceof ProblemStateInterface ) && ( o2 instanceof ProblemStateInterface ) ) {
                ProblemStateInterface p1 = (ProblemStateInterface)o1;
                ProblemStateInterface p2 = (ProblemStateInterface)o2;

                // Negated, so greater severity values come first.
                result = -p1.getSeverity().compareTo( p2.getSeverity() );

                if( result == 0 ) {
                    if( ( ResultTreeHierarchy.LIST == hierarchy ) && ( p1 instanceof Problem ) && ( p2 instanceof Problem ) ) {
                        // In LIST mode, equal-severity problems sort by display name;
                        // StringUtils.compare puts null before non-null.
                        result = StringUtils.compare( ( (Problem)p1 ).getDisplayName(), ( (Problem)p2 ).getDisplayName() );
                    }
                    else {
                        Comparable key1 = p1.getSorterKey();
                        Comparable key2 = p2.getSorterKey();

                        // Numeric keys sort descending, e.g. 5.0 before 2.0. Keys of different
                        // non-numeric classes leave result 0 and fall through to display names.
                        if( ( key1 instanceof Number ) && ( key2 instanceof Number ) ) {
                            // If key is numeric, compare it as numbers.
                            result = -Double.compare( ( (Number)key1 ).doubleValue(), ( (Number)key2 ).doubleValue() );
                        }
                        else if( key1.getClass() == key2.getClass() ) {
                            // If the classes match, we can trust compareTo to work.
                            result = key1.compareTo( key2 );
                        }
                    }
                }
            }
            else if( ( o1 instanceof EntityStateWrapper ) && ( o2 instanceof EntityStateWrapper ) ) {
                // Wrappers are unwrapped so the name fallback compares the entities themselves.
                o1 = ( (EntityStateWrapper)o1 ).getEntity();
                o2 = ( (EntityStateWrapper)o2 ).getEntity();
            }

            // The fallback casts to IObject, so every child reaching it must implement IObject, as
            // InformationNode does.
            if( result == 0 ) {
                //if the comparison of objects did not help, compare their names
                result = ( (IObject)o1 ).getDisplayName().compareTo( ( (IObject)o2 ).getDisplayName() );
            }

            return result;
        }
    }
}
