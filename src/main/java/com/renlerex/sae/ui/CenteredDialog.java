package com.renlerex.sae.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog that appears centred on its owner, or on the screen when it has none.
 */
@ExtensionInterface
public class CenteredDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    public CenteredDialog(Frame owner, boolean modal)
    {
        super(owner, modal);
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }
}
