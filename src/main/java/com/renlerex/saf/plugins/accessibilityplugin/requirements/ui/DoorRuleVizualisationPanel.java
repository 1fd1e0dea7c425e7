package com.renlerex.saf.plugins.accessibilityplugin.requirements.ui;

import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JPanel;

/**
 * The panel that shows the free areas of a door rule; the check boxes of the door editors are
 * linked to it.
 */
@ExtensionInterface
public class DoorRuleVizualisationPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;
}
