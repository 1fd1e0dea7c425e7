package com.renlerex.saf.plugins.classificationplugin.ui;

import com.renlerex.saf.core.Application;
import com.renlerex.saf.plugins.classificationplugin.ClassificationPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.MaterialSettingDialog;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Vector;

import javax.swing.JButton;

/**
 * Chooses the colour of a classification name. Besides OK (button 1) and Cancel (button 0) it
 * offers removing the colour (button 2).
 */
@ExtensionInterface
public class ClassificationColorDialog extends MaterialSettingDialog
{
    private static final long serialVersionUID = 1L;

    /** Value of {@link #getButton()} when the colour is removed. */
    public static final int REMOVE = 2;

    private JButton removeButton;

    public ClassificationColorDialog()
    {
        super(Application.getApplication().getFrame());
    }

    @Override
    protected Vector<JButton> getButtons()
    {
        Vector<JButton> buttons = new Vector<>(super.getButtons());
        if (removeButton == null) {
            removeButton = new JButton(ClassificationPlugin.getInstance().getString("ClassificationColorDialog.Remove"));
            removeButton.addActionListener(e -> {
                setButton(REMOVE);
                setVisible(false);
            });
        }
        buttons.add(0, removeButton);
        return buttons;
    }
}
