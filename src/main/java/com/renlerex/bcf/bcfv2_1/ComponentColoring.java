/*
 * Groups components by color. The outer list holds one Color entry per Color element, and each
 * entry holds a color attribute plus its Component elements. Both lists are created lazily by
 * their getters and changed in place, since there are no list setters.
 */
package com.renlerex.bcf.bcfv2_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.NormalizedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ComponentColoring", propOrder = {
    "color"
})
public class ComponentColoring {

    @XmlElement(name = "Color", required = true)
    protected List<Color> color;

    // Returns the live list; items added to it are marshalled in list order, and an empty list
    // writes no Color elements.
    public List<Color> getColor() {
        if (color == null) {
            color = new ArrayList<Color>();
        }
        return this.color;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "component"
    })
    public static class Color {

        @XmlElement(name = "Component", required = true)
        protected List<Component> component;
        // NormalizedStringAdapter turns each tab, carriage return and line feed into a space when
        // reading, so "a\tb" becomes "a b".
        @XmlAttribute(name = "Color")
        @XmlJavaTypeAdapter(NormalizedStringAdapter.class)
        protected String color;

        public List<Component> getComponent() {
            if (component == null) {
                component = new ArrayList<Component>();
            }
            return this.component;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String value) {
            this.color = value;
        }

    }

}
