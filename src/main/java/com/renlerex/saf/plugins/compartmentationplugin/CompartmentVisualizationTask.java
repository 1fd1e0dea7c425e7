/*
 * Draws each compartment passed to setCompartments as a half-transparent area and colours the
 * elements it is related to through SBoundedBy, picking one colour per compartment type. An area
 * is placed at the lowest z of the compartment's bounds from the model search tree, or at 0 when
 * no bounds are found. The bounding elements of all compartments are gathered in one set; when
 * othersTransparent is set, every SElement of the current model outside that set is made
 * transparent. Until setCompartments is called the list is empty, so nothing is drawn.
 */
package com.renlerex.saf.plugins.compartmentationplugin;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SGrossAreaCompartment;
import com.renlerex.sae.renlerex.construction.SSecureCompartment;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelfactory.ProductModelFactory;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Color3f;

/**
 * Draws compartments: the area of each at its bottom elevation and its bounding walls, in the
 * colour of the compartment type. Optionally the other elements of the model are made
 * transparent.
 */
@ExtensionInterface
public class CompartmentVisualizationTask
    extends VisualizationTask
{
    /**
     * Colours are RGB with components from 0 to 1.
     */
    private static final Color3f FIRE_COLOR = new Color3f(1.0f, 0.0f, 0.0f);
    private static final Color3f GROSS_AREA_COLOR = new Color3f(0.0f, 0.7f, 0.0f);
    private static final Color3f SECURE_COLOR = new Color3f(0.0f, 0.0f, 1.0f);
    private static final Color3f OTHER_COLOR = new Color3f(1.0f, 0.6f, 0.0f);
    /**
     * Passed with every compartment area to addArea.
     */
    private static final float AREA_TRANSPARENCY = 0.5f;

    private final boolean othersTransparent;
    /**
     * With this empty default and othersTransparent set, visualize still makes every element of
     * the model transparent, since no element is bounding.
     */
    private Collection<?> compartments = Collections.emptyList();

    /**
     * @param othersTransparent true to make the elements that do not bound the compartments
     *            transparent
     */
    public CompartmentVisualizationTask(boolean othersTransparent)
    {
        this.othersTransparent = othersTransparent;
    }

    /** @param compartments the compartments to draw; other objects are skipped */
    public void setCompartments(Collection<?> compartments)
    {
        // The copy keeps later changes to the caller's collection out of the drawing.
        this.compartments = new ArrayList<Object>(compartments);
    }

    @Override
    public void visualize(VisualizationInterface vi)
    {
        Set<Object> boundingElements = new HashSet<Object>();
        // Reused as the lower-corner output of getBounds for every compartment; only its z is
        // read, and only after getBounds reports true.
        Point min = new Point();
        for (Object object : compartments) {
            if (!(object instanceof SCompartment)) {
                continue;
            }
            SCompartment compartment = (SCompartment)object;
            Color3f color = getColor(compartment);
            // A compartment without bounds in the search tree is drawn at elevation 0.
            double elevation = ModelSearchTreePlugin.getInstance().getBounds(compartment, min, null) ? min.z : 0.0;
            vi.addArea(LayoutPlugin.getArea(compartment), elevation, color, AREA_TRANSPARENCY);
            Collection<?> bounds = compartment.getRelated(SBoundedBy.class, true);
            vi.setColors(bounds, color);
            // The set holds a wall shared by two compartments once, so the transparency pass below
            // skips it however many compartments it bounds.
            boundingElements.addAll(bounds);
        }
        if (othersTransparent) {
            Model model = ProductModelFactory.getInstance().getModel();
            // With no model loaded the transparency pass is skipped.
            if (model != null) {
                Collection<Object> others = new ArrayList<Object>();
                Enumeration<?> elements = model.getEntities(SElement.class);
                while (elements.hasMoreElements()) {
                    Object element = elements.nextElement();
                    if (!boundingElements.contains(element)) {
                        others.add(element);
                    }
                }
                vi.setTransparent(others);
            }
        }
    }

    /**
     * Checks run in order and the first match wins; any compartment of none of the three types
     * gets OTHER_COLOR.
     */
    private static Color3f getColor(SCompartment compartment)
    {
        if (compartment instanceof SFireCompartment) {
            return FIRE_COLOR;
        }
        if (compartment instanceof SGrossAreaCompartment) {
            return GROSS_AREA_COLOR;
        }
        if (compartment instanceof SSecureCompartment) {
            return SECURE_COLOR;
        }
        return OTHER_COLOR;
    }
}
