/*
 * Two-click measuring tool for the 3D view. Clicked snapping objects collect in snaps: the first
 * is highlighted red under the ClickedSnap key and switches the status text to step two. The
 * second completes a Dimension, either directly from both locking types or through a
 * DimensionDialog when one type is unset. Mouse moves draw a yellow RollOverSnap highlight and,
 * once one snap is held, a preview dimension without text. Escape, the cancel popup item, toggling
 * the tool and listenerChanged all clear snaps and both temporary keys, and finished dimensions
 * become UndoableDimension edits announced by a DimensionDone event.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.core.AbstractSafAction;
import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.java3dplugin.J3DUtils;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.Java3dPluginStateChangedEvent;
import com.renlerex.saf.plugins.java3dplugin.SceneModel;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.Dimension;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingObject;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingPoint;
import com.renlerex.saf.plugins.java3dplugin.dimensioning.SnappingType;
import com.renlerex.saf.plugins.java3dplugin.ui.DimensionDialog;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * Action that lets the user measure dimensions between two snapped objects.
 */
@ExtensionInterface
public final class DimensionAction extends PointingBehaviorAction
{

    private static final long serialVersionUID = 1L;

    /**
     * Holds no snaps while waiting for the first click and one while waiting for the second. It is
     * cleared as soon as a second snap is added, so it never keeps two.
     */
    private final Vector<SnappingObject> snaps = new Vector<SnappingObject>();
    private final String info1, info2;
    private final CancelDimensionAction cancelDimensionAction = new CancelDimensionAction();
    private final RemoveAllDimensionsAction removeAllDimensionsAction =
        new RemoveAllDimensionsAction();
    /**
     * Mirrors the showDimensionDialog setting: addMenuActions copies the setting into the
     * checkbox, and its listener writes a user change back.
     */
    private final JCheckBoxMenuItem showDialogItem;



    /**
     * Constructor for this behavior action.
     *
     * @param view parent view
     * @param group ToggleActionGroup that this belongs to
     */
    DimensionAction(ThreeDView view, ToggleActionGroup group)
    {
        super(view, "DimensionAction", 0, group);
        this.putValue(AbstractAction.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_9, 0, true));

        String dialogText = Java3dPlugin.getInstance()
                        .getString("Settings.show-dimension-dialog.NAME");
        String dialogTooltip = Java3dPlugin.getInstance()
                        .getString("Settings.show-dimension-dialog.SHORT_DESCRIPTION");
        showDialogItem = new JCheckBoxMenuItem(dialogText);
        showDialogItem.setToolTipText(dialogTooltip);

        showDialogItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Java3dPlugin.getInstance().showDimensionDialog
                                .setValue(showDialogItem.isSelected());
            }
        });

        info1 = Java3dPlugin.getInstance().getString("DimensionAction.Step1.Info");
        info2 = Java3dPlugin.getInstance().getString("DimensionAction.Step2.Info");
    }



    @Override
    public void performAction(ActionEvent event)
    {
        // Toggling the tool restarts measuring; picking it from the popup keeps a pending first
        // snap.
        if (popupEvent == null)
            cancelDimension();
        super.performAction(event);
    }



    /**
     * Returns to step one: first-step status text, empty snaps, both temporary keys removed and
     * the cancel item disabled.
     */
    private void cancelDimension()
    {
        Application.getApplication().getStatus().setInfoText(info1);
        snaps.clear();

        SceneModel model = Java3dPlugin.getInstance().getSceneModel();

        model.removeTemporaryVisualization("RollOverSnap");
        model.removeTemporaryVisualization("ClickedSnap");

        cancelDimensionAction.setEnabled(false);
    }



    /**
     * Same reset as cancelDimension, but the status text is left unchanged.
     */
    @Override
    public void listenerChanged()
    {
        snaps.clear();

        SceneModel model = Java3dPlugin.getInstance().getSceneModel();

        model.removeTemporaryVisualization("RollOverSnap");
        model.removeTemporaryVisualization("ClickedSnap");

        cancelDimensionAction.setEnabled(false);
    }



    @Override
    public void processMouseEvent(MouseEvent current, MouseEvent last)
    {
        /*
         * Left clicks pick the snapping objects to dimension; mouse moves show the rollover
         * highlight and a preview dimension.
         */
        if (isClickEvent(current) && SwingUtilities.isLeftMouseButton(current))
        {
            SnappingObject snap = J3DUtils.getSnappingObject(current, view);

            // Locking rules: Shift leaves the type untouched; multi-select on a snap with a
            // component locks to Component; Alt locks to FreePoint; otherwise, with the dialog
            // setting off, the snap's own dimension type is used. With the setting on and no
            // modifier, the type stays as getSnappingObject returned it, and a null type later
            // opens the dialog.
            if (snap != null && !current.isShiftDown())
            {
                if (Utils.isMultiSelectEvent(current) && snap.getComponent() != null)
                {
                    snap.setLockingType(SnappingType.Component);
                }
                else if (current.isAltDown())
                {
                    snap.setLockingType(SnappingType.FreePoint);
                }
                else if (!Java3dPlugin.getInstance().showDimensionDialog.getValue())
                {
                    snap.setLockingType(snap.getDimensionType());
                }
            }

            if (snap != null)
            {
                // Clicked snaps are tagged red under ClickedSnap, whether or not they are then
                // added.
                snap.setVisualizationKey("ClickedSnap");
                snap.setVisualizationColor(new Color3f(Color.RED));

                // Skip a point that has already been clicked
                if (!((snap instanceof SnappingPoint) && snaps.contains(snap)))
                {
                    Java3dPlugin.getInstance().getSceneModel().setModified();
                    snaps.add(snap);

                    // First snap: step-two text, cancel enabled, and the snap drawn, as a
                    // component outline when locked to Component.
                    if (snaps.size() == 1)
                    {
                        Application.getApplication().getStatus().setInfoText(info2);
                        cancelDimensionAction.setEnabled(true);
                        visualizeSnap(snap);
                    }
                    // Click number 2
                    else if (snaps.size() >= 2)
                    {
                        completeDimension(snaps.get(0), snaps.get(1));
                    }

                    // After a second snap the state is reset at once, so the next click starts a
                    // new dimension.
                    if (snaps.size() != 1)
                    {
                        cancelDimension();
                    }
                }
            }
        }
        else
        {
            // The previous rollover drawing is removed before the new one, so only one highlight
            // and one preview exist at a time.
            if (current.getID() == MouseEvent.MOUSE_MOVED)
            {
                SceneModel model = Java3dPlugin.getInstance().getSceneModel();
                model.setModified();
                SnappingObject snap = J3DUtils.getSnappingObject(current, view);
                model.removeTemporaryVisualization("RollOverSnap");

                if (snap != null)
                {
                    snap.setVisualizationKey("RollOverSnap");
                    snap.setVisualizationColor(new Color3f(Color.YELLOW));
                    VisualizationPlugin.getInstance().getVisualizer().visualize(snap);

                    // Snap 2 : investigate dimensionability
                    if (snaps.size() == 1)
                    {
                        SnappingObject snap1 = snaps.get(0); // The clicked snapping object
                        SnappingObject snap2 = snap; // Rollover

                        // Preview only when both locking types are set
                        if (snap1.getLockingType() != null && snap2.getLockingType() != null)
                        {
                            Dimension dim = createDimensionBetween(snap1, snap2);
                            if (dim != null)
                            {
                                dim.setKey("RollOverSnap");
                                dim.setShowText(false);
                                VisualizationPlugin.getInstance().getVisualizer().visualize(dim);
                            }
                        }
                    }
                }
            }

            // Only left clicks are handled here; every other event also reaches the inherited
            // pointing behavior.
            super.processMouseEvent(current, last);
        }
    }



    @Override
    public void processKeyEvent(KeyEvent e, KeyEvent lastEvent)
    {
        // Escape cancels on key press; the event still goes to the inherited handler afterwards.
        if (e.getID() == KeyEvent.KEY_PRESSED)
        {
            switch (e.getKeyCode())
            {
            case KeyEvent.VK_ESCAPE:
                cancelDimension();
                break;
            default:
                break;
            }
        }
        super.processKeyEvent(e, lastEvent);
    }



    private static void visualizeSnap(SnappingObject snap)
    {
        VisualizerInterface vis = VisualizationPlugin.getInstance().getVisualizer();
        // A Component lock draws the whole component outline, tagged with the snap's key so that
        // removing the key clears it. Outlines with fewer than two points draw nothing.
        if (snap.getLockingType() == SnappingType.Component)
        {
            Point3d[] outlines = J3DUtils.getOutlines(snap.getComponent());
            if (outlines != null && outlines.length > 1)
            {
                LineArrayEntity l =
                    new LineArrayEntity(outlines, snap.getVisualizationColor(), 0.0F, 2.0F);
                l.setUserData(snap.getVisualizationKey());
                vis.visualize(l);
            }
        }
        else
            vis.visualize(snap);
    }



    /**
     * Creates and returns a dimension between the two give snapping objects, or null if
     * dimensioning is not possible with the given snaps.
     */
    private static Dimension createDimensionBetween(SnappingObject snap1, SnappingObject snap2)
    {
        // Tries up to three times, and a distance under 0.1 counts as failed, like null. Example:
        // Plane and Component locks give 0.05, so the retry uses FreePoint and Component; if that
        // is null, FreePoint on both is tried. With Plane and FreePoint, the retry is already
        // FreePoint on both, so the third try is skipped. The result may still be null.
        SnappingType lock1 = snap1.getLockingType();
        SnappingType lock2 = snap2.getLockingType();

        Dimension dim;

        // Try using types the UI determined. Create dimension between them.
        dim = Dimension.createDimension(snap1, snap2, lock1, lock2, Dimension.Direction.Free);

        // If it was not successful, replace plane locking with free points.
        if (
            (lock1 == SnappingType.Plane || lock2 == SnappingType.Plane) &&
            ((dim == null) || (dim.getDistance() < 0.1)))
        {
            lock1 = lock1 == SnappingType.Plane ? SnappingType.FreePoint : lock1;
            lock2 = lock2 == SnappingType.Plane ? SnappingType.FreePoint : lock2;
            dim = Dimension.createDimension(snap1, snap2, lock1, lock2, Dimension.Direction.Free);
        }

        // If it was still not successful, fall back to free points on both.
        if (
            (
                (lock1 != SnappingType.FreePoint || lock2 != SnappingType.FreePoint)
            ) &&
            (dim == null || dim.getDistance() < 0.1))
        {

            dim = Dimension.createDimension(snap1, snap2, SnappingType.FreePoint,
                SnappingType.FreePoint, Dimension.Direction.Free);
        }

        return dim;
    }



    @SuppressWarnings("unchecked")
    private void completeDimension(final SnappingObject snap1, final SnappingObject snap2)
    {
        final Java3dPlugin plugin = Java3dPlugin.getInstance();

        final ArrayList<Dimension> dims = new ArrayList<Dimension>();
        visualizeSnap(snap2);

        // When a locking type is unset, the user chooses in a DimensionDialog shown later on the
        // event thread. By then processMouseEvent has already reset snaps, so the dialog works on
        // the captured snap1 and snap2.
        if (snap1.getLockingType() == null || snap2.getLockingType() == null)
        {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    DimensionDialog dd = new DimensionDialog(snap1, snap2);
                    dd.setVisible(true);

                    // Only OK with at least one dimension records an undo edit and fires
                    // DimensionDone; this path does not visualize the dimensions itself.
                    if (dd.getButton() == OkCancelDialog.OK)
                    {
                        dims.addAll(dd.getDimensions());
                        if (!dims.isEmpty())
                        {
                            view.undoableEditHappened(new UndoableDimension(DimensionAction.this, dims));
                            // fire plugin state change event to notify that dimension edit has finished.
                            plugin.firePlugInStateChangedEvent(new Java3dPluginStateChangedEvent(dims,
                                    Java3dPluginStateChangedEvent.Type.DimensionDone));
                        }
                    }
                }
            });
        }
        // Process the selection, no dialog needed
        else
        {
            Dimension dim = createDimensionBetween(snap1, snap2);

            // If every fallback returns null, nothing is added and no edit is recorded.
            if (dim != null)
            {
                VisualizationPlugin.getInstance().visualize(dim);

                dims.add(dim);
                view.undoableEditHappened(new UndoableDimension(this, dims));

                plugin.firePlugInStateChangedEvent(new Java3dPluginStateChangedEvent(dims,
                        Java3dPluginStateChangedEvent.Type.DimensionDone));
            }
        }

        // The temporary drawings are removed right after the dialog is scheduled, before it
        // appears.
        SceneModel sceneModel = Java3dPlugin.getInstance().getSceneModel();
        sceneModel.removeTemporaryVisualization("RollOverSnap");
        sceneModel.removeTemporaryVisualization("ClickedSnap");
    }



    /**
     * Add menu actions
     */
    @Override
    protected void addMenuActions(ThreeDView view, MouseEvent e, JPopupMenu popupMenu)
    {
        // The checkbox is refreshed from the setting each time the menu is built.
        showDialogItem.setSelected(Java3dPlugin.getInstance().showDimensionDialog.getValue());
        popupMenu.addSeparator();
        popupMenu.add(showDialogItem);
        popupMenu.add(cancelDimensionAction);
        popupMenu.add(removeAllDimensionsAction);
    }



    /**
     * Popup item that calls cancelDimension. It starts enabled; cancelDimension disables it and a
     * first snap enables it again.
     */
    private class CancelDimensionAction extends AbstractSafAction
    {

        private static final long serialVersionUID = 1L;



        private CancelDimensionAction()
        {
            super("DimensionAction.CancelDimensionAction", Java3dPlugin.getInstance().getResources(), 0);
            this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true));
            Ui.addAcceleratorToTooltip(this);
            setEnabled(true);
        }



        @Override
        public void performAction(ActionEvent event)
        {
            cancelDimension();
        }

    }



    /**
     * Removes every temporary visualization matching Dimension* and records no undo edit.
     */
    private class RemoveAllDimensionsAction extends AbstractSafAction
    {

        private static final long serialVersionUID = 1L;



        private RemoveAllDimensionsAction()
        {
            super("DimensionAction.RemoveAllDimensionsAction", Java3dPlugin.getInstance().getResources(), 0);
            setEnabled(true);
        }



        @Override
        public void performAction(ActionEvent e)
        {
            // Remove all dimensions (including highlights)
            Java3dPlugin.getInstance().getSceneModel().removeTemporaryVisualizationWithPattern("Dimension*");
        }
    }



    /**
     * Undo entry for one finished measurement. The list is copied, so later changes to the
     * caller's list do not affect it.
     */
    private static final class UndoableDimension extends Undoable3dEdit
    {

        private static final long serialVersionUID = 1L;
        private final ArrayList<Dimension> dims;



        private UndoableDimension(AbstractSafAction safAction, ArrayList<Dimension> dims)
        {
            super(safAction);
            this.dims = new ArrayList<Dimension>(dims);
        }



        @Override
        public void undo()
        {
            // Undo removes each dimension by its key and redo draws each one again; isValid is
            // always true.
            super.undo();
            SceneModel model = Java3dPlugin.getInstance().getSceneModel();
            for (Dimension dim : dims)
            {
                model.removeTemporaryVisualization(dim.getKey());
            }
        }



        @Override
        public void redo()
        {
            super.redo();
            for (Dimension dim : dims)
            {
                VisualizationPlugin.getInstance().visualize(dim);
            }
        }



        @Override
        public boolean isValid()
        {
            return true;
        }

    }

}
