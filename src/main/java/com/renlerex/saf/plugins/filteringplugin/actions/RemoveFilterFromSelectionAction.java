package com.renlerex.saf.plugins.filteringplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.ui.FilterPanelInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Removes the components that pass the filters from the selection basket.
 */
@ExtensionInterface
public class RemoveFilterFromSelectionAction
    extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    private static ResourceBundle resourceBundle = FilteringPlugin.getInstance().getResources();
    private FilterPanelInterface viewPanel;

    /**
     * Starts disabled; the panel enables it while a model is open and a filter is active.
     */
    public RemoveFilterFromSelectionAction(FilterPanelInterface viewPanel) {
        super(null, "FilteringViewPanel.RemoveFromSelection.DESCRIPTION", "FilteringViewPanel.RemoveFromSelection.ICON", resourceBundle,
              1);
        this.viewPanel = viewPanel;
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent e) {
        viewPanel.removeFromSelectionBasket();
    }
}
