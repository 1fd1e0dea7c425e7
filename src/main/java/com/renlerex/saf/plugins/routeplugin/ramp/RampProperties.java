package com.renlerex.saf.plugins.routeplugin.ramp;

import com.renlerex.saf.plugins.routeplugin.HandrailElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElement;
import com.renlerex.saf.plugins.routeplugin.VerticalAccessElementProperties;
import com.renlerex.smc.api.buildingelement.RampElementInfo;
import com.renlerex.util.extensions.ExtensionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a ramp.
 */
@ExtensionInterface
public class RampProperties extends VerticalAccessElementProperties {

    RampProperties(List<VerticalAccessElement> elements, List<HandrailElement> handrailElements) {
        super(elements, handrailElements);
    }

    /**
     * @return the bottom flight of the ramp
     */
    @SuppressWarnings("unchecked")
    public RampFlight getBottomFlight() {
        // The raw Class cast matches the parameter type of getFirstFlight; the unchecked warning
        // it causes is suppressed.
        return (RampFlight) getFirstFlight((Class) RampFlight.class);
    }

    /**
     * @return the top flight of the ramp
     */
    @SuppressWarnings("unchecked")
    public RampFlight getTopFlight() {
        return (RampFlight) getLastFlight((Class) RampFlight.class);
    }

    /**
     * @return list of all ramp elements of the ramp
     */
    public List<RampElementInfo> getRampElements() {
        // A raw list, so VerticalAccessElements can be added and the list returned as
        // List<RampElementInfo>. Only elements that pass the check are added, in element order,
        // and the result is empty when none match.
        List elements = new ArrayList();
        for (VerticalAccessElement vae: getElements()) {
            if (vae instanceof RampElementInfo) {
                elements.add(vae);
            }
        }
        return elements;
    }
}
