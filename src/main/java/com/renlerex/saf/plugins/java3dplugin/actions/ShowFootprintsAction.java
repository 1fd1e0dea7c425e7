/*
 * Toggle action that docks the footprints control panel on the east side of the 3D view's canvas
 * panel and removes it again. On selection the footprint node is updated when stale and the panel
 * is added; on deselection the panel is removed. The action also listens to its own property
 * changes so that being disabled deselects it.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.nodes.FootprintNode;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.saf.plugins.java3dplugin.ui.FootprintsControlPanel;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Toggles the footprints control panel in the 3D view.
 */
@ExtensionInterface
final class ShowFootprintsAction extends AbstractToggleAction implements PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    private final ThreeDView view;
    /**
     * Cleared after the first state change in which both the canvas panel and the footprint node
     * exist, so resetToggles runs only once.
     */
    private boolean isFirstTime = true;

    /**
     * Create new show footprints action.
     * @param view view to attach the action to
     */
    ShowFootprintsAction(ThreeDView view)
    {
        super("ShowFootprintsAction", Java3dPlugin.getInstance().getResources(), 0); //$NON-NLS-1$
        this.view = view;
        // The action listens to its own properties so propertyChange can react to the enabled
        // flag.
        addPropertyChangeListener(this);

        // Outside the compact layout the large icon also serves as the small icon, when one
        // exists.
        if (!Theme.isCompactLayout() && getLargeIcon() != null)
        {
            putValue(SMALL_ICON, getLargeIcon());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void buttonSelectedStateChanged(boolean buttonSelected)
    {
        Java3dPlugin plugin = Java3dPlugin.getInstance();
        
        FootprintNode footprintNode = plugin.getSceneModel().getFootPrintNode();
        CanvasPanel canvasPanel = view.getCanvasPanel();

        // With no canvas panel or footprint node the state change does nothing, and the first-time
        // reset waits for a later call.
        if (canvasPanel != null && footprintNode != null)
        {
            FootprintsControlPanel controlPanel = plugin.getFootprintControlPanel();

            if (buttonSelected)
            {  
                // The node is updated only when it reports itself stale, before the panel is
                // shown.
                if (!footprintNode.isUpToDate())
                {
                    footprintNode.update();
                }
                
                canvasPanel.add(controlPanel, BorderLayout.EAST);
                canvasPanel.revalidate();
                canvasPanel.repaint();
            }
            else
            {
                canvasPanel.remove(controlPanel);
            }
            
            //On initialization should select all model toggles to be visible.
            if (isFirstTime && footprintNode != null)
            {
                // resetToggles(true) runs on the first handled change, whether the button was
                // selected or deselected.
                footprintNode.resetToggles(true);
                isFirstTime = false;
            }
            
            canvasPanel.revalidate();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if ("enabled".equals(event.getPropertyName())) //$NON-NLS-1$
        {
            // Disabling the action deselects it; enabling it leaves the selection unchanged.
            if (Boolean.FALSE.equals(event.getNewValue()))
            {
                setSelected(false);
            }
        }
    }

    @Override
    protected void setIconsAndTooltips(boolean compactToolbar)
    {
        // A compact toolbar gets enableTooltip, otherwise disableTooltip.
        putValue(SHORT_DESCRIPTION, compactToolbar ? enableTooltip : disableTooltip);
    }
}
