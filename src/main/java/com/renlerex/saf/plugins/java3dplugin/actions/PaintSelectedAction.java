package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.PaintSettingDialog;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Paints the selected components in the 3D view with a color and transparency
 * chosen in the paint setting dialog, or removes their paint.
 */
@ExtensionInterface
final class PaintSelectedAction extends ThreeDViewAction
{

    /**
     * The version of the persistent file format.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the action for the given view.
     */
    protected PaintSelectedAction(ThreeDView view)
    {
        super(view, "PaintSelectedAction", 1);
    }

    /**
     * Shows the paint setting dialog for the current selection and applies
     * or removes the paint according to the pressed button.
     */
    @Override
    public void performAction(ActionEvent actionEvent)
    {
        // With an empty selection only a message is shown and no dialog opens.
        Set selection = SelectionPlugin.getInstance().getSelection();
        if (selection.isEmpty()) {
            // Nothing is selected, so tell the user.
            // Using invokeLater makes the show dialog call asynchronous.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    String shortTitle = (String) getValue("ShortDescription");
                    String message;
                    Java3dPlugin plugin = Java3dPlugin.getInstance();
                    message = plugin.getString("PaintNothingSelected.MESSAGE");
                    JOptionPane.showMessageDialog(PaintSelectedAction.this.view.getCanvasPanel(), message,
                            shortTitle, JOptionPane.INFORMATION_MESSAGE);
                }
            });
            return;
        }
        // The dialog is shared through the plugin; it is prefilled before being shown.
        PaintSettingDialog dialog = Java3dPlugin.getInstance().getPaintSettingDialog();
        Color color = dialog.getColor();
        float transparency = 0.f;
        // The first SEntity with material info supplies color and transparency. If there is none,
        // the dialog keeps its color and transparency is 0.
        for (Object obj : selection) {
            if (!(obj instanceof SEntity)) {
                continue;
            }
            MaterialInfo materialInfo = ((SEntity) obj).getMaterialInfo();
            if (materialInfo != null) {
                color = materialInfo.getColor();
                transparency = materialInfo.transparency;
                break;
            }
        }
        dialog.setColor(color);
        dialog.setTransparency(transparency);
        Ui.centerInContainer(dialog, getWindowComponentFromEvent(actionEvent));
        dialog.setVisible(true);
        // Runs after the dialog has been shown.
        super.performAction(actionEvent);
        int whichButton = dialog.getButton();
        // OK applies the paint and REMOVE removes it; any other value leaves the selection
        // unchanged.
        if (whichButton == OkCancelDialog.OK) {
            MaterialPaintActions.applyPaint(selection, dialog.getColor(),
                    dialog.getTransparency());
        } else if (whichButton == PaintSettingDialog.REMOVE) {
            MaterialPaintActions.removePaint(selection);
        }
    }
}
