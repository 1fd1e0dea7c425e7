package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.construction.res.ConstructionRes;
import com.renlerex.util.extensions.ExtensionInterface;

/**
 * How a model is updated when its source file changes. SModel stores the ordinal, so the order
 * of the constants must not change.
 */
@ExtensionInterface
public enum UpdateStrategy
{
    /** Update the model. */
    UPDATE,
    /** Update the model without asking whenever the source changes. */
    AUTOMATIC,
    /** Ask the user before updating. */
    PROMPT_FOR_UPDATE,
    /** Keep the model as it is. */
    DONT_UPDATE;

    /**
     * @return the localized name of the strategy
     */
    @Override
    public String toString()
    {
        return ConstructionRes.getString("UpdateStrategy." + name());
    }

    /**
     * @return the localized explanation of the strategy
     */
    public String getToolTip()
    {
        return ConstructionRes.getString("UpdateStrategy." + name() + ".ToolTip");
    }
}
