package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Window;
import java.util.Vector;

import javax.swing.JButton;

/**
 * Chooses the paint of the selected components: OK (button 1) paints them, Remove paint
 * (button 2) removes their paint.
 */
@ExtensionInterface
public class PaintSettingDialog extends MaterialSettingDialog
{
    private static final long serialVersionUID = 1L;

    /** Value of {@link #getButton()} when the paint is removed. */
    public static final int REMOVE = 2;

    private JButton removeButton;

    public PaintSettingDialog(Window owner)
    {
        super(owner);
        setTitle(Java3dPlugin.getInstance().getString("PaintSettingDialog.Title"));
    }

    @Override
    protected Vector<JButton> getButtons()
    {
        Vector<JButton> buttons = new Vector<>(super.getButtons());
        if (removeButton == null)
        {
            removeButton = new JButton(Java3dPlugin.getInstance().getString("PaintSettingDialog.Remove"));
            removeButton.addActionListener(e -> {
                setButton(REMOVE);
                setVisible(false);
            });
        }
        buttons.add(0, removeButton);
        return buttons;
    }
}
