/*
 * Binds a DefaultVisibility attribute and an optional Exceptions element that lists Component
 * entries. The Exceptions list is created lazily by its getter and filled in place.
 */
package com.renlerex.bcf.bcfv2_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComponentVisibility", propOrder = {
    "exceptions"
})
public class ComponentVisibility {

    @XmlElement(name = "Exceptions")
    protected Exceptions exceptions;
    @XmlAttribute(name = "DefaultVisibility")
    protected Boolean defaultVisibility;

    public Exceptions getExceptions() {
        return exceptions;
    }

    public void setExceptions(Exceptions value) {
        this.exceptions = value;
    }

    // Returns null when the attribute was absent, with no default applied; unboxing that result
    // into a boolean throws NullPointerException.
    public Boolean isDefaultVisibility() {
        return defaultVisibility;
    }

    public void setDefaultVisibility(Boolean value) {
        this.defaultVisibility = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "component"
    })
    public static class Exceptions {

        @XmlElement(name = "Component", required = true)
        protected List<Component> component;

        // Returns the live list, creating it on first call; an empty list marshals to an
        // Exceptions element with no Component children.
        public List<Component> getComponent() {
            if (component == null) {
                component = new ArrayList<Component>();
            }
            return this.component;
        }

    }

}
