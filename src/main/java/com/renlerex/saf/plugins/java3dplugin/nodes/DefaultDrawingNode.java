/*
 * Tracks which pages are meant to show while drawing nothing: knownPages holds every page seen and
 * visiblePages the ones to show. update shows a page only the first time it is seen, the
 * per-component setVisible records a page and adds or removes it, and the other setVisible
 * overloads can only hide, emptying visiblePages.
 */
package com.renlerex.saf.plugins.java3dplugin.nodes;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.ui.AbstractToggleAction;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.sai.pmi.IComponent;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The drawing node of an engine that cannot show drawings: it keeps which pages are meant to be
 * visible, but draws nothing, and its toggle is disabled.
 */
@ExtensionInterface
public class DefaultDrawingNode
    implements DrawingNode
{
    /**
     * A subset of knownPages, since every add here follows an add there.
     */
    private final Set<IComponent> visiblePages = new HashSet<IComponent>();

    /**
     * Lets update show a page only on its first sighting.
     */
    private final Set<IComponent> knownPages = new HashSet<IComponent>();

    private final AbstractToggleAction toggleDrawingAction = new AbstractToggleAction(
        "FootprintNode.ToggleDrawingAction", Java3dPlugin.getInstance().getResources(), false)
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void buttonSelectedStateChanged(boolean selected)
        {
            // There are no drawings to show or hide.
        }
    };

    public DefaultDrawingNode()
    {
        toggleDrawingAction.setEnabled(false);
    }

    @Override
    public AbstractToggleAction getToggleDrawingAction()
    {
        return toggleDrawingAction;
    }

    @Override
    public void resetToggles()
    {
        toggleDrawingAction.setSelected(Java3dPlugin.getInstance().showDrawings.getValue());
    }

    @Override
    public Object getNode()
    {
        return null;
    }

    @Override
    public void reset()
    {
        visiblePages.clear();
        knownPages.clear();
    }

    @Override
    public void update(SEntity pdfPageEntity)
    {
        // HashSet.add returns false for a known page, so a page hidden earlier stays hidden when
        // it is updated again.
        if (knownPages.add(pdfPageEntity))
        {
            visiblePages.add(pdfPageEntity);
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (!visible)
        {
            // True changes nothing and false empties the set; knownPages is kept, so later updates
            // do not show those pages again.
            visiblePages.clear();
        }
    }

    @Override
    public void setVisible(double bottomLevel, double topLevel, boolean visible, boolean allAtEnds)
    {
        // The levels and allAtEnds are not used: this hides every page or does nothing.
        if (!visible)
        {
            visiblePages.clear();
        }
    }

    @Override
    public void setVisible(IComponent component, boolean visible)
    {
        knownPages.add(component);
        if (visible)
        {
            visiblePages.add(component);
        }
        else
        {
            visiblePages.remove(component);
        }
    }

    @Override
    public void setVisible(Collection<IComponent> components, boolean visible)
    {
        for (IComponent component : components)
        {
            setVisible(component, visible);
        }
    }

    @Override
    public void getVisible(Collection<IComponent> components, boolean getVisible)
    {
        // False adds nothing, even for known pages that are hidden.
        if (getVisible)
        {
            components.addAll(visiblePages);
        }
    }
}
