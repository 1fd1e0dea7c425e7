package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;

/**
 * The node of the scene that shows the pages of imported drawings (PDF) in the 3D view.
 */
@ExtensionInterface
public interface DrawingNode
{
    /**
     * @return the toggle that shows or hides the drawings
     */
    AbstractToggleAction getToggleDrawingAction();

    /**
     * Sets the toggle from the show-drawings setting.
     */
    void resetToggles();

    /**
     * @return the scene graph node of the engine
     */
    Object getNode();

    /**
     * Forgets all drawings.
     */
    void reset();

    /**
     * Updates the page after its alignment changed.
     */
    void update(SEntity pdfPageEntity);

    void setVisible(boolean visible);

    /**
     * Shows or hides the pages between the levels.
     *
     * @param allAtEnds whether the pages at the end levels count as between them
     */
    void setVisible(double bottomLevel, double topLevel, boolean visible, boolean allAtEnds);

    void setVisible(IComponent component, boolean visible);

    void setVisible(Collection<IComponent> components, boolean visible);

    /**
     * Adds the visible (true) or the hidden (false) pages to the collection.
     */
    void getVisible(Collection<IComponent> components, boolean getVisible);
}
