/*
 * Opens the clicked component in the Component Viewer and shows a hover info popup for the
 * component under a resting mouse in the 3D view. processMouseEvent tracks whether a button is
 * held, hides an open popup on moves and presses, and sends left clicks to viewComponentAt; the
 * context-menu path reaches the same method through performAction. processElapsedTime, called
 * repeatedly with the latest mouse event, measures how long the mouse has rested and calls
 * showInfoPopup after more than 750 ms. showInfoPopup gets its rows from getApplicableData, which
 * caches entries parsed from the infoPopup XML setting and falls back to name and type defaults
 * when that yields none.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.core.IView;
import com.renlerex.saf.plugins.componentviewerplugin.ComponentViewerPlugin;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.InfoPopup;
import com.renlerex.saf.plugins.java3dplugin.ui.InfoPopupData;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Shows the clicked component in the Component Viewer and an info popup for the
 * component the mouse rests on in the 3D view.
 */
@ExtensionInterface
final class ShowComponentPropertiesAction extends PointingBehaviorAction
{
    private static final long serialVersionUID = 1L;
    private final String info = Java3dPlugin.getInstance().getResources()
            .getString("ShowComponentPropertiesAction.INFO"); //$NON-NLS-1$

    private final InfoPopup popup = new InfoPopup();
    /**
     * Written by processMouseEvent and read by processElapsedTime, so no hover popup opens while a
     * button is held.
     */
    private boolean isMouseDown = false;
    /**
     * currentTimeMillis timestamp at which the mouse last arrived at holdLocation, or at which the
     * last 750 ms period ended.
     */
    private long holdTime = 0;
    private final Point holdLocation = new Point();
    /**
     * Where the last popup was shown; the popup is not shown again until the mouse rests at a
     * different position.
     */
    private final Point lastPopupLocation = new Point();
    /**
     * The XML setting value that infoPopupData was last parsed from.
     */
    private String lastXml = null;
    private ArrayList<InfoPopupData> infoPopupData = new ArrayList<InfoPopupData>();

    /**
     * Create new show component properties action with given View3D attachment
     *
     * @param view ThreeDView the action is attached to, not null
     */
    ShowComponentPropertiesAction(ThreeDView view)
    {
        super(view, "ShowComponentPropertiesAction", 0, null); //$NON-NLS-1$

        putValue(javax.swing.Action.SHORT_DESCRIPTION, tryGetString(Java3dPlugin.getInstance().getResources(),
            "ShowComponentPropertiesAction.POPUP_SHORT_DESCRIPTION")); //$NON-NLS-1$
        putValue(javax.swing.Action.NAME,
            tryGetString(Java3dPlugin.getInstance().getResources(), "ShowComponentPropertiesAction.POPUP_NAME")); //$NON-NLS-1$
    }

    /**
     * Create new show component properties action with given View3D attachment and action
     * group attachment
     *
     * @param view ThreeDView the action is attached to, not null
     * @param actionGroup ActionGroup to which this action is assigned, not null
     */
    ShowComponentPropertiesAction(ThreeDView view, ToggleActionGroup actionGroup)
    {
        super(view, "ShowComponentPropertiesAction", 0, actionGroup); //$NON-NLS-1$
        putValue(javax.swing.Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_5, 0, true));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performAction(ActionEvent actionEvent)
    {
        // popupEvent is set when the action comes from the context menu, so the component under
        // that click is viewed instead of setting the status text.
        if (popupEvent != null)
        {
            viewComponentAt(view, popupEvent);
        }
        else
        {
            Application.getApplication().getStatus().setInfoText(info);
        }

        super.performAction(actionEvent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processMouseEvent(MouseEvent firstMouseEvent, MouseEvent secondMouseEvent)
    {
        // Button state is tracked before anything else so processElapsedTime sees it even for
        // events handled below.
        if (firstMouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
        {
            isMouseDown = true;
        }
        else if (firstMouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
        {
            isMouseDown = false;
        }

        // Closing the popup on moves, presses and popup triggers keeps it from lingering after the
        // mouse leaves its component.
        if (firstMouseEvent.isPopupTrigger()
          || firstMouseEvent.getID() == MouseEvent.MOUSE_MOVED
          || firstMouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
        {
            if (popup.isVisible())
            {
                popup.hide();
            }
        }

        // The popup hiding above has already run, so a click both closes any popup and views the
        // component.
        if (isClickEvent(firstMouseEvent) && SwingUtilities.isLeftMouseButton(firstMouseEvent))
        {
            viewComponentAt(view, firstMouseEvent);
        }
        else
        {
            super.processMouseEvent(firstMouseEvent, secondMouseEvent);
        }
    }

    @Override
    public void processElapsedTime(long elapsedTime, final MouseEvent mouseEvent)
    {
        // A held button or a missing event skips the hover check but still reaches the superclass
        // call.
        if (!isMouseDown && mouseEvent != null)
        {
            int xPos = mouseEvent.getX();
            int yPos = mouseEvent.getY();

            // Any change of position, a missing canvas or a point outside the panel restarts the
            // timer at the new position.
            if (view.getCanvasPanel().getCanvas() == null
              || holdLocation.x != xPos
              || holdLocation.y != yPos
              || !view.getCanvasPanel().contains(xPos, yPos))
            {
                holdLocation.setLocation(xPos, yPos);
                holdTime = System.currentTimeMillis();
            }
            else
            {
                // For example, with the mouse resting at (200, 120) from time 0, a call at 800 ms
                // passes this test and may show the popup.
                if ((System.currentTimeMillis() - holdTime) > 750)
                {
                    // The popup opens only when none is visible, the cursor is the default one,
                    // the context menu is closed and the position differs from the last popup
                    // position.
                    if (!popup.isVisible() && getCursor() == Cursor.getDefaultCursor()
                      && !popupMenu.isShowing()
                      && (lastPopupLocation.x != xPos
                      || lastPopupLocation.y != yPos))
                    {
                        showInfoPopup(mouseEvent);
                        lastPopupLocation.setLocation(holdLocation);
                    }
                    // The timer restarts whether or not the popup opened, so the test repeats
                    // every 750 ms while the mouse rests.
                    holdTime = System.currentTimeMillis();
                }
            }
        }
        super.processElapsedTime(elapsedTime, mouseEvent);
    }

    private void showInfoPopup(MouseEvent mouseEvent)
    {
        int xPos = mouseEvent.getX();
        int yPos = mouseEvent.getY();
        IComponent component = Java3dPlugin.getInstance().getSceneModel().getPickedComponent(xPos, yPos);
        // Picks other than SEntity, including null, show nothing.
        if (component instanceof SEntity)
        {
            SEntity entity = (SEntity) component;
            // Holding shift keeps the picked entity instead of the one ComponentResolver resolves
            // it to.
            if (!mouseEvent.isShiftDown())
            {
                entity = ComponentResolver.resolve(entity);
            }
            final Point point = mouseEvent.getPoint();
            // The screen point is computed now, on the event, and used later inside the deferred
            // Runnable.
            SwingUtilities.convertPointToScreen(point, mouseEvent.getComponent());

            // The showComponentInformationIn3D setting can turn the popup off while the click
            // behaviour stays.
            if (Java3dPlugin.getInstance().showComponentInformationIn3D.getValue().booleanValue())
            {
                InfoPopupData[] applicableData = getApplicableData(entity);

                popup.updateValues(entity, applicableData);

                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The popupPresentationTime setting is scaled by 1000 in long arithmetic,
                        // so a value of 5 passes 5000 to showBelow.
                        long time = Java3dPlugin.getInstance().popupPresentationTime.getValue()
                          .intValue();
                        popup.showBelow(point, time * 1000);
                    }
                });
            }
        }
    }

    /**
     * A non-null entity gets NAME and TYPE rows and an SSpace also gets NUMBER; a null entity gets
     * no rows.
     */
    private static void addDefaultProperties(SEntity entity, ArrayList<InfoPopupData> data)
    {
        if (entity != null)
        {
            data.add(new InfoPopupData(IdentificationType.NAME));
            data.add(new InfoPopupData(IdentificationType.TYPE));
        }
        if (entity instanceof SSpace)
        {
            data.add(new InfoPopupData(IdentificationType.NUMBER));
        }
    }

    private InfoPopupData[] getApplicableData(SEntity entity)
    {
        String newXml = Java3dPlugin.getInstance().infoPopup.getValue();
        // The XML is parsed again when nothing has been cached or when a non-null setting differs
        // from the cached one; a setting that becomes null keeps the last parsed list.
        if (lastXml == null || newXml != null && !newXml.equals(lastXml))
        {
            lastXml = newXml;
            infoPopupData = InfoPopupData.readFromXml(newXml);
        }
        // When the setting yields nothing, defaults are chosen from the entity at hand on every
        // call.
        ArrayList<InfoPopupData> source = infoPopupData;
        if (source.isEmpty())
        {
            source = new ArrayList<InfoPopupData>();
            addDefaultProperties(entity, source);
        }

        // Collect the applicable data.
        ArrayList<InfoPopupData> data = new ArrayList<InfoPopupData>();
        // Only entries whose accept returns true for this entity end up in the popup.
        for (InfoPopupData d : source)
        {
            if (d.accept(entity))
            {
                data.add(d);
            }
        }
        return data.toArray(new InfoPopupData[data.size()]);
    }

    /**
     * View the clicked component in the Component Viewer view.
     * 
     * @param view
     *            3D view of the event
     * @param mouseEvent
     *            mouse event with the clicked location
     */
    static void viewComponentAt(ThreeDView view, MouseEvent mouseEvent)
    {
        int xPos = mouseEvent.getX();
        int yPos = mouseEvent.getY();

        IComponent component =
          Java3dPlugin.getInstance().getSceneModel().getPickedComponent(xPos, yPos);
        // Clicking empty space clears any highlight instead of opening the viewer.
        if (component == null)
        {
            Java3dPlugin.getInstance().getSceneModel().resetHighlighted();
        }
        else if (component != null)
        {
            // Without shift, resolve the picked entity to the component to view
            if (component instanceof SEntity && !mouseEvent.isShiftDown())
            {
                component = ComponentResolver.resolve((SEntity) component);
            }

            // The copy is needed because component is reassigned above and the anonymous Runnable
            // can only capture a variable that is not reassigned.
            final IComponent target = component;
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    IView componentViewer = ComponentViewerPlugin.getInstance().getView();
                    // A hidden Component Viewer view is shown first so the viewed component is
                    // visible.
                    if (!componentViewer.isVisible())
                    {
                        Application.getApplication().getPerspective().showView(
                          componentViewer, false, false);
                    }
                    ComponentViewerPlugin.getInstance().viewComponent(target);
                }
            });
        }
    }

}
