package com.renlerex.saf.plugins.filteringplugin;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PluginStateChangedEvent;
import com.renlerex.saf.plugins.filteringplugin.ui.FilteringViewPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JToolBar;

/**
 * View of the class and property filters, whose results go to the selection basket.
 */
@ExtensionInterface
public class FilteringView extends DefaultView
{
	private final FilteringViewPanel panel;

	public FilteringView()
	{
		super("FILTERING_VIEW", FilteringPlugin.getInstance().getString("FilteringView.NAME"), 0);
		panel = new FilteringViewPanel(this);
		setViewPanel(panel);
		setIcon(Icons.getIcon(FilteringPlugin.getInstance().getString("FilteringView.ICON")));
		setToolBar(createToolBar());
		panel.updateFilters();
		panel.setButtonsEnabled();
	}

	private JToolBar createToolBar()
	{
		DefaultViewToolBar toolBar = new DefaultViewToolBar(getName());
		toolBar.add(panel.getOpenFilterAction());
		toolBar.add(panel.getSaveFilterAsAction());
		toolBar.addSeparator();
		toolBar.add(panel.getAddFilterAction());
		toolBar.add(panel.getRemoveFilterAction());
		toolBar.addSeparator();
		toolBar.add(panel.getSetSelectionAction());
		toolBar.add(panel.getAddToSelectionAction());
		toolBar.add(panel.getRemoveFromSelectionAction());
		return toolBar;
	}

	/**
	 * Refreshes the filters and the actions when the plugin passes on an event; the plugin does
	 * so for every event.
	 */
	public void update(PluginStateChangedEvent event)
	{
		panel.updateFilters();
		panel.setButtonsEnabled();
	}
}
