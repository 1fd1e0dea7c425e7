/*
 * Builds the panel shown in place of a working 3D view: a bold title, a message and a button that
 * opens the 3D settings, with the texts read from the plugin's resources. It hands out a stub
 * camera and a stub canvas, both created with the panel. Its renderer controls do nothing, yet it
 * still reports the renderer as running.
 */
package com.renlerex.saf.plugins.java3dplugin.stub;

import com.renlerex.saf.plugins.java3dplugin.Camera;
import com.renlerex.saf.plugins.java3dplugin.Canvas;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.java3dplugin.ui.CanvasPanel;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

@ExtensionInterface
final class StubCanvasPanel extends CanvasPanel {

    private static final long serialVersionUID = 1L;

    private final StubCamera camera = new StubCamera();

    private final StubCanvas canvas = new StubCanvas();

    StubCanvasPanel() {
        // Both texts come from the plugin's resource bundle under the EngineError keys, so
        // changing the wording means editing the resources, not this class.
        final String title = Java3dPlugin.getResources(Java3dPlugin.class).getString("EngineError.TITLE");
        final String message = Java3dPlugin.getResources(Java3dPlugin.class).getString("EngineError.MESSAGE");
        JLabel titleLabel = new JLabel(title);
        Map<TextAttribute, Float> titleAttributes = new HashMap<>();
        // deriveFont with an attribute map keeps the label's default font family and overrides
        // only the listed attributes: size 18 and bold weight for the title, size 14 for the
        // message.
        titleAttributes.put(TextAttribute.SIZE, new Float(18f));
        titleAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleAttributes));
        JLabel jSaveAsLabel = new JLabel(message);
        Map<TextAttribute, Float> messageAttributes = new HashMap<>();
        messageAttributes.put(TextAttribute.SIZE, new Float(14f));
        jSaveAsLabel.setFont(jSaveAsLabel.getFont().deriveFont(messageAttributes));
        // The button takes its text and behaviour from the plugin's shared settings action, so a
        // click runs that action.
        JButton jButton = new JButton(Java3dPlugin.getInstance().getShow3DSettingsAction());
        JPanel mainPanel = new JPanel(new GridBagLayout());
        // Rows 0 to 2 stack the title, message and button. Only the button row has a vertical
        // weight of 1.0, so it absorbs the spare height, and the northwest anchor keeps all three
        // items packed at the top.
        mainPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                                                         new Insets(50, 50, 0, 0), 0, 0));
        mainPanel.add(jSaveAsLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                           new Insets(20, 30, 0, 0), 0, 0));
        mainPanel.add(jButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                                      new Insets(20, 50, 0, 0), 0, 0));
        // Empty panels fill the west and east regions on either side of the centred content.
        add(new JPanel(), BorderLayout.WEST);
        add(mainPanel, BorderLayout.CENTER);
        add(new JPanel(), BorderLayout.EAST);
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public void startRenderer() {
    }

    @Override
    public void stopRenderer() {
    }

    @Override
    public void renderOnce() {
    }

    @Override
    public boolean isRendererRunning() {
        // Returns true even though the start and stop calls above do nothing.
        return true;
    }
}
