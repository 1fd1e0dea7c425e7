/*
 * Builds the ITO view's toolbar from actions supplied by ItoView and ItoPlugin, and keeps a combo
 * button bar listing every loaded ITO settings object. The combo starts with one disabled
 * placeholder entry. updateSettingsActions replaces its entries from the plugin's model list. Each
 * entry's action makes its settings current, refreshes the view with a repaint and visualization,
 * and then calls updateSettingsActions again so the combo reflects the new choice.
 */
package com.renlerex.saf.plugins.itoplugin.ui;

import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.ComboButtonBar;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.plugins.itoplugin.ItoPlugin;
import com.renlerex.saf.plugins.itoplugin.data.ItoSettings;
import com.renlerex.util.extensions.ExtensionInterface;
import com.renlerex.util.string.StringUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

/**
 * Toolbar for ITO view.
 *
 */
@ExtensionInterface
final class ItoToolBar extends DefaultViewToolBar
{
    private static final long serialVersionUID = 1L;
    /**
     * Combo listing the loaded settings; its entries are replaced as a whole each time
     * updateSettingsActions runs.
     */
    private final ComboButtonBar settingsCBB = new ComboButtonBar(ComboButtonBar.ICON_TEXT, 25);
    private final ItoView itoView;

    ItoToolBar(ItoView itoView)
    {
        super("ItoToolBar");
        this.itoView = itoView;

        // The update actions are offered only outside viewer sessions, so a viewer toolbar begins
        // at the separator.
        if (!Session.isViewer()) {
            final ComboButtonBar updateCBB = new ComboButtonBar(ComboButtonBar.ICON_TEXT);
            updateCBB.setActions(new Action[] {itoView.getUpdateTableWithAllAction(),
                                               itoView.getUpdateFromSelectionAction(),
                                               itoView.getUpdateAllTablesAction() });
            add(updateCBB);
        }

        ItoPlugin plugin = ItoPlugin.getInstance();

        addSeparator();
        add(settingsCBB);
        // Placeholder entry shown until updateSettingsActions first fills the combo.
        settingsCBB.setActions(new SelectItoSettingsAction[] {new SelectItoSettingsAction()});
        add(itoView.getNewAction());
        add(plugin.getOpenRecommendedAction());
        addSeparator();
        add(plugin.getSaveAction());
        add(plugin.getSaveAsAction());
        add(plugin.getCloseAction());
        add(itoView.getEditSettingsAction());
        add(itoView.getReportTableAction());

        addSeparator();
        add(itoView.getAddRowsToSelectionAction());
        add(itoView.getRemoveRowsFromSelectionAction());
        add(itoView.getSetRowsToSelectionAction());
    }

    /**
     * Update the settings actions to display all ITO Settings.
     */
    synchronized void updateSettingsActions()
    {
        final ItoSettings selectedSettings = ItoPlugin.getInstance().getCurrentModel();
        final List<ItoSettings> settings = ItoPlugin.getInstance().getModels();
        final SelectItoSettingsAction[] actions =
                new SelectItoSettingsAction[settings.size()];
        int index = 0;
        // Stays -1 when the current model is not in the list, for example when no model is
        // current, and then no entry is selected.
        int selectedIndex = -1;
        for (ItoSettings setting : settings) {
            // Matched by identity rather than equals, so only the exact current instance is marked
            // as selected.
            if (setting == selectedSettings) {
                selectedIndex = index;
            }
            actions[index++] = new SelectItoSettingsAction(setting);
        }
        // With no loaded models the combo falls back to the disabled placeholder, so it is never
        // left empty.
        if (actions.length == 0) {
            settingsCBB.setActions(new SelectItoSettingsAction[] {new SelectItoSettingsAction() });
        } else {
            // While the plugin reports itself busy, every entry is disabled and no settings can be
            // picked from the combo.
            boolean enableActions = !ItoPlugin.getInstance().isBusy();
            for (SelectItoSettingsAction action : actions) {
                action.setEnabled(enableActions);
            }

            settingsCBB.setActions(actions);
            if (selectedIndex != -1) {
                settingsCBB.setSelectedAction(selectedIndex);
            }
        }
    }

    /**
     * Loads the corresponding ITO Settings.
     *
     */
    private final class SelectItoSettingsAction extends AbstractSafAction
    {
        private static final long serialVersionUID = 1L;
        /** The ITO settings to load. */
        private final ItoSettings settings;

        /**
         * Uses the settings name as the label and an HTML-formatted version of its description as
         * the description text.
         */
        private SelectItoSettingsAction(ItoSettings settings)
        {
            super(
                settings.getName(),
                StringUtils.getHtmlFormattedDescription(null, settings.getDescription()), null, 0);
            this.settings = settings;
            setEnabled(true);
        }

        /**
         * Placeholder entry: its label comes from a resource key, it carries no settings and it
         * starts disabled.
         */
        public SelectItoSettingsAction()
        {
            super("ItoToolBar.SelectItoSettingsAction.DummyLabel",
                ItoPlugin.getInstance().getResources(), 0);
            this.settings = null;
            setEnabled(false);
        }

        @Override
        public void performAction(ActionEvent event)
        {
            ItoPlugin.getInstance().setCurrentModel(settings);
            itoView.update(settings, ItoView.UpdateStyle.REPAINT_AND_VISUALIZE);
            // Rebuilding the actions afterwards makes the combo select the settings that were just
            // made current. This replaces every entry, including the action now running.
            updateSettingsActions();
        }
    }
}
