/*
 * Collects setup hints, selection, visibility and coloring for a view, each as a child element
 * written in that order. Every field is a plain reference with a matching getter and setter. Only
 * Visibility is marked required, and the others are left out of the XML when null.
 */
package com.renlerex.bcf.bcfv2_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Components", propOrder = {
    "viewSetupHints",
    "selection",
    "visibility",
    "coloring"
})
public class Components {

    @XmlElement(name = "ViewSetupHints")
    protected ViewSetupHints viewSetupHints;
    @XmlElement(name = "Selection")
    protected ComponentSelection selection;
    // As with the other required elements, JAXB does not reject a null value here without schema
    // validation; a null field is just omitted.
    @XmlElement(name = "Visibility", required = true)
    protected ComponentVisibility visibility;
    @XmlElement(name = "Coloring")
    protected ComponentColoring coloring;

    public ViewSetupHints getViewSetupHints() {
        return viewSetupHints;
    }

    public void setViewSetupHints(ViewSetupHints value) {
        this.viewSetupHints = value;
    }

    public ComponentSelection getSelection() {
        return selection;
    }

    public void setSelection(ComponentSelection value) {
        this.selection = value;
    }

    public ComponentVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(ComponentVisibility value) {
        this.visibility = value;
    }

    public ComponentColoring getColoring() {
        return coloring;
    }

    public void setColoring(ComponentColoring value) {
        this.coloring = value;
    }

}
