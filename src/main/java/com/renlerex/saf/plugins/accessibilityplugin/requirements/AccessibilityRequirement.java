package com.renlerex.saf.plugins.accessibilityplugin.requirements;

import com.renlerex.saf.plugins.accessibilityplugin.requirements.ui.AccessibilityRequirementEditorPanel;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.io.Serializable;

/**
 * A requirement of accessibility that a component is checked against, e.g. a free area in front
 * of a door. Requirements are stored with the rule parameters, so they are serializable.
 */
@ExtensionInterface
public interface AccessibilityRequirement
    extends Serializable
{
    /**
     * @param component the checked component
     * @return the violation of the requirement, or null when the component meets it
     */
    RequirementViolation check(IComponent component);

    /** @return a panel that edits a copy of this requirement */
    AccessibilityRequirementEditorPanel getEditorInterface();

    /** @return the localized name of the requirement */
    String getName();
}
