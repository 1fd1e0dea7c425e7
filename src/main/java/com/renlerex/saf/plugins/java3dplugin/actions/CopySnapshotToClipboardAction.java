/*
 * Copies the 3D canvas to the system clipboard: Ctrl+C, on key release, captures the canvas as a
 * BufferedImage and wraps it in a Snapshot transferable. The transferable is set with no clipboard
 * owner, so no lost-ownership callback is made.
 */
package com.renlerex.saf.plugins.java3dplugin.actions;

import com.renlerex.saf.plugins.java3dplugin.Snapshot;
import com.renlerex.saf.plugins.java3dplugin.views.ThreeDView;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

@ExtensionInterface
final class CopySnapshotToClipboardAction extends ThreeDViewAction
{

    private static final long serialVersionUID = 1L;



    CopySnapshotToClipboardAction(ThreeDView view)
    {
        super(view, "CopySnapshotToClipboardAction", 0);
        this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                ActionEvent.CTRL_MASK, true));
        this.setEnabled(true);
    }



    @Override
    public void performAction(ActionEvent event)
    {
        BufferedImage bi = Snapshot.capture(view.getCanvasPanel());
        Snapshot transfer = new Snapshot(bi);
        // The clipboard keeps this image until another transfer replaces it.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transfer, null);
    }
}
