/*
 * A toggle action that shows or hides the 3D scene's navigation map and, as a behavior event
 * listener, passes mouse events to that map while it is visible. The constructor takes its initial
 * state from the map's static visibility flag. buttonSelectedStateChanged pushes the toggle state
 * to the scene model's map. processMouseEvent reports through the shared ToggleActionGroup whether
 * the map consumed an event, and deselects the toggle if the event left the map hidden. The key,
 * wheel, elapsed-time, touch and listener-change callbacks do nothing.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.core.multitouch.TouchGesture;
import com.renlerex.saf.core.ui.Theme;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.saf.plugins.java3dplugin.ui.NavigationMap;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Action;

@ExtensionInterface
final class ShowNavigationMapAction extends AbstractToggleAction implements BehaviorEventListener
{
    private static final long serialVersionUID = 1L;
    private final ToggleActionGroup group;

    ShowNavigationMapAction(ThreeDView view, ToggleActionGroup group)
    {
        super("ShowNavigationMapAction", Java3dPlugin.getInstance().getResources(), 0);
        this.group = group;
        // The selected state is read from the map's static visibility flag, so a new action
        // matches a map that is already shown.
        setSelected(NavigationMap.isVisible());
        // The large icon replaces the small one only outside the compact layout, and only when a
        // large icon exists.
        if (!Theme.isCompactLayout()) {
            if (getLargeIcon() != null) {
                putValue(Action.SMALL_ICON, getLargeIcon());
            }
        }
    }

    @Override
    public void buttonSelectedStateChanged(boolean selected)
    {
        // A disabled action changes nothing. A missing scene model or map is skipped, so the
        // toggle can change state while nothing is shown.
        if (isEnabled()) {
            SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
            if (sceneModel != null && sceneModel.getNavigationMap() != null) {
                sceneModel.getNavigationMap().setVisible(selected);
            }
        }
    }

    @Override
    protected void setIconsAndTooltips(boolean selected)
    {
        // Only the tooltip follows the selected state; this override leaves the icons as they are.
        putValue(Action.SHORT_DESCRIPTION, selected ? enableTooltip : disableTooltip);
    }

    @Override
    public void processMouseEvent(MouseEvent me, MouseEvent original)
    {
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        if (sceneModel != null) {
            NavigationMap navigationMap = sceneModel.getNavigationMap();
            // Visibility is checked through the static flag, but the event goes to the scene
            // model's own map instance.
            if (NavigationMap.isVisible()) {
                boolean processed = navigationMap.processMouseEvent(me, original);
                // The shared group records whether the map consumed the event; when the map is
                // hidden the flag is set to false instead.
                group.setEventConsumed(processed);

                // Handling the event can leave the map hidden, and the toggle is then deselected
                // to match.
                if (!NavigationMap.isVisible()) {
                    setSelected(false);
                }
                return;
            } else {
                group.setEventConsumed(false);
            }
        }
    }

    /**
     * Only mouse events matter to this action, so the remaining listener callbacks are empty.
     */
    @Override
    public void processKeyEvent(KeyEvent ke, KeyEvent original)
    {
    }

    @Override
    public void processMouseWheelEvent(MouseWheelEvent mwe)
    {
    }

    @Override
    public void processElapsedTime(long elapsedTimeMS, MouseEvent m)
    {
    }

    @Override
    public void processTouchGesture(TouchGesture gesture)
    {
    }

    @Override
    public void listenerChanged()
    {
    }

    /**
     * Always reports no work in progress.
     */
    @Override
    public boolean isWorkInProgress()
    {
        return false;
    }

}
