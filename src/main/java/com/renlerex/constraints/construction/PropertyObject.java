/*
 * Serializable holder of a property name and a relative flag that renders a localized display
 * label. "count" uses the shared COUNT resource, and other names go through ConstructionUtils. A
 * relative property wraps that label in the "relative.NAME" pattern.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.res.SaeRes;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;

import java.io.Serializable;
import java.text.MessageFormat;

class PropertyObject implements Serializable {
    static final long serialVersionUID = 4708622982481460223L;
    private String name;
    private boolean isRelativeValue;

    PropertyObject(String propertyName, boolean isRelative) {
        name = propertyName;
        isRelativeValue = isRelative;
    }

    public String toString() {
        return getLocalizedName();
    }

    public String getLocalizedName() {
        String localizedName;
        // The name is compared ignoring case, so "COUNT" and "Count" both map to the shared count
        // label.
        if (name.equalsIgnoreCase("count")) {
            localizedName = SaeRes.getString("COUNT");
        } else {
            localizedName = ConstructionUtils.getPropertyLocalizedName(name);
        }
        if (isRelativeValue) {
            // The pattern from QuantityTakeOffReportConstraint's resources receives the localized
            // name as argument {0}.
            return MessageFormat.format(
                    Constraint.getString(QuantityTakeOffReportConstraint.class, "relative.NAME"), localizedName);
        } else {
            return localizedName;
        }
    }

    String getName() {
        return name;
    }

    boolean isRelativeValue() {
        return isRelativeValue;
    }
}
