/*
 * Edits a material parameter through a button whose background shows the material's colour.
 * Clicking it opens a colour chooser that starts at the current colour, or at white when there is
 * no material. A chosen colour becomes a new MaterialInfo that keeps the old transparency; it is
 * stored in the parameter, shown on the button and reported. The constructor paints the button, so
 * it shows the value before it is placed.
 */
package com.renlerex.sae.greenox;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.vecmath.Color3f;

/**
 * A panel to set the value of a material parameter: a button that shows the colour and opens a
 * colour chooser. The transparency of the previous value is kept.
 */
@ExtensionInterface
public class MaterialParameterSettingPanel extends ConstraintParameterSettingPanel<MaterialParameter>
{
    private final JButton colorButton = new JButton();

    public MaterialParameterSettingPanel(MaterialParameter parameter)
    {
        super(parameter);
        // The button carries no text, so it is given a small fixed preferred size of 60 by 21.
        colorButton.setPreferredSize(new Dimension(60, 21));
        updateValue(parameter.getValue());
        colorButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                chooseColor();
            }
        });
    }

    private void chooseColor()
    {
        MaterialInfo material = getParameter().getMaterialValue();
        // showDialog returns null when the user cancels, and then the parameter and button stay
        // unchanged.
        Color color = JColorChooser.showDialog(colorButton, getParameter().getName(),
            material != null ? material.getColor() : Color.WHITE);
        if (color != null) {
            // With no earlier material, the new material gets a transparency of 0.
            float transparency = material != null ? material.transparency : 0.0f;
            getParameter().setValue(new MaterialInfo(new Color3f(color), transparency));
            updateValue(getParameter().getValue());
            notifyParameterChange();
        }
    }

    @Override
    protected Component createValueComponent()
    {
        return colorButton;
    }

    @Override
    protected void updateValue(Object value)
    {
        // A value that is not a MaterialInfo, null included, sets a null background on the button.
        colorButton.setBackground(value instanceof MaterialInfo ? ((MaterialInfo) value).getColor() : null);
    }

    @Override
    public void cancel()
    {
        super.cancel();
        updateValue(parameter.getValue());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        colorButton.setEnabled(enabled);
    }
}
