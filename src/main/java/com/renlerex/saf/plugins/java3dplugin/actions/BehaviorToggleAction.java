/*
 * Base class for 3D-view toggle actions that also receive behavior events. Every listener callback
 * is an empty default, so subclasses override only the events they handle. performAction selects
 * the action in its group unless popupEvent marks the call as coming from the popup menu, and then
 * clears popupEvent. showPopupMenu refills one shared menu in order: the view toolbar's context
 * items, the subclass's addMenuActions, then the toolbar's export items. It then shows the menu
 * later on the event thread.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.java3dplugin.behaviors.BehaviorEventListener;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ResourceBundle;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A special kind of {@link javax.swing.Action} to be used as an action that listens to
 * behavior events.
 */
@ExtensionInterface
public abstract class BehaviorToggleAction extends AbstractToggleAction
    implements BehaviorEventListener
{

    private static final long serialVersionUID = 1L;

    protected final ThreeDView view;

    /**
     * May be null, as ClipAction's popup-only constructor passes; performAction then skips group
     * selection.
     */
    private final ToggleActionGroup group;

    /**
     * Set through setPopupEvent when the action is invoked from a popup. performAction reads it to
     * skip group selection and resets it to null, so it marks a single invocation only.
     */
    protected MouseEvent popupEvent = null;

    protected final JPopupMenu popupMenu = new JPopupMenu();



    protected BehaviorToggleAction(ThreeDView view, String name, ResourceBundle res, int modules, ToggleActionGroup group)
    {
        super(name, res, modules);
        this.view = view;
        this.group = group;
        // Heavyweight popups are forced so the menu is not hidden behind heavyweight components
        // such as a Java 3D canvas.
        popupMenu.setLightWeightPopupEnabled(false);
    }



    /**
     * Returns this view's ToggleActionGroup for knowledge about the action that is currently active.
     *
     * @return ToggleActionGroup of this view
     */
    protected ToggleActionGroup getGroup()
    {
        return group;
    }



    void setPopupEvent(MouseEvent e)
    {
        popupEvent = e;
    }



    /**
     * Since this is a behavior toggle action no state changing is to be done.
     */
    @Override
    public void buttonSelectedStateChanged(boolean isSelected) {
        // Do nothing.
    }



    @Override
    public void performAction(ActionEvent event)
    {
        // A popup invocation runs the action once without changing the active tool. The property
        // change does fire, because its old and new values differ.
        if (group != null && popupEvent == null)
        {
            group.select(this);
            firePropertyChange("ACTION_SELECTED", Boolean.FALSE, Boolean.TRUE);
        }
        view.requestFocus();
        popupEvent = null;
        super.performAction(event);
    }



    @Override
    public void processElapsedTime(long elapsedTime, MouseEvent lastMouseEvent)
    {
    }



    @Override
    public void processKeyEvent(KeyEvent event, KeyEvent lastEvent)
    {
    }



    @Override
    public void processMouseEvent(MouseEvent current, MouseEvent last)
    {
    }



    @Override
    public void processMouseWheelEvent(MouseWheelEvent event)
    {
    }



    @Override
    public void listenerChanged()
    {
    }



    @Override
    public boolean isWorkInProgress()
    {
        return false;
    }



    protected void addMenuActions(ThreeDView view, MouseEvent e, JPopupMenu popupMenu)
    {

    }



    /**
     * Compares by identity and sets the cursor only when it differs, so repeated calls with the
     * same cursor do nothing.
     */
    protected final void setCursor(Cursor cursor)
    {
        if (view.getCanvasPanel().getCursor() != cursor)
        {
            view.getCanvasPanel().setCursor(cursor);
        }
    }



    protected final Cursor getCursor()
    {
        return view.getCanvasPanel().getCursor();
    }



    /**
     * Rebuilds the popup menu and shows it at the position of the given mouse event.
     */
    protected void showPopupMenu(MouseEvent e)
    {
        view.requestFocus();

        final int x = e.getX();
        final int y = e.getY();

        // The shared menu is emptied first so items from the previous popup do not pile up.
        popupMenu.removeAll();

        ThreeDViewToolbar toolbar = view.getThreeDViewToolbar();
        toolbar.addContextMenuItems(view, e, popupMenu);
        addMenuActions(view, e, popupMenu);
        toolbar.addExportMenuItems(view, e, popupMenu);

        // The coordinates are copied into finals for the deferred Runnable;
        // Snapshot.prepare3DSnapshot runs just before the menu appears.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Snapshot.prepare3DSnapshot();
                popupMenu.show(view.getCanvasPanel(), x, y);
            }
        });
    }

}
