package com.renlerex.bcf.bcfv2_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComponentSelection", propOrder = {
    "component"
})
public class ComponentSelection {

    // There is no setter, so callers add to the live list returned by getComponent().
    @XmlElement(name = "Component", required = true)
    protected List<Component> component;

    public List<Component> getComponent() {
        if (component == null) {
            component = new ArrayList<Component>();
        }
        return this.component;
    }
}
