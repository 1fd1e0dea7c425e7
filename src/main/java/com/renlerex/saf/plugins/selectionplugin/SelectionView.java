/*
 * Shows the current selection as a component hierarchy, with a toolbar and a context menu, and
 * reports the selected count through the application's status indicator. SelectionPlugin creates
 * it on demand and calls updateContents when the selection or model changes, which refreshes both
 * the tree and the count. The menu and toolbar combine the hierarchy panel's own actions with the
 * plug-in's shared apply-to-3D, search and clear actions.
 */
package com.renlerex.saf.plugins.selectionplugin;

import com.renlerex.icons.Icons;
import com.renlerex.sae.redox.Session;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.DefaultView;
import com.renlerex.saf.core.DefaultViewToolBar;
import com.renlerex.saf.core.PerspectiveStatus;
import com.renlerex.saf.core.ViewPanel;
import com.renlerex.saf.core.ui.SafPopupMenu;
import com.renlerex.saf.plugins.selectionplugin.ui.ComponentHierarchyPanel;
import com.renlerex.saf.plugins.selectionplugin.ui.SelectionSetActions;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JToolBar;

@ExtensionInterface
public class SelectionView extends DefaultView
{
    /**
     * Source of most popup and toolbar actions.
     */
    private ComponentHierarchyPanel hierarchyPanel = new ComponentHierarchyPanel(true);

    /**
     * Built from the SelectionView.Count resource; the selected count is its only argument.
     */
    private MessageFormat countFormat;

    public SelectionView()
    {
        super("SELECTION", SelectionPlugin.getInstance().getResources().getString("SelectionView.NAME"), 0);
        ViewPanel viewPanel = new ViewPanel(this);
        viewPanel.add(hierarchyPanel, BorderLayout.CENTER);
        this.setViewPanel(viewPanel);
        this.setIcon(Icons.getIcon(
            SelectionPlugin.getInstance().getResources().getString("SelectionView.ICON")));
        this.setToolBar(createToolBar());
        SafPopupMenu hierarchyPopup = new SafPopupMenu();
        hierarchyPopup.add(hierarchyPanel.getZoomAction());
        hierarchyPopup.addSeparator();
        hierarchyPopup.add(hierarchyPanel.getRemoveFromSelectionAction());
        hierarchyPopup.add(hierarchyPanel.getSetToSelectionFromPanelAction());
        // Viewer sessions get only the zoom, remove, set-to-selection and hyperlink items; model
        // removal, search and selection set entries are added for other sessions.
        if (!Session.isViewer())
        {
            hierarchyPopup.addSeparator();
            SelectionSetActions selectionSetActions = hierarchyPanel.getSelectionSetActions();
            hierarchyPopup.add(hierarchyPanel.getRemoveFromModelAction());
            hierarchyPopup.add(SelectionPlugin.getInstance().getSearchToSelectionAction());
            hierarchyPopup.addSeparator();
            hierarchyPopup.add(selectionSetActions.getAddToSelectionBasketMenu());
            hierarchyPopup.add(selectionSetActions.getRemoveFromSelectionBasketMenu());
            hierarchyPopup.addSeparator();
            hierarchyPopup.add(selectionSetActions.getSelectionSetSubMenu());
        }
        hierarchyPopup.addSeparator();
        hierarchyPopup.add(hierarchyPanel.getHyperlinkMenu());
        hierarchyPanel.setPopupMenu(hierarchyPopup);
        // Delete requests in the panel remove components from the selection, not from the model.
        hierarchyPanel.setDeleteAction(hierarchyPanel.getRemoveFromSelectionAction());
        this.countFormat = new MessageFormat(SelectionPlugin.getInstance().getResources().getString("SelectionView.Count"));
        // Starts the indicator at a count of zero before any selection arrives.
        updateStatusIndicator(Collections.<IComponent>emptyList());
    }

    void updateContents(Collection<IComponent> model) {
        hierarchyPanel.update(model);
        updateStatusIndicator(model);
    }

    private void updateStatusIndicator(Collection<IComponent> model)
    {
        PerspectiveStatus status = Application.getApplication().getStatus();
        // Nothing is shown when the application has no status object.
        if (status != null) {
            Integer count = new Integer(model.size());
            status.updateIndicator("Selected", this.countFormat.format(
                new Object[]{ count }));
        }
    }

    /**
     * Selection set controls, the four hierarchy view mode toggles, the shared apply-to-3D toggle,
     * then the remove, set-to-selection and clear actions.
     */
    private JToolBar createToolBar()
    {
        DefaultViewToolBar toolBar = new DefaultViewToolBar(getName());
        SelectionSetActions selectionSetActions = hierarchyPanel.getSelectionSetActions();
        toolBar.add(selectionSetActions.getSelectionComboButton());
        toolBar.add(selectionSetActions.getSaveSelectionSetAction());
        toolBar.add(selectionSetActions.getCreateSelectionSetAction());
        toolBar.addSeparator();
        toolBar.addToggles(
            new AbstractToggleAction[] { hierarchyPanel.getSwitchToContainmentViewAction(),
                hierarchyPanel.getSwitchToClassViewAction(),
                hierarchyPanel.getSwitchToLayerViewAction(),
                hierarchyPanel.getSwitchToLogicalFloorAction() }, 0);
        toolBar.addSeparator();
        toolBar.add(SelectionPlugin.getInstance().getApplyTo3DAction());
        toolBar.addSeparator();
        toolBar.add(hierarchyPanel.getRemoveFromSelectionAction());
        toolBar.add(hierarchyPanel.getSetToSelectionFromPanelAction());
        toolBar.add(SelectionPlugin.getInstance().getClearSelectionAction());
        return toolBar;
    }
}
