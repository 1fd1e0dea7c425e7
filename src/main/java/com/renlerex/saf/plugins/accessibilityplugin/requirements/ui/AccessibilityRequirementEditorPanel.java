package com.renlerex.saf.plugins.accessibilityplugin.requirements.ui;

import com.renlerex.saf.plugins.accessibilityplugin.requirements.AccessibilityRequirement;
import com.renlerex.util.extensions.ExtensionInterface;

import javax.swing.JPanel;

/**
 * UI panels for editing accessibility requirements.
 * The panels are used to allow users to modify some requirement values.
 */
@ExtensionInterface
public abstract class AccessibilityRequirementEditorPanel extends JPanel
{
    /**
     * JPanel implements Serializable; declaring the UID fixes it instead of letting it be computed
     * from the class structure.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Gets the requirement edited with this panel.
     *
     * @return Requirement object of this panel.
     */
    public abstract AccessibilityRequirement getRequirement();
}
