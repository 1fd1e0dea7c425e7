/*
 * Double property reference whose value comes from a component-viewer identification type instead
 * of a reflected field. The value is read through the type, then rounded for the quantity type
 * given at construction. Equality between two such references rests on the identification type
 * alone, and the type's name is the label.
 */
package com.renlerex.saf.plugins.filteringplugin.properties;

import com.renlerex.sae.redox.Entity;
import com.renlerex.saf.plugins.componentviewerplugin.ui.IdentificationType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingUtils;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * Property reference class for the double identifications provided by a component viewer.
 */
@ExtensionInterface
public class DoubleIdentificationPropertyReference
    extends DoublePropertyReference {

    private static final long serialVersionUID = -3315081469532729021L;

    private final IdentificationType type;

    public DoubleIdentificationPropertyReference(IdentificationType tableType, int quantityType) {
        // No field is given; the quantity type is set directly, which skips the field-name lookup
        // in the parent.
        super(null, quantityType);
        type = tableType;
    }

    public IdentificationType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DoubleIdentificationPropertyReference) {
            // Against another reference of this kind, only the identification type is compared,
            // not the quantity type.
            return ((DoubleIdentificationPropertyReference) other).type.equals(type);
        }
        return super.equals(other);
    }

    @Override
    public Object getValue(Entity reference) {
        // The identification value is cast to Double and rounded for this reference's quantity
        // format.
        return UnitSettingUtils.getRoundedInternalValue((Double) type.getValue(reference),
                                                        getQuantityType());
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
