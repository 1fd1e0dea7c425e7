/*
 * Stacks a viewpoint area above a comments panel in one grid-bag layout, both stretched across the
 * full width. The viewpoint panel and its button panel are first nested in an inner grid-bag
 * container, so they sit together as one cell. The panel's name is read from the plugin's string
 * resources.
 */
package com.renlerex.saf.plugins.presentationplugin.ui;

import com.renlerex.saf.plugins.presentationplugin.PresentationPlugin;
import com.renlerex.util.extensions.ExtensionInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * The panel for viewpoints and comments.
 */
@ExtensionInterface
public class CommunicationPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    public CommunicationPanel(ViewPointPanel viewPointPanel, CommentsPanel commentsPanel)
    {
        setLayout(new GridBagLayout());
        setName(PresentationPlugin.getInstance().getString("CommunicationPanel.Name"));

        JPanel viewPointPanelContainer = new JPanel(new GridBagLayout());

        GridBagConstraints viewPointConstraints = new GridBagConstraints();
        viewPointConstraints.insets = new Insets(5, 5, 5, 0);
        viewPointConstraints.anchor = GridBagConstraints.NORTHWEST;
        viewPointPanelContainer.add(viewPointPanel, viewPointConstraints);
        // Moving down one grid row on the same constraints object puts the button panel directly
        // under the viewpoint panel; reusing the object works because GridBagLayout keeps its own
        // copy of the constraints passed to add.
        viewPointConstraints.gridy++;
        viewPointPanelContainer.add(viewPointPanel.getViewPointButtonPanel(), viewPointConstraints);

        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0);
        add(viewPointPanelContainer, constraints);
        constraints.gridy++;
        add(commentsPanel, constraints);
    }
}
