package com.renlerex.saf.plugins.presentationplugin;

import com.renlerex.util.extensions.ExtensionInterface;

import java.util.List;

import javax.swing.Action;
import javax.swing.JRadioButton;

/**
 * Connection to a BCF server. An extension plug-in that connects to the server registers its
 * implementation with {@link PresentationPlugin#addBCFAccessor(BCFAccessor)}; without one, the
 * presentations use their local lists and offer no server synchronization.
 */
@ExtensionInterface
public interface BCFAccessor
{
    /**
     * The topic types that the server defines for the project, or null/empty when it has none.
     */
    List<?> getTopicTypes(String projectId);

    /**
     * The topic statuses that the server defines for the project, or null/empty when it has none.
     */
    List<?> getTopicStatuses(String projectId);

    /**
     * The stages that the server defines for the project, or null/empty when it has none.
     */
    List<?> getStages(String projectId);

    /**
     * The action that synchronizes the current presentation's topics with the server.
     */
    Action getSynchronizeAction();

    /**
     * The radio button of the new-presentation dialog that creates a presentation from the server.
     */
    JRadioButton getNewPresentationRadioButton();
}
