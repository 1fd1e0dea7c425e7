package com.renlerex.saf.core.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ResourceBundle;

import javax.swing.JRadioButton;

/**
 * A radio button whose text and tool tip are read from resources, as for {@link SafCheckBox}.
 */
@ExtensionInterface
public class SafRadioButton extends JRadioButton
{
    private static final long serialVersionUID = 1L;

    public SafRadioButton(String key, ResourceBundle resources)
    {
        super(SafCheckBox.text(resources, key));
        setToolTipText(SafCheckBox.get(resources, key + ".SHORT_DESCRIPTION"));
        setOpaque(false);
    }
}
