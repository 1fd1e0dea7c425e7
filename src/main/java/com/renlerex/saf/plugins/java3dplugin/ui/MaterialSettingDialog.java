/*
 * Dialog with a colour chooser above a transparency slider whose position is the transparency
 * times 100. Colours are reduced to red, green and blue on the way in, so any alpha is dropped.
 * getMaterialInfo combines the chosen colour and the slider value into a MaterialInfo.
 */
package com.renlerex.saf.plugins.java3dplugin.ui;

import com.renlerex.sae.geometry.MaterialInfo;
import com.renlerex.sae.ui.OkCancelDialog;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.vecmath.Color3f;

/**
 * Chooses a colour and a transparency (0 opaque to 1 invisible). OK gives button 1.
 */
@ExtensionInterface
public class MaterialSettingDialog extends OkCancelDialog
{
    private static final long serialVersionUID = 1L;

    private JColorChooser colorChooser;
    private JSlider transparencySlider;

    public MaterialSettingDialog(Window owner)
    {
        super(owner, Java3dPlugin.getInstance().getString("MaterialSettingDialog.Title"));
        initialize();
        setLocationRelativeTo(owner);
    }

    @Override
    protected JComponent getCustomComponent()
    {
        colorChooser = new JColorChooser();
        // Range 0 to 100, starting at 0, which is opaque; ticks and labels come every 25.
        transparencySlider = new JSlider(0, 100, 0);
        transparencySlider.setMajorTickSpacing(25);
        transparencySlider.setPaintTicks(true);
        transparencySlider.setPaintLabels(true);
        JPanel transparencyPanel = new JPanel(new BorderLayout(8, 0));
        transparencyPanel.add(new JLabel(Java3dPlugin.getInstance().getString("MaterialSettingDialog.Transparency")),
            BorderLayout.WEST);
        transparencyPanel.add(transparencySlider, BorderLayout.CENTER);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(colorChooser, BorderLayout.CENTER);
        panel.add(transparencyPanel, BorderLayout.SOUTH);
        return panel;
    }

    public void setColor(Color color)
    {
        // Rebuilds the colour from its RGB channels, so the chooser always holds an opaque colour
        // whatever alpha the argument had.
        colorChooser.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue()));
    }

    /**
     * @return the chosen colour, opaque
     */
    public Color getColor()
    {
        return colorChooser.getColor();
    }

    public void setTransparency(float transparency)
    {
        // Rounds to the nearest percent: 0.374 becomes 37, and getTransparency then returns 0.37.
        transparencySlider.setValue(Math.round(100 * transparency));
    }

    public float getTransparency()
    {
        // Float division, so a slider value of 37 gives 0.37 rather than 0.
        return transparencySlider.getValue() / 100.0f;
    }

    public void setMaterialInfo(MaterialInfo materialInfo)
    {
        Color color = materialInfo.getColor();
        colorChooser.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue()));
        // Reads the public transparency field and goes through the same rounding as
        // setTransparency.
        setTransparency(materialInfo.transparency);
    }

    public MaterialInfo getMaterialInfo()
    {
        // Color3f turns the chooser's colour into float channels, paired with the slider value
        // over 100.
        return new MaterialInfo(new Color3f(colorChooser.getColor()), getTransparency());
    }
}
