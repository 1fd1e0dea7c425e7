package com.renlerex.saf.plugins.filteringplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.ui.FilterPanelInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Sets the selection basket to the components that pass the filters.
 */
@ExtensionInterface
public class SetFilterToSelectionAction
    extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private static ResourceBundle resourceBundle = FilteringPlugin.getInstance().getResources();
    private FilterPanelInterface viewPanel;

    /**
     * Starts disabled; the panel enables it while a model is open and a filter is active.
     */
    public SetFilterToSelectionAction(FilterPanelInterface viewPanel) {
        super(null, "FilteringViewPanel.SetToSelection.DESCRIPTION", "FilteringViewPanel.SetToSelection.ICON", resourceBundle,
              1);
        this.viewPanel = viewPanel;
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent e) {
        viewPanel.setFiltersToSelectionBasket();
    }
}
