/*
 * Swing action that asks the filter panel it was built with to remove filter rows. It carries a
 * fixed delete-row icon and a description key from the filtering plugin's resources.
 */
package com.renlerex.saf.plugins.filteringplugin.actions;

import com.renlerex.icons.Icons;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.ui.FilterPanelInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * A filter removing action.
 */
@ExtensionInterface
public class RemoveFilterAction
    extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    /**
     * Read once when the class is first loaded, so the filtering plugin instance must already
     * exist by then.
     */
    private static ResourceBundle resourceBundle = FilteringPlugin.getInstance().getResources();
    private FilterPanelInterface viewPanel;

    public RemoveFilterAction(FilterPanelInterface viewPanel) {
        super(null, "FilteringViewPanel.RemovesSelectedFilters", null, resourceBundle,
              1);
        this.viewPanel = viewPanel;
        // No icon key goes to the base constructor, so the icon is set here from a resource path.
        putValue(SMALL_ICON, Icons.getIcon("/icons/table_controls/row_delete_16x16.png"));
        // Created disabled; it stays inert until some caller enables it.
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent e) {
        viewPanel.removeFilterRow();
    }
}
