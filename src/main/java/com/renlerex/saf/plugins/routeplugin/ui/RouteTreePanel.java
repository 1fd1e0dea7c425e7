package com.renlerex.saf.plugins.routeplugin.ui;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.ui.IObjectTreeTable;
import com.renlerex.sae.ui.IObjectTreeTableModel;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.saf.plugins.compartmentationplugin.CompartmentationPlugin;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.RouteSolver;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionListener;

/**
 * A tree of building storeys, the compartments on them, their spaces, the routes of each space
 * (from the {@link RouteSolver}) and the route graph edges of each route, with the length of
 * routes and edges in a second column.
 */
@ExtensionInterface
public class RouteTreePanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final RouteSolver solver;
    private final IObjectTreeTable treeTable = new IObjectTreeTable();
    private SBuildingStorey[] stories = new SBuildingStorey[0];
    private EntityFilterInterface spaceFilter = null;
    private Class<? extends SCompartment> compartmentClass = null;
    /** The spaces applied with applySelection; null shows every space. */
    private Set<Entity> appliedSpaces = null;

    public RouteTreePanel(RouteSolver solver)
    {
        super(new BorderLayout());
        this.solver = solver;
        add(new JScrollPane(treeTable), BorderLayout.CENTER);
        update();
    }

    public RouteSolver getSolver()
    {
        return solver;
    }

    public IObjectTreeTable getTreeTable()
    {
        return treeTable;
    }

    public Icon getRouteIcon()
    {
        return Icons.getIcon("/icons/toolbar/route_16x16.png");
    }

    /** @return the length of a route graph edge as the solver's generator measures it */
    public double getLength(RouteGraphEdge edge)
    {
        return edge.getLength(solver.getRouteGenerator());
    }

    /** @return the length of a route as the solver's generator measures it */
    public double getLength(Route route)
    {
        return route.getLength(solver.getRouteGenerator());
    }

    public void setSpaceFilter(EntityFilterInterface spaceFilter)
    {
        this.spaceFilter = spaceFilter;
        update();
    }

    public void setCompartmentClass(Class<? extends SCompartment> compartmentClass)
    {
        this.compartmentClass = compartmentClass;
        update();
    }

    public void setStories(SBuildingStorey[] stories)
    {
        this.stories = stories;
        update();
    }

    /**
     * Shows only the given spaces (and the storeys and compartments that hold them).
     */
    public void applySelection(Set<Entity> spaces)
    {
        appliedSpaces = new HashSet<Entity>(spaces);
        update();
    }

    public void addTreeSelectionListener(TreeSelectionListener listener)
    {
        treeTable.addTreeSelectionListener(listener);
    }

    /** Builds the tree again, so routes are asked anew from the solver. */
    public void update()
    {
        ResourceBundle bundle = RoutePlugin.getInstance().getResources();
        IObjectTreeTableNode root = new Node(null, stories);
        treeTable.setTreeTableModel(new IObjectTreeTableModel(root,
            bundle.getString("RouteTreePanel.NAME"), bundle.getString("RouteTreePanel.LENGTH")));
        treeTable.setRootVisible(false);
    }

    @SuppressWarnings("unchecked")
    public Set<SBuildingStorey> getSelectedStories()
    {
        return new HashSet<SBuildingStorey>(treeTable.getSelectedUserObjects(false, SBuildingStorey.class, false));
    }

    /** @return the selected spaces and the spaces below the selected storeys and compartments */
    @SuppressWarnings("unchecked")
    public Set<SSpace> getSelectedSpaces()
    {
        return new HashSet<SSpace>(treeTable.getSelectedUserObjects(false, SSpace.class, true));
    }

    /** @return the selected route graph edges and those of the selected routes and spaces */
    @SuppressWarnings("unchecked")
    public Set<RouteEdge> getSelectedRouteGraphEdges()
    {
        return new HashSet<RouteEdge>(treeTable.getSelectedUserObjects(false, RouteGraphEdge.class, true));
    }

    @SuppressWarnings("unchecked")
    public Set<Route> getSelectedRoutes()
    {
        return new HashSet<Route>(treeTable.getSelectedUserObjects(false, Route.class, true));
    }

    /**
     * @return the component of the selected row: the storey, compartment or space, or for a route
     *         graph edge the component of its start point; null when none
     */
    public IComponent getSelectedComponent()
    {
        Collection<?> selected = treeTable.getSelectedUserObjects(false, Object.class, false);
        for (Object object : selected) {
            if (object instanceof IComponent) {
                return (IComponent)object;
            }
            if (object instanceof RouteGraphEdge) {
                return ((RouteGraphEdge)object).getSourceEndPoint().getComponent();
            }
        }
        return null;
    }

    private boolean isShown(SSpace space)
    {
        return (appliedSpaces == null || appliedSpaces.contains(space))
            && (spaceFilter == null || spaceFilter.accept(space));
    }

    private List<SSpace> getSpaces(SBuildingStorey storey)
    {
        List<SSpace> spaces = new ArrayList<SSpace>();
        for (SSpace space : storey.getRelated(SContains.class, true, SSpace.class)) {
            if (isShown(space)) {
                spaces.add(space);
            }
        }
        return spaces;
    }

    /** A node whose children follow from its user object; the storey is kept for compartments. */
    private final class Node
        extends IObjectTreeTableNode
    {
        private final SBuildingStorey storey;
        private final Object[] rootChildren;

        private Node(Object userObject, SBuildingStorey storey)
        {
            super(userObject);
            this.storey = storey;
            this.rootChildren = null;
        }

        private Node(Object userObject, Object[] rootChildren)
        {
            super(userObject);
            this.storey = null;
            this.rootChildren = rootChildren;
        }

        @Override
        protected Collection<?> getChildren()
        {
            Object object = getUserObject();
            if (rootChildren != null) {
                List<Object> shown = new ArrayList<Object>();
                for (Object child : rootChildren) {
                    if (!getSpaces((SBuildingStorey)child).isEmpty()) {
                        shown.add(child);
                    }
                }
                return shown;
            }
            if (object instanceof SBuildingStorey) {
                return getStoreyChildren((SBuildingStorey)object);
            }
            if (object instanceof SCompartment) {
                List<SSpace> spaces = getSpaces(storey);
                spaces.retainAll(CompartmentationPlugin.getInstance()
                    .getIntersectionComponents((SCompartment)object, SSpace.class));
                return spaces;
            }
            if (object instanceof SSpace) {
                Route[] routes = solver.getRoutes((SSpace)object);
                return routes != null ? Arrays.asList(routes) : null;
            }
            if (object instanceof Route) {
                List<RouteEdge> edges = new ArrayList<RouteEdge>();
                for (RouteEdge edge : ((Route)object).getEdges()) {
                    if (edge instanceof RouteGraphEdge) {
                        edges.add(edge);
                    }
                }
                return edges;
            }
            return null;
        }

        /** The compartments holding spaces of the storey, then the spaces in none of them. */
        private Collection<?> getStoreyChildren(SBuildingStorey storey)
        {
            List<SSpace> spaces = getSpaces(storey);
            Set<Object> children = new LinkedHashSet<Object>();
            if (compartmentClass != null && storey.getModel() != null) {
                for (Entity compartment : storey.getModel().findAll(compartmentClass)) {
                    Collection<?> inside = CompartmentationPlugin.getInstance()
                        .getIntersectionComponents((SCompartment)compartment, SSpace.class);
                    if (spaces.removeAll(inside)) {
                        children.add(compartment);
                    }
                }
            }
            children.addAll(spaces);
            return children;
        }

        @Override
        protected Object[] sortChildren(Collection children)
        {
            // Routes and edges keep the order of the route; the rest is sorted by name.
            if (getUserObject() instanceof SSpace || getUserObject() instanceof Route) {
                return children.toArray();
            }
            return super.sortChildren(children);
        }

        @Override
        protected IObjectTreeTableNode create(Object child)
        {
            return new Node(child, child instanceof SBuildingStorey ? (SBuildingStorey)child : storey);
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public Object getValueAt(int column)
        {
            if (column == 0) {
                // IObjectTreeTable reads the node of a row from the tree column.
                return this;
            }
            Object object = getUserObject();
            double length;
            if (object instanceof Route) {
                length = getLength((Route)object);
            }
            else if (object instanceof RouteGraphEdge) {
                length = RouteTreePanel.this.getLength((RouteGraphEdge)object);
            }
            else {
                return "";
            }
            return UnitSettingPlugin.getInstance().getLengthFormat().format(length);
        }
    }
}
