/*
 * A Swing panel for an escape route constraint that draws the constraint's routes, shared route
 * parts, occupancy labels, fire compartment outlines and exit doors in the 3D view, and that also
 * acts as the RouteSolver the route plugin asks for routes per space. Every widget is built lazily
 * by its getter and cached in a field, and the constructor builds the visualization panel, which
 * creates the widgets. The route tree panel's current selection of storeys, spaces, routes and
 * edges is the shared state that drives each redraw. A checkbox, combo box, color swatch or tree
 * selection change calls refreshVisualizations. That method clears the visualizer and then submits
 * one VisualizationTask per enabled layer, and each task runs against the VisualizationInterface
 * it is handed.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ItemTreeCellRenderer;
import com.renlerex.sae.ui.IObjectTreeTableNode;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.actions.ExportImageAction;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.routeplugin.RoutePlugin;
import com.renlerex.saf.plugins.routeplugin.RouteSolver;
import com.renlerex.saf.plugins.routeplugin.actions.ApplySelectionAction;
import com.renlerex.saf.plugins.routeplugin.actions.ExportRoutesAction;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEndPoint;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.routeplugin.graph.visualizations.GeneratedRouteVisualizationTask;
import com.renlerex.saf.plugins.routeplugin.graph.visualizations.GraphVisualizationTask;
import com.renlerex.saf.plugins.routeplugin.ui.RouteTreePanel;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Exposed as an extension and implementing RouteSolver, so route queries through getRoutes and
 * getRouteGenerator go to the constraint, filtered by the target and count chosen in this panel's
 * combo boxes.
 */
@ExtensionInterface
final class EscapeRouteConstraintToolsPanel
    extends ConstraintToolsPanel
    implements RouteSolver
{
    private static final long serialVersionUID = 1L;

    /**
     * These three colors are only starting values: each ColorSettingListener copies its color into
     * its own Color3f, so a user's edits never change these shared constants.
     */
    private static final Color3f fireCompartmentColor = new Color3f(0.75f, 0.0f, 0.0f);
    private static final Color3f routeColor = new Color3f(0.25f, 0.25f, 1.0f);
    private static final Color3f sharedRouteColor = new Color3f(1.0f, 0.0f, 1.0f);

    /**
     * The constraint supplies every localized string, route, length, occupancy, exit set and
     * shared-edge calculation this panel shows.
     */
    private final EscapeRouteConstraint rule;

    private JPanel visualizationPanel = null;
    private JCheckBox showOccupanciesCheckBox = null;
    private JCheckBox showSharedRoutesCheckBox = null;
    private JCheckBox showRoutesCheckBox = null;
    private JCheckBox showExternalDoorsCheckBox = null;
    private JCheckBox showFireCompartmentsCheckBox = null;
    private JComboBox routeTargetCB = null;
    private JComboBox routeCountCB = null;

    /**
     * Its selection is read by every refresh, and the tree renderer's constructor reads this field
     * directly, so it must be assigned before the renderer is made.
     */
    private RouteTreePanel routeTreePanel = null;
    
	/**
	 * One instance is reused for every refresh: visualizeComponents loads edges and spaces into it
	 * before submitting, and the task empties them again after it runs.
	 */
	private final ComponentVisualizationTask2 componentVisualizationTask = 
	    new ComponentVisualizationTask2();
    /**
     * Shared so the exits checkbox can flip its visible flag and resubmit it without rebuilding
     * the exit sets here.
     */
    private final ExitVisualizationTask exitVisualizationTask = 
        new ExitVisualizationTask();
    private final ClearVisualizationsTask clearVisualizationsTask =
    	new ClearVisualizationsTask();
    private final ResetHighlightedVisualizationTask resetHighlightedVisualizationTask =
    	new ResetHighlightedVisualizationTask();
    
    /**
     * Each listener owns the live color and transparency for its layer, and the draw methods read
     * these fields at draw time, so a change picked in the dialog shows on the next refresh.
     */
    private ColorSettingListener compartmentColorAction = null;
    private ColorSettingListener routeColorAction = null;
    private ColorSettingListener sharedRouteColorAction = null;
    
    private ColorPanel routeColorPanel = null;
    private ColorPanel sharedRouteColorPanel = null;
    private ColorPanel fireCompartmentColorPanel = null;

    private JToolBar routeToolBar = null;
    private JButton debugVisualization = null;

    /**
     * Adding the visualization panel here forces every widget, color panel and the route tree to
     * be built, so later getters return cached instances.
     */
    EscapeRouteConstraintToolsPanel(EscapeRouteConstraint rule)
    {
    	this.rule = rule;
    
    	setLayout(new BorderLayout());
    	setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    	
    	add(getVisualizationPanel(), BorderLayout.CENTER);
    }

    /**
     * Returns the panel that is used for setting visualization options.
     * @return visualization panel
     */
    private JPanel getVisualizationPanel()
    {
    	// Built once; a second call returns the same panel with its widgets already laid out.
    	if (visualizationPanel == null)
    	{
    		visualizationPanel = new JPanel(new GridBagLayout());
    		visualizationPanel.setBorder(BorderFactory.createTitledBorder(
    				rule.getString("visualizationText")));
    		
    		GridBagConstraints c = new GridBagConstraints();
            
    		c.gridx = 0;
    		c.gridy = 0;
    		c.anchor = GridBagConstraints.WEST;
    		// Left-anchored cells with a 5-pixel top and left gap; the same constraints object is
    		// changed and reused for every cell.
    		c.insets = new Insets(5, 5, 0, 0);
    		
    		visualizationPanel.add(getRoutesCheckBox(), c);
    		++c.gridx;
    		visualizationPanel.add(getRouteColorPanel(), c);
    		++c.gridx;
    		visualizationPanel.add(getRouteTargetComboBox(), c);
    		++c.gridx;
    		visualizationPanel.add(getRouteCountComboBox(), c);
    		
    		// Row 0 holds the routes checkbox, its swatch and the two combo boxes in columns 0 to
    		// 3; each later row resets to column 0.
    		c.gridx = 0;
    		++c.gridy;
    		visualizationPanel.add(getSharedRoutesCheckBox(), c);
    		++c.gridx;
    		visualizationPanel.add(getSharedRouteColorPanel(), c);
    		
    		c.gridx = 0;
    		++c.gridy;
    		visualizationPanel.add(getFireCompartmentsCheckBox(), c);
    		++c.gridx;
    		visualizationPanel.add(getFireCompartmentColorPanel(), c);

    		// The exits and occupancies rows change only gridy, so gridx stays 0 and each checkbox
    		// sits alone in the first column.
    		c.gridx = 0;
    		++c.gridy;
    		visualizationPanel.add(getExitsCheckBox(), c);

    		++c.gridy;
    		visualizationPanel.add(getOccupanciesCheckBox(), c);

    		// The tree spans all four columns and takes all spare width and height, so it grows
    		// with the panel while the rows above stay compact.
    		++c.gridy;
    		c.gridwidth = 4;
    		c.weighty = 1.0;
        	c.weightx = 1.0;
        	c.fill = GridBagConstraints.BOTH;
    		visualizationPanel.add(getRouteTreePanel(), c);

    		// The graph debug button is added only in entity viewer mode; its row resets span,
    		// weight and fill so the button keeps its natural size.
    		if (ComponentViewerPlugin.getInstance().getIsEntityViewerMode())
    		{
    		    ++c.gridy;
                c.gridwidth = 1;
                c.weighty = 0.0;
                c.weightx = 0.0;
	            c.fill = GridBagConstraints.NONE;
    		    
    		    visualizationPanel.add(getDebugVisualizationButton(), c);
    		}
    	}
    	return visualizationPanel;
    }

    @Override
    public JToolBar getToolBar()
    {
    	return getRouteToolBar();
    }
    
    /**
     * Returns a toolbar for triggering action related to route visualization.
     * @return route toolbar
     */
    private JToolBar getRouteToolBar()
    {
    	// Built on first request: the apply and export-routes actions work on the route tree
    	// panel's selection, and the image export works on the 3D view.
    	if (routeToolBar == null)
    	{
    		AbstractSafAction applyAction = new ApplySelectionAction(
    				RoutePlugin.getInstance(), getRouteTreePanel());
    		
    		AbstractSafAction exportImageAction = new ExportImageAction(
    				Java3dPlugin.getInstance().getThreeDView());
    		
    		AbstractSafAction exportRoutesAction = new ExportRoutesAction(
    				RoutePlugin.getInstance(), getRouteTreePanel());

    		applyAction.setEnabled(true);
    		exportImageAction.setEnabled(true);
    		exportRoutesAction.setEnabled(true);

    		routeToolBar = new DefaultViewToolBar("Escape Route Tools");
    		routeToolBar.add(applyAction);
    		routeToolBar.add(exportImageAction);
    		routeToolBar.add(exportRoutesAction);
    	}
    	return routeToolBar;
    }
    
    @Override
    public Route[] getRoutes(SSpace space)
    {
    	// Index 0 of the target combo means routes to a safe place; any other index, including the
    	// default 1, means routes to a final exit.
    	int routeCount = getRouteCount();
    	return getRouteTargetComboBox().getSelectedIndex() == 0 ?
    		getSafePlaceRoutes(space, routeCount) : getFinalExitRoutes(space, routeCount);
    }

    @Override
    public RouteGenerator getRouteGenerator()
    {
    	return rule.getWeightGetter().getRouteGenerator();
    }
    
    private Route[] getSafePlaceRoutes(SSpace space, int count)
    {
    	// Keeps the first count routes in the order the constraint returns them; when count is
    	// Integer.MAX_VALUE (the all option) the length test is never true and the array is
    	// returned as is.
    	Route[] routes = rule.getSafeRoutes(space);
    	if (routes.length > count)
    	{
    		Route[] prunedRoutes = new Route[count];
    		for (int i = 0; i < count; ++i)
    		{
    			prunedRoutes[i] = routes[i];
    		}
    		routes = prunedRoutes;
    	}
    	return routes;
    }
    
    private Route[] getFinalExitRoutes(SSpace space, int count)
    {
    	// Same pruning as for safe-place routes, applied to the constraint's final-exit routes.
    	Route[] routes = rule.getRoutes(space);
    	if (routes.length > count)
    	{
    		Route[] prunedRoutes = new Route[count];
    		for (int i = 0; i < count; ++i)
    		{
    			prunedRoutes[i] = routes[i];
    		}
    		routes = prunedRoutes;
    	}
    	return routes;
	}

    private JCheckBox getSharedRoutesCheckBox()
    {
    	if (showSharedRoutesCheckBox == null)
    	{
    		showSharedRoutesCheckBox = new JCheckBox();
    		showSharedRoutesCheckBox.setSelected(true);
    		showSharedRoutesCheckBox.setText(rule.getString("showSharedRoutesText"));
    		// Toggling shared routes redraws everything, because refreshVisualizations clears all
    		// layers before redrawing.
    		showSharedRoutesCheckBox.addActionListener(new ActionListener()
    		{
				@Override
                public void actionPerformed(ActionEvent e)
                {
					refreshVisualizations();
                }
    		});
    	}
    	return showSharedRoutesCheckBox;
    }
    
    private JCheckBox getOccupanciesCheckBox()
    {
    	if (showOccupanciesCheckBox == null)
    	{
    		showOccupanciesCheckBox = new JCheckBox();
    		showOccupanciesCheckBox.setSelected(false);
    		showOccupanciesCheckBox.setText(rule.getString("showOccupanciesText"));
    		showOccupanciesCheckBox.addActionListener(new ActionListener()
    		{
				@Override
                public void actionPerformed(ActionEvent e)
                {
					refreshVisualizations();
                }
    		});
    	}
    	return showOccupanciesCheckBox;
    }

    /**
     * Returns a check box for toggling fire compartment visibility.
     * @return fire compartment visibility check box
     */
    private JCheckBox getFireCompartmentsCheckBox()
    {
    	if (showFireCompartmentsCheckBox == null)
    	{
    		showFireCompartmentsCheckBox = new JCheckBox();
    		// Fire compartments are on by default, like routes and shared routes, while exits and
    		// occupancies start off.
    		showFireCompartmentsCheckBox.setSelected(true);
    		showFireCompartmentsCheckBox.setText(rule.getString("showFireCompartmentsText"));
    		showFireCompartmentsCheckBox.addActionListener(new ActionListener()
    		{
    		    @Override
                public void actionPerformed(ActionEvent e)
                {
    		        refreshVisualizations();
    		    }
    		});
    	}
    	return showFireCompartmentsCheckBox;
    }

    /**
     * Returns a check box for toggling escape route exit door visibility.
     * @return escape route exit visibility check box
     */
    private JCheckBox getExitsCheckBox()
    {
    	if (showExternalDoorsCheckBox == null)
    	{
    		showExternalDoorsCheckBox = new JCheckBox();
    		showExternalDoorsCheckBox.setSelected(false);
    		showExternalDoorsCheckBox.setText(rule.getString("showExitsText"));
    		// Unlike the other checkboxes this only resubmits the exit task, which colors or
    		// resets the exit doors without clearing the other layers.
    		showExternalDoorsCheckBox.addActionListener(new ActionListener()
    		{
    		    @Override
                public void actionPerformed(ActionEvent e)
                {
    		        visualizeExits();
    		    }
    		});
    	}
    	return showExternalDoorsCheckBox;
    }

    private JCheckBox getRoutesCheckBox()
    {
    	if (showRoutesCheckBox == null)
    	{
    		showRoutesCheckBox = new JCheckBox();
    		showRoutesCheckBox.setSelected(true);
    		showRoutesCheckBox.setText(rule.getString("showRoutesText"));
    		showRoutesCheckBox.addActionListener(new ActionListener()
    		{
				@Override
                public void actionPerformed(ActionEvent e)
                {
					refreshVisualizations();
                }
    		});
    	}
    	return showRoutesCheckBox;
    }

    /**
     * Returns the combo box for selecting the exit target type.
     * @return route target combo box
     */
    private JComboBox getRouteTargetComboBox()
    {
    	if (routeTargetCB == null)
    	{
    		String[] targets =
    		{
    				rule.getString("toSafePlaceText"),
    				rule.getString("toFinalExitText")
    		};
        
    		routeTargetCB = new JComboBox(targets);
    		// Final exit is the default target; index 0 would switch getRoutes to safe-place
    		// routes.
    		routeTargetCB.setSelectedIndex(1);
    		routeTargetCB.addActionListener(new ActionListener()
    		{
    			@Override
                public void actionPerformed(ActionEvent e)
                {
    				// The route set per space depends on target and count, so the tree's storeys
    				// are set again before redrawing with the new routes.
    				getRouteTreePanel().setStories(getBuildingStoreys());
    				refreshVisualizations();
                }
    		});
    	}
    	return routeTargetCB;
    }

    /**
     * Returns the combo setting the number of routes to show from a start space.
     * @return route count combo box
     */
    private JComboBox getRouteCountComboBox()
    {
    	if (routeCountCB == null)
    	{
    		// Six entries: five fixed counts and a last all-routes entry, which getRouteCount maps
    		// to Integer.MAX_VALUE.
    		String[] counts =
    		{
    				1 + " " + rule.getString("routeText"),
    				2 + " " + rule.getString("routesText"),
    				3 + " " + rule.getString("routesText"),
    				4 + " " + rule.getString("routesText"),
    				5 + " " + rule.getString("routesText"),
    				rule.getString("allRoutesText")
    		};

    		routeCountCB = new JComboBox(counts);
    		routeCountCB.addActionListener(new ActionListener()
    		{
    			@Override
                 public void actionPerformed(ActionEvent e)
                 {
    				getRouteTreePanel().setStories(getBuildingStoreys());
    				refreshVisualizations();
    			}
    		});
    	}
    	return routeCountCB;
    }

    private int getRouteCount()
    {
    	// The count is the selected index plus one, so index 2 gives 3 routes; index 5 gives 6,
    	// which equals the item count, so it becomes Integer.MAX_VALUE and nothing is pruned.
    	int count = getRouteCountComboBox().getSelectedIndex() + 1;
    	if (count == getRouteCountComboBox().getItemCount())
    	{
    		count = Integer.MAX_VALUE;
    	}
    	return count;
    }

    /**
     * Returns all building storeys in the target model.
     * @return model building storeys
     */
    private SBuildingStorey[] getBuildingStoreys()
    {
    	// With no target model there are no storeys, and an empty array leaves the tree with
    	// nothing to list.
    	if (rule.getTargetModel() != null)
    	{
            return rule.getTargetModel().findAll(SBuildingStorey.class);
    	}
    	return new SBuildingStorey[] {};
    }

    /**
     * Returns the selected building storeys for visualization.
     * @return selected building storeys
     */
    private Set<SBuildingStorey> getSelectedStoreys()
    {
    	return getRouteTreePanel().getSelectedStories();
    }
    
    private Set<SSpace> getSelectedSpaces()
    {
    	return getRouteTreePanel().getSelectedSpaces();
    }
    
    private Set<RouteEdge> getSelectedRouteEdges()
    {
    	return getRouteTreePanel().getSelectedRouteGraphEdges();
    }
    
    private Set<RouteEdge> collectRouteEdges(Set<SSpace> spaces, Set<Route> routes)
    {
    	// With no selected space or no selected route there is nothing to compare, so an empty
    	// immutable set is returned.
    	if (spaces.isEmpty() || routes.isEmpty())
    	{
    		return Collections.emptySet();
    	}
    	HashSet<RouteEdge> edges = new HashSet<RouteEdge>();
    	for (SSpace space : spaces)
    	{
    		// The constraint adds into one shared set across all spaces, so an edge shared by
    		// several spaces appears only once.
    		rule.collectSharedEdges(space, routes, edges);
    	}
    	return edges;
    }

    private Set<Route> getSelectedRoutes() {
    	return getRouteTreePanel().getSelectedRoutes();
    }
    
    private void refreshVisualizations() {
    	// All selections are read from the tree before the clear, so the redraw uses one
    	// consistent snapshot of the selection.
    	Set<SSpace> spaces = getSelectedSpaces();
        Set<SBuildingStorey> storeys = getSelectedStoreys();
    	Set<Route> routes = getSelectedRoutes();
    	Set<RouteEdge> routeEdges = getSelectedRouteEdges();
    	Set<RouteEdge> sharedEdges = collectRouteEdges(spaces, routes);
    	
        // Clearing first lets every layer below be drawn from scratch; a disabled layer is simply
        // not resubmitted.
        clearVisualizations();

        visualizeRoutes(routeEdges, sharedEdges);
        visualizeOccupancies(spaces);
        visualizeFireCompartments(storeys);
        visualizeComponents(routeEdges, spaces);
        // Exits are submitted last so their door colors are applied after the component task has
        // recolored and hidden components.
        visualizeExits();
    }

    protected void visualizeOccupancies(Set<SSpace> spaces)
    {
    	// Occupancy labels are drawn only for the selected spaces and only when the checkbox is
    	// on.
    	if (getOccupanciesCheckBox().isSelected())
    	{
    		OccupancyTextTask task = new OccupancyTextTask(spaces);
    		VisualizationPlugin.getInstance().getVisualizer().visualize(task);
    	}
    }
    
    /**
	 * Visualizes fire compartment outlines.
	 * @param storeys selected building storeys
	 */
	protected void visualizeFireCompartments(Set<SBuildingStorey> storeys)
    {
    	if (getFireCompartmentsCheckBox().isSelected())
    	{
    		// Color and transparency are read from the compartment listener at this moment, so the
    		// latest dialog choice is used.
    		FireCompartmentOutlineTask task = new FireCompartmentOutlineTask(
    				storeys, getCompartmentColorAction().color,
    				getCompartmentColorAction().transparency);
    		VisualizationPlugin.getInstance().getVisualizer().visualize(task);
    	}
    }

    /**
     * Visualizes the selected escape routes and their shared parts.
     * @param routeEdges selected route edges
     * @param sharedEdges shared route edges
     */
    protected void visualizeRoutes(Set<RouteEdge> routeEdges, Set<RouteEdge> sharedEdges)
    {
    	// Routes are drawn only when enabled and when the tree has selected edges; each edge is
    	// shaped by the constraint's route generator.
    	if (getRoutesCheckBox().isSelected() && !routeEdges.isEmpty())
    	{
    		GeneratedRouteVisualizationTask task =
    			new GeneratedRouteVisualizationTask(routeEdges, getRouteGenerator());
    		task.setEdgeColor(getRouteColorAction().color);
    		// Ordinary routes are raised 10 and shared routes 20, so shared parts lie above the
    		// route lines that run along them.
    		task.setExtraElevation(10.0);
    		task.setTransparency(getRouteColorAction().transparency);
    		task.setLineThickness(4.0f);
    		VisualizationPlugin.getInstance().getVisualizer().visualize(task);
    	}
    	
    	if (getSharedRoutesCheckBox().isSelected() && !sharedEdges.isEmpty())
    	{
    		GeneratedRouteVisualizationTask task =
    			new GeneratedRouteVisualizationTask(sharedEdges, getRouteGenerator());
    		task.setEdgeColor(getSharedRouteColorAction().color);
    		// Shared edges use their own color and transparency, which start at 0 so they draw
    		// opaque over the 30% route lines.
    		task.setExtraElevation(20.0);
    		task.setTransparency(getSharedRouteColorAction().transparency);
    		task.setLineThickness(4.0f);
    		VisualizationPlugin.getInstance().getVisualizer().visualize(task);
    	}
    }
    
    protected void visualizeComponents(Collection<RouteEdge> collection, Collection<SSpace> spaces)
    {
    	// The task is always submitted, even with empty inputs; in that case its visualize skips
    	// drawing and only resets its fields.
    	componentVisualizationTask.setRouteEdges(collection);
    	componentVisualizationTask.setSpaces(spaces);
    	VisualizationPlugin.getInstance().getVisualizer().visualize(componentVisualizationTask);
    }

    private void visualizeExits()
    {
    	// The flag decides whether the task colors the exits or resets their colors.
    	exitVisualizationTask.visible = getExitsCheckBox().isSelected();
    	VisualizationPlugin.getInstance().getVisualizer().visualize(exitVisualizationTask);
    }
    
    /**
     * Clear and reset all visualizations.
     */
	protected void clearVisualizations()
    {
		// Highlights are reset before the general clear, and both tasks are submitted in this
		// order every time.
		VisualizationPlugin.getInstance().getVisualizer().visualize(
				resetHighlightedVisualizationTask);
		VisualizationPlugin.getInstance().getVisualizer().visualize(
				clearVisualizationsTask);
    }
    
    /**
     * Updates the route tree panel and refreshes the visualizations.
     */
    protected void updateView() {
    	// Updates the tree, clears the view, gives the tree the current storeys, then redraws; the
    	// final visualizeExits resubmits the exit task once more after the refresh.
    	getRouteTreePanel().update();
    	VisualizationPlugin.getInstance().getVisualizer().visualize(clearVisualizationsTask);
    	getRouteTreePanel().setStories(getBuildingStoreys());
    	refreshVisualizations();
    	visualizeExits();
    }
    
    /**
     * Returns the route tree panel.
     * @return route tree panel
     */
    private RouteTreePanel getRouteTreePanel()
    {
    	if (routeTreePanel == null)
    	{
    		// Route and edge lengths shown in the tree come from the constraint rather than from
    		// the edges themselves.
    		routeTreePanel = new RouteTreePanel(this)
    		{
				private static final long serialVersionUID = 1L;

				public double getLength(RouteGraphEdge edge)
				{
					return rule.getEdgeLength(edge);
				}
					
				public double getLength(Route route)
				{
					return rule.getRouteLength(route);
				}
    		};
    		
    		// The constraint filters which spaces the tree lists, and fire compartments are the
    		// compartment type the tree uses.
    		routeTreePanel.setSpaceFilter(rule);
    		routeTreePanel.setStories(getBuildingStoreys());
    		routeTreePanel.setCompartmentClass(SFireCompartment.class);
    		// Any tree selection change redraws the view, and if the selection resolves to a
    		// single component it is also opened in the component viewer.
    		routeTreePanel.addTreeSelectionListener(new TreeSelectionListener()
    		{
				@Override
                public void valueChanged(TreeSelectionEvent e)
                {
					refreshVisualizations();
					IComponent component = getRouteTreePanel().getSelectedComponent();
					if (component != null)
					{
						ComponentViewerPlugin.getInstance().viewComponent(component);
					}
                }
    		});

    		// The renderer is created after routeTreePanel has been assigned, because its
    		// constructor reads that field for the route icon.
    		routeTreePanel.getTreeTable().setObjectTreeCellRenderer(new TreeRenderer());
    	}
    	return routeTreePanel;
    }
    
    private Object resolveFill(Object component)
    {
       	// For an opening, the first related fill (by the sorted set's order) is returned so the
       	// element filling the opening is colored; an opening without fills and every other object
       	// are returned unchanged.
       	if (component instanceof SOpening)
    	{
            SortedSet<SFills> fills = ((SOpening)component).getRelated(
                    SFills.class, false);
            if (!fills.isEmpty())
            {
                return fills.first();
            }
    	}
    	return component;
    }
    
    /**
     * Returns the panel for setting the route indication color.
     * @return route color panel
     */
	private ColorPanel getRouteColorPanel()
    {
    	if (routeColorPanel == null)
    	{
    		routeColorPanel = new ColorPanel();
    		// getRouteColorAction calls back into this getter; since routeColorPanel is already
    		// assigned, that inner call returns this panel rather than making a second one.
    		routeColorPanel.addMouseListener(getRouteColorAction());
    	}
    	return routeColorPanel;
    }

	/**
     * Returns the panel for setting the shared route indication color.
     * @return shared route color panel
     */
	private ColorPanel getSharedRouteColorPanel()
	{
		if (sharedRouteColorPanel == null)
		{
			sharedRouteColorPanel = new ColorPanel();
			sharedRouteColorPanel.addMouseListener(getSharedRouteColorAction());
		}
		return sharedRouteColorPanel;
	}

	/**
     * Returns the panel for setting the fire compartment bottom outline color.
     * @return fire compartment color panel
     */
    private ColorPanel getFireCompartmentColorPanel()
    {
        if (fireCompartmentColorPanel == null)
        {
        	fireCompartmentColorPanel = new ColorPanel();
        	fireCompartmentColorPanel.addMouseListener(getCompartmentColorAction());
        }
        return fireCompartmentColorPanel;
    }
    
    private ColorSettingListener getRouteColorAction()
    {
    	if (routeColorAction == null)
    	{
    		// The listener sets the panel's swatch in its constructor, so the panel shows the
    		// starting color and 30% before any click.
    		routeColorAction = new ColorSettingListener(
    				getRouteColorPanel(), routeColor, 0.30f);
    	}
    	return routeColorAction;
    }

    private ColorSettingListener getSharedRouteColorAction()
    {
    	if (sharedRouteColorAction == null)
    	{
    		// Shared routes start fully opaque (0%), unlike the 30% used for routes and
    		// compartments.
    		sharedRouteColorAction = new ColorSettingListener(
    				getSharedRouteColorPanel(), sharedRouteColor, 0.0f);
    	}
    	return sharedRouteColorAction;
    }

    private ColorSettingListener getCompartmentColorAction()
    {
    	if (compartmentColorAction == null)
    	{
    		compartmentColorAction = new ColorSettingListener(
    				getFireCompartmentColorPanel(), fireCompartmentColor, 0.30f);
    	}
    	return compartmentColorAction;
    }

    private JButton getDebugVisualizationButton()
    {
        // Draws the constraint's raw route graph for debugging; the modifier keys choose which
        // level of the graph is collected into the edges list.
        if (debugVisualization == null)
        {
            debugVisualization = new JButton("Show Graph");
            debugVisualization.setToolTipText("Shows the Graph. Click with CTRL " +
            		"or ALT to show other levels of the graph");
            debugVisualization.addActionListener(new ActionListener()
            {
				@Override
                public void actionPerformed(ActionEvent e)
                {
					List<RouteEdge> edges = new ArrayList<RouteEdge>();
					RouteGenerator routeGenerator = rule.selectRouteGenerator();
					// ALT is tested first, so ALT plus CTRL acts as ALT: every route graph edge is
					// expanded into the route the generator makes for it, and that route's edges
					// are drawn.
					if ((e.getModifiers() & ActionEvent.ALT_MASK) != 0) 
					{
						List<RouteEdge> levelEdges = new ArrayList<RouteEdge>();
						RoutePlugin.getInstance().getGraph().
							getAllRouteGraphEdges(levelEdges);
						for (RouteEdge edge : levelEdges) 
						{
							Route route = ((RouteGraphEdge)edge).
								getGeneratedRoute(routeGenerator);
							edges.addAll(Arrays.asList(route.getEdges()));
						}
					}
					else if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) 
					{
						// With CTRL only, the route graph edges themselves are drawn, unexpanded.
						RoutePlugin.getInstance().getGraph().
							getAllRouteGraphEdges(edges);
					}
					else
					{
						// With no modifier, the space edges and vertical edges are collected into
						// the same list.
						RoutePlugin.getInstance().getGraph().getAllSpaceEdges(edges);
	                    RoutePlugin.getInstance().getGraph().getAllVerticalEdges(edges);
					}
                    // The graph is drawn at 40% transparency and is not cleared here; the next
                    // refresh clears it.
                    GraphVisualizationTask task = new GraphVisualizationTask(edges);
                    task.setTransparency(0.4f);
                    VisualizationPlugin.getInstance().getVisualizer().visualize(task);
                }
            });
        }
        return debugVisualization;
    }

    /**
     * A small bordered swatch whose background shows a layer's color and whose centered label
     * shows its transparency as a percentage.
     */
    private static final class ColorPanel
    	extends JPanel
    {
		private static final long serialVersionUID = 1L;
		private final JLabel label;

	    private ColorPanel()
	    {
	    	label = new JLabel();
	        setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
	        setPreferredSize(new Dimension(50, 14));
	        setLayout(new BorderLayout());
	        label.setHorizontalAlignment(JLabel.CENTER);
	        add(label, BorderLayout.CENTER);
	    }

	    void setSwatch(Color3f swatchColor, float transparency)
	    {
	    	// Transparency 0.30 gives round(30.0) = 30, shown as "30%"; 0.0 shows "0%".
	    	int percent = Math.round(100.0f * transparency);
	    	label.setText(percent + "%");
	    	setBackground(swatchColor.get());
	    }
    }

    
    /**
     * Opens the material dialog on a click on its swatch and, on OK, stores the new color and
     * transparency, updates the swatch and redraws; the draw methods read color and transparency
     * from here.
     */
    private final class ColorSettingListener
    	extends MouseAdapter
    {
    	private final Color3f color;
    	private final ColorPanel panel;
    	private float transparency;

		private ColorSettingListener(
				ColorPanel panel,
				Color3f initialColor, float initialTransparency)
    	{
    		super();
    		this.panel = panel;
    		// Copied so that color.set on OK changes only this listener's color and not the static
    		// default passed in.
    		color = new Color3f(initialColor);
    		transparency = initialTransparency;
    		panel.setSwatch(initialColor, initialTransparency);
    	}

		@Override
        public void mouseClicked(MouseEvent e)
        {
			// The dialog is centered over this panel and starts from the current values.
			MaterialSettingDialog dialog =
				new MaterialSettingDialog(Application.getApplication().getFrame());
        	Ui.centerInContainer(dialog, EscapeRouteConstraintToolsPanel.this);
        	dialog.setColor(color.get());
        	dialog.setTransparency(transparency);
			dialog.setVisible(true);
			// The button is read after setVisible returns; on anything but OK the stored color,
			// transparency and swatch stay as they were.
			if (dialog.getButton() == OkCancelDialog.OK)
			{
				color.set(dialog.getColor());
				transparency = dialog.getTransparency();
				panel.setSwatch(color, transparency);
				refreshVisualizations();
			}
        }
    }

	/**
	 * Colors the spaces the selected route edges pass through, the selected spaces by whether they
	 * have routes, and the doors or fills at route endpoints, and it limits the footprint display
	 * to the selected storeys.
	 */
	private final class ComponentVisualizationTask2 
		extends VisualizationTask {
		
		/**
		 * Both default to empty so a run before any setter call draws nothing; visualize resets
		 * them to empty after each run.
		 */
		private Collection<RouteEdge> routeEdges = Collections.emptyList();
		private Collection<SSpace> spaces = Collections.emptyList();

		private Color3f spaceColor = new Color3f(0.6f, 0.8f, 0.4f);
		private Color3f routedSpaceColor = new Color3f(0.4f, 0.6f, 0.8f);
		private Color3f unroutedSpaceColor = new Color3f(0.8f, 0.4f, 0.6f);
		private float transparency = 0.8f;
		
		private void setRouteEdges(Collection<RouteEdge> edges) 
		{
			routeEdges = edges;
		}
		
		private void setSpaces(Collection<SSpace> spaces) 
		{
			this.spaces = spaces;
		}
		
		@Override
		public void visualize(VisualizationInterface visualizer) 
		{
			// With no edges and no spaces the visualizer is left untouched; only the fields are
			// reset below.
			if (!routeEdges.isEmpty() || !spaces.isEmpty()) 
			{
				// Capacities are twice the input size, a sizing hint only, since each edge can add
				// several components.
				Set<Object> spaceComponents = new HashSet<Object>(routeEdges.size() * 2);
				Set<Object> endPointComponents = new HashSet<Object>(routeEdges.size() * 2);
				Set<Object> routedSpaces = new HashSet<Object>(spaces.size() * 2);
				Set<Object> unroutedSpaces = new HashSet<Object>(spaces.size() * 2);
				
				RoutePlugin routePlugin = RoutePlugin.getInstance();
				// Only RouteGraphEdge instances add components; both end points go in, resolved
				// through resolveFill so a filled opening contributes its fill.
				for (RouteEdge edge : routeEdges) 
				{
					if (edge instanceof RouteGraphEdge) 
					{
						RouteGraphEdge routeEdge = (RouteGraphEdge) edge;
						endPointComponents.add(resolveFill(
								routeEdge.getSourceEndPoint().getComponent()));
						endPointComponents.add(resolveFill(
								routeEdge.getTargetEndPoint().getComponent()));

						IComponent[] components = routeEdge.getComponents();
						for (int i = 0; i < components.length; ++i) 
						{
							if (components[i] instanceof SSpace) {
								spaceComponents.add(components[i]);
								// For each space on an edge, every end point the route plugin
								// knows for that space is also added, so all its doors are shown.
								RouteEndPoint[] points = routePlugin.getEndPoints(components[i]);
								for (int j = 0; j < points.length; ++j)
								{
									endPointComponents.add(resolveFill(points[j].getComponent()));
								}
							}
						}
					}
				}
				// A selected space counts as unrouted when getRoutes returns no routes for it
				// under the current target; the count cannot cause this, because it is at least 1.
				for (SSpace space : spaces)
				{
					if (getRoutes(space).length == 0)
					{
						unroutedSpaces.add(space);
					}
					else
					{
						routedSpaces.add(space);
					}
				}
				// Routed selected spaces leave the general set, so they are colored with the
				// routed color and not the plain space color.
				spaceComponents.removeAll(routedSpaces);
				routedSpaces.removeAll(unroutedSpaces);

				// Show only the selected storeys
				Collection<SBuildingStorey> storeys = getSelectedStoreys();
				// All footprints are hidden first, so only the bands set for selected storeys
				// below become visible.
				visualizer.setFootprintsVisible(false);
				for (SBuildingStorey storey : storeys)
				{
					SortedSet<SWall> walls = storey.getRelated(SContains.class, 
							true, SWall.class);
					// MAX_VALUE is the start of the minimum search; a storey with no contained
					// walls is skipped and gets no footprint band.
					double elevation = Double.MAX_VALUE;
					if (!walls.isEmpty())
					{
						for (SWall wall : walls)
						{
							elevation = Math.min(elevation, wall.bottomElevation.
									getDoubleValue());
						}
						// Footprint band starts 300 below the lowest wall, offset by the storey elevation.
						elevation += storey.bottomElevation.getDoubleValue() - 300.0; 
						// With a lowest wall bottom of 0 and a storey bottom of 3000, the band
						// runs from 2700 to 4800, a 2100-high slice.
						visualizer.setFootprintsVisible(elevation, elevation + 2100, true);
					}
				}
				// Everything is hidden, then colors are set and only the endpoint components are
				// made visible again.
				visualizer.setVisible(false);
				
				// Endpoint components have their colors reset, while spaces are given the plain,
				// routed and unrouted colors at 0.8 transparency.
				visualizer.resetColors(endPointComponents);
				visualizer.setColors(spaceComponents, spaceColor, transparency);
				visualizer.setColors(routedSpaces, routedSpaceColor, transparency);
				visualizer.setColors(unroutedSpaces, unroutedSpaceColor, transparency);
				visualizer.setVisible(endPointComponents, true);
			}
			// The inputs are dropped after each run, so the next run draws only what
			// visualizeComponents loads into it.
			routeEdges = Collections.emptyList();
			spaces = Collections.emptyList();
		}
	}
	
	/**
	 * Submitted by clearVisualizations before the clear task, to drop any highlighting.
	 */
	private class ResetHighlightedVisualizationTask 
		extends VisualizationTask 
	{
		@Override
		public void visualize(VisualizationInterface visualizer) {
			visualizer.resetHighlighted();
		}
	}
	
	/**
	 * Removes all drawn layers in one call to the visualizer.
	 */
	private class ClearVisualizationsTask 
		extends VisualizationTask 
	{
		@Override
		public void visualize(VisualizationInterface visualizer) {
			visualizer.clearVisualizations();
		}
	}

	
	/**
	 * VisualizationTask to color exit doors by their escape role.
	 */
	private final class ExitVisualizationTask extends VisualizationTask
	{
		/**
		 * Exit doors are drawn green, secondary exits blue and exits not used for escape red.
		 */
		private final Color3f exitDoorColor = new Color3f(0.0f, 0.8f, 0.0f);
		private final Color3f secondaryExitColor = new Color3f(0.0f, 0.0f, 0.8f);
		private final Color3f unusedExitColor = new Color3f(0.8f, 0.0f, 0.0f);
		private boolean visible = true;
		
		public void visualize(VisualizationInterface visualizer)
		{
			HashSet<Object> exitDoors = new HashSet<Object>();
			// The three exit groups are requested from the constraint by these role labels on
			// every run, so they follow changes to the model.
			rule.getExits(exitDoors, "Exit Door");
			HashSet<Object> secondaryExits = new HashSet<Object>();
			rule.getExits(secondaryExits, "Secondary Exit");
			HashSet<Object> unusedExits = new HashSet<Object>();
			rule.getExits(unusedExits, "Not Used for Escape");
			// Visible colors the doors opaque; otherwise the same three groups get their colors
			// reset, which is how unchecking the box removes them.
			if (visible)
			{
				visualizer.setColors(exitDoors, exitDoorColor, 0.0f);
				visualizer.setColors(secondaryExits, secondaryExitColor, 0.0f);
				visualizer.setColors(unusedExits, unusedExitColor, 0.0f);
			}
			else
			{
				visualizer.resetColors(exitDoors);
				visualizer.resetColors(secondaryExits);
				visualizer.resetColors(unusedExits);
			}
		}
	}

	/**
	 * Renders route tree rows: route and edge rows show their length, and when shared routes carry
	 * a penalty a route's label shows the weighted length as a formula.
	 */
	private final class TreeRenderer 
		extends ItemTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Reused scratch sets, cleared before and after each use, so no route or edge carries over
		 * from one row to the next.
		 */
		private final HashSet<Route> routes = new HashSet<Route>();
		private final HashSet<RouteEdge> edges = new HashSet<RouteEdge>();
		
		/**
		 * Routes get the route icon in closed, open and leaf states alike.
		 */
		private TreeRenderer() {
			setClosedIcon(routeTreePanel.getRouteIcon(), Route.class);
			setLeafIcon(routeTreePanel.getRouteIcon(), Route.class);
			setOpenIcon(routeTreePanel.getRouteIcon(), Route.class);
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, 
							boolean expanded, boolean leaf, int row, boolean hasFocus) {
			JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, 
					expanded, leaf, row, hasFocus);
			if (value instanceof IObjectTreeTableNode) {
				IObjectTreeTableNode node = (IObjectTreeTableNode) value;
				// Route and edge rows read their length, as the route tree measures it; the
				// shared-routes rewrite below turns a route's length into its formula.
				if (node.getUserObject() instanceof Route || node.getUserObject() instanceof RouteGraphEdge)
				{
					label.setText(String.valueOf(node.getValueAt(1)));
				}
				
				// The formula is shown only when the constraint's shared-route multiplier is above
				// 1 and the shared-routes checkbox is on.
				double multiplier = rule.rpSharedRouteMultiplier.getDoubleValue();
				boolean checked = getSharedRoutesCheckBox().isSelected();
				if (multiplier > 1.0 && checked && 
						node.getUserObject() instanceof Route)
				{
					edges.clear();
					routes.clear();
					
					// One route is checked at a time, so the shared edges found belong to this
					// route alone.
					Route route = (Route) node.getUserObject();
					routes.add(route);
					Object parentObj = node.getParent();
					// The parent node's object is cast to SSpace, so route rows are expected to
					// sit directly under space rows.
					SSpace space = (SSpace) ((IObjectTreeTableNode) parentObj).getUserObject();
					rule.collectSharedEdges(space, routes, edges);

					// The shared length is the sum of the shared edges' own lengths; with no
					// shared edges it stays 0 and the plain length label is kept.
					double total = 0.0;
					for (RouteEdge edge : edges) 
					{
						total += edge.getLength();
					}

					if (total > 0.0)
					{
						UnitSettingPlugin unit = UnitSettingPlugin.getInstance();
						LengthFormat format = unit.getLengthFormat();
						double routeLength = rule.getRouteLength(route);
						// A route of length 50 with 20 shared and a multiplier of 1.5 gives 30
						// weighted plus 30 unshared.
						double multipliedTotal = multiplier * total;
						double realTotal = routeLength - total;

						// With the numbers above, the label reads 60 = 1.5 x 20 + 30, each length
						// formatted in the current length unit.
						label.setText((format.format(multipliedTotal + realTotal)) 
									  + " = " + multiplier + " x " + format.format(total) 
									  + " + " + format.format(realTotal));
					}
					
					// Cleared again so the scratch sets do not keep this row's route and edges
					// until the next row.
					edges.clear();
					routes.clear();
				}
			}
			return label;
		}
	}

	/**
	 * Puts each selected space's occupancy as text at the centre of its bounding box, just above
	 * its floor.
	 */
	private final class OccupancyTextTask 
		extends VisualizationTask 
	{
		private final Collection occupancySpaces;

		public OccupancyTextTask(Collection occupancySpaces) {
			this.occupancySpaces = occupancySpaces;
		}
		
		@Override
		public void visualize(VisualizationInterface visualizer) {
			Point minimum = new Point();
			Point maximum = new Point();
			Vector3d distance = new Vector3d();
			ModelSearchTreePlugin modelSearch = ModelSearchTreePlugin.getInstance();
			Font font = new Font("Dialog", Font.BOLD, 76);
			Color color = Color.BLACK;
			double factor = 1000.0;
			
			for (Object element : occupancySpaces) {
				SSpace space = (SSpace) element;
				// A space with no bounds gets no label; the two Point objects and the vector are
				// reused for every space.
				if (modelSearch.getBounds(space, minimum, maximum)) {
					distance.interpolate(minimum, maximum, 0.5);
					// The label goes halfway between the box corners in x and y, and 10 above the
					// lowest point in z.
					distance.z = minimum.z + 10.0;
					
					String text;
					Number occupancy = rule.getOccupancy((SSpace) element);
                    // An unknown occupancy shows "?"; otherwise intValue drops any fraction, so
                    // 12.7 shows as 12.
                    if (occupancy == null) {
						text = "?";
					} else {
						text = Integer.toString(occupancy.intValue());
					}
					
					visualizer.addText(text, font, color, distance, factor);
				}
			}
		}
	}

	/**
	 * Collects every fire compartment outline on the given storeys into one line entity, drawn in
	 * the given color and transparency at line width 4.
	 */
	private static final class FireCompartmentOutlineTask 
		extends VisualizationTask 
	{
		private final Color3f color;
		private final Collection storeys;
		private final float transparency;

		public FireCompartmentOutlineTask(Collection storeys, Color3f color,
										  float transparency) {
			this.storeys = storeys;
			this.color = color;
			this.transparency = transparency;
		}

		@Override
		public void visualize(VisualizationInterface visualizer) {
			List<Point3d> vertices = new ArrayList<Point3d>();
			
			for (Object storey : storeys) {
				// Outlines are drawn slightly above the storey elevation.
				double baseElevation =
					((SBuildingStorey) storey).bottomElevation.getDoubleValue() + 5.0;
				
				@SuppressWarnings("unchecked")
                SortedSet<SFireCompartment> compartments = 
				    ((SBuildingStorey) storey).getRelated(SContains.class, true, 
						 								  SFireCompartment.class);
				
                for (SFireCompartment compartment : compartments) {
					// Each outline is closed by starting from its last point, so n points yield n
					// segments: a 4-point square gives 8 vertices, the first pair joining the last
					// corner to the first.
					Point[] outerCurve = compartment.profile.getOuterCurve();
					// Outline points are 2D, so every vertex takes the storey's raised base
					// elevation as its z value.
					Point3d previous = new Point3d(outerCurve[outerCurve.length - 1].x,
												   outerCurve[outerCurve.length - 1].y,
												   baseElevation);
					
					for (int i = 0; i < outerCurve.length; ++i) {
						Point3d current = new Point3d(outerCurve[i].x, outerCurve[i].y,
													  baseElevation);
						vertices.add(previous);
						vertices.add(current);
						previous = current;
					}
				}
			}
			// When no storey has a compartment, no entity is submitted.
			if (!vertices.isEmpty()) {
				LineArrayEntity entity = new LineArrayEntity(vertices, color, transparency, 4.0f);
				visualizer.visualize(entity);
			}
		}
	}

}
