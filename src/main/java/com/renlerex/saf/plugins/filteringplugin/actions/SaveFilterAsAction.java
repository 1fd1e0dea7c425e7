/*
 * Swing action that forwards to the filter panel's saveFilterToFile call. Its description and icon
 * are keys passed with the filtering plugin's resource bundle to the base action.
 */
package com.renlerex.saf.plugins.filteringplugin.actions;

import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.plugins.filteringplugin.FilteringPlugin;
import com.renlerex.saf.plugins.filteringplugin.ui.FilterPanelInterface;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action for saving filter settings to a file.
 */
@ExtensionInterface
public class SaveFilterAsAction
    extends AbstractSafAction {

    private static final long serialVersionUID = 1L;

    /**
     * Read once at class load, so the filtering plugin instance must already exist when this class
     * is first touched.
     */
    private static ResourceBundle resourceBundle = FilteringPlugin.getInstance().getResources();
    private FilterPanelInterface viewPanel;

    public SaveFilterAsAction(FilterPanelInterface viewPanel) {
        super(null, "FilteringViewPanel.SaveAsFilter.DESCRIPTION", 
              "FilteringViewPanel.SaveAsFilter.ICON", resourceBundle, 1);
        this.viewPanel = viewPanel;
        // Created disabled; some caller must enable it before it can fire.
        setEnabled(false);
    }

    @Override
    public void performAction(ActionEvent e) {
        viewPanel.saveFilterToFile();
    }
}
