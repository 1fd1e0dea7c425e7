/*
 * Group entity that builds display and group names from its label, falls back to its type, and
 * flags deleted groups.
 */
package com.renlerex.sae.renlerex.construction;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.util.extensions.ExtensionInterface;

@ExtensionInterface
public class SGroup extends SEntity
{
    static final long serialVersionUID = -200083147369666204L;

    @Override
    public String getDisplayName()
    {
        // Deleted groups get a fresh string on every call, and nothing is cached.
        if (isDeleted())
            return "Deleted! :" + toString();
        // The display name is built once and cached, so later label or type changes do not show
        // until displayName is cleared. For example, a base name "Group" with the label "North"
        // gives "Group : North".
        if (this.displayName != null)
            return this.displayName;
        this.displayName = super.getDisplayName();
        String name = getLabel();
        if (name != null && name.length() > 0)
            this.displayName += " : " + name;
        else
        {
            String label = getType(false);
            if (label != null && label.length() > 0)
                this.displayName += " : " + label;
        }
        return this.displayName;
    }

    public String getGroupName()
    {
        if (isDeleted())
            return "Deleted! :" + toString();
        String result = getLabel();
        // The type is used when the label is null or empty; the result can still be null or empty
        // if the type is.
        if (result == null || result.length() == 0)
            result = getType(false);
        return result;
    }
}
