/*
 * Groups a viewpoint's component data: the component list plus visibility, selection, coloring and
 * view setup hints, all created empty at construction.
 */
package com.renlerex.saf.plugins.presentationplugin.wrappers;

import com.renlerex.bcf.interfaces.IComponent;
import com.renlerex.bcf.interfaces.IComponentColoring;
import com.renlerex.bcf.interfaces.IComponentSelection;
import com.renlerex.bcf.interfaces.IComponentVisibility;
import com.renlerex.bcf.interfaces.IComponents;
import com.renlerex.bcf.interfaces.IViewSetupHints;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Components wrapper
 */
@ExtensionInterface
public class WComponents implements IComponents {

    /**
     * Never replaced after construction, since there is no setter for the list.
     */
    private List<IComponent> component = new ArrayList<>();

    private IComponentVisibility visibility = new WComponentVisibility();

    private IComponentSelection selection = new WComponentSelection();

    private IViewSetupHints viewSetupHints = new WViewSetupHints();

    private IComponentColoring coloring = new WComponentColoring();

    public WComponents() {
    }

    /**
     * Returns the field's own list, so components a caller adds to it become part of this object.
     */
    public List<IComponent> getComponent() {

        return component;
    }

    public IViewSetupHints getViewSetupHints() {

        return viewSetupHints;
    }

    public void setViewSetupHints(IViewSetupHints value) {

        viewSetupHints = value;
    }

    public IComponentSelection getSelection() {

        return selection;
    }

    public void setSelection(IComponentSelection value) {

        selection = value;
    }

    public IComponentVisibility getVisibility() {

        // Only visibility is recreated after being set to null; the selection, coloring and hint
        // getters return null in that case.
        if (visibility == null) {
            visibility = new WComponentVisibility();
        }
        return visibility;
    }

    public void setVisibility(IComponentVisibility value) {

        visibility = value;
    }

    public IComponentColoring getColoring() {

        return coloring;
    }

    public void setColoring(IComponentColoring value) {

        coloring = value;
    }
}
